/*
 * Bundles what an emitter needs per call: the egress target, optional resolved model capabilities
 * and the model route. Target and route are required.
 */
package io.elbetix.llmbridge4j.core.deployment;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;

import java.util.Objects;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * @param capabilities resolved capabilities for the target, or {@code null} when absent—callers use
 *     {@link #capabilitiesOr} to fall back.
 */
public record EmissionContext(
        EgressTarget target, @Nullable ModelCapabilities capabilities, ModelRoute route) {

    public EmissionContext {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(route, "route");
    }

    /**
     * The supplier runs only when capabilities is null, and again on every such call.
     */
    public ModelCapabilities capabilitiesOr(Supplier<ModelCapabilities> fallback) {
        return capabilities != null ? capabilities : fallback.get();
    }

    /**
     * Both factories leave capabilities null and build the route from the same model name as the
     * target.
     */
    public static EmissionContext direct(String wireFormatId, String model) {
        return new EmissionContext(
                EgressTarget.direct(wireFormatId, model), null, ModelRoute.identity(model));
    }

    public static EmissionContext relay(String wireFormatId, String model) {
        return new EmissionContext(
                EgressTarget.relay(wireFormatId, model), null, ModelRoute.identity(model));
    }
}
