package io.elbetix.llmbridge4j.core.or.v1.spi;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.telemetry.BridgeTelemetry;

import java.util.Objects;

/**
 * Side-channel for {@link LossEvent}s produced while a request is lifted into canonical form or
 * shaped to a target provider's native wire. Gates whether per-event telemetry is materialised at
 * all — implementations whose {@link #enabled()} returns {@code false} cost the transform path
 * nothing beyond a virtual call.
 */
@FunctionalInterface
public interface LossSink {
  /**
   * Disabled sink. Callers that check enabled() build no events for it, and emit discards anything
   * it is passed anyway.
   */
  LossSink NOOP =
      new LossSink() {
        @Override
        public boolean enabled() {
          return false;
        }

        @Override
        public void emit(LossEvent event) {}
      };

  /** Returns {@code true} iff this sink wants events delivered. */
  default boolean enabled() {
    return true;
  }

  /** Emits one loss event. */
  void emit(LossEvent event);

  /**
   * Builds a {@link LossSink} that records each emitted loss event to {@link BridgeTelemetry}'s
   * metrics, tagged with the supplied {@code providerId} and the event's category and kind. The
   * sink is enabled only while the telemetry is enabled.
   */
  static LossSink metrics(BridgeTelemetry telemetry, String providerId) {
    // Both checks run when the sink is built, so a missing argument fails here and not on the
    // first emitted loss.
    java.util.Objects.requireNonNull(telemetry, "telemetry");
    java.util.Objects.requireNonNull(providerId, "providerId");
    return new LossSink() {
      @Override
      public boolean enabled() {
        // Read on every call, so switching telemetry on or off later takes effect without
        // rebuilding the sink.
        return telemetry.enabled();
      }

      @Override
      public void emit(LossEvent event) {
        // Category and kind are recorded by enum constant name, so renaming a constant changes the
        // recorded tag.
        telemetry
            .metrics()
            .recordLoss(providerId, event.category().name(), event.kind().name(), null);
      }
    };
  }
}
