package io.elbetix.llmbridge4j.core.internal.fidelity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * The set of provider-native regions that carry signed material, grouped by
 * provider.
 *
 * <p>The inventory is the classpath resource
 * {@code fidelity/signed-regions.json}. Each region names the provider it
 * belongs to, the container pointer patterns it applies to, the match
 * condition a container must satisfy, and the pointers of the signed fields
 * inside a matched container.
 */
final class SignedRegionRegistry {

  private static final String INVENTORY_PATH = "fidelity/signed-regions.json";

  private final Map<String, List<SignedRegionSpec>> specsByProvider;

  private SignedRegionRegistry(List<SignedRegionSpec> specs) {
    // Providers come from asText, which never yields null. A region without a provider is grouped
    // under "".
    this.specsByProvider =
      specs
        .stream()
        .collect(Collectors.groupingBy(SignedRegionSpec::provider,
            Collectors.toUnmodifiableList()));
  }

  /** The shipped inventory, loaded once from the classpath resource. */
  static SignedRegionRegistry instance() {
    return Holder.INSTANCE;
  }

  /** Regions declared for a provider adapter ID; empty when none are pinned. */
  List<SignedRegionSpec> regionsForProvider(String providerId) {
    // An unknown provider yields an empty list, never null.
    return specsByProvider.getOrDefault(providerId, List.of());
  }

  /**
   * One pinned region: the container shape it matches, where the signed
   * material sits inside a matched container, and the provider it belongs to.
   */
  record SignedRegionSpec(
    String id,
    String provider,
    List<String> containerPointerPatterns,
    MatchCondition match,
    List<String> signedFieldPointers
  ) {}

  /**
   * A native-content condition on one field of a container: either the field
   * is present, or it equals a given value.
   */
  record MatchCondition(String field, @Nullable JsonNode equals, boolean present) {
    static MatchCondition equals(String field, JsonNode value) {
      return new MatchCondition(field, value, false);
    }

    static MatchCondition present(String field) {
      return new MatchCondition(field, null, true);
    }

    boolean matches(JsonNode container) {
      JsonNode value = container.get(field);
      if (present) {
        // An explicit JSON null in the container counts as present, because get returns a null
        // node rather than null.
        return value != null;
      }
      // Relies on Jackson node equality, including the node type of the pinned value.
      return value != null && value.equals(equals);
    }
  }

  /** Loads the inventory from the classpath resource on first use. */
  private static final class Holder {

    /**
     * Loaded on the first instance() call, and class initialization makes that thread-safe. A load
     * failure surfaces as ExceptionInInitializerError, and later calls fail with
     * NoClassDefFoundError.
     */
    static final SignedRegionRegistry INSTANCE = load();

    private static SignedRegionRegistry load() {
      try (InputStream in = SignedRegionRegistry.class.getClassLoader().getResourceAsStream(INVENTORY_PATH)) {
        if (in == null) {
          throw new IllegalStateException("Signed-region inventory missing on classpath: " + INVENTORY_PATH);
        }
        JsonNode root = new ObjectMapper().readTree(in);
        List<SignedRegionSpec> specs = new ArrayList<>();
        // A missing "regions" array iterates nothing and yields an empty registry.
        for (JsonNode region : root.path("regions")) {
          List<String> patterns = new ArrayList<>();
          region.path("containerPointerPatterns").forEach(p -> patterns.add(p.asText()));
          List<String> signed = new ArrayList<>();
          region.path("signedFieldPointers").forEach(p -> signed.add(p.asText()));
          JsonNode matchNode = region.path("match");
          MatchCondition match;
          // An "equals" key selects value matching even when its value is JSON null. A missing
          // "field" becomes "".
          if (matchNode.has("equals")) {
            match = MatchCondition.equals(matchNode.path("field").asText(), matchNode.get("equals"));
          } else {
            match = MatchCondition.present(matchNode.path("field").asText());
          }
          specs.add(
            new SignedRegionSpec(region.path("id").asText(), region.path("provider").asText(), List.copyOf(patterns),
              match, List.copyOf(signed))
          );
        }
        return new SignedRegionRegistry(List.copyOf(specs));
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
  }
}
