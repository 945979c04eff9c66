package io.elbetix.llmbridge4j.core.envelope;

/**
 * The observation tier describes which observation was available to make
 * the route decision.
 */
public enum ObservationTier {
    /** Byte budget only. See: {@link ByteMonitor}. */
    BYTES,
    /** Byte budget + bounded structural/classification observer. */
    BASELINE,
    /** Byte budget + semantic observation. See: {@link SemanticMonitor}. */
    SEMANTIC
}
