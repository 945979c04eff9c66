package io.elbetix.llmbridge4j.anthropic.internal;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;

import java.util.List;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Strict scalar readers for the Anthropic codec.
 *
 * <p>A field present but carrying the wrong wire shape is <em>untransferable payload</em>, not
 * merely an unknown field: every reader reports it as a structured {@link LossEvent} (native
 * source, ingest phase) and degrades to absent rather than stringifying the value.
 */
public final class AnthropicScalarReaders {

  private AnthropicScalarReaders() {}

  /** Optional text; a present non-string value is reported as the supplied drop reason. */
  @Nullable
  public static String text(JsonNode owner, String field, String pointer, String dropReason,
      Consumer<LossEvent> loss) {
    JsonNode value = owner == null ? null : owner.get(field);
    // An explicit JSON null is present as a node, so it is reported as a drop here, unlike
    // nullableText.
    if (value == null) return null;
    if (value.isTextual()) return value.textValue();
    drop(pointer, dropReason, value, loss);
    return null;
  }

  /** Like {@link #text} with a {@code |null} variant; clearing emits no loss. */
  @Nullable
  public static String nullableText(JsonNode owner, String field, String pointer, String dropReason,
      Consumer<LossEvent> loss) {
    JsonNode value = owner == null ? null : owner.get(field);
    if (value == null || value.isNull()) return null;
    if (value.isTextual()) return value.textValue();
    drop(pointer, dropReason, value, loss);
    return null;
  }

  /** A textual field the surrounding logic treats as load-bearing; wrong shape stays untransferable. */
  @Nullable
  public static String requiredText(JsonNode owner, String field, String pointer, String dropReason,
      Consumer<LossEvent> loss) {
    JsonNode value = owner == null ? null : owner.get(field);
    // Same as text: an absent field returns null without a loss, so callers must handle absence
    // themselves.
    if (value == null) return null;
    if (value.isTextual()) return value.textValue();
    drop(pointer, dropReason, value, loss);
    return null;
  }

  /** Optional integer field; non-integral numbers and other shapes are reported as loss. */
  @Nullable
  public static Integer i32(JsonNode owner, String field, String pointer, String dropReason,
      Consumer<LossEvent> loss) {
    JsonNode value = owner == null ? null : owner.get(field);
    // Explicit JSON null is reported as loss here; only bool and nullableText accept it silently.
    if (value == null) return null;
    // 3000000000 fails canConvertToInt and 2.0 is not integral; both are reported rather than
    // truncated.
    if (value.isIntegralNumber() && value.canConvertToInt()) return value.intValue();
    drop(pointer, dropReason, value, loss);
    return null;
  }

  /** A numeric field the surrounding logic treats as load-bearing; wrong shape stays untransferable. */
  @Nullable
  public static Integer requiredI32(JsonNode owner, String field, String pointer, String dropReason,
      Consumer<LossEvent> loss) {
    JsonNode value = owner == null ? null : owner.get(field);
    if (value == null) return null;
    if (value.isIntegralNumber() && value.canConvertToInt()) return value.intValue();
    drop(pointer, dropReason, value, loss);
    return null;
  }

  /** Optional boolean; an explicit null emits no loss, other non-boolean shapes are reported. */
  @Nullable
  public static Boolean bool(JsonNode owner, String field, String pointer, String dropReason,
      Consumer<LossEvent> loss) {
    JsonNode value = owner == null ? null : owner.get(field);
    if (value == null || value.isNull()) return null;
    if (value.isBoolean()) return value.booleanValue();
    drop(pointer, dropReason, value, loss);
    return null;
  }

  /**
   * With a null list, every loss is silently discarded.
   */
  public static Consumer<LossEvent> collector(@Nullable List<LossEvent> losses) {
    return loss -> {
      if (losses != null) losses.add(loss);
    };
  }

  private static void drop(String pointer, String reason, JsonNode value, Consumer<LossEvent> loss) {
    // Pointers from these readers refer to the incoming native document at ingest.
    loss.accept(LossEvent.dropped("anthropic", pointer, reason, value,
        PathDomain.NATIVE_SOURCE, Phase.INGEST));
  }
}
