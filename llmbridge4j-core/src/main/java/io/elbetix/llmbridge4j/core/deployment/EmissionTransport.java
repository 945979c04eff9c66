/*
 * Whether a body is emitted as one document or as a stream.
 */
package io.elbetix.llmbridge4j.core.deployment;

public enum EmissionTransport {
    DOCUMENT,
    STREAM
}
