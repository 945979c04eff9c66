package io.elbetix.llmbridge4j.core.telemetry;

import java.util.Map;

/**
 * The no-op telemetry sink behind {@link BridgeTelemetry#NOOP}. Its {@link #enabled()} is {@code false}
 * and every emission method is an empty override.
 */
final class NoopBridgeTelemetry implements BridgeTelemetry {

  @Override
  public boolean enabled() {
    // False tells callers that nothing they emit is recorded.
    return false;
  }

  @Override
  public BridgeSpan start(String op, Map<String, Object> attrs) {
    // The shared NOOP span is only meaningful here. OtelBridgeTelemetry rejects it with
    // IllegalArgumentException.
    return BridgeSpan.NOOP;
  }

  @Override
  public void event(BridgeSpan span, String name, Map<String, Object> attrs) {}

  @Override
  public void attr(BridgeSpan span, String key, Object value) {}

  @Override
  public void error(BridgeSpan span, Throwable error, String errorKind) {}

  @Override
  public void end(BridgeSpan span) {}
}
