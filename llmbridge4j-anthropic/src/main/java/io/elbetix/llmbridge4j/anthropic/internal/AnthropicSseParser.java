package io.elbetix.llmbridge4j.anthropic.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.sse.SseFrameAssembler;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Parses Anthropic's SSE stream (frame assembly plus JSON data) into typed events. The dispatch set
 * is {@code message_start}, {@code content_block_start/delta/stop}, {@code message_delta},
 * {@code message_stop}, {@code ping}, {@code error}; other event names become
 * {@link AnthropicSseEvent.Unknown}.
 */
public final class AnthropicSseParser {

  private AnthropicSseParser() {}

  /** Anthropic SSE → typed events; invalid JSON in {@code data:} becomes {@link AnthropicSseEvent.Malformed}. */
  public static FlowableTransformer<String, AnthropicSseEvent> parse(ObjectMapper objectMapper) {
    return upstream ->
      Flowable
        .fromPublisher(SseFrameAssembler.frames(true).apply(upstream))
        .concatMapIterable(frame -> {
          JsonNode data = null;
          // Empty data leaves data null, yet a named frame still yields an event whose mapped
          // fields are null.
          if (!frame.data().isEmpty()) {
            try {
              data = objectMapper.readTree(frame.data());
            } catch (Exception e) {
              return List.of(new AnthropicSseEvent.Malformed("Malformed SSE data: " + e.getMessage()));
            }
          }
          // Without an SSE event name, fall back to the JSON type.
          String eventType = frame.eventType();
          // A non-empty SSE event name wins over the JSON type even when they differ.
          if ((eventType == null || eventType.isEmpty()) && data != null && data.has("type")) {
            JsonNode typeNode = data.get("type");
            if (!typeNode.isTextual()) {
              // A non-string JSON type is reported rather than used as an event name.
              return List.of(new AnthropicSseEvent.IngressScalarLoss(
                "/type",
                "anthropic_stream_event_type_unusable_value",
                typeNode
              ));
            }
            eventType = typeNode.textValue();
          }
          // Frames with neither a name nor a textual type are dropped silently.
          if (eventType == null || eventType.isEmpty()) {
            // A frame without any usable event type produces no event.
            return List.of();
          }
          return List.of(toEvent(eventType, data));
        });
  }

  private static AnthropicSseEvent toEvent(String eventType, @Nullable JsonNode data) {
    return switch (eventType) {
      // Each remainder excludes "type" plus the members mapped to record components, so only
      // unmapped members travel as cargo.
      case "message_start" -> new AnthropicSseEvent.MessageStart(
        data == null ? null : data.get("message"),
        remainder(data, "type", "message")
      );
      case "content_block_start" -> new AnthropicSseEvent.ContentBlockStart(
        exactIndex(data),
        unusableIndex(data),
        data == null ? null : data.get("content_block"),
        remainder(data, "type", "index", "content_block")
      );
      case "content_block_delta" -> new AnthropicSseEvent.ContentBlockDelta(
        exactIndex(data),
        unusableIndex(data),
        data == null ? null : data.get("delta"),
        remainder(data, "type", "index", "delta")
      );
      case "content_block_stop" -> new AnthropicSseEvent.ContentBlockStop(
        exactIndex(data),
        unusableIndex(data),
        remainder(data, "type", "index")
      );
      case "message_delta" -> new AnthropicSseEvent.MessageDelta(
        data == null ? null : data.get("delta"),
        data == null ? null : data.get("usage"),
        remainder(data, "type", "delta", "usage")
      );
      case "message_stop" -> new AnthropicSseEvent.MessageStop(remainder(data, "type"));
      case "ping" -> new AnthropicSseEvent.Ping();
      // No remainder is built for error frames.
      case "error" -> new AnthropicSseEvent.Error(data == null ? null : data.get("error"));
      // The whole payload is kept, so nothing is lost for unknown event types.
      default -> new AnthropicSseEvent.Unknown(eventType, data);
    };
  }

  /** A content-block {@code index} is only trusted as an integral int; anything else is {@code null}. */
  @Nullable
  private static Integer exactIndex(@Nullable JsonNode data) {
    // Paired with unusableIndex: a present index yields exactly one non-null result. For example,
    // 3 is exact, while 1.5, "3" and JSON null are unusable.
    JsonNode index = data == null ? null : data.get("index");
    return index != null && index.isIntegralNumber() && index.canConvertToInt()
      ? Integer.valueOf(index.intValue())
      : null;
  }

  /** A present-but-unusable {@code index} (string, non-integral, overflow); absence is not loss. */
  @Nullable
  private static JsonNode unusableIndex(@Nullable JsonNode data) {
    JsonNode index = data == null ? null : data.get("index");
    return index != null && (!index.isIntegralNumber() || !index.canConvertToInt()) ? index : null;
  }

  private static @Nullable ObjectNode remainder(@Nullable JsonNode data, String... mappedMembers) {
    // Non-object data such as an array yields no remainder.
    if (data == null || !data.isObject()) return null;
    Set<String> mapped = Set.of(mappedMembers);
    ObjectNode remainder = null;
    var fields = data.fields();
    while (fields.hasNext()) {
      var field = fields.next();
      if (!mapped.contains(field.getKey())) {
        // Created lazily, so no unmapped members yields null rather than an empty object.
        if (remainder == null) remainder = JsonNodeFactory.instance.objectNode();
        // Nodes are shared with the parsed data, not copied.
        remainder.set(field.getKey(), field.getValue());
      }
    }
    return remainder;
  }
}
