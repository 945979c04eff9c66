package io.elbetix.llmbridge4j.core.internal.compression;

import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.transform.TransformProvider;
import io.elbetix.llmbridge4j.core.transform.TransformProviderPriority;

import java.util.Collection;
import java.util.List;

/**
 * SDK-internal {@link TransformProvider} binding integrator-supplied {@link CompressionTransform}
 * instances.
 *
 * <p>Priority {@code 200} outranks the built-in compression provider ({@code 0}).
 */
public final class InlineCompressionTransformProvider implements TransformProvider {

    private final List<CompressionTransform> transforms;

    public InlineCompressionTransformProvider(List<CompressionTransform> transforms) {
        // Immutable copy taken at construction, so later edits to the caller's list are not seen.
        // A null list or a null element throws NullPointerException here, not at lookup.
        this.transforms = List.copyOf(transforms);
    }

    @Override
    public Collection<CompressionTransform> compressionTransforms() {
        return transforms;
    }

    /** Inline beats built-in. */
    @Override
    public int priority() {
        // Any value above BUILT_IN keeps inline transforms ahead. INLINE leaves room for
        // providers ranked in between.
        return TransformProviderPriority.INLINE;
    }
}
