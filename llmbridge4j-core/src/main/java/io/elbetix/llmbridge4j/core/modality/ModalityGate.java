package io.elbetix.llmbridge4j.core.modality;

import java.util.Objects;

/**
 * A single per-modality gate: the {@link Modality} it governs, the {@link GateAction} to apply, and the
 * {@link GateDirection} the gate is active over.
 */
public record ModalityGate(Modality modality, GateAction action, GateDirection direction) {

    /** Validates the gate components are non-null. */
    public ModalityGate {
        // Null components are rejected here, so merging and gating code can read them without null
        // checks.
        Objects.requireNonNull(modality, "modality");
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(direction, "direction");
    }
}
