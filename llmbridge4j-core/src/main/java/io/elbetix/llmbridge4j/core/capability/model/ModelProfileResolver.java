package io.elbetix.llmbridge4j.core.capability.model;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a set of {@link ModelProfileProvider}s in priority order and returns
 * the first non-empty {@link ModelProfile} for a {@link ModelLookup}.
 *
 * <h2>Shadow detection</h2>
 * Two providers may both match a lookup; the higher-priority one wins and the
 * resolver emits a one-time {@code INFO} per {@link CacheKey} per resolver
 * instance. Constraint-shadow collisions (the winner has no constraints of a
 * kind while a lower-priority provider for the same key does) escalate to
 * {@code WARN}.
 *
 * <h2>Resolution cache</h2>
 * A {@link ConcurrentHashMap} backs {@link #resolve}. The cache key collapses
 * the lookup to its disambiguating dimensions:
 *
 * <ul>
 *   <li>{@code requestedModelId}</li>
 *   <li>{@code modelKeyHint}</li>
 *   <li>{@code wireFormatId}</li>
 *   <li>{@code surface}</li>
 * </ul>
 *
 * The {@link ModelCapabilities} of a cached profile are read as-is.
 */
public final class ModelProfileResolver {

    private static final Logger log = LoggerFactory.getLogger(ModelProfileResolver.class);

    /**
     * Per-classloader scan cache. Keyed weakly on the loader, with weakly held
     * values, so a discarded {@code ClassLoader} doesn't keep its cached
     * provider list alive.
     */
    private static final Map<ClassLoader, WeakReference<List<ModelProfileProvider>>> SCAN_CACHE =
            new WeakHashMap<>();

    /** Active providers (first-party always, third-party only on opt-in), in priority order. */
    private final List<ModelProfileProvider> providers;

    /**
     * Full scanned provider list, retained even when {@code discoverThirdParty
     * = false} filtered the active {@link #providers} set. Holds a strong
     * reference to the weakly cached scan result.
     */
    private final List<ModelProfileProvider> scanAnchor;

    /** Resolution cache keyed on the disambiguating fields. */
    private final ConcurrentHashMap<CacheKey, Optional<ModelProfile>> cache = new ConcurrentHashMap<>();

    /** Per-key shadow-log dedup — fires at most once per key per resolver. */
    private final Set<CacheKey> shadowLogged = ConcurrentHashMap.newKeySet();

    /**
     * Builds the resolver atop an explicit provider list. Sorts by descending
     * {@link ModelProfileProvider#priority()}; ties retain the input order.
     */
    public ModelProfileResolver(Collection<ModelProfileProvider> providers) {
        this(providers, null);
    }

    private ModelProfileResolver(Collection<ModelProfileProvider> providers, List<ModelProfileProvider> scanAnchor) {
        // Stream.sorted is stable on this ordered stream, so ties keep their input order. Example:
        // A=0, B=10, C=0 sorts to B, A, C.
        this.providers = providers.stream()
                .sorted(Comparator.comparingInt(ModelProfileProvider::priority).reversed())
                .toList();
        // Null for explicit lists. For scanned lists, this keeps the cached scan reachable for the
        // resolver's lifetime so the WeakReference in SCAN_CACHE is not cleared.
        this.scanAnchor = scanAnchor;
    }

    /**
     * Builds a resolver from the providers {@code loader} discovers. When
     * {@code discoverThirdParty=false}, only first-party providers are active;
     * when {@code true}, every discovered provider is active.
     */
    public static ModelProfileResolver fromServiceLoader(ClassLoader loader, boolean discoverThirdParty) {
        Objects.requireNonNull(loader, "loader");
        // The per-classloader cache avoids re-scanning the classpath for
        // every resolver built on the same loader.
        List<ModelProfileProvider> scanned = scanCached(loader);
        List<ModelProfileProvider> governed = discoverThirdParty
                ? scanned
                : scanned.stream()
                        .filter(p -> p.origin() == ModelProfileProvider.Origin.FIRST_PARTY)
                        .toList();
        // The scanned list is passed even when filtered, because the filtered copy would not keep
        // the cached list alive.
        return new ModelProfileResolver(governed, scanned);
    }

    private static List<ModelProfileProvider> scanCached(ClassLoader loader) {
        // WeakHashMap is not thread-safe. Holding the lock across get and put also means
        // concurrent builders on one loader scan only once.
        synchronized (SCAN_CACHE) {
            WeakReference<List<ModelProfileProvider>> ref = SCAN_CACHE.get(loader);
            List<ModelProfileProvider> cached = ref == null ? null : ref.get();
            // Null means never scanned or the weak reference was cleared, and either way the
            // loader is scanned again.
            if (cached == null) {
                cached = scan(loader);
                SCAN_CACHE.put(loader, new WeakReference<>(cached));
            }
            return cached;
        }
    }

    private static List<ModelProfileProvider> scan(ClassLoader loader) {
        List<ModelProfileProvider> providers = new ArrayList<>();
        // ServiceLoader instantiates providers during iteration, so a provider that fails to load
        // surfaces here as a ServiceConfigurationError.
        for (ModelProfileProvider p : ServiceLoader.load(ModelProfileProvider.class, loader)) {
            providers.add(p);
        }
        // The list is immutable because it is shared by every resolver built on this loader.
        return List.copyOf(providers);
    }

    /**
     * Resolves {@code lookup} to a {@link ModelProfile}. Returns empty when no
     * provider claims the lookup.
     */
    public Optional<ModelProfile> resolve(ModelLookup lookup) {
        CacheKey key = CacheKey.of(lookup);
        // resolveUncached runs at most once per key per resolver. Empty results are cached too, so
        // a lookup no provider claims is not retried. If a provider throws, no entry is stored.
        return cache.computeIfAbsent(key, k -> resolveUncached(lookup, k));
    }

    private Optional<ModelProfile> resolveUncached(ModelLookup lookup, CacheKey key) {
        // Walk the list in priority order. The first non-empty answer is the
        // winner; subsequent matches are shadow candidates that may emit a
        // log line.
        ModelProfile winner = null;
        ModelProfileProvider winnerProvider = null;
        List<Shadow> shadows = null;
        // Every provider is queried even after a winner is found, so shadows can be detected. A
        // cache miss therefore costs one call per provider.
        for (ModelProfileProvider p : providers) {
            Optional<ModelProfile> maybe = p.resolve(lookup);
            if (maybe.isEmpty()) {
                continue;
            }
            if (winner == null) {
                winner = maybe.get();
                winnerProvider = p;
                continue;
            }
            // The list is allocated only when a second provider matches.
            if (shadows == null) {
                shadows = new ArrayList<>();
            }
            shadows.add(new Shadow(p, maybe.get()));
        }

        if (shadows != null) {
            logShadows(key, winner, winnerProvider, shadows);
        }

        return Optional.ofNullable(winner);
    }

    private void logShadows(CacheKey key, ModelProfile winner, ModelProfileProvider winnerProvider,
            List<Shadow> shadows) {
        // add returns false when the key was already logged, which limits the log to one line per
        // key per resolver.
        if (!shadowLogged.add(key)) {
            return;
        }
        // A constraint-shadow occurs when a lower-priority provider exposes
        // constraints (wire-side or model-side) that the winner doesn't.
        // The winner's empty list silently hides them — escalate to WARN.
        Shadow constraintShadow = null;
        // Only emptiness is compared, not contents. The first shadow, in priority order, that has
        // constraints of a kind the winner lacks is reported. Example: the winner has 1 wire and 0
        // model constraints, and the shadow has 0 and 2, which sets dropsModel.
        for (Shadow s : shadows) {
            var winnerCaps = winner.capabilities();
            var shadowCaps = s.profile().capabilities();
            boolean dropsWire = winnerCaps.constraints().isEmpty()
                    && !shadowCaps.constraints().isEmpty();
            boolean dropsModel = winnerCaps.modelConstraints().isEmpty()
                    && !shadowCaps.modelConstraints().isEmpty();
            if (dropsWire || dropsModel) {
                constraintShadow = s;
                break;
            }
        }
        if (constraintShadow != null) {
            log.warn("model profile shadow drops constraints: wireFormat={} model={} winner={} "
                    + "(constraints={}, modelConstraints={}) shadowed={} "
                    + "(constraints={}, modelConstraints={}) — declare constraints on the "
                    + "winning provider's profile rather than letting a higher-priority overlay "
                    + "emit empty constraints",
                    key.wireFormatId(), key.requestedModelId(),
                    winnerProvider.getClass().getSimpleName(),
                    winner.capabilities().constraints().size(),
                    winner.capabilities().modelConstraints().size(),
                    constraintShadow.provider().getClass().getSimpleName(),
                    constraintShadow.profile().capabilities().constraints().size(),
                    constraintShadow.profile().capabilities().modelConstraints().size());
            // A WARN replaces the INFO line, so the two are never both emitted for one key.
            return;
        }
        // Only the first, highest-priority shadowed provider is named.
        if (log.isInfoEnabled()) {
            log.info("model profile conflict: wireFormat={} model={} winner={} shadowed={}",
                    key.wireFormatId(),
                    key.requestedModelId(),
                    winnerProvider.getClass().getSimpleName(),
                    shadows.get(0).provider().getClass().getSimpleName());
        }
    }

    private record Shadow(ModelProfileProvider provider, ModelProfile profile) { }

    /**
     * Cache key collapses the {@link ModelLookup} to its disambiguating
     * dimensions. Two lookups that produce the same key resolve to the
     * same {@link ModelProfile} cell.
     */
    private record CacheKey(
            String requestedModelId,
            ModelKey modelKeyHint,
            String wireFormatId,
            DeploymentSurface surface) {

        /**
         * All four ModelLookup components are carried over, so two lookups share a cell exactly
         * when they are equal records. A null hint is allowed.
         */
        static CacheKey of(ModelLookup lookup) {
            return new CacheKey(
                    lookup.requestedModelId(),
                    lookup.modelKeyHint(),
                    lookup.wireFormatId(),
                    lookup.surface());
        }
    }
}
