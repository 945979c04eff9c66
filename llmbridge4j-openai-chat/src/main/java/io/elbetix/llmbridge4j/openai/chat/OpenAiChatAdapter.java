/*
 * Translates between the canonical OR request and response model and OpenAI Chat Completions JSON,
 * for single documents and for streams, and records every canonical field the Chat shape cannot
 * carry as a LossEvent. The constructor builds a capability chain and a resolver, then builds the
 * request mapper, response mapper and ingress stream transformer that share one ObjectMapper. Only
 * the request mapper gets the resolver. The response mapper and stream encoders share the
 * OpenAiResponseConstruction. prepareNative and enumerateResponseDrops build the body first
 * through the mappers and then walk the canonical object again to list losses. The with-methods
 * never change this instance: they rebuild a new adapter from the kept constructor inputs.
 */
package io.elbetix.llmbridge4j.openai.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.fidelity.StreamUsageAccounting;
import io.elbetix.llmbridge4j.core.internal.fidelity.OwnedRequestAdapter;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ToolSpec;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.Citation;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ProviderItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamEgressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.elbetix.llmbridge4j.core.util.RelayCargo;
import io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys;
import io.elbetix.llmbridge4j.openai.chat.capability.BuiltInOpenAiChatCapabilityProvider;
import io.elbetix.llmbridge4j.openai.common.OpenAiEmptyMessageCarriage;
import io.elbetix.llmbridge4j.openai.common.OpenAiPartialMessageCarriage;
import io.elbetix.llmbridge4j.openai.common.OpenAiResponseConstruction;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * OpenAI Chat Completions provider adapter.
 *
 * <p>Request/response translation is delegated to {@link OpenAiChatRequestMapper} and
 * {@link OpenAiChatResponseMapper}; streaming ingress goes through {@link OpenAiChatStreamTransformer}
 * and streaming egress through {@link OpenAiChatStreamEncoder}.
 *
 * <p>Model capabilities are resolved through a chain made of the built-in OpenAI-Chat provider, any
 * providers discovered via {@link ServiceLoader}, and then the application-supplied providers.
 */
public final class OpenAiChatAdapter implements ProviderAdapter, OwnedRequestAdapter {

    /**
     * Reason code used instead of the ordinary foreign-metadata code when the target surface is
     * RELAY. It applies to namespaced tool metadata keys and is also passed for foreign metadata
     * on input parts.
     */
    private static final String RELAY_PER_PART_CARRIAGE_UNDECLARED =
            "openai_chat_relay_per_part_carriage_undeclared";

    private final ObjectMapper mapper;
    /**
     * Immutable copy of the caller's providers, so later changes to the caller's list do not reach
     * the chain. It is kept, along with discoverServices, so the with-methods can rebuild an
     * equivalent adapter.
     */
    private final List<ModelCapabilityProvider> userExtras;
    /**
     * Kept only so rebuilt adapters keep the same discovery setting. It is read once during
     * construction to shape the chain.
     */
    private final boolean discoverServices;
    private final OpenAiChatRequestMapper requestMapper;
    private final OpenAiChatResponseMapper responseMapper;
    /**
     * One shared instance, returned by every call to the spec-less streamToCanonical. The spec
     * variant builds a fresh transformer each time.
     */
    private final OpenAiChatStreamTransformer streamTransformer;
    /**
     * Shared by the response mapper and every stream encoder. The context-aware response path also
     * uses it to fill in a fallback model.
     */
    private final OpenAiResponseConstruction responseConstruction;

    /** Default constructor — uses {@link LlmBridge4jMapper#create()}. */
    public OpenAiChatAdapter() {
        // Uses the library's configured mapper, with no extra providers, discovery on and system
        // response construction, through the constructor chain below.
        this(LlmBridge4jMapper.create());
    }

    /**
     * No application providers; ServiceLoader discovery stays enabled.
     */
    public OpenAiChatAdapter(ObjectMapper mapper) {
        this(mapper, List.of());
    }

    /**
     * Construct with application-supplied capability providers. These are appended to the chain after
     * the built-in and {@link ServiceLoader} providers.
     */
    public OpenAiChatAdapter(ObjectMapper mapper, List<ModelCapabilityProvider> extraProviders) {
        this(mapper, extraProviders, true);
    }

    /**
     * Construct with control over Java {@link ServiceLoader} discovery.
     *
     * @param discoverServices whether to include third-party providers discovered from
     *                         {@code META-INF/services}
     */
    public OpenAiChatAdapter(ObjectMapper mapper, List<ModelCapabilityProvider> extraProviders,
                             boolean discoverServices) {
        // Uses the system OpenAiResponseConstruction as the fourth input.
        this(mapper, extraProviders, discoverServices, OpenAiResponseConstruction.system());
    }

