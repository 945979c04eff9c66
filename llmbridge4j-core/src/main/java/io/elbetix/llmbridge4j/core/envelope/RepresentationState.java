package io.elbetix.llmbridge4j.core.envelope;

/**
 * The representation state of an ingress observation before route decision.
 */
public enum RepresentationState {
    /**
     * Raw wire bytes received from the client, no canonical parse performed.
     */
    FROZEN,
    /**
     * Parsed to canonical form, no semantic mutation applied.
     */
    MATERIALIZED_CLEAN,
    /**
     * Semantically modified from what the client sent.
     */
    DIRTY
}
