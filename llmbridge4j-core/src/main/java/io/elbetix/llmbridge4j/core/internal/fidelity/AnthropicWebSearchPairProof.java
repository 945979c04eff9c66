/*
 * Checks that an adjacent server_tool_use web_search invocation and its web_search_tool_result
 * form one supported pair for the web-search pair-container fold. prove runs its checks in order
 * and returns null at the first failure; on success the proof keeps the fold, the shared tool id
 * and the shared caller node. The caller is deep-copied when stored and again on every read, so
 * neither the source tree nor a later reader can change what the proof holds.
 */
package io.elbetix.llmbridge4j.core.internal.fidelity;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Private relationship proof for Anthropic native web-search pair restructuring. Ordinal
 * adjacency alone is not inferable; the invocation/result shapes prove that this exact adjacent
 * pair is the supported web-search lifecycle and carry the pair coordinates into the
 * registered fold.
 */
public final class AnthropicWebSearchPairProof {

    private final FoldRegistry.FoldSpec fold;
    private final String id;
    private final @Nullable JsonNode caller;

    private AnthropicWebSearchPairProof(FoldRegistry.FoldSpec fold, String id, @Nullable JsonNode caller) {
        this.fold = fold;
        this.id = id;
        this.caller = caller == null ? null : caller.deepCopy();
    }

    public FoldRegistry.FoldSpec fold() {
        return fold;
    }

    public String id() {
        return id;
    }

    public @Nullable JsonNode caller() {
        return caller == null ? null : caller.deepCopy();
    }

    public static @Nullable AnthropicWebSearchPairProof prove(
            FoldRegistry.FoldSpec fold, int invocationOrdinal, JsonNode invocation, int resultOrdinal,
            JsonNode result) {
        // The MAX_VALUE guard keeps invocationOrdinal + 1 from overflowing, so only truly
        // consecutive ordinals pass, e.g. 4 and 5 but not 4 and 6.
        if (fold != FoldRegistry.ANTHROPIC_WEB_SEARCH_PAIR_CONTAINER_RESTRUCTURED
                || invocationOrdinal == Integer.MAX_VALUE
                || invocationOrdinal + 1 != resultOrdinal
                || !"server_tool_use".equals(text(invocation, "type"))
                || !"web_search".equals(text(invocation, "name"))
                || !"web_search_tool_result".equals(text(result, "type"))) {
            return null;
        }
        String id = text(invocation, "id");
        if (id == null || !id.equals(text(result, "tool_use_id"))) {
            return null;
        }
        // Objects.equals treats two absent callers as equal, so the pair passes when neither side
        // has one; a caller on only one side, or callers that differ by JsonNode equality, fail.
        JsonNode caller = invocation.get("caller");
        if (!Objects.equals(caller, result.get("caller"))) {
            return null;
        }
        // The input must be an object whose only member is a textual `query`.
        JsonNode input = invocation.get("input");
        if (input == null || !input.isObject()) {
            return null;
        }
        // An empty input object passes, since the loop finds nothing to reject; any key other than
        // query, or a non-text query, fails.
        Iterator<Map.Entry<String, JsonNode>> inputMembers = input.fields();
        while (inputMembers.hasNext()) {
            Map.Entry<String, JsonNode> member = inputMembers.next();
            if (!"query".equals(member.getKey()) || !member.getValue().isTextual()) {
                return null;
            }
        }
        // Exact web_search_tool_result member set.
        Iterator<String> resultMembers = result.fieldNames();
        // caller is allowed here but not required; content is listed here and its presence is
        // checked below.
        while (resultMembers.hasNext()) {
            switch (resultMembers.next()) {
                case "type", "tool_use_id", "content", "caller" -> {}
                default -> {
                    return null;
                }
            }
        }
        // `content` is required: either an array of web_search_result items or the closed
        // "unavailable" error object.
        JsonNode content = result.get("content");
        if (content == null) {
            return null;
        }
        // An empty array passes. Non-array content must be an object with exactly the members type
        // and error_code, set to the error type and unavailable.
        if (content.isArray()) {
            for (JsonNode item : content) {
                if (!item.isObject()
                        || !"web_search_result".equals(text(item, "type"))
                        || text(item, "url") == null) {
                    return null;
                }
                // These item fields may be absent, but when present must be text; item fields
                // other than these and type and url are not checked.
                for (String key : new String[] {"title", "page_age", "encrypted_content"}) {
                    JsonNode value = item.get(key);
                    if (value != null && !value.isTextual()) {
                        return null;
                    }
                }
            }
        } else if (!content.isObject()
                || !"web_search_tool_result_error".equals(text(content, "type"))
                || !"unavailable".equals(text(content, "error_code"))
                || hasOtherFields(content, "type", "error_code")) {
            return null;
        }
        return new AnthropicWebSearchPairProof(fold, id, caller);
    }

    private static @Nullable String text(JsonNode node, String key) {
        JsonNode v = node.get(key);
        return v == null || !v.isTextual() ? null : v.textValue();
    }

    /**
     * Reports whether node has any field name other than the two given; a node with no fields
     * returns false.
     */
    private static boolean hasOtherFields(JsonNode node, String first, String second) {
        Iterator<String> it = node.fieldNames();
        while (it.hasNext()) {
            String name = it.next();
            if (!name.equals(first) && !name.equals(second)) {
                return true;
            }
        }
        return false;
    }
}
