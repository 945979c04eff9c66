/*
 * Turns a tool_choice that forces a client tool into auto for model families whose capabilities
 * mark forcing as rejected, and records what was replaced. enforce checks the family, then whether
 * the choice forces a tool and is not hosted. sourceLabel turns the old choice into a short text,
 * and buildLoss wraps it in one COERCED event with auto as the new value.
 */
package io.elbetix.llmbridge4j.model.anthropic;

import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.model.ConstraintOutcome;
import io.elbetix.llmbridge4j.core.capability.model.ModelConstraint;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.List;

/**
 * Replaces a forced {@code tool_choice} with auto for model families that reject it. Composes
 * orthogonally with {@link ThinkingExcludesForcedToolChoice}; this rule keys on the model
 * family ({@link AnthropicRequestModelFamilies#rejectsForcedToolChoice}), not thinking config,
 * and leaves server-hosted forcing unchanged.
 */
public final class RejectsForcedToolChoice implements ModelConstraint {

    @Override
    public ConstraintOutcome enforce(ModelCapabilities caps, LlmRequest request) {
        // The family test runs first, so for any other family the request comes back as is and
        // tool_choice is never read.
        if (!AnthropicRequestModelFamilies.rejectsForcedToolChoice(caps)) {
            return ConstraintOutcome.unchanged(request);
        }

        var tc = request.toolChoice();
        // A null choice, or one that does not force a tool, leaves nothing to replace.
        if (tc == null || !tc.forcesTool()) return ConstraintOutcome.unchanged(request);

        // Server-hosted tool forcing is left as is; only client-tool forcing is coerced.
        if (tc instanceof ToolChoice.Hosted) return ConstraintOutcome.unchanged(request);

        // The label is taken from the original choice before update swaps it out, so the loss
        // records what was asked for; for example, Named with name "search" becomes
        // "named:search".
        String originalShape = sourceLabel(tc);
        var coerced = request.update(b -> b.toolChoice(new ToolChoice.Auto(null)));
        return new ConstraintOutcome(coerced, List.of(buildLoss(originalShape)));
    }

    private static String sourceLabel(ToolChoice tc) {
        return switch (tc) {
            case ToolChoice.Required r -> "required";
            case ToolChoice.Named named -> "named:" + named.name();
            // AllowedTools is labelled "allowed_tools:required" whatever its contents; any other
            // variant that reaches here gets "<unknown>".
            case ToolChoice.AllowedTools a -> "allowed_tools:required";
            default -> "<unknown>";
        };
    }

    private static LossEvent buildLoss(String originalShape) {
        return new LossEvent(
            "model",
            "model",
            "/tool_choice",
            LossCategory.COERCED,
            "model_rejects_forced_tool_choice",
            TextNode.valueOf(originalShape),
            TextNode.valueOf("auto"),
            false,
            "RejectsForcedToolChoice",
            PathDomain.CANONICAL,
            Phase.EGRESS,
            null
        );
    }
}
