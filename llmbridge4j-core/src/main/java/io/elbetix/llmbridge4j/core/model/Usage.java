package io.elbetix.llmbridge4j.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.or.v1.model.MetadataCarrier;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Llm usage breakdown.
 *
 * <p>The wire names are {@code input_tokens}, {@code output_tokens},
 * {@code total_tokens}. Flat-name accessors mirror them for ergonomics; nested objects
 * ({@code input_tokens_details}, {@code output_tokens_details}) refine them.
 *
 * <p>The {@code modality_tokens} field carries per-modality token counts in caller order.
 */
public record Usage(
		@JsonProperty("input_tokens") int inputTokens,
		@JsonProperty("output_tokens") int outputTokens,
		@JsonProperty("total_tokens") @Nullable Integer totalTokens,
		@JsonProperty("input_tokens_details") @Nullable InputTokensDetails inputTokensDetails,
		@JsonProperty("output_tokens_details") @Nullable OutputTokensDetails outputTokensDetails,
		@JsonProperty("modality_tokens") @Nullable Map<String, Integer> modalityTokens,
		@JsonProperty("provider_metadata") @Nullable Map<String,
				JsonNode> providerMetadata)
		implements MetadataCarrier {

	public Usage {
		if (modalityTokens != null) {
			// LinkedHashMap copy preserves caller ordering; generic Map.copyOf would lose it.
			var ordered = new LinkedHashMap<String, Integer>();
			// Null keys or values throw NullPointerException, so the stored map never holds nulls.
			// The order is whatever the caller's map iterates in: a HashMap gives no stable order.
			modalityTokens.forEach((k, v) -> ordered.put(Objects.requireNonNull(k), Objects.requireNonNull(v)));
			// This is an unmodifiable view over a private copy, so later changes to the caller's
			// map are not visible here.
			modalityTokens = Collections.unmodifiableMap(ordered);
		}
		providerMetadata = providerMetadata == null
				? null
				: MetadataCarrier.orderedCopy(providerMetadata);
	}

	/** Convenience constructor when only the canonical token counts are known. */
	public Usage(int inputTokens, int outputTokens, @Nullable Integer totalTokens) {
		// totalTokens is not derived. For example, Usage(10, 5, null) keeps the total null rather
		// than computing 15.
		this(inputTokens, outputTokens, totalTokens, null, null, null, null);
	}

	/**
	 * The flat accessors are excluded from JSON so that these counts appear only inside the nested
	 * details objects and are not duplicated at the top level. Each returns null when its details
	 * object is absent.
	 */
	@JsonIgnore
	public @Nullable Integer cachedInputTokens() {
		return inputTokensDetails == null ? null : inputTokensDetails.cachedTokens();
	}

	@JsonIgnore
	public @Nullable Integer reasoningTokens() {
		return outputTokensDetails == null ? null : outputTokensDetails.reasoningTokens();
	}

	@JsonIgnore
	public @Nullable Integer acceptedPredictionTokens() {
		return outputTokensDetails == null ? null : outputTokensDetails.acceptedPredictionTokens();
	}

	@JsonIgnore
	public @Nullable Integer rejectedPredictionTokens() {
		return outputTokensDetails == null ? null : outputTokensDetails.rejectedPredictionTokens();
	}

	@JsonIgnore
	public @Nullable Integer outputAudioTokens() {
		return outputTokensDetails == null ? null : outputTokensDetails.audioTokens();
	}

	@JsonIgnore
	public @Nullable Integer inputAudioTokens() {
		return inputTokensDetails == null ? null : inputTokensDetails.audioTokens();
	}

	/**
	 * The annotation is repeated on the accessor so that serialization keeps the provider_metadata
	 * wire name.
	 */
	@Override
	@JsonProperty("provider_metadata")
	public @Nullable Map<String, JsonNode> providerMetadata() {
		return providerMetadata;
	}
}
