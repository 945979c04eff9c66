package io.elbetix.llmbridge4j.core.redaction.detectors;

import io.elbetix.llmbridge4j.core.redaction.RedactionClass;
import io.elbetix.llmbridge4j.core.redaction.RedactionContext;
import io.elbetix.llmbridge4j.core.redaction.RedactionPlan;
import io.elbetix.llmbridge4j.core.redaction.RedactionSpan;
import io.elbetix.llmbridge4j.core.redaction.RedactionTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects PEM-armoured private keys of any label ({@code PRIVATE KEY}, {@code RSA PRIVATE KEY},
 * {@code EC}, {@code DSA}, {@code OPENSSH}, {@code ENCRYPTED}, {@code PGP PRIVATE KEY BLOCK}),
 * from the {@code BEGIN} line through the matching {@code END} line. Line breaks may be real or
 * JSON-escaped ({@code \n}). A block cut off before its {@code END} line is still redacted, up to
 * the end of its base64 body. Public keys and certificates are not matched.
 */
public final class PemPrivateKeyDetector implements RedactionTransform {

    private static final String ID = "pem-private-key";

    private static final String END_MARKER = "-----END ";

    /** Group 1 is the label prefix (e.g. {@code "RSA "}), group 2 the PGP {@code " BLOCK"} suffix. */
    private static final Pattern BEGIN = Pattern.compile("-----BEGIN ([A-Z0-9 ]*?)PRIVATE KEY( BLOCK)?-----");

    /**
     * One line of a block cut off before its END line: a header line
     * ({@code Proc-Type: 4,ENCRYPTED}) or a base64 line, after one or two real or JSON-escaped
     * line breaks (a blank line may separate the headers from the body).
     * Applied line by line, so a long body never deepens the regex stack.
     */
    private static final Pattern TRUNCATED_LINE = Pattern.compile(
        "(?:\\r?\\n|\\\\r\\\\n|\\\\n){0,2}(?:[A-Za-z][A-Za-z-]*: [^\\r\\n\\\\]*|[A-Za-z0-9+/=]++)");

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RedactionClass redactionClass() {
        return RedactionClass.PEM_PRIVATE_KEY;
    }

    @Override
    public RedactionPlan detect(RedactionContext ctx) {
        String text = ctx.text();
        // Cheap guard: no BEGIN line, no key.
        if (!text.contains("-----BEGIN ")) {
            return RedactionPlan.empty();
        }
        List<RedactionSpan> spans = new ArrayList<>();
        Matcher begin = BEGIN.matcher(text);
        Matcher line = TRUNCATED_LINE.matcher(text);
        // Next END marker at or after the current block; only moves forward, so many blocks
        // cost one pass over the text.
        int endMarker = text.indexOf(END_MARKER);
        int from = 0;
        while (begin.find(from)) {
            int afterBegin = begin.end();
            // A block ends before the next BEGIN line at the latest, so a truncated key never
            // pairs with the END line of a later one.
            int nextBegin = text.indexOf("-----BEGIN ", afterBegin);
            int limit = nextBegin < 0 ? text.length() : nextBegin;
            while (endMarker >= 0 && endMarker < afterBegin) {
                endMarker = text.indexOf(END_MARKER, endMarker + 1);
            }
            // The END line must repeat the BEGIN label.
            String endLine = END_MARKER + begin.group(1) + "PRIVATE KEY"
                + (begin.group(2) == null ? "" : begin.group(2)) + "-----";
            int spanEnd = -1;
            for (int e = endMarker; e >= 0 && e < limit; e = text.indexOf(END_MARKER, e + 1)) {
                if (text.startsWith(endLine, e)) {
                    spanEnd = e + endLine.length();
                    break;
                }
            }
            if (spanEnd < 0) {
                spanEnd = truncatedBodyEnd(line, afterBegin, limit);
            }
            spans.add(new RedactionSpan(begin.start(), spanEnd, RedactionClass.PEM_PRIVATE_KEY, ID));
            from = spanEnd;
        }
        return spans.isEmpty() ? RedactionPlan.empty() : new RedactionPlan(spans);
    }

    /** End of the header and base64 lines that follow {@code from}, at most {@code limit}. */
    private static int truncatedBodyEnd(Matcher line, int from, int limit) {
        int end = from;
        while (end < limit) {
            line.region(end, limit);
            if (!line.lookingAt() || line.end() == end) {
                break;
            }
            end = line.end();
        }
        return end;
    }
}
