package io.elbetix.llmbridge4j.openai.chat;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.util.ProviderKey;

import java.util.Set;

/**
 * Provider-metadata keys used by the OpenAI Chat Completions codec.
 */
public final class OpenAiChatMetadata {

    /**
     * Every key carries the same "openai-chat:" prefix that the stream encoder passes when it
     * sorts provider metadata into its own and foreign entries.
     */
    private OpenAiChatMetadata() {}

    public static final ProviderKey<JsonNode> LOGIT_BIAS = ProviderKey.of("openai-chat:logit_bias");
    public static final ProviderKey<JsonNode> N = ProviderKey.of("openai-chat:n");
    public static final ProviderKey<JsonNode> USER = ProviderKey.of("openai-chat:user");
    public static final ProviderKey<JsonNode> MODALITIES = ProviderKey.of("openai-chat:modalities");
    public static final ProviderKey<JsonNode> AUDIO = ProviderKey.of("openai-chat:audio");
    public static final ProviderKey<JsonNode> PREDICTION = ProviderKey.of("openai-chat:prediction");
    public static final ProviderKey<JsonNode> WEB_SEARCH_OPTIONS = ProviderKey.of("openai-chat:web_search_options");

    /**
     * The whole Chat {@code ChatCompletionRequest.metadata} object.
     */
    public static final ProviderKey<JsonNode> METADATA = ProviderKey.of("openai-chat:metadata");

    /**
     * The Azure-only choice-level {@code prompt_filter_results} array, carried verbatim.
     */
    public static final ProviderKey<JsonNode> AZURE_PROMPT_FILTER_RESULTS =
            ProviderKey.of("openai-chat:azure.prompt_filter_results");

    /**
     * The Azure-only choice-level {@code content_filter_results} object, carried verbatim.
     */
    public static final ProviderKey<JsonNode> AZURE_CONTENT_FILTER_RESULTS =
            ProviderKey.of("openai-chat:azure.content_filter_results");

    /**
     * The Azure reasoning text, carried verbatim.
     */
    public static final ProviderKey<JsonNode> AZURE_REASONING_CONTENT =
            ProviderKey.of("openai-chat:azure.reasoning_content");

    /**
     * Top-level metadata keys the Chat codec accounts for.
     */
    public static Set<String> routedKeys() {
        // Only top-level request keys belong here. The Azure choice-level keys and the Azure
        // reasoning key are left out on purpose, so they are not counted as routed top-level
        // metadata.
        return Set.of(
                LOGIT_BIAS.key(), N.key(), USER.key(), MODALITIES.key(), AUDIO.key(), PREDICTION.key(),
                WEB_SEARCH_OPTIONS.key(), METADATA.key());
    }
}
