package io.elbetix.llmbridge4j.core.telemetry;

import com.fasterxml.jackson.core.JacksonException;

import io.elbetix.llmbridge4j.core.LlmBridgeException;

/**
 * Categorization of an operation error into a BOUNDED {@code llmbridge.error.kind}
 * label, derived from the thrown exception.
 *
 * <ul>
 *   <li>{@code bridge} — an {@link LlmBridgeException} or an {@link IllegalStateException}.</li>
 *   <li>{@code validation} — an {@link IllegalArgumentException} or a {@link JacksonException}.</li>
 *   <li>{@code internal} — anything else.</li>
 * </ul>
 */
public final class ErrorKind {
  /**
   * These three constants are the only values categorize returns, so the error-kind label has at
   * most three values.
   */
  public static final String BRIDGE = "bridge";
  public static final String VALIDATION = "validation";
  public static final String INTERNAL = "internal";

  private ErrorKind() {}

  /** Derive the bounded error kind from {@code t}. Never returns null. */
  public static String categorize(Throwable t) {
    // The bridge test runs first, so a type matching both lists is labelled bridge.
    if (t instanceof LlmBridgeException || t instanceof IllegalStateException) {
      return BRIDGE;
    }
    if (t instanceof IllegalArgumentException || t instanceof JacksonException) {
      return VALIDATION;
    }
    // Covers null too, because instanceof is false for null.
    return INTERNAL;
  }
}
