/*
 * Whether an emission capability covers outgoing requests or returned responses.
 */
package io.elbetix.llmbridge4j.core.deployment;

public enum EmissionDirection {
    REQUEST,
    RESPONSE
}
