package io.elbetix.llmbridge4j.core.transform;

import io.elbetix.llmbridge4j.core.compression.CompressionFacets;
import io.elbetix.llmbridge4j.core.compression.CompressionProfiles;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.LossTier;
import io.elbetix.llmbridge4j.core.internal.transform.ChainTransformResolver;
import io.elbetix.llmbridge4j.core.redaction.RedactionTransform;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovery layer — owns the merged descriptor list (catalog descriptors, redaction descriptors, and descriptors
 * for any further id the resolver chain exposes) and resolves compression selections against the resolver chain
 * and the declared compression catalog.
 */
public final class TransformRegistry {

    private static final Logger log = LoggerFactory.getLogger(TransformRegistry.class);

    private final ChainTransformResolver resolver;

    private final List<TransformDescriptor> descriptors;

    private final Map<TransformFamily, List<TransformDescriptor>> descriptorsByFamily;

    /**
     * Ids already logged by logSkip. putIfAbsent is atomic here, so each id logs once even under
     * concurrent resolveSelection calls.
     */
    private final ConcurrentHashMap<String, Boolean> skipLogged;

    /**
     * Build the discovery surface.
     *
     * @param providers               Java-native SPI providers, chained by the resolver.
     * @param catalog                 descriptor catalog; each entry is replaced by a declared descriptor
     *                                with the same id when the resolver has one.
     * @param extensionDescriptorFactory factory that synthesizes a descriptor for any registered id the
     *                                catalog and the declared descriptors do not cover; must not be null.
     */
    public TransformRegistry(
            List<TransformProvider> providers,
            List<TransformDescriptor> catalog,
            Function<String, TransformDescriptor> extensionDescriptorFactory) {
        // The factory is only called when a non-catalog id lacks a declared descriptor, so this
        // check makes a null factory fail every time rather than only then.
        this(new ChainTransformResolver(providers), catalog,
            Objects.requireNonNull(extensionDescriptorFactory, "extensionDescriptorFactory"));
    }

    /** Internal ctor taking an already-built resolver. */
    TransformRegistry(
            ChainTransformResolver resolver,
            List<TransformDescriptor> catalog,
            Function<String, TransformDescriptor> extensionDescriptorFactory) {
        this.resolver = resolver;
        this.descriptors = buildDescriptors(catalog, resolver, extensionDescriptorFactory);
        // Reads this.descriptors, so it must run after that assignment.
        this.descriptorsByFamily = indexByFamily(this.descriptors);
        this.skipLogged = new ConcurrentHashMap<>();
    }

    /** Merged, immutable descriptor list. */
    public List<TransformDescriptor> descriptors() {
        return descriptors;
    }

    /**
     * Every redaction transform registered in the backing resolver chain, as an immutable copy.
     */
    public List<RedactionTransform> allRedactionTransforms() {
        // List.copyOf snapshots the values at call time and rejects null elements.
        return List.copyOf(resolver.allRedactions().values());
    }

