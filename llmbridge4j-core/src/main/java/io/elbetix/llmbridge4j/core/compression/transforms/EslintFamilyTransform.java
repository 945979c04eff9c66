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
 * Compresses ESLint-family (stylish formatter) console lint output into a rule-grouped
 * {@link LintSummaryResult}.
 *
 * <p>Two-level parser — file header &rarr; {@code <line>:<col> <severity> <message> <rule/id>}
 * violation rows (the rule id is separated from the message by a run of {@code >= 2} whitespace).
 * All discovered violations are regrouped by rule. Output without a stylish summary row passes
 * through.
 */
public final class EslintFamilyTransform extends AbstractLintSummaryTransform {

    private static final String TOOL = "eslint";

    /** Trimmed-line final summary row: {@code ✖ 67 problems (49 errors, 18 warnings)}. */
    private static final Pattern SUMMARY = Pattern.compile("[\\u2716\\u00d7]\\s+(\\d+)\\s+problems?\\b");

    private static final Pattern ERROR_COUNT = Pattern.compile("(\\d+)\\s+errors?");

    private static final Pattern WARNING_COUNT = Pattern.compile("(\\d+)\\s+warnings?");

    /**
     * Stylish-formatter violation row: {@code <line>:<col><ws><severity><ws><message><2+ ws><rule/id>}.
     * Requires {@code (error|warning)} and tolerates single-space inner separations in the free-text
     * message.
     */
    private static final Pattern ROW =
            Pattern.compile("^\\s+(\\d+):(\\d+)\\s+(error|warning)\\s+(.*?)\\s{2,}(\\S+)\\s*$");

    public EslintFamilyTransform(TokenEstimator estimator) {
        super(estimator);
    }

    @Override
    public String id() {
        return "tool-output.eslint-family";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        for (String line : TransformLines.split(ctx.text())) {
            if (SUMMARY.matcher(line.strip()).find()) {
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
        String currentFile = null;
        boolean haveSummary = false;
        int summaryProblems = -1;
        int summaryErrors = -1;
        int summaryWarnings = -1;
        for (String raw : lines) {
            Matcher summary = SUMMARY.matcher(raw.strip());
            if (summary.find()) {
                haveSummary = true;
                summaryProblems = Integer.parseInt(summary.group(1));
                // Counts are read from the unstripped line, for example "(49 errors, 18
                // warnings)". A missing part keeps the previous value, which starts at -1 and
                // triggers the row-count fallback. If several summary lines appear, the last one
                // wins.
                Matcher em = ERROR_COUNT.matcher(raw);
                summaryErrors = em.find() ? Integer.parseInt(em.group(1)) : summaryErrors;
                Matcher wm = WARNING_COUNT.matcher(raw);
                summaryWarnings = wm.find() ? Integer.parseInt(wm.group(1)) : summaryWarnings;
                continue;
            }
            Matcher row = ROW.matcher(raw);
            if (row.matches()) {
                // Returning empty here makes the whole output pass through unchanged.
                if (currentFile == null) {
                    // Defensive: a violation row before any file header means the source layout is
                    // unexpected — preserve the full output rather than fabricate a file.
                    return Optional.empty();
                }
                String line = row.group(1);
                String col = row.group(2);
                String severity = row.group(3);
                String message = row.group(4).strip();
                String ruleId = row.group(5);
                String location = currentFile + ':' + line + ':' + col;
                violations.add(new LintViolation(location, ruleId, severity, message));
                continue;
            }
            // A flush-left line that is not a violation row is taken as the next file header, unless
            // it still looks like a mis-shaped `line:col …` row.
            String stripped = raw.strip();
            // Only flush-left, non-blank lines become file headers. A header seen again is counted
            // once in files but still becomes the current file.
            if (!stripped.isEmpty() && raw.length() == stripped.length() && !looksLikeRowRemnant(stripped)) {
                currentFile = stripped;
                files.add(stripped);
            }
        }
        if (!haveSummary) {
            // Not a stylish transcript: fail open.
            return Optional.empty();
        }
        if (violations.isEmpty()) {
            // A truly clean run yields an empty summary; a non-zero summary without any parsed row
            // passes through.
            if (summaryProblems == 0) {
                return Optional.of(new LintSummaryResult(0, 0, 0, TOOL, List.of()));
            }
            return Optional.empty();
        }
        // Summary counts win; fall back to counting parsed rows by severity.
        int errorCount = summaryErrors >= 0 ? summaryErrors : countSeverity(violations, "error");
        int warningCount = summaryWarnings >= 0 ? summaryWarnings : countSeverity(violations, "warning");
        List<LintGroup> groups = regroupByRule(violations);
        // The file count covers every distinct header line, whether or not a violation row
        // followed it.
        return Optional.of(new LintSummaryResult(errorCount, warningCount, files.size(), TOOL, groups));
    }

    /**
     * Regroup the flat violation list into one {@link GroupDimension#RULE} {@link LintGroup} per rule
     * id, preserving first-seen order.
     */
    private static List<LintGroup> regroupByRule(List<LintViolation> violations) {
        Map<String, List<LintViolation>> byRule = new LinkedHashMap<>();
        for (LintViolation v : violations) {
            // The LinkedHashMap keeps groups in the order each rule first appears, and rows within
            // a group stay in input order.
            byRule.computeIfAbsent(v.ruleId(), k -> new ArrayList<>()).add(v);
        }
        List<LintGroup> groups = new ArrayList<>(byRule.size());
        byRule.forEach((rule, vs) -> groups.add(new LintGroup(rule, GroupDimension.RULE, vs)));
        return groups;
    }

    private static int countSeverity(List<LintViolation> violations, String severity) {
        int n = 0;
        for (LintViolation v : violations) {
            if (severity.equals(v.severity())) {
                n++;
            }
        }
        return n;
    }

    /** A stripped flush-left line that still looks like a (mis-shaped) violation row, not a file path. */
    private static boolean looksLikeRowRemnant(String stripped) {
        int colon = stripped.indexOf(':');
        // For example, "12:5 error msg" is rejected as a header because it starts with a digit and
        // has a colon that is neither first nor last.
        return colon > 0 && colon < stripped.length() - 1 && Character.isDigit(stripped.charAt(0));
    }

}
