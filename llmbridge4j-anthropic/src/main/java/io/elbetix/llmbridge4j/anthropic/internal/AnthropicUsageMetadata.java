package io.elbetix.llmbridge4j.anthropic.internal;

/** Metadata keys for Anthropic usage fields that have no canonical counterpart. */
public final class AnthropicUsageMetadata {

  public static final String CACHE_CREATION_INPUT_TOKENS = "anthropic:cache_creation_input_tokens";
  public static final String CACHE_CREATION_5M_TOKENS = "anthropic:cache_creation_5m_tokens";
  public static final String CACHE_CREATION_1H_TOKENS = "anthropic:cache_creation_1h_tokens";
  /**
   * Trailing dot included. isDocumentRootKey excludes every key starting with this prefix.
   */
  public static final String SERVER_TOOL_USE_PREFIX = "anthropic:server_tool_use.";

  private AnthropicUsageMetadata() {}
}
