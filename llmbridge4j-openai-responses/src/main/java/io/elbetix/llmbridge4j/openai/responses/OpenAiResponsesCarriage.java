package io.elbetix.llmbridge4j.openai.responses;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.fidelity.CarriageProof;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;

/**
 * Builds the OpenAI Responses final-body {@link CarriageProof}s. Content parts map by their emitted
 * index, and each <em>native</em> wire leaf is proven equal to the canonical source leaf. Items the
 * native body emits as {@code null} ({@code ItemReferenceItem} and foreign {@code ProviderItem}s) are
 * excluded from the positional index. A message whose native wire body is not reachable, or whose
 * wire disagrees, contributes no proof.
 */
final class OpenAiResponsesCarriage {

    private static final ObjectMapper CANONICAL = LlmBridge4jMapper.create();

    private OpenAiResponsesCarriage() {}

    static void record(
        LlmResponse response,
        com.fasterxml.jackson.databind.JsonNode nativeBody,
        io.elbetix.llmbridge4j.core.fidelity.EmissionEvidence evidence
    ) {
        if (response == null || response.output() == null || nativeBody == null || evidence == null) {
            return;
        }
        // The response is serialized with the canonical mapper, so source pointers index the same
        // JSON shape the canonical form has. i walks the source output and k walks the native
        // output.
        com.fasterxml.jackson.databind.JsonNode sourceTree = CANONICAL.valueToTree(response);
        int nativeIndex = 0;
        for (int i = 0; i < response.output().size(); i++) {
            Item item = response.output().get(i);
            if (emitsNull(item)) {
                continue; // emitted as null, excluded from the positional index
            }
            // k counts only items that are emitted non-null. For output [message, item_reference,
            // message], the second message gets i=2 and k=1.
            int k = nativeIndex++;
            // Only non-empty messages qualify, and none of their parts may be emitted and
            // recoverable. Every part must be either unemitted or SummaryText/ReasoningText.
            if (
                item instanceof MessageItem message &&
                message.content() != null &&
                !message.content().isEmpty() &&
                isFullyEvacuated(message)
            ) {
                CarriageProof proof = proofFor(message, i, k, sourceTree, nativeBody);
                if (proof != null) {
                    evidence.recordCarriage(proof);
                }
            }
        }
    }

    /** An item the native projector emits as {@code null} (excluded from the positional index). */
    private static boolean emitsNull(Item item) {
        if (item instanceof ItemReferenceItem) {
            return true;
        }
        // ProviderItems of openai-responses itself stay in the index. Those of any other provider
        // are skipped like item references.
        return item instanceof io.elbetix.llmbridge4j.core.or.v1.model.ProviderItem p && !"openai-responses".equals(p.provider());
    }

    /** Content parts that appear in the native message body. */
    private static boolean isEmitted(ContentPart part) {
        return (
            !(part instanceof ContentPart.InputImage) &&
            !(part instanceof ContentPart.InputAudio) &&
            !(part instanceof ContentPart.InputFile) &&
            !(part instanceof ContentPart.InputVideo) &&
            !(part instanceof ContentPart.OutputAudio) &&
            !(part instanceof ContentPart.ProviderContentPart)
        );
    }

    /**
     * Emitted parts other than the reasoning {@link ContentPart.SummaryText} / {@link ContentPart.ReasoningText},
     * which do not block the proof of an otherwise fully-recovered message.
     */
    private static boolean isRecoverableOnReparse(ContentPart part) {
        return isEmitted(part) && !(part instanceof ContentPart.SummaryText) && !(part instanceof ContentPart.ReasoningText);
    }

    private static boolean isFullyEvacuated(MessageItem message) {
        return message.content().stream().noneMatch(OpenAiResponsesCarriage::isRecoverableOnReparse);
    }

