package io.elbetix.llmbridge4j.core.fidelity;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.elbetix.llmbridge4j.core.envelope.ObservationTier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * Fidelity envelope carried as a side channel through the bridging pipeline.
 * Accumulates provider snapshots and loss events; every mutator returns a new
 * envelope.
 *
 * <p>Fields:
 * <ul>
 *   <li>{@code origin} — the request's origin.</li>
 *   <li>{@code providerSnapshots} — provider snapshots keyed by provider id.</li>
 *   <li>{@code losses} — accumulating list of loss events.</li>
 *   <li>{@code policy} — the fidelity policy in force.</li>
 *   <li>{@code observationTier} — the observation tier, if any.</li>
 *   <li>{@code schemaVersion} — the envelope schema version.</li>
 * </ul>
 */
public record BridgeFidelityEnvelope(
    Origin origin,
    @JsonProperty("provider_snapshots") Map<String, ProviderSnapshot> providerSnapshots,
    List<LossEvent> losses,
    FidelityPolicy policy,
    @JsonProperty("observation_tier") @Nullable ObservationTier observationTier,
    @JsonProperty("schema_version") int schemaVersion) {

  public BridgeFidelityEnvelope {
    // Null becomes empty. The copies reject null elements, and Map.copyOf gives no iteration-order
    // guarantee.
    providerSnapshots = providerSnapshots == null ? Map.of() : Map.copyOf(providerSnapshots);
    losses = losses == null ? List.of() : List.copyOf(losses);
  }

  /** Returns a new envelope with the loss event appended to the accumulator. */
  public BridgeFidelityEnvelope addLossEvent(LossEvent event) {
    // Copies before appending, so the original envelope keeps its list unchanged.
    ArrayList<LossEvent> updated = new ArrayList<>(losses);
    updated.add(event);
    return new BridgeFidelityEnvelope(
        origin, providerSnapshots, List.copyOf(updated), policy, observationTier, schemaVersion);
  }

  /** Returns a new envelope with the losses appended to the accumulator (no-op when null or empty). */
  public BridgeFidelityEnvelope addLossEvents(List<LossEvent> additional) {
    // Returns this instance itself when there is nothing to append, for null and empty alike.
    if (additional == null || additional.isEmpty()) {
      return this;
    }
    ArrayList<LossEvent> updated = new ArrayList<>(losses.size() + additional.size());
    updated.addAll(losses);
    updated.addAll(additional);
    // The mutable list is passed on directly; the canonical constructor copies it.
    return new BridgeFidelityEnvelope(
        origin, providerSnapshots, updated, policy, observationTier, schemaVersion);
  }

  /** Returns a new envelope with {@code snapshot} recorded under {@code providerId}. */
  public BridgeFidelityEnvelope withProviderSnapshot(String providerId, ProviderSnapshot snapshot) {
    LinkedHashMap<String, ProviderSnapshot> updated = new LinkedHashMap<>(providerSnapshots);
    // An existing snapshot under the same id is replaced, not merged.
    updated.put(providerId, snapshot);
    return new BridgeFidelityEnvelope(
        origin, Map.copyOf(updated), losses, policy, observationTier, schemaVersion);
  }

  /**
   * Replaces the snapshot recorded under {@code providerId} with the result of applying
   * {@code reconcile} to it, preserving the rest of the envelope. No-op when there is no
   * entry for {@code providerId}.
   */
  public BridgeFidelityEnvelope updateProviderSnapshot(
      String providerId, UnaryOperator<ProviderSnapshot> reconcile) {
    // With no entry for the id, reconcile is never called and no snapshot is added.
    ProviderSnapshot existing = providerSnapshots.get(providerId);
    if (existing == null) {
      return this;
    }
    return withProviderSnapshot(providerId, reconcile.apply(existing));
  }

  /**
   * The explicit accessors repeat the components' snake_case JSON names.
   */
  @JsonProperty("provider_snapshots")
  public Map<String, ProviderSnapshot> providerSnapshots() {
    return providerSnapshots;
  }

  @JsonProperty("observation_tier")
  public @Nullable ObservationTier observationTier() {
    return observationTier;
  }

  @JsonProperty("schema_version")
  public int schemaVersion() {
    return schemaVersion;
  }
}
