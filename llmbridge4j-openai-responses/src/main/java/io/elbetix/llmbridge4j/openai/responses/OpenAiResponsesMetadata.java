package io.elbetix.llmbridge4j.openai.responses;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.util.ProviderKey;

import java.util.Set;

/**
 * Provider-scoped metadata keys. The key shown carries the "openai-responses:" prefix.
 */
public final class OpenAiResponsesMetadata {

    private OpenAiResponsesMetadata() {}

    /** Opaque {@code azure.content_filters} JSON blob. */
    public static final ProviderKey<JsonNode> AZURE_CONTENT_FILTERS = ProviderKey.of("openai-responses:azure.content_filters");

    /** The routed key set; currently empty. */
    public static Set<String> routedKeys() {
        // Set.of() is immutable, so callers cannot add to the routed set.
        return Set.of();
    }
}
