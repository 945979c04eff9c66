/*
 * Stateless helpers that move OpenAI Chat fields without a canonical slot into provider metadata
 * maps on ingest and write them back on egress, adding a loss event to the caller's list wherever
 * a field cannot travel. Generic capture, drop and restore work is delegated to OpenWorldCargo.
 * This class adds the namespace prefix, the owner/field split for wrapper objects, and the reason
 * codes. On egress, a caller first runs restore on the outer object, naming the wrapper owners it
 * will handle. It then calls restoreNested once for each such wrapper, so each nested family is
 * either restored or reported as dropped exactly once.
 */
package io.elbetix.llmbridge4j.openai.chat.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.core.util.OpenWorldCargo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Carries the native fields of OpenAI Chat Completions bodies that have no canonical slot through
 * provider metadata, so that a round trip gives them back.
 *
 * <p>Keys are {@code openai-chat:<field>} for a field of the swept object itself and
 * {@code openai-chat:<owner>/<field>} for a field of a wrapper object such as {@code function},
 * {@code image_url} or {@code json_schema}. Ingest sweeps leftovers into these keys or reports them
 * as dropped; egress restores them onto the emitted body, the native field winning on collision.
 */
public final class OpenAiChatCargo {

    /**
     * Keys without this prefix belong to other namespaces and are ignored by every scan here.
     */
    private static final String PREFIX = "openai-chat:";

    /**
     * The provider id recorded on every loss event this class creates.
     */
    private static final String PROVIDER_ID = "openai-chat";

    /**
     * {@link LossEvent#reasonCode()} values: a cargo field that would overwrite a field already on
     * the target, and a field or cargo entry that has no place to go.
     */
    private static final String COLLISION_REASON = "openai_chat_node_metadata_field_collision";

    private static final String UNANCHORED_REASON = "openai_chat_unknown_field_unanchored";

    /**
     * Only static helpers; no instances.
     */
    private OpenAiChatCargo() {}

    /**
     * Merges the non-empty maps in order, later keys winning. Returns {@code null} when every
     * input is {@code null} or empty.
     */
    @SafeVarargs
    public static @Nullable Map<String, JsonNode> merge(@Nullable Map<String, JsonNode>... maps) {
        // Allocated lazily, so null is returned when nothing contributes. The result is always a
        // fresh mutable map, never one of the inputs.
        Map<String, JsonNode> out = null;
        // Example: merging {a:1}, then an empty map, then {a:2, b:3} gives {a:2, b:3}. Key a keeps
        // its first position, because LinkedHashMap.putAll replaces existing values in place.
        for (Map<String, JsonNode> m : maps) {
            if (m == null || m.isEmpty()) {
                continue;
            }
            if (out == null) {
                out = new LinkedHashMap<>();
            }
            out.putAll(m);
        }
        return out;
    }

    public static @Nullable Map<String, JsonNode> providerMetadataOf(ContentPart part) {
        return part.providerMetadata();
    }

    /** True when {@code metadata} holds at least one {@code openai-chat:} entry. */
    public static boolean hasOwnCargo(@Nullable Map<String, JsonNode> metadata) {
        // A null or empty map answers false without scanning.
        if (metadata == null || metadata.isEmpty()) {
            return false;
        }
        for (String key : metadata.keySet()) {
            // Null keys are skipped, because a map may allow them and startsWith would fail on
            // one.
            if (key != null && key.startsWith(PREFIX)) {
                return true;
            }
        }
        return false;
    }

    // --- Ingest ---

    /** Captures the fields left in {@code workingCopy} as {@code openai-chat:<field>} entries. */
    public static @Nullable Map<String, JsonNode> sweepRemainder(ObjectNode workingCopy) {
        return OpenWorldCargo.captureRemainder(workingCopy, PREFIX);
    }

    /**
     * Captures the fields left in the wrapper object {@code workingCopy} as
     * {@code openai-chat:<owner>/<field>} entries; {@link #restoreNested} puts them back.
     */
    public static @Nullable Map<String, JsonNode> sweepNestedRemainder(ObjectNode workingCopy, String owner) {
        return OpenWorldCargo.captureRemainderNested(workingCopy, owner, PREFIX);
    }

    /**
     * Records the fields left in {@code workingCopy} as dropped, at
     * {@code nativePointerBase/<field>}. Used when no canonical owner exists to carry them.
     */
    public static void dropUnanchoredRemainder(
            ObjectNode workingCopy, String nativePointerBase, List<LossEvent> losses) {
        // Fields left here are reported one by one under the unanchored reason, with this class's
        // provider id.
        OpenWorldCargo.dropRemainder(workingCopy, PROVIDER_ID, UNANCHORED_REASON, nativePointerBase, losses);
    }

    /**
     * Records already swept cargo as dropped when the item that would have carried it is not
     * created. Each {@code openai-chat:<field>} entry is reported at {@code nativePointerBase/<field>}.
     */
    public static void dropUnanchoredCargo(
            @Nullable Map<String, JsonNode> cargo, String nativePointerBase, List<LossEvent> losses) {
        if (cargo == null || cargo.isEmpty()) {
            return;
        }
        for (Map.Entry<String, JsonNode> e : cargo.entrySet()) {
            String key = e.getKey();
            // The prefix is stripped for the pointer. For example, the key "openai-chat:logprobs"
            // under the base "/choices/0" is reported at "/choices/0/logprobs". A key without the
            // prefix is used whole.
            String field = key.startsWith(PREFIX) ? key.substring(PREFIX.length()) : key;
            String pointer = nativePointerBase + "/" + JsonPointers.escapeSegment(field);
            // The same native pointer serves as both the loss path and its locator, in the native
            // source domain during ingest.
            losses.add(LossEvent.droppedAt(
                    PROVIDER_ID, pointer, UNANCHORED_REASON, e.getValue(),
                    PathDomain.NATIVE_SOURCE, Phase.INGEST, pointer));
        }
    }

