package io.elbetix.llmbridge4j.core.envelope;

import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The lifecycle state of a single egress stream.
 *
 * <pre>
 * Configurable --> Committed --> Finished
 * </pre>
 *
 * {@link Configurable}: route and monitoring metadata may still be set.
 *
 * {@link Finished}: a terminal event (normal, error, or cancellation) has
 * occurred.
 */
public sealed interface EgressState permits EgressState.Configurable, EgressState.Committed, EgressState.Finished {

    /**
     * Pre-commit state: route and monitoring are configurable but not sealed.
     */
    record Configurable() implements EgressState {}

    /**
     * Committed state: the route mode, route causes and observation tier
     * are sealed.
     */
    record Committed(
        RouteMode mode,
        Set<RouteCause> causes,
        @Nullable ObservationTier tier
    ) implements EgressState {
        /**
         * Set.copyOf gives an immutable copy, rejects null sets and null elements, and does not
         * keep iteration order.
         */
        public Committed { causes = Set.copyOf(causes); }
    }

    /**
     * Terminal state: the stream has ended. The outcome variant records
     * how the stream ended.
     */
    record Finished(
        RouteMode mode,
        Set<RouteCause> causes,
        @Nullable ObservationTier tier,
        @Nullable StreamTerminationReceipt receipt,
        Outcome outcome
    ) implements EgressState {
        /**
         * Same copying rule as Committed, so a finished state never shares the caller's set.
         */
        public Finished { causes = Set.copyOf(causes); }

        /**
         * Authority and completeness come from the receipt alone, not from outcome.
         */
        public TerminalAuthority authority() {
            return TerminalAuthority.from(receipt);
        }

        public boolean complete() {
            return TerminalAuthority.complete(receipt);
        }
    }

    enum Outcome {
        /** Stream consumed completely. */
        COMPLETED,
        /** Consumer cancelled before the terminal. */
        CANCELLED,
        /** Stream ended with an error. */
        ERRORED,
        /** Session abandoned without any consumption. */
        ABANDONED
    }
}
