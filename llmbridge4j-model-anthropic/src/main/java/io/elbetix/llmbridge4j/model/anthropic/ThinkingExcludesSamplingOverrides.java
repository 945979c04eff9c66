package io.elbetix.llmbridge4j.model.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.capability.model.ConstraintOutcome;
import io.elbetix.llmbridge4j.core.capability.model.ModelConstraint;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.InferenceConfig;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Clears sampling parameter overrides that are not allowed while thinking
 * is active.
 *
 * <p>Instead of silently stripping them, the offending field is cleared on
 * the canonical request and a {@link LossCategory#COERCED}
 * {@link LossEvent} is emitted per field.
 *
 * <h3>Carve-outs</h3>
 *
 * <ul>
 *   <li><strong>{@code temperature == 1}</strong> — the default value
 *       passes through unchanged.</li>
 *   <li><strong>{@code top_p ≥ 0.95}</strong> — values at or above the
 *       bound pass through unchanged; only values below it are cleared.</li>
 *   <li><strong>{@code effort: "none"}</strong> — thinking is treated as
 *       inactive, so the whole hook is a no-op. The same early-exit covers
 *       the case where the caller disabled reasoning entirely.</li>
 * </ul>
 *
 * <p>Each coercion is reported as its own {@link LossEvent} through
 * {@link ConstraintOutcome#losses()} during {@link #enforce}.
 *
 * @see ModelConstraint
 */
public final class ThinkingExcludesSamplingOverrides implements ModelConstraint {

    static final BigDecimal TOP_P_LOWER_BOUND = new BigDecimal("0.95");

    @Override
    public ConstraintOutcome enforce(ModelCapabilities caps, LlmRequest request) {
        // Early-exit when thinking is not active — nothing to exclude.
        if (!thinkingActive(caps, request)) {
            return ConstraintOutcome.unchanged(request);
        }
        InferenceConfig config = request.config();
        if (config == null) {
            return ConstraintOutcome.unchanged(request);
        }
        // At most one loss per field, so three slots are enough.
        List<LossEvent> losses = new ArrayList<>(3);
        boolean changed = false;
        InferenceConfig.Builder cb = config.toBuilder();

        if (config.temperature() != null
            && config.temperature().compareTo(BigDecimal.ONE) != 0) {
            losses.add(
                samplingLoss(
                    "/config/temperature",
                    "model_thinking_excludes_temperature",
                    config.temperature()
                )
            );
            cb.temperature(null);
            changed = true;
        }
        // top_k has no carve-out; any value is cleared while thinking is active.
        if (config.topK() != null) {
            losses.add(samplingLoss("/config/top_k", "model_thinking_excludes_top_k", config.topK()));
            cb.topK(null);
            changed = true;
        }
        // The bound is inclusive: 0.95 and 0.950 pass, while 0.9499 is cleared.
        if (config.topP() != null && config.topP().compareTo(TOP_P_LOWER_BOUND) < 0) {
            losses.add(samplingLoss("/config/top_p", "model_thinking_excludes_top_p", config.topP()));
            cb.topP(null);
            changed = true;
        }

        // With nothing cleared, the original request is returned and the builder is discarded.
        if (!changed) {
            return ConstraintOutcome.unchanged(request);
        }
        LlmRequest coerced = request.update(b -> b.config(cb.build()));
        return new ConstraintOutcome(coerced, losses);
    }

    /**
     * Thinking counts as active when reasoning is enabled with an effort
     * other than {@code "none"} and either the reasoning config carries a
     * budget, {@code caps.reasoningShape()} is
     * {@link ReasoningShape#ADAPTIVE_THINKING}, or
     * {@code caps.reasoningShape() == TOKEN_BUDGET} and either the model
     * does not support the effort field or the request carries no effort
     * signal.
     *
     * <p>Without a budget, models with any other reasoning shape (or no
     * capabilities at all) skip the hook.
     */
    private boolean thinkingActive(ModelCapabilities caps, LlmRequest request) {
        var reasoning = request.reasoning();
        if (reasoning == null || !reasoning.enabled()) return false;
        // The literal is the receiver, so a null effort is safe here, and "NONE" or "None" also
        // switch thinking off.
        if ("none".equalsIgnoreCase(reasoning.effort())) return false;
        // A budget makes thinking active even when caps is null, so it is checked before caps.
        if (reasoning.budget() != null) return true;
        if (caps == null) return false;
        if (caps.reasoningShape() == ReasoningShape.ADAPTIVE_THINKING) return true;
        if (caps.reasoningShape() == ReasoningShape.TOKEN_BUDGET) {
            if (caps.supportsEffortField()) {
                // With an effort field available, an explicit effort takes the effort path
                // instead, so thinking counts as active only when no effort signal is present.
                return !hasEffortSignal(reasoning, request);
            }
            return true; // no effort field on caps → budget is the only path → thinking active
        }
        return false;
    }

    /**
     * Whether the request carries any explicit effort signal:
     * {@code reasoning.effort} is set OR a per-provider knob is set.
     */
    private static boolean hasEffortSignal(io.elbetix.llmbridge4j.core.model.ReasoningConfig reasoning, LlmRequest request) {
        if (reasoning.effort() != null) return true;
        if (request.metadata() == null) return false;
        var explicit = request
            .metadata()
            .get("anthropic:output_config_effort");
        // Only a textual node counts; a numeric value or a JSON null in this metadata key is not
        // an effort signal.
        return explicit != null && explicit.isTextual();
    }

    private static LossEvent samplingLoss(String path, String reasonCode, Object sourceValue) {
        JsonNode source;
        // The source node keeps the Java type of the cleared value, and sourceValue must not be
        // null because the callers check for null first.
        if (sourceValue instanceof BigDecimal bd) {
            source = com.fasterxml.jackson.databind.node.DecimalNode.valueOf(bd);
        } else if (sourceValue instanceof Integer i) {
            source = com.fasterxml.jackson.databind.node.IntNode.valueOf(i);
        } else {
            source = com.fasterxml.jackson.databind.node.TextNode.valueOf(sourceValue.toString());
        }
        // The target is JSON null because the field is cleared, not replaced.
        return new LossEvent(
            "model",
            "model",
            path,
            LossCategory.COERCED,
            reasonCode,
            source,
            com.fasterxml.jackson.databind.node.NullNode.getInstance(),
            false,
            ThinkingExcludesSamplingOverrides.class.getSimpleName(),
            PathDomain.CANONICAL,
            Phase.EGRESS,
            null
        );
    }
}
