package io.elbetix.llmbridge4j.core.sse;

import org.jspecify.annotations.Nullable;

/**
 * One dispatched Server-Sent Events frame: the {@code event:} name ({@code null} when the frame had
 * no event line) and its {@code data:} lines joined with {@code "\n"}.
 */
public record SseFrame(@Nullable String eventType, String data) {
}
