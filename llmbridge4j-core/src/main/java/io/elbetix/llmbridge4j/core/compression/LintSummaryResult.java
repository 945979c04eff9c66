/*
 * Input to LintSummaryRenderer: reported counts, an optional tool name and violation groups, with
 * the groups copied into an unmodifiable list.
 */
package io.elbetix.llmbridge4j.core.compression;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record LintSummaryResult(
        int errorCount,
        int warningCount,
        int fileCount,
        @Nullable String tool,
        List<LintGroup> groups) {

    public LintSummaryResult {
        groups = List.copyOf(groups);
    }
}
