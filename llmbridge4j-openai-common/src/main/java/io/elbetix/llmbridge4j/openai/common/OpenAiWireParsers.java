package io.elbetix.llmbridge4j.openai.common;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * OpenAI Chat-lineage ingest scalar extraction: a native value of an unusable shape is recorded
 * as a dropped loss event ({@code *_unusable_value}) rather than silently coerced.
 */
public final class OpenAiWireParsers {

  private OpenAiWireParsers() {}

  /**
   * {@code service_tier} ingest: a known OpenAI-lineage value maps to the enum; any other value,
   * or a non-textual node, yields {@code null}.
   */
  public static @Nullable ServiceTier parseServiceTier(@Nullable JsonNode unclaimed) {
    if (unclaimed == null || !unclaimed.isTextual()) {
      return null;
    }
    // The node is textual, so the "" default is not used. Matching is exact and case-sensitive,
    // and unknown values give null without recording a loss, unlike the other readers.
    return switch (unclaimed.asText("")) {
      case "auto" -> ServiceTier.AUTO;
      case "default" -> ServiceTier.DEFAULT;
      case "flex" -> ServiceTier.FLEX;
      case "priority" -> ServiceTier.PRIORITY;
      case "scale" -> ServiceTier.SCALE;
      default -> null;
    };
  }

  /**
   * {@code stop} ingest: a String (or array of Strings) maps to the canonical stop list; any
   * other value is recorded as a dropped loss at the native source pointer.
   */
  public static @Nullable List<String> readStop(
      @Nullable JsonNode unclaimed, String providerId, List<LossEvent> losses) {
    // Absent fields and JSON null both give null and record no loss.
    if (unclaimed == null || unclaimed.isNull()) {
      return null;
    }
    if (unclaimed.isTextual()) {
      // A single string becomes a one-element list.
      return List.of(unclaimed.asText());
    }
    if (unclaimed.isArray()) {
      List<String> out = new ArrayList<>(unclaimed.size());
      for (int index = 0; index < unclaimed.size(); index++) {
        JsonNode el = unclaimed.get(index);
        // Non-text elements are dropped one by one under their own index. ["a", 1, "b"] gives
        // ["a", "b"] and a loss at "/stop/1". An empty array gives an empty list, not null.
        if (el.isTextual()) {
          out.add(el.asText());
        } else {
          losses.add(unusable(providerId, "/stop/" + index, "stop", el));
        }
      }
      return List.copyOf(out);
    }
    // Any other shape loses the whole field at "/stop".
    losses.add(unusable(providerId, "/stop", "stop", unclaimed));
    return null;
  }

  private static LossEvent unusable(String providerId, String pointer, String field, JsonNode value) {
    // Hyphens in the provider id become underscores, so "a-b" with field "stop" yields the code
    // "a_b_stop_unusable_value".
    return LossEvent.dropped(
        providerId,
        pointer,
        providerId.replace('-', '_') + "_" + field + "_unusable_value",
        value,
        PathDomain.NATIVE_SOURCE,
        Phase.INGEST);
  }

  /**
   * Strict scalar read: a non-textual value is recorded as a dropped loss
   * ({@code *_unusable_value}) and omitted — never a silent coercion.
   */
  public static @Nullable String textual(
      @Nullable JsonNode value, String providerId, String pointer, String field, List<LossEvent> losses) {
    if (value == null || value.isNull()) {
      return null;
    }
    // Numbers and booleans are not turned into strings. They are recorded as losses instead.
    if (value.isTextual()) {
      return value.textValue();
    }
    losses.add(unusable(providerId, pointer, field, value));
    return null;
  }

  /** Strict 32-bit integral read, the {@link #textual} counterpart for ints. */
  public static @Nullable Integer int32(
      @Nullable JsonNode value, String providerId, String pointer, String field, List<LossEvent> losses) {
    if (value == null || value.isNull()) {
      return null;
    }
    // isIntegralNumber rejects 1.0, and canConvertToInt rejects values outside the int range such
    // as 3000000000. Both are recorded as losses rather than truncated.
    if (value.isIntegralNumber() && value.canConvertToInt()) {
      return value.intValue();
    }
    losses.add(unusable(providerId, pointer, field, value));
    return null;
  }

