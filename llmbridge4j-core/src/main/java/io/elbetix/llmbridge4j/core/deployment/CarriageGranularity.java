package io.elbetix.llmbridge4j.core.deployment;

/** Carriage granularity supported by a relay emitter. */
public enum CarriageGranularity {
    /** True structured carriage through a top-level response entry. */
    TOP_LEVEL,
    /** Flat-content carriage through a transport-carried content item. */
    ITEM,
    /** Nested-part carriage inside a transport-carried item. */
    CONTENT_PART
}
