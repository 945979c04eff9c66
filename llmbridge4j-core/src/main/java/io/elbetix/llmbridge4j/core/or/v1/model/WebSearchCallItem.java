/*
 * Models a hosted web search call item of kind WEB_SEARCH with type "web_search_call", holding its
 * status, the optional action taken and the sources found.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record WebSearchCallItem(
    @Nullable String id,
    HostedToolStatus status,
    @Nullable WebSearchAction action,
    List<WebSearchSource> sources,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements HostedToolCallItem {

    public WebSearchCallItem {
        // Sources are never null after construction, because absence becomes an empty list and
        // List.copyOf rejects null elements; action, by contrast, may stay null.
        sources = sources == null ? List.of() : List.copyOf(sources);
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    public HostedToolKind kind() {
        return HostedToolKind.WEB_SEARCH;
    }

    @Override
    @JsonProperty("type")
    public String type() {
        return "web_search_call";
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }
}
