package io.elbetix.llmbridge4j.core.envelope;

import io.elbetix.llmbridge4j.core.model.Usage;

import org.jspecify.annotations.Nullable;

/**
 * Accumulation result from a {@link SemanticMonitor}.
 *
 * @param baseline the per-stream baseline result (losses + termination)
 * @param model    model identifier from Created or terminal event
 * @param usage    token usage from the terminal event
 * @param eventCount total OrEvents observed
 * @param semanticDeltaCount count of semantic content deltas
 * @param ttftNanos time from subscribe to first semantic delta (0 if none)
 */
public record SemanticResult(
    BaselineResult baseline,
    @Nullable String model,
    @Nullable Usage usage,
    int eventCount,
    int semanticDeltaCount,
    long ttftNanos
) {}
