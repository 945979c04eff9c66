package io.elbetix.llmbridge4j.core.transform;

import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.redaction.RedactionTransform;

import java.util.Collection;
import java.util.List;

/**
 * Java-native SPI for contributing Java-backed transforms to a {@link TransformRegistry}.
 *
 * <p>A provider may expose multiple transforms.
 */
public interface TransformProvider {

    /**
     * Compression transforms exposed by this provider. Default empty so providers
     * that only supply redaction transforms do not need to override.
     */
    default Collection<CompressionTransform> compressionTransforms() {
        // Returns an immutable empty list, so callers cannot add to the default.
        return List.of();
    }

    /** Redaction transforms exposed by this provider. Default empty. */
    default Collection<RedactionTransform> redactionTransforms() {
        return List.of();
    }

    /**
     * Provider rank. Defaults to {@link TransformProviderPriority#BUILT_IN} (0); the canonical values are:
     * <ul>
     *   <li>{@link TransformProviderPriority#BUILT_IN} (0)</li>
     *   <li>{@link TransformProviderPriority#YAML} (50)</li>
     *   <li>{@link TransformProviderPriority#SERVICE_LOADER} (100)</li>
     *   <li>{@link TransformProviderPriority#INLINE} (200)</li>
     * </ul>
     */
    default int priority() {
        // elevateIfDefault treats exactly this value as unset and lifts it to SERVICE_LOADER (100).
        return TransformProviderPriority.BUILT_IN;
    }

    /**
     * Descriptors exposed alongside the transforms. Default empty.
     */
    default Collection<TransformDescriptor> descriptors() {
        return List.of();
    }
}
