package io.elbetix.llmbridge4j.core.internal.transform;

import io.elbetix.llmbridge4j.core.redaction.BuiltInRedactions;
import io.elbetix.llmbridge4j.core.redaction.RedactionFacets;
import io.elbetix.llmbridge4j.core.redaction.RedactionTransform;
import io.elbetix.llmbridge4j.core.transform.DescriptorSource;
import io.elbetix.llmbridge4j.core.transform.TransformDescriptor;
import io.elbetix.llmbridge4j.core.transform.TransformProvider;
import io.elbetix.llmbridge4j.core.transform.TransformProviderPriority;

import java.util.Collection;
import java.util.List;

/**
 * Core-internal supplier of the {@link BuiltInRedactions} built-in <em>detectors</em>.
 * <h3>Detector contract</h3>
 * Each detector's identity is captured and validated on construction, and its
 * {@link TransformDescriptor} is produced <em>generically</em> from the detector itself:
 * <ul>
 *   <li>the {@code id} is the detector's own {@link RedactionTransform#id() id()};</li>
 *   <li>the family is {@code "redaction"} and the {@code source} is {@code BUILTIN}; and</li>
 *   <li>the {@link RedactionFacets detection facets} carry the detector's redaction class.</li>
 * </ul>
 * Because {@link #descriptors()} is generated FROM the contributed detectors, every detector is
 * advertised, including ones added later.
 */
public final class BuiltInRedactionTransformProvider implements TransformProvider {

    private final List<RedactionTransform> detectors;

    /** The built-in baseline: every {@code BuiltInRedactions} detector. */
    public BuiltInRedactionTransformProvider() {
        this(BuiltInRedactions.detectors());
    }

    /** Supplier over an explicit detector set. */
    public BuiltInRedactionTransformProvider(final List<RedactionTransform> detectors) {
        // Each detector is wrapped by captureRedactionIdentity. A null detector, a blank id or a
        // null redaction class fails this constructor with an IllegalArgumentException that names
        // this class. The stored list is unmodifiable.
        this.detectors = detectors.stream()
                .map(
                        detector -> ChainTransformResolver.captureRedactionIdentity(
                                detector, BuiltInRedactionTransformProvider.class.getName()))
                .toList();
    }

    @Override
    public Collection<RedactionTransform> redactionTransforms() {
        return detectors;
    }

    /**
     * One redaction descriptor per contributed detector, built from the detector's own
     * {@link RedactionTransform#id() id()}, its redaction class, {@code BUILTIN} source, and a
     * {@code null} license tier.
     */
    @Override
    public Collection<TransformDescriptor> descriptors() {
        // Ids and classes are read from the captured wrappers. The facets built here therefore
        // equal the class that ChainTransformResolver checks against the winning detector.
        return detectors.stream()
                .map(
                        detector -> new TransformDescriptor(
                                detector.id(),
                                "redaction",
                                DescriptorSource.BUILTIN,
                                null,
                                new RedactionFacets(detector.redactionClass())))
                .toList();
    }

    /** Neutral baseline priority: higher-priority providers win an id collision against the built-ins. */
    @Override
    public int priority() {
        // Providers are sorted by descending priority, and the first one to claim an id keeps it.
        // Any provider returning more than 0 overrides a built-in detector with the same id.
        return TransformProviderPriority.BUILT_IN;
    }
}
