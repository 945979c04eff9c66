/*
 * Carries one streamed provider response from native lines to a single egress, collecting fidelity
 * facts along the way. Callers configure mutations and an observation tier, then subscribe once to
 * either emit or consumeCanonical. Emit asks RouteDecision whether to pass native lines through a
 * cargo guard with an optional observer, or to decode to OrEvent, apply the mutations and
 * re-encode for the target. consumeCanonical always decodes. Every path funnels its termination
 * into finalizeEgress, which claims the outcome once, may wait for an observer's result, closes
 * the loss ledger, and publishes a BridgeFidelityEnvelope through a one-slot replay processor.
 */
package io.elbetix.llmbridge4j.core.envelope;

import io.elbetix.llmbridge4j.core.EmissionSeam;
import io.elbetix.llmbridge4j.core.LlmBridge;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.deployment.EgressTarget;
import io.elbetix.llmbridge4j.core.deployment.EmissionDirection;
import io.elbetix.llmbridge4j.core.deployment.EmissionTransport;
import io.elbetix.llmbridge4j.core.deployment.IngressContext;
import io.elbetix.llmbridge4j.core.fidelity.BridgeFidelityEnvelope;
import io.elbetix.llmbridge4j.core.fidelity.FidelityPolicy;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.Origin;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.internal.InternalApi;
import io.elbetix.llmbridge4j.core.internal.deployment.TargetModelValidator;
import io.elbetix.llmbridge4j.core.internal.fidelity.FidelityEngine;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.spi.LossSink;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationSink;
import io.elbetix.llmbridge4j.core.telemetry.BridgeTelemetry;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.processors.ReplayProcessor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

public final class StreamEnvelope {

    private final String sourceProviderId;
    private final Flowable<String> nativeLines;
    private final ProviderAdapter sourceAdapter;
    private final LlmRequest originatingRequest;
    private final BridgeTelemetry telemetry;
    private final FidelityPolicy policy;
    private final boolean relayIngress;
    private final IngressContext ingressContext;
    private final EmissionSeam emissionSeam;
    /**
     * Brackets each subscription: onSubscribe before the pipeline is built, onElement per element,
     * and onTerminate on every finalizeEgress call. Emit counts encoded or passed-through output,
     * while consumeCanonical counts native input lines.
     */
    private final ByteMonitor byteMonitor = new ByteMonitor();
    /**
     * Holds representation and egress state. Configuration, commit and finish transitions on it
     * happen under the envelope monitor.
     */
    private final WindowLifecycle lifecycle = new WindowLifecycle();
    /**
     * Applied in insertion order to the decoded canonical stream, on transform routes only. They
     * are copied at subscription, and each add marks the lifecycle dirty, whose representation
     * state feeds the route decision.
     */
    private final List<UnaryOperator<Flowable<OrEvent>>> mutations = new ArrayList<>();
    /**
     * Defaults to BYTES. It is read once per subscription under the monitor and carried as the
     * committed tier from then on.
     */
    private volatile ObservationTier tier = ObservationTier.BYTES;
    /**
     * Published only after attach succeeds, and read from stream callbacks on arbitrary threads,
     * hence volatile.
     */
    private volatile @Nullable BaselineObserver baselineObserver;
    private volatile @Nullable SemanticMonitor semanticMonitor;
    /**
     * Snapshot taken when the ledger is closed in finishFinalization. It stays null if no ledger
     * was active, and buildFidelityEnvelope then reports no losses.
     */
    private volatile @Nullable List<LossEvent> envelopeLosses;
    /**
     * Ledger for the current route. A transform route first stores null here and then its own
     * ledger, so finishFinalization closes whichever one ended up active.
     */
    private volatile @Nullable StreamLossLedger activeLedger;
    /**
     * Filled by the decoder's termination sink. If the decoder never reports, finishFinalization
     * copies the observer's termination instead.
     */
    private volatile @Nullable StreamTerminationReceipt terminationReceipt;
    /**
     * Exactly-once outcome claim and pending fact frame. Normal execution mutates this
     * only while holding the envelope monitor; the observer callbacks perform their
     * reactive work after releasing it.
     */
    private boolean finalizationClaimed;
    /**
     * Set once an observer's result Single has been subscribed, so that later finalizeEgress calls
     * neither subscribe again nor finish inline.
     */
    private boolean observerFinalizationSubscribed;
    /**
     * The pending frame is written only by the first finalizeEgress call. For example, a COMPLETED
     * stream followed by doFinally's CANCELLED call keeps COMPLETED.
     */
    private @Nullable RouteMode pendingFinalizationMode;
    private @Nullable Set<RouteCause> pendingFinalizationCauses;
    private @Nullable ObservationTier pendingFinalizationTier;
    private EgressState.Outcome pendingFinalizationOutcome;
    /**
     * Size one so that a subscriber arriving after finish still receives the envelope, or the
     * abandon error.
     */
    private final ReplayProcessor<BridgeFidelityEnvelope> fidelityProcessor =
        ReplayProcessor.createWithSize(1);

