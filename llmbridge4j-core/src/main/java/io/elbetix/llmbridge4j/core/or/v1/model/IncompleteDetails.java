/*
 * Records why a response stopped early, as a free-form reason string with optional provider
 * metadata. The constructor runs the metadata through MetadataCarrier.orderedCopy before storing
 * it.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Why a response stopped early, e.g. {@code "max_output_tokens"} or {@code "content_filter"}.
 */
public record IncompleteDetails(
    String reason,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements MetadataCarrier {

    public IncompleteDetails {
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }
}
