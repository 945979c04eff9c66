package io.elbetix.llmbridge4j.core.transform;

/**
 * The family-specific facet extension carried on {@link TransformDescriptor#facets()}. The transform family a
 * value belongs to is read off its facets via {@link #family()}.
 */
public interface TransformFacets {

    /** The {@link TransformFamily} this extension carries metadata for. */
    TransformFamily family();
}
