/*
 * Builds the Gemini logprobsResult object for an outgoing response from the canonical logprobs of
 * the first assistant output-text part that has any. Anything that cannot be carried over is
 * reported through the loss consumer. encode chooses that part with firstEmittedLogprobs and
 * writes one chosenCandidates entry and one topCandidates wrapper per logprob. It then cuts the
 * wrapper list to a length taken from captured topology metadata or from the modeled alternatives.
 * Provider metadata cargo at the root, on each logprob and on each wrapper is merged back in;
 * colliding or foreign keys become dropped events instead of overwriting emitted fields. When no
 * logprobs are modeled, a raw fallback from response metadata is used instead.
 */
package io.elbetix.llmbridge4j.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.LogProb;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.TopLogProb;
import io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys;
import io.elbetix.llmbridge4j.gemini.internal.GeminiCargo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

final class GeminiLogprobsCodec {

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;
    /**
     * Response metadata key for extra root fields. They are merged after the modeled fields, so a
     * key that clashes with chosenCandidates or topCandidates is dropped rather than applied.
     */
    static final String META_RESULT_CARGO = "gemini:logprobs_result_cargo";
    /**
     * Per-logprob provider metadata key holding extra fields for that position's topCandidates
     * wrapper. It is taken out of the copied map before the rest of the cargo is restored on the
     * chosen entry.
     */
    static final String META_TOP_WRAPPER_CARGO = "gemini:logprobs_top_candidates_cargo";
    /**
     * Response metadata key whose integer value fixes how many topCandidates wrappers are emitted;
     * capturedTopSize reads it.
     */
    static final String META_TOP_TOPOLOGY = "llmbridge:gemini_logprobs_top_candidates_size";
    static final String RAW_MODELED_COLLISION_REASON = "gemini_logprobs_raw_fallback_overridden";

    private GeminiLogprobsCodec() {}

