package io.elbetix.llmbridge4j.core.envelope;

import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;

/**
 * The envelope's two lifecycle lattices, held together so the egress-commit fence
 * lives in one place.
 *
 * <p>The <b>representation lattice</b> tracks whether the OR payload still
 * reconstructs its source: {@code FROZEN → MATERIALIZED_CLEAN → DIRTY}. Any
 * operation that makes the payload no longer necessarily reconstruct its source
 * marks it {@code DIRTY} — see {@link #dirty()}.</p>
 *
 * <p>The <b>egress lattice</b> is independent of representation: it starts
 * {@link EgressState.Configurable}, and {@link #requireConfigurable(String)} fails
 * once egress has left that state (committed, finished or abandoned).</p>
 *
 * <p>Invariants: {@link #tryFinish} returns {@code false} once the egress is
 * {@link EgressState.Finished}; {@link #markUsed} throws
 * {@link LifecycleViolationException} on its second call. The lattice mutators are
 * {@code synchronized}; {@code markUsed()} uses a lock-free {@link AtomicBoolean}
 * compare-and-set latch.</p>
 */
final class WindowLifecycle {

  // Both states are volatile for lock-free reads; every read-then-write mutator is
  // synchronized so concurrent transitions cannot lose updates.
  private volatile RepresentationState repr;
  /**
   * Each transition assigns a new EgressState object rather than changing the current one, so a
   * reader sees one state or the other.
   */
  private volatile EgressState egress;
  /** One-shot latch; reported by {@link #isUsed()}. */
  private final AtomicBoolean used;

  /**
   * Starts FROZEN, CONFIGURABLE and unused.
   */
  WindowLifecycle() {
    this.repr = RepresentationState.FROZEN;
    this.egress = new EgressState.Configurable();
    this.used = new AtomicBoolean(false);
  }

  RepresentationState repr() {
    return repr;
  }

  EgressState egress() {
    return egress;
  }

  /** Fails unless egress is CONFIGURABLE. */
  synchronized void requireConfigurable(String hookName) {
    // Also fails when egress is FINISHED, including ABANDONED, even though the message names only
    // the committed case.
    if (!(egress instanceof EgressState.Configurable)) {
      throw new LifecycleViolationException(
          hookName + "() called after egress committed");
    }
  }

  /** {@code FROZEN → MATERIALIZED_CLEAN}; no-op from any other state. */
  synchronized void materializedClean() {
    // Only moves forward from FROZEN, so a late call can never turn DIRTY back into
    // MATERIALIZED_CLEAN.
    if (repr == RepresentationState.FROZEN) {
      repr = RepresentationState.MATERIALIZED_CLEAN;
    }
  }

  /** → {@code DIRTY} (terminal); the payload may no longer reconstruct its source. */
  synchronized void dirty() {
    // Unconditional, from any state; no method leaves DIRTY.
    repr = RepresentationState.DIRTY;
  }

  /** Moves egress to COMMITTED; fails unless it is still CONFIGURABLE. The representation is unchanged. */
  synchronized EgressState.Committed commit(
      RouteMode mode, java.util.Set<RouteCause> causes, @Nullable ObservationTier observationTier) {
    // The check and the assignment share one lock, so of two concurrent commits exactly one
    // succeeds and the other throws.
    requireConfigurable("commit");
    EgressState.Committed snapshot =
        new EgressState.Committed(mode, causes, observationTier);
    this.egress = snapshot;
    return snapshot;
  }

  /**
   * Moves egress to FINISHED. Returns {@code false} when it is already finished, in which
   * case this call is ignored.
   */
  synchronized boolean tryFinish(
      RouteMode mode,
      java.util.Set<RouteCause> causes,
      @Nullable ObservationTier tier,
      @Nullable StreamTerminationReceipt terminationReceipt,
      EgressState.Outcome outcome) {
    // Finishing is allowed from CONFIGURABLE or COMMITTED. A second finish, or one after
    // tryAbandon, keeps the first outcome.
    if (egress instanceof EgressState.Finished) {
      return false;
    }
    egress =
        new EgressState.Finished(mode, causes, tier, terminationReceipt, outcome);
    return true;
  }

  /**
   * The consumer dropped the live stream: finish with {@code ABANDONED} iff egress is
   * still {@code CONFIGURABLE}. Returns whether the transition happened; exactly one
   * concurrent caller observes {@code true}. An egress that already left CONFIGURABLE
   * is left as it is.
   */
  synchronized boolean tryAbandon() {
    // A committed egress is never abandoned; only CONFIGURABLE can become ABANDONED.
    if (!(egress instanceof EgressState.Configurable)) {
      return false;
    }
    // An abandoned finish records PASSTHROUGH with no causes, no tier and no receipt.
    egress =
        new EgressState.Finished(
            RouteMode.PASSTHROUGH, java.util.Set.of(), null, null, EgressState.Outcome.ABANDONED);
    return true;
  }

  /**
   * Marks the window consumed; a second call throws. {@link AtomicBoolean#compareAndSet} is a
   * single atomic step — exactly one of any concurrent first-callers wins, the rest throw.
   */
  void markUsed(String method) {
    // Independent of both lattices: marking the window used changes neither repr nor egress.
    if (!used.compareAndSet(false, true)) {
      throw new LifecycleViolationException(
          method + "() called on an already-used envelope");
    }
  }

  boolean isUsed() {
    return used.get();
  }
}
