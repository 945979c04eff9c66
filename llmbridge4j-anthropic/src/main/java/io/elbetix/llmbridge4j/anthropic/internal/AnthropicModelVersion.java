package io.elbetix.llmbridge4j.anthropic.internal;

import java.util.Locale;

/**
 * Reference-table classifier for Anthropic model ids — answers
 * "does {@code model} recognise this family-version feature?".
 *
 * <ul>
 *   <li>{@link #supportsOutputConfigEffort(String)} — false for pre-4.5
 *       families, true otherwise.</li>
 *   <li>{@link #supportsAdaptiveThinking(String)} — false for pre-4.6
 *       families (including Opus / Sonnet / Haiku 4.5), true otherwise.</li>
 *   <li>{@link #requiresAdaptiveThinking(String)} — true only for the
 *       adaptive-only families listed there.</li>
 * </ul>
 *
 * <p>Pre-4.5 families:
 * <ul>
 *   <li>{@code claude-3-*}, {@code claude-2*}, {@code claude-1*}, {@code haiku-3*}</li>
 *   <li>{@code opus/sonnet/haiku-4-0} and {@code -4-1} (dash or dot separated)</li>
 *   <li>date-suffixed bare 4 ids such as {@code sonnet-4-20250514}</li>
 * </ul>
 *
 * <p>Unknown model ids pass both support gates: the field is emitted and the
 * upstream rejects it on unsupported models.
 */
public final class AnthropicModelVersion {

    private AnthropicModelVersion() {
    }

    /**
     * Whether {@code model} supports {@code output_config.effort}.
     *
     * <p>Returns {@code true} for unknown / null model ids, so that new
     * families are not rejected by a fixed deny-list.
     */
    public static boolean supportsOutputConfigEffort(final String model) {
        // Null is permissive, so a missing model id never suppresses the field.
        if (model == null) {
            return true;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, so matching is stable
        // under locales such as Turkish.
        final String m = model.toLowerCase(Locale.ROOT);
        // Negative gate: pre-4.5 families.
        if (isPre45(m)) {
            return false;
        }
        // Gate-pass for 4.5+ and unknown ids.
        return true;
    }

    /**
     * Whether {@code model} supports {@code thinking.type: "adaptive"}.
     *
     * <p>Pre-4.6 models, including the 4.5 band, are treated as unsupported.
     * Returns {@code true} for unknown / null models.
     */
    public static boolean supportsAdaptiveThinking(final String model) {
        if (model == null) {
            return true;
        }
        final String m = model.toLowerCase(Locale.ROOT);
        if (isPre46(m)) {
            return false;
        }
        // 4.6+ and unknown ids.
        return true;
    }

    /**
     * Whether {@code model} is in the adaptive-thinking-ONLY band
     * (adaptive works, budget_tokens does not).
     *
     * <p>Returns {@code false} for null models.
     */
    public static boolean requiresAdaptiveThinking(final String model) {
        // Unlike the support gates, null is false here, so a missing id keeps budget-based
        // thinking available.
        if (model == null) {
            return false;
        }
        final String m = model.toLowerCase(Locale.ROOT);
        // Opus 4.7 / 4.8 and the 5-series Sonnet, Fable and Opus ids.
        return m.contains("opus-4-7") || m.contains("opus-4.7")
                || m.contains("opus-4-8") || m.contains("opus-4.8")
                || m.contains("sonnet-5") || m.contains("fable-5")
                || m.contains("opus-5");
    }

    /**
     * Whether {@code model} is at least Claude 4.6.
     *
     * <p>Alias for {@link #supportsAdaptiveThinking(String)}.
     */
    public static boolean isClaude46OrLater(final String model) {
        return supportsAdaptiveThinking(model);
    }

    /**
     * Whether {@code model} is at least Claude 4.7 — adaptive ONLY (no
     * budget_tokens). Alias for {@link #requiresAdaptiveThinking(String)}.
     */
    public static boolean isClaude47OrLater(final String model) {
        return requiresAdaptiveThinking(model);
    }

    private static boolean isPre45(final String m) {
        // Claude 3 / 2 / 1.
        if (m.contains("claude-3") || m.contains("claude-2") || m.contains("claude-1")) {
            return true;
        }
        // Haiku 3.x ids.
        if (m.contains("haiku-3")) {
            return true;
        }
        // Claude 4.0 / 4.1 generations — pre-4.5 by definition.
        if (m.contains("opus-4-0") || m.contains("opus-4.0")) {
            return true;
        }
        if (m.contains("sonnet-4-0") || m.contains("sonnet-4.0")) {
            return true;
        }
        if (m.contains("haiku-4-0") || m.contains("haiku-4.0")) {
            return true;
        }
        if (m.contains("opus-4-1") || m.contains("opus-4.1")) {
            return true;
        }
        if (m.contains("sonnet-4-1") || m.contains("sonnet-4.1")) {
            return true;
        }
        if (m.contains("haiku-4-1") || m.contains("haiku-4.1")) {
            return true;
        }
        // Bare "...-4-2025XXXX" generation (date-suffixed, no minor version
        // segment). Treat as pre-4.5.
        if (m.matches(".*(opus|sonnet|haiku)-4-(2025|2026)\\d{4,}.*")) {
            return true;
        }
        return false;
    }

    /**
     * Pre-4.5 families plus the Opus / Sonnet / Haiku 4.5 band.
     */
    private static boolean isPre46(final String m) {
        // Everything pre-4.5 is also pre-4.6, so a model without effort support never gets
        // adaptive thinking.
        if (isPre45(m)) {
            return true;
        }
        if (m.contains("opus-4-5") || m.contains("opus-4.5")) {
            return true;
        }
        if (m.contains("sonnet-4-5") || m.contains("sonnet-4.5")) {
            return true;
        }
        if (m.contains("haiku-4-5") || m.contains("haiku-4.5")) {
            return true;
        }
        return false;
    }
}
