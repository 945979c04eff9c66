/*
 * Maps the two terminal hosted-tool outcomes to their wire strings, once through @JsonProperty for
 * Jackson and once through the wire field for lookup by hand.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * Outcome of a hosted tool call. A wire status with no constant here (for example
 * {@code "searching"}) has no canonical form; the adapters keep it as cargo.
 */
public enum HostedToolStatus {
    @JsonProperty("completed")
    COMPLETED("completed"),
    @JsonProperty("failed")
    FAILED("failed");

    private final String wire;

    HostedToolStatus(String wire) {
        this.wire = wire;
    }

    public String wire() {
        return wire;
    }

    /**
     * Matches the exact, case-sensitive Open Responses status string. Both null and an
     * unrecognised value return null rather than throwing.
     */
    public static @Nullable HostedToolStatus fromOrStatusOrNull(@Nullable String wire) {
        if (wire == null) {
            return null;
        }
        // A linear scan over the two constants. "Completed" with a capital letter, or "searching",
        // matches neither and falls through to null.
        for (HostedToolStatus s : values()) {
            if (s.wire.equals(wire)) {
                return s;
            }
        }
        return null;
    }
}