    // Package-private
    StreamEnvelope(
        EmissionSeam emissionSeam,
        String sourceProviderId,
        ProviderAdapter sourceAdapter,
        LlmRequest originatingRequest,
        Flowable<String> nativeLines,
        BridgeTelemetry telemetry,
        FidelityPolicy policy
    ) {
        // Defaults to a direct, non-relay ingress context.
        this(emissionSeam, sourceProviderId, sourceAdapter, originatingRequest, nativeLines,
            telemetry, policy, IngressContext.direct());
    }

    StreamEnvelope(
        EmissionSeam emissionSeam,
        String sourceProviderId,
        ProviderAdapter sourceAdapter,
        LlmRequest originatingRequest,
        Flowable<String> nativeLines,
        BridgeTelemetry telemetry,
        FidelityPolicy policy,
        boolean relayIngress
    ) {
        // Maps the relay flag onto the matching IngressContext factory.
        this(emissionSeam, sourceProviderId, sourceAdapter, originatingRequest, nativeLines,
            telemetry, policy,
            relayIngress ? IngressContext.relay()
                : IngressContext.direct());
    }

    StreamEnvelope(
        EmissionSeam emissionSeam,
        String sourceProviderId,
        ProviderAdapter sourceAdapter,
        LlmRequest originatingRequest,
        Flowable<String> nativeLines,
        BridgeTelemetry telemetry,
        FidelityPolicy policy,
        IngressContext ingressContext
    ) {
        this.emissionSeam = Objects.requireNonNull(emissionSeam, "emissionSeam");
        this.sourceProviderId = Objects.requireNonNull(sourceProviderId, "sourceProviderId");
        this.sourceAdapter = Objects.requireNonNull(sourceAdapter, "sourceAdapter");
        var request = Objects.requireNonNull(originatingRequest, "originatingRequest");
        this.nativeLines = Objects.requireNonNull(nativeLines, "nativeLines");
        this.telemetry = Objects.requireNonNull(telemetry, "telemetry");
        this.policy = Objects.requireNonNull(policy, "policy");
        var context = Objects.requireNonNull(ingressContext, "ingressContext");
        // Resolved from the request's model and the context's model for the REQUEST direction.
        var ingressModel =
            TargetModelValidator
                .resolveIngressModel(request.model(), context.model(), EmissionDirection.REQUEST);
        // The request is rebuilt only when its own model is null or blank and a resolved model
        // exists. A blank model with a resolved value gets that value, and a non-blank model is
        // kept as is.
        this.originatingRequest =
            request.model() == null || request.model().isBlank()
                ? ingressModel == null
                ? request
                : request.toBuilder().model(ingressModel).build()
                : request;
        this.ingressContext = context;
        // Derived from the context rather than passed separately, so the flag and the context
        // cannot disagree.
        this.relayIngress = this.ingressContext.isRelay();
    }

