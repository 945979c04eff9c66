package io.elbetix.llmbridge4j.core.redaction;

/**
 * Kind of text a redaction detector is looking at. {@link TextRegionWalker} labels every region
 * of a request or response with one of the canonical surfaces; provider-snapshot scrubs use
 * {@link #SNAPSHOT}. Detectors can gate on it in {@link RedactionTransform#appliesTo}.
 */
public enum RedactionSurface {
    /** Top-level {@code instructions} of a request, or the instructions echoed on a response. */
    INSTRUCTIONS,
    /** Text, output text or refusal part of a message item. */
    MESSAGE,
    /** The JSON argument text of a function call item, as the model wrote it. */
    TOOL_CALL_ARGUMENTS,
    /** The output of a function call output item: the plain string, or one of its text parts. */
    TOOL_OUTPUT,
    /** Summary or raw reasoning text of a reasoning item. Encrypted content is never surfaced. */
    REASONING,
    /** A string value or object key inside a provider snapshot (native request, response or opaque). */
    SNAPSHOT
}
