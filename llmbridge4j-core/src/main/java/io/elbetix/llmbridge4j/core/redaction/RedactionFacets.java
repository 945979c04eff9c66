package io.elbetix.llmbridge4j.core.redaction;

import io.elbetix.llmbridge4j.core.transform.TransformFacets;
import io.elbetix.llmbridge4j.core.transform.TransformFamily;

/**
 * Typed facets of a {@link RedactionTransform}.
 * Carries the {@link RedactionClass} the detector labels.
 */
public record RedactionFacets(RedactionClass redactionClass) implements TransformFacets {

    /**
     * Every redaction transform must declare the class it labels.
     */
    public RedactionFacets {
        if (redactionClass == null) {
            throw new IllegalArgumentException("RedactionFacets: redactionClass must not be null");
        }
    }

    @Override
    public TransformFamily family() {
        // The family is always REDACTION, whatever the class.
        return TransformFamily.REDACTION;
    }
}
