package io.elbetix.llmbridge4j.anthropic.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.jspecify.annotations.Nullable;

/**
 * Typed Anthropic Messages SSE event model. Event fields that are not mapped to a record component
 * are carried in native remainder objects so they can survive ingest to egress.
 */
public sealed interface AnthropicSseEvent {
  /**
   * message is null when data is missing or has no message member. remainder is null when there
   * are no unmapped members.
   */
  record MessageStart(JsonNode message, @Nullable ObjectNode remainder) implements AnthropicSseEvent {}

  /**
   * {@code index} is set only for an integral value that fits an int; any other present value is
   * carried in {@code unusableIndex} instead. An absent {@code index} leaves both {@code null}.
   */
  record ContentBlockStart(@Nullable Integer index, @Nullable JsonNode unusableIndex, JsonNode contentBlock,
      @Nullable ObjectNode remainder) implements AnthropicSseEvent {}

  /** See {@link ContentBlockStart} for the {@code index} contract. */
  record ContentBlockDelta(@Nullable Integer index, @Nullable JsonNode unusableIndex, JsonNode delta,
      @Nullable ObjectNode remainder) implements AnthropicSseEvent {}

  /** See {@link ContentBlockStart} for the {@code index} contract. */
  record ContentBlockStop(@Nullable Integer index, @Nullable JsonNode unusableIndex, @Nullable ObjectNode remainder)
      implements AnthropicSseEvent {}

  /**
   * delta and usage are null when data lacks them; the parser does not reject such frames.
   */
  record MessageDelta(JsonNode delta, @Nullable JsonNode usage, @Nullable ObjectNode remainder)
      implements AnthropicSseEvent {}

  record MessageStop(@Nullable ObjectNode remainder) implements AnthropicSseEvent {}

  /**
   * Carries nothing; any ping payload is discarded.
   */
  record Ping() implements AnthropicSseEvent {}

  /**
   * Only the error member is kept; other frame fields have no remainder.
   */
  record Error(@Nullable JsonNode error) implements AnthropicSseEvent {
    /** The error's textual message, or {@code "unknown error"} when it is missing or not text. */
    public String message() {
      // Never returns null.
      JsonNode message = error == null ? null : error.get("message");
      return message != null && message.isTextual() ? message.textValue() : "unknown error";
    }
  }

  /** Fallback for event types without a dedicated record, with their raw payload. */
  record Unknown(String eventType, @Nullable JsonNode payload) implements AnthropicSseEvent {}

  /** Malformed event data (invalid JSON). */
  record Malformed(String message) implements AnthropicSseEvent {}

  /**
   * A frame with no SSE event name whose JSON {@code type} is not a string; the value is reported
   * instead of being dispatched.
   */
  record IngressScalarLoss(String pointer, String reasonCode, JsonNode source)
      implements AnthropicSseEvent {}
}
