package io.elbetix.llmbridge4j.core.fidelity;

/**
 * Path domain attached to every {@link LossEvent}.
 */
public enum PathDomain {
    /** Path lives in the canonical envelope. */
    CANONICAL,
    /** Path lives only in the source provider's native shape. */
    NATIVE_SOURCE,
    /** Path lives only in the target provider's native shape. */
    NATIVE_TARGET,
    /** Path is metadata about the loss itself. */
    META
}
