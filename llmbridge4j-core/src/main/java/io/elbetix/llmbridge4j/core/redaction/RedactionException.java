package io.elbetix.llmbridge4j.core.redaction;

/**
 * Thrown when {@link RedactionEngine.RedactionPolicy#FAIL_CALL} is in effect and a
 * {@link RedactionTransform detector} fails, aborting the redaction of the artifact.
 */
public final class RedactionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The engine always passes a null cause, so the failing detector's exception is never chained.
     */
    public RedactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
