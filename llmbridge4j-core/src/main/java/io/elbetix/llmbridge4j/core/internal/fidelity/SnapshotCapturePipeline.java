package io.elbetix.llmbridge4j.core.internal.fidelity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.fidelity.FidelityPolicy;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.LossKind;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.fidelity.ProviderSnapshot;
import io.elbetix.llmbridge4j.core.fidelity.SnapshotRedactor;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Policy, redaction, serialization and size-cap pipeline for capturing a
 * provider snapshot of an exchange. Every failure drops the snapshot and is
 * reported as a diagnostic loss event.
 */
public final class SnapshotCapturePipeline {

  private final FidelityPolicy policy;
  private final SnapshotRedactor redactor;
  private final ObjectMapper mapper;
  private final long snapshotSizeCapBytes;

  /**
   * Result of a capture.
   *
   * @param snapshot the redacted snapshot, or {@code null} when capture was
   *   omitted or failed
   * @param extraLosses losses introduced by the capture itself
   */
  public record Decision(@Nullable ProviderSnapshot snapshot, List<LossEvent> extraLosses) {}

  /** Build a pipeline bound to a policy, a redactor and a size cap. */
  public SnapshotCapturePipeline(
    FidelityPolicy policy,
    SnapshotRedactor redactor,
    ObjectMapper mapper,
    long snapshotSizeCapBytes
  ) {
    this.policy = policy;
    this.redactor = redactor;
    this.mapper = mapper;
    this.snapshotSizeCapBytes = snapshotSizeCapBytes;
  }

  /**
   * Decide and (if admitted) capture a snapshot for the exchange.
   *
   * @param adapter source adapter (used for the final breadcrumb loss event)
   * @param nativeRequest native request body; deep-copied internally by the pipeline
   * @param nativeResponse native response body; deep-copied internally by the pipeline (may be {@code null})
   * @param existingLosses upstream losses for the policy decision
   */
  public Decision capture(
    ProviderAdapter adapter,
    @Nullable JsonNode nativeRequest,
    @Nullable JsonNode nativeResponse,
    List<LossEvent> existingLosses
  ) {
    // The policy is checked before any copying, so an omitted snapshot costs nothing and adds no
    // loss event.
    if (!shouldIncludeSnapshot(existingLosses)) {
      return new Decision(null, List.of());
    }

    // Deep-copy at the entry point so a redactor that mutates its input
    // cannot reach the caller's request or response body.
    JsonNode reqCopy = nativeRequest == null ? null : nativeRequest.deepCopy();
    JsonNode respCopy = nativeResponse == null ? null : nativeResponse.deepCopy();
    ProviderSnapshot raw = new ProviderSnapshot(adapter.providerId(), "unknown", reqCopy, respCopy, Map.of());

    ProviderSnapshot redacted;
    try {
      redacted = redactor.redact(raw);
    } catch (RuntimeException e) {
      return new Decision(
        null,
        List.of(
          makeLossEvent(
            adapter,
            LossCategory.SNAPSHOT_META,
            "snapshot_redactor_failed",
            // Note: no stack trace; class simple-name only to avoid
            // leaking internals into telemetry.
            TextNode.valueOf(e.getClass().getSimpleName())
          )
        )
      );
    }

    // A null result means the redactor chose to drop the snapshot. It is logged as a loss rather
    // than silently omitted.
    if (redacted == null) {
      return new Decision(null, List.of(makeLossEvent(adapter, LossCategory.SNAPSHOT_META, "snapshot_redacted_dropped", null)));
    }

    // Size cap: enforced on the serialized redacted snapshot.
    byte[] bytes;
    try {
      // The cap applies to the redacted form, so fields removed by redaction do not count.
      bytes = mapper.writeValueAsBytes(redacted);
    } catch (JsonProcessingException e) {
      return new Decision(
        null,
        List.of(
          makeLossEvent(adapter, LossCategory.SNAPSHOT_META, "snapshot_serialization_failed", TextNode.valueOf(e.getClass().getSimpleName()))
        )
      );
    }
    // The cap is inclusive. With a cap of 1024, a 1024-byte snapshot is kept and a 1025-byte one
    // is dropped. A cap of 0 drops every non-empty serialization.
    if (bytes.length > snapshotSizeCapBytes) {
      return new Decision(
        null,
        List.of(
          makeLossEvent(
            adapter,
            LossCategory.SNAPSHOT_META,
            "snapshot_size_cap_exceeded",
            TextNode.valueOf("<" + bytes.length + " bytes>")
          )
        )
      );
    }
    return new Decision(redacted, List.of());
  }

  private boolean shouldIncludeSnapshot(List<LossEvent> losses) {
    // This is an exhaustive switch over the policy enum, so a new policy constant must be handled
    // here before the code compiles.
    return switch (policy) {
      case LOSSLESS_SAME_PROVIDER_PREFERRED -> true;
      // A snapshot is captured only when upstream already reported at least one loss.
      case BEST_EFFORT_WITH_LOSS_LOG -> !losses.isEmpty();
      case BEST_EFFORT_NO_SNAPSHOT, STRICT_FAIL_ON_LOSS -> false;
    };
  }

  /**
   * The given losses plus the decision's extra losses; the given list itself
   * when the decision added none.
   */
  public static List<LossEvent> mergedLosses(List<LossEvent> losses, Decision decision) {
    // Returns the same list instance, not a copy, when nothing was added.
    if (decision.extraLosses().isEmpty()) return losses;
    return Stream.concat(losses.stream(), decision.extraLosses().stream()).toList();
  }

  private static LossEvent makeLossEvent(
    ProviderAdapter adapter,
    LossCategory category,
    String reasonCode,
    @Nullable JsonNode sourceValue
  ) {
    return new LossEvent(
      adapter.providerId(),
      null,
      // Synthetic pointer for snapshot-stage loss events.
      "/snapshot",
      category,
      reasonCode,
      sourceValue,
      null,
      false,
      null,
      // Only the snapshot is dropped, so the event is diagnostic.
      PathDomain.META,
      Phase.INGEST,
      null,
      LossKind.DIAGNOSTIC
    );
  }
}
