/*
 * Models the action a web search call took, as a closed set of three records chosen by the JSON
 * "type" field: running a search, opening a page, or finding a pattern in a page. Jackson reads
 * "type" to pick the record, and each record reports the same string from type(). Every variant
 * carries provider metadata copied in key order.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * With visible = true, the "type" value is still passed to the chosen subtype's deserialization
 * rather than being consumed by type resolution.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = WebSearchAction.Search.class, name = "search"),
    @JsonSubTypes.Type(value = WebSearchAction.OpenPage.class, name = "open_page"),
    @JsonSubTypes.Type(value = WebSearchAction.FindInPage.class, name = "find_in_page")
})
public sealed interface WebSearchAction extends MetadataCarrier permits WebSearchAction.Search, WebSearchAction.OpenPage, WebSearchAction.FindInPage {

    String type();

    record Search(
        @Nullable String query,
        @Nullable List<String> queries,
        @Nullable List<WebSearchActionSource> sources,
        @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements WebSearchAction {

        public Search {
            // Queries and sources keep null when absent, which stays distinct from an empty list;
            // present lists are copied and reject null elements.
            queries = queries == null ? null : List.copyOf(queries);
            sources = sources == null ? null : List.copyOf(sources);
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        public String type() {
            return "search";
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    record OpenPage(@Nullable String url, @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements WebSearchAction {

        public OpenPage {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        public String type() {
            return "open_page";
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    record FindInPage(String pattern, String url, @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements WebSearchAction {

        public FindInPage {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        public String type() {
            return "find_in_page";
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }
}
