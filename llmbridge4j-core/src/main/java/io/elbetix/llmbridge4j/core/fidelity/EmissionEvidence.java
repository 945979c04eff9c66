package io.elbetix.llmbridge4j.core.fidelity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Evidence collected during an emission, with two separate kinds: loss events and
 * {@linkplain CarriageProof carriage proofs}. Carriage proofs are never turned into loss
 * events.
 *
 * <p>The loss list is either owned ({@link #create()}) or a caller-supplied list
 * ({@link #wrapping(List)}); {@link #recordLoss} appends to it and {@link #losses()} returns
 * that same list.</p>
 */
public final class EmissionEvidence {

  private final List<LossEvent> losses;
  /**
   * Carriage proofs are always owned here, even when the loss list wraps the caller's.
   */
  private final List<CarriageProof> carriageProofs = new ArrayList<>();

  private EmissionEvidence(List<LossEvent> losses) {
    // No copy is made: with wrapping(), recordLoss writes into the caller's list, and the caller's
    // own additions appear in losses().
    this.losses = losses;
  }

  /** Fresh, empty evidence that owns its own loss list. */
  public static EmissionEvidence create() {
    return new EmissionEvidence(new ArrayList<>());
  }

  /** Evidence that appends to the given loss list. */
  public static EmissionEvidence wrapping(List<LossEvent> lossCollector) {
    // A null collector fails here at creation rather than at the first recordLoss.
    return new EmissionEvidence(Objects.requireNonNull(lossCollector, "lossCollector"));
  }

  /** Appends one loss event to the accumulated list. */
  public EmissionEvidence recordLoss(LossEvent loss) {
    // The wrapped list must accept add(); an unmodifiable collector throws here.
    losses.add(Objects.requireNonNull(loss, "loss"));
    return this;
  }

  /** Records one carriage proof, kept apart from the loss events. */
  public EmissionEvidence recordCarriage(CarriageProof proof) {
    carriageProofs.add(Objects.requireNonNull(proof, "proof"));
    return this;
  }

  /** The accumulated loss events (the live list, not a copy). */
  public List<LossEvent> losses() {
    return losses;
  }

  /** The recorded carriage proofs, as an unmodifiable view. */
  public List<CarriageProof> carriageProofs() {
    // A read-only view, not a snapshot: later recordCarriage calls show through it.
    return Collections.unmodifiableList(carriageProofs);
  }

  /** Whether any carriage proof was recorded. */
  public boolean hasCarriageProofs() {
    return !carriageProofs.isEmpty();
  }

}
