package io.elbetix.llmbridge4j.core.compression;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.transform.TransformDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * Resolved compression configuration. Combines the profile selection
 * and the per-transform options allowlist.
 *
 * <ul>
 *   <li>Enforces positive values on
 *       {@code perTransformBudgetMillis}, {@code perRequestBudgetMillis}
 *       and {@code maxOutputBytes}.
 *   <li>Enforces the {@code profile != null && transforms != null}
 *       rule: the compact ctor throws {@link IllegalArgumentException}
 *       on that combination.
 *   <li>Exposes a {@link #profile(String)} static factory and a
 *       {@link Builder} for ergonomic construction without
 *       positional-ctor argument bloat.
 * </ul>
 *
 * <p>{@code tokenEstimator} is never null; it defaults to
 * {@link TokenEstimator#DEFAULT}.
 */
public record CompressionConfig(
    @Nullable String profile,
    @Nullable List<String> transforms,
    Map<String, JsonNode> transformOptions,
    TokenEstimator tokenEstimator,
    boolean retainOriginals,
    long perTransformBudgetMillis,
    long perRequestBudgetMillis,
    @Nullable FacetSelection facetSelection,
    long maxOutputBytes
) {
  /**
   * 10_485_760 is 10 × 1024 × 1024 bytes. The builder starts from this value; callers of the
   * canonical constructor must supply their own positive limit.
   */
  public static final long DEFAULT_MAX_OUTPUT_BYTES = 10_485_760L; // 10 MB

  /**
   * The profile/transforms clash is checked before any copying, and the numeric limits are checked
   * last. List.copyOf and Map.copyOf throw NullPointerException on a null element, key or value,
   * so a list such as ["a", null] fails here. A null transforms stays null, which is not the same
   * as an empty list.
   */
  public CompressionConfig {
    if (profile != null && transforms != null) {
      throw new IllegalArgumentException(
          "CompressionConfig: 'profile' and 'transforms' are mutually exclusive — set at most one"
      );
    }
    transforms = transforms == null ? null : List.copyOf(transforms);
    transformOptions = transformOptions == null ? Map.of() : Map.copyOf(transformOptions);
    if (tokenEstimator == null) {
      tokenEstimator = TokenEstimator.DEFAULT;
    }
    if (perTransformBudgetMillis <= 0) {
      throw new IllegalArgumentException(
          "CompressionConfig: perTransformBudgetMillis must be positive, got " + perTransformBudgetMillis
      );
    }
    if (perRequestBudgetMillis <= 0) {
      throw new IllegalArgumentException(
          "CompressionConfig: perRequestBudgetMillis must be positive, got " + perRequestBudgetMillis
      );
    }
    if (maxOutputBytes <= 0) {
      throw new IllegalArgumentException(
          "CompressionConfig: maxOutputBytes must be positive, got " + maxOutputBytes
      );
    }
  }

  /**
   * Facet-based selection that drove this config's resolution. Retained
   * for downstream introspection / re-run. {@code null} when resolution
   * came from an explicit id-list ({@code transforms}) or a built-in
   * profile ({@code profile}); non-null when facet-axis fields on the
   * builder were used.
   */
  public record FacetSelection(
      @Nullable String profile,
      @Nullable List<String> explicitIds,
      @Nullable List<String> presetIds,
      List<String> groups,
      @Nullable LossTier lossTierAtMost,
      Set<String> excludeIds
  ) {
    /**
     * Null explicitIds and presetIds stay null so seedIds can tell "not given" from an empty list.
     * Groups and excludeIds fall back to empty collections.
     */
    public FacetSelection {
      explicitIds = explicitIds == null ? null : List.copyOf(explicitIds);
      presetIds = presetIds == null ? null : List.copyOf(presetIds);
      groups = groups == null ? List.of() : List.copyOf(groups);
      excludeIds = excludeIds == null ? Set.of() : Set.copyOf(excludeIds);
    }

    /**
     * Re-runs the selection against the supplied descriptor surface —
     * useful for consumers that registered extension descriptors after
     * the main builder {@code build()} ran.
     */
    public List<String> resolveAgainst(java.util.List<io.elbetix.llmbridge4j.core.transform.TransformDescriptor> descriptorSurface) {
      // Starts from the stored raw inputs, not from the config's already-resolved transforms list.
      return CompressionSelectionResolver.resolve(
          profile,
          seedIds(),
          groups,
          lossTierAtMost,
          excludeIds,
          descriptorSurface);
    }

    /**
     * For example, explicit [a, b] and preset [b, c] give [a, b, c]: explicit ids come first and a
     * duplicate keeps its first position. With no preset, the explicit list is returned as is,
     * even when it is null.
     */
    private List<String> seedIds() {
      // Union {@code explicitIds} (from {@code transforms(...)}) and
      // {@code presetIds} (from {@code preset(...)}). Neither replaces the
      // other — explicit ids survive even when a preset list overlaps.
      if (presetIds == null) {
        return explicitIds;
      }
      java.util.LinkedHashSet<String> seed = new java.util.LinkedHashSet<>();
      if (explicitIds != null) seed.addAll(explicitIds);
      seed.addAll(presetIds);
      return new ArrayList<>(seed);
    }
  }

  /** Convenience: profile-only construction (no allowlist, default estimator, retain disabled). */
  public static CompressionConfig profile(String profileName) {
    // Goes through build, so the default budgets apply. The name is not checked against
    // CompressionProfiles here.
    return builder().profile(profileName).build();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Materializes a builder pre-populated from this config's existing
   * state. Used by {@link #update} for ergonomic in-place edits:
   *
   * <pre>{@code
   * var adjusted = baseline.update(b -> b
   *     .perTransformBudgetMillis(5)
   *     .excludeTransforms("tool-output.log-dedup"));
   * }</pre>
   */
  public Builder toBuilder() {
    Builder b = new Builder()
        .transformOptions(transformOptions)
        .tokenEstimator(tokenEstimator)
        .retainOriginals(retainOriginals)
        .perTransformBudgetMillis(perTransformBudgetMillis)
        .perRequestBudgetMillis(perRequestBudgetMillis)
        .maxOutputBytes(maxOutputBytes);
    // A facet-derived config holds the resolved list in transforms and a null profile, so the raw
    // inputs are restored instead. Copying the resolved list would feed it back to the resolver as
    // explicit seed ids.
    if (facetSelection != null) {
      b.profile(facetSelection.profile());
      b.transforms(facetSelection.explicitIds());
      b.preset(facetSelection.presetIds());
      b.groups(facetSelection.groups().toArray(new String[0]));
      b.lossTierAtMost(facetSelection.lossTierAtMost());
      b.excludeTransforms(facetSelection.excludeIds().toArray(new String[0]));
    } else {
      // Without a facet selection, profile and transforms carry the whole selection.
      b.profile(profile)
          .transforms(transforms);
    }
    return b;
  }

  /**
   * Convenience for in-place edit:
   * {@code baseline.update(b -> b.perTransformBudgetMillis(5))}
   * returns a new config with the supplied mutator applied to
   * a {@link #toBuilder} pre-loaded with this config's state.
   */
  public CompressionConfig update(UnaryOperator<Builder> mutator) {
    // Whatever builder the mutator returns is what gets built. This config itself is never
    // changed.
    return mutator.apply(toBuilder()).build();
  }

  public static final class Builder {
    private @Nullable String profile;
    private @Nullable List<String> transforms;

    // Facet-based selection accumulators. {@link #build} compiles these
    // into a resolved {@link #transforms} list before construction, then
    // carries the raw inputs forward via {@link FacetSelection}.
    private final List<String> groups = new ArrayList<>();
    /**
     * A set, so a repeated exclusion collapses into its first occurrence. Groups, by contrast,
     * keep duplicates.
     */
    private final java.util.LinkedHashSet<String> excludeTransforms = new java.util.LinkedHashSet<>();
    private @Nullable LossTier lossTierAtMost;
    private @Nullable List<String> preset;

    private Map<String, JsonNode> transformOptions = Map.of();
    private TokenEstimator tokenEstimator = TokenEstimator.DEFAULT;
    private boolean retainOriginals = false;
    /**
     * Default budgets are 10 ms per transform and 50 ms per request. Setters accept any value;
     * build rejects anything below 1.
     */
    private long perTransformBudgetMillis = 10L;
    private long perRequestBudgetMillis = 50L;
    private long maxOutputBytes = DEFAULT_MAX_OUTPUT_BYTES;

    public Builder profile(@Nullable String profile) {
      this.profile = profile;
      return this;
    }

    public Builder transforms(@Nullable List<String> transforms) {
      this.transforms = transforms == null ? null : List.copyOf(transforms);
      return this;
    }

    /**
     * Adds tag-predicate expressions to the facet-based selection axis.
     * {@code null} entries are ignored.
     *
     * @param facetExpressions one or more expressions over the descriptor tags
     */
    public Builder groups(String... facetExpressions) {
      // A null varargs array counts as no arguments.
      if (facetExpressions != null) {
        for (String expression : facetExpressions) {
          if (expression != null) {
            this.groups.add(expression);
          }
        }
      }
      return this;
    }

    // Caps the selection at descriptors whose {@link LossTier} sits at or
    // below the supplied ceiling.
    public Builder lossTierAtMost(@Nullable LossTier tier) {
      this.lossTierAtMost = tier;
      return this;
    }

    // Ids to prune from the resolved selection; {@code null} entries are ignored.
    public Builder excludeTransforms(String... ids) {
      if (ids != null) {
        for (String id : ids) {
          if (id != null) {
            this.excludeTransforms.add(id);
          }
        }
      }
      return this;
    }

    // Preset id list. Kept as a distinct accumulator (rather than aliasing
    // onto {@link #transforms}) so the builder can compose
    // {@code preset + transforms + groups} into a single resolved list at
    // {@link #build}.
    public Builder preset(@Nullable List<String> preset) {
      // Even an empty list is non-null, so it switches build onto the resolver path.
      this.preset = preset == null ? null : List.copyOf(preset);
      return this;
    }

    public Builder transformOptions(Map<String, JsonNode> transformOptions) {
      this.transformOptions = transformOptions == null ? Map.of() : Map.copyOf(transformOptions);
      return this;
    }

    public Builder tokenEstimator(TokenEstimator tokenEstimator) {
      this.tokenEstimator = tokenEstimator == null ? TokenEstimator.DEFAULT : tokenEstimator;
      return this;
    }

    public Builder retainOriginals(boolean retainOriginals) {
      this.retainOriginals = retainOriginals;
      return this;
    }

    public Builder perTransformBudgetMillis(long perTransformBudgetMillis) {
      this.perTransformBudgetMillis = perTransformBudgetMillis;
      return this;
    }

    public Builder perRequestBudgetMillis(long perRequestBudgetMillis) {
      this.perRequestBudgetMillis = perRequestBudgetMillis;
      return this;
    }

    public Builder maxOutputBytes(long maxOutputBytes) {
      this.maxOutputBytes = maxOutputBytes;
      return this;
    }

    public CompressionConfig build() {
      // When any facet-based selection input ({@code groups},
      // {@code lossTierAtMost}, {@code excludeTransforms}, {@code preset})
      // is active, run the resolver to synthesize an explicit id list and
      // feed that into the canonical {@code transforms} field. The raw
      // inputs are carried forward as a {@link FacetSelection}.
      String effectiveProfile = this.profile;
      List<String> effectiveTransforms = this.transforms;
      FacetSelection facetSelection = null;

      // Only these four inputs switch on the resolver; profile or transforms alone go straight to
      // the constructor. For example, preset(List.of()) makes it active, while groups() with no
      // arguments does not.
      boolean facetSelectionActive = !groups.isEmpty()
          || lossTierAtMost != null
          || !excludeTransforms.isEmpty()
          || preset != null;

      if (facetSelectionActive) {
        // The resolved config carries no profile, so the compact ctor's
        // mutual-exclusion check would not fire; enforce it here.
        if (this.profile != null && this.transforms != null) {
          throw new IllegalArgumentException(
              "CompressionConfig: 'profile' and 'transforms' are mutually exclusive — set at most one");
        }

        // Fold {@code transforms} and {@code preset} into the resolver's seed-id list.
        java.util.LinkedHashSet<String> seed = new java.util.LinkedHashSet<>();
        if (this.transforms != null) {
          seed.addAll(this.transforms);
        }
        if (this.preset != null) {
          seed.addAll(this.preset);
        }
        // Same union rule as FacetSelection.seedIds, so a later resolveAgainst starts from the
        // same seed.
        java.util.List<String> seedIds = new ArrayList<>(seed);

        java.util.List<String> resolved = CompressionSelectionResolver.resolve(
            this.profile,
            seedIds,
            this.groups,
            this.lossTierAtMost,
            this.excludeTransforms);

        // The resolved list replaces the profile. With effectiveProfile cleared, the constructor
        // never sees both set, so the check above is the only clash check on this path.
        effectiveTransforms = resolved;
        effectiveProfile = null;

        // Stores the raw transforms rather than the resolved list, and copies groups and
        // exclusions so later builder calls cannot change them.
        facetSelection = new FacetSelection(
            this.profile,
            this.transforms,
            this.preset,
            new ArrayList<>(this.groups),
            this.lossTierAtMost,
            new java.util.LinkedHashSet<>(this.excludeTransforms));
      }

      return new CompressionConfig(
          effectiveProfile,
          effectiveTransforms,
          transformOptions,
          tokenEstimator,
          retainOriginals,
          perTransformBudgetMillis,
          perRequestBudgetMillis,
          facetSelection,
          maxOutputBytes);
    }
  }
}
