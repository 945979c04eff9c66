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
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * {@code tool-output.docker-logs} — compresses {@code docker logs} output.
 *
 * <p>Keeps the trailing {@link #tail} lines plus any earlier line carrying a failure signal;
 * omitted runs become elision markers.
 *
 * <p>Only output from calls whose tool name or arguments look like a {@code docker logs}
 * invocation is compressed; anything else passes through unchanged.
 */
public final class DockerLogsTransform implements CompressionTransform {

    /** Default kept trailing-window size. */
    public static final int DEFAULT_TAIL = 50;

    private static final String OMITTED_PREFIX = "\u2026 (";

    /**
     * {@code docker} global flags that consume the next argument as their value — skipped when
     * locating the {@code logs} subcommand.
     */
    private static final Set<String> DOCKER_VALUE_FLAGS = Set.of(
            "--context", "--host", "-h", "--config", "--log-level", "-l",
            "--tlscacert", "--tlscert", "--tlskey");

    /** Always-keep failure signals, matched case-insensitively on word boundaries. */
    private static final Pattern FAILURE_SIGNAL =
            Pattern.compile("(?i)\\b(ERROR|FATAL|PANIC|SEVERE)\\b");

    private final TokenEstimator estimator;
    private final int tail;

    public DockerLogsTransform(TokenEstimator estimator) {
        this(estimator, DEFAULT_TAIL);
    }

    public DockerLogsTransform(TokenEstimator estimator, int tail) {
        this.estimator = Objects.requireNonNull(estimator, "estimator");
        this.tail = Math.max(0, tail);
    }

    @Override
    public String id() {
        return "tool-output.docker-logs";
    }

    @Override
    public CompressionPriority priority() {
        return CompressionPriority.STRUCTURAL;
    }

    @Override
    public String configFingerprint() {
        return tail == DEFAULT_TAIL ? "" : "tail=" + tail;
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        return looksLikeDockerLogs(ctx);
    }

    @Override
    public CompressionOutcome compress(ToolOutputContext ctx) {
        // The call is checked again so compress passes through when invoked without appliesTo.
        if (!looksLikeDockerLogs(ctx)) {
            return CompressionOutcome.passThrough("not docker logs output");
        }
        String text = ctx.text();
        String[] lines = TransformLines.split(text);
        // When there are no more lines than tail, tailStart is 0 or less and every line would be
        // kept, so nothing can shrink.
        if (lines.length <= tail) {
            return CompressionOutcome.passThrough("shorter than tail");
        }
        List<String> kept = conditionalKeep(lines);

        String result = String.join("\n", kept);
        if (text.endsWith("\n") && !result.endsWith("\n")) {
            result = result + "\n";
        }
        long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("no saving");
        }
        CompressionStats stats = new CompressionStats(bytesIn, bytesOut,
                estimator.estimateTokens(text), estimator.estimateTokens(result));
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
    }

    /** Keep tail lines + any failure-signal lines elsewhere; dropped runs become omission markers. */
    private List<String> conditionalKeep(String[] lines) {
        int n = lines.length;
        int tailStart = n - tail;
        List<String> out = new ArrayList<>();
        int droppedRun = 0;
        for (int i = 0; i < n; i++) {
            boolean keep = i >= tailStart || FAILURE_SIGNAL.matcher(lines[i]).find();
            if (keep) {
                if (droppedRun > 0) {
                    out.add(OMITTED_PREFIX + droppedRun
                            + (droppedRun == 1 ? " line omitted)" : " lines omitted)"));
                    droppedRun = 0;
                }
                out.add(lines[i]);
            } else {
                droppedRun++;
            }
        }
        // A run can still be open at the end only when tail is 0, because otherwise the last line
        // is always kept.
        if (droppedRun > 0) {
            out.add(OMITTED_PREFIX + droppedRun
                    + (droppedRun == 1 ? " line omitted)" : " lines omitted)"));
        }
        return out;
    }

    /**
     * Heuristic: a {@code docker}-named token, then (skipping global flags and the values of known
     * value flags) the {@code logs} subcommand word — the {@code container logs} form counts too.
     * Matches only on whitespace-separated tokens so substrings of other words never match.
     */
    private static boolean looksLikeDockerLogs(ToolOutputContext ctx) {
        // A null tool name or null arguments count as empty, so both sources are searched
        // together.
        String raw = (ctx.toolName() == null ? "" : ctx.toolName())
                + " " + (ctx.arguments() == null ? "" : ctx.arguments());
        // Brackets, braces, quotes, colons and commas become spaces so a JSON argument string
        // splits into words. Locale.ROOT keeps lower-casing independent of the default locale.
        String[] tokens = raw.toLowerCase(Locale.ROOT)
                .replaceAll("[\\[\\]{}\":,]", " ").trim().split("\\s+");
        for (int i = 0; i < tokens.length; i++) {
            // A path such as "/usr/bin/docker" counts; a token that merely contains "docker" does
            // not.
            if (!(tokens[i].equals("docker") || tokens[i].endsWith("/docker"))) {
                continue;
            }
            int j = i + 1;
            // Skip leading docker global flags: the known value flags also consume the next token.
            while (j < tokens.length && tokens[j].startsWith("-")) {
                // A value is consumed only for a listed flag without "=" and only when the next
                // token is not itself a flag. For example, "docker --context prod logs" matches,
                // and "--context=prod" consumes nothing extra.
                boolean takesValue = DOCKER_VALUE_FLAGS.contains(tokens[j]) && !tokens[j].contains("=");
                j++;
                if (takesValue && j < tokens.length && !tokens[j].startsWith("-")) {
                    j++;
                }
            }
            if (j < tokens.length && tokens[j].equals("logs")) {
                return true;
            }
            if (j + 1 < tokens.length && tokens[j].equals("container") && tokens[j + 1].equals("logs")) {
                return true;
            }
        }
        return false;
    }
}