  /** Strict integral read, the {@link #textual} counterpart for longs. */
  public static @Nullable Long int64(
      @Nullable JsonNode value, String providerId, String pointer, String field, List<LossEvent> losses) {
    if (value == null || value.isNull()) {
      return null;
    }
    // Fractional values and integers beyond the long range are recorded as losses rather than
    // truncated.
    if (value.isIntegralNumber() && value.canConvertToLong()) {
      return value.longValue();
    }
    losses.add(unusable(providerId, pointer, field, value));
    return null;
  }

  /** Decimal read, the {@link #textual} counterpart for BigDecimals. */
  public static @Nullable BigDecimal decimal(
      @Nullable JsonNode value, String providerId, String pointer, String field, List<LossEvent> losses) {
    if (value == null || value.isNull()) {
      return null;
    }
    // Any value JsonNumbers.isRepresentableAsDecimal rejects is recorded as a loss rather than
    // coerced.
    if (JsonNumbers.isRepresentableAsDecimal(value)) {
      return value.decimalValue();
    }
    losses.add(unusable(providerId, pointer, field, value));
    return null;
  }

  // Sink-based variants of the readers above: they record the same *_unusable_value events,
  // emitted only when the sink is enabled.
  private static void emit(io.elbetix.llmbridge4j.core.or.v1.spi.LossSink losses, LossEvent event) {
    // The event is built before this check, so a disabled sink skips only the emission.
    if (losses.enabled()) {
      losses.emit(event);
    }
  }

  /** {@link #textual} for a loss sink. */
  public static @Nullable String textual(
      @Nullable JsonNode value,
      String providerId,
      String pointer,
      String field,
      io.elbetix.llmbridge4j.core.or.v1.spi.LossSink losses) {
    if (value == null || value.isNull()) {
      return null;
    }
    if (value.isTextual()) {
      return value.textValue();
    }
    emit(losses, unusable(providerId, pointer, field, value));
    return null;
  }

  /** {@link #int32} for a loss sink. */
  public static @Nullable Integer int32(
      @Nullable JsonNode value,
      String providerId,
      String pointer,
      String field,
      io.elbetix.llmbridge4j.core.or.v1.spi.LossSink losses) {
    if (value == null || value.isNull()) {
      return null;
    }
    if (value.isIntegralNumber() && value.canConvertToInt()) {
      return value.intValue();
    }
    emit(losses, unusable(providerId, pointer, field, value));
    return null;
  }

  /** {@link #int64} for a loss sink. */
  public static @Nullable Long int64(
      @Nullable JsonNode value,
      String providerId,
      String pointer,
      String field,
      io.elbetix.llmbridge4j.core.or.v1.spi.LossSink losses) {
    if (value == null || value.isNull()) {
      return null;
    }
    if (value.isIntegralNumber() && value.canConvertToLong()) {
      return value.longValue();
    }
    emit(losses, unusable(providerId, pointer, field, value));
    return null;
  }

  /** {@link #decimal} for a loss sink. */
  public static @Nullable BigDecimal decimal(
      @Nullable JsonNode value,
      String providerId,
      String pointer,
      String field,
      io.elbetix.llmbridge4j.core.or.v1.spi.LossSink losses) {
    if (value == null || value.isNull()) {
      return null;
    }
    if (JsonNumbers.isRepresentableAsDecimal(value)) {
      return value.decimalValue();
    }
    emit(losses, unusable(providerId, pointer, field, value));
    return null;
  }

  /** Native role element value for message-like OR input writes. */
  public static String roleString(MessageItem.Role role) {
    // The switch is exhaustive over Role, so a new role constant fails to compile until it is
    // mapped here.
    return switch (role) {
      case USER -> "user";
      case ASSISTANT -> "assistant";
      case SYSTEM -> "system";
      case DEVELOPER -> "developer";
    };
  }
}
