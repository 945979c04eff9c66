package io.elbetix.llmbridge4j.core.or.v1.spi;

import io.elbetix.llmbridge4j.core.deployment.IngressContext;

import java.util.Objects;

/**
 * Bundle of sinks for the inbound native→canonical streaming bridge, plus the carrier's
 * {@link IngressContext}:
 *
 * <ul>
 *   <li>{@link #losses()} — per-event loss events.
 *   <li>{@link #terminations()} — the stream's termination receipt.
 * </ul>
 *
 * Defaults are no-op so adapters that don't wire an observability sink continue to function.
 */
public record StreamIngressSpec(
    LossSink losses, StreamTerminationSink terminations, IngressContext context) {

  /** No-op spec; equivalent to passing no observability sinks. */
  public static final StreamIngressSpec DEFAULT =
      new StreamIngressSpec(LossSink.NOOP, StreamTerminationSink.NOOP, IngressContext.direct());

  /** Defaults the {@link #context()} to {@link IngressContext#direct()}. */
  public StreamIngressSpec(LossSink losses, StreamTerminationSink terminations) {
    // Callers that omit the context always get DIRECT.
    this(losses, terminations, IngressContext.direct());
  }

  /**
   * Every construction path runs these checks, DEFAULT included. No sink or context is ever null.
   */
  public StreamIngressSpec {
    Objects.requireNonNull(losses, "losses");
    Objects.requireNonNull(terminations, "terminations");
    Objects.requireNonNull(context, "context");
  }

  /** Only a {@link LossSink} is interesting; termination receipts default to no-op. */
  public static StreamIngressSpec losses(LossSink losses) {
    // The context defaults to DIRECT.
    return new StreamIngressSpec(losses, StreamTerminationSink.NOOP);
  }

  /** Only a {@link StreamTerminationSink} is interesting; losses default to no-op. */
  public static StreamIngressSpec terminations(StreamTerminationSink terminations) {
    // The context defaults to DIRECT.
    return new StreamIngressSpec(LossSink.NOOP, terminations);
  }

  /** Wires both sinks and stamps {@link IngressContext#relay()}. */
  public static StreamIngressSpec relay(LossSink losses, StreamTerminationSink terminations) {
    // The only factory that stamps RELAY. The other shortcuts always produce a DIRECT context.
    return new StreamIngressSpec(losses, terminations, IngressContext.relay());
  }
}
