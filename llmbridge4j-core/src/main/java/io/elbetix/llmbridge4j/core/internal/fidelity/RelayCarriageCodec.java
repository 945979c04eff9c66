package io.elbetix.llmbridge4j.core.internal.fidelity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Carries an opaque cargo bag through a metadata map under the reserved
 * llmbridge:carriage key.
 *
 * <p>The envelope holds a version, the cargo and a SHA-256 digest over a
 * canonical form of both. On the way back the cargo is restored only when the
 * envelope is present unchanged and the digest verifies; anything else strips
 * the carrier, restores nothing and reports a finding.
 */
public final class RelayCarriageCodec {

  /** Metadata key under which the envelope rides. */
  public static final String CARRIER_KEY = "llmbridge:carriage";

  /** Envelope schema version this codec understands. */
  public static final int VERSION = 1;

  private static final String VERSION_FIELD = "version";
  private static final String CARGO_FIELD = "cargo";
  private static final String DIGEST_FIELD = "sha256";

  private static final JsonNodeFactory NF = JsonNodeFactory.instance;

  private RelayCarriageCodec() {}

  /**
   * Outcome of {@link #encode}.
   *
   * @param metadata the client bag plus the carrier, when one was written.
   * @param carried whether a carrier was written.
   * @param findings refusals that disqualified the cargo from being carried.
   */
  public record EncodeResult(
    Map<String, JsonNode> metadata,
    boolean carried,
    List<Finding> findings
  ) {
    public EncodeResult {
      metadata = immutable(Objects.requireNonNull(metadata, "metadata"));
      findings = List.copyOf(Objects.requireNonNull(findings, "findings"));
    }
  }

  /**
   * Outcome of {@link #decode}.
   *
   * @param clientMetadata the caller's own metadata with the carrier removed.
   * @param cargo the restored cargo bag; empty when nothing verified.
   * @param findings refusals, including every carrier that failed to verify.
   */
  public record DecodeResult(
    Map<String, JsonNode> clientMetadata,
    Map<String, JsonNode> cargo,
    List<Finding> findings
  ) {
    public DecodeResult {
      clientMetadata = immutable(Objects.requireNonNull(clientMetadata, "clientMetadata"));
      cargo = immutable(Objects.requireNonNull(cargo, "cargo"));
      findings = List.copyOf(Objects.requireNonNull(findings, "findings"));
    }

    /** Whether cargo was restored from a verified carrier. */
    public boolean restored() {
      // A carrier that verifies but holds an empty cargo object still reads as not restored.
      return !cargo.isEmpty();
    }
  }

  /**
   * A carriage finding. Every value is a closed reason code; none carries
   * client-authored text.
   */
  public enum Finding {
    /** The caller already used the reserved metadata key. */
    KEY_COLLISION("relay_carrier_key_collision"),
    /** A key began with the reserved marker but was not the exact carrier key. */
    MANGLED_KEY("relay_carrier_key_mangled"),
    /** The envelope was structurally wrong: bad version, bad cargo, bad digest. */
    MALFORMED_VALUE("relay_carrier_malformed_value"),
    /** The envelope carried a version this codec does not understand. */
    UNSUPPORTED_VERSION("relay_carrier_unsupported_version"),
    /** The stored digest did not cover the stored cargo. */
    INTEGRITY_MISMATCH("relay_carrier_integrity_mismatch");

    private final String reasonCode;

    Finding(String reasonCode) {
      this.reasonCode = reasonCode;
    }

    /** A bounded reason code suitable for diagnostics. */
    public String reasonCode() {
      return reasonCode;
    }
  }

