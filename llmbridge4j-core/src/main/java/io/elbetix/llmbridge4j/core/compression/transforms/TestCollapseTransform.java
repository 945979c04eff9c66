package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Structural compression for test-runner output: keeps the recognized summary
 * lines (surefire {@code Tests run:}, pytest {@code N passed/failed}, jest
 * {@code Tests: … total}, {@code go test} {@code ok}/{@code FAIL} result lines)
 * plus a bounded window of detail lines around failure markers.
 *
 * <p>Only applies when the output comes from a tool call (call id and tool
 * name present).
 *
 * <p>Fail-safe: no recognizable summary/detail signal, no saving, or missing
 * tool name → pass through.
 */
public final class TestCollapseTransform implements CompressionTransform {

    /** Lines of detail kept after a failure marker (the failure context). */
    private static final int FRAME_WINDOW = 6;
    /**
     * Caps only the failure pass. Summary lines missing from that pass are appended afterwards, so
     * the output can exceed this cap by the number of summary lines.
     */
    private static final int MAX_KEPT_LINES = 200;

    // surefire: "Tests run: 5, Failures: 1, Errors: 0, Skipped: 0"
    private static final Pattern SUREFIRE = Pattern.compile(
            "Tests run: (\\d+), Failures: (\\d+), Errors: (\\d+)(?:, Skipped: \\d+)?");
    // pytest: "=== 2 failed, 10 passed in 1.2s ===" / "=== 5 passed in 0.3s ==="
    private static final Pattern PYTEST = Pattern.compile(
            "^=+.*\\b(\\d+ (passed|failed|error|skipped))\\b.*=+$");
    // jest/vitest: "Tests:       1 failed, 5 passed, 6 total"
    private static final Pattern JEST = Pattern.compile(
            "^Tests:\\s+.*\\d+ total\\s*$");
    // go test: per-test failure lines + run result lines
    private static final Pattern GO_FAIL = Pattern.compile("^--- FAIL: ");
    /**
     * Example: "ok  pkg 0.12s" counts as a pass and "FAIL pkg 0.30s" as a failure. A bracketed
     * status instead of a timing, such as "FAIL pkg [build failed]", is also recognized.
     */
    private static final Pattern GO_RESULT =
            Pattern.compile("^(ok|FAIL)\\s+\\S+(?:\\s+[\\d.]+s\\b.*|\\s+\\[.*\\])$");

    // Failure markers that open a detail window.
    private static final Pattern FAILURE_MARK =
            Pattern.compile("(?i)(\\bFAIL\\b|\\bERROR\\b|Exception|AssertionError|Expected|Traceback|✗|<<<|^FAILED\\b|^E\\s)");

    private final TokenEstimator estimator;

    public TestCollapseTransform(final TokenEstimator estimator) {
        this.estimator = Objects.requireNonNull(estimator, "estimator");
    }

    @Override
    public String id() {
        return "tool-output.test-collapse";
    }

    @Override
    public boolean appliesTo(final ToolOutputContext ctx) {
        // compress checks only toolName, so a direct compress call without a callId is still
        // processed.
        if (ctx.callId() == null || ctx.toolName() == null) {
            return false;
        }
        return summaryLines(TransformLines.split(ctx.text())) != null;
    }

