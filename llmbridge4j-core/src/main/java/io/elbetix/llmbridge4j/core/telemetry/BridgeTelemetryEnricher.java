/*
 * Optional callbacks that OtelBridgeTelemetry invokes around a span's start, events, errors and
 * end; each one defaults to doing nothing.
 */
package io.elbetix.llmbridge4j.core.telemetry;

import java.util.Map;

public interface BridgeTelemetryEnricher {
  default void onStart(BridgeSpan span, String op, Map<String, Object> attrs) {}

  default void onEvent(BridgeSpan span, String name, Map<String, Object> attrs) {}

  default void onEnd(BridgeSpan span) {}

  default void onError(BridgeSpan span, Throwable throwable) {}
}
