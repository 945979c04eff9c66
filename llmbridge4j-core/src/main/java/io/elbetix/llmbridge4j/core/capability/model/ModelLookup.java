package io.elbetix.llmbridge4j.core.capability.model;

import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Inputs to a {@link ModelProfileResolver} lookup.
 *
 * <p>{@code requestedModelId} is the string the caller asked the pipeline to
 * run; {@code modelKeyHint} is an optional pre-resolved {@link ModelKey};
 * {@code wireFormatId} identifies the wire format; {@code surface} is the
 * deployment surface the model is reached through.</p>
 */
public record ModelLookup(
        String requestedModelId,
        @Nullable ModelKey modelKeyHint,
        String wireFormatId,
        DeploymentSurface surface) {

    /**
     * Only modelKeyHint may be null. A null required field throws NullPointerException, and a
     * blank or whitespace-only id throws IllegalArgumentException.
     */
    public ModelLookup {
        Objects.requireNonNull(requestedModelId, "requestedModelId");
        Objects.requireNonNull(wireFormatId, "wireFormatId");
        Objects.requireNonNull(surface, "surface");
        if (requestedModelId.isBlank()) {
            throw new IllegalArgumentException("requestedModelId must be non-blank");
        }
        if (wireFormatId.isBlank()) {
            throw new IllegalArgumentException("wireFormatId must be non-blank");
        }
    }

    /**
     * Convenience factory for the common direct-dispatch shape — no
     * pre-resolved key, {@link DeploymentSurface#DIRECT}.
     */
    public static ModelLookup direct(String requestedModelId, String wireFormatId) {
        // The hint is null and the surface is DIRECT. The blank checks still apply to both ids.
        return new ModelLookup(requestedModelId, null, wireFormatId, DeploymentSurface.DIRECT);
    }
}
