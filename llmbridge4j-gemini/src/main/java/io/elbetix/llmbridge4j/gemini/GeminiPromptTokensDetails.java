/*
 * Converts Gemini promptTokensDetails, a list of {modality, tokenCount} objects, between a modeled
 * per-modality token map and an opaque JSON copy kept in provider metadata. classify decides
 * whether a raw value fits the modeled shape, and Classification.updateMetadata then stores or
 * clears the opaque copy to match. emit writes the field on egress, prefers the modeled map, and
 * reports both shadowed opaque values and audio-count mismatches as losses. enumerateEgressLosses
 * runs emit against a throwaway object only to collect those losses.
 */
package io.elbetix.llmbridge4j.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

final class GeminiPromptTokensDetails {

    static final String METADATA_KEY = "gemini:promptTokensDetails";
    static final String SHADOWED_REASON = "gemini_prompt_tokens_details_shadowed_by_modality_tokens";
    static final String CANONICAL_PATH = "/usage/provider_metadata/" + METADATA_KEY;
    static final String AUDIO_MISMATCH_REASON = "gemini_prompt_tokens_details_audio_mismatch";
    static final String AUDIO_CANONICAL_PATH = "/usage/input_tokens_details/audio_tokens";

    private GeminiPromptTokensDetails() {}

    /**
     * Returns absent for null and a modeled, ordered map only for an array of two-field objects
     * with a textual modality and an int-sized tokenCount. Anything else becomes an opaque deep
     * copy. An empty array is opaque, so [] is kept as it is rather than turned into an empty map.
     */
    static Classification classify(@Nullable JsonNode details) {
        if (details == null) {
            return Classification.absent();
        }
        if (
            !details.isArray() ||
            details.isEmpty()
        ) {
            return Classification.opaque(details);
        }
        Map<String, Integer> modalities = new LinkedHashMap<>();
        for (JsonNode entry : details) {
            if (
                !entry.isObject() ||
                entry.size() != 2 ||
                !entry.has("modality") ||
                !entry.has("tokenCount")
            ) {
                return Classification.opaque(details);
            }
            JsonNode modalityNode = entry.get("modality");
            JsonNode countNode = entry.get("tokenCount");
            if (!modalityNode.isTextual() || !JsonNumbers.isRepresentableAsInt(countNode)) {
                return Classification.opaque(details);
            }
            String modality = modalityNode.textValue();
            // Lowercase letters or duplicate modalities keep the value opaque.
            if (modality.chars().anyMatch(c -> c >= 'a' && c <= 'z')) {
                return Classification.opaque(details);
            }
            // For example, TEXT=5 followed by TEXT=3 makes the whole value opaque at the second
            // entry, so no count is lost by merging.
            if (modalities.putIfAbsent(modality, countNode.intValue()) != null) {
                return Classification.opaque(details);
            }
        }
        return Classification.modeled(modalities);
    }

    /**
     * Modeled modalities win. If an opaque copy also exists it is not written, and it is reported
     * as shadowed. The opaque copy is used only when no modality map exists.
     */
    static void emit(
        Usage usage,
        ObjectNode target,
        java.util.function.Consumer<LossEvent> losses
    ) {
        Map<String, Integer> modalities = usage.modalityTokens();
        Map<String, JsonNode> metadata = usage.providerMetadata();
        boolean hasOpaque = metadata != null && metadata.containsKey(METADATA_KEY);
        if (modalities != null) {
            ArrayNode details = target.putArray("promptTokensDetails");
            modalities.forEach((modality, count) ->
                details.addObject().put("modality", modality).put("tokenCount", count)
            );
            if (hasOpaque) {
                losses.accept(
                    LossEvent.dropped(
                        "gemini",
                        CANONICAL_PATH,
                        SHADOWED_REASON,
                        TextNode.valueOf(METADATA_KEY),
                        PathDomain.CANONICAL,
                        Phase.EGRESS
                    )
                );
            }
        } else if (hasOpaque) {
            target.set("promptTokensDetails", metadata.get(METADATA_KEY).deepCopy());
        }
        // The field as actually written is classified again, so a well-shaped opaque passthrough
        // still supplies an AUDIO count for the check below.
        Classification emitted = classify(target.get("promptTokensDetails"));
        Integer emittedAudio = emitted.modalities() == null ? null : emitted.modalities().get("AUDIO");
        // Null and zero are treated alike. Canonical null with no AUDIO entry, or 0 with none,
        // passes. Canonical 120 against AUDIO 100 reports a mismatch.
        if (!absentOrZeroEquivalent(usage.inputAudioTokens(), emittedAudio)) {
            losses.accept(
                LossEvent.dropped(
                    "gemini",
                    AUDIO_CANONICAL_PATH,
                    AUDIO_MISMATCH_REASON,
                    TextNode.valueOf("audio_tokens"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS
                )
            );
        }
    }

    /**
     * The scratch object is thrown away; only the losses emit would report are kept.
     */
    static void enumerateEgressLosses(
        Usage usage,
        java.util.function.Consumer<LossEvent> losses
    ) {
        emit(usage, JsonNodeFactory.instance.objectNode(), losses);
    }

    private static boolean absentOrZeroEquivalent(@Nullable Integer canonical, @Nullable Integer emitted) {
        return (canonical == null ? 0 : canonical) == (emitted == null ? 0 : emitted);
    }

    /**
     * present is false only for absent. Exactly one of modalities and opaque is set when present,
     * and both are copied so later changes to the input do not leak in.
     */
    record Classification(
        boolean present,
        @Nullable Map<String, Integer> modalities,
        @Nullable JsonNode opaque
    ) {
        private static Classification absent() {
            return new Classification(false, null, null);
        }

        private static Classification modeled(Map<String, Integer> modalities) {
            return new Classification(
                true,
                Collections.unmodifiableMap(new LinkedHashMap<>(modalities)),
                null
            );
        }

        private static Classification opaque(JsonNode value) {
            return new Classification(true, null, value.deepCopy());
        }

        /**
         * Absent returns prior unchanged. Otherwise it works on a copy, removing the key for
         * modeled values and storing a fresh copy for opaque ones. It returns null when the map
         * ends up empty, for example when prior held only this key and the value is modeled.
         */
        @Nullable Map<String, JsonNode> updateMetadata(@Nullable Map<String, JsonNode> prior) {
            if (!present) {
                return prior;
            }
            Map<String, JsonNode> updated = prior == null ? new LinkedHashMap<>() : new LinkedHashMap<>(prior);
            if (opaque == null) {
                updated.remove(METADATA_KEY);
            } else {
                updated.put(METADATA_KEY, opaque.deepCopy());
            }
            return updated.isEmpty() ? null : updated;
        }
    }
}
