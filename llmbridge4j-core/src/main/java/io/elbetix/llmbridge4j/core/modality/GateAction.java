package io.elbetix.llmbridge4j.core.modality;

/**
 * Per-modality gate action. {@link #STRIP} removes the modality's parts and lets the request continue;
 * {@link #REJECT} rejects the call.
 */
public enum GateAction {

    /** Reject the call. */
    REJECT,

    /** Remove the modality's parts and continue. */
    STRIP;

    /**
     * The stricter of two actions: {@link #REJECT} beats {@link #STRIP}. Used by
     * {@link ModalityGatingConfig#mergeMostRestrictive(ModalityGatingConfig)} when two configs gate the same
     * modality.
     */
    public static GateAction stricter(GateAction a, GateAction b) {
        // Symmetric, so stricter(STRIP, REJECT) and stricter(REJECT, STRIP) are both REJECT. A
        // null argument counts as STRIP unless the other argument is REJECT.
        return (a == REJECT || b == REJECT) ? REJECT : STRIP;
    }
}
