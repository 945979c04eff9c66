/*
 * Models the result returned for a function call, matched to that call by call_id. The output is a
 * FunctionCallOutputValue, so Jackson writes it either as a JSON string or as an array of parts.
 * The type is fixed to function_call_output.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * The result of a function call, tied to it by {@code call_id}. The output is written under
 * {@code "output"} as a string or as an array of content parts.
 */
public record FunctionCallOutputItem(
    @Nullable String id,
    @JsonProperty("call_id") String callId,
    @JsonProperty("output") FunctionCallOutputValue outputValue,
    @Nullable ItemStatus status,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements Item {

    public FunctionCallOutputItem {
        // The output is the one required field: a null outputValue throws NullPointerException at
        // construction, while id, status and provider metadata may all be null.
        Objects.requireNonNull(outputValue, "outputValue");
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    @JsonProperty("type")
    public String type() {
        return "function_call_output";
    }

    @JsonProperty("call_id")
    public String callId() {
        return callId;
    }

    @JsonProperty("output")
    public FunctionCallOutputValue outputValue() {
        return outputValue;
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }
}
