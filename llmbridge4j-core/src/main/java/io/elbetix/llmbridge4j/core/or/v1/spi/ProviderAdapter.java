package io.elbetix.llmbridge4j.core.or.v1.spi;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilityProvider;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.deployment.EmissionCapability;
import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.deployment.IngressContext;
import io.elbetix.llmbridge4j.core.deployment.UnsupportedTargetException;
import io.elbetix.llmbridge4j.core.fidelity.EmissionEvidence;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.internal.telemetry.InstrumentedStreamTransformer;
import io.elbetix.llmbridge4j.core.model.Confidence;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.telemetry.BridgeTelemetry;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A provider adapter translates between a provider's native JSON (requests, responses and stream
 * frames) and the canonical request/response/event model, in both directions.
 */
public interface ProviderAdapter {

  /** Stable identifier — e.g. "openai", "anthropic", "vertex". */
  String providerId();

  /** Display name — e.g. "OpenAI". */
  String displayName();

  /** Model id a native request body targets, or {@code null} when it carries no textual one. */
  default @Nullable String nativeRequestModel(JsonNode nativeRequest) {
    // A missing "model", or one that is a number, object or JSON null, gives null rather than an
    // exception. A blank string is returned as is.
    Objects.requireNonNull(nativeRequest, "nativeRequest");
    JsonNode model = nativeRequest.get("model");
    return model != null && model.isTextual() ? model.textValue() : null;
  }

  /** Model id a native response body reports, or {@code null} when it reports none or a blank one. */
  default @Nullable String nativeResponseModel(JsonNode nativeResponse) {
    Objects.requireNonNull(nativeResponse, "nativeResponse");
    JsonNode model = nativeResponse.get("model");
    // Unlike the request variant, a blank name is folded to null, so "model": "  " yields null.
    String name = model != null && model.isTextual() ? model.textValue() : null;
    return name == null || name.isBlank() ? null : name;
  }

  // ─────────── Outbound (canonical → native) ───────────

  /**
   * Capability set the provider's direct emit path declares.
   *
   * <p>Default: empty (adapter declares no direct-emission capabilities).
   *
   * @return non-null capability set
   */
  default Set<EmissionCapability> emissionCapabilities() {
    return Set.of();
  }

  /**
   * Shapes a canonical request into a native form spec (model + body + headers).
   *
   * @param request canonical input
   * @param ctx emission context carrying the resolved target
   * @return shaped HTTP form spec
   */
  ShapedRequest prepareNative(LlmRequest request, EmissionContext ctx);

  /**
   * Shapes a canonical request into a native {@link ShapedRequest} against this provider's DIRECT
   * identity and the request's own model.
   */
  default ShapedRequest prepareNative(LlmRequest request) {
    // Builds a DIRECT context from this adapter's providerId() and the request's own model.
    return prepareNative(request, EmissionContext.direct(providerId(), request.model()));
  }

  // ─────────── Inbound (native → canonical) ───────────

  /** Parses a non-streaming native request into a canonical request. */
  default LlmRequest toCanonical(JsonNode nativeRequest) {
    // The collector is a fresh list that is then dropped, so losses from this path are lost.
    // Callers that need them use the two-argument form.
    return toCanonical(nativeRequest, new ArrayList<>());
  }

  /** As {@link #toCanonical(JsonNode)} but accumulates loss events into the supplied list. */
  LlmRequest toCanonical(JsonNode nativeRequest, List<LossEvent> lossCollector);

  /**
   * As {@link #toCanonical(JsonNode, List)} but threads the carrier's {@link IngressContext}.
   * Default requires a non-null {@code context} and forwards to the 2-arg form; adapters whose
   * DIRECT and relay request decoders differ override this.
   */
  default LlmRequest toCanonical(
      JsonNode nativeRequest, IngressContext context, List<LossEvent> lossCollector) {
    // The context is only checked, never forwarded. The default decodes DIRECT and relay requests
    // the same way.
    java.util.Objects.requireNonNull(context, "context");
    return toCanonical(nativeRequest, lossCollector);
  }

