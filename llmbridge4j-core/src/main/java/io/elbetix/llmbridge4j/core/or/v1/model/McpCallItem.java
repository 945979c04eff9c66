package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * MCP sub-kind: an MCP tool call and its result. {@code status} is typed by the open
 * {@link HostedToolStatus}. {@code serverLabel}/{@code name} identify the server + tool;
 * {@code arguments} are the call args; {@code output} is the result; {@code error} carries a
 * failure message; {@code approvalRequestId} links back to an approval request.
 */
public record McpCallItem(
		@Nullable String id,
		HostedToolStatus status,
		@JsonProperty("server_label") String serverLabel,
		String name,
		JsonNode arguments,
		@Nullable JsonNode output,
		@Nullable String error,
		@JsonProperty("approval_request_id") @Nullable String approvalRequestId,
		@JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
		implements HostedToolCallItem {

	/** Compact ctor; requires {@code arguments}; copies {@code providerMetadata}. */
	public McpCallItem {
		// Arguments must be present even for failed calls. Output, error and approvalRequestId may
		// all be null.
		Objects.requireNonNull(arguments, "arguments");
		// Null stays null. A non-null map is copied in order so the item does not share the
		// caller's map.
		providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
	}

	/** Hosted-tool kind ({@link HostedToolKind#MCP}). */
	@Override
	public HostedToolKind kind() {
		// This is the same kind as the approval items. The "mcp_call" type is what marks an actual
		// invocation.
		return HostedToolKind.MCP;
	}

	/** Wire {@code type} discriminator. */
	@Override
	@JsonProperty("type")
	public String type() {
		// This is a fixed discriminator. Changing it changes how every call item is written.
		return "mcp_call";
	}

	/** snake_case {@code server_label}. */
	@JsonProperty("server_label")
	public String serverLabel() {
		return serverLabel;
	}

	/** snake_case {@code approval_request_id}; {@code null} when absent. */
	@JsonProperty("approval_request_id")
	public @Nullable String approvalRequestId() {
		// Null when the call needed no approval, or when the link was not supplied.
		return approvalRequestId;
	}

	@Override
	@JsonProperty("provider_metadata")
	public @Nullable Map<String, JsonNode> providerMetadata() {
		return providerMetadata;
	}
}
