/*
 * Summarizes golangci-lint text output by matching each stripped line against ROW and ignoring
 * every line that does not match. Each matching row becomes a violation with a `path:line:col`
 * location, the trailing parenthesised linter as its rule id, and its message. The result counts
 * distinct paths and groups violations by linter.
 */
package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.GroupDimension;
import io.elbetix.llmbridge4j.core.compression.LintGroup;
import io.elbetix.llmbridge4j.core.compression.LintSummaryResult;
import io.elbetix.llmbridge4j.core.compression.LintViolation;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lint-log summarizer for golangci-lint.
 *
 * <p>{@code Violation} rows are the tool-emitted single text line
 * {@code path:line:col: message (linter-name)} — the linter is parsed from the trailing
 * {@code (name)}. Output is grouped by {@code LINTER}.
 */
public final class GolangciSummaryTransform extends AbstractLintSummaryTransform {

    /**
     * Tool name written into every result.
     */
    private static final String TOOL = "golangci-lint";
    /** {@code path:line:col: message (linter-name)}. */
    private static final Pattern ROW = Pattern.compile("^(\\S+):(\\d+):(\\d+): (.+?) \\((\\w[\\w-]*)\\)$");

    public GolangciSummaryTransform(TokenEstimator estimator) {
        super(estimator);
    }

    @Override
    public String id() {
        return "tool-output.golangci";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        for (String line : TransformLines.split(ctx.text())) {
            // One matching line anywhere is enough, for example `main.go:12:5: Error return value
            // is not checked (errcheck)`. With `msg (foo) (bar)` the lazy message group takes `msg
            // (foo)` and the linter is `bar`.
            if (ROW.matcher(line.strip()).matches()) return true;
        }
        return false;
    }

    @Override
    Optional<LintSummaryResult> parse(String text) {
        String[] lines = TransformLines.split(text);
        List<LintViolation> violations = new ArrayList<>();
        Set<String> files = new LinkedHashSet<>();
        for (String raw : lines) {
            Matcher row = ROW.matcher(raw.strip());
            if (!row.matches()) {
                continue;
            }
            String path = row.group(1);
            // The location keeps path, line and column together; only the path is counted as a
            // file.
            String location = path + ":" + row.group(2) + ":" + row.group(3);
            String message = row.group(4);
            String linter = row.group(5);
            violations.add(new LintViolation(location, linter, null, message));
            files.add(path);
        }
        if (violations.isEmpty()) {
            return Optional.empty();
        }
        // The file count is the number of distinct paths; for example, two rows in a.go and one in
        // b.go give 2.
        return Optional.of(new LintSummaryResult(0, 0, files.size(), TOOL, regroupByLinter(violations)));
    }

    /** Aggregates every violation under its {@code LINTER}, in first-seen order. */
    private static List<LintGroup> regroupByLinter(List<LintViolation> violations) {
        // Insertion order keeps linters in first-seen order, and each group keeps its violations
        // in input order.
        Map<String, List<LintViolation>> byLinter = new LinkedHashMap<>();
        for (LintViolation v : violations) {
            byLinter.computeIfAbsent(v.ruleId(), k -> new ArrayList<>()).add(v);
        }
        List<LintGroup> groups = new ArrayList<>(byLinter.size());
        byLinter.forEach((linter, vs) -> groups.add(new LintGroup(linter, GroupDimension.LINTER, vs)));
        return groups;
    }
}
