/*
 * Holds one message body as a private copy of its native JSON and a canonical artifact that is
 * built lazily from a supplier and cached. Callers may first tune the window with observe,
 * applyAction, gate, gateResponse, redact or compress, which run under the instance lock and only
 * while the lifecycle still allows configuration. emit then commits a route through RouteDecision.
 * It either returns a copy of the native body (passthrough) or translates the canonical artifact
 * through the EmissionSeam. After that single outcome, exactly one fidelity envelope is published
 * through a replay processor; abandon instead makes that processor error.
 */
package io.elbetix.llmbridge4j.core.envelope;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.EmissionSeam;
import io.elbetix.llmbridge4j.core.LlmBridge;
import io.elbetix.llmbridge4j.core.capability.advisory.PreflightReport;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.deployment.EgressTarget;
import io.elbetix.llmbridge4j.core.deployment.EmissionDirection;
import io.elbetix.llmbridge4j.core.deployment.EmissionTransport;
import io.elbetix.llmbridge4j.core.fidelity.ArtifactEmission;
import io.elbetix.llmbridge4j.core.fidelity.BridgeFidelityEnvelope;
import io.elbetix.llmbridge4j.core.fidelity.CanonicalArtifact;
import io.elbetix.llmbridge4j.core.fidelity.FidelityPolicy;
import io.elbetix.llmbridge4j.core.fidelity.FidelityPolicyException;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.Origin;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.internal.InternalApi;
import io.elbetix.llmbridge4j.core.internal.deployment.TargetModelValidator;
import io.elbetix.llmbridge4j.core.internal.fidelity.FidelityEngine;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt;
import io.elbetix.llmbridge4j.core.policy.action.PolicyAction;
import io.elbetix.llmbridge4j.core.telemetry.BridgeSpan;
import io.elbetix.llmbridge4j.core.telemetry.BridgeTelemetry;
import io.elbetix.llmbridge4j.core.util.RelayCargo;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.processors.ReplayProcessor;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Canonical JSON body window over a frozen native body.
 */
public final class BodyEnvelope<T> {

    private final String sourceProviderId;
    /**
     * Null only for envelopes built by canonicalOrigin; RouteDecision is told about that case, and
     * every getter hands out a deep copy so the stored node is never exposed.
     */
    private final @Nullable JsonNode frozenNative;
    /**
     * Called by materialize only while no artifact is cached; once a call succeeds, its result is
     * reused for the window's whole life.
     */
    private final Supplier<CanonicalArtifact<T>> canonicalSupplier;
    private final boolean ingressRelay;
    /**
     * Fixed at construction from the native body and direction via RelayCargo; false whenever
     * there is no native body.
     */
    private final boolean cargoBearing;
    private final EmissionDirection direction;
    /**
     * Fallback request model used when no artifact exists yet or the artifact's model is blank.
     */
    private final @Nullable String ingressModel;
    /**
     * When present and able to reject, emission is routed as enforcement-required; it is also the
     * policy reported in a fidelity envelope built without an artifact.
     */
    private final @Nullable FidelityPolicy policy;
    /**
     * Null only for the package-level constructors; translated emission and preview fail without
     * it, while passthrough falls back to the bridge's telemetry.
     */
    private final @Nullable EmissionSeam emissionSeam;

    /**
     * Tracks representation state (clean or dirty) and egress state; every configuring method
     * checks it before touching the artifact.
     */
    private final WindowLifecycle lifecycle = new WindowLifecycle();

    /**
     * Read without the lock as a fast path in artifact(); written under the lock by materialize
     * and by each canonical task, which swap in the returned artifact.
     */
    volatile CanonicalArtifact<T> artifact;
    /**
     * Set when a translated emission returns its artifact, or when a policy failure adds losses;
     * buildFidelityEnvelope prefers it over artifact.
     */
    private volatile @Nullable CanonicalArtifact<T> emittedArtifact;
    /**
     * Losses that have no artifact to live on, such as a failed observation or policy losses
     * raised before materialization; appended to the envelope's losses.
     */
    private volatile List<LossEvent> observationLosses = List.of();
    /**
     * Defaults to BYTES, under which passthrough never materializes and no termination receipt is
     * derived; its value is snapshotted when emit commits.
     */
    private volatile ObservationTier tier = ObservationTier.BYTES;

