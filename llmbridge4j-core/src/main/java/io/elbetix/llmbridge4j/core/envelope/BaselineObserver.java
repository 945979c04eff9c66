/*
 * Runs a provider adapter's stream decoder alongside the caller's own consumption of the same
 * ingress string stream. It records the scrubbed loss events and the termination receipt that the
 * decoder reports through its sink callbacks. attach() shares one upstream connection between the
 * decoder and the returned stream. Decoder completion, decoder failure or cancel() each try to
 * publish a BaselineResult, and only the first one succeeds; result() reads it from a one-slot
 * replay processor.
 */
package io.elbetix.llmbridge4j.core.envelope;

import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.internal.fidelity.LossPostProcessor;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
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
 * Forks the ingress source into the adapter's canonical decoder.
 * Collects every scrubbed LossEvent, emits each to the ingress loss sink
 * as it happens, and captures the StreamTerminationReceipt when delivered.
 */
public final class BaselineObserver {

    /**
     * Copy-on-write list, so decoder callbacks can append while cancel() or complete() take
     * snapshots with List.copyOf.
     */
    private final List<LossEvent> losses = new CopyOnWriteArrayList<>();
    private volatile StreamTerminationReceipt termination;
    private final FlowableTransformer<String, OrEvent> decoder;
    private final @Nullable LossSink diagnosticSink;
    /**
     * Replay size 1 lets a subscriber to result() that arrives after publication still receive the
     * single result.
     */
    private final ReplayProcessor<BaselineResult> resultProcessor = ReplayProcessor.createWithSize(1);
    /**
     * Ensures only the first of completion, failure or cancel publishes; later calls to
     * publishResult do nothing.
     */
    private final AtomicBoolean terminated = new AtomicBoolean(false);
    private volatile boolean cancelled;
    private volatile Disposable decodeDisposable;
    private volatile Disposable connectionDisposable;

    BaselineObserver(ProviderAdapter adapter) {
        this(adapter, null, null);
    }

    BaselineObserver(ProviderAdapter adapter, @Nullable LossSink diagnosticSink) {
        this(adapter, diagnosticSink, diagnosticSink);
    }

    /**
     * ingressSink gets each scrubbed loss as it happens; diagnosticSink gets only the synthetic
     * failure event. The two-argument constructor passes the same sink for both.
     */
    BaselineObserver(ProviderAdapter adapter, @Nullable LossSink ingressSink,
                     @Nullable LossSink diagnosticSink) {
        Objects.requireNonNull(adapter, "adapter");
        this.diagnosticSink = diagnosticSink;
        LossSink lossSink = loss -> {
            LossEvent scrubbed = LossPostProcessor.scrubLossValue(loss);
            losses.add(scrubbed);
            if (ingressSink != null) {
                ingressSink.emit(scrubbed);
            }
        };
        StreamTerminationSink termSink =
                receipt -> termination = receipt;
        StreamIngressSpec spec = new StreamIngressSpec(lossSink, termSink);
        // The decoder keeps these sink callbacks, so during decoding losses and the receipt flow
        // back into this observer's fields.
        this.decoder = adapter.streamToCanonical(spec);
    }

    // The source connects once both the decoder and the returned stream subscribe;
    // the connection disposable is kept so cancel() can tear the shared source down.
    Flowable<String> attach(Flowable<String> source) {
        // If cancel() ran before both subscribers arrived, the connection is disposed as soon as
        // it exists, so upstream is not left running.
        Flowable<String> shared = source.publish().autoConnect(2, connection -> {
            connectionDisposable = connection;
            if (cancelled) {
                connection.dispose();
            }
        });
        // Decoded events are discarded; only the sink side effects and the terminal signal matter
        // here.
        decodeDisposable = shared.compose(decoder)
                .ignoreElements()
                .subscribe(
                        () -> complete(false, null),
                        error -> complete(true, error)
                );
        return shared;
    }

    void cancel() {
        cancelled = true;
        Disposable d = decodeDisposable;
        if (d != null && !d.isDisposed()) {
            d.dispose();
        }
        Disposable cd = connectionDisposable;
        if (cd != null && !cd.isDisposed()) {
            cd.dispose();
        }
        // Publishes whatever receipt and losses exist at cancel time, marked as not failed; this
        // has no effect if a result was already published.
        publishResult(new BaselineResult(termination, List.copyOf(losses), false, null));
    }

    private void complete(boolean failed, Throwable error) {
        if (failed && error != null) {
            LossEvent diagnostic = diagnosticLossEvent(error);
            LossEvent scrubbed = LossPostProcessor.scrubLossValue(diagnostic);
            losses.add(scrubbed);
            // The finally block publishes the result even if the diagnostic sink throws, so
            // result() still terminates.
            try {
                if (diagnosticSink != null) {
                    diagnosticSink.emit(scrubbed);
                }
            } finally {
                publishResult(new BaselineResult(termination, List.copyOf(losses), true, error));
            }
            return;
        }
        publishResult(new BaselineResult(termination, List.copyOf(losses), failed, error));
    }

    private void publishResult(BaselineResult result) {
        if (terminated.compareAndSet(false, true)) {
            resultProcessor.onNext(result);
            resultProcessor.onComplete();
        }
    }

    /**
     * The error itself is not copied into the event, which carries only a fixed code; the cause
     * reaches callers through BaselineResult.decodeError.
     */
    private LossEvent diagnosticLossEvent(Throwable error) {
        return new LossEvent(
                "baseline-observer",
                null,
                null,
                LossCategory.SNAPSHOT_META,
                "baseline_observer_failure",
                null,
                null,
                false,
                null,
                PathDomain.META,
                Phase.INGEST,
                null
        );
    }

    List<LossEvent> collectedLosses() {
        return List.copyOf(losses);
    }

    StreamTerminationReceipt termination() {
        return termination;
    }

    /** Emits the terminal baseline observation decision once the ingress source terminates or cancels. */
    public Single<BaselineResult> result() {
        // The processor gets one onNext followed by onComplete, so this emits that single result.
        return resultProcessor.firstOrError();
    }
}
