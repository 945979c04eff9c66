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
 * Source-specific transform for {@code vitest} output:
 *
 * <ul>
 *   <li><b>Counts</b> — taken from the {@code Tests ... (N)} line. The
 *       {@code Test Files ... (N)} header is also required to disambiguate
 *       from a partial-output fragment.</li>
 *   <li><b>Failure headers</b> — {@code FAIL path > suite > test name}.</li>
 *   <li><b>Duration</b> — {@code Duration  1.23s (transform ..., setup ...,
 *       collect ..., tests 0.05s, environment)} → captured pre-paren.</li>
 * </ul>
 */
public final class VitestSummaryTransform extends AbstractTestSummaryTransform {

    /** Vitest "Test Files" header — required gate. */
    private static final Pattern TEST_FILES_LINE =
            Pattern.compile("^\\s*Test Files\\s+.*\\(\\d+\\)\\s*$");

    /** Tests summary line. */
    private static final Pattern TESTS_LINE =
            Pattern.compile("^\\s*Tests\\s+(.+?)\\s*\\((\\d+)\\)\\s*$");

    /**
     * Order in the line does not matter; each "N word" pair is picked up by find().
     */
    private static final Pattern COUNT = Pattern.compile("(\\d+)\\s+(passed|failed|skipped|todo)");

    /**
     * Captures number and unit only, such as "1.23s" or "450ms", and drops the parenthesised
     * breakdown.
     */
    private static final Pattern DURATION_LINE =
            Pattern.compile("^\\s*Duration\\s+([\\d.]+m?s)\\b.*$");

    /** {@code FAIL  path.test.ts > suite > test name} */
    private static final Pattern FAIL_HEADER =
            Pattern.compile("^\\s*FAIL\\s+(\\S+\\s>\\s.+?)\\s*(?:\\d+ms)?$");

    /**
     * Splits suite from test name in a FAIL header; it must match the spacing vitest prints.
     */
    private static final String SEP = " > ";

    public VitestSummaryTransform(TokenEstimator estimator) {
        super(estimator);
    }

    @Override
    public String id() {
        return "tool-output.vitest";
    }

    @Override
    Optional<TestSummaryResult> parse(String text) {
        String[] lines = TransformLines.split(text);

        boolean sawTestFiles = false;
        Counts counts = null;
        String duration = null;

        for (String line : lines) {
            // Checked first, and continue skips the other patterns for this line.
            if (TEST_FILES_LINE.matcher(line).matches()) {
                sawTestFiles = true;
                continue;
            }
            Matcher tm = TESTS_LINE.matcher(line);
            if (tm.matches()) {
                // A later Tests line overwrites an earlier one; Duration likewise keeps the last
                // match.
                counts = parseCounts(tm.group(1), Integer.parseInt(tm.group(2)));
                continue;
            }
            Matcher dm = DURATION_LINE.matcher(line);
            if (dm.matches()) {
                duration = dm.group(1);
            }
        }

        // Gate: both the Test Files header and the Tests line are required;
        // otherwise this may be a partial capture, so pass through.
        if (!sawTestFiles || counts == null) return Optional.empty();

        // Failures come from a second pass over all lines, so FAIL headers may appear before or
        // after the summary.
        return Optional.of(new TestSummaryResult(
                counts.total, counts.passed, counts.failed, counts.skipped, parseFailures(lines), duration));
    }

    private static Counts parseCounts(String inner, int total) {
        int passed = 0, failed = 0, skipped = 0;
        Matcher m = COUNT.matcher(inner);
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            switch (m.group(2)) {
                case "passed" -> passed = n;
                case "failed" -> failed = n;
                case "skipped", "todo" -> skipped += n;
                default -> {
                    /* ignore */
                }
            }
        }
        return new Counts(total, passed, failed, skipped);
    }

    private static List<TestFailure> parseFailures(String[] lines) {
        List<TestFailure> failures = new ArrayList<>();
        for (String line : lines) {
            Matcher m = FAIL_HEADER.matcher(line);
            if (m.matches()) {
                String path = m.group(1).strip();
                // The last separator wins, so the suite keeps the file path. "a.test.ts > math >
                // adds" gives suite "a.test.ts > math" and name "adds".
                int sep = path.lastIndexOf(SEP);
                String suite;
                String name;
                // Reached when the '>' in the header is surrounded by whitespace other than single
                // spaces.
                if (sep < 0) {
                    suite = null;
                    name = path;
                } else {
                    suite = path.substring(0, sep);
                    name = path.substring(sep + SEP.length());
                }
                // Only suite and name come from the header; the other two fields stay null.
                failures.add(new TestFailure(suite, name, null, null));
            }
        }
        return failures;
    }

    /**
     * Counts parsed from one Tests line; total is independent of the three parts.
     */
    private record Counts(int total, int passed, int failed, int skipped) {}
}
