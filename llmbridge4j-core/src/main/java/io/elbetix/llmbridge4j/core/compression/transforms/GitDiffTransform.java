/*
 * Shrinks unified `git diff` output by rewriting each hunk so that only changed lines and one
 * unchanged neighbour on each side remain. compress first rejects text with no `diff --git ` line
 * and text containing binary, combined or submodule markers. It then splits the text into per-file
 * sections and keeps the first maxFiles of them. compactFile drops `index` header lines and passes
 * each hunk through parseBody, reemit and emitHunk to renumber it. A section whose layout these
 * steps cannot handle is copied unchanged, and the rewrite is used only if it has fewer UTF-8
 * bytes than the input.
 */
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
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Structural compressor for {@code git diff}: re-emits each hunk with minimal context.
 *
 * <p>Binary patches, combined diffs (<code>--cc</code>/<code>--combined</code>), and submodule
 * diffs ({@code Subproject commit <sha>}) pass through verbatim.
 *
 * <p>Caps file count (default {@value #DEFAULT_MAX_FILES}); files beyond the cap collapse to a
 * single placeholder line.
 */
public final class GitDiffTransform implements CompressionTransform {

    /**
     * Cap on file sections kept per diff; the constructor without a cap uses this value.
     */
    private static final int DEFAULT_MAX_FILES = 50;
    /**
     * Unchanged lines kept on each side of a change line; reemit reads it when building its
     * keep-mask.
     */
    private static final int CONTEXT = 1;
    /**
     * Groups 1 and 3 are the old and new start lines, and groups 2 and 4 are the counts, which a
     * diff omits when they are 1. emitHunk writes new headers without the trailing text in group
     * 5.
     */
    private static final Pattern HUNK_HEADER = Pattern
            .compile("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@(.*)$");

    private final TokenEstimator estimator;
    private final int maxFiles;

    public GitDiffTransform(TokenEstimator estimator) {
        this(estimator, DEFAULT_MAX_FILES);
    }

    /**
     * A non-positive cap is rejected, so at least one file section is always emitted.
     */
    public GitDiffTransform(TokenEstimator estimator, int maxFiles) {
        this.estimator = Objects.requireNonNull(estimator, "estimator");
        if (maxFiles <= 0) {
            throw new IllegalArgumentException("maxFiles must be positive, got " + maxFiles);
        }
        this.maxFiles = maxFiles;
    }

    @Override
    public String id() {
        return "tool-output.git-diff";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        // The diff marker counts only at the very start of the text or right after a newline, so a
        // marker in the middle of a line does not match.
        if (ctx.callId() == null || ctx.toolName() == null) {
            return false;
        }
        String text = ctx.text();
        return text.startsWith("diff --git ") || text.contains("\ndiff --git ");
    }

    @Override
    public CompressionOutcome compress(ToolOutputContext ctx) {
        // Repeats the toolName and marker checks of appliesTo but not the callId check.
        if (ctx.toolName() == null) {
            return CompressionOutcome.passThrough("requires command context");
        }
        String text = ctx.text();
        if (!text.startsWith("diff --git ") && !text.contains("\ndiff --git ")) {
            return CompressionOutcome.passThrough("no git diff content");
        }
        // These are substring tests over the whole text, so one binary or submodule file anywhere
        // makes the entire diff pass through.
        if (text.contains("\nBinary files ")
                || text.contains("GIT binary patch")
                || text.contains("\n@@@ ")
                || text.contains("\nSubproject commit ")) {
            return CompressionOutcome.passThrough("unsupported diff form (binary/combined/submodule)");
        }

        String[] lines = TransformLines.split(text);
        // Lines before the first `diff --git ` line belong to no section and so do not reach the
        // output.
        List<List<String>> fileSections = splitFiles(lines);
        if (fileSections.isEmpty()) {
            return CompressionOutcome.passThrough("no file sections");
        }

        int omitted = 0;
        List<String> out = new ArrayList<>();
        int kept = 0;
        for (List<String> section : fileSections) {
            // Sections past the cap are only counted. For example, 60 files with a cap of 50 keep
            // the first 50 in input order and report 10 omitted.
            if (kept >= maxFiles) {
                omitted++;
                continue;
            }
            List<String> compacted = compactFile(section);
            // A null result means the section was not understood; it is copied verbatim and still
            // counts toward the cap.
            if (compacted == null) {
                out.addAll(section);
            } else {
                out.addAll(compacted);
            }
            kept++;
        }
        List<String> finalLines = new ArrayList<>();
        if (omitted > 0) {
            // The omission notice is placed before all kept files.
            finalLines.add("[tool-output.git-diff: " + omitted + " more file(s) omitted]");
        }
        finalLines.addAll(out);

        String result = String.join("\n", finalLines);
        // Joining puts no newline after the last line, so a trailing newline from the input is
        // added back.
        if (text.endsWith("\n") && !result.endsWith("\n")) {
            result = result + "\n";
        }
        long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
        // Equal byte counts also pass through, so only a strict saving is reported.
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("no saving");
        }
        CompressionStats stats = new CompressionStats(
                bytesIn,
                bytesOut,
                estimator.estimateTokens(text),
                estimator.estimateTokens(result));
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
    }

    /**
     * Each section starts at a `diff --git ` line and runs up to the next one or the end of the
     * input.
     */
    private static List<List<String>> splitFiles(String[] lines) {
        List<List<String>> sections = new ArrayList<>();
        List<String> current = null;
        for (String line : lines) {
            if (line.startsWith("diff --git ")) {
                if (current != null) {
                    sections.add(current);
                }
                current = new ArrayList<>();
            }
            if (current != null) {
                current.add(line);
            }
        }
        if (current != null) {
            sections.add(current);
        }
        return sections;
    }

    private static List<String> compactFile(List<String> section) {
        // Headers are everything before the first "@@ " line. Drop "index <sha>..<sha>" lines.
        List<String> head = new ArrayList<>();
        // Header lines are copied up to the first hunk header. A section with no hunks, such as a
        // pure rename, therefore comes out as its header without the `index` line.
        int i = 0;
        while (i < section.size()) {
            String line = section.get(i);
            if (line.startsWith("@@ ")) {
                break;
            }
            if (!line.startsWith("index ")) {
                head.add(line);
            }
            i++;
        }

        List<String> out = new ArrayList<>(head);
        while (i < section.size()) {
            String header = section.get(i);
            if (!header.startsWith("@@ ")) {
                return null; // unexpected layout — bail
            }
            Matcher m = HUNK_HEADER.matcher(header);
            // A line that starts with `@@ ` but does not match the full header pattern makes the
            // whole file section fall back to its original text.
            if (!m.matches()) {
                return null; // malformed hunk header — bail to pass-through
            }
            // The header counts are ignored; emitHunk recomputes lengths from the lines it
            // actually keeps.
            int oldStart = Integer.parseInt(m.group(1));
            int newStart = Integer.parseInt(m.group(3));
            List<String> body = new ArrayList<>();
            i++;
            // The hunk body runs up to the next hunk header or the end of the section.
            while (i < section.size()
                    && !section.get(i).startsWith("@@ ")
                    && !section.get(i).startsWith("diff --git ")) {
                body.add(section.get(i));
                i++;
            }
            // A null result from parseBody, caused by an unknown line prefix, rejects the whole
            // file rather than only this hunk.
            List<Entry> entries = parseBody(body, oldStart, newStart);
            if (entries == null) {
                return null;
            }
            out.addAll(reemit(entries));
        }
        return out;
    }

    /**
     * Holds one body line: kind is its first character, raw is the full line, noNewline marks a
     * following end-of-file marker, and oldBefore and newBefore are its line numbers in the old
     * and new file.
     */
    private record Entry(
            char kind,
            String raw,
            boolean noNewline,
            int oldBefore,
            int newBefore) {}

    /**
     * Two cursors walk the old and new files: context advances both, `-` advances only the old and
     * `+` only the new. For example, with starts 10 and 12, lines ` a`, `-b`, `+c`, ` d` get
     * (10,12), (11,13), (12,13) and (12,14).
     */
    private static List<Entry> parseBody(List<String> body, int oldStart, int newStart) {
        List<Entry> entries = new ArrayList<>();
        int oldCursor = oldStart;
        int newCursor = newStart;
        for (String raw : body) {
            // An empty line is skipped without moving either cursor.
            if (raw.isEmpty()) {
                continue;
            }
            char c = raw.charAt(0);
            switch (c) {
                case ' ' -> {
                    entries.add(new Entry(' ', raw, false, oldCursor, newCursor));
                    oldCursor++;
                    newCursor++;
                }
                case '-' -> {
                    entries.add(new Entry('-', raw, false, oldCursor, newCursor));
                    oldCursor++;
                }
                case '+' -> {
                    entries.add(new Entry('+', raw, false, oldCursor, newCursor));
                    newCursor++;
                }
                case '\\' -> {
                    // A no-newline marker with no preceding line rejects the hunk.
                    if (entries.isEmpty()) {
                        return null;
                    }
                    Entry prev = entries.get(entries.size() - 1);
                    entries.set(
                            entries.size() - 1,
                            new Entry(prev.kind(), prev.raw(), true, prev.oldBefore(), prev.newBefore()));
                }
                // Any other first character rejects the hunk, so the file section is emitted
                // unchanged.
                default -> {
                    return null;
                }
            }
        }
        return entries;
    }

    private static List<String> reemit(List<Entry> entries) {
        int n = entries.size();
        // Keep-mask: any change line keeps itself and CONTEXT lines on each side.
        boolean[] keep = new boolean[n];
        // Each change line marks itself, and each marks up to CONTEXT unchanged lines next to it.
        // For example, ` a`, ` b`, `-c`, ` d`, ` e`, ` f`, `+g` keeps b, c, d, f and g, so
        // dropping e splits the output into two hunks.
        for (int j = 0; j < n; j++) {
            if (entries.get(j).kind() == ' ') {
                continue;
            }
            keep[j] = true;
            for (int k = 1; k <= CONTEXT; k++) {
                if (j - k >= 0 && entries.get(j - k).kind() == ' ') {
                    keep[j - k] = true;
                }
                if (j + k < n && entries.get(j + k).kind() == ' ') {
                    keep[j + k] = true;
                }
            }
        }
        List<String> out = new ArrayList<>();
        int j = 0;
        // Each maximal run of kept entries becomes its own hunk. A hunk with no change lines keeps
        // nothing and disappears.
        while (j < n) {
            if (!keep[j]) {
                j++;
                continue;
            }
            int start = j;
            while (j < n && keep[j]) {
                j++;
            }
            out.addAll(emitHunk(entries.subList(start, j)));
        }
        return out;
    }

    private static List<String> emitHunk(List<Entry> group) {
        // Context lines count toward both sides, `-` lines toward old only and `+` lines toward
        // new only.
        int oldLen = 0;
        int newLen = 0;
        for (Entry e : group) {
            if (e.kind() == ' ' || e.kind() == '-') {
                oldLen++;
            }
            if (e.kind() == ' ' || e.kind() == '+') {
                newLen++;
            }
        }
        Entry first = group.get(0);
        // Per unified-diff convention: when count==0, start == the *previous* line number.
        int oldStart = oldLen > 0 ? first.oldBefore() : Math.max(0, first.oldBefore() - 1);
        int newStart = newLen > 0 ? first.newBefore() : Math.max(0, first.newBefore() - 1);

        List<String> out = new ArrayList<>(group.size() + 1);
        out.add("@@ -" + fmt(oldStart, oldLen) + " +" + fmt(newStart, newLen) + " @@");
        for (Entry e : group) {
            out.add(e.raw());
            if (e.noNewline()) {
                // The marker is re-added directly after the line it belonged to, as in the input.
                out.add("\\ No newline at end of file");
            }
        }
        return out;
    }

    private static String fmt(int start, int len) {
        // A length of 1 is written as the bare start; any other length, including 0, is written as
        // `start,len`.
        return len == 1 ? Integer.toString(start) : start + "," + len;
    }

    @Override
    public CompressionPriority priority() {
        return CompressionPriority.STRUCTURAL;
    }
}
