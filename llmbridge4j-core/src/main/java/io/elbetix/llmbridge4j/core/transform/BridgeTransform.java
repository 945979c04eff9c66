package io.elbetix.llmbridge4j.core.transform;

/**
 * Common supertype of the transforms registered on a bridge. Exposes the identity used for selection by id, a
 * fingerprint of the behavior-affecting configuration, and the transform family.
 */
public interface BridgeTransform {

    /** Stable id carried in selection. */
    String id();

    /**
     * Fingerprint of the behavior-affecting configuration inputs, or the empty string when the transform has
     * none.
     */
    default String configFingerprint() {
        // Transforms without behavior-affecting configuration keep this default; any config input
        // that changes output should be reflected in an override.
        return "";
    }

    /** Transform family — compression or redaction. */
    TransformFamily family();
}
