package io.elbetix.llmbridge4j.core.fidelity;

/**
 * Pipeline phase the {@link LossEvent} was emitted from.
 */
public enum Phase {
    INGEST,
    EGRESS,
    POLICY
}
