package io.elbetix.llmbridge4j.core.or.v1.spi;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/**
 * Side-channel for {@link StreamTerminationReceipt}s produced by the inbound native→canonical
 * streaming bridge. Mirrors {@link LossSink} on the termination seam — the
 * {@link StreamIngressSpec} bundles the two.
 *
 * <p>Implementations whose {@link #enabled()} returns {@code false} cost the transform path nothing
 * beyond a virtual call.
 */
@FunctionalInterface
public interface StreamTerminationSink {
  StreamTerminationSink NOOP =
      new StreamTerminationSink() {
        @Override
        public boolean enabled() {
          return false;
        }

        @Override
        public void emit(StreamTerminationReceipt receipt) {}
      };

  /** Returns {@code true} iff this sink wants the termination receipt delivered. */
  default boolean enabled() {
    return true;
  }

  /** Emits the per-stream termination receipt. */
  void emit(StreamTerminationReceipt receipt);

  /**
   * Delegates to {@link #emit(StreamTerminationReceipt)} but catches any RuntimeException the sink
   * throws and routes it to RxJavaPlugins.onError, so a failing sink can't break the operator chain.
   */
  default void emitSafely(StreamTerminationReceipt receipt) {
    // Only RuntimeException is caught. Errors from the sink still propagate.
    try {
      emit(receipt);
    } catch (RuntimeException observerFailure) {
      try {
        // RxJavaPlugins.onError can itself throw, for example from an installed handler.
        // Swallowing that keeps emitSafely from ever throwing a RuntimeException.
        RxJavaPlugins.onError(observerFailure);
      } catch (RuntimeException ignored) {
        // nothing cleaner to do
      }
    }
  }
}
