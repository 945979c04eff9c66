package io.elbetix.llmbridge4j.openai.chat.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Normalizer for legacy OpenAI wire shapes, working on the materialized {@link JsonNode} tree.
 *
 * <p>It folds the pre-{@code tool_calls} {@code function_call}/{@code function} surface
 * ({@code assistant.function_call{name,arguments}} and a {@code role:"function", name} result
 * message) into {@code tool_calls} / {@code role:"tool"} messages. The synthesized call id is
 * {@code "legacy:<name>"}; the {@code "legacy:"} prefix makes it distinguishable from a genuine
 * provider id.
 */
public final class LegacyMessageNormalizer {

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    private LegacyMessageNormalizer() {}

    /**
     * Expands a string {@code content} into a one-element {@code [{type:"text",text}]} array.
     * Any other value (absent, JSON {@code null}, array, object) is returned unchanged.
     */
    public static JsonNode expandStringContent(JsonNode content) {
        // Only JSON strings expand; for example, "hi" becomes [{"type":"text","text":"hi"}].
        if (content != null && !content.isNull() && content.isTextual()) {
            ArrayNode arr = JNF.arrayNode();
            arr.add(textPart(content.asText()));
            return arr;
        }
        return content;
    }

    /**
     * Folds a legacy assistant {@code function_call{name,arguments}} into a synthesized
     * {@code tool_calls} entry in place, appending to an existing {@code tool_calls} array if
     * present, and removes {@code function_call}. The synthesized entry is
     * {@code {id:"legacy:<name>", type:"function", function:{name,arguments}}}. No-op when the
     * message carries no {@code function_call} object.
     */
    public static ObjectNode normalizeAssistantFunctionCall(ObjectNode assistantMessage) {
        JsonNode fc = assistantMessage.get("function_call");
        if (fc == null || fc.isNull() || !fc.isObject()) return assistantMessage;
        // A missing name or arguments becomes an empty string, so a nameless call still gets the
        // id "legacy:".
        String name = fc.path("name").asText("");
        String args = fc.path("arguments").asText("");

        ObjectNode call = JNF.objectNode();
        call.put("id", syntheticCallId(name));
        call.put("type", "function");
        ObjectNode fn = JNF.objectNode();
        fn.put("name", name);
        fn.put("arguments", args);
        call.set("function", fn);

        ArrayNode toolCalls;
        // A tool_calls value that is not an array is replaced by a new array holding only the
        // synthesized call.
        if (assistantMessage.has("tool_calls") && assistantMessage.get("tool_calls").isArray()) {
            toolCalls = (ArrayNode) assistantMessage.get("tool_calls");
        } else {
            toolCalls = JNF.arrayNode();
        }
        // The synthesized call goes after any existing calls.
        toolCalls.add(call);
        assistantMessage.set("tool_calls", toolCalls);
        // Removing function_call makes a second pass a no-op, since the guard above then returns
        // early.
        assistantMessage.remove("function_call");
        return assistantMessage;
    }

    /**
     * Folds a legacy {@code role:"function"} result message in place: rewrites
     * {@code role}/{@code name} to {@code role:"tool"} + a synthesized {@code tool_call_id}.
     * No-op if the message isn't a function-role message.
     */
    public static ObjectNode normalizeFunctionRoleMessage(ObjectNode message) {
        // A missing role reads as an empty string, so such a message is left untouched.
        String role = message.path("role").asText();
        if (!"function".equals(role)) return message;
        String name = message.path("name").asText("");
        message.put("role", "tool");
        // The same name yields the same id as the assistant-side fold, so the result pairs with
        // its call; for example, get_weather becomes legacy:get_weather on both sides.
        message.put("tool_call_id", syntheticCallId(name));
        message.remove("name");
        return message;
    }

    /**
     * Synthesized legacy call id ({@code "legacy:<name>"}); the {@code legacy:} prefix lets a
     * consumer distinguish it from a genuine provider id.
     */
    public static String syntheticCallId(String name) {
        return "legacy:" + name;
    }

    /**
     * @return true when {@code id} is a synthesized legacy id (the {@code "legacy:"} prefix).
     */
    public static boolean isSyntheticCallId(String id) {
        return id != null && id.startsWith("legacy:");
    }

    /** Recovers the bare tool name from a synthesized legacy id; other ids are returned as is. */
    public static String extractLegacyName(String id) {
        // For example, "legacy:lookup" gives "lookup", "call_1" is returned unchanged, and null
        // stays null.
        return id != null && id.startsWith("legacy:") ? id.substring("legacy:".length()) : id;
    }

    private static ObjectNode textPart(String text) {
        ObjectNode part = JNF.objectNode();
        part.put("type", "text");
        part.put("text", text);
        return part;
    }
}
