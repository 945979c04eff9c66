package io.elbetix.llmbridge4j.openai.common;

import io.elbetix.llmbridge4j.core.or.v1.model.IncompleteDetails;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;

import org.jspecify.annotations.Nullable;

/**
 * Provider-shared Chat/Responses finish-vocabulary translation.
 * Ingest narrows provider values to OR's typed {@link ResponseStatus} plus
 * structured {@link IncompleteDetails}; emit returns the provider-native finish reason
 * (e.g. Chat's {@code "finish_reason"}) rather than mutating a body.
 */
public final class OpenAiFinishReasons {

	private OpenAiFinishReasons() {
	}

	public static ResponseStatus mapFinishReason(@Nullable String reason) {
		// A missing finish reason is treated as a normal completion.
		if (reason == null) return ResponseStatus.COMPLETED;
		return switch (reason) {
			case "stop", "tool_calls", "stop_sequence", "function_call" -> ResponseStatus.COMPLETED;
			case "length", "max_tokens", "content_filter" -> ResponseStatus.INCOMPLETE;
			// Unknown provider values also map to COMPLETED rather than failing.
			default -> ResponseStatus.COMPLETED;
		};
	}

	/** Maps a Chat finish reason to typed {@link IncompleteDetails}; null for non-incomplete values. */
	public static @Nullable IncompleteDetails mapFinishReasonToIncompleteDetails(@Nullable String reason) {
		if (reason == null) return null;
		return switch (reason) {
			// Both "length" and "max_tokens" collapse to "max_output_tokens", so encoding emits
			// "length" for either.
			case "length", "max_tokens" -> new IncompleteDetails("max_output_tokens", null);
			case "content_filter" -> new IncompleteDetails("content_filter", null);
			default -> null;
		};
	}

	/**
	 * Encodes a {@link ResponseStatus} + optional {@link IncompleteDetails}
	 * into a provider finish reason string (e.g. Chat {@code "finish_reason"}).
	 * Provider-neutral: the caller writes the result under the pair's key.
	 */
	public static String encodeFinishReason(ResponseStatus status, @Nullable IncompleteDetails details, boolean hasToolCalls) {
		// When the status is INCOMPLETE, hasToolCalls is ignored. Any reason other than
		// content_filter, including null details, encodes as "length".
		if (status == ResponseStatus.INCOMPLETE) {
			if (details != null && "content_filter".equals(details.reason())) {
				return "content_filter";
			}
			return "length";
		}
		return hasToolCalls ? "tool_calls" : "stop";
	}
}
