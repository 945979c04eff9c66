package io.elbetix.llmbridge4j.core.envelope;

import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.internal.fidelity.LossPostProcessor;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.spi.LossSink;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationSink;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.processors.ReplayProcessor;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;

/**
 * Fidelity-instrumented decoder chain.
 *
 * <p>Wraps the upstream with a {@code publish().autoConnect(2)} hot stream, hands
 * one child to {@code adapter.streamToCanonical}, and subscribes the observer
 * pipeline. Errors from the decoder reach only the decoder subscriber, not the
 * returned stream.
 */
public final class SemanticMonitor {

    /**
     * True only for the adapter constructors. decoder is null exactly when this is false.
     */
    private final boolean passthroughMode;
    private final @Nullable FlowableTransformer<String, OrEvent> decoder;
    private final @Nullable LossSink diagnosticSink;
    /**
     * Copy-on-write because decoder callbacks append while snapshots are being taken.
     */
    private final List<LossEvent> losses = new CopyOnWriteArrayList<>();
    private volatile @Nullable StreamTerminationReceipt termination;
    /**
     * Keeps and replays the single result, so result() subscribers that arrive after completion
     * still receive it.
     */
    private final ReplayProcessor<SemanticResult> resultProcessor = ReplayProcessor.createWithSize(1);
    /**
     * Only the first of complete or cancel publishes. Later calls are no-ops.
     */
    private final AtomicBoolean terminated = new AtomicBoolean(false);
    private volatile boolean cancelled;
    private volatile @Nullable Disposable decodeDisposable;
    private volatile @Nullable Disposable connectionDisposable;

    // Accumulation
    private volatile @Nullable String model;
    private volatile @Nullable Usage usage;
    private volatile int eventCount;
    private volatile int semanticDeltaCount;
    private volatile long ttftNanos;
    private volatile long subscribeNanos;

    /**
     * Passthrough mode: creates a real decoder via the adapter. Loss events
     * and termination are captured onto this monitor via decoder callbacks.
     */
    SemanticMonitor(ProviderAdapter adapter) {
        this(adapter, null, null);
    }

    /** Forwarding variant with a single shared diagnostic sink. */
    SemanticMonitor(ProviderAdapter adapter, @Nullable LossSink diagnosticSink) {
        // One sink receives both decoder losses and monitor-failure diagnostics.
        this(adapter, diagnosticSink, diagnosticSink);
    }

    /**
     * Forwarding variant with separate ingress and diagnostic sinks.
     *
     * <p>Every decoder loss is accumulated and forwarded to
     * {@code ingressSink} when set. {@code diagnosticSink} receives only
     * monitor failures.
     */
    SemanticMonitor(ProviderAdapter adapter, @Nullable LossSink ingressSink,
                            @Nullable LossSink diagnosticSink) {
        Objects.requireNonNull(adapter, "adapter");
        this.passthroughMode = true;
        this.diagnosticSink = diagnosticSink;
        // Losses are scrubbed once, so the stored and forwarded events are the same scrubbed
        // instance.
        LossSink lossSink = loss -> {
            LossEvent scrubbed = LossPostProcessor.scrubLossValue(loss);
            losses.add(scrubbed);
            if (ingressSink != null) {
                ingressSink.emit(scrubbed);
            }
        };
        StreamTerminationSink termSink = receipt -> {
            this.termination = receipt;
        };
        StreamIngressSpec spec = new StreamIngressSpec(lossSink, termSink);
        // The decoder is built eagerly, with sinks that write onto this monitor.
        this.decoder = adapter.streamToCanonical(spec);
    }

    /**
     * Terminal-only mode: no decoder.
     *
     * @param diagnosticSink sink for the single diagnostic loss on
     *                       {@link #complete(boolean, Throwable)}; may be null
     */
    SemanticMonitor(@Nullable LossSink diagnosticSink) {
        this.passthroughMode = false;
        this.decoder = null;
        this.diagnosticSink = diagnosticSink;
    }

    // ── Sink accessors for receipt recording ────────────────────────

    /** Sink that loss events are fed into. */
    LossSink lossSink() {
        // Unlike the constructor's sink, this one only stores losses and forwards nothing.
        return loss -> losses.add(LossPostProcessor.scrubLossValue(loss));
    }

    /** Sink that captures the stream termination receipt. */
    StreamTerminationSink terminationSink() {
        return receipt -> termination = receipt;
    }

    // ── Pipeline composition (passthrough mode) ───────────────────

    /**
     * Compose the decoder: the source is shared via
     * {@code publish().autoConnect(2)}, so it connects once both the returned
     * stream and the decoder have subscribed.
     *
     * <p>Decode and observer errors complete this monitor as failed; they do
     * not reach the returned stream.
     */
    Flowable<String> attach(Flowable<String> source) {
        // autoConnect(2) means upstream starts only after both the decoder below and the caller
        // have subscribed. With a single subscriber nothing flows.
        Flowable<String> shared = source
                .publish()
                .autoConnect(2, d -> {
                    // cancel may run before the connection exists. Disposing here closes an
                    // upstream that connects after cancellation.
                    connectionDisposable = d;
                    if (cancelled) {
                        d.dispose();
                    }
                });
        // Taken before either subscription, so ttft includes the wait for the second subscriber.
        subscribeNanos = System.nanoTime();
        // Only valid in passthrough mode, since decoder is null otherwise. ignoreElements keeps
        // only terminal signals, so decoder errors complete this monitor as failed.
        decodeDisposable = shared
                .compose(decoder)
                .doOnNext(this::observeEvent)
                .ignoreElements()
                .subscribe(
                        () -> complete(false, null),
                        error -> complete(true, error));
        return shared;
    }