  /** Parses a non-streaming native response into a canonical response. */
  default LlmResponse toCanonicalResponse(JsonNode nativeResponse) {
    // Losses are collected into a throwaway list and lost, as in toCanonical(JsonNode).
    return toCanonicalResponse(nativeResponse, new ArrayList<>());
  }

  /** As {@link #toCanonicalResponse(JsonNode)} but accumulates losses into the supplied list. */
  LlmResponse toCanonicalResponse(JsonNode nativeResponse, List<LossEvent> lossCollector);

  /**
   * As {@link #toCanonicalResponse(JsonNode, List)} but threads the carrier's {@link
   * IngressContext}. Default requires a non-null {@code context} and forwards to the 2-arg form.
   */
  default LlmResponse toCanonicalResponse(
      JsonNode nativeResponse, IngressContext context, List<LossEvent> lossCollector) {
    // The context is checked but not forwarded, so the default decoding does not depend on the
    // surface.
    java.util.Objects.requireNonNull(context, "context");
    return toCanonicalResponse(nativeResponse, lossCollector);
  }

  /** Emits a non-streaming response in this provider's native shape. */
  default JsonNode fromCanonicalResponse(LlmResponse response) {
    // Losses go into a throwaway list. Use the List or EmissionEvidence overload to keep them.
    return fromCanonicalResponse(response, new ArrayList<>());
  }

  /**
   * As {@link #fromCanonicalResponse(LlmResponse)} but accumulates losses into the supplied list.
   */
  JsonNode fromCanonicalResponse(LlmResponse response, List<LossEvent> lossCollector);

  /** Evidence-bearing emission: losses are accumulated into the evidence's loss list. */
  default JsonNode fromCanonicalResponse(LlmResponse response, EmissionEvidence evidence) {
    // Losses go into whatever list evidence.losses() returns. Evidence is checked before any
    // shaping starts.
    java.util.Objects.requireNonNull(evidence, "evidence");
    return fromCanonicalResponse(response, evidence.losses());
  }

  /**
   * {@link EmissionContext}-carrying variant. The default rejects non-{@link DeploymentSurface#DIRECT}
   * targets with {@link UnsupportedTargetException} and otherwise forwards to the 2-arg form.
   */
  default JsonNode fromCanonicalResponse(LlmResponse response, EmissionContext ctx) {
    // The surface check runs before any shaping, so a non-DIRECT target fails with no partial
    // output. Losses from this path are dropped.
    requireDirectContext(ctx);
    return fromCanonicalResponse(response, new ArrayList<>());
  }

  /** {@link EmissionContext} + loss-collector variant — see {@link #fromCanonicalResponse(LlmResponse, EmissionContext)}. */
  default JsonNode fromCanonicalResponse(
      LlmResponse response, EmissionContext ctx, List<LossEvent> lossCollector) {
    // After the surface check the default ignores ctx. Losses go to the caller's collector.
    requireDirectContext(ctx);
    return fromCanonicalResponse(response, lossCollector);
  }

  /** Evidence-bearing {@link EmissionContext} variant. */
  default JsonNode fromCanonicalResponse(
      LlmResponse response, EmissionContext ctx, EmissionEvidence evidence) {
    // Evidence is checked here. The context is checked by the delegate, including its DIRECT
    // requirement.
    java.util.Objects.requireNonNull(evidence, "evidence");
    return fromCanonicalResponse(response, ctx, evidence.losses());
  }

  /**
   * {@link EmissionContext}-carrying variant of {@link #enumerateResponseDrops(LlmResponse)};
   * rejects non-DIRECT targets.
   */
  default List<LossEvent> enumerateResponseDrops(LlmResponse response, EmissionContext ctx) {
    // The context is validated even though the default enumeration never reads it. A non-DIRECT
    // target therefore throws rather than returning an empty list.
    requireDirectContext(ctx);
    return enumerateResponseDrops(response);
  }

