/*
 * Bridges canonical LlmRequest and LlmResponse values and the Gemini native JSON wire format,
 * handing the actual translation to a request mapper, a response mapper, and a stream transformer
 * and encoder. The constructor builds these once, along with a capability-provider chain that only
 * the request mapper consults: the built-in Gemini provider first, then service-loaded providers
 * when discovery is on, then caller extras. Most of the class is loss accounting. prepareNative
 * builds the request body, then walks the canonical request and appends a LossEvent for each
 * field, item or part that has no Gemini wire slot or changes shape. enumerateResponseDrops does
 * the same for a response about to be emitted. The with* methods never mutate; they rebuild a
 * fresh adapter from the stored mapper, extras, discovery flag and clock.
 */
package io.elbetix.llmbridge4j.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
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
import io.elbetix.llmbridge4j.core.fidelity.EmissionEvidence;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.fidelity.StreamUsageAccounting;
import io.elbetix.llmbridge4j.core.internal.fidelity.FoldRegistry;
import io.elbetix.llmbridge4j.core.internal.fidelity.OwnedRequestAdapter;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.model.Confidence;
import io.elbetix.llmbridge4j.core.model.OutputTokensDetails;
import io.elbetix.llmbridge4j.core.model.ResponseFormat;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ToolSpec;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.CodeInterpreterCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.CreatedAtProvenance;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.McpApprovalRequestItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpApprovalResponseItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpListToolsItem;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ProviderItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchAction;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchCallItem;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamChunk;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamEgressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.elbetix.llmbridge4j.core.util.RelayCargo;
import io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys;
import io.elbetix.llmbridge4j.gemini.capability.BuiltInGeminiCapabilityProvider;
import io.elbetix.llmbridge4j.gemini.internal.GeminiHostedToolHelper;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.time.InstantSource;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Provider adapter for the Google Gemini native API.
 *
 * <p>Capability resolution flows through the {@link ChainCapabilityResolver} that the request mapper
 * consults at emit time.
 */
public final class GeminiAdapter implements ProviderAdapter, OwnedRequestAdapter {

    /** Response metadata keys that re-emit to their native Gemini wire location. */
    private static final Set<String> GEMINI_REEMITTED_RESPONSE_METADATA = Set.of(
        "gemini:safety_ratings",
        "gemini:grounding_metadata",
        "gemini:citation_metadata",
        "gemini:avg_logprobs",
        "gemini:url_context_metadata",
        "gemini:finish_message",
        "gemini:logprobs_result",
        "gemini:logprobs_result_cargo",
        "gemini:toolUsePromptTokenCount",
        "gemini:cacheTokensDetails",
        "gemini:candidatesTokensDetails",
        "gemini:toolUsePromptTokensDetails",
        "gemini:serviceTier",
        "gemini:error_code",
        "gemini:error_status"
    );

    /**
     * Shared JSON mapper, kept so that derived adapters and per-call stream transformers and
     * encoders are built with the same instance.
     */
    private final ObjectMapper mapper;
    /**
     * Caller-supplied providers only, held as an immutable copy. withExtraCapabilityProviders
     * appends to this list rather than to the full chain, so built-in and discovered providers are
     * never added twice when adapters are derived.
     */
    private final List<ModelCapabilityProvider> userExtras;
    /**
     * Kept so derived adapters rebuild the chain with the same discovery setting; it also gates
     * the built-in profile resolver's own service loading.
     */
    private final boolean discoverServices;
    /**
     * Time source handed to the response mapper and to every stream transformer; an injected
     * InstantSource replaces the system clock in all of them.
     */
    private final InstantSource clock;

    /**
     * Built once per adapter with the resolver chain; prepareNative, toCanonical, toCanonicalOwned
     * and resolveCapabilities all go through this one instance.
     */
    private final GeminiRequestMapper requestMapper;
    private final GeminiResponseMapper responseMapper;
    /**
     * Default transformer returned by the no-argument streamToCanonical and reused across calls;
     * the spec overload builds a new one each time instead.
     */
    private final GeminiStreamTransformer streamTransformer;

    /**
     * Uses the library's preconfigured mapper, no extra providers, service discovery on and the
     * system clock.
     */
    public GeminiAdapter() {
        this(LlmBridge4jMapper.create());
    }

    public GeminiAdapter(ObjectMapper mapper) {
        this(mapper, List.of());
    }

    public GeminiAdapter(ObjectMapper mapper, List<ModelCapabilityProvider> extraProviders) {
        this(mapper, extraProviders, true);
    }

    /**
     * Clock-only variant: mapper, extras and discovery take their defaults, so only timestamps
     * differ from the no-argument adapter.
     */
    public GeminiAdapter(InstantSource clock) {
        this(LlmBridge4jMapper.create(), List.of(), true, clock);
    }

    public GeminiAdapter(
        ObjectMapper mapper,
        List<ModelCapabilityProvider> extraProviders,
        boolean discoverServices
    ) {
        // Falls back to the system clock; every shorter constructor funnels through here or the
        // next constructor.
        this(mapper, extraProviders, discoverServices, InstantSource.system());
    }

    public GeminiAdapter(
        ObjectMapper mapper,
        List<ModelCapabilityProvider> extraProviders,
        boolean discoverServices,
        InstantSource clock
    ) {
        // Mapper and clock must be non-null, while a null extras list is accepted and treated as
        // empty.
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.clock = Objects.requireNonNull(clock, "clock");
        // List.copyOf snapshots the caller's list, so later changes to it do not alter this
        // adapter's chain; it rejects null elements.
        this.userExtras = extraProviders == null ? List.of() : List.copyOf(extraProviders);
        this.discoverServices = discoverServices;

        // Chain order is fixed: the built-in provider first, discovered providers next, caller
        // extras last, and ChainCapabilityResolver receives them in exactly that order.
        final List<ModelCapabilityProvider> chain = new ArrayList<>();
        // The built-in profile resolver loads through the built-in provider's own class loader and
        // honours the same discovery flag as the outer chain.
        final ModelProfileResolver builtinResolver = ModelProfileResolver.fromServiceLoader(
            BuiltInGeminiCapabilityProvider.class.getClassLoader(),
            discoverServices
        );
        chain.add(new BuiltInGeminiCapabilityProvider(builtinResolver));
        if (discoverServices) {
            // Discovered providers are loaded through this adapter's class loader, and each is
            // passed through CapabilityProviderPriority.elevateIfDefault before it joins the
            // chain.
            for (final ModelCapabilityProvider p : ServiceLoader.load(ModelCapabilityProvider.class,
                GeminiAdapter.class.getClassLoader())) {
                chain.add(CapabilityProviderPriority.elevateIfDefault(p));
            }
        }
        chain.addAll(this.userExtras);
        final ChainCapabilityResolver resolver = new ChainCapabilityResolver(chain);

        // Only the request mapper receives the resolver; response and stream mapping need only the
        // mapper and the clock.
        this.requestMapper = new GeminiRequestMapper(mapper, resolver);
        this.responseMapper = new GeminiResponseMapper(mapper, clock);
        this.streamTransformer = new GeminiStreamTransformer(mapper, clock);
    }

    /**
     * Returns a new {@link GeminiAdapter} whose resolver chain extends this one with {@code extras}.
     * The built-in provider stays in place; the additions are appended after the existing extras.
     *
     * @param extras additional {@link ModelCapabilityProvider}s to append to the chain
     * @return a new adapter reflecting the extension, or this adapter when {@code extras} is null or empty
     */
    @Override
    public ProviderAdapter withExtraCapabilityProviders(List<ModelCapabilityProvider> extras) {
        // Null or empty extras return this same instance, so callers can pass an empty list
        // without building a new adapter.
        if (extras == null || extras.isEmpty()) {
            return this;
        }
        // Existing extras stay first and new ones follow; e.g. extras [A] plus [B, C] gives [A, B,
        // C], placed after the built-in and discovered providers.
        final List<ModelCapabilityProvider> merged = new ArrayList<>(this.userExtras);
        merged.addAll(extras);
        return new GeminiAdapter(this.mapper, merged, this.discoverServices, this.clock);
    }