    /**
     * Replay size 1 lets a subscriber that arrives after emission still receive the single
     * envelope, which is followed by completion (or by an error after abandon).
     */
    private final ReplayProcessor<BridgeFidelityEnvelope> fidelityProcessor = ReplayProcessor.createWithSize(1);

    /**
     * Unlike the other overloads, this one rejects a null native body before copying it, and it
     * always builds a request-direction window with no seam or policy.
     */
    BodyEnvelope(String sourceProviderId,
                 JsonNode frozenNative,
                 Supplier<CanonicalArtifact<T>> canonicalSupplier) {
        this(
                null,
                sourceProviderId,
                Objects.requireNonNull(frozenNative, "frozenNative").deepCopy(),
                canonicalSupplier,
                false,
                EmissionDirection.REQUEST,
                null
        );
    }

    BodyEnvelope(String sourceProviderId,
                 JsonNode frozenNative,
                 Supplier<CanonicalArtifact<T>> canonicalSupplier,
                 boolean ingressRelay,
                 EmissionDirection direction) {
        this(
                null,
                sourceProviderId,
                frozenNative,
                canonicalSupplier,
                ingressRelay,
                direction,
                null
        );
    }

    BodyEnvelope(String sourceProviderId,
                 JsonNode frozenNative,
                 Supplier<CanonicalArtifact<T>> canonicalSupplier,
                 boolean ingressRelay,
                 EmissionDirection direction,
                 @Nullable FidelityPolicy policy) {
        this(null, sourceProviderId, frozenNative, canonicalSupplier, ingressRelay, direction, policy);
    }

    /**
     * Derives the ingress model from the native body's top-level "model" field before delegating.
     */
    BodyEnvelope(
            @Nullable EmissionSeam emissionSeam,
            String sourceProviderId,
            JsonNode frozenNative,
            Supplier<CanonicalArtifact<T>> canonicalSupplier,
            boolean ingressRelay,
            EmissionDirection direction,
            @Nullable FidelityPolicy policy) {
        this(
                emissionSeam,
                sourceProviderId,
                frozenNative,
                canonicalSupplier,
                ingressRelay,
                direction,
                defaultNativeModel(frozenNative, direction),
                policy);
    }

    /**
     * Passes adoptFrozenNative=false, so the private constructor stores its own deep copy of the
     * native body.
     */
    BodyEnvelope(
            @Nullable EmissionSeam emissionSeam,
            String sourceProviderId,
            JsonNode frozenNative,
            Supplier<CanonicalArtifact<T>> canonicalSupplier,
            boolean ingressRelay,
            EmissionDirection direction,
            @Nullable String ingressModel,
            @Nullable FidelityPolicy policy) {
        this(
                emissionSeam,
                sourceProviderId,
                frozenNative,
                canonicalSupplier,
                ingressRelay,
                direction,
                ingressModel,
                policy,
                false);
    }

    /**
     * adoptFrozenNative=true stores the caller's node itself instead of copying it; only the
     * create overload that takes an explicit ingress model passes true.
     */
    private BodyEnvelope(
            @Nullable EmissionSeam emissionSeam,
            String sourceProviderId,
            JsonNode frozenNative,
            Supplier<CanonicalArtifact<T>> canonicalSupplier,
            boolean ingressRelay,
            EmissionDirection direction,
            @Nullable String ingressModel,
            @Nullable FidelityPolicy policy,
            boolean adoptFrozenNative) {
        this.emissionSeam = emissionSeam;
        this.sourceProviderId = Objects.requireNonNull(sourceProviderId, "sourceProviderId");
        if (frozenNative == null || adoptFrozenNative) {
            this.frozenNative = frozenNative;
        } else {
            this.frozenNative = frozenNative.deepCopy();
        }
        this.canonicalSupplier = Objects.requireNonNull(canonicalSupplier, "canonicalSupplier");
        this.ingressRelay = ingressRelay;
        // Evaluated on the argument node, which has the same content as the stored one whether it
        // was copied or adopted.
        this.cargoBearing = frozenNative != null && RelayCargo.carriesCargo(frozenNative, direction);
        this.direction = Objects.requireNonNull(direction, "direction");
        this.ingressModel = ingressModel;
        this.policy = policy;
    }

