/*
 * Lossiness levels ordered from least to most lossy, each with a lowercase wire name. Comparison
 * uses declaration order, and parsing also accepts a legacy alias.
 */
package io.elbetix.llmbridge4j.core.compression;

import java.util.Locale;

public enum LossTier {
    NOISE_ONLY("noise-only"),
    LOW_IMPACT("low-impact"),
    DATA_REDUCTIVE("data-reductive");

    private static final String LEGACY_LOW_IMPACT = "low-value";

    private final String wireName;

    LossTier(String wireName) {
        this.wireName = wireName;
    }

    public String wireName() {
        return wireName;
    }

    /**
     * Compares declaration order, so LOW_IMPACT.lossTierAtMost(DATA_REDUCTIVE) is true and the
     * reverse is false. Reordering the constants changes every comparison.
     */
    public boolean lossTierAtMost(LossTier ceiling) {
        return ordinal() <= ceiling.ordinal();
    }

    /**
     * The token is trimmed and lowercased before matching, so " Low-Value " maps to LOW_IMPACT.
     * Null, blank and unknown tokens throw IllegalArgumentException.
     */
    public static LossTier fromWireName(String token) {
        if (token == null || token.isBlank()) throw new IllegalArgumentException("loss tier token must not be null or blank");
        var normalized = token.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals(LEGACY_LOW_IMPACT)) return LOW_IMPACT;
        for (var tier : values()) {
            if (tier.wireName.equals(normalized)) {
                return tier;
            }
        }
        throw new IllegalArgumentException("unknown loss tier '" + token
                + "'; expected one of noise-only, low-impact, data-reductive" + " (legacy 'low-value' accepted)");
    }
}
