package io.elbetix.llmbridge4j.core.or.v1.spi;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.fidelity.CarriageProof;
import io.elbetix.llmbridge4j.core.fidelity.EmissionEvidence;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Pure form spec for a provider HTTP call: model id + native body + headers, plus the losses and
 * carriage proofs produced while shaping it. Returned by {@link
 * ProviderAdapter#prepareNative(io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest,
 * io.elbetix.llmbridge4j.core.deployment.EmissionContext)}.
 *
 * <p>The model id must be non-blank; headers, losses and carriage proofs are copied into immutable
 * collections, with {@code null} treated as empty.
 */
public record ShapedRequest(
    String modelId,
    JsonNode body,
    Map<String, String> headers,
    List<LossEvent> losses,
    List<CarriageProof> carriageProofs) {
  public ShapedRequest {
    Objects.requireNonNull(modelId, "modelId");
    // Checked after the null check, so "" and "  " are both rejected with
    // IllegalArgumentException.
    if (modelId.isBlank()) {
      throw new IllegalArgumentException("modelId must be non-blank");
    }
    Objects.requireNonNull(body, "body");
    // The copyOf calls take immutable snapshots, so later changes to the caller's collections
    // don't show. They throw NullPointerException on null keys, values or elements.
    headers = headers == null ? Map.of() : Map.copyOf(headers);
    losses = losses == null ? List.of() : List.copyOf(losses);
    carriageProofs = carriageProofs == null ? List.of() : List.copyOf(carriageProofs);
  }

  /** Constructor without carriage proofs. */
  public ShapedRequest(
      String modelId, JsonNode body, Map<String, String> headers, List<LossEvent> losses) {
    // Carriage proofs default to an empty list.
    this(modelId, body, headers, losses, List.of());
  }

  /**
   * Builds a request taking its losses and carriage proofs from the supplied evidence.
   */
  public static ShapedRequest from(
      String modelId, JsonNode body, Map<String, String> headers, EmissionEvidence evidence) {
    // Losses and proofs are copied from the evidence here, so later additions to the evidence
    // don't reach this request.
    Objects.requireNonNull(evidence, "evidence");
    return new ShapedRequest(
        modelId, body, headers, evidence.losses(), evidence.carriageProofs());
  }
}
