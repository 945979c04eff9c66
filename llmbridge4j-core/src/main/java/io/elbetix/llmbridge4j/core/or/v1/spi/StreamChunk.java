package io.elbetix.llmbridge4j.core.or.v1.spi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * One structured stream chunk on the typed chunk-egress seam
 * ({@link ProviderAdapter#streamChunksFromCanonical(StreamEgressSpec)}).
 *
 * <p>{@code eventName} is the SSE {@code event:} name ({@code null} when the frame has no
 * {@code event:} line); {@code payload} is the frame's JSON and is never null. A chunk whose
 * payload is a text node is a sentinel (e.g. a terminal marker).
 */
public record StreamChunk(@Nullable String eventName, JsonNode payload) {

  /**
   * Only the payload is required. A null eventName means the frame has no event: line.
   */
  public StreamChunk {
    Objects.requireNonNull(payload, "payload");
  }

  /** Factory for a frame with no {@code event:} line. */
  public static StreamChunk of(JsonNode payload) {
    return new StreamChunk(null, payload);
  }

  /** Factory for a frame carrying an {@code event:} name. */
  public static StreamChunk named(String eventName, JsonNode payload) {
    // A named chunk rejects a null name, so only of() and sentinel() produce a null eventName.
    return new StreamChunk(Objects.requireNonNull(eventName, "eventName"), payload);
  }

  /** Factory for a sentinel chunk carrying plain text. */
  public static StreamChunk sentinel(String text) {
    // The payload is a JSON text node. Any textual payload passed to of() or named() is also
    // treated as a sentinel.
    return new StreamChunk(null, TextNode.valueOf(Objects.requireNonNull(text, "text")));
  }

  /** Whether this chunk is a sentinel, i.e. its payload is textual. */
  public boolean isSentinel() {
    // Based only on the payload's node type. The event name plays no part.
    return payload.isTextual();
  }

  /** Returns the sentinel text; throws {@link IllegalStateException} for non-sentinel chunks. */
  public String sentinelText() {
    if (!isSentinel()) {
      // The message names the actual node type, for example OBJECT.
      throw new IllegalStateException(
          "not a sentinel chunk: " + String.valueOf(payload.getNodeType()));
    }
    return payload.textValue();
  }
}
