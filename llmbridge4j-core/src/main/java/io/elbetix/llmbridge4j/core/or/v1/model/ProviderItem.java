/*
 * Models an item outside the common schema, tagged by a provider and a subtype. Its extra fields
 * are kept in a map and written flat beside "type", "id" and "provider_metadata".
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public record ProviderItem(
    @Nullable String id,
    @JsonIgnore String provider,
    @JsonIgnore String subtype,
    @JsonIgnore Map<String, JsonNode> data,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements Item {

    public ProviderItem {
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(subtype, "subtype");
        // Absent data becomes an empty map; Map.copyOf throws on null keys or values and does not
        // keep insertion order.
        data = data == null ? Map.of() : Map.copyOf(data);
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    @JsonProperty("type")
    public String type() {
        // The JSON type joins both parts with a colon; for example, provider "vendor" and subtype
        // "fetch" give "vendor:fetch".
        return provider + ":" + subtype;
    }

    /**
     * Jackson writes each data entry as a top-level property, so an entry with key "query" appears
     * next to "type" and not under a "data" object.
     */
    @JsonAnyGetter
    public Map<String, JsonNode> anyProperties() {
        return data;
    }

    @JsonIgnore
    public String provider() {
        return provider;
    }

    @JsonIgnore
    public String subtype() {
        return subtype;
    }

    @JsonIgnore
    public Map<String, JsonNode> data() {
        return data;
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }
}