  /**
   * Shared guard. A null ctx throws NullPointerException. Any surface other than DIRECT throws
   * UnsupportedTargetException naming the target's wire format id and surface.
   */
  private void requireDirectContext(EmissionContext ctx) {
    java.util.Objects.requireNonNull(ctx, "ctx");
    if (ctx.target().surface() != DeploymentSurface.DIRECT) {
      // Only DIRECT targets are supported by these transform-only entry points.
      throw new UnsupportedTargetException(ctx.target().wireFormatId(), ctx.target().surface());
    }
  }

  // ─────────── Streaming (native ⇄ canonical) ───────────

  /** Transformer from provider-native stream frames to canonical {@link OrEvent}s. */
  FlowableTransformer<String, OrEvent> streamToCanonical();

  /**
   * Overload that takes an explicit {@link StreamIngressSpec} carrying loss and termination sinks.
   *
   * <p>Default requires a non-null spec and delegates to {@link #streamToCanonical()}.
   */
  default FlowableTransformer<String, OrEvent> streamToCanonical(
      @NonNull StreamIngressSpec spec) {
    // The spec is only null-checked. Its loss and termination sinks and its context receive
    // nothing unless an adapter overrides this.
    java.util.Objects.requireNonNull(spec, "spec");
    return streamToCanonical();
  }

  /**
   * Canonical → provider-native streaming egress. The {@link StreamEgressSpec} carries the canonical
   * {@link LlmRequest}, an optional {@link EmissionContext} and a {@link LossSink}.
   */
  FlowableTransformer<OrEvent, String> streamFromCanonical(@NonNull StreamEgressSpec spec);

  /**
   * Canonical → typed stream-chunk egress, yielding one {@link StreamChunk} per wire event.
   *
   * <p>Default throws {@link UnsupportedOperationException} for adapters without a chunk-level path.
   */
  default FlowableTransformer<OrEvent, StreamChunk> streamChunksFromCanonical(
      @NonNull StreamEgressSpec spec) {
    // The null check comes first, so a null spec reports NullPointerException rather than
    // UnsupportedOperationException.
    java.util.Objects.requireNonNull(spec, "spec");
    throw new UnsupportedOperationException(
        providerId() + " does not implement chunk-level streaming egress");
  }

  /**
   * RELAY-surface canonical → provider-native streaming egress.
   *
   * <p>Default throws {@link UnsupportedTargetException}; adapters reachable through the relay
   * surface override this.
   */
  default FlowableTransformer<OrEvent, String> streamFromCanonicalRelay(
      @NonNull RelayStreamEgressSpec spec) {
    // The null check precedes the throw. The exception names this adapter's providerId and the
    // RELAY surface.
    java.util.Objects.requireNonNull(spec, "spec");
    throw new UnsupportedTargetException(providerId(), DeploymentSurface.RELAY);
  }

  /**
   * Canonical → provider-native streaming egress without an explicit
   * {@link io.elbetix.llmbridge4j.core.deployment.EmissionContext} —
   * equivalent to {@code streamFromCanonical(StreamEgressSpec.of(request))}.
   */
  default FlowableTransformer<OrEvent, String> streamFromCanonical(@NonNull LlmRequest request) {
    // No context and a no-op loss sink, so the stream's fallback model is the request's own model.
    return streamFromCanonical(StreamEgressSpec.of(request));
  }

  /**
   * {@link io.elbetix.llmbridge4j.core.deployment.EmissionContext}-carrying streaming egress.
   * Convenience forwarder onto the spec overload, rejecting non-
   * {@link DeploymentSurface#DIRECT} targets with {@link UnsupportedTargetException}.
   */
  default FlowableTransformer<OrEvent, String> streamFromCanonical(
      @NonNull LlmRequest request, io.elbetix.llmbridge4j.core.deployment.EmissionContext ctx) {
    // A null ctx is rejected here even though StreamEgressSpec itself accepts a null context.
    // Losses on this path go to LossSink.NOOP.
    requireDirectContext(ctx);
    return streamFromCanonical(
        new StreamEgressSpec(request, ctx, LossSink.NOOP));
  }

  // ─────────── Streaming observability overlays ───────────

