package io.elbetix.llmbridge4j.core.fidelity;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface SnapshotRedactor {
    /**
     * Returns its input unchanged and performs no scrubbing.
     */
    SnapshotRedactor NOOP = snapshot -> snapshot;

    /** Returns a scrubbed snapshot or null; redactors must fail closed on malformed data. */
    @Nullable ProviderSnapshot redact(ProviderSnapshot snapshot);
}
