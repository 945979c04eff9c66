/*
 * Root unchecked exception for refusals the bridge raises on purpose; subclasses can expose a
 * stable condition code by overriding code().
 */
package io.elbetix.llmbridge4j.core;

import org.jspecify.annotations.Nullable;

/**
 * Base of the exceptions the bridge raises on purpose (a refused loss, capability, modality,
 * target or policy action). {@link io.elbetix.llmbridge4j.core.telemetry.ErrorKind} labels every
 * subclass {@code bridge}.
 */
public class LlmBridgeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LlmBridgeException(String message) {
        super(message);
    }

    public LlmBridgeException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    /**
     * Stable machine-readable code of the condition, or null when the subclass defines none.
     */
    public @Nullable String code() {
        // Null is the default here, so a subclass that wants a machine-readable code must override
        // this method.
        return null;
    }
}