    /**
     * Descriptors whose compression facets declare membership of {@code ecosystem}. Non-compression facets never
     * match.
     */
    public List<TransformDescriptor> byEcosystem(String ecosystem) {
        // The pattern match drops non-compression facets before the ecosystem test; results keep
        // merged-list order.
        return descriptors.stream()
            .filter(d -> d.facets() instanceof CompressionFacets cf
                && cf.inEcosystem(ecosystem))
            .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Descriptors whose compression facets declare {@code kind}. Non-compression facets never match.
     */
    public List<TransformDescriptor> byKind(String kind) {
        return descriptors.stream()
            .filter(d -> d.facets() instanceof CompressionFacets cf
                && cf.isKind(kind))
            .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Descriptors whose compression facets declare exactly {@code tier}.
     */
    public List<TransformDescriptor> byTier(LossTier tier) {
        // Exact enum equality; upToTier covers the "this tier or lower" case.
        return descriptors.stream()
            .filter(d -> d.facets() instanceof CompressionFacets cf
                && cf.tier() == tier)
            .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Descriptors whose compression facets declare a tier at most {@code ceiling}, as decided by
     * {@link CompressionFacets#lossTierAtMost(LossTier)}.
     */
    public List<TransformDescriptor> upToTier(LossTier ceiling) {
        return descriptors.stream()
            .filter(d -> d.facets() instanceof CompressionFacets cf
                && cf.lossTierAtMost(ceiling))
            .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Descriptors whose {@link TransformDescriptor#family()} matches {@code family}. The per-family lists are
     * precomputed; a family with no member returns an empty list.
     */
    public List<TransformDescriptor> byFamily(TransformFamily family) {
        Objects.requireNonNull(family, "family");
        // getOrDefault is only a guard: indexByFamily seeds every family, so a key is always
        // present.
        return descriptorsByFamily.getOrDefault(family, List.of());
    }

    /** One list per family, keyed by family (every family pre-seeded). */
    private static Map<TransformFamily, List<TransformDescriptor>> indexByFamily(
            List<TransformDescriptor> descriptors) {
        var index = new EnumMap<TransformFamily, List<TransformDescriptor>>(TransformFamily.class);
        for (TransformFamily family : TransformFamily.values()) {
            // One pass over the merged list per family, each kept as an unmodifiable list in
            // merged order.
            index.put(family, descriptors.stream()
                    .filter(d -> d.family() == family)
                    .collect(Collectors.toUnmodifiableList()));
        }
        return index;
    }

    /**
     * Composes the merged descriptor list:
     * <ol>
     *   <li>catalog entries, in catalog order, each replaced by the declared descriptor with the same id if any;</li>
     *   <li>declared descriptors of the resolver's redaction transforms;</li>
     *   <li>descriptors for resolver ids outside the catalog — the declared descriptor, or one from
     *       {@code extensionDescriptorFactory} — grouped by source in the order BUNDLED_YAML, OPERATOR_YAML, SPI,
     *       INLINE, followed by any other source.</li>
     * </ol>
     */
    private static List<TransformDescriptor> buildDescriptors(
            List<TransformDescriptor> catalog,
            ChainTransformResolver resolver,
            Function<String, TransformDescriptor> extensionDescriptorFactory) {
        // Used only to keep catalog ids out of the source buckets below.
        var catalogIds = catalog.stream()
            .map(TransformDescriptor::id)
            .collect(Collectors.toUnmodifiableSet());
        // Declared entries carry the full record shape, so they are preferred over the catalog entry
        // and the extension factory.
        var declared = resolver.declaredDescriptors();
        // The extra 8 is only an initial capacity hint; the list grows as needed.
        var all = new ArrayList<TransformDescriptor>(catalog.size() + 8);
        for (TransformDescriptor d : catalog) {
            // Catalog order is kept even when a declared descriptor replaces the catalog entry.
            all.add(declared.getOrDefault(d.id(), d));
        }
        // Only redaction ids that have a declared descriptor are added at this step.
        for (String redactionId : resolver.allRedactions().keySet()) {
            var d = declared.get(redactionId);
            if (d != null) all.add(d);
        }
        // Bucket non-catalog ids by declared source,
        // emit in bucket order, then any other source as a tail.
        var bucketOrder = List.of(
            DescriptorSource.BUNDLED_YAML,
            DescriptorSource.OPERATOR_YAML,
            DescriptorSource.SPI,
            DescriptorSource.INLINE);
        // EnumMap iterates in enum declaration order, so the tail loop below emits the sources
        // outside bucketOrder in that order.
        var buckets = new EnumMap<DescriptorSource, List<TransformDescriptor>>(DescriptorSource.class);
        for (String id : resolver.all().keySet()) {
            if (catalogIds.contains(id)) continue;
            // Prefer the declared descriptor; fall back to the extension descriptor.
            var d = declared.get(id);
            if (d == null) {
                // A null result from the factory fails with NullPointerException at d.source()
                // below.
                d = extensionDescriptorFactory.apply(id);
            }
            // Within one bucket, descriptors follow the iteration order of resolver.all().
            buckets.computeIfAbsent(d.source(), k -> new ArrayList<>()).add(d);
        }
        for (DescriptorSource bucket : bucketOrder) {
            all.addAll(buckets.getOrDefault(bucket, List.of()));
        }
        for (var e : buckets.entrySet()) {
            // Buckets already emitted are skipped so no descriptor is added twice by this step.
            if (!bucketOrder.contains(e.getKey())) all.addAll(e.getValue());
        }
        // Makes the merged list immutable; a null element would throw here.
        return List.copyOf(all);
    }

    /**
     * Resolve a selection name list to the matching compression transforms. Contract:
     *
     * <ul>
     *   <li><b>Profile-name selector</b> — when {@code selection} carries exactly one token AND
     *       that token names a compression profile, it is expanded to the profile's members before
     *       resolving each id through the resolver chain.</li>
     *   <li><b>Id-list selector</b> — otherwise each id is resolved via
     *       {@link ChainTransformResolver#resolve(String)}.</li>
     *   <li><b>Id in the catalog but not in the resolver chain</b> — skipped, logged once per id per
     *       registry.</li>
     *   <li><b>Id in neither</b> — throws {@link IllegalArgumentException} naming the offending id.</li>
     * </ul>
     *
     * <p>Mixing a profile name with explicit ids throws {@link IllegalArgumentException}.
     *
     * @param selection a single profile name or an id list
     * @return resolved transforms, in selection order on the id-list path and the profile's order on
     *         the profile path; empty if every supplied id is in the catalog but unregistered
     */
    public List<CompressionTransform> resolveSelection(List<String> selection) {
        // expand checks every token before any transform is collected, so a bad token fails with
        // no partial result.
        var orderedIds = expand(selection);
        var resolved = new ArrayList<CompressionTransform>(orderedIds.size());
        for (String id : orderedIds) {
            var transform = resolver.resolve(id);
            if (transform.isPresent()) {
                resolved.add(transform.get());
                continue;
            }
            // On the profile path expand does not check members, so an unregistered member outside
            // the catalog throws here instead.
            if (CompressionProfiles.CATALOG_IDS.contains(id)) {
                // Known catalog id without a registered impl — skip with a one-shot log.
                logSkip(id);
            } else {
                // Not in the catalog either — fail fast to catch typos.
                throw new IllegalArgumentException(
                    "unknown compression selection id '" + id
                        + "': not a registered transform and not in the declared catalog "
                        + CompressionProfiles.CATALOG_IDS);
            }
        }
        // Empty when the selection was empty or every id was a skipped catalog id.
        return List.copyOf(resolved);
    }

    /**
     * Expand a {@code selection} list into a flat ordered id list:
     * <ul>
     *   <li>If {@code selection} is exactly one token AND that token names a profile, return that profile's
     *       member ids.</li>
     *   <li>Otherwise every token must be a catalog id or resolve through the chain; a profile name mixed
     *       with other tokens, or an unknown name, throws {@link IllegalArgumentException}.</li>
     * </ul>
     */
    private List<String> expand(List<String> selection) {
        // An empty selection takes the id-list path and yields an empty list.
        if (selection.size() == 1
                && CompressionProfiles.isProfile(selection.get(0))) {
            // orElseThrow raises NoSuchElementException if members gives nothing for a name
            // isProfile accepted.
            return CompressionProfiles
                .members(selection.get(0))
                .orElseThrow();
        }
        for (String name : selection) {
            // Any profile name in a multi-token list is rejected, even the same profile repeated
            // twice.
            if (CompressionProfiles.isProfile(name)) {
                throw new IllegalArgumentException(
                    "compression selection mixes profile name '" + name
                        + "' with explicit ids; supply a profile name alone or an id list");
            }
            // Catalog ids pass even with no registered transform; resolveSelection skips them
            // later.
            boolean known = CompressionProfiles.CATALOG_IDS.contains(name)
                || resolver.resolve(name).isPresent();
            if (!known) {
                throw new IllegalArgumentException(
                    "unknown compression selection name '" + name
                        + "': not a profile " + CompressionProfiles.profileNames()
                        + ", not a catalog id " + CompressionProfiles.CATALOG_IDS
                        + ", not a registered transform");
            }
        }
        // Duplicates are kept, and each occurrence is resolved in turn.
        return List.copyOf(selection);
    }

    /**
     * Logs the skip of a known-but-unregistered id at INFO, once per id per registry.
     */
    private void logSkip(String id) {
        // putIfAbsent returns the previous value, non-null once this id has been logged; test and
        // mark happen in one atomic step.
        if (skipLogged.putIfAbsent(id, Boolean.TRUE) != null) return;
        log.info("compression selection id '{}' is a known catalog id but not yet registered — skipping", id);
    }
}
