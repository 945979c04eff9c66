package io.elbetix.llmbridge4j.core.or.v1.spi;

import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.Objects;

/**
 * RELAY-surface sibling of {@link StreamEgressSpec}. Carries a {@link LlmRequest}, its resolved
 * {@link EmissionContext} (whose target must be on the {@link DeploymentSurface#RELAY} surface),
 * and the loss sink.
 */
public record RelayStreamEgressSpec(
    LlmRequest request, EmissionContext context, LossSink losses) {

  /**
   * All three parts are required. A non-RELAY target throws IllegalArgumentException, unlike
   * StreamEgressSpec, which throws UnsupportedTargetException.
   */
  public RelayStreamEgressSpec {
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(losses, "losses");
    if (context.target().surface() != DeploymentSurface.RELAY) {
      throw new IllegalArgumentException(
          "RelayStreamEgressSpec requires a RELAY target");
    }
  }

  /** The model of the resolved relay target, never the request's own model. */
  public String fallbackModel() {
    // The request's model is not consulted even if the target's differs.
    return context.target().model();
  }
}
