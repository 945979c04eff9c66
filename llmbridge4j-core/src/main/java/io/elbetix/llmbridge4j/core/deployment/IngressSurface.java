package io.elbetix.llmbridge4j.core.deployment;

/**
 * Per-request ingress surface marker. See {@link IngressContext}.
 */
public enum IngressSurface {
    /** Request arrives via the in-process typed call path. */
    DIRECT,
    /** Request arrives via a relay route. */
    RELAY,
}
