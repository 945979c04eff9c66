/*
 * Breaks output token usage into reasoning, accepted prediction, rejected prediction and audio
 * counts, plus optional provider metadata, each under a snake_case JSON name. The counts are
 * primitive ints, so they can never be null.
 */
package io.elbetix.llmbridge4j.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.or.v1.model.MetadataCarrier;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record OutputTokensDetails(
        @JsonProperty("reasoning_tokens") int reasoningTokens,
        @JsonProperty("accepted_prediction_tokens") int acceptedPredictionTokens,
        @JsonProperty("rejected_prediction_tokens") int rejectedPredictionTokens,
        @JsonProperty("audio_tokens") int audioTokens,
        @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
        implements MetadataCarrier {

    public OutputTokensDetails {
        // Unlike the ResponseFormat records, an empty map is copied here instead of turning into
        // null.
        providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
    }
}
