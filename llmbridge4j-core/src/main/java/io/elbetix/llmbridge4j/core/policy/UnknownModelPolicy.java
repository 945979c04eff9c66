package io.elbetix.llmbridge4j.core.policy;

/**
 * Policy for requests targeting an unknown model.
 *
 * <ul>
 *   <li>{@link #OPTIMISTIC} — proceed.</li>
 *   <li>{@link #CONSERVATIVE} — fail-closed with {@link UnknownModelException}.</li>
 * </ul>
 */
public enum UnknownModelPolicy {
    OPTIMISTIC,
    /**
     * Fails closed: a request for an unknown model is rejected rather than attempted.
     */
    CONSERVATIVE,
}
