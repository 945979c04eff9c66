package io.elbetix.llmbridge4j.core.internal.telemetry;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;
import io.elbetix.llmbridge4j.core.telemetry.BridgeSpan;
import io.elbetix.llmbridge4j.core.telemetry.BridgeTelemetry;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Computes the capability and deployment attributes for a completed shaping pass and
 * emits them onto the given span.
 *
 * <p>All emission is best-effort: a {@link RuntimeException} from any telemetry call is
 * swallowed so a capability-attribute failure never affects the shaping result. When the
 * {@link BridgeTelemetry} is disabled, nothing is emitted.
 *
 * <p>Without an {@link EmissionContext}, the capability is read from the
 * {@link ProviderAdapter} via {@link ProviderAdapter#resolveCapabilities(String)}.
 */
public final class LlmBridgeCapabilityAttributes {

    /** Capability source name, or {@code absent} when no capability was resolved. */
    public static final String SOURCE = "llmbridge.capability.source";
    /** Capability family tag, or {@code unknown} when no capability was resolved. */
    public static final String FAMILY_TAG = "llmbridge.capability.family_tag";
    /** {@code true} when no capability was resolved for the target model. */
    public static final String UNKNOWN_MODEL = "llmbridge.capability.unknown_model";
    /** {@code true} when shaping bent the request (at least one coercion). */
    public static final String COERCED = "llmbridge.capability.coerced";
    /** Distinct constraint references that fired during shaping. */
    public static final String CONSTRAINTS_FIRED = "llmbridge.capability.constraints_fired";
    /** Total coercion (loss) count. */
    public static final String COERCION_COUNT = "llmbridge.capability.coercion_count";
    /** Deployment surface, in lower case. */
    public static final String DEPLOYMENT_SURFACE = "llmbridge.deployment.surface";
    /** Wire-format identifier. */
    public static final String WIRE_FORMAT = "llmbridge.wire_format";

    /**
     * Static helpers only; not instantiable.
     */
    private LlmBridgeCapabilityAttributes() {
    }

    /**
     * Emits the capability and deployment attributes onto {@code span}.
     *
     * @param telemetry the bridge telemetry (disabled = nothing emitted)
     * @param span      the span to emit onto
     * @param adapter   the provider adapter (used to read the resolved capability source)
     * @param request   the canonical request (for the model-id fallback resolution)
     * @param shaped    the shaping result (losses drive {@code constraints_fired}/coerced)
     * @param ctx       the emission context, or {@code null} (→ {@code direct} / adapter id)
     */
    public static void emit(BridgeTelemetry telemetry, BridgeSpan span,
                             ProviderAdapter adapter, LlmRequest request,
                             ShapedRequest shaped, @Nullable EmissionContext ctx) {
        // The enabled check sits outside the try, so a disabled facade makes no other calls at
        // all.
        if (!telemetry.enabled()) {
            return;
        }
        // Best-effort: capability attribute emission must never affect the shaping result.
        try {
            // Attributes are set one at a time, so a RuntimeException part way leaves the earlier
            // ones on the span and skips the rest. Throwables that are not RuntimeException
            // propagate. Without a context, the surface is DIRECT and the wire format is the
            // adapter's providerId.
            DeploymentSurface surface = ctx != null ? ctx.target().surface() : DeploymentSurface.DIRECT;
            String wireFormat = ctx != null ? ctx.target().wireFormatId() : adapter.providerId();
            // Locale.ROOT keeps the lower-casing independent of the default locale.
            telemetry.attr(span, DEPLOYMENT_SURFACE, surface.name().toLowerCase(Locale.ROOT));
            telemetry.attr(span, WIRE_FORMAT, wireFormat);

            // Take the capability from the EmissionContext when one is supplied; otherwise
            // fall back to the adapter keyed on the request's model.
            Optional<ModelCapabilities> caps;
            // When a context is given, its capabilities are used even if null, which reads as
            // absent; the adapter is not consulted.
            if (ctx != null) {
                caps = Optional.ofNullable(ctx.capabilities());
            } else {
                String modelId = request.model();
                // A null or blank model skips the adapter lookup and counts as unresolved.
                caps = modelId == null || modelId.isBlank()
                    ? Optional.empty()
                    : adapter.resolveCapabilities(modelId);
            }
            // All three attributes come from the same Optional. When it is empty, source is
            // "absent", family_tag is "unknown" and unknown_model is true.
            telemetry.attr(span, SOURCE, caps
                .map(c -> c.source().name().toLowerCase(Locale.ROOT))
                .orElse("absent"));
            telemetry.attr(span, FAMILY_TAG, caps.map(ModelCapabilities::familyTag).orElse("unknown"));
            telemetry.attr(span, UNKNOWN_MODEL, caps.isEmpty());

            List<LossEvent> losses = shaped.losses();
            // Constraint refs are kept distinct and in first-seen order. Losses with a null ref
            // still count toward coercion_count and coerced. Refs [a, null, a, b] give [a, b], a
            // count of 4 and coerced true.
            List<String> constraintsFired = losses.stream()
                .map(LossEvent::constraintRef)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
            telemetry.attr(span, COERCED, !losses.isEmpty());
            telemetry.attr(span, CONSTRAINTS_FIRED, constraintsFired);
            telemetry.attr(span, COERCION_COUNT, (long) losses.size());
        } catch (RuntimeException swallowed) {
            // Observability must never affect the shaping result.
        }
    }
}