    /** A proof only if at least one leaf is covered and every covered native leaf == the source leaf. */
    private static CarriageProof proofFor(
        MessageItem message,
        int i,
        int k,
        com.fasterxml.jackson.databind.JsonNode sourceTree,
        com.fasterxml.jackson.databind.JsonNode nativeBody
    ) {
        String srcItem = "/output/" + i;
        String natItem = "/output/" + k;
        com.fasterxml.jackson.databind.JsonNode nativeNode = nativeBody.at(natItem);
        // If the positional slot is missing or holds a non-message, the index mapping cannot be
        // relied on, so no proof is made.
        if (nativeNode.isMissingNode() || !"message".equals(nativeNode.path("type").asText(null))) {
            return null;
        }
        java.util.List<CarriageProof.CoveredLeaf> covered = new java.util.ArrayList<>();

        for (String field : java.util.List.of("type", "id", "role", "status")) {
            com.fasterxml.jackson.databind.JsonNode src = sourceTree.at(srcItem + "/" + field);
            com.fasterxml.jackson.databind.JsonNode wire = nativeNode.get(field);
            // Fields that are absent or null in the source, or absent on the wire, are neither
            // proven nor counted.
            if (src.isMissingNode() || src.isNull() || wire == null) {
                continue;
            }
            // Any mismatch on these header fields voids the whole proof. A content leaf that
            // differs is only left uncovered.
            if (!src.equals(wire)) {
                return null; // wire disagrees with the source → no proof
            }
            covered.add(new CarriageProof.CoveredLeaf(srcItem + "/" + field, src, natItem + "/" + field, wire));
        }

        int emittedIndex = 0;
        for (int j = 0; j < message.content().size(); j++) {
            ContentPart part = message.content().get(j);
            if (!isEmitted(part)) {
                continue; // not emitted, so absent from the native body
            }
            // jj counts emitted parts only. For content [InputImage, OutputText], the text part
            // has j=1 and jj=0.
            int jj = emittedIndex++;
            String srcPart = srcItem + "/content/" + j;
            String natPart = natItem + "/content/" + jj;
            com.fasterxml.jackson.databind.JsonNode srcPartNode = sourceTree.at(srcPart);
            com.fasterxml.jackson.databind.JsonNode natPartNode = nativeBody.at(natPart);
            // A part missing on either side means the content indexes no longer line up, so the
            // message yields no proof.
            if (srcPartNode.isMissingNode() || natPartNode.isMissingNode()) {
                return null;
            }
            for (java.util.Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> leaf : leavesOf(srcPartNode).entrySet()) {
                com.fasterxml.jackson.databind.JsonNode wire = natPartNode.at(leaf.getKey());
                // Leaves missing or different on the wire are skipped, not fatal. Extra native
                // leaves are never looked at.
                if (!wire.isMissingNode() && wire.equals(leaf.getValue())) {
                    covered.add(new CarriageProof.CoveredLeaf(srcPart + leaf.getKey(), leaf.getValue(), natPart + leaf.getKey(), wire));
                }
            }
        }
        // With nothing covered, a proof would assert nothing, so null is returned.
        return covered.isEmpty() ? null : new CarriageProof(covered);
    }

    private static java.util.Map<String, com.fasterxml.jackson.databind.JsonNode> leavesOf(com.fasterxml.jackson.databind.JsonNode node) {
        java.util.Map<String, com.fasterxml.jackson.databind.JsonNode> out = new java.util.LinkedHashMap<>();
        collect(node, "", out);
        return out;
    }

    private static void collect(
        com.fasterxml.jackson.databind.JsonNode node,
        String prefix,
        java.util.Map<String, com.fasterxml.jackson.databind.JsonNode> out
    ) {
        if (node.isObject()) {
            node
                .fields()
                .forEachRemaining(e ->
                    collect(
                        e.getValue(),
                        prefix + "/" + e.getKey().replace("~", "~0").replace("/", "~1"),
                        out
                    )
                );
        } else if (node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                collect(node.get(i), prefix + "/" + i, out);
            }
        } else if (!node.isNull()) {
            out.put(prefix, node);
        }
    }
}
