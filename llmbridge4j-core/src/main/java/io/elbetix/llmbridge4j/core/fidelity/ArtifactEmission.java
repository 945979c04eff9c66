package io.elbetix.llmbridge4j.core.fidelity;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * The result of re-encoding a typed artifact: the egress body plus a {@link CanonicalArtifact}
 * carrying the post-emission fidelity.
 *
 * @param modelId model id, if any
 * @param body re-encoded egress body
 * @param headers egress headers
 * @param artifact canonical artifact after emission
 * @param egressLosses the emission-time losses; {@link #artifact}'s ledger must end with them
 */
public record ArtifactEmission<T>(
    @Nullable String modelId,
    JsonNode body,
    Map<String, String> headers,
    CanonicalArtifact<T> artifact,
    List<LossEvent> egressLosses) {

  public ArtifactEmission {
    Objects.requireNonNull(body, "body");
    // Null becomes an empty map. Map.copyOf detaches the record from the caller's map and rejects
    // null keys or values.
    headers = headers == null ? Map.of() : Map.copyOf(headers);
    Objects.requireNonNull(artifact, "artifact");
    Objects.requireNonNull(artifact.fidelity(), "artifact.fidelity");
    egressLosses = egressLosses == null ? List.of() : List.copyOf(egressLosses);
    // The artifact's ledger must end with this emission's losses.
    List<LossEvent> ledger = artifact.fidelity().losses();
    // The size check runs first so subList never gets a negative start. Example: ledger [a,b,c]
    // passes with [b,c] or [], and fails with [a,b].
    if (egressLosses.size() > ledger.size()
        || !ledger
            .subList(ledger.size() - egressLosses.size(), ledger.size())
            .equals(egressLosses)) {
      throw new IllegalArgumentException(
          "artifact fidelity ledger must end with the emission's egress losses");
    }
  }
}
