package io.elbetix.llmbridge4j.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.capability.InlineCapabilityProvider;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.advisory.CapabilityAdvisor;
import io.elbetix.llmbridge4j.core.capability.advisory.PreflightReport;
import io.elbetix.llmbridge4j.core.compression.CompressionConfig;
import io.elbetix.llmbridge4j.core.compression.CompressionEngine;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSupport;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.deployment.EgressTarget;
import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.deployment.EmissionDirection;
import io.elbetix.llmbridge4j.core.deployment.EmissionTransport;
import io.elbetix.llmbridge4j.core.deployment.IngressContext;
import io.elbetix.llmbridge4j.core.deployment.ModelIdTranslator;
import io.elbetix.llmbridge4j.core.envelope.BodyEnvelope;
import io.elbetix.llmbridge4j.core.envelope.StreamEnvelope;
import io.elbetix.llmbridge4j.core.fidelity.ArtifactEmission;
import io.elbetix.llmbridge4j.core.fidelity.CanonicalArtifact;
import io.elbetix.llmbridge4j.core.fidelity.FidelityConfig;
import io.elbetix.llmbridge4j.core.fidelity.FidelityPolicy;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.SnapshotRedactors;
import io.elbetix.llmbridge4j.core.internal.InternalApi;
import io.elbetix.llmbridge4j.core.internal.compression.BuiltInCompressionTransformProvider;
import io.elbetix.llmbridge4j.core.internal.compression.InlineCompressionTransformProvider;
import io.elbetix.llmbridge4j.core.internal.deployment.TargetModelValidator;
import io.elbetix.llmbridge4j.core.internal.fidelity.FidelityEngine;
import io.elbetix.llmbridge4j.core.internal.telemetry.LlmBridgeCapabilityAttributes;
import io.elbetix.llmbridge4j.core.internal.transform.BuiltInRedactionTransformProvider;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.modality.ModalityGatingConfig;
import io.elbetix.llmbridge4j.core.modality.ModalityGatingEngine;
import io.elbetix.llmbridge4j.core.model.Confidence;
import io.elbetix.llmbridge4j.core.model.DetectionResult;
import io.elbetix.llmbridge4j.core.model.DetectionValidation;
import io.elbetix.llmbridge4j.core.model.ValidationResult;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.spi.LossSink;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;
import io.elbetix.llmbridge4j.core.or.v1.spi.RelayStreamEgressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamEgressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec;
import io.elbetix.llmbridge4j.core.policy.CapabilityPolicy;
import io.elbetix.llmbridge4j.core.policy.CompressionPolicy;
import io.elbetix.llmbridge4j.core.policy.LossPolicy;
import io.elbetix.llmbridge4j.core.policy.UnknownModelPolicy;
import io.elbetix.llmbridge4j.core.redaction.RedactionEngine;
import io.elbetix.llmbridge4j.core.spi.ProviderRegistry;
import io.elbetix.llmbridge4j.core.telemetry.BridgeScope;
import io.elbetix.llmbridge4j.core.telemetry.BridgeSpan;
import io.elbetix.llmbridge4j.core.telemetry.BridgeTelemetry;
import io.elbetix.llmbridge4j.core.telemetry.ErrorKind;
import io.elbetix.llmbridge4j.core.transform.TransformDescriptor;
import io.elbetix.llmbridge4j.core.transform.TransformFamily;
import io.elbetix.llmbridge4j.core.transform.TransformProviderPriority;
import io.elbetix.llmbridge4j.core.transform.TransformRegistry;
import io.elbetix.llmbridge4j.core.util.JsonErrors;
import io.elbetix.llmbridge4j.core.util.RelayCargo;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Supplier;

/**
 * The conversion engine: detects the native provider behind a request, ingests native or
 * canonical requests, responses and streams as envelopes, and applies compression, redaction
 * and modality gating.
 *
 * <p>Each {@link ProviderAdapter} speaks its native dialect and converts to and from the
 * canonical form. The bridge just orchestrates.
 */
public final class LlmBridge {

    /**
     * This is the single authority token. It is also handed to the FidelityEngine and the
     * EmissionSeam, and the guarded methods compare against it by identity.
     */
    private static final EngineCapability ENGINE_CAPABILITY = new EngineCapability();

    /**
     * Bridge-owned authority token, required by the package-private orchestration methods.
     */
    @InternalApi
    public static final class EngineCapability {

        /**
         * The private constructor keeps the static field above as the only instance.
         */
        private EngineCapability() {}
    }

    /**
     * One mapper is shared by every bridge built in this class loader. It is used by the built-in
     * compressions, the compression engine and the fidelity engine.
     */
    private static final ObjectMapper SHARED_MAPPER = LlmBridge4jMapper.create();

    private final ProviderRegistry registry;
    private final FidelityEngine engine;
    private final BridgeTelemetry telemetry;
    private final LossPolicy lossPolicy;
    private final UnknownModelPolicy unknownModelPolicy;
    private final CapabilityPolicy capabilityPolicy;
    private final CompressionEngine compressionEngine;
    private final TransformRegistry transformRegistry;
    private final RedactionEngine redactionEngine;
    private final ModalityGatingEngine modalityGatingEngine;
    private final ModelIdTranslator modelIdTranslator;
    private final EmissionPipeline emission;
    private final EmissionSeam emissionSeam;

    private LlmBridge(
        ProviderRegistry registry,
        FidelityEngine engine,
        BridgeTelemetry telemetry,
        LossPolicy lossPolicy,
        UnknownModelPolicy unknownModelPolicy,
        CapabilityPolicy capabilityPolicy,
        CompressionEngine compressionEngine,
        TransformRegistry transformRegistry,
        RedactionEngine redactionEngine,
        ModalityGatingEngine modalityGatingEngine,
        ModelIdTranslator modelIdTranslator
    ) {
        this.registry = registry;
        this.engine = engine;
        this.telemetry = telemetry;
        this.lossPolicy = lossPolicy;
        this.unknownModelPolicy = unknownModelPolicy;
        this.capabilityPolicy = capabilityPolicy;
        this.compressionEngine = compressionEngine;
        this.transformRegistry = transformRegistry;
        this.redactionEngine = redactionEngine;
        this.modalityGatingEngine = modalityGatingEngine;
        this.modelIdTranslator = modelIdTranslator;
        // The pipeline captures the same three policies stored above. Both places must receive the
        // same values.
        this.emission = new EmissionPipeline(lossPolicy, unknownModelPolicy, capabilityPolicy);
        // Envelopes receive this seam rather than the bridge, so they reach the guarded primitives
        // through the token it holds.
        this.emissionSeam = new EmissionSeam(ENGINE_CAPABILITY, this);
    }

