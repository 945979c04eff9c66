package io.elbetix.llmbridge4j.core.envelope;

/**
 * Byte accounting summary: element count, total bytes, time to first byte
 * and duration.
 */
public record ByteAccountingSummary(
        long elementCount,
        long totalBytes,
        long ttfbNanos,
        long durationNanos
) {
}
