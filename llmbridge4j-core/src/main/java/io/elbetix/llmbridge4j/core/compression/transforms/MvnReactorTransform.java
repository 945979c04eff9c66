package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionPriority;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Compresses Maven reactor build output. Per-module {@code [INFO]} progress is dropped, while the
 * reactor summary block, the {@code BUILD SUCCESS/FAILURE} result, the {@code Total time:} /
 * {@code Finished at:} footer, every {@code [ERROR]} line and the lines following an error are kept
 * verbatim. Non-{@code [INFO]} lines are always kept.
 *
 * <p>Applies only when a tool name is present AND the output identifies a Maven build: a
 * {@code Reactor Build Order:} block, a module banner ({@code [INFO] -----< ... >-----}) together
 * with another Maven signal, or a reactor summary plus a build result.
 */
public final class MvnReactorTransform implements CompressionTransform {

    /** Number of lines kept after an {@code [ERROR]} line, even if they are {@code [INFO]} lines. */
    private static final int ERROR_WINDOW = 8;

    /** Maven module banner: {@code [INFO] -----< groupId:artifactId >-----}. */
    private static final Pattern MODULE_BANNER =
        Pattern.compile("^\\[INFO\\] -+< .+ >-+$");

    private static final Pattern REACTOR_BUILD_ORDER =
        Pattern.compile("^\\[INFO\\] Reactor Build Order:");

    private static final Pattern BUILDING = Pattern.compile("^\\[INFO\\] Building ");

    private static final Pattern REACTOR_SUMMARY_START =
        Pattern.compile("^\\[INFO\\] Reactor Summary( for .*)?:");

    private static final Pattern BUILD_RESULT =
        Pattern.compile("^\\[INFO\\] BUILD (SUCCESS|FAILURE)");

    private static final Pattern FOOTER = Pattern.compile("^\\[INFO\\] (Total time:|Finished at:)");

    // A lone INFO rule line (-----) that closes the reactor-summary block.
    private static final Pattern INFO_RULE = Pattern.compile("^\\[INFO\\] -{5,}$");

    private static final Pattern INFO_PREFIX = Pattern.compile("^\\[INFO\\]");

    private final TokenEstimator estimator;

    public MvnReactorTransform(TokenEstimator estimator) {
        this.estimator = Objects.requireNonNull(estimator, "estimator");
    }

    @Override
    public String id() {
        return "tool-output.mvn-reactor";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        if (ctx.toolName() == null) {
            return false;
        }
        return isMaven(TransformLines.split(ctx.text()));
    }

    @Override
    public CompressionOutcome compress(ToolOutputContext ctx) {
        // compress repeats both checks of appliesTo, so it passes through by itself on unsuitable
        // input.
        if (ctx.toolName() == null) {
            return CompressionOutcome.passThrough("requires command context");
        }
        String text = ctx.text();
        String[] lines = TransformLines.split(text);
        if (!isMaven(lines)) {
            return CompressionOutcome.passThrough("not maven reactor output");
        }

        List<String> kept = new ArrayList<>();
        boolean inSummary = false;
        int errorWindow = 0;
        for (String line : lines) {
            // The summary header is checked first, so it opens the block even when it falls inside
            // an error window.
            if (REACTOR_SUMMARY_START.matcher(line).find()) {
                inSummary = true;
                kept.add(line);
                continue;
            }
            // Inside the summary block every line is kept, [ERROR] and [INFO] alike. Only a bare
            // dash rule closes the block, and if none follows, every remaining line is kept.
            if (inSummary) {
                kept.add(line);
                // matches() needs the whole line after the prefix to be dashes. Module banners
                // contain '<', so they never close the block.
                if (INFO_RULE.matcher(line).matches()) {
                    inSummary = false;
                }
                continue;
            }
            if (BUILD_RESULT.matcher(line).find() || FOOTER.matcher(line).find()) {
                kept.add(line);
                continue;
            }
            // Each [ERROR] resets the window to ERROR_WINDOW rather than adding to it. Result and
            // footer lines kept above do not use it up.
            if (line.startsWith("[ERROR]")) {
                kept.add(line);
                errorWindow = ERROR_WINDOW;
                continue;
            }
            boolean isInfo = INFO_PREFIX.matcher(line).find();
            if (isInfo && errorWindow == 0) {
                // Per-module INFO progress noise outside an error window is dropped.
                continue;
            }
            // Any line kept here, INFO or not, uses up one slot of the window. With an [ERROR]
            // followed by ten [INFO] lines, the first eight are kept.
            kept.add(line);
            if (errorWindow > 0) {
                errorWindow--;
            }
        }

        // join adds no trailing separator, so a final newline from the input is put back.
        String result = String.join("\n", kept);
        if (text.endsWith("\n") && !result.endsWith("\n")) {
            result = result + "\n";
        }
        long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
        // Equal size counts as no saving, so output that keeps every line passes through
        // unchanged.
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("no saving");
        }
        CompressionStats stats = new CompressionStats(
            bytesIn,
            bytesOut,
            estimator.estimateTokens(text),
            estimator.estimateTokens(result)
        );
        long strippedLines = (long) lines.length - kept.size();
        return CompressionOutcome.compressed(
            FunctionCallOutputValue.of(result),
            stats,
            true,
            Map.of("stripped_lines", strippedLines)
        );
    }

    /** A reactor build is a {@code Reactor Build Order:} block, or a Maven module banner plus a
     * corroborating Maven signal, or a reactor summary plus a matching build result. */
    private static boolean isMaven(String[] lines) {
        boolean hasSummary = false;
        boolean hasBuildResult = false;
        boolean hasModuleBanner = false;
        boolean hasOtherSignal = false;
        for (String line : lines) {
            // This marker alone decides, and the scan stops at the first one.
            if (REACTOR_BUILD_ORDER.matcher(line).find()) {
                return true;
            }
            if (MODULE_BANNER.matcher(line).matches()) {
                hasModuleBanner = true;
            }
            if (BUILDING.matcher(line).find()) {
                hasOtherSignal = true;
            }
            if (REACTOR_SUMMARY_START.matcher(line).find()) {
                hasSummary = true;
                hasOtherSignal = true;
            }
            if (BUILD_RESULT.matcher(line).find()) {
                hasBuildResult = true;
                hasOtherSignal = true;
            }
        }
        // A banner alone is not enough. A Building line, a summary or a build result must also
        // appear.
        if (hasModuleBanner && hasOtherSignal) {
            return true;
        }
        return hasSummary && hasBuildResult;
    }

    @Override
    public CompressionPriority priority() {
        return CompressionPriority.STRUCTURAL;
    }
}
