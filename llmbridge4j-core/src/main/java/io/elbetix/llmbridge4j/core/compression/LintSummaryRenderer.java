/*
 * Renders a LintSummaryResult as compact text. Each group's violations are first deduplicated by
 * location and rule id. If no violations remain after that, the output is a single "All clean"
 * line. Otherwise a header with counts is followed by one section per group. RULE and LINTER
 * sections list locations inline, while FILE sections put rule, line and message on indented
 * lines. Both kinds stop after MAX_REFS_PER_GROUP entries and end with a "[+N more]" count.
 */
package io.elbetix.llmbridge4j.core.compression;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class LintSummaryRenderer {

    /**
     * Cap on entries shown per group; with 11 violations, 8 are listed and "[+3 more]" follows.
     */
    static final int MAX_REFS_PER_GROUP = 8;

    private LintSummaryRenderer() {}

    public static String render(LintSummaryResult result) {
        var deduped = dedupeGroups(result.groups());
        // Clean output depends only on the deduplicated groups, so nonzero errorCount or
        // warningCount still render "All clean" when no group holds a violation.
        if (deduped.isEmpty() || totalViolations(deduped) == 0) {
            return renderClean(result);
        }
        return renderWithViolations(result, deduped);
    }

    private record DedupedGroup(LintGroup group, List<LintViolation> violations) {}

    private static List<DedupedGroup> dedupeGroups(List<LintGroup> groups) {
        var out = new ArrayList<DedupedGroup>(groups.size());
        for (var group : groups) {
            out.add(new DedupedGroup(group, dedupe(group.groupKey(), group.violations())));
        }
        return out;
    }

    private static int totalViolations(List<DedupedGroup> groups) {
        int n = 0;
        for (var group : groups) n += group.violations().size();
        return n;
    }

    private static String renderClean(LintSummaryResult result) {
        var sb = new StringBuilder("All clean");
        if (result.tool() != null) {
            sb.append(" (").append(result.tool()).append(")");
        }
        return sb.toString();
    }

    private static String renderWithViolations(LintSummaryResult result, List<DedupedGroup> deduped) {
        var sb = new StringBuilder();

        appendHeader(sb, result, deduped);

        for (var entry : deduped) {
            var group = entry.group();
            var violations = entry.violations();
            // The header has no trailing newline, so each group section opens with its own
            // newline. A group left with zero violations still prints, as "(0): ".
            sb.append("\n");
            sb.append(label(group.dimension()))
                    .append(" ")
                    .append(group.groupKey())
                    .append(" (")
                    .append(violations.size());
            switch (group.dimension()) {
                case RULE, LINTER -> appendInlineRefs(sb, violations);
                case FILE -> appendFileBlock(sb, violations);
            }
        }

        return sb.toString();
    }

    /**
     * Error and warning counts come from the result, not from the groups. Only when both are zero
     * does the header fall back to the deduplicated total as "problems". For example, 1 error, 2
     * warnings, fileCount 3 and tool "eslint" give "1 error, 2 warnings in 3 files (eslint)".
     */
    private static void appendHeader(StringBuilder sb, LintSummaryResult result, List<DedupedGroup> deduped) {
        boolean wroteCount = false;
        if (result.errorCount() > 0) {
            sb.append(result.errorCount()).append(result.errorCount() == 1 ? " error" : " errors");
            wroteCount = true;
        }
        if (result.warningCount() > 0) {
            if (wroteCount) sb.append(", ");
            sb.append(result.warningCount()).append(result.warningCount() == 1 ? " warning" : " warnings");
            wroteCount = true;
        }
        if (!wroteCount) {
            int total = totalViolations(deduped);
            sb.append(total).append(total == 1 ? " problem" : " problems");
        }
        sb.append(" in ")
                .append(result.fileCount())
                .append(result.fileCount() == 1 ? " file" : " files");
        if (result.tool() != null) {
            sb.append(" (").append(result.tool()).append(")");
        }
    }

    /**
     * Appends the closing parenthesis of the count, then comma-separated locations, for example
     * "(2): a.js:3, b.js:9".
     */
    private static void appendInlineRefs(StringBuilder sb, List<LintViolation> violations) {
        sb.append("): ");
        int shown = Math.min(violations.size(), MAX_REFS_PER_GROUP);
        for (int i = 0; i < shown; i++) {
            if (i > 0) sb.append(", ");
            sb.append(violations.get(i).location());
        }
        int more = violations.size() - shown;
        if (more > 0) {
            sb.append(" [+").append(more).append(" more]");
        }
    }

    /**
     * Each shown violation goes on its own four-space-indented line as ruleId:line[:col], plus the
     * message when it is non-empty, for example "    no-unused:12:5 unused variable".
     */
    private static void appendFileBlock(StringBuilder sb, List<LintViolation> violations) {
        sb.append("):");
        int shown = Math.min(violations.size(), MAX_REFS_PER_GROUP);
        for (int i = 0; i < shown; i++) {
            var v = violations.get(i);
            String lineCol = lineColumnOf(v.location());
            sb.append("\n    ").append(v.ruleId()).append(":").append(lineCol);
            if (v.message() != null && !v.message().isEmpty()) {
                sb.append(" ").append(v.message());
            }
        }
        int more = violations.size() - shown;
        if (more > 0) {
            sb.append("\n    [+").append(more).append(" more]");
        }
    }

    // Keeps the trailing "line" or "line:col" part of a location, or the whole location otherwise
    private static String lineColumnOf(String location) {
        // For example, "src/a.js:12:5" gives "12:5" and "src/a.js:12" gives "12". "C:\a.js" keeps
        // the whole location because its text after the colon is not digits. A location whose only
        // colon is at index 0 is also returned whole.
        int lastColon = location.lastIndexOf(':');
        if (lastColon <= 0) return location;
        int prevColon = location.lastIndexOf(':', lastColon - 1);
        String afterLast = location.substring(lastColon + 1);
        if (isAllDigits(afterLast)) {
            if (prevColon > 0 && isAllDigits(location.substring(prevColon + 1, lastColon))) {
                return location.substring(prevColon + 1);
            }
            return afterLast;
        }
        return location;
    }

    /**
     * Empty text is rejected, so "a.js:" keeps the whole location. Character.isDigit also accepts
     * non-ASCII digit characters.
     */
    private static boolean isAllDigits(String s) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    private static String label(GroupDimension dimension) {
        return switch (dimension) {
            case RULE -> "by rule:";
            case LINTER -> "by linter:";
            case FILE -> "by file:";
        };
    }

    private static List<LintViolation> dedupe(String groupKey, List<LintViolation> violations) {
        return dedupeViolations(groupKey, violations);
    }

    /**
     * Keeps the first violation for each location and rule id pair and preserves input order;
     * severity and message take no part in the key. The group key is the same for every entry in
     * one call, so it only matters when keys from different groups are compared.
     */
    public static List<LintViolation> dedupeViolations(String groupKey, List<LintViolation> violations) {
        var seen = new LinkedHashSet<String>();
        var out = new ArrayList<LintViolation>(violations.size());
        for (var v : violations) {
            if (seen.add(dedupeKey(groupKey, v))) out.add(v);
        }
        return out;
    }

    /**
     * A NUL separator keeps field boundaries apart, so location "a:b" with rule "c" and location
     * "a" with rule "b:c" yield different keys.
     */
    private static final char KEY_SEP = '\0';

    private static String dedupeKey(String groupKey, LintViolation v) {
        return groupKey + KEY_SEP + v.location() + KEY_SEP + v.ruleId();
    }
}
