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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collapses {@code cargo clippy} output to a deterministic rule-id / severity / file table,
 * discarding the per-finding detail text. A diagnostic is a {@code warning:} / {@code error:} header
 * followed by a {@code -->} location line; its rule id comes from a {@code clippy::} lint name, a
 * {@code #[warn(...)]} / {@code #[deny(...)]} attribution, or the lead word of the message.
 */
public final class CargoClippySummaryTransform
    extends AbstractLintSummaryTransform {

  private static final String TOOL = "clippy";

  // A rustc diagnostic header and its #[warn(lint)] attribution, e.g.
  //   warning: doc list item missing indentation
  //    --> file.rs:3:5
  //    = note: `#[warn(clippy::doc_lazy_continuation)]` on by default
  private static final Pattern HEADER = Pattern.compile(
    "^(warning|error)(?:\\[[A-Za-z0-9]+\\])?: (.*)$"
  );
  private static final Pattern LOCATION = Pattern.compile(
    "^\\s*-->\\s+(\\S+?):(\\d+):(\\d+)\\s*$"
  );
  // The lint id asserted in the diagnostic: a clippy lint (clippy::xyz) anywhere in its block, or a
  // rustc lint from #[warn(lint)] / #[deny(lint)].
  private static final Pattern CLIPPY_LINT = Pattern.compile(
    "clippy::([a-z0-9_]+)"
  );
  private static final Pattern RUSTC_LINT = Pattern.compile(
    "#\\[(?:warn|deny)\\(([a-z0-9_:]+)\\)\\]"
  );

  // The trailing clippy summary.
  private static final Pattern WARN_SUMMARY = Pattern.compile(
    "generated (\\d+) warnings?"
  );
  private static final Pattern ERROR_SUMMARY = Pattern.compile(
    "due to (\\d+) previous errors?"
  );

  public CargoClippySummaryTransform(TokenEstimator estimator) {
    super(estimator);
  }

  @Override
  public String id() {
    return "tool-output.cargo-clippy";
  }

  @Override
  public boolean appliesTo(ToolOutputContext ctx) {
    String[] lines = TransformLines.split(ctx.text());
    // Once any header has been seen it stays pending, so a location line anywhere after it
    // qualifies, not only on the next line.
    boolean pendingHeader = false;
    for (String raw : lines) {
      if (HEADER.matcher(raw).matches()) {
        pendingHeader = true;
      } else if (pendingHeader && LOCATION.matcher(raw).matches()) {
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
    int summaryWarnings = -1;
    int summaryErrors = -1;

    for (int i = 0; i < lines.length; i++) {
      Matcher header = HEADER.matcher(lines[i]);
      if (!header.matches()) {
        continue;
      }
      String severity = header.group(1);
      String message = header.group(2);
      String location = null;
      String clippyLint = null;
      String rustcLint = null;
      int j = i + 1;
      // A diagnostic's block runs up to the next header line, and every line in between is
      // searched for its location and lint names.
      while (j < lines.length && !HEADER.matcher(lines[j]).matches()) {
        // The first location, Clippy lint and rustc lint found in the block win; later ones are
        // ignored.
        if (location == null) {
          Matcher loc = LOCATION.matcher(lines[j]);
          if (loc.matches()) {
            location =
              loc.group(1) + ":" + loc.group(2) + ":" + loc.group(3);
          }
        }
        if (clippyLint == null) {
          Matcher cl = CLIPPY_LINT.matcher(lines[j]);
          if (cl.find()) {
            // A "#[warn(clippy::x)]" attribution also matches here, so it yields "clippy::x"
            // before RUSTC_LINT is consulted.
            clippyLint = "clippy::" + cl.group(1);
          }
        }
        if (rustcLint == null) {
          Matcher rl = RUSTC_LINT.matcher(lines[j]);
          if (rl.find()) {
            rustcLint = rl.group(1);
          }
        }
        j++;
      }
      if (location != null) {
        // Precedence runs Clippy lint, then rustc lint, then the message's lead word.
        String lintName =
          clippyLint != null
            ? clippyLint
            : rustcLint != null ? rustcLint : categoryOf(message);
        violations.add(new LintViolation(location, lintName, severity, message));
        files.add(fileOf(location));
      } else {
        // Only headers without a location are read as summaries, e.g. a "generated 3 warnings"
        // line. A later summary overwrites an earlier one.
        Matcher w = WARN_SUMMARY.matcher(lines[i]);
        if (w.find()) {
          summaryWarnings = Integer.parseInt(w.group(1));
        }
        Matcher e = ERROR_SUMMARY.matcher(lines[i]);
        if (e.find()) {
          summaryErrors = Integer.parseInt(e.group(1));
        }
      }
      // This jumps to the line before the next header so the loop increment lands on it and the
      // block is not scanned again.
      i = j - 1;
    }

    // With no located finding this is not treated as Clippy output, and the base class passes
    // through.
    if (violations.isEmpty()) {
      return Optional.empty();
    }
    // Collapse duplicate findings within each rule.
    List<LintGroup> groups = regroupByRuleDeduped(violations);
    List<LintViolation> deduped = new ArrayList<>();
    Set<String> dedupedFiles = new LinkedHashSet<>();
    for (LintGroup group : groups) {
      deduped.addAll(group.violations());
      for (LintViolation v : group.violations()) {
        dedupedFiles.add(fileOf(v.location()));
      }
    }
    // -1 marks "no summary seen". A summary count, even 0, wins over counting the deduplicated
    // findings.
    int errorCount = summaryErrors >= 0 ? summaryErrors : countSeverity(deduped, "error");
    int warningCount = summaryWarnings >= 0 ? summaryWarnings : countSeverity(deduped, "warning");
    // With a summary line present the counts describe the raw output, so the file count does too;
    // otherwise both come from the deduplicated findings.
    boolean authoritative = summaryErrors >= 0 || summaryWarnings >= 0;
    int fileCount = authoritative ? files.size() : dedupedFiles.size();
    return Optional.of(
      new LintSummaryResult(errorCount, warningCount, fileCount, TOOL, groups)
    );
  }

  /**
   * Crude rule category for a diagnostic with no parseable lint name (rustc errors): the lead token
   * of the message without a trailing colon, so every error still has a rule id.
   */
  private static String categoryOf(String message) {
    int space = message.indexOf(' ');
    String head = space > 0 ? message.substring(0, space) : message;
    // For example, "mismatched types" gives "mismatched" and "unused: x" gives "unused". A message
    // starting with a space has no lead token, so the whole message is used.
    return head.endsWith(":") ? head.substring(0, head.length() - 1) : head;
  }

  /** The file portion of a {@code file:line:col} location. */
  private static String fileOf(String location) {
    int lastColon = location.lastIndexOf(':');
    int prevColon = location.lastIndexOf(':', lastColon - 1);
    // "src/main.rs:3:5" gives "src/main.rs". Scanning from the right keeps a path that itself
    // contains a colon, so "C:\src\a.rs:3:5" gives "C:\src\a.rs".
    return prevColon > 0 ? location.substring(0, prevColon) : location;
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

  /**
   * Regroups the violations by rule id, in first-seen order, with each rule's findings deduplicated
   * by {@link LintSummaryRenderer#dedupeViolations}.
   */
  private static List<LintGroup> regroupByRuleDeduped(
    List<LintViolation> violations
  ) {
    Map<String, List<LintViolation>> byRule = new LinkedHashMap<>();
    for (LintViolation v : violations) {
      // LinkedHashMap keeps rules in first-seen order, which fixes the table order for identical
      // input.
      byRule.computeIfAbsent(v.ruleId(), k -> new ArrayList<>()).add(v);
    }
    List<LintGroup> groups = new ArrayList<>(byRule.size());
    byRule.forEach(
      (rule, vs) ->
        groups.add(
          new LintGroup(
            rule,
            GroupDimension.RULE,
            LintSummaryRenderer.dedupeViolations(
              rule,
              vs
            )
          )
        )
    );
    return groups;
  }
}
