package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * MCP sub-kind: a model-emitted request for client approval before invoking an MCP tool.
 * {@code status} is typed by the open {@link HostedToolStatus}.
 */
public record McpApprovalRequestItem(
		@Nullable String id,
		HostedToolStatus status,
		@JsonProperty("server_label") String serverLabel,
		String name,
		JsonNode arguments,
		@JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
		implements HostedToolCallItem {

	/** Compact ctor; requires {@code arguments}; copies {@code providerMetadata}. */
	public McpApprovalRequestItem {
		// Arguments are the only checked field and fail fast with "arguments". Id, status,
		// serverLabel and name are stored as given.
		Objects.requireNonNull(arguments, "arguments");
		// Null stays null. A non-null map is copied so later changes to the caller's map do not
		// reach this item.
		providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
	}

	/** Hosted-tool kind ({@link HostedToolKind#MCP}). */
	@Override
	public HostedToolKind kind() {
		// All three MCP items report MCP here, so only type() tells them apart.
		return HostedToolKind.MCP;
	}

	/** Wire {@code type} discriminator. */
	@Override
	@JsonProperty("type")
	public String type() {
		// This is a fixed discriminator, so changing it changes the wire type of every request
		// item.
		return "mcp_approval_request";
	}

	/** snake_case {@code server_label}. */
	@JsonProperty("server_label")
	public String serverLabel() {
		return serverLabel;
	}

	@Override
	@JsonProperty("provider_metadata")
	public @Nullable Map<String, JsonNode> providerMetadata() {
		return providerMetadata;
	}
}