    /**
     * Returns null only when there are no modeled logprobs, no raw fallback and no root cargo.
     * Otherwise it returns a fresh node, either a copy of the raw fallback or a newly built
     * object. firstEmittedLogprobs runs first, so drop events for extra output-text parts are
     * reported on every path.
     */
    static @Nullable JsonNode encode(LlmResponse response, Consumer<LossEvent> losses) {
        LocatedLogprobs located = firstEmittedLogprobs(response, losses);
        JsonNode raw =
            response.metadata() == null ? null : response.metadata().get("gemini:logprobs_result");
        JsonNode rootCargo =
            response.metadata() == null ? null : response.metadata().get(META_RESULT_CARGO);
        if (located == null) {
            if (raw == null && rootCargo == null) {
                return null;
            }
            // A non-object raw fallback is emitted verbatim; root cargo cannot be merged into it.
            if (raw != null && !raw.isObject()) {
                if (rootCargo != null && !rootCargo.isEmpty()) {
                    losses.accept(
                        LossEvent.dropped(
                            "gemini",
                            "/metadata/" + META_RESULT_CARGO,
                            "gemini_logprobs_result_cargo_blocked_by_scalar_fallback",
                            rootCargo,
                            PathDomain.CANONICAL,
                            Phase.EGRESS
                        )
                    );
                }
                return raw.deepCopy();
            }
            // The raw object is deep-copied so that merging root cargo never changes the response
            // metadata. Cargo keys that the raw object already has are dropped.
            ObjectNode result = raw != null && raw.isObject() ? (ObjectNode) raw.deepCopy() : JNF.objectNode();
            restoreObjectCargo(rootCargo, result, "/candidates/0/logprobsResult", losses);
            return result;
        }
        // Modeled logprobs take precedence, so a raw fallback that is present alongside them is
        // reported as dropped and is never emitted.
        if (raw != null) {
            losses.accept(
                LossEvent.dropped(
                    "gemini",
                    "/metadata/gemini:logprobs_result",
                    RAW_MODELED_COLLISION_REASON,
                    raw,
                    PathDomain.CANONICAL,
                    Phase.EGRESS
                )
            );
        }

        ObjectNode result = JNF.objectNode();
        ArrayNode chosen = result.putArray("chosenCandidates");
        ArrayNode top = JNF.arrayNode();
        List<LogProb> selectedLogprobs = located.logprobs();
        // -1 means no position needs a wrapper. Otherwise it holds index+1 of the last position
        // with alternatives or non-empty wrapper cargo. For example, with 3 logprobs where only
        // index 1 has top logprobs, it ends at 2.
        int modeledTopSize = -1;

        for (int i = 0; i < selectedLogprobs.size(); i++) {
            LogProb lp = selectedLogprobs.get(i);
            String lpPath = located.path() + "/" + i;
            ObjectNode chosenEntry = JNF.objectNode();
            chosenEntry.put("token", lp.token());
            chosenEntry.set("logProbability", DecimalNode.valueOf(lp.logprob()));
            // The map is copied so that removing the wrapper cargo key does not change the
            // canonical LogProb.
            Map<String, JsonNode> lpCargo =
                lp.providerMetadata() == null ? null : new LinkedHashMap<>(lp.providerMetadata());
            JsonNode wrapperCargo = lpCargo == null ? null : lpCargo.remove(META_TOP_WRAPPER_CARGO);
            if (wrapperCargo != null && wrapperCargo.isObject() && !wrapperCargo.isEmpty()) {
                modeledTopSize = i + 1;
            }
            restoreNodeCargo(
                lpCargo,
                chosenEntry,
                "/candidates/0/logprobsResult/chosenCandidates/" + i,
                lpPath,
                losses
            );
            chosen.add(chosenEntry);

            // A wrapper is built for every position, even one without alternatives, so that
            // wrapper i always lines up with chosen entry i when the list is cut later.
            ObjectNode wrapper = JNF.objectNode();
            ArrayNode alternatives = wrapper.putArray("candidates");
            List<TopLogProb> topLogprobs = lp.topLogprobs() == null ? List.of() : lp.topLogprobs();
            if (!topLogprobs.isEmpty()) {
                modeledTopSize = i + 1;
            }
            for (int j = 0; j < topLogprobs.size(); j++) {
                TopLogProb tlp = topLogprobs.get(j);
                ObjectNode alternative = JNF.objectNode();
                alternative.put("token", tlp.token());
                alternative.set("logProbability", DecimalNode.valueOf(tlp.logprob()));
                restoreNodeCargo(
                    tlp.providerMetadata(),
                    alternative,
                    "/candidates/0/logprobsResult/topCandidates/" + i + "/candidates/" + j,
                    lpPath + "/top_logprobs/" + j,
                    losses
                );
                alternatives.add(alternative);
            }
            restoreObjectCargo(wrapperCargo, wrapper, "/candidates/0/logprobsResult/topCandidates/" + i, losses);
            top.add(wrapper);
            // Byte values have no Gemini field, so non-empty bytes on the logprob and on each
            // alternative are reported as dropped.
            if (lp.bytes() != null && !lp.bytes().isEmpty()) {
                losses.accept(
                    LossEvent.dropped(
                        "gemini",
                        lpPath + "/bytes",
                        "gemini_no_logprob_bytes",
                        JNF.pojoNode(lp.bytes()),
                        PathDomain.CANONICAL,
                        Phase.EGRESS
                    )
                );
            }
            for (int j = 0; j < topLogprobs.size(); j++) {
                TopLogProb tlp = topLogprobs.get(j);
                if (tlp.bytes() != null && !tlp.bytes().isEmpty()) {
                    losses.accept(
                        LossEvent.dropped(
                            "gemini",
                            lpPath + "/top_logprobs/" + j + "/bytes",
                            "gemini_no_top_logprob_bytes",
                            JNF.pojoNode(tlp.bytes()),
                            PathDomain.CANONICAL,
                            Phase.EGRESS
                        )
                    );
                }
            }
        }

        int capturedTopSize = capturedTopSize(response, selectedLogprobs.size());
        // The larger of the two sizes wins. For example, topology 0 with modeled 2 emits 2
        // wrappers. With no topology and 3 logprobs, capturedTopSize returns 3, so all 3 are
        // emitted. The topCandidates field is left out only when both sizes are negative.
        int emittedTopSize = Math.max(capturedTopSize, modeledTopSize);
        if (emittedTopSize >= 0) {
            ArrayNode emittedTop = result.putArray("topCandidates");
            // The bound is capped at the number of built wrappers, so a topology of 5 with 3
            // logprobs emits 3.
            for (int i = 0; i < Math.min(emittedTopSize, top.size()); i++) {
                emittedTop.add(top.get(i));
            }
        }
        // Root cargo is merged last so that the modeled chosenCandidates and topCandidates fields
        // win over cargo keys with the same names.
        restoreObjectCargo(rootCargo, result, "/candidates/0/logprobsResult", losses);
        return result;
    }

