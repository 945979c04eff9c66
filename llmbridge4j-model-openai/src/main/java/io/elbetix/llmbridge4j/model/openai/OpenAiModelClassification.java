package io.elbetix.llmbridge4j.model.openai;

import io.elbetix.llmbridge4j.core.model.ReasoningConfig;

/**
 * Name-based predicates for OpenAI reasoning-model classification.
 *
 * <p>{@link #isOSeries} matches the o-series, {@link #isReasoningModel}
 * matches any model that takes a reasoning effort, {@link #alwaysReasoningModel}
 * matches the GPT-5 families that always reason, and {@link #effectiveEffort}
 * resolves a {@code ReasoningConfig} to a single effort string.
 */
public final class OpenAiModelClassification {

  /**
   * Static predicates only; never instantiated.
   */
  private OpenAiModelClassification() {}

  /** Returns true for the o-series prefixes ({@code o1*}, {@code o3*}, {@code o4*}). */
  public static boolean isOSeries(String model) {
    // A null id is not o-series.
    if (model == null) return false;
    // Plain prefix test with no separator required: "o1", "o3-mini" and "o4-mini-2025-04-16" all
    // return true.
    return model.startsWith("o1") || model.startsWith("o3") || model.startsWith("o4");
  }

  /**
   * Returns true for any model that supports a reasoning effort knob —
   * the o-series plus the GPT-5 line minus {@code -chat} models.
   */
  public static boolean isReasoningModel(String model) {
    if (model == null) return false;
    // Checked first, so o-series ids never reach the gpt-5 test.
    if (isOSeries(model)) return true;
    // Uses contains, not a suffix test, so any "-chat" anywhere excludes the id. For example,
    // "gpt-5.1-chat" and "gpt-5-chat-latest" are false, while "gpt-5.5-codex" is true.
    return model.startsWith("gpt-5") && !model.contains("-chat");
  }

  /**
   * Returns true for bare {@code gpt-5}, {@code gpt-5.5*}, {@code gpt-5-*}
   * and any model whose id contains {@code -pro} or {@code -codex}.
   */
  public static boolean alwaysReasoningModel(String model) {
    // Precondition: model is non-null. Unlike the other predicates there is no null check, and
    // equals below throws NullPointerException.
    // Bare "gpt-5" is handled here because the "gpt-5-" prefix test below needs the trailing dash.
    if (model.equals("gpt-5")) return true;
    // Covers bare 5.5 and every 5.5 variant. Bare 5.4, 5.2 and 5.1 are not matched here.
    if (model.startsWith("gpt-5.5")) return true;
    // gpt-5-* (gpt-5-mini, gpt-5-nano, gpt-5-2025-08-07, etc.).
    if (model.startsWith("gpt-5-")) return true;
    // Any model whose id carries -pro or -codex.
    if (model.contains("-pro") || model.contains("-codex")) return true;
    // For example, "gpt-5.4", "gpt-5.2-mini" and "o3" all fall through to false.
    return false;
  }

  /**
   * Resolves an effective effort label from a {@link ReasoningConfig}:
   * an explicit effort passes through; otherwise the budget (or {@code -1}
   * when absent) is mapped via {@link ReasoningConfig#budgetToEffort}.
   */
  public static String effectiveEffort(ReasoningConfig reasoning) {
    // An explicit effort takes priority even when a budget is also set. Precondition: reasoning is
    // non-null.
    if (reasoning.effort() != null) return reasoning.effort();
    // A missing budget is passed as the sentinel -1 instead of null, since budgetToEffort takes an
    // int.
    return ReasoningConfig.budgetToEffort(reasoning.budget() != null ? reasoning.budget().intValue() : -1);
  }
}
