package io.elbetix.llmbridge4j.core.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.deployment.IngressContext;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.elbetix.llmbridge4j.core.or.v1.model.LogProb;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.MetadataCarrier;
import io.elbetix.llmbridge4j.core.or.v1.model.ProviderItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Cross-provider metadata handling: enumerate foreign {@code provider_metadata} keys
 * as {@code DROPPED} losses, apply remaining metadata entries to a native result,
 * extract metadata from a working copy, and handle reserved-key collisions.
 */
public final class ProviderMetadata {

    /**
     * Shared factory for building the native "metadata" object assembled in applyRemainder.
     */
    private static final JsonNodeFactory NF = JsonNodeFactory.instance;

    private ProviderMetadata() {}

    /**
     * Enumerate every namespaced key in a metadata map that is <em>foreign</em> to the
     * caller — i.e. not prefixed by {@code ownPrefix} and not a reserved adapter key — as a
     * {@code DROPPED} loss at {@code basePointer/{key}}. A {@code null}
     * {@code foreignReasonCode} falls back to the provider-derived
     * {@code <provider>_foreign_metadata_key}.
     */
    public static void enumerateForeignMetadata(
            @Nullable Map<String, JsonNode> metadata,
            String basePointer,
            String ownPrefix,
            String providerId,
            @Nullable String foreignReasonCode,
            List<LossEvent> losses) {
        // Null or empty metadata adds no loss.
        if (metadata == null || metadata.isEmpty()) return;
        // Resolved once per call. A provider id "my-provider" gives
        // "my_provider_foreign_metadata_key".
        String reason = foreignReasonCode == null
                ? reasonPrefix(providerId) + "_foreign_metadata_key"
                : foreignReasonCode;
        // Losses are appended in the map's iteration order. The key itself is stored as the loss
        // value.
        for (Map.Entry<String, JsonNode> entry : metadata.entrySet()) {
            String key = entry.getKey();
            // Foreign = namespaced, not own and not reserved.
            if (key == null
                    || key.startsWith(ownPrefix)
                    || ReservedMetadataKeys.isReserved(key)
                    || !RelayCargo.isNamespacedKey(key)) continue;
            // JSON Pointer escape the segment: a metadata key may contain '/' or '~'.
            String pointer = basePointer + "/" + JsonPointers.escapeSegment(key);
            losses.add(LossEvent.dropped(
                    providerId,
                    pointer,
                    reason,
                    TextNode.valueOf(key),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }
    }

    /**
     * Enumerate foreign keys in the {@code providerMetadata} bags carried on {@code Usage}
     * and on its input and output token details, at {@code /usage/provider_metadata},
     * {@code /usage/input_tokens_details/provider_metadata} and
     * {@code /usage/output_tokens_details/provider_metadata}. A {@code null}
     * {@code foreignReasonCode} falls back to {@code <provider>_foreign_metadata_key}.
     *
     * <p>A candidate whose path equals or lies below an already recorded canonical
     * {@code DROPPED} loss is not added again.
     */
    public static void enumerateForeignUsageMetadata(
            @Nullable Usage usage, String ownPrefix, String providerId,
            @Nullable String foreignReasonCode, List<LossEvent> losses) {
        if (usage == null) return;
        // Collected apart first so each candidate is tested against losses already present. For
        // example, a canonical DROPPED "/usage" recorded earlier suppresses all three bags.
        List<LossEvent> candidates = new ArrayList<>();
        enumerateForeignMetadata(
                usage.providerMetadata(), "/usage/provider_metadata",
                ownPrefix, providerId, foreignReasonCode, candidates);
        // Token details are optional; absent details contribute nothing.
        if (usage.inputTokensDetails() != null) {
            enumerateForeignMetadata(
                    usage.inputTokensDetails().providerMetadata(),
                    "/usage/input_tokens_details/provider_metadata",
                    ownPrefix, providerId, foreignReasonCode, candidates);
        }
        if (usage.outputTokensDetails() != null) {
            enumerateForeignMetadata(
                    usage.outputTokensDetails().providerMetadata(),
                    "/usage/output_tokens_details/provider_metadata",
                    ownPrefix, providerId, foreignReasonCode, candidates);
        }
        // Candidates are added one at a time, so later candidates are also tested against earlier
        // accepted ones.
        for (LossEvent candidate : candidates) {
            // Skip a leaf already covered by a dropped ancestor so it is not counted twice.
            if (!hasCanonicalDroppedAncestor(losses, candidate.orPath())) {
                losses.add(candidate);
            }
        }
    }

    /**
     * Only canonical DROPPED losses that have a path count as covering. Other categories or
     * domains never suppress a candidate.
     */
    private static boolean hasCanonicalDroppedAncestor(List<LossEvent> losses, String pointer) {
        // The trailing "/" keeps "/usage/provider" from covering the sibling
        // "/usage/provider_metadata". An identical path counts as covered.
        return losses.stream().anyMatch(loss -> loss.category() == LossCategory.DROPPED
                && loss.pathDomain() == PathDomain.CANONICAL
                && loss.orPath() != null
                && (pointer.equals(loss.orPath()) || pointer.startsWith(loss.orPath() + "/")));
    }

    /**
     * Apply the remaining metadata entries to {@code nativeResult}: entries with the own
     * {@code prefix} become native top-level fields with the prefix removed (a collision
     * with a present native field drops with {@code <provider>_metadata_field_collision});
     * other entries assemble into the native {@code metadata} object, merging with any
     * pre-set entries, which win (a colliding differing key drops with
     * {@code <provider>_metadata_field_collision}); foreign namespaced entries ride the
     * {@code metadata} bag only when relaying and otherwise drop with
     * {@code <provider>_foreign_metadata_key}; reserved keys are skipped.
     */
    public static void applyRemainder(
            @Nullable Map<String, JsonNode> remainingMetadata,
            String prefix,
            ObjectNode nativeResult,
            String providerId,
            boolean relay,
            List<LossEvent> losses) {
        // With nothing to apply, nativeResult is left untouched, and no empty "metadata" object is
        // added.
        if (remainingMetadata == null || remainingMetadata.isEmpty()) return;
        String reasonPrefix = reasonPrefix(providerId);
        // Built separately so its entries can be merged under pre-set native metadata instead of
        // replacing it.
        ObjectNode bag = NF.objectNode();
        // Pass 1: assemble the metadata bag; own-prefix entries are held for pass 2.
        List<Map.Entry<String, JsonNode>> ownPrefixEntries = new ArrayList<>();
        for (Map.Entry<String, JsonNode> entry : remainingMetadata.entrySet()) {
            String key = entry.getKey();
            JsonNode value = entry.getValue();
            // Reserved keys are tested before the prefix, so a reserved key never becomes a native
            // field, even one starting with the own prefix.
            if (ReservedMetadataKeys.isReserved(key)) continue;
            // The own-prefix test precedes the namespaced test. With prefix "p:", the key "p:user"
            // never rides the bag or drops as foreign.
            if (key.startsWith(prefix)) {
                ownPrefixEntries.add(entry);
                continue;
            }
            if (RelayCargo.isNamespacedKey(key)) {
                // Cargo key (relay): ride the metadata bag under its stored key.
                if (relay) {
                    bag.set(key, value);
                } else {
                    // Non-relay egress: a foreign namespaced key cannot ride the bag and drops.
                    losses.add(LossEvent.dropped(providerId,
                            "/metadata/" + JsonPointers.escapeSegment(key),
                            reasonPrefix + "_foreign_metadata_key",
                            TextNode.valueOf(key), PathDomain.CANONICAL, Phase.EGRESS));
                }
                continue;
            }
            // Keys that are not namespaced always ride the bag.
            bag.set(key, value);
        }
        // An empty bag adds no metadata field.
        if (bag.size() > 0) {
            // Only an object counts as pre-set metadata. Any other existing "metadata" value is
            // overwritten by the bag.
            if (nativeResult.get("metadata") instanceof ObjectNode existing) {
                // Merge with pre-set native entries — pre-set wins; differing collision drops.
                bag.fields().forEachRemaining(e -> {
                    if (!existing.has(e.getKey())) {
                        existing.set(e.getKey(), e.getValue());
                    } else if (!existing.get(e.getKey()).equals(e.getValue())) {
                        losses.add(LossEvent.dropped(providerId,
                                "/metadata/" + JsonPointers.escapeSegment(e.getKey()),
                                reasonPrefix + "_metadata_field_collision",
                                e.getValue(), PathDomain.CANONICAL, Phase.EGRESS));
                    }
                });
            } else {
                nativeResult.set("metadata", bag);
            }
        }
        // Pass 2: own-prefix entries set native top-level fields; a collision with a
        // present native field drops.
        for (Map.Entry<String, JsonNode> entry : ownPrefixEntries) {
            // Pass 2 runs after the bag is placed, so "p:metadata" collides with the metadata
            // object just set. With prefix "p:", "p:user" maps to native field "user".
            String nativeKey = entry.getKey().substring(prefix.length());
            if (nativeResult.has(nativeKey)) {
                // The loss is located at the original prefixed key under /metadata, not at the
                // native field.
                losses.add(LossEvent.dropped(providerId,
                        "/metadata/" + JsonPointers.escapeSegment(entry.getKey()),
                        reasonPrefix + "_metadata_field_collision",
                        entry.getValue(), PathDomain.CANONICAL, Phase.EGRESS));
            } else {
                nativeResult.set(nativeKey, entry.getValue());
            }
        }
    }

    /**
     * Custom-metadata extraction from a parser's working copy with direct ingress:
     * see {@link #extractFromWorkingCopy(ObjectNode, String, String, IngressContext, List)}.
     */
    public static @Nullable Map<String, JsonNode> extractFromWorkingCopy(
            ObjectNode topLevelWc, String prefix, String providerId, List<LossEvent> losses) {
        return extractFromWorkingCopy(topLevelWc, prefix, providerId, IngressContext.direct(), losses);
    }

    /**
     * Remove the native {@code metadata} object from {@code topLevelWc} and collect its
     * entries, then collect every other top-level field except {@code provider_metadata}
     * under {@code <prefix><name>}. A top-level field colliding with a differing nested
     * {@code metadata} entry drops that entry with {@code <provider>_metadata_field_collision}.
     * Relay ingress keeps reserved adapter keys; direct ingress drops them with
     * {@code <provider>_reserved_ingress_metadata_key}. Returns {@code null} when nothing
     * was collected.
     */
    public static @Nullable Map<String, JsonNode> extractFromWorkingCopy(
            ObjectNode topLevelWc, String prefix, String providerId, IngressContext ingress, List<LossEvent> losses) {
        Map<String, JsonNode> collected = new LinkedHashMap<>();
        String reasonPrefix = reasonPrefix(providerId);
        // Removed before the top-level scan so the bag is not itself collected as
        // "<prefix>metadata". A non-object value is removed and not collected.
        JsonNode metaNode = topLevelWc.remove("metadata");
        boolean hasBag = metaNode != null && metaNode.isObject();
        if (hasBag) {
            metaNode.fields().forEachRemaining(m -> {
                // Relay ingress keeps reserved keys so they can be carried on; only direct ingress
                // drops them.
                if (ReservedMetadataKeys.isReserved(m.getKey()) && !ingress.isRelay()) {
                    // Direct ingress: reserved adapter keys drop with their own reason.
                    losses.add(LossEvent.dropped(providerId,
                            "/metadata/" + JsonPointers.escapeSegment(m.getKey()),
                            reasonPrefix + "_reserved_ingress_metadata_key",
                            TextNode.valueOf(m.getKey()),
                            PathDomain.NATIVE_SOURCE, Phase.INGEST));
                } else {
                    collected.put(m.getKey(), m.getValue());
                }
            });
        }
        Iterator<Map.Entry<String, JsonNode>> it = topLevelWc.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            String name = e.getKey();
            // The inline provider bag is a native key, not a projected metadata key.
            if ("provider_metadata".equals(name)) continue;
            // With prefix "p:", a top-level "user" is collected under "p:user".
            String key = prefix + name;
            JsonNode prior = collected.get(key);
            // The top-level value wins. A differing nested entry is recorded as lost and then
            // overwritten; an equal one is overwritten silently.
            if (prior != null && !prior.equals(e.getValue())) {
                losses.add(LossEvent.dropped(providerId,
                        "/metadata/" + JsonPointers.escapeSegment(key),
                        reasonPrefix + "_metadata_field_collision",
                        prior, PathDomain.NATIVE_SOURCE, Phase.INGEST));
            }
            collected.put(key, e.getValue());
        }
        // null, not an empty map, signals that nothing was collected.
        return collected.isEmpty() ? null : collected;
    }

    /**
     * Place a reserved adapter value under {@code <prefix><name>} in the metadata map.
     * An existing entry under that key drops with {@code <provider>_reserved_key_collision},
     * recorded at {@code /name} when the native top-level field is present and at the
     * metadata path otherwise. Returns the map to carry forward.
     */
    public static @Nullable Map<String, JsonNode> putReservedCarrier(
            @Nullable Map<String, JsonNode> metadata, JsonNode nativeRequest,
            String prefix, String name, @Nullable JsonNode value, String providerId,
            List<LossEvent> losses) {
        return putReservedCarrier(metadata, nativeRequest.has(name), prefix, name, value, providerId, losses);
    }

    /**
     * Form of {@link #putReservedCarrier} where the caller states whether the native
     * top-level {@code name} was present.
     */
    public static @Nullable Map<String, JsonNode> putReservedCarrier(
            @Nullable Map<String, JsonNode> metadata, boolean nativeTopLevelPresent,
            String prefix, String name, @Nullable JsonNode value, String providerId,
            List<LossEvent> losses) {
        String key = prefix + name;
        // A null map has no entry to collide with.
        JsonNode colliding = metadata != null ? metadata.get(key) : null;
        if (colliding != null) {
            // With prefix "p:" and name "user", the loss is located at "/user" when the native
            // field is present, otherwise at "/metadata/p:user".
            String orPath = nativeTopLevelPresent ? "/" + name
                    : "/metadata/" + JsonPointers.escapeSegment(key);
            losses.add(LossEvent.dropped(providerId, orPath,
                    reasonPrefix(providerId) + "_reserved_key_collision",
                    colliding, PathDomain.NATIVE_SOURCE, Phase.INGEST));
        }
        // A null value adds nothing. Without a collision the incoming map, possibly null, is
        // returned unchanged.
        if (value == null) {
            // Even an absent value evicts a colliding entry, so the result matches the
            // recorded loss.
            if (metadata != null && colliding != null) {
                // Copied so the caller's map is not modified. An emptied copy becomes null,
                // matching the "nothing collected" convention.
                Map<String, JsonNode> withoutKey = new LinkedHashMap<>(metadata);
                withoutKey.remove(key);
                return withoutKey.isEmpty() ? null : withoutKey;
            }
            return metadata;
        }
        // Always a new map, leaving the incoming one unchanged. The new value replaces any
        // colliding entry.
        Map<String, JsonNode> result = metadata == null ? new LinkedHashMap<>() : new LinkedHashMap<>(metadata);
        result.put(key, value);
        return result;
    }

    /**
     * Enumerate foreign {@code provider_metadata} keys on each item and on its content,
     * summary and output parts, using the provider-derived reason.
     */
    public static void enumerateForeignPartMetadata(
            @Nullable List<Item> items, String base, String ownPrefix, String providerId,
            List<LossEvent> losses) {
        enumerateForeignPartMetadata(items, base, ownPrefix, providerId, null, losses);
    }

    /**
     * Enumerate foreign {@code provider_metadata} keys on each item and on its content,
     * summary and output parts. A hosted tool call item's own metadata is only scanned when
     * {@code base} is {@code /input}.
     */
    public static void enumerateForeignPartMetadata(
            @Nullable List<Item> items, String base, String ownPrefix, String providerId,
            @Nullable String foreignReasonCode, List<LossEvent> losses) {
        if (items == null) return;
        String reasonPrefix = reasonPrefix(providerId);
        // Request-side scans include hosted tool call items; response-side scans skip them.
        boolean inputContext = "/input".equals(base);
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            String itemPath = base + "/" + i;
            // A response-side hosted tool call item skips its own bag, but the switch below still
            // visits every item.
            if (inputContext || !(item instanceof HostedToolCallItem)) {
                foreignKeys(item, ownPrefix, providerId, reasonPrefix, foreignReasonCode, itemPath, losses);
            }
            // The pattern switch has no default, so it must stay exhaustive over Item. A new item
            // type needs its own case.
            switch (item) {
                case MessageItem m -> foreignKeysInParts(
                        m.content(), ownPrefix, providerId, reasonPrefix, foreignReasonCode, itemPath + "/content", losses);
                // Summary and content are scanned under separate paths, with indices restarting at
                // 0 in each.
                case ReasoningItem ri -> {
                    foreignKeysInParts(ri.summary(), ownPrefix, providerId, reasonPrefix,
                            foreignReasonCode, itemPath + "/summary", losses);
                    foreignKeysInParts(ri.content(), ownPrefix, providerId, reasonPrefix,
                            foreignReasonCode, itemPath + "/content", losses);
                }
                case FunctionCallOutputItem fo -> {
                    // Arbitrary-JSON outputs carry no annotated parts; only the typed parts list does.
                    if (fo.outputValue() instanceof FunctionCallOutputValue.Parts p) {
                        foreignKeysInParts(p.parts(), ownPrefix, providerId, reasonPrefix,
                                foreignReasonCode, itemPath + "/output", losses);
                    }
                }
                case FunctionCallItem ignored -> {}
                case ItemReferenceItem ignored -> {}
                case HostedToolCallItem ignored -> {}
                case ProviderItem providerItem -> {}
            }
        }
    }

