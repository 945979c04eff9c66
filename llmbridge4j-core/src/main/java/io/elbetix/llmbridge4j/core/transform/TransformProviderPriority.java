package io.elbetix.llmbridge4j.core.transform;

import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.redaction.RedactionTransform;

import java.util.Collection;

/**
 * The canonical {@link TransformProvider#priority()} values a provider may carry, plus the
 * {@link #elevateIfDefault} adapter that lifts default-ranked providers to {@link #SERVICE_LOADER}.
 */
public final class TransformProviderPriority {

    /** Built-in registrations; also the default provider rank. */
    public static final int BUILT_IN = 0;

    /** YAML / config-declared providers. */
    public static final int YAML = 50;

    /** ServiceLoader-discovered providers, lifted to {@link #SERVICE_LOADER} when their
     * {@link TransformProvider#priority()} sits at the {@link #BUILT_IN} default. */
    public static final int SERVICE_LOADER = 100;

    /** Inline transforms. */
    public static final int INLINE = 200;

    /**
     * Holds only constants and a static adapter; never instantiated.
     */
    private TransformProviderPriority() {}

    /**
     * Returns a provider reporting {@link #SERVICE_LOADER} when the given provider's priority
     * sits at the default {@link #BUILT_IN} value.
     * Custom priorities pass through unchanged.
     */
    public static TransformProvider elevateIfDefault(TransformProvider provider) {
        // Only exactly 0 is lifted, so a provider that deliberately returns 0 is treated like one
        // using the default. Any other value, negatives included, passes through.
        if (provider.priority() != BUILT_IN) return provider;
        return new ServiceLoaderElevatedProvider(provider);
    }

    /**
     * Adapter that re-stamps a {@link TransformProvider}'s priority to {@link #SERVICE_LOADER}
     * without losing its compression / redaction / descriptor surfaces.
     */
    public static final class ServiceLoaderElevatedProvider implements TransformProvider {

        private final TransformProvider delegate;

        /**
         * Package-private: outside this package a wrapper can only come from elevateIfDefault.
         */
        ServiceLoaderElevatedProvider(TransformProvider delegate) {
            this.delegate = delegate;
        }

        @Override
        public Collection<CompressionTransform> compressionTransforms() {
            return delegate.compressionTransforms();
        }

        @Override
        public Collection<RedactionTransform> redactionTransforms() {
            return delegate.redactionTransforms();
        }

        @Override
        public Collection<TransformDescriptor> descriptors() {
            return delegate.descriptors();
        }

        @Override
        public int priority() {
            // Fixed value; the delegate's priority is read once in elevateIfDefault and never
            // again, so this always reports 100.
            return SERVICE_LOADER;
        }
    }
}
