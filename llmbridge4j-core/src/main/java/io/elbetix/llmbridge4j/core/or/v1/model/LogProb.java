package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** One token's log-probability plus its top alternatives. */
public record LogProb(
		String token,
		BigDecimal logprob,
		List<Integer> bytes,
		@JsonProperty("top_logprobs") List<TopLogProb> topLogprobs,
		@JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
		implements MetadataCarrier {
	/** Null-normalizing compact ctor; copies {@code providerMetadata}. */
	public LogProb {
		// Null bytes or top_logprobs become empty lists, so both accessors never return null.
		// providerMetadata, by contrast, keeps null to mean absent.
		bytes = bytes == null ? List.of() : List.copyOf(bytes);
		topLogprobs = topLogprobs == null ? List.of() : List.copyOf(topLogprobs);
		// Null stays null rather than becoming an empty map, so an absent sidecar and an empty
		// sidecar stay distinguishable.
		providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
	}

	/** snake_case {@code top_logprobs}. */
	@JsonProperty("top_logprobs")
	public List<TopLogProb> topLogprobs() {
		return topLogprobs;
	}

	/** Opaque vendor-metadata sidecar; {@code null} when absent. */
	@Override
	@JsonProperty("provider_metadata")
	public @Nullable Map<String, JsonNode> providerMetadata() {
		return providerMetadata;
	}
}
