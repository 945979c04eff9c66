package io.elbetix.llmbridge4j.gemini.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.core.util.OpenWorldCargo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Single named door into every cargo restoration helper the Gemini family uses.
 *
 * <p>Exposes provider-metadata reads off {@link ContentPart}, the remainder sweep that
 * captures native fields left unconsumed, and two restoration helpers —
 * {@link #restoreRemainder} for the sweep's leftovers and {@link #restorePrefixedCargo}
 * for owner-prefixed cargo.
 */
public final class GeminiCargo {

  public static final String PREFIX = "gemini:";
  /**
   * PREFIX shapes cargo keys, while PROVIDER_ID is the provider recorded on every loss event
   * raised here.
   */
  private static final String PROVIDER_ID = "gemini";
  public static final String COLLISION_REASON = "gemini_block_metadata_field_collision";
  public static final String UNANCHORED_REASON = "gemini_unknown_field_unanchored";

  private GeminiCargo() {}

  /** Accessor over the per-IR-block providerMetadata side-table without instanceof casts. */
  public static @Nullable Map<String, JsonNode> providerMetadataOf(ContentPart part) {
    // There is no default branch, so adding a ContentPart variant stops this switch compiling
    // until a case is added for it.
    return switch (part) {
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
   * Captures the fields left in {@code workingCopy} as {@code gemini:<field>} entries.
   */
  public static @Nullable Map<String, JsonNode> sweepRemainder(ObjectNode workingCopy) {
    return OpenWorldCargo.captureRemainder(workingCopy, PREFIX);
  }

  /**
   * Drops the fields left in {@code workingCopy}, recording losses under
   * {@code nativePointerBase}. Used when there is no target slot to graft the cargo onto.
   */
  public static void dropRemainder(
      ObjectNode workingCopy, String nativePointerBase, List<LossEvent> losses) {
    // Unlike the restore helpers, this records losses under UNANCHORED_REASON rather than
    // COLLISION_REASON.
    OpenWorldCargo.dropRemainder(workingCopy, PROVIDER_ID, UNANCHORED_REASON,
        nativePointerBase, losses);
  }

  /**
   * Grafts the {@code gemini:<field>} entries back onto {@code target} under their native
   * field names, recording collisions under {@code nativePointerBase}.
   */
  public static void restoreRemainder(
      @Nullable Map<String, JsonNode> remainingMeta,
      ObjectNode target,
      String nativePointerBase,
      List<LossEvent> losses) {
    OpenWorldCargo.restoreRemainder(remainingMeta, PREFIX, target, PROVIDER_ID,
        COLLISION_REASON, nativePointerBase, losses);
  }

  /**
   * Grafts cargo whose keys are {@code gemini:<owner>/<native-field>} back under native
   * field names with a collision check.
   *
   * <p>Only the single owner family {@code <owner>} is consumed. Entries naming a modeled
   * native field are dropped and recorded as collisions instead of being restored.
   */
  public static void restorePrefixedCargo(
      @Nullable Map<String, JsonNode> metadata,
      String owner,
      Set<String> modeledFields,
      ObjectNode target,
      String nativePointerBase,
      List<LossEvent> losses) {
    // Null or empty metadata is a no-op, and no loss events are recorded.
    if (metadata == null || metadata.isEmpty()) {
      return;
    }
    // For example, owner "tool" gives "gemini:tool/", and the key "gemini:tool/foo" restores as
    // the native field "foo". Keys under other owners, or with no owner segment, are skipped
    // without a loss event.
    String prefix = PREFIX + owner + "/";
    // Insertion order keeps the restore order, and the order of any recorded losses, matching the
    // iteration order of metadata.
    Map<String, JsonNode> remainder = new LinkedHashMap<>();
    for (Map.Entry<String, JsonNode> entry : metadata.entrySet()) {
      if (!entry.getKey().startsWith(prefix)) {
        continue;
      }
      String nativeField = entry.getKey().substring(prefix.length());
      // A modeled field already has a typed home on the target, so grafting the cargo copy would
      // overwrite it. The copy is dropped, and its value is kept on the loss event.
      if (modeledFields.contains(nativeField)) {
        String pointer = nativePointerBase + "/" + JsonPointers.escapeSegment(nativeField);
        losses.add(LossEvent.droppedAt(
            PROVIDER_ID, pointer, COLLISION_REASON, entry.getValue(),
            PathDomain.NATIVE_TARGET, Phase.EGRESS, pointer));
      } else {
        remainder.put(entry.getKey(), entry.getValue());
      }
    }
    // Keys still carry the full owner prefix, so the owner-specific prefix is passed here to strip
    // it back to the native name.
    OpenWorldCargo.restoreRemainder(remainder, prefix, target, PROVIDER_ID, COLLISION_REASON,
        nativePointerBase, losses);
  }

}
