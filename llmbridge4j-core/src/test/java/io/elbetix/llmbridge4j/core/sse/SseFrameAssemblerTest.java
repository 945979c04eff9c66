/*
 * Checks that the SSE frame assembler yields the same frames whether input comes as raw chunks, as
 * single lines or as arbitrary fragments, and that an event with no data is emitted only when
 * asked.
 */
package io.elbetix.llmbridge4j.core.sse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.reactivex.rxjava3.core.Flowable;

import java.util.List;

import org.junit.jupiter.api.Test;

class SseFrameAssemblerTest {

    /**
     * Blocks until the finite stream completes and collects every emitted frame.
     */
    private static List<SseFrame> frames(boolean dataless, String... elements) {
        return Flowable.fromArray(elements).compose(SseFrameAssembler.frames(dataless)).toList().blockingGet();
    }

    @Test
    void fragmentsAndLinesGiveTheSameFrames() {
        List<SseFrame> expected = List.of(new SseFrame("delta", "{\"a\":1}\n{\"b\":2}"), new SseFrame(null, "[DONE]"));
        // The CR ending one element and the LF starting the next form one line break, and the
        // keep-alive comment adds no frame.
        assertEquals(expected, frames(false, "event: delta\r\ndata: {\"a\":1}\r", "\ndata: {\"b\":2}\r\n\r\n: keep-alive\n\ndata: [DONE]\n\n"));
        assertEquals(expected, frames(false, "event: delta", "data: {\"a\":1}", "data: {\"b\":2}", "", "data: [DONE]"));
        assertEquals(expected, frames(false, "event: del", "ta\ndata: {\"a\":1}\n", "data: {\"b\"", ":2}\n\ndata: [DONE]\n\n"));
    }

    @Test
    void eventWithoutDataIsDispatchedOnlyWhenAsked() {
        assertEquals(List.of(), frames(false, "event: ping\n\n"));
        assertEquals(List.of(new SseFrame("ping", "")), frames(true, "event: ping\n\n"));
    }
}
