package io.elbetix.llmbridge4j.core;

import io.elbetix.llmbridge4j.core.capability.advisory.PreflightReport;
import io.elbetix.llmbridge4j.core.deployment.EgressTarget;
import io.elbetix.llmbridge4j.core.deployment.EmissionDirection;
import io.elbetix.llmbridge4j.core.deployment.EmissionTransport;
import io.elbetix.llmbridge4j.core.fidelity.ArtifactEmission;
import io.elbetix.llmbridge4j.core.fidelity.CanonicalArtifact;
import io.elbetix.llmbridge4j.core.internal.InternalApi;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.spi.LossSink;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec;
import io.elbetix.llmbridge4j.core.telemetry.BridgeTelemetry;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.Objects;

/**
 * Thin {@code @InternalApi} façade over the internal emission methods on
 * {@link LlmBridge}.
 *
 * <p>The ten methods here delegate to {@link LlmBridge}: {@code emitNativeRequest} ×2,
 * {@code emitNativeResponse} ×2, {@code streamToCanonical}, {@code streamFromCanonical},
 * {@code streamFromCanonicalRelay}, {@code preflightReport}, {@code requireSupportedTarget},
 * and {@code telemetry}.
 *
 * <p><b>NOT for general use.</b> The {@link InternalApi} annotation is the contract warning.
 */
@InternalApi
public final class EmissionSeam {

    private final LlmBridge bridge;
    /**
     * The token is passed to every bridge call except telemetry, which takes none.
     */
    private final LlmBridge.EngineCapability capability;

    /**
     * Package-private — instances require the bridge's
     * {@link LlmBridge.EngineCapability} token.
     */
    EmissionSeam(LlmBridge.EngineCapability capability, LlmBridge bridge) {
        // Both are required up front, so no seam exists without a token; the methods below
        // delegate without further checks.
        this.capability = Objects.requireNonNull(capability, "capability");
        this.bridge = Objects.requireNonNull(bridge, "bridge");
    }

    /** Typed native request emission. */
    public ArtifactEmission<LlmRequest> emitNativeRequest(
            String providerId, CanonicalArtifact<LlmRequest> artifact) {
        // The two request overloads differ only in the explicit target; the bridge decides what
        // happens when none is given.
        return bridge.emitNativeRequest(capability, providerId, artifact);
    }

    /** Target-aware typed native request emission. */
    public ArtifactEmission<LlmRequest> emitNativeRequest(
            String providerId, CanonicalArtifact<LlmRequest> artifact, EgressTarget target) {
        return bridge.emitNativeRequest(capability, providerId, artifact, target);
    }

    /** Native-wire response emission. */
    public ArtifactEmission<LlmResponse> emitNativeResponse(
            String providerId, CanonicalArtifact<LlmResponse> artifact) {
        // Response emission routes to the Internal variants, while request emission calls
        // emitNativeRequest directly; both carry the token.
        return bridge.emitNativeResponseInternal(capability, providerId, artifact);
    }

    /** Target-aware native-wire response emission. */
    public ArtifactEmission<LlmResponse> emitNativeResponse(
            String providerId, CanonicalArtifact<LlmResponse> artifact, EgressTarget target) {
        return bridge.emitNativeResponseInternal(capability, providerId, artifact, target);
    }

    /** Native-stream → OR-event transformer. */
    public FlowableTransformer<String, OrEvent> streamToCanonical(
            String providerId, StreamIngressSpec spec) {
        return bridge.streamToCanonicalInternal(capability, providerId, spec);
    }

    /** OR-event stream → native-string transformer. */
    public FlowableTransformer<OrEvent, String> streamFromCanonical(
            String providerId,
            LlmRequest request,
            EgressTarget target,
            LossSink losses) {
        return bridge.streamFromCanonicalInternal(capability, providerId, request, target, losses);
    }

    /** Relay variant of the OR-event stream → native-string transformer. */
    public FlowableTransformer<OrEvent, String> streamFromCanonicalRelay(
            String providerId,
            LlmRequest request,
            EgressTarget target,
            LossSink losses) {
        // Same arguments as the non-relay variant; only the bridge method differs.
        return bridge.streamFromCanonicalRelayInternal(capability, providerId, request, target, losses);
    }

    /** Snapshot preflight report. */
    public PreflightReport preflightReport(String providerId, LlmRequest request, EgressTarget target) {
        return bridge.preflightReportInternal(capability, providerId, request, target);
    }

    /** Checks that the target supports the given direction and transport. */
    public void requireSupportedTarget(
            String providerId,
            EgressTarget target,
            EmissionDirection direction,
            EmissionTransport transport) {
        // Void: the outcome is signalled only by whatever the bridge throws.
        bridge.requireSupportedTargetInternal(capability, providerId, target, direction, transport);
    }

    /** Accessor for the bridge telemetry. */
    public BridgeTelemetry telemetry() {
        return bridge.telemetry();
    }
}