    /** {@inheritDoc} */
    @Override
    public ProviderAdapter withoutThirdPartyProviders() {
        // Keeps caller extras but rebuilds with discovery off, so neither service-loaded providers
        // nor the built-in resolver's service loading take part.
        return new GeminiAdapter(this.mapper, this.userExtras, false, this.clock);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Delegates to the request mapper so the surfaced view matches what the wire-level emission uses.
     */
    @Override
    public Optional<ModelCapabilities> resolveCapabilities(
        String modelId
    ) {
        return requestMapper.resolveCapabilitiesOptional(modelId);
    }

    @Override
    public String providerId() {
        // Used as the source of every LossEvent this class records and, with a colon appended, as
        // the own-namespace prefix gemini: in metadata checks.
        return "gemini";
    }

    @Override
    public Set<String> routedKeys() {
        return GeminiMetadata.routedKeys();
    }

    @Override
    public String displayName() {
        return "Google Gemini";
    }

    @Override
    public @Nullable String nativeRequestModel(JsonNode nativeRequest) {
        Objects.requireNonNull(nativeRequest, "nativeRequest");
        final JsonNode model = nativeRequest.get("model");
        // Only a textual model field counts; an absent, JSON null or non-string value yields null.
        return model != null && model.isTextual() ? model.textValue() : null;
    }

    @Override
    public @Nullable String nativeResponseModel(JsonNode nativeResponse) {
        Objects.requireNonNull(nativeResponse, "nativeResponse");
        // The response model is read from modelVersion; a blank string is normalised to null, the
        // same as a missing or non-text node.
        final JsonNode modelVersion = nativeResponse.get("modelVersion");
        final String value = modelVersion != null && modelVersion.isTextual() ? modelVersion.textValue() : null;
        return value == null || value.isBlank() ? null : value;
    }

    @Override
    public Set<EmissionCapability> emissionCapabilities() {
        // Advertises top-level relay carriage and the Vertex generateContent document surface;
        // prepareNative passes this adapter to DeploymentSupport.require before building anything.
        return Set.of(
            EmissionCapability.requestRelay(CarriageGranularity.TOP_LEVEL),
            EmissionCapability.requestDocument(DeploymentSurface.VERTEX_GENERATE_CONTENT)
        );
    }

    @Override
    public ShapedRequest prepareNative(LlmRequest request, EmissionContext ctx) {
        // Surface support is checked against the request direction and document transport before
        // any mapping work or loss collection starts.
        DeploymentSupport.require(this, EmissionDirection.REQUEST, EmissionTransport.DOCUMENT, ctx.target().surface());
        // Capabilities already present in the context are used; the supplier resolves them from
        // the request only when capabilitiesOr falls back to it.
        final ModelCapabilities caps = ctx.capabilitiesOr(() -> requestMapper.resolveCapabilities(request));
        final List<LossEvent> losses = new ArrayList<>();
        // Relay is derived from the target surface and passed to the mapper, which shapes the body
        // for relay carriage when it is true.
        final boolean relay = ctx.target().surface() == DeploymentSurface.RELAY;
        // The mapper appends its own losses to the same list the checks below extend, so the
        // ShapedRequest carries both sets in one list.
        final ObjectNode body = (ObjectNode) requestMapper.toNative(request, caps, relay, losses);
        // Labels survive only on Vertex generateContent and relay. On any other surface the labels
        // field is removed from the body and reported against the canonical metadata key
        // gemini:labels.
        if (body.has("labels") && ctx.target().surface() != DeploymentSurface.VERTEX_GENERATE_CONTENT && ctx.target().surface() != DeploymentSurface.RELAY) {
            final JsonNode droppedLabels = body.remove("labels");
            losses.add(LossEvent.dropped(providerId(), "/metadata/gemini:labels", "gemini_labels_vertex_only", droppedLabels, PathDomain.CANONICAL, Phase.EGRESS));
        }

        // Canonical request fields with no Gemini wire slot are recorded as egress drops.
        if (request.previousResponseId() != null) {
            // From here on the body is not changed; each check only records a LossEvent for a
            // canonical value that the mapped body does not carry.
            losses.add(LossEvent.dropped(providerId(), "/previous_response_id", "gemini_no_previous_response_id",
                TextNode.valueOf(request.previousResponseId()), PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.truncation() != null) {
            losses.add(LossEvent.dropped(providerId(), "/truncation", "gemini_no_truncation",
                TextNode.valueOf(request.truncation().name()), PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.parallelToolCalls() != null) {
            losses.add(LossEvent.dropped(providerId(), "/parallel_tool_calls", "gemini_no_parallel_tool_calls",
                BooleanNode.valueOf(request.parallelToolCalls()), PathDomain.CANONICAL, Phase.EGRESS));
        }
        // Service tier drops only when serviceTierToWire has no wire value for it; tiers with a
        // wire value are not reported.
        if (request.serviceTier() != null && GeminiRequestMapper.serviceTierToWire(request.serviceTier()) == null) {
            losses.add(LossEvent.dropped(providerId(), "/service_tier", "gemini_no_service_tier",
                TextNode.valueOf(request.serviceTier().name()), PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.tools() != null) {
            // Within one tool, an anthropic:mcp_toolset marker takes precedence over hostedKind,
            // so a tool carrying both yields only the MCP toolset drop.
            for (var i = 0; i < request.tools().size(); i++) {
                final ToolSpec t = request.tools().get(i);
                if (t.providerMetadata() != null && t.providerMetadata().containsKey("anthropic:mcp_toolset")) {
                    losses.add(LossEvent.dropped(providerId(), "/tools/" + i,
                        "gemini_no_anthropic_mcp_toolset",
                        TextNode.valueOf(t.name()), PathDomain.CANONICAL, Phase.EGRESS));
                } else if (t.hostedKind() != null) {
                    // The lower-cased enum name builds the pointer, e.g. a kind named X_Y yields
                    // /tools(hosted)/x_y, while the recorded value keeps the original name X_Y.
                    final String kind = t.hostedKind().name().toLowerCase(Locale.ROOT);
                    // Synthetic pointer keyed by hosted kind, so different hosted tools stay distinct.
                    losses.add(LossEvent.dropped(providerId(), "/tools(hosted)/" + kind,
                        "gemini_no_hosted_tools",
                        TextNode.valueOf(t.hostedKind().name()), PathDomain.CANONICAL, Phase.EGRESS));
                }
            }
        }
        if (request.include() != null && !request.include().isEmpty()) {
            // Included fields are joined with commas into a single drop value, e.g. [a, b] is
            // recorded as "a,b"; an empty include list logs nothing.
            losses.add(LossEvent.dropped(providerId(), "/include", "gemini_no_include",
                TextNode.valueOf(String.join(",", request.include())), PathDomain.CANONICAL, Phase.EGRESS));
        }
        // Stream options beyond usage accounting have no Gemini analogue.
        if (StreamUsageAccounting.carriesOptionsBeyondUsage(request)) {
            losses.add(LossEvent.dropped(providerId(), "/stream_options", "gemini_no_stream_options",
                StreamUsageAccounting.residualOptions(request), PathDomain.CANONICAL, Phase.EGRESS));
        }
        // Usage accounting is recorded with ALWAYS_ON wire support, so StreamUsageAccounting
        // treats usage reporting as unconditional for this provider.
        StreamUsageAccounting.record(
            providerId(),
            request,
            StreamUsageAccounting.WireSupport.ALWAYS_ON,
            losses
        );
        // Gemini selects streaming by endpoint, not a body field, so any stream value is dropped.
        if (request.stream() != null) {
            // Any non-null stream value is reported, whether true or false.
            losses.add(LossEvent.dropped(providerId(), "/stream", "gemini_stream_is_endpoint_scoped",
                BooleanNode.valueOf(request.stream()), PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.background() != null) {
            losses.add(LossEvent.dropped(providerId(), "/background", "gemini_no_background",
                BooleanNode.valueOf(request.background()), PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.maxToolCalls() != null) {
            losses.add(LossEvent.dropped(providerId(), "/max_tool_calls", "gemini_no_max_tool_calls",
                IntNode.valueOf(request.maxToolCalls()), PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.store() != null) {
            losses.add(LossEvent.dropped(providerId(), "/store", "gemini_no_store",
                BooleanNode.valueOf(request.store()), PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.safetyIdentifier() != null) {
            losses.add(LossEvent.dropped(providerId(), "/safety_identifier", "gemini_no_safety_identifier",
                TextNode.valueOf(request.safetyIdentifier()), PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.promptCacheKey() != null) {
            losses.add(LossEvent.dropped(providerId(), "/prompt_cache_key", "gemini_no_prompt_cache_key",
                TextNode.valueOf(request.promptCacheKey()), PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.conversationId() != null) {
            losses.add(LossEvent.dropped(providerId(), "/conversation_id", "gemini_no_conversation_id",
                TextNode.valueOf(request.conversationId()), PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.prompt() != null) {
            // Only the prompt template's id is recorded as the dropped value, not its variables.
            losses.add(LossEvent.dropped(providerId(), "/prompt", "gemini_no_prompt_template",
                TextNode.valueOf(request.prompt().id()), PathDomain.CANONICAL, Phase.EGRESS));
        }
        if (request.contextManagement() != null && !request.contextManagement().isEmpty()) {
            // A count is recorded rather than the entries themselves, e.g. three entries yield the
            // value "3 context_management entries".
            losses.add(LossEvent.dropped(providerId(), "/context_management", "gemini_no_context_management",
                TextNode.valueOf(request.contextManagement().size() + " context_management entries"), PathDomain.CANONICAL, Phase.EGRESS));
        }
        // The presence of gemini:_validated_coerced in request metadata triggers a coercion report
        // of VALIDATED to required; the key's value is never read.
        if (request.metadata() != null
            && request.metadata().containsKey("gemini:_validated_coerced")) {
            losses.add(LossEvent.coerced(providerId(), "/tool_choice",
                "gemini_validated_tool_choice_coerced",
                TextNode.valueOf("VALIDATED"),
                TextNode.valueOf("required"),
                PathDomain.CANONICAL, Phase.EGRESS));
        }
        // Only JSON Schema formats carry a dialect. A null dialect or one of the three listed
        // dialects logs nothing; any other dialect is reported as coerced to
        // gemini-responseSchema.
        if (request.text() != null
            && request.text().format() instanceof ResponseFormat.JsonSchema js) {
            final String d = js.dialect();
            if (d != null
                && !"openai".equals(d)
                && !"gemini-responseSchema".equals(d)
                && !"gemini-responseJsonSchema".equals(d)) {
                losses.add(LossEvent.coerced(providerId(), "/text/format/dialect",
                    "gemini_schema_dialect_coerced",
                    TextNode.valueOf(d),
                    TextNode.valueOf("gemini-responseSchema"),
                    PathDomain.CANONICAL, Phase.EGRESS));
            }
        }

        // Per-input-item drops and coercions.
        var idx = 0;
        // idx gives each input item its /input/<idx> pointer and advances once at the end of the
        // loop body. The checks are independent ifs, so one item can log several events.
        for (var item : request.input()) {
            // Typed MCP items have no Gemini wire mapping.
            if (item instanceof McpCallItem
                || item instanceof McpListToolsItem
                || item instanceof McpApprovalRequestItem
                || item instanceof McpApprovalResponseItem) {
                losses.add(LossEvent.dropped(providerId(), "/input/" + idx,
                    "gemini_no_mcp_support",
                    TextNode.valueOf(((HostedToolCallItem) item).type()),
                    PathDomain.CANONICAL, Phase.EGRESS));
            }

            if (item instanceof CodeInterpreterCallItem ci) {
                // A non-EXECUTE operation drops the whole item, so the id, container and status
                // checks apply only to EXECUTE calls; the generated-files check below runs for
                // every operation.
                if (ci.operation() != CodeInterpreterCallItem.CodeOperation.EXECUTE) {
                    // Only EXECUTE code calls can reach the wire.
                    losses.add(LossEvent.dropped(providerId(), "/input/" + idx,
                        "code_execution_file_op_dropped",
                        TextNode.valueOf(ci.operation().name()),
                        PathDomain.CANONICAL, Phase.EGRESS));
                } else {
                    // container_id and id have no Gemini wire slot; the status echo may collapse.
                    if (ci.containerId() != null) {
                        losses.add(LossEvent.dropped(providerId(), "/input/" + idx + "/container_id",
                            "gemini_no_code_execution_container_id",
                            TextNode.valueOf(ci.containerId()),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    if (ci.id() != null) {
                        losses.add(LossEvent.dropped(providerId(), "/input/" + idx + "/id",
                            "gemini_no_code_execution_call_id",
                            TextNode.valueOf(ci.id()),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    // Round-trips the status through the outcome mapping. When the status read
                    // back differs from the original, the coercion from the old wire value to the
                    // new one is logged; a null status logs nothing.
                    final HostedToolStatus reparsedStatus = GeminiHostedToolHelper.mapOutcomeToStatus(
                        GeminiHostedToolHelper.mapStatusToOutcome(ci.status()));
                    if (ci.status() != null && reparsedStatus != ci.status()) {
                        losses.add(LossEvent.coerced(providerId(), "/input/" + idx + "/status",
                            "gemini_no_code_execution_status_echo",
                            TextNode.valueOf(ci.status().wire()),
                            TextNode.valueOf(reparsedStatus.wire()),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                }
                // Generated files have no Gemini wire mapping.
                if (!ci.files().isEmpty()) {
                    // Files are counted rather than listed, e.g. two files yield the value "2
                    // files".
                    losses.add(LossEvent.dropped(providerId(), "/input/" + idx + "/files",
                        "code_execution_generated_file_dropped",
                        TextNode.valueOf(ci.files().size() + " files"),
                        PathDomain.CANONICAL, Phase.EGRESS));
                }
            }

            // Every web search call is dropped as an echo; the browsing-action and
            // encrypted-source checks add finer events on top of that whole-item drop.
            if (item instanceof WebSearchCallItem ws) {
                // Gemini has no executed-search-call echo.
                losses.add(LossEvent.dropped(providerId(), "/input/" + idx,
                    "gemini_no_web_search_call_echo",
                    TextNode.valueOf("web_search_call"),
                    PathDomain.CANONICAL, Phase.EGRESS));
                if (ws.action() != null
                    && !(ws.action() instanceof WebSearchAction.Search)) {
                    // Browsing actions other than search are dropped.
                    losses.add(LossEvent.dropped(providerId(), "/input/" + idx + "/action",
                        "or_web_search_browsing_action_dropped",
                        TextNode.valueOf(ws.action().type()),
                        PathDomain.CANONICAL, Phase.EGRESS));
                }
                // encrypted_content on a source has no Gemini mapping.
                int sIdx = 0;
                // sIdx advances for every source, including those without encrypted content, so
                // each pointer matches the source's position in the list.
                for (var src : ws.sources()) {
                    if (src.encryptedContent() != null) {
                        losses.add(LossEvent.dropped(providerId(), "/input/" + idx + "/sources/" + sIdx,
                            "gemini_no_web_search_encrypted_content",
                            TextNode.valueOf("encrypted_content"),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    sIdx++;
                }
            }

            if (item instanceof ReasoningItem ri) {
                // A reasoning item survives when it has at least one SummaryText summary part or a
                // thought signature. If it survives, only non-empty reasoning content is reported;
                // if it does not, the whole item is.
                final boolean hasSignature = hasThoughtSignature(ri);
                final boolean hasSummaryText = !ri.summary().isEmpty()
                    && ri.summary().stream().anyMatch(
                        p -> p instanceof ContentPart.SummaryText);
                // Drop the whole item only when neither a summary text part nor a thought signature survives;
                // otherwise only its reasoning content is dropped.
                if (!hasSummaryText && !hasSignature) {
                    losses.add(LossEvent.dropped(providerId(), "/input/" + idx,
                        "gemini_no_reasoning_item",
                        TextNode.valueOf("reasoning"),
                        PathDomain.CANONICAL, Phase.EGRESS));
                } else if (ri.content() != null && !ri.content().isEmpty()) {
                    losses.add(LossEvent.dropped(providerId(), "/input/" + idx + "/content",
                        "gemini_reasoning_content_dropped",
                        TextNode.valueOf("reasoning_content"),
                        PathDomain.CANONICAL, Phase.EGRESS));
                }
            }

            if (item instanceof ItemReferenceItem ir) {
                losses.add(LossEvent.dropped(providerId(), "/input/" + idx, "gemini_no_item_reference",
                    TextNode.valueOf(ir.id()), PathDomain.CANONICAL, Phase.EGRESS));
            }

            if (item instanceof FunctionCallOutputItem fo
                && fo.outputValue() instanceof FunctionCallOutputValue.Parts p) {
                // cidx counts every part, not just foreign ones, so /output/<cidx> points at the
                // part's real position.
                var cidx = 0;
                for (var cp : p.parts()) {
                    // Parts owned by gemini pass; parts from any other provider are recorded as
                    // provider:subtype.
                    if (cp instanceof ContentPart.ProviderContentPart pcp && !"gemini".equals(pcp.provider())) {
                        losses.add(LossEvent.dropped(providerId(), "/input/" + idx + "/output/" + cidx,
                            "gemini_foreign_provider_content_part",
                            TextNode.valueOf(pcp.provider() + ":" + pcp.subtype()),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    cidx++;
                }
                // A parts-shaped output may flatten to a single text content on the wire.
                if (requestMapper.buildFunctionResponseStruct(fo.outputValue()).flattened()) {
                    losses.add(LossEvent.coerced(providerId(), "/input/" + idx + "/output",
                        FoldRegistry.GEMINI_FUNCTION_RESPONSE_FLATTENED
                            .reasonCode(),
                        TextNode.valueOf("parts(" + p.parts().size() + ")"),
                        TextNode.valueOf("{content:<text>}"),
                        PathDomain.CANONICAL, Phase.EGRESS));
                }
            }

            // An empty non-system, non-developer message has no Gemini wire expression.
            if (item instanceof MessageItem m
                && m.content().isEmpty()
                && m.role() != MessageItem.Role.SYSTEM
                && m.role() != MessageItem.Role.DEVELOPER) {
                // System and developer messages are exempt because they are reported below as
                // moved into systemInstruction rather than sent as content entries.
                losses.add(LossEvent.dropped(providerId(), "/input/" + idx,
                    "gemini_empty_message_unrepresentable",
                    TextNode.valueOf("message"),
                    PathDomain.CANONICAL, Phase.EGRESS));
            }

            // A media-only message with no emittable body drops whole.
            if (item instanceof MessageItem m
                && isOutputMediaOnlyWithoutEmittableBody(m)) {
                // The helper requires non-empty content, so it never overlaps with the
                // empty-message drop above. Such a message also gets a per-part media drop from
                // the content loop below.
                losses.add(LossEvent.dropped(providerId(), "/input/" + idx,
                    "gemini_message_without_emittable_content",
                    TextNode.valueOf("message_without_emittable_content"),
                    PathDomain.CANONICAL, Phase.EGRESS));
            }

            if (item instanceof MessageItem m) {
                var cidx = 0;
                for (var cp : m.content()) {
                    // The content pointer is built once per part and handed to the media helpers.
                    final var contentPath = "/input/" + idx + "/content/" + cidx;
                    // Output audio and image parts use the same helpers as the response side, so
                    // input and output report media losses under identical reasons.
                    if (cp instanceof ContentPart.OutputAudio audio) {
                        enumerateAudioLosses(audio, contentPath, losses);
                    } else if (cp instanceof ContentPart.OutputImage image) {
                        enumerateImageLosses(image, contentPath, losses);
                    }
                    // A file referenced only by an id has no Gemini reference form; a file that
                    // also carries a URL is not reported here.
                    if (cp instanceof ContentPart.InputFile doc
                        && doc.fileId() != null && doc.url() == null) {
                        losses.add(LossEvent.dropped(providerId(), "/input/" + idx + "/content/" + cidx,
                            "gemini_no_file_id_reference",
                            TextNode.valueOf(doc.fileId()),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    // A non-data image URL with no media type and no guessable extension has its MIME type
                    // inferred at emission; record that coercion.
                    if (cp instanceof ContentPart.InputImage img) {
                        final var url = img.url();
                        // Every URL that is not a data: URL counts here, whatever its scheme, and
                        // a null URL never does.
                        final var isHttpUrl = url != null && !url.startsWith("data:");
                        if (isHttpUrl
                            && img.mediaType() == null
                            && GeminiRequestMapper.guessMimeTypeFromUrl(url) == null) {
                            // The coercion's new value is null because the MIME type is only
                            // inferred when the body is emitted.
                            losses.add(LossEvent.coerced(providerId(),
                                "/input/" + idx + "/content/" + cidx,
                                "gemini_image_url_missing_mime_type",
                                TextNode.valueOf(url),
                                null,
                                PathDomain.CANONICAL, Phase.EGRESS));
                        }
                    }
                    // Gemini-owned provider parts pass; parts owned by any other provider are
                    // dropped with provider:subtype as the value.
                    if (cp instanceof ContentPart.ProviderContentPart pcp && !"gemini".equals(pcp.provider())) {
                        losses.add(LossEvent.dropped(providerId(), "/input/" + idx + "/content/" + cidx,
                            "gemini_foreign_provider_content_part",
                            TextNode.valueOf(pcp.provider() + ":" + pcp.subtype()),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    cidx++;
                }
            }
            // System and developer messages move into systemInstruction.
            if (item instanceof MessageItem m
                && m.role() == MessageItem.Role.SYSTEM) {
                // A system message is reported as coerced, not dropped, because its content moves
                // into systemInstruction.
                losses.add(LossEvent.coerced(providerId(), "/input/" + idx,
                    "gemini_system_message_extracted_to_instruction",
                    TextNode.valueOf("system"),
                    TextNode.valueOf("systemInstruction"),
                    PathDomain.CANONICAL, Phase.EGRESS));
            }
            if (item instanceof MessageItem m
                && m.role() == MessageItem.Role.DEVELOPER) {
                // Developer messages follow the same route into systemInstruction as system
                // messages, but under their own reason.
                losses.add(LossEvent.coerced(providerId(), "/input/" + idx,
                    "gemini_no_developer_role",
                    TextNode.valueOf("developer"),
                    TextNode.valueOf("systemInstruction"),
                    PathDomain.CANONICAL, Phase.EGRESS));
            }
            // Foreign-provider items are dropped at egress.
            if (item instanceof ProviderItem pi
                && !providerId().equals(pi.provider())) {
                // Only items whose provider equals providerId pass; any other provider drops the
                // item with its type as the value.
                losses.add(LossEvent.dropped(providerId(), "/input/" + idx,
                    "gemini_foreign_provider_item",
                    TextNode.valueOf(pi.type()),
                    PathDomain.CANONICAL, Phase.EGRESS));
            }
            idx++;
        }

        // Gemini has no hosted-tool forcing slot.
        if (request.toolChoice() instanceof ToolChoice.Hosted hosted) {
            // Built with the full LossEvent constructor rather than dropped() so it can also pass
            // the HostedToolCapabilityGate string, which the short factory has no parameter for.
            losses.add(new LossEvent(
                providerId(), providerId(),
                "/tool_choice",
                LossCategory.DROPPED,
                "gemini_no_hosted_tool_choice",
                TextNode.valueOf(hosted.name()),
                null, false,
                "HostedToolCapabilityGate",
                PathDomain.CANONICAL,
                Phase.EGRESS,
                null));
        }
        // Hosted tools stowed in request metadata have no Gemini mapping.
        final var hostedTools = request.metadata() != null
                ? request.metadata().get("openai-responses:_hosted_tools") : null;
        // Hosted tools stored under openai-responses:_hosted_tools are counted, not listed; a
        // non-array or empty value logs nothing.
        if (hostedTools != null && hostedTools.isArray() && hostedTools.size() > 0) {
            losses.add(LossEvent.dropped(providerId(), "/tools(hosted)",
                    "gemini_no_hosted_tools",
                    TextNode.valueOf(hostedTools.size() + " hosted tool(s)"),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }
        // Foreign-scoped keys on input part metadata drop at egress.
        ProviderMetadata.enumerateForeignPartMetadata(
            request.input(), "/input", providerId() + ":", providerId(), losses);
        // Foreign-scoped keys on tools[].providerMetadata drop at egress.
        enumerateForeignToolMetadata(request, losses);

        // The route's transport model id is sent rather than the request's model, with an empty
        // map as the third argument and the accumulated losses as the last.
        return new ShapedRequest(ctx.route().transportModelId(), body, Map.of(), losses);
    }

    /**
     * Enumerates foreign-scoped keys on {@code tools[].providerMetadata()} as egress drops, skipping hosted
     * tools, MCP toolset tools, own-provider keys, reserved keys and keys that are not namespaced.
     */
    private void enumerateForeignToolMetadata(LlmRequest request, List<LossEvent> losses) {
        // A request without tools has nothing to enumerate.
        if (request.tools() == null) {
            return;
        }
        final String ownPrefix = providerId() + ":";
        for (var i = 0; i < request.tools().size(); i++) {
            final var t = request.tools().get(i);
            // Hosted tools already get a whole-tool drop in prepareNative, so their metadata keys
            // are not reported again.
            if (t.hostedKind() != null) {
                continue;
            }
            final Map<String, JsonNode> md = t.providerMetadata();
            // Tools carrying the MCP toolset marker are skipped for the same reason, having
            // already been dropped whole.
            if (md == null || md.containsKey("anthropic:mcp_toolset")) {
                continue;
            }
            for (final String key : md.keySet()) {
                // A key is reported only if it is non-null, outside the gemini: namespace, not
                // reserved and namespaced according to RelayCargo.
                if (key == null
                        || key.startsWith(ownPrefix)
                        || ReservedMetadataKeys.isReserved(key)
                        || !RelayCargo.isNamespacedKey(key)) {
                    continue;
                }
                // The key is JSON-Pointer-escaped inside the path, e.g. a key a/b appears as
                // /tools/0/provider_metadata/a~1b.
                losses.add(LossEvent.dropped(providerId(),
                    "/tools/" + i + "/provider_metadata/" + jsonPointerEscape(key),
                    "gemini_foreign_metadata_key", TextNode.valueOf(key),
                    PathDomain.CANONICAL, Phase.EGRESS));
            }
        }
    }

    @Override
    public LlmRequest toCanonical(JsonNode nativeRequest, List<LossEvent> lossCollector) {
        return requestMapper.toCanonical(nativeRequest, lossCollector);
    }

    /** {@inheritDoc} */
    @Override
    public LlmRequest toCanonicalOwned(JsonNode disposableWorkingCopy, IngressContext ingress, List<LossEvent> lossCollector) {
        // The ingress context is not passed on; only the working copy and the loss collector reach
        // the mapper.
        return requestMapper.toCanonicalOwned(disposableWorkingCopy, lossCollector);
    }

    @Override
    public LlmResponse toCanonicalResponse(JsonNode nativeResponse, List<LossEvent> lossCollector) {
        return responseMapper.toCanonical(nativeResponse, lossCollector);
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, EmissionEvidence evidence) {
        // Evidence must be non-null; only its losses are forwarded to the list-based overload.
        Objects.requireNonNull(evidence, "evidence");
        return fromCanonicalResponse(response, evidence.losses());
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, EmissionContext ctx, EmissionEvidence evidence) {
        Objects.requireNonNull(evidence, "evidence");
        // Forwards the context together with the evidence's losses to the overload that takes a
        // loss list.
        return fromCanonicalResponse(response, ctx, evidence.losses());
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, List<LossEvent> lossCollector) {
        // Response egress delegates entirely to the response mapper; the drop enumeration below is
        // separate and is not called from here.
        return responseMapper.fromCanonical(response, lossCollector);
    }

    @Override
    public FlowableTransformer<String, OrEvent> streamToCanonical() {
        // Returns the one shared transformer built in the constructor, without any ingress spec.
        return streamTransformer;
    }

    /**
     * Returns a per-call transformer configured with {@code spec}.
     */
    @Override
    public FlowableTransformer<String, OrEvent> streamToCanonical(StreamIngressSpec spec) {
        // Each spec gets its own transformer instance, so one call's settings are never seen by
        // another call or by the shared default.
        return new GeminiStreamTransformer(mapper, clock, spec);
    }

    @Override
    public FlowableTransformer<OrEvent, String> streamFromCanonical(StreamEgressSpec spec) {
        // A new encoder is built per call and handed the spec's loss list.
        return new GeminiStreamEncoder(mapper, spec.losses());
    }

    /**
     * Returns the chunk-emitting variant of the Gemini stream encoder.
     */
    @Override
    public FlowableTransformer<OrEvent, StreamChunk> streamChunksFromCanonical(StreamEgressSpec spec) {
        // chunks() turns a freshly built encoder into its StreamChunk-emitting form.
        return new GeminiStreamEncoder(mapper, spec.losses()).chunks();
    }

    @Override
    public Confidence matchConfidence(JsonNode nativeJson) {
        // Non-objects get NONE. An object whose contents field is an array is DEFINITE; any other
        // object is NONE, so there is no intermediate confidence level.
        if (nativeJson == null || !nativeJson.isObject()) return Confidence.NONE;
        final var contents = nativeJson.get("contents");
        if (contents != null && contents.isArray()) {
            return Confidence.DEFINITE;
        }
        return Confidence.NONE;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> validateNativeRequest(JsonNode nativeJson) {
        if (nativeJson == null || !nativeJson.isObject()) {
            // A non-object input returns a single root-level error without checking any field.
            return List.of("/: request must be a JSON object");
        }
        final List<String> errors = new ArrayList<>();
        final JsonNode contents = nativeJson.get("contents");
        // Errors are pointer-prefixed strings. A JSON null contents counts as missing, while an
        // empty array passes validation.
        if (contents == null || contents.isNull()) {
            errors.add("/contents: required field missing");
        } else if (!contents.isArray()) {
            errors.add("/contents: must be an array");
        }
        return errors;
    }

    /**
     * Enumerates the drops and coercions that occur when a Gemini wire body is built from a canonical
     * {@code LlmResponse}.
     */
    @Override
    public List<LossEvent> enumerateResponseDrops(LlmResponse response) {
        final List<LossEvent> out = new ArrayList<>();
        // A null response yields an empty mutable list rather than an exception.
        if (response == null) return out;
        // Logprobs are encoded only for non-error responses.
        if (response.error() == null) {
            // The logprobs codec runs here only to collect its losses through out::add; nothing it
            // returns is used.
            GeminiLogprobsCodec.encode(response, out::add);
        }
        ProviderMetadata.enumerateForeignPartMetadata(
            response.output(), "/output", providerId() + ":", providerId(), out);
        // A wire-sourced created_at has no Gemini slot.
        if (response.createdAt() != null
                && response.createdAtProvenance() == CreatedAtProvenance.WIRE) {
            out.add(LossEvent.dropped(providerId(), "/created_at",
                "gemini_no_created_at",
                LongNode.valueOf(response.createdAt()),
                PathDomain.CANONICAL, Phase.EGRESS));
        }
        // Metadata: foreign keys drop; gemini:model_version coerces to model when it differs; keys that
        // re-emit to their native location are skipped; any other gemini: key is an unrouted drop.
        if (response.metadata() != null) {
            for (Map.Entry<String, JsonNode> e : response.metadata().entrySet()) {
                JsonNode v = e.getValue();
                String key = e.getKey();
                // Reserved keys are skipped before the namespace test, so a reserved key is never
                // reported as a foreign drop.
                if (key == null || ReservedMetadataKeys.isReserved(key)) {
                    continue;
                }
                // Foreign keys are reported even when their value is null; the null-value skip
                // below applies only to gemini: keys.
                if (!key.startsWith("gemini:")) {
                    out.add(LossEvent.dropped(providerId(), "/metadata/" + jsonPointerEscape(key),
                        "gemini_foreign_metadata_key", TextNode.valueOf(key), PathDomain.CANONICAL, Phase.EGRESS));
                    continue;
                }
                if (v == null || v.isNull()) continue;
                // e.g. model m1 with model_version m1 logs nothing, while model_version m2 logs a
                // coercion from m2 to m1. A non-scalar value reads as null and never matches.
                if ("gemini:model_version".equals(key)) {
                    // A model version equal to the model round-trips through response.model, so no atom.
                    if (response.model() != null && response.model().equals(v.asText(null))) {
                        continue;
                    }
                    out.add(LossEvent.coerced(providerId(), "/metadata/" + jsonPointerEscape(key),
                        "gemini_model_version_metadata_coerced_to_model", v, TextNode.valueOf(response.model()),
                        PathDomain.CANONICAL, Phase.EGRESS));
                    continue;
                }
                // Keys in the re-emitted set go back to their native location and are skipped;
                // every other gemini: key falls through to an unrouted drop.
                if (GEMINI_REEMITTED_RESPONSE_METADATA.contains(key)) {
                    continue;
                }
                out.add(LossEvent.dropped(providerId(), "/metadata/" + jsonPointerEscape(key),
                    "gemini_unrouted_metadata_key", TextNode.valueOf(key), PathDomain.CANONICAL, Phase.EGRESS));
            }
        }
        // The Gemini response body carries no service tier.
        if (response.serviceTier() != null) {
            // The tier's enum name is recorded lower-cased.
            out.add(LossEvent.dropped(providerId(), "/service_tier",
                "gemini_no_response_service_tier",
                TextNode.valueOf(response.serviceTier().name().toLowerCase(Locale.ROOT)),
                PathDomain.CANONICAL, Phase.EGRESS));
        }
        // Everything below walks the output. A null output returns here, so the config echo and
        // usage checks are also skipped for such a response.
        if (response.output() == null) return out;

        // Consecutive plain-text assistant messages merge into the first of the run; collect the indices of
        // the merged-away ones. Partless items neither merge nor break a run.
        final Set<Integer> mergedAwayIndices = new HashSet<>();
        // True while the last item that was not partless was a plain-text assistant message, i.e.
        // while a merge run is open.
        boolean mergeChainOpen = false;
        int scanIdx = 0;
        for (var scanItem : response.output()) {
            if (scanItem instanceof MessageItem m && isPlainTextAssistantMessage(m)) {
                if (mergeChainOpen) {
                    mergedAwayIndices.add(scanIdx);
                } else {
                    mergeChainOpen = true;
                }
            } else if (isPartlessResponseItem(scanItem)) {
                // Emits no parts, so the run stays open.
            } else {
                mergeChainOpen = false;
            }
            scanIdx++;
        }

        // Second pass, reporting per-item losses with the same positions the merge scan used.
        var idx = 0;
        for (var item : response.output()) {
            if (item instanceof MessageItem mi) {
                // An assistant message whose parts are all non-emittable is dropped whole, yet it
                // still reaches the per-part loop below, which reports each of its parts as well.
                if (mi.role() == MessageItem.Role.ASSISTANT
                    && mi.content() != null && !mi.content().isEmpty()
                    && mi.content().stream().noneMatch(this::isEmittablePart)) {
                    out.add(LossEvent.dropped(providerId(), "/output/" + idx,
                        "gemini_message_without_emittable_content",
                        TextNode.valueOf("message_without_emittable_content"),
                        PathDomain.CANONICAL, Phase.EGRESS));
                }
                // Any role other than assistant is dropped whole with its lower-cased role, e.g.
                // message:user, and its parts are not examined.
                if (mi.role() != MessageItem.Role.ASSISTANT) {
                    out.add(LossEvent.dropped(providerId(), "/output/" + idx,
                        "gemini_no_non_assistant_message",
                        TextNode.valueOf("message:" + mi.role().name().toLowerCase(Locale.ROOT)),
                        PathDomain.CANONICAL, Phase.EGRESS));
                } else {
                    // A message merged into a prior one loses its own type and role wrapper.
                    if (mergedAwayIndices.contains(idx)) {
                        // A merged-away message records two drops, one for its type and one for
                        // its role, both under the merge reason.
                        out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/type",
                            "gemini_message_item_merged_into_prior_message",
                            TextNode.valueOf("message"),
                            PathDomain.CANONICAL, Phase.EGRESS));
                        out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/role",
                            "gemini_message_item_merged_into_prior_message",
                            TextNode.valueOf(mi.role().name().toLowerCase(Locale.ROOT)),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    if (mi.phase() != null) {
                        out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/phase",
                            "gemini_no_message_phase",
                            TextNode.valueOf(mi.phase().name().toLowerCase(Locale.ROOT)),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    if (mi.status() != null) {
                        out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/status",
                            "gemini_no_message_item_status",
                            TextNode.valueOf(mi.status().name().toLowerCase(Locale.ROOT)),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    var cidx = 0;
                    for (var cp : mi.content()) {
                        final var contentPath = "/output/" + idx + "/content/" + cidx;
                        // Each part is matched to exactly one branch; a Gemini-owned provider part
                        // falls through every branch and logs nothing.
                        if (cp instanceof ContentPart.OutputAudio audio) {
                            enumerateAudioLosses(audio, contentPath, out);
                        } else if (cp instanceof ContentPart.OutputImage image) {
                            enumerateImageLosses(image, contentPath, out);
                        } else if (cp instanceof ContentPart.OutputText) {
                            // Output text is emitted as a part; nothing lost.
                        } else if (cp instanceof ContentPart.Refusal) {
                            // Refusals are still emitted, but as plain text, so they are reported
                            // as coerced rather than dropped.
                            out.add(LossEvent.coerced(providerId(), "/output/" + idx + "/content/" + cidx,
                                "gemini_refusal_coerced_to_text",
                                TextNode.valueOf("refusal"), TextNode.valueOf("text"),
                                PathDomain.CANONICAL, Phase.EGRESS));
                        } else if (cp instanceof ContentPart.ProviderContentPart pcp
                            && !"gemini".equals(pcp.provider())) {
                            out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/content/" + cidx,
                                "gemini_foreign_provider_content_part",
                                TextNode.valueOf(pcp.provider() + ":" + pcp.subtype()),
                                PathDomain.CANONICAL, Phase.EGRESS));
                        } else if (!(cp instanceof ContentPart.OutputText)
                            && !(cp instanceof ContentPart.Refusal)
                            && !(cp instanceof ContentPart.ProviderContentPart)
                            && !(cp instanceof ContentPart.OutputAudio)
                            && !(cp instanceof ContentPart.OutputImage)) {
                            // Other content part kinds have no Gemini output mapping.
                            out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/content/" + cidx,
                                "gemini_no_content_part_output",
                                TextNode.valueOf(cp.type()),
                                PathDomain.CANONICAL, Phase.EGRESS));
                        }
                        cidx++;
                    }
                }
            } else if (item instanceof McpCallItem
                || item instanceof McpListToolsItem
                || item instanceof McpApprovalRequestItem
                || item instanceof McpApprovalResponseItem) {
                // Typed MCP items have no Gemini mapping.
                out.add(LossEvent.dropped(providerId(), "/output/" + idx,
                    "gemini_no_mcp_support",
                    TextNode.valueOf(((HostedToolCallItem) item).type()),
                    PathDomain.CANONICAL, Phase.EGRESS));
            } else if (item instanceof WebSearchCallItem ws) {
                // The search call is not emitted as a typed item, so its id, encrypted source content,
                // provider metadata and status are dropped.
                if (ws.action() != null) {
                    // Per-field drops apply only to calls that have an action; an actionless call
                    // is instead dropped whole further down.
                    if (ws.id() != null) {
                        out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/id",
                            "gemini_no_web_search_call_id",
                            TextNode.valueOf(ws.id()),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    if (ws.sources() != null) {
                        // Only sources that carry encrypted content are reported, at
                        // /sources/<i>/encrypted_content.
                        for (var srcIdx = 0; srcIdx < ws.sources().size(); srcIdx++) {
                            if (ws.sources().get(srcIdx).encryptedContent() != null) {
                                out.add(LossEvent.dropped(providerId(),
                                    "/output/" + idx + "/sources/" + srcIdx + "/encrypted_content",
                                    "gemini_no_web_search_source_encrypted_content",
                                    TextNode.valueOf("encrypted_content"),
                                    PathDomain.CANONICAL, Phase.EGRESS));
                            }
                        }
                    }
                    if (ws.providerMetadata() != null && !ws.providerMetadata().isEmpty()) {
                        // gemini:search_entry_point is not counted when grounding metadata is present.
                        final boolean groundingSidecar = response.metadata() != null
                            && response.metadata().get("gemini:grounding_metadata") != null;
                        // When response metadata holds grounding metadata,
                        // gemini:search_entry_point is left out of the count; e.g. keys
                        // {gemini:search_entry_point, x} with grounding present count 1, and a
                        // count of 0 logs nothing.
                        final long droppedKeys = ws.providerMetadata().keySet().stream()
                            .filter(k -> !groundingSidecar || !"gemini:search_entry_point".equals(k))
                            .count();
                        if (droppedKeys > 0) {
                            out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/provider_metadata",
                                "gemini_no_web_search_provider_metadata",
                                TextNode.valueOf(droppedKeys + " key(s)"),
                                PathDomain.CANONICAL, Phase.EGRESS));
                        }
                    }
                    if (ws.status() != null) {
                        out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/status",
                            "gemini_no_web_search_call_status",
                            TextNode.valueOf(ws.status().wire()),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                }
                if (ws.action() == null) {
                    out.add(LossEvent.dropped(providerId(), "/output/" + idx,
                        "gemini_no_actionless_web_search_call",
                        TextNode.valueOf("web_search_call"),
                        PathDomain.CANONICAL, Phase.EGRESS));
                }
                // Browsing actions are dropped.
                if (ws.action() instanceof WebSearchAction.OpenPage
                    || ws.action() instanceof WebSearchAction.FindInPage) {
                    // A browsing action adds a whole-item drop on top of the per-field drops
                    // above, since its action is non-null.
                    out.add(LossEvent.dropped(providerId(), "/output/" + idx,
                        "or_web_search_browsing_action_dropped",
                        TextNode.valueOf(ws.action().type()),
                        PathDomain.CANONICAL, Phase.EGRESS));
                }
            } else if (item instanceof ReasoningItem ri) {
                final boolean hasSignature = hasThoughtSignature(ri);
                final boolean hasSummaryText = !ri.summary().isEmpty()
                    && ri.summary().stream().anyMatch(
                        p -> p instanceof ContentPart.SummaryText);
                // Drop the whole item only when neither a summary text part nor a thought signature survives.
                if (!hasSummaryText && !hasSignature) {
                    // The reason here is specific to output, unlike the input-side reasoning drop
                    // in prepareNative.
                    out.add(LossEvent.dropped(providerId(), "/output/" + idx,
                        "gemini_no_reasoning_item_output",
                        TextNode.valueOf("reasoning"),
                        PathDomain.CANONICAL, Phase.EGRESS));
                } else {
                    if (ri.encryptedContent() != null) {
                        // Encrypted content yields one whole-item drop and replaces the id,
                        // content and metadata checks; the status check below still runs.
                        out.add(LossEvent.dropped(providerId(), "/output/" + idx,
                            "gemini_reasoning_kernel_mismatch",
                            TextNode.valueOf("encrypted_content alters reasoning kernel"),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    } else {
                        // The item id, reasoning content and non-gemini provider metadata have no wire slot.
                        if (ri.id() != null) {
                            out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/id",
                                "gemini_no_reasoning_item_id",
                                TextNode.valueOf(ri.id()),
                                PathDomain.CANONICAL, Phase.EGRESS));
                        }
                        if (ri.content() != null && !ri.content().isEmpty()) {
                            out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/content",
                                "gemini_reasoning_content_dropped",
                                TextNode.valueOf("reasoning_content"),
                                PathDomain.CANONICAL, Phase.EGRESS));
                        }
                        if (ri.providerMetadata() != null && !ri.providerMetadata().isEmpty()) {
                            // Reported as one event only when at least one key lacks the gemini:
                            // prefix, but the value counts all keys; e.g. {gemini:a, x:b} logs "2
                            // key(s)".
                            final boolean hasNonGeminiKeys = ri.providerMetadata().keySet().stream()
                                .anyMatch(k -> !k.startsWith("gemini:"));
                            if (hasNonGeminiKeys) {
                                out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/provider_metadata",
                                    "gemini_no_reasoning_provider_metadata",
                                    TextNode.valueOf(ri.providerMetadata().size() + " key(s)"),
                                    PathDomain.CANONICAL, Phase.EGRESS));
                            }
                        }
                    }
                    // Status is checked for every surviving reasoning item, encrypted or not.
                    if (ri.status() != null) {
                        out.add(LossEvent.dropped(providerId(), "/output/" + idx + "/status",
                            "gemini_no_reasoning_item_status",
                            TextNode.valueOf(ri.status().wire()),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                }
            } else if (item instanceof FunctionCallOutputItem fco) {
                // Function call outputs are recorded with their call id as the dropped value.
                out.add(LossEvent.dropped(providerId(), "/output/" + idx,
                    "gemini_no_function_call_output",
                    TextNode.valueOf(fco.callId()),
                    PathDomain.CANONICAL, Phase.EGRESS));
            } else if (item instanceof ItemReferenceItem iri) {
                out.add(LossEvent.dropped(providerId(), "/output/" + idx,
                    "gemini_no_item_reference",
                    TextNode.valueOf(iri.id()),
                    PathDomain.CANONICAL, Phase.EGRESS));
            } else if (item instanceof ProviderItem pi) {
                // Own-provider items and foreign items are both dropped, with distinct reasons.
                final String reason = providerId().equals(pi.provider())
                    ? "gemini_no_provider_item_output"
                    : "gemini_foreign_provider_item";
                out.add(LossEvent.dropped(providerId(), "/output/" + idx,
                    reason,
                    TextNode.valueOf(pi.type()),
                    PathDomain.CANONICAL, Phase.EGRESS));
            }
            idx++;
        }

        // Item-level fields of function calls, messages and code calls that have no Gemini wire slot.
        var extraIdx = 0;
        // A separate pass with its own index. FunctionCallItem and CodeInterpreterCallItem are
        // handled only here, and every message's id is reported regardless of its role.
        for (var item : response.output()) {
            if (item instanceof FunctionCallItem fc) {
                if (fc.id() != null) {
                    out.add(LossEvent.dropped(providerId(), "/output/" + extraIdx + "/id",
                        "gemini_no_function_call_item_id",
                        TextNode.valueOf(fc.id()),
                        PathDomain.CANONICAL, Phase.EGRESS));
                }
                if (fc.status() != null) {
                    out.add(LossEvent.dropped(providerId(), "/output/" + extraIdx + "/status",
                        "gemini_no_function_call_item_status",
                        TextNode.valueOf(fc.status().wire()),
                        PathDomain.CANONICAL, Phase.EGRESS));
                }
            }
            if (item instanceof MessageItem mi && mi.id() != null) {
                out.add(LossEvent.dropped(providerId(), "/output/" + extraIdx + "/id",
                    "gemini_no_message_item_id",
                    TextNode.valueOf(mi.id()),
                    PathDomain.CANONICAL, Phase.EGRESS));
            }
            if (item instanceof CodeInterpreterCallItem ci) {
                // A non-EXECUTE code call is dropped whole; an EXECUTE call has its id, return
                // code, status and foreign metadata checked one by one.
                if (ci.operation() != CodeInterpreterCallItem.CodeOperation.EXECUTE) {
                    out.add(LossEvent.dropped(providerId(), "/output/" + extraIdx,
                        "gemini_no_code_interpreter_non_execute",
                        TextNode.valueOf("code_interpreter_call"),
                        PathDomain.CANONICAL, Phase.EGRESS));
                } else {
                    if (ci.id() != null) {
                        out.add(LossEvent.dropped(providerId(), "/output/" + extraIdx + "/id",
                            "gemini_no_code_interpreter_field",
                            TextNode.valueOf(ci.id()),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    // The return code is recorded as text, e.g. 1 becomes "1".
                    if (ci.returnCode() != null) {
                        out.add(LossEvent.dropped(providerId(), "/output/" + extraIdx + "/return_code",
                            "gemini_no_code_interpreter_field",
                            TextNode.valueOf(String.valueOf(ci.returnCode())),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    // The status is coerced when it does not survive the outcome round trip.
                    final HostedToolStatus reparsedStatus =
                        GeminiHostedToolHelper.mapOutcomeToStatus(GeminiHostedToolHelper.mapStatusToOutcome(ci.status()));
                    if (ci.status() != null && reparsedStatus != ci.status()) {
                        out.add(LossEvent.coerced(providerId(), "/output/" + extraIdx + "/status",
                            "gemini_no_code_execution_status_echo",
                            TextNode.valueOf(ci.status().wire()),
                            TextNode.valueOf(reparsedStatus.wire()),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                    // Foreign keys in the code call's metadata are reported under that item's
                    // provider_metadata pointer.
                    ProviderMetadata.enumerateForeignMetadata(ci.providerMetadata(),
                        "/output/" + extraIdx + "/provider_metadata", providerId() + ":", providerId(), null, out);
                }
            }
            extraIdx++;
        }

        // Config echo fields are checked after all item-level losses, so their events come last
        // apart from usage.
        enumerateConfigEchoDrops(response, out);

        final Usage usage = response.usage();
        if (usage != null) {
            // Prompt token detail losses are delegated, with each event added through out::add.
            GeminiPromptTokensDetails
                .enumerateEgressLosses(usage, out::add);
        }
        // Audio and prediction output token counts have no Gemini wire mapping.
        if (usage != null && usage.outputTokensDetails() != null) {
            final OutputTokensDetails d = usage.outputTokensDetails();
            // Any non-zero audio or prediction count logs one combined drop; when all three are
            // zero nothing is logged.
            if (d.audioTokens() > 0
                || d.acceptedPredictionTokens() > 0
                || d.rejectedPredictionTokens() > 0) {
                out.add(LossEvent.dropped(providerId(), "/usage/output_tokens_details",
                    "gemini_no_output_detail_tokens",
                    TextNode.valueOf("audio/prediction token counts"),
                    PathDomain.CANONICAL, Phase.EGRESS));
            }
        }
        // Foreign-provider usage metadata keys drop at the wire.
        ProviderMetadata.enumerateForeignUsageMetadata(
            response.usage(), providerId() + ":", providerId(), null, out);
        // The list is ordered by pass: logprobs, part metadata, created_at, metadata keys, tier,
        // items, item fields, config echo, then usage.
        return out;
    }

    /** JSON-Pointer-escapes a metadata key (~ → ~0, / → ~1). */
    private static String jsonPointerEscape(String key) {
        // Escapes ~ before /, so the ~1 produced for a slash is not escaped again; e.g. a/b~c
        // becomes a~1b~0c.
        return key.replace("~", "~0").replace("/", "~1");
    }

    /**
     * Records the response config echo fields that the Gemini wire does not carry, under the uniform
     * reason {@code gemini_no_response_config_echo}.
     */
    private void enumerateConfigEchoDrops(LlmResponse r, List<LossEvent> out) {
        // LinkedHashMap keeps insertion order, so events come out in the listed field order; a
        // null value means the field is absent.
        final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("/previous_response_id", r.previousResponseId());
        fields.put("/instructions", r.instructions());
        // An empty tools list is mapped to null so it counts as absent and is not reported.
        fields.put("/tools", r.tools() == null || r.tools().isEmpty() ? null : r.tools());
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
        fields.forEach((path, value) -> {
            if (value == null) return;
            // The recorded value is the path without its leading slash, e.g. /top_p yields top_p;
            // the field's actual value is not recorded.
            out.add(LossEvent.dropped(providerId(), path,
                "gemini_no_response_config_echo",
                TextNode.valueOf(path.substring(1)),
                PathDomain.CANONICAL, Phase.EGRESS));
        });
    }

    private void enumerateAudioLosses(ContentPart.OutputAudio audio, String path, List<LossEvent> out) {
        // Audio without a body that GeminiMedia accepts is dropped whole, and the field checks
        // below are skipped.
        if (!GeminiMedia.hasAudioBody(audio)) {
            out.add(LossEvent.dropped(providerId(), path,
                "gemini_no_audio_output",
                TextNode.valueOf("output_audio"), PathDomain.CANONICAL, Phase.EGRESS));
            return;
        }
        if (audio.id() != null) {
            addMediaFieldDrop(out, path + "/id", "gemini_no_audio_output_id",
                TextNode.valueOf(audio.id()));
        }
        if (audio.expiresAt() != null) {
            addMediaFieldDrop(out, path + "/expires_at", "gemini_no_audio_output_expires_at",
                LongNode.valueOf(audio.expiresAt()));
        }
        if (audio.transcript() != null) {
            addMediaFieldDrop(out, path + "/transcript", "gemini_no_audio_output_transcript",
                TextNode.valueOf(audio.transcript()));
        }
        // A format that GeminiMedia deems qualified is reported as coerced to the value
        // audioFormatFromMime derives from it.
        if (GeminiMedia.isQualifiedAudioFormat(audio.format())) {
            out.add(LossEvent.coerced(providerId(), path + "/format",
                "gemini_audio_format_normalized",
                TextNode.valueOf(audio.format()),
                TextNode.valueOf(GeminiMedia.audioFormatFromMime(audio.format())),
                PathDomain.CANONICAL, Phase.EGRESS));
        }
    }

    private void enumerateImageLosses(ContentPart.OutputImage image, String path, List<LossEvent> out) {
        // Images follow the same pattern: without a body the part drops whole and the URL check is
        // skipped.
        if (!GeminiMedia.hasImageBody(image)) {
            out.add(LossEvent.dropped(providerId(), path,
                "gemini_no_image_output",
                TextNode.valueOf("output_image"), PathDomain.CANONICAL, Phase.EGRESS));
            return;
        }
        // An image that has a body still loses its URL, which is reported separately.
        if (image.url() != null) {
            addMediaFieldDrop(out, path + "/url", "gemini_no_image_output_url",
                TextNode.valueOf(image.url()));
        }
    }

    private void addMediaFieldDrop(List<LossEvent> out, String path, String reason, JsonNode value) {
        // Shared by the audio and image helpers so every media field drop uses the canonical path
        // domain and egress phase.
        out.add(LossEvent.dropped(providerId(), path, reason, value, PathDomain.CANONICAL, Phase.EGRESS));
    }

    /**
     * Whether a message is non-empty, consists only of output audio/image parts, and none of those parts
     * carries an emittable body.
     */
    private boolean isOutputMediaOnlyWithoutEmittableBody(
            MessageItem message) {
        // allMatch on non-empty content requires that every part is audio or image, and noneMatch
        // then requires that none has a body; e.g. [audio without body, image with body] is not
        // reported here.
        return message.content() != null && !message.content().isEmpty()
                && message.content().stream().allMatch(cp ->
                        cp instanceof ContentPart.OutputAudio
                                || cp instanceof ContentPart.OutputImage)
                && message.content().stream().noneMatch(cp ->
                        (cp instanceof ContentPart.OutputAudio a
                                ? GeminiMedia.hasAudioBody(a)
                                : cp instanceof ContentPart.OutputImage i
                                        && GeminiMedia.hasImageBody(i)));
    }

    /**
     * Whether a content part survives Gemini's assistant-content emission as a {@code parts[]} entry.
     */
    private boolean isEmittablePart(ContentPart cp) {
        // Refusals count because they are emitted as text; provider parts count only when owned by
        // this provider.
        return cp instanceof ContentPart.OutputText
                || (cp instanceof ContentPart.OutputImage img && GeminiMedia.hasImageBody(img))
                || (cp instanceof ContentPart.OutputAudio aud && GeminiMedia.hasAudioBody(aud))
                || cp instanceof ContentPart.Refusal
                || (cp instanceof ContentPart.ProviderContentPart pcp && providerId().equals(pcp.provider()));
    }

    /**
     * Checks whether a reasoning item carries a non-null {@code gemini:thoughtSignature} — on the item-level
     * provider metadata or on a {@code SummaryText} part of its summary or content.
     */
    private boolean hasThoughtSignature(ReasoningItem item) {
        // Item-level metadata is checked first; a JSON null signature counts as absent everywhere.
        final var itemSignature = item.providerMetadata() == null ? null
            : item.providerMetadata().get("gemini:thoughtSignature");
        if (itemSignature != null && !itemSignature.isNull()) {
            return true;
        }
        if (hasSignatureInParts(item.summary())) {
            return true;
        }
        // Content is null-guarded here, and hasSignatureInParts also treats a null or empty list
        // as carrying no signature.
        return item.content() != null && hasSignatureInParts(item.content());
    }

    /** Scans a list of content parts for any {@code gemini:thoughtSignature}-bearing SummaryText part. */
    private boolean hasSignatureInParts(List<ContentPart> parts) {
        if (parts == null || parts.isEmpty()) return false;
        // Parts other than SummaryText map to null metadata and never match.
        return parts.stream()
            .map(p -> p instanceof ContentPart.SummaryText st
                ? st.providerMetadata() : null)
            .anyMatch(meta -> {
                final var signature = meta == null ? null : meta.get("gemini:thoughtSignature");
                return signature != null && !signature.isNull();
            });
    }

    /**
     * Whether a message is an assistant message with non-empty content made only of output text and refusal
     * parts; such messages take part in the message merge.
     */
    private boolean isPlainTextAssistantMessage(MessageItem mi) {
        // Refusals count as plain text here, so a refusal-only assistant message joins or opens a
        // merge run.
        return mi.role() == MessageItem.Role.ASSISTANT
            && mi.content() != null
            && !mi.content().isEmpty()
            && mi.content().stream().allMatch(cp -> cp instanceof ContentPart.OutputText
                                || cp instanceof ContentPart.Refusal);
    }

    /**
     * Whether a response item emits no parts, so it neither merges into nor breaks a message-merge run:
     * a non-assistant or non-emittable message, an MCP item, a function call output, an item reference,
     * a provider item, a web search call, or a reasoning item with neither summary text nor a signature.
     */
    private boolean isPartlessResponseItem(Item item) {
        if (item instanceof MessageItem mi) {
            // Assistant messages with null, empty or wholly non-emittable content count as
            // partless, just like messages of any other role.
            return mi.role() != MessageItem.Role.ASSISTANT
                || mi.content() == null || mi.content().isEmpty()
                || mi.content().stream().noneMatch(this::isEmittablePart);
        }
        if (item instanceof McpCallItem
            || item instanceof McpListToolsItem
            || item instanceof McpApprovalRequestItem
            || item instanceof McpApprovalResponseItem
            || item instanceof FunctionCallOutputItem
            || item instanceof ItemReferenceItem
            || item instanceof ProviderItem
            || item instanceof WebSearchCallItem) {
            return true;
        }
        if (item instanceof ReasoningItem ri) {
            final boolean hasSignature = hasThoughtSignature(ri);
            // Mirrors the whole-item reasoning drop rule in enumerateResponseDrops, so a reasoning
            // item reported as dropped never breaks a merge run.
            final boolean hasSummaryText = !ri.summary().isEmpty()
                && ri.summary().stream().anyMatch(
                    p -> p instanceof ContentPart.SummaryText);
            return !hasSignature && !hasSummaryText;
        }
        // Any other item kind, including function calls and code interpreter calls, is treated as
        // emitting parts and closes an open run.
        return false;
    }

}
