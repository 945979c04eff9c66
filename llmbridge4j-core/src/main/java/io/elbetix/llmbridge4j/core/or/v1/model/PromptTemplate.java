/*
 * References a prompt template by id, with an optional version held as raw JSON, optional variable
 * values and provider metadata.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record PromptTemplate(
    String id,
    @Nullable JsonNode version,
    @Nullable Map<String, JsonNode> variables,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements MetadataCarrier {

    public PromptTemplate {
        // Unlike the metadata, variables go through Map.copyOf: null stays null, but the copy has
        // no fixed iteration order and throws on null keys or values.
        variables = variables == null ? null : Map.copyOf(variables);
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }
}
