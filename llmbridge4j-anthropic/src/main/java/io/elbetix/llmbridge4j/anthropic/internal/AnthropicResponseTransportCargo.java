/*
 * Puts Anthropic response cargo held in LlmResponse metadata back into native JSON, and records a
 * LossEvent for each value it cannot place. For a whole message document, restoreDocument merges
 * the message_start message fields with the delta-only fields, then reports the rest of the SSE
 * remainder cargo as having no slot. For a stream, restoreStreamStart writes document-root
 * metadata into the start message and returns what it emitted. restoreStreamTerminal must then run
 * with that map and the same reported set, so a key that collided at start is not reported twice
 * and keys not emitted at start are reported as late.
 */
package io.elbetix.llmbridge4j.anthropic.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.util.JsonPointers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Interprets Anthropic's response-document cargo from native {@code message_start.message},
 * {@code message_delta.delta} (with its delta-only message overlay), and the top-level SSE envelope.
 *
 * <p>Fields already present in the target win; a differing cargo value is reported as a collision
 * loss, and cargo with no document slot is reported as dropped rather than fabricated.
 */
public final class AnthropicResponseTransportCargo {

  /**
   * Every SSE remainder key starts with this prefix; isDocumentRootKey excludes such keys, and
   * appendSseCargo looks only at them.
   */
  public static final String SSE_PREFIX = "anthropic:sse_remainder:";
  public static final String START_MESSAGE = SSE_PREFIX + "message_start.message";
  public static final String DELTA = SSE_PREFIX + "message_delta.delta";
  public static final String COLLISION_REASON = "anthropic_response_transport_field_collision";
  public static final String NO_DOCUMENT_SLOT_REASON = "anthropic_sse_cargo_no_document_slot";
  public static final String LATE_MESSAGE_FIELD_REASON = "anthropic_response_message_field_arrived_after_start";
  private static final String PREFIX = "anthropic:";
  /**
   * Message fields that arrive in message_delta rather than message_start. Stream restore holds
   * them back for the terminal delta, and whole-document restore lets them replace the start
   * message's value for the same field.
   */
  private static final Set<String> DELTA_MESSAGE_FIELDS = Set.of("container", "stop_details");

  private record SelectedValue(String sourcePath, JsonNode value) {}

  private AnthropicResponseTransportCargo() {}

  /**
   * Keeps, in the input's order, each entry whose key passes isDocumentRootKey and whose value is
   * non-null; null or empty input gives an empty immutable map.
   */
  public static Map<String, JsonNode> documentRootCargo(@Nullable Map<String, JsonNode> metadata) {
    if (metadata == null || metadata.isEmpty()) {
      return Map.of();
    }
    Map<String, JsonNode> result = new LinkedHashMap<>();
    metadata.forEach((key, value) -> {
      if (isDocumentRootKey(key) && value != null) result.put(key, value);
    });
    return result;
  }

  /**
   * Accepts anthropic: keys other than SSE remainder, cache-creation usage, error_type and
   * stop_sequence keys. For example anthropic:container passes, while any key under the
   * server_tool_use. prefix fails.
   */
  public static boolean isDocumentRootKey(@Nullable String key) {
    return key != null
      && key.startsWith(PREFIX)
      && !key.startsWith(SSE_PREFIX)
      && !key.equals("anthropic:error_type")
      && !key.equals("anthropic:stop_sequence")
      && !key.equals(AnthropicUsageMetadata.CACHE_CREATION_INPUT_TOKENS)
      && !key.equals(AnthropicUsageMetadata.CACHE_CREATION_5M_TOKENS)
      && !key.equals(AnthropicUsageMetadata.CACHE_CREATION_1H_TOKENS)
      && !key.startsWith(AnthropicUsageMetadata.SERVER_TOOL_USE_PREFIX);
  }

