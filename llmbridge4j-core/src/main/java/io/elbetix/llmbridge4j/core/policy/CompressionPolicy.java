package io.elbetix.llmbridge4j.core.policy;

/**
 * Distinct from LossPolicy, which governs declared constraint violations.
 */
public enum CompressionPolicy {
    /**
     * Compression losses are recorded; request flow continues.
     */
    PERMISSIVE,

    /**
     * Compression losses are rejected with {@link CompressionPolicyException}.
     */
    STRICT_NO_COMPRESSION
}
