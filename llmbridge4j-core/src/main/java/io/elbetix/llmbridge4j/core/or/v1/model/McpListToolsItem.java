/*
 * Models a hosted-tool item that lists the tools one MCP server exposes. It is written with type
 * "mcp_list_tools" and kind MCP.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record McpListToolsItem(
    @Nullable String id,
    HostedToolStatus status,
    @JsonProperty("server_label") String serverLabel,
    List<McpToolDescriptor> tools,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements HostedToolCallItem {

    public McpListToolsItem {
        // A null tools list becomes an empty one, so callers can iterate without a null check;
        // List.copyOf also rejects null elements and detaches the record from the caller's list.
        tools = tools == null ? List.of() : List.copyOf(tools);
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    public HostedToolKind kind() {
        return HostedToolKind.MCP;
    }

    @Override
    @JsonProperty("type")
    public String type() {
        return "mcp_list_tools";
    }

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
