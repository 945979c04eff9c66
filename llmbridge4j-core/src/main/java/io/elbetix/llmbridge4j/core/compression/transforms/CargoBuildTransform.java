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
import java.util.regex.Pattern;

/**
 * Removes the Cargo per-crate progress lines ({@code Compiling …}, {@code Finished …}, download
 * progress) that a build prints around its diagnostics, keeping the diagnostics and summary intact.
 * Structural and lossless: only those progress lines are dropped. {@link #appliesTo} gates on this
 * being a Cargo build, and a Clippy invocation (which prints its own {@code #[warn(clippy::...)]} note)
 * is excluded so the Clippy-summary transform owns it.
 */
public final class CargoBuildTransform implements CompressionTransform {

  private static final Pattern PROGRESS = Pattern.compile(
    "^\\s*(Compiling|Finished|Downloading|Downloaded|Updating|Building) \\S.*$"
  );
  /**
   * The signal patterns are stricter than PROGRESS. "Compiling" must be followed by a name and a
   * version, so prose starting with that word does not mark the text as a build.
   */
  private static final Pattern COMPILING = Pattern.compile(
    "^\\s*Compiling \\S+ v\\d"
  );
  private static final Pattern FINISHED = Pattern.compile("^\\s*Finished ");
  /**
   * An error code alone is enough, so a failed build without any progress lines still qualifies.
   */
  private static final Pattern ERROR_CODE = Pattern.compile(
    "error\\[E\\d+\\]"
  );
  // The cargo-clippy tell - clippy prints this note; plain cargo build never does.
  private static final Pattern CLIPPY_NOTE = Pattern.compile(
    "= note: `?#\\[(warn|deny)\\(clippy::"
  );

  private final TokenEstimator estimator;

  public CargoBuildTransform(TokenEstimator estimator) {
    this.estimator = Objects.requireNonNull(estimator, "estimator");
  }

  @Override
  public String id() {
    return "tool-output.cargo-build";
  }

  @Override
  public boolean appliesTo(ToolOutputContext ctx) {
    return isCargoBuild(TransformLines.split(ctx.text()));
  }

  @Override
  public CompressionOutcome compress(ToolOutputContext ctx) {
    String text = ctx.text();
    String[] lines = TransformLines.split(text);
    if (!isCargoBuild(lines)) {
      return CompressionOutcome.passThrough("not cargo build output");
    }
    List<String> kept = new ArrayList<>(lines.length);
    for (String line : lines) {
      // matches() tests the whole line, and only a keyword followed by further text is dropped, so
      // a bare "Finished" line is kept.
      if (!PROGRESS.matcher(line).matches()) {
        kept.add(line);
      }
    }
    String result = String.join("\n", kept);
    // This keeps the input's final newline even when the kept lines do not end with one.
    if (text.endsWith("\n") && !result.endsWith("\n")) {
      result = result + "\n";
    }
    long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
    long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
    // If no progress line was removed, the output is the same size and passes through.
    if (bytesOut >= bytesIn) {
      return CompressionOutcome.passThrough("no saving");
    }
    CompressionStats stats =
      new CompressionStats(
        bytesIn,
        bytesOut,
        estimator.estimateTokens(text),
        estimator.estimateTokens(result)
      );
    return CompressionOutcome.compressed(
      FunctionCallOutputValue.of(result),
      stats,
      true
    );
  }

  /** Cargo build output and not a Clippy invocation. */
  private static boolean isCargoBuild(String[] lines) {
    boolean signal = false;
    for (String line : lines) {
      // The Clippy note vetoes even after a signal has been found, so the scan cannot stop at the
      // first signal.
      if (CLIPPY_NOTE.matcher(line).find()) {
        return false;
      }
      if (
        !signal &&
        (COMPILING.matcher(line).find() ||
          FINISHED.matcher(line).find() ||
          ERROR_CODE.matcher(line).find())
      ) {
        signal = true;
      }
    }
    return signal;
  }

  @Override
  public CompressionPriority priority() {
    return CompressionPriority.STRUCTURAL;
  }
}
