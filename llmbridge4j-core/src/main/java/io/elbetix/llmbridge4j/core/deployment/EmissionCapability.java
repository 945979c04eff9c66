/*
 * One declared way an adapter can emit a body: a direction, a transport, a non-DIRECT surface and,
 * only for RELAY, the carriage granularities it supports. DeploymentSupport.capability matches on
 * the first three fields only.
 */
package io.elbetix.llmbridge4j.core.deployment;

import java.util.Objects;
import java.util.Set;

public record EmissionCapability(
        EmissionDirection direction,
        EmissionTransport transport,
        DeploymentSurface surface,
        Set<CarriageGranularity> carriage) {

    public EmissionCapability {
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(transport, "transport");
        Objects.requireNonNull(surface, "surface");
        if (surface == DeploymentSurface.DIRECT) {
            throw new IllegalArgumentException("DIRECT support is implicit and must not be declared");
        }
        // A null carriage becomes an empty set; Set.copyOf returns an unmodifiable copy and throws
        // on null elements.
        carriage = carriage == null ? Set.of() : Set.copyOf(carriage);
        // Any surface other than RELAY must declare empty carriage.
        if (surface != DeploymentSurface.RELAY && !carriage.isEmpty()) {
            throw new IllegalArgumentException("carriage granularities are valid only on RELAY");
        }
    }

    /**
     * Passing DIRECT throws from the constructor; passing RELAY gives a relay capability with no
     * carriage.
     */
    public static EmissionCapability requestDocument(DeploymentSurface surface) {
        return new EmissionCapability(
                EmissionDirection.REQUEST, EmissionTransport.DOCUMENT, surface, Set.of());
    }

    /**
     * Set.of throws if the varargs contain a duplicate granularity or a null.
     */
    public static EmissionCapability requestRelay(CarriageGranularity... carriage) {
        return new EmissionCapability(
                EmissionDirection.REQUEST,
                EmissionTransport.DOCUMENT,
                DeploymentSurface.RELAY,
                Set.of(carriage));
    }

    public static EmissionCapability responseRelay(CarriageGranularity... carriage) {
        return new EmissionCapability(
                EmissionDirection.RESPONSE,
                EmissionTransport.DOCUMENT,
                DeploymentSurface.RELAY,
                Set.of(carriage));
    }

    public static EmissionCapability responseStreamRelay(CarriageGranularity... carriage) {
        return new EmissionCapability(
                EmissionDirection.RESPONSE,
                EmissionTransport.STREAM,
                DeploymentSurface.RELAY,
                Set.of(carriage));
    }

    /**
     * A null argument throws instead of returning false.
     */
    public boolean carries(CarriageGranularity granularity) {
        return carriage.contains(Objects.requireNonNull(granularity, "granularity"));
    }
}
