package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * MCP sub-kind: the client's approval decision for a prior {@link McpApprovalRequestItem}.
 * {@code status} is typed by the open {@link HostedToolStatus}; {@code approval_request_id} ties
 * the decision back to its request, and {@code approve} is the client's grant/deny.
 */
public record McpApprovalResponseItem(
		@Nullable String id,
		HostedToolStatus status,
		@JsonProperty("approval_request_id") String approvalRequestId,
		boolean approve,
		@Nullable String reason,
		@JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
		implements HostedToolCallItem {

	/** Compact ctor; copies {@code providerMetadata}. */
	public McpApprovalResponseItem {
		// Only the sidecar is normalised. approve is a primitive, so a response always carries
		// true or false.
		providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
	}

	/** Hosted-tool kind ({@link HostedToolKind#MCP}). */
	@Override
	public HostedToolKind kind() {
		// This is shared with the other MCP items. Use type() to tell an approval decision from a
		// call or a request.
		return HostedToolKind.MCP;
	}

	/** Wire {@code type} discriminator. */
	@Override
	@JsonProperty("type")
	public String type() {
		// This is a fixed discriminator. Its value must not collide with "mcp_approval_request" or
		// "mcp_call".
		return "mcp_approval_response";
	}

	/** snake_case {@code approval_request_id}. */
	@JsonProperty("approval_request_id")
	public String approvalRequestId() {
		return approvalRequestId;
	}

	@Override
	@JsonProperty("provider_metadata")
	public @Nullable Map<String, JsonNode> providerMetadata() {
		return providerMetadata;
	}
}
