/*
 * Models one function call emitted by the model: a call_id that links it to its output, a tool
 * name and the raw argument text. The wire type is fixed to function_call, and provider metadata
 * goes through MetadataCarrier.orderedCopy on construction.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A function call made by the model. The arguments are the JSON text as the model wrote it; they
 * are not parsed or checked here.
 */
public record FunctionCallItem(
    @Nullable String id,
    @JsonProperty("call_id") String callId,
    String name,
    String arguments,
    @Nullable ItemStatus status,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements Item {

    public FunctionCallItem {
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    @JsonProperty("type")
    public String type() {
        // A constant discriminator, so the type is never stored as a field and cannot disagree
        // with the record's class.
        return "function_call";
    }

    @JsonProperty("call_id")
    public String callId() {
        return callId;
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }
}