    @InternalApi
    public static StreamEnvelope create(
        EmissionSeam emissionSeam,
        String sourceProviderId,
        ProviderAdapter sourceAdapter,
        LlmRequest originatingRequest,
        Flowable<String> nativeLines,
        BridgeTelemetry telemetry,
        FidelityPolicy policy,
        boolean relayIngress
    ) {
        return new StreamEnvelope(emissionSeam, sourceProviderId, sourceAdapter,
            originatingRequest, nativeLines, telemetry, policy, relayIngress);
    }

    @InternalApi
    public static StreamEnvelope create(
        EmissionSeam emissionSeam,
        String sourceProviderId,
        ProviderAdapter sourceAdapter,
        LlmRequest originatingRequest,
        Flowable<String> nativeLines,
        BridgeTelemetry telemetry,
        FidelityPolicy policy,
        IngressContext ingressContext
    ) {
        return new StreamEnvelope(emissionSeam, sourceProviderId, sourceAdapter,
            originatingRequest, nativeLines, telemetry, policy, ingressContext);
    }

    public String sourceProviderId() {
        return sourceProviderId;
    }

    /**
     * Delegates to the lifecycle, so the value changes as mutate, emit and materialization advance
     * it.
     */
    public RepresentationState representationState() {
        return lifecycle.repr();
    }

    public EgressState egressState() {
        return lifecycle.egress();
    }

    public ByteMonitor byteMonitor() {
        return byteMonitor;
    }

    public LlmRequest originatingRequest() {
        return originatingRequest;
    }

    /**
     * Only Committed and Finished egress states carry a mode, so this is null before any
     * subscription commits.
     */
    public @Nullable RouteMode routeMode() {
        var current = lifecycle.egress();
        if (current instanceof EgressState.Committed c) {
            return c.mode();
        }
        if (current instanceof EgressState.Finished f) {
            return f.mode();
        }
        return null;
    }

    /**
     * Resolves after finishFinalization publishes, and fails with LifecycleViolationException if
     * the window was abandoned instead.
     */
    public Single<BridgeFidelityEnvelope> fidelityEnvelope() {
        return fidelityProcessor.firstOrError();
    }

    /**
     * The abandon attempt is made under the monitor, and the fidelity error is signalled after
     * releasing it, only if tryAbandon succeeded. The returned list is empty whether or not it
     * did.
     */
    public List<LossEvent> abandon() {
        final boolean abandoned;
        synchronized (this) {
            abandoned = lifecycle.tryAbandon();
        }
        if (abandoned) {
            fidelityProcessor.onError(new LifecycleViolationException(
                "fidelity requested on a window abandoned without emission; " +
                    "read fidelity from the envelope that emitted"));
        }
        return List.of();
    }

    public @Nullable BaselineObserver baselineObserver() {
        return baselineObserver;
    }

    public @Nullable SemanticMonitor semanticMonitor() {
        return semanticMonitor;
    }

    /**
     * Fails through requireConfigurable once the lifecycle no longer accepts configuration.
     * Returns this so calls can chain.
     */
    public StreamEnvelope mutate(UnaryOperator<Flowable<OrEvent>> operator) {
        Objects.requireNonNull(operator, "operator");
        synchronized (this) {
            lifecycle.requireConfigurable("mutate");
            mutations.add(operator);
            lifecycle.dirty();
        }
        return this;
    }

    /**
     * The last call before subscription wins, since only the field's value at commit time is used.
     */
    public StreamEnvelope observe(ObservationTier tier) {
        Objects.requireNonNull(tier, "tier");
        synchronized (this) {
            lifecycle.requireConfigurable("observe");
            this.tier = tier;
        }
        return this;
    }

