package io.elbetix.llmbridge4j.core.telemetry;

/**
 * The {@link AutoCloseable} handle returned by {@code BridgeTelemetry#makeCurrent(BridgeSpan)} /
 * {@code captureContext().makeCurrent()}: closing it restores the calling thread to whatever tracing
 * context was current before. Unlike {@code AutoCloseable} this does NOT throw a checked exception,
 * so it can wrap a try-with-resources scope without a catch.
 */
@FunctionalInterface
public interface BridgeScope extends AutoCloseable {
  /** A scope that restores nothing — the {@code enabled()=false} path. */
  BridgeScope NOOP = () -> {};

  /**
   * Redeclared without a throws clause, which narrows AutoCloseable.close so try-with-resources
   * needs no catch.
   */
  @Override
  void close();
}
