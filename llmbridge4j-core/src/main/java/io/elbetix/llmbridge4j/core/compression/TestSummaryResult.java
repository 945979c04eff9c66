/*
 * Counts, failure details and an optional duration read by TestSummaryRenderer; failures are
 * copied into an unmodifiable list.
 */
package io.elbetix.llmbridge4j.core.compression;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record TestSummaryResult(
        int total,
        int passed,
        int failed,
        int skipped,
        List<TestFailure> failures,
        /** Duration string, null if unknown */
        @Nullable String duration) {

    public TestSummaryResult {
        failures = List.copyOf(failures);
    }
}