    public OpenAiChatAdapter(ObjectMapper mapper, List<ModelCapabilityProvider> extraProviders,
                             boolean discoverServices, OpenAiResponseConstruction responseConstruction) {
        // Null mapper or responseConstruction fails fast with a NullPointerException naming the
        // argument.
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.responseConstruction =
                Objects.requireNonNull(responseConstruction, "responseConstruction");
        // A null list is treated as empty. List.copyOf rejects null elements, so a list containing
        // null fails here rather than later in resolution.
        this.userExtras = extraProviders == null ? List.of() : List.copyOf(extraProviders);
        this.discoverServices = discoverServices;
        // The built-in provider's profile resolver is given the same discoverServices flag, so the
        // flag reaches both the profile lookup and the provider loop below.
        List<ModelCapabilityProvider> chain = new ArrayList<>();
        // Built-in provider first, then SPI-discovered providers, then user-supplied ones.
        chain.add(new BuiltInOpenAiChatCapabilityProvider(
                ModelProfileResolver.fromServiceLoader(
                        BuiltInOpenAiChatCapabilityProvider.class.getClassLoader(), discoverServices)));
        // With discovery off, no ServiceLoader providers enter the chain. Lookup uses this class's
        // class loader.
        if (discoverServices) {
            for (ModelCapabilityProvider p :
                    ServiceLoader.load(ModelCapabilityProvider.class,
                            OpenAiChatAdapter.class.getClassLoader())) {
                // Each discovered provider passes through
                // CapabilityProviderPriority.elevateIfDefault before joining, so its entry may be
                // a wrapper rather than the loaded object.
                chain.add(CapabilityProviderPriority.elevateIfDefault(p));
            }
        }
        chain.addAll(userExtras);

        // Only the request mapper receives this resolver. Response mapping and streaming do not
        // resolve capabilities.
        ChainCapabilityResolver resolver = new ChainCapabilityResolver(chain);

        this.requestMapper = new OpenAiChatRequestMapper(mapper, resolver);
        this.responseMapper = new OpenAiChatResponseMapper(mapper, responseConstruction);
        this.streamTransformer = new OpenAiChatStreamTransformer(mapper);
    }

    @Override
    public ProviderAdapter withExtraCapabilityProviders(List<ModelCapabilityProvider> extras) {
        // Null or empty input returns this same instance, so callers may compare identities to see
        // whether anything changed.
        if (extras == null || extras.isEmpty()) {
            return this;
        }
        // Existing extras stay ahead of the new ones. For example, extras [A] plus a call with [B]
        // gives a chain of built-in, then discovered providers, then A, then B.
        List<ModelCapabilityProvider> merged = new ArrayList<>(userExtras);
        merged.addAll(extras);
        return new OpenAiChatAdapter(mapper, merged, discoverServices, responseConstruction);
    }

    @Override
    public ProviderAdapter withoutThirdPartyProviders() {
        // Keeps the application providers and response construction but rebuilds with discovery
        // off. This drops both the ServiceLoader providers and the built-in resolver's discovered
        // profiles.
        return new OpenAiChatAdapter(mapper, userExtras, false, responseConstruction);
    }

    @Override
    public java.util.Optional<ModelCapabilities> resolveCapabilities(String modelId) {
        // Delegates to the request mapper, which owns the only resolver built from the chain.
        return requestMapper.resolveCapabilitiesOptional(modelId);
    }

    @Override
    public String providerId() { return "openai-chat"; }

    @Override public Set<String> routedKeys() { return OpenAiChatMetadata.routedKeys(); }

    @Override
    public String displayName() {
        return "OpenAI Chat/Completions (Legacy)";
    }

    @Override
    public @Nullable String nativeRequestModel(JsonNode nativeRequest) {
        // A null request fails fast. A missing or non-text model yields null, while a blank string
        // is returned as is.
        JsonNode model = java.util.Objects.requireNonNull(nativeRequest, "nativeRequest").get("model");
        return model != null && model.isTextual() ? model.textValue() : null;
    }

    @Override
    public @Nullable String nativeResponseModel(JsonNode nativeResponse) {
        // Unlike the request variant, a blank model is also reported as absent. For example,
        // "model": "  " gives null.
        JsonNode model = java.util.Objects.requireNonNull(nativeResponse, "nativeResponse").get("model");
        String value = model != null && model.isTextual() ? model.textValue() : null;
        return value == null || value.isBlank() ? null : value;
    }

    // ---- deployment-aware request emission ----
    //
    // Relay carriage at top-level granularity, plus document emission for the OpenAI-compatible and
    // Azure OpenAI surfaces.

    @Override
    public java.util.Set<EmissionCapability> emissionCapabilities() {
        // Relay carriage is declared only at top-level granularity. Document emission is declared
        // for three surfaces: OpenAI-compatible, classic Azure and Azure v1.
        return java.util.Set.of(EmissionCapability.requestRelay(CarriageGranularity.TOP_LEVEL),
                EmissionCapability.requestDocument(DeploymentSurface.OPENAI_COMPATIBLE),
                EmissionCapability.requestDocument(DeploymentSurface.AZURE_OPENAI_CLASSIC),
                EmissionCapability.requestDocument(DeploymentSurface.AZURE_OPENAI_V1));
    }

