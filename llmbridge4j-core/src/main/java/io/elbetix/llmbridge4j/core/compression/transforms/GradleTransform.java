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
 * Structural compressor for Gradle console output. The output is classified into one of four
 * shapes from its {@code > Task} lines — {@code build} (assemble/compile/classes/jar/war/bootJar/
 * build/processResources), {@code test}, {@code lint} (check/checkstyle/spotbugs/ktlint/pmd/detekt)
 * and {@code deps} ({@code dependencies} task or a dependency tree, via {@link #DEPS_TREE_ROW}) —
 * with an {@link Mode#UNKNOWN} fallback, then pruned according to that mode.
 *
 * <p>Always dropped: the welcome/daemon/documentation banner lines and no-op task headers
 * ({@code UP-TO-DATE}, {@code SKIPPED}, {@code NO-SOURCE}, {@code FROM-CACHE}).
 *
 * <p>Always kept: failed task headers, the {@code BUILD SUCCESSFUL/FAILED} result and the failure
 * report sections ({@code FAILURE: Build failed}, {@code * What went wrong:}, {@code * Try:},
 * {@code * Exception is:}, {@code * Where:}).
 *
 * <p>Other task header lines are dropped in every mode except {@link Mode#UNKNOWN}; in test mode a
 * header carrying a test summary is kept, and in lint mode a header carrying a file:line reference
 * is kept. All non-header lines are kept. The output starts with a mode marker line.
 */
public final class GradleTransform implements CompressionTransform {

  enum Mode {
    BUILD("[gradle:build]"),
    TEST("[gradle:test]"),
    LINT("[gradle:lint]"),
    DEPS("[gradle:deps]"),
    UNKNOWN("[gradle:unknown]");

    private final String marker;

    Mode(String marker) {
      this.marker = marker;
    }

    String marker() {
      return marker;
    }
  }

  // ---- markers ------------------------------------------------------------

  private static final Pattern BUILD_RESULT = Pattern.compile("^BUILD (SUCCESSFUL|FAILED)\\b");
  private static final Pattern WELCOME = Pattern.compile("^Welcome to Gradle ");
  private static final Pattern CONFIGURE_PROJECT = Pattern.compile("^> Configure project");
  private static final Pattern FAILURE_HEADER = Pattern.compile("^FAILURE: Build failed");
  /**
   * TASK_LINE also matches FAILED and no-op headers; keepLine tests those narrower patterns first,
   * so the order of checks there decides what is kept.
   */
  private static final Pattern TASK_LINE = Pattern.compile("^> Task :\\S+");
  private static final Pattern TASK_FAILED = Pattern.compile("^> Task :\\S+ FAILED");
  /**
   * The optional colon lets a root-level ":test" header match; the trailing \b stops "testClasses"
   * and similar names from counting as test tasks.
   */
  private static final Pattern TASK_TEST = Pattern.compile("^> Task :\\S*:?test\\b");
  private static final Pattern TASK_CHECK = Pattern.compile("^> Task :(?:\\S*:)?(check|checkstyle\\w*|spotbugs\\w*|ktlint\\w*|pmd\\w*|detekt)\\b");
  private static final Pattern TASK_DEPS = Pattern.compile("^> Task :(?:\\S*:)?dependencies\\b");
  private static final Pattern TASK_BUILD = Pattern.compile("^> Task :(?:\\S*:)?(assemble|compile\\w+|classes|jar|war|bootJar|build|processResources)\\b");
  // Dependency tree rows such as "+--- foo" or "|    \--- bar".
  private static final Pattern DEPS_TREE_ROW = Pattern.compile("^[|\\\\+ ]*[\\\\+]--- \\S");
  /**
   * Used with matches(), so the status must end the line; a header with anything after the status
   * is not dropped by this rule.
   */
  private static final Pattern TASK_NOOP = Pattern.compile("^> Task :\\S+ (UP-TO-DATE|SKIPPED|NO-SOURCE|FROM-CACHE)$");
  private static final Pattern BANNER_LINE = Pattern.compile(
    "^(Welcome to Gradle |Daemon will be stopped|To honour the JVM|For more on this|" +
    "For more details see https://docs.gradle|See https://docs.gradle).*"
  );
  // Test-summary and file-ref matchers used by the test and lint keep rules.
  private static final Pattern TEST_SUMMARY = Pattern.compile("\\d+ tests? completed");
  /**
   * Matches an extension followed by a line number, e.g. "Foo.java:42" or "build.gradle.kts:7".
   */
  private static final Pattern FILE_LINE_REF = Pattern.compile("\\.\\w+:\\d+");

  // ---- fields -------------------------------------------------------------

  private final TokenEstimator estimator;

  public GradleTransform(TokenEstimator estimator) {
    this.estimator = Objects.requireNonNull(estimator, "estimator");
  }

  @Override
  public String id() {
    return "tool-output.gradle";
  }

  @Override
  public boolean appliesTo(ToolOutputContext ctx) {
    if (ctx.toolName() == null) {
      return false;
    }
    // Only the presence of a tool name is required, not its value; detection rests on the text
    // alone.
    return isGradle(TransformLines.split(ctx.text()));
  }

  @Override
  public CompressionOutcome compress(ToolOutputContext ctx) {
    // compress repeats the appliesTo checks, so a direct call on other output returns a
    // pass-through instead of pruning it.
    if (ctx.toolName() == null) {
      return CompressionOutcome.passThrough("requires command context");
    }
    String text = ctx.text();
    String[] lines = TransformLines.split(text);

    if (!isGradle(lines)) {
      return CompressionOutcome.passThrough("not gradle output");
    }

    Mode mode = classify(lines);
    List<String> kept = new ArrayList<>();
    // Emit mode marker as the first line.
    kept.add(mode.marker());
    for (String line : lines) {
      if (keepLine(line, mode)) {
        kept.add(line);
      }
    }

    String result = String.join("\n", kept);
    // String.join adds no trailing separator, so a final newline present in the input is restored
    // here.
    if (text.endsWith("\n") && !result.endsWith("\n")) {
      result = result + "\n";
    }
    long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
    long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
    // The marker line adds bytes, so output with little to drop can come out larger; it is then
    // passed through unchanged.
    if (bytesOut >= bytesIn) {
      return CompressionOutcome.passThrough("no saving");
    }
    var stats = new CompressionStats(bytesIn, bytesOut, estimator.estimateTokens(text), estimator.estimateTokens(result));
    // kept includes the marker line, hence the minus one; e.g. 50 input lines, 10 kept plus the
    // marker gives size 11 and 40 stripped.
    long strippedLines = (long) lines.length - (kept.size() - 1);
    return CompressionOutcome.compressed(
      FunctionCallOutputValue.of(result),
      stats,
      true,
      Map.of("stripped_lines", Long.valueOf(strippedLines))
    );
  }

  /**
   * Classifies which Gradle task family this output comes from. Falls back to {@link Mode#UNKNOWN}
   * when no recognized task marker is present (e.g. a bare failure/config block).
   */
  Mode detectMode(String text) {
    return classify(TransformLines.split(text));
  }

  // ---- keep rules ---------------------------------------------------------

  private static boolean keepLine(String line, Mode mode) {
    // Banner and no-op checks run before the anchors, so these lines are dropped in every mode,
    // UNKNOWN included.
    if (BANNER_LINE.matcher(line).find()) {
      return false;
    }
    if (TASK_NOOP.matcher(line).matches()) {
      return false;
    }

    // Universal anchors — always kept.
    if (TASK_FAILED.matcher(line).find() || BUILD_RESULT.matcher(line).find() || isFailureContext(line)) {
      return true;
    }

    // Only task header lines are pruned here; BUILD and DEPS share one rule, and UNKNOWN keeps
    // everything not dropped above.
    return switch (mode) {
      case BUILD -> !TASK_LINE.matcher(line).find();
      case TEST -> TEST_SUMMARY.matcher(line).find() || !TASK_LINE.matcher(line).find();
      case LINT -> FILE_LINE_REF.matcher(line).find() || !TASK_LINE.matcher(line).find();
      case DEPS -> !TASK_LINE.matcher(line).find();
      case UNKNOWN -> true;
    };
  }

  private static boolean isFailureContext(String line) {
    return (
      FAILURE_HEADER.matcher(line).find() ||
      line.startsWith("* What went wrong:") ||
      line.startsWith("* Try:") ||
      line.startsWith("* Exception is:") ||
      line.startsWith("* Where:")
    );
  }

  // ---- classifiers --------------------------------------------------------

  private static boolean isGradle(String[] lines) {
    boolean strongMarker = false;
    int taskLines = 0;
    for (String line : lines) {
      if (
        BUILD_RESULT.matcher(line).find() ||
        WELCOME.matcher(line).find() ||
        CONFIGURE_PROJECT.matcher(line).find() ||
        FAILURE_HEADER.matcher(line).find()
      ) {
        strongMarker = true;
      }
      if (TASK_LINE.matcher(line).find()) {
        taskLines++;
      }
    }
    // A single task header is not enough evidence; two headers or any one strong marker are
    // required.
    return strongMarker || taskLines >= 2;
  }

  private static Mode classify(String[] lines) {
    int test = 0,
      check = 0,
      deps = 0,
      build = 0;
    boolean depsTree = false;
    for (String line : lines) {
      // The else-if chain counts each header under the first family it matches, so no header is
      // counted twice.
      if (TASK_TEST.matcher(line).find()) {
        test++;
      } else if (TASK_CHECK.matcher(line).find()) {
        check++;
      } else if (TASK_DEPS.matcher(line).find()) {
        deps++;
      } else if (TASK_BUILD.matcher(line).find()) {
        build++;
      }
      if (DEPS_TREE_ROW.matcher(line).find()) {
        depsTree = true;
      }
    }
    // Precedence is deps, then lint, then test, then build; tree rows only select DEPS when no
    // test or check header appears, so tree-like lines in test or lint output do not win.
    if (deps > 0 || (depsTree && test == 0 && check == 0)) {
      return Mode.DEPS;
    }
    if (check > 0) {
      return Mode.LINT;
    }
    if (test > 0) {
      return Mode.TEST;
    }
    if (build > 0) {
      return Mode.BUILD;
    }
    return Mode.UNKNOWN;
  }

  @Override
  public CompressionPriority priority() {
    return CompressionPriority.STRUCTURAL;
  }
}