    /**
     * Requires a seam, so the result can do translated emission and preview; the native body is
     * deep-copied and the ingress model is read from it.
     */
    @InternalApi
    public static <T> BodyEnvelope<T> create(
            EmissionSeam emissionSeam,
            String sourceProviderId,
            JsonNode frozenNative,
            Supplier<CanonicalArtifact<T>> canonicalSupplier,
            boolean ingressRelay,
            EmissionDirection direction,
            @Nullable FidelityPolicy policy) {
        return new BodyEnvelope<>(
                Objects.requireNonNull(emissionSeam, "emissionSeam"),
                sourceProviderId,
                frozenNative,
                canonicalSupplier,
                ingressRelay,
                direction,
                policy
        );
    }

    /**
     * Stores the given native node without copying, so any later change the caller makes to that
     * node is seen by passthrough and by frozenNative().
     */
    @InternalApi
    public static <T> BodyEnvelope<T> create(
            EmissionSeam emissionSeam,
            String sourceProviderId,
            JsonNode frozenNative,
            Supplier<CanonicalArtifact<T>> canonicalSupplier,
            boolean ingressRelay,
            EmissionDirection direction,
            @Nullable String ingressModel,
            @Nullable FidelityPolicy policy) {
        return new BodyEnvelope<>(
                Objects.requireNonNull(emissionSeam, "emissionSeam"),
                sourceProviderId,
                frozenNative,
                canonicalSupplier,
                ingressRelay,
                direction,
                ingressModel,
                policy,
                true
        );
    }

    /**
     * Builds a window with no native body whose supplier returns the given artifact; because it is
     * already materialized and clean, artifact() never calls the supplier.
     */
    @InternalApi
    public static <T> BodyEnvelope<T> canonicalOrigin(
            EmissionSeam emissionSeam,
            String sourceProviderId,
            CanonicalArtifact<T> artifact,
            EmissionDirection direction,
            @Nullable FidelityPolicy policy) {
        Objects.requireNonNull(artifact, "artifact");
        BodyEnvelope<T> env = new BodyEnvelope<>(
                emissionSeam,
                sourceProviderId,
                null,
                () -> artifact,
                false,
                direction,
                policy
        );
        // Set directly so the first artifact() read takes the lock-free path.
        env.artifact = artifact;
        env.lifecycle.materializedClean();
        return env;
    }

    public String sourceProviderId() {
        return sourceProviderId;
    }

    /**
     * Returns a fresh copy on each call, so edits by the caller never reach the stored body; null
     * for canonical-origin windows.
     */
    public @Nullable JsonNode frozenNative() {
        return frozenNative != null ? frozenNative.deepCopy() : null;
    }

    /**
     * The direction argument does not affect the result. A missing, null or blank model gives
     * null; for example {"model":"  "} yields null and {"model":"m1"} yields "m1".
     */
    private static @Nullable String defaultNativeModel(@Nullable JsonNode nativeBody, EmissionDirection direction) {
        if (nativeBody == null) {
            return null;
        }
        JsonNode model = nativeBody.get("model");
        String value = model != null ? model.asText(null) : null;
        return value != null && !value.isBlank() ? value : null;
    }

