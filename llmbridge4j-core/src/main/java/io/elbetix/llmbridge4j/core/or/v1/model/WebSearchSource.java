/*
 * Describes one web search result: its URL, an optional title, page age and encrypted content, and
 * provider metadata.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record WebSearchSource(
    String url,
    @Nullable String title,
    @JsonProperty("page_age") @Nullable String pageAge,
    @JsonProperty("encrypted_content") @Nullable String encryptedContent,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements MetadataCarrier {

    public WebSearchSource {
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    /**
     * The page_age and encrypted_content accessors repeat the snake_case keys, so serialization
     * writes the same names that deserialization reads; pageAge stays a plain string with no date
     * parsing here.
     */
    @JsonProperty("page_age")
    public @Nullable String pageAge() {
        return pageAge;
    }

    @JsonProperty("encrypted_content")
    public @Nullable String encryptedContent() {
        return encryptedContent;
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }
}
