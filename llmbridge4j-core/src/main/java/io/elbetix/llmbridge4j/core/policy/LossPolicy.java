package io.elbetix.llmbridge4j.core.policy;

/**
 * Enforcement mode for declared emission constraints.
 *
 * <ul>
 *   <li>{@link #COERCE} — continue despite violations.</li>
 *   <li>{@link #STRICT} — reject with
 *       {@link CapabilityViolationException} carrying the
 *       {@link io.elbetix.llmbridge4j.core.fidelity.LossEvent list}.</li>
 * </ul>
 *
 * <p>Distinct from {@link CompressionPolicy}, which governs compression losses.
 */
public enum LossPolicy {

    /** Continue despite violations. */
    COERCE,

    /** Throw {@link CapabilityViolationException} carrying the violation list. */
    STRICT
}
