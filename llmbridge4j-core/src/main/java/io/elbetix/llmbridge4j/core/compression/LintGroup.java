/*
 * Violations sharing one key along a GroupDimension; the list is stored as an unmodifiable copy.
 */
package io.elbetix.llmbridge4j.core.compression;

import java.util.List;

public record LintGroup(String groupKey, GroupDimension dimension, List<LintViolation> violations) {
    public LintGroup {
        violations = List.copyOf(violations);
    }
}
