package io.elbetix.llmbridge4j.core.compression.transforms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * summarizes a Rubocop JSON report (<code>rubocop --format json</code>).
 *
 * <p>Rubocop's JSON shape carries a <code>files</code> array where each file has an
 * <code>offenses</code> array. Each offense exposes <code>severity</code>, <code>message</code>,
 * <code>cop_name</code>, and <code>location.line</code>/<code>location.column</code>. We re-group by
 * the rule id (Rubocop's <code>cop_name</code>) so the model can scan rule-by-rule.
 *
 * <p>We extract only what the model needs (filename, location, severity, cop, message) and ship
 * those through the common summary envelope.
 */
public final class RubocopSummaryTransform extends AbstractLintSummaryTransform {

    private static final String TOOL = "rubocop";

    private final ObjectMapper mapper;

    public RubocopSummaryTransform(ObjectMapper mapper, TokenEstimator estimator) {
        super(estimator);
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    @Override
    public String id() {
        return "tool-output.rubocop";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        return looksLikeRubocopJson(ctx.text());
    }

    @Override
    Optional<LintSummaryResult> parse(String text) {
        // The substring check runs again here, so parse does not rely on appliesTo having run
        // first and rejects other text before paying for a full JSON parse.
        if (!looksLikeRubocopJson(text)) {
            return Optional.empty();
        }
        // Malformed JSON comes back as null, so the result is empty instead of an exception.
        JsonNode root = tryParse(text);
        if (root == null || !root.isObject()) {
            return Optional.empty();
        }
        JsonNode files = root.get("files");
        if (files == null || !files.isArray()) {
            return Optional.empty();
        }
        JsonNode summary = root.get("summary");
        JsonNode metadata = root.get("metadata");

        boolean hasOffenseCount = summary != null && summary.isObject() && summary.has("offense_count");
        boolean hasVersion = metadata != null && metadata.isObject() && metadata.has("rubocop_version");
        if (!hasOffenseCount && !hasVersion) {
            // A "files" array without any rubocop signature is more likely a coincidence
            // than a real rubocop report; staying conservative avoids false positives.
            return Optional.empty();
        }

        List<LintViolation> violations = new ArrayList<>();
        Set<String> filePaths = new LinkedHashSet<>();
        int warnings = 0;
        for (JsonNode file : files) {
            String path = textOrNull(file.get("path"));
            JsonNode offenses = file.get("offenses");
            if (offenses == null || !offenses.isArray()) {
                continue;
            }
            for (JsonNode offense : offenses) {
                String cop = textOrNull(offense.get("cop_name"));
                if (cop == null) {
                    cop = "(unknown cop)";
                }
                String severity = textOrNull(offense.get("severity"));
                String message = textOrNull(offense.get("message"));
                if (message == null) {
                    message = "";
                }
                String location = formatLocation(path, offense.get("location"));
                violations.add(new LintViolation(location, cop, severity, message));
                if (path != null) {
                    filePaths.add(path);
                }
                // Error, fatal and a missing or non-textual severity all count toward errors; any
                // other severity, such as convention or warning, counts as a warning.
                if (severity != null && !"error".equalsIgnoreCase(severity) && !"fatal".equalsIgnoreCase(severity)) {
                    warnings++;
                }
            }
        }

        // -1 marks a missing offense_count; a present but non-numeric value reads as 0.
        int summaryOffenses = hasOffenseCount ? summary.path("offense_count").asInt(0) : -1;
        if (violations.isEmpty()) {
            // Clean JSON report — short-circuit to a clean summary instead of passing the
            // empty-offense payload through untouched.
            if (summaryOffenses == 0) {
                return Optional.of(new LintSummaryResult(0, 0, 0, TOOL, List.of()));
            }
            // No offenses parsed and no summary reporting zero — be conservative.
            return Optional.empty();
        }

        // Re-group by cop and dedupe identical entries.
        List<LintGroup> groups = regroupByCopDeduped(violations);
        int dedupedTotal = 0;
        for (LintGroup group : groups) {
            dedupedTotal += group.violations().size();
        }
        // The reported offense_count takes precedence over the deduplicated tally, so totals
        // follow the report even when repeated offenses were collapsed in the groups.
        int total = summaryOffenses >= 0 ? summaryOffenses : dedupedTotal;
        // Warnings are capped at the total so errors never go negative. For example, offense_count
        // 10 with 3 warnings gives 7 errors and 3 warnings, and offense_count 2 with 3 warnings
        // gives 0 errors and 2 warnings.
        int warningCount = Math.min(warnings, total);
        int errorCount = Math.max(0, total - warningCount);
        // The file count covers only files with a textual path that produced at least one offense,
        // counted before deduplication.
        return Optional.of(new LintSummaryResult(errorCount, warningCount, filePaths.size(), TOOL, groups));
    }

    /**
     * These are plain substring checks, so they can also hit inside string values; parse then
     * checks the actual structure.
     */
    private static boolean looksLikeRubocopJson(String text) {
        // We require both "files" and at least one rubocop signature (offense_count or
        // rubocop_version) to avoid stealing unrelated JSON payloads.
        return text.contains("\"files\"") && (text.contains("\"offense_count\"") || text.contains("\"rubocop_version\""));
    }

    private JsonNode tryParse(String json) {
        try {
            return mapper.readTree(json);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Builds path:line:col, for example "app/a.rb:12:5". A missing path becomes "?", and the
     * column is appended only when a line is present.
     */
    private static String formatLocation(String path, JsonNode location) {
        String base = path == null ? "?" : path;
        if (location == null || !location.isObject()) {
            return base;
        }
        StringBuilder sb = new StringBuilder(base);
        if (location.has("line")) {
            sb.append(':').append(location.path("line").asInt());
            if (location.has("column")) {
                sb.append(':').append(location.path("column").asInt());
            }
        }
        return sb.toString();
    }

    /**
     * Bucket violations by cop name in first-seen order and dedupe each bucket via
     * <code>LintSummaryRenderer.dedupeViolations</code>.
     */
    private static List<LintGroup> regroupByCopDeduped(List<LintViolation> violations) {
        // LinkedHashMap keeps cops in the order they first appear in the report.
        Map<String, List<LintViolation>> byCop = new LinkedHashMap<>();
        for (LintViolation v : violations) {
            byCop.computeIfAbsent(v.ruleId(), k -> new ArrayList<>()).add(v);
        }
        List<LintGroup> groups = new ArrayList<>(byCop.size());
        byCop.forEach((cop, vs) ->
            groups.add(new LintGroup(cop, GroupDimension.RULE, LintSummaryRenderer.dedupeViolations(cop, vs)))
        );
        return groups;
    }

    /**
     * Read a JSON text node; returns <code>null</code> for a missing or non-textual node.
     */
    private static String textOrNull(JsonNode node) {
        // Non-string values, such as a numeric path, are treated as absent rather than converted.
        return node != null && node.isTextual() ? node.asText() : null;
    }
}
