package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Collapses terminal <em>progress / spinner / download redraw</em> noise in tool output, such as
 * percent bars, spinners and download progress churn.
 *
 * <h2>What it strips</h2>
 *
 * <ul>
 *   <li><b>Carriage-return redraws.</b> Within a single line, only the text after the last
 *       {@code \r} is kept; every earlier redraw frame is discarded.
 *       {@code "0%\r50%\r100%"} becomes {@code "100%"}.
 *   <li><b>Runs of consecutive progress lines.</b> A span of two or more consecutive progress lines
 *       (a spinner glyph, a bar, or a progress keyword together with a size or percent figure)
 *       collapses to its <em>final</em> line.
 * </ul>
 *
 * <h2>What it protects</h2>
 *
 * <p>A line is never treated as progress when it is blank, or when it begins with a structural
 * marker — a diff/tree/list sigil ({@code - + ~ | *}) followed by whitespace.
 *
 * <p>The result is emitted as {@link FunctionCallOutputValue#of(String)} and the transform only wins
 * if it actually reduces the byte count. {@link #appliesTo} is a cheap check — any {@code \r} not
 * followed by {@code \n}, or two consecutive progress lines.
 */
public final class ProgressCollapseTransform implements CompressionTransform {

    /**
     * One to three digits before %, with one optional space, so "100 %" matches.
     */
    private static final Pattern PERCENT = Pattern.compile("\\b\\d{1,3}\\s?%");

    /** A bracketed bar body of four or more bar glyphs ({@code [#####   ]}), or a run of four or
     * more block elements ({@code U+2580}–{@code U+259F}). */
    private static final Pattern BAR = Pattern.compile(
        "[\\[(][=#>.\\- \\u2580-\\u259F]{4,}[\\])]" + "|[\\u2580-\\u259F]{4,}"
    );

    /** Braille spinner glyphs. */
    private static final Pattern SPINNER = Pattern.compile("[\\u2800-\\u28FF]");

    /**
     * A line whose first non-blank token is a diff/tree/list sigil ({@code - + ~ | *}) followed by
     * whitespace. Such lines are never collapsed, neither on their own nor as part of a run.
     */
    private static final Pattern STRUCTURAL_MARKER = Pattern.compile("^\\s*[-+~|*]\\s+\\S");

    /** Words that signal a transfer / build is in progress. */
    private static final Pattern PROGRESS_KEYWORD = Pattern.compile(
        "(?i)\\b(downloading|uploading|pulling|extracting|building|compiling|fetching|resolving|" +
        "installing|waiting)\\b"
    );

    /** A size / throughput figure like {@code 24.1MB}, {@code 512kB}, {@code 1.2GiB}, {@code 7MB/s}. */
    private static final Pattern SIZE_FIGURE = Pattern.compile("(?i)\\b\\d+(?:\\.\\d+)?\\s?[kKmMgG]i?[bB](?:/s)?\\b");

    private final TokenEstimator estimator;

    public ProgressCollapseTransform(TokenEstimator estimator) {
        this.estimator = Objects.requireNonNull(estimator, "estimator");
    }

    @Override
    public String id() {
        return "tool-output.progress-collapse";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        String text = ctx.text();
        if (hasRedraw(text)) {
            return true;
        }
        // The run check tests raw lines without redraw collapse, since any redraw was already
        // caught above.
        String[] lines = TransformLines.split(text);
        int run = 0;
        for (String line : lines) {
            if (isProgressLine(line)) {
                if (++run >= 2) {
                    return true;
                }
            } else {
                // Any non-progress line resets the run, blank and structural lines included.
                run = 0;
            }
        }
        return false;
    }

    @Override
    public CompressionOutcome compress(ToolOutputContext ctx) {
        String text = ctx.text();
        String[] lines = TransformLines.split(text);

        List<String> kept = new ArrayList<>(lines.length);
        boolean collapsedSomething = false;
        int i = 0;
        while (i < lines.length) {
            // A line ending in \r reduces to an empty string here. That string is never progress
            // and is kept as a blank line.
            String collapsed = lastRedrawSegment(lines[i]);
            if (!collapsed.equals(lines[i])) {
                collapsedSomething = true;
            }
            // The progress test runs after redraw collapse, so only the final frame decides
            // whether a line joins a run.
            if (isProgressLine(collapsed)) {
                // Collapse a run of consecutive progress lines to its final state.
                int j = i;
                String lastState = collapsed;
                while (j + 1 < lines.length) {
                    String nextCollapsed = lastRedrawSegment(lines[j + 1]);
                    if (!isProgressLine(nextCollapsed)) {
                        break;
                    }
                    lastState = nextCollapsed;
                    j++;
                }
                // A lone progress line is kept as is and does not count as a collapse. Lines A, B,
                // C in a row keep only C.
                if (j > i) {
                    collapsedSomething = true;
                }
                kept.add(lastState);
                i = j + 1;
            } else {
                kept.add(collapsed);
                i++;
            }
        }

        // When nothing changed, this passes through before any size comparison.
        if (!collapsedSomething) {
            return CompressionOutcome.passThrough("no progress noise to collapse");
        }
        // join adds no trailing separator, so a final newline from the input is restored.
        String result = String.join("\n", kept);
        if (text.endsWith("\n") && !result.endsWith("\n")) {
            result = result + "\n";
        }
        long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
        // Collapsing can leave the size equal, and only a strict reduction wins.
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("collapse did not reduce size");
        }
        CompressionStats stats = new CompressionStats(
            bytesIn,
            bytesOut,
            estimator.estimateTokens(text),
            estimator.estimateTokens(result)
        );
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
    }

    /** Any {@code \r} that is not the first half of a {@code \r\n} CRLF line terminator. */
    private static boolean hasRedraw(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            // A \r as the very last character also counts as a redraw.
            if (s.charAt(i) == '\r' && (i + 1 >= len || s.charAt(i + 1) != '\n')) {
                return true;
            }
        }
        return false;
    }

    /** A line keeps only the text after its last {@code \r}, the redraw frame the terminal finally
     * shows. */
    private static String lastRedrawSegment(String line) {
        int lastCr = line.lastIndexOf('\r');
        if (lastCr < 0) {
            return line;
        }
        return line.substring(lastCr + 1);
    }

    private static boolean isProgressLine(String line) {
        if (line.isBlank()) {
            return false;
        }
        // Structural diff/tree/list lines are never treated as progress.
        if (STRUCTURAL_MARKER.matcher(line).find()) {
            return false;
        }
        // A spinner glyph or a bar is enough without any keyword or figure.
        if (SPINNER.matcher(line).find() || BAR.matcher(line).find()) {
            return true;
        }
        boolean keyword = PROGRESS_KEYWORD.matcher(line).find();
        // A keyword alone ("Compiling foo") or a figure alone does not count, but "Downloading
        // 24.1MB" does.
        boolean figure = SIZE_FIGURE.matcher(line).find() || PERCENT.matcher(line).find();
        return keyword && figure;
    }
}
