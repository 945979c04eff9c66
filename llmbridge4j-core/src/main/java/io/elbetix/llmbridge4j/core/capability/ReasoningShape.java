/*
 * Kinds of reasoning control a model's capability record can declare.
 */
package io.elbetix.llmbridge4j.core.capability;

public enum ReasoningShape {
    NONE,
    O_SERIES,
    EFFORT_ENUM,
    TOKEN_BUDGET,
    ADAPTIVE_THINKING,
}
