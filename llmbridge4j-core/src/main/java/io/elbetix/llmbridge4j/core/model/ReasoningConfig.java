/*
 * Describes reasoning settings as either a named effort level or a numeric budget, never both,
 * with an optional summary and provider metadata. The constructor enforces that rule and the
 * budget range. The static converters let either form be expressed in the other.
 */
package io.elbetix.llmbridge4j.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.or.v1.model.MetadataCarrier;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningSummary;

import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record ReasoningConfig(
        boolean enabled,
        @Nullable String effort,
        @Nullable Integer budget,
        @Nullable ReasoningSummary summary,
        @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
        implements MetadataCarrier {

    public ReasoningConfig {
        // Both may be null, as in disabled(); only setting both is rejected, and enabled is not
        // checked against them.
        if (effort != null && budget != null) {
            throw new IllegalArgumentException("ReasoningConfig: set either effort or budget, not both");
        }
        // -1 is the only negative value accepted, so budget -1 passes and -2 throws.
        if (budget != null && budget < -1) {
            throw new IllegalArgumentException("ReasoningConfig: budget must be >= 0, or -1 for dynamic");
        }
        providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
    }

    public static ReasoningConfig disabled() {
        return new ReasoningConfig(false, null, null, null, null);
    }

    public static ReasoningConfig ofEffort(String effort) {
        return new ReasoningConfig(true, effort, null, null, null);
    }

    public static ReasoningConfig ofBudget(int budget) {
        return new ReasoningConfig(true, null, budget, null, null);
    }

    /**
     * Matching uses Locale.ROOT, so "HIGH" gives 16384 under any default locale; null and unknown
     * names both fall back to 4096.
     */
    public static int effortToBudget(String effort) {
        if (effort == null) {
            return 4096;
        }
        return switch (effort.toLowerCase(Locale.ROOT)) {
            case "none" -> 0;
            case "minimal" -> 1024;
            case "low" -> 2048;
            case "medium" -> 8192;
            case "high" -> 16384;
            case "xhigh" -> 24576;
            case "max" -> 32768;
            default -> 4096;
        };
    }

    /**
     * Each bound is inclusive: 3000 gives low, 12288 gives medium and 12289 gives high. Every
     * named budget from effortToBudget maps back to its own name, e.g. 16384 gives high, while the
     * 4096 fallback gives low and any negative, including -1, gives medium.
     */
    public static String budgetToEffort(int budget) {
        if (budget < 0) return "medium";
        if (budget == 0) return "none";
        if (budget <= 1024) return "minimal";
        if (budget <= 4096) return "low";
        if (budget <= 12288) return "medium";
        if (budget <= 20000) return "high";
        if (budget <= 28000) return "xhigh";
        return "max";
    }
}
