package io.elbetix.llmbridge4j.openai.chat.internal;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A decoded OpenAI Chat Completions SSE event: a chunk payload, the {@code [DONE]} sentinel, or
 * an inline {@code {"error":...}} envelope.
 */
public sealed interface OpenAiChatSseEvent
        permits OpenAiChatSseEvent.Chunk, OpenAiChatSseEvent.Done, OpenAiChatSseEvent.Error {

    /** A parsed chunk body. */
    record Chunk(JsonNode data) implements OpenAiChatSseEvent {}

    /** The {@code data: [DONE]} terminal sentinel. */
    record Done() implements OpenAiChatSseEvent {}

    /** An inline {@code {"error":{...}}} body or a malformed frame; any field may be {@code null}
     *  except {@code message}. */
    record Error(String type, String code, String message, String param) implements OpenAiChatSseEvent {}
}