    /**
     * Walks output items and content parts in order and keeps the first assistant output-text part
     * with non-empty logprobs. Gemini holds a single sequence, so each later part, at a path such
     * as /output/1/content/0/logprobs, is reported as dropped with its count.
     */
    private static @Nullable LocatedLogprobs firstEmittedLogprobs(
        LlmResponse response,
        Consumer<LossEvent> losses
    ) {
        if (response.output() == null) {
            return null;
        }
        LocatedLogprobs selected = null;
        for (int i = 0; i < response.output().size(); i++) {
            Item item = response.output().get(i);
            if (
                !(item instanceof MessageItem m)
                    || m.role() != io.elbetix.llmbridge4j.core.or.v1.model.MessageItem.Role.ASSISTANT
            ) {
                continue;
            }
            for (int j = 0; j < m.content().size(); j++) {
                if (
                    !(m.content().get(j) instanceof ContentPart.OutputText ot) ||
                    ot.logprobs() == null ||
                    ot.logprobs().isEmpty()
                ) {
                    continue;
                }
                String path = "/output/" + i + "/content/" + j + "/logprobs";
                if (selected == null) {
                    selected = new LocatedLogprobs(ot.logprobs(), path);
                } else {
                    losses.accept(
                        LossEvent.dropped(
                            "gemini",
                            path,
                            "gemini_additional_output_text_logprobs_unrepresentable",
                            JNF.textNode(ot.logprobs().size() + " logprob(s)"),
                            PathDomain.CANONICAL,
                            Phase.EGRESS
                        )
                    );
                }
            }
        }
        return selected;
    }

    // Falls back to the modeled size when no integer topology was captured.
    private static int capturedTopSize(LlmResponse response, int modeledSize) {
        JsonNode topology =
            response.metadata() == null ? null : response.metadata().get(GeminiLogprobsCodec.META_TOP_TOPOLOGY);
        // Only a node that canConvertToInt accepts is used; a textual or missing value falls
        // through to modeledSize.
        return topology != null && topology.canConvertToInt() ? topology.intValue() : modeledSize;
    }

    /**
     * Copies each field of object cargo onto target unless target already has that key. A clashing
     * key is reported under the native path instead. Null or non-object cargo is ignored without
     * any event.
     */
    private static void restoreObjectCargo(
        @Nullable JsonNode cargo,
        ObjectNode target,
        String nativePath,
        Consumer<LossEvent> losses
    ) {
        if (cargo == null || !cargo.isObject()) {
            return;
        }
        cargo
            .fields()
            .forEachRemaining(entry -> {
                if (target.has(entry.getKey())) {
                    losses.accept(
                        LossEvent.dropped(
                            "gemini",
                            nativePath + "/" + entry.getKey(),
                            "gemini_block_metadata_field_collision",
                            entry.getValue(),
                            PathDomain.NATIVE_TARGET,
                            Phase.EGRESS
                        )
                    );
                } else {
                    target.set(entry.getKey(), entry.getValue().deepCopy());
                }
            });
    }

    /**
     * First lets GeminiCargo.restoreRemainder apply the cargo, passing on its losses in order.
     * Then each key that is neither gemini:-prefixed nor reserved is reported as foreign; null
     * keys are skipped.
     */
    private static void restoreNodeCargo(
        @Nullable Map<String, JsonNode> cargo,
        ObjectNode target,
        String nativePath,
        String canonicalPath,
        Consumer<LossEvent> losses
    ) {
        List<LossEvent> cargoLosses = new ArrayList<>();
        GeminiCargo.restoreRemainder(cargo, target, nativePath, cargoLosses);
        cargoLosses.forEach(losses);
        if (cargo == null) {
            return;
        }
        cargo.forEach((key, value) -> {
            if (key == null || key.startsWith("gemini:") || ReservedMetadataKeys.isReserved(key)) {
                return;
            }
            losses.accept(
                LossEvent.dropped(
                    "gemini",
                    canonicalPath + "/provider_metadata/" + key.replace("~", "~0").replace("/", "~1"),
                    "gemini_foreign_logprob_metadata_key",
                    JNF.textNode(key),
                    PathDomain.CANONICAL,
                    Phase.EGRESS
                )
            );
        });
    }

    /**
     * Pairs the chosen logprobs with their canonical path, which prefixes every loss path for
     * them.
     */
    private record LocatedLogprobs(List<LogProb> logprobs, String path) {}
}
