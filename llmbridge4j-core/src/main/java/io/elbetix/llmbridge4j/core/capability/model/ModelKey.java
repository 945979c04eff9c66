package io.elbetix.llmbridge4j.core.capability.model;

import java.util.Objects;

/**
 * Compound model identity: {@code owner} plus {@code id} (the model
 * identifier). Both must be non-null and non-blank.
 */
public record ModelKey(String owner, String id) {

    /**
     * Nulls are rejected first (NullPointerException), so isBlank never sees null. Whitespace-only
     * values count as blank (IllegalArgumentException).
     */
    public ModelKey {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(id, "id");
        if (owner.isBlank()) {
            throw new IllegalArgumentException("owner must be non-blank");
        }
        if (id.isBlank()) {
            throw new IllegalArgumentException("id must be non-blank");
        }
    }
}
