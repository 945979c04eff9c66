package io.elbetix.llmbridge4j.core.internal.telemetry;

import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.telemetry.BridgeContextSnapshot;
import io.elbetix.llmbridge4j.core.telemetry.BridgeScope;
import io.elbetix.llmbridge4j.core.telemetry.BridgeSpan;
import io.elbetix.llmbridge4j.core.telemetry.BridgeTelemetry;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.Map;

import org.reactivestreams.Publisher;

/**
 * Wraps the adapter's parser {@link FlowableTransformer} and adds stream span
 * telemetry: a {@code llmbridge.stream.transform} child span covering the full
 * upstream-bytes-to-OrEvent pipeline, TTFB and TTFT markers, per-chunk byte counting,
 * and terminal/error classification.
 *
 * <p>TTFB = first {@code String} chunk from the inbound byte {@link Flowable} (before
 * the parser transformer).
 *
 * <p>TTFT = first semantic {@link OrEvent} delta (OutputTextDelta, ReasoningDelta,
 * ReasoningSummaryDelta, FunctionCallArgumentsDelta, RefusalDelta).
 *
 * <p>No-op fast path: when the telemetry facade is disabled, the delegate is returned
 * unmodified. Otherwise the span is only built when the result is subscribed.
 */
public final class InstrumentedStreamTransformer implements FlowableTransformer<String, OrEvent> {

    private final FlowableTransformer<String, OrEvent> delegate;
    private final BridgeTelemetry telemetry;
    private final String providerId;

    public InstrumentedStreamTransformer(FlowableTransformer<String, OrEvent> delegate,
                                         BridgeTelemetry telemetry,
                                         String providerId) {
        this.delegate = delegate;
        this.telemetry = telemetry;
        this.providerId = providerId;
    }

