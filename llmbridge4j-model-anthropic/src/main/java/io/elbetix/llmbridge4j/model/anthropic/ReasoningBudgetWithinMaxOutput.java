package io.elbetix.llmbridge4j.model.anthropic;

import com.fasterxml.jackson.databind.node.IntNode;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.capability.model.ConstraintOutcome;
import io.elbetix.llmbridge4j.core.capability.model.ModelConstraint;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.List;

/**
 * Keeps {@code maxOutputTokens} above the effective thinking budget.
 *
 * <p>When reasoning is enabled and a budget applies, the budget (clamped up to
 * {@link #MIN_THINKING_BUDGET}) is compared against {@code config().maxOutputTokens()}. If it is not
 * smaller, {@code maxOutputTokens} is raised to {@code budget + 1} and one COERCED {@link LossEvent}
 * documents the change. A budget of {@link Integer#MAX_VALUE} cannot be covered; the request is left as
 * is and a loss is reported. A {@code null} effective budget leaves the request unchanged.
 */
public final class ReasoningBudgetWithinMaxOutput implements ModelConstraint {

    /** Floor applied to the effective budget before comparing it with {@code maxOutputTokens}. */
    public static final int MIN_THINKING_BUDGET = 1024;

    /**
     * Returns the request unchanged when reasoning is off, when there is no config or
     * maxOutputTokens, or when no budget applies.
     */
    @Override
    public ConstraintOutcome enforce(ModelCapabilities caps, LlmRequest request) {
        ReasoningConfig reasoning = request.reasoning();
        if (reasoning == null || !reasoning.enabled()) {
            return ConstraintOutcome.unchanged(request);
        }
        var cfg = request.config();
        if (cfg == null || cfg.maxOutputTokens() == null) return ConstraintOutcome.unchanged(request);

        Integer effectiveBudget = effectiveBudget(caps, reasoning);
        if (effectiveBudget == null) return ConstraintOutcome.unchanged(request);
        int maxOutput = cfg.maxOutputTokens();
        // The comparison and the raised value both use the budget clamped to the floor.
        int budget = Math.max(effectiveBudget, MIN_THINKING_BUDGET);
        // For example, budget 500 with maxOutput 1000 is clamped to 1024, which is not below 1000,
        // so maxOutput becomes 1025. Budget 4000 with maxOutput 8000 is left unchanged.
        if (budget < maxOutput) return ConstraintOutcome.unchanged(request);
        // budget + 1 would overflow int here. The request is kept as is, and the event has no
        // after-image.
        if (budget == Integer.MAX_VALUE) {
            return new ConstraintOutcome(
                request,
                List.of(
                    new LossEvent(
                        "model",
                        "model",
                        "/config/max_output_tokens",
                        LossCategory.COERCED,
                        "model_reasoning_budget_cannot_fit_max_output",
                        IntNode.valueOf(maxOutput),
                        null,
                        false,
                        "ReasoningBudgetWithinMaxOutput",
                        PathDomain.CANONICAL,
                        Phase.EGRESS,
                        null
                    )
                )
            );
        }

        int newMax = budget + 1;
        // Only maxOutputTokens is changed; the reasoning config is left as it was.
        var coerced = request.update(b -> b.maxOutputTokens(newMax));
        return new ConstraintOutcome(coerced, List.of(buildLoss(maxOutput, newMax)));
    }

    /**
     * Effective thinking budget to enforce against {@code maxOutputTokens}.
     *
     * <p>Precedence:
     * <ol>
     *   <li>An explicit {@code reasoning().budget()} wins.
     *   <li>Without a {@code TOKEN_BUDGET} reasoning shape, or when the target exposes an effort field →
     *       {@code null} (skip).
     *   <li>No effort → the default budget from {@link ReasoningConfig#effortToBudget}.
     *   <li>Effort {@code none} → {@code null} (skip); any other effort is mapped through
     *       {@link ReasoningConfig#effortToBudget}.
     * </ol>
     */
    private static Integer effectiveBudget(ModelCapabilities caps, ReasoningConfig reasoning) {
        // An explicit budget applies even when caps is null or the shape is not TOKEN_BUDGET.
        if (reasoning.budget() != null) {
            return reasoning.budget();
        }
        // A null caps also skips, so effort-derived budgets only apply to known TOKEN_BUDGET
        // targets without an effort field.
        if (caps == null || caps.reasoningShape() != ReasoningShape.TOKEN_BUDGET || caps.supportsEffortField()) {
            return null;
        }
        String effort = reasoning.effort();
        if (effort == null) {
            // With no effort set, the family default budget still applies, so maxOutputTokens can
            // be raised.
            return ReasoningConfig.effortToBudget(null);
        }
        // Matching is case-insensitive, so "NONE" and "None" also skip.
        if ("none".equalsIgnoreCase(effort)) {
            // Explicit no-reasoning request; do not auto-raise maxOutputTokens.
            return null;
        }
        return ReasoningConfig.effortToBudget(effort);
    }

    private static LossEvent buildLoss(int before, int after) {
        return new LossEvent(
            "model",
            "model",
            "/config/max_output_tokens",
            LossCategory.COERCED,
            "model_max_output_raised_to_cover_reasoning_budget",
            IntNode.valueOf(before),
            IntNode.valueOf(after),
            false,
            "ReasoningBudgetWithinMaxOutput",
            PathDomain.CANONICAL,
            Phase.EGRESS,
            null
        );
    }
}
