package io.elbetix.llmbridge4j.core.policy;

import io.elbetix.llmbridge4j.core.LlmBridgeException;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.internal.fidelity.LossPostProcessor;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Signals that one or more constraint rules fired.
 *
 * <p>Carries the {@link LossEvent list} (with loss values scrubbed) so the caller can inspect
 * which rules fired.
 */
public final class CapabilityViolationException extends LlmBridgeException {

    private final List<LossEvent> losses;

    public CapabilityViolationException(List<LossEvent> losses) {
        // The message is built from the caller's list before scrubbing, and only the stored list
        // is scrubbed. A null list fails here, before anything is stored.
        super(buildMessage(losses));
        this.losses = LossPostProcessor.scrubLossValues(losses);
    }

    public List<LossEvent> losses() {
        return losses;
    }

    private static String buildMessage(List<LossEvent> losses) {
        String refs = losses.stream()
                .map(LossEvent::constraintRef)
                .collect(Collectors.joining(", "));
        return "capability violation: " + losses.size()
                + " constraint rule(s) fired: " + refs;
    }
}
