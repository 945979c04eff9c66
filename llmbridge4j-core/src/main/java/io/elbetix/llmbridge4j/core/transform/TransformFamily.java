package io.elbetix.llmbridge4j.core.transform;

/**
 * The two transform families, recorded on each {@link TransformDescriptor} through its
 * {@link TransformDescriptor#facets()}.
 */
public enum TransformFamily {

    /** Prompt compression transforms. */
    COMPRESSION,

    /** Redaction (masking) transforms. */
    REDACTION
}
