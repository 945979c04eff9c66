package io.elbetix.llmbridge4j.core.redaction.detectors;

import io.elbetix.llmbridge4j.core.redaction.RedactionClass;
import io.elbetix.llmbridge4j.core.redaction.RedactionContext;
import io.elbetix.llmbridge4j.core.redaction.RedactionPlan;
import io.elbetix.llmbridge4j.core.redaction.RedactionSpan;
import io.elbetix.llmbridge4j.core.redaction.RedactionTransform;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects payment card numbers: 13 to 19 digits, bare or grouped by single spaces or single
 * hyphens (one separator kind per number), that pass the Luhn check and start with a major
 * network digit (2 to 6: Mastercard, Amex, Diners, JCB, Visa, Discover, UnionPay, Maestro).
 * Runs of one repeated digit are ignored although some pass Luhn.
 *
 * <p>A longer grouped run, e.g. a card number followed by its CVV, is searched group by group
 * for the longest valid number, so the card part is still found.
 */
public final class CreditCardDetector implements RedactionTransform {

    private static final String ID = "credit-card";

    private static final int MIN_DIGITS = 13;
    private static final int MAX_DIGITS = 19;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RedactionClass redactionClass() {
        return RedactionClass.CREDIT_CARD;
    }

    @Override
    public RedactionPlan detect(RedactionContext ctx) {
        String text = ctx.text();
        List<RedactionSpan> spans = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            if (!isDigit(text.charAt(i)) || !runMayStartAt(text, i)) {
                i++;
                continue;
            }
            i = scanRun(text, i, spans);
        }
        return spans.isEmpty() ? RedactionPlan.empty() : new RedactionPlan(spans);
    }

    /**
     * A run is not glued to a preceding word or number: {@code x4111...} and the decimals of
     * {@code 3.14159...} are no candidates.
     */
    private static boolean runMayStartAt(String text, int i) {
        if (i == 0) {
            return true;
        }
        char before = text.charAt(i - 1);
        if (isWordChar(before)) {
            return false;
        }
        return !((before == '.' || before == ',') && i >= 2 && isDigit(text.charAt(i - 2)));
    }

    /**
     * Collects the run of digit groups joined by single spaces or hyphens that starts at
     * {@code start}, looks for card numbers in it, and returns the index after the run. A last
     * group glued to a letter belongs to a word and is left out.
     */
    private static int scanRun(String text, int start, List<RedactionSpan> spans) {
        // Group k covers [groups.get(k)[0], groups.get(k)[1]).
        List<int[]> groups = new ArrayList<>();
        int i = start;
        while (true) {
            int groupStart = i;
            while (i < text.length() && isDigit(text.charAt(i))) {
                i++;
            }
            groups.add(new int[] {groupStart, i});
            if (i + 1 < text.length() && isSeparator(text.charAt(i)) && isDigit(text.charAt(i + 1))) {
                i++;
            } else {
                break;
            }
        }
        if (i < text.length() && isWordChar(text.charAt(i))) {
            groups.remove(groups.size() - 1);
        }
        findCards(text, groups, spans);
        return i;
    }

    /**
     * From each starting group, takes the longest run of whole groups that forms a valid card
     * number; scanning resumes after it.
     */
    private static void findCards(String text, List<int[]> groups, List<RedactionSpan> spans) {
        int first = 0;
        while (first < groups.size()) {
            int found = -1;
            int digits = 0;
            StringBuilder number = new StringBuilder(MAX_DIGITS);
            char separator = 0;
            for (int last = first; last < groups.size(); last++) {
                int[] g = groups.get(last);
                if (last > first) {
                    // One separator kind per number: "4111 1111-1111 1111" is not a card.
                    char sep = text.charAt(g[0] - 1);
                    if (separator == 0) {
                        separator = sep;
                    } else if (sep != separator) {
                        break;
                    }
                }
                digits += g[1] - g[0];
                if (digits > MAX_DIGITS) {
                    break;
                }
                number.append(text, g[0], g[1]);
                if (digits >= MIN_DIGITS && isCardNumber(number)) {
                    found = last;
                }
            }
            if (found >= 0) {
                spans.add(new RedactionSpan(
                    groups.get(first)[0], groups.get(found)[1], RedactionClass.CREDIT_CARD, ID));
                first = found + 1;
            } else {
                first++;
            }
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isSeparator(char c) {
        return c == ' ' || c == '-';
    }

    private static boolean isWordChar(char c) {
        return isDigit(c) || c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    private static boolean isCardNumber(CharSequence digits) {
        char lead = digits.charAt(0);
        if (lead < '2' || lead > '6') {
            return false;
        }
        boolean allSame = true;
        for (int i = 1; i < digits.length() && allSame; i++) {
            allSame = digits.charAt(i) == lead;
        }
        return !allSame && luhn(digits);
    }

    /** Luhn mod-10 check: double every second digit from the right, sum the digits, expect 0 mod 10. */
    private static boolean luhn(CharSequence digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
