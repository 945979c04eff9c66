/*
 * Pairs a detection with an optional validation; ready only when both succeed.
 */
package io.elbetix.llmbridge4j.core.model;

import org.jspecify.annotations.Nullable;

public record DetectionValidation(DetectionResult detection, @Nullable ValidationResult validation) {

    public boolean isReadyToTranslate() {
        return detection.isDetected() && validation != null && validation.isValid();
    }
}
