/*
 * Holds one context-management rule as a type string plus an optional compaction threshold, which
 * Jackson reads and writes under the key compact_threshold.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * One {@code context_management} rule of a request, e.g.
 * {@code {"type":"compaction","compact_threshold":200000}}.
 */
public record ContextManagement(
    String type,
    @JsonProperty("compact_threshold") @Nullable Integer compactThreshold
) {

    @JsonProperty("compact_threshold")
    public @Nullable Integer compactThreshold() {
        return compactThreshold;
    }
}
