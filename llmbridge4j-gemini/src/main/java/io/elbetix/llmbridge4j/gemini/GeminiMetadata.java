/*
 * Public key constants for Gemini-specific metadata under "gemini:" names. Request-level values
 * get typed ProviderKey handles, and usage metadata entries get plain strings. Each
 * generation-config key pairs a canonical metadata key with a native Gemini field name. routedKeys
 * gathers the ProviderKey names and the generation-config keys into one ordered set; the usage
 * string keys are not in it.
 */
package io.elbetix.llmbridge4j.gemini;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.util.ProviderKey;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class GeminiMetadata {

    private GeminiMetadata() {}

    public static final ProviderKey<JsonNode> SAFETY_SETTINGS = ProviderKey.of("gemini:safetySettings");
    public static final ProviderKey<JsonNode> CACHED_CONTENT = ProviderKey.of("gemini:cachedContent");
    public static final ProviderKey<JsonNode> LABELS = ProviderKey.of("gemini:labels");
    public static final ProviderKey<JsonNode> THOUGHT_SIGNATURE = ProviderKey.of("gemini:thoughtSignature");
    public static final String USAGE_TOOL_USE_PROMPT_TOKEN_COUNT = "gemini:toolUsePromptTokenCount";
    /**
     * Reuses the constant from GeminiPromptTokensDetails, so callers and that class read the same
     * metadata entry.
     */
    public static final String USAGE_PROMPT_TOKENS_DETAILS = GeminiPromptTokensDetails.METADATA_KEY;
    public static final String USAGE_CACHE_TOKENS_DETAILS = "gemini:cacheTokensDetails";
    public static final String USAGE_CANDIDATES_TOKENS_DETAILS = "gemini:candidatesTokensDetails";
    public static final String USAGE_TOOL_USE_PROMPT_TOKENS_DETAILS = "gemini:toolUsePromptTokensDetails";
    public static final String USAGE_SERVICE_TIER = "gemini:serviceTier";
    public static final ProviderKey<JsonNode> EXTRA_TOOLS = ProviderKey.of("gemini:extra_tools");

    /**
     * Sealed to two record variants, both typed to JsonNode. Each exposes the canonical key and
     * the native field name; this file creates only GenerationConfig instances.
     */
    public sealed interface GeminiKey<T> permits GeminiKey.TopLevel, GeminiKey.GenerationConfig {
        String key();

        String nativeField();

        record TopLevel(String key, String nativeField) implements GeminiKey<JsonNode> {}

        record GenerationConfig(String key, String nativeField) implements GeminiKey<JsonNode> {}
    }

    /**
     * List.of makes the list immutable, so generationConfigKeys can return it directly without
     * callers being able to change it.
     */
    private static final List<GeminiKey.GenerationConfig> GENERATION_CONFIG_KEYS = List.of(
        new GeminiKey.GenerationConfig("gemini:response_modalities", "responseModalities"),
        new GeminiKey.GenerationConfig("gemini:speech_config", "speechConfig"),
        new GeminiKey.GenerationConfig("gemini:media_resolution", "mediaResolution"),
        new GeminiKey.GenerationConfig("gemini:audio_timestamp", "audioTimestamp")
    );

    public static List<GeminiKey.GenerationConfig> generationConfigKeys() {
        return GENERATION_CONFIG_KEYS;
    }

    /**
     * Builds a new set on each call in a fixed insertion order: the five ProviderKey names, then
     * the generation-config keys. It is wrapped unmodifiable. None of the USAGE_* strings are
     * included, so they are not counted as routed.
     */
    public static Set<String> routedKeys() {
        Set<String> keys = new LinkedHashSet<>();
        keys.add(SAFETY_SETTINGS.key());
        keys.add(CACHED_CONTENT.key());
        keys.add(LABELS.key());
        keys.add(THOUGHT_SIGNATURE.key());
        keys.add(EXTRA_TOOLS.key());
        for (GeminiKey.GenerationConfig gk : GENERATION_CONFIG_KEYS) {
            keys.add(gk.key());
        }
        return Collections.unmodifiableSet(keys);
    }

}
