package io.elbetix.llmbridge4j.core.telemetry;

/**
 * An OPAQUE span handle. Only {@link BridgeTelemetry} implementations interpret it; for the
 * OpenTelemetry adapter it wraps the real {@code io.opentelemetry.api.trace.Span}.
 */
public interface BridgeSpan {
  /** The span of a "nothing happened" no-op telemetry. */
  BridgeSpan NOOP = new BridgeSpan() {};
}
