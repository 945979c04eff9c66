/*
 * Builds JSON Pointer reference tokens by escaping the two characters the pointer syntax reserves,
 * so a segment can follow a '/' without being split.
 */
package io.elbetix.llmbridge4j.core.util;

/**
 * JSON Pointer (RFC 6901) helpers for the loss paths the adapters build.
 */
public final class JsonPointers {

    private JsonPointers() {
        // Non-instantiable utility class.
    }

    /**
     * Escapes one reference token: {@code "~"} becomes {@code "~0"} and {@code "/"} becomes
     * {@code "~1"}, in that order, so {@code "a/b~c"} gives {@code "a~1b~0c"}.
     */
    public static String escapeSegment(String segment) {
        // "~" goes first; escaping "/" first would turn its "~1" into "~01".
        return segment.replace("~", "~0").replace("/", "~1");
    }
}
