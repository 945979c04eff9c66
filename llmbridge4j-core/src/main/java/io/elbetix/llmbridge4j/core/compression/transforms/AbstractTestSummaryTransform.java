package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionPriority;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TestSummaryRenderer;
import io.elbetix.llmbridge4j.core.compression.TestSummaryResult;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Shared shape of the test-summary transforms. A tool implementation supplies only the recogniser
 * ({@link #parse(String)}); this base owns the canonical rendering, the size guard, the saved-token
 * accounting and the {@code audit} counters. Deterministic given the input and the
 * constructor-injected token estimator.
 */
abstract class AbstractTestSummaryTransform implements CompressionTransform {

  private final TokenEstimator estimator;

  AbstractTestSummaryTransform(TokenEstimator estimator) {
    this.estimator = Objects.requireNonNull(estimator, "estimator");
  }

  /** Recognise and parse the tool output, or {@link Optional#empty()} when it is not this tool's. */
  abstract Optional<TestSummaryResult> parse(String text);

  @Override
  public boolean appliesTo(ToolOutputContext ctx) {
    // This runs the full recogniser, and compress parses again. parse must therefore be
    // deterministic and free of side effects so that both calls agree.
    return parse(ctx.text()).isPresent();
  }

  @Override
  public final CompressionOutcome compress(ToolOutputContext ctx) {
    String text = ctx.text();
    Optional<TestSummaryResult> parsed = parse(text);
    if (parsed.isEmpty()) {
      return CompressionOutcome.passThrough("not recognised as " + id() + " output");
    }
    String rendered = TestSummaryRenderer.render(parsed.get());
    long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
    long bytesOut = rendered.getBytes(StandardCharsets.UTF_8).length;
    // This is the same guard as the lint base: a rendering that is not strictly smaller in UTF-8
    // bytes is discarded.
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
    // The counts come from the same parsed result the renderer used, so "collapsed" matches the
    // failures the rendered text omits.
    TestSummaryResult result = parsed.get();
    // Map.of rejects null values and duplicate keys. The int counts are widened to long to fit the
    // audit map type.
    var audit =
      Map.<String, Long>of(
        "tests_total",
        (long) result.total(),
        "tests_failed",
        (long) result.failed(),
        "collapsed",
        (long) TestSummaryRenderer.omittedFailures(result)
      );
    return CompressionOutcome.compressed(FunctionCallOutputValue.of(rendered), stats, true, audit);
  }

  @Override
  public CompressionPriority priority() {
    return CompressionPriority.STRUCTURAL;
  }
}
