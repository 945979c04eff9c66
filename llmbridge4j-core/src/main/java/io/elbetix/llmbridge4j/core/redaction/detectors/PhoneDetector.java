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
 * Detects phone numbers in two shapes:
 * <ul>
 *   <li>international, {@code +} and a country code, then digit groups separated by spaces, dots
 *       or hyphens, with an optional parenthesised area code, 8 to 15 digits in total (the
 *       E.164 maximum), e.g. {@code +44 20 7946 0958}, {@code +1 (415) 555-0132};</li>
 *   <li>North American, {@code (415) 555-0132}, {@code 415-555-0132}, {@code 415.555.0132},
 *       optionally after {@code 1-}; area code and exchange start with 2-9.</li>
 * </ul>
 * Unformatted digit runs without {@code +} are not matched: without separators a ten-digit number
 * is as likely an id or a timestamp as a phone number.
 */
public final class PhoneDetector implements RedactionTransform {

    private static final String ID = "phone";

    private static final int MIN_INTERNATIONAL_DIGITS = 8;
    private static final int MAX_INTERNATIONAL_DIGITS = 15;

    private static final Pattern INTERNATIONAL = Pattern.compile(
        "(?<![0-9A-Za-z_+])\\+[1-9][0-9]{0,2}(?:[ .-]?\\([0-9]{1,4}\\))?(?:[ .-]?[0-9]{1,5}){1,6}"
            + "(?![0-9A-Za-z_])");

    /** Separators are required between the three parts; the lookarounds keep it off longer digit runs. */
    private static final Pattern NORTH_AMERICAN = Pattern.compile(
        "(?<![0-9A-Za-z_+.-])(?:1[ .-])?(?:\\([2-9][0-9]{2}\\) ?|[2-9][0-9]{2}[ .-])[2-9][0-9]{2}[ .-][0-9]{4}"
            + "(?![0-9A-Za-z_]|[.-][0-9])");

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RedactionClass redactionClass() {
        return RedactionClass.PHONE;
    }

    @Override
    public RedactionPlan detect(RedactionContext ctx) {
        String text = ctx.text();
        List<RedactionSpan> spans = new ArrayList<>();
        Matcher international = INTERNATIONAL.matcher(text);
        while (international.find()) {
            int digits = countDigits(text, international.start(), international.end());
            if (digits >= MIN_INTERNATIONAL_DIGITS && digits <= MAX_INTERNATIONAL_DIGITS) {
                spans.add(new RedactionSpan(international.start(), international.end(), RedactionClass.PHONE, ID));
            }
        }
        Matcher northAmerican = NORTH_AMERICAN.matcher(text);
        while (northAmerican.find()) {
            // "+1 415 555 0132" is already an international span; its tail is not reported again.
            if (!overlapsAny(spans, northAmerican.start(), northAmerican.end())) {
                spans.add(new RedactionSpan(northAmerican.start(), northAmerican.end(), RedactionClass.PHONE, ID));
            }
        }
        return spans.isEmpty() ? RedactionPlan.empty() : new RedactionPlan(spans);
    }

    private static int countDigits(String text, int start, int end) {
        int digits = 0;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
            }
        }
        return digits;
    }

    private static boolean overlapsAny(List<RedactionSpan> spans, int start, int end) {
        for (RedactionSpan span : spans) {
            if (start < span.endExclusive() && span.startInclusive() < end) {
                return true;
            }
        }
        return false;
    }
}
