/*
 * Checks that an adjacent mcp_tool_use invocation and mcp_tool_result result form one matching
 * pair for the MCP pair-container fold. prove returns a proof holding that fold only when every
 * check passes, and null at the first failed check. Because the constructor is private, a non-null
 * instance means prove accepted the pair.
 */
package io.elbetix.llmbridge4j.core.internal.fidelity;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import org.jspecify.annotations.Nullable;

/**
 * Private relationship proof for Anthropic MCP pair-container restructuring.
 * {@link #prove} is the ONLY producer; it returns a token only when the adjacent
 * invocation/result pair has the exact expected shape.
 */
public final class AnthropicMcpPairProof {

    private final FoldRegistry.FoldSpec fold;

    private AnthropicMcpPairProof(FoldRegistry.FoldSpec fold) {
        this.fold = fold;
    }

    public FoldRegistry.FoldSpec fold() {
        return fold;
    }

    public static @Nullable AnthropicMcpPairProof prove(
            FoldRegistry.FoldSpec fold, int invocationOrdinal, JsonNode invocation, int resultOrdinal,
            JsonNode result) {
        // Rejects any other fold and any non-consecutive ordinals; the MAX_VALUE test stops
        // invocationOrdinal + 1 from overflowing to MIN_VALUE and matching by accident. The
        // invocation must also carry textual id, name and server_name.
        if (fold != FoldRegistry.ANTHROPIC_MCP_PAIR_CONTAINER_RESTRUCTURED
                || invocationOrdinal == Integer.MAX_VALUE
                || invocationOrdinal + 1 != resultOrdinal
                || !"mcp_tool_use".equals(text(invocation, "type"))
                || text(invocation, "id") == null
                || text(invocation, "name") == null
                || text(invocation, "server_name") == null) {
            return null;
        }
        JsonNode input = invocation.get("input");
        if (input == null || input.isNull()) {
            return null;
        }
        // Exact mcp_tool_result field set; consumed scalars must be their native type.
        if (!"mcp_tool_result".equals(text(result, "type"))) {
            return null;
        }
        // id was checked non-null above, so this call cannot throw; an absent or non-text
        // tool_use_id compares unequal and rejects the pair.
        if (!text(invocation, "id").equals(text(result, "tool_use_id"))) {
            return null;
        }
        JsonNode content = result.get("content");
        if (content == null || !content.isArray()) {
            return null;
        }
        JsonNode isError = result.get("is_error");
        if (isError == null || !isError.isBoolean()) {
            return null;
        }
        // Any result member outside these four rejects the pair, so the field set must match
        // exactly.
        Iterator<String> fields = result.fieldNames();
        while (fields.hasNext()) {
            switch (fields.next()) {
                case "type", "tool_use_id", "content", "is_error" -> {}
                default -> {
                    return null;
                }
            }
        }
        return new AnthropicMcpPairProof(fold);
    }

    /**
     * Returns null both for an absent key and for a non-text value, so numbers or objects count as
     * missing.
     */
    private static @Nullable String text(JsonNode node, String key) {
        JsonNode v = node.get(key);
        return v == null || !v.isTextual() ? null : v.textValue();
    }
}
