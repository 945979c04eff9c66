/*
 * Finds US Social Security Numbers in a redaction context's text and returns them as spans to
 * redact. detect runs the SSN pattern over the whole text and passes the area, group and serial
 * digits of each hit to issuable. Every hit that passes becomes a span with class SSN and detector
 * id ssn; id and redactionClass report those same two values.
 */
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
 * Detects US Social Security Numbers written {@code AAA-GG-SSSS} or {@code AAA GG SSSS} (one
 * separator kind per number). Numbers the SSA never issues are skipped: area {@code 000},
 * {@code 666} or {@code 900-999}, group {@code 00}, serial {@code 0000}. Bare nine-digit runs are
 * not matched; without the separators they are indistinguishable from other ids.
 */
public final class SsnDetector implements RedactionTransform {

    private static final String ID = "ssn";

    /**
     * The lookarounds keep the match off longer digit groupings such as {@code 1-123-45-6789} or
     * {@code 123-45-6789-01}.
     */
    private static final Pattern SSN = Pattern.compile(
        "(?<![0-9A-Za-z_-]|[0-9][ -])([0-9]{3})([- ])([0-9]{2})\\2([0-9]{4})(?![0-9A-Za-z_]|[ -][0-9])");

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RedactionClass redactionClass() {
        return RedactionClass.SSN;
    }

    @Override
    public RedactionPlan detect(RedactionContext ctx) {
        String text = ctx.text();
        List<RedactionSpan> spans = new ArrayList<>();
        Matcher m = SSN.matcher(text);
        while (m.find()) {
            // Group 2 is the separator, and the backreference \2 repeats it, so 123-45 6789 is not
            // matched at all; groups 1, 3 and 4 are area, group and serial.
            if (issuable(m.group(1), m.group(3), m.group(4))) {
                spans.add(new RedactionSpan(m.start(), m.end(), RedactionClass.SSN, ID));
            }
        }
        return spans.isEmpty() ? RedactionPlan.empty() : new RedactionPlan(spans);
    }

    private static boolean issuable(String area, String group, String serial) {
        // The area always has exactly three digits, so parseInt cannot overflow; 012 parses to 12
        // and passes, while 666 or 900 fails.
        int a = Integer.parseInt(area);
        return a != 0 && a != 666 && a < 900
            && !group.equals("00")
            && !serial.equals("0000");
    }
}
