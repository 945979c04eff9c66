/*
 * An IllegalStateException that always reports the fixed code "lifecycle_violation" through
 * code().
 */
package io.elbetix.llmbridge4j.core.envelope;

public final class LifecycleViolationException extends IllegalStateException {

    public static final String CODE = "lifecycle_violation";

    public LifecycleViolationException(String message) {
        super(message);
    }

    public String code() {
        return CODE;
    }
}
