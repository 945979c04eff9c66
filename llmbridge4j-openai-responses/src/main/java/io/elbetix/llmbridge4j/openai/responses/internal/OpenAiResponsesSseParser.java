/*
 * Turns raw SSE text into typed stream events: SseFrameAssembler groups the upstream strings into
 * frames, and each frame maps to exactly one event. The [DONE] sentinel is matched before any JSON
 * parsing. Frames without an event type become Chunk, named frames become Named, and null data or
 * parse failures become Error values instead of failing the stream.
 */
package io.elbetix.llmbridge4j.openai.responses.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.sse.SseFrameAssembler;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.List;

public final class OpenAiResponsesSseParser {

    private OpenAiResponsesSseParser() {}

    public static FlowableTransformer<String, OpenAiResponsesSseEvent> parse(ObjectMapper mapper) {
        return upstream ->
            Flowable
                .fromPublisher(SseFrameAssembler.frames().apply(upstream))
                .concatMapIterable(frame -> {
                    // Checked before readTree because the sentinel is not JSON and would otherwise
                    // surface as an Error.
                    if ("[DONE]".equals(frame.data())) {
                        // The cast widens the list's element type to the sealed interface so every
                        // branch returns the same type.
                        return List.of((OpenAiResponsesSseEvent) new OpenAiResponsesSseEvent.Done());
                    }
                    try {
                        // A null and an empty event type are treated alike, so both yield a Chunk.
                        if (frame.eventType() == null || frame.eventType().isEmpty()) {
                            JsonNode data = mapper.readTree(frame.data());
                            // A null result and a literal JSON null are both reported as empty
                            // data.
                            if (data == null || data.isNull()) {
                                return List.of((OpenAiResponsesSseEvent) new OpenAiResponsesSseEvent.Error("Malformed chunk: empty data"));
                            }
                            return List.of((OpenAiResponsesSseEvent) new OpenAiResponsesSseEvent.Chunk(data));
                        }
                        JsonNode data = mapper.readTree(frame.data());
                        if (data == null || data.isNull()) {
                            return List.of((OpenAiResponsesSseEvent) new OpenAiResponsesSseEvent.Error("Malformed chunk: empty data"));
                        }
                        return List.of((OpenAiResponsesSseEvent) new OpenAiResponsesSseEvent.Named(frame.eventType(), data));
                    } catch (Exception e) {
                        // Catches the parse exception for this frame only, so one bad frame emits
                        // one Error and later frames still parse.
                        return List.of(
                            (OpenAiResponsesSseEvent) new OpenAiResponsesSseEvent.Error("Malformed chunk: " + e.getMessage())
                        );
                    }
                });
    }
}
