/*
 * Models a reference to an item the provider already holds. It keeps only the item's id and
 * optional provider metadata, with the wire type fixed to item_reference.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Points at an item that the provider already stores, by its id. It carries no content of its
 * own.
 */
public record ItemReferenceItem(
    String id,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements Item {

    public ItemReferenceItem {
        // Other items allow a null id, but here the id is the whole payload, so a null id throws
        // at construction.
        Objects.requireNonNull(id, "id");
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    @JsonProperty("type")
    public String type() {
        return "item_reference";
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }
}