    /** Enforcing request shaping without an emission context. */
    private ShapedRequest enforcedShape(ProviderAdapter adapter, LlmRequest request) {
        // With a null context, shaping runs without target or capability information.
        return emission.shape(adapter, request, EmissionPipeline.Mode.ENFORCE, null);
    }

    /** Enforcing request shaping under an emission context. */
    private ShapedRequest enforcedShape(ProviderAdapter adapter, LlmRequest request, EmissionContext ctx) {
        return emission.shape(adapter, request, EmissionPipeline.Mode.ENFORCE, ctx);
    }

    /** Classify an exception as an {@code llmbridge.error.kind} value (via {@link ErrorKind}). */
    private static String errorKind(Throwable t) {
        return ErrorKind.categorize(t);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The fidelity policy in effect for this bridge. */
    public FidelityPolicy policy() {
        return engine.policy();
    }

    /** The telemetry sink. */
    public BridgeTelemetry telemetry() {
        return telemetry;
    }

    // -- Package-private emission primitives, guarded by the engine capability ---------------

    /**
     * Emit a canonical request artifact as the provider's native request, reconstructing from
     * the canonical payload through enforcing shaping.
     */
    ArtifactEmission<LlmRequest> emitNativeRequest(
        EngineCapability capability,
        String providerId,
        CanonicalArtifact<LlmRequest> artifact
    ) {
        requireEngineCapability(capability);
        ProviderAdapter adapter = adapter(providerId);
        return engine.emitToNativeRequest(
            artifact,
            adapter,
            req -> enforcedShape(adapter, req),
            null,
            FidelityEngine.EmissionDirective.FORCE_CANONICAL_RECONSTRUCTION
        );
    }

    /** Emit a canonical request artifact for an explicit egress target. */
    ArtifactEmission<LlmRequest> emitNativeRequest(
        EngineCapability capability,
        String providerId,
        CanonicalArtifact<LlmRequest> artifact,
        EgressTarget target
    ) {
        requireEngineCapability(capability);
        ProviderAdapter targetAdapter = adapter(providerId);
        // Target checks run before the model check, so a mismatched or unsupported target is
        // reported even when the model would also mismatch.
        requireMatchingSupportedTarget(targetAdapter, target, EmissionDirection.REQUEST, EmissionTransport.DOCUMENT);
        // The target must agree with the artifact's model.
        TargetModelValidator.requireMatches(target, artifact.orPayload().model());
        // One context is built and used both by the shaping lambda and by the engine, so both see
        // the same target and capabilities.
        EmissionContext context = emissionContext(providerId, target);
        return engine.emitToNativeRequest(
            artifact,
            targetAdapter,
            req -> enforcedShape(targetAdapter, req, context),
            context,
            FidelityEngine.EmissionDirective.FORCE_CANONICAL_RECONSTRUCTION
        );
    }

    // -- Public boundary / streaming / capability operations ---------------------------------

    /**
     * Ingest a native request {@link JsonNode} for the named provider as a {@link BodyEnvelope}.
     * Canonical translation is deferred until the envelope needs it.
     */
    public BodyEnvelope<LlmRequest> ingestRequest(String providerId, JsonNode nativeRequest) {
        return ingestRequest(providerId, nativeRequest, IngressContext.direct());
    }

    /** Ingest a native request under an {@link IngressContext}. */
    public BodyEnvelope<LlmRequest> ingestRequest(String providerId, JsonNode nativeRequest, IngressContext ingress) {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(nativeRequest, "nativeRequest");
        Objects.requireNonNull(ingress, "ingress");
        ProviderAdapter adapter = adapter(providerId);
        // Copy the caller's tree so later caller mutation cannot change what the envelope reads.
        JsonNode frozen = nativeRequest.deepCopy();
        // Resolve the ingress model once, from the body model and the ingress context.
        String ingressModel = TargetModelValidator.resolveIngressModel(
            adapter.nativeRequestModel(frozen),
            ingress.model(),
            EmissionDirection.REQUEST
        );
        return BodyEnvelope.create(
            emissionSeam,
            providerId,
            frozen,
            () -> engine.translateRequest(adapter, frozen, ingress),
            ingress.isRelay(),
            EmissionDirection.REQUEST,
            ingressModel,
            engine.policy()
        );
    }

    /**
     * Ingest a native response {@link JsonNode} for the named provider as a
     * {@link BodyEnvelope}. Canonical translation is deferred until the envelope needs it.
     */
    public BodyEnvelope<LlmResponse> ingestResponse(String providerId, JsonNode nativeResponse) {
        return ingestResponse(providerId, nativeResponse, IngressContext.direct());
    }

    /** Ingest a native response under an {@link IngressContext}; see {@link #ingestRequest(String, JsonNode, IngressContext)}. */
    public BodyEnvelope<LlmResponse> ingestResponse(String providerId, JsonNode nativeResponse, IngressContext ingress) {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(nativeResponse, "nativeResponse");
        Objects.requireNonNull(ingress, "ingress");
        ProviderAdapter adapter = adapter(providerId);
        // Copy the caller's tree (see the request path).
        JsonNode frozen = nativeResponse.deepCopy();
        // Resolve the ingress model once, from the body model and the ingress context.
        String ingressModel = TargetModelValidator.resolveIngressModel(
            adapter.nativeResponseModel(frozen),
            ingress.model(),
            EmissionDirection.RESPONSE
        );
        return BodyEnvelope.create(
            emissionSeam,
            providerId,
            frozen,
            () -> engine.translateResponse(adapter, frozen, ingress),
            ingress.isRelay(),
            EmissionDirection.RESPONSE,
            ingressModel,
            engine.policy()
        );
    }

    /**
     * Ingest an already-canonical request as a {@link BodyEnvelope}. No inbound native
     * translation occurs.
     */
    public BodyEnvelope<LlmRequest> ingestCanonical(String providerId, LlmRequest canonical) {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(canonical, "canonical");
        // A new artifact is built from the canonical request here. ingestArtifact below wraps the
        // caller's artifact as given.
        CanonicalArtifact<LlmRequest> art = engine.requestArtifact(providerId, canonical);
        return BodyEnvelope.canonicalOrigin(emissionSeam, providerId, art, EmissionDirection.REQUEST, engine.policy());
    }

    /**
     * Ingest an existing canonical request artifact as a {@link BodyEnvelope}. No inbound
     * native translation occurs.
     */
    public BodyEnvelope<LlmRequest> ingestArtifact(String providerId, CanonicalArtifact<LlmRequest> artifact) {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(artifact, "artifact");
        return BodyEnvelope.canonicalOrigin(
            emissionSeam,
            providerId,
            artifact,
            EmissionDirection.REQUEST,
            engine.policy()
        );
    }

    /**
     * Ingest an already-canonical response as a response {@link BodyEnvelope}. No inbound
     * native translation occurs.
     */
    public BodyEnvelope<LlmResponse> ingestCanonicalResponse(String providerId, LlmResponse canonical) {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(canonical, "canonical");
        CanonicalArtifact<LlmResponse> art = engine.responseArtifact(providerId, canonical);
        return BodyEnvelope.canonicalOrigin(emissionSeam, providerId, art, EmissionDirection.RESPONSE, engine.policy());
    }

    /** Ingest an existing canonical response artifact as a response {@link BodyEnvelope}. */
    public BodyEnvelope<LlmResponse> ingestResponseArtifact(String providerId, CanonicalArtifact<LlmResponse> artifact) {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(artifact, "artifact");
        return BodyEnvelope.canonicalOrigin(emissionSeam, providerId, artifact, EmissionDirection.RESPONSE, engine.policy());
    }

    /** Begin ingesting a native stream of lines as a {@link StreamEnvelope}. */
    public StreamEnvelope ingestStream(String providerId, LlmRequest originatingRequest, Flowable<String> nativeLines) {
        return ingestStream(providerId, originatingRequest, nativeLines, IngressContext.direct());
    }

    /** Ingest a native stream under an {@link IngressContext}; see {@link #ingestRequest(String, JsonNode, IngressContext)}. */
    public StreamEnvelope ingestStream(
        String providerId,
        LlmRequest originatingRequest,
        Flowable<String> nativeLines,
        IngressContext ingress
    ) {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(originatingRequest, "originatingRequest");
        Objects.requireNonNull(nativeLines, "nativeLines");
        Objects.requireNonNull(ingress, "ingress");
        ProviderAdapter adapter = adapter(providerId);
        return StreamEnvelope.create(
            emissionSeam,
            providerId,
            adapter,
            originatingRequest,
            nativeLines,
            telemetry,
            engine.policy(),
            ingress
        );
    }

    /** Modality gate for a canonical request artifact, under the builder-configured gating. */
    public CanonicalArtifact<LlmRequest> gate(CanonicalArtifact<LlmRequest> artifact) {
        return modalityGatingEngine.gate(artifact);
    }

    /** Modality gate for a canonical response artifact. */
    public CanonicalArtifact<LlmResponse> gateResponse(CanonicalArtifact<LlmResponse> artifact) {
        return modalityGatingEngine.gateResponse(artifact);
    }

    /** Stream modality gating under the builder-configured default config. */
    public FlowableTransformer<OrEvent, OrEvent> gateStream() {
        return modalityGatingEngine.gateStream(modalityGatingEngine.defaultConfig());
    }

    /** Stream modality gating under an explicit config. */
    public FlowableTransformer<OrEvent, OrEvent> gateStream(ModalityGatingConfig config) {
        return modalityGatingEngine.gateStream(config);
    }

    /** Apply the configured redaction selection to a canonical request artifact. */
    public CanonicalArtifact<LlmRequest> redact(CanonicalArtifact<LlmRequest> artifact) {
        return redactionEngine.redact(artifact);
    }

    /** Apply the configured redaction selection to a canonical response artifact. */
    public CanonicalArtifact<LlmResponse> redactResponse(CanonicalArtifact<LlmResponse> artifact) {
        return redactionEngine.redactResponse(artifact);
    }

    /**
     * Apply the configured compression to a canonical request artifact for the named provider;
     * see {@link CompressionEngine}.
     */
    public CanonicalArtifact<LlmRequest> compress(String providerId, CanonicalArtifact<LlmRequest> artifact) {
        // This throws through adapter() when providerId is not registered.
        return compressionEngine.compress(artifact, adapter(providerId));
    }

    /** Direct-adapter overload bypassing provider resolution. */
    public CanonicalArtifact<LlmRequest> compress(ProviderAdapter adapter, CanonicalArtifact<LlmRequest> artifact) {
        // The adapter is used as given and need not be registered with this bridge.
        return compressionEngine.compress(artifact, adapter);
    }

    /** Descriptors for every available compression transform. */
    public List<TransformDescriptor> availableCompressions() {
        // Compression and redaction descriptors both come from the same registry, filtered by
        // family.
        return transformRegistry.byFamily(TransformFamily.COMPRESSION);
    }

    /** Descriptors for every available redaction transform. */
    public List<TransformDescriptor> availableRedactions() {
        return transformRegistry.byFamily(TransformFamily.REDACTION);
    }

    /** Emit a canonical response artifact as the provider's native response. */
    ArtifactEmission<LlmResponse> emitNativeResponseInternal(
        EngineCapability capability,
        String providerId,
        CanonicalArtifact<LlmResponse> artifact
    ) {
        requireEngineCapability(capability);
        ProviderAdapter adapter = adapter(providerId);
        // Without a target, the adapter's context-free render and drop enumeration are used, and
        // no emission context is passed.
        return engine.emitToNativeResponse(
            artifact,
            adapter,
            (r, l) -> adapter.fromCanonicalResponse(r, l),
            adapter::enumerateResponseDrops,
            null,
            FidelityEngine.EmissionDirective.FORCE_CANONICAL_RECONSTRUCTION
        );
    }

    /** Emit a canonical response artifact as the native response for an explicit egress target. */
    ArtifactEmission<LlmResponse> emitNativeResponseInternal(
        EngineCapability capability,
        String providerId,
        CanonicalArtifact<LlmResponse> artifact,
        EgressTarget target
    ) {
        requireEngineCapability(capability);
        ProviderAdapter targetAdapter = adapter(providerId);
        requireMatchingSupportedTarget(targetAdapter, target, EmissionDirection.RESPONSE, EmissionTransport.DOCUMENT);
        EmissionContext context = emissionContext(providerId, target);
        return engine.emitToNativeResponse(
            artifact,
            targetAdapter,
            (response, lossCollector) -> targetAdapter.fromCanonicalResponse(response, context, lossCollector),
            response -> targetAdapter.enumerateResponseDrops(response, context),
            context,
            FidelityEngine.EmissionDirective.FORCE_CANONICAL_RECONSTRUCTION
        );
    }

    /** Canonical-to-native stream transformer for a RELAY target. */
    FlowableTransformer<OrEvent, String> streamFromCanonicalRelayInternal(
        EngineCapability capability,
        String providerId,
        LlmRequest request,
        EgressTarget target,
        LossSink losses
    ) {
        requireEngineCapability(capability);
        ProviderAdapter targetAdapter = adapter(providerId);
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(losses, "losses");
        // The surface check runs before the support check, so a non-RELAY target gets this message
        // rather than a generic support error.
        if (target.surface() != DeploymentSurface.RELAY) {
            throw new IllegalArgumentException("streamFromCanonicalRelay requires a RELAY target");
        }
        requireMatchingSupportedTarget(targetAdapter, target, EmissionDirection.RESPONSE, EmissionTransport.STREAM);
        EmissionContext context = emissionContext(providerId, target);
        return targetAdapter.streamFromCanonicalRelay(new RelayStreamEgressSpec(request, context, losses));
    }

    /** Canonical-to-native stream transformer for a DIRECT target. */
    FlowableTransformer<OrEvent, String> streamFromCanonicalInternal(
        EngineCapability capability,
        String providerId,
        LlmRequest request,
        EgressTarget target,
        LossSink losses
    ) {
        requireEngineCapability(capability);
        ProviderAdapter targetAdapter = adapter(providerId);
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(losses, "losses");
        // As in the relay variant, the surface is checked before the support check. Here only
        // DIRECT is accepted.
        if (target.surface() != DeploymentSurface.DIRECT) {
            throw new IllegalArgumentException("streamFromCanonical requires a DIRECT target");
        }
        requireMatchingSupportedTarget(targetAdapter, target, EmissionDirection.RESPONSE, EmissionTransport.STREAM);
        EmissionContext context = emissionContext(providerId, target);
        return targetAdapter.streamFromCanonical(new StreamEgressSpec(request, context, losses));
    }

    /** Native-to-canonical stream transformer for the named provider. */
    FlowableTransformer<String, OrEvent> streamToCanonicalInternal(
        EngineCapability capability,
        String providerId,
        StreamIngressSpec spec
    ) {
        requireEngineCapability(capability);
        // The spec is null-checked inline before the adapter sees it. The bridge's telemetry is
        // passed through.
        return adapter(providerId).streamToCanonical(Objects.requireNonNull(spec, "spec"), telemetry);
    }

    /** The provider adapter registered for {@code providerId}; throws if none is registered. */
    public ProviderAdapter adapter(String providerId) {
        return registry.require(providerId);
    }

    /** True when a provider adapter is registered for {@code providerId}. */
    public boolean hasProvider(String providerId) {
        return registry.get(providerId).isPresent();
    }

    /** The ids of every registered provider adapter. */
    public List<String> providerIds() {
        // Ids follow the order of registry.all().
        return registry.all().stream().map(ProviderAdapter::providerId).toList();
    }

    /**
     * Strip relay metadata from a JSON body for the given direction; see {@link RelayCargo}.
     *
     * @param body      one JSON body
     * @param direction which end this body is on
     */
    public JsonNode stripRelayCargo(JsonNode body, EmissionDirection direction) {
        return RelayCargo.strip(body, direction);
    }

    private static void requireMatchingSupportedTarget(
        ProviderAdapter targetAdapter,
        EgressTarget target,
        EmissionDirection direction,
        EmissionTransport transport
    ) {
        Objects.requireNonNull(target, "target");
        String providerId = targetAdapter.providerId();
        // The comparison is an exact, case-sensitive String.equals of the adapter's id against the
        // target's wire format id.
        if (!providerId.equals(target.wireFormatId())) {
            throw new IllegalArgumentException(
                "providerId '" + providerId + "' does not match target.wireFormatId() '" + target.wireFormatId() + "'"
            );
        }
        // This throws when the adapter does not support this direction, transport and surface
        // combination. It runs after the id check, so a wrong provider is reported first.
        DeploymentSupport.require(targetAdapter, direction, transport, target.surface());
        // A DIRECT target's model is its own catalog id, so a modelKeyHint override on DIRECT is rejected.
        if (target.surface() == DeploymentSurface.DIRECT && target.modelKeyHint() != null) {
            throw new IllegalArgumentException(
                "modelKeyHint override is only valid for opaque cloud deployment handles; a DIRECT target's model is its own catalog id"
            );
        }
    }

    void requireSupportedTargetInternal(
        EngineCapability capability,
        String providerId,
        EgressTarget target,
        EmissionDirection direction,
        EmissionTransport transport
    ) {
        requireEngineCapability(capability);
        Objects.requireNonNull(providerId, "providerId");
        requireMatchingSupportedTarget(adapter(providerId), target, direction, transport);
    }

    /** The emission context for a target, with the model's capabilities when the adapter knows them. */
    private EmissionContext emissionContext(String providerId, EgressTarget target) {
        // When the adapter does not know the resolved model, caps is null and the context carries
        // no capabilities.
        ModelCapabilities caps = adapter(providerId).resolveCapabilities(target.resolvedModelId()).orElse(null);
        return new EmissionContext(target, caps, modelIdTranslator.resolve(target));
    }

    PreflightReport preflightReportInternal(
        EngineCapability capability,
        String providerId,
        LlmRequest request,
        EgressTarget target
    ) {
        requireEngineCapability(capability);
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(request, "request");
        ProviderAdapter targetAdapter = adapter(providerId);
        requireMatchingSupportedTarget(targetAdapter, target, EmissionDirection.REQUEST, EmissionTransport.DOCUMENT);
        TargetModelValidator.requireMatches(target, request.model());
        // The context is passed as a supplier so that, with telemetry on, it is built inside the
        // preflight span.
        return assembleReport(targetAdapter, request, () -> emissionContext(providerId, target));
    }

    private static void requireEngineCapability(EngineCapability capability) {
        // The check is by identity, not equals, and a null argument fails it too. Only
        // ENGINE_CAPABILITY passes, and the private constructor means no other instance can be
        // created here. Every package-private emission primitive calls this first, before any
        // adapter lookup.
        if (capability != ENGINE_CAPABILITY) {
            throw new SecurityException("Bridge orchestration requires LlmBridge authority");
        }
    }

    /** Build the preflight report, inside a preflight span when telemetry is enabled. */
    private PreflightReport assembleReport(ProviderAdapter adapter, LlmRequest request, Supplier<EmissionContext> ctxSupplier) {
        // When telemetry is disabled, no span is opened and no capability attributes are emitted.
        // The report is built by buildReport with the same steps.
        if (!telemetry.enabled()) {
            return buildReport(adapter, request, ctxSupplier.get());
        }
        BridgeSpan span = telemetry.start("llmbridge.request.preflight_report", Map.of("llmbridge.target_provider", adapter.providerId()));
        PreflightReport report;
        // The scope is a try-with-resources resource, so it closes before the outer finally ends
        // the span. The span is ended on both success and failure.
        try (BridgeScope scope = telemetry.makeCurrent(span)) {
            try {
                // The context supplier runs inside the try, so a failure while resolving
                // capabilities is also recorded on the span with its error kind.
                EmissionContext ctx = ctxSupplier.get();
                // Reserved keys are stripped once, and that stripped request is what shaping, the
                // telemetry attributes and both assessments see. buildReport does the same without
                // the span. Keep both paths in step.
                LlmRequest stripped = EmissionPipeline.stripReservedKeys(request);
                ShapedRequest shaped = emission.shape(adapter, stripped, EmissionPipeline.Mode.PREFLIGHT, ctx);
                LlmBridgeCapabilityAttributes.emit(telemetry, span, adapter, stripped, shaped, ctx);
                report = new PreflightReport(
                    shaped,
                    CapabilityAdvisor.assess(stripped, ctx, shaped),
                    ConstraintAssessor.assess(stripped, ctx, shaped).findings()
                );
            } catch (Throwable t) {
                String kind = errorKind(t);
                telemetry.attr(span, "llmbridge.error.kind", kind);
                telemetry.error(span, t, kind);
                // Rethrowing the caught Throwable compiles only because the try block throws no
                // checked exceptions. Adding a call that declares one would break compilation
                // here.
                throw t;
            }
        } finally {
            telemetry.end(span);
        }
        return report;
    }

    private PreflightReport buildReport(ProviderAdapter adapter, LlmRequest request, EmissionContext ctx) {
        LlmRequest stripped = EmissionPipeline.stripReservedKeys(request);
        ShapedRequest shaped = emission.shape(adapter, stripped, EmissionPipeline.Mode.PREFLIGHT, ctx);
        return new PreflightReport(
            shaped,
            CapabilityAdvisor.assess(stripped, ctx, shaped),
            ConstraintAssessor.assess(stripped, ctx, shaped).findings()
        );
    }

    /**
     * Introspect capabilities for a specific provider and model.
     *
     * @param providerId the provider to query
     * @param modelId    the model ID to look up
     * @return the capabilities the provider resolves for this model, or empty if unknown
     * @throws IllegalArgumentException if either id is blank
     */
    public Optional<ModelCapabilities> inspectCapabilities(String providerId, String modelId) {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(modelId, "modelId");
        // Blank checks follow the null checks, so null raises NullPointerException and blank
        // raises IllegalArgumentException.
        if (providerId.isBlank()) {
            throw new IllegalArgumentException("providerId must not be blank");
        }
        if (modelId.isBlank()) {
            throw new IllegalArgumentException("modelId must not be blank");
        }
        return adapter(providerId).resolveCapabilities(modelId);
    }

    /**
     * Enumerate the losses the provider declares when rendering a canonical response.
     *
     * @param providerId the provider adapter that will render the response
     * @param response   the canonical response
     * @return declared response-side losses
     */
    public List<LossEvent> enumerateResponseDrops(String providerId, LlmResponse response) {
        return adapter(providerId).enumerateResponseDrops(response);
    }

    /**
     * Detect which registered providers match the supplied native JSON shape.
     *
     * <p>Matches are sorted by {@link Confidence} and then provider id; the first one is the
     * primary result and the rest are alternatives.
     */
    public DetectionResult detect(JsonNode nativeJson) {
        List<DetectionResult.Match> matches = new ArrayList<>();
        for (ProviderAdapter adapter : registry.all()) {
            Confidence c = adapter.matchConfidence(nativeJson);
            // Adapters reporting NONE are left out entirely, so they never appear among the
            // alternatives.
            if (c != Confidence.NONE) {
                matches.add(new DetectionResult.Match(adapter.providerId(), c));
            }
        }
        if (matches.isEmpty()) {
            // No adapter matched, so the result has confidence NONE, a null primary id and no
            // alternatives.
            return new DetectionResult(Confidence.NONE, null, List.of());
        }
        // The primary is the match first in Confidence's natural ordering. Ties fall to the
        // lexicographically smaller provider id, so the result does not depend on the order of
        // registry.all().
        matches.sort(Comparator.comparing(DetectionResult.Match::confidence).thenComparing(DetectionResult.Match::providerId));
        Confidence best = matches.get(0).confidence();
        String primary = matches.get(0).providerId();
        // subList is a view backed by matches. That list is not touched again after this point.
        List<DetectionResult.Match> alternatives = matches.subList(1, matches.size());
        return new DetectionResult(best, primary, alternatives);
    }

    /**
     * Validate a native JSON body structurally against a provider, then try converting it to
     * canonical.
     *
     * @param providerId the target provider to validate against
     * @param nativeJson the native JSON body
     * @return a {@link ValidationResult} with the structural or conversion errors, if any
     */
    public ValidationResult validate(String providerId, JsonNode nativeJson) {
        ProviderAdapter adapter = adapter(providerId);
        // Structural errors short-circuit. Canonical conversion is attempted only when there are
        // none.
        List<String> structuralErrors = adapter.validateNativeRequest(nativeJson);
        if (!structuralErrors.isEmpty()) {
            return ValidationResult.invalid(providerId, structuralErrors);
        }
        try {
            // The converted value is discarded. Only whether conversion throws matters, and any
            // Exception becomes one formatted error. Errors are not caught.
            adapter.toCanonical(nativeJson);
            return ValidationResult.valid(providerId);
        } catch (Exception e) {
            return ValidationResult.invalid(providerId, List.of(JsonErrors.formatValidationError(e)));
        }
    }

    /**
     * Surface-aware request-body validation: the provider must support request documents on
     * {@code surface}, and structural validation uses that surface's rules before the canonical
     * conversion is tried.
     */
    public ValidationResult validate(String providerId, JsonNode nativeJson, DeploymentSurface surface) {
        ProviderAdapter adapter = adapter(providerId);
        // An unsupported surface throws here instead of producing an invalid result.
        DeploymentSupport.require(adapter, EmissionDirection.REQUEST, EmissionTransport.DOCUMENT, surface);
        List<String> structuralErrors = adapter.validateNativeRequest(nativeJson, surface);
        if (!structuralErrors.isEmpty()) {
            return ValidationResult.invalid(providerId, structuralErrors);
        }
        try {
            adapter.toCanonical(nativeJson);
            return ValidationResult.valid(providerId);
        } catch (Exception e) {
            return ValidationResult.invalid(providerId, List.of(JsonErrors.formatValidationError(e)));
        }
    }

    /**
     * Detect the provider and then validate against the detected provider.
     *
     * @return the detection result and a validation result if a provider was detected, otherwise
     *         {@code null} for the validation half
     */
    public DetectionValidation detectAndValidate(JsonNode nativeJson) {
        DetectionResult detection = detect(nativeJson);
        // When nothing is detected, the validation half is null, not an invalid result.
        if (!detection.isDetected()) {
            return new DetectionValidation(detection, null);
        }
        // Validation uses the surface-agnostic overload against the primary provider only.
        ValidationResult validation = validate(detection.providerId(), nativeJson);
        return new DetectionValidation(detection, validation);
    }

    public static final class Builder {

        private ProviderRegistry registry;
        private List<ProviderAdapter> extraAdapters;
        private FidelityPolicy policy;
        private FidelityConfig fidelityConfig;
        private BridgeTelemetry telemetry;
        private LossPolicy lossPolicy;
        private UnknownModelPolicy unknownModelPolicy;
        private CapabilityPolicy capabilityPolicy;
        /**
         * Discovery is on by default. When turned off, it affects both adapters and transform
         * providers in build().
         */
        private boolean discoverThirdPartyProviders = true;
        private CompressionConfig compressionConfig;
        private CompressionPolicy compressionPolicy;
        private List<String> redactionSelection;
        private ModalityGatingConfig modalityGatingConfig;
        private boolean allowModalityOverrides = true;
        /**
         * Relaxation is off by default, even though overrides themselves are allowed by default.
         */
        private boolean allowModalityOverrideRelaxation = false;
        private ModelIdTranslator modelIdTranslator = ModelIdTranslator.builtIn();
        private final List<io.elbetix.llmbridge4j.core.compression.CompressionTransform> inlineCompressionTransforms = new ArrayList<>();
        private final List<io.elbetix.llmbridge4j.core.transform.TransformProvider> externalCompressionProviders = new ArrayList<>();
        private final LinkedHashMap<
            io.elbetix.llmbridge4j.core.capability.InlineCapabilityProvider.RegistrationKey,
            ModelCapabilities
        > inlineRegistrations = new LinkedHashMap<>();

        private Builder() {}

        /** Use a copy of an explicit registry instead of discovery. */
        public Builder registry(ProviderRegistry registry) {
            // The registry is stored as given and copied at build, so later changes to it before
            // build() are seen.
            this.registry = Objects.requireNonNull(registry, "registry must not be null");
            return this;
        }

        /** Add a single adapter on top of the registry, or instead of discovery when no registry is set. */
        public Builder adapter(ProviderAdapter adapter) {
            Objects.requireNonNull(adapter, "adapter must not be null");
            // The list stays null until the first adapter is added. build() treats null as "no
            // explicit adapters" when choosing discovery.
            if (this.extraAdapters == null) {
                this.extraAdapters = new ArrayList<>();
            }
            this.extraAdapters.add(adapter);
            return this;
        }

        /** Set the fidelity policy; cannot be combined with {@link #fidelityConfig}. */
        public Builder policy(FidelityPolicy policy) {
            this.policy = Objects.requireNonNull(policy, "policy must not be null");
            return this;
        }

        /** Supply a pre-built {@link FidelityConfig}; a builder {@link #telemetry} replaces its telemetry. */
        public Builder fidelityConfig(FidelityConfig fidelityConfig) {
            this.fidelityConfig = Objects.requireNonNull(fidelityConfig, "fidelityConfig must not be null");
            return this;
        }

        /** Set the telemetry sink. */
        public Builder telemetry(BridgeTelemetry telemetry) {
            this.telemetry = Objects.requireNonNull(telemetry, "telemetry must not be null");
            return this;
        }

        /**
         * Set the {@link LossPolicy} controlling what happens when a lossy conversion would
         * occur.
         *
         * <p>Default: {@link LossPolicy#COERCE}.
         */
        public Builder lossPolicy(LossPolicy lossPolicy) {
            this.lossPolicy = Objects.requireNonNull(lossPolicy, "lossPolicy must not be null");
            return this;
        }

        /**
         * Set the {@link UnknownModelPolicy} for handling unknown model IDs.
         *
         * <p>Default: {@link UnknownModelPolicy#OPTIMISTIC}.
         */
        public Builder unknownModelPolicy(UnknownModelPolicy unknownModelPolicy) {
            this.unknownModelPolicy = Objects.requireNonNull(unknownModelPolicy, "unknownModelPolicy must not be null");
            return this;
        }

        /**
         * Set the {@link CapabilityPolicy} used by request shaping.
         *
         * <p>Default: {@link CapabilityPolicy#ADVISORY_ONLY}.
         */
        public Builder capabilityPolicy(CapabilityPolicy capabilityPolicy) {
            this.capabilityPolicy = Objects.requireNonNull(capabilityPolicy, "capabilityPolicy must not be null");
            return this;
        }

        /**
         * When true (default), adapters keep their third-party providers and transform providers
         * are discovered through {@link ServiceLoader}.
         */
        public Builder discoverThirdPartyProviders(boolean enabled) {
            this.discoverThirdPartyProviders = enabled;
            return this;
        }

        /**
         * Register inline capabilities for a specific provider/model pair. They are offered to
         * every adapter through an {@link InlineCapabilityProvider}; the build fails if the
         * targeted provider's adapter does not accept it.
         *
         * @param providerId the provider this entry belongs to
         * @param modelId    the model ID to register
         * @param caps       the capability metadata to return for this pair
         */
        public Builder registerModel(String providerId, String modelId, ModelCapabilities caps) {
            Objects.requireNonNull(providerId, "providerId");
            Objects.requireNonNull(modelId, "modelId");
            Objects.requireNonNull(caps, "caps");
            // The LinkedHashMap keeps insertion order. A repeated provider/model pair replaces the
            // capabilities but keeps its original position.
            this.inlineRegistrations.put(new InlineCapabilityProvider.RegistrationKey(providerId, modelId), caps);
            return this;
        }

        /** Set the compression configuration. */
        public Builder compression(CompressionConfig compressionConfig) {
            this.compressionConfig = Objects.requireNonNull(compressionConfig, "compressionConfig must not be null");
            return this;
        }

        /** Register an inline {@link io.elbetix.llmbridge4j.core.compression.CompressionTransform}. */
        public Builder registerCompressionTransform(io.elbetix.llmbridge4j.core.compression.CompressionTransform transform) {
            Objects.requireNonNull(transform, "transform must not be null");
            this.inlineCompressionTransforms.add(transform);
            return this;
        }

        /** Set the compression policy. Default: {@link CompressionPolicy#PERMISSIVE}. */
        public Builder compressionPolicy(CompressionPolicy compressionPolicy) {
            this.compressionPolicy = Objects.requireNonNull(compressionPolicy, "compressionPolicy must not be null");
            return this;
        }

        /** Select the redaction transforms to apply. */
        public Builder redactions(List<String> selection) {
            // The selection is snapshotted with List.copyOf, which also rejects null elements.
            this.redactionSelection = List.copyOf(Objects.requireNonNull(selection, "selection must not be null"));
            return this;
        }

        /**
         * Configure the bridge-owned modality gate. Default is
         * {@link ModalityGatingConfig#ALLOW_ALL}.
         */
        public Builder modalityGating(ModalityGatingConfig config) {
            this.modalityGatingConfig = Objects.requireNonNull(config, "config must not be null");
            return this;
        }

        /** Whether per-request modality gating overrides are allowed (default {@code true}). */
        public Builder allowModalityOverrides(boolean allow) {
            this.allowModalityOverrides = allow;
            return this;
        }

        /** Whether a per-request override may relax the configured gating (default {@code false}). */
        public Builder allowModalityOverrideRelaxation(boolean allow) {
            this.allowModalityOverrideRelaxation = allow;
            return this;
        }

        /**
         * Override the {@link ModelIdTranslator}; {@code null} restores
         * {@link ModelIdTranslator#builtIn()}, the default.
         */
        public Builder modelIdTranslator(ModelIdTranslator translator) {
            // Passing null resets to the built-in translator instead of storing null.
            this.modelIdTranslator = translator != null ? translator : ModelIdTranslator.builtIn();
            return this;
        }

        /**
         * Register a {@link io.elbetix.llmbridge4j.core.transform.TransformProvider}; it is added
         * after the built-in and inline transform providers.
         */
        public Builder compressionProvider(io.elbetix.llmbridge4j.core.transform.TransformProvider provider) {
            Objects.requireNonNull(provider, "provider must not be null");
            this.externalCompressionProviders.add(provider);
            return this;
        }

        public LlmBridge build() {
            // policy and fidelityConfig are mutually exclusive, because the config carries its own
            // policy.
            if (this.policy != null && this.fidelityConfig != null) {
                throw new IllegalStateException("Cannot set both policy() and fidelityConfig() — use one or the other");
            }

            ProviderRegistry effective;
            if (this.registry != null) {
                // The registry is copied, so registering the extra adapters does not change the
                // caller's registry.
                effective = ProviderRegistry.copyOf(this.registry);
                if (this.extraAdapters != null) for (ProviderAdapter a : this.extraAdapters) effective.register(a);
            } else if (this.extraAdapters != null) {
                // With explicit adapters and no registry, discovery is skipped and only these
                // adapters are present.
                effective = ProviderRegistry.of(this.extraAdapters.toArray(new ProviderAdapter[0]));
            } else {
                // Discovery is used only when neither a registry nor any adapter was given.
                effective = ProviderRegistry.discover();
            }

            // Filtering applies to every adapter, including explicitly supplied ones. It runs
            // before the inline wrapping, so inline capabilities sit on the filtered adapters.
            if (!this.discoverThirdPartyProviders) {
                // Replace every adapter with its variant without third-party providers.
                ProviderRegistry filtered = ProviderRegistry.empty();
                for (ProviderAdapter a : effective.all()) {
                    filtered.register(a.withoutThirdPartyProviders());
                }
                effective = filtered;
            }

            if (!this.inlineRegistrations.isEmpty()) {
                InlineCapabilityProvider inline = new InlineCapabilityProvider(this.inlineRegistrations);
                ProviderRegistry enhanced = ProviderRegistry.empty();
                for (ProviderAdapter a : effective.all()) {
                    // All adapters share the same inline provider instance, which holds every
                    // registration.
                    ProviderAdapter extended = a.withExtraCapabilityProviders(java.util.List.of(inline));
                    // An adapter returning itself ignores the inline provider; that is only an error
                    // when a registration targets that provider, which would silently vanish.
                    if (
                        extended == a &&
                        this.inlineRegistrations.keySet().stream().anyMatch(k -> k.providerId().equals(a.providerId()))
                    ) {
                        throw new IllegalStateException(
                            "registerModel(...) targets provider '" +
                                a.providerId() +
                                "' but its adapter does not support inline capability registration " +
                                "(withExtraCapabilityProviders returned the same instance)"
                        );
                    }
                    enhanced.register(extended);
                }
                effective = enhanced;
            }

            // Resolve to one config up front; a builder telemetry overrides the supplied config's.
            FidelityConfig config;
            // With both a config and builder telemetry, only the telemetry is replaced. The
            // policy, redactor and snapshot cap are kept.
            if (this.fidelityConfig != null) {
                if (this.telemetry != null) {
                    config = new FidelityConfig(
                        this.fidelityConfig.policy(),
                        this.telemetry,
                        this.fidelityConfig.redactor(),
                        this.fidelityConfig.snapshotSizeCapBytes()
                    );
                } else {
                    config = this.fidelityConfig;
                }
            } else {
                FidelityPolicy p = this.policy != null ? this.policy : FidelityPolicy.LOSSLESS_SAME_PROVIDER_PREFERRED;
                BridgeTelemetry t = this.telemetry != null ? this.telemetry : BridgeTelemetry.NOOP;
                config = new FidelityConfig(p, t, SnapshotRedactors.productionSafe(),
                    FidelityConfig.DEFAULT_SNAPSHOT_SIZE_CAP_BYTES);
            }

            LossPolicy effectiveLoss = this.lossPolicy != null ? this.lossPolicy : LossPolicy.COERCE;
            UnknownModelPolicy effectiveUnknown = this.unknownModelPolicy != null
                ? this.unknownModelPolicy
                : UnknownModelPolicy.OPTIMISTIC;
            CapabilityPolicy effectiveCapabilityPolicy = this.capabilityPolicy != null
                ? this.capabilityPolicy
                : CapabilityPolicy.ADVISORY_ONLY;

            CompressionConfig effectiveCompression = this.compressionConfig != null ? this.compressionConfig : CompressionConfig.builder().build();
            CompressionPolicy effectiveCompressionPolicy = this.compressionPolicy != null ? this.compressionPolicy : CompressionPolicy.PERMISSIVE;

            // Transform providers in order: built-in compression, built-in redaction, inline
            // transforms, external providers, then ServiceLoader discoveries (elevated if default).
            List<io.elbetix.llmbridge4j.core.transform.TransformProvider> transformProviders = new ArrayList<>();
            // The order here is the order the registry receives: built-in compression, built-in
            // redaction, inline transforms, external providers, then discovered ones.
            transformProviders.add(
                new BuiltInCompressionTransformProvider(
                    io.elbetix.llmbridge4j.core.compression.BuiltInCompressions.transforms(effectiveCompression, SHARED_MAPPER)
                )
            );
            transformProviders.add(new BuiltInRedactionTransformProvider());
            if (!this.inlineCompressionTransforms.isEmpty()) {
                transformProviders.add(new InlineCompressionTransformProvider(List.copyOf(this.inlineCompressionTransforms)));
            }
            transformProviders.addAll(this.externalCompressionProviders);
            // ServiceLoader discovery follows the same flag that strips third-party adapter
            // providers. It loads through TransformProvider's own class loader, not the thread
            // context loader.
            if (this.discoverThirdPartyProviders) {
                for (io.elbetix.llmbridge4j.core.transform.TransformProvider p : ServiceLoader.load(
                    io.elbetix.llmbridge4j.core.transform.TransformProvider.class,
                    io.elbetix.llmbridge4j.core.transform.TransformProvider.class.getClassLoader()
                )) {
                    transformProviders.add(TransformProviderPriority.elevateIfDefault(p));
                }
            }
            TransformRegistry transformRegistry = new TransformRegistry(
                transformProviders,
                io.elbetix.llmbridge4j.core.compression.BuiltInCompressions.descriptors(),
                io.elbetix.llmbridge4j.core.compression.CompressionFacets::synthesizeDescriptor
            );

            // Resolve the configured selection against this registry now, so unknown ids fail at build time.
            List<String> builderSelection;
            // Precedence is facet selection, then profile, then the explicit transform list. Only
            // the first that is set is used.
            if (effectiveCompression.facetSelection() != null) {
                builderSelection = effectiveCompression.facetSelection().resolveAgainst(
                    transformRegistry.byFamily(TransformFamily.COMPRESSION)
                );
            } else if (effectiveCompression.profile() != null) {
                builderSelection = List.of(effectiveCompression.profile());
            } else {
                builderSelection = effectiveCompression.transforms();
            }
            // The resolved value is discarded. The call exists so that unknown ids fail at build
            // time. A null or empty selection skips the check.
            if (builderSelection != null && !builderSelection.isEmpty()) {
                transformRegistry.resolveSelection(builderSelection);
            }

            // System::nanoTime is passed as the engine's clock source.
            CompressionEngine compressionEngine = new CompressionEngine(
                transformRegistry,
                effectiveCompression,
                effectiveCompressionPolicy,
                config.telemetry(),
                SHARED_MAPPER,
                System::nanoTime
            );

            // Every registered redaction transform is available; the selection decides which run.
            List<String> effectiveRedactionSelection = redactionSelection != null ? redactionSelection : List.of();
            RedactionEngine redactionEngine = new RedactionEngine(
                transformRegistry.allRedactionTransforms(),
                effectiveRedactionSelection
            );

            ModalityGatingConfig effectiveGating = this.modalityGatingConfig != null ? this.modalityGatingConfig : ModalityGatingConfig.ALLOW_ALL;
            ModalityGatingEngine modalityGatingEngine = new ModalityGatingEngine(
                effectiveGating,
                config.telemetry(),
                this.allowModalityOverrides,
                this.allowModalityOverrideRelaxation
            );

            // Telemetry is taken from the resolved config, so a supplied fidelityConfig's
            // telemetry applies when no builder telemetry was set.
            return new LlmBridge(
                effective,
                new FidelityEngine(ENGINE_CAPABILITY, config, SHARED_MAPPER),
                config.telemetry(),
                effectiveLoss,
                effectiveUnknown,
                effectiveCapabilityPolicy,
                compressionEngine,
                transformRegistry,
                redactionEngine,
                modalityGatingEngine,
                this.modelIdTranslator
            );
        }
    }
}
