package io.elbetix.llmbridge4j.core.telemetry;

import java.util.List;
import java.util.Map;

/**
 * The gateway-independent <strong>telemetry</strong> seam: spans (with events
 * and attributes) for the {@code llmbridge.*} surface, plus the
 * {@link #metrics()} counter instruments. {@link #NOOP} is the concrete default that
 * records nothing.
 *
 * <p>{@link #attr(BridgeSpan, String, List)} has a default that joins its values with
 * {@code ","} into the scalar {@link #attr(BridgeSpan, String, Object)}, so an implementation
 * that only supports scalar attributes records one joined string.
 */
public interface BridgeTelemetry {
  /** True iff this sink records anything. */
  boolean enabled();

  /** Start a span named {@code op} carrying {@code attrs} as its initial attributes. */
  BridgeSpan start(String op, Map<String, Object> attrs);

  /** Add a named event to {@code span} with {@code attrs}. */
  void event(BridgeSpan span, String name, Map<String, Object> attrs);

  /** Set a single attribute on {@code span}. */
  void attr(BridgeSpan span, String key, Object value);

  /**
   * Set a multi-valued attribute on {@code span}. Default: joins the values with {@code ","} and
   * routes into the scalar {@link #attr(BridgeSpan, String, Object)}; a null or empty list sets "".
   */
  default void attr(BridgeSpan span, String key, List<String> values) {
    // An implementation that does not override this records one joined string, e.g. ["a","b"]
    // becomes "a,b". A null or empty list becomes "" rather than being skipped.
    attr(span, key, values == null || values.isEmpty() ? "" : String.join(",", values));
  }

  /** Record {@code error} on {@code span} with a bounded {@code errorKind}. */
  void error(BridgeSpan span, Throwable error, String errorKind);

  /** End {@code span}. */
  void end(BridgeSpan span);

  /** The metric instruments; defaults to the no-op {@link BridgeMetrics#NOOP}. */
  default BridgeMetrics metrics() {
    // Independent of enabled(): an implementation must override this to record any counters.
    return BridgeMetrics.NOOP;
  }

  /**
   * Capture the current tracing context so it can be propagated to an async thread.
   * Default no-op via {@link BridgeContextSnapshot#NOOP}.
   */
  default BridgeContextSnapshot captureContext() {
    // Without an override, work handed to another thread does not carry the caller's span as
    // parent.
    return BridgeContextSnapshot.NOOP;
  }

  /**
   * Make {@code span} the current context for the calling thread; close the returned scope to restore.
   * Default no-op via {@link BridgeScope#NOOP}.
   */
  default BridgeScope makeCurrent(BridgeSpan span) {
    // Without an override, spans started inside the scope do not parent on span.
    return BridgeScope.NOOP;
  }

  /** The default: ignores every emission; {@link #enabled()} is {@code false}. */
  BridgeTelemetry NOOP = new NoopBridgeTelemetry();
}
