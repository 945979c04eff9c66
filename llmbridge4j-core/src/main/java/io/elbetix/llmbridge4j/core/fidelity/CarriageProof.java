package io.elbetix.llmbridge4j.core.fidelity;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Objects;

/**
 * A carriage proof: a non-empty list of {@link CoveredLeaf covered leaves}, each naming an
 * OR path and the native pointer its value was carried to.
 */
public record CarriageProof(List<CarriageProof.CoveredLeaf> coveredLeaves) {

  public CarriageProof {
    Objects.requireNonNull(coveredLeaves, "coveredLeaves");
    // Both null and empty are rejected. A proof always names at least one leaf.
    if (coveredLeaves.isEmpty()) {
      throw new IllegalArgumentException("a carriage proof must enumerate at least one covered leaf");
    }
    // Copied only after validation. List.copyOf also rejects null leaves.
    coveredLeaves = List.copyOf(coveredLeaves);
  }

  /**
   * One carried leaf: the OR path and its source value, and the native pointer the value
   * landed on with the native value found there.
   */
  public record CoveredLeaf(
      String orPath, JsonNode sourceValue, String nativePointer, JsonNode nativeWitness) {

    public CoveredLeaf {
      Objects.requireNonNull(orPath, "orPath");
      Objects.requireNonNull(sourceValue, "sourceValue");
      Objects.requireNonNull(nativePointer, "nativePointer");
      Objects.requireNonNull(nativeWitness, "nativeWitness");
      // An empty JSON Pointer addresses the whole document, so root-level pointers are refused for
      // both sides.
      if (orPath.isEmpty() || nativePointer.isEmpty()) {
        throw new IllegalArgumentException(
            "orPath and nativePointer must be concrete pointers, not the document root");
      }
      // Defensive copies so the proof does not alias caller-owned nodes.
      sourceValue = sourceValue.deepCopy();
      nativeWitness = nativeWitness.deepCopy();
    }
  }
}