    /**
     * The artifact's model wins when it is non-blank; otherwise the ingress model is used. For
     * example, an artifact model "" with ingress model "m1" gives "m1". A response payload throws,
     * because only request emission asks for it.
     */
    private @Nullable String currentRequestModel() {
        CanonicalArtifact<T> current = artifact;
        if (current == null) {
            return ingressModel;
        }
        if (current.orPayload() instanceof LlmRequest request) {
            return request.model() != null && !request.model().isBlank()
                    ? request.model()
                    : ingressModel;
        }
        throw new IllegalStateException(
                "Request model asked of a " + current.orPayload().getClass().getSimpleName() + " envelope");
    }

    public RepresentationState representationState() {
        return lifecycle.repr();
    }

    public EgressState egressState() {
        return lifecycle.egress();
    }

    /**
     * Once an artifact is cached it is returned without a lifecycle check, even after emission;
     * only a first materialization has to pass requireConfigurable.
     */
    public CanonicalArtifact<T> artifact() {
        CanonicalArtifact<T> local = artifact;
        if (local != null) {
            return local;
        }
        synchronized (this) {
            lifecycle.requireConfigurable("artifact");
            return materialize();
        }
    }

    /**
     * The re-check under the (re-entrant) lock keeps two racing callers from both running the
     * supplier; if the supplier throws, nothing is cached and the lifecycle is left unchanged.
     */
    private CanonicalArtifact<T> materialize() {
        synchronized (this) {
            CanonicalArtifact<T> local = artifact;
            if (local != null) {
                return local;
            }
            local = canonicalSupplier.get();
            artifact = local;
            lifecycle.materializedClean();
            return local;
        }
    }

    /**
     * Only records the tier; emit snapshots it when it commits, so calls made after emission are
     * rejected by the lifecycle.
     */
    public BodyEnvelope<T> observe(ObservationTier tier) {
        Objects.requireNonNull(tier, "tier");
        synchronized (this) {
            lifecycle.requireConfigurable("observe");
            this.tier = tier;
        }
        return this;
    }

    /**
     * Always marks the window dirty, even if the action leaves the payload unchanged, unlike the
     * bridge tasks below, which compare payloads first.
     */
    public BodyEnvelope<T> applyAction(PolicyAction action) {
        synchronized (this) {
            lifecycle.requireConfigurable("applyAction");
            artifact = materialize().applyAction(action);
            lifecycle.dirty();
        }
        return this;
    }

    /**
     * The Single waits until emission publishes an envelope; after abandon it fails with
     * LifecycleViolationException instead.
     */
    public Single<BridgeFidelityEnvelope> fidelityEnvelope() {
        return fidelityProcessor.firstOrError();
    }

    /**
     * Returns an empty list when the lifecycle refuses to abandon. Otherwise it returns the
     * accumulated losses of the current artifact, or an empty list if none was ever materialized.
     */
    public List<LossEvent> abandon() {
        final CanonicalArtifact<T> art;
        synchronized (this) {
            if (!lifecycle.tryAbandon()) {
                return List.of();
            }
            art = artifact;
        }
        // Signal outside the lock: fidelityEnvelope() on an abandoned window
        // errors instead of waiting for an emission.
        fidelityProcessor.onError(new LifecycleViolationException(
                "fidelity requested on a window abandoned without emission; "
                + "read fidelity from the envelope that emitted"));
        // Reads the artifact captured under the lock, so a concurrent task cannot change which
        // losses are reported.
        return art != null ? art.fidelity().losses() : List.of();
    }

    // --- Canonical tasks: each runs on the materialized artifact, dirties the
    // window when the payload changes, and returns only the losses added by
    // this pass.

    public List<LossEvent> gate(LlmBridge bridge) {
        // The delta relies on the bridge returning the earlier losses as a prefix. For example, 2
        // losses before and 5 after give a copied list of the last 3.
        synchronized (this) {
            lifecycle.requireConfigurable("gate");
            CanonicalArtifact<T> current = artifact();
            int beforeSize = current.fidelity().losses().size();
            @SuppressWarnings("unchecked")
            CanonicalArtifact<LlmRequest> gated = bridge.gate(
                    (CanonicalArtifact<LlmRequest>) current);
            List<LossEvent> allLosses = gated.fidelity().losses();
            List<LossEvent> delta = List.copyOf(allLosses.subList(beforeSize, allLosses.size()));
            // Payload equality, not identity, decides dirtiness, so a gate that only adds losses
            // keeps a clean window eligible for passthrough.
            if (!gated.orPayload().equals(current.orPayload())) {
                lifecycle.dirty();
            }
            // Replaced even when the payload is equal, so the added losses stay on the artifact
            // for the fidelity envelope.
            artifact = (CanonicalArtifact<T>) gated;
            return delta;
        }
    }

