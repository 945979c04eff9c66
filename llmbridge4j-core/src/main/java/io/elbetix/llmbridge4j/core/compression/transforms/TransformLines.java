/*
 * A stateless static helper that cuts text into lines without terminators for the transforms in
 * this package, following the terminator rules set out in the class comment.
 */
package io.elbetix.llmbridge4j.core.compression.transforms;

import java.util.ArrayList;
import java.util.List;

/**
 * Line splitting shared by the line-oriented transforms in this package.
 *
 * <p>A line ends at {@code \n}. A {@code \r} right before it is part of a CRLF terminator and is
 * dropped; any other {@code \r} stays in the line, because {@link ProgressCollapseTransform} reads
 * it as a terminal redraw. The terminator after the last line does not open another line, which is
 * why callers that re-join with {@code "\n"} put a final newline back themselves. Blank lines are
 * otherwise kept, trailing ones included.
 */
final class TransformLines {

    private TransformLines() {}

    /**
     * Splits {@code text} into its lines, without terminators. For example {@code "a\r\nb\n"} gives
     * {@code ["a", "b"]}, {@code "a\n\n"} gives {@code ["a", ""]}, {@code "\n"} gives {@code [""]}
     * and the empty string gives an empty array.
     */
    static String[] split(String text) {
        List<String> lines = new ArrayList<>();
        int length = text.length();
        int start = 0;
        // start always points at the first character of an unread line; when the text ends in
        // '\n', start reaches length and the loop stops without adding an empty line, which is why
        // "a\n" gives ["a"].
        while (start < length) {
            int newline = text.indexOf('\n', start);
            if (newline < 0) {
                // Last line without a terminator; a lone '\r' at its end is kept.
                lines.add(text.substring(start));
                break;
            }
            // Only the one '\r' of a CRLF pair is dropped, so "a\r\r\n" keeps "a\r".
            int end = newline > start && text.charAt(newline - 1) == '\r' ? newline - 1 : newline;
            lines.add(text.substring(start, end));
            start = newline + 1;
        }
        return lines.toArray(new String[0]);
    }
}
