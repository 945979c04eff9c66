package io.elbetix.llmbridge4j.model.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.capability.model.ConstraintOutcome;
import io.elbetix.llmbridge4j.core.capability.model.ModelConstraint;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.List;

/**
 * Replaces a forced {@code tool_choice} with auto whenever a thinking block is active.
 *
 * <p><b>Trigger:</b> all of —
 *
 * <ul>
 *   <li>{@code request.reasoning()} is {@code enabled} AND its effort is not {@code "none"}.
 *   <li>A thinking block is active: an explicit budget is set, or the target has the
 *       {@link ReasoningShape#TOKEN_BUDGET} reasoning shape and either lacks an effort field or
 *       the request carries no effort signal.
 *   <li>{@code request.toolChoice()} forces a tool ({@link ToolChoice#forcesTool()}) and is not
 *       server-hosted.
 * </ul>
 *
 * <p><b>Coercion:</b> replace {@code tool_choice} with {@link ToolChoice.Auto}.
 * Emits one {@link LossCategory#COERCED} loss documenting original→auto.
 */
public final class ThinkingExcludesForcedToolChoice implements ModelConstraint {

    @Override
    public ConstraintOutcome enforce(ModelCapabilities caps, LlmRequest request) {
        // Returns unchanged unless thinking is active and a client tool is forced.
        if (!applies(caps, request)) {
            return ConstraintOutcome.unchanged(request);
        }
        String originalShape = sourceLabel(request.toolChoice());

        var coerced = request.update(b -> b.toolChoice(new ToolChoice.Auto(null)));
        return new ConstraintOutcome(coerced, List.of(buildLoss(originalShape)));
    }

    boolean applies(ModelCapabilities caps, LlmRequest request) {
        var reasoning = request.reasoning();
        if (reasoning == null || !reasoning.enabled()) return false;
        // Effort "none", in any case, skips even when an explicit budget is set.
        if ("none".equalsIgnoreCase(reasoning.effort())) return false;

        // A thinking block is "active" iff one of:
        //   * `reasoning.budget() != null` — caller set an explicit budget, OR
        //   * the target's reasoning shape is TOKEN_BUDGET and it either has no effort field
        //     or the request carries no effort signal.
        boolean targetIsTokenBudget = caps != null && caps.reasoningShape() == ReasoningShape.TOKEN_BUDGET;
        // caps is dereferenced only when targetIsTokenBudget is true, so a null caps is safe here.
        // An explicit budget alone is enough. For example, a TOKEN_BUDGET target with an effort
        // field and effort "high" is not active.
        boolean thinkingBlockActive = reasoning.budget() != null || (targetIsTokenBudget && (!caps.supportsEffortField() || !hasEffortSignal(
            reasoning,
            request
        )));
        if (!thinkingBlockActive) return false;

        var tc = request.toolChoice();
        // Non-forcing choices never conflict with thinking.
        if (tc == null || !tc.forcesTool()) return false;

        // Server-hosted tool forcing is left as is; only client-tool forcing is coerced.
        return !(tc instanceof ToolChoice.Hosted);
    }

    /**
     * Returns {@code true} when the request carries an effort signal: either
     * {@link ReasoningConfig#effort} is set or the {@code anthropic:output_config_effort} metadata entry
     * holds a text value.
     */
    private static boolean hasEffortSignal(ReasoningConfig reasoning, LlmRequest request) {
        // A set effort counts first. The metadata entry is checked only when effort is null.
        if (reasoning.effort() != null) return true;
        var metadata = request.metadata();
        if (metadata == null) return false;
        // Only a text node counts as a signal; a numeric entry does not.
        JsonNode explicit = metadata.get("anthropic:output_config_effort");
        return explicit != null && explicit.isTextual();
    }

    /**
     * Projects a {@link ToolChoice} variant to its short label for the LossEvent audit path.
     */
    private static String sourceLabel(ToolChoice tc) {
        // Reached only after applies() confirmed a non-hosted forcing choice. Any other forcing
        // variant is labelled "<unknown>".
        return switch (tc) {
            case ToolChoice.Required r -> "required";
            case ToolChoice.Named n -> "named:" + n.name();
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
            "model_thinking_excludes_forced_tool_choice",
            TextNode.valueOf(originalShape),
            TextNode.valueOf("auto"),
            false,
            "ThinkingExcludesForcedToolChoice",
            PathDomain.CANONICAL,
            Phase.EGRESS,
            null
        );
    }
}
