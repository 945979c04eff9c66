package io.elbetix.llmbridge4j.core.capability.model;

import java.util.List;
import java.util.Locale;

/**
 * Canonical effort-tier ordering shared across capability-shape impls.
 *
 * <p>The ladder is {@code none < minimal < low < medium < high <
 * xhigh < max}.</p>
 */
public final class EffortTiers {

    /**
     * Canonical ordered ladder. The index of a value is its rank; higher rank
     * means more thinking. {@code none} is the floor.
     */
    public static final List<String> LADDER = List.of(
            "none", "minimal", "low", "medium", "high", "xhigh", "max");

    private EffortTiers() {
    }

    /** Rank of {@code tier} on the ladder; {@code -1} when not a known tier. */
    public static int rank(String tier) {
        if (tier == null) {
            return -1;
        }
        // Matching ignores case, so "High" ranks 4. Unknown tiers give -1.
        return LADDER.indexOf(tier.toLowerCase(Locale.ROOT));
    }

    /**
     * Round {@code requested} up to the smallest supported tier that ranks at
     * or above it. When {@code requested} ranks above every entry of
     * {@code supported}, returns the highest supported tier. Identity
     * passthrough when {@code requested} is absent from the ladder, already
     * supported, or when no supported entry is on the ladder.
     */
    public static String roundUp(String requested, List<String> supported) {
        if (requested == null || supported == null || supported.isEmpty()) {
            return requested;
        }
        String wanted = requested.toLowerCase(Locale.ROOT);
        int wantedRank = rank(wanted);
        // A requested tier that is not on the ladder is returned untouched, so callers see no
        // change.
        if (wantedRank < 0) {
            return requested;
        }
        int bestRank = -1;
        int roundedRank = -1;
        for (String s : supported) {
            int r = rank(s);
            // Supported entries that are not on the ladder are ignored.
            if (r < 0) {
                continue;
            }
            // An exact rank match returns the caller's own string, not the ladder spelling.
            if (r == wantedRank) {
                return requested;
            }
            if (r > bestRank) {
                bestRank = r;
            }
            // Keeps the smallest rank strictly above the wanted rank. For "low" (2) against
            // ["max","medium"], that is 3, "medium".
            if (r > wantedRank && (roundedRank < 0 || r < roundedRank)) {
                roundedRank = r;
            }
        }
        if (roundedRank >= 0) {
            return LADDER.get(roundedRank);
        }
        // Nothing ranks above the request, so clamp down to the highest supported tier. For
        // "xhigh" against ["low","high"], the result is "high".
        if (bestRank >= 0) {
            return LADDER.get(bestRank);
        }
        return requested;
    }
}