    /**
     * Records a whole native entry (message, block, tool, tool choice, ...) as dropped under
     * {@code reasonCode}, with the entry as it was received as the source value.
     */
    public static void dropWholeEntry(
            JsonNode original, String nativePointer, String reasonCode, List<LossEvent> losses) {
        // The entry is recorded as one loss; its fields are not reported separately.
        losses.add(LossEvent.droppedAt(
                PROVIDER_ID, nativePointer, reasonCode, original,
                PathDomain.NATIVE_SOURCE, Phase.INGEST, nativePointer));
    }

    // --- Egress ---

    /**
     * Restores the {@code openai-chat:<field>} entries onto {@code target}. Entries of a wrapper
     * family {@code openai-chat:<owner>/<field>} are skipped when {@code owner} is one of
     * {@code restoredOwners} (the caller restores them with {@link #restoreNested}); any other
     * family has no anchor on this target and is recorded as dropped at
     * {@code nativePointerBase/<owner>/<field>}. A field already on the target wins, and the entry
     * is recorded as a collision. Entries of other namespaces are left alone.
     */
    public static void restore(
            @Nullable Map<String, JsonNode> metadata,
            ObjectNode target,
            String nativePointerBase,
            List<LossEvent> losses,
            String... restoredOwners) {
        if (metadata == null || metadata.isEmpty()) {
            return;
        }
        // Set.of rejects duplicate or null owner names with an exception, so callers must pass
        // each owner at most once.
        Set<String> owners = Set.of(restoredOwners);
        // Only flat keys go into this map, with their prefix intact; the prefix is stripped when
        // the generic restore runs.
        Map<String, JsonNode> flat = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> e : metadata.entrySet()) {
            String key = e.getKey();
            if (key == null || !key.startsWith(PREFIX)) {
                continue;
            }
            String rel = key.substring(PREFIX.length());
            // The first slash splits the owner from the field, so "openai-chat:json_schema/strict"
            // gives the owner json_schema and the field strict.
            int slash = rel.indexOf('/');
            if (slash < 0) {
                flat.put(key, e.getValue());
                continue;
            }
            String owner = rel.substring(0, slash);
            // This family belongs to a wrapper that the caller restores with restoreNested, so it
            // is neither written here nor reported.
            if (owners.contains(owner)) {
                continue;
            }
            // e.g. "openai-chat:message/name" on a tool call: the call has no message object.
            String pointer = nativePointerBase + "/" + JsonPointers.escapeSegment(owner)
                    + "/" + JsonPointers.escapeSegment(rel.substring(slash + 1));
            losses.add(LossEvent.droppedAt(
                    PROVIDER_ID, pointer, UNANCHORED_REASON, e.getValue(),
                    PathDomain.NATIVE_TARGET, Phase.EGRESS, pointer));
        }
        // Unanchored nested entries were reported above, so those losses always come before any
        // collision losses from this call.
        OpenWorldCargo.restoreRemainder(
                flat, PREFIX, target, PROVIDER_ID, COLLISION_REASON, nativePointerBase, losses);
    }

    /**
     * Restores the {@code openai-chat:<owner>/<field>} entries onto the wrapper object
     * {@code target} as {@code <field>}, recording collisions under {@code nativePointerBase}.
     */
    public static void restoreNested(
            @Nullable Map<String, JsonNode> metadata,
            ObjectNode target,
            String owner,
            String nativePointerBase,
            List<LossEvent> losses) {
        // The prefix includes the owner and a slash, so only that one family matches. With the
        // owner "function", the key "openai-chat:function/name" is written as name.
        OpenWorldCargo.restoreRemainder(
                metadata, PREFIX + owner + "/", target, PROVIDER_ID, COLLISION_REASON,
                nativePointerBase, losses);
    }

    /**
     * Restores every {@code openai-chat:<field>} entry of a message- or root-level bag onto
     * {@code target} as {@code <field>}, recording collisions under {@code nativePointerBase}.
     * Unlike the request root's metadata remainder, the entries of other namespaces are not
     * gathered into a {@code metadata} object: a Chat message and the response root have none, so
     * they are left to the adapter's foreign-key accounting.
     */
    public static void restoreExcludingRemainder(
            @Nullable Map<String, JsonNode> metadata,
            ObjectNode target,
            String nativePointerBase,
            List<LossEvent> losses) {
        OpenWorldCargo.restoreRemainder(
                metadata, PREFIX, target, PROVIDER_ID, COLLISION_REASON, nativePointerBase, losses);
    }

    /**
     * Records the {@code openai-chat:} entries of {@code metadata} as dropped when the emitted body
     * has no object to restore them onto (a plain-string tool choice, a text part folded into the
     * message string). Each is reported at {@code canonicalBase/provider_metadata/<key>}.
     */
    public static void dropUnanchoredOnEmit(
            @Nullable Map<String, JsonNode> metadata, String canonicalBase, List<LossEvent> losses) {
        // Nothing to report for a null or empty bag.
        if (metadata == null || metadata.isEmpty()) {
            return;
        }
        for (Map.Entry<String, JsonNode> e : metadata.entrySet()) {
            String key = e.getKey();
            // Entries of other namespaces are left for other accounting and produce no loss here.
            if (key == null || !key.startsWith(PREFIX)) {
                continue;
            }
            // Unlike the ingest drops, the path is canonical and keeps the full prefixed key under
            // provider_metadata, and no native pointer is given.
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    canonicalBase + "/provider_metadata/" + JsonPointers.escapeSegment(key),
                    UNANCHORED_REASON,
                    e.getValue(),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }
    }
}
