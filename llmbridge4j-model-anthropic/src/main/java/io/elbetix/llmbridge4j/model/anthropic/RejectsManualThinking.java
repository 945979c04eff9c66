package io.elbetix.llmbridge4j.model.anthropic;

import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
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
 * Converts a manual thinking budget into an effort for model families that require adaptive
 * thinking. The budget is mapped through {@link ReasoningConfig#budgetToEffort(int)} and the
 * resulting effort replaces it, with a single COERCED {@link LossEvent} documenting the change.
 *
 * <p>Fires when:
 *
 * <ul>
 *   <li>{@code request.reasoning().enabled()} is {@code true};
 *   <li>{@code reasoning().budget() != null} — a manual budget was supplied;
 *   <li>the target requires adaptive thinking
 *       (see {@link AnthropicRequestModelFamilies#requiresAdaptiveThinking}).
 * </ul>
 *
 * <p>Any effort already present is overridden by the one derived from the budget.
 */
public final class RejectsManualThinking implements ModelConstraint {

    @Override
    public ConstraintOutcome enforce(ModelCapabilities caps, LlmRequest request) {
        var reasoning = request.reasoning();
        if (!applies(caps, reasoning)) return ConstraintOutcome.unchanged(request);

        // Unboxing is guarded by applies(), which requires a non-null budget.
        int budget = reasoning.budget();
        String effort = ReasoningConfig.budgetToEffort(budget);
        // The new config drops the budget and provider metadata and keeps only the summary. Any
        // effort already present is overwritten.
        var coerced = request.update(b -> b.reasoning(new ReasoningConfig(true, effort, null, reasoning.summary(), null)));

        return new ConstraintOutcome(coerced, List.of(buildLoss(budget, effort)));
    }

    boolean applies(ModelCapabilities caps, ReasoningConfig reasoning) {
        // Null reasoning never applies, so enforce can dereference reasoning afterwards.
        if (reasoning == null) return false;
        // Trigger when reasoning is enabled AND a manual budget is present, whether or not an
        // effort is also set: the effort is re-derived from the budget.
        return reasoning.enabled() && reasoning.budget() != null && AnthropicRequestModelFamilies.requiresAdaptiveThinking(caps);
    }

    private static LossEvent buildLoss(int budget, String derivedEffort) {
        return new LossEvent(
            "model",
            "model",
            "/reasoning/budget",
            LossCategory.COERCED,
            "model_manual_thinking_budget_coerced_to_effort",
            IntNode.valueOf(budget),
            TextNode.valueOf(derivedEffort),
            false,
            "RejectsManualThinking",
            PathDomain.CANONICAL,
            Phase.EGRESS,
            null
        );
    }
}
