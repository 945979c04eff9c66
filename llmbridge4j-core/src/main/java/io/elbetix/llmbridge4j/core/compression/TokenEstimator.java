/*
 * Estimates tokens from text; DEFAULT divides length by four, rounding up, so 10 characters give
 * 3.
 */
package io.elbetix.llmbridge4j.core.compression;

public interface TokenEstimator {
    int estimateTokens(String text);

    TokenEstimator DEFAULT = text -> (int) Math.ceil(text.length() / 4.0);
}
