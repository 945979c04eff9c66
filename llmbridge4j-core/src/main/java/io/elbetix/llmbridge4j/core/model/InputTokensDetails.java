/*
 * Breaks input token usage into cached and audio counts, with optional provider metadata, under
 * snake_case JSON names.
 */
package io.elbetix.llmbridge4j.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.or.v1.model.MetadataCarrier;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record InputTokensDetails(
        @JsonProperty("cached_tokens") int cachedTokens,
        @JsonProperty("audio_tokens") int audioTokens,
        @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
        implements MetadataCarrier {

    public InputTokensDetails {
        // Null metadata stays null; any other map goes through orderedCopy, and an empty map is
        // kept rather than collapsed to null.
        providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
    }
}
