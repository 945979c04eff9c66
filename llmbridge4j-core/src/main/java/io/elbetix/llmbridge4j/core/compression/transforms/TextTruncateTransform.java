package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionPriority;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Catch-all defense against pathological outputs: caps the tool-output text
 * at a configurable character limit.
 *
 * <p>Behaviour:
 * <ul>
 *   <li>{@link #appliesTo} returns true whenever {@code ctx.text().length()}
 *       exceeds {@link #maxOutputChars}.</li>
 *   <li>{@link #compress} retains the first {@code maxOutputChars}
 *       characters and appends a {@code [truncated: N original chars]}
 *       footer.</li>
 * </ul>
 *
 * <h2>Position in the cascade</h2>
 * <p>{@link CompressionPriority#CATCH_ALL}.
 *
 * <h2>Byte-length safety net</h2>
 * <p>If the truncated wire size would not be smaller than the original
 * (e.g., when the footer dominates a tiny {@code maxOutputChars} cap and
 * the source is mostly multi-byte), the transform reports
 * {@code passThrough("truncation would not reduce size")} rather than
 * shipping a bigger payload.
 *
 * <h2>Defaults</h2>
 * <p>The default cap is {@value #DEFAULT_MAX_OUTPUT_CHARS} characters;
 * operators tune via {@link #TextTruncateTransform(int, TokenEstimator)}.
 * The constructor only enforces {@code maxOutputChars > 0}.
 */
public final class TextTruncateTransform implements CompressionTransform {

    /** Default character cap when no explicit value is supplied. */
    public static final int DEFAULT_MAX_OUTPUT_CHARS = 8_000;

    /**
     * Counted in UTF-16 chars, not bytes or code points, and always at least 1.
     */
    private final int maxOutputChars;
    private final TokenEstimator estimator;

    public TextTruncateTransform(int maxOutputChars, TokenEstimator estimator) {
        if (maxOutputChars <= 0) {
            throw new IllegalArgumentException("maxOutputChars must be positive, got " + maxOutputChars);
        }
        this.maxOutputChars = maxOutputChars;
        this.estimator = Objects.requireNonNull(estimator, "estimator");
    }

    @Override
    public String id() {
        return "tool-output.text-truncate";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        return ctx.text().length() > maxOutputChars;
    }

    @Override
    public CompressionOutcome compress(ToolOutputContext ctx) {
        String text = ctx.text();
        int originalLen = text.length();
        // Repeats the appliesTo check, so calling compress directly on short text returns a
        // pass-through.
        if (originalLen <= maxOutputChars) {
            return CompressionOutcome.passThrough("within cap");
        }
        // Don't slice in the middle of a surrogate pair.
        int cut = maxOutputChars;
        // A high surrogate at the last kept index would leave half a pair. With cap 5 and an emoji
        // at indices 4-5, cut drops to 4. With cap 1 and an emoji first, only the footer remains.
        if (Character.isHighSurrogate(text.charAt(cut - 1))) cut--;
        // The footer reports the original length, not the number of chars kept.
        String truncated =
                text.substring(0, cut) + "\n[truncated: " + originalLen + " original chars]";

        // Sizes are compared in UTF-8 bytes, not chars. With cap 10 and 12 ASCII chars, the
        // 31-byte footer makes the result 41 bytes against 12 in, so the text passes through.
        long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        long bytesOut = truncated.getBytes(StandardCharsets.UTF_8).length;
        // Equal size also passes through; only a strict reduction is shipped.
        if (bytesOut >= bytesIn) {
            // Footer + cap wouldn't reduce the payload. Refuse to
            // ship a larger payload.
            return CompressionOutcome.passThrough("truncation would not reduce size");
        }

        // The "after" figures include the footer, so they reflect what is actually sent.
        CompressionStats stats = new CompressionStats(
                bytesIn,
                bytesOut,
                estimator.estimateTokens(text),
                estimator.estimateTokens(truncated));
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(truncated), stats, true);
    }

    @Override
    public CompressionPriority priority() {
        return CompressionPriority.CATCH_ALL;
    }
}