  /**
   * Writes the carrier into the outgoing bag.
   *
   * @param clientMetadata the caller's metadata bag.
   * @param cargo cargo to carry, or {@code null} for none.
   */
  public static EncodeResult encode(
    @Nullable Map<String, JsonNode> clientMetadata,
    @Nullable Map<String, JsonNode> cargo
  ) {
    // Deep-copies every value, so later changes to the returned bag never reach the caller's
    // nodes. A null bag becomes an empty one.
    Map<String, JsonNode> out = mutableCopy(clientMetadata);
    // No cargo means no carrier and no finding; the client bag comes back as it was.
    if (cargo == null || cargo.isEmpty()) {
      return new EncodeResult(immutable(out), false, List.of());
    }
    // The caller's own value under the reserved key is never overwritten. The bag is returned as
    // given and nothing is carried.
    if (out.containsKey(CARRIER_KEY)) {
      return new EncodeResult(immutable(out), false, List.of(Finding.KEY_COLLISION));
    }
    ObjectNode cargoNode = NF.objectNode();
    // A null cargo key fails fast. A null value is stored as JSON null and hashed as "null".
    cargo.forEach((name, node) -> cargoNode.set(Objects.requireNonNull(name, "cargo key"), copy(node)));
    ObjectNode envelope = NF.objectNode();
    envelope.put(VERSION_FIELD, VERSION);
    envelope.set(CARGO_FIELD, cargoNode);
    // The digest covers the cargo exactly as written, so decode can recompute the same canonical
    // text.
    envelope.put(DIGEST_FIELD, digest(VERSION, cargoNode));
    out.put(CARRIER_KEY, envelope);
    return new EncodeResult(immutable(out), true, List.of());
  }

  /**
   * Removes the carrier from an incoming bag and verifies it.
   *
   * @param metadata the incoming metadata bag.
   */
  public static DecodeResult decode(@Nullable Map<String, JsonNode> metadata) {
    Map<String, JsonNode> client = new LinkedHashMap<>();
    List<Finding> findings = new ArrayList<>();
    JsonNode carrier = null;
    // Tracks the key separately from the value. A carrier key mapped to Java null must still be
    // rejected as malformed, not treated as absent.
    boolean carrierWireVisible = false;
    if (metadata != null) {
      for (Map.Entry<String, JsonNode> entry : metadata.entrySet()) {
        if (CARRIER_KEY.equals(entry.getKey())) {
          carrierWireVisible = true;
          carrier = entry.getValue();
          continue;
        }
        // Only checked after the exact match. Each extended key such as "llmbridge:carriage2" adds
        // its own finding, so MANGLED_KEY can repeat. A null key passes through to the client
        // view.
        if (entry.getKey() != null && entry.getKey().startsWith(CARRIER_KEY)) {
          // A key that extends the reserved key is never treated as a usable
          // envelope. Keep it out of the user-visible view and report one
          // bounded, value-free finding.
          findings.add(Finding.MANGLED_KEY);
          continue;
        }
        client.put(entry.getKey(), copy(entry.getValue()));
      }
    }
    // Findings may still hold MANGLED_KEY entries from the scan above.
    if (!carrierWireVisible) {
      return new DecodeResult(immutable(client), Map.of(), List.copyOf(findings));
    }
    if (carrier == null || !carrier.isObject()) {
      findings.add(Finding.MALFORMED_VALUE);
      return rejected(client, findings);
    }
    JsonNode version = carrier.get(VERSION_FIELD);
    // canConvertToInt stops a long from wrapping to 1 through intValue (4294967297 is 2^32 + 1). A
    // float such as 1.0 is rejected as not integral.
    if (version == null || !version.isIntegralNumber() || !version.canConvertToInt()) {
      findings.add(Finding.MALFORMED_VALUE);
      return rejected(client, findings);
    }
    int v = version.intValue();
    if (v != VERSION) {
      findings.add(Finding.UNSUPPORTED_VERSION);
      return rejected(client, findings);
    }
    JsonNode cargoNode = carrier.get(CARGO_FIELD);
    JsonNode digestNode = carrier.get(DIGEST_FIELD);
    if (cargoNode == null || !cargoNode.isObject() || digestNode == null || !digestNode.isTextual()) {
      findings.add(Finding.MALFORMED_VALUE);
      return rejected(client, findings);
    }
    // The digest is recomputed from the received cargo. Sorted keys make the wire key order
    // irrelevant.
    String expected = digest(v, cargoNode);
    String supplied = digestNode.textValue();
    // Only 64 lower-case hex digits are accepted, so an upper-case digest fails even if it names
    // the same bytes. Both arrays are then 32 bytes long when compared.
    if (!isSha256(supplied) || !MessageDigest.isEqual(hexBytes(expected), hexBytes(supplied))) {
      findings.add(Finding.INTEGRITY_MISMATCH);
      return rejected(client, findings);
    }
    Map<String, JsonNode> cargo = new LinkedHashMap<>();
    // Cargo is deep-copied, so the result shares no nodes with the incoming envelope.
    cargoNode.fields().forEachRemaining(field -> cargo.put(field.getKey(), copy(field.getValue())));
    return new DecodeResult(immutable(client), immutable(cargo), List.copyOf(findings));
  }

