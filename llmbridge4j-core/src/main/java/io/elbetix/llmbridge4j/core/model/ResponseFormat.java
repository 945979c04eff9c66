/*
 * Models the requested response shape as plain text, any JSON object, or JSON matching a given
 * schema. Jackson reads and writes the variant through a "type" property whose value is text,
 * json_object or json_schema. Each of the three records carries provider metadata through
 * MetadataCarrier and normalizes it the same way, turning an empty map into null, so an empty map
 * and an absent one compare equal and serialize alike.
 */
package io.elbetix.llmbridge4j.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.or.v1.model.MetadataCarrier;

import java.util.Map;

import org.jspecify.annotations.Nullable;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type"
)
@JsonSubTypes({
    // These names must match each record's @JsonTypeName, and a new variant needs its own entry
    // here to be readable from JSON.
    @JsonSubTypes.Type(value = ResponseFormat.Text.class, name = "text"),
    @JsonSubTypes.Type(value = ResponseFormat.JsonObject.class, name = "json_object"),
    @JsonSubTypes.Type(value = ResponseFormat.JsonSchema.class, name = "json_schema")
})
public sealed interface ResponseFormat extends MetadataCarrier {

    @JsonTypeName("text")
    record Text(
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
            implements ResponseFormat {

        public Text {
            // Example: new Text(Map.of()) equals new Text(null), since both store null metadata.
            providerMetadata = providerMetadata == null || providerMetadata.isEmpty()
                    ? null
                    : MetadataCarrier.orderedCopy(providerMetadata);
        }
    }

    @JsonTypeName("json_object")
    record JsonObject(
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
            implements ResponseFormat {

        public JsonObject {
            providerMetadata = providerMetadata == null || providerMetadata.isEmpty()
                    ? null
                    : MetadataCarrier.orderedCopy(providerMetadata);
        }
    }

    @JsonTypeName("json_schema")
    record JsonSchema(
            String name,
            @Nullable String description,
            JsonNode schema,
            boolean strict,
            @Nullable String dialect,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
            implements ResponseFormat {

        public JsonSchema {
            // Only the metadata is normalized here; name and schema are stored exactly as given,
            // with no null check.
            providerMetadata = providerMetadata == null || providerMetadata.isEmpty()
                    ? null
                    : MetadataCarrier.orderedCopy(providerMetadata);
        }
    }
}
