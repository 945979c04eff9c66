/*
 * Renders a TestSummaryResult as text. With no failures it gives one "All N tests passed" line.
 * Otherwise it writes a header and then the deduplicated failures, up to MAX_RENDERED_FAILURES of
 * them. Each failure shows as "FAIL suite/name: message" with the first stack line indented below
 * it. A trailing line counts the failures not shown. omittedFailures repeats that count for
 * callers, so both methods must agree.
 */
package io.elbetix.llmbridge4j.core.compression;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class TestSummaryRenderer {

    static final int MAX_NAME_CHARS = 200;

    static final int MAX_RENDERED_FAILURES = 50;

    private static final String ELLIPSIS = "…";

    private TestSummaryRenderer() {}

    public static String render(TestSummaryResult result) {
        // When failed is zero the failures list is not consulted at all.
        if (result.failed() == 0) return renderAllPass(result);
        return renderWithFailures(result);
    }

    /**
     * The count is clamped at zero, whereas renderWithFailures only prints it when positive. For
     * example, failed 60 with 55 distinct failures shows 50 and omits 10.
     */
    public static int omittedFailures(TestSummaryResult result) {
        if (result.failed() == 0) return 0;
        int shown = Math.min(dedupe(result.failures()).size(), MAX_RENDERED_FAILURES);
        return Math.max(0, result.failed() - shown);
    }

    private static String renderAllPass(TestSummaryResult result) {
        var line = "All " + result.total() + " tests passed";
        if (result.duration() != null) line += " (" + result.duration() + ")";
        return line;
    }

    private static String renderWithFailures(TestSummaryResult result) {
        var sb = new StringBuilder();
        sb.append(result.failed()).append(" of ").append(result.total()).append(" tests failed");
        if (result.skipped() > 0) sb.append(", ").append(result.skipped()).append(" skipped");
        if (result.duration() != null) sb.append(" (").append(result.duration()).append(")");

        var deduped = dedupe(result.failures());
        int shown = Math.min(deduped.size(), MAX_RENDERED_FAILURES);
        for (int i = 0; i < shown; i++) {
            sb.append('\n');
            appendFailure(sb, deduped.get(i));
        }
        // Omitted is based on the failed count, not the list size, so duplicates and failures
        // missing from the list count as omitted: failed 3 with one listed failure gives "… and 2
        // more failures (omitted)".
        int omitted = result.failed() - shown;
        if (omitted > 0) {
            sb.append('\n').append(ELLIPSIS).append(" and ").append(omitted).append(" more failures (omitted)");
        }
        return sb.toString();
    }

    private static void appendFailure(StringBuilder sb, TestFailure failure) {
        sb.append("FAIL ");
        var suite = failure.suite();
        if (suite != null && !suite.isEmpty()) {
            sb.append(cap(suite)).append('/');
        }
        sb.append(cap(failure.name()));
        var message = failure.message();
        if (message != null && !message.isEmpty()) {
            sb.append(": ").append(message);
        }
        var stack = failure.firstStackLine();
        if (stack != null && !stack.isEmpty()) {
            sb.append("\n  ").append(stack);
        }
    }

    /**
     * Keys on suite, name and message with null read as empty; the stack line is ignored and the
     * first occurrence is kept in order.
     */
    private static List<TestFailure> dedupe(List<TestFailure> failures) {
        var seen = new LinkedHashSet<String>();
        var out = new ArrayList<TestFailure>(failures.size());
        for (var f : failures) {
            String key = (f.suite() == null ? "" : f.suite())
                    + '\0'
                    + (f.name() == null ? "" : f.name())
                    + '\0'
                    + (f.message() == null ? "" : f.message());
            if (seen.add(key)) out.add(f);
        }
        return out;
    }

    // Truncates at the last space within the limit, or hard at the limit when there is none
    private static String cap(String value) {
        if (value.length() <= MAX_NAME_CHARS) return value;
        int cut = value.lastIndexOf(' ', MAX_NAME_CHARS);
        if (cut <= 0) cut = MAX_NAME_CHARS;
        return value.substring(0, cut) + ELLIPSIS;
    }
}
