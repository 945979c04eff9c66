/*
 * Immutable set of optional generation settings plus provider metadata, with snake_case JSON
 * names, where any null component means unset. Instances come from builder() or the canonical
 * constructor. Changed copies come from update, which loads a Builder with the current values
 * through toBuilder, lets the caller's function modify it, then builds a new record. Both the
 * constructor and the Builder copy the stop list and the metadata map, so later changes to a
 * caller's collections do not leak in.
 */
package io.elbetix.llmbridge4j.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.or.v1.model.MetadataCarrier;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

public record InferenceConfig(
        @Nullable BigDecimal temperature,
        @JsonProperty("top_p") @Nullable BigDecimal topP,
        @JsonProperty("max_output_tokens") @Nullable Integer maxOutputTokens,
        @JsonProperty("frequency_penalty") @Nullable BigDecimal frequencyPenalty,
        @JsonProperty("presence_penalty") @Nullable BigDecimal presencePenalty,
        @Nullable Long seed,
        @JsonProperty("stop_sequences") @Nullable List<String> stopSequences,
        @JsonProperty("top_k") @Nullable Integer topK,
        @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
        implements MetadataCarrier {

    public InferenceConfig {
        // Null stays null rather than becoming empty, so an unset stop list and an empty one
        // remain distinguishable; List.copyOf throws on null elements.
        stopSequences = stopSequences == null ? null : List.copyOf(stopSequences);
        providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
    }

    /**
     * Lets callers iterate without a null check while the field itself keeps null for the unset
     * case.
     */
    public List<String> stopSequencesOrEmpty() {
        return stopSequences == null ? List.of() : stopSequences;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Seeds a fresh Builder with every current component; update depends on it to start from this
     * instance's values.
     */
    public Builder toBuilder() {
        return new Builder()
                .temperature(temperature)
                .topP(topP)
                .maxOutputTokens(maxOutputTokens)
                .frequencyPenalty(frequencyPenalty)
                .presencePenalty(presencePenalty)
                .seed(seed)
                .stopSequences(stopSequences)
                .topK(topK)
                .providerMetadata(providerMetadata);
    }

    /**
     * Example: config.update(b -> b.temperature(0.2)) returns a new record that differs only in
     * temperature and leaves this one untouched; the mutator must return a Builder, normally the
     * one it was given.
     */
    public InferenceConfig update(UnaryOperator<Builder> mutator) {
        return mutator.apply(toBuilder()).build();
    }

    /**
     * Mutable accumulator whose unset fields stay null; build passes them straight to the record
     * constructor, which copies the collections again.
     */
    public static final class Builder {

        private @Nullable BigDecimal temperature;
        private @Nullable BigDecimal topP;
        private @Nullable Integer maxOutputTokens;
        private @Nullable BigDecimal frequencyPenalty;
        private @Nullable BigDecimal presencePenalty;
        private @Nullable Long seed;
        private @Nullable List<String> stopSequences;
        private @Nullable Integer topK;
        private @Nullable Map<String, JsonNode> providerMetadata;

        public Builder temperature(@Nullable BigDecimal v) { this.temperature = v; return this; }

        /**
         * BigDecimal.valueOf goes through Double.toString, so 0.7 is stored as exactly 0.7 rather
         * than its binary expansion; NaN or infinity throws NumberFormatException.
         */
        public Builder temperature(double v) { this.temperature = BigDecimal.valueOf(v); return this; }

        public Builder topP(@Nullable BigDecimal v) { this.topP = v; return this; }

        public Builder topP(double v) { this.topP = BigDecimal.valueOf(v); return this; }

        public Builder maxOutputTokens(@Nullable Integer v) { this.maxOutputTokens = v; return this; }

        public Builder frequencyPenalty(@Nullable BigDecimal v) { this.frequencyPenalty = v; return this; }

        public Builder frequencyPenalty(double v) { this.frequencyPenalty = BigDecimal.valueOf(v); return this; }

        public Builder presencePenalty(@Nullable BigDecimal v) { this.presencePenalty = v; return this; }

        public Builder presencePenalty(double v) { this.presencePenalty = BigDecimal.valueOf(v); return this; }

        public Builder seed(@Nullable Long v) { this.seed = v; return this; }

        public Builder stopSequences(@Nullable List<String> v) {
            // Copied when set, so editing the caller's list after this call does not change the
            // built config.
            this.stopSequences = v == null ? null : List.copyOf(v);
            return this;
        }

        public Builder topK(@Nullable Integer v) { this.topK = v; return this; }

        public Builder providerMetadata(@Nullable Map<String, JsonNode> v) {
            this.providerMetadata = v == null ? null : MetadataCarrier.orderedCopy(v);
            return this;
        }

        public InferenceConfig build() {
            return new InferenceConfig(
                    temperature, topP, maxOutputTokens, frequencyPenalty,
                    presencePenalty, seed, stopSequences, topK, providerMetadata);
        }
    }
}
