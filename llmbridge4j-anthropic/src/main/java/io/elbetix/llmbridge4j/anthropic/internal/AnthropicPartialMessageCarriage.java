/*
 * Builds carriage proofs for request messages that lost some content parts, by pairing each
 * non-system canonical message with the native Anthropic message at the same position in the
 * body's messages array. proofs walks the input in order and passes each message with a canonical
 * loss under its content to proofFor, which records surviving leaves against deep-copied native
 * witnesses. Every dropped-or-not test goes through coveredByLoss over the same losses list, so
 * the proofs reflect only losses already in that list.
 */
package io.elbetix.llmbridge4j.anthropic.internal;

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
 * Builds carriage proofs for request messages that lost some content parts,
 * covering the leaves that the matching native Anthropic message still carries.
 */
public final class AnthropicPartialMessageCarriage {

    private AnthropicPartialMessageCarriage() {
    }

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    public static List<CarriageProof> proofs(
            final LlmRequest request,
            final JsonNode body,
            final List<LossEvent> losses) {
        final List<Item> items = request.input();
        if (items == null || items.isEmpty() || body == null) {
            return List.of();
        }
        final JsonNode messages = body.get("messages");
        if (messages == null || !messages.isArray()) {
            return List.of();
        }

        final List<CarriageProof> out = new java.util.ArrayList<>();
        // cursor indexes the native messages array; it advances only for paired messages, since
        // non-message items and system or developer items have no entry there.
        int cursor = 0;
        for (int n = 0; n < items.size(); n++) {
            if (!(items.get(n) instanceof MessageItem m)) {
                continue;
            }
            final String role = m.role() == null ? null : m.role().name().toLowerCase(Locale.ROOT);
            if (role == null || "system".equals(role) || "developer".equals(role)) {
                continue; // top-level Anthropic system is outside OR input
            }
            if (cursor >= messages.size()) {
                break;
            }
            final JsonNode nativeMessage = messages.get(cursor);
            // Pairing stops at the first role mismatch, because ordinal alignment is broken from
            // that point and every later message would be matched to the wrong native entry.
            if (nativeMessage == null || !nativeMessage.isObject()
                    || !role.equals(nativeMessage.path("role").asText(null))) {
                break;
            }
            cursor++;
            // Messages with no dropped part still consume their native slot but need no proof.
            if (!hasDroppedPart(m, n, losses)) {
                continue;
            }
            // The role was checked non-null above, which proofFor relies on when it reads m.role()
            // without a guard.
            final CarriageProof proof = proofFor(
                    m, n, nativeMessage, "/messages/" + (cursor - 1), losses);
            if (proof != null) {
                out.add(proof);
            }
        }
        return List.copyOf(out);
    }

    /**
     * A part counts as dropped when a canonical loss sits at its path or any ancestor, so a loss
     * at /input/2 marks every part of message 2.
     */
    private static boolean hasDroppedPart(
            final MessageItem m, final int canonicalIndex, final List<LossEvent> losses) {
        for (int c = 0; c < m.content().size(); c++) {
            if (coveredByLoss("/input/" + canonicalIndex + "/content/" + c, losses)) {
                return true;
            }
        }
        return false;
    }

    private static CarriageProof proofFor(
            final MessageItem m,
            final int canonicalIndex,
            final JsonNode nativeMessage,
            final String nativePointer,
            final List<LossEvent> losses) {
        final String base = "/input/" + canonicalIndex;
        final List<CarriageProof.CoveredLeaf> leaves = new java.util.ArrayList<>();
        // Deep copies give the proof a snapshot that does not depend on later changes to the body.
        final JsonNode messageWitness = nativeMessage.deepCopy();

        addUnlessLost(leaves, base + "/type", JNF.textNode(m.type()),
                nativePointer, messageWitness, losses);
        addUnlessLost(leaves, base + "/role", JNF.textNode(m.role().name().toLowerCase(Locale.ROOT)),
                nativePointer, messageWitness, losses);

        final JsonNode nativeContent = nativeMessage.get("content");
        if (nativeContent != null && nativeContent.isArray()) {
            // nativeIndex advances only for surviving parts, so with canonical parts 0 and 2 kept
            // and part 1 lost, part 2 pairs with native index 1.
            int nativeIndex = 0;
            for (int c = 0; c < m.content().size(); c++) {
                final String partPath = base + "/content/" + c;
                if (coveredByLoss(partPath, losses)) {
                    continue; // dropped part has no native counterpart
                }
                if (nativeIndex >= nativeContent.size()) {
                    break;
                }
                final ContentPart part = m.content().get(c);
                final JsonNode nativePart = nativeContent.get(nativeIndex);
                final String nativePartPointer = nativePointer + "/content/" + nativeIndex;
                nativeIndex++;
                if (nativePart == null || !nativePart.isObject()) {
                    break; // malformed native content cannot be matched by ordinal
                }
                final JsonNode partWitness = nativePart.deepCopy();
                // Only input-text parts whose text equals the native text yield leaves; other
                // parts still consume a native slot but prove nothing.
                final String text = part instanceof ContentPart.InputText it ? it.text() : null;
                if (text != null && text.equals(nativePart.path("text").asText(null))) {
                    addUnlessLost(leaves, partPath + "/text", JNF.textNode(text),
                            nativePartPointer, partWitness, losses);
                    if (nativePart.hasNonNull("type")) {
                        addUnlessLost(leaves, partPath + "/type", JNF.textNode(part.type()),
                                nativePartPointer, partWitness, losses);
                    }
                }
            }
        }
        // Null rather than an empty proof, so proofs adds nothing for this message.
        return leaves.isEmpty() ? null : new CarriageProof(List.copyOf(leaves));
    }

    private static void addUnlessLost(
            final List<CarriageProof.CoveredLeaf> leaves,
            final String orPath,
            final JsonNode sourceValue,
            final String nativePointer,
            final JsonNode witness,
            final List<LossEvent> losses) {
        if (coveredByLoss(orPath, losses)) {
            return;
        }
        leaves.add(new CarriageProof.CoveredLeaf(orPath, sourceValue, nativePointer, witness));
    }

    /**
     * Only canonical-domain losses count, since the paths tested here are canonical OR paths.
     */
    private static boolean coveredByLoss(final String orPath, final List<LossEvent> losses) {
        if (losses == null) {
            return false;
        }
        for (final LossEvent loss : losses) {
            if (loss.pathDomain() != PathDomain.CANONICAL) {
                continue;
            }
            final String lossPath = loss.orPath();
            // The trailing slash keeps sibling prefixes apart: a loss at /input/1 covers
            // /input/1/content/0 but not /input/10/content/0.
            if (lossPath != null && (lossPath.equals(orPath) || orPath.startsWith(lossPath + "/"))) {
                return true;
            }
        }
        return false;
    }
}
