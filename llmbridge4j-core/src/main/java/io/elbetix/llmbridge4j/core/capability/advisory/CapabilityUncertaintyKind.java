package io.elbetix.llmbridge4j.core.capability.advisory;

/**
 * When a {@link CapabilityFinding} is {@link CapabilityVerdict#UNKNOWN}, this records why the verdict could not be decided.
 */
public enum CapabilityUncertaintyKind {
    /** The catalog has no capabilities for the resolved model id (open-set / unseeded). */
    UNKNOWN_MODEL,
    /** Catalog present but no per-dimension capability field exists (e.g. structured output). */
    UNMODELED_DIMENSION,
}
