package io.elbetix.llmbridge4j.core.deployment;

import io.elbetix.llmbridge4j.core.LlmBridgeException;

/**
 * Raised when a wire format is not supported on a deployment surface.
 * {@link #code()} yields a stable error code.
 */
public final class UnsupportedTargetException extends LlmBridgeException {

    /**
     * code() always returns this constant, whatever the format or surface.
     */
    public static final String CODE = "unsupported_target";

    private final String wireFormatId;
    private final DeploymentSurface surface;

    public UnsupportedTargetException(String wireFormatId, DeploymentSurface surface) {
        // String concatenation prints a null format or surface as "null" rather than failing.
        super("Wire format " + wireFormatId + " is not supported on deployment surface " + surface);
        this.wireFormatId = wireFormatId;
        this.surface = surface;
    }

    public String wireFormatId() {
        return wireFormatId;
    }

    public DeploymentSurface surface() {
        return surface;
    }

    @Override
    public String code() {
        return CODE;
    }
}
