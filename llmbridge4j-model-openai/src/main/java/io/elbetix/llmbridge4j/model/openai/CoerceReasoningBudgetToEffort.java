package io.elbetix.llmbridge4j.model.openai;

import com.fasterxml.jackson.databind.node.IntNode;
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
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.List;

/**
 * Coerce a canonical reasoning <em>budget</em> into an effort level for models whose reasoning
 * shape is {@link ReasoningShape#EFFORT_ENUM}, using
 * {@link io.elbetix.llmbridge4j.core.model.ReasoningConfig#budgetToEffort(int)}. Records a
 * {@link LossEvent} for the coercion.
 *
 * <p>The replacement effort value is <strong>not</strong> written into a JSON body here; only the
 * request's reasoning config is updated.
 *
 * <p>Trigger: reasoning enabled, no effort set and {@code ReasoningConfig.budget != null}, where
 * the target model expresses reasoning as an effort enum.
 */
public final class CoerceReasoningBudgetToEffort implements ModelConstraint {

    public static final String REASON_CODE = "model_reasoning_budget_coerced_to_effort";

    @Override
    public ConstraintOutcome enforce(ModelCapabilities caps, LlmRequest request) {
        var reasoning = request.reasoning();
        // Only models that express reasoning as an effort enum are affected. Null caps leave the
        // request unchanged.
        if (caps == null || caps.reasoningShape() != ReasoningShape.EFFORT_ENUM) {
            return ConstraintOutcome.unchanged(request);
        }
        // If reasoning is absent or disabled, the budget has no effect, so nothing is coerced.
        if (reasoning == null || !reasoning.enabled()) {
            return ConstraintOutcome.unchanged(request);
        }
        // An explicit effort takes precedence over the budget. A null budget leaves nothing to
        // convert.
        if (reasoning.effort() != null || reasoning.budget() == null) {
            return ConstraintOutcome.unchanged(request);
        }
        // The budget is non-null here, so unboxing it cannot throw.
        int budget = reasoning.budget();
        String effort = ReasoningConfig.budgetToEffort(budget);
        // The new config keeps enabled true, clears the budget so that only the effort remains,
        // and carries over the summary and provider metadata.
        LlmRequest coerced = request.update(
            b -> b.reasoning(new ReasoningConfig(true, effort, null, reasoning.summary(), reasoning.providerMetadata()))
        );
        return new ConstraintOutcome(coerced, List.of(buildLoss(budget, effort)));
    }

    private static LossEvent buildLoss(int budget, String effort) {
        // Both ids are the literal "model", and the last argument is null. The change applies to
        // the canonical request, not to a path in a wire body.
        return new LossEvent(
            "model",
            "model",
            "/reasoning/budget",
            LossCategory.COERCED,
            REASON_CODE,
            IntNode.valueOf(budget),
            TextNode.valueOf(effort),
            false,
            CoerceReasoningBudgetToEffort.class.getSimpleName(),
            PathDomain.CANONICAL,
            Phase.EGRESS,
            null
        );
    }
}
