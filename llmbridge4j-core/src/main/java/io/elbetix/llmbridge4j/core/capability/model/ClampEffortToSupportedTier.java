package io.elbetix.llmbridge4j.core.capability.model;

import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.List;
import java.util.Locale;

/**
 * Closed-enum reasoning-effort clamp. When the request asks for a tier that
 * the resolved model doesn't accept, we round up to the next supported tier
 * via {@link EffortTiers#roundUp(String, List)}.
 *
 * <h2>Activation rules</h2>
 * <ul>
 *   <li>Fires only when reasoning is enabled, an effort is set and the
 *       capabilities publish a non-empty list of valid effort values.</li>
 *   <li>If the rounded target equals the requested effort, passthrough.</li>
 *   <li>A requested effort of {@code "none"} is only rounded up when the
 *       model's reasoning shape is {@link ReasoningShape#EFFORT_ENUM};
 *       for any other shape it passes through unchanged.</li>
 * </ul>
 *
 * <p>Loss category: {@link LossCategory#COERCED} on {@code /reasoning/effort}.</p>
 */
public final class ClampEffortToSupportedTier implements ModelConstraint {

    public static final String REASON_CODE = "model_effort_tier_unsupported";

    @Override
    public ConstraintOutcome enforce(ModelCapabilities caps, LlmRequest request) {
        var reasoning = request.reasoning();
        // Any missing piece (capabilities, reasoning config, enabled flag or effort) leaves the
        // request as it is and reports no loss.
        if (caps == null || reasoning == null || !reasoning.enabled() || reasoning.effort() == null) {
            return ConstraintOutcome.unchanged(request);
        }
        List<String> supported = caps.validEffortValues();
        if (supported == null || supported.isEmpty()) {
            return ConstraintOutcome.unchanged(request);
        }
        String effort = reasoning.effort();
        // "none" is only rounded up for closed-enum effort shapes.
        if ("none".equalsIgnoreCase(effort) && caps.reasoningShape() != ReasoningShape.EFFORT_ENUM) {
            return ConstraintOutcome.unchanged(request);
        }
        // Example: "low" against ["medium","high"] gives "medium". "max" against ["low","high"]
        // gives "high", so an effort can also be clamped down. An effort not on the ladder, or no
        // supported entry on it, returns the effort itself and passes through below.
        String target = EffortTiers.roundUp(effort, supported);
        // The comparison ignores case, so a difference in casing alone is never reported as a
        // loss.
        if (target.equalsIgnoreCase(effort)) {
            return ConstraintOutcome.unchanged(request);
        }
        // Preserve providerMetadata verbatim. Lowercase the clamped target so
        // the wire vocab sees the canonical-IR casing ("high" vs "High").
        String normalized = target.toLowerCase(Locale.ROOT);
        // Only the effort changes. The enabled flag is already true from the guard above, and
        // summary and providerMetadata are carried over.
        LlmRequest coerced = request.update(b -> b.reasoning(new ReasoningConfig(
                true, normalized, null, reasoning.summary(), reasoning.providerMetadata())));
        // The loss records the requested effort with its original casing and the lowercased
        // target.
        var loss = buildLoss(effort, normalized);
        return new ConstraintOutcome(coerced, List.of(loss));
    }

    /**
     * Both provider ids are the neutral sentinel, because a model constraint is not tied to any
     * provider.
     */
    private static LossEvent buildLoss(String from, String to) {
        return new LossEvent(
                ModelConstraint.NEUTRAL_PROVIDER,
                ModelConstraint.NEUTRAL_PROVIDER,
                "/reasoning/effort",
                LossCategory.COERCED,
                REASON_CODE,
                TextNode.valueOf(from),
                TextNode.valueOf(to),
                false,
                "ClampEffortToSupportedTier",
                PathDomain.CANONICAL,
                Phase.EGRESS,
                null);
    }
}
