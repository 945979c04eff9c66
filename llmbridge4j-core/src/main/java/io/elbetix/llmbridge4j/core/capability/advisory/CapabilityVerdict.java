package io.elbetix.llmbridge4j.core.capability.advisory;

/**
 * Feature-level advisory verdict for a capability dimension on the target model (distinct from wire
 * {@link io.elbetix.llmbridge4j.core.fidelity.LossCategory}).
 */
public enum CapabilityVerdict {
    SUPPORTED,
    UNSUPPORTED,
    /**
     * UNKNOWN is the only verdict a CapabilityFinding pairs with an uncertainty kind.
     */
    UNKNOWN,
}