  /** A rejected decode: the carrier is stripped but no cargo is restored. */
  private static DecodeResult rejected(Map<String, JsonNode> client, List<Finding> findings) {
    return new DecodeResult(immutable(client), Map.of(), List.copyOf(findings));
  }

  /** A SHA-256 digest in its canonical wire form: 64 lower-case hex digits. */
  private static boolean isSha256(String value) {
    if (value == null || value.length() != 64) {
      return false;
    }
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
        return false;
      }
    }
    return true;
  }

  private static byte[] hexBytes(String value) {
    return isSha256(value) ? HexFormat.of().parseHex(value) : new byte[0];
  }

  /** SHA-256 over the canonical form of version and cargo. */
  private static String digest(int version, JsonNode cargo) {
    // Field order must stay "cargo" then "version" to match encode. For example, version 1 with
    // cargo {"b":2,"a":1} hashes {"cargo":{"a":1,"b":2},"version":1}.
    StringBuilder canonical = new StringBuilder();
    canonical.append('{');
    canonical.append("\"cargo\":");
    appendCanonical(cargo, canonical);
    canonical.append(',');
    canonical.append("\"version\":").append(version);
    canonical.append('}');
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(hash);
    } catch (NoSuchAlgorithmException e) {
      // Every compliant Java runtime provides SHA-256.
      throw new IllegalStateException("SHA-256 unavailable", e);
    }
  }

  /** Minimal canonicalization: sorted object keys, Jackson's scalar rendering. */
  private static void appendCanonical(JsonNode node, StringBuilder out) {
    if (node == null || node.isNull()) {
      out.append("null");
    } else if (node.isObject()) {
      out.append('{');
      List<String> names = new ArrayList<>();
      node.fieldNames().forEachRemaining(names::add);
      Collections.sort(names);
      for (int i = 0; i < names.size(); i++) {
        if (i > 0) {
          out.append(',');
        }
        String name = names.get(i);
        // Keys go through a TextNode so quotes and escapes follow JSON string rules.
        out.append(NF.textNode(name)).append(':');
        appendCanonical(node.get(name), out);
      }
      out.append('}');
    } else if (node.isArray()) {
      out.append('[');
      for (int i = 0; i < node.size(); i++) {
        if (i > 0) {
          out.append(',');
        }
        appendCanonical(node.get(i), out);
      }
      out.append(']');
    } else {
      // Scalars use Jackson's text, so 1 and 1.0 hash differently.
      out.append(node.toString());
    }
  }

  private static Map<String, JsonNode> mutableCopy(@Nullable Map<String, JsonNode> source) {
    Map<String, JsonNode> out = new LinkedHashMap<>();
    if (source != null) {
      source.forEach((k, v) -> out.put(k, copy(v)));
    }
    return out;
  }

  private static Map<String, JsonNode> immutable(Map<String, JsonNode> source) {
    // Keeps insertion order and returns a detached, unmodifiable view. Empty maps collapse to
    // Map.of().
    return source.isEmpty() ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(source));
  }

  private static JsonNode copy(@Nullable JsonNode node) {
    // Maps built here never hold a Java null value; it becomes a JSON null node.
    return node == null ? NF.nullNode() : node.deepCopy();
  }
}
