/*
 * Exception naming the provider and model that were not recognised. Both ids are embedded in the
 * message and exposed through accessors; a null id is stored as given and prints as "null".
 */
package io.elbetix.llmbridge4j.core.policy;

import io.elbetix.llmbridge4j.core.LlmBridgeException;

/**
 * Signals an unknown model under {@link UnknownModelPolicy#CONSERVATIVE}.
 */
public final class UnknownModelException extends LlmBridgeException {

    private final String providerId;
    private final String modelId;

    public UnknownModelException(String providerId, String modelId) {
        super("unknown model: providerId=" + providerId + " modelId=" + modelId
                + " (UnknownModelPolicy.CONSERVATIVE)");
        this.providerId = providerId;
        this.modelId = modelId;
    }

    public String providerId() { return providerId; }
    public String modelId() { return modelId; }
}
