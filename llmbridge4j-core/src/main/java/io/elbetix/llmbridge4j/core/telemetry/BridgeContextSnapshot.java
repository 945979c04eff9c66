package io.elbetix.llmbridge4j.core.telemetry;

/**
 * A captured tracing context that can be made current on another (async) thread, so spans
 * created there parent correctly. Taken via {@link BridgeTelemetry#captureContext()}.
 *
 * <p>{@link #makeCurrent()} installs the captured context and returns a {@link BridgeScope} that
 * restores whatever was current on that thread before.
 */
@FunctionalInterface
public interface BridgeContextSnapshot {

  /** A snapshot that installs nothing — the {@code enabled()=false} path. */
  BridgeContextSnapshot NOOP = () -> BridgeScope.NOOP;

  /**
   * Install the captured context on the current thread, returning a restoring scope (close it when
   * the async task finishes).
   */
  BridgeScope makeCurrent();
}
