/*
 * Decides whether a wire format or provider adapter can be emitted to a deployment surface, and
 * throws when it cannot. The string-keyed methods check fixed tables of wire-format/surface pairs
 * and of relay wire formats. The adapter-keyed methods search the adapter's declared emission
 * capabilities for a matching direction, transport and surface. Both isSupported routes accept
 * DIRECT unconditionally, and each require method wraps an isSupported call and throws
 * UnsupportedTargetException on false.
 */
package io.elbetix.llmbridge4j.core.deployment;

import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class DeploymentSupport {

    private DeploymentSupport() {}

    /**
     * Record equality and hashing on both fields let Set.contains match a freshly built Pair
     * against the table.
     */
    private record Pair(String wireFormatId, DeploymentSurface surface) {}

    /**
     * Non-relay surfaces allowed per wire format; for example ("gemini", VERTEX_GENERATE_CONTENT)
     * is listed but ("gemini", AZURE_OPENAI_V1) is not, so it fails. Set.of throws at class
     * initialisation on a duplicate entry.
     */
    private static final Set<Pair> SUPPORTED_SURFACE_PAIRS = Set.of(
            new Pair("anthropic", DeploymentSurface.BEDROCK_INVOKE_MODEL),
            new Pair("anthropic", DeploymentSurface.VERTEX_RAW_PREDICT),
            new Pair("anthropic", DeploymentSurface.AZURE_ANTHROPIC),
            new Pair("gemini", DeploymentSurface.VERTEX_GENERATE_CONTENT),
            new Pair("openai-chat", DeploymentSurface.AZURE_OPENAI_CLASSIC),
            new Pair("openai-chat", DeploymentSurface.AZURE_OPENAI_V1),
            new Pair("openai-responses", DeploymentSurface.AZURE_OPENAI_CLASSIC),
            new Pair("openai-responses", DeploymentSurface.AZURE_OPENAI_V1),
            new Pair("openai-chat", DeploymentSurface.OPENAI_COMPATIBLE));

    /**
     * RELAY never appears in the pair table, so string-keyed relay support comes only from this
     * set.
     */
    private static final Set<String> SUPPORTED_RELAY_WIRES = Set.of(
            "openai-chat",
            "openai-responses",
            "anthropic",
            "gemini",
            "bedrock-converse");

    @Deprecated(since = "0.5.4", forRemoval = false)
    public static boolean isSupported(String wireFormatId, DeploymentSurface surface) {
        Objects.requireNonNull(wireFormatId, "wireFormatId");
        Objects.requireNonNull(surface, "surface");
        // DIRECT passes for any wire format, RELAY only for a listed relay wire, and every other
        // surface only through the pair table; ("bedrock-converse", RELAY) is true while
        // ("bedrock-converse", BEDROCK_INVOKE_MODEL) is false.
        return surface == DeploymentSurface.DIRECT
                || (surface == DeploymentSurface.RELAY && SUPPORTED_RELAY_WIRES.contains(wireFormatId))
                || SUPPORTED_SURFACE_PAIRS.contains(new Pair(wireFormatId, surface));
    }

    /**
     * DIRECT returns true without consulting the adapter; any other surface needs a declared
     * capability.
     */
    public static boolean isSupported(
            ProviderAdapter adapter,
            EmissionDirection direction,
            EmissionTransport transport,
            DeploymentSurface surface) {
        Objects.requireNonNull(adapter, "adapter");
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(transport, "transport");
        Objects.requireNonNull(surface, "surface");
        return surface == DeploymentSurface.DIRECT
                || capability(adapter, direction, transport, surface).isPresent();
    }

    public static Optional<EmissionCapability> capability(
            ProviderAdapter adapter,
            EmissionDirection direction,
            EmissionTransport transport,
            DeploymentSurface surface) {
        Objects.requireNonNull(adapter, "adapter");
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(transport, "transport");
        Objects.requireNonNull(surface, "surface");
        // EmissionCapability refuses to be built for DIRECT, so no declared capability could match
        // it.
        if (surface == DeploymentSurface.DIRECT) return Optional.empty();
        // Returns the first match in the iteration order of emissionCapabilities(); if two entries
        // share the triple and differ only in carriage, that order decides which is returned.
        return adapter.emissionCapabilities().stream()
                .filter(capability -> capability.direction() == direction
                        && capability.transport() == transport
                        && capability.surface() == surface)
                .findFirst();
    }

    @Deprecated(since = "0.5.4", forRemoval = false)
    public static void require(String wireFormatId, DeploymentSurface surface) {
        if (!isSupported(wireFormatId, surface)) {
            throw new UnsupportedTargetException(wireFormatId, surface);
        }
    }

    public static void require(
            ProviderAdapter adapter,
            EmissionDirection direction,
            EmissionTransport transport,
            DeploymentSurface surface) {
        if (!isSupported(adapter, direction, transport, surface)) {
            // The adapter's providerId is reported in the wire-format position of the exception.
            throw new UnsupportedTargetException(adapter.providerId(), surface);
        }
    }

    public static void require(
            ProviderAdapter adapter,
            EmissionDirection direction,
            EmissionTransport transport,
            EgressTarget target) {
        Objects.requireNonNull(adapter, "adapter");
        Objects.requireNonNull(target, "target");
        // A mismatched adapter and target fail as an argument error before the surface is even
        // checked, keeping that case distinct from an unsupported surface.
        if (!adapter.providerId().equals(target.wireFormatId())) {
            throw new IllegalArgumentException("adapter providerId '" + adapter.providerId()
                    + "' does not match target.wireFormatId() '" + target.wireFormatId() + "'");
        }
        require(adapter, direction, transport, target.surface());
    }

    /**
     * Any non-DIRECT surface, including RELAY, is rejected whatever the wire format.
     */
    public static void requireDirectTarget(EgressTarget target) {
        Objects.requireNonNull(target, "target");
        if (target.surface() != DeploymentSurface.DIRECT) {
            throw new UnsupportedTargetException(target.wireFormatId(), target.surface());
        }
    }
}
