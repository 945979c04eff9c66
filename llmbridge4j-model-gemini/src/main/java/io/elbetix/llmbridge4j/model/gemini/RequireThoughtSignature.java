package io.elbetix.llmbridge4j.model.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.capability.ConstraintContext;
import io.elbetix.llmbridge4j.core.capability.ConstraintRule;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;

import java.util.ArrayList;
import java.util.List;

/**
 * For the current turn (every content after the last {@code user} content carrying text, inline or file data),
 * the first {@code functionCall} Part of each {@code model} content gets the {@link #PLACEHOLDER} value as its
 * {@code thoughtSignature} when neither the Part nor its {@code functionCall} carries one. Each placement is
 * reported as a coerced loss.
 */
public final class RequireThoughtSignature implements ConstraintRule {

    /** Value written in place of a missing thought signature. */
    public static final String PLACEHOLDER = "skip_thought_signature_validator";

    public static final String CONSTRAINT_REF = "RequireThoughtSignature";
    public static final String REASON_CODE = "gemini_function_call_signature_placeholder";

    @Override
    public List<LossEvent> enforce(ConstraintContext ctx) {
        ObjectNode body = ctx.body();
        JsonNode contents = body.get("contents");
        // A body whose contents are missing or not an array is left untouched, and no losses are
        // reported.
        if (contents == null || !contents.isArray()) {
            return List.of();
        }
        List<LossEvent> losses = new ArrayList<>();
        // The start is 0 when no qualifying user content exists, and then the whole history is
        // scanned.
        int turnStart = currentTurnStart(contents);
        for (int i = turnStart; i < contents.size(); i++) {
            JsonNode content = contents.get(i);
            if (!"model".equals(nodeText(content, "role"))) {
                continue;
            }
            JsonNode parts = content.get("parts");
            if (parts == null || !parts.isArray()) {
                continue;
            }
            for (int j = 0; j < parts.size(); j++) {
                JsonNode part = parts.get(j);
                if (!part.has("functionCall")) {
                    continue;
                }
                // A JSON null signature counts as missing. Once the first function call is signed,
                // later calls in the same content are not examined.
                if (hasSignature(part) || hasSignature(part.get("functionCall"))) {
                    break; // genuine signature present — no placeholder
                }
                // has() finds a field only on object nodes, so this cast cannot fail.
                ObjectNode partObj = (ObjectNode) part;
                // The request body is modified in place. An explicit null thoughtSignature on the
                // Part is overwritten.
                partObj.put("thoughtSignature", PLACEHOLDER);
                // The same pointer is used for both paths, for example
                // "/contents/3/parts/0/thoughtSignature".
                losses.add(new LossEvent(
                        ctx.providerId(), ctx.providerId(),
                        "/contents/" + i + "/parts/" + j + "/thoughtSignature",
                        LossCategory.COERCED, REASON_CODE, null,
                        TextNode.valueOf(PLACEHOLDER), false,
                        CONSTRAINT_REF, PathDomain.NATIVE_TARGET, Phase.EGRESS,
                        "/contents/" + i + "/parts/" + j + "/thoughtSignature"));
                break; // only the first function call of each model content is checked
            }
        }
        return losses;
    }

    /** Walk backwards to the most recent user turn carrying content Parts; the current turn starts AFTER it. */
    private static int currentTurnStart(JsonNode contents) {
        // A user content that carries only functionResponse parts does not end the turn.
        // Tool-result exchanges therefore stay in the current turn.
        for (int i = contents.size() - 1; i >= 0; i--) {
            JsonNode content = contents.get(i);
            if (!"user".equals(nodeText(content, "role"))) {
                continue;
            }
            JsonNode parts = content.get("parts");
            if (parts == null || !parts.isArray()) {
                continue;
            }
            for (JsonNode part : parts) {
                // hasNonNull means a field set to JSON null does not count as content.
                if (part.hasNonNull("text") || part.hasNonNull("inlineData") || part.hasNonNull("fileData")) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    private static boolean hasSignature(JsonNode node) {
        if (node == null || !node.isObject()) {
            return false;
        }
        JsonNode sig = node.get("thoughtSignature");
        return sig != null && !sig.isNull();
    }

    private static String nodeText(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return v != null ? v.asText() : null;
    }
}
