package io.elbetix.llmbridge4j.core.capability.model;

import java.util.Optional;

/**
 * Pluggable model-axis capability source.
 *
 * <p>{@link ModelProfileResolver} walks every registered provider in priority
 * order and returns the first non-empty {@link ModelProfile}.</p>
 *
 * <h2>{@link Origin}</h2>
 *
 * <p>{@link Origin#FIRST_PARTY} vs {@link Origin#THIRD_PARTY} distinguishes
 * first-party providers (which always participate in resolution) from
 * third-party providers (which participate only when the resolver is built
 * with third-party discovery enabled).</p>
 */
public interface ModelProfileProvider {

    /**
     * Origin of a profile provider. When third-party discovery is off, the
     * resolver filters {@link #THIRD_PARTY} providers out of the active set.
     */
    enum Origin {
        /** First-party provider; always participates in resolution. */
        FIRST_PARTY,
        /** Third-party provider; participates only on opt-in. */
        THIRD_PARTY
    }

    /**
     * Resolves {@code lookup} to a {@link ModelProfile}, or empty when this
     * provider has no entry for the lookup.
     */
    Optional<ModelProfile> resolve(ModelLookup lookup);

    /**
     * Disambiguation priority — when two providers match a lookup,
     * {@link ModelProfileResolver} keeps the profile with the highest priority
     * value. Default {@code 0}.
     */
    default int priority() {
        // Providers that keep this default tie with each other. The resolver's stable sort then
        // keeps them in their input or ServiceLoader order.
        return 0;
    }

    /**
     * Origin tag for this provider. Defaults to {@link Origin#THIRD_PARTY}.
     */
    default Origin origin() {
        // A provider must override this to stay active when third-party discovery is off.
        return Origin.THIRD_PARTY;
    }
}
