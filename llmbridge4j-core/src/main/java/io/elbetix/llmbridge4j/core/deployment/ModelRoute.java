package io.elbetix.llmbridge4j.core.deployment;

import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Per-transport model identifier — the resolved model id and (optional)
 * body-side companion.
 *
 * <p>The wire URL and the wire body may diverge (e.g. on GCP Vertex the
 * URL carries {@code publishers/google/models/<model>} while the body
 * carries the bare model id).
 *
 * <p>{@link ModelIdTranslator} produces a {@code ModelRoute} per
 * {@link EgressTarget} so the URL and body parts can be composed
 * independently.
 *
 * @param requestedModelId model id as the caller asked for it
 * @param transportModelId vendor-resolved id used in the URL path
 * @param bodyModelId      vendor-resolved id used in the body's
 *                         {@code model} field, or {@code null} when
 *                         the body omits the model field
 * @param routingHints     opaque string map for cell-specific knobs
 *                         (region, project, API version)
 */
public record ModelRoute(
    String requestedModelId,
    String transportModelId,
    @Nullable String bodyModelId,
    Map<String, String> routingHints
) {
    /**
     * Default factory — derives every field from the request's model
     * id. Used by {@link ModelIdTranslator#identity()} and any
     * translator that returns "the host's id verbatim".
     */
    public static ModelRoute identity(String model) {
        // All three ids are equal, so a blank or null model is rejected by the constructor.
        return new ModelRoute(model, model, model, Map.of());
    }

    /**
     * Null checks run before isBlank, so a null id fails with a NullPointerException naming the
     * field.
     */
    public ModelRoute {
        Objects.requireNonNull(requestedModelId, "requestedModelId");
        Objects.requireNonNull(transportModelId, "transportModelId");
        if (requestedModelId.isBlank()) {
            throw new IllegalArgumentException("requestedModelId must be non-blank");
        }
        if (transportModelId.isBlank()) {
            throw new IllegalArgumentException("transportModelId must be non-blank");
        }
        // Null means the body omits the field; an empty or whitespace id is rejected, so "omitted"
        // has a single form.
        if (bodyModelId != null && bodyModelId.isBlank()) {
            throw new IllegalArgumentException("bodyModelId, when set, must be non-blank");
        }
        // Null becomes an empty map. Map.copyOf takes an immutable snapshot and throws on null
        // keys or values.
        routingHints = routingHints == null ? Map.of() : Map.copyOf(routingHints);
    }
}
