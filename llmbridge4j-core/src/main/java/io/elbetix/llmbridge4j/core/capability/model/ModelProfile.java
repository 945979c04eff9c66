package io.elbetix.llmbridge4j.core.capability.model;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;

import java.util.Objects;

/**
 * Resolved (model key, capabilities) pair handed back by a
 * {@link ModelProfileProvider}.
 */
public record ModelProfile(ModelKey key, ModelCapabilities capabilities) {

    /**
     * Both fields are required. The resolver reads capabilities() on winners and shadows without a
     * null check.
     */
    public ModelProfile {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(capabilities, "capabilities");
    }
}
