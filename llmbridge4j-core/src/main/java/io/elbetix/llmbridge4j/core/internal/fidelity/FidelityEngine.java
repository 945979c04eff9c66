package io.elbetix.llmbridge4j.core.internal.fidelity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.LlmBridge;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.deployment.EmissionDirection;
import io.elbetix.llmbridge4j.core.deployment.IngressContext;
import io.elbetix.llmbridge4j.core.envelope.RepresentationState;
import io.elbetix.llmbridge4j.core.envelope.RouteDecision;
import io.elbetix.llmbridge4j.core.envelope.RouteMode;
import io.elbetix.llmbridge4j.core.fidelity.ArtifactEmission;
import io.elbetix.llmbridge4j.core.fidelity.BridgeFidelityEnvelope;
import io.elbetix.llmbridge4j.core.fidelity.CanonicalArtifact;
import io.elbetix.llmbridge4j.core.fidelity.EmissionEvidence;
import io.elbetix.llmbridge4j.core.fidelity.FidelityConfig;
import io.elbetix.llmbridge4j.core.fidelity.FidelityPolicy;
import io.elbetix.llmbridge4j.core.fidelity.FidelityPolicyException;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.Origin;
import io.elbetix.llmbridge4j.core.fidelity.ProviderSnapshot;
import io.elbetix.llmbridge4j.core.fidelity.SnapshotRedactor;
import io.elbetix.llmbridge4j.core.fidelity.SnapshotRedactors;
import io.elbetix.llmbridge4j.core.internal.InternalApi;
import io.elbetix.llmbridge4j.core.internal.deployment.TargetModelValidator;
import io.elbetix.llmbridge4j.core.internal.telemetry.LlmBridgeCapabilityAttributes;
import io.elbetix.llmbridge4j.core.model.ResponseFormat;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.TextConfig;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;
import io.elbetix.llmbridge4j.core.telemetry.BridgeScope;
import io.elbetix.llmbridge4j.core.telemetry.BridgeSpan;
import io.elbetix.llmbridge4j.core.telemetry.BridgeTelemetry;
import io.elbetix.llmbridge4j.core.telemetry.ErrorKind;
import io.elbetix.llmbridge4j.core.util.RelayCargo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Orchestrates the format-translate → representation-diff → loss record → snapshot-capture flow.
 *
 * <p>This is the internal engine that powers bidirectional translation fidelity tracking. Request and
 * response translation produce symmetric fidelity evidence.
 *
 * <p>Architecture:
 *
 * <ol>
 *   <li><b>Format translate:</b> Native payload → canonical request/response via ProviderAdapter
 *       (collecting adapter-reported losses)
 *   <li><b>Round-trip:</b> Canonical → Native payload via ProviderAdapter
 *   <li><b>Diff:</b> Structural comparison of original vs. round-tripped payload
 *   <li><b>Combine:</b> Adapter-reported losses + diff losses
 *   <li><b>Snapshot capture:</b> Optional, capture unknown fields if policy allows
 *   <li><b>Policy enforcement:</b> STRICT_FAIL_ON_LOSS throws, others return results
 * </ol>
 *
 * <p><b>Bidirectional companions:</b>
 *
 * <ul>
 *   <li>Request: {@link #translateRequest(ProviderAdapter, JsonNode)} / {@link
 *       #translateToNativeRequest(CanonicalArtifact, ProviderAdapter)}
 *   <li>Response: {@link #translateResponse(ProviderAdapter, JsonNode)} / {@link
 *       #translateToNativeResponse(CanonicalArtifact, ProviderAdapter)}
 * </ul>
 *
 * <h3>Response API Symmetry</h3>
 *
 * <p>The response engine path mirrors the request path:
 *
 * <pre>{@code
 * // Request (common path):
 * CanonicalArtifact<LlmRequest> artifact = engine.translateRequest(adapter, requestNode);
 * JsonNode requestResult = engine.translateToNativeRequest(artifact, adapter);
 *
 * // Response (common path):
 * CanonicalArtifact<LlmResponse> respArtifact = engine.translateResponse(adapter, responseNode);
 * JsonNode responseResult = engine.translateToNativeResponse(respArtifact, adapter);
 * }</pre>
 *
 * <p>Response telemetry mirrors request telemetry: a {@code llmbridge.response.translate} span (with
 * {@code to_canonical} / {@code round_trip} / {@code diff} events), a {@code
 * llmbridge.response.to_native} span, {@code recordFormatTransform} + {@code recordLoss} metrics on both
 * paths, and usage attributes (input/output tokens as {@code gen_ai.usage.input_tokens} / {@code
 * gen_ai.usage.output_tokens}, audio tokens as {@code llmbridge.usage.input_audio_tokens} / {@code
 * llmbridge.usage.output_audio_tokens}).
 *
 * <h3>Emission-Side Validation</h3>
 *
 * <p>When a native body is reconstructed from the canonical payload (requests or responses), the engine
 * validates the emitted output and records any violations as additional losses.
 */
@InternalApi
public final class FidelityEngine {

    /** Schema version stamped on every fidelity envelope built by this engine. */
    public static final int OR_SCHEMA_VERSION = 1;

    private final FidelityPolicy policy;
    private final ObjectMapper mapper;
    private final BridgeTelemetry telemetry;
    private final SnapshotRedactor redactor;
    private final long snapshotSizeCapBytes;
    /** Snapshot capture pipeline shared across request and response directions. */
    private final SnapshotCapturePipeline snapshotPipeline;

    /** Whether an emission may replay the frozen ingress body or must rebuild from the canonical payload. */
    public enum EmissionDirective {
        ALLOW_FROZEN_PASSTHROUGH,
        FORCE_CANONICAL_RECONSTRUCTION
    }

    /** Emission-side validator; checks every native body reconstructed from the canonical payload. */
    private final EmissionValidator emissionValidator = new EmissionValidator();

    /**
     * The capability is only null-checked and is not kept; a null config fails on the first call
     * to config.policy().
     */
    public FidelityEngine(LlmBridge.EngineCapability capability, FidelityConfig config, ObjectMapper mapper) {
        Objects.requireNonNull(capability, "capability");
        this.policy = config.policy();
        this.mapper = mapper;
        this.telemetry = config.telemetry();
        this.redactor = config.redactor();
        this.snapshotSizeCapBytes = config.snapshotSizeCapBytes();
        // The pipeline gets the same policy, redactor, mapper and size cap as this engine, so
        // snapshot decisions follow the engine's policy.
        this.snapshotPipeline = new SnapshotCapturePipeline(policy, redactor, mapper, snapshotSizeCapBytes);
    }

    FidelityEngine(FidelityConfig config, ObjectMapper mapper) {
        this.policy = config.policy();
        this.mapper = mapper;
        this.telemetry = config.telemetry();
        this.redactor = config.redactor();
        this.snapshotSizeCapBytes = config.snapshotSizeCapBytes();
        this.snapshotPipeline = new SnapshotCapturePipeline(policy, redactor, mapper, snapshotSizeCapBytes);
    }

    FidelityEngine(FidelityPolicy policy, ObjectMapper mapper) {
        this(policy, mapper, BridgeTelemetry.NOOP);
    }

    FidelityEngine(FidelityPolicy policy, ObjectMapper mapper, BridgeTelemetry telemetry) {
        // Default snapshot cap, with the production-safe redactor.
        this(new FidelityConfig(policy, telemetry, SnapshotRedactors.productionSafe(),
                FidelityConfig.DEFAULT_SNAPSHOT_SIZE_CAP_BYTES), mapper);
    }

    public FidelityPolicy policy() {
        return policy;
    }

    public CanonicalArtifact<LlmRequest> requestArtifact(String providerId, LlmRequest request) {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(request, "request");
        // Wraps an already-built request with an empty envelope: no snapshots, no losses, and no
        // frozen ingress, so emission from this artifact never takes frozen passthrough.
        Origin origin = new Origin(providerId, "/requests", "unknown", Instant.now());
        BridgeFidelityEnvelope envelope = new BridgeFidelityEnvelope(
                origin, Map.of(), List.of(), policy, null, OR_SCHEMA_VERSION);
        return new CanonicalArtifact<>(request, envelope);
    }

    public CanonicalArtifact<LlmResponse> responseArtifact(String providerId, LlmResponse response) {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(response, "response");
        // Same as requestArtifact but stamped with the "/responses" origin path.
        Origin origin = new Origin(providerId, "/responses", "unknown", Instant.now());
        BridgeFidelityEnvelope envelope = new BridgeFidelityEnvelope(
                origin, Map.of(), List.of(), policy, null, OR_SCHEMA_VERSION);
        return new CanonicalArtifact<>(response, envelope);
    }

    /**
     * Translate a native request payload to a canonical request and compute fidelity evidence.
     *
     * <p>Performs:
     *
     * <ol>
     *   <li>Lift: adapter.toCanonical(nativeRequest) → LlmRequest (with adapter-reported losses)
     *   <li>Round-trip: adapter.prepareNative(canonical) → JsonNode
     *   <li>Diff: Compare original vs. round-tripped
     *   <li>Combine: Merge adapter losses + diff losses
     *   <li>Capture snapshot: If policy allows unknown fields and they exist
     *   <li>Wrap: {@link CanonicalArtifact} with envelope
     * </ol>
     *
     * <p>The envelope origin provider is taken from {@code adapter.providerId()}.
     *
     * @param sourceAdapter the native provider adapter
     * @param nativeRequest the raw provider request payload
     * @return artifact with canonical request and fidelity envelope
     * @throws FidelityPolicyException if policy is STRICT_FAIL_ON_LOSS and losses occur
     */
    public CanonicalArtifact<LlmRequest> translateRequest(ProviderAdapter sourceAdapter, JsonNode nativeRequest) {
        return translateRequest(sourceAdapter, nativeRequest, IngressContext.direct());
    }

    /**
     * Translates a native request with relay-aware ingress context.
     */
    public CanonicalArtifact<LlmRequest> translateRequest(
            ProviderAdapter sourceAdapter, JsonNode nativeRequest, IngressContext ingress) {
        // The ingress context must be present; IngressContext.direct() is what the two-argument
        // overload passes.
        Objects.requireNonNull(ingress, "ingress");
        BridgeSpan span = telemetry.enabled()
                ? telemetry.start(
                        "llmbridge.request.translate",
                        Map.of(
                                "llmbridge.operation", "translateRequest",
                                "llmbridge.source_provider", sourceAdapter.providerId(),
                                "llmbridge.payload_kind", "request"))
                : BridgeSpan.NOOP;
        try (BridgeScope scope = telemetry.makeCurrent(span)) {
            // Per-phase timings (to_canonical / round_trip / diff) are measured only when telemetry is enabled.
            boolean timed = telemetry.enabled();
            // When untimed, every start stamp is 0 and every duration is 0.0; when timed,
            // 2_500_000 ns divided by 1e6 gives 2.5 ms.
            long t0 = timed ? System.nanoTime() : 0L;
            List<LossEvent> adapterLosses = new ArrayList<>();
            // The adapter lifts from a disposable deep copy so the caller's nativeRequest stays untouched.
            JsonNode disposableWorkingCopy = nativeRequest.deepCopy();
            // The owned-adapter path is taken only for non-relay ingress; relay ingress always
            // goes through the plain toCanonical, even for an OwnedRequestAdapter.
            LlmRequest canonical = !ingress.isRelay() && sourceAdapter instanceof OwnedRequestAdapter owned
                    ? owned.toCanonicalOwned(disposableWorkingCopy, ingress, adapterLosses)
                    : sourceAdapter.toCanonical(disposableWorkingCopy, ingress, adapterLosses);
            // The native model is read from the original node, not the working copy, because the
            // adapter may have changed the copy while lifting.
            String nativeModel = sourceAdapter.nativeRequestModel(nativeRequest);
            // The model is resolved in two steps: first the native body's model against the
            // ingress context's model, then the canonical model against that result.
            String ingressModel = TargetModelValidator.resolveIngressModel(
                    nativeModel, ingress.model(), EmissionDirection.REQUEST);
            String resolvedModel = TargetModelValidator.resolveIngressModel(
                    canonical.model(), ingressModel, EmissionDirection.REQUEST);
            // A blank canonical model counts as missing; the resolved model fills it in only in
            // that case and never replaces a model the adapter set.
            if ((canonical.model() == null || canonical.model().isBlank()) && resolvedModel != null) {
                canonical = canonical.toBuilder().model(resolvedModel).build();
            }
            double toCanonicalMs = timed ? (System.nanoTime() - t0) / 1e6 : 0.0;

            long t1 = timed ? System.nanoTime() : 0L;
            // The round-trip emission needs a model; a placeholder stands in when the canonical has none.
            LlmRequest forRoundTrip = canonical.model() == null || canonical.model().isBlank()
                    ? canonical.toBuilder()
                            .model("_fidelity_diff_round_trip_")
                            .build()
                    : canonical;
            // Relay ingress round-trips through a relay emission context carrying the model used
            // for the round trip; direct ingress uses the plain prepareNative.
            JsonNode roundTrip = ingress.isRelay()
                    ? sourceAdapter.prepareNative(
                                            forRoundTrip,
                                            EmissionContext.relay(sourceAdapter.providerId(), forRoundTrip.model()))
                            .body()
                    : sourceAdapter.prepareNative(forRoundTrip).body();
            double roundTripMs = timed ? (System.nanoTime() - t1) / 1e6 : 0.0;

            long t2 = timed ? System.nanoTime() : 0L;
            // The diff compares against the caller's untouched nativeRequest; if the lift had read
            // from the original instead of the copy, the diff could compare against a mutated
            // body.
            List<LossEvent> diffLosses = StructuralDiffer.diff(sourceAdapter.providerId(), nativeRequest, roundTrip);
            // Merge adapter-reported losses collected during toCanonical() with diff-computed losses.
            List<LossEvent> losses = adapterLosses.isEmpty()
                    ? diffLosses
                    : LossPostProcessor.combine(diffLosses, adapterLosses);
            double diffMs = timed ? (System.nanoTime() - t2) / 1e6 : 0.0;

            // The request direction passes the request body and null for the response body; the
            // response path passes them the other way round.
            SnapshotCapturePipeline.Decision decision =
                    snapshotPipeline.capture(sourceAdapter, nativeRequest, null, losses);
            // Recoverability is reconciled against the captured snapshot, which may be null. The
            // boolean is true here and false on the response path.
            List<LossEvent> withReconciled = LossPostProcessor.reconcileRecoverability(
                    SnapshotCapturePipeline.mergedLosses(losses, decision), decision.snapshot(), true);
            // Defense in depth: scrub free-form adapter-reported loss values once recoverability is reconciled.
            List<LossEvent> allLosses = LossPostProcessor.scrubLossValues(withReconciled);
            Map<String, ProviderSnapshot> snapshots =
                    decision.snapshot() == null ? Map.of() : Map.of(sourceAdapter.providerId(), decision.snapshot());

            // The origin timestamp is taken after lifting, round-trip and diff have finished; the
            // origin model is always "unknown".
            Origin origin = new Origin(sourceAdapter.providerId(), "/requests", "unknown", Instant.now());
            BridgeFidelityEnvelope envelope =
                    new BridgeFidelityEnvelope(origin, snapshots, allLosses, policy, null, OR_SCHEMA_VERSION);

            // Emit one format-transform sample per request translation, loss metrics, and the
            // per-phase events/attrs. Guarded so the NOOP path does zero work.
            if (timed) {
                // Request and response translation both record the transform as source provider to
                // "canonical"; emission records it as "canonical" to the target provider.
                telemetry.metrics().recordFormatTransform(sourceAdapter.providerId(), "canonical");
                emitPhaseMetrics(span, sourceAdapter.providerId(), toCanonicalMs, roundTripMs, diffMs, allLosses, envelope);
                if (canonical.model() != null) {
                    telemetry.attr(span, "gen_ai.request.model", canonical.model());
                }
                telemetry.attr(span, "gen_ai.system", sourceAdapter.providerId());
                // Records only whether a prompt cache key is present, never the key itself.
                telemetry.attr(span, "llmbridge.cache.prompt_key_present", canonical.promptCacheKey() != null);
                emitResponseFormatAttr(span, canonical.text());
            }
            // The policy is enforced only after the telemetry above has been recorded, so a strict
            // failure still leaves loss metrics on the span. The exception then goes through the
            // catch below and is tagged as an error.
            enforcePolicy(allLosses);
            CanonicalArtifact<LlmRequest> artifact = new CanonicalArtifact<>(canonical, envelope);
            // The frozen ingress is attached only when a later passthrough could ever apply. It is
            // the caller's original node, not the working copy, and emission deep-copies it before
            // returning it.
            return RouteDecision.passthroughEverPossible(ingress.isRelay(), RelayCargo.carriesCargo(nativeRequest, EmissionDirection.REQUEST))
                    ? artifact.withFrozenIngress(nativeRequest)
                    : artifact;
        } catch (Throwable t) {
            // The error is tagged only when telemetry is enabled; otherwise the span is NOOP. The
            // throwable is always rethrown unchanged.
            if (telemetry.enabled()) {
                String errorKind = ErrorKind.categorize(t);
                telemetry.attr(span, "llmbridge.error.kind", errorKind);
                telemetry.error(span, t, errorKind);
            }
            throw t;
        } finally {
            // The span is ended only when telemetry is enabled, matching how it was started; a
            // NOOP span is never ended.
            if (telemetry.enabled()) {
                telemetry.end(span);
            }
        }
    }

    /**
     * Translate a canonical request to a native provider request payload.
     *
     * <p>Performs:
     *
     * <ol>
     *   <li>Check for frozen passthrough: if the route decides PASSTHROUGH, return a copy of the frozen ingress body
     *   <li>Otherwise emit: adapter.prepareNative(artifact.orPayload()) → JsonNode, validated and policy-checked
     * </ol>
     *
     * @param artifact the canonical request with envelope
     * @param targetAdapter the native provider adapter for emission
     * @return the native provider request payload
     * @throws FidelityPolicyException if policy is STRICT_FAIL_ON_LOSS and losses occur
     */
    public JsonNode translateToNativeRequest(CanonicalArtifact<LlmRequest> artifact, ProviderAdapter targetAdapter) {
        // Uses the target adapter's prepareNative as the emitter and returns only the body. Egress
        // losses are still enforced by policy but are not returned to the caller.
        return emitToNativeRequest(artifact, targetAdapter, targetAdapter::prepareNative).body();
    }

    /**
     * Translate a canonical request to a native provider request payload using the provided emitter.
     *
     * @param artifact the canonical request with envelope
     * @param targetAdapter the target provider adapter (for validation)
     * @param emitter function to shape the canonical request into a native request
     * @return the native provider request payload
     * @throws FidelityPolicyException if policy is STRICT_FAIL_ON_LOSS and losses occur
     */
    public JsonNode translateToNativeRequest(
            CanonicalArtifact<LlmRequest> artifact,
            ProviderAdapter targetAdapter,
            Function<LlmRequest, ShapedRequest> emitter) {
        return emitToNativeRequest(artifact, targetAdapter, emitter).body();
    }

    /**
     * Emit a canonical request to a native provider request payload using the provided emitter.
     *
     * @param artifact the canonical request with fidelity envelope
     * @param targetAdapter the target provider adapter (for validation)
     * @param emitter function to emit canonical to native JsonNode
     * @return the request emission carrying native body + losses + headers + artifact
     * @throws FidelityPolicyException if policy is STRICT_FAIL_ON_LOSS and losses occur
     */
    public ArtifactEmission<LlmRequest> emitToNativeRequest(
            CanonicalArtifact<LlmRequest> artifact, ProviderAdapter targetAdapter, Function<LlmRequest, ShapedRequest> emitter) {
        return emitToNativeRequest(artifact, targetAdapter, emitter, null);
    }

    /**
     * Context-aware request emission; the context's deployment target feeds the frozen-passthrough
     * route decision.
     *
     * <p>Pass {@code null} for {@code context} when no deployment target is known.
     */
    public ArtifactEmission<LlmRequest> emitToNativeRequest(
            CanonicalArtifact<LlmRequest> artifact,
            ProviderAdapter targetAdapter,
            Function<LlmRequest, ShapedRequest> emitter,
            @Nullable EmissionContext context) {
        // The default directive allows frozen passthrough.
        return emitToNativeRequest(artifact, targetAdapter, emitter, context, EmissionDirective.ALLOW_FROZEN_PASSTHROUGH);
    }

    /**
     * Directive-aware request emission. {@code FORCE_CANONICAL_RECONSTRUCTION} always rebuilds the native
     * body from the canonical payload; {@code ALLOW_FROZEN_PASSTHROUGH} replays the frozen ingress body
     * when the route decision yields PASSTHROUGH.
     */
    public ArtifactEmission<LlmRequest> emitToNativeRequest(
            CanonicalArtifact<LlmRequest> artifact,
            ProviderAdapter targetAdapter,
            Function<LlmRequest, ShapedRequest> emitter,
            @Nullable EmissionContext context,
            EmissionDirective directive) {
        BridgeSpan span = telemetry.enabled()
                ? telemetry.start(
                        "llmbridge.request.to_native",
                        Map.of("llmbridge.target_provider", targetAdapter.providerId()))
                : BridgeSpan.NOOP;
        try (BridgeScope scope = telemetry.makeCurrent(span)) {
            // FORCE_CANONICAL_RECONSTRUCTION skips this check entirely, so a frozen ingress body
            // is never replayed under that directive.
            if (directive == EmissionDirective.ALLOW_FROZEN_PASSTHROUGH
                    && frozenPassthroughApplies(artifact, targetAdapter, context, EmissionDirection.REQUEST)) {
                // The passthrough return skips emitter, validation and policy enforcement. It
                // reports no losses and no headers, and it hands back the incoming artifact
                // unchanged.
                if (telemetry.enabled()) {
                    telemetry.attr(span, "llmbridge.emit.passthrough", true);
                }
                // Faithful replay: return a copy of the untouched ingress body, no canonical reconstruction.
                return new ArtifactEmission<>(
                        artifact.orPayload().model(),
                        artifact.frozenIngress().deepCopy(),
                        Map.of(),
                        artifact,
                        List.of());
            }
            if (telemetry.enabled()) {
                telemetry.attr(span, "llmbridge.emit.passthrough", false);
            }

            // Everything from here on runs only when the body is rebuilt from the canonical
            // payload.
            ShapedRequest shaped = emitter.apply(artifact.orPayload());
            // Defense in depth: scrub free-form emitter-reported loss values.
            List<LossEvent> emitterLosses = LossPostProcessor.scrubLossValues(shaped.losses());

            // Emission-side validation of the emitted body. Emitter-reported losses stay ahead of
            // validation losses; with no violations nothing is copied.
            List<LossEvent> validationLosses = emissionValidator.validate(shaped.body(), artifact, targetAdapter);
            List<LossEvent> egressLosses;
            // With no validation losses, the scrubbed emitter list is reused as is. Otherwise
            // emitter losses come first and validation losses follow, in that order.
            if (validationLosses.isEmpty()) {
                egressLosses = emitterLosses;
            } else {
                egressLosses = new ArrayList<>(emitterLosses.size() + validationLosses.size());
                egressLosses.addAll(emitterLosses);
                egressLosses.addAll(validationLosses);
            }

            // The policy is checked before the artifact is updated, so a strict failure leaves no
            // updated artifact and no format-transform sample.
            enforcePolicy(egressLosses);

            // The returned emission carries this updated artifact, with the egress losses appended
            // to its envelope.
            CanonicalArtifact<LlmRequest> updatedArtifact =
                    artifact.mapFidelity(f -> f.addLossEvents(egressLosses));
            JsonNode result = shaped.body();

            LlmBridgeCapabilityAttributes.emit(telemetry, span, targetAdapter, artifact.orPayload(), shaped, context);

            if (telemetry.enabled()) {
                telemetry.metrics().recordFormatTransform("canonical", targetAdapter.providerId());
                // One loss metric per egress loss, as on the response path.
                String provider = targetAdapter.providerId();
                for (LossEvent loss : egressLosses) {
                    telemetry.metrics().recordLoss(provider, loss.category().name(), loss.kind().name(), null);
                }
            }
            // The model id and headers come from the shaped request; a passthrough emission
            // instead uses the canonical model and no headers.
            return new ArtifactEmission<>(shaped.modelId(), result, shaped.headers(), updatedArtifact, egressLosses);
        } catch (Throwable t) {
            if (telemetry.enabled()) {
                String errorKind = ErrorKind.categorize(t);
                telemetry.attr(span, "llmbridge.error.kind", errorKind);
                telemetry.error(span, t, errorKind);
            }
            throw t;
        } finally {
            if (telemetry.enabled()) {
                telemetry.end(span);
            }
        }
    }

    /**
     * Translate a native response payload to a canonical response and compute fidelity evidence.
     *
     * <p>Performs:
     *
     * <ol>
     *   <li>Lift: adapter.toCanonicalResponse(nativeResponse) → LlmResponse (with adapter-reported losses)
     *   <li>Round-trip: adapter.fromCanonicalResponse(canonical) → JsonNode
     *   <li>Diff: Compare original vs. round-tripped
     *   <li>Combine: Merge adapter losses + diff losses
     *   <li>Capture snapshot: If policy allows unknown fields and they exist
     *   <li>Wrap: {@link CanonicalArtifact} with envelope
     * </ol>
     *
     * <p>The envelope origin provider is taken from {@code adapter.providerId()}.
     *
     * @param sourceAdapter the native provider adapter
     * @param nativeResponse the raw provider response payload
     * @return artifact with canonical response and fidelity envelope
     * @throws FidelityPolicyException if policy is STRICT_FAIL_ON_LOSS and losses occur
     */
    public CanonicalArtifact<LlmResponse> translateResponse(ProviderAdapter sourceAdapter, JsonNode nativeResponse) {
        return translateResponse(sourceAdapter, nativeResponse, IngressContext.direct());
    }

    /**
     * Translates a native response with relay-aware ingress context.
     */
    public CanonicalArtifact<LlmResponse> translateResponse(
            ProviderAdapter sourceAdapter, JsonNode nativeResponse, IngressContext ingress) {
        // The ingress context must be present; the two-argument overload passes
        // IngressContext.direct().
        Objects.requireNonNull(ingress, "ingress");
        BridgeSpan span = telemetry.enabled()
                ? telemetry.start(
                        "llmbridge.response.translate",
                        Map.of(
                                "llmbridge.operation", "translateResponse",
                                "llmbridge.source_provider", sourceAdapter.providerId(),
                                "llmbridge.payload_kind", "response"))
                : BridgeSpan.NOOP;
        try (BridgeScope scope = telemetry.makeCurrent(span)) {
            // Per-phase timings are measured only when telemetry is enabled.
            boolean timed = telemetry.enabled();
            long t0 = timed ? System.nanoTime() : 0L;
            List<LossEvent> adapterLosses = new ArrayList<>();
            // The adapter lifts from a deep copy, so nativeResponse stays intact for the model
            // read, the diff, the snapshot capture and the frozen ingress.
            LlmResponse canonical = sourceAdapter.toCanonicalResponse(
                    nativeResponse.deepCopy(), ingress, adapterLosses);
            String nativeModel = sourceAdapter.nativeResponseModel(nativeResponse);
            String ingressModel = TargetModelValidator.resolveIngressModel(
                    nativeModel, ingress.model(), EmissionDirection.RESPONSE);
            TargetModelValidator.resolveIngressModel(
                    canonical.model(), ingressModel, EmissionDirection.RESPONSE);
            double toCanonicalMs = timed ? (System.nanoTime() - t0) / 1e6 : 0.0;

            long t1 = timed ? System.nanoTime() : 0L;
            // Unlike the request path, the canonical response model is never filled in. The
            // placeholder feeds only the round-trip emission context, and it is used only on relay
            // ingress.
            String responseRoundTripModel = canonical.model() == null || canonical.model().isBlank()
                    ? "_fidelity_diff_round_trip_"
                    : canonical.model();
            JsonNode roundTrip;
            // Relay ingress passes an evidence collector and merges its losses into adapterLosses,
            // which then flow into the combined losses below.
            if (ingress.isRelay()) {
                // Losses reported by the relay emission join the adapter-reported losses, without duplicates.
                EmissionEvidence emission = EmissionEvidence.create();
                roundTrip = sourceAdapter.fromCanonicalResponse(
                        canonical, EmissionContext.relay(sourceAdapter.providerId(), responseRoundTripModel), emission);
                for (LossEvent emitted : emission.losses()) {
                    // Duplicates are detected by LossEvent equality, so an event the adapter
                    // already reported during the lift is not counted twice.
                    if (!adapterLosses.contains(emitted)) {
                        adapterLosses.add(emitted);
                    }
                }
            } else {
                roundTrip = sourceAdapter.fromCanonicalResponse(canonical);
            }
            double roundTripMs = timed ? (System.nanoTime() - t1) / 1e6 : 0.0;

            long t2 = timed ? System.nanoTime() : 0L;
            // The diff runs against the original nativeResponse, not the copy that was handed to
            // the adapter.
            List<LossEvent> diffLosses = StructuralDiffer.diff(sourceAdapter.providerId(), nativeResponse, roundTrip);
            // Merge adapter-reported losses collected during toCanonicalResponse() with diff-computed losses.
            List<LossEvent> losses = adapterLosses.isEmpty()
                    ? diffLosses
                    : LossPostProcessor.combine(diffLosses, adapterLosses);
            double diffMs = timed ? (System.nanoTime() - t2) / 1e6 : 0.0;

            // For the response direction, the request body argument is null and the response body
            // is passed.
            SnapshotCapturePipeline.Decision decision =
                    snapshotPipeline.capture(sourceAdapter, null, nativeResponse, losses);
            List<LossEvent> withReconciled = LossPostProcessor.reconcileRecoverability(
                    SnapshotCapturePipeline.mergedLosses(losses, decision), decision.snapshot(), false);
            // Defense in depth: scrub free-form adapter-reported loss values once recoverability is reconciled.
            List<LossEvent> allLosses = LossPostProcessor.scrubLossValues(withReconciled);
            Map<String, ProviderSnapshot> snapshots =
                    decision.snapshot() == null ? Map.of() : Map.of(sourceAdapter.providerId(), decision.snapshot());

            Origin origin = new Origin(sourceAdapter.providerId(), "/responses", "unknown", Instant.now());
            BridgeFidelityEnvelope envelope =
                    new BridgeFidelityEnvelope(origin, snapshots, allLosses, policy, null, OR_SCHEMA_VERSION);

            // Symmetry with translateRequest: a format-transform sample per response translation, loss
            // metrics, the three phase events, and the phase attrs, plus the gen_ai.* usage attributes
            // and the audio-token attrs. Guarded so the NOOP path stays zero-work.
            if (timed) {
                telemetry.metrics().recordFormatTransform(sourceAdapter.providerId(), "canonical");
                emitPhaseMetrics(span, sourceAdapter.providerId(), toCanonicalMs, roundTripMs, diffMs, allLosses, envelope);
                if (canonical.model() != null) {
                    telemetry.attr(span, "gen_ai.request.model", canonical.model());
                }
                telemetry.attr(span, "gen_ai.system", sourceAdapter.providerId());
                // Token counts are widened to long for the span attributes. All usage attributes
                // are skipped when the response carries no usage.
                if (canonical.usage() != null) {
                    telemetry.attr(span, "gen_ai.usage.input_tokens", (long) canonical.usage().inputTokens());
                    telemetry.attr(span, "gen_ai.usage.output_tokens", (long) canonical.usage().outputTokens());
                    // Audio-token accounting, only set when audio token counts are present and non-zero.
                    Integer inAudio = canonical.usage().inputAudioTokens();
                    // A null or zero audio count sets no attribute, so a missing attribute means
                    // no audio tokens were reported.
                    if (inAudio != null && inAudio > 0) {
                        telemetry.attr(span, "llmbridge.usage.input_audio_tokens", (long) inAudio);
                    }
                    Integer outAudio = canonical.usage().outputAudioTokens();
                    if (outAudio != null && outAudio > 0) {
                        telemetry.attr(span, "llmbridge.usage.output_audio_tokens", (long) outAudio);
                    }
                }
            }
            enforcePolicy(allLosses);
            CanonicalArtifact<LlmResponse> artifact = new CanonicalArtifact<>(canonical, envelope);
            // Passthrough eligibility is decided with the response-direction cargo check,
            // mirroring the request path.
            return RouteDecision.passthroughEverPossible(ingress.isRelay(), RelayCargo.carriesCargo(nativeResponse, EmissionDirection.RESPONSE))
                    ? artifact.withFrozenIngress(nativeResponse)
                    : artifact;
        } catch (Throwable t) {
            if (telemetry.enabled()) {
                String errorKind = ErrorKind.categorize(t);
                telemetry.attr(span, "llmbridge.error.kind", errorKind);
                telemetry.error(span, t, errorKind);
            }
            throw t;
        } finally {
            if (telemetry.enabled()) {
                telemetry.end(span);
            }
        }
    }

    /**
     * Translate a canonical response to a native provider response payload.
     *
     * <p>Performs:
     *
     * <ol>
     *   <li>Check for frozen passthrough: if the route decides PASSTHROUGH, return a copy of the frozen ingress body
     *   <li>Otherwise emit: adapter.fromCanonicalResponse(artifact.orPayload()) → JsonNode, with drop
     *       enumeration, validation and policy enforcement
     * </ol>
     *
     * <p>This is the primary companion to {@link #translateResponse(ProviderAdapter, JsonNode)}, enabling
     * symmetric bidirectional translation.
     *
     * @param artifact the canonical response with envelope
     * @param targetAdapter the native provider adapter for emission
     * @return the native provider response payload
     * @throws FidelityPolicyException if policy is STRICT_FAIL_ON_LOSS and losses occur
     */
    public JsonNode translateToNativeResponse(CanonicalArtifact<LlmResponse> artifact, ProviderAdapter targetAdapter) {
        // The default path passes a null context. Relay cargo is therefore always stripped from
        // the body, while the drop enumerator and the loss-collecting emitter both come from the
        // target adapter.
        return emitToNativeResponse(
                        artifact,
                        targetAdapter,
                        (r, l) -> targetAdapter.fromCanonicalResponse(r, l),
                        targetAdapter::enumerateResponseDrops,
                        null)
                .body();
    }

    /**
     * Emit native response with custom emitter and default drop enumerator.
     *
     * <p>The drop enumerator is taken from the target adapter to detect response-format downgrades.
     *
     * @param artifact the canonical response with fidelity envelope
     * @param targetAdapter the target provider adapter for emission and validation
     * @param emitter function to emit canonical to native JsonNode
     * @return the response emission carrying native body + losses + updated artifact
     * @throws FidelityPolicyException if policy is STRICT_FAIL_ON_LOSS and losses occur
     */
    public ArtifactEmission<LlmResponse> emitToNativeResponse(
            CanonicalArtifact<LlmResponse> artifact, ProviderAdapter targetAdapter, Function<LlmResponse, JsonNode> emitter) {
        // The drop enumerator defaults to the target adapter's enumerateResponseDrops.
        return emitToNativeResponse(artifact, targetAdapter, emitter, targetAdapter::enumerateResponseDrops);
    }

    /**
     * Emit native response with custom emitter and explicit drop enumerator.
     *
     * @param artifact the canonical response with fidelity envelope
     * @param targetAdapter the target provider adapter for emission and validation
     * @param emitter function to emit canonical to native JsonNode
     * @param dropEnumerator function to detect response-format drops
     * @return the response emission carrying native body + losses + updated artifact
     * @throws FidelityPolicyException if policy is STRICT_FAIL_ON_LOSS and losses occur
     */
    public ArtifactEmission<LlmResponse> emitToNativeResponse(
            CanonicalArtifact<LlmResponse> artifact,
            ProviderAdapter targetAdapter,
            Function<LlmResponse, JsonNode> emitter,
            Function<LlmResponse, List<LossEvent>> dropEnumerator) {
        return emitToNativeResponse(artifact, targetAdapter, emitter, dropEnumerator, null);
    }

    /**
     * Context-aware response emission; the context's deployment target feeds the frozen-passthrough
     * route decision and decides whether relay cargo is kept in the emitted body.
     *
     * <p>Native response headers are not replayed or copied.
     *
     * <p>Pass {@code null} for {@code context} when no deployment target is known.
     */
    public ArtifactEmission<LlmResponse> emitToNativeResponse(
            CanonicalArtifact<LlmResponse> artifact,
            ProviderAdapter targetAdapter,
            Function<LlmResponse, JsonNode> emitter,
            Function<LlmResponse, List<LossEvent>> dropEnumerator,
            @Nullable EmissionContext context) {
        // Adapts a plain emitter to the loss-collecting form; it never adds to the loss list, so
        // only the enumerator and the validator report losses.
        return emitToNativeResponse(
                artifact,
                targetAdapter,
                (r, l) -> emitter.apply(r),
                dropEnumerator,
                context,
                EmissionDirective.ALLOW_FROZEN_PASSTHROUGH);
    }

    /**
     * Context-aware response emission with a loss-collecting emitter: the emitter may add losses to the
     * supplied list. Frozen passthrough still short-circuits; only a reconstructed emission reports.
     */
    public ArtifactEmission<LlmResponse> emitToNativeResponse(
            CanonicalArtifact<LlmResponse> artifact,
            ProviderAdapter targetAdapter,
            BiFunction<LlmResponse, List<LossEvent>, JsonNode> emitter,
            Function<LlmResponse, List<LossEvent>> dropEnumerator,
            @Nullable EmissionContext context) {
        return emitToNativeResponse(artifact, targetAdapter, emitter, dropEnumerator, context, EmissionDirective.ALLOW_FROZEN_PASSTHROUGH);
    }

    /**
     * Directive-aware response emission, mirroring the request overload. {@code
     * FORCE_CANONICAL_RECONSTRUCTION} always rebuilds the native body from the canonical payload; {@code
     * ALLOW_FROZEN_PASSTHROUGH} replays the frozen ingress body when the route decision yields PASSTHROUGH.
     *
     * @throws FidelityPolicyException if policy is STRICT_FAIL_ON_LOSS and losses occur, or the emitter
     *     returns no body
     */
    public ArtifactEmission<LlmResponse> emitToNativeResponse(
            CanonicalArtifact<LlmResponse> artifact,
            ProviderAdapter targetAdapter,
            BiFunction<LlmResponse, List<LossEvent>, JsonNode> emitter,
            Function<LlmResponse, List<LossEvent>> dropEnumerator,
            @Nullable EmissionContext context,
            EmissionDirective directive) {
        BridgeSpan span = telemetry.enabled()
                ? telemetry.start(
                        "llmbridge.response.to_native",
                        Map.of("llmbridge.target_provider", targetAdapter.providerId()))
                : BridgeSpan.NOOP;
        try (BridgeScope scope = telemetry.makeCurrent(span)) {
            // Under FORCE_CANONICAL_RECONSTRUCTION the frozen ingress body is never replayed.
            if (directive == EmissionDirective.ALLOW_FROZEN_PASSTHROUGH
                    && frozenPassthroughApplies(artifact, targetAdapter, context, EmissionDirection.RESPONSE)) {
                if (telemetry.enabled()) {
                    telemetry.attr(span, "llmbridge.emit.passthrough", true);
                }
                // Faithful replay: return a copy of the untouched ingress body.
                return new ArtifactEmission<>(
                        null,
                        artifact.frozenIngress().deepCopy(),
                        Map.of(),
                        artifact,
                        List.of());
            }
            if (telemetry.enabled()) {
                telemetry.attr(span, "llmbridge.emit.passthrough", false);
            }
            // Emitter-reported losses are gathered in a fresh list; drop-enumerator losses go ahead of them.
            List<LossEvent> emitterLosses = new ArrayList<>();
            // The emitter may return null. Validation and policy enforcement run before the null
            // check below.
            JsonNode result = emitter.apply(artifact.orPayload(), emitterLosses);
            // Defense in depth: scrub free-form enumerator- and emitter-reported loss values.
            List<LossEvent> dedupedLosses = dedupeLosses(LossPostProcessor.scrubLossValues(dropEnumerator.apply(artifact.orPayload())),
                    LossPostProcessor.scrubLossValues(emitterLosses));

            // Emission-side validation, same validator as the request path.
            List<LossEvent> validationLosses = emissionValidator.validate(result, artifact, targetAdapter);
            List<LossEvent> egressLosses;
            // With no validation losses, the deduplicated list is reused as is. Otherwise
            // validation losses follow the enumerator and emitter losses.
            if (validationLosses.isEmpty()) {
                egressLosses = dedupedLosses;
            } else {
                egressLosses = new ArrayList<>(dedupedLosses.size() + validationLosses.size());
                egressLosses.addAll(dedupedLosses);
                egressLosses.addAll(validationLosses);
            }
            // Because this runs first, a strict policy with any losses throws with those losses
            // before the null-body check. Both paths throw FidelityPolicyException carrying
            // egressLosses.
            enforcePolicy(egressLosses);
            if (result == null) {
                throw new FidelityPolicyException("Emitter produced null body; malformed emission is unrecoverable", egressLosses);
            }

            // The artifact is updated before relay cargo is stripped; stripping changes only the
            // emitted body.
            CanonicalArtifact<LlmResponse> updatedArtifact =
                    artifact.mapFidelity(f -> f.addLossEvents(egressLosses));

            // Relay cargo is only kept when the emission targets a relay surface.
            if (context == null || context.target().surface() != DeploymentSurface.RELAY) {
                // With a null context or a non-relay surface, relay cargo is removed from the
                // response body; it is kept only when emitting to a relay surface.
                result = RelayCargo.strip(result, EmissionDirection.RESPONSE);
            }

            if (telemetry.enabled()) {
                telemetry.metrics().recordFormatTransform("canonical", targetAdapter.providerId());
                // One loss metric is recorded per egress loss, after deduplication. Validation
                // losses are not deduplicated against the others.
                for (LossEvent loss : egressLosses) {
                    telemetry.metrics()
                            .recordLoss(
                                    targetAdapter.providerId(),
                                    loss.category().name(),
                                    loss.kind().name(),
                                    null);
                }
            }
            // Response emission carries no model id and no headers.
            return new ArtifactEmission<>(null, result, Map.of(), updatedArtifact, egressLosses);
        } catch (Throwable t) {
            if (telemetry.enabled()) {
                String errorKind = ErrorKind.categorize(t);
                telemetry.attr(span, "llmbridge.error.kind", errorKind);
                telemetry.error(span, t, errorKind);
            }
            throw t;
        } finally {
            if (telemetry.enabled()) {
                telemetry.end(span);
            }
        }
    }

    /**
     * Combines response-level enumerator losses with emitter-reported losses, appending only emitter
     * losses the enumerator did not already report.
     */
    private static List<LossEvent> dedupeLosses(List<LossEvent> enumeratorLosses, List<LossEvent> emitterLosses) {
        // With no emitter losses, the enumerator list is returned itself, not a copy. Duplicates
        // already inside the enumerator list are kept.
        if (emitterLosses.isEmpty()) {
            return enumeratorLosses;
        }
        List<LossEvent> merged = new ArrayList<>(enumeratorLosses);
        for (LossEvent loss : emitterLosses) {
            // Deduplication uses LossEvent equality. An emitter loss is dropped when it equals one
            // already in the enumerator list or one added earlier.
            if (!merged.contains(loss)) {
                merged.add(loss);
            }
        }
        return merged;
    }

    /**
     * Per-translation fidelity sub-metrics + span events + attrs.
     *
     * <ul>
     *   <li>{@code recordLoss}(provider, category, kind, null) per loss.
     *   <li>Phase events: {@code to_canonical}, {@code round_trip}, {@code diff} (each carrying
     *       {@code duration_ms}); {@code diff} also carries {@code loss_count}.
     *   <li>Attrs: {@code llmbridge.phase.to_canonical_ms|roundtrip_ms|diff_ms}, {@code
     *       llmbridge.fidelity.{policy,loss.count, &lt;category&gt;_count, snapshot.included}}.
     * </ul>
     *
     * <p>Callers only invoke this when {@code telemetry.enabled()}.
     */
    private void emitPhaseMetrics(
            BridgeSpan span,
            String provider,
            double toCanonicalMs,
            double roundTripMs,
            double diffMs,
            List<LossEvent> losses,
            BridgeFidelityEnvelope envelope) {
        // Losses are counted one by one, so equal events that were not deduplicated upstream are
        // each recorded.
        for (LossEvent loss : losses) {
            telemetry.metrics().recordLoss(provider, loss.category().name(), loss.kind().name(), null);
        }
        telemetry.event(span, "to_canonical", Map.of("duration_ms", toCanonicalMs));
        telemetry.event(span, "round_trip", Map.of("duration_ms", roundTripMs));
        telemetry.event(span, "diff", Map.of("duration_ms", diffMs, "loss_count", losses.size()));

        telemetry.attr(span, "llmbridge.phase.to_canonical_ms", toCanonicalMs);
        telemetry.attr(span, "llmbridge.phase.roundtrip_ms", roundTripMs);
        telemetry.attr(span, "llmbridge.phase.diff_ms", diffMs);
        telemetry.attr(span, "llmbridge.fidelity.policy", policy.name());
        telemetry.attr(span, "llmbridge.fidelity.loss.count", losses.size());
        // Only categories with at least one loss get an attribute. For example, two losses in one
        // category and one in another yield exactly two count attributes, valued 2 and 1.
        for (LossCategory category : LossCategory.values()) {
            int count = (int) losses.stream().filter(l -> l.category() == category).count();
            if (count > 0) {
                telemetry.attr(
                        span,
                        "llmbridge.fidelity.loss." + category.name().toLowerCase(Locale.ROOT) + "_count",
                        count);
            }
        }
        // Reports true exactly when the envelope holds at least one provider snapshot.
        telemetry.attr(span, "llmbridge.fidelity.snapshot.included", !envelope.providerSnapshots().isEmpty());
    }

    /**
     * Tags the {@code llmbridge.response_format.type} span attribute from the canonical {@code text.format}.
     * Omitted when no text config / format is declared. Only the logical type is recorded, never the name,
     * description, or schema.
     */
    private void emitResponseFormatAttr(BridgeSpan span, TextConfig text) {
        // A missing text config or format leaves the attribute unset, rather than defaulting it to
        // "text".
        if (text == null || text.format() == null) {
            return;
        }
        // This switch has no default branch, so it compiles only because it covers every
        // ResponseFormat subtype. Adding a subtype forces a new case here.
        String type =
                switch (text.format()) {
                    case ResponseFormat.Text ignored -> "text";
                    case ResponseFormat.JsonObject ignored -> "json_object";
                    case ResponseFormat.JsonSchema ignored -> "json_schema";
                };
        telemetry.attr(span, "llmbridge.response_format.type", type);
    }

    /**
     * Whether the emission should short-circuit to frozen passthrough, as decided by {@link RouteDecision}.
     * Requires a frozen ingress body; the target surface is read from the {@link EmissionContext} (absent
     * context passes no surface).
     */
    private static boolean frozenPassthroughApplies(
            CanonicalArtifact<?> artifact,
            ProviderAdapter targetAdapter,
            @Nullable EmissionContext context,
            EmissionDirection direction) {
        // Without a frozen ingress body, passthrough never applies, whatever the route inputs say.
        if (artifact.frozenIngress() == null) {
            return false;
        }
        // A mutated artifact is no longer its frozen origin and counts as DIRTY.
        RouteDecision.RouteInputs inputs = new RouteDecision.RouteInputs(
                direction,
                artifact.fidelity().origin().providerId(),
                targetAdapter.providerId(),
                artifact.mutated() ? RepresentationState.DIRTY : RepresentationState.FROZEN,
                false,
                false,
                context != null ? context.target().surface() : null,
                null,
                false,
                false);
        // Only PASSTHROUGH mode replays the frozen body; every other route mode rebuilds from the
        // canonical payload.
        return RouteDecision.decide(inputs).mode() == RouteMode.PASSTHROUGH;
    }

    private void enforcePolicy(List<LossEvent> losses) {
        // Only STRICT_FAIL_ON_LOSS throws, and only on a non-empty list. Other policies let the
        // losses through, to be recorded in the envelope and the result.
        if (policy == FidelityPolicy.STRICT_FAIL_ON_LOSS && !losses.isEmpty()) {
            throw new FidelityPolicyException(
                    "Translation loss detected under STRICT_FAIL_ON_LOSS policy: " + losses.size() + " event(s)",
                    losses);
        }
    }

    /**
     * The constructors do not null-check the mapper, so this accessor may return null.
     */
    protected @Nullable ObjectMapper mapper() {
        return mapper;
    }
}
