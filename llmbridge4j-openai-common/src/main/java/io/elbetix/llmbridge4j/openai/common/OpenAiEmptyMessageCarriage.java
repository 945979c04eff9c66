package io.elbetix.llmbridge4j.openai.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.elbetix.llmbridge4j.core.fidelity.CarriageProof;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.util.JsonPointers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Carriage proofs for OpenAI-family wires for empty-content message shells: an
 * EMPTY-content {@link MessageItem} is matched to an outbound shell entry whose
 * {@code witness} is a copy of the emitted entry, covering the message's type, role,
 * content and provider metadata leaves. Non-empty messages yield no shell proof.
 * Shells are matched to their outbound entries in {@code input} order by (role, first
 * unconsumed shell); leaves already covered by a canonical {@link LossEvent} are skipped.
 */
public final class OpenAiEmptyMessageCarriage {

	private OpenAiEmptyMessageCarriage() {
	}

	/**
	 * @param shellIsTyped when true an outbound entry counts as an empty shell only if
	 *                     {@code type == "message"}
	 * @param arrayField   the wire array the messages were emitted into — the pointer
	 *                     base for the shell entries' witness paths
	 */
	public static List<CarriageProof> proofs(LlmRequest request, JsonNode body, String arrayField, boolean shellIsTyped,
			List<LossEvent> losses) {
		List<Item> items = request.input();
		if (items == null || items.isEmpty()) {
			return List.of();
		}
		JsonNode array = body.get(arrayField);
		if (array == null || !array.isArray()) {
			return List.of();
		}
		List<CarriageProof> out = new ArrayList<>();
		int cursor = 0;
		for (int n = 0; n < items.size(); n++) {
			// Only EMPTY-content messages need a shell proof. Skipped items still advance n, so
			// the canonical index stays the item's position in input.
			if (!(items.get(n) instanceof MessageItem m) || !m.content().isEmpty()) {
				continue;
			}
			String role = OpenAiWireParsers.roleString(m.role());
			int slot = nextShell(array, cursor, role, shellIsTyped);
			if (slot < 0) {
				continue; // no further matching shell for this role in the emitted array
			}
			// Moving the cursor past the matched slot keeps matches in input order and stops two
			// messages from claiming the same shell entry.
			cursor = slot + 1;
			CarriageProof proof = proofFor(m, n, array.get(slot), "/" + arrayField + "/" + slot, losses);
			if (proof != null) {
				out.add(proof);
			}
		}
		return List.copyOf(out);
	}

	private static int nextShell(JsonNode array, int from, String role, boolean shellIsTyped) {
		for (int i = from; i < array.size(); i++) {
			JsonNode entry = array.get(i);
			if (entry == null || !entry.isObject()) {
				continue;
			}
			// asText(null) yields null for a missing or JSON-null role, so such entries never
			// match any role.
			if (!role.equals(entry.path("role").asText(null))) {
				continue;
			}
			if (shellIsTyped && !"message".equals(entry.path("type").asText(null))) {
				continue;
			}
			// A shell is an outbound entry with NO effective content: content absent,
			// null, or an empty array. An empty STRING content does not count as a shell.
			JsonNode content = entry.get("content");
			boolean shell = content == null || content.isNull()
					|| (content.isArray() && content.isEmpty());
			if (shell) {
				return i;
			}
		}
		return -1;
	}

	private static CarriageProof proofFor(MessageItem m, int canonicalIndex, JsonNode nativeEntry,
			String nativePointer, List<LossEvent> losses) {
		// The deep copy means later changes to the emitted body do not alter what the proof
		// recorded.
		JsonNode witness = nativeEntry.deepCopy();
		String base = "/input/" + canonicalIndex;
		List<CarriageProof.CoveredLeaf> leaves = new ArrayList<>();
		addUnlessLost(leaves, base + "/type", JNF.textNode(m.type()), nativePointer, witness, losses);
		addUnlessLost(leaves, base + "/role", JNF.textNode(OpenAiWireParsers.roleString(m.role())), nativePointer,
				witness, losses);
		// The source value is always an empty array, whether the shell's content was absent, null
		// or [].
		addUnlessLost(leaves, base + "/content", JNF.arrayNode(), nativePointer, witness, losses);
		Map<String, JsonNode> meta = m.providerMetadata();
		if (meta != null) {
			for (var e : meta.entrySet()) {
				addUnlessLost(leaves,
						base + "/provider_metadata/" + JsonPointers.escapeSegment(e.getKey()),
						e.getValue(),
						nativePointer,
						witness,
						losses);
			}
		}
		// Null when every leaf is already accounted for by a loss event; the caller then adds no
		// proof for this message.
		return leaves.isEmpty() ? null : new CarriageProof(List.copyOf(leaves));
	}

	/**
	 * Covers a shell leaf unless a {@link PathDomain#CANONICAL} {@link LossEvent} already
	 * accounts for it (the event's orPath equals this path or prefixes it).
	 */
	private static void addUnlessLost(List<CarriageProof.CoveredLeaf> leaves, String orPath, JsonNode sourceValue,
			String nativePointer, JsonNode witness, List<LossEvent> losses) {
		if (coveredByLoss(orPath, losses)) {
			return;
		}
		leaves.add(new CarriageProof.CoveredLeaf(orPath, sourceValue, nativePointer, witness));
	}

	private static boolean coveredByLoss(String orPath, List<LossEvent> losses) {
		if (losses == null) {
			return false;
		}
		for (var loss : losses) {
			if (loss.pathDomain() != PathDomain.CANONICAL) {
				continue;
			}
			String lossPath = loss.orPath();
			// Matching on lossPath + "/" keeps "/input/1" from covering "/input/10/type" while
			// still covering "/input/1/type".
			if (lossPath != null && (lossPath.equals(orPath) || orPath.startsWith(lossPath + "/"))) {
				return true;
			}
		}
		return false;
	}

	private static final JsonNodeFactory JNF = JsonNodeFactory.instance;
}
