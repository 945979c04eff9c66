package io.elbetix.llmbridge4j.core.capability.model;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

/**
 * Canonical-IR-mutating constraint surfaced by a {@link ModelCapabilities}
 * profile. Lives on the model side of the (wire × model) capability split.
 */
public interface ModelConstraint {

    /**
     * Neutral-provider sentinel used as the {@code providerId} on losses
     * a {@code ModelConstraint} emits.
     */
    String NEUTRAL_PROVIDER = "model";

    /**
     * Enforces this constraint against {@code request}.
     *
     * <p>Returns a (possibly updated) request plus every emitted loss as a
     * side-band list.</p>
     *
     * @param caps    resolved model capabilities.
     * @param request canonical IR the constraint is applied to.
     */
    ConstraintOutcome enforce(ModelCapabilities caps, LlmRequest request);
}
