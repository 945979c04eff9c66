/*
 * Text output settings for a request: an optional response format from the core model package, an
 * optional verbosity level, and provider metadata.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.model.ResponseFormat;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record TextConfig(
    @Nullable ResponseFormat format,
    @Nullable Verbosity verbosity,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements MetadataCarrier {

    /**
     * Only the metadata is copied; format and verbosity are kept as given, with null meaning not
     * set.
     */
    public TextConfig {
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }
}
