/*
 * Exception raised when capability findings lead to rejection of an emission. The constructor
 * checks the findings before the superclass message is built, then stores an immutable copy. The
 * message lists UNKNOWN findings with their uncertainty kind and UNSUPPORTED findings with their
 * reason code. Findings with any other verdict stay in the stored list but are left out of the
 * message.
 */
package io.elbetix.llmbridge4j.core.policy;

import io.elbetix.llmbridge4j.core.LlmBridgeException;
import io.elbetix.llmbridge4j.core.capability.advisory.CapabilityFinding;
import io.elbetix.llmbridge4j.core.capability.advisory.CapabilityVerdict;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Signals that the configured {@link CapabilityPolicy#REQUIRE_SUPPORTED} policy rejected an
 * emission.
 *
 * <p>Requires at least one finding with verdict {@code UNKNOWN} or {@code UNSUPPORTED}.
 */
public final class CapabilityRejectionException extends LlmBridgeException {

    private final List<CapabilityFinding> findings;

    public CapabilityRejectionException(List<CapabilityFinding> findings) {
        // The check runs inside the super argument because no statement may come before the super
        // call. A null list throws NullPointerException before any message is built.
        super(buildMessage(requireRejectable(findings)));
        // List.copyOf gives callers an unmodifiable snapshot and rejects null elements.
        this.findings = List.copyOf(findings);
    }

    private static List<CapabilityFinding> requireRejectable(List<CapabilityFinding> findings) {
        Objects.requireNonNull(findings, "findings");
        // One UNKNOWN or UNSUPPORTED finding is enough, even if the other findings have different
        // verdicts.
        boolean anyRejectable = findings.stream().anyMatch(f ->
                f.verdict() == CapabilityVerdict.UNKNOWN || f.verdict() == CapabilityVerdict.UNSUPPORTED);
        if (!anyRejectable) {
            throw new IllegalArgumentException(
                    "CapabilityRejectionException requires at least one UNKNOWN or UNSUPPORTED finding");
        }
        return findings;
    }

    public List<CapabilityFinding> findings() {
        return findings;
    }

    private static String buildMessage(List<CapabilityFinding> findings) {
        String unverifiable = findings.stream()
                .filter(f -> f.verdict() == CapabilityVerdict.UNKNOWN)
                .map(f -> f.capabilityKey() + "(" + f.uncertaintyKind() + ")")
                .collect(Collectors.joining(", "));
        String unsupported = findings.stream()
                .filter(f -> f.verdict() == CapabilityVerdict.UNSUPPORTED)
                .map(f -> f.capabilityKey() + "(" + f.reasonCode() + ")")
                .collect(Collectors.joining(", "));
        // Since the constructor guarantees a rejectable finding, at least one part is always
        // added. For example, an UNKNOWN finding a with kind k and an UNSUPPORTED finding b with
        // reason r yield "unverifiable: a(k); unsupported: b(r)".
        List<String> parts = new java.util.ArrayList<>(2);
        if (!unverifiable.isEmpty()) parts.add("unverifiable: " + unverifiable);
        if (!unsupported.isEmpty()) parts.add("unsupported: " + unsupported);
        return "capability policy rejected emission: " + String.join("; ", parts);
    }
}
