package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Collapses consecutive and periodic duplicate lines typical of log/message dumps into a compact
 * run-length form.
 *
 * <ul>
 *   <li>Two passes: an <b>adjacent</b> pass collapses runs of identical lines;
 *       a <b>bounded near-global</b> pass keeps the first occurrence of a line and drops repeats
 *       that appear again within a sliding window of {@code window} lines.</li>
 *   <li>Lines are normalized (leading timestamps and epoch prefixes are stripped) before comparison,
 *       so lines that differ only in their timestamp are treated as duplicates. The original line is
 *       kept; only its repeats are dropped.</li>
 *   <li>Every dropped line's content is still present, in order, at the position of an earlier kept
 *       line (the adjacent pass emits one representative per run; the global pass emits the first
 *       occurrence and drops a repeat only while that emitted occurrence is still inside the
 *       window).</li>
 * </ul>
 *
 * <p>Purely a tool-output transform ({@link #appliesTo} is {@code true} only when a substantial line
 * repeats at least three times, adjacently or within the window). The replacement is plain text.
 */
public final class LogDedupTransform implements CompressionTransform {

    /** Default near-global dedup window, in lines. */
    public static final int DEFAULT_WINDOW = 500;

    /** Minimum identical consecutive lines that make a run worth collapsing. */
    private static final int MIN_RUN = 2;

    /** Minimum line length (trimmed) for a line to count as "substantial". */
    private static final int MIN_SUBSTANTIAL_LEN = 12;

    /** Minimum letter count (trimmed) for a line to count as "substantial". */
    private static final int MIN_SUBSTANTIAL_LETTERS = 3;

    /** Minimum consecutive occurrences of a substantial line required to engage. */
    private static final int MIN_SUBSTANTIAL_RUN = 3;

    /** Minimum occurrences of a substantial line within the window required to engage. */
    private static final int MIN_SUBSTANTIAL_DUPS = 3;

    /** Leading timestamp forms removed during normalization. */
    private static final Pattern ISO_TS = Pattern.compile(
        "^\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}:\\d{2}(?:[.,]\\d+)?(?:Z|[+-]\\d{2}:?\\d{2})?\\s*"
    );
    /**
     * The time may sit anywhere inside the brackets, e.g. "[INFO 12:00:01]", but the match cannot
     * run past the first closing bracket.
     */
    private static final Pattern BRACKET_TS = Pattern.compile("^\\[[^\\]]*\\d{2}:\\d{2}:\\d{2}[^\\]]*\\]\\s*");
    private static final Pattern CLOCK_TS = Pattern.compile("^\\d{2}:\\d{2}:\\d{2}(?:[.,]\\d+)?\\s+");
    /**
     * 10 to 13 digits covers epoch seconds and epoch milliseconds. A trailing space is required so
     * a bare number line is not emptied.
     */
    private static final Pattern EPOCH_TS = Pattern.compile("^\\d{10,13}\\s+");

    private final TokenEstimator estimator;
    private final int window;

    public LogDedupTransform(final TokenEstimator estimator) {
        this(estimator, DEFAULT_WINDOW);
    }

    public LogDedupTransform(final TokenEstimator estimator, final int window) {
        this.estimator = Objects.requireNonNull(estimator, "estimator");
        // A window below 1 is rejected rather than clamped.
        if (window < 1) {
            throw new IllegalArgumentException("window must be >= 1, got " + window);
        }
        this.window = window;
    }

    @Override
    public String id() {
        return "tool-output.log-dedup";
    }

    @Override
    public String configFingerprint() {
        return Integer.toString(window);
    }

    @Override
    public boolean appliesTo(final ToolOutputContext ctx) {
        final var lines = TransformLines.split(ctx.text());
        // Fewer than two lines cannot contain a repeat.
        if (lines.length < 2) {
            return false;
        }

        final Map<String, Integer> seen = new HashMap<>();
        final Deque<String> windowKeys = new ArrayDeque<>();

        var run = 1;
        String prevKey = null;

        for (final var line : lines) {
            final var key = normalize(line);
            final var substantial = isSubstantial(line);

            // Adjacent check: a run of identical *substantial* lines.
            if (substantial && key.equals(prevKey)) {
                if (++run >= MIN_SUBSTANTIAL_RUN) {
                    return true;
                }
            } else {
                run = 1;
            }
            prevKey = key;

            // Periodic check: count every line's key within a sliding window of the input.
            seen.merge(key, 1, Integer::sum);
            windowKeys.addLast(key);
            if (windowKeys.size() > window) {
                final var evicted = windowKeys.removeFirst();
                // The entry is removed when its count reaches zero, so the map holds only keys
                // still inside the window.
                seen.compute(evicted, (k, v) -> (v == null || v <= 1) ? null : v - 1);
            }

            // Engage only on a *substantial* line recurring ≥3 times within the window.
            if (substantial) {
                final var windowCount = seen.get(key);
                // The count already includes the current line, so the third occurrence within the
                // last `window` input lines engages.
                if (windowCount != null && windowCount >= MIN_SUBSTANTIAL_DUPS) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A line is substantial when, trimmed, it is at least {@value #MIN_SUBSTANTIAL_LEN} characters long
     * and contains at least {@value #MIN_SUBSTANTIAL_LETTERS} letters.
     */
    private static boolean isSubstantial(final String line) {
        final var t = line.trim();
        // The length test comes first. "------------" is 12 characters but has no letters, so it
        // is not substantial.
        if (t.length() < MIN_SUBSTANTIAL_LEN) {
            return false;
        }
        var letters = 0;
        for (var k = 0; k < t.length(); k++) {
            if (Character.isLetter(t.charAt(k))) {
                letters++;
                if (letters >= MIN_SUBSTANTIAL_LETTERS) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public CompressionOutcome compress(final ToolOutputContext ctx) {
        final var text = ctx.text();
        final var lines = TransformLines.split(text);

        // Pass 1 — adjacent run-length collapse: each run of identical (normalized) lines becomes one
        // annotated representative line.
        final List<String> rle = new ArrayList<>(lines.length);
        var changed = false;
        // Runs are grouped by normalized key, but the first raw line is emitted. Three lines
        // differing only in timestamp become "[repeated 3 times] <first line>". Unlike appliesTo,
        // pass 1 ignores substantiality, and a run of 2 already collapses.
        for (var i = 0; i < lines.length; ) {
            final var key = normalize(lines[i]);
            var j = i + 1;
            while (j < lines.length && normalize(lines[j]).equals(key)) {
                j++;
            }
            final var run = j - i;
            if (run >= MIN_RUN) {
                rle.add("[repeated " + run + " times] " + lines[i]);
                changed = true;
            } else {
                rle.add(lines[i]);
            }
            i = j;
        }

        // Pass 2 — near-global dedup within the window, by normalized key, preserving first occurrence.
        // A later repeat of a line (within `window` survivors) is suppressed by folding it into an
        // "(xN)" count on the first occurrence.
        final List<String> outLines = new ArrayList<>(rle.size());
        final Map<String, Integer> emittedIndex = new HashMap<>(); // key -> index of its first occurrence in outLines
        final Deque<String> windowKeys = new ArrayDeque<>();
        final Map<String, Integer> windowCount = new HashMap<>();
        final Map<Integer, Integer> repeatByIndex = new HashMap<>(); // index -> number of folded repeats
        for (final var line : rle) {
            // The "[repeated N times]" prefix has no clock time, so normalize leaves it in the
            // key. A collapsed line only folds into an earlier collapsed run of the same length.
            final var key = normalize(line);
            // Here the window counts kept lines only. Folded repeats neither enter the window nor
            // extend a key's life in it.
            if (windowCount.getOrDefault(key, 0) > 0) {
                // Key still live in the window: fold this repeat into the first occurrence's counter.
                final var at = emittedIndex.get(key);
                if (at != null) {
                    repeatByIndex.merge(at, 1, Integer::sum);
                    changed = true;
                }
                continue;
            }
            emittedIndex.put(key, outLines.size());
            outLines.add(line);
            windowCount.compute(key, (k, v) -> v == null ? 1 : v + 1);
            windowKeys.addLast(key);
            if (windowKeys.size() > window) {
                final var evicted = windowKeys.removeFirst();
                // When a key's last window entry is evicted, its index is dropped with it, so the
                // key's next occurrence is emitted afresh.
                final var remaining = windowCount.compute(evicted, (k, v) -> (v == null || v <= 1) ? null : v - 1);
                if (remaining == null) {
                    // The key left the window; forget its first-occurrence index so re-occurrence
                    // later is kept as a new line (it is now outside the window).
                    emittedIndex.remove(evicted);
                }
            }
        }
        // Apply the " (xN)" count to the kept first occurrence of each duplicated line.
        for (final var e : repeatByIndex.entrySet()) {
            final var at = e.getKey();
            outLines.set(at, outLines.get(at) + " (x" + (e.getValue() + 1) + ")");
        }

        if (!changed) {
            return CompressionOutcome.passThrough("no duplicate lines");
        }

        var result = String.join("\n", outLines);
        if (text.endsWith("\n") && !result.endsWith("\n")) {
            result += "\n";
        }

        final long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        final long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
        // The annotations can lengthen short lines; two identical 5-character lines grow when
        // collapsed.
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("dedup did not reduce size");
        }

        final var stats = new CompressionStats(bytesIn, bytesOut, estimator.estimateTokens(text), estimator.estimateTokens(result));
        // Counts removed lines, e.g. 10 input lines reduced to 3 give 7, regardless of which pass
        // removed them.
        final long duplicates = lines.length - outLines.size();
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true, Map.of("duplicates", duplicates));
    }

    /**
     * Normalizes a line for duplicate comparison: strips a leading ISO timestamp, bracketed timestamp,
     * clock time, or epoch prefix. At most one prefix form is removed.
     */
    static String normalize(final String line) {
        var s = line;
        s = ISO_TS.matcher(s).replaceFirst("");
        // Each later form is tried only while the line is still unchanged, so at most one prefix
        // is stripped.
        if (s.equals(line)) {
            s = BRACKET_TS.matcher(s).replaceFirst("");
        }
        if (s.equals(line)) {
            s = CLOCK_TS.matcher(s).replaceFirst("");
        }
        if (s.equals(line)) {
            s = EPOCH_TS.matcher(s).replaceFirst("");
        }
        return s;
    }

}
