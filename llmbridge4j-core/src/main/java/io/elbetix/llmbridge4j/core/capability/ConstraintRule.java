package io.elbetix.llmbridge4j.core.capability;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;

import java.util.List;

/**
 * Enforces a model constraint on the request described by a {@link ConstraintContext}
 * and reports the resulting fidelity loss events.
 */
public interface ConstraintRule {

    /**
     * Rules may mutate ctx.body(). The returned list reports the fidelity losses from that
     * enforcement.
     */
    List<LossEvent> enforce(ConstraintContext ctx);
}