  public static void restoreDocument(LlmResponse response, ObjectNode target, List<LossEvent> losses) {
    var metadata = response.metadata();
    // Keyed by native field name, so a delta-only field put later replaces the same field taken
    // from message_start; when both hold container, the delta value is the one restored.
    Map<String, SelectedValue> selected = new LinkedHashMap<>();
    JsonNode start = metadata == null ? null : metadata.get(START_MESSAGE);
    // A non-object message_start entry adds nothing here and is reported whole by appendSseCargo;
    // an absent one adds nothing at all.
    if (start instanceof ObjectNode startObject) {
      startObject.fields()
        .forEachRemaining(entry ->
          selected.put(entry.getKey(), new SelectedValue(childPath(START_MESSAGE, entry.getKey()), entry.getValue()))
        );
    }
    JsonNode delta = metadata == null ? null : metadata.get(DELTA);
    if (delta instanceof ObjectNode deltaObject) {
      for (String field : DELTA_MESSAGE_FIELDS) {
        if (deltaObject.has(field)) {
          selected.put(field, new SelectedValue(childPath(DELTA, field), deltaObject.get(field)));
        }
      }
    }
    selected.forEach((name, observation) ->
      restoreAlternative(observation.sourcePath(), name, observation.value(), target, losses)
    );
    // Runs after the merge, and with slots available, so message_start fields and the delta-only
    // fields are not also reported as dropped.
    appendUnrepresentableSseCargo(response, losses);
  }

  /**
   * Reports all SSE remainder cargo as dropped, for an error envelope that has no message document
   * slots.
   */
  public static void appendErrorEnvelopeSseCargo(LlmResponse response, List<LossEvent> losses) {
    // false makes even the message_start message and the delta-only fields count as having no
    // slot.
    appendSseCargo(response, losses, false);
  }

  /**
   * Restores document-root cargo into the {@code message_start} message. A differing field already in
   * the message is reported once as a collision; delta-only fields are left for the terminal delta.
   *
   * @return the root cargo written to, or already matching in, the message
   */
  public static Map<String, JsonNode> restoreStreamStart(
    LlmResponse response,
    ObjectNode message,
    Set<String> reported,
    List<LossEvent> losses
  ) {
    Map<String, JsonNode> emitted = new LinkedHashMap<>();
    documentRootCargo(response.metadata())
      .forEach((sourceKey, value) -> {
        // Strips anthropic:, which every key from documentRootCargo starts with;
        // anthropic:container becomes container.
        String field = nativeKey(sourceKey);
        // Delta-only fields are written by restoreStreamTerminal, not here.
        if (DELTA_MESSAGE_FIELDS.contains(field)) {
          return;
        }
        if (message.has(field)) {
          // A matching value counts as emitted, so restoreStreamTerminal will not report it as
          // late.
          if (message.get(field).equals(value)) {
            emitted.put(sourceKey, value.deepCopy());
          } else {
            // addOnce records sourceKey in reported, so the terminal pass adds no late-field loss
            // for the same key.
            addOnce(reported, sourceKey, losses, collision(metadataPath(sourceKey), "/message_start/message", field, value));
          }
        } else {
          // The message and the returned map each get their own copy, so neither shares nodes with
          // the other or with the response metadata.
          message.set(field, value.deepCopy());
          emitted.put(sourceKey, value.deepCopy());
        }
      });
    return emitted;
  }

  /**
   * Restores delta-only root cargo into the {@code message_delta} delta and reports other root cargo
   * that was not emitted at stream start.
   */
  public static void restoreStreamTerminal(
    LlmResponse response,
    ObjectNode delta,
    Map<String, JsonNode> emittedAtStart,
    Set<String> reported,
    List<LossEvent> losses
  ) {
    var roots = documentRootCargo(response.metadata());
    roots.forEach((sourceKey, value) -> {
      String field = nativeKey(sourceKey);
      if (DELTA_MESSAGE_FIELDS.contains(field)) {
        if (delta.has(field)) {
          if (!delta.get(field).equals(value)) {
            addOnce(reported, sourceKey, losses, collision(metadataPath(sourceKey), "/message_delta/delta", field, value));
          }
        } else {
          delta.set(field, value.deepCopy());
        }
      } else if (!value.equals(emittedAtStart.get(sourceKey))) {
        addOnce(
          reported,
          sourceKey,
          losses,
          LossEvent.dropped(
            "anthropic",
            metadataPath(sourceKey),
            LATE_MESSAGE_FIELD_REASON,
            value.deepCopy(),
            PathDomain.CANONICAL,
            Phase.EGRESS
          )
        );
      }
    });
  }

