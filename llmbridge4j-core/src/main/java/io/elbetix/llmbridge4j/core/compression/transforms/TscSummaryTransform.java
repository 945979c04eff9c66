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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Source-specific transform for {@code tsc} (TypeScript compiler) output.
 * Groups compile-diagnostic lines per file and parses tsc's two diagnostic
 * formats:
 *
 * <ul>
 *   <li><b>Classic</b>:
 *       {@code file.ts(3,5): error TS1005: ';' expected.}</li>
 *   <li><b>Pretty</b>:
 *       {@code file.ts:3:5 - error TS1005: ';' expected.}</li>
 * </ul>
 *
 * <p>Both produce a {@link LintGroup} keyed by source-file path; locations
 * are stored in the canonical {@code file:line:col} shape.
 *
 * <p>{@link #appliesTo} prefilters cheaply via a regex on the
 * {@code error TSxxxx} token alone.
 */
public final class TscSummaryTransform extends AbstractLintSummaryTransform {

    /**
     * Tool name reported in every result this transform builds.
     */
    private static final String TOOL = "tsc";

    /** Matches the {@code error TSxxxx} substring on any tsc diagnostic line. */
    private static final Pattern ERROR_TS = Pattern.compile("\\berror TS\\d+\\b");

    /**
     * Pretty — applies to {@code file.ts:3:5 - error TS1005: ...}.
     */
    private static final Pattern PRETTY =
            Pattern.compile("^(.+?):(\\d+):(\\d+)\\s+-\\s+error (TS\\d+):\\s*(.*)$");

    /** Classic — applies to {@code file.ts(3,5): error TS1005: ...}. */
    private static final Pattern CLASSIC =
            Pattern.compile("^(.+?)\\((\\d+),(\\d+)\\):\\s+error (TS\\d+):\\s*(.*)$");

    public TscSummaryTransform(TokenEstimator estimator) {
        super(estimator);
    }

    @Override
    public String id() {
        return "tool-output.tsc";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        // Cheaper than parse: a bare "error TSnnnn" anywhere qualifies. Parse may still return
        // empty when no line has a full classic or pretty shape.
        for (String line : TransformLines.split(ctx.text())) {
            if (ERROR_TS.matcher(line).find()) return true;
        }
        return false;
    }

    @Override
    Optional<LintSummaryResult> parse(String text) {
        String[] lines = TransformLines.split(text);

        // Insertion order keeps files grouped in the order they first appear in the output.
        Map<String, List<LintViolation>> byFile = new LinkedHashMap<>();
        boolean haveErrorToken = false;

        for (String raw : lines) {
            if (ERROR_TS.matcher(raw).find()) haveErrorToken = true;
            // The token check runs on the raw line, but the anchored patterns match only the
            // stripped line, so indented diagnostics still parse.
            String line = raw.strip();
            LintViolation v = parseLine(line);
            if (v == null) continue;
            String file = fileOf(v.location());
            byFile.computeIfAbsent(file, k -> new ArrayList<>()).add(v);
        }

        if (!haveErrorToken) return Optional.empty();
        if (byFile.isEmpty()) return Optional.empty();

        List<LintGroup> groups = new ArrayList<>(byFile.size());
        int errorCount = 0;
        for (var entry : byFile.entrySet()) {
            String file = entry.getKey();
            // Duplicates are removed per file before counting, so errorCount reflects unique
            // diagnostics.
            List<LintViolation> deduped = LintSummaryRenderer.dedupeViolations(file, entry.getValue());
            groups.add(new LintGroup(file, GroupDimension.FILE, deduped));
            errorCount += deduped.size();
        }

        // Only lines with "error" are parsed, so the second count is always 0.
        return Optional.of(new LintSummaryResult(errorCount, 0, groups.size(), TOOL, groups));
    }

    /**
     * Returns null when neither shape matches; the caller skips such lines.
     */
    private static LintViolation parseLine(String line) {
        Matcher pretty = PRETTY.matcher(line);
        if (pretty.matches()) {
            return violation(pretty);
        }
        Matcher classic = CLASSIC.matcher(line);
        if (classic.matches()) {
            return violation(classic);
        }
        return null;
    }

    private static LintViolation violation(Matcher m) {
        // Both shapes normalise to file:line:col. "src/a.ts(3,5): error TS1005: ';' expected."
        // gives "src/a.ts:3:5", rule "TS1005" and message "';' expected.".
        String location = m.group(1) + ":" + m.group(2) + ":" + m.group(3);
        String rule = m.group(4); // e.g. TS1005
        String severity = "error";
        String message = m.group(5);
        return new LintViolation(location, rule, severity, message);
    }

    /**
     * Drops the last two colon-separated segments, so a path holding colons survives:
     * "C:\a.ts:3:5" gives "C:\a.ts". With fewer than two colons the whole location is returned.
     */
    private static String fileOf(String location) {
        int lastColon = location.lastIndexOf(':');
        int prevColon = location.lastIndexOf(':', lastColon - 1);
        return prevColon > 0 ? location.substring(0, prevColon) : location;
    }
}
