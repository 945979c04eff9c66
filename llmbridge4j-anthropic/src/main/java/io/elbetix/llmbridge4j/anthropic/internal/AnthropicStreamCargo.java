/*
 * Holds the metadata keys under which unmapped members of Anthropic stream events are kept, plus
 * helpers to store, strip and write back that cargo. deltaMetadata packs message_delta remainders
 * into metadata, withoutLifecycleCargo removes the internal keys, and restore merges a saved
 * remainder into native output without overwriting anything.
 */
package io.elbetix.llmbridge4j.anthropic.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Metadata keys and helpers for Anthropic stream-lifecycle cargo. */
public final class AnthropicStreamCargo {

  public static final String ROOT = "root";
  public static final String DELTA = "delta";
  public static final String EVENT = "anthropic:stream_cargo";
  /**
   * The six keys starting with __ are the ones withoutLifecycleCargo removes.
   */
  public static final String START_REMAINDER = "__anthropic_stream_start_remainder";
  public static final String STOP_REMAINDER = "__anthropic_stream_stop_remainder";
  public static final String DELTA_ROOT_REMAINDER = "__anthropic_stream_delta_root_remainder";
  public static final String DELTA_BODY_REMAINDER = "__anthropic_stream_delta_body_remainder";
  public static final String HOSTED_BLOCKS = "__anthropic_stream_hosted_blocks";
  public static final String SOURCE_INDEX = "__anthropic_stream_source_index";
  public static final String COLLISION_REASON = "anthropic_stream_cargo_field_collision";
  public static final String UNMATCHED_REASON = "anthropic_stream_cargo_unmatched";
  private static final String PROVIDER = "anthropic";

  private AnthropicStreamCargo() {}

  @Nullable
  public static Map<String, JsonNode> deltaMetadata(
    @Nullable ObjectNode rootRemainder,
    @Nullable ObjectNode deltaRemainder
  ) {
    // Empty remainders are left out. When neither is kept the result is null rather than an empty
    // map; otherwise it is immutable and holds copies.
    Map<String, JsonNode> metadata = new LinkedHashMap<>();
    if (rootRemainder != null && !rootRemainder.isEmpty()) {
      metadata.put(DELTA_ROOT_REMAINDER, rootRemainder.deepCopy());
    }
    if (deltaRemainder != null && !deltaRemainder.isEmpty()) {
      metadata.put(DELTA_BODY_REMAINDER, deltaRemainder.deepCopy());
    }
    return metadata.isEmpty() ? null : Map.copyOf(metadata);
  }

  /** Returns a copy of the metadata without the stream-lifecycle cargo keys. */
  public static Map<String, JsonNode> withoutLifecycleCargo(@Nullable Map<String, JsonNode> metadata) {
    if (metadata == null || metadata.isEmpty()) return Map.of();
    // Works on a copy that keeps the input's order, so the caller's map is not changed.
    Map<String, JsonNode> copy = new LinkedHashMap<>(metadata);
    copy.remove(START_REMAINDER);
    copy.remove(STOP_REMAINDER);
    copy.remove(DELTA_ROOT_REMAINDER);
    copy.remove(DELTA_BODY_REMAINDER);
    copy.remove(HOSTED_BLOCKS);
    copy.remove(SOURCE_INDEX);
    return copy;
  }

  /** Adds only cargo fields missing from the target; colliding fields are reported as losses. */
  public static void restore(
    @Nullable JsonNode cargo,
    ObjectNode target,
    String nativePointer,
    List<LossEvent> losses
  ) {
    // Null, missing or non-object cargo restores nothing and reports nothing.
    if (!(cargo instanceof ObjectNode object)) return;
    object
      .fields()
      .forEachRemaining(entry -> {
        String key = entry.getKey();
        JsonNode value = entry.getValue();
        // Any existing key counts as a collision, even when the target already holds an equal
        // value; the target's value is kept.
        if (target.has(key)) {
          losses.add(
            LossEvent.dropped(
              PROVIDER,
              nativePointer + "/" + pointerToken(key),
              COLLISION_REASON,
              value,
              PathDomain.NATIVE_TARGET,
              Phase.EGRESS
            )
          );
        } else {
          target.set(key, value.deepCopy());
        }
      });
  }

  /**
   * Replaces ~ before /, since the other order would turn the ~1 made from a slash into ~01; a/b~
   * becomes a~1b~0.
   */
  private static String pointerToken(String value) {
    // RFC 6901 escaping: existing keys can contain literal `~` and `/`.
    return value.replace("~", "~0").replace("/", "~1");
  }
}