    public Flowable<String> emit(
        String targetProviderId,
        EgressTarget target,
        LossSink losses,
        LlmBridge bridge
    ) {
        Objects.requireNonNull(targetProviderId, "targetProviderId");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(losses, "losses");
        Objects.requireNonNull(bridge, "bridge");
        // Catches only emits after a subscription has already committed. The actual claim is
        // markUsed inside the deferred block, so an unsubscribed emit result does not block a
        // second call here.
        if (lifecycle.isUsed()) {
            throw new LifecycleViolationException("emit() called after egress committed");
        }
        // The id must equal the target's wire format. For example, "x" with a target reporting "y"
        // is rejected before any stream work starts.
        if (!targetProviderId.equals(target.wireFormatId())) {
            throw new IllegalArgumentException(
                "targetProviderId '" + targetProviderId + "' does not match target.wireFormatId() '" +
                    target.wireFormatId() + "'"
            );
        }
        emissionSeam.requireSupportedTarget(targetProviderId, target,
            EmissionDirection.RESPONSE, EmissionTransport.STREAM);

        // Everything below runs per subscription, so route decision, ledgers and monitors are
        // created when the Flowable is subscribed, not when emit returns.
        return Flowable.defer(() -> {
            final ObservationTier committedTier;
            final List<UnaryOperator<Flowable<OrEvent>>> frozenMutations;
            final RouteMode routeMode;
            final Set<RouteCause> routeCauses;

            // Snapshot and commit share one critical section, so a concurrent mutate or observe is
            // either fully seen or rejected by requireConfigurable.
            synchronized (this) {
                lifecycle.markUsed("emit");
                committedTier = tier;
                frozenMutations = List.copyOf(mutations);

                final boolean enforcementRequired = policy.canReject();
                // The ninth argument is false here and true in consumeCanonical, which also passes
                // the source id as target and a null surface.
                final var routeInputs = new RouteDecision.RouteInputs(
                    EmissionDirection.RESPONSE,
                    sourceProviderId, targetProviderId,
                    lifecycle.repr(), relayIngress, false,
                    target.surface(), committedTier, false, enforcementRequired
                );
                final var decision = RouteDecision.decide(routeInputs);
                routeMode = decision.mode();
                routeCauses = decision.causes();

                // An observed passthrough still counts as materialized, so the lifecycle records a
                // clean materialization before commit.
                if (routeMode == RouteMode.PASSTHROUGH) {
                    if (committedTier == ObservationTier.BASELINE
                        || committedTier == ObservationTier.SEMANTIC) {
                        lifecycle.materializedClean();
                    }
                }
                lifecycle.commit(routeMode, routeCauses, committedTier);
            }

            // Called after leaving the monitor, once the commit is recorded.
            byteMonitor.onSubscribe();

            // Ledger for passthrough stages (cargo + observer)
            final var passthroughLedger = routeMode == RouteMode.PASSTHROUGH
                ? new StreamLossLedger(losses, policy) : null;
            activeLedger = passthroughLedger;

            Flowable<String> pipeline;
            try {
                if (routeMode == RouteMode.PASSTHROUGH) {
                    // The span is opened and closed immediately; it only records that this
                    // response took the passthrough route.
                    if (telemetry.enabled()) {
                        final var s = telemetry.start(
                            "llmbridge.response.to_native",
                            Map.of("llmbridge.target_provider", targetProviderId)
                        );
                        telemetry.attr(
                            s,
                            "llmbridge.emit.passthrough",
                            true
                        );
                        telemetry.end(s);
                    }

                    // ── Cargo guard ──
                    final Flowable<String> guarded = nativeLines.concatMap(element -> {
                        final var gr = StreamCargoGuard.guard(
                            element, sourceProviderId);
                        if (gr.lossEvent() != null) {
                            passthroughLedger.record(
                                StreamLossLedger.Stage.CARGO, gr.lossEvent());
                        }
                        if (gr.element() == null) return Flowable.<String>empty();
                        return Flowable.just(gr.element());
                    });

                    // Attach the semantic monitor or baseline observer; an attachment
                    // failure is recorded as a loss and the lines pass through unobserved.
                    if (committedTier == ObservationTier.SEMANTIC) {
                        // Kept outside the try so a partially built monitor can be cancelled in
                        // the catch.
                        SemanticMonitor candidate = null;
                        try {
                            candidate = new SemanticMonitor(
                                sourceAdapter,
                                passthroughLedger.ingressSink(),
                                passthroughLedger.sink(StreamLossLedger.Stage.OBSERVER));
                            final Flowable<String> attached = candidate.attach(guarded);
                            // The monitor is published only after attach succeeds. A failed
                            // candidate is cancelled, and finalizeEgress never waits on a monitor that
                            // never attached.
                            semanticMonitor = candidate;
                            pipeline = attached;
                        } catch (RuntimeException observerFailure) {
                            // A failed attachment is cancelled and logged as an OBSERVER loss. The
                            // unobserved guarded lines are used, so the response still flows.
                            if (candidate != null) candidate.cancel();
                            recordObserverAttachmentFailure(
                                passthroughLedger, "semantic_monitor_attachment_failure");
                            pipeline = guarded;
                        }
                    } else if (committedTier == ObservationTier.BASELINE) {
                        BaselineObserver candidate = null;
                        try {
                            candidate = new BaselineObserver(
                                sourceAdapter,
                                passthroughLedger.ingressSink(),
                                passthroughLedger.sink(StreamLossLedger.Stage.OBSERVER));
                            final Flowable<String> attached = candidate.attach(guarded);
                            baselineObserver = candidate;
                            pipeline = attached;
                        } catch (RuntimeException observerFailure) {
                            if (candidate != null) candidate.cancel();
                            recordObserverAttachmentFailure(
                                passthroughLedger, "baseline_observer_attachment_failure");
                            pipeline = guarded;
                        }
                    } else {
                        // BYTES tier: no observer, so finalizeEgress has nothing to wait on.
                        pipeline = guarded;
                    }
                } else {
                    // A frozen representation is re-materialized before decoding, mirroring the
                    // observed-passthrough case.
                    if (lifecycle.repr() == RepresentationState.FROZEN) {
                        lifecycle.materializedClean();
                    }

                    final var ledger = new StreamLossLedger(losses, policy);
                    activeLedger = ledger;
                    final LossSink encoderSink = ledger.sink(StreamLossLedger.Stage.ENCODER);
                    // Captures the decoder's termination receipt into the shared field read by
                    // finishFinalization.
                    final StreamTerminationSink envelopeTermSink = receipt ->
                        terminationReceipt = receipt;
                    final LossSink ingressSink = ledger.ingressSink();

                    final StreamIngressSpec ingressSpec;
                    // In transform mode the semantic monitor is fed two ways: ingress losses and
                    // termination receipts are fanned out to both the envelope and the monitor,
                    // and decoded events reach it through the hooks below.
                    if (committedTier == ObservationTier.SEMANTIC) {
                        final var sm = new SemanticMonitor(
                            ledger.sink(StreamLossLedger.Stage.OBSERVER));
                        // Started eagerly because it has no native stream to attach to here.
                        sm.onSubscribe();
                        semanticMonitor = sm;
                        final StreamTerminationSink smTermSink = sm.terminationSink();

                        ingressSpec = new StreamIngressSpec(
                            event -> {
                                ingressSink.emit(event);
                                sm.lossSink().emit(event);
                            },
                            receipt -> {
                                envelopeTermSink.emit(receipt);
                                smTermSink.emit(receipt);
                            },
                            ingressContext
                        );
                    } else {
                        ingressSpec = new StreamIngressSpec(
                            ingressSink, envelopeTermSink, ingressContext);
                    }

                    final FlowableTransformer<String, OrEvent> decoder =
                        emissionSeam.streamToCanonical(sourceProviderId, ingressSpec);
                    // DIRECT surfaces use the plain encoder; any other surface uses the relay
                    // variant. Both report encoder losses to the ENCODER stage.
                    final FlowableTransformer<OrEvent, String> encoder =
                        target.surface() == DeploymentSurface.DIRECT
                            ? emissionSeam.streamFromCanonical(targetProviderId,
                            originatingRequest, target, encoderSink)
                            : emissionSeam.streamFromCanonicalRelay(targetProviderId,
                            originatingRequest, target, encoderSink);

                    Flowable<OrEvent> decoded = nativeLines.compose(decoder);
                    // Set before the mutations are applied, so an error raised by a mutation
                    // leaves it false. The monitor is then completed as a non-decoder failure with
                    // no cause.
                    final AtomicBoolean decoderFailed = new AtomicBoolean(false);
                    decoded = decoded.doOnError(error -> decoderFailed.set(true));
                    for (var mutation : frozenMutations) {
                        decoded = mutation.apply(decoded);
                    }

                    // Hooked after the mutations, so the monitor observes the events that are
                    // actually encoded.
                    if (committedTier == ObservationTier.SEMANTIC) {
                        final var sm = semanticMonitor;
                        decoded = decoded
                            .doOnNext(sm::observeEvent)
                            .doOnComplete(() -> sm.complete(false, null))
                            .doOnError(error -> sm.complete(
                                decoderFailed.get(), decoderFailed.get() ? error : null));
                    }

                    pipeline = decoded.compose(encoder);
                }
            } catch (final Throwable t) {
                final var sm = semanticMonitor;
                if (sm != null) sm.complete(false, null);
                finalizeEgress(routeMode, routeCauses, committedTier, EgressState.Outcome.ERRORED);
                throw t;
            }

            // byteMonitor sees every output element before the terminal hooks run.
            return pipeline
                .doOnNext(byteMonitor::onElement)
                .doOnComplete(() -> {
                    final var sm = semanticMonitor;
                    // A passthrough-mode monitor settles on its own, and finalizeEgress waits on its
                    // result rather than completing it here.
                    if (sm != null && !sm.isPassthroughMode()) sm.complete(false, null);
                    finalizeEgress(routeMode, routeCauses, committedTier,
                        EgressState.Outcome.COMPLETED);
                })
                .doOnError(error -> {
                    final var sm = semanticMonitor;
                    if (sm != null && !sm.isPassthroughMode()) sm.complete(false, null);
                    finalizeEgress(routeMode, routeCauses, committedTier,
                        EgressState.Outcome.ERRORED);
                })
                .doOnCancel(() -> {
                    final var bo = baselineObserver;
                    if (bo != null) bo.cancel();
                    final var sm = semanticMonitor;
                    if (sm != null) sm.cancel();
                })
                .doFinally(() -> finalizeEgress(routeMode, routeCauses, committedTier,
                    EgressState.Outcome.CANCELLED));
        });
    }

