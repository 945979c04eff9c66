package io.elbetix.llmbridge4j.bedrock.converse.capability;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.capability.SamplingSupport;
import io.elbetix.llmbridge4j.core.capability.Source;

import java.util.List;
import java.util.Set;

/**
 * Single shared permissive Bedrock Converse capability profile, used when no curated
 * profile backs the resolved model.
 *
 * <p>Identity is meaningful: {@link #isPermissive} compares against {@link #INSTANCE}
 * with {@code ==}, so callers can tell the permissive fallback from an explicitly
 * supplied profile.</p>
 */
public final class PermissiveBedrockConverseCapabilities {

    /** Family identifier for the permissive fallback. */
    public static final String FAMILY_TAG = "unknown";

    /**
     * Singleton permissive profile: no reasoning, {@link SamplingSupport#STANDARD} sampling,
     * {@link Source#BUILT_IN} source.
     */
    public static final ModelCapabilities INSTANCE = new ModelCapabilities(
            ReasoningShape.NONE,
            SamplingSupport.STANDARD,
            false,
            List.of(),
            true,
            false,
            List.of(),
            List.of(),
            List.of(),
            FAMILY_TAG,
            Source.BUILT_IN,
            null,
            Set.of());

    private PermissiveBedrockConverseCapabilities() {}

    /**
     * Identity check against {@link #INSTANCE}.
     *
     * @param caps the capability set under inspection
     * @return {@code true} iff {@code caps} is the shared permissive singleton
     */
    public static boolean isPermissive(ModelCapabilities caps) {
        // This is reference equality. A separately constructed ModelCapabilities with identical
        // field values is not reported as permissive.
        return caps == INSTANCE;
    }

    /**
     * Returns the shared permissive singleton.
     *
     * @return the singleton {@link #INSTANCE}
     */
    public static ModelCapabilities create() {
        // Always returns the same object, so isPermissive is true for every result of this method.
        return INSTANCE;
    }
}
