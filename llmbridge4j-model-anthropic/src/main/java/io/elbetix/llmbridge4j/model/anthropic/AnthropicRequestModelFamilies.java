package io.elbetix.llmbridge4j.model.anthropic;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;

/**
 * Anthropic-specific request-path model predicates, judged on the
 * {@link ModelCapabilities#familyTag()} the provider profile attached.
 */
public final class AnthropicRequestModelFamilies {

  /**
   * Holds only static predicates; not instantiable.
   */
  private AnthropicRequestModelFamilies() {}

  /**
   * {@code true} for the adaptive-only families: {@code claude-opus-4-7}, {@code claude-opus-4-8},
   * {@code claude-sonnet-5}, {@code claude-fable-5*} and {@code claude-opus-5}.
   */
  public static boolean requiresAdaptiveThinking(ModelCapabilities caps) {
    // A null caps or tag counts as not adaptive-only, which makes wireDefaultDisplayIsSummarized
    // true for it.
    if (caps == null || caps.familyTag() == null) {
      return false;
    }
    String tag = caps.familyTag();
    // These are prefix tests, so claude-fable-5 also covers claude-fable-5-1. The claude-opus-4-6
    // and claude-sonnet-4-6 tags match none of them.
    return tag.startsWith("claude-opus-4-7")
        || tag.startsWith("claude-opus-4-8")
        || tag.startsWith("claude-sonnet-5")
        || tag.startsWith("claude-fable-5")
        || tag.startsWith("claude-opus-5");
  }

  /**
   * {@code true} for the fable-5 family (including fable-5.1), whose models cannot turn thinking
   * off.
   */
  public static boolean cannotDisableThinking(ModelCapabilities caps) {
    if (caps == null || caps.familyTag() == null) {
      return false;
    }
    return caps.familyTag().startsWith("claude-fable-5");
  }

  /**
   * {@code true} only for the exact {@code claude-fable-5-1} family tag, which rejects a forced
   * {@code tool_choice} together with thinking.
   */
  public static boolean rejectsForcedToolChoice(ModelCapabilities caps) {
    if (caps == null || caps.familyTag() == null) {
      return false;
    }
    // Exact match, so claude-fable-5 and any longer tag are excluded.
    return "claude-fable-5-1".equals(caps.familyTag());
  }

  /**
   * {@code true} when the default {@code thinking.display} is {@code "summarized"}, i.e. for every
   * model outside the adaptive-only families of {@link #requiresAdaptiveThinking(ModelCapabilities)}.
   */
  public static boolean wireDefaultDisplayIsSummarized(ModelCapabilities caps) {
    return !requiresAdaptiveThinking(caps);
  }
}
