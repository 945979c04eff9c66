package io.elbetix.llmbridge4j.anthropic.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.util.OpenWorldCargo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Helpers that operate on the per-block provider-metadata cargo map for the anthropic interop.
 * Keys are prefixed {@code anthropic:}.
 */
public final class AnthropicBlockMetadata {

    /** Prefix of the keys in the per-block provider-metadata map. */
    public static final String PREFIX = "anthropic:";

    /** Lowercase provider id used for loss diagnostics. */
    private static final String PROVIDER_ID = "anthropic";

    /** Reason code emitted by {@link #restoreRemainder} when a restored key collides with the target. */
    public static final String COLLISION_REASON = "anthropic_block_metadata_field_collision";

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private AnthropicBlockMetadata() {}

    /**
     * Read the per-block cargo map from a {@link ContentPart}. Returns {@code null} when the part
     * carries no metadata slot.
     */
    public static @Nullable Map<String, JsonNode> providerMetadataOf(ContentPart p) {
        // exhaustive switch expression: a new ContentPart variant fails compilation here
        return switch (p) {
            // Each variant exposes its map through its own accessor, so every type has to be
            // listed. The result may be null when a part carries no map.
            case ContentPart.InputText it -> it.providerMetadata();
            case ContentPart.OutputText ot -> ot.providerMetadata();
            case ContentPart.Text t -> t.providerMetadata();
            case ContentPart.SummaryText st -> st.providerMetadata();
            case ContentPart.ReasoningText rt -> rt.providerMetadata();
            case ContentPart.Refusal rf -> rf.providerMetadata();
            case ContentPart.InputImage img -> img.providerMetadata();
            case ContentPart.InputAudio audio -> audio.providerMetadata();
            case ContentPart.InputFile doc -> doc.providerMetadata();
            case ContentPart.InputVideo video -> video.providerMetadata();
            case ContentPart.OutputAudio audio -> audio.providerMetadata();
            case ContentPart.OutputImage image -> image.providerMetadata();
            // Escape hatch — no metadata slot
            case ContentPart.ProviderContentPart ignored -> null;
        };
    }

    /**
     * Collect the {@code anthropic:} remainder of {@code workingCopy}.
     *
     * <p>Delegates to {@link OpenWorldCargo#captureRemainder}.
     */
    public static @Nullable Map<String, JsonNode> sweepRemainder(ObjectNode workingCopy) {
        // The prefix is fixed here so callers cannot sweep another provider's keys.
        return OpenWorldCargo.captureRemainder(workingCopy, PREFIX);
    }

    /**
     * Record losses for the remainder still on {@code workingCopy}.
     *
     * <p>Delegates to {@link OpenWorldCargo#dropRemainder}.
     */
    public static void dropRemainder(
            ObjectNode workingCopy, String reasonCode, String nativePointerBase, List<LossEvent> losses) {
        // Losses are attributed to the lowercase provider id, not the key prefix.
        OpenWorldCargo.dropRemainder(workingCopy, PROVIDER_ID, reasonCode, nativePointerBase, losses);
    }

    /**
     * Restore {@code remainingMeta} onto {@code target}, reporting collisions with
     * {@link #COLLISION_REASON}. Delegates to {@link OpenWorldCargo#restoreRemainder}.
     */
    public static void restoreRemainder(
            @Nullable Map<String, JsonNode> remainingMeta,
            ObjectNode target,
            String nativePointerBase,
            List<LossEvent> losses) {
        // Restored keys keep the same prefix used when sweeping, so a capture followed by a
        // restore round-trips.
        OpenWorldCargo.restoreRemainder(
                remainingMeta, PREFIX, target, PROVIDER_ID, COLLISION_REASON, nativePointerBase, losses);
    }

    /**
     * Re-emit each {@code anthropic:<x>} entry of {@code meta} to {@code block.<x>} when {@code <x>}
     * is among {@code routedKeys}, overwriting any existing value.
     */
    public static void routedApply(
            @Nullable Map<String, JsonNode> meta, ObjectNode block, Set<String> routedKeys) {
        // Null and empty maps are a no-op, leaving the block untouched.
        if (meta == null || meta.isEmpty()) {
            return;
        }
        for (Map.Entry<String, JsonNode> entry : meta.entrySet()) {
            String key = entry.getKey();
            // Keys from other providers are ignored.
            if (!key.startsWith(PREFIX)) {
                continue;
            }
            String nativeKey = key.substring(PREFIX.length());
            // The prefix-stripped key is what gets matched, e.g. "anthropic:cache_control" is
            // compared as "cache_control".
            if (!routedKeys.contains(nativeKey)) {
                continue;
            }
            // An existing field on the block is overwritten without recording a loss.
            block.set(nativeKey, entry.getValue());
        }
    }

    /**
     * Inverse of {@link #routedApply}: collect every non-null {@code /<routed-key>} on {@code block}
     * into a fresh {@link Map} keyed {@code anthropic:<key>}. Returns {@code null} when no routed key
     * is present.
     */
    public static @Nullable Map<String, JsonNode> routedExtract(JsonNode block, Set<String> routedKeys) {
        // The map is created only on the first hit, so null means no routed key was found.
        Map<String, JsonNode> collected = null;
        for (String key : routedKeys) {
            JsonNode value = block.get(key);
            // An explicit JSON null counts as absent and is not extracted.
            if (value == null || value.isNull()) {
                continue;
            }
            if (collected == null) {
                collected = new LinkedHashMap<>();
            }
            // Entries follow routedKeys iteration order, which Set.of does not fix.
            collected.put(PREFIX + key, value);
        }
        return collected;
    }
}
