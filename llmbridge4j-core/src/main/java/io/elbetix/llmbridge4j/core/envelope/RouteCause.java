package io.elbetix.llmbridge4j.core.envelope;

/**
 * Cause tracking for route decisions.
 */
public enum RouteCause {
    /** Source and target providers are the same. */
    SAME_PROVIDER,
    /** Source and target providers differ. */
    CROSS_PROVIDER,
    /** Ingress representation is DIRTY (semantic mutation upstream). */
    MUTATION,
    /** Client consumption forced canonical transform. */
    CLIENT_CONSUMPTION,
    /** RELAY ingress or cargo-bearing ingress forbids passthrough. */
    TRUST_BOUNDARY,
    /**
     * Policy enforcement requires canonical body transform.
     */
    POLICY_ENFORCEMENT,
    /**
     * Egress surface is not DIRECT, so a surface reshape is required.
     */
    SURFACE_RESHAPE,
    /**
     * Authoritative canonical object must be materialized.
     */
    CANONICAL_ORIGIN
}
