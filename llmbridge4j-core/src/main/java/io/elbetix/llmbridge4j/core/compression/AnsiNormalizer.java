package io.elbetix.llmbridge4j.core.compression;

/**
 * Strips ANSI escape sequences and OSC terminator tokens from a shell-output string while
 * preserving literal UTF-8 characters (including box-drawing runes like {@code ┌─│┐} and
 * the {@code ✗} glyph) that carry meaning for the model.
 *
 * <p>Rules:
 *
 * <ul>
 * <li>CSI sequences ({@code ESC [ ... <final-byte>}) — always removed, regardless of final
 *     byte. This covers colour codes ({@code 1;31m}), cursor moves ({@code 2G}), bracketed
 *     paste ({@code 200~}/{@code 201~}), and mouse tracking ({@code <...M}).
 * <li>OSC sequences ({@code ESC ] ... BEL} or {@code ESC ] ... ESC \}), where BEL is {@code
 *     \x07} — removed entirely. These are typically emitted by shell-integration terminal
 *     probes.
 * <li>OSC 133 marks (e.g. {@code ESC ] 133 ; A;cl=line;aid=... BEL}) are a subset of OSC.
 *     They are not individually recognised — they are still stripped via the OSC rule.
 * <li>Other escape sequences ({@code ESC X}) that do not start with {@code [} or {@code ]}
 *     are removed if they consist of {@code ESC} followed by a character in the range
 *     {@code @}..{@code _} (e.g. {@code ESC A} .. {@code ESC Z}). This is a best-effort
 *     sweep and avoids regex — unrecognized pairs are preserved.
 * </ul>
 *
 * <p><b>What is NOT stripped:</b> printable ASCII, the six ASCII whitespace characters (space,
 * tab, LF, CR, FF, VT), and any literal UTF-8-encoded characters. Literal UTF-8 is always
 * preserved.
 *
 * <p>Input strings are assumed to be in-memory Java {@code String} values; no I/O occurs.
 */
final class AnsiNormalizer {

    private static final char ESC = 0x1b;
    private static final char BEL = 0x07;

    private AnsiNormalizer() {
        // utility
    }

    /**
     * Strips ANSI escape sequences from {@code text} and returns the cleaned string. Literal
     * UTF-8 preserved.
     *
     * <p>The method is thread-safe — it holds no state.
     *
     * @param text input string; may be {@code null} or empty. Null returns null; empty returns
     *     empty.
     */
    static String normalize(final String text) {
        if (text == null) {
            return null;
        }
        if (text.isEmpty()) {
            return text;
        }
        // The fast path returns the same instance, so callers can get back the exact object they
        // passed in.
        if (text.indexOf(ESC) < 0) {
            // Fast path: no escape bytes present. The caller-supplied String is already
            // a cleaned string (no ANSI). This avoids allocation for the common case.
            return text;
        }

        final int len = text.length();
        // Output is never longer than the input, since characters are only dropped, so len is
        // enough capacity.
        final StringBuilder out = new StringBuilder(len);

        int i = 0;
        while (i < len) {
            final char c = text.charAt(i);
            if (c == ESC) {
                final int consumed = matchEscapeSequence(text, i);
                if (consumed > 0) {
                    i += consumed;
                    continue;
                }
                // Not a recognised escape — preserve the character.
                out.append(c);
                i += 1;
                continue;
            }
            out.append(c);
            i += 1;
        }
        return out.toString();
    }

    /**
     * Starting at the ESC byte at index {@code start}, return the number of input characters
     * consumed by the matched escape sequence (ESC byte plus all following characters that
     * belong to the sequence). Return {@code 0} if the characters at {@code start} do not
     * form a recognised escape sequence (caller will preserve the ESC byte).
     */
    private static int matchEscapeSequence(final String text, final int start) {
        final int len = text.length();
        // A trailing ESC with nothing after it cannot start a sequence, so it is kept.
        if (start + 1 >= len) {
            return 0;
        }
        final char next = text.charAt(start + 1);
        if (next == '[') {
            // A malformed CSI returns 0 here rather than falling back to the two-character rule,
            // so the ESC, the '[' and everything after it are kept as text.
            return matchCsi(text, start);
        }
        if (next == ']') {
            return matchOsc(text, start);
        }
        // Short escape of the form ESC <one char in 0x40..0x5f>, e.g. ESC M, ESC \.
        if (next >= '@' && next <= '_') {
            // This rule must run after the '[' and ']' checks, because both of those characters
            // fall inside 0x40..0x5F and would otherwise be consumed as two-character escapes.
            return 2;
        }
        // Unknown escape form: preserve the ESC.
        return 0;
    }

    /**
     * Match a CSI sequence starting at {@code start}. CSI grammar:
     *
     * <ul>
     * <li>Parameter bytes: 0x30..0x3F (includes digits, {@code ;}, {@code <}, {@code =},
     * {@code >}, {@code ?}).
     * <li>Intermediate bytes: 0x20..0x2F.
     * <li>Final byte: 0x40..0x7E.
     * </ul>
     *
     * <p>Returns the total number of characters consumed (ESC [ + params + intermediates +
     * final), or 0 if the sequence is malformed (missing final byte).
     */
    private static int matchCsi(final String text, final int start) {
        final int len = text.length();
        // Parameter and intermediate bytes are accepted in any order until a final byte appears.
        int i = start + 2; // skip ESC [
        while (i < len) {
            final char c = text.charAt(i);
            if (c >= '0' && c <= '?') {
                i += 1;
                continue;
            }
            if (c >= ' ' && c <= '/') {
                i += 1;
                continue;
            }
            if (c >= '@' && c <= '~') {
                // Final byte found; consume it and stop.
                return i - start + 1;
            }
            // Unexpected byte in CSI body — treat as malformed.
            return 0;
        }
        // Unterminated CSI — malformed.
        return 0;
    }

    /**
     * Match an OSC sequence starting at {@code start}. OSC grammar: {@code ESC ] ...} terminated
     * by either BEL (0x07) or the ST sequence {@code ESC \}. Returns the number of characters
     * consumed (including both start ESC and terminator) or 0 if unterminated.
     */
    private static int matchOsc(final String text, final int start) {
        final int len = text.length();
        int i = start + 2; // skip ESC ]
        while (i < len) {
            final char c = text.charAt(i);
            if (c == BEL) {
                // Example: "ESC ] 0 ; t BEL" at start 0 has BEL at index 5, giving 6 characters.
                return i - start + 1;
            }
            // An ESC inside the OSC body that is not followed by a backslash is treated as part of
            // the body, and the scan continues.
            if (c == ESC && i + 1 < len && text.charAt(i + 1) == '\\') {
                // Plus 2 so that both the ESC and the backslash of the terminator are consumed.
                return i - start + 2;
            }
            i += 1;
        }
        // Unterminated OSC — malformed.
        return 0;
    }
}
