/*
 * Strips sampling settings from the canonical inference config when the target's capabilities
 * report no sampling support. temperature, top_p and top_k are each checked on their own against
 * one builder copied from the config. Each removed field adds its own COERCED loss, carrying the
 * old value and a JSON null as the new value. The rebuilt config is applied in one update, and
 * only when at least one field was removed, so a request with temperature 1, top_p 0.99 and no
 * top_k comes back unchanged with no losses.
 */
package io.elbetix.llmbridge4j.model.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.NullNode;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.SamplingSupport;
import io.elbetix.llmbridge4j.core.capability.model.ConstraintOutcome;
import io.elbetix.llmbridge4j.core.capability.model.ModelConstraint;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.InferenceConfig;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * For models without sampling support, drops {@code temperature} (other than 1), {@code top_p}
 * (other than 0.99) and any {@code top_k}, with one COERCED loss per dropped field.
 */
public final class RejectsSamplingOverrides implements ModelConstraint {

    /**
     * Matched with compareTo, so scale does not matter: 0.990 counts as accepted, while equals
     * would reject it.
     */
    private static final BigDecimal TOP_P_ACCEPTED = new BigDecimal("0.99");

    @Override
    public ConstraintOutcome enforce(ModelCapabilities caps, LlmRequest request) {
        // A null caps, or any sampling level other than NONE, skips the rule entirely.
        if (caps == null || caps.sampling() != SamplingSupport.NONE) {
            return ConstraintOutcome.unchanged(request);
        }
        InferenceConfig cfg = request.config();
        if (cfg == null) return ConstraintOutcome.unchanged(request);

        List<LossEvent> losses = new ArrayList<>(3);
        boolean changed = false;
        var cb = cfg.toBuilder();

        // compareTo against ONE treats 1.0 and 1.00 as 1; a temperature of 0.7 is dropped and
        // logged as 0.7.
        if (cfg.temperature() != null && cfg.temperature().compareTo(BigDecimal.ONE) != 0) {
            losses.add(samplingLoss("/config/temperature", "model_sampling_unsupported_temperature", DecimalNode.valueOf(cfg.temperature())));
            cb.temperature(null);
            changed = true;
        }
        if (cfg.topP() != null && cfg.topP().compareTo(TOP_P_ACCEPTED) != 0) {
            losses.add(samplingLoss("/config/top_p", "model_sampling_unsupported_top_p", DecimalNode.valueOf(cfg.topP())));
            cb.topP(null);
            changed = true;
        }
        // top_k is dropped for any value, zero included, and converted to int for the loss
        // payload.
        if (cfg.topK() != null) {
            losses.add(samplingLoss("/config/top_k", "model_sampling_unsupported_top_k", IntNode.valueOf(cfg.topK().intValue())));
            cb.topK(null);
            changed = true;
        }

        // When nothing was removed, the original request object is returned rather than a rebuilt
        // copy.
        if (!changed) return ConstraintOutcome.unchanged(request);
        LlmRequest updated = request.update(b -> b.config(cb.build()));
        return new ConstraintOutcome(updated, losses);
    }

    /**
     * Both provider ids are "model" in the canonical domain at egress; the JSON null target marks
     * the field as removed rather than replaced.
     */
    private static LossEvent samplingLoss(String path, String reasonCode, JsonNode source) {
        return new LossEvent(
            "model",
            "model",
            path,
            LossCategory.COERCED,
            reasonCode,
            source,
            NullNode.getInstance(),
            false,
            "RejectsSamplingOverrides",
            PathDomain.CANONICAL,
            Phase.EGRESS,
            null
        );
    }
}
