/*
 * Models a source cited by a web search action, as a sealed type chosen by the JSON "type" field.
 * UrlSource, registered as "url", is the only variant.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.jspecify.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = WebSearchActionSource.UrlSource.class, name = "url")})
public sealed interface WebSearchActionSource extends MetadataCarrier permits WebSearchActionSource.UrlSource {

    String type();

    // Holds the source URL; its type() string equals the "url" name registered above, so a written
    // source reads back as the same record.
    record UrlSource(String url, @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements WebSearchActionSource {

        public UrlSource {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        public String type() {
            return "url";
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }
}
