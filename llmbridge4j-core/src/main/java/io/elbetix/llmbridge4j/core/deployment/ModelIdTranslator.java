package io.elbetix.llmbridge4j.core.deployment;

import java.util.Map;

/**
 * SPI that turns the host's {@link EgressTarget#model()} into a per-transport
 * {@link ModelRoute}.
 *
 * <p>Default translation is provider-specific — Bedrock-style
 * {@code anthropic.<model>} prefix, GCP {@code publishers/google/models/<model>}
 * paths, and so on. The built-in translator handles the common
 * cases; hosts can supply their own implementation.
 */
public interface ModelIdTranslator {

    /**
     * Implementations should return a route that passes ModelRoute's checks, so a null or blank
     * model fails when the route is built.
     */
    ModelRoute resolve(EgressTarget target);

    /**
     * Identity translator — every route inherits the request model
     * verbatim.
     */
    static ModelIdTranslator identity() {
        // Body id is set too, so the body keeps a model field carrying the request id.
        return target -> ModelRoute.identity(target.model());
    }

    /**
     * Built-in translator for the known deployment surfaces.
     *
     * <ul>
     *   <li>{@link DeploymentSurface#BEDROCK_INVOKE_MODEL} → emits the
     *       Bedrock Anthropic-family id {@code anthropic.<model>}.</li>
     *   <li>{@link DeploymentSurface#VERTEX_RAW_PREDICT} → uses the bare
     *       model id as transport id, with no body model id.</li>
     *   <li>{@link DeploymentSurface#VERTEX_GENERATE_CONTENT} → emits
     *       {@code publishers/google/models/<model>}.</li>
     *   <li>Otherwise → identity.</li>
     * </ul>
     */
    static ModelIdTranslator builtIn() {
        // This switch has no default, so every new DeploymentSurface constant needs its own case
        // here.
        return target -> switch (target.surface()) {
            case BEDROCK_INVOKE_MODEL -> bedrockAnthropic().resolve(target);
            // The body id is null, so the body omits its model field and the URL carries the bare
            // id.
            case VERTEX_RAW_PREDICT ->
                    new ModelRoute(
                            target.model(),
                            target.model(),
                            null,
                            Map.of()
                    );
            // Example: model "gemini-x" gives transport "publishers/google/models/gemini-x", and
            // the body omits the model field.
            case VERTEX_GENERATE_CONTENT ->
                    new ModelRoute(
                            target.model(),
                            "publishers/google/models/" + target.model(),
                            null,
                            Map.of()
                    );
            case DIRECT,
                 RELAY,
                 OPENAI_COMPATIBLE,
                 AZURE_OPENAI_CLASSIC,
                 AZURE_OPENAI_V1,
                 AZURE_ANTHROPIC -> ModelRoute.identity(target.model());
        };
    }

    /**
     * Bedrock-Anthropic translator — derives the
     * {@code anthropic.<model>} form.
     */
    static ModelIdTranslator bedrockAnthropic() {
        return target -> {
            String model = target.model();
            // existing model ids that already carry the
            // "anthropic." vendor prefix pass through unchanged; otherwise
            // the translator prepends the vendor segment.
            String transport = model.startsWith("anthropic.") ? model : "anthropic." + model;
            return new ModelRoute(model, transport, null, Map.of());
        };
    }
}