    /**
     * Response-direction counterpart of gate, with the same delta and dirty rules; it passes the
     * artifact to bridge.gateResponse under an unchecked cast.
     */
    public List<LossEvent> gateResponse(LlmBridge bridge) {
        synchronized (this) {
            lifecycle.requireConfigurable("gateResponse");
            CanonicalArtifact<T> current = artifact();
            int beforeSize = current.fidelity().losses().size();
            @SuppressWarnings("unchecked")
            CanonicalArtifact<LlmResponse> gated = bridge.gateResponse(
                    (CanonicalArtifact<LlmResponse>) current);
            List<LossEvent> allLosses = gated.fidelity().losses();
            List<LossEvent> delta = List.copyOf(allLosses.subList(beforeSize, allLosses.size()));
            if (!gated.orPayload().equals(current.orPayload())) {
                lifecycle.dirty();
            }
            artifact = (CanonicalArtifact<T>) gated;
            return delta;
        }
    }

    /**
     * Same delta and dirty rules as gate, applied to the bridge's redaction of a request artifact.
     */
    public List<LossEvent> redact(LlmBridge bridge) {
        synchronized (this) {
            lifecycle.requireConfigurable("redact");
            CanonicalArtifact<T> current = artifact();
            int beforeSize = current.fidelity().losses().size();
            @SuppressWarnings("unchecked")
            CanonicalArtifact<LlmRequest> redacted = bridge.redact(
                    (CanonicalArtifact<LlmRequest>) current);
            List<LossEvent> allLosses = redacted.fidelity().losses();
            List<LossEvent> delta = List.copyOf(allLosses.subList(beforeSize, allLosses.size()));
            if (!redacted.orPayload().equals(current.orPayload())) {
                lifecycle.dirty();
            }
            artifact = (CanonicalArtifact<T>) redacted;
            return delta;
        }
    }

    /**
     * Same delta and dirty rules as gate; targetProviderId is passed through to the bridge's
     * compression of the request artifact.
     */
    public List<LossEvent> compress(String targetProviderId, LlmBridge bridge) {
        synchronized (this) {
            lifecycle.requireConfigurable("compress");
            CanonicalArtifact<T> current = artifact();
            int beforeSize = current.fidelity().losses().size();
            @SuppressWarnings("unchecked")
            CanonicalArtifact<LlmRequest> compressed = bridge.compress(
                    targetProviderId, (CanonicalArtifact<LlmRequest>) current);
            List<LossEvent> allLosses = compressed.fidelity().losses();
            List<LossEvent> delta = List.copyOf(allLosses.subList(beforeSize, allLosses.size()));
            if (!compressed.orPayload().equals(current.orPayload())) {
                lifecycle.dirty();
            }
            artifact = (CanonicalArtifact<T>) compressed;
            return delta;
        }
    }

    /**
     * Response-direction describe-only loss enumeration: what would be shed for
     * {@code targetProviderId}, without altering the artifact (and thus without
     * dirtying the window).
     */
    public List<LossEvent> enumerateResponseDrops(String targetProviderId, LlmBridge bridge) {
        // Takes no lock and makes no lifecycle check beyond the first materialization; on a
        // request window the cast throws ClassCastException.
        CanonicalArtifact<T> art = artifact();
        LlmResponse response = (LlmResponse) art.orPayload();
        return bridge.enumerateResponseDrops(targetProviderId, response);
    }

