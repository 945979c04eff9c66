/*
 * Describes one tool an MCP server offers: its name, an optional description, an input schema and
 * annotations kept as raw JSON trees, and provider metadata.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record McpToolDescriptor(
    String name,
    @Nullable String description,
    @JsonProperty("input_schema") @Nullable JsonNode inputSchema,
    @Nullable JsonNode annotations,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements MetadataCarrier {

    public McpToolDescriptor {
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    /**
     * The accessor repeats the snake_case key, so the schema is written as "input_schema", the
     * same key it is read from.
     */
    @JsonProperty("input_schema")
    public @Nullable JsonNode inputSchema() {
        return inputSchema;
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }
}
