package io.elbetix.llmbridge4j.core.fidelity;

import io.elbetix.llmbridge4j.core.telemetry.BridgeTelemetry;

/**
 * Configuration for the fidelity layer of the bridging pipeline.
 *
 * <p>Fields:
 * <ul>
 *   <li>{@code policy} — the fidelity policy; defaults to
 *       {@link FidelityPolicy#LOSSLESS_SAME_PROVIDER_PREFERRED}.</li>
 *   <li>{@code telemetry} — the {@link BridgeTelemetry}; defaults to
 *       {@link BridgeTelemetry#NOOP}.</li>
 *   <li>{@code redactor} — the {@link SnapshotRedactor} for provider snapshots;
 *       defaults to {@link SnapshotRedactors#productionSafe()}.</li>
 *   <li>{@code snapshotSizeCapBytes} — the snapshot size cap in bytes; must not be
 *       negative.</li>
 * </ul>
 */
public record FidelityConfig(
    FidelityPolicy policy,
    BridgeTelemetry telemetry,
    SnapshotRedactor redactor,
    long snapshotSizeCapBytes) {

  /** The default snapshot size cap (512 KiB). */
  public static final long DEFAULT_SNAPSHOT_SIZE_CAP_BYTES = 512L * 1024L;

  /**
   * Each null component falls back to its default. For example, (null, null, null, 0) yields the
   * default policy, telemetry and redactor with a zero cap.
   */
  public FidelityConfig {
    if (policy == null) {
      policy = FidelityPolicy.LOSSLESS_SAME_PROVIDER_PREFERRED;
    }
    if (telemetry == null) {
      telemetry = BridgeTelemetry.NOOP;
    }
    if (redactor == null) {
      redactor = SnapshotRedactors.productionSafe();
    }
    // Zero is accepted; only negative caps are rejected.
    if (snapshotSizeCapBytes < 0) {
      throw new IllegalArgumentException(
          "snapshotSizeCapBytes must be >= 0, was " + snapshotSizeCapBytes);
    }
  }

  /**
   * Builds a config with the defaults: policy
   * {@link FidelityPolicy#LOSSLESS_SAME_PROVIDER_PREFERRED}, telemetry
   * {@link BridgeTelemetry#NOOP}, redactor
   * {@link SnapshotRedactors#productionSafe()}, and
   * {@link #DEFAULT_SNAPSHOT_SIZE_CAP_BYTES}.
   */
  public static FidelityConfig defaults() {
    // Same defaults as passing nulls, plus a cap of 512 × 1024 = 524288 bytes.
    return new FidelityConfig(
        FidelityPolicy.LOSSLESS_SAME_PROVIDER_PREFERRED,
        BridgeTelemetry.NOOP,
        SnapshotRedactors.productionSafe(),
        DEFAULT_SNAPSHOT_SIZE_CAP_BYTES);
  }
}
