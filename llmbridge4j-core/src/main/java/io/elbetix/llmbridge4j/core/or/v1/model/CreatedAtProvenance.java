package io.elbetix.llmbridge4j.core.or.v1.model;

/**
 * Where a response's {@code created_at} came from. The constant name is stored in the response
 * metadata under {@code "llmbridge:created_at_provenance"}, so a rename breaks stored markers.
 */
public enum CreatedAtProvenance {
    /** Read from the provider's body. */
    WIRE,
    /** Stamped by the bridge when the body was received, because the wire had none. */
    RECEPTION
}
