/*
 * Models a reasoning item with summary parts, optional full reasoning content and optional
 * encrypted content; it is written with type "reasoning".
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record ReasoningItem(
    @Nullable String id,
    List<ContentPart> summary,
    @Nullable List<ContentPart> content,
    @JsonProperty("encrypted_content") @Nullable String encryptedContent,
    @Nullable ItemStatus status,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements Item, MetadataCarrier {

    public ReasoningItem {
        // Summary is always present and becomes empty when absent, while content keeps null, so an
        // omitted field stays distinct from an empty list.
        summary = summary == null ? List.of() : List.copyOf(summary);
        content = content == null ? null : List.copyOf(content);
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    @JsonProperty("type")
    public String type() {
        return "reasoning";
    }

    /**
     * The accessor repeats the snake_case key, so serialization writes "encrypted_content", the
     * same key that is read.
     */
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
