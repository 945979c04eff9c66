/*
 * Turns Jest runner output into a TestSummaryResult. parse scans every line for the "Tests:"
 * summary and the "Time:" line, then makes a second pass over the same lines to collect the "●"
 * failure markers. parseCounts reads the summary's number-word pairs into the private Counts
 * record, and parseFailures splits each marker on its last " › " into a suite path and a test
 * name. Output that has no "Tests:" line ending in a total yields an empty result.
 */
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
 * Compresses Jest test-runner results into a short structured summary: the totals, the runtime, and one
 * line per failing test (suite plus test name).
 *
 * <p>A Jest {@code Tests: N total} line must be present; otherwise nothing is parsed.
 */
public final class JestSummaryTransform extends AbstractTestSummaryTransform {

    // "Tests: 2 failed, 98 passed, 100 total"
    private static final Pattern TESTS_LINE = Pattern.compile("^Tests:\\s+(.*\\d+ total)\\s*$");
    private static final Pattern COUNT = Pattern.compile("(\\d+)\\s+(passed|failed|skipped|todo|total)");
    // "Time:        12.345 s"
    private static final Pattern TIME_LINE = Pattern.compile("^Time:\\s+([\\d.]+\\s*s)\\b.*$");
    // "       ● Suite › test name"
    private static final Pattern FAILURE_MARK = Pattern.compile("^\\s*[●•]\\s+(.+)$");

    /**
     * The spaces around the arrow are part of the separator, so a bare "›" inside a test name does
     * not split it.
     */
    private static final String DESCRIBE_SEP = " › ";

    public JestSummaryTransform(TokenEstimator estimator) {
        super(estimator);
    }

    @Override
    public String id() {
        return "tool-output.jest";
    }

    @Override
    Optional<TestSummaryResult> parse(String text) {
        String[] lines = TransformLines.split(text);
        // Both stay null until a matching line is seen; a later "Tests:" or "Time:" line replaces
        // an earlier one, so the last summary in the output wins.
        Counts counts = null;
        String duration = null;

        for (String line : lines) {
            Matcher tm = TESTS_LINE.matcher(line);
            if (tm.matches()) {
                Counts parsed = parseCounts(tm.group(1));
                if (parsed != null) {
                    counts = parsed;
                }
                continue;
            }
            Matcher dm = TIME_LINE.matcher(line);
            if (dm.matches()) {
                // Spaces are removed so "12.345 s" becomes "12.345s"; the duration stays null when
                // there is no Time line.
                duration = dm.group(1).replace(" ", "");
            }
        }

        // Without a summary nothing is returned, even if failure markers were present.
        if (counts == null) {
            return Optional.empty();
        }

        // Failures are collected from every line, whether they sit before or after the summary.
        return Optional.of(new TestSummaryResult(
                counts.total,
                counts.passed,
                counts.failed,
                counts.skipped,
                parseFailures(lines),
                duration
        ));
    }

    /**
     * Parses the comma-separated counts, e.g. "2 failed, 98 passed, 100 total"; "todo" counts as skipped.
     * Returns null if {@code total} is absent.
     */
    private static Counts parseCounts(String summary) {
        Matcher m = COUNT.matcher(summary);
        int passed = 0;
        int failed = 0;
        int skipped = 0;
        int total = 0;
        boolean sawTotal = false;
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            switch (m.group(2)) {
                case "passed" -> passed = n;
                case "failed" -> failed = n;
                case "skipped", "todo" -> skipped += n;
                case "total" -> {
                    total = n;
                    sawTotal = true;
                }
                default -> {
                    // no-op
                }
            }
        }
        // A summary with no "N total" pair yields null, so parse keeps any counts it found
        // earlier.
        return sawTotal ? new Counts(total, passed, failed, skipped) : null;
    }

    /** Reads the "● Suite › test" lines, splitting the suite describe-path from the test name. */
    private static List<TestFailure> parseFailures(String[] lines) {
        List<TestFailure> failures = new ArrayList<>();
        for (String line : lines) {
            Matcher m = FAILURE_MARK.matcher(line);
            if (!m.matches()) {
                continue;
            }
            String path = m.group(1).strip();
            // For "Api › users › returns 404", the last separator splits it into suite "Api >
            // users" and name "returns 404"; a line with no separator keeps the whole text as the
            // name and a null suite.
            int sep = path.lastIndexOf(DESCRIBE_SEP);
            String suite;
            String name;
            if (sep < 0) {
                suite = null;
                name = path;
            } else {
                suite = path.substring(0, sep).replace(DESCRIBE_SEP, " > ");
                name = path.substring(sep + DESCRIBE_SEP.length());
            }
            // Only the suite and name come from the marker line; the other two TestFailure
            // components are left null.
            failures.add(new TestFailure(suite, name, null, null));
        }
        return failures;
    }

    /**
     * Holds the four counts in the order the TestSummaryResult constructor takes them: total,
     * passed, failed, skipped.
     */
    private record Counts(int total, int passed, int failed, int skipped) {}
}
