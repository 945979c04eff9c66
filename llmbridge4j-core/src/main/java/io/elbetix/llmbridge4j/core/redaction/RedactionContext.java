package io.elbetix.llmbridge4j.core.redaction;

import org.jspecify.annotations.Nullable;

/**
 * Per-text-region context handed to a redaction detector. Detectors see the
 * region view the redaction engine surfaces, with the role/tool/call
 * disambiguators so per-role / per-tool gating can be done at the
 * {@link RedactionTransform#appliesTo} step.
 *
 * <p>Design notes:
 * <ul>
 *   <li>{@code text} is the <strong>region text</strong>, not the whole
 *       artifact.</li>
 *   <li>{@code orPath} is the canonical OR path of the region (e.g.
 *       {@code /messages/2/parts/1/text}).</li>
 *   <li>{@code surface} is the {@link RedactionSurface} kind.</li>
 *   <li>Detectors do not mutate {@code text}; they return spans
 *       ({@link RedactionPlan}).</li>
 * </ul>
 */
public record RedactionContext(
    RedactionSurface surface,
    String orPath,
    String text,
    @Nullable String role,
    @Nullable String toolName,
    @Nullable String callId) {

    /**
     * Only surface, orPath and text are required. role, toolName and callId may be null; snapshot
     * scrubs pass all three as null.
     */
    public RedactionContext {
        if (surface == null) {
            throw new IllegalArgumentException("RedactionContext: surface must not be null");
        }
        // The engine keys its per-region replacements by orPath, so a blank path is rejected here.
        if (orPath == null || orPath.isBlank()) {
            throw new IllegalArgumentException("RedactionContext: orPath must not be null or blank");
        }
        // Empty text is accepted; only null fails.
        if (text == null) {
            throw new IllegalArgumentException("RedactionContext: text must not be null");
        }
    }
}
