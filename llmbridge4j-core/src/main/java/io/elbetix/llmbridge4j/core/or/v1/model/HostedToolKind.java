/*
 * Lists the three provider-run tool families, each bound by @JsonProperty to the lowercase
 * snake_case string used on the wire.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Family of a provider-run tool, shared by the hosted {@link io.elbetix.llmbridge4j.core.model.ToolSpec}
 * entries and the {@link HostedToolCallItem}s.
 */
public enum HostedToolKind {
    @JsonProperty("web_search")
    WEB_SEARCH,
    @JsonProperty("code_execution")
    CODE_EXECUTION,
    @JsonProperty("mcp")
    MCP
}
