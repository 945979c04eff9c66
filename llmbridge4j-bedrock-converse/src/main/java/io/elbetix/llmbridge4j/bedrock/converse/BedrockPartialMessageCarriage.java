package io.elbetix.llmbridge4j.bedrock.converse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.elbetix.llmbridge4j.core.fidelity.CarriageProof;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Per-message carriage proof for Bedrock Converse. Canonical messages are matched in order
 * to native {@code messages[]} entries, skipping system and developer roles. A proof is built
 * only for messages that have at least one loss-covered content part; the surviving text parts
 * are then asserted as exact leaves.
 *
 * <p>The {@code m}-th non-system native message is assumed to anchor the {@code m}-th
 * non-system canonical message. Matching stops at the first role mismatch, so a mis-pairing
 * yields fewer proofs rather than a false claim.
 */
final class BedrockPartialMessageCarriage {

    private BedrockPartialMessageCarriage() {}

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    /**
     * Returns an immutable list. It is empty when the request has no input, the body is null, or
     * the body has no `messages` array.
     */
    static List<CarriageProof> proofs(LlmRequest request, JsonNode body, List<LossEvent> losses) {
        List<Item> items = request.input();
        if (items == null || items.isEmpty() || body == null) {
            return List.of();
        }
        JsonNode messages = body.get("messages");
        if (messages == null || !messages.isArray()) {
            // No messages array → nothing carried.
            return List.of();
        }

        // Canonical non-system messages, in order, correspond to the native messages in order.
        List<CarriageProof> out = new ArrayList<>();
        // Cursor into native `messages`. It advances only when a non-system canonical message
        // matched the native entry at this position by role.
        int nativeIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof MessageItem m)) {
                continue;
            }
            // Locale.ROOT keeps the lowercased enum name locale-independent, so it compares
            // reliably against the native lowercase `role` text.
            String role = m.role() == null ? null : m.role().name().toLowerCase(Locale.ROOT);
            // A message without a role has no native anchor. It is skipped without advancing the
            // cursor.
            if (role == null) {
                continue;
            }
            if ("system".equals(role) || "developer".equals(role)) {
                // System/developer roles have no anchor in native `messages` and must not
                // advance the cursor.
                continue;
            }
            if (nativeIndex >= messages.size()) {
                break;
            }
            JsonNode nativeMessage = messages.get(nativeIndex);
            // The first mismatch ends the walk. Every later pairing would be shifted, so no
            // further proofs are attempted.
            if (nativeMessage == null || !nativeMessage.isObject() || !role.equals(nativeMessage.path("role").asText(null))) {
                break;
            }
            nativeIndex++;
            if (hasDroppedPart(m, i, losses)) {
                // The cursor has already advanced, so `nativeIndex - 1` is the index of the matched
                // native message.
                CarriageProof p = proofFor(m, i, nativeMessage, "/messages/" + (nativeIndex - 1), losses);
                if (p != null) {
                    out.add(p);
                }
            }
        }
        return List.copyOf(out);
    }

    /**
     * True when any content part lies under a canonical loss path. For example, a loss at /input/2
     * covers /input/2/content/0.
     */
    private static boolean hasDroppedPart(MessageItem m, int inputIndex, List<LossEvent> losses) {
        for (int c = 0; c < m.content().size(); c++) {
            if (coveredByLoss("/input/" + inputIndex + "/content/" + c, losses)) {
                return true;
            }
        }
        return false;
    }

    private static CarriageProof proofFor(
            MessageItem m, int inputIndex, JsonNode nativeMessage, String nativePointer, List<LossEvent> losses) {
        String base = "/input/" + inputIndex;
        List<CarriageProof.CoveredLeaf> leaves = new ArrayList<>();
        // Message-level leaves are witnessed by a copy of the whole native message.
        JsonNode msgWitness = nativeMessage.deepCopy();
        addUnlessLost(leaves, base + "/type", JNF.textNode(m.type()), nativePointer, msgWitness, losses);
        addUnlessLost(
                leaves,
                base + "/role",
                JNF.textNode(m.role().name().toLowerCase(Locale.ROOT)),
                nativePointer,
                msgWitness,
                losses);

        JsonNode nativeContent = nativeMessage.get("content");
        if (nativeContent != null && nativeContent.isArray()) {
            int nativeContentIndex = 0;
            // The native content cursor skips lost canonical parts, because lost parts have no
            // native block. Each surviving part pairs with the next native block in order.
            for (int c = 0; c < m.content().size(); c++) {
                String p = base + "/content/" + c;
                if (coveredByLoss(p, losses)) {
                    continue;
                }
                if (nativeContentIndex >= nativeContent.size()) {
                    break;
                }
                ContentPart part = m.content().get(c);
                JsonNode nativeBlock = nativeContent.get(nativeContentIndex);
                String nativeBlockPointer = nativePointer + "/content/" + nativeContentIndex;
                nativeContentIndex++;
                // The cursor was already advanced, but a non-object block ends matching for the
                // rest of the message.
                if (nativeBlock == null || !nativeBlock.isObject()) {
                    break;
                }
                JsonNode partWitness = nativeBlock.deepCopy();
                String text = part instanceof ContentPart.InputText it ? it.text() : null;
                // A leaf is added only on exact text equality. A mismatch adds nothing, but the
                // native cursor has still moved on.
                if (text != null && text.equals(nativeBlock.path("text").asText(null))) {
                    addUnlessLost(leaves, p + "/text", JNF.textNode(text), nativeBlockPointer, partWitness, losses);
                }
            }
        }
        // Only input text parts contribute content leaves; other kinds contribute none.
        return leaves.isEmpty() ? null : new CarriageProof(List.copyOf(leaves));
    }

    private static void addUnlessLost(
            List<CarriageProof.CoveredLeaf> leaves,
            String orPath,
            JsonNode sourceValue,
            String nativePointer,
            JsonNode witness,
            List<LossEvent> losses) {
        if (coveredByLoss(orPath, losses)) {
            return;
        }
        leaves.add(new CarriageProof.CoveredLeaf(orPath, sourceValue, nativePointer, witness));
    }

    private static boolean coveredByLoss(String p, List<LossEvent> losses) {
        if (losses == null) {
            return false;
        }
        for (LossEvent l : losses) {
            if (l.pathDomain() != PathDomain.CANONICAL) {
                continue;
            }
            String lp = l.orPath();
            if (lp == null) {
                continue;
            }
            // The prefix check requires a following "/". So /input/1 covers /input/1/content/0 but
            // not /input/10.
            if (lp.equals(p) || p.startsWith(lp + "/")) {
                return true;
            }
        }
        return false;
    }
}
