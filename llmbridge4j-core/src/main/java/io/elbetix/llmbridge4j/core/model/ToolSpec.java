package io.elbetix.llmbridge4j.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolKind;
import io.elbetix.llmbridge4j.core.or.v1.model.MetadataCarrier;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Tool / function declaration the caller offers to the model.
 *
 * <p>Flat shape with a {@code @Nullable hostedKind} field that tells function tools
 * ({@code hostedKind == null}) apart from hosted tools ({@code hostedKind != null}).
 * Function-shape fields ({@code description}, {@code parameters}, {@code strict}) are
 * {@code null} for hosted entries.
 */
public record ToolSpec(
		String name,
		@Nullable String description,
		@Nullable JsonNode parameters,
		@Nullable Boolean strict,
		@Nullable HostedToolKind hostedKind,
		@JsonProperty("provider_metadata") @Nullable Map<String,
				JsonNode> providerMetadata)
		implements MetadataCarrier {

	/** Function-tool entry; {@code hostedKind} stays {@code null}. */
	public ToolSpec(
			String name,
			@Nullable String description,
			@Nullable JsonNode parameters,
			@Nullable Boolean strict,
			@JsonProperty("provider_metadata") @Nullable Map<String,
					JsonNode> providerMetadata) {
		// A function tool always has a null hostedKind. That null is what marks an entry as a
		// function tool rather than a hosted one.
		this(name, description, parameters, strict, null, providerMetadata);
	}

	/**
	 * Null metadata stays null instead of becoming an empty map.
	 */
	public ToolSpec {
		providerMetadata = providerMetadata == null
				? null
				: MetadataCarrier.orderedCopy(providerMetadata);
	}

	/**
	 * Convenience factory for a hosted-tool entry — function-shape fields stay {@code null};
	 * only the {@code name}, {@code hostedKind} and {@code providerMetadata} are populated.
	 */
	public static ToolSpec hosted(
			String name,
			HostedToolKind hostedKind,
			@JsonProperty("provider_metadata") @Nullable Map<String,
					JsonNode> providerMetadata) {
		// The name is not checked against hostedKind. Any pairing the caller passes is kept.
		return new ToolSpec(name, null, null, null, hostedKind,
				providerMetadata);
	}

	/**
	 * The accessor repeats the annotation so that serialization uses the wire name
	 * provider_metadata.
	 */
	@Override
	@JsonProperty("provider_metadata")
	public @Nullable Map<String, JsonNode> providerMetadata() {
		return providerMetadata;
	}
}
