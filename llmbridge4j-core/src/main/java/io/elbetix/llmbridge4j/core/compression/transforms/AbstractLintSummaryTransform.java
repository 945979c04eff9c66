package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionPriority;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.LintSummaryRenderer;
import io.elbetix.llmbridge4j.core.compression.LintSummaryResult;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

/**
 * Shared shape of the lint-summary transforms. A tool implementation supplies only the recogniser
 * ({@link #parse(String)}); this base owns the canonical rendering, the size guard and the
 * saved-token accounting. Deterministic given the input and the constructor-injected token
 * estimator.
 */
abstract class AbstractLintSummaryTransform implements CompressionTransform {

  private final TokenEstimator estimator;

  AbstractLintSummaryTransform(TokenEstimator estimator) {
    this.estimator = Objects.requireNonNull(estimator, "estimator");
  }

  /** Recognise and parse the tool output, or {@link Optional#empty()} when it is not this tool's. */
  abstract Optional<LintSummaryResult> parse(String text);

  @Override
  public final CompressionOutcome compress(ToolOutputContext ctx) {
    String text = ctx.text();
    // Parsing is repeated here rather than relying on appliesTo, so compress can be called on any
    // output and passes through when the recogniser rejects it.
    Optional<LintSummaryResult> parsed = parse(text);
    if (parsed.isEmpty()) {
      return CompressionOutcome.passThrough("not recognised as " + id() + " output");
    }
    String rendered = LintSummaryRenderer.render(parsed.get());
    // Sizes are UTF-8 byte counts, not char counts, so non-ASCII text is measured as it would be
    // sent.
    long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
    long bytesOut = rendered.getBytes(StandardCharsets.UTF_8).length;
    // The canonical rendering can be longer than a short raw output. Equal or larger output passes
    // through, so this transform never grows a payload.
    if (bytesOut >= bytesIn) {
      return CompressionOutcome.passThrough("no saving");
    }
    CompressionStats stats =
      new CompressionStats(
        bytesIn,
        bytesOut,
        estimator.estimateTokens(text),
        estimator.estimateTokens(rendered)
      );
    return CompressionOutcome.compressed(FunctionCallOutputValue.of(rendered), stats, true);
  }

  @Override
  public CompressionPriority priority() {
    return CompressionPriority.STRUCTURAL;
  }
}
