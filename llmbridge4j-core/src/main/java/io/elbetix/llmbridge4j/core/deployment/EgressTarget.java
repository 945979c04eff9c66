/*
 * Immutable description of where an outgoing body is sent: wire format, deployment surface, model,
 * and an optional model-key override. The constructor rejects null and blank values, and
 * resolvedModelId prefers the override.
 */
package io.elbetix.llmbridge4j.core.deployment;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public record EgressTarget(
        String wireFormatId,
        DeploymentSurface surface,
        String model,
        /** When set, overrides {@link #model} in {@link #resolvedModelId()}. */
        @Nullable String modelKeyHint) {

    public EgressTarget {
        Objects.requireNonNull(wireFormatId, "wireFormatId");
        Objects.requireNonNull(surface, "surface");
        Objects.requireNonNull(model, "model");
        if (wireFormatId.isBlank()) throw new IllegalArgumentException("wireFormatId must be non-blank");
        if (model.isBlank()) throw new IllegalArgumentException("model must be non-blank");
        if (modelKeyHint != null && modelKeyHint.isBlank())
            throw new IllegalArgumentException("modelKeyHint, when set, must be non-blank");
    }

    /**
     * With model "m1" and hint "k1" this yields "k1"; with no hint it yields "m1".
     */
    public String resolvedModelId() {
        return modelKeyHint != null ? modelKeyHint : model;
    }

    /**
     * The factories leave modelKeyHint null, so resolvedModelId returns the model.
     */
    public static EgressTarget direct(String wireFormatId, String model) {
        return new EgressTarget(wireFormatId, DeploymentSurface.DIRECT, model, null);
    }

    public static EgressTarget relay(String wireFormatId, String model) {
        return new EgressTarget(wireFormatId, DeploymentSurface.RELAY, model, null);
    }
}
