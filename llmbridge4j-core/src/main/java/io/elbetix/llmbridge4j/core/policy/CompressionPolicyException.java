/*
 * Exception carrying the compression loss events that the strict policy refused. Its message gives
 * the event count and each event's reason code, and the events are kept as an unmodifiable copy.
 */
package io.elbetix.llmbridge4j.core.policy;

import io.elbetix.llmbridge4j.core.LlmBridgeException;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Signals that {@link CompressionPolicy#STRICT_NO_COMPRESSION} rejected one or more
 * compression loss events.
 */
public final class CompressionPolicyException extends LlmBridgeException {

    private final List<LossEvent> losses;

    public CompressionPolicyException(List<LossEvent> losses) {
        super(buildMessage(losses));
        // A null list has already failed in buildMessage, so the copy only sees non-null input.
        this.losses = List.copyOf(losses);
    }

    public List<LossEvent> losses() {
        return losses;
    }

    private static String buildMessage(List<LossEvent> losses) {
        String codes = losses.stream()
                .map(LossEvent::reasonCode)
                .collect(Collectors.joining(", "));
        // For example, two events with reason codes a and b give "rejected 2 compression(s): a,
        // b".
        return "compression policy violation: STRICT_NO_COMPRESSION rejected "
                + losses.size() + " compression(s): " + codes;
    }
}