  /** Reports SSE remainder cargo that has no slot in the restored message document. */
  public static void appendUnrepresentableSseCargo(LlmResponse response, List<LossEvent> losses) {
    appendSseCargo(response, losses, true);
  }

  /**
   * messageSlotsAvailable says whether message_start fields and the delta-only fields have a
   * document slot; only when it is true are they skipped.
   */
  private static void appendSseCargo(LlmResponse response, List<LossEvent> losses, boolean messageSlotsAvailable) {
    if (response.metadata() == null) return;
    response
      .metadata()
      .forEach((key, value) -> {
        if (key != null && key.startsWith(SSE_PREFIX)) {
          if (messageSlotsAvailable && key.equals(START_MESSAGE) && value instanceof ObjectNode) {
            return;
          }
          if (messageSlotsAvailable && key.equals(DELTA) && value instanceof ObjectNode deltaObject) {
            deltaObject.fields().forEachRemaining(entry -> {
              if (!DELTA_MESSAGE_FIELDS.contains(entry.getKey())) {
                addNoDocumentSlot(key, entry.getKey(), entry.getValue(), losses);
              }
            });
          } else if (value instanceof ObjectNode objectValue) {
            // Each member of an object-valued cargo entry is reported separately, under the
            // carrier key's path.
            objectValue.fields().forEachRemaining(entry -> addNoDocumentSlot(key, entry.getKey(), entry.getValue(), losses));
          } else {
            // Scalars, arrays and null values are reported whole under the key's own path; a null
            // value is recorded as null rather than copied.
            losses.add(
              LossEvent.dropped(
                "anthropic",
                metadataPath(key),
                NO_DOCUMENT_SLOT_REASON,
                value == null ? null : value.deepCopy(),
                PathDomain.CANONICAL,
                Phase.EGRESS
              )
            );
          }
        }
      });
  }

  /**
   * Keeps the target's existing value. An equal value needs nothing, a differing one is reported
   * as a collision at /field, and a missing field gets a copy of the cargo.
   */
  private static void restoreAlternative(
    String sourcePath,
    String field,
    JsonNode value,
    ObjectNode target,
    List<LossEvent> losses
  ) {
    if (target.has(field)) {
      if (target.get(field).equals(value)) {
        return;
      }
      addCollision(losses, sourcePath, field, value);
    } else {
      target.set(field, value.deepCopy());
    }
  }

  private static void addNoDocumentSlot(String carrier, String child, JsonNode value, List<LossEvent> losses) {
    losses.add(
      LossEvent.dropped(
        "anthropic",
        metadataPath(carrier) + "/" + JsonPointers.escapeSegment(child),
        NO_DOCUMENT_SLOT_REASON,
        value.deepCopy(),
        PathDomain.CANONICAL,
        Phase.EGRESS
      )
    );
  }

  private static void addCollision(List<LossEvent> losses, String sourcePath, String field, JsonNode value) {
    losses.add(collision(sourcePath, "", field, value));
  }

  /**
   * sourcePath names where the value sits in metadata, and the last argument names where it would
   * go in native output; an empty nativeBase gives a path at the target's root.
   */
  private static LossEvent collision(String sourcePath, String nativeBase, String field, JsonNode value) {
    return LossEvent.droppedAt(
      "anthropic",
      sourcePath,
      COLLISION_REASON,
      value.deepCopy(),
      PathDomain.CANONICAL,
      Phase.EGRESS,
      nativeBase + "/" + JsonPointers.escapeSegment(field)
    );
  }

  /**
   * Set.add returns false for a key already present, so each sourceKey yields at most one loss
   * across the start and terminal passes that share the set.
   */
  private static void addOnce(Set<String> reported, String sourceKey, List<LossEvent> losses, LossEvent loss) {
    if (reported.add(sourceKey)) {
      losses.add(loss);
    }
  }

  private static String nativeKey(String metadataKey) {
    return metadataKey.substring(PREFIX.length());
  }

  /**
   * Escaping keeps a ~ or / inside a metadata key from being read as pointer syntax.
   */
  private static String metadataPath(String key) {
    return "/metadata/" + JsonPointers.escapeSegment(key);
  }

  private static String childPath(String key, String child) {
    return metadataPath(key) + "/" + JsonPointers.escapeSegment(child);
  }
}
