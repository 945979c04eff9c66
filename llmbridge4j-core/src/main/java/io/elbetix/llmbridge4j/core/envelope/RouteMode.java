package io.elbetix.llmbridge4j.core.envelope;

/**
 * decide picks one of these two, and only PASSTHROUGH sends upstream bytes unchanged.
 */
public enum RouteMode {
    /** Write captured upstream bytes verbatim. */
    PASSTHROUGH,
    /** Emit a canonical response bridged to the target provider's wire. */
    CANONICAL_TRANSFORM
}
