package io.elbetix.llmbridge4j.core.compression;

import org.jspecify.annotations.Nullable;

/**
 * One lint finding. When grouped by file, only the trailing line and column of location are shown.
 * A null or empty message is omitted.
 */
public record LintViolation(
        /** location such as `file:line` */
        String location,
        /** rule id */
        String ruleId,
        /** may be null */
        @Nullable String severity,
        String message) {}
