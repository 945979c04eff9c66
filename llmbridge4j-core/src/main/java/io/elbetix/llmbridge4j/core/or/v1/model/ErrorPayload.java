/*
 * Carries the fields of a stream error event. Only message is non-nullable. The compact
 * constructor normalises both maps before the record stores them.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Payload of a stream {@code error} event. Only the message is expected; every other field may be
 * null.
 */
public record ErrorPayload(
    @Nullable String type,
    @Nullable String code,
    String message,
    @Nullable String param,
    @Nullable Map<String, String> headers,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements MetadataCarrier {

    public ErrorPayload {
        // A null headers map stays null. Otherwise Map.copyOf takes an unmodifiable copy, so later
        // edits to the caller's map never reach the payload; a null key or value throws.
        headers = headers == null ? null : Map.copyOf(headers);
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }
}