    public Flowable<OrEvent> consumeCanonical() {
        // Same eager check as emit; the claim is markUsed at subscription.
        if (lifecycle.isUsed()) {
            throw new LifecycleViolationException(
                "consumeCanonical() called after egress committed"
            );
        }
        return Flowable.defer(() -> {
            final ObservationTier committedTier;
            final List<UnaryOperator<Flowable<OrEvent>>> frozenMutations;
            final Set<RouteCause> routeCauses;

            synchronized (this) {
                lifecycle.markUsed("consumeCanonical");
                committedTier = tier;
                frozenMutations = List.copyOf(mutations);

                // Only the decision's causes are kept; the committed mode is always
                // CANONICAL_TRANSFORM.
                final boolean enforcementRequired = policy.canReject();
                final var routeInputs = new RouteDecision.RouteInputs(
                    EmissionDirection.RESPONSE,
                    sourceProviderId, sourceProviderId,
                    lifecycle.repr(), relayIngress, false,
                    null, committedTier, true, enforcementRequired
                );
                final var decision = RouteDecision.decide(routeInputs);
                routeCauses = decision.causes();

                lifecycle.commit(
                    RouteMode.CANONICAL_TRANSFORM, routeCauses, committedTier);
            }

            // Runs after the monitor is released, unlike emit, which checks this outside the lock
            // only on its transform branch.
            if (lifecycle.repr() == RepresentationState.FROZEN) {
                lifecycle.materializedClean();
            }

            // Paired with onElement on native lines below, so byte counts here are ingress lines
            // rather than emitted output.
            byteMonitor.onSubscribe();

            // Consume mode has no emit-site loss sink — ingress losses go to no-op
            final var ledger = new StreamLossLedger(LossSink.NOOP, policy);
            activeLedger = ledger;
            final LossSink ingressLosses = ledger.ingressSink();

            try {
                final StreamTerminationSink envelopeTermSink = receipt ->
                    terminationReceipt = receipt;

                final StreamIngressSpec ingressSpec;
                // Same fan-out as emit's transform route: ingress losses and termination go to
                // both the envelope and the monitor.
                if (committedTier == ObservationTier.SEMANTIC) {
                    final var sm = new SemanticMonitor(
                        ledger.sink(StreamLossLedger.Stage.OBSERVER));
                    sm.onSubscribe();
                    semanticMonitor = sm;
                    final StreamTerminationSink smTermSink = sm.terminationSink();

                    ingressSpec = new StreamIngressSpec(
                        event -> {
                            ingressLosses.emit(event);
                            sm.lossSink().emit(event);
                        },
                        receipt -> {
                            envelopeTermSink.emit(receipt);
                            smTermSink.emit(receipt);
                        },
                        ingressContext
                    );
                } else {
                    ingressSpec = new StreamIngressSpec(
                        ingressLosses, envelopeTermSink, ingressContext);
                }

                // Obtained straight from the source adapter with telemetry, not through the
                // emission seam used by emit.
                final FlowableTransformer<String, OrEvent> decoder =
                    sourceAdapter.streamToCanonical(ingressSpec, telemetry);

                Flowable<OrEvent> decoded = nativeLines
                    .doOnNext(byteMonitor::onElement)
                    .compose(decoder);
                final AtomicBoolean decoderFailed = new AtomicBoolean(false);
                // As in emit, a mutation's error leaves this false, so the monitor does not
                // attribute it to decoding.
                decoded = decoded.doOnError(error -> decoderFailed.set(true));
                for (var mutation : frozenMutations) {
                    decoded = mutation.apply(decoded);
                }

                if (committedTier == ObservationTier.SEMANTIC) {
                    final var sm = semanticMonitor;
                    decoded = decoded
                        .doOnNext(sm::observeEvent)
                        .doOnComplete(() -> sm.complete(false, null))
                        .doOnError(error -> sm.complete(
                            decoderFailed.get(), decoderFailed.get() ? error : null));
                }

                // No output encoder; the caller receives canonical events after mutations and
                // monitoring.
                return decoded
                    .doOnComplete(() -> finalizeEgress(RouteMode.CANONICAL_TRANSFORM,
                        routeCauses, committedTier, EgressState.Outcome.COMPLETED))
                    .doOnError(error -> finalizeEgress(RouteMode.CANONICAL_TRANSFORM,
                        routeCauses, committedTier, EgressState.Outcome.ERRORED))
                    .doOnCancel(() -> {
                        final var sm = semanticMonitor;
                        if (sm != null) sm.cancel();
                    })
                    .doFinally(() -> finalizeEgress(RouteMode.CANONICAL_TRANSFORM,
                        routeCauses, committedTier, EgressState.Outcome.CANCELLED));
            } catch (final Throwable t) {
                final var sm = semanticMonitor;
                if (sm != null) sm.complete(false, null);
                finalizeEgress(RouteMode.CANONICAL_TRANSFORM, routeCauses,
                    committedTier, EgressState.Outcome.ERRORED);
                throw t;
            }
        });
    }

