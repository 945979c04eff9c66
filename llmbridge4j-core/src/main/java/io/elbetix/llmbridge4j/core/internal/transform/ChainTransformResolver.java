package io.elbetix.llmbridge4j.core.internal.transform;

import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.redaction.RedactionClass;
import io.elbetix.llmbridge4j.core.redaction.RedactionContext;
import io.elbetix.llmbridge4j.core.redaction.RedactionFacets;
import io.elbetix.llmbridge4j.core.redaction.RedactionPlan;
import io.elbetix.llmbridge4j.core.redaction.RedactionTransform;
import io.elbetix.llmbridge4j.core.transform.BridgeTransform;
import io.elbetix.llmbridge4j.core.transform.TransformDescriptor;
import io.elbetix.llmbridge4j.core.transform.TransformFamily;
import io.elbetix.llmbridge4j.core.transform.TransformProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a transform id to the implementation that runs it, across BOTH compression and redaction
 * transforms contributed by every registered {@link TransformProvider}.
 * <p>
 * Providers are ordered so a HIGHER {@link TransformProvider#priority()} claims an id FIRST
 * (putIfAbsent-shadow). Per id, only the winning provider's {@link TransformDescriptor} is kept, so a
 * lower-priority provider that declares a descriptor for the same id cannot shadow the winner's facets.
 * <p>
 * REDACTION descriptors are a strict provider contract: a declared redaction descriptor must bind to a
 * redaction transform that provider won, and its detection facets must match that detector's captured
 * {@link RedactionClass}. A resolved id with no descriptor contribution is simply absent from
 * {@link #declaredDescriptors()}.
 */
public final class ChainTransformResolver {

    private static final Logger log = LoggerFactory.getLogger(ChainTransformResolver.class);

    private final Map<String, CompressionTransform> byId;
    private final Map<String, RedactionTransform> redactionById;
    private final Map<String, TransformDescriptor> declaredById;

    /** Per-id (latched) so a recurring id-collision logs ONCE — see {@link #logShadow}. */
    private final ConcurrentHashMap<String, Boolean> shadowLogged = new ConcurrentHashMap<>();

    /**
     * A provider's transforms and descriptors are each read once and copied. The constructor
     * throws when a redaction descriptor does not bind to a detector it won, or when the
     * descriptor's class does not match.
     */
    public ChainTransformResolver(final Collection<TransformProvider> providers) {
        // Order HIGHEST priority FIRST so putIfAbsent makes it win an id collision; the stable sort keeps
        // the incoming order for equal priorities. Contributions are snapshotted with List.copyOf.
        final List<TransformProvider> sorted =
                providers.stream().sorted(Comparator.comparingInt(TransformProvider::priority).reversed()).toList();

        final LinkedHashMap<String, CompressionTransform> resolved = new LinkedHashMap<>();
        final LinkedHashMap<String, RedactionTransform> resolvedRedaction = new LinkedHashMap<>();
        final LinkedHashMap<String, TransformDescriptor> declared = new LinkedHashMap<>();

        for (final TransformProvider provider : sorted) {
            // Compression and redaction use separate maps, so the same id can be won in both
            // families, even by different providers. Descriptors share one map, so the first
            // descriptor for that id is the one kept.
            final Set<String> wonCompression = collect(List.copyOf(provider.compressionTransforms()), resolved);
            final Set<String> wonRedaction =
                    collectRedactions(List.copyOf(provider.redactionTransforms()), resolvedRedaction, provider);
            // Keep only descriptors whose id this provider itself won, so a lower-priority provider
            // with the same id can't shadow the winner's facets. Redaction descriptors are tied to
            // the detector class enforced by the transform the provider actually won.
            for (final TransformDescriptor descriptor : List.copyOf(provider.descriptors())) {
                // A redaction descriptor for an id that a higher-priority provider already won
                // throws here instead of being dropped.
                if (descriptor.family() == TransformFamily.REDACTION) {
                    if (!wonRedaction.contains(descriptor.id())) {
                        throw new IllegalStateException("TransformProvider " + provider.getClass().getName()
                                + " declared a non-COMPRESSION (" + descriptor.family() + ") descriptor for id '"
                                + descriptor.id() + "' without winning a matching " + descriptor.family()
                                + " transform. A declared descriptor must bind to a transform this provider won"
                                + " in the descriptor's own family.");
                    }
                    // Never null: the id is in wonRedaction, so this provider's captured transform
                    // was put under it.
                    final RedactionTransform winner = resolvedRedaction.get(descriptor.id());
                    // The check compares against the captured class, so redactionClass() is not
                    // called again on the delegate.
                    if (descriptor.facets() instanceof RedactionFacets facets
                            && facets.redactionClass() == winner.redactionClass()) {
                        declared.putIfAbsent(descriptor.id(), descriptor);
                        continue;
                    }
                    // Facets that are not RedactionFacets, or whose class differs, fail
                    // construction. The exception has no cause attached.
                    throw new IllegalArgumentException("redaction descriptor does not match captured detector identity",
                            null);
                }
                // Descriptors that are not redaction descriptors, for ids this provider did not
                // win, are skipped without an error.
                if (wonCompression.contains(descriptor.id())) {
                    declared.putIfAbsent(descriptor.id(), descriptor);
                }
            }
        }

        // These are views over insertion-ordered maps. Iteration follows provider priority, then
        // contribution order within each provider.
        this.byId = Collections.unmodifiableMap(resolved);
        this.redactionById = Collections.unmodifiableMap(resolvedRedaction);
        this.declaredById = Collections.unmodifiableMap(declared);
    }

    /**
     * putIfAbsent-collects one contribution family into the resolved map — first-registered (in priority
     * order) wins an id collision — and reports which ids THIS provider won.
     */
    private <T extends BridgeTransform> Set<String> collect(final Collection<T> contributed, final Map<String, T> into) {
        final Set<String> won = new HashSet<>();
        for (final T transform : contributed) {
            final String id = transform.id();
            // The first entry stays. That entry came from a higher-priority provider, from an
            // equal-priority provider that came earlier, or from earlier in the same provider's
            // list.
            final T existing = into.putIfAbsent(id, transform);
            if (existing != null) {
                logShadow(id, existing, transform);
            } else {
                won.add(id);
            }
        }
        return won;
    }

    private Set<String> collectRedactions(
            final Collection<RedactionTransform> contributed,
            final Map<String, RedactionTransform> into,
            final TransformProvider provider) {
        final Set<String> won = new HashSet<>();
        for (final RedactionTransform transform : contributed) {
            // Capture runs before insertion, so map keys are always the validated, frozen ids.
            final RedactionTransform captured = captureRedactionIdentity(transform, provider.getClass().getName());
            final String id = captured.id();
            final RedactionTransform existing = into.putIfAbsent(id, captured);
            if (existing != null) {
                logShadow(id, existing, captured);
            } else {
                won.add(id);
            }
        }
        return won;
    }

    /** Validates and freezes the winner identity before the resolver can compare it with a descriptor. */
    static RedactionTransform captureRedactionIdentity(final RedactionTransform transform, final String contributor) {
        // Any RuntimeException from id() or redactionClass() is rethrown as an
        // IllegalArgumentException naming the contributor. The internal null checks are rethrown
        // the same way, and the original exception is not chained.
        try {
            if (transform == null) {
                throw new IllegalStateException();
            }
            final String id = transform.id();
            final RedactionClass redactionClass = transform.redactionClass();
            if (id == null || id.isBlank() || redactionClass == null) {
                throw new IllegalStateException();
            }
            // The id and class are read once. Later calls on the wrapper return these values, not
            // the delegate's current ones.
            return new CapturedRedactionTransform(id, redactionClass, transform);
        } catch (final RuntimeException ex) {
            throw new IllegalArgumentException("invalid redaction transform identity contributed by " + contributor,
                    null);
        }
    }

    /**
     * id() and redactionClass() come from the record components. The other calls go to the
     * delegate.
     */
    private record CapturedRedactionTransform(
            String id,
            RedactionClass redactionClass,
            RedactionTransform delegate
    ) implements RedactionTransform {

        @Override
        public String configFingerprint() {
            return delegate.configFingerprint();
        }

        @Override
        public boolean appliesTo(final RedactionContext ctx) {
            return delegate.appliesTo(ctx);
        }

        @Override
        public RedactionPlan detect(final RedactionContext ctx) {
            return delegate.detect(ctx);
        }
    }

    public Optional<CompressionTransform> resolve(final String id) {
        // An unknown id gives an empty Optional, and so does a null id.
        return Optional.ofNullable(byId.get(id));
    }

    public Map<String, CompressionTransform> all() {
        return byId;
    }

    public Optional<RedactionTransform> resolveRedaction(final String id) {
        return Optional.ofNullable(redactionById.get(id));
    }

    public Map<String, RedactionTransform> allRedactions() {
        return redactionById;
    }

    /**
     * The descriptor declared FOR each RESOLVED id by its winning provider. A resolved id with no
     * descriptor contribution is ABSENT here.
     */
    public Map<String, TransformDescriptor> declaredDescriptors() {
        return declaredById;
    }

    /** Logs a shadowed duplicate-id contribution ONCE per colliding id, only when INFO is enabled. */
    private void logShadow(final String id, final BridgeTransform winner, final BridgeTransform shadowed) {
        // The latch is set even when INFO is off. Enabling INFO later does not report collisions
        // already seen. The key is the id alone, so a compression id and a redaction id with the
        // same name share one latch.
        if (shadowLogged.putIfAbsent(id, Boolean.TRUE) != null) {
            return;
        }
        if (log.isInfoEnabled()) {
            // Only redaction winners are wrapped in CapturedRedactionTransform, which is why the
            // wrapper type identifies the family.
            final String family = winner instanceof CapturedRedactionTransform ? "redaction" : "compression";
            log.info(
                    "{} transform shadow: id={} winner={} shadowed={}",
                    family,
                    id,
                    implementationName(winner),
                    implementationName(shadowed));
        }
    }

    private static String implementationName(final BridgeTransform transform) {
        // The log reports the contributed class, not the wrapper.
        return transform instanceof CapturedRedactionTransform captured
                ? captured.delegate().getClass().getSimpleName()
                : transform.getClass().getSimpleName();
    }
}
