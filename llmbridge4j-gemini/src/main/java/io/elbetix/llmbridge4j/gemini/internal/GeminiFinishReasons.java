package io.elbetix.llmbridge4j.gemini.internal;

import io.elbetix.llmbridge4j.core.or.v1.model.IncompleteDetails;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;

import org.jspecify.annotations.Nullable;

/**
 * Translates Gemini's {@code finishReason} native enum to OR Responses {@link
 * ResponseStatus} + {@link IncompleteDetails}.
 *
 * <p>INCOMPLETE for SAFETY / PROHIBITED_CONTENT / RECITATION / BLOCKLIST / SPII /
 * MAX_TOKENS; COMPLETED for STOP, OTHER, null and any other value.
 */
public final class GeminiFinishReasons {

  private GeminiFinishReasons() {}

  /**
   * Matching is case-sensitive. Unknown or future values fall to COMPLETED rather than failing.
   */
  public static ResponseStatus mapStatus(String reason) {
    if (reason == null) {
      return ResponseStatus.COMPLETED;
    }
    return switch (reason) {
      case "STOP" -> ResponseStatus.COMPLETED;
      case "MAX_TOKENS", "SAFETY", "RECITATION", "BLOCKLIST", "PROHIBITED_CONTENT", "SPII" ->
          ResponseStatus.INCOMPLETE;
      case "OTHER" -> ResponseStatus.COMPLETED;
      default -> ResponseStatus.COMPLETED;
    };
  }

  /** IncompleteDetails only populated when the source signal warrants it. */
  public static @Nullable IncompleteDetails mapIncompleteDetails(String reason) {
    if (reason == null) {
      return null;
    }
    // This returns non-null for exactly the reasons that mapStatus marks INCOMPLETE, so keep the
    // two switches in step. All the filter-type reasons share "content_filter".
    return switch (reason) {
      case "MAX_TOKENS" -> new IncompleteDetails("max_output_tokens", null);
      case "SAFETY", "RECITATION", "BLOCKLIST", "PROHIBITED_CONTENT", "SPII" ->
          new IncompleteDetails("content_filter", null);
      default -> null;
    };
  }
}