    /**
     * Stores the fact frame once and advances the lifecycle at most one
     * time. Passthrough observers may settle after transport termination; their
     * result is awaited without blocking.
     */
    private void finalizeEgress(
        RouteMode mode,
        Set<RouteCause> causes,
        ObservationTier tier,
        EgressState.Outcome outcome
    ) {
        // This runs on every finalizeEgress call, before the claim check, so it also runs for the
        // trailing doFinally after a complete or error.
        byteMonitor.onTerminate();
        // Observer result to await. It stays null when there is nothing to wait for or a
        // subscription already exists.
        Single<?> observerCompletion = null;
        synchronized (this) {
            // First caller wins the claim; later calls still reach the checks below but cannot
            // change the pending frame.
            if (!finalizationClaimed) {
                finalizationClaimed = true;
                pendingFinalizationMode = mode;
                pendingFinalizationCauses = causes;
                pendingFinalizationTier = tier;
                pendingFinalizationOutcome = outcome;
            }
            // Also protects against re-finishing after the observer subscription has already
            // completed finalization.
            if (lifecycle.egress() instanceof EgressState.Finished) return;
            // Only a baseline observer, or a semantic monitor in passthrough mode, delays
            // finishing. Its result is subscribed to at most once. Later finalizeEgress calls then leave
            // finishing to that subscription instead of finishing inline.
            if (!observerFinalizationSubscribed) {
                // A baseline observer takes precedence; a semantic monitor delays finishing only
                // in passthrough mode, since other modes were completed synchronously by the
                // stream hooks.
                final var bo = baselineObserver;
                final var sm = semanticMonitor;
                if (bo != null) {
                    observerCompletion = bo.result();
                } else if (sm != null && sm.isPassthroughMode()) {
                    observerCompletion = sm.result();
                }
                if (observerCompletion != null) observerFinalizationSubscribed = true;
            }
            // With no observer to await, finishing happens inline while still holding the monitor.
            if (observerCompletion == null && !observerFinalizationSubscribed) {
                finishFinalization();
            }
        }
        // Subscribed after releasing the monitor. Both success and failure of the observer lead to
        // finishing, so an observer error cannot leave the envelope unpublished.
        if (observerCompletion != null) {
            observerCompletion.subscribe(
                ignored -> finishFinalization(),
                error -> finishFinalization());
        }
    }

