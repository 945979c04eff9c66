package io.elbetix.llmbridge4j.core.capability.model;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.List;
import java.util.Objects;

/**
 * Result of a {@link ModelConstraint#enforce(io.elbetix.llmbridge4j.core.capability.ModelCapabilities,
 * LlmRequest)} call.
 *
 * <p>A (possibly mutated) canonical {@link LlmRequest} plus every
 * {@link LossEvent} the constraint produced. A {@code null} loss list is
 * treated as empty.</p>
 */
public record ConstraintOutcome(LlmRequest request, List<LossEvent> losses) {

    public ConstraintOutcome {
        Objects.requireNonNull(request, "request");
        // A null list becomes empty. List.copyOf gives an unmodifiable list that later changes to
        // the caller's list do not affect, and it rejects null elements.
        losses = losses == null ? List.of() : List.copyOf(losses);
    }

    /**
     * Returns the request as given, with no losses.
     */
    public static ConstraintOutcome unchanged(LlmRequest request) {
        return new ConstraintOutcome(request, List.of());
    }
}