    /**
     * Preflight report for {@code target}, committing nothing and leaving the
     * window reusable. Request direction only.
     */
    public PreflightReport preview(EgressTarget target, LlmBridge bridge) {
        // Materializes but does not call markUsed, so emit can still follow; on a response window
        // the cast throws ClassCastException.
        synchronized (this) {
            lifecycle.requireConfigurable("preview");
            CanonicalArtifact<T> art = materialize();
            LlmRequest request = (LlmRequest) art.orPayload();
            return requireEmissionSeam().preflightReport(target.wireFormatId(), request, target);
        }
    }

    /**
     * Provider-only emission skips the target, transport and model checks, and the translated path
     * uses the seam overloads that take no target.
     */
    public BodyEmitResult<T> emit(String targetProviderId, LlmBridge bridge) {
        return emitInternal(targetProviderId, null, bridge);
    }

    /**
     * Deployment-aware emission for {@code target}, serializing for the
     * target's wire format.
     */
    public BodyEmitResult<T> emit(EgressTarget target, LlmBridge bridge) {
        Objects.requireNonNull(target, "target");
        return emitInternal(target.wireFormatId(), target, bridge);
    }

    /**
     * Works in three phases: validate and commit a route under the lock, build the result outside
     * it, then finish the lifecycle and publish fidelity exactly once whether the build succeeds
     * or throws.
     */
    private BodyEmitResult<T> emitInternal(String targetProviderId, @Nullable EgressTarget target, LlmBridge bridge) {
        // Happens before any state change, so a mismatch leaves the window fully configurable.
        if (target != null && !targetProviderId.equals(target.wireFormatId())) {
            throw new IllegalArgumentException(
                    "targetProviderId '" + targetProviderId
                            + "' does not match target.wireFormatId() '" + target.wireFormatId() + "'");
        }
        final ObservationTier committedTier;
        final RouteMode mode;
        final Set<RouteCause> causes;
        synchronized (this) {
            lifecycle.requireConfigurable("emit");
            if (target != null) {
                // A window without a seam skips the transport check but still runs the model check
                // for requests.
                if (emissionSeam != null) {
                    emissionSeam.requireSupportedTarget(
                            targetProviderId, target, direction, EmissionTransport.DOCUMENT);
                }
                if (direction == EmissionDirection.REQUEST) {
                    // The request's model must agree with the bound target.
                    TargetModelValidator.requireMatches(target, currentRequestModel());
                }
            }
            // Reached only after target validation, so a rejected target or model throws before
            // the window is marked used.
            lifecycle.markUsed("emit");
            // Snapshot taken under the lock, so a later observe call cannot change what is
            // committed or reported.
            committedTier = tier;
            boolean enforcementRequired = policy != null && policy.canReject();
            DeploymentSurface egressSurface = target != null ? target.surface() : null;
            // The last argument tells RouteDecision there is no native body to pass through.
            RouteDecision.RouteInputs inputs = new RouteDecision.RouteInputs(
                    direction,
                    sourceProviderId,
                    targetProviderId,
                    lifecycle.repr(),
                    ingressRelay,
                    cargoBearing,
                    egressSurface,
                    committedTier,
                    false,
                    enforcementRequired,
                    frozenNative == null
            );
            RouteDecision.Result result = RouteDecision.decide(inputs);
            mode = result.mode();
            causes = result.causes();
            // Recording mode, causes and tier here fixes the route before any translation work
            // starts.
            lifecycle.commit(mode, causes, committedTier);
        }

        try {
            // Passthrough with a non-BYTES tier still materializes, only for observation; a
            // failure there is recorded as a loss instead of failing the emission.
            if (mode == RouteMode.PASSTHROUGH && committedTier != ObservationTier.BYTES) {
                try {
                    materialize();
                } catch (RuntimeException observationFailure) {
                    observationLosses = List.of(observationFailureLoss(targetProviderId));
                }
            }

            final BodyEmitResult<T> result;
            if (mode == RouteMode.PASSTHROUGH) {
                BridgeTelemetry telemetry = emissionSeam != null
                        ? emissionSeam.telemetry()
                        : bridge.telemetry();
                String spanName = direction == EmissionDirection.REQUEST
                        ? "llmbridge.request.to_native"
                        : "llmbridge.response.to_native";
                if (telemetry.enabled()) {
                    BridgeSpan span = telemetry.start(spanName, Map.of("llmbridge.target_provider", targetProviderId));
                    telemetry.attr(span, "llmbridge.emit.passthrough", true);
                    telemetry.end(span);
                }
                // Returns a fresh copy, so the caller cannot alter the stored native body.
                result = new BodyEmitResult.Passthrough<>(frozenNative.deepCopy());
            } else {
                CanonicalArtifact<T> art = materialize();
                ShapedRequest shaped = null;
                final ArtifactEmission<T> emission;
                if (art.orPayload() instanceof LlmRequest) {
                    if (target != null) {
                        ArtifactEmission<LlmRequest> reqEmission = requireEmissionSeam()
                                .emitNativeRequest(targetProviderId, (CanonicalArtifact<LlmRequest>) art, target);
                        emission = (ArtifactEmission<T>) reqEmission;
                        // Prefers the model id reported by the emission and falls back to the
                        // canonical request's model.
                        shaped = new ShapedRequest(
                                reqEmission.modelId() != null ? reqEmission.modelId() : ((LlmRequest) art.orPayload()).model(),
                                reqEmission.body(), reqEmission.headers(), reqEmission.egressLosses());
                    } else {
                        emission = (ArtifactEmission<T>) requireEmissionSeam()
                                .emitNativeRequest(targetProviderId, (CanonicalArtifact<LlmRequest>) art);
                    }
                } else if (art.orPayload() instanceof LlmResponse) {
                    if (target != null) {
                        emission = (ArtifactEmission<T>) requireEmissionSeam()
                                .emitNativeResponse(targetProviderId, (CanonicalArtifact<LlmResponse>) art, target);
                    } else {
                        emission = (ArtifactEmission<T>) requireEmissionSeam()
                                .emitNativeResponse(targetProviderId, (CanonicalArtifact<LlmResponse>) art);
                    }
                } else {
                    throw new IllegalStateException("Unknown payload type: " + art.orPayload().getClass());
                }
                // Kept so the fidelity envelope reports the artifact as emitted, including any
                // egress losses, rather than the pre-emission one.
                emittedArtifact = emission.artifact();
                result = new BodyEmitResult.Translated<>(emission, shaped);
            }

            // Computed before finishing, because tryFinish records it with the COMPLETED outcome.
            @Nullable StreamTerminationReceipt receipt = deriveReceipt(committedTier);
            // Only the caller whose tryFinish succeeds publishes, so the replay processor is never
            // signalled twice.
            if (lifecycle.tryFinish(mode, causes, committedTier, receipt, EgressState.Outcome.COMPLETED)) {
                buildFidelityEnvelope(committedTier);
            }
            return result;
        } catch (RuntimeException | Error ex) {
            // Policy losses go onto a copy of the artifact when one exists, or are appended to
            // observationLosses when none was materialized, so the ERRORED envelope still carries
            // them.
            if (ex instanceof FidelityPolicyException policyFailure) {
                if (artifact != null) {
                    emittedArtifact =
                            artifact.mapFidelity(fidelity -> fidelity.addLossEvents(policyFailure.losses()));
                } else {
                    observationLosses =
                            Stream.concat(observationLosses.stream(), policyFailure.losses().stream()).toList();
                }
            }
            if (lifecycle.tryFinish(mode, causes, committedTier, null, EgressState.Outcome.ERRORED)) {
                buildFidelityEnvelope(committedTier);
            }
            // Rethrown unchanged after fidelity is published, so subscribers to fidelityEnvelope()
            // see the envelope even though emit fails.
            throw ex;
        }
    }