    /**
     * Runs inline from finalizeEgress or from an observer callback. The guard makes repeated
     * calls, and calls before any claim, return without effect.
     */
    private synchronized void finishFinalization() {
        if (lifecycle.egress() instanceof EgressState.Finished || !finalizationClaimed) return;
        // A receipt from the decoder is kept. Otherwise the semantic monitor's termination is
        // preferred over the baseline observer's.
        if (terminationReceipt == null) {
            final var bo = baselineObserver;
            final var sm = semanticMonitor;
            if (sm != null) {
                terminationReceipt = sm.termination();
            } else if (bo != null) {
                terminationReceipt = bo.termination();
            }
        }
        final var ledger = activeLedger;
        if (ledger != null) {
            // Closing the ledger fixes the loss list before the lifecycle finishes and the
            // envelope is built from it.
            envelopeLosses = ledger.closeAndSnapshot();
        }
        // The envelope is built only when this transition succeeds.
        final boolean finished = lifecycle.tryFinish(
            pendingFinalizationMode,
            pendingFinalizationCauses,
            pendingFinalizationTier,
            terminationReceipt,
            pendingFinalizationOutcome);
        if (finished) {
            buildFidelityEnvelope();
        }
    }

    /**
     * Attachment failures become a META-domain SNAPSHOT_META loss at "/observation" in the INGEST
     * phase, recorded under the OBSERVER stage with the given reason code.
     */
    private void recordObserverAttachmentFailure(
        StreamLossLedger ledger, String reasonCode) {
        final var diagnostic = new LossEvent(
            sourceProviderId, null, "/observation",
            LossCategory.SNAPSHOT_META, reasonCode, null, null,
            false, null, PathDomain.META, Phase.INGEST, null);
        ledger.record(StreamLossLedger.Stage.OBSERVER, diagnostic);
    }

    /**
     * Reads the finished tier when available and falls back to the field otherwise. Origin gets
     * the fixed path "/streaming", the literal "unknown" and the current instant.
     */
    private void buildFidelityEnvelope() {
        final var losses = envelopeLosses == null ? List.<LossEvent>of() : envelopeLosses;
        final var committedTier = lifecycle.egress() instanceof EgressState.Finished f
            ? f.tier()
            : tier;
        final var origin = new Origin(
            sourceProviderId, "/streaming", "unknown", Instant.now());
        final var envelope = new BridgeFidelityEnvelope(
            origin, Map.of(), losses, policy, committedTier, FidelityEngine.OR_SCHEMA_VERSION);
        // onNext followed by onComplete lets fidelityEnvelope's firstOrError resolve for current
        // and later subscribers.
        fidelityProcessor.onNext(envelope);
        fidelityProcessor.onComplete();
    }
}
