package io.elbetix.llmbridge4j.core.policy.action;

import io.elbetix.llmbridge4j.core.LlmBridgeException;

/**
 * Runtime failure while executing a sanctioned policy action.
 */
public class PolicyActionException extends LlmBridgeException {

    public PolicyActionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause. Unlike the other exceptions here, this class is not
     * final.
     */
    public PolicyActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
