package io.elbetix.llmbridge4j.bedrock.converse;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.util.ProviderKey;

import java.util.Set;

/**
 * Provider-side metadata keys for Bedrock Converse. Keys use
 * the {@code bedrock-converse:} prefix.
 */
public final class BedrockConverseMetadata {

    /**
     * This class only holds constants and is not instantiable. Every key uses the
     * bedrock-converse: prefix, so its key() string always starts with that prefix.
     */
    private BedrockConverseMetadata() {}

    /**
     * Key for the Converse {@code additionalModelRequestFields} passthrough envelope.
     */
    public static final ProviderKey<JsonNode> ADDITIONAL_MODEL_REQUEST_FIELDS = ProviderKey.of(
        "bedrock-converse:additionalModelRequestFields"
    );

    /**
     * Key for the citations toggle.
     */
    public static final ProviderKey<JsonNode> CITATIONS_ENABLED = ProviderKey.of("bedrock-converse:citations_enabled");

    /**
     * Key for the Converse {@code stopReason} value.
     */
    public static final ProviderKey<JsonNode> STOP_REASON = ProviderKey.of("bedrock-converse:stopReason");

    /**
     * Key for the cache write input token count.
     */
    public static final ProviderKey<JsonNode> CACHE_WRITE_INPUT_TOKENS = ProviderKey.of("bedrock-converse:cache_write_input_tokens");

    /**
     * Key for the original status code of a mid-stream error.
     */
    public static final ProviderKey<JsonNode> STREAM_ERROR_ORIGINAL_STATUS_CODE = ProviderKey.of(
        "bedrock-converse:stream_error_original_status_code"
    );

    /** Key for the original message of a mid-stream error. */
    public static final ProviderKey<JsonNode> STREAM_ERROR_ORIGINAL_MESSAGE = ProviderKey.of(
        "bedrock-converse:stream_error_original_message"
    );

    /**
     * The native Converse knob keys {@link BedrockConverseRequestMapper} wires into the Converse
     * body: {@code additionalModelRequestFields} and {@code citations_enabled}.
     *
     * @return the native knob keys this connector maps into its Converse body.
     */
    public static Set<String> routedKeys() {
        // Only two of the six keys are routed. The stop-reason, cache-write and stream-error keys
        // are left out of this set.
        return Set.of(ADDITIONAL_MODEL_REQUEST_FIELDS.key(), CITATIONS_ENABLED.key());
    }
}
