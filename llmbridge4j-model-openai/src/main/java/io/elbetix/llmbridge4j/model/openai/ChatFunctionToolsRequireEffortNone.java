/*
 * Forces a Chat request body that carries a non-empty tools array to use reasoning_effort "none",
 * rewriting the body in place and returning one COERCED loss event when it does. Bodies without
 * tools, or whose effort already reads "none", pass through untouched with an empty list.
 */
package io.elbetix.llmbridge4j.model.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.capability.ConstraintContext;
import io.elbetix.llmbridge4j.core.capability.ConstraintRule;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;

import java.util.List;

public final class ChatFunctionToolsRequireEffortNone implements ConstraintRule {

    /**
     * Reason code attached to the loss event on both rewrite paths, whether the effort key was
     * absent or held another value.
     */
    static final String REASON_CODE = "openai_chat_gpt56_tools_require_effort_none";

    @Override
    @SuppressWarnings("java:S3776")
    public List<LossEvent> enforce(ConstraintContext ctx) {
        JsonNode toolsNode = ctx.body().get("tools");
        // A missing key, a non-array value or an empty array all count as no tools, so the body is
        // left as it is.
        if (toolsNode == null || !toolsNode.isArray() || toolsNode.isEmpty()) {
            return List.of();
        }
        JsonNode effortNode = ctx.body().get("reasoning_effort");
        // The comparison ignores case, so "None" or "NONE" counts as already compliant and is
        // neither rewritten nor reported.
        if (effortNode != null && "none".equalsIgnoreCase(effortNode.asText(null))) {
            return List.of();
        }
        // When the key was absent, the event's original value is null and only the replacement
        // "none" is recorded.
        if (effortNode == null) {
            ctx.body().put("reasoning_effort", "none");
            return List.of(
                    new LossEvent(
                            ctx.providerId(),
                            ctx.providerId(),
                            "/reasoning/effort",
                            LossCategory.COERCED,
                            REASON_CODE,
                            null,
                            TextNode.valueOf("none"),
                            false,
                            ChatFunctionToolsRequireEffortNone.class.getSimpleName(),
                            PathDomain.CANONICAL,
                            Phase.EGRESS,
                            "/reasoning_effort")
            );
        }
        // The old text is read before the put below overwrites it, so an effort of "high" is
        // reported as original "high", replacement "none".
        String originalEffort = effortNode.asText();
        ctx.body().put("reasoning_effort", "none");
        return List.of(
                new LossEvent(
                        ctx.providerId(),
                        ctx.providerId(),
                        "/reasoning/effort",
                        LossCategory.COERCED,
                        REASON_CODE,
                        TextNode.valueOf(originalEffort),
                        TextNode.valueOf("none"),
                        false,
                        ChatFunctionToolsRequireEffortNone.class.getSimpleName(),
                        PathDomain.CANONICAL,
                        Phase.EGRESS,
                        "/reasoning_effort")
        );
    }
}
