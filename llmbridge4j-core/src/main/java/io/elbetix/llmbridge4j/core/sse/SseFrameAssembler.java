package io.elbetix.llmbridge4j.core.sse;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Turns the text of a Server-Sent Events stream into {@link SseFrame}s. The upstream elements may
 * be single lines without their terminator, whole frames, or arbitrary fragments: text is buffered
 * until a line ends ({@code \n}, {@code \r\n} or {@code \r}), and a blank line dispatches the frame.
 * Comment lines ({@code :...}), {@code id:} and {@code retry:} are ignored. At the end of the
 * stream a pending frame is dispatched even without its closing blank line.
 */
public final class SseFrameAssembler {

    private SseFrameAssembler() {}

    /** Frames with at least one {@code data:} line; an event name alone dispatches nothing. */
    public static FlowableTransformer<String, SseFrame> frames() {
        return frames(false);
    }

    /**
     * @param emitDataless when true, a frame that has an {@code event:} name but no {@code data:}
     *     line is dispatched too, with empty data
     */
    public static FlowableTransformer<String, SseFrame> frames(boolean emitDataless) {
        return upstream -> Flowable.defer(() -> {
            State state = new State(emitDataless);
            return upstream
                    .concatMapIterable(state::accept)
                    .concatWith(Flowable.defer(() -> Flowable.fromIterable(state.finish())));
        });
    }

    /** Per-subscription parser state. */
    private static final class State {
        private final boolean emitDataless;
        private final StringBuilder pending = new StringBuilder();
        private @Nullable String eventType;
        private final StringBuilder data = new StringBuilder();
        private boolean hasData;
        /** A fragment ended in '\r'; a '\n' at the start of the next one belongs to that line end. */
        private boolean skipLeadingLf;
        /** The last element was a bare line; whether the next element goes on with it is open. */
        private boolean heldLine;
        /** Some element has brought a line terminator, so the upstream is raw text, not bare lines. */
        private boolean sawLineEnd;

        State(boolean emitDataless) {
            this.emitDataless = emitDataless;
        }

        List<SseFrame> accept(String fragment) {
            List<SseFrame> out = new ArrayList<>();
            // Until an element brings a line end, an element with none is taken as one complete
            // line, so a stream of bare lines (blank lines included) parses the same as raw text.
            // It is held until the next element: one that brings a line end goes on with it, as raw
            // text cut inside its first line.
            boolean bareLine = fragment.indexOf('\n') < 0 && fragment.indexOf('\r') < 0;
            if (heldLine && bareLine) {
                line(pending.toString(), out);
                pending.setLength(0);
            }
            heldLine = false;
            int start = 0;
            if (skipLeadingLf && fragment.startsWith("\n")) {
                start = 1;
            }
            skipLeadingLf = false;
            for (int i = start; i < fragment.length(); i++) {
                char c = fragment.charAt(i);
                if (c == '\n' || c == '\r') {
                    line(pending.toString(), out);
                    pending.setLength(0);
                    if (c == '\r') {
                        if (i + 1 < fragment.length()) {
                            if (fragment.charAt(i + 1) == '\n') i++;
                        } else {
                            skipLeadingLf = true;
                        }
                    }
                } else {
                    pending.append(c);
                }
            }
            if (!bareLine) {
                sawLineEnd = true;
            } else if (!sawLineEnd) {
                if (fragment.isEmpty()) {
                    line("", out);
                } else {
                    heldLine = true;
                }
            }
            return out;
        }

        List<SseFrame> finish() {
            List<SseFrame> out = new ArrayList<>();
            if (!pending.isEmpty()) {
                line(pending.toString(), out);
                pending.setLength(0);
            }
            dispatch(out);
            return out;
        }

        private void line(String line, List<SseFrame> out) {
            if (line.isEmpty()) {
                dispatch(out);
                return;
            }
            if (line.startsWith(":")) {
                return;
            }
            int colon = line.indexOf(':');
            String field = colon < 0 ? line : line.substring(0, colon);
            String value = colon < 0 ? "" : line.substring(colon + 1);
            // One space after the colon is part of the syntax, not of the value.
            if (value.startsWith(" ")) {
                value = value.substring(1);
            }
            switch (field) {
                case "event" -> eventType = value;
                case "data" -> {
                    if (hasData) data.append('\n');
                    data.append(value);
                    hasData = true;
                }
                default -> {
                    // id, retry and unknown fields carry nothing the parsers read.
                }
            }
        }

        private void dispatch(List<SseFrame> out) {
            if (hasData || (emitDataless && eventType != null && !eventType.isEmpty())) {
                out.add(new SseFrame(eventType, data.toString()));
            }
            eventType = null;
            data.setLength(0);
            hasData = false;
        }
    }
}
