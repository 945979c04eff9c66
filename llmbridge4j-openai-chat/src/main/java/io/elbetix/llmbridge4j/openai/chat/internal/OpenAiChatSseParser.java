package io.elbetix.llmbridge4j.openai.chat.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.or.v1.spi.LossSink;
import io.elbetix.llmbridge4j.core.sse.SseFrame;
import io.elbetix.llmbridge4j.core.sse.SseFrameAssembler;
import io.elbetix.llmbridge4j.openai.common.OpenAiWireParsers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.List;

/**
 * Parses OpenAI Chat Completions SSE into {@link OpenAiChatSseEvent}s.
 *
 * <p>Each SSE frame's {@code data:} payload is the chunk body, the sentinel {@code [DONE]}, or an
 * inline {@code {"error":...}} envelope. A non-sentinel payload that fails to parse or is empty
 * yields an {@link OpenAiChatSseEvent.Error Error} and the stream continues.
 *
 * <p>Every string read off the error envelope goes through {@link OpenAiWireParsers#textual}.
 */
public final class OpenAiChatSseParser {

    private OpenAiChatSseParser() {}

    public static FlowableTransformer<String, OpenAiChatSseEvent> parse(ObjectMapper mapper) {
        // Losses reported while reading error envelopes are discarded.
        return parse(mapper, LossSink.NOOP);
    }

    public static FlowableTransformer<String, OpenAiChatSseEvent> parse(ObjectMapper mapper, LossSink losses) {
        return upstream ->
                Flowable.fromPublisher(SseFrameAssembler.frames().apply(upstream)).concatMapIterable((SseFrame frame) -> {
                    String d = frame.data();
                    // The sentinel is checked before parsing because [DONE] is not valid JSON and
                    // would otherwise become a malformed-chunk error.
                    if ("[DONE]".equals(d)) return List.of((OpenAiChatSseEvent) new OpenAiChatSseEvent.Done());
                    final JsonNode json;
                    try {
                        json = mapper.readTree(d);
                    } catch (Exception e) {
                        return List.of(
                                (OpenAiChatSseEvent) new OpenAiChatSseEvent.Error(null, null, "Malformed chunk: " + e.getMessage(), null));
                    }
                    // Jackson may return null or a missing node for empty input; both are reported
                    // as empty data.
                    if (json == null || json.isNull() || json.isMissingNode()) {
                        return List.of((OpenAiChatSseEvent) new OpenAiChatSseEvent.Error(null, null, "Malformed chunk: empty data", null));
                    }
                    // Only a non-null error member counts as an envelope; "error": null falls
                    // through and is emitted as an ordinary chunk.
                    if (json.hasNonNull("error")) {
                        JsonNode err = json.path("error");
                        // Route every envelope field through the textual parser so non-string
                        // scalars are canonicalised and malformed values are reported as losses.
                        return List.of((OpenAiChatSseEvent) new OpenAiChatSseEvent.Error(
                                errorText(err.get("type"), "/error/type", "error_type", null, losses),
                                errorText(err.get("code"), "/error/code", "error_code", null, losses),
                                errorText(err.get("message"), "/error/message", "error_message", "unknown error", losses),
                                errorText(err.get("param"), "/error/param", "error_param", null, losses)));
                    }
                    // Any other JSON, arrays and scalars included, is passed on as a chunk without
                    // further checks.
                    return List.of((OpenAiChatSseEvent) new OpenAiChatSseEvent.Chunk(json));
                });
    }

    /**
     * Reads an error-envelope field as text via {@link OpenAiWireParsers#textual}. An absent or
     * explicit-{@code null} field yields {@code absentFallback}.
     */
    private static String errorText(JsonNode node, String pointer, String field, String absentFallback, LossSink losses) {
        // An absent or null field yields the fallback without any loss report; only message has a
        // non-null fallback, "unknown error".
        if (node == null || node.isNull()) return absentFallback;
        return OpenAiWireParsers.textual(node, "openai-chat", pointer, field, losses);
    }
}
