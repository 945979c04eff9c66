/*
 * Strips temperature and top_p from an outgoing Responses request body when the model's sampling
 * support forbids them, and reports a DROPPED loss event for each value removed. enforce asks
 * shouldFire, records which keys were present, removes both keys and lets buildLosses match the
 * flags against the canonical InferenceConfig. It differs from the Chat rule in how enabled
 * reasoning with no effort or budget is judged, and in its reason codes.
 */
package io.elbetix.llmbridge4j.model.openai;

import com.fasterxml.jackson.databind.node.DecimalNode;

import io.elbetix.llmbridge4j.core.capability.ConstraintContext;
import io.elbetix.llmbridge4j.core.capability.ConstraintRule;
import io.elbetix.llmbridge4j.core.capability.SamplingSupport;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.InferenceConfig;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;

import java.util.ArrayList;
import java.util.List;

public final class MustOmitSamplingParamsResponses implements ConstraintRule {

    @Override
    public List<LossEvent> enforce(ConstraintContext ctx) {
        if (!shouldFire(ctx)) {
            return List.of();
        }
        // These flags are taken before the removal below, since has() would report false
        // afterwards and the losses could not be tied to keys that were actually sent.
        boolean hadTemperature = ctx.body().has("temperature");
        boolean hadTopP = ctx.body().has("top_p");
        ctx.body().remove("temperature");
        ctx.body().remove("top_p");
        return buildLosses(ctx, hadTemperature, hadTopP);
    }

    /**
     * Reads only the capabilities and the canonical reasoning config, never the body. A null
     * sampling value never fires, NONE always fires and STANDARD never fires.
     */
    public boolean shouldFire(ConstraintContext ctx) {
        SamplingSupport sampling = ctx.caps().sampling();
        if (sampling == null) return false;
        return switch (sampling) {
            case NONE -> true;
            case STANDARD -> false;
            case CONDITIONAL_ON_EFFORT -> {
                ReasoningConfig reasoning = ctx.request().reasoning();
                if (reasoning != null && reasoning.enabled()) {
                    // The effective effort is consulted only when an effort or budget is set.
                    // Enabled reasoning with neither one falls back to the always-reasoning flag
                    // instead.
                    if (reasoning.effort() != null || reasoning.budget() != null) {
                        String effective = OpenAiModelClassification.effectiveEffort(reasoning);
                        yield !"none".equalsIgnoreCase(effective);
                    }
                    yield ctx.caps().isAlwaysReasoning();
                }
                // Explicitly disabled reasoning keeps the sampling parameters. A missing reasoning
                // config defers to whether the model always reasons.
                if (reasoning != null && !reasoning.enabled()) {
                    yield false;
                }
                yield ctx.caps().isAlwaysReasoning();
            }
        };
    }

    private List<LossEvent> buildLosses(ConstraintContext ctx, boolean hadTemperature, boolean hadTopP) {
        InferenceConfig cfg = ctx.request().config();
        // A null canonical config yields no events even though both keys have already been removed
        // from the body.
        if (cfg == null) {
            return List.of();
        }
        List<LossEvent> out = new ArrayList<>(2);
        // Both conditions are required. A body key with no canonical value, or a canonical value
        // that never reached the body, produces no event; temperature 0.7 present in both yields
        // one event with original 0.7 and no replacement.
        if (cfg.temperature() != null && hadTemperature) {
            out.add(
                new LossEvent(
                    ctx.providerId(),
                    ctx.providerId(),
                    "/config/temperature",
                    LossCategory.DROPPED,
                    "openai_reasoning_no_temperature",
                    DecimalNode.valueOf(cfg.temperature()),
                    null,
                    false,
                    MustOmitSamplingParamsResponses.class.getSimpleName(),
                    PathDomain.CANONICAL,
                    Phase.EGRESS,
                    "/temperature"
                )
            );
        }
        if (cfg.topP() != null && hadTopP) {
            out.add(
                new LossEvent(
                    ctx.providerId(),
                    ctx.providerId(),
                    "/config/top_p",
                    LossCategory.DROPPED,
                    "openai_reasoning_no_top_p",
                    DecimalNode.valueOf(cfg.topP()),
                    null,
                    false,
                    MustOmitSamplingParamsResponses.class.getSimpleName(),
                    PathDomain.CANONICAL,
                    Phase.EGRESS,
                    "/top_p"
                )
            );
        }
        // The returned list is unmodifiable and holds at most two events, temperature first.
        return List.copyOf(out);
    }
}
