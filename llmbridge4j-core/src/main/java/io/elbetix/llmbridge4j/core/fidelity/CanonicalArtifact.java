package io.elbetix.llmbridge4j.core.fidelity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.policy.action.PolicyAction;
import io.elbetix.llmbridge4j.core.policy.action.PolicyActionException;
import io.elbetix.llmbridge4j.core.policy.action.PolicyActions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * The canonical pipeline artifact: the OR payload carried alongside its
 * {@link BridgeFidelityEnvelope fidelity record}, its policy-action mutation trace, and
 * optionally the frozen ingress body.
 *
 * @param orPayload the canonical OR payload
 * @param fidelity the fidelity record accumulated so far
 * @param mutations positional policy-action trace (empty when nothing was mutated)
 * @param mutated whether the payload was replaced or mapped since construction
 * @param frozenIngress a deep copy of the ingress native body, or {@code null}; not
 *     serialized
 */
public record CanonicalArtifact<T>(
    @JsonProperty("or_payload") T orPayload,
    BridgeFidelityEnvelope fidelity,
    List<MutationEvent> mutations,
    boolean mutated,
    @JsonIgnore @org.jspecify.annotations.Nullable JsonNode frozenIngress) {

  public CanonicalArtifact {
    // Null becomes an empty trace. The copy keeps later changes to the caller's list out of the
    // trace.
    mutations = mutations == null ? List.of() : List.copyOf(mutations);
  }

  /** A clean artifact: no mutations, no frozen ingress. */
  public CanonicalArtifact(T orPayload, BridgeFidelityEnvelope fidelity) {
    // A clean artifact starts with mutated = false.
    this(orPayload, fidelity, List.of(), false, null);
  }

  /** Replaces the payload, marking the artifact mutated. */
  public CanonicalArtifact<T> withPayload(T newPayload) {
    // Marks the artifact mutated without comparing payloads, even when newPayload equals the old
    // one. Nothing is added to the trace.
    return new CanonicalArtifact<>(newPayload, fidelity, mutations, true, frozenIngress);
  }

  /** Maps the payload, marking the artifact mutated. */
  public <U> CanonicalArtifact<U> mapPayload(Function<? super T, ? extends U> mapper) {
    // The payload type may change from T to U. Fidelity, trace and frozen ingress carry over
    // unchanged.
    return new CanonicalArtifact<>(mapper.apply(orPayload), fidelity, mutations, true, frozenIngress);
  }

  /** Maps the fidelity record, keeping everything else. */
  public CanonicalArtifact<T> mapFidelity(UnaryOperator<BridgeFidelityEnvelope> mapper) {
    // Changing fidelity alone does not set mutated.
    return new CanonicalArtifact<>(orPayload, mapper.apply(fidelity), mutations, mutated, frozenIngress);
  }

  /** Sets the frozen-ingress slot to a deep copy of {@code nativeBody}. */
  public CanonicalArtifact<T> withFrozenIngress(JsonNode nativeBody) {
    // The deep copy keeps later edits to the caller's node out of the frozen slot. A null body
    // throws.
    return new CanonicalArtifact<>(orPayload, fidelity, mutations, mutated, nativeBody.deepCopy());
  }

  /**
   * Applies one policy action to the payload via {@link PolicyActions} and appends the
   * resulting {@link MutationEvent} to the mutation trace. A payload that is not an
   * {@link LlmRequest} throws {@link PolicyActionException}.
   */
  public CanonicalArtifact<T> applyAction(PolicyAction action) {
    // A null payload fails this instanceof check and reaches the exception, which then names
    // "null".
    if (orPayload instanceof LlmRequest request) {
      // The cast is not checked at run time; it relies on the payload having been an LlmRequest.
      @SuppressWarnings("unchecked")
      T newPayload = (T) PolicyActions.apply(request, action);
      // Exactly one MutationEvent is added per applied action, so trace position matches
      // application order.
      List<MutationEvent> appended = new ArrayList<>(mutations);
      appended.add(new MutationEvent(action));
      return new CanonicalArtifact<>(
          newPayload, fidelity, List.copyOf(appended), true, frozenIngress);
    }
    throw new PolicyActionException(
        "applyAction requires an LlmRequest payload; this artifact carries "
            + (orPayload == null ? "null" : orPayload.getClass().getSimpleName()));
  }

  @JsonProperty("or_payload")
  public T orPayload() {
    return orPayload;
  }

  /**
   * Kept out of JSON in both directions: the frozen body is never serialized.
   */
  @JsonIgnore
  public @Nullable JsonNode frozenIngress() {
    return frozenIngress;
  }
}
