package io.elbetix.llmbridge4j.openai.common;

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

/**
 * Builds {@link CarriageProof}s for OpenAI messages that were carried with some of their content
 * parts dropped.
 */
public final class OpenAiPartialMessageCarriage {

  private OpenAiPartialMessageCarriage() {}

  private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

  /**
   * Build partial-lossy message proofs. Canonical message items are matched in order against the
   * leading native slots of {@code body[arrayField]}; a slot matches when its role (and, for typed
   * shells, its {@code type: "message"}) agrees. Matching stops at the first mismatch. A proof is
   * produced only for a matched message that has at least one dropped content part, and witnesses
   * only the type, role and text leaves that are not themselves lost.
   */
  public static List<CarriageProof> proofs(
      LlmRequest request, JsonNode body, String arrayField, boolean shellIsTyped, List<LossEvent> losses) {
    List<Item> items = request.input();
    if (items == null || items.isEmpty() || body == null) {
      return List.of();
    }
    JsonNode array = body.get(arrayField);
    if (array == null || !array.isArray()) {
      return List.of();
    }
    List<CarriageProof> out = new ArrayList<>();
    int cursor = 0;
    // n indexes every canonical item, while cursor indexes native slots. Only matched messages
    // advance cursor, so non-message items consume no native slot.
    for (int n = 0; n < items.size(); n++) {
      if (!(items.get(n) instanceof MessageItem m)) {
        continue;
      }
      String role = OpenAiWireParsers.roleString(m.role());
      if (role == null) {
        continue;
      }
      // The native array is exhausted, so no later message can have a slot.
      if (cursor >= array.size()) {
        break;
      }
      JsonNode nativeMessage = array.get(cursor);
      // Once one message fails to line up, every later slot could belong to a different message.
      // Stopping here keeps proofs from pointing at the wrong native entry.
      if (nativeMessage == null || !nativeMessage.isObject()
          || !role.equals(nativeMessage.path("role").asText(null))
          || (shellIsTyped && !"message".equals(nativeMessage.path("type").asText(null)))) {
        break;
      }
      // Advance even for messages with nothing dropped, so later messages stay aligned with their
      // own slots.
      cursor++;
      if (!hasDroppedPart(m, n, losses)) {
        continue;
      }
      // cursor was already advanced, so cursor - 1 is the matched slot; with arrayField "messages"
      // and cursor 3 the pointer is "/messages/2".
      CarriageProof proof = proofFor(m, n, nativeMessage, "/" + arrayField + "/" + (cursor - 1), losses);
      if (proof != null) {
        out.add(proof);
      }
    }
    return List.copyOf(out);
  }

  private static boolean hasDroppedPart(MessageItem m, int n, List<LossEvent> losses) {
    for (int c = 0; c < m.content().size(); c++) {
      if (coveredByLoss("/input/" + n + "/content/" + c, losses)) {
        return true;
      }
    }
    return false;
  }

  private static CarriageProof proofFor(
      MessageItem m, int n, JsonNode nativeMessage, String nativePointer, List<LossEvent> losses) {
    String base = "/input/" + n;
    List<CarriageProof.CoveredLeaf> leaves = new ArrayList<>();
    // The type and role leaves share one detached copy, so later edits to the body do not change
    // the witness.
    JsonNode messageWitness = nativeMessage.deepCopy();
    addUnlessLost(leaves, base + "/type", JNF.textNode(m.type()), nativePointer, messageWitness, losses);
    addUnlessLost(
        leaves, base + "/role", JNF.textNode(OpenAiWireParsers.roleString(m.role())), nativePointer, messageWitness, losses);
    JsonNode nativeContent = nativeMessage.get("content");
    if (nativeContent != null && nativeContent.isArray()) {
      // Dropped parts occupy no native slot, so the native index advances only for kept parts.
      int nativeCursor = 0;
      for (int c = 0; c < m.content().size(); c++) {
        String partPath = base + "/content/" + c;
        if (coveredByLoss(partPath, losses)) {
          continue;
        }
        if (nativeCursor >= nativeContent.size()) {
          break;
        }
        ContentPart part = m.content().get(c);
        // Non-text kept parts still take a native slot, so the cursor advances for them. Canonical
        // [text A, dropped image, text B] against native [A, B] pairs B with native index 1.
        JsonNode nativePart = nativeContent.get(nativeCursor);
        String nativePartPointer = nativePointer + "/content/" + nativeCursor;
        nativeCursor++;
        // A non-object part leaves the alignment uncertain, so no further parts are witnessed.
        if (nativePart == null || !nativePart.isObject()) {
          break;
        }
        JsonNode partWitness = nativePart.deepCopy();
        String text = part instanceof ContentPart.InputText it ? it.text() : null;
        // A text leaf is witnessed only when the native text is exactly the canonical text.
        if (text != null && text.equals(nativePart.path("text").asText(null))) {
          addUnlessLost(leaves, partPath + "/text", JNF.textNode(text), nativePartPointer, partWitness, losses);
          // The type leaf is added only when the native part actually carries a non-null type.
          if (nativePart.hasNonNull("type")) {
            addUnlessLost(leaves, partPath + "/type", JNF.textNode(part.type()), nativePartPointer, partWitness, losses);
          }
        }
      }
    }
    // null means nothing could be witnessed, and the caller then adds no proof.
    return leaves.isEmpty() ? null : new CarriageProof(List.copyOf(leaves));
  }

  private static void addUnlessLost(
      List<CarriageProof.CoveredLeaf> leaves, String orPath, JsonNode sourceValue, String nativePointer, JsonNode witness, List<LossEvent> losses) {
    if (!coveredByLoss(orPath, losses)) {
      leaves.add(new CarriageProof.CoveredLeaf(orPath, sourceValue, nativePointer, witness));
    }
  }

  /** True when a canonical loss event covers the path itself or one of its ancestors. */
  private static boolean coveredByLoss(String orPath, List<LossEvent> losses) {
    if (losses == null) {
      return false;
    }
    for (LossEvent loss : losses) {
      // Only canonical-domain losses use the "/input/..." paths compared here.
      if (loss.pathDomain() != PathDomain.CANONICAL) {
        continue;
      }
      String lossPath = loss.orPath();
      if (lossPath == null) {
        continue;
      }
      // The "/" suffix keeps "/input/1" from covering "/input/10".
      if (lossPath.equals(orPath) || orPath.startsWith(lossPath + "/")) {
        return true;
      }
    }
    return false;
  }
}
