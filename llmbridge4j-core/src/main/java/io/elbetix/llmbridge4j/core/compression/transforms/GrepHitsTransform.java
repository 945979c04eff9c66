package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Compresses {@code grep -rn} / {@code rg}-style recursive search output ({@code file:line:content})
 * into a per-file rollup.
 *
 * <p><b>What is kept.</b>
 *
 * <ul>
 *   <li>file paths that carry matches (headers in the rollup);
 *   <li>up to {@code maxPerFile} matching lines per file, reduced to {@code line:col:content};
 *   <li>the per-file hit count, so the density is visible even after truncation.
 * </ul>
 *
 * <p><b>What is dropped.</b>
 *
 * <ul>
 *   <li>the {@code path:} prefix on every match line (the path is restated once in the header);
 *   <li>matches beyond {@code maxPerFile} per file and beyond {@code maxTotal} in total (elided
 *       counts are emitted so truncation is never silent);
 *   <li>matched-content lines longer than {@code maxLineChars} are truncated to a window around the
 *       reported match column, falling back to head-only when no column is available.
 * </ul>
 *
 * <p>The original order of files and of hits within a file is preserved.
 *
 * <p><b>Applicability.</b> The tool name plus arguments must contain a grep-family command token,
 * and the output must contain at least two {@code path:line:content} lines.
 */
public final class GrepHitsTransform implements CompressionTransform {

  private static final int DEFAULT_MAX_PER_FILE = 20;
  private static final int DEFAULT_MAX_TOTAL = 200;
  private static final int DEFAULT_MAX_LINE_CHARS = 200;
  /**
   * Keeps the budget after the ellipsis at 5 or more chars, so the head cut's charAt(h - 1) always
   * lands inside the content.
   */
  private static final int MIN_LINE_CHARS = 8;
  private static final String ELLIPSIS = "...";

  // `path:line[:col]:content` — path must not contain `:` itself and must contain a letter,
  // `.`, `/` or `\`.
  private static final Pattern HIT = Pattern.compile("^([^:\\n]*[A-Za-z./\\\\][^:\\n]*):(\\d+):(?:(\\d+):)?(.*)$");

  // Grep-family command tokens looked for in the tool name and arguments.
  private static final Pattern GREP_TOOL = Pattern.compile(
    "(?i)\\b(rg|ripgrep|grep|egrep|fgrep|ag|ack)\\b"
  );

  private final TokenEstimator estimator;
  private final int maxPerFile;
  private final int maxTotal;
  private final int maxLineChars;

  public GrepHitsTransform(TokenEstimator estimator) {
    this(estimator, DEFAULT_MAX_PER_FILE, DEFAULT_MAX_TOTAL, DEFAULT_MAX_LINE_CHARS);
  }

  public GrepHitsTransform(TokenEstimator estimator, int maxPerFile, int maxTotal, int maxLineChars) {
    this.estimator = Objects.requireNonNull(estimator, "estimator");
    if (maxPerFile <= 0) {
      throw new IllegalArgumentException("maxPerFile must be positive, got " + maxPerFile);
    }
    if (maxTotal <= 0) {
      throw new IllegalArgumentException("maxTotal must be positive, got " + maxTotal);
    }
    if (maxLineChars < MIN_LINE_CHARS) {
      throw new IllegalArgumentException("maxLineChars must be >= " + MIN_LINE_CHARS + ", got " + maxLineChars);
    }
    this.maxPerFile = maxPerFile;
    this.maxTotal = maxTotal;
    this.maxLineChars = maxLineChars;
  }

  @Override
  public String id() {
    return "tool-output.grep-hits";
  }

  @Override
  public boolean appliesTo(ToolOutputContext ctx) {
    if (ctx.callId() == null || ctx.toolName() == null) {
      return false;
    }
    // Requires a recognizable command; otherwise a log with a stray colon gets rolled up into a
    // bogus per-file summary.
    String commandish = ctx.toolName() + " " + (ctx.arguments() == null ? "" : ctx.arguments());
    if (!GREP_TOOL.matcher(commandish).find()) {
      return false;
    }
    // ≥2 recognized hits so a single stray colon-line never rolls up.
    int hits = 0;
    for (String line : TransformLines.split(ctx.text())) {
      // A line such as "10:15:30 started" is not a hit: the path group cannot hold ':' and "10"
      // has no letter, dot or slash.
      if (HIT.matcher(line).matches() && ++hits >= 2) {
        return true;
      }
    }
    return false;
  }

