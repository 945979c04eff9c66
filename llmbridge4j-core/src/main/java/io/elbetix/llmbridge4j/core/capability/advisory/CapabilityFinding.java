package io.elbetix.llmbridge4j.core.capability.advisory;

import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Feature-level advisory verdict for one capability dimension on the target model.
 *
 * <p>Not transport failure, not a silent output result. The library populates
 * {@code uncertaintyKind} iff the verdict is {@link CapabilityVerdict#UNKNOWN}; callers and
 * estimators must decide per use-case how to treat unknowns.
 */
public record CapabilityFinding(
    String modelId,
    String wireFormatId,
    DeploymentSurface surface,
    String capabilityKey,
    String orPath,
    CapabilityVerdict verdict,
    @Nullable CapabilityUncertaintyKind uncertaintyKind,
    String reasonCode
) {
    /**
     * Every component except uncertaintyKind is required.
     */
    public CapabilityFinding {
        Objects.requireNonNull(modelId, "modelId");
        Objects.requireNonNull(wireFormatId, "wireFormatId");
        Objects.requireNonNull(surface, "surface");
        Objects.requireNonNull(capabilityKey, "capabilityKey");
        Objects.requireNonNull(orPath, "orPath");
        Objects.requireNonNull(verdict, "verdict");
        Objects.requireNonNull(reasonCode, "reasonCode");
        boolean unknown = verdict == CapabilityVerdict.UNKNOWN;
        // This rejects both mismatches: UNKNOWN without a kind, and SUPPORTED or UNSUPPORTED with
        // one. For example, UNSUPPORTED paired with UNKNOWN_MODEL throws.
        if (unknown == (uncertaintyKind == null)) {
            throw new IllegalArgumentException(
                "uncertaintyKind must be non-null iff verdict is UNKNOWN (verdict=" + verdict + ")"
            );
        }
    }
}
