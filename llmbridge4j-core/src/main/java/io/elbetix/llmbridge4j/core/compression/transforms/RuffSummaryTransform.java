package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.GroupDimension;
import io.elbetix.llmbridge4j.core.compression.LintGroup;
import io.elbetix.llmbridge4j.core.compression.LintSummaryRenderer;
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
 * summarizes <code>ruff check</code> output made of <code>path:line:col: RULE message</code> rows.
 *
 * <p>We key on the trailing summary line <code>Found N errors.</code> when present and fall back to
 * counting matched <code>path:line:col:</code> rows otherwise. Rule ids are <code>[A-Z]+\d+</code>,
 * including the long prefixes like <code>TRY301</code> or <code>PERF401</code>.
 */
public final class RuffSummaryTransform extends AbstractLintSummaryTransform {

    private static final String TOOL = "ruff";

    // `path:line:col: RULE message`
    private static final Pattern ROW = Pattern.compile("^(.+?):(\\d+):(\\d+):\\s+([A-Z]+\\d+)\\s+(.*)$");
    /**
     * Anchored at the start and used with find, so text after the period is allowed. Both "Found 1
     * error." and "Found 12 errors." match.
     */
    private static final Pattern SUMMARY = Pattern.compile("^Found (\\d+) errors?\\.");

    public RuffSummaryTransform(TokenEstimator estimator) {
        super(estimator);
    }

    @Override
    public String id() {
        return "tool-output.ruff";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        // Either the `Found N errors.` summary or any `path:line:col: RULE` row qualifies.
        for (String line : TransformLines.split(ctx.text())) {
            String stripped = line.strip();
            // Lines are stripped first so indented rows still qualify. A row must match the whole
            // line, and its rule id must be uppercase letters followed by digits.
            if (SUMMARY.matcher(stripped).find() || ROW.matcher(stripped).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    Optional<LintSummaryResult> parse(String text) {
        String[] lines = TransformLines.split(text);
        List<LintViolation> violations = new ArrayList<>();
        Set<String> files = new LinkedHashSet<>();
        boolean haveSummary = false;
        int summaryErrors = -1;

        for (String raw : lines) {
            String stripped = raw.strip();
            Matcher summary = SUMMARY.matcher(stripped);
            if (summary.find()) {
                haveSummary = true;
                // If several summary lines appear, the last one wins.
                summaryErrors = Integer.parseInt(summary.group(1));
                continue;
            }
            Matcher row = ROW.matcher(stripped);
            if (row.matches()) {
                String location = row.group(1) + ":" + row.group(2) + ":" + row.group(3);
                // Ruff rows carry no severity, so every row counts as an error and the warning
                // count is always 0.
                violations.add(new LintViolation(location, row.group(4), null, row.group(5)));
                files.add(row.group(1));
            }
        }
        // Neither a summary nor a single row was found, so this is not ruff output.
        if (!haveSummary && violations.isEmpty()) {
            return Optional.empty();
        }
        if (violations.isEmpty()) {
            // The summary explicitly reports zero errors and the body
            // has none either — short-circuit to a clean summary.
            if (summaryErrors == 0) {
                return Optional.of(new LintSummaryResult(0, 0, 0, TOOL, List.of()));
            }
            // A nonzero summary with no parseable rows is left untouched.
            return Optional.empty();
        }

        // Re-group by rule id in first-seen order and dedupe identical entries.
        List<LintGroup> groups = regroupByRuleDeduped(violations);
        int dedupedTotal = 0;
        Set<String> dedupedFiles = new LinkedHashSet<>();
        for (LintGroup group : groups) {
            dedupedTotal += group.violations().size();
            for (LintViolation v : group.violations()) {
                dedupedFiles.add(fileOf(v.location()));
            }
        }
        // A summary count takes precedence and is paired with the file count from all matched
        // rows. Without a summary, both counts come from the deduplicated groups.
        int errorCount = summaryErrors >= 0 ? summaryErrors : dedupedTotal;
        int fileCount = summaryErrors >= 0 ? files.size() : dedupedFiles.size();
        return Optional.of(new LintSummaryResult(errorCount, 0, fileCount, TOOL, groups));
    }

    /**
     * Strip the trailing <code>:line:col</code> suffix from a ruff location. Walks
     * backwards from the end looking for the colon that precedes <code>col</code>,
     * then the one that precedes <code>line</code>; what's left is the file path.
     * The path itself may contain colons (Windows drive letters, URL-style
     * refs), so a naive left-to-right split would mangle it.
     */
    private static String fileOf(String location) {
        // For example, "src/a.py:10:5" gives "src/a.py". With fewer than two colons, or a
        // second-to-last colon at index 0, the location is returned unchanged.
        int lastColon = location.lastIndexOf(':');
        int prevColon = location.lastIndexOf(':', lastColon - 1);
        return prevColon > 0 ? location.substring(0, prevColon) : location;
    }

    /**
     * Bucket violations by rule id in first-seen order and dedupe each bucket via
     * <code>LintSummaryRenderer.dedupeViolations</code>.
     */
    private static List<LintGroup> regroupByRuleDeduped(List<LintViolation> violations) {
        // LinkedHashMap keeps rules in first-seen order.
        Map<String, List<LintViolation>> byRule = new LinkedHashMap<>();
        for (LintViolation v : violations) {
            byRule.computeIfAbsent(v.ruleId(), k -> new ArrayList<>()).add(v);
        }
        List<LintGroup> groups = new ArrayList<>(byRule.size());
        byRule.forEach((rule, vs) ->
            groups.add(new LintGroup(rule, GroupDimension.RULE, LintSummaryRenderer.dedupeViolations(rule, vs)))
        );
        return groups;
    }
}