  @Override
  public CompressionOutcome compress(ToolOutputContext ctx) {
    if (ctx.toolName() == null) {
      return CompressionOutcome.passThrough("requires command context");
    }
    String text = ctx.text();

    // LinkedHashMap preserves first-occurrence file ordering; values keep line order.
    Map<String, List<String>> byFile = new LinkedHashMap<>();
    int recognized = 0;
    for (String line : TransformLines.split(text)) {
      Matcher m = HIT.matcher(line);
      if (m.matches()) {
        recognized++;
        String file = m.group(1);
        String lineNo = m.group(2);
        // The column group is optional, so hits from tools that print only path:line render as
        // line:content.
        Integer col = m.group(3) != null ? Integer.parseInt(m.group(3)) : null;
        String content = m.group(4);
        // The reported column is emitted as-is and also centres the truncation window.
        String rendered = lineNo + ":" + (col != null ? col + ":" : "") + truncate(content, col);
        // A file that reappears later has its hits appended to its first group, so output is
        // grouped by file in first-seen order.
        byFile.computeIfAbsent(file, k -> new ArrayList<>()).add(rendered);
      }
    }
    if (recognized < 2) {
      return CompressionOutcome.passThrough("no grep hits recognized");
    }

    StringBuilder sb = new StringBuilder();
    int total = 0;
    boolean truncatedTotal = false;
    for (Map.Entry<String, List<String>> entry : byFile.entrySet()) {
      // Checked before each header: once maxTotal hits are shown, the remaining files are dropped
      // whole and only the omitted-files line marks them.
      if (total >= maxTotal) {
        truncatedTotal = true;
        break;
      }
      List<String> hits = entry.getValue();
      // The count is the file's full hit count, not the number shown.
      sb.append(entry.getKey()).append(" (").append(hits.size()).append(")\n");
      int shown = 0;
      for (String hit : hits) {
        // The file that reaches maxTotal still gets its header and a "[+N more]" line for the hits
        // it could not show.
        if (shown >= maxPerFile || total >= maxTotal) {
          break;
        }
        sb.append("  ").append(hit).append('\n');
        shown++;
        total++;
      }
      if (shown < hits.size()) {
        sb.append("  [+").append(hits.size() - shown).append(" more]\n");
      }
    }
    // Stays false when the last file ends exactly at maxTotal, since the loop then finishes
    // without breaking.
    if (truncatedTotal) {
      sb.append("[+more files omitted]\n");
    }
    String result = sb.toString();

    long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
    long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
    if (bytesOut >= bytesIn) {
      return CompressionOutcome.passThrough("no saving");
    }
    CompressionStats stats = new CompressionStats(
      bytesIn,
      bytesOut,
      estimator.estimateTokens(text),
      estimator.estimateTokens(result)
    );
    return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
  }

  /**
   * Keeps matched-content lines bounded. The window follows the reported match column when one
   * exists, so far-right hits in long lines stay visible; head-only is the fallback when no column
   * is available. Every cut is marked with {@code ...}.
   */
  private String truncate(String content, @Nullable Integer col) {
    if (content.length() <= maxLineChars) {
      return content;
    }
    int budget = maxLineChars - ELLIPSIS.length();
    // A column of 0 is treated the same as no column.
    if (col == null || col < 1) {
      // Avoid leaving a lone high surrogate at the cut.
      int h = budget;
      if (Character.isHighSurrogate(content.charAt(h - 1))) {
        h--;
      }
      return content.substring(0, h) + ELLIPSIS;
    }
    // The column is 1-based and is clamped to the last char when it points past the content.
    int matchIdx = Math.min(col - 1, content.length() - 1);
    // E.g. maxLineChars 200 (budget 197) on a 1200-char line: col 1000 gives start 901, end 1098
    // and ellipses on both sides; col 1190 gives end 1200, start pulled back to 1003 and only a
    // leading ellipsis.
    int start = Math.max(0, matchIdx - (budget / 2));
    int end = Math.min(content.length(), start + budget);
    start = Math.max(0, end - budget); // keep the window full near the end-of-line edge
    // Shrink inward when a boundary splits a surrogate pair, so no lone surrogate is emitted.
    if (Character.isLowSurrogate(content.charAt(start))) {
      // Shrinking inward makes the window one char shorter than the budget, never longer.
      start++;
    }
    if (end < content.length() && Character.isHighSurrogate(content.charAt(end - 1))) {
      end--;
    }
    String windowed = content.substring(start, end);
    // With both ellipses the result is up to maxLineChars + 3 chars, e.g. 203 for the default of
    // 200.
    return (start > 0 ? ELLIPSIS : "") + windowed + (end < content.length() ? ELLIPSIS : "");
  }
}
