package io.elbetix.llmbridge4j.core.deployment;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Per-request description of how a request arrived.
 *
 * @param surface how the request arrived &mdash; {@link IngressSurface#DIRECT}
 *     or {@link IngressSurface#RELAY}.
 * @param model optional caller-supplied model name/deployment; when set it
 *     must be non-blank.
 */
public record IngressContext(IngressSurface surface, @Nullable String model) {

    /**
     * Null model means none was supplied. A blank model is rejected rather than treated as absent.
     */
    public IngressContext {
        Objects.requireNonNull(surface, "surface");
        if (model != null && model.isBlank()) {
            throw new IllegalArgumentException("model must be non-blank when set");
        }
    }

    /** Shortcut for ingress paths with no caller-supplied model. */
    public IngressContext(IngressSurface surface) {
        this(surface, null);
    }

    /** Canonical {@code DIRECT} surface. {@link #model()} is {@code null}.*/
    public static IngressContext direct() {
        return new IngressContext(IngressSurface.DIRECT, null);
    }

    /** Canonical {@code DIRECT} surface with an explicit model. */
    public static IngressContext direct(String model) {
        // Throws on null; use direct() when there is no model.
        return new IngressContext(IngressSurface.DIRECT, Objects.requireNonNull(model, "model"));
    }

    /** Canonical {@code RELAY} surface. {@link #model()} is {@code null}.*/
    public static IngressContext relay() {
        return new IngressContext(IngressSurface.RELAY, null);
    }

    /** Canonical {@code RELAY} surface with caller-supplied model. */
    public static IngressContext relay(String model) {
        // Throws on null; use relay() when there is no model.
        return new IngressContext(IngressSurface.RELAY, Objects.requireNonNull(model, "model"));
    }

    /** True iff this ingress routes via relay. */
    public boolean isRelay() {
        return surface == IngressSurface.RELAY;
    }
}