    /**
     * A receipt exists only for an observed response window with a materialized response artifact.
     * For example, tier BYTES or a request direction gives null, while a FAILED response gives a
     * receipt with provider terminal FAILED, transport COMPLETED and protocol VALID.
     */
    private @Nullable StreamTerminationReceipt deriveReceipt(ObservationTier committedTier) {
        if (committedTier == ObservationTier.BYTES) {
            return null;
        }
        if (direction == EmissionDirection.REQUEST) {
            return null;
        }
        CanonicalArtifact<T> art = artifact;
        if (art == null) {
            return null;
        }
        Object payload = art.orPayload();
        if (payload instanceof LlmResponse resp) {
            return new StreamTerminationReceipt(
                    deriveProviderTerminal(resp.status()),
                    StreamTerminationReceipt.TransportTermination.COMPLETED,
                    StreamTerminationReceipt.ProtocolStatus.VALID);
        }
        return null;
    }

    /**
     * A null status and IN_PROGRESS both map to NONE, because neither reports a provider-side end.
     */
    private static StreamTerminationReceipt.ProviderTerminal deriveProviderTerminal(@Nullable ResponseStatus status) {
        if (status == null) {
            return StreamTerminationReceipt.ProviderTerminal.NONE;
        }
        return switch (status) {
            case COMPLETED -> StreamTerminationReceipt.ProviderTerminal.COMPLETED;
            case INCOMPLETE -> StreamTerminationReceipt.ProviderTerminal.INCOMPLETE;
            case FAILED -> StreamTerminationReceipt.ProviderTerminal.FAILED;
            case IN_PROGRESS -> StreamTerminationReceipt.ProviderTerminal.NONE;
            case CANCELLED -> StreamTerminationReceipt.ProviderTerminal.CANCELLED;
        };
    }

