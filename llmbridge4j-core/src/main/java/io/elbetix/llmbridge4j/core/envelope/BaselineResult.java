package io.elbetix.llmbridge4j.core.envelope;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Positive or negative baseline observation decision captured at ingress source termination.
 * @param termination the captured ingress stream termination receipt, or {@code null} when the source ends without one
 * @param ingressLosses the immutable list of LossEvents observed during ingress decoding
 * @param decodeFailed {@code true} when the ingress decoder terminated with an error
 * @param decodeError the upstream decoder failure cause, present exactly when {@code decodeFailed} is {@code true}
 */
public record BaselineResult(@Nullable StreamTerminationReceipt termination,
                             List<LossEvent> ingressLosses,
                             boolean decodeFailed,
                             @Nullable Throwable decodeError) {

    /** Compact canonical constructor — defensively copies the loss list. */
    public BaselineResult {
        // Immutable snapshot: later additions to the observer's list are not seen. A null list or
        // null element throws.
        ingressLosses = List.copyOf(ingressLosses);
    }
}
