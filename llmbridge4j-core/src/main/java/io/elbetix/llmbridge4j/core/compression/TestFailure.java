package io.elbetix.llmbridge4j.core.compression;

import org.jspecify.annotations.Nullable;

/**
 * One failed test. Suite and name are capped at 200 characters when rendered; message and stack
 * line are not.
 */
public record TestFailure(
        /** Test suite / class name, null if unknown */
        @Nullable String suite,
        /** Test name */
        String name,
        /** Failure message, null if none */
        @Nullable String message,
        /** First line of the stack trace, null if none */
        @Nullable String firstStackLine) {}