    @Override
    public Publisher<OrEvent> apply(Flowable<String> upstream) {
        // Disabled path: no context capture and no deferral, so the delegate is applied at
        // assembly time.
        if (!telemetry.enabled()) {
            return delegate.apply(upstream);
        }
        // Captured once at assembly-time: the parent context for the stream span.
        BridgeContextSnapshot assemblyCtx = telemetry.captureContext();

        // Deferred so every subscription builds a fresh span and fresh accumulators;
        // nothing is cached across subscriptions.
        return Flowable.defer(() -> {
            var state = new StreamState();
            BridgeSpan span;
            // Starting the span under the assembly context parents it to the caller's span, not to
            // whatever happens to be current on the subscribing thread. The scope closes right
            // after the start.
            try (var ignored = assemblyCtx.makeCurrent()) {
                span = telemetry.start(
                    "llmbridge.stream.transform",
                    Map.of(
                        "llmbridge.source_provider", providerId,
                        "llmbridge.payload_kind", "stream"
                    )
                );
            }
            // Taken after the span starts; TTFB and TTFT are both measured from this subscription
            // instant, not from assembly.
            state.subscriptionNanos = System.nanoTime();

            // Instrument the INBOUND byte pipeline for TTFB and chunk counting
            Flowable<String> instrumented = upstream.doOnNext(chunk -> {
                try (BridgeScope ignored = telemetry.makeCurrent(span)) {
                    state.chunkCount++;
                    // This counts the UTF-8 length of the decoded chunk, not the bytes received:
                    // "é" counts 2.
                    state.bytesIn += utf8Length(chunk);
                    // Zero means "not yet recorded", so only the first chunk emits the ttfb event.
                    if (state.firstChunkNanos == 0L) {
                        state.firstChunkNanos = System.nanoTime();
                        double ttfbMs = nanosToMs(state.firstChunkNanos - state.subscriptionNanos);
                        telemetry.event(span, "ttfb", Map.of("duration_ms", ttfbMs));
                    }
                }
            });

            // Apply the delegate transformer within span scope so that child spans
            // created by the parser see this span as their parent.
            Publisher<OrEvent> delegateResult;
            try (BridgeScope ignored = telemetry.makeCurrent(span)) {
                delegateResult = delegate.apply(instrumented);
            } catch (Throwable t) {
                try (BridgeScope ignored = telemetry.makeCurrent(span)) {
                    telemetry.error(span, t, "provider");
                    telemetry.end(span);
                }
                return Flowable.error(t);
            }
            // doFinally runs on completion, error or cancellation, and it is the single place the
            // span ends for a subscribed stream.
            return Flowable.fromPublisher(delegateResult)
                .doOnNext(event -> {
                    try (BridgeScope ignored = telemetry.makeCurrent(span)) {
                        state.orEventCount++;
                        if (isSemanticDelta(event) && state.firstSemanticNanos == 0L) {
                            state.firstSemanticNanos = System.nanoTime();
                            double ttftMs = nanosToMs(state.firstSemanticNanos - state.subscriptionNanos);
                            telemetry.event(span, "ttft", Map.of("duration_ms", ttftMs));
                        }
                        // An Error event counts both as an error event and as a terminal event.
                        if (event instanceof OrEvent.Error) {
                            state.errorEventCount++;
                            telemetry.event(span, "stream_error", Map.of());
                        }
                        if (isTerminal(event)) {
                            // A later terminal event overwrites an earlier one, so the last one
                            // wins; the simple name is stored, e.g. "Completed".
                            state.terminalEventType = event.getClass().getSimpleName();
                        }
                    }
                })
                .doOnError(error -> {
                    try (BridgeScope ignored = telemetry.makeCurrent(span)) {
                        telemetry.error(span, error, "provider");
                    }
                })
                .doFinally(() -> {
                    try (BridgeScope ignored = telemetry.makeCurrent(span)) {
                        // Timing attributes are set only when the marker was recorded. A stream
                        // with no chunks has no ttfb_ms at all.
                        if (state.firstChunkNanos > 0L) {
                            telemetry.attr(span, "llmbridge.stream.ttfb_ms",
                                nanosToMs(state.firstChunkNanos - state.subscriptionNanos));
                        }
                        if (state.firstSemanticNanos > 0L) {
                            telemetry.attr(span, "llmbridge.stream.ttft_ms",
                                nanosToMs(state.firstSemanticNanos - state.subscriptionNanos));
                        }
                        telemetry.attr(span, "llmbridge.stream.chunk_count", state.chunkCount);
                        telemetry.attr(span, "llmbridge.stream.bytes_in", state.bytesIn);
                        telemetry.attr(span, "llmbridge.stream.or_event_count", state.orEventCount);
                        telemetry.attr(span, "llmbridge.stream.error_event_count", state.errorEventCount);
                        if (state.terminalEventType != null) {
                            telemetry.attr(span, "llmbridge.stream.terminal_event", state.terminalEventType);
                        }
                        telemetry.end(span);
                    }
                });
        });
    }

    /**
     * Per-subscription accumulator. Built inside the deferral together with the span and
     * shared by its callbacks.
     */
    private static final class StreamState {
        long subscriptionNanos;
        long firstChunkNanos;
        long firstSemanticNanos;
        int chunkCount;
        long bytesIn;
        int orEventCount;
        int errorEventCount;
        String terminalEventType;
    }

    private static boolean isSemanticDelta(OrEvent event) {
        return event instanceof OrEvent.OutputTextDelta
            || event instanceof OrEvent.ReasoningDelta
            || event instanceof OrEvent.ReasoningSummaryDelta
            || event instanceof OrEvent.FunctionCallArgumentsDelta
            || event instanceof OrEvent.RefusalDelta;
    }

    private static boolean isTerminal(OrEvent event) {
        return event instanceof OrEvent.Completed
            || event instanceof OrEvent.Failed
            || event instanceof OrEvent.Incomplete
            || event instanceof OrEvent.Error;
    }

    /**
     * Computes the UTF-8 length without allocating. ASCII counts 1, below 0x800 counts 2, a valid
     * surrogate pair counts 4 and consumes both chars, and any other char, including a lone
     * surrogate, counts 3. Example: "aé€" plus one emoji gives 1+2+3+4 = 10.
     */
    private static long utf8Length(String s) {
        long bytes = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                bytes += 1;
            } else if (c < 0x800) {
                bytes += 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                bytes += 4;
                i++;
            } else {
                bytes += 3;
            }
        }
        return bytes;
    }

    /**
     * Fractional milliseconds: 1_500_000 ns gives 1.5.
     */
    private static double nanosToMs(long nanos) {
        return nanos / 1_000_000.0;
    }
}
