package io.elbetix.llmbridge4j.core.transform;

/**
 * Provenance of a {@link TransformDescriptor}. {@link TransformRegistry} emits descriptors for ids outside the
 * catalog grouped by source, in the order {@link #BUNDLED_YAML}, {@link #OPERATOR_YAML}, {@link #SPI},
 * {@link #INLINE}.
 *
 * <ul>
 *   <li>{@link #BUILTIN} — shipped with the library.</li>
 *   <li>{@link #BUNDLED_YAML} — declared in a YAML file bundled in a JAR.</li>
 *   <li>{@link #OPERATOR_YAML} — declared in an operator-supplied YAML file.</li>
 *   <li>{@link #SPI} — exposed by a {@link TransformProvider} via {@link TransformProvider#descriptors()}.</li>
 *   <li>{@link #INLINE} — passed inline by the caller.</li>
 * </ul>
 */
public enum DescriptorSource {
    /**
     * BUILTIN is not in the registry's bucket order, so a non-catalog BUILTIN descriptor lands in
     * the tail emitted after INLINE.
     */
    BUILTIN, BUNDLED_YAML, OPERATOR_YAML, SPI, INLINE
}
