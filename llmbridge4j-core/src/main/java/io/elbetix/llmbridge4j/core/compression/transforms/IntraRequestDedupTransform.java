package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;

/**
 * The intra-request dedup is run by {@link
 * io.elbetix.llmbridge4j.core.compression.CompressionEngine} itself. This class is therefore a
 * placeholder rather than an active transform: it never applies and always passes through.
 *
 * <p>It gives the technique a stable id ({@value #ID}).
 */
public final class IntraRequestDedupTransform implements CompressionTransform {

    /** Stable id of the technique. */
    public static final String ID = "tool-output.intra-request-dedup";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        // Always false, so the engine never selects this transform for a tool output.
        return false;
    }

    @Override
    public CompressionOutcome compress(ToolOutputContext ctx) {
        // Only reached on a direct call. The text is returned unchanged.
        return CompressionOutcome.passThrough("engine-level pass — see CompressionEngine intra-request dedup");
    }
}
