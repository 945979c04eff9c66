package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.TestFailure;
import io.elbetix.llmbridge4j.core.compression.TestSummaryResult;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test-summary transform for pytest output. It extracts the
 * {@code ====== N failed, M passed, K skipped in 1.23s ======} banner counts and duration and the
 * per-test {@code FAILED path::test - message} lines.
 *
 * <p>Parsing succeeds only when a summary banner with counts is found AND the output is
 * corroborated as pytest: a {@code test session starts} banner, a short-summary node-id line, or a
 * {@code passed}/{@code failed} count in the banner.
 */
public final class PytestSummaryTransform extends AbstractTestSummaryTransform {

    /** {@code ====== N failed, M passed, K skipped in 1.23s ======}. */
    private static final Pattern SUMMARY = Pattern.compile("^=+\\s*(.+?)\\s*=+$");

    /**
     * Only these outcomes are counted. Warnings and deselected tests add nothing to the total.
     */
    private static final Pattern COUNT = Pattern.compile("(\\d+)\\s+(passed|failed|errors?|skipped|xfailed|xpassed)");
    private static final Pattern DURATION = Pattern.compile("\\bin\\s+([\\d.]+s)\\b");
    /** {@code FAILED path::Test::case} or {@code ERROR path::test - reason}. */
    private static final Pattern FAILED_LINE = Pattern.compile("^(?:FAILED|ERROR)\\s+(\\S+?)(?:\\s+-\\s+(.*))?$");
    /** A banner count that corroborates pytest output. */
    private static final Pattern PASSED_OR_FAILED = Pattern.compile("\\b(passed|failed)\\b");
    private static final Pattern SESSION_START = Pattern.compile("test session starts");
    private static final Pattern SHORT_SUMMARY_NODEID = Pattern.compile("^(?:FAILED|ERROR)\\s+\\S+");

    public PytestSummaryTransform(TokenEstimator estimator) {
        super(estimator);
    }

    @Override
    public String id() {
        return "tool-output.pytest";
    }

    @Override
    Optional<TestSummaryResult> parse(String text) {
        String[] lines = TransformLines.split(text);
        Counts counts = null;
        String duration = null;
        boolean corroborated = false;
        for (String line : lines) {
            String stripped = line.strip();
            if (SESSION_START.matcher(stripped).find() || SHORT_SUMMARY_NODEID.matcher(stripped).find()) {
                corroborated = true;
            }
            Matcher banner = SUMMARY.matcher(stripped);
            // Any '='-wrapped line matches, the session-start banner included. Only banners with
            // counts replace the result, so the last counted banner wins, and its duration, or
            // null, replaces any earlier one.
            if (banner.matches()) {
                String inner = banner.group(1);
                Counts parsed = parseCounts(inner);
                if (parsed != null) {
                    counts = parsed;
                    Matcher dm = DURATION.matcher(inner);
                    duration = dm.find() ? dm.group(1) : null;
                    // A banner with only skipped or other counts needs a session-start or node-id
                    // line to corroborate it.
                    if (PASSED_OR_FAILED.matcher(inner).find()) {
                        corroborated = true;
                    }
                }
            }
        }
        if (counts == null || !corroborated) {
            return Optional.empty();
        }
        List<TestFailure> failures = parseFailures(lines);
        return Optional.of(
            new TestSummaryResult(counts.total(), counts.passed, counts.failed, counts.skipped, failures, duration)
        );
    }

    /** Tolerant parse of the banner body: {@code 3 failed, 5 passed, 1 skipped in 0.40s}. */
    private static Counts parseCounts(String inner) {
        Matcher m = COUNT.matcher(inner);
        int passed = 0;
        int failed = 0;
        int skipped = 0;
        boolean any = false;
        while (m.find()) {
            any = true;
            // A count beyond int range makes parseInt throw NumberFormatException.
            int n = Integer.parseInt(m.group(1));
            switch (m.group(2)) {
                // xpassed counts as passed, errors as failed and xfailed as skipped. "3 failed, 5
                // passed, 1 skipped" gives a total of 9.
                case "passed", "xpassed" -> passed += n;
                case "failed", "error", "errors" -> failed += n;
                case "skipped", "xfailed" -> skipped += n;
                default -> {}
            }
        }
        return any ? new Counts(passed, failed, skipped) : null;
    }

    private static List<TestFailure> parseFailures(String[] lines) {
        List<TestFailure> failures = new ArrayList<>();
        // Every FAILED/ERROR line in the whole output yields an entry, repeats included. A line
        // with extra words but no " - " separator does not match.
        for (String line : lines) {
            Matcher m = FAILED_LINE.matcher(line.strip());
            if (m.matches()) {
                String nodeId = m.group(1);
                String message = m.group(2);
                failures.add(toFailure(nodeId, message));
            }
        }
        return failures;
    }

    private static TestFailure toFailure(String nodeId, String message) {
        // path/test_mod.py::TestClass::test_case -> suite, name
        int lastSep = nodeId.lastIndexOf("::");
        String suite;
        String name;
        if (lastSep < 0) {
            suite = null;
            name = nodeId;
        } else {
            suite = nodeId.substring(0, lastSep);
            name = nodeId.substring(lastSep + 2);
        }
        return new TestFailure(suite, name, message, null);
    }

    private record Counts(int passed, int failed, int skipped) {
        int total() {
            return passed + failed + skipped;
        }
    }
}
