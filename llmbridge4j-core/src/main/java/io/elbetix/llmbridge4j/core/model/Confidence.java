/*
 * Three detection confidence levels; NONE means nothing was detected.
 */
package io.elbetix.llmbridge4j.core.model;

public enum Confidence {
    DEFINITE,
    HIGH,
    NONE
}
