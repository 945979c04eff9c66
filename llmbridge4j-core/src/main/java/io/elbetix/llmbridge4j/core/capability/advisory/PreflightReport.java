package io.elbetix.llmbridge4j.core.capability.advisory;

import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;

import java.util.List;
import java.util.Objects;

/**
 * Read-only result of capability preflight — advisory capability findings plus constraint
 * violations, alongside the {@link ShapedRequest} they were computed from.
 */
public record PreflightReport(
    ShapedRequest shapedRequest,
    List<CapabilityFinding> findings,
    List<ConstraintFinding> constraintFindings
) {
    public PreflightReport {
        Objects.requireNonNull(shapedRequest, "shapedRequest");
        Objects.requireNonNull(findings, "findings");
        Objects.requireNonNull(constraintFindings, "constraintFindings");
        // List.copyOf makes both lists unmodifiable and rejects null elements, so later changes to
        // the caller's lists do not show up in the report.
        findings = List.copyOf(findings);
        constraintFindings = List.copyOf(constraintFindings);
    }

    /**
     * With no findings, both hasUnknowns and hasUnsupported return false.
     */
    public boolean hasUnknowns() {
        return findings.stream().anyMatch((CapabilityFinding f) -> f.verdict() == CapabilityVerdict.UNKNOWN);
    }

    public boolean hasUnsupported() {
        return findings.stream().anyMatch((CapabilityFinding f) -> f.verdict() == CapabilityVerdict.UNSUPPORTED);
    }

    /** True when any {@link ConstraintFinding constraint finding} is present; such requests are non-deployable on the target. */
    public boolean hasConstraintViolations() {
        // This does not depend on verdicts. A report whose findings are all SUPPORTED still counts
        // as non-deployable if any constraint finding is present.
        return !constraintFindings.isEmpty();
    }

}
