package io.elbetix.llmbridge4j.core.fidelity;

import io.elbetix.llmbridge4j.core.LlmBridgeException;

import java.util.List;

/**
 * Thrown under
 * {@link io.elbetix.llmbridge4j.core.fidelity.FidelityPolicy#STRICT_FAIL_ON_LOSS}
 * when translation produced a loss event.
 * <p>
 * Carries the triggering {@link LossEvent}s.
 */
public final class FidelityPolicyException extends LlmBridgeException {

  private final List<LossEvent> losses;

  public FidelityPolicyException(String message, List<LossEvent> losses) {
    super(message);
    // Copied, so later changes to the caller's list don't alter the exception. A null list or null
    // element throws.
    this.losses = List.copyOf(losses);
  }

  /** The loss events that triggered the rejection. */
  public List<LossEvent> losses() {
    return losses;
  }
}
