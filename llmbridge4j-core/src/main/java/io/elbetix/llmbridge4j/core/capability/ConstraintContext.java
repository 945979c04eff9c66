package io.elbetix.llmbridge4j.core.capability;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

/**
 * Inputs to a {@link ConstraintRule}.
 *
 * <p>{@code body} is the request body tree that rules may mutate.
 *
 * <p>{@code request} is the {@link LlmRequest} being converted.
 *
 * <p>{@code providerId} and {@code modelId} identify the call site; {@code caps} are the
 * resolved capabilities of the model.
 */
public record ConstraintContext(LlmRequest request, ObjectNode body, String providerId, String modelId, ModelCapabilities caps) {}
