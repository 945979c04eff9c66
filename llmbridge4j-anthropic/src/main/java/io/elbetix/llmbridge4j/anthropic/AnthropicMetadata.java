package io.elbetix.llmbridge4j.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.elbetix.llmbridge4j.core.util.ProviderKey;

import java.util.Set;

/**
 * Anthropic-typed {@link ProviderKey} constants for the {@code anthropic:*} vendor metadata.
 *
 * <p>Each constant bundles the canonical slice key ({@link ProviderKey#key()}) with the expected
 * value type so callers avoid magic string literals.
 */
public final class AnthropicMetadata {

    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private AnthropicMetadata() {}

    /** Canonical key for Anthropic's {@code cache_control} cache-marker slot. */
    public static final ProviderKey<JsonNode> CACHE_CONTROL = ProviderKey.of("anthropic:cache_control");

    /**
     * Returns a fresh ephemeral {@code cache_control} marker ({@code {"type":"ephemeral"}}). A new
     * object is built on each call because Jackson nodes are mutable.
     */
    public static JsonNode ephemeralCache() {
        // Each call builds a new node, so callers that mutate the marker never affect one another.
        return JNF.objectNode().put("type", "ephemeral");
    }

    /**
     * Declared after ephemeralCache but still set during class initialization, before any outside
     * call can reach it.
     */
    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    /** Canonical key for Anthropic's {@code output_config.effort} per-request knob. */
    public static final ProviderKey<JsonNode> OUTPUT_CONFIG_EFFORT = ProviderKey.of("anthropic:output_config_effort");

    /** Canonical key for Anthropic's {@code thinking.display} facet. */
    public static final ProviderKey<JsonNode> THINKING_DISPLAY = ProviderKey.of("anthropic:thinking_display");

    /** Canonical key for the per-request {@code anthropic-beta} flag value(s). */
    public static final ProviderKey<JsonNode> BETAS = ProviderKey.of("anthropic:betas");

    /** Canonical key for the MCP (Model Context Protocol) server configuration array. */
    public static final ProviderKey<JsonNode> MCP_SERVERS = ProviderKey.of("anthropic:mcp_servers");

    /** The set of keys of all the routed {@code anthropic:*} slices declared here. */
    public static Set<String> routedKeys() {
        // Set.of rejects duplicates, so two constants sharing one key string would make this throw
        // IllegalArgumentException on every call.
        return Set.of(
                CACHE_CONTROL.key(),
                THINKING_DISPLAY.key(),
                OUTPUT_CONFIG_EFFORT.key(),
                BETAS.key(),
                MCP_SERVERS.key());
    }
}
