package io.elbetix.llmbridge4j.core.compression;

import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Closed taxonomy of what a compression call returned. There are just
 * two outcomes:
 *
 * <ul>
 *   <li>{@link Compressed} — the transform produced a new output value
 *       worth substituting for the original. The value is typically a
 *       smaller form of the input but the type does not enforce that.
 *   <li>{@link PassThrough} — the transform deliberately declined to
 *       act; the reason is carried as a string.
 * </ul>
 */
public sealed interface CompressionOutcome
    permits CompressionOutcome.Compressed, CompressionOutcome.PassThrough {
  /**
   * @param value       the compressed value (typically a smaller form)
   * @param stats       accounting for {@code value}
   * @param lossy       whether any information was discarded
   * @param auditCounts optional named counts reported by the transform;
   *                    {@code null} when none are reported
   */
  record Compressed(
    FunctionCallOutputValue value,
    CompressionStats stats,
    boolean lossy,
    @Nullable Map<String, Long> auditCounts
  ) implements CompressionOutcome {
    public Compressed {
      // Null counts stay null rather than becoming an empty map, so "none reported" differs from
      // "reported no entries". Map.copyOf rejects null keys and values.
      auditCounts = auditCounts == null ? null : Map.copyOf(auditCounts);
    }
  }

  /**
   * The reason is stored as given; a null reason is not rejected.
   */
  record PassThrough(String reason) implements CompressionOutcome {}

  static CompressionOutcome compressed(
    FunctionCallOutputValue value,
    CompressionStats stats,
    boolean lossy
  ) {
    // Same as passing null counts to the four-argument form.
    return new Compressed(value, stats, lossy, null);
  }

  /**
   * Factory variant accepting audit counts; {@code null} counts pass
   * through unchanged.
   */
  static CompressionOutcome compressed(
    FunctionCallOutputValue value,
    CompressionStats stats,
    boolean lossy,
    @Nullable Map<String, Long> auditCounts
  ) {
    return new Compressed(value, stats, lossy, auditCounts);
  }

  static CompressionOutcome passThrough(String reason) {
    return new PassThrough(reason);
  }
}