    /**
     * Uses the emitted artifact if present, else the working one. Without either, it reports an
     * origin of the source provider at "/body" with model "unknown" and the current time, no
     * snapshots, the window's policy or the default, and the engine's schema version.
     */
    private void buildFidelityEnvelope(ObservationTier committedTier) {
        CanonicalArtifact<T> art = emittedArtifact != null ? emittedArtifact : artifact;
        final List<LossEvent> losses;
        if (art != null) {
            losses = observationLosses.isEmpty()
                    ? art.fidelity().losses()
                    : Stream.concat(art.fidelity().losses().stream(), observationLosses.stream()).toList();
        } else {
            losses = observationLosses;
        }
        BridgeFidelityEnvelope envelope = art != null
                ? new BridgeFidelityEnvelope(
                        art.fidelity().origin(),
                        art.fidelity().providerSnapshots(),
                        losses,
                        art.fidelity().policy(),
                        committedTier,
                        art.fidelity().schemaVersion())
                : new BridgeFidelityEnvelope(
                        new Origin(sourceProviderId, "/body", "unknown", Instant.now()),
                        Map.of(),
                        losses,
                        policy != null ? policy : FidelityPolicy.LOSSLESS_SAME_PROVIDER_PREFERRED,
                        committedTier,
                        FidelityEngine.OR_SCHEMA_VERSION);

        // Completing right after the single onNext makes firstOrError() succeed for late
        // subscribers too.
        fidelityProcessor.onNext(envelope);
        fidelityProcessor.onComplete();
    }

    /**
     * Recorded as a non-fatal meta loss at "/observation" in the ingest phase, keyed
     * "body_observation_failure", between the source and the target provider.
     */
    private LossEvent observationFailureLoss(String targetProviderId) {
        return new LossEvent(
                sourceProviderId,
                targetProviderId,
                "/observation",
                LossCategory.SNAPSHOT_META,
                "body_observation_failure",
                null,
                null,
                false,
                null,
                PathDomain.META,
                Phase.INGEST,
                null
        );
    }

    /**
     * Required by preview and by translated emission; a window built through the package
     * constructors without a seam fails here.
     */
    private EmissionSeam requireEmissionSeam() {
        if (emissionSeam == null) {
            throw new IllegalStateException("BodyEnvelope must be created by LlmBridge for canonical emission");
        }
        return emissionSeam;
    }
}
