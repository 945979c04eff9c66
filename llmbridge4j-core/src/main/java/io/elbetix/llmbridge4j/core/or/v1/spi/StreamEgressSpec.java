package io.elbetix.llmbridge4j.core.or.v1.spi;

import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.deployment.UnsupportedTargetException;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Streaming egress bundle — sibling of {@link StreamIngressSpec}. Carries the canonical {@link
 * LlmRequest}, an optional {@link EmissionContext} (which, when present, must target the
 * {@link DeploymentSurface#DIRECT} surface), and a {@link LossSink}.
 *
 * <p>{@link #of(LlmRequest)} / {@link #of(LlmRequest, LossSink)} build a spec that carries no
 * context.
 */
public record StreamEgressSpec(
    LlmRequest request, @Nullable EmissionContext context, LossSink losses) {
  /**
   * A null context is allowed. A non-DIRECT one throws UnsupportedTargetException with the
   * target's wire format id and surface.
   */
  public StreamEgressSpec {
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(losses, "losses");
    if (context != null && context.target().surface() != DeploymentSurface.DIRECT) {
      throw new UnsupportedTargetException(
          context.target().wireFormatId(), context.target().surface());
    }
  }

  /**
   * The model to attribute the stream to.
   *
   * <p>With a context: the resolved target's model. Without one: the request's own model.
   */
  public @Nullable String fallbackModel() {
    // The target's model wins when a context is present. Without one, the result is
    // request.model(), which may be null.
    return context != null ? context.target().model() : request.model();
  }

  /** No-context spec with a no-op loss sink. */
  public static StreamEgressSpec of(LlmRequest request) {
    // Both the context and the loss sink default, so nothing about losses is observed.
    return new StreamEgressSpec(request, null, LossSink.NOOP);
  }

  /** No-context spec carrying a loss sink. */
  public static StreamEgressSpec of(LlmRequest request, LossSink losses) {
    // The loss sink is null-checked by the canonical constructor.
    return new StreamEgressSpec(request, null, losses);
  }
}
