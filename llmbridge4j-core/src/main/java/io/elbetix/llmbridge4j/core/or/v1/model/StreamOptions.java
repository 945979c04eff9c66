/*
 * Options for streamed responses: two optional flags plus provider metadata copied in key order.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record StreamOptions(
    @JsonProperty("include_obfuscation") @Nullable Boolean includeObfuscation,
    @JsonProperty("include_usage") @Nullable Boolean includeUsage,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements MetadataCarrier {

    public StreamOptions {
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @JsonProperty("include_obfuscation")
    public @Nullable Boolean includeObfuscation() {
        return includeObfuscation;
    }

    @JsonProperty("include_usage")
    public @Nullable Boolean includeUsage() {
        return includeUsage;
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }
}
