package io.elbetix.llmbridge4j.core.compression;

import io.elbetix.llmbridge4j.core.transform.DescriptorSource;
import io.elbetix.llmbridge4j.core.transform.TransformDescriptor;
import io.elbetix.llmbridge4j.core.transform.TransformFacets;
import io.elbetix.llmbridge4j.core.transform.TransformFamily;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Facet record a compression-family {@link TransformDescriptor}
 * carries in its {@link TransformFacets} slot.
 *
 * <ul>
 *   <li>{@code lossy} — whether the transform discards information.
 *   <li>{@code reversibleSupported} — whether the transform supports
 *       retaining originals.
 *   <li>{@code profiles} — which built-in profiles include the
 *       descriptor's id.
 *   <li>{@code lossNote} — human-readable loss characteristics. Empty
 *       string when no loss note is documented.
 *   <li>{@code tier} — {@link LossTier} the transform sits on; used by
 *       {@link #lossTierAtMost(LossTier)}.
 *   <li>{@code ecosystems} — ecosystem labels. Empty set = applies across
 *       all ecosystems.
 *   <li>{@code kind} — e.g. {@code "structural"} for content-type-aware
 *       parsers, {@code "generic"} for catch-alls.
 * </ul>
 *
 * <p>Consumers reading a descriptor extract this record with
 * {@link #of(TransformDescriptor)}.
 *
 * @param lossy                 whether the transform is lossy
 * @param reversibleSupported   whether retaining originals is supported
 * @param profiles              built-in profile names that include this id
 * @param lossNote              human facing loss note, or {@code ""} when not documented
 * @param tier                  loss tier; non-null
 * @param ecosystems            ecosystem labels; never null (empty = no
 *                              ecosystem narrowing applied)
 * @param kind                  kind label; non-null and non-blank
 */
public record CompressionFacets(
    boolean lossy,
    boolean reversibleSupported,
    Set<String> profiles,
    String lossNote,
    LossTier tier,
    Set<String> ecosystems,
    String kind
) implements TransformFacets {

  /**
   * Null profiles and ecosystems become empty sets, and a null, empty or blank lossNote such as "
   * " becomes "". Set.copyOf throws NullPointerException on a null element.
   */
  public CompressionFacets {
    profiles = profiles == null ? Set.of() : Set.copyOf(profiles);
    lossNote = lossNote == null || lossNote.isBlank() ? "" : lossNote;
    ecosystems = ecosystems == null ? Set.of() : Set.copyOf(ecosystems);
    if (tier == null) {
      throw new IllegalArgumentException("CompressionFacets: tier must not be null");
    }
    if (kind == null || kind.isBlank()) {
      throw new IllegalArgumentException("CompressionFacets: kind must not be null or blank");
    }
  }

  @Override
  public TransformFamily family() {
    // This value is fixed. When a descriptor's payload is not this record, of() reports the
    // descriptor's own family.
    return TransformFamily.COMPRESSION;
  }

  /**
   * Extracts a {@link CompressionFacets} payload from a registered
   * {@link TransformDescriptor}.
   *
   * @param descriptor non-null descriptor with
   *                   {@link TransformDescriptor#family()} == {@code COMPRESSION}
   * @return the typed facets record
   * @throws IllegalArgumentException when the descriptor's facets payload is NOT a
   *     {@link CompressionFacets}
   */
  public static CompressionFacets of(TransformDescriptor descriptor) {
    // A null facets payload also fails the instanceof test and gets the same
    // IllegalArgumentException. A null descriptor throws NullPointerException.
    if (descriptor.facets() instanceof CompressionFacets facets) {
      return facets;
    }
    throw new IllegalArgumentException(
        "descriptor '" + descriptor.id()
            + "' is not a COMPRESSION descriptor (family="
            + descriptor.family()
            + ")");
  }

  /**
   * Convenience accessor — true when the descriptor is a member of the
   * {@code "default"} built-in profile.
   */
  public boolean defaultProfileMember() {
    // This literal matches CompressionProfiles.DEFAULT.
    return profiles.contains("default");
  }

  /**
   * True when the descriptor's ecosystem label set contains the supplied
   * value.
   */
  public boolean inEcosystem(String ecosystem) {
    // The immutable set throws NullPointerException for a null argument instead of returning
    // false.
    return ecosystems.contains(ecosystem);
  }

  /**
   * True when the descriptor's kind matches.
   */
  public boolean isKind(String kindValue) {
    // A null kindValue gives false, because kind itself is never null.
    return this.kind.equals(kindValue);
  }

  /**
   * True when the descriptor's loss tier sits at or below the supplied
   * ceiling.
   */
  public boolean lossTierAtMost(LossTier ceiling) {
    return tier.lossTierAtMost(ceiling);
  }

  /**
   * Convenience builder for a {@link TransformDescriptor} carrying the
   * supplied compression facets.
   *
   * @param id                 see {@link TransformDescriptor#id()}
   * @param target             see {@link TransformDescriptor#target()}
   * @param lossy              the {@code lossy} facet
   * @param reversibleSupported the {@code reversibleSupported} facet
   * @param profiles           the {@code profiles} facet
   * @param lossNote           the {@code lossNote} facet
   * @param tier               the {@link LossTier} facet (non-null)
   * @param ecosystems         the {@code ecosystems} facet (immutable copy)
   * @param kind               the {@code kind} facet
   * @param source             the descriptor source
   * @param maxInputBytes      optional input cap, or {@code null}
   * @return a fully-populated descriptor
   */
  public static TransformDescriptor descriptor(
      String id,
      String target,
      boolean lossy,
      boolean reversibleSupported,
      Set<String> profiles,
      String lossNote,
      LossTier tier,
      Set<String> ecosystems,
      String kind,
      DescriptorSource source,
      @Nullable Integer maxInputBytes
  ) {
    // The facets are validated in the CompressionFacets constructor, so a null tier or a blank
    // kind throws before any descriptor is built.
    return new TransformDescriptor(
        id,
        target,
        source,
        maxInputBytes,
        new CompressionFacets(lossy, reversibleSupported, profiles, lossNote, tier, ecosystems, kind)
    );
  }

  /**
   * 6-arg overload — defaults the remaining descriptor axes to a neutral
   * shape ({@link LossTier#DATA_REDUCTIVE} tier, no ecosystems, generic
   * kind, INLINE source, no input cap).
   */
  public static TransformDescriptor descriptor(
      String id,
      String target,
      boolean lossy,
      boolean reversibleSupported,
      Set<String> profiles,
      String lossNote
  ) {
    // These defaults use source INLINE, while synthesizeDescriptor uses SPI. lossy is kept as the
    // caller passed it.
    return descriptor(
        id,
        target,
        lossy,
        reversibleSupported,
        profiles,
        lossNote,
        LossTier.DATA_REDUCTIVE,
        Set.of(),
        "generic",
        DescriptorSource.INLINE,
        null);
  }

  /**
   * Synthesises a conservative compression descriptor for an extension id
   * that has no entry in the built-in catalog: {@code lossy=true,
   * reversibleSupported=false, profiles=Set.of()}, and a {@code lossNote}
   * that advertises the synthesis. The target is the id's prefix before
   * the first dot (or the whole id when there is none).
   *
   * @param id the extension transform id
   * @return a conservative compression descriptor flagged as {@link DescriptorSource#SPI}
   */
  public static TransformDescriptor synthesizeDescriptor(String id) {
    // Only the first dot counts, and only when it comes after position 0. "ext.redact.v2" gives
    // target "ext", while ".ext" and "plain" keep the whole id. A null id throws
    // NullPointerException.
    int dot = id.indexOf('.');
    String target = dot > 0 ? id.substring(0, dot) : id;
    // Conservative tier (DATA_REDUCTIVE), no ecosystem narrowing, generic kind.
    return descriptor(
        id,
        target,
        true,
        false,
        Set.of(),
        "Extension transform — loss characteristics not declared in the built-in catalog.",
        LossTier.DATA_REDUCTIVE,
        Set.of(),
        "generic",
        DescriptorSource.SPI,
        null);
  }
}
