package io.elbetix.llmbridge4j.core.internal.fidelity;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.deployment.IngressContext;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.internal.InternalApi;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.List;

/**
 * Capability that consumes an OWNED native request body and produces canonical with framework
 * losses.
 */
@InternalApi
public interface OwnedRequestAdapter {
    /**
     * Framework losses are reported by appending to losses, which must therefore be mutable.
     * ownedNative is handed over as owned by the implementation.
     */
    LlmRequest toCanonicalOwned(JsonNode ownedNative, IngressContext ingress, List<LossEvent> losses);
}
