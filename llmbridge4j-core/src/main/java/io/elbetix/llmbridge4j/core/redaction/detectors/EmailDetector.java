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
 * Detects email addresses: a dot-separated local part of letters, digits and {@code _%+-}, an
 * {@code @}, and a domain of one or more labels ending in an alphabetic top-level domain, e.g.
 * {@code jane.doe+billing@mail.example.co.uk}. Quoted local parts and IP-literal domains are not
 * matched. Only the address is redacted, so a {@code mailto:} prefix or the surrounding
 * {@code <...>} stays.
 */
public final class EmailDetector implements RedactionTransform {

    private static final String ID = "email";

    /**
     * Candidate: the longest local-part and domain character runs around an {@code @}. Plain
     * character classes keep the regex stack flat on long input; dot placement, labels and the
     * TLD are checked afterwards.
     */
    private static final Pattern CANDIDATE = Pattern.compile(
        "(?<![A-Za-z0-9._%+-])[A-Za-z0-9._%+-]++@[A-Za-z0-9.-]++");

    private static final int MAX_LABEL = 63;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RedactionClass redactionClass() {
        return RedactionClass.EMAIL;
    }

    @Override
    public RedactionPlan detect(RedactionContext ctx) {
        String text = ctx.text();
        // Cheap guard: no '@', no address.
        if (text.indexOf('@') < 0) {
            return RedactionPlan.empty();
        }
        List<RedactionSpan> spans = new ArrayList<>();
        Matcher m = CANDIDATE.matcher(text);
        while (m.find()) {
            int at = text.indexOf('@', m.start());
            int start = localPartStart(text, m.start(), at);
            int end = domainEnd(text, at + 1, m.end());
            if (start >= 0 && end >= 0) {
                spans.add(new RedactionSpan(start, end, RedactionClass.EMAIL, ID));
            }
        }
        return spans.isEmpty() ? RedactionPlan.empty() : new RedactionPlan(spans);
    }

    /**
     * Start of a valid dot-separated local part ending at {@code at}, or -1. Leading dots and
     * anything before a {@code ..} are not part of the address ({@code "see:..jo@x.io"} yields
     * {@code jo@x.io}); a dot right before the {@code @} makes it invalid.
     */
    private static int localPartStart(String text, int from, int at) {
        int start = from;
        for (int i = at - 1; i > from; i--) {
            if (text.charAt(i) == '.' && text.charAt(i - 1) == '.') {
                start = i + 1;
                break;
            }
        }
        while (start < at && text.charAt(start) == '.') {
            start++;
        }
        if (start >= at || text.charAt(at - 1) == '.') {
            return -1;
        }
        return start;
    }

    /**
     * End of a valid domain starting at {@code from}, or -1: two or more labels of letters,
     * digits and inner hyphens, at most 63 chars each, the last one 2+ letters. Trailing
     * sentence dots and hyphens are trimmed first ({@code "mail a@b.io."} ends at {@code io}).
     */
    private static int domainEnd(String text, int from, int to) {
        int end = to;
        while (end > from && (text.charAt(end - 1) == '.' || text.charAt(end - 1) == '-')) {
            end--;
        }
        int labels = 0;
        int labelStart = from;
        for (int i = from; i <= end; i++) {
            if (i < end && text.charAt(i) != '.') {
                continue;
            }
            int length = i - labelStart;
            if (length == 0 || length > MAX_LABEL
                || text.charAt(labelStart) == '-' || text.charAt(i - 1) == '-') {
                return -1;
            }
            labels++;
            if (i == end && !isTopLevel(text, labelStart, i)) {
                return -1;
            }
            labelStart = i + 1;
        }
        return labels >= 2 ? end : -1;
    }

    private static boolean isTopLevel(String text, int start, int end) {
        if (end - start < 2) {
            return false;
        }
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
                return false;
            }
        }
        return true;
    }
}
