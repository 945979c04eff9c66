package io.elbetix.llmbridge4j.core.capability.advisory;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Pure-static assessor producing one {@link CapabilityFinding} per capability dimension the
 * request exercises. Per-dimension detection and modeled verdicts live on each
 * {@link CapabilityDimension}.
 *
 * <p>The full sweep returns one finding per exercised dimension — callers decide aggregation (an
 * overall {@code hasUnknowns()} / {@code hasUnsupported()} summary is on {@link PreflightReport},
 * but that is a reporting-surface convenience, not a guarantee this class throws).
 */
public final class CapabilityAdvisor {

    private static final String REASON_UNKNOWN_MODEL = "unknown_model";

    private CapabilityAdvisor() {}

    /**
     * Findings come back in CapabilityDimension declaration order and only for exercised
     * dimensions, so a request exercising none yields an empty list. The model id is read from the
     * emission context's target, not from the request.
     */
    public static List<CapabilityFinding> assess(LlmRequest request, EmissionContext ctx, ShapedRequest shaped) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(shaped, "shaped");
        // Unset model is programmer error, not catalog miss — the library cannot inject a
        // sensible default model. Throw before consulting the catalog.
        String modelId = ctx.target().resolvedModelId();
        // This is checked before the dimension sweep, so a blank model id throws even when no
        // dimension is exercised.
        if (modelId == null || modelId.isBlank()) {
            throw new IllegalArgumentException(
                "LlmRequest.model() must be set (non-null, non-blank) before emission or preflight");
        }
        ModelCapabilities capabilities = ctx.capabilities();
        String wireFormatId = ctx.target().wireFormatId();
        DeploymentSurface surface = ctx.target().surface();
        List<LossEvent> losses = shaped.losses();
        List<CapabilityFinding> findings = new ArrayList<>();
        // TOOLS and HOSTED_TOOLS both report orPath "/tools", so callers must tell their findings
        // apart by capability key.
        for (CapabilityDimension dimension : CapabilityDimension.values()) {
            if (dimension.exercisedBy(request)) {
                findings.add(assessDimension(dimension, modelId, wireFormatId, surface, capabilities, losses, request));
            }
        }
        return findings;
    }

    private static CapabilityFinding assessDimension(
        CapabilityDimension dimension,
        String modelId,
        String wireFormatId,
        DeploymentSurface surface,
        ModelCapabilities capabilities,
        List<LossEvent> losses,
        LlmRequest request
    ) {
        // Drop evidence is checked before the catalog. A matching drop decides the verdict even
        // when capabilities are null.
        LossEvent drop = dimension.matchingDrop(losses, request);
        if (drop != null) {
            // A drop whose reason ends in "reasoning_dialect_unknown_for_model" is not evidence the
            // client shape is unsupported — the catalog simply has no entry for the model.
            // Keep UNKNOWN in preflight instead of fabricating UNSUPPORTED.
            if (drop.reasonCode() != null && drop.reasonCode().endsWith("reasoning_dialect_unknown_for_model")) {
                return finding(
                    dimension,
                    modelId,
                    wireFormatId,
                    surface,
                    CapabilityVerdict.UNKNOWN,
                    CapabilityUncertaintyKind.UNKNOWN_MODEL,
                    drop.reasonCode()
                );
            }
            // Any other drop is UNSUPPORTED with a null uncertainty kind, as CapabilityFinding
            // requires for every non-UNKNOWN verdict.
            return finding(
                dimension,
                modelId,
                wireFormatId,
                surface,
                CapabilityVerdict.UNSUPPORTED,
                null,
                drop.reasonCode()
            );
        }
        // This is reached only when no drop fired. With no catalog entry the dimension stays
        // UNKNOWN rather than being guessed.
        if (capabilities == null) {
            return finding(
                dimension,
                modelId,
                wireFormatId,
                surface,
                CapabilityVerdict.UNKNOWN,
                CapabilityUncertaintyKind.UNKNOWN_MODEL,
                REASON_UNKNOWN_MODEL
            );
        }
        // The modeled verdict must pair UNKNOWN with a non-null uncertainty kind, or the
        // CapabilityFinding constructor throws.
        CapabilityDimension.ModeledVerdict modeled = dimension.modeledVerdict(capabilities, request);
        return finding(
            dimension,
            modelId,
            wireFormatId,
            surface,
            modeled.verdict(),
            modeled.uncertaintyKind(),
            modeled.reasonCode()
        );
    }

    private static CapabilityFinding finding(
        CapabilityDimension dimension,
        String modelId,
        String wireFormatId,
        DeploymentSurface surface,
        CapabilityVerdict verdict,
        CapabilityUncertaintyKind uncertaintyKind,
        String reasonCode
    ) {
        return new CapabilityFinding(
            modelId,
            wireFormatId,
            surface,
            dimension.key(),
            dimension.orPath(),
            verdict,
            uncertaintyKind,
            reasonCode
        );
    }
}
