package io.elbetix.llmbridge4j.core.policy;

/**
 * Policy for handling rejectable capability findings.
 *
 * <ul>
 *   <li>{@link #ADVISORY_ONLY} — proceed; findings are advisory.</li>
 *   <li>{@link #REQUIRE_SUPPORTED} — reject with {@link CapabilityRejectionException} when any
 *       {@link io.elbetix.llmbridge4j.core.capability.advisory.CapabilityFinding} has
 *       verdict
 *       {@link io.elbetix.llmbridge4j.core.capability.advisory.CapabilityVerdict#UNKNOWN}
 *       or
 *       {@link io.elbetix.llmbridge4j.core.capability.advisory.CapabilityVerdict#UNSUPPORTED}.</li>
 * </ul>
 */
public enum CapabilityPolicy {
    /**
     * Emission proceeds whatever the verdicts are, and nothing is thrown for any finding.
     */
    ADVISORY_ONLY,
    /**
     * A single UNKNOWN or UNSUPPORTED finding is enough to reject, and a supported verdict never
     * rejects.
     */
    REQUIRE_SUPPORTED,
}
