/*
 * Byte and approximate token counts before and after one compression.
 */
package io.elbetix.llmbridge4j.core.compression;

public record CompressionStats(long bytesIn, long bytesOut, int approxTokensIn, int approxTokensOut) {}
