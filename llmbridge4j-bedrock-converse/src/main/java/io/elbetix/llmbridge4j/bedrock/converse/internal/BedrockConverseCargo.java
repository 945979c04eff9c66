package io.elbetix.llmbridge4j.bedrock.converse.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.util.JsonPointers;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Helpers for carrying provider metadata into AWS Bedrock Converse egress blocks.
 */
public final class BedrockConverseCargo {

    public static final String PREFIX = "bedrock-converse:";

    private static final String PROVIDER_ID = "bedrock-converse";

    /**
     * {@link LossEvent#reason()} values: a field that would overwrite an existing target field,
     * and a field whose parent path does not exist as an object in the target.
     */
    public static final String COLLISION_REASON = "bedrock_converse_block_metadata_field_collision";

    public static final String UNANCHORED_REASON = "bedrock_converse_unknown_field_unanchored";

    private BedrockConverseCargo() {}

    /**
     * Merges the non-empty maps in order, later keys winning. Returns {@code null} when every
     * input is {@code null} or empty.
     */
    @SafeVarargs
    public static @Nullable Map<String, JsonNode> merge(@Nullable Map<String, JsonNode>... maps) {
        // Allocated lazily, so null is returned when nothing contributes. LinkedHashMap keeps
        // first-insertion order, and a key overridden later keeps its original position.
        Map<String, JsonNode> out = null;
        for (Map<String, JsonNode> m : maps) {
            if (m == null || m.isEmpty()) {
                continue;
            }
            if (out == null) {
                out = new LinkedHashMap<>();
            }
            out.putAll(m);
        }
        return out;
    }

    /**
     * Copies each extra field into {@code target}. A field already present in the target is not
     * overwritten; it is recorded as a dropped collision loss instead.
     */
    public static void mergeExtras(ObjectNode extras, ObjectNode target, String nativePointerBase, List<LossEvent> losses) {
        Iterator<Map.Entry<String, JsonNode>> it = extras.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            // The key is escaped as a JSON Pointer segment, so a key "a/b" reports as ".../a~1b".
            String pointer = nativePointerBase + "/" + JsonPointers.escapeSegment(e.getKey());
            // Existing target fields always win. Extras never overwrite them; each clash becomes a
            // NATIVE_TARGET egress loss.
            if (target.has(e.getKey())) {
                losses.add(LossEvent.droppedAt(
                        PROVIDER_ID,
                        pointer,
                        COLLISION_REASON,
                        e.getValue(),
                        PathDomain.NATIVE_TARGET,
                        Phase.EGRESS,
                        pointer));
            } else {
                // A deep copy keeps the target from sharing nodes with `extras`.
                target.set(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    public static @Nullable Map<String, JsonNode> providerMetadataOf(ContentPart p) {
        // This pattern switch has no default, so it compiles only because it covers every
        // ContentPart subtype. Adding a subtype requires a case here.
        return switch (p) {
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
            case ContentPart.ProviderContentPart pcp -> pcp.providerMetadata();
        };
    }

    /**
     * Re-inserts {@link #PREFIX}-keyed metadata entries into {@code target} at their relative
     * pointer. Intermediate objects must already exist, and existing fields are never replaced;
     * either case is recorded as a dropped loss.
     */
    public static void restoreRemainder(
            @Nullable Map<String, JsonNode> remainingMeta, ObjectNode target, String nativePointerBase, List<LossEvent> losses) {
        if (remainingMeta == null || remainingMeta.isEmpty()) {
            return;
        }

        for (Map.Entry<String, JsonNode> e : remainingMeta.entrySet()) {
            String key = e.getKey();
            // Keys without the prefix are ignored by this method.
            if (!key.startsWith(PREFIX)) {
                continue;
            }
            // `rel` is already in pointer form, so it is appended unescaped.
            // "bedrock-converse:cachePoint/type" gives tokens ["cachePoint", "type"].
            String rel = key.substring(PREFIX.length());
            String pointer = nativePointerBase + "/" + rel;
            // The -1 limit keeps trailing empty tokens. "a/" yields an empty-string leaf instead
            // of silently losing the separator.
            String[] tokens = rel.split("/", -1);
            ObjectNode parent = target;
            boolean anchored = true;
            // Walks every token except the last. Only existing object nodes continue the path;
            // missing parents and arrays mark the entry unanchored, and nothing is created.
            for (int i = 0; i < tokens.length - 1 && anchored; i++) {
                if (parent.get(unescape(tokens[i])) instanceof ObjectNode next) {
                    parent = next;
                } else {
                    anchored = false;
                }
            }
            if (!anchored) {
                losses.add(LossEvent.droppedAt(
                        PROVIDER_ID,
                        pointer,
                        UNANCHORED_REASON,
                        e.getValue(),
                        PathDomain.NATIVE_TARGET,
                        Phase.EGRESS,
                        pointer));
                continue;
            }
            String leaf = unescape(tokens[tokens.length - 1]);
            if (parent.has(leaf)) {
                losses.add(LossEvent.droppedAt(
                        PROVIDER_ID,
                        pointer,
                        COLLISION_REASON,
                        e.getValue(),
                        PathDomain.NATIVE_TARGET,
                        Phase.EGRESS,
                        pointer));
                continue;
            }
            parent.set(leaf, e.getValue().deepCopy());
        }
    }

    private static String unescape(String t) {
        // "~1" is replaced before "~0", so "~01" decodes to "~1" and not to "/".
        return t.replace("~1", "/").replace("~0", "~");
    }
}
