package io.elbetix.llmbridge4j.core.envelope;

import io.elbetix.llmbridge4j.core.fidelity.FidelityPolicy;
import io.elbetix.llmbridge4j.core.fidelity.FidelityPolicyException;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.internal.fidelity.LossPostProcessor;
import io.elbetix.llmbridge4j.core.or.v1.spi.LossSink;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Per-stream loss ledger. Every loss written during a stream lands here, tagged
 * with the pipeline {@link Stage} that produced it, and folds into one per-stream
 * history.
 *
 * <p>A producer goes through {@link #sink(Stage)} and is stamped with the
 * {@link Stage} it names, so a loss is never attributed to another stage.</p>
 *
 * <p>The ledger is append-only: a later event is appended, never used to revise
 * an earlier one. An external {@link LossSink} receives each scrubbed event
 * synchronously when it is recorded, if that sink is enabled.</p>
 *
 * <p>The ledger is {@code synchronized} because events may be recorded from
 * more than one thread. Once closed via {@link #closeAndSnapshot()}, further
 * events are silently dropped.</p>
 */
final class StreamLossLedger {

  /** Pipeline stage responsible for an emitted event. */
  enum Stage {
    /** Emitted by the provider cargo. */
    CARGO,
    /** Emitted by an observer. */
    OBSERVER,
    /** Emitted by ingress framing. */
    INGRESS,
    /** Emitted by the egress encoder. */
    ENCODER,
    /** Protocol-accounting losses around stream termination. */
    TERMINATION,
  }

  private final EnumMap<Stage, List<LossEvent>> stages;
  private final LossSink external;
  private final boolean failOnLoss;
  private boolean closed;

  StreamLossLedger(LossSink external, FidelityPolicy policy) {
    this.external = external;
    // Fixed at construction: only STRICT_FAIL_ON_LOSS makes record() throw; every other policy
    // only collects.
    this.failOnLoss = policy == FidelityPolicy.STRICT_FAIL_ON_LOSS;
    this.stages = new EnumMap<>(Stage.class);
    // Every stage gets its list up front, so record() and snapshot() can call get() without a null
    // check.
    for (Stage s : Stage.values()) {
      stages.put(s, new ArrayList<>());
    }
  }

  /** A stage-stamped sink for a stream producer; the producer names the {@link Stage}, the ledger stamps it. */
  LossSink sink(Stage stage) {
    // The stage is captured in the lambda, so a producer holding this sink cannot record under any
    // other stage.
    return loss -> record(stage, loss);
  }

  /**
   * The ingress sink: an after-terminal protocol loss (at {@code /stream/after_terminal}) is
   * stamped {@link Stage#TERMINATION}, every other loss {@link Stage#INGRESS}.
   */
  LossSink ingressSink() {
    return loss -> record(isProtocolLoss(loss) ? Stage.TERMINATION : Stage.INGRESS, loss);
  }

  private static boolean isProtocolLoss(LossEvent loss) {
    // The literal comes first, so a loss with a null orPath is simply not a protocol loss and is
    // stamped INGRESS.
    if (!"/stream/after_terminal".equals(loss.orPath())) {
      return false;
    }
    return loss.reasonCode().endsWith("_event_after_terminal")
        || loss.reasonCode().endsWith("_multiple_terminals");
  }

  /** Folds one scrubbed event into the stage list and fans it out to the external projection. */
  synchronized void record(Stage stage, LossEvent rawLoss) {
    if (closed) {
      return;
    }
    // Scrubbing happens before both the append and the external emit, so the ledger and the
    // external sink see the same event.
    LossEvent loss = LossPostProcessor.scrubLossValue(rawLoss);
    stages.get(stage).add(loss);
    if (external.enabled()) {
      external.emit(loss);
    }
    // By the time this throws, the loss is already in the ledger and has already gone to the
    // external sink.
    if (failOnLoss) {
      // Under the strict policy the first recorded loss is rejected immediately.
      throw new FidelityPolicyException(
          "Translation loss detected under STRICT_FAIL_ON_LOSS policy: 1 event(s)", List.of(loss));
    }
  }

  /** The ledger in fold order: cargo, then observer, ingress, encoder, termination. */
  synchronized List<LossEvent> snapshot() {
    List<LossEvent> out = new ArrayList<>();
    // Stage declaration order is the fold order; reordering the enum reorders every snapshot.
    for (Stage s : Stage.values()) {
      out.addAll(stages.get(s));
    }
    // An unmodifiable copy, so later appends never show through a snapshot already returned.
    return List.copyOf(out);
  }

  /** Closes the ledger (dropping further events) and returns the folded history. */
  synchronized List<LossEvent> closeAndSnapshot() {
    // Closing and snapshotting under one lock means no event can land between the two.
    closed = true;
    return snapshot();
  }
}
