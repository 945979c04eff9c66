/*
 * Translates between OpenAI Responses wire bodies and the canonical LlmRequest and LlmResponse,
 * streams included, and reports each value it cannot carry as a LossEvent. Request ingress walks a
 * working copy of the body and removes each member as it is mapped, so whatever is left at the end
 * is captured as prefixed cargo. Request egress rebuilds the body member by member, and
 * prepareNative then adds losses for canonical fields that have no Responses member. Item, tool
 * and response mapping all go through one shared OpenAiResponsesResponseMapper, which also backs
 * the stream transformer and encoders. A relay target changes what is kept: other providers'
 * metadata rides a carriage envelope instead of being reported as dropped. The capability chain is
 * built once per instance, and the with-methods return new adapters rather than changing this one.
 */
package io.elbetix.llmbridge4j.openai.responses;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.capability.CapabilityProviderPriority;
import io.elbetix.llmbridge4j.core.capability.ChainCapabilityResolver;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilityProvider;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfileResolver;
import io.elbetix.llmbridge4j.core.deployment.CarriageGranularity;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSupport;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.deployment.EmissionCapability;
import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.deployment.EmissionDirection;
import io.elbetix.llmbridge4j.core.deployment.EmissionTransport;
import io.elbetix.llmbridge4j.core.deployment.IngressContext;
import io.elbetix.llmbridge4j.core.fidelity.CarriageProof;
import io.elbetix.llmbridge4j.core.fidelity.EmissionEvidence;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.internal.fidelity.OwnedRequestAdapter;
import io.elbetix.llmbridge4j.core.internal.fidelity.RelayCarriageCodec;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.model.Confidence;
import io.elbetix.llmbridge4j.core.model.InferenceConfig;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ToolSpec;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.ContextManagement;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.PromptTemplate;
import io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier;
import io.elbetix.llmbridge4j.core.or.v1.model.StreamOptions;
import io.elbetix.llmbridge4j.core.or.v1.model.TextConfig;
import io.elbetix.llmbridge4j.core.or.v1.model.Truncation;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;
import io.elbetix.llmbridge4j.core.or.v1.spi.RelayStreamEgressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamChunk;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamEgressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.core.util.OpenWorldCargo;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.elbetix.llmbridge4j.core.util.RelayCargo;
import io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys;
import io.elbetix.llmbridge4j.openai.common.OpenAiEmptyMessageCarriage;
import io.elbetix.llmbridge4j.openai.common.OpenAiInferenceConfigs;
import io.elbetix.llmbridge4j.openai.common.OpenAiPartialMessageCarriage;
import io.elbetix.llmbridge4j.openai.common.OpenAiResponseConstruction;
import io.elbetix.llmbridge4j.openai.responses.capability.BuiltInOpenAiResponsesCapabilityProvider;
import io.elbetix.llmbridge4j.openai.responses.internal.OpenAiResponsesHostedToolHelper;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * OpenAI Responses API provider adapter.
 *
 * <p>The request maps to and from {@link LlmRequest} here: sampling and output limits go to the
 * {@link InferenceConfig}, function tools to {@link ToolSpec}s and the hosted tools, raw, to the
 * {@code openai-responses:_hosted_tools} metadata, the wire {@code metadata} bag to the request
 * metadata and every other root member to {@code openai-responses:} cargo. Items and content parts
 * go through the {@link OpenAiResponsesResponseMapper} codecs, which also map the response body;
 * streaming ingress goes through {@link OpenAiResponsesStreamTransformer} and streaming egress
 * through {@link OpenAiResponsesStreamEncoder}.
 *
 * <p>Model capabilities are resolved through a chain made of the built-in OpenAI Responses provider,
 * any providers discovered via {@link ServiceLoader}, and then the application-supplied providers.
 */
public final class OpenAiResponsesAdapter implements ProviderAdapter, OwnedRequestAdapter {

    /**
     * Factory for the nodes of emitted request bodies.
     */
    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;
    /**
     * Taken from the response mapper so that loss provider ids and cargo prefixes match on every
     * path.
     */
    private static final String PROVIDER_ID = OpenAiResponsesResponseMapper.PROVIDER_ID;
    private static final String PREFIX = OpenAiResponsesResponseMapper.PREFIX;

    /** Carriage is declared at every granularity: items and parts carry their own provider_metadata. */
    private static final CarriageGranularity[] CARRIAGE = {
        CarriageGranularity.TOP_LEVEL, CarriageGranularity.ITEM, CarriageGranularity.CONTENT_PART
    };

    /**
     * Shared with the response mapper and with every stream transformer and encoder this adapter
     * creates.
     */
    private final ObjectMapper mapper;
    /**
     * Only the application-supplied providers, kept so that the with-methods can rebuild the full
     * chain.
     */
    private final List<ModelCapabilityProvider> userExtras;
    /**
     * Controls both SPI provider discovery and whether the built-in provider's profile resolver
     * loads profiles through ServiceLoader.
     */
    private final boolean discoverServices;
    private final ChainCapabilityResolver resolver;
    /**
     * One mapper instance serves request items and tools, response bodies and the streaming
     * classes.
     */
    private final OpenAiResponsesResponseMapper responseMapper;
    /**
     * Built once with the default ingress spec and returned by every no-argument streamToCanonical
     * call.
     */
    private final OpenAiResponsesStreamTransformer streamTransformer;
    private final OpenAiResponseConstruction responseConstruction;

    /** Default constructor — uses {@link LlmBridge4jMapper#create()} and discovers capability providers. */
    public OpenAiResponsesAdapter() {
        // No extra providers, discovery on, and the system response construction.
        this(LlmBridge4jMapper.create(), List.of(), true, OpenAiResponseConstruction.system());
    }

