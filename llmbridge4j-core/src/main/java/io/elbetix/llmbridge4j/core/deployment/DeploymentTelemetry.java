package io.elbetix.llmbridge4j.core.deployment;

/**
 * Canonical span-attribute names for the deployment-surface and
 * wire-format dimensions. This class is pure naming.
 */
public final class DeploymentTelemetry {

    /** Span attribute name carrying the {@link DeploymentSurface} a request targeted. */
    public static final String DEPLOYMENT_SURFACE = "llmbridge.deployment.surface";

    /** Span attribute name carrying the egress {@code wireFormatId}. */
    public static final String WIRE_FORMAT = "llmbridge.wire_format";

    /**
     * Constants holder; never instantiated.
     */
    private DeploymentTelemetry() {}
}
