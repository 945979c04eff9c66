/*
 * Groups the provider-run tool items under one sealed type, so callers can switch over them
 * exhaustively and read each item's tool family and outcome.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

/**
 * The items of a tool that the provider runs itself. {@link #kind()} groups them: the three MCP
 * items share {@link HostedToolKind#MCP}, so only {@link #type()} tells them apart.
 */
public sealed interface HostedToolCallItem extends Item
        permits WebSearchCallItem, CodeInterpreterCallItem, McpCallItem, McpListToolsItem,
                McpApprovalRequestItem, McpApprovalResponseItem {

    HostedToolKind kind();

    HostedToolStatus status();
}