    @Override
    public ShapedRequest prepareNative(LlmRequest request, EmissionContext ctx) {
        // Runs before any mapping work, with this adapter, the request direction, document
        // transport and the target surface.
        DeploymentSupport.require(this, EmissionDirection.REQUEST, EmissionTransport.DOCUMENT,
                ctx.target().surface());
        // A capability set supplied by the context wins. Otherwise the request is resolved through
        // the chain.
        ModelCapabilities caps =
                ctx.capabilitiesOr(() -> requestMapper.resolveCapabilities(request));
        // Single collector shared by every step. The request mapper appends first, then the
        // adapter-side checks below, then the two carriage-proof helpers, so the event order
        // follows that sequence.
        List<LossEvent> losses = new ArrayList<>();
        // These two surface flags are passed to the request mapper. The relay flag also picks the
        // reason code for foreign metadata keys below.
        boolean relay = ctx.target().surface() == DeploymentSurface.RELAY;
        boolean openAiCompatible = ctx.target().surface() == DeploymentSurface.OPENAI_COMPATIBLE;
        // Cast to ObjectNode because the carriage-proof helpers inspect and read the "messages"
        // array of this body.
        com.fasterxml.jackson.databind.node.ObjectNode body =
                (com.fasterxml.jackson.databind.node.ObjectNode)
                        requestMapper.toNative(request, caps, relay, openAiCompatible, losses);
        // Adapter-side loss: OpenAI Chat has no top_k equivalent.
        if (request.config() != null && request.config().topK() != null) {
            // Records the original integer as the dropped value; there is no replacement value.
            losses.add(LossEvent.dropped(providerId(), "/config/top_k", "openai_chat_no_top_k",
                    com.fasterxml.jackson.databind.node.IntNode.valueOf(request.config().topK()),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        // Adapter-side loss: reasoning.budget coerced to effort.
        if (request.reasoning() != null && request.reasoning().enabled()
                && request.reasoning().budget() != null) {
            // Only when reasoning is enabled and a budget is set. The event carries both the
            // integer budget and the effort string returned by ReasoningConfig.budgetToEffort.
            losses.add(LossEvent.coerced(providerId(), "/reasoning/budget",
                    "openai_chat_reasoning_budget_coerced_to_effort",
                    com.fasterxml.jackson.databind.node.IntNode.valueOf(request.reasoning().budget()),
                    TextNode.valueOf(ReasoningConfig.budgetToEffort(request.reasoning().budget())),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        // The summary enum is reported as its lowercased name under the root locale.
        if (request.reasoning() != null && request.reasoning().enabled()
                && request.reasoning().summary() != null) {
            losses.add(LossEvent.dropped(providerId(), "/reasoning/summary",
                    "openai_chat_no_reasoning_summary",
                    TextNode.valueOf(
                            request.reasoning().summary().name().toLowerCase(Locale.ROOT)),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.conversationId() != null) {
            losses.add(LossEvent.dropped(providerId(), "/conversation_id",
                    "openai_chat_no_conversation_id",
                    TextNode.valueOf(request.conversationId()), PathDomain.CANONICAL,
                    Phase.EGRESS));
        }
        // Only the prompt's id is recorded as the dropped value, not its variables.
        if (request.prompt() != null) {
            losses.add(LossEvent.dropped(providerId(), "/prompt", "openai_chat_no_prompt_template",
                    TextNode.valueOf(request.prompt().id()), PathDomain.CANONICAL,
                    Phase.EGRESS));
        }
        // The value is a count, not the entries. For example, two entries give "2
        // context_management entries".
        if (request.contextManagement() != null && !request.contextManagement().isEmpty()) {
            losses.add(LossEvent.dropped(providerId(), "/context_management",
                    "openai_chat_no_context_management",
                    TextNode.valueOf(request.contextManagement().size()
                            + " context_management entries"),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        // idx advances for every input item, whatever its type, so pointers match list positions.
        // For example, the third item is reported at "/input/2".
        int idx = 0;
        for (Item item : request.input()) {
            // The dropped value is a shared constant from the stream encoder, so document and
            // stream egress report reasoning drops with the same value.
            if (item instanceof ReasoningItem) {
                losses.add(LossEvent.dropped(providerId(), "/input/" + idx,
                        "openai_chat_no_reasoning_item",
                        OpenAiChatStreamEncoder.REASONING_DROP_VALUE,
                        PathDomain.CANONICAL, Phase.EGRESS));
            }
            if (item instanceof ItemReferenceItem ir) {
                losses.add(LossEvent.dropped(providerId(), "/input/" + idx,
                        "openai_chat_no_item_reference",
                        TextNode.valueOf(ir.id()), PathDomain.CANONICAL, Phase.EGRESS));
            }
            // Reported under its own reason code, with the hosted kind's enum name as the value.
            if (item instanceof HostedToolCallItem hosted) {
                losses.add(LossEvent.dropped(providerId(), "/input/" + idx,
                        "hosted_tool_not_supported_by_chat_completions",
                        TextNode.valueOf(hosted.kind().name()),
                        PathDomain.CANONICAL, Phase.EGRESS));
            }
            // cidx restarts at zero for each message. Video input and image output parts are
            // listed here per part, on "/input/<idx>/content/<cidx>".
            if (item instanceof MessageItem m) {
                int cidx = 0;
                for (ContentPart cp : m.content()) {
                    if (cp instanceof ContentPart.InputVideo) {
                        losses.add(LossEvent.dropped(providerId(),
                                "/input/" + idx + "/content/" + cidx,
                                "openai_chat_no_video_input",
                                TextNode.valueOf("input_video"),
                                PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    if (cp instanceof ContentPart.OutputImage) {
                        losses.add(LossEvent.dropped(providerId(),
                                "/input/" + idx + "/content/" + cidx,
                                "openai_chat_no_image_output",
                                TextNode.valueOf("output_image"),
                                PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    // Provider content parts owned by "openai-chat" pass. Any other provider is
                    // dropped, with value "provider:subtype".
                    if (cp instanceof ContentPart.ProviderContentPart pcp
                            && !"openai-chat".equals(pcp.provider())) {
                        losses.add(LossEvent.dropped(providerId(),
                                "/input/" + idx + "/content/" + cidx,
                                "openai_chat_foreign_provider_content_part",
                                TextNode.valueOf(pcp.provider() + ":" + pcp.subtype()),
                                PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    cidx++;
                }
            }
            // Only the parts form of a function output is walked. Its pointer uses
            // "/output/<cidx>" under the input item, not "/content".
            if (item instanceof FunctionCallOutputItem fo
                    && fo.outputValue() instanceof FunctionCallOutputValue.Parts p) {
                int cidx = 0;
                for (ContentPart cp : p.parts()) {
                    if (cp instanceof ContentPart.ProviderContentPart pcp
                            && !"openai-chat".equals(pcp.provider())) {
                        losses.add(LossEvent.dropped(providerId(),
                                "/input/" + idx + "/output/" + cidx,
                                "openai_chat_foreign_provider_content_part",
                                TextNode.valueOf(pcp.provider() + ":" + pcp.subtype()),
                                PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    cidx++;
                }
            }
            // Incremented after all type checks, because one item may match several of the
            // instanceof branches above.
            idx++;
        }
        if (request.previousResponseId() != null) {
            losses.add(LossEvent.dropped(providerId(), "/previous_response_id",
                    "openai_chat_no_previous_response_id",
                    TextNode.valueOf(request.previousResponseId()),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.truncation() != null) {
            losses.add(LossEvent.dropped(providerId(), "/truncation",
                    "openai_chat_no_truncation",
                    TextNode.valueOf(request.truncation().name()),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.include() != null && !request.include().isEmpty()) {
            losses.add(LossEvent.dropped(providerId(), "/include",
                    "openai_chat_no_include",
                    TextNode.valueOf(String.join(",", request.include())),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.background() != null) {
            losses.add(LossEvent.dropped(providerId(), "/background",
                    "openai_chat_no_background",
                    com.fasterxml.jackson.databind.node.BooleanNode.valueOf(request.background()),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.maxToolCalls() != null) {
            losses.add(LossEvent.dropped(providerId(), "/max_tool_calls",
                    "openai_chat_no_max_tool_calls",
                    com.fasterxml.jackson.databind.node.IntNode.valueOf(request.maxToolCalls()),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        // Three separate service-tier checks. SCALE, STANDARD_ONLY, and STANDARD or BATCH each get
        // their own reason; any other tier, or none, records nothing.
        if (request.serviceTier()
                == io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier.SCALE) {
            losses.add(LossEvent.dropped(providerId(), "/service_tier",
                    "openai_chat_service_tier_scale_is_response_only",
                    TextNode.valueOf("scale"), PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.serviceTier()
                == io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier.STANDARD_ONLY) {
            losses.add(LossEvent.dropped(providerId(), "/service_tier",
                    "openai_chat_no_standard_only_tier",
                    TextNode.valueOf("standard_only"),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.serviceTier()
                == io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier.STANDARD
                || request.serviceTier()
                == io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier.BATCH) {
            // The value is the lowercased tier name. For example, BATCH is recorded as "batch".
            losses.add(LossEvent.dropped(providerId(), "/service_tier",
                    "openai_chat_service_tier_value_response_only",
                    TextNode.valueOf(request.serviceTier().name().toLowerCase(Locale.ROOT)),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        // A tool with a hosted kind is reported on "/tools(hosted)/<kind>" rather than on its list
        // index. Its metadata is then not examined.
        if (request.tools() != null) {
            for (int i = 0; i < request.tools().size(); i++) {
                ToolSpec t = request.tools().get(i);
                if (t.hostedKind() != null) {
                    losses.add(LossEvent.dropped(providerId(),
                            "/tools(hosted)/" + t.hostedKind().name().toLowerCase(Locale.ROOT),
                            "openai_chat_no_hosted_tools",
                            TextNode.valueOf(t.hostedKind().name()), PathDomain.CANONICAL,
                            Phase.EGRESS));
                } else if (t.providerMetadata() != null) {
                    // An Anthropic MCP toolset key drops the whole tool as one event, using the
                    // tool name, and skips the per-key scan.
                    if (t.providerMetadata().containsKey("anthropic:mcp_toolset")) {
                        losses.add(LossEvent.dropped(providerId(), "/tools/" + i,
                                "openai_chat_no_anthropic_mcp_toolset", TextNode.valueOf(t.name()),
                                PathDomain.CANONICAL, Phase.EGRESS));
                    } else {
                        // Keys are skipped when null, prefixed with this provider's own
                        // "openai-chat:" namespace, reserved, or not namespaced. Every remaining
                        // key becomes one event, with the key escaped as a pointer segment.
                        for (String key : t.providerMetadata().keySet()) {
                            if (key == null || key.startsWith(providerId() + ":")
                                    || ReservedMetadataKeys.isReserved(key)) {
                                continue;
                            }
                            if (!RelayCargo.isNamespacedKey(key)) {
                                continue;
                            }
                            losses.add(LossEvent.dropped(providerId(),
                                    "/tools/" + i + "/provider_metadata/"
                                            + JsonPointers.escapeSegment(key),
                                    relay ? RELAY_PER_PART_CARRIAGE_UNDECLARED
                                            : "openai_chat_foreign_metadata_key",
                                    TextNode.valueOf(key), PathDomain.CANONICAL, Phase.EGRESS));
                        }
                    }
                }
            }
        }
        // Only a non-empty allowed-tools list is reported, with names joined by commas. For
        // example, tools a and b give "a,b". An empty list records nothing.
        if (request.toolChoice() instanceof ToolChoice.AllowedTools at) {
            if (!at.tools().isEmpty()) {
                String names = at.tools().stream().map(ToolChoice.Named::name)
                        .collect(java.util.stream.Collectors.joining(","));
                losses.add(LossEvent.dropped(providerId(), "/tool_choice/tools",
                        "openai_chat_no_allowed_tools_list", TextNode.valueOf(names),
                        PathDomain.CANONICAL, Phase.EGRESS));
            }
        }
        if (request.toolChoice() instanceof ToolChoice.Hosted thc) {
            losses.add(LossEvent.dropped(providerId(), "/tool_choice",
                    "openai_chat_no_hosted_tool_choice",
                    TextNode.valueOf(thc.name()), PathDomain.CANONICAL, Phase.EGRESS));
        }
        // Separate pass for provider items, with its own counter that follows the same positions
        // as idx above. Items owned by this provider are not reported.
        int pidx = 0;
        for (Item item : request.input()) {
            if (item instanceof ProviderItem pi && !providerId().equals(pi.provider())) {
                losses.add(LossEvent.dropped(providerId(), "/input/" + pidx,
                        "openai_chat_foreign_provider_item",
                        TextNode.valueOf(pi.type()), PathDomain.CANONICAL, Phase.EGRESS));
            }
            pidx++;
        }
        // Hosted tools carried under the Responses-namespaced metadata key count only when the
        // value is a non-empty JSON array. The event records how many, for example "3 hosted
        // tool(s)".
        Object hostedTools = request.metadata() != null
                ? request.metadata().get("openai-responses:_hosted_tools") : null;
        if (hostedTools instanceof JsonNode htNode && htNode.isArray() && htNode.size() > 0) {
            losses.add(LossEvent.dropped(providerId(), "/tools(hosted)",
                    "openai_chat_no_hosted_tools",
                    TextNode.valueOf(htNode.size() + " hosted tool(s)"), PathDomain.CANONICAL,
                    Phase.EGRESS));
        }
        // Walks part-level metadata across all input items. On relay it passes the relay reason
        // code; otherwise it passes null.
        ProviderMetadata.enumerateForeignPartMetadata(request.input(), "/input",
                providerId() + ":", providerId(),
                relay ? RELAY_PER_PART_CARRIAGE_UNDECLARED : null, losses);
        // Both helpers inspect the built body's "messages" and may also append losses. Their proof
        // lists are merged with the empty-message proofs first.
        List<CarriageProof> proofs = combineProofs(
                OpenAiEmptyMessageCarriage.proofs(request, body, "messages", false, losses),
                OpenAiPartialMessageCarriage.proofs(request, body, "messages", false, losses));
        // The model id comes from the context's route, not from the request. The map argument is
        // always empty here.
        return new ShapedRequest(ctx.route().transportModelId(), body, java.util.Map.of(), losses,
                proofs);
    }

    @Override
    public LlmRequest toCanonical(JsonNode nativeRequest, List<LossEvent> lossCollector) {
        return requestMapper.toCanonical(nativeRequest, lossCollector);
    }

    @Override
    public LlmRequest toCanonicalOwned(JsonNode disposableWorkingCopy, IngressContext ingress,
                                        List<LossEvent> lossCollector) {
        // The ingress context is not consulted. The disposable copy and collector go straight to
        // the mapper's owned path.
        return requestMapper.toCanonicalOwned(disposableWorkingCopy, lossCollector);
    }

    @Override
    public LlmResponse toCanonicalResponse(JsonNode nativeResponse, List<LossEvent> lossCollector) {
        return responseMapper.toCanonical(nativeResponse, lossCollector);
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, io.elbetix.llmbridge4j.core.fidelity.EmissionEvidence evidence) {
        // Both evidence overloads reject null evidence, then use its loss list as the collector
        // for the matching list-based overload.
        Objects.requireNonNull(evidence, "evidence");
        return fromCanonicalResponse(response, evidence.losses());
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response,
                                           EmissionContext ctx,
                                           io.elbetix.llmbridge4j.core.fidelity.EmissionEvidence evidence) {
        Objects.requireNonNull(evidence, "evidence");
        return fromCanonicalResponse(response, ctx, evidence.losses());
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, List<LossEvent> lossCollector) {
        // No deployment check and no fallback model are applied on this context-free path.
        return responseMapper.fromCanonical(response, lossCollector);
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response,
                                           EmissionContext ctx) {
        // Uses a throwaway collector, so any losses recorded during emission are not visible to
        // the caller.
        return fromCanonicalResponse(response, ctx, new ArrayList<>());
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response,
                                           EmissionContext ctx,
                                           List<LossEvent> lossCollector) {
        // Runs the response-direction document check for the target surface before building
        // anything.
        DeploymentSupport.require(this, EmissionDirection.RESPONSE, EmissionTransport.DOCUMENT,
                ctx.target().surface());
        // The target's model is handed to responseConstruction.withFallbackModel before mapping,
        // so the emitted body can carry a model when the response lacks one.
        return responseMapper.fromCanonical(
                responseConstruction.withFallbackModel(response, ctx.target().model()), lossCollector);
    }

    @Override
    public FlowableTransformer<String, OrEvent> streamToCanonical() {
        // Returns the one instance created in the constructor on every call.
        return streamTransformer;
    }

    @Override
    public FlowableTransformer<String, OrEvent> streamToCanonical(StreamIngressSpec spec) {
        Objects.requireNonNull(spec, "spec");
        // A null spec fails fast. Otherwise a new transformer bound to that spec is built on each
        // call.
        return new OpenAiChatStreamTransformer(mapper, spec);
    }

    @Override
    public FlowableTransformer<OrEvent, String> streamFromCanonical(StreamEgressSpec spec) {
        // A new encoder is built per call. Whether usage is emitted is decided from the request
        // carried in the spec.
        return new OpenAiChatStreamEncoder(
                mapper, includeUsage(spec.request()), spec, responseConstruction);
    }

    /**
     * Typed-chunk variant of {@link #streamFromCanonical(StreamEgressSpec)}, backed by the same encoder.
     */
    @Override
    public FlowableTransformer<OrEvent, io.elbetix.llmbridge4j.core.or.v1.spi.StreamChunk> streamChunksFromCanonical(
            StreamEgressSpec spec) {
        // Same encoder construction as streamFromCanonical, exposed through its chunks() view.
        return new OpenAiChatStreamEncoder(
                mapper, includeUsage(spec.request()), spec, responseConstruction).chunks();
    }

    /**
     * Whether the streaming emitter should include usage, as decided by
     * {@link StreamUsageAccounting#wantsUsage}.
     */
    private static boolean includeUsage(LlmRequest request) {
        // Pure delegation, kept so both encoder factories decide usage the same way.
        return StreamUsageAccounting.wantsUsage(request);
    }

    @Override
    public io.elbetix.llmbridge4j.core.model.Confidence matchConfidence(JsonNode nativeJson) {
        // Only NONE or HIGH is returned. For example, {"messages":[]} gives HIGH, while
        // {"messages":[],"system":"x"} gives NONE, as does a body whose messages is not an array.
        if (nativeJson == null || !nativeJson.isObject()) return io.elbetix.llmbridge4j.core.model.Confidence.NONE;
        JsonNode messages = nativeJson.get("messages");
        if (messages == null || !messages.isArray()) return io.elbetix.llmbridge4j.core.model.Confidence.NONE;
        // A top-level system or contents field marks a sibling provider shape, so such bodies are not claimed.
        if (nativeJson.has("system") || nativeJson.has("contents")) {
            return io.elbetix.llmbridge4j.core.model.Confidence.NONE;
        }
        return io.elbetix.llmbridge4j.core.model.Confidence.HIGH;
    }

    @Override
    public List<String> validateNativeRequest(JsonNode nativeJson) {
        // A non-object body gives exactly one error and stops. An explicit JSON null for messages
        // counts as missing, and "messages": {} gives the array error.
        if (nativeJson == null || !nativeJson.isObject()) {
            return List.of("/: request must be a JSON object");
        }
        List<String> errors = new ArrayList<>();
        // OpenAI Chat requires `messages` as an array.
        JsonNode messages = nativeJson.get("messages");
        if (messages == null || messages.isNull()) {
            errors.add("/messages: required field missing");
        } else if (!messages.isArray()) {
            errors.add("/messages: must be an array");
        }
        return errors;
    }

    @Override
    public List<String> validateNativeRequest(JsonNode nativeJson, DeploymentSurface surface) {
        // Starts from the base errors, then may add a model error. A null surface matches none of
        // the comparisons, so no model check runs.
        List<String> errors = new ArrayList<>(validateNativeRequest(nativeJson));
        // Classic Azure OpenAI is not model-bearing; the other listed surfaces require a model in the body.
        boolean modelBearingSurface = surface == DeploymentSurface.DIRECT
                || surface == DeploymentSurface.RELAY
                || surface == DeploymentSurface.OPENAI_COMPATIBLE
                || surface == DeploymentSurface.AZURE_OPENAI_V1;
        // hasNonNull treats "model": null the same as absent. The check is skipped for non-object
        // bodies, which already carry the base error.
        if (modelBearingSurface && nativeJson != null && nativeJson.isObject()
                && !nativeJson.hasNonNull("model")) {
            errors.add("/model: required field missing");
        }
        return errors;
    }

    @Override
    public List<LossEvent> enumerateResponseDrops(LlmResponse response) {
        // A null response yields an empty, mutable list rather than failing.
        List<LossEvent> out = new ArrayList<>();
        if (response == null) {
            return out;
        }
        // Foreign provider-scoped metadata on parts, usage and logprobs is dropped when emitting OpenAI Chat.
        ProviderMetadata.enumerateForeignPartMetadata(response.output(), "/output",
                providerId() + ":", providerId(), out);
        // Checks usage metadata with a null fourth argument, where the request path passed the
        // relay reason.
        ProviderMetadata.enumerateForeignUsageMetadata(response.usage(), providerId() + ":",
                providerId(), null, out);
        ProviderMetadata.enumerateForeignLogprobMetadata(response.output(), "/output",
                providerId() + ":", providerId(), out);
        // Item-shape drops.

        int idx = 0;
        // idx counts every output item, so drop pointers match output positions. Function calls
        // are the only item kind that records nothing in this pass.
        for (Item item : response.output()) {
            if (item instanceof MessageItem mi) {
                enumerateMessageDrops(out, mi, idx);
            } else if (item instanceof FunctionCallItem) {
                // Function calls are supported; nothing to record here.
            } else if (item instanceof FunctionCallOutputItem) {
                // Function outputs in a response have no Chat item, so the whole item is dropped
                // and its type is recorded.
                out.add(itemDrop(idx, "openai_chat_no_function_call_output_item", item.type()));
            } else if (item instanceof ReasoningItem) {
                out.add(itemDrop(idx, "openai_chat_no_reasoning_item", item.type()));
            } else if (item instanceof ItemReferenceItem) {
                out.add(itemDrop(idx, "openai_chat_no_item_reference", item.type()));
            } else if (item instanceof HostedToolCallItem hosted) {
                out.add(itemDrop(idx, "openai_chat_no_hosted_tool_call_item", hosted.kind().name()));
            } else if (item instanceof ProviderItem pi) {
                // Provider items are always dropped. The reason code tells this provider's own
                // items apart from foreign ones.
                out.add(itemDrop(idx, providerId().equals(pi.provider())
                                ? "openai_chat_no_provider_item_output" : "openai_chat_foreign_provider_item",
                        item.type()));
            }
            idx++;
        }

        // Response-level fields: drop metadata keys other than reserved ones, the system fingerprint and
        // Azure keys.
        if (response.metadata() != null) {
            // For example, "other:x" is dropped, while "openai-chat:system_fingerprint" and
            // "openai-chat:azure.content_filter" are kept. When an error is present, a textual
            // "openai-chat:error_type" is also kept, but a numeric one is still dropped.
            List<String> droppedKeys = response.metadata().keySet().stream()
                    .filter(k -> !ReservedMetadataKeys.isReserved(k))
                    .filter(k -> !"openai-chat:system_fingerprint".equals(k))
                    .filter(k -> !k.startsWith("openai-chat:azure."))
                    // An error reply's recognizable OpenAI error metadata is assembled into the emitted
                    // body's `error` object. Keep unrecognized foreign metadata in the drop proof.
                    .filter(k -> response.error() == null
                            || !isEmittedErrorMetadata(k, response.metadata().get(k)))
                    .collect(java.util.stream.Collectors.toList());
            for (String droppedKey : droppedKeys) {
                // The order of replacements matters. Escaping "~" before "/" turns key "a/~b" into
                // "a~1~0b"; the reverse order would give "a~01~0b", because the "~" introduced by
                // the first step would be escaped again.
                out.add(LossEvent.dropped(providerId(),
                        "/metadata/" + droppedKey.replace("~", "~0").replace("/", "~1"),
                        "openai_chat_no_foreign_response_metadata",
                        TextNode.valueOf(droppedKey), PathDomain.CANONICAL, Phase.EGRESS));
            }
        }
        // Counted only for a non-empty map. The value lists the modality names joined by commas,
        // not the token counts.
        if (response.usage() != null && response.usage().modalityTokens() != null && !response.usage().modalityTokens().isEmpty()) {
            out.add(LossEvent.dropped(providerId(), "/usage/modality_tokens",
                    "openai_chat_no_modality_tokens",
                    TextNode.valueOf(String.join(",", response.usage().modalityTokens().keySet())),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }

        // OR-item fields the OpenAI Chat shape has no slot for.
        int extraIdx = 0;
        // Second pass over the output for per-field drops. extraIdx follows the same positions as
        // idx, and this pass runs for every message item whatever the first pass recorded for it.
        for (Item item : response.output()) {
            if (item instanceof FunctionCallItem fc) {
                if (fc.id() != null) {
                    out.add(LossEvent.dropped(providerId(), "/output/" + extraIdx + "/id",
                            "openai_chat_no_function_call_item_id", TextNode.valueOf(fc.id()),
                            PathDomain.CANONICAL, Phase.EGRESS));
                }
                if (fc.status() != null) {
                    out.add(LossEvent.dropped(providerId(), "/output/" + extraIdx + "/status",
                            "openai_chat_no_function_call_item_status",
                            TextNode.valueOf(fc.status().name().toLowerCase(Locale.ROOT)),
                            PathDomain.CANONICAL, Phase.EGRESS));
                }
            }
            if (item instanceof MessageItem mi) {
                if (mi.id() != null) {
                    out.add(LossEvent.dropped(providerId(), "/output/" + extraIdx + "/id",
                            "openai_chat_no_message_item_id", TextNode.valueOf(mi.id()),
                            PathDomain.CANONICAL, Phase.EGRESS));
                }
                // Only the audio format is reported here. The audio part itself counts as
                // emittable content.
                if (mi.content() != null) {
                    int cIdx = 0;
                    for (io.elbetix.llmbridge4j.core.or.v1.model.ContentPart cp : mi.content()) {
                        if (cp instanceof ContentPart.OutputAudio oa) {
                            if (oa.format() != null) {
                                out.add(LossEvent.dropped(providerId(), "/output/" + extraIdx
                                                + "/content/" + cIdx + "/format",
                                        "openai_chat_no_output_audio_format",
                                        TextNode.valueOf(oa.format()),
                                        PathDomain.CANONICAL, Phase.EGRESS));
                            }
                        }
                        cIdx++;
                    }
                }
            }
            extraIdx++;
        }

        // Response-level config drops. The Chat egress doesn't echo these fields back, so their presence on
        // the canonical response is a silent loss.
        enumerateConfigEchoDrops(response, out);

        return out;
    }

    /**
     * One fixed list of echo fields, checked for every response, including ones without an error
     * or output.
     */
    private void enumerateConfigEchoDrops(LlmResponse r, List<LossEvent> out) {
        // Config fields Chat cannot emit; each non-null value is reported as dropped. An empty tools list
        // counts as absent.
        var fields = new java.util.LinkedHashMap<String, Object>();
        fields.put("/previous_response_id", r.previousResponseId());
        fields.put("/instructions", r.instructions());
        // An empty tools list is stored as null, so it produces no event.
        fields.put("/tools", r.tools() != null && !r.tools().isEmpty() ? r.tools() : null);
        fields.put("/tool_choice", r.toolChoice());
        fields.put("/truncation", r.truncation());
        fields.put("/parallel_tool_calls", r.parallelToolCalls());
        fields.put("/temperature", r.temperature());
        fields.put("/top_p", r.topP());
        fields.put("/presence_penalty", r.presencePenalty());
        fields.put("/frequency_penalty", r.frequencyPenalty());
        fields.put("/top_logprobs", r.topLogprobs());
        fields.put("/reasoning", r.reasoning());
        fields.put("/max_output_tokens", r.maxOutputTokens());
        fields.put("/max_tool_calls", r.maxToolCalls());
        fields.put("/store", r.store());
        fields.put("/background", r.background());
        fields.put("/safety_identifier", r.safetyIdentifier());
        fields.put("/prompt_cache_key", r.promptCacheKey());
        fields.put("/text", r.text());
        // Every non-null field gives one event whose value is the path without its slash. For
        // example, "/top_p" is recorded as "top_p".
        fields.forEach((path, value) -> {
            if (value != null) {
                out.add(LossEvent.dropped(providerId(), path,
                        "openai_chat_no_response_config_echo",
                        TextNode.valueOf(path.substring(1)), PathDomain.CANONICAL,
                        Phase.EGRESS));
            }
        });
    }

    /**
     * One OR-item dropped by the Chat egress, recorded on the {@code /output/<idx>} pointer.
     */
    private LossEvent itemDrop(int idx, String reasonCode, String sourceValue) {
        // All whole-item drops in a response use this canonical egress pointer and wrap the given
        // string as a text value.
        return LossEvent.dropped(providerId(), "/output/" + idx, reasonCode,
                TextNode.valueOf(sourceValue), PathDomain.CANONICAL, Phase.EGRESS);
    }

    /**
     * A message with any role other than assistant is dropped whole, and nothing is recorded for
     * its parts, phase or status.
     */
    private void enumerateMessageDrops(List<LossEvent> out, MessageItem mi, int idx) {
        if (mi.role() != MessageItem.Role.ASSISTANT) {
            out.add(itemDrop(idx, "openai_chat_no_non_assistant_message",
                    mi.role().name().toLowerCase(Locale.ROOT)));
            return;
        }
        // Output text, refusal and audio are the only parts counted as emittable. Restorable
        // metadata can still keep an otherwise empty message.
        boolean emitsContent = mi.content().stream().anyMatch(cp ->
                cp instanceof ContentPart.OutputText || cp instanceof ContentPart.Refusal
                        || cp instanceof ContentPart.OutputAudio);
        // An assistant message whose only cargo is Chat-restorable metadata still emits a message
        // object; a message with no emittable cargo is dropped whole.
        emitsContent = emitsContent || hasRestorableMessageCargo(mi.providerMetadata());
        // When nothing is emittable, one event lists all part types and returns. For example, a
        // lone image part gives "output_image" here and not the per-part image loss.
        if (!emitsContent) {
            String types = mi.content().stream().map(ContentPart::type).collect(java.util.stream.Collectors.joining(","));
            out.add(itemDrop(idx, "openai_chat_no_emittable_assistant_content", types));
            return;
        }
        // Past this point the message is emitted. Image parts get their own reason, and any other
        // unsupported part type gets the generic one.
        int cidx = 0;
        for (ContentPart cp : mi.content()) {
            String contentPath = "/output/" + idx + "/content/" + cidx;
            if (cp instanceof ContentPart.OutputImage) {
                out.add(LossEvent.dropped(providerId(), contentPath, "openai_chat_no_image_output",
                        TextNode.valueOf("output_image"), PathDomain.CANONICAL, Phase.EGRESS));
            } else if (!(cp instanceof ContentPart.OutputText)
                    && !(cp instanceof ContentPart.Refusal)
                    && !(cp instanceof ContentPart.OutputAudio)) {
                out.add(LossEvent.dropped(providerId(), contentPath, "openai_chat_unsupported_output_content_part",
                        TextNode.valueOf(cp.type()), PathDomain.CANONICAL, Phase.EGRESS));
            }
            // Only output-text parts carry annotations. A null annotation list is skipped.
            if (cp instanceof ContentPart.OutputText ot && ot.annotations() != null) {
                int aidx = 0;
                for (Citation c : ot.annotations()) {
                    String path = contentPath + "/annotations/" + aidx;
                    if (c instanceof Citation.UrlCitation u) {
                        // A null URL citation title is coerced to the empty string.
                        if (u.title() == null) {
                            out.add(LossEvent.coerced(providerId(), path,
                                    "openai_chat_url_citation_title_coerced_to_empty",
                                    TextNode.valueOf("null"), TextNode.valueOf(""),
                                    PathDomain.CANONICAL, Phase.EGRESS));
                        }
                    } else {
                        // Every citation that is not a URL citation is dropped, with its type
                        // recorded.
                        out.add(LossEvent.dropped(providerId(), path, "openai_chat_unsupported_citation_subtype",
                                TextNode.valueOf(c.type()), PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    aidx++;
                }
            }
            cidx++;
        }
        // Phase and status have no slot on a Chat message, so each non-null value is recorded in
        // lowercase.
        if (mi.phase() != null) {
            out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/phase",
                    "openai_chat_no_message_phase",
                    TextNode.valueOf(mi.phase().name().toLowerCase(Locale.ROOT)),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (mi.status() != null) {
            out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/status",
                    "openai_chat_no_message_item_status",
                    TextNode.valueOf(mi.status().name().toLowerCase(Locale.ROOT)),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
    }

    // Only recognizable type/code/param evidence is reserialized onto the emitted error body.
    private static boolean isEmittedErrorMetadata(String key, JsonNode value) {
        // An error type counts only when it is a text node. An error code or param counts for any
        // non-null value.
        if ("openai-chat:error_type".equals(key)) {
            return value != null && value.isTextual();
        }
        return value != null && ("openai-chat:error_code".equals(key)
                || "openai-chat:error_param".equals(key));
    }

    // True when the metadata carries openai-chat keys beyond the modeled message fields.
    private static boolean hasRestorableMessageCargo(
            java.util.Map<String, JsonNode> metadata) {
        // For example, {"openai-chat:refusal": x} gives false, {"openai-chat:logprobs": x} gives
        // true, and {"other:foo": x} gives false because only this provider's prefix is
        // considered.
        if (metadata == null || metadata.isEmpty()) {
            return false;
        }
        java.util.Set<String> modeledMessageFields = java.util.Set.of("role", "content", "refusal",
                "audio", "tool_calls", "function_call");
        // Keys are stripped of the "openai-chat:" prefix before the check. Null keys are filtered
        // out first.
        return metadata.keySet().stream()
                .filter(key -> key != null && key.startsWith("openai-chat:"))
                .map(key -> key.substring("openai-chat:".length()))
                .anyMatch(key -> "annotations".equals(key) || !modeledMessageFields.contains(key));
    }

    /**
     * When one list is empty, the other is returned as is. Otherwise an immutable copy holds a's
     * proofs followed by b's.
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
        return List.copyOf(combined);
    }

}