  /**
   * Decorates {@link #streamToCanonical()} with stream telemetry. When {@code telemetry} is null or
   * disabled, the undecorated transformer is returned.
   */
  default FlowableTransformer<String, OrEvent> streamToCanonical(BridgeTelemetry telemetry) {
    // The undecorated transformer is built first and then wrapped only if telemetry is live.
    FlowableTransformer<String, OrEvent> base = streamToCanonical();
    return instrumentStreamIngress(base, telemetry);
  }

  /**
   * Spec-aware overload of {@link #streamToCanonical(BridgeTelemetry)} — threads a {@link
   * StreamIngressSpec} through the native → canonical pipeline, then layers telemetry on top.
   */
  default FlowableTransformer<String, OrEvent> streamToCanonical(
      StreamIngressSpec spec, BridgeTelemetry telemetry) {
    // The spec is null-checked before any telemetry handling, so a null spec fails even when
    // telemetry is disabled.
    FlowableTransformer<String, OrEvent> base =
        streamToCanonical(java.util.Objects.requireNonNull(spec, "spec"));
    return instrumentStreamIngress(base, telemetry);
  }

  private FlowableTransformer<String, OrEvent> instrumentStreamIngress(
      FlowableTransformer<String, OrEvent> base, BridgeTelemetry telemetry) {
    // A null telemetry is treated as NOOP. When disabled, the base transformer is returned
    // unwrapped, so no per-frame instrumentation cost is paid.
    BridgeTelemetry effective = (telemetry == null) ? BridgeTelemetry.NOOP : telemetry;
    if (!effective.enabled()) {
      return base;
    }
    // The wrapper is tagged with this adapter's providerId().
    return new InstrumentedStreamTransformer(base, effective, providerId());
  }

  /**
   * How confidently this adapter recognises a native JSON body.
   * Default {@link Confidence#NONE} = "I don't recognise this".
   */
  default Confidence matchConfidence(JsonNode nativeJson) {
    // With the default, this adapter never claims any body. Adapters that want detection must
    // override it.
    return Confidence.NONE;
  }

  /**
   * Enumerates response-direction losses a {@link #fromCanonicalResponse(LlmResponse, List)} call on
   * this response would emit, without serialising. Default returns no events.
   */
  default List<LossEvent> enumerateResponseDrops(LlmResponse response) {
    // Adapters whose fromCanonicalResponse reports losses must override this too, or the preview
    // will show none.
    return List.of();
  }

  /**
   * Returns human-readable failure messages for any wire-format-specific shape problem on the
   * inbound JSON body. Default returns an empty list.
   */
  default List<String> validateNativeRequest(JsonNode nativeJson) {
    return List.of();
  }

  /**
   * Surface-aware {@link #validateNativeRequest(JsonNode)}. Default ignores the surface and
   * delegates to {@link #validateNativeRequest(JsonNode)}.
   *
   * @param nativeJson the parsed inbound request body
   * @param surface the resolved ingress's surface
   * @return human-readable failure messages, or empty
   */
  default List<String> validateNativeRequest(JsonNode nativeJson, DeploymentSurface surface) {
    // The surface is ignored, so the DIRECT and RELAY bodies get the same checks.
    return validateNativeRequest(nativeJson);
  }

  /**
   * Wire-vocabulary keys this adapter decodes into the canonical model. Default {@link Set#of()}.
   */
  default java.util.Set<String> routedKeys() {
    return Set.of();
  }

  /** Resolves per-model capabilities. Empty if the model is unknown to this adapter. */
  Optional<ModelCapabilities> resolveCapabilities(String modelId);

  /**
   * Returns an adapter equivalent to this one but with the supplied {@code extras} added to its
   * capability providers. Default returns {@code this} unchanged.
   */
  default ProviderAdapter withExtraCapabilityProviders(List<ModelCapabilityProvider> extras) {
    // Adapters that don't override silently ignore the extras.
    return this;
  }

  /**
   * Returns a sibling of this adapter with no third-party providers wired. Default returns
   * {@code this} unchanged.
   */
  default ProviderAdapter withoutThirdPartyProviders() {
    // Adapters that don't override keep whatever providers they already have.
    return this;
  }
}
