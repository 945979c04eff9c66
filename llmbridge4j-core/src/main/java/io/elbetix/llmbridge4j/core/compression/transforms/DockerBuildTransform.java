/*
 * Shortens `docker build` console output by cutting each build step down to its header and its
 * last few lines, while keeping whole any step that shows a failure. Both `appliesTo` and
 * `compress` run `isDockerBuild` over a line split of the text, and `compress` repeats the check
 * itself before parsing. `parse` walks the lines once, buffering the current step and handing it
 * to `flushStep` at each new header and once more at the end. The result is used only when it is
 * strictly smaller in UTF-8 bytes than the input.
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
import java.util.regex.Pattern;

/**
 * {@code tool-output.docker-build} — compresses plain-text {@code docker build} output.
 *
 * <p>Recognises classic {@code Step N/M : …} and BuildKit {@code #N [stage]} step headers. Each
 * step keeps its header and its last {@link #tail} lines; a step containing a failure signal is
 * kept whole.
 */
public final class DockerBuildTransform implements CompressionTransform {

    /** Default number of trailing lines kept per step. */
    public static final int DEFAULT_TAIL = 5;

    private static final Pattern CLASSIC_STEP = Pattern.compile("^Step \\d+/\\d+ :");
    /**
     * A BuildKit header needs a `#` number, a space and a bracketed stage at line start, e.g. `#5
     * [2/4] RUN make`; a line like `#5 DONE 0.3s` is a body line, not a header.
     */
    private static final Pattern BUILDKIT_STEP = Pattern.compile("^#\\d+ \\[.*\\]");

    /** Failure signals; a step containing one is kept whole. */
    private static final Pattern FAILURE_SIGNAL = Pattern.compile(
            "(?i)(^ERROR\\b|^ERROR:|\\bfailed to \\b|" +
                    "executor failed|did not complete successfully|returned a non-zero code|" +
                    "non-zero exit|exit code: [1-9]|process \".*\" did not complete)");

    private final TokenEstimator estimator;
    private final int tail;

    public DockerBuildTransform(TokenEstimator estimator) {
        this(estimator, DEFAULT_TAIL);
    }

    public DockerBuildTransform(TokenEstimator estimator, int tail) {
        this.estimator = Objects.requireNonNull(estimator, "estimator");
        // A negative tail is clamped to 0, which keeps only each step's header line (unless the
        // step fails).
        this.tail = Math.max(0, tail);
    }

    @Override
    public String id() {
        return "tool-output.docker-build";
    }

    @Override
    public CompressionPriority priority() {
        return CompressionPriority.STRUCTURAL;
    }

    @Override
    public String configFingerprint() {
        // The default tail gives an empty fingerprint; any other value is encoded, so different
        // settings give different fingerprints.
        return tail == DEFAULT_TAIL ? "" : "tail=" + tail;
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        return isDockerBuild(TransformLines.split(ctx.text()));
    }

    @Override
    public CompressionOutcome compress(ToolOutputContext ctx) {
        String text = ctx.text();
        String[] lines = TransformLines.split(text);
        if (!isDockerBuild(lines)) {
            return CompressionOutcome.passThrough("not docker build output");
        }
        List<String> kept = parse(lines);

        String result = String.join("\n", kept);
        // Restores the input's trailing newline, which the join on `"\n"` does not add back.
        if (text.endsWith("\n") && !result.endsWith("\n")) {
            result = result + "\n";
        }
        long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
        // Equal size counts as no saving; e.g. a build whose steps all have at most tail body
        // lines keeps every line and passes through.
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("no saving");
        }
        CompressionStats stats = new CompressionStats(bytesIn, bytesOut,
                estimator.estimateTokens(text), estimator.estimateTokens(result));
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
    }

    /** Per step: header + last {@link #tail} lines, or whole step when it holds a failure signal. */
    private List<String> parse(String[] lines) {
        List<String> out = new ArrayList<>();
        List<String> step = new ArrayList<>();
        for (String line : lines) {
            if (isStepHeader(line)) {
                flushStep(out, step);
                // The step buffer is reused, so it is cleared only after `flushStep` has copied
                // its lines into `out`.
                step.clear();
                step.add(line);
            } else if (!step.isEmpty()) {
                step.add(line);
            } else if (FAILURE_SIGNAL.matcher(line).find()) {
                out.add(line); // failure before the first step header
            }
        }
        // Flushes the final step, which has no following header to trigger it.
        flushStep(out, step);
        return out;
    }

    private void flushStep(List<String> out, List<String> step) {
        if (step.isEmpty()) {
            return;
        }
        String header = step.get(0);
        boolean failed = false;
        // The scan includes the header itself, so a failure signal in the header also keeps the
        // whole step.
        for (String l : step) {
            if (FAILURE_SIGNAL.matcher(l).find()) {
                failed = true;
                break;
            }
        }
        if (failed) {
            out.addAll(step);
            return;
        }
        out.add(header);
        int bodyStart = 1;
        int bodySize = step.size() - bodyStart;
        // With tail 5 and a step of a header plus 11 body lines, bodySize is 11 and from is 12 - 5
        // = 7, keeping indices 7..11; with 3 body lines bodySize ≤ tail, so from is 1 and the
        // whole body is kept.
        int from = bodySize > tail ? step.size() - tail : bodyStart;
        for (int i = from; i < step.size(); i++) {
            out.add(step.get(i));
        }
    }

    private static boolean isStepHeader(String line) {
        return CLASSIC_STEP.matcher(line).find() || BUILDKIT_STEP.matcher(line).find();
    }

    private static boolean isDockerBuild(String[] lines) {
        for (String line : lines) {
            // Same test as `isStepHeader`; a single header anywhere marks the whole text as docker
            // build output.
            if (CLASSIC_STEP.matcher(line).find() || BUILDKIT_STEP.matcher(line).find()) {
                return true;
            }
        }
        return false;
    }
}
