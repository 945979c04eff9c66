/*
 * Translates between canonical LLM requests, responses and stream events and the Bedrock Converse
 * JSON format by delegating to a request mapper, a response mapper, a stream transformer and a
 * stream encoder that share one ObjectMapper and clock. The constructor builds a capability
 * resolver chain with the built-in provider first, then ServiceLoader-discovered providers when
 * discovery is on, then caller-supplied extras. The with/without methods never mutate; they
 * rebuild a whole new adapter from the kept mapper, extras, discovery flag and clock. Request
 * shaping checks the deployment surface first, then maps the body and collects losses into one
 * list. Separate checks sniff and validate raw JSON without any mapping.
 */
package io.elbetix.llmbridge4j.bedrock.converse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.bedrock.converse.capability.BuiltInBedrockConverseCapabilityProvider;
import io.elbetix.llmbridge4j.bedrock.converse.capability.PermissiveBedrockConverseCapabilities;
import io.elbetix.llmbridge4j.core.capability.CapabilityProviderPriority;
import io.elbetix.llmbridge4j.core.capability.ChainCapabilityResolver;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilityProvider;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfileResolver;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSupport;
import io.elbetix.llmbridge4j.core.deployment.EmissionCapability;
import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.fidelity.EmissionEvidence;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.model.Confidence;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamChunk;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamEgressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.time.InstantSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider adapter for the Bedrock Converse API.
 *
 * <p>Composes the request and response mappers to provide the full
 * canonical ↔ Converse translation surface.
 *
 * <p>Provider ID: {@code "bedrock-converse"}. {@link #nativeRequestModel(JsonNode)} reads
 * {@code modelId} (or {@code model}) from the request body; {@link #nativeResponseModel(JsonNode)}
 * always returns {@code null}.
 */
public final class BedrockConverseAdapter implements ProviderAdapter {

    /**
     * Used only for the debug message logged when a model id resolves to no catalogued
     * capabilities.
     */
    private static final Logger log = LoggerFactory.getLogger(BedrockConverseAdapter.class);

    private final ObjectMapper mapper;
    /**
     * Kept so that withExtraCapabilityProviders and withoutThirdPartyProviders can rebuild the
     * chain with the same caller extras.
     */
    private final List<ModelCapabilityProvider> userExtras;
    private final boolean discoverServices;
    private final java.time.InstantSource clock;
    private final ChainCapabilityResolver resolver;
    private final BedrockConverseRequestMapper requestMapper;
    private final BedrockConverseResponseMapper responseMapper;
    /**
     * One shared instance, returned by the no-argument streamToCanonical; the spec overload builds
     * a fresh transformer instead.
     */
    private final BedrockConverseStreamTransformer streamTransformer;

    /**
     * Every constructor funnels into the four-argument one, with a default mapper, no extras,
     * discovery on and the system clock where not given.
     */
    public BedrockConverseAdapter() {
        this(LlmBridge4jMapper.create());
    }

    public BedrockConverseAdapter(ObjectMapper mapper) {
        this(mapper, List.of());
    }

    public BedrockConverseAdapter(ObjectMapper mapper, List<ModelCapabilityProvider> extraProviders) {
        this(mapper, extraProviders, true);
    }

    public BedrockConverseAdapter(java.time.InstantSource clock) {
        this(LlmBridge4jMapper.create(), List.of(), true, clock);
    }

    public BedrockConverseAdapter(
        ObjectMapper mapper,
        List<ModelCapabilityProvider> extraProviders,
        boolean discoverServices
    ) {
        this(mapper, extraProviders, discoverServices, java.time.InstantSource.system());
    }

    public BedrockConverseAdapter(
        ObjectMapper mapper,
        List<ModelCapabilityProvider> extraProviders,
        boolean discoverServices,
        InstantSource clock
    ) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.clock = Objects.requireNonNull(clock, "clock");
        // A null list becomes empty; List.copyOf makes an immutable copy, so later changes to the
        // caller's list have no effect, and it throws on null elements.
        this.userExtras = extraProviders == null ? List.of() : List.copyOf(extraProviders);
        this.discoverServices = discoverServices;
        // Chain order is fixed: the built-in provider, then discovered providers, then user
        // extras.
        var chain = new ArrayList<ModelCapabilityProvider>();
        // The built-in provider's model profiles are loaded through its own class loader and
        // receive the same discoverServices flag as the outer discovery.
        chain.add(
            new BuiltInBedrockConverseCapabilityProvider(
                ModelProfileResolver.fromServiceLoader(
                    BuiltInBedrockConverseCapabilityProvider.class.getClassLoader(),
                    discoverServices
                )
            )
        );
        // Discovery uses this adapter's class loader and is switched off by
        // withoutThirdPartyProviders.
        if (discoverServices) {
            // Capability providers discovered via ServiceLoader; default-priority ones are elevated.
            for (var p : ServiceLoader.load(ModelCapabilityProvider.class, BedrockConverseAdapter.class.getClassLoader())) {
                chain.add(CapabilityProviderPriority.elevateIfDefault(p));
            }
        }
        // User extras always come after every discovered provider.
        chain.addAll(userExtras);
        this.resolver = new ChainCapabilityResolver(chain);
        this.requestMapper = new BedrockConverseRequestMapper(mapper);
        this.responseMapper = new BedrockConverseResponseMapper(mapper, clock);
        this.streamTransformer = new BedrockConverseStreamTransformer(mapper, clock);
    }

    @Override
    public ProviderAdapter withExtraCapabilityProviders(List<ModelCapabilityProvider> extras) {
        // A null or empty list returns this same instance, so no chain is rebuilt.
        if (extras == null || extras.isEmpty()) {
            return this;
        }
        // Existing extras come first, then the new ones; the new adapter rescans ServiceLoader
        // when discovery is on.
        var merged = new ArrayList<>(userExtras);
        merged.addAll(extras);
        return new BedrockConverseAdapter(mapper, merged, discoverServices, clock);
    }

    @Override
    public ProviderAdapter withoutThirdPartyProviders() {
        // Keeps the user extras but turns discovery off, so the new chain holds only the built-in
        // provider and those extras.
        return new BedrockConverseAdapter(mapper, userExtras, false, clock);
    }

    @Override
    public String providerId() {
        return "bedrock-converse";
    }

    @Override
    public String displayName() {
        return "Amazon Bedrock Converse";
    }

    @Nullable
    @Override
    public String nativeRequestModel(JsonNode nativeRequest) {
        Objects.requireNonNull(nativeRequest, "nativeRequest");
        // Read modelId and fall back to model.
        JsonNode modelId = nativeRequest.get("modelId");
        if (modelId == null) {
            modelId = nativeRequest.get("model");
        }
        // The fallback to model happens only when modelId is absent, so {"modelId": 5, "model":
        // "x"} returns null; a JSON null modelId also yields null without consulting model.
        return (modelId != null && modelId.isTextual()) ? modelId.textValue() : null;
    }

    @Nullable
    @Override
    public String nativeResponseModel(JsonNode nativeResponse) {
        Objects.requireNonNull(nativeResponse, "nativeResponse");
        // Converse responses do not carry the model id in the body.
        return null;
    }

    @Override
    public Set<EmissionCapability> emissionCapabilities() {
        // Only request relay is advertised; prepareNative checks the target surface against this
        // adapter before mapping.
        return Set.of(EmissionCapability.requestRelay());
    }

    /**
     * Native knob keys the Bedrock Converse request mapper routes ({@code additionalModelRequestFields},
     * {@code citations_enabled}), each surfaced as a {@link BedrockConverseMetadata} {@code ProviderKey}.
     *
     * @return the native knob keys wired into the Converse body.
     */
    @Override
    public Set<String> routedKeys() {
        return BedrockConverseMetadata.routedKeys();
    }

    @Override
    public Optional<ModelCapabilities> resolveCapabilities(String modelId) {
        // Unlike the request path, an uncatalogued model yields an empty Optional here rather than
        // permissive capabilities.
        return resolver.resolve(providerId(), modelId);
    }

    private ModelCapabilities resolveCapabilitiesForRequest(String modelId) {
        var resolved = resolver.resolve(providerId(), modelId);
        if (resolved.isPresent()) {
            return resolved.get();
        }
        // An uncatalogued model id is not rejected; permissive Converse capabilities are assumed instead.
        log.debug("bedrock-converse: model '{}' is uncatalogued; using permissive Converse capabilities", modelId);
        return PermissiveBedrockConverseCapabilities.create();
    }

    @Override
    public ShapedRequest prepareNative(LlmRequest request, EmissionContext ctx) {
        // The surface check runs for REQUEST direction and DOCUMENT transport before any body is
        // built.
        io.elbetix.llmbridge4j.core.deployment.DeploymentSurface surface = ctx.target().surface();
        DeploymentSupport.require(
            this,
            io.elbetix.llmbridge4j.core.deployment.EmissionDirection.REQUEST,
            io.elbetix.llmbridge4j.core.deployment.EmissionTransport.DOCUMENT,
            surface
        );
        // Capabilities are resolved from the model id, falling back to permissive ones, only
        // through this supplier when the context does not already provide them.
        ModelCapabilities caps = ctx.capabilitiesOr(() -> resolveCapabilitiesForRequest(request.model()));
        // One loss list is shared by the request mapper, the foreign-metadata scan and the
        // carriage proofs, so the proofs see every loss added before them.
        List<LossEvent> losses = new ArrayList<>();
        ObjectNode body = requestMapper.toNative(request, caps, losses);
        // Metadata on input parts that carries another provider's prefix, rather than
        // "bedrock-converse:", is recorded as a loss at paths under "/input".
        ProviderMetadata.enumerateForeignPartMetadata(request.input(), "/input", providerId() + ":", providerId(), losses);
        // No extra headers are produced; the model id is passed through unchanged from the
        // request.
        return new ShapedRequest(
            request.model(),
            body,
            Map.of(),
            losses,
            BedrockPartialMessageCarriage.proofs(request, body, losses)
        );
    }

    @Override
    public LlmRequest toCanonical(JsonNode nativeRequest, List<LossEvent> lossCollector) {
        // Capabilities are resolved only when the request names a model; otherwise none are passed.
        String modelId = nativeRequestModel(nativeRequest);
        // With no textual model id, null capabilities are handed to the mapper instead of
        // permissive ones.
        ModelCapabilities caps = modelId != null ? resolveCapabilitiesForRequest(modelId) : null;
        return requestMapper.toCanonical(nativeRequest, caps, lossCollector);
    }

    @Override
    public LlmResponse toCanonicalResponse(JsonNode nativeResponse, List<LossEvent> lossCollector) {
        return responseMapper.toCanonical(nativeResponse, lossCollector);
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, EmissionEvidence evidence) {
        Objects.requireNonNull(evidence, "evidence");
        // Only the evidence's loss list is forwarded; a null evidence fails fast.
        return fromCanonicalResponse(response, evidence.losses());
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, EmissionContext ctx, EmissionEvidence evidence) {
        Objects.requireNonNull(evidence, "evidence");
        // Forwards the evidence's losses to the overload that takes a context and a loss list.
        return fromCanonicalResponse(response, ctx, evidence.losses());
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, List<LossEvent> lossCollector) {
        // A null collector is replaced by a throwaway list, so losses from that call are
        // discarded.
        return responseMapper.fromCanonical(response, lossCollector != null ? lossCollector : new ArrayList<>());
    }

    @Override
    public List<LossEvent> enumerateResponseDrops(LlmResponse response) {
        return responseMapper.enumerateDrops(response, providerId());
    }

    @Override
    public FlowableTransformer<String, OrEvent> streamToCanonical() {
        // Returns the same transformer on every call.
        return streamTransformer;
    }

    @Override
    public FlowableTransformer<String, OrEvent> streamToCanonical(StreamIngressSpec spec) {
        // Each call gets its own transformer bound to the given spec.
        return new BedrockConverseStreamTransformer(mapper, clock, spec);
    }

    /**
     * A new encoder is built per call, so each egress stream writes into its own spec's loss list.
     */
    @Override
    public FlowableTransformer<OrEvent, String> streamFromCanonical(StreamEgressSpec spec) {
        // The encoder is handed the losses collected on the spec.
        return new BedrockConverseStreamEncoder(mapper, spec.losses());
    }

    @Override
    public FlowableTransformer<OrEvent, StreamChunk> streamChunksFromCanonical(StreamEgressSpec spec) {
        // Same encoder as streamFromCanonical, emitting chunks instead of plain strings.
        return new BedrockConverseStreamEncoder(mapper, spec.losses()).chunks();
    }

    @Override
    public Confidence matchConfidence(JsonNode nativeJson) {
        // Null or non-object input scores NONE before any field is read.
        if (!(nativeJson != null && nativeJson.isObject())) {
            return Confidence.NONE;
        }
        JsonNode messages = nativeJson.get("messages");
        // A messages array is required; without it no other Converse field raises the score.
        if (!(messages != null && messages.isArray())) {
            return Confidence.NONE;
        }
        // Presence of either key is enough, whatever its value.
        if (nativeJson.has("inferenceConfig") || nativeJson.has("toolConfig")) {
            return Confidence.HIGH;
        }
        JsonNode system = nativeJson.get("system");
        // A system array is the last signal: {"messages": []} alone scores NONE, while adding
        // "system": [] scores HIGH; only NONE and HIGH are ever returned.
        if (system != null && system.isArray()) {
            return Confidence.HIGH;
        }
        return Confidence.NONE;
    }

    @Override
    public List<String> validateNativeRequest(JsonNode nativeJson) {
        if (!(nativeJson != null && nativeJson.isObject())) {
            // Non-object input short-circuits with a single root-level error.
            return List.of("/: request must be a JSON object");
        }
        List<String> errors = new ArrayList<>();
        // Minimal required-fields check: messages array.
        JsonNode messages = nativeJson.get("messages");
        // A JSON null counts as missing; {"messages": {}} yields "/messages: must be an array",
        // and an empty array passes.
        if (messages == null || messages.isNull()) {
            errors.add("/messages: required field missing");
        } else if (!messages.isArray()) {
            errors.add("/messages: must be an array");
        }
        // An empty list means the request passed the check.
        return errors;
    }
}
