/*
 * Bundles a tool call's raw output with its path, call id, tool name and arguments; text() returns
 * rawOutput.asText().
 */
package io.elbetix.llmbridge4j.core.compression;

import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import org.jspecify.annotations.Nullable;

public record ToolOutputContext(
        String orPath,
        @Nullable String callId,
        @Nullable String toolName,
        @Nullable String arguments,
        FunctionCallOutputValue rawOutput) {

    public String text() {
        return rawOutput.asText();
    }
}
