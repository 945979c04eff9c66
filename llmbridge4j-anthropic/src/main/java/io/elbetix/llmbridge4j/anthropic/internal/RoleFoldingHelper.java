package io.elbetix.llmbridge4j.anthropic.internal;

import com.fasterxml.jackson.databind.node.ArrayNode;

import io.elbetix.llmbridge4j.core.wire.RoleFolding;

/** Internal facade for Anthropic's same-role request-message folding. */
public final class RoleFoldingHelper {

  private RoleFoldingHelper() {}

  /** Appends a message, delegating same-role content folding to {@link RoleFolding}. */
  public static void appendOrFold(ArrayNode messages, String role, ArrayNode content) {
    // Pure delegation: folding rules and what happens to content are entirely those of
    // RoleFolding.
    RoleFolding.appendOrFold(messages, role, content);
  }
}
