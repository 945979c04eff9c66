package io.elbetix.llmbridge4j.core.fidelity;

import io.elbetix.llmbridge4j.core.policy.action.PolicyAction;

import java.util.Objects;

/**
 * Event carrying a single {@link PolicyAction} applied to the canonical
 * request or response.
 */
public record MutationEvent(PolicyAction action) {

    /**
     * A mutation event always carries an action; null fails at construction.
     */
    public MutationEvent {
        Objects.requireNonNull(action, "action");
    }
}
