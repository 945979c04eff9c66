package io.elbetix.llmbridge4j.core.telemetry;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The gateway-independent <strong>metrics</strong> seam — the counterpart of
 * {@link BridgeTelemetry} for the {@code llmbridge.*} metric instruments.
 *
 * <p>Every method is {@code default void} with an empty body, so an implementation that
 * does not override a category records nothing for it.
 *
 * @see OtelBridgeTelemetry
 */
public interface BridgeMetrics {

  /**
   * {@code llmbridge.compression.*} — a transform reshaped the body. {@code approxTokensSaved}
   * is a {@code chars/4} estimate of the prompt tokens the reshape removed.
   */
  default void recordCompression(
    String provider,
    String transform,
    long bytesIn,
    long bytesOut,
    long approxTokensSaved
  ) {}

  /**
   * {@code llmbridge.compression.net_*} — the upstream effect of one operation. Token counts are a
   * {@code chars/4} estimate (same as {@link #recordCompression}).
   */
  default void recordCompressionNet(
    String provider,
    long inputBytes,
    long outputBytes,
    long inputTokens,
    long outputTokens
  ) {}

  /**
   * {@code llmbridge.format_transform.requests} — a cross-provider format conversion occurred.
   */
  default void recordFormatTransform(String sourceProvider, String targetProvider) {}

  /** {@code llmbridge.fidelity.loss_events} — records a loss without a kind. */
  default void recordLoss(String provider, String category, @Nullable Map<String, Long> auditCounts) {
    // Delegates with a null kind, so an implementation that overrides only the four-argument
    // overload still receives kind-less losses.
    recordLoss(provider, category, null, auditCounts);
  }

  /**
   * {@code llmbridge.fidelity.loss_events} — records a loss. When {@code kind} is non-null it is
   * emitted as an additional {@code llmbridge.loss.kind} label.
   */
  default void recordLoss(
    String provider,
    String category,
    @Nullable String kind,
    @Nullable Map<String, Long> auditCounts
  ) {}

  /**
   * {@code llmbridge.gating.events} — a modality gate fired for {@code modality} with the given
   * {@code action} and {@code direction}.
   */
  default void recordModalityGated(String provider, String modality, String action, String direction) {}

  /**
   * Overrides nothing, so every category keeps its empty default body. This is what
   * BridgeTelemetry.metrics() returns unless an implementation overrides it.
   */
  BridgeMetrics NOOP = new BridgeMetrics() {};
}
