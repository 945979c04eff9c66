/*
 * Holds a detection outcome with its confidence level, optional provider id and alternative
 * matches.
 */
package io.elbetix.llmbridge4j.core.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record DetectionResult(
        Confidence confidence, @Nullable String providerId, List<DetectionResult.Match> alternatives) {

    public DetectionResult {
        // Null becomes an empty list and anything else becomes an unmodifiable copy, so
        // alternatives() never returns null.
        alternatives = alternatives == null ? List.of() : List.copyOf(alternatives);
    }

    public boolean isDetected() {
        return confidence != Confidence.NONE && providerId != null;
    }

    public record Match(String providerId, Confidence confidence) {}
}