    public OpenAiResponsesAdapter(ObjectMapper mapper, List<ModelCapabilityProvider> extraProviders,
                                  boolean discoverServices, OpenAiResponseConstruction responseConstruction) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.responseConstruction = Objects.requireNonNull(responseConstruction, "responseConstruction");
        // A null list counts as none; List.copyOf also rejects null elements.
        this.userExtras = extraProviders == null ? List.of() : List.copyOf(extraProviders);
        this.discoverServices = discoverServices;
        List<ModelCapabilityProvider> chain = new ArrayList<>();
        // Built-in provider first, then SPI-discovered providers, then user-supplied ones.
        chain.add(new BuiltInOpenAiResponsesCapabilityProvider(
                ModelProfileResolver.fromServiceLoader(
                        BuiltInOpenAiResponsesCapabilityProvider.class.getClassLoader(), discoverServices)));
        if (discoverServices) {
            for (ModelCapabilityProvider p :
                    ServiceLoader.load(ModelCapabilityProvider.class, OpenAiResponsesAdapter.class.getClassLoader())) {
                // Each discovered provider passes through elevateIfDefault before it joins the
                // chain.
                chain.add(CapabilityProviderPriority.elevateIfDefault(p));
            }
        }
        chain.addAll(userExtras);
        this.resolver = new ChainCapabilityResolver(chain);
        this.responseMapper = new OpenAiResponsesResponseMapper(mapper, responseConstruction);
        this.streamTransformer = new OpenAiResponsesStreamTransformer(mapper, responseMapper, StreamIngressSpec.DEFAULT);
    }

    @Override
    public ProviderAdapter withExtraCapabilityProviders(List<ModelCapabilityProvider> extras) {
        if (extras == null || extras.isEmpty()) {
            return this;
        }
        List<ModelCapabilityProvider> merged = new ArrayList<>(userExtras);
        merged.addAll(extras);
        return new OpenAiResponsesAdapter(mapper, merged, discoverServices, responseConstruction);
    }

    @Override
    public ProviderAdapter withoutThirdPartyProviders() {
        // Rebuilds with discovery off, which drops both the SPI providers and the service-loaded
        // model profiles but keeps the application extras.
        return new OpenAiResponsesAdapter(mapper, userExtras, false, responseConstruction);
    }

    @Override
    public Optional<ModelCapabilities> resolveCapabilities(String modelId) {
        return resolver.resolve(PROVIDER_ID, modelId);
    }

    @Override
    public String providerId() { return PROVIDER_ID; }

    @Override public Set<String> routedKeys() { return OpenAiResponsesMetadata.routedKeys(); }

    @Override
    public String displayName() {
        return "OpenAI Responses";
    }

    // ---- deployment-aware request emission ----

    @Override
    public Set<EmissionCapability> emissionCapabilities() {
        // Relay is declared for requests, responses and response streams at all three carriage
        // granularities; plain request documents are declared for the two Azure OpenAI surfaces.
        return Set.of(EmissionCapability.requestRelay(CARRIAGE),
                EmissionCapability.responseRelay(CARRIAGE),
                EmissionCapability.responseStreamRelay(CARRIAGE),
                EmissionCapability.requestDocument(DeploymentSurface.AZURE_OPENAI_CLASSIC),
                EmissionCapability.requestDocument(DeploymentSurface.AZURE_OPENAI_V1));
    }

    @Override
    public ShapedRequest prepareNative(LlmRequest request, EmissionContext ctx) {
        // Surface support is checked before any mapping or loss accounting runs.
        DeploymentSupport.require(this, EmissionDirection.REQUEST, EmissionTransport.DOCUMENT, ctx.target().surface());
        boolean relay = ctx.target().surface() == DeploymentSurface.RELAY;
        List<LossEvent> losses = new ArrayList<>();
        // relay decides whether foreign metadata on items, tools and the request is carried or
        // left out.
        ObjectNode body = toNative(request, relay, losses);
        if (request.config() != null) {
            InferenceConfig config = request.config();
            // topK, seed and stop sequences are nulled before the config is applied in toNative,
            // so this is the only place they are reported.
            if (config.topK() != null) {
                losses.add(LossEvent.dropped(PROVIDER_ID, "/config/top_k", "openai_responses_no_top_k",
                        IntNode.valueOf(config.topK()), PathDomain.CANONICAL, Phase.EGRESS));
            }
            if (config.seed() != null) {
                losses.add(LossEvent.dropped(PROVIDER_ID, "/config/seed", "openai_responses_no_seed",
                        LongNode.valueOf(config.seed()), PathDomain.CANONICAL, Phase.EGRESS));
            }
            if (config.stopSequences() != null && !config.stopSequences().isEmpty()) {
                // The reported value joins the sequences with commas, e.g. ["a","b"] becomes
                // "a,b".
                losses.add(LossEvent.dropped(PROVIDER_ID, "/config/stop_sequences", "openai_responses_no_stop_sequences",
                        TextNode.valueOf(String.join(",", config.stopSequences())), PathDomain.CANONICAL, Phase.EGRESS));
            }
        }
        ReasoningConfig reasoning = request.reasoning();
        // Reported as coerced rather than dropped, with the old budget as an int and the effort
        // string from budgetToEffort as the new value; a disabled or budget-less reasoning config
        // raises nothing.
        if (reasoning != null && reasoning.enabled() && reasoning.budget() != null) {
            losses.add(LossEvent.coerced(PROVIDER_ID, "/reasoning/budget",
                    "openai_responses_reasoning_budget_coerced_to_effort", IntNode.valueOf(reasoning.budget()),
                    TextNode.valueOf(ReasoningConfig.budgetToEffort(reasoning.budget())),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        // Reported whenever include_usage is set, whether it is true or false.
        if (request.streamOptions() != null && request.streamOptions().includeUsage() != null) {
            // Responses streams always report usage in their terminal event.
            losses.add(LossEvent.dropped(PROVIDER_ID, "/stream_options/include_usage",
                    "openai_responses_no_stream_include_usage", BooleanNode.valueOf(request.streamOptions().includeUsage()),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        ServiceTier tier = request.serviceTier();
        // toNative never emits these three tiers, so each appears here as dropped with its wire
        // name.
        if (tier == ServiceTier.STANDARD || tier == ServiceTier.STANDARD_ONLY || tier == ServiceTier.BATCH) {
            losses.add(LossEvent.dropped(PROVIDER_ID, "/service_tier", "openai_responses_service_tier_value_response_only",
                    TextNode.valueOf(OpenAiResponsesResponseMapper.serviceTierWire(tier)), PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (!relay) {
            // Off a relay target, other providers' metadata on items, parts and tools has no slot.
            ProviderMetadata.enumerateForeignPartMetadata(request.input(), "/input", PREFIX, PROVIDER_ID, losses);
            if (request.tools() != null) {
                for (int i = 0; i < request.tools().size(); i++) {
                    ProviderMetadata.enumerateForeignMetadata(request.tools().get(i).providerMetadata(),
                            "/tools/" + i + "/provider_metadata", PREFIX, PROVIDER_ID, null, losses);
                }
            }
        }
        // Both carriage helpers share the loss list; their proofs are merged in the same order.
        List<CarriageProof> proofs = combineProofs(
                OpenAiEmptyMessageCarriage.proofs(request, body, "input", true, losses),
                OpenAiPartialMessageCarriage.proofs(request, body, "input", true, losses));
        // The transport model id comes from the route, not from request.model(); no extra headers
        // are added.
        return new ShapedRequest(ctx.route().transportModelId(), body, Map.of(), losses, proofs);
    }

    @Override
    public LlmRequest toCanonical(JsonNode nativeRequest, List<LossEvent> lossCollector) {
        // The deep copy protects the caller's tree, because toCanonicalRequest removes members
        // from what it is given; this overload always maps as non-relay.
        return toCanonicalRequest(nativeRequest.deepCopy(), lossCollector, false);
    }

    @Override
    public LlmRequest toCanonical(JsonNode nativeRequest, IngressContext context, List<LossEvent> lossCollector) {
        Objects.requireNonNull(context, "context");
        // Same as above, but the relay flag comes from the ingress context.
        return toCanonicalRequest(nativeRequest.deepCopy(), lossCollector, context.isRelay());
    }

    @Override
    public LlmRequest toCanonicalOwned(JsonNode disposableWorkingCopy, IngressContext ingress, List<LossEvent> lossCollector) {
        // No copy is made: the caller hands over a tree it will not reuse, and this call empties
        // it member by member.
        return toCanonicalRequest(disposableWorkingCopy, lossCollector, ingress.isRelay());
    }

    // ---- responses ----

    @Override
    public LlmResponse toCanonicalResponse(JsonNode nativeResponse, List<LossEvent> lossCollector) {
        // Always maps as non-relay.
        return responseMapper.toCanonical(nativeResponse, lossCollector, false);
    }

    @Override
    public LlmResponse toCanonicalResponse(JsonNode nativeResponse, IngressContext context, List<LossEvent> lossCollector) {
        Objects.requireNonNull(context, "context");
        return responseMapper.toCanonical(nativeResponse, lossCollector, context.isRelay());
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, List<LossEvent> lossCollector) {
        // No surface check and no fallback model are applied on this path.
        return responseMapper.fromCanonical(response, false, lossCollector);
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, EmissionEvidence evidence) {
        Objects.requireNonNull(evidence, "evidence");
        // Losses go into the evidence's list, and carriage for the produced body is recorded on
        // the same evidence.
        JsonNode body = fromCanonicalResponse(response, evidence.losses());
        OpenAiResponsesCarriage.record(response, body, evidence);
        return body;
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, EmissionContext ctx) {
        // Losses go into a fresh list that is then discarded, so callers of this overload never
        // see them.
        return fromCanonicalResponse(response, ctx, new ArrayList<>());
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, EmissionContext ctx, List<LossEvent> lossCollector) {
        // Unlike the overloads without a context, this one checks that the target surface supports
        // response documents before mapping.
        DeploymentSupport.require(this, EmissionDirection.RESPONSE, EmissionTransport.DOCUMENT, ctx.target().surface());
        boolean relay = ctx.target().surface() == DeploymentSurface.RELAY;
        // The target model serves as a fallback model for the emitted response.
        return responseMapper.fromCanonical(
                responseConstruction.withFallbackModel(response, ctx.target().model()), relay, lossCollector);
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, EmissionContext ctx, EmissionEvidence evidence) {
        Objects.requireNonNull(evidence, "evidence");
        JsonNode body = fromCanonicalResponse(response, ctx, evidence.losses());
        OpenAiResponsesCarriage.record(response, body, evidence);
        return body;
    }

    @Override
    public List<LossEvent> enumerateResponseDrops(LlmResponse response) {
        // Enumerates as non-relay and without any surface check.
        return responseDrops(response, false);
    }

    @Override
    public List<LossEvent> enumerateResponseDrops(LlmResponse response, EmissionContext ctx) {
        Objects.requireNonNull(ctx, "ctx");
        // Relay mode follows the target surface, after the surface is checked for response
        // documents.
        DeploymentSupport.require(this, EmissionDirection.RESPONSE, EmissionTransport.DOCUMENT, ctx.target().surface());
        return responseDrops(response, ctx.target().surface() == DeploymentSurface.RELAY);
    }

    /**
     * The metadata the response mapper leaves unreported (the response bag, function-call bags and
     * usage bags, as the stream encoder reports them), followed by the mapper's own emission losses.
     */
    private List<LossEvent> responseDrops(LlmResponse response, boolean relay) {
        List<LossEvent> out = new ArrayList<>();
        // A null response yields an empty list rather than an error.
        if (response == null) {
            return out;
        }
        // Off a relay, foreign keys in the response bag and in each function call's bag are
        // reported; other item kinds are left to the emission pass below.
        if (!relay) {
            ProviderMetadata.enumerateForeignMetadata(response.metadata(), "/metadata", PREFIX, PROVIDER_ID, null, out);
            for (int i = 0; i < response.output().size(); i++) {
                if (response.output().get(i) instanceof FunctionCallItem fc) {
                    ProviderMetadata.enumerateForeignMetadata(fc.providerMetadata(), "/output/" + i + "/provider_metadata",
                            PREFIX, PROVIDER_ID, null, out);
                }
            }
        }
        // Usage metadata is reported off a relay with the default reason. On a relay it is
        // reported only for an error response, with the relay-specific reason code.
        if (!relay || response.error() != null) {
            ProviderMetadata.enumerateForeignUsageMetadata(response.usage(), PREFIX, PROVIDER_ID,
                    relay ? "openai_responses_unrepresentable_relay_metadata" : null, out);
        }
        List<LossEvent> emission = new ArrayList<>();
        // Runs the mapper's emission without success construction only to collect its losses; the
        // body it produces is ignored.
        responseMapper.fromCanonicalWithoutSuccessConstruction(response, relay, emission);
        for (LossEvent loss : emission) {
            // A loss already found by the enumeration above is not added twice; equality decides
            // what counts as the same loss.
            if (!out.contains(loss)) {
                out.add(loss);
            }
        }
        return out;
    }

    // ---- streaming ----

    @Override
    public FlowableTransformer<String, OrEvent> streamToCanonical() {
        return streamTransformer;
    }

    @Override
    public FlowableTransformer<String, OrEvent> streamToCanonical(StreamIngressSpec spec) {
        Objects.requireNonNull(spec, "spec");
        // A new transformer for each spec; the shared default instance is used only by the
        // no-argument overload.
        return new OpenAiResponsesStreamTransformer(mapper, responseMapper, spec);
    }

    @Override
    public FlowableTransformer<OrEvent, String> streamFromCanonical(StreamEgressSpec spec) {
        // A fresh encoder for each call, sharing only the mapper, response mapper and response
        // construction.
        return new OpenAiResponsesStreamEncoder(mapper, responseMapper, spec, responseConstruction);
    }

    @Override
    public FlowableTransformer<OrEvent, StreamChunk> streamChunksFromCanonical(StreamEgressSpec spec) {
        // The same encoder, exposed as StreamChunk values instead of lines.
        return new OpenAiResponsesStreamEncoder(mapper, responseMapper, spec, responseConstruction).chunks();
    }

    @Override
    public FlowableTransformer<OrEvent, String> streamFromCanonicalRelay(RelayStreamEgressSpec spec) {
        Objects.requireNonNull(spec, "spec");
        return new OpenAiResponsesStreamEncoder(mapper, responseMapper, spec, responseConstruction);
    }

    // ---- detection and validation ----

    @Override
    public Confidence matchConfidence(JsonNode nativeJson) {
        // Only two answers are possible: HIGH when the object has a string or array input and no
        // messages or contents member, and NONE otherwise. For example, {"input":"hi"} gives HIGH,
        // while {"input":[],"messages":[]} gives NONE.
        if (nativeJson == null || !nativeJson.isObject()) return Confidence.NONE;
        JsonNode input = nativeJson.get("input");
        if (input == null || !(input.isArray() || input.isTextual())) return Confidence.NONE;
        // A messages or contents array marks a sibling provider shape, so such bodies are not claimed.
        if (nativeJson.has("messages") || nativeJson.has("contents")) return Confidence.NONE;
        return Confidence.HIGH;
    }

    @Override
    public List<String> validateNativeRequest(JsonNode nativeJson) {
        if (nativeJson == null || !nativeJson.isObject()) {
            // A non-object body returns this single error and runs no further checks.
            return List.of("/: request must be a JSON object");
        }
        List<String> errors = new ArrayList<>();
        JsonNode input = nativeJson.get("input");
        // Only a stored prompt template may stand in for the input.
        if (input == null || input.isNull()) {
            // Missing or null input is accepted only when a non-null prompt member is present.
            if (!nativeJson.hasNonNull("prompt")) {
                errors.add("/input: required field missing");
            }
        } else if (!input.isTextual() && !input.isArray()) {
            // Input of any other type, such as a number or an object, is rejected.
            errors.add("/input: must be a string or an array");
        }
        return errors;
    }

    @Override
    public List<String> validateNativeRequest(JsonNode nativeJson, DeploymentSurface surface) {
        // The base errors come first. The model check is skipped for non-object bodies, which
        // already carry the object error.
        List<String> errors = new ArrayList<>(validateNativeRequest(nativeJson));
        // Classic Azure OpenAI names the deployment in the URL; the other surfaces need a model in the body.
        boolean modelBearingSurface = surface == DeploymentSurface.DIRECT
                || surface == DeploymentSurface.RELAY
                || surface == DeploymentSurface.AZURE_OPENAI_V1;
        if (modelBearingSurface && nativeJson != null && nativeJson.isObject() && !nativeJson.hasNonNull("model")) {
            errors.add("/model: required field missing");
        }
        return errors;
    }

    // ---- request mapping ----

    /**
     * Native request → canonical, over a disposable working copy that is consumed member by member;
     * what is left at the end rides as {@code openai-responses:} cargo.
     */
    private LlmRequest toCanonicalRequest(JsonNode workingCopy, List<LossEvent> losses, boolean relay) {
        // Unlike unusable members, which become losses, a non-object body fails with an exception.
        if (!(workingCopy instanceof ObjectNode wc)) {
            throw new IllegalArgumentException("OpenAI Responses request must be a JSON object");
        }
        // Each remove both reads and consumes a member. Everything still present when
        // captureRemainder runs at the end becomes cargo, so a member read here without being
        // removed would be carried twice.
        String model = OpenAiResponsesResponseMapper.readOptionalText(wc.remove("model"), "/model", reason("model"), losses);

        List<Item> input = new ArrayList<>();
        JsonNode inputNode = wc.remove("input");
        // A string input becomes one user message with a single text part, tagged with the
        // MARK_INPUT_STRING marker that inputString looks for on emission.
        if (inputNode != null && inputNode.isTextual()) {
            // The string form is one user message; the marker brings the string back on emission.
            input.add(new MessageItem(null, MessageItem.Role.USER,
                    List.of(new ContentPart.InputText(inputNode.textValue(), null)), null, null,
                    Map.of(OpenAiResponsesResponseMapper.MARK_INPUT_STRING, BooleanNode.TRUE)));
        } else if (inputNode != null && inputNode.isArray()) {
            for (int i = 0; i < inputNode.size(); i++) {
                // Items are parsed with native paths of the form /input/i, and a null result
                // leaves that item out of the input.
                Item item = responseMapper.parseItem(inputNode.get(i), "/input/" + i, losses, relay);
                if (item != null) {
                    input.add(item);
                }
            }
        } else if (inputNode != null && !inputNode.isNull()) {
            // Input that is neither a string, an array nor null is dropped with the reason
            // openai_responses_input_unusable_value.
            drop(losses, "/input", reason("input"), inputNode);
        }

        // Instructions given as input items (prompt templates) have no canonical slot and ride as cargo.
        String instructions = null;
        // A null instructions member is also removed, and yields null.
        if (wc.path("instructions").isTextual() || wc.path("instructions").isNull()) {
            instructions = OpenAiResponsesResponseMapper.readOptionalText(
                    wc.remove("instructions"), "/instructions", reason("instructions"), losses);
        }
        // The shared OpenAI config parser reads sampling and limits from the working copy, with
        // max_output_tokens as the name of the output-limit member.
        InferenceConfig config = OpenAiInferenceConfigs.parse(wc, PROVIDER_ID, losses, "max_output_tokens");
        // Tools are split into typed function tools, raw hosted tools and hosted tool positions;
        // the latter two are stored in metadata below.
        OpenAiResponsesResponseMapper.ParsedTools tools = responseMapper.parseTools(wc.remove("tools"), "/tools", losses, relay);
        ToolChoice toolChoice = responseMapper.takeToolChoice(wc, losses);
        TextConfig text = responseMapper.takeTextConfig(wc, losses);
        ReasoningConfig reasoning = responseMapper.takeReasoning(wc, losses);
        Boolean parallelToolCalls = optionalBoolean(wc.remove("parallel_tool_calls"), "/parallel_tool_calls", losses);
        String previousResponseId = OpenAiResponsesResponseMapper.readOptionalText(
                wc.remove("previous_response_id"), "/previous_response_id", reason("previous_response_id"), losses);
        // A conversation object has no canonical slot and rides as cargo.
        String conversationId = null;
        // Only a string conversation is read; any other form stays in the working copy.
        if (wc.path("conversation").isTextual()) {
            conversationId = wc.remove("conversation").textValue();
        }
        // The mapper functions turn wire strings into the Truncation and ServiceTier enums.
        Truncation truncation = OpenAiResponsesResponseMapper.takeEnum(
                wc, "truncation", "", losses, OpenAiResponsesResponseMapper::mapTruncation);
        ServiceTier serviceTier = OpenAiResponsesResponseMapper.takeEnum(
                wc, "service_tier", "", losses, OpenAiResponsesResponseMapper::mapServiceTier);
        // The paths given to these readers also become their reason codes, e.g. /include gives
        // openai_responses_include_unusable_value.
        List<String> include = readStrings(wc.remove("include"), "/include", losses);
        Boolean stream = optionalBoolean(wc.remove("stream"), "/stream", losses);
        StreamOptions streamOptions = takeStreamOptions(wc, losses);
        Boolean background = optionalBoolean(wc.remove("background"), "/background", losses);
        Integer maxToolCalls = optionalInt(wc.remove("max_tool_calls"), "/max_tool_calls", losses);
        Boolean store = optionalBoolean(wc.remove("store"), "/store", losses);
        Integer topLogprobs = optionalInt(wc.remove("top_logprobs"), "/top_logprobs", losses);
        String safetyIdentifier = OpenAiResponsesResponseMapper.readOptionalText(
                wc.remove("safety_identifier"), "/safety_identifier", reason("safety_identifier"), losses);
        String promptCacheKey = OpenAiResponsesResponseMapper.readOptionalText(
                wc.remove("prompt_cache_key"), "/prompt_cache_key", reason("prompt_cache_key"), losses);
        // A prompt without a string id stays in the working copy and ends up as cargo.
        PromptTemplate prompt = takePrompt(wc, losses);
        // Context management takes no loss list: rules it cannot type are left whole in the
        // working copy rather than dropped.
        List<ContextManagement> contextManagement = takeContextManagement(wc);

        // The wire metadata bag comes first; hosted tools and the remaining root members follow.
        Map<String, JsonNode> metadata = new LinkedHashMap<>();
        // The wire bag is read with the relay flag, since a relay body may hold a carriage
        // envelope there.
        responseMapper.readTopLevelRelayMetadata(wc.remove("metadata"), metadata, losses, relay);
        if (tools.hosted() != null) {
            metadata.put(OpenAiResponsesResponseMapper.META_HOSTED_TOOLS, tools.hosted());
        }
        if (tools.positions() != null) {
            metadata.put(OpenAiResponsesResponseMapper.META_HOSTED_TOOL_POSITIONS, tools.positions());
        }
        // Must run after every take and remove above. Any member still in the working copy, e.g.
        // an unknown x_flag, is stored under the openai-responses: prefix, and putCargo records
        // any losses it finds while storing it.
        OpenAiResponsesResponseMapper.putCargo(metadata, OpenWorldCargo.captureRemainder(wc, PREFIX), losses);

        return LlmRequest.builder()
                .model(model)
                .input(input)
                .instructions(instructions)
                .config(config)
                .tools(tools.tools())
                .toolChoice(toolChoice)
                .text(text)
                .reasoning(reasoning)
                .metadata(metadata.isEmpty() ? null : metadata)
                .previousResponseId(previousResponseId)
                .conversationId(conversationId)
                .parallelToolCalls(parallelToolCalls)
                .truncation(truncation)
                .serviceTier(serviceTier)
                .include(include)
                .stream(stream)
                .streamOptions(streamOptions)
                .background(background)
                .maxToolCalls(maxToolCalls)
                .store(store)
                .topLogprobs(topLogprobs)
                .safetyIdentifier(safetyIdentifier)
                .promptCacheKey(promptCacheKey)
                .prompt(prompt)
                .contextManagement(contextManagement)
                .build();
    }

    /** Canonical request → native Responses request body. */
    private ObjectNode toNative(LlmRequest request, boolean relay, List<LossEvent> losses) {
        // Members are written in a fixed order, with the metadata bag and restored root cargo
        // last.
        ObjectNode result = JNF.objectNode();
        if (request.model() != null) {
            result.put("model", request.model());
        }
        // The string form is chosen only when inputString recognises an untouched plain-string
        // input; every other input, even an empty one, becomes an array.
        String inputText = inputString(request.input());
        if (inputText != null) {
            result.put("input", inputText);
        } else {
            ArrayNode input = result.putArray("input");
            for (int i = 0; i < request.input().size(); i++) {
                // Items are emitted with the final flag true, and items for which emitItem returns
                // null are left out.
                ObjectNode item = responseMapper.emitItem(request.input().get(i), relay, "/input/" + i, losses, true);
                if (item != null) {
                    input.add(item);
                }
            }
        }
        if (request.instructions() != null) {
            result.put("instructions", request.instructions());
        }
        if (request.config() != null) {
            // Seed, stop sequences and top_k have no Responses member; prepareNative reports them.
            OpenAiInferenceConfigs.apply(
                    request.config().update(b -> b.seed(null).stopSequences(null).topK(null)), result, "max_output_tokens");
        }
        // emitTools receives the request metadata because the hosted tools and their positions are
        // kept there.
        ArrayNode tools = responseMapper.emitTools(request.tools(), request.metadata(), relay, losses);
        if (tools != null) {
            result.set("tools", tools);
        }
        if (request.toolChoice() != null) {
            JsonNode choice = responseMapper.emitToolChoice(request.toolChoice(), losses);
            if (choice != null) {
                result.set("tool_choice", choice);
            }
        }
        if (request.text() != null) {
            result.set("text", responseMapper.emitTextConfig(request.text(), losses));
        }
        if (request.reasoning() != null) {
            ObjectNode reasoning = responseMapper.emitReasoning(request.reasoning(), losses);
            if (reasoning != null) {
                result.set("reasoning", reasoning);
            }
        }
        if (request.parallelToolCalls() != null) {
            result.put("parallel_tool_calls", request.parallelToolCalls());
        }
        if (request.previousResponseId() != null) {
            result.put("previous_response_id", request.previousResponseId());
        }
        if (request.conversationId() != null) {
            result.put("conversation", request.conversationId());
        }
        if (request.truncation() != null) {
            // AUTO gives "auto" and every other Truncation value gives "disabled".
            result.put("truncation", request.truncation() == Truncation.AUTO ? "auto" : "disabled");
        }
        ServiceTier tier = request.serviceTier();
        // These are the same three tiers that prepareNative reports as dropped.
        if (tier != null && tier != ServiceTier.STANDARD && tier != ServiceTier.STANDARD_ONLY && tier != ServiceTier.BATCH) {
            result.put("service_tier", OpenAiResponsesResponseMapper.serviceTierWire(tier));
        }
        if (request.include() != null) {
            ArrayNode include = result.putArray("include");
            request.include().forEach(include::add);
        }
        if (request.stream() != null) {
            result.put("stream", request.stream());
        }
        if (request.streamOptions() != null) {
            ObjectNode options = JNF.objectNode();
            if (request.streamOptions().includeObfuscation() != null) {
                options.put("include_obfuscation", request.streamOptions().includeObfuscation());
            }
            // Stream-option cargo is restored into the options object, and collisions with typed
            // members are reported under the shared collision reason.
            OpenWorldCargo.restoreRemainder(request.streamOptions().providerMetadata(), PREFIX, options, PROVIDER_ID,
                    OpenAiResponsesHostedToolHelper.CARGO_COLLISION_REASON, "/stream_options", losses);
            // Options left empty only by the dropped include_usage are not emitted.
            if (!options.isEmpty() || request.streamOptions().includeUsage() == null) {
                result.set("stream_options", options);
            }
        }
        if (request.background() != null) {
            result.put("background", request.background());
        }
        if (request.maxToolCalls() != null) {
            result.put("max_tool_calls", request.maxToolCalls());
        }
        if (request.store() != null) {
            result.put("store", request.store());
        }
        if (request.topLogprobs() != null) {
            result.put("top_logprobs", request.topLogprobs());
        }
        if (request.safetyIdentifier() != null) {
            result.put("safety_identifier", request.safetyIdentifier());
        }
        if (request.promptCacheKey() != null) {
            result.put("prompt_cache_key", request.promptCacheKey());
        }
        if (request.prompt() != null) {
            ObjectNode prompt = result.putObject("prompt");
            // The id is always written; version and variables are copied as raw JSON.
            prompt.put("id", request.prompt().id());
            if (request.prompt().version() != null) {
                prompt.set("version", request.prompt().version());
            }
            if (request.prompt().variables() != null) {
                ObjectNode variables = prompt.putObject("variables");
                request.prompt().variables().forEach(variables::set);
            }
            OpenWorldCargo.restoreRemainder(request.prompt().providerMetadata(), PREFIX, prompt, PROVIDER_ID,
                    OpenAiResponsesHostedToolHelper.CARGO_COLLISION_REASON, "/prompt", losses);
        }
        if (request.contextManagement() != null) {
            ArrayNode entries = result.putArray("context_management");
            for (ContextManagement entry : request.contextManagement()) {
                // Each entry gets its type and, only when set, its compact_threshold.
                ObjectNode n = entries.addObject().put("type", entry.type());
                if (entry.compactThreshold() != null) {
                    n.put("compact_threshold", entry.compactThreshold());
                }
            }
        }
        // Metadata goes last, after every typed member has been written.
        emitMetadata(request.metadata(), result, relay, losses);
        return result;
    }

    /**
     * The request metadata: plain keys go to the wire bag and own-prefix keys back to root members
     * (through the shared remainder rules); on a relay target the other providers' namespaced keys and
     * the request-relay marker ride the bag's {@code llmbridge:carriage} envelope.
     */
    private static void emitMetadata(@Nullable Map<String, JsonNode> metadata, ObjectNode result, boolean relay,
                                     List<LossEvent> losses) {
        // Nothing is written for null or empty metadata.
        if (metadata == null || metadata.isEmpty()) {
            return;
        }
        Map<String, JsonNode> remaining = new LinkedHashMap<>(metadata);
        // Consumed by the tools emission.
        remaining.remove(OpenAiResponsesResponseMapper.META_HOSTED_TOOLS);
        remaining.remove(OpenAiResponsesResponseMapper.META_HOSTED_TOOL_POSITIONS);
        Map<String, JsonNode> carried = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = remaining.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            String key = entry.getKey();
            // Internal keys are never written as plain metadata. On a relay, those that propagate
            // across a request relay are moved into the carriage envelope instead.
            if (OpenAiResponsesIngressMetadata.isInternal(key)) {
                if (relay && ReservedMetadataKeys.propagatesAcrossRequestRelay(key)) {
                    carried.put(key, entry.getValue());
                }
                it.remove();
            } else if (relay && !key.startsWith(PREFIX) && RelayCargo.isNamespacedKey(key)) {
                carried.put(key, entry.getValue());
                it.remove();
            }
        }
        ProviderMetadata.applyRemainder(remaining, PREFIX, result, PROVIDER_ID, false, losses);
        if (carried.isEmpty()) {
            return;
        }
        Map<String, JsonNode> bag = new LinkedHashMap<>();
        // Whatever plain bag applyRemainder has just written becomes the base for encoding, so
        // plain keys and carried keys end up in one metadata object.
        if (result.get("metadata") instanceof ObjectNode existing) {
            existing.properties().forEach(e -> bag.put(e.getKey(), e.getValue()));
        }
        RelayCarriageCodec.EncodeResult encoded = RelayCarriageCodec.encode(bag, carried);
        for (RelayCarriageCodec.Finding finding : encoded.findings()) {
            // Each codec finding becomes one drop at /metadata/ followed by the escaped carrier
            // key.
            losses.add(LossEvent.dropped(PROVIDER_ID, "/metadata/" + JsonPointers.escapeSegment(RelayCarriageCodec.CARRIER_KEY),
                    finding.reasonCode(), TextNode.valueOf(RelayCarriageCodec.CARRIER_KEY), PathDomain.CANONICAL, Phase.EGRESS));
        }
        // putObject replaces the earlier bag, and each value is deep-copied so the body shares no
        // nodes with the codec's result.
        ObjectNode out = result.putObject("metadata");
        encoded.metadata().forEach((key, value) -> out.set(key, value.deepCopy()));
    }

    /** The text of an input that arrived as a plain string and still is one plain user message. */
    private static @Nullable String inputString(List<Item> input) {
        // Requires exactly one user message with no id, status or phase.
        if (input.size() != 1 || !(input.getFirst() instanceof MessageItem message)
                || message.role() != MessageItem.Role.USER || message.id() != null || message.status() != null
                || message.phase() != null) {
            return null;
        }
        Map<String, JsonNode> metadata = message.providerMetadata();
        // The metadata must be exactly the marker set to TRUE. An extra key, e.g. another
        // provider's cargo, forces the array form, because a bare string has nowhere to keep it.
        if (metadata == null || metadata.size() != 1
                || !BooleanNode.TRUE.equals(metadata.get(OpenAiResponsesResponseMapper.MARK_INPUT_STRING))) {
            return null;
        }
        // The message must hold one InputText part with no metadata of its own; anything else
        // returns null.
        return message.content().size() == 1
                && message.content().getFirst() instanceof ContentPart.InputText text
                && (text.providerMetadata() == null || text.providerMetadata().isEmpty())
                ? text.text() : null;
    }

    private static @Nullable StreamOptions takeStreamOptions(ObjectNode wc, List<LossEvent> losses) {
        // Removed first, so a dropped or unreadable value never becomes cargo as well.
        JsonNode node = wc.remove("stream_options");
        if (node == null || node.isNull()) {
            return null;
        }
        // A non-object value is dropped as openai_responses_stream_options_unusable_value.
        if (!(node instanceof ObjectNode object)) {
            drop(losses, "/stream_options", reason("stream_options"), node);
            return null;
        }
        // The removals below work on a copy, which leaves the removed node intact.
        ObjectNode owc = object.deepCopy();
        Boolean obfuscation = optionalBoolean(owc.remove("include_obfuscation"), "/stream_options/include_obfuscation", losses);
        Boolean usage = optionalBoolean(owc.remove("include_usage"), "/stream_options/include_usage", losses);
        // Members other than the two flags, e.g. x_opt, become cargo on the StreamOptions.
        return new StreamOptions(obfuscation, usage, OpenWorldCargo.captureRemainder(owc, PREFIX));
    }

    /** A prompt template needs its id; without one the whole member rides as cargo. */
    private static @Nullable PromptTemplate takePrompt(ObjectNode wc, List<LossEvent> losses) {
        // The member is checked before it is removed, so a prompt that cannot be typed stays in
        // the working copy.
        if (!(wc.get("prompt") instanceof ObjectNode object) || !object.path("id").isTextual()) {
            return null;
        }
        wc.remove("prompt");
        ObjectNode pwc = object.deepCopy();
        // The id is known to be textual from the check above.
        String id = pwc.remove("id").textValue();
        JsonNode version = pwc.remove("version");
        Map<String, JsonNode> variables = null;
        JsonNode variablesNode = pwc.remove("variables");
        if (variablesNode instanceof ObjectNode variablesObject) {
            Map<String, JsonNode> read = new LinkedHashMap<>();
            variablesObject.properties().forEach(e -> read.put(e.getKey(), e.getValue()));
            variables = read;
        } else if (variablesNode != null && !variablesNode.isNull()) {
            // Variables that are neither an object nor null are dropped as
            // openai_responses_prompt_variables_unusable_value; the rest of the prompt is still
            // typed.
            drop(losses, "/prompt/variables", reason("prompt_variables"), variablesNode);
        }
        // An explicit null version is stored as null, the same as a missing one.
        return new PromptTemplate(id, version == null || version.isNull() ? null : version, variables,
                OpenWorldCargo.captureRemainder(pwc, PREFIX));
    }

    /**
     * Context management rules map only when every rule is a typed {@code {type, compact_threshold}}
     * pair; anything richer rides whole as cargo.
     */
    private static @Nullable List<ContextManagement> takeContextManagement(ObjectNode wc) {
        JsonNode node = wc.get("context_management");
        // Anything that is not an array, or is missing, stays in the working copy unchanged.
        if (node == null || !node.isArray()) {
            return null;
        }
        List<ContextManagement> rules = new ArrayList<>();
        for (JsonNode rule : node) {
            // All or nothing: one unfit rule returns null and leaves the whole array as cargo. For
            // example, [{"type":"t","compact_threshold":100}] maps, but adding "x":1 to that rule
            // keeps the entire array as cargo.
            if (!rule.isObject() || !rule.path("type").isTextual()) {
                return null;
            }
            for (Iterator<String> names = rule.fieldNames(); names.hasNext(); ) {
                String name = names.next();
                if (!"type".equals(name) && !"compact_threshold".equals(name)) {
                    return null;
                }
            }
            JsonNode threshold = rule.get("compact_threshold");
            // A threshold that fails isRepresentableAsInt also makes the whole array cargo.
            if (threshold != null && !OpenAiInferenceConfigs.isRepresentableAsInt(threshold)) {
                return null;
            }
            rules.add(new ContextManagement(rule.get("type").textValue(), threshold == null ? null : threshold.intValue()));
        }
        // Removed only after every rule has passed.
        wc.remove("context_management");
        return rules;
    }

    private static @Nullable List<String> readStrings(@Nullable JsonNode node, String path, List<LossEvent> losses) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (!node.isArray()) {
            // The reason comes from the path without its leading slash, e.g. /include gives
            // openai_responses_include_unusable_value.
            drop(losses, path, reason(path.substring(1)), node);
            return null;
        }
        List<String> values = new ArrayList<>();
        for (int i = 0; i < node.size(); i++) {
            // Entries that readText cannot use are skipped, so the list can be shorter than the
            // array.
            String value = OpenAiResponsesResponseMapper.readText(node.get(i), path + "/" + i, reason(path.substring(1)), null, losses);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    private static @Nullable Boolean optionalBoolean(@Nullable JsonNode node, String path, List<LossEvent> losses) {
        if (node == null || node.isNull()) {
            return null;
        }
        // Only a JSON boolean is accepted; the string "true" is dropped.
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        // The reason uses only the last path segment, e.g. /stream_options/include_usage gives
        // openai_responses_include_usage_unusable_value.
        drop(losses, path, reason(path.substring(path.lastIndexOf('/') + 1)), node);
        return null;
    }

    private static @Nullable Integer optionalInt(@Nullable JsonNode node, String path, List<LossEvent> losses) {
        // Null and missing give null; anything else is read by readInt, which reports what it
        // cannot use under openai_responses_<field>_unusable_value.
        return node == null || node.isNull()
                ? null
                : OpenAiResponsesResponseMapper.readInt(node, path, reason(path.substring(1)), losses);
    }

    /**
     * For example, "store" gives openai_responses_store_unusable_value.
     */
    private static String reason(String field) {
        return "openai_responses_" + field + "_unusable_value";
    }

    private static void drop(List<LossEvent> losses, String path, String reasonCode, JsonNode value) {
        // Every drop recorded here is an ingest loss at a native source path.
        losses.add(LossEvent.dropped(PROVIDER_ID, path, reasonCode, value, PathDomain.NATIVE_SOURCE, Phase.INGEST));
    }

    /**
     * When one list is empty the other is returned as is; only when both hold proofs is a new list
     * built, with a's proofs ahead of b's.
     */
    private static List<CarriageProof> combineProofs(List<CarriageProof> a, List<CarriageProof> b) {
        if (a.isEmpty()) {
            return b;
        }
        if (b.isEmpty()) {
            return a;
        }
        List<CarriageProof> combined = new ArrayList<>(a);
        combined.addAll(b);
        // The combined list is an unmodifiable copy, while the single-list cases return the
        // caller's list as is.
        return List.copyOf(combined);
    }
}
