/*
 * Chooses between relaying upstream bytes verbatim and transforming through canonical form, as a
 * pure function of one RouteInputs record. decide first evaluates a single passthrough predicate
 * over all inputs. If it holds, the result is PASSTHROUGH; otherwise it is CANONICAL_TRANSFORM
 * carrying every applicable cause. Result stores causes as an EnumSet copy.
 */
package io.elbetix.llmbridge4j.core.envelope;

import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.deployment.EmissionDirection;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public final class RouteDecision {

    private RouteDecision() {}

    public record RouteInputs(
        EmissionDirection direction,
        String sourceProviderId,
        String targetProviderId,
        RepresentationState repr,
        boolean relayIngress,
        boolean cargoBearing,
        @Nullable DeploymentSurface egressSurface,
        @Nullable ObservationTier tier,
        boolean clientConsumption,
        boolean enforcementRequired,
        boolean canonicalOrigin
    ) {
        /**
         * Only these four components are null-checked; egressSurface and tier may be null, and
         * decide treats a null surface as DIRECT.
         */
        public RouteInputs {
            Objects.requireNonNull(direction, "direction");
            Objects.requireNonNull(sourceProviderId, "sourceProviderId");
            Objects.requireNonNull(targetProviderId, "targetProviderId");
            Objects.requireNonNull(repr, "repr");
        }

        /**
         * Shorter form for callers without the canonical-origin flag; it delegates with
         * canonicalOrigin set to false.
         */
        public RouteInputs(
            EmissionDirection direction,
            String sourceProviderId,
            String targetProviderId,
            RepresentationState repr,
            boolean relayIngress,
            boolean cargoBearing,
            @Nullable DeploymentSurface egressSurface,
            @Nullable ObservationTier tier,
            boolean clientConsumption,
            boolean enforcementRequired
        ) {
            this(
                direction,
                sourceProviderId,
                targetProviderId,
                repr,
                relayIngress,
                cargoBearing,
                egressSurface,
                tier,
                clientConsumption,
                enforcementRequired,
                false
            );
        }
    }

    public record Result(RouteMode mode, Set<RouteCause> causes) {
        public Result {
            Objects.requireNonNull(mode, "mode");
            // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so the
            // empty case gets a fresh empty set instead.
            causes = causes.isEmpty() ? EnumSet.noneOf(RouteCause.class) : EnumSet.copyOf(causes);
        }
    }

    /**
     * Decide the canonical transport route. No side effects.
     *
     * <p>The TRANSFORM arm accumulates every applicable cause.
     */
    public static Result decide(RouteInputs inputs) {
        // Provider ids must match exactly, case included, for the same-provider path.
        boolean sameProvider = inputs.targetProviderId().equals(inputs.sourceProviderId());
        boolean directSurface = inputs.egressSurface() == null
            || inputs.egressSurface() == DeploymentSurface.DIRECT;
        boolean trustClean = !inputs.relayIngress() && !inputs.cargoBearing();
        // All seven conditions must hold. Example: same provider, clean trust and a DIRECT surface
        // but a DIRTY repr make this false, yielding {SAME_PROVIDER, MUTATION}.
        boolean passthrough = !inputs.canonicalOrigin()
            && inputs.repr() != RepresentationState.DIRTY
            && sameProvider
            && trustClean
            && directSurface
            && !inputs.clientConsumption()
            && !inputs.enforcementRequired();
        if (passthrough) {
            // Passthrough requires matching providers, so SAME_PROVIDER is its only cause.
            return new Result(RouteMode.PASSTHROUGH, EnumSet.of(RouteCause.SAME_PROVIDER));
        }
        EnumSet<RouteCause> causes = EnumSet.noneOf(RouteCause.class);
        // Every transform result carries exactly one of SAME_PROVIDER or CROSS_PROVIDER plus
        // whichever conditions below apply. Example: cross-provider relay ingress to a non-DIRECT
        // surface gives {CROSS_PROVIDER, TRUST_BOUNDARY, SURFACE_RESHAPE}.
        if (sameProvider) {
            causes.add(RouteCause.SAME_PROVIDER);
        } else {
            causes.add(RouteCause.CROSS_PROVIDER);
        }
        if (inputs.repr() == RepresentationState.DIRTY) {
            causes.add(RouteCause.MUTATION);
        }
        if (inputs.clientConsumption()) {
            causes.add(RouteCause.CLIENT_CONSUMPTION);
        }
        if (inputs.relayIngress() || inputs.cargoBearing()) {
            causes.add(RouteCause.TRUST_BOUNDARY);
        }
        if (inputs.canonicalOrigin()) {
            causes.add(RouteCause.CANONICAL_ORIGIN);
        }
        if (inputs.enforcementRequired()) {
            causes.add(RouteCause.POLICY_ENFORCEMENT);
        }
        if (!directSurface) {
            causes.add(RouteCause.SURFACE_RESHAPE);
        }
        return new Result(RouteMode.CANONICAL_TRANSFORM, causes);
    }

    /**
     * Structural shortcut check: whether passthrough is ever possible given
     * ingress trust. If {@code false}, the route is guaranteed
     * CANONICAL_TRANSFORM.
     */
    public static boolean passthroughEverPossible(boolean relayIngress, boolean cargoBearing) {
        // Mirrors the trustClean term of decide: false means decide cannot return PASSTHROUGH, but
        // true does not make passthrough certain.
        return !relayIngress && !cargoBearing;
    }

}
