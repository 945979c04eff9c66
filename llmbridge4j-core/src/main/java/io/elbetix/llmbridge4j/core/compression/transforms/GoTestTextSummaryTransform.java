/*
 * Summarizes plain `go test` output in a single pass over its lines. Package lines record the
 * duration and clear any pending capture. Result lines count verdicts and, for FAIL, append a
 * TestFailure whose message is the indented line seen above it, if there was one. When there was
 * none, the indented lines that follow the FAIL fill the message and then firstStackLine. parse
 * returns empty unless at least one test verdict was counted.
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
 * Test-log summarizer for plain {@code go test} (no {@code -json}): per-test verdict lines plus
 * an optional terminating {@code ok}/{@code FAIL} package line.
 *
 * <p>Recognition: ≥1 line matches {@code --- (PASS|FAIL|SKIP): Name (0.01s)}.
 *
 * <p>A failing test's first non-blank, non-{@code ===}-scaffolding line beneath its result line,
 * when indented, is captured as the message of the matching {@link TestFailure}.
 */
public final class GoTestTextSummaryTransform extends AbstractTestSummaryTransform {

    /**
     * Leading whitespace is allowed, so indented subtest results are counted as separate tests.
     * The name cannot contain spaces.
     */
    private static final Pattern RESULT = Pattern.compile("^\\s*--- (FAIL|PASS|SKIP): (\\S+) \\(([\\d.]+)s\\)\\s*$");
    /**
     * A package line must carry a numeric duration, so `FAIL` alone, or a package line without a
     * duration, does not match.
     */
    private static final Pattern PACKAGE_RESULT = Pattern.compile("^(ok|FAIL)\\s+(\\S+)\\s+([\\d.]+)s\\b.*$");

    public GoTestTextSummaryTransform(TokenEstimator estimator) {
        super(estimator);
    }

    @Override
    public String id() {
        return "tool-output.go-test-text";
    }

    @Override
    Optional<TestSummaryResult> parse(String text) {
        String[] lines = TransformLines.split(text);
        int passed = 0;
        int failed = 0;
        int skipped = 0;
        boolean sawResult = false;
        boolean sawPackageResult = false;
        String duration = null;
        List<TestFailure> failures = new ArrayList<>();
        // pendingDetail holds the first indented line since the last reset, to be used for the
        // next FAIL. pendingFailIdx points at the latest failure that got no such line and is
        // still taking lines below it.
        String pendingDetail = null;
        int pendingFailIdx = -1;
        for (int i = 0; i < lines.length; i++) {
            Matcher pkg = PACKAGE_RESULT.matcher(lines[i]);
            if (pkg.matches()) {
                sawPackageResult = true;
                // Each package line overwrites the duration, so the last one wins; for example,
                // `ok  pkg 0.012s` gives `0.012s`.
                duration = pkg.group(3) + "s";
                pendingDetail = null;
                pendingFailIdx = -1;
                continue;
            }
            Matcher result = RESULT.matcher(lines[i]);
            if (result.matches()) {
                sawResult = true;
                String status = result.group(1);
                String name = result.group(2);
                pendingFailIdx = -1;
                switch (status) {
                    case "PASS" -> passed++;
                    case "SKIP" -> skipped++;
                    case "FAIL" -> {
                        failed++;
                        failures.add(new TestFailure(null, name, pendingDetail, null));
                        // The failure waits for lines below it only when nothing above it supplied
                        // a message.
                        pendingFailIdx = (pendingDetail == null) ? failures.size() - 1 : -1;
                    }
                    default -> {
                    }
                }
                // The detail is cleared after every result line, so text above one test is not
                // attached to the next.
                pendingDetail = null;
            } else {
                String stripped = lines[i].strip();
                // `=== ` lines such as RUN start a new test's output and end both kinds of
                // capture.
                if (stripped.startsWith("=== ")) {
                    pendingDetail = null;
                    pendingFailIdx = -1;
                    continue;
                }
                boolean indented = lines[i].startsWith(" ") || lines[i].startsWith("\t");
                if (pendingFailIdx >= 0) {
                    // A blank or unindented line ends the capture for the pending failure.
                    if (stripped.isEmpty() || !indented) {
                        pendingFailIdx = -1;
                    } else {
                        TestFailure f = failures.get(pendingFailIdx);
                        // The first indented line after a FAIL becomes the message, the second
                        // becomes firstStackLine, and later indented lines are skipped.
                        if (f.message() == null) {
                            failures.set(
                                    pendingFailIdx,
                                    new TestFailure(f.suite(), f.name(), stripped, f.firstStackLine()));
                        } else if (f.firstStackLine() == null) {
                            failures.set(
                                    pendingFailIdx,
                                    new TestFailure(f.suite(), f.name(), f.message(), stripped));
                        }
                        // A line taken by the pending failure is not also kept as detail for a
                        // later test.
                        continue;
                    }
                }
                if (pendingDetail == null && !stripped.isEmpty() && indented) {
                    pendingDetail = stripped;
                }
            }
        }
        if (!sawResult && !sawPackageResult) {
            return Optional.empty();
        }
        // Package lines alone pass the check above but give a total of 0, so output with no
        // per-test lines yields empty.
        int total = passed + failed + skipped;
        if (total == 0) {
            return Optional.empty();
        }
        return Optional.of(new TestSummaryResult(total, passed, failed, skipped, failures, duration));
    }
}
