/*
 * Supplies a fixed list of compression transforms at the baseline priority, so any provider
 * returning a higher priority, such as the inline one, is ranked ahead of it.
 */
package io.elbetix.llmbridge4j.core.internal.compression;

import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.transform.TransformProvider;
import io.elbetix.llmbridge4j.core.transform.TransformProviderPriority;

import java.util.Collection;
import java.util.List;

/**
 * SDK-internal {@link TransformProvider} supplying the built-in compression transforms.
 */
public final class BuiltInCompressionTransformProvider implements TransformProvider {

    private final List<CompressionTransform> transforms;

    public BuiltInCompressionTransformProvider(List<CompressionTransform> transforms) {
        // List.copyOf takes a snapshot, so later changes to the caller's list do not reach this
        // provider; it throws on a null list or a null element.
        this.transforms = List.copyOf(transforms);
    }

    @Override
    public Collection<CompressionTransform> compressionTransforms() {
        return transforms;
    }

    /** Built-ins are the baseline; inline integrator-supplied providers take precedence. */
    @Override
    public int priority() {
        return TransformProviderPriority.BUILT_IN;
    }
}
