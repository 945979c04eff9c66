package io.elbetix.llmbridge4j.core.transform;

import org.jspecify.annotations.Nullable;

/**
 * Transformation metadata: {@code id} / {@code target} / {@code source} / {@code maxInputBytes} plus a
 * family-specific {@link TransformFacets} extension. The family is read off the facets via {@link #family()}.
 * Descriptors are value types, so {@code equals} / {@code hashCode} / {@code toString} are record-derived.
 *
 * @param id             stable component id
 * @param target         content-kind the component targets
 * @param source         provenance of the descriptor; must not be {@code null}
 * @param maxInputBytes  declared input cap in bytes, or {@code null} for "no cap"; must be positive when set
 * @param facets         family-specific facet extension; must not be {@code null}
 */
public record TransformDescriptor(
        String id,
        String target,
        DescriptorSource source,
        @Nullable Integer maxInputBytes,
        TransformFacets facets) {

    /**
     * Compact constructor: the checks run before the fields are assigned, so no descriptor with
     * null source or facets, or a non-positive cap, can exist.
     */
    public TransformDescriptor {
        if (source == null) throw new IllegalArgumentException("TransformDescriptor: source must not be null");
        if (facets == null) throw new IllegalArgumentException("TransformDescriptor: facets must not be null");
        // id and target are not validated here.
        if (maxInputBytes != null && maxInputBytes <= 0) {
            // Zero is rejected along with negatives; pass null, not 0, to mean no cap.
            throw new IllegalArgumentException(
                    "TransformDescriptor: maxInputBytes must be positive, got " + maxInputBytes);
        }
    }

    /**
     * The family carried by the {@link #facets} extension. Equivalent to {@link TransformFacets#family()}.
     */
    public TransformFamily family() {
        // Never throws for missing facets, since the constructor rejects null facets.
        return facets.family();
    }
}
