/*
 * Maps three item states to and from their snake_case wire strings: Jackson uses the @JsonProperty
 * names, and fromWireOrNull does a linear lookup for manual parsing.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

public enum ItemStatus {
    @JsonProperty("in_progress")
    IN_PROGRESS("in_progress"),
    @JsonProperty("completed")
    COMPLETED("completed"),
    @JsonProperty("incomplete")
    INCOMPLETE("incomplete");

    private final String wire;

    ItemStatus(String wire) {
        this.wire = wire;
    }

    public String wire() {
        return wire;
    }

    /**
     * Exact, case-sensitive match, so "Completed" or null input yields null instead of throwing.
     */
    public static @Nullable ItemStatus fromWireOrNull(@Nullable String wire) {
        if (wire == null) {
            return null;
        }
        for (ItemStatus s : values()) {
            if (s.wire.equals(wire)) {
                return s;
            }
        }
        return null;
    }
}
