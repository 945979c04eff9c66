package io.elbetix.llmbridge4j.openai.responses.internal;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Sealed, so consumers can switch exhaustively. The parser turns each SSE frame into exactly one
 * of these four events.
 */
public sealed interface OpenAiResponsesSseEvent {
    /** A frame without an SSE event type, parsed as raw JSON. */
    record Chunk(JsonNode data) implements OpenAiResponsesSseEvent {}

    /** The {@code [DONE]} terminal marker. */
    record Done() implements OpenAiResponsesSseEvent {}

    /** A named stream event ({@code response.output_text.delta}, …) with its parsed data. */
    record Named(String type, JsonNode data) implements OpenAiResponsesSseEvent {}

    /** A frame-local data parse failure with a stable {@code Malformed chunk:} diagnostic. */
    record Error(String message) implements OpenAiResponsesSseEvent {}
}