    /**
     * Mark the subscribe instant from a non-attach path.
     */
    void onSubscribe() {
        subscribeNanos = System.nanoTime();
    }

    boolean isPassthroughMode() {
        return passthroughMode;
    }

    void observeEvent(OrEvent event) {
        // Counts every event, including those that carry nothing else of interest.
        eventCount++;

        if (event instanceof OrEvent.Created c) {
            LlmResponse r = c.response();
            // The first model seen wins. A later terminal response does not overwrite it.
            if (model == null && r != null) {
                model = r.model();
            }
        }

        if (isSemanticDelta(event)) {
            semanticDeltaCount++;
            // Set only at the first semantic delta. It stays 0 when none arrives.
            if (semanticDeltaCount == 1) {
                ttftNanos = System.nanoTime() - subscribeNanos;
            }
        }

        if (isTerminalWithResponse(event)) {
            LlmResponse r = extractResponse(event);
            if (r != null) {
                if (model == null) {
                    model = r.model();
                }
                // Overwritten by each terminal event with a response, so the last one wins, even
                // if its usage is null.
                usage = r.usage();
            }
        }
    }

    /**
     * Internal cancel — disposes the decoder subscription and the upstream
     * connection, then completes with a baseline result.
     */
    void cancel() {
        // Set first, so an autoConnect callback that runs after this line disposes the connection
        // itself.
        cancelled = true;
        if (passthroughMode) {
            Disposable d = decodeDisposable;
            if (d != null && !d.isDisposed()) {
                d.dispose();
            }
            Disposable cd = connectionDisposable;
            if (cd != null && !cd.isDisposed()) {
                cd.dispose();
            }
        }
        // Publishes a non-failed baseline. If complete already published, the terminated flag
        // makes this a no-op.
        publishResult(baselineResult(false, null));
    }

    // ── Terminal ─────────────────────────────────────────────────────

    /**
     * Build the baseline result. Error path emits a diagnostic loss to the
     * sink before building baseline.
     */
    void complete(boolean failed, @Nullable Throwable error) {
        // A failure without a Throwable skips the diagnostic and publishes a failed baseline
        // directly.
        if (failed && error != null) {
            LossEvent diagnostic = diagnosticLossEvent(error);
            LossEvent scrubbed = LossPostProcessor.scrubLossValue(diagnostic);
            losses.add(scrubbed);
            // finally publishes the result even when the diagnostic sink throws. That exception
            // still propagates to the caller.
            try {
                if (this.diagnosticSink != null) {
                    this.diagnosticSink.emit(scrubbed);
                }
            } finally {
                publishResult(baselineResult(true, error));
            }
            return;
        }
        publishResult(baselineResult(failed, error));
    }

    private void publishResult(BaselineResult baseline) {
        if (terminated.compareAndSet(false, true)) {
            SemanticResult result = new SemanticResult(
                    baseline, model, usage, eventCount, semanticDeltaCount, ttftNanos);
            resultProcessor.onNext(result);
            resultProcessor.onComplete();
        }
    }

    private BaselineResult baselineResult(boolean failed, @Nullable Throwable error) {
        // Snapshot taken at publication, including any diagnostic added just before.
        return new BaselineResult(termination, List.copyOf(losses), failed, error);
    }

    private LossEvent diagnosticLossEvent(Throwable error) {
        // A fixed-shape META/INGEST loss attributed to "semantic-monitor". It carries only the
        // fixed code.
        return new LossEvent(
            "semantic-monitor",
            null,
            null,
            LossCategory.SNAPSHOT_META,
            "semantic_monitor_failure",
            null,
            null,
            false,
            null,
            PathDomain.META,
            Phase.INGEST,
            null);
    }

    List<LossEvent> collectedLosses() {
        return List.copyOf(losses);
    }

    StreamTerminationReceipt termination() {
        return termination;
    }

    // ── Result ──────────────────────────────────────────────────────

    public Single<SemanticResult> result() {
        // Emits the one published result. It never completes empty, because publishResult always
        // emits before completing.
        return resultProcessor.firstOrError();
    }

    // ── Helpers ──────────────────────────────────────────────────────

    private static boolean isSemanticDelta(OrEvent e) {
        return e instanceof OrEvent.OutputTextDelta
                || e instanceof OrEvent.ReasoningDelta
                || e instanceof OrEvent.ReasoningSummaryDelta
                || e instanceof OrEvent.FunctionCallArgumentsDelta
                || e instanceof OrEvent.RefusalDelta;
    }

    private static boolean isTerminalWithResponse(OrEvent e) {
        return e instanceof OrEvent.Completed
                || e instanceof OrEvent.Failed
                || e instanceof OrEvent.Incomplete;
    }

    private static @Nullable LlmResponse extractResponse(OrEvent e) {
        if (e instanceof OrEvent.Completed c) return c.response();
        if (e instanceof OrEvent.Failed f) return f.response();
        if (e instanceof OrEvent.Incomplete i) return i.response();
        return null;
    }
}
