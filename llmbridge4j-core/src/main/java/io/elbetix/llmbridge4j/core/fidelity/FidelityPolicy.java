package io.elbetix.llmbridge4j.core.fidelity;

/**
 * Policies for fidelity enforcement. Only {@link #STRICT_FAIL_ON_LOSS} rejects on loss.
 */
public enum FidelityPolicy {

  /** Fail fast on any loss. */
  STRICT_FAIL_ON_LOSS,

  /** Translate and log the loss; no rejection. */
  BEST_EFFORT_WITH_LOSS_LOG,

  /** Best-effort translation without snapshots. */
  BEST_EFFORT_NO_SNAPSHOT,

  /** Prefer verbatim same-provider reconstruction; otherwise best-effort. */
  LOSSLESS_SAME_PROVIDER_PREFERRED;

  /**
   * True only for STRICT_FAIL_ON_LOSS. StreamLossLedger compares against that constant directly
   * instead of calling this.
   */
  public boolean canReject() {
    return this == STRICT_FAIL_ON_LOSS;
  }
}
