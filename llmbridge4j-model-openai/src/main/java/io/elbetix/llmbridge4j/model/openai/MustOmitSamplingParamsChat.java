/*
 * Strips temperature and top_p from an outgoing Chat request body when the model's sampling
 * support forbids them, and reports a DROPPED loss event for each value removed. enforce asks
 * shouldFire first, records which keys were present, removes both keys, and passes the presence
 * flags to buildLosses. buildLosses matches those flags against the canonical InferenceConfig.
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

public final class MustOmitSamplingParamsChat implements ConstraintRule {

    @Override
    public List<LossEvent> enforce(ConstraintContext ctx) {
        // When the rule does not fire, the body is not modified and no events are produced.
        if (!shouldFire(ctx)) {
            return List.of();
        }
        // Presence must be captured before removal, because has() would return false afterwards
        // and no loss could be attributed.
        boolean hadTemperature = ctx.body().has("temperature");
        boolean hadTopP = ctx.body().has("top_p");
        ctx.body().remove("temperature");
        ctx.body().remove("top_p");
        return buildLosses(ctx, hadTemperature, hadTopP);
    }

    /**
     * Decides from the capabilities and the canonical reasoning config alone, without reading or
     * changing the body. A null sampling value never fires, NONE always fires and STANDARD never
     * fires.
     */
    public boolean shouldFire(ConstraintContext ctx) {
        SamplingSupport sampling = ctx.caps().sampling();
        if (sampling == null) return false;
        return switch (sampling) {
            case NONE -> true;
            case STANDARD -> false;
            // Enabled reasoning fires unless the effective effort is "none", so an effort of
            // "high" fires. Explicitly disabled reasoning never fires. With no reasoning config,
            // the model's always-reasoning flag decides.
            case CONDITIONAL_ON_EFFORT -> {
                ReasoningConfig reasoning = ctx.request().reasoning();
                if (reasoning != null && reasoning.enabled()) {
                    String effective = OpenAiModelClassification.effectiveEffort(reasoning);
                    yield !"none".equalsIgnoreCase(effective);
                }
                if (reasoning != null && !reasoning.enabled()) {
                    yield false;
                }
                yield ctx.caps().isAlwaysReasoning();
            }
        };
    }

    private List<LossEvent> buildLosses(ConstraintContext ctx, boolean hadTemperature, boolean hadTopP) {
        InferenceConfig cfg = ctx.request().config();
        // Without a canonical config there is no original value to report, so the keys stay
        // removed but the list is empty.
        if (cfg == null) {
            return List.of();
        }
        List<LossEvent> out = new ArrayList<>(2);
        // An event needs both a canonical value and the key in the body. With temperature 0.7 and
        // top_p 0.9 in the config but only temperature in the body, only the temperature event is
        // produced.
        if (cfg.temperature() != null && hadTemperature) {
            out.add(
                new LossEvent(
                    ctx.providerId(),
                    ctx.providerId(),
                    "/config/temperature",
                    LossCategory.DROPPED,
                    "openai_chat_reasoning_no_temperature",
                    DecimalNode.valueOf(cfg.temperature()),
                    null,
                    false,
                    MustOmitSamplingParamsChat.class.getSimpleName(),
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
                    "openai_chat_reasoning_no_top_p",
                    DecimalNode.valueOf(cfg.topP()),
                    null,
                    false,
                    MustOmitSamplingParamsChat.class.getSimpleName(),
                    PathDomain.CANONICAL,
                    Phase.EGRESS,
                    "/top_p"
                )
            );
        }
        // Returns an unmodifiable copy holding zero, one or two events.
        return List.copyOf(out);
    }
}
