package io.elbetix.llmbridge4j.model.anthropic;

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
 * Coerces an explicit "disable thinking" request for model families that cannot disable thinking.
 *
 * <p>Fires when ALL of the following hold:
 *
 * <ul>
 *   <li>{@link AnthropicRequestModelFamilies#cannotDisableThinking} is {@code true} for the target.
 *   <li>{@code request.reasoning()} resolves to a "disabled" intent — either the canonical
 *       {@link ReasoningConfig#disabled()} record or an {@code enabled=true}, {@code effort="none"} sentinel.
 * </ul>
 *
 * <p>Coercion replaces the reasoning with {@code enabled=true, effort="low"}, keeping the summary and
 * provider metadata. Emits a single COERCED {@link LossEvent} on path {@code /reasoning/effort}
 * (canonical domain).
 */
public final class RejectsDisabledThinking implements ModelConstraint {

    /**
     * Returns unchanged unless the family cannot disable thinking; only the two disable shapes are
     * rewritten.
     */
    @Override
    public ConstraintOutcome enforce(ModelCapabilities caps, LlmRequest request) {
        // Coerce the explicit-disable shapes the family rejects:
        //   1. canonical ReasoningConfig.disabled().
        //   2. enabled=true with effort="none".
        // Downgrade to effort="low" so thinking stays enabled.
        if (!AnthropicRequestModelFamilies.cannotDisableThinking(caps)) return ConstraintOutcome.unchanged(request);

        var reasoning = request.reasoning();
        if (reasoning == null) return ConstraintOutcome.unchanged(request);
        // The disabled() match is by equality, so a config that differs from disabled() in any
        // component does not match. The "none" check ignores case.
        boolean explicitlyDisabled =
            reasoning.equals(ReasoningConfig.disabled()) || (reasoning.enabled() && "none".equalsIgnoreCase(reasoning.effort()));
        if (!explicitlyDisabled) return ConstraintOutcome.unchanged(request);

        // Any budget is cleared. Summary and provider metadata are carried over from the original
        // config.
        var coerced = new ReasoningConfig(true, "low", null, reasoning.summary(), reasoning.providerMetadata());
        var coercedRequest = request.update(b -> b.reasoning(coerced));

        return new ConstraintOutcome(coercedRequest, List.of(buildLoss()));
    }

    private static LossEvent buildLoss() {
        return new LossEvent(
            "model",
            "model",
            "/reasoning/effort",
            LossCategory.COERCED,
            "model_thinking_cannot_be_disabled",
            TextNode.valueOf("none"), // pre-image signals "user asked to disable"
            TextNode.valueOf("low"),
            false,
            "RejectsDisabledThinking",
            PathDomain.CANONICAL,
            Phase.EGRESS,
            null
        );
    }
}
