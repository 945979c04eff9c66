package io.elbetix.llmbridge4j.core.internal.fidelity;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Structural diff between an original JSON document and its round-tripped
 * copy. Produces one {@link LossEvent} per discrepancy.
 *
 * <p>The differ is schema-agnostic: it walks paths, not schemas. Objects are
 * walked recursively by the original's fields; arrays element by element.
 *
 * <p>Leaf numbers are compared by value: integral nodes via
 * {@code BigInteger}, so precision above 2^53 is kept.
 *
 * <p>When the round-tripped array has fewer elements than the original, each
 * missing trailing element is reported as {@code LossCategory.DROPPED} with
 * reason {@code array_element_missing}.
 */
public final class StructuralDiffer {

  private StructuralDiffer() {}

  /**
   * Diff {@code original} against {@code roundTrip}. Returns a list of
   * {@link LossEvent}s describing each value that did not survive verbatim.
   */
  public static List<LossEvent> diff(String sourceProvider, JsonNode original, JsonNode roundTrip) {
    List<LossEvent> out = new ArrayList<>();
    walk("", original, roundTrip, sourceProvider, out);
    return out;
  }

  private static void walk(
    String path,
    JsonNode original,
    JsonNode roundTrip,
    String sourceProvider,
    List<LossEvent> out
  ) {
    // A null or missing original is never a loss, so a value the round trip added or filled in
    // goes unreported.
    if (original == null || original.isNull() || original.isMissingNode()) {
      return;
    }
    // A JSON null in the round trip counts as dropped, just like an absent field.
    if (roundTrip == null || roundTrip.isNull() || roundTrip.isMissingNode()) {
      out.add(
        new LossEvent(
          sourceProvider,
          null,
          path.isEmpty() ? "/" : path,
          LossCategory.DROPPED,
          "field_missing_in_roundtrip",
          original,
          null,
          true,
          null,
          PathDomain.NATIVE_SOURCE,
          Phase.INGEST,
          null
        )
      );
      return;
    }

    if (original.isObject() && roundTrip.isObject()) {
      // Only the original's fields are walked; extra round-trip fields are ignored.
      Iterator<Map.Entry<String, JsonNode>> it = original.fields();
      while (it.hasNext()) {
        Map.Entry<String, JsonNode> entry = it.next();
        // A key "a/b" becomes the path segment "/a~1b".
        String childPath = path + "/" + escapePointer(entry.getKey());
        walk(childPath, entry.getValue(), roundTrip.get(entry.getKey()), sourceProvider, out);
      }
      return;
    }

    if (original.isArray() && roundTrip.isArray()) {
      // Walk the common prefix, then report each trailing element the
      // round-tripped array lost.
      int origSize = original.size();
      int rtSize = roundTrip.size();
      // Extra round-trip elements are ignored. For example, [1,2,3] against [1] reports /1 and /2
      // as missing.
      int common = Math.min(origSize, rtSize);
      for (int i = 0; i < common; i++) {
        walk(path + "/" + i, original.get(i), roundTrip.get(i), sourceProvider, out);
      }
      for (int i = common; i < origSize; i++) {
        out.add(
          new LossEvent(
            sourceProvider,
            null,
            path + "/" + i,
            LossCategory.DROPPED,
            "array_element_missing",
            original.get(i),
            null,
            true,
            null,
            PathDomain.NATIVE_SOURCE,
            Phase.INGEST,
            null
          )
        );
      }
      return;
    }

    // Leaf, or a container whose kind changed — compare.
    if (!leafEquals(original, roundTrip)) {
      // Type coercion or value coercion. Categorize by node type.
      String reasonCode = categorizeCoercion(original, roundTrip);
      out.add(
        new LossEvent(
          sourceProvider,
          null,
          path.isEmpty() ? "/" : path,
          LossCategory.COERCED,
          reasonCode,
          original,
          roundTrip,
          true,
          null,
          PathDomain.NATIVE_SOURCE,
          Phase.INGEST,
          null
        )
      );
    }
  }

  /**
   * Scalar equality that preserves BigInteger precision. Integrals compared
   * via {@code BigInteger}; other numbers via {@code BigDecimal.compareTo} (so
   * 1.0 == 1.00). Non-numeric leaves fall back to Jackson {@code equals}.
   */
  private static boolean leafEquals(JsonNode a, JsonNode b) {
    if (a.isNumber() && b.isNumber()) {
      if (a.isIntegralNumber() && b.isIntegralNumber()) {
        // BigInteger keeps 9007199254740993 and 9007199254740992 distinct, though both become the
        // same double.
        return a.bigIntegerValue().equals(b.bigIntegerValue());
      }
      // Mixed integral and decimal values compare by value, so 1 and 1.0 are equal and not
      // reported.
      return a.decimalValue().compareTo(b.decimalValue()) == 0;
    }
    return a.equals(b);
  }

  private static String categorizeCoercion(JsonNode original, JsonNode roundTrip) {
    // Int and double share the NUMBER node type. So 1 against 1.5 is value_coercion, while "1"
    // against 1 is type_coercion.
    if (original.getNodeType() != roundTrip.getNodeType()) {
      return "type_coercion";
    }
    return "value_coercion";
  }

  private static String escapePointer(String segment) {
    // JsonPointer escaping per RFC 6901: ~ → ~0, / → ~1
    return segment.replace("~", "~0").replace("/", "~1");
  }
}