    @Override
    public CompressionOutcome compress(final ToolOutputContext ctx) {
        if (ctx.toolName() == null) {
            return CompressionOutcome.passThrough("requires command context");
        }

        final var text = ctx.text();
        final var lines = TransformLines.split(text);

        final var summary = summaryLines(lines);
        if (summary == null) {
            return CompressionOutcome.passThrough("no recognizable test summary");
        }

        final var kept = new ArrayList<String>();
        // All-green output: the summary alone carries the signal (go test -v
        // with only passes would otherwise drown it in per-test lines).
        if (!summary.hasFailures) {
            // Only summary lines survive, in file order.
            kept.addAll(summary.lines);
        } else {
            // Detail windows around failure markers, relative to file order.
            final var summaryLineSet = new HashSet<>(summary.lines);
            // Both sets compare by text, so a line whose text was already kept is not added again
            // when summary lines are re-added.
            final var keptSet = new HashSet<String>();
            int window = 0;
            for (final var line : lines) {
                final boolean isSummary = summaryLineSet.contains(line);
                // Blank lines are never kept in the failure pass, and each one closes any open
                // window.
                if (!isSummary && line.isBlank()) {
                    window = 0; // report sections end at blank lines
                    continue;
                }
                if (FAILURE_MARK.matcher(line).find()) {
                    // Each marker restarts the window at 6, and the marker itself uses one slot.
                    // The result is the marker plus the next 5 non-blank lines.
                    window = FRAME_WINDOW;
                }
                if ((window > 0 || isSummary) && kept.size() < MAX_KEPT_LINES) {
                    kept.add(line);
                    keptSet.add(line);
                    // Summary lines are kept without using up the window.
                    if (window > 0 && !isSummary) {
                        window--;
                    }
                }
            }
            // Summary lines always kept even if outside a window.
            for (final var summaryLine : summary.lines) {
                // keptSet.add returns false for text already kept. So each summary line appears at
                // most once, after the failure details.
                if (keptSet.add(summaryLine)) {
                    kept.add(summaryLine);
                }
            }
        }

        var result = String.join("\n", kept);
        if (text.endsWith("\n") && !result.endsWith("\n")) {
            result = result + "\n";
        }
        final long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        final long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("no saving");
        }
        final var stats = new CompressionStats(
                bytesIn, bytesOut, estimator.estimateTokens(text), estimator.estimateTokens(result));
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
    }

    private record Summary(List<String> lines, boolean hasFailures) {}

    /** Collects recognized summary lines; null when nothing test-shaped was seen. */
    private static Summary summaryLines(final String[] lines) {
        final var found = new ArrayList<String>();
        boolean failures = false;
        boolean recognized = false;
        boolean goPass = false;
        boolean goFail = false;

        for (final var line : lines) {
            final var sf = SUREFIRE.matcher(line);
            if (sf.find()) {
                recognized = true;
                found.add(line);
                // Failures or Errors above zero mark a failure; skipped tests do not. Example:
                // "Tests run: 5, Failures: 0, Errors: 1" counts as failing.
                if (Integer.parseInt(sf.group(2)) > 0 || Integer.parseInt(sf.group(3)) > 0) {
                    failures = true;
                }
                continue;
            }
            if (PYTEST.matcher(line).matches()) {
                recognized = true;
                found.add(line);
                // This is a plain substring test, so " error" also matches " errors". A
                // skipped-only line stays green.
                if (line.contains(" failed") || line.contains(" error")) {
                    failures = true;
                }
                continue;
            }
            if (JEST.matcher(line).matches()) {
                recognized = true;
                found.add(line);
                if (line.contains(" failed")) {
                    failures = true;
                }
                continue;
            }
            // go per-test FAIL lines mark a failure but are not summary lines. When failures are
            // present, the FAILURE_MARK window picks them up instead.
            if (GO_FAIL.matcher(line).find()) {
                recognized = true;
                goFail = true;
                continue;
            }
            final var gr = GO_RESULT.matcher(line);
            if (gr.matches()) {
                recognized = true;
                found.add(line);
                if ("FAIL".equals(gr.group(1))) {
                    goFail = true;
                } else {
                    goPass = true;
                }
            }
        }

        if (!recognized) {
            return null;
        }
        // A single go FAIL signal anywhere makes the whole output failing, even if other packages
        // printed ok.
        if (goFail) {
            failures = true;
        }
        if (found.isEmpty() && !goPass && !goFail) {
            return null;
        }
        return new Summary(found, failures);
    }
}
