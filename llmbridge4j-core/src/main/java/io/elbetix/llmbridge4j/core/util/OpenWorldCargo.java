package io.elbetix.llmbridge4j.core.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Helpers for carrying open-world (unknown) fields of a provider document through the bridge.
 *
 * <ul>
 *   <li>{@link #captureRemainder} / {@link #captureRemainderNested} — copy every leftover field of a working
 *       copy into a prefixed metadata map.</li>
 *   <li>{@link #restoreRemainder} — write the entries under a prefix back onto a target document, recording a
 *       {@link LossEvent} for each key that collides with an existing native field.</li>
 *   <li>{@link #dropRemainder} — record every leftover field as a dropped {@link LossEvent}.</li>
 * </ul>
 *
 * <p>The {@link #PROVIDER_METADATA_FIELD} field is never captured or dropped by these helpers.
 */
public final class OpenWorldCargo {

    private OpenWorldCargo() {
    }

    /** Field name skipped by the capture and drop helpers. */
    public static final String PROVIDER_METADATA_FIELD = "provider_metadata";

    /**
     * Re-attach every entry of {@code remainingMetadata} whose key begins with {@code prefix} onto
     * {@code target}, stripping that prefix from the key. Values are deep-copied before insertion.
     *
     * <p>When {@code target} already has the stripped key, the native field wins: the entry is not
     * written and a dropped {@link LossEvent} ({@link PathDomain#NATIVE_TARGET}, {@link Phase#EGRESS}) with
     * {@code collisionReason} is appended to {@code losses}.
     *
     * @param remainingMetadata captured entries; {@code null} or empty is a no-op
     * @param prefix             key prefix selecting the entries to restore
     * @param target             the provider body being assembled
     * @param providerId         provider id stamped onto collision events
     * @param collisionReason    reason code stamped onto collision events
     * @param nativePointerBase  base pointer prepended to the escaped key for collision events
     * @param losses             sink for collision {@link LossEvent}s
     */
    public static void restoreRemainder(
            @Nullable Map<String, JsonNode> remainingMetadata,
            String prefix,
            ObjectNode target,
            String providerId,
            String collisionReason,
            String nativePointerBase,
            List<LossEvent> losses) {
        // Null and empty both return at once: nothing is written and no loss is recorded.
        if (remainingMetadata == null || remainingMetadata.isEmpty()) return;
        for (var e : remainingMetadata.entrySet()) {
            String key = e.getKey();
            // An empty prefix selects every entry; entries with other prefixes are left untouched.
            if (key.startsWith(prefix)) {
                // e.g. prefix "x." and key "x.foo" give native key "foo" and pointer
                // nativePointerBase + "/foo".
                String nativeKey = key.substring(prefix.length());
                // Escaping keeps a '/' or '~' inside the key from splitting the pointer.
                String pointer = nativePointerBase + "/" + JsonPointers.escapeSegment(nativeKey);
                // The native field wins on collision.
                if (target.has(nativeKey)) {
                    losses.add(LossEvent.droppedAt(
                            providerId,
                            pointer,
                            collisionReason,
                            e.getValue(),
                            PathDomain.NATIVE_TARGET,
                            Phase.EGRESS,
                            pointer));
                    continue;
                }
                // Deep-copy so the target never shares a node with the carrier map.
                target.set(nativeKey, e.getValue().deepCopy());
            }
        }
    }

    /**
     * Capture every field of {@code workingCopy} except {@link #PROVIDER_METADATA_FIELD} into a map keyed
     * {@code prefix + fieldName}, with deep-copied values. {@code workingCopy} is not modified.
     *
     * @return the captured map in field order, or {@code null} when there is nothing to capture
     */
    public static @Nullable Map<String, JsonNode> captureRemainder(
            ObjectNode workingCopy, String prefix) {
        // Stays null until the first captured field, so an object with no fields, or only
        // provider_metadata, yields null rather than an empty map.
        Map<String, JsonNode> cargo = null;
        var it = workingCopy.fields();
        while (it.hasNext()) {
            var entry = it.next();
            // provider_metadata is never stored as cargo.
            if (PROVIDER_METADATA_FIELD.equals(entry.getKey())) continue;
            if (cargo == null) {
                cargo = new LinkedHashMap<>();
            }
            // e.g. prefix "p." and field "a" give key "p.a"; restoreRemainder with prefix "p."
            // strips it back to "a". The deep copy keeps later edits to either side from leaking.
            cargo.put(prefix + entry.getKey(), entry.getValue().deepCopy());
        }
        return cargo;
    }

    /**
     * Record every field of {@code workingCopy} except {@link #PROVIDER_METADATA_FIELD} as a dropped
     * {@link LossEvent} ({@link PathDomain#NATIVE_SOURCE}, {@link Phase#INGEST}) tagged with {@code reasonCode}.
     */
    public static void dropRemainder(
            ObjectNode workingCopy,
            String providerId,
            String reasonCode,
            String nativePointerBase,
            List<LossEvent> losses) {
        // Only records events; workingCopy itself is left unchanged.
        var it = workingCopy.fields();
        while (it.hasNext()) {
            var entry = it.next();
            if (PROVIDER_METADATA_FIELD.equals(entry.getKey())) continue;
            // The same pointer is passed twice to droppedAt.
            String pointer = nativePointerBase + "/" + JsonPointers.escapeSegment(entry.getKey());
            losses.add(LossEvent.droppedAt(
                    providerId,
                    pointer,
                    reasonCode,
                    entry.getValue(),
                    PathDomain.NATIVE_SOURCE,
                    Phase.INGEST,
                    pointer));
        }
    }

    /**
     * Nested variant of {@link #captureRemainder}: keys are {@code prefix + wrapperFieldName + "/" + fieldName}.
     * {@code workingCopy} is not modified.
     *
     * @return the captured map in field order, or {@code null} when there is nothing to capture
     */
    public static @Nullable Map<String, JsonNode> captureRemainderNested(
            ObjectNode workingCopy,
            String wrapperFieldName,
            String prefix) {
        Map<String, JsonNode> cargo = null;
        var it = workingCopy.fields();
        while (it.hasNext()) {
            var entry = it.next();
            if (PROVIDER_METADATA_FIELD.equals(entry.getKey())) continue;
            if (cargo == null) {
                cargo = new LinkedHashMap<>();
            }
            // e.g. prefix "p.", wrapper "w", field "a" give "p.w/a"; restoring with prefix "p.w/"
            // yields native key "a".
            cargo.put(prefix + wrapperFieldName + "/" + entry.getKey(), entry.getValue().deepCopy());
        }
        return cargo;
    }
}
