/*
 * Levels of sampling-parameter support a model capability record declares.
 */
package io.elbetix.llmbridge4j.core.capability;

public enum SamplingSupport {
    STANDARD,
    CONDITIONAL_ON_EFFORT,
    NONE,
}
