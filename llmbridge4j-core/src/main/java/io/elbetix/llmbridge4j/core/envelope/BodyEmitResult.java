package io.elbetix.llmbridge4j.core.envelope;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.fidelity.ArtifactEmission;
import io.elbetix.llmbridge4j.core.fidelity.CanonicalArtifact;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Result of emitting a request body — the body plus, when translated,
 * the typed {@link CanonicalArtifact}.
 *
 * <p>Two shapes:
 *
 * <ul>
 *   <li>{@link Translated} — the adapter ran the typed encoder and
 *       produced a new body.</li>
 *   <li>{@link Passthrough} — the body is forwarded verbatim.</li>
 * </ul>
 *
 * <p>Both shapes expose the body via {@link #body()}; the typed
 * {@link CanonicalArtifact} stays on the {@link Translated} arm.
 */
public sealed interface BodyEmitResult<T> permits BodyEmitResult.Passthrough, BodyEmitResult.Translated {

    /** Always present — the translated or verbatim body. */
    JsonNode body();

    /** Translated body — the adapter ran its typed encoder. */
    record Translated<T>(ArtifactEmission<T> emission, @Nullable ShapedRequest shaped)
            implements BodyEmitResult<T> {
        /**
         * emission is required; shaped may be null.
         */
        public Translated {
            Objects.requireNonNull(emission, "emission");
        }

        @Override
        public JsonNode body() {
            // Body and artifact both come from the one emission, so they cannot drift apart.
            return emission.body();
        }

        public CanonicalArtifact<T> artifact() {
            return emission.artifact();
        }
    }

    /** Verbatim passthrough — the body is forwarded unchanged. */
    record Passthrough<T>(JsonNode body) implements BodyEmitResult<T> {
        /**
         * Enforces the always-present body() contract. T carries no value here and only lets both
         * arms share BodyEmitResult<T>.
         */
        public Passthrough {
            Objects.requireNonNull(body, "body");
        }
    }
}
