/*
 * One alternative token, with its log probability and the token's bytes as a list of integers.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record TopLogProb(
    String token,
    BigDecimal logprob,
    List<Integer> bytes,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements MetadataCarrier {

    public TopLogProb {
        // Absent bytes become an empty list, and null elements make List.copyOf throw.
        bytes = bytes == null ? List.of() : List.copyOf(bytes);
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }
}
