package io.elbetix.llmbridge4j.core.modality;

import io.elbetix.llmbridge4j.core.LlmBridgeException;

/**
 * Thrown when the modality gate blocks a call. Carries the blocked {@link Modality} and the
 * {@link GateDirection} on which it was blocked.
 */
public final class ModalityBlockedException extends LlmBridgeException {

    /** Stable machine-readable code for the modality-blocked condition. */
    public static final String CODE = "modality_blocked";

    private final Modality modality;
    private final GateDirection direction;

    public ModalityBlockedException(final Modality modality, final GateDirection direction) {
        // A null modality or direction is accepted and appears as "null" in the message.
        super("Modality " + modality + " is blocked on " + direction);
        this.modality = modality;
        this.direction = direction;
    }

    /** The modality the gate rejected. */
    public Modality modality() {
        return modality;
    }

    /** The direction on which the rejection was raised. */
    public GateDirection direction() {
        return direction;
    }

    @Override
    public String code() {
        // Returns the constant so callers can match on CODE.
        return CODE;
    }
}