    private static void foreignKeysInParts(
            @Nullable List<ContentPart> parts, String ownPrefix, String providerId,
            String reasonPrefix, @Nullable String foreignReasonCode, String base,
            List<LossEvent> losses) {
        // A null parts list contributes nothing. Each part's index becomes its path segment.
        if (parts == null) return;
        for (int j = 0; j < parts.size(); j++) {
            foreignKeys(parts.get(j), ownPrefix, providerId, reasonPrefix, foreignReasonCode,
                    base + "/" + j, losses);
        }
    }

    /**
     * Enumerate every foreign namespaced key in the {@code provider_metadata} of the
     * per-token logprob entries (and their top logprobs) carried by each message item's
     * {@code output_text} content parts, as {@code DROPPED} losses.
     */
    public static void enumerateForeignLogprobMetadata(
            @Nullable List<Item> items, String base, String ownPrefix, String providerId,
            List<LossEvent> losses) {
        if (items == null) return;
        for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
            // Only message items are scanned, and only their output_text parts with logprobs.
            if (items.get(itemIndex) instanceof MessageItem message) {
                for (int partIndex = 0; partIndex < message.content().size(); partIndex++) {
                    if (message.content().get(partIndex) instanceof ContentPart.OutputText outputText
                            && outputText.logprobs() != null) {
                        // Passing null selects the provider-derived reason.
                        enumerateForeignLogprobMetadata(
                                outputText.logprobs(),
                                base + "/" + itemIndex + "/content/" + partIndex + "/logprobs",
                                ownPrefix, providerId, null, losses);
                    }
                }
            }
        }
    }

    /**
     * Path-first variant over a logprob list rooted at {@code path}.
     */
    public static void enumerateForeignLogprobMetadata(
            @Nullable List<LogProb> logprobs, String path, String ownPrefix, String providerId,
            @Nullable String foreignReasonCode, List<LossEvent> losses) {
        if (logprobs == null) return;
        String reasonPrefix = reasonPrefix(providerId);
        for (int index = 0; index < logprobs.size(); index++) {
            LogProb logprob = logprobs.get(index);
            // With path ".../logprobs" and index 2, the token bag is at
            // ".../logprobs/2/provider_metadata". Its first top logprob is under
            // ".../logprobs/2/top_logprobs/0".
            String tokenPath = path + "/" + index;
            foreignKeys(logprob, ownPrefix, providerId, reasonPrefix, foreignReasonCode, tokenPath, losses);
            for (int topIndex = 0; topIndex < logprob.topLogprobs().size(); topIndex++) {
                foreignKeys(logprob.topLogprobs().get(topIndex), ownPrefix, providerId, reasonPrefix,
                        foreignReasonCode, tokenPath + "/top_logprobs/" + topIndex, losses);
            }
        }
    }

    private static void foreignKeys(
            Object carrier, String ownPrefix, String providerId, String reasonPrefix,
            @Nullable String foreignReasonCode, String basePointer, List<LossEvent> losses) {
        // Objects that are not a MetadataCarrier add no loss.
        if (carrier instanceof MetadataCarrier mc) {
            enumerateForeignMetadata(
                    mc.providerMetadata(),
                    basePointer + "/provider_metadata",
                    ownPrefix, providerId,
                    foreignReasonCode == null ? reasonPrefix + "_foreign_metadata_key" : foreignReasonCode,
                    losses);
        }
    }

    /**
     * Only '-' is replaced, so "my-provider" yields "my_provider"; other characters pass through.
     */
    private static String reasonPrefix(String providerId) {
        return providerId.replace('-', '_');
    }

}
