/*
 * Translates requests and responses between the canonical model and the Anthropic Messages wire
 * format, and records each canonical value that the translation drops or coerces. The constructor
 * builds one capability-resolver chain and gives it to the request mapper. The response mapper and
 * stream transformer get only the JSON mapper and the clock. prepareNative builds the native body,
 * shapes it for the deployment surface, then walks the request and appends a LossEvent for each
 * field the wire cannot carry. enumerateResponseDrops does the same for a response through private
 * per-item helpers, and validateNativeRequest checks the fields the wire requires.
 */
package io.elbetix.llmbridge4j.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.anthropic.capability.BuiltInAnthropicCapabilityProvider;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicPartialMessageCarriage;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicResponseTransportCargo;
import io.elbetix.llmbridge4j.core.capability.CapabilityProviderPriority;
import io.elbetix.llmbridge4j.core.capability.ChainCapabilityResolver;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilityProvider;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfileResolver;
import io.elbetix.llmbridge4j.core.deployment.CarriageGranularity;
import io.elbetix.llmbridge4j.core.deployment.DeploymentShaping;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSupport;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.deployment.EmissionCapability;
import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.deployment.EmissionDirection;
import io.elbetix.llmbridge4j.core.deployment.EmissionTransport;
import io.elbetix.llmbridge4j.core.deployment.IngressContext;
import io.elbetix.llmbridge4j.core.deployment.UnsupportedTargetException;
import io.elbetix.llmbridge4j.core.fidelity.EmissionEvidence;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.fidelity.StreamUsageAccounting;
import io.elbetix.llmbridge4j.core.internal.fidelity.OwnedRequestAdapter;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.model.Confidence;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.model.ResponseFormat;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.Citation;
import io.elbetix.llmbridge4j.core.or.v1.model.CodeExecutionFile;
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
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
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
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys;
import io.elbetix.llmbridge4j.model.anthropic.AnthropicRequestModelFamilies;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.time.InstantSource;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Bridges Anthropic's Messages API and the OR Responses vocabulary.
 */
public final class AnthropicAdapter implements ProviderAdapter, OwnedRequestAdapter {

  /**
   * Shared JSON mapper. It is passed to every collaborator and reused when a copy of the adapter
   * is built.
   */
  private final ObjectMapper mapper;
  /**
   * Only the caller-supplied providers are kept, so the with-methods can rebuild the whole chain
   * with the same extras.
   */
  private final List<ModelCapabilityProvider> userExtras;
  /**
   * Kept so copies made by withExtraCapabilityProviders keep the same ServiceLoader setting.
   */
  private final boolean discoverServices;
  /**
   * Time source passed to the response mapper and to every stream transformer this adapter
   * creates.
   */
  private final InstantSource clock;
  /**
   * The only collaborator that receives the capability resolver; it builds native bodies and
   * resolves model capabilities.
   */
  private final AnthropicRequestMapper requestMapper;
  private final AnthropicResponseMapper responseMapper;
  /**
   * Built once and returned by the no-argument streamToCanonical; the spec-taking overload builds
   * a fresh one instead.
   */
  private final AnthropicStreamTransformer streamTransformer;

  /**
   * Defaults: a fresh library mapper, no extra providers, ServiceLoader discovery on, and the
   * system clock.
   */
  public AnthropicAdapter() {
    this(LlmBridge4jMapper.create());
  }

  public AnthropicAdapter(ObjectMapper mapper) {
    this(mapper, List.of());
  }

  public AnthropicAdapter(ObjectMapper mapper, List<ModelCapabilityProvider> extraProviders) {
    this(mapper, extraProviders, true);
  }

  /**
   * For callers that need a controlled clock, such as fixed timestamps in tests; other settings
   * match the no-argument constructor.
   */
  public AnthropicAdapter(InstantSource clock) {
    this(LlmBridge4jMapper.create(), List.of(), true, clock);
  }

  public AnthropicAdapter(
      ObjectMapper mapper, List<ModelCapabilityProvider> extraProviders, boolean discoverServices) {
    this(mapper, extraProviders, discoverServices, InstantSource.system());
  }

  /**
   * All other constructors end here. Only mapper and clock are null-checked; a null provider list
   * is accepted and treated as empty.
   */
  public AnthropicAdapter(
      ObjectMapper mapper,
      List<ModelCapabilityProvider> extraProviders,
      boolean discoverServices,
      InstantSource clock) {
    this.mapper = Objects.requireNonNull(mapper, "mapper");
    this.clock = Objects.requireNonNull(clock, "clock");
    // List.copyOf makes an immutable snapshot, so later changes to the caller's list do not alter
    // the chain. It throws if the list holds a null element.
    this.userExtras = extraProviders == null ? List.of() : List.copyOf(extraProviders);
    this.discoverServices = discoverServices;

    // Chain order: built-in provider first, then discovered SPI providers, then user extras.
    List<ModelCapabilityProvider> chain = new ArrayList<>();
    // The built-in provider's profile resolver is loaded from its own class loader and gets the
    // same discovery flag, so turning discovery off also affects this lookup.
    chain.add(
        new BuiltInAnthropicCapabilityProvider(
            ModelProfileResolver.fromServiceLoader(
                BuiltInAnthropicCapabilityProvider.class.getClassLoader(), discoverServices)));
    // Discovered providers are loaded through this adapter's class loader. Each one passes through
    // elevateIfDefault before it joins the chain.
    if (discoverServices) {
      for (ModelCapabilityProvider p :
          ServiceLoader.load(ModelCapabilityProvider.class, AnthropicAdapter.class.getClassLoader())) {
        chain.add(CapabilityProviderPriority.elevateIfDefault(p));
      }
    }
    chain.addAll(userExtras);
    // The chain is fixed at construction. Adding providers later means building a new adapter, not
    // changing this resolver.
    ChainCapabilityResolver resolver = new ChainCapabilityResolver(chain);

    this.requestMapper = new AnthropicRequestMapper(mapper, resolver);
    this.responseMapper = new AnthropicResponseMapper(mapper, clock);
    this.streamTransformer = new AnthropicStreamTransformer(mapper, clock);
  }

  /**
   * Returns this same instance for null or empty input. Otherwise the new adapter's extras are the
   * existing extras followed by the new ones, and the chain, resolver and all mappers are rebuilt.
   */
  @Override
  public ProviderAdapter withExtraCapabilityProviders(List<ModelCapabilityProvider> extras) {
    if (extras == null || extras.isEmpty()) {
      return this;
    }
    List<ModelCapabilityProvider> merged = new ArrayList<>(userExtras);
    merged.addAll(extras);
    return new AnthropicAdapter(mapper, merged, discoverServices, clock);
  }

  @Override
  public ProviderAdapter withoutThirdPartyProviders() {
    // User extras survive the opt-out; only the ServiceLoader layer is removed. The built-in
    // provider stays in the chain.
    return new AnthropicAdapter(mapper, userExtras, false, clock);
  }

  /**
   * Returns the Optional form from the request mapper; prepareNative uses the non-optional
   * resolveCapabilities instead.
   */
  @Override
  public Optional<ModelCapabilities> resolveCapabilities(String modelId) {
    return requestMapper.resolveCapabilitiesOptional(modelId);
  }

  @Override
  public String providerId() {
    return "anthropic";
  }

  @Override
  public Set<String> routedKeys() {
    return AnthropicMetadata.routedKeys();
  }

  @Override
  public String displayName() {
    return "Anthropic Messages";
  }

  /**
   * Returns the model only when it is a JSON string. A missing, numeric or null model gives null,
   * but an empty or blank string is returned unchanged.
   */
  @Override
  public @Nullable String nativeRequestModel(JsonNode nativeRequest) {
    Objects.requireNonNull(nativeRequest, "nativeRequest");
    JsonNode model = nativeRequest.get("model");
    return model != null && model.isTextual() ? model.textValue() : null;
  }

  /**
   * Unlike nativeRequestModel, a blank model string is also reported as null. A response with
   * model "" therefore yields null here, while the same request value yields "".
   */
  @Override
  public @Nullable String nativeResponseModel(JsonNode nativeResponse) {
    Objects.requireNonNull(nativeResponse, "nativeResponse");
    JsonNode model = nativeResponse.get("model");
    String value = model != null && model.isTextual() ? model.textValue() : null;
    return value != null && !value.isBlank() ? value : null;
  }

  /** Request relay at top-level granularity, plus request documents for the Bedrock Invoke, Vertex
   * raw-predict and Azure-Anthropic surfaces. */
  @Override
  public Set<EmissionCapability> emissionCapabilities() {
    // The first entry covers relay at top-level granularity; the other three each name one
    // request-document surface that applySurface has a branch for.
    return Set.of(
        EmissionCapability.requestRelay(CarriageGranularity.TOP_LEVEL),
        EmissionCapability.requestDocument(DeploymentSurface.BEDROCK_INVOKE_MODEL),
        EmissionCapability.requestDocument(DeploymentSurface.VERTEX_RAW_PREDICT),
        EmissionCapability.requestDocument(DeploymentSurface.AZURE_ANTHROPIC));
  }

  /**
   * Builds the native request body for the target surface, shapes it for that surface (see
   * {@link #applySurface}) and records every canonical field the Anthropic wire cannot carry.
   */
  @Override
  public ShapedRequest prepareNative(LlmRequest request, EmissionContext ctx) {
    // The surface decides the relay flag passed to the mapper, the shaping in applySurface, and
    // which surfaces are rejected.
    var surface = ctx.target().surface();
    // The capability check runs before any body is built or any loss is recorded.
    DeploymentSupport.require(this, EmissionDirection.REQUEST, EmissionTransport.DOCUMENT, surface);
    // Resolve capabilities once and reuse them for the body and the loss checks below.
    // Capabilities supplied by the context win over resolution, and the same resolved value drives
    // both the body and the loss checks.
    var caps = ctx.capabilitiesOr(() -> requestMapper.resolveCapabilities(request));
    // The request mapper and applySurface append to this same list before the checks below, so
    // their events come first in the returned order.
    var losses = new ArrayList<LossEvent>();
    // The relay flag is true only for the RELAY surface. The cast is needed because applySurface
    // edits the body in place.
    var body =
        (ObjectNode) requestMapper.toNative(request, caps, surface == DeploymentSurface.RELAY, losses);
    // Betas are computed from the canonical request, not from the body. applySurface may add a
    // relocation loss to the list as well as returning the headers.
    var headers = applySurface(surface, body, AnthropicRequestMapper.computeRequiredBetas(request), losses);
    // A missing config or a missing max_output_tokens both count. The event records the coerced
    // default together with its native target path /max_tokens.
    if (request.config() == null || request.config().maxOutputTokens() == null) {
      losses.add(
          LossEvent.coercedAt(
              providerId(),
              "/config/max_output_tokens",
              "anthropic_max_tokens_defaulted",
              null,
              LongNode.valueOf(AnthropicRequestMapper.DEFAULT_MAX_TOKENS),
              PathDomain.CANONICAL,
              Phase.EGRESS,
              "/max_tokens"));
    }
    // Each config knob below is checked on its own, so a request with all three set records three
    // separate drops.
    if (request.config() != null) {
      if (request.config().frequencyPenalty() != null) {
        losses.add(
            LossEvent.dropped(
                providerId(),
                "/config/frequency_penalty",
                "anthropic_no_frequency_penalty",
                DecimalNode.valueOf(request.config().frequencyPenalty()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      if (request.config().presencePenalty() != null) {
        losses.add(
            LossEvent.dropped(
                providerId(),
                "/config/presence_penalty",
                "anthropic_no_presence_penalty",
                DecimalNode.valueOf(request.config().presencePenalty()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      if (request.config().seed() != null) {
        losses.add(
            LossEvent.dropped(
                providerId(),
                "/config/seed",
                "anthropic_no_seed",
                LongNode.valueOf(request.config().seed().longValue()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
    }
    // Only the JsonObject format is recorded here. Any other format type produces no event in this
    // method.
    if (request.text() != null && request.text().format() != null) {
      ResponseFormat fmt = request.text().format();
      if (fmt instanceof ResponseFormat.JsonObject) {
        losses.add(
            LossEvent.dropped(
                providerId(),
                "/text/format",
                "anthropic_no_response_format",
                TextNode.valueOf("JsonObject"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
    }
    // The verbosity is recorded by its enum name.
    if (request.text() != null && request.text().verbosity() != null) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/text/verbosity",
              "anthropic_no_verbosity",
              TextNode.valueOf(request.text().verbosity().name()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // Disabled or absent reasoning skips both checks, so neither summary nor budget losses are
    // recorded for it.
    if (request.reasoning() != null && request.reasoning().enabled()) {
      ReasoningConfig rc = request.reasoning();
      // A missing summary is reported as coerced to auto only when the resolved model family's
      // wire default displays summaries. For other families a null summary produces no event.
      if (rc.summary() == null && AnthropicRequestModelFamilies.wireDefaultDisplayIsSummarized(caps)) {
        losses.add(
            LossEvent.coerced(
                providerId(),
                "/reasoning/summary",
                "anthropic_reasoning_always_includes_summaries",
                TextNode.valueOf("null"),
                TextNode.valueOf("auto"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      // True only when the metadata key is present and holds a JSON string. A numeric value gives
      // false, just like an absent key.
      boolean metadataEffort =
          request.metadata() != null
              && request.metadata().get("anthropic:output_config_effort") != null
              && request.metadata().get("anthropic:output_config_effort").isTextual();
      // Without an explicit budget or effort the thinking budget falls back to the default.
      if (rc.budget() == null
          && rc.effort() == null
          && caps.reasoningShape() != ReasoningShape.ADAPTIVE_THINKING
          && (!caps.supportsEffortField() || !metadataEffort)) {
        // For example, with budget null, effort null, a non-adaptive reasoning shape and
        // supportsEffortField false, this event is recorded even when metadata effort is present.
        // With supportsEffortField true and a textual metadata effort, it is skipped.
        losses.add(
            LossEvent.coerced(
                providerId(),
                "/reasoning/budget",
                "anthropic_reasoning_budget_defaulted",
                NullNode.getInstance(),
                LongNode.valueOf(ReasoningConfig.effortToBudget(null)),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
    }
    // The conversation id is carried as the dropped value, so the loss log shows which
    // conversation was lost.
    if (request.conversationId() != null) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/conversation_id",
              "anthropic_no_conversation_id",
              TextNode.valueOf(request.conversationId()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // Only the prompt template id is recorded; other prompt fields do not appear in the event.
    if (request.prompt() != null) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/prompt",
              "anthropic_no_prompt_template",
              TextNode.valueOf(request.prompt().id()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // The dropped value is a count phrase rather than the entries themselves, e.g. "2
    // context_management entries".
    if (request.contextManagement() != null && !request.contextManagement().isEmpty()) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/context_management",
              "anthropic_no_context_management",
              TextNode.valueOf(request.contextManagement().size() + " context_management entries"),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // The joined text is computed here independently of the body, so the comparison below matches
    // what the mapper joins.
    String joinedSystem = AnthropicRequestMapper.joinedSystemText(request);
    // Recorded only when instructions are non-empty, a joined system text exists, and the two
    // differ. For example, instructions "A" plus a system message "B" gives a joined text that is
    // not "A", so a coercion to that joined text is logged.
    if (request.instructions() != null
        && !request.instructions().isEmpty()
        && joinedSystem != null
        && !joinedSystem.equals(request.instructions())) {
      losses.add(
          LossEvent.coerced(
              providerId(),
              "/instructions",
              "anthropic_instructions_joined_into_system",
              TextNode.valueOf(request.instructions()),
              TextNode.valueOf(joinedSystem),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // idx tracks the position in request.input and counts every item, whatever its type, so
    // "/input/N" paths match the canonical array index.
    int idx = 0;
    for (Item item : request.input()) {
      // The path is "/input" without an index, and both values are "system". The event marks the
      // relocation to /system rather than a change of value.
      if (item instanceof MessageItem m && m.role() == MessageItem.Role.SYSTEM) {
        losses.add(
            LossEvent.coercedAt(
                providerId(),
                "/input",
                "anthropic_system_item_hoisted_to_system_field",
                TextNode.valueOf("system"),
                TextNode.valueOf("system"),
                PathDomain.CANONICAL,
                Phase.EGRESS,
                "/system"));
      }
      // A developer message yields two events: a role coercion at its own index and a shape drop
      // at "/input".
      if (item instanceof MessageItem m && m.role() == MessageItem.Role.DEVELOPER) {
        losses.add(
            LossEvent.coerced(
                providerId(),
                "/input/" + idx + "/role",
                "anthropic_no_developer_role",
                TextNode.valueOf("developer"),
                TextNode.valueOf("system"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
        losses.add(
            LossEvent.dropped(
                providerId(),
                "/input",
                "anthropic_no_developer_item_shape",
                TextNode.valueOf("message"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      // System and developer messages are excluded because the checks above already cover them.
      // Any other role with no parts is recorded as unrepresentable.
      if (item instanceof MessageItem m
          && m.content().isEmpty()
          && m.role() != MessageItem.Role.SYSTEM
          && m.role() != MessageItem.Role.DEVELOPER) {
        losses.add(
            LossEvent.dropped(
                providerId(),
                "/input/" + idx,
                "anthropic_empty_message_unrepresentable",
                TextNode.valueOf("message"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      // cidx counts every part, including those with no loss, so "/content/N" matches the part's
      // real index.
      if (item instanceof MessageItem m) {
        int cidx = 0;
        for (ContentPart cp : m.content()) {
          String path = "/input/" + idx + "/content/" + cidx;
          if (cp instanceof ContentPart.InputAudio) {
            losses.add(
                LossEvent.dropped(
                    providerId(),
                    path,
                    "anthropic_no_audio_input",
                    TextNode.valueOf("input_audio"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
          }
          if (cp instanceof ContentPart.InputVideo) {
            losses.add(
                LossEvent.dropped(
                    providerId(),
                    path,
                    "anthropic_no_video_input",
                    TextNode.valueOf("input_video"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
          }
          if (cp instanceof ContentPart.OutputImage) {
            losses.add(
                LossEvent.dropped(
                    providerId(),
                    path,
                    "anthropic_no_image_output",
                    TextNode.valueOf("output_image"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
          }
          // Parts whose provider is not "anthropic" are dropped. A null provider also counts as
          // foreign, because the constant is on the left of equals.
          if (cp instanceof ContentPart.ProviderContentPart pcp && !"anthropic".equals(pcp.provider())) {
            losses.add(
                LossEvent.dropped(
                    providerId(),
                    path,
                    "anthropic_foreign_provider_content_part",
                    TextNode.valueOf(pcp.provider() + ":" + pcp.subtype()),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
          }
          cidx++;
        }
      }
      // Only the Parts form of a tool output is inspected. Other output value forms produce no
      // events here.
      if (item instanceof FunctionCallOutputItem fo
          && fo.outputValue() instanceof FunctionCallOutputValue.Parts p) {
        int cidx = 0;
        for (ContentPart cp : p.parts()) {
          String path = "/input/" + idx + "/output/" + cidx;
          switch (cp) {
            // File parts are kept as placeholder text. The event stores the full part serialized
            // by the mapper and the exact placeholder string the request mapper emits.
            case ContentPart.InputFile doc ->
                losses.add(
                    LossEvent.coerced(
                        providerId(),
                        path,
                        "anthropic_tool_result_file_to_text",
                        mapper.valueToTree(doc),
                        TextNode.valueOf(AnthropicRequestMapper.toolResultFilePlaceholder(doc)),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
            case ContentPart.InputAudio ignored ->
                losses.add(
                    LossEvent.dropped(
                        providerId(),
                        path,
                        "anthropic_tool_result_no_audio",
                        TextNode.valueOf("input_audio"),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
            case ContentPart.InputVideo ignored ->
                losses.add(
                    LossEvent.dropped(
                        providerId(),
                        path,
                        "anthropic_tool_result_no_video",
                        TextNode.valueOf("input_video"),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
            case ContentPart.OutputAudio ignored ->
                losses.add(
                    LossEvent.dropped(
                        providerId(),
                        path,
                        "anthropic_tool_result_no_audio",
                        TextNode.valueOf("output_audio"),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
            case ContentPart.OutputImage ignored ->
                losses.add(
                    LossEvent.dropped(
                        providerId(),
                        path,
                        "anthropic_no_image_output",
                        TextNode.valueOf("output_image"),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
            // Parts from this adapter's own provider fall through with no event.
            case ContentPart.ProviderContentPart pcp -> {
              if (!"anthropic".equals(pcp.provider())) {
                losses.add(
                    LossEvent.dropped(
                        providerId(),
                        path,
                        "anthropic_foreign_provider_content_part",
                        TextNode.valueOf(pcp.provider() + ":" + pcp.subtype()),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
              }
            }
            // Any part kind without a case above, such as plain text, produces no event.
            default -> {}
          }
          cidx++;
        }
      }
      // The reference's id is recorded so the lost link can be identified.
      if (item instanceof ItemReferenceItem ir) {
        losses.add(
            LossEvent.dropped(
                providerId(),
                "/input/" + idx,
                "anthropic_no_item_reference",
                TextNode.valueOf(ir.id()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      if (item instanceof McpListToolsItem) {
        losses.add(
            LossEvent.dropped(
                providerId(),
                "/input/" + idx,
                "anthropic_no_mcp_list_tools",
                TextNode.valueOf("mcp_list_tools"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      if (item instanceof McpApprovalRequestItem) {
        losses.add(
            LossEvent.dropped(
                providerId(),
                "/input/" + idx,
                "anthropic_no_mcp_approval_request",
                TextNode.valueOf("mcp_approval_request"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      if (item instanceof McpApprovalResponseItem) {
        losses.add(
            LossEvent.dropped(
                providerId(),
                "/input/" + idx,
                "anthropic_no_mcp_approval_response",
                TextNode.valueOf("mcp_approval_response"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      // Only a Search action with a non-empty source list counts; the event holds the count, e.g.
      // "3 sources".
      if (item instanceof WebSearchCallItem ws
          && ws.action() instanceof WebSearchAction.Search s
          && s.sources() != null
          && !s.sources().isEmpty()) {
        losses.add(
            LossEvent.dropped(
                providerId(),
                "/input/" + idx + "/action/sources",
                "anthropic_no_web_search_action_sources",
                TextNode.valueOf(s.sources().size() + " sources"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      // Each code-interpreter field is checked separately, so one item can add several events.
      if (item instanceof CodeInterpreterCallItem ci) {
        if (ci.containerId() != null) {
          losses.add(
              LossEvent.dropped(
                  providerId(),
                  "/input/" + idx + "/container_id",
                  "anthropic_no_code_execution_container_id",
                  TextNode.valueOf(ci.containerId()),
                  PathDomain.CANONICAL,
                  Phase.EGRESS));
        }
        // Only a bash EXECUTE carries its language on the wire.
        if (ci.language() != null
            && (ci.operation() != CodeInterpreterCallItem.CodeOperation.EXECUTE
                || !"bash".equals(ci.language()))) {
          // Tracing the condition: EXECUTE with "python" is dropped; a non-EXECUTE operation with
          // "bash" is dropped; EXECUTE with "bash" is not; a null language is never recorded.
          losses.add(
              LossEvent.dropped(
                  providerId(),
                  "/input/" + idx + "/language",
                  "anthropic_no_code_execution_language",
                  TextNode.valueOf(ci.language()),
                  PathDomain.CANONICAL,
                  Phase.EGRESS));
        }
        // Each file gets its own indexed base path, e.g. "/input/2/files/0", and the shared helper
        // appends its events.
        for (int fIdx = 0; fIdx < ci.files().size(); fIdx++) {
          enumerateCodeExecutionFileDrops(
              ci, ci.files().get(fIdx), "/input/" + idx + "/files/" + fIdx, losses);
        }
      }
      // Advanced at the end of every iteration, so no branch above can skip an index.
      idx++;
    }
    if (request.previousResponseId() != null) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/previous_response_id",
              "anthropic_no_previous_response_id",
              TextNode.valueOf(request.previousResponseId()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    if (request.truncation() != null) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/truncation",
              "anthropic_no_truncation",
              TextNode.valueOf(request.truncation().name()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // False with a tool choice present produces no event. With no tool choice the value is dropped
    // whether true or false; with a tool choice, true is dropped.
    if (request.parallelToolCalls() != null) {
      boolean droppedParallel =
          request.toolChoice() == null || Boolean.TRUE.equals(request.parallelToolCalls());
      if (droppedParallel) {
        losses.add(
            LossEvent.dropped(
                providerId(),
                "/parallel_tool_calls",
                "anthropic_no_parallel_tool_calls_without_tool_choice",
                BooleanNode.valueOf(request.parallelToolCalls().booleanValue()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
    }
    // AUTO and STANDARD_ONLY pass with no event, DEFAULT is reported as coerced to "auto", and
    // every other tier is dropped under its enum name.
    if (request.serviceTier() != null) {
      switch (request.serviceTier()) {
        case AUTO, STANDARD_ONLY -> {}
        case DEFAULT ->
            losses.add(
                LossEvent.coerced(
                    providerId(),
                    "/service_tier",
                    "anthropic_service_tier_default_to_auto",
                    TextNode.valueOf("default"),
                    TextNode.valueOf("auto"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        default ->
            losses.add(
                LossEvent.dropped(
                    providerId(),
                    "/service_tier",
                    "anthropic_unsupported_service_tier",
                    TextNode.valueOf(request.serviceTier().name()),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
      }
    }
    // All include entries are joined with commas into one event, not one event each.
    if (request.include() != null && !request.include().isEmpty()) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/include",
              "anthropic_no_include",
              TextNode.valueOf(String.join(",", request.include())),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // Only options beyond usage count here; the usage option itself is handled by the record call
    // below.
    if (StreamUsageAccounting.carriesOptionsBeyondUsage(request)) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/stream_options",
              "anthropic_no_stream_options",
              StreamUsageAccounting.residualOptions(request),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    StreamUsageAccounting.record(
        providerId(), request, StreamUsageAccounting.WireSupport.ALWAYS_ON, losses);
    // This and the next four checks fire on any non-null value, so an explicit false for
    // background or store is still a drop.
    if (request.background() != null) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/background",
              "anthropic_no_background",
              BooleanNode.valueOf(request.background().booleanValue()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    if (request.maxToolCalls() != null) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/max_tool_calls",
              "anthropic_no_max_tool_calls",
              IntNode.valueOf(request.maxToolCalls().intValue()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    if (request.store() != null) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/store",
              "anthropic_no_store",
              BooleanNode.valueOf(request.store().booleanValue()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    if (request.topLogprobs() != null) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/top_logprobs",
              "anthropic_no_top_logprobs",
              IntNode.valueOf(request.topLogprobs().intValue()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    if (request.promptCacheKey() != null) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/prompt_cache_key",
              "anthropic_no_prompt_cache_key",
              TextNode.valueOf(request.promptCacheKey()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // Only a non-empty allowlist counts. The event holds the tool names in order, comma-joined,
    // e.g. "a,b".
    if (request.toolChoice() instanceof ToolChoice.AllowedTools at
        && at.tools() != null
        && !at.tools().isEmpty()) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/tool_choice/tools",
              "anthropic_no_allowed_tools_allowlist",
              TextNode.valueOf(
                  at.tools().stream().map(ToolChoice.Named::name).collect(Collectors.joining(","))),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // Built with the full LossEvent constructor instead of a factory so it can name the gate; the
    // other positional arguments are as passed.
    if (request.toolChoice() instanceof ToolChoice.Hosted hosted) {
      losses.add(
          new LossEvent(
              providerId(),
              providerId(),
              "/tool_choice",
              LossCategory.DROPPED,
              "anthropic_no_hosted_tool_choice",
              TextNode.valueOf(hosted.name()),
              null,
              false,
              "HostedToolCapabilityGate",
              PathDomain.CANONICAL,
              Phase.EGRESS,
              null));
    }
    // The list is read from another namespace's metadata key. Only a non-empty JSON array produces
    // an event, and its value is the count.
    JsonNode hostedTools =
        request.metadata() != null
            ? request.metadata().get("openai-responses:_hosted_tools")
            : null;
    if (hostedTools != null && hostedTools.isArray() && hostedTools.size() > 0) {
      losses.add(
          LossEvent.dropped(
              providerId(),
              "/tools(hosted)",
              "anthropic_no_hosted_tools",
              TextNode.valueOf(hostedTools.size() + " hosted tool(s)"),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // This is a second pass over the input with its own counter. inputIdx matches idx above, so
    // foreign provider items get the same "/input/N" paths.
    int inputIdx = 0;
    for (Item inputItem : request.input()) {
      // Items whose provider equals this adapter's id are skipped; only foreign provider items are
      // recorded, under their type.
      if (inputItem instanceof ProviderItem pi && !providerId().equals(pi.provider())) {
        losses.add(
            LossEvent.dropped(
                providerId(),
                "/input/" + inputIdx,
                "anthropic_foreign_provider_item",
                TextNode.valueOf(pi.type()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      inputIdx++;
    }
    // Parts' metadata keys without the "anthropic:" prefix are recorded under "/input" paths into
    // the same list.
    ProviderMetadata.enumerateForeignPartMetadata(
        request.input(), "/input", providerId() + ":", providerId(), losses);
    // The model comes from the route's transport model id, not the request. Proofs are computed
    // last, after every loss has been appended.
    return new ShapedRequest(
        ctx.route().transportModelId(),
        body,
        headers,
        losses,
        AnthropicPartialMessageCarriage.proofs(request, body, losses));
  }

  /** Per-surface shaping. Direct, relay and Azure-Anthropic carry the betas in the literal
   * {@code anthropic-beta} header; Bedrock injects its {@code anthropic_version}, omits {@code model}
   * and {@code stream} and relocates the betas into a body array (recorded as a loss); Vertex injects
   * its {@code anthropic_version}, omits {@code model} and keeps the header. */
  private Map<String, String> applySurface(
      DeploymentSurface surface,
      ObjectNode body,
      Set<String> betas,
      List<LossEvent> losses) {
    // With no betas the header map is empty; otherwise it holds one comma-joined header. Beta
    // order follows the set's iteration order.
    Map<String, String> headerForm = betas.isEmpty() ? Map.of() : Map.of("anthropic-beta", String.join(",", betas));
    return switch (surface) {
      // These surfaces leave the body untouched, so only the headers carry the betas.
      case DIRECT, RELAY, AZURE_ANTHROPIC -> headerForm;
      // Bedrock returns no headers in either case; with betas, they move into the body and a
      // NATIVE_TARGET coercion is recorded.
      case BEDROCK_INVOKE_MODEL -> {
        DeploymentShaping.injectBodyVersion(body, "anthropic_version", "bedrock-2023-05-31");
        DeploymentShaping.omitModel(body);
        DeploymentShaping.omitStream(body);
        if (!betas.isEmpty()) {
          // The betas move from the header into the body.
          DeploymentShaping.injectBodyStringArray(body, "anthropic_beta", betas);
          losses.add(
              LossEvent.coerced(
                  providerId(),
                  "/anthropic_beta",
                  "anthropic_betas_relocated_to_bedrock_body",
                  TextNode.valueOf("header anthropic-beta: " + String.join(",", betas)),
                  TextNode.valueOf("body anthropic_beta: " + String.join(",", betas)),
                  PathDomain.NATIVE_TARGET,
                  Phase.EGRESS));
        }
        yield Map.of();
      }
      // Vertex keeps stream in the body and keeps the betas in the header, unlike Bedrock.
      case VERTEX_RAW_PREDICT -> {
        DeploymentShaping.injectBodyVersion(body, "anthropic_version", "vertex-2023-10-16");
        DeploymentShaping.omitModel(body);
        yield headerForm;
      }
      // Any surface without a case here throws, even if emissionCapabilities were to list it.
      default -> throw new UnsupportedTargetException(providerId(), surface);
    };
  }

  /**
   * The request mapper appends directly to the caller's collector; no events are added here.
   */
  @Override
  public LlmRequest toCanonical(JsonNode nativeRequest, List<LossEvent> lossCollector) {
    return requestMapper.toCanonical(nativeRequest, lossCollector);
  }

  /** Owned ingress: the request body is a disposable working copy. Same native→canonical
   * translation as {@link #toCanonical}. */
  @Override
  public LlmRequest toCanonicalOwned(
      JsonNode disposableWorkingCopy, IngressContext ingress, List<LossEvent> lossCollector) {
    // Uses the mapper's owned path, which may work on the given copy in place; the ingress context
    // is not passed on.
    return requestMapper.toCanonicalOwned(disposableWorkingCopy, lossCollector);
  }

  @Override
  public LlmResponse toCanonicalResponse(JsonNode nativeResponse, List<LossEvent> lossCollector) {
    // Native-to-canonical response mapping is fully handled by the response mapper, which appends
    // to the given collector.
    return responseMapper.toCanonical(nativeResponse, lossCollector);
  }

  /** Response egress recording its losses into the evidence; same path as
   * {@link #fromCanonicalResponse(LlmResponse, List)}. */
  @Override
  public JsonNode fromCanonicalResponse(LlmResponse response, EmissionEvidence evidence) {
    // Evidence is null-checked before its losses list is taken, so a null evidence fails here
    // rather than inside the mapper.
    Objects.requireNonNull(evidence, "evidence");
    return fromCanonicalResponse(response, evidence.losses());
  }

  /** Context-bound response egress recording its losses into the evidence. */
  @Override
  public JsonNode fromCanonicalResponse(
      LlmResponse response, EmissionContext ctx, EmissionEvidence evidence) {
    // Same unwrapping as the two-argument evidence overload, but this routes to the context-taking
    // list overload.
    Objects.requireNonNull(evidence, "evidence");
    return fromCanonicalResponse(response, ctx, evidence.losses());
  }

  @Override
  public JsonNode fromCanonicalResponse(LlmResponse response, List<LossEvent> lossCollector) {
    return responseMapper.fromCanonical(response, lossCollector);
  }

  @Override
  public FlowableTransformer<String, OrEvent> streamToCanonical() {
    // Returns the shared transformer built at construction, so every caller of this overload
    // receives the same instance.
    return streamTransformer;
  }

  @Override
  public FlowableTransformer<String, OrEvent> streamToCanonical(StreamIngressSpec spec) {
    // A fresh transformer is built for each call, so per-spec settings are not shared between
    // streams.
    return new AnthropicStreamTransformer(mapper, clock, spec);
  }

  @Override
  public FlowableTransformer<OrEvent, String> streamFromCanonical(StreamEgressSpec spec) {
    // Each call builds a new encoder bound to the spec's loss list and fallback model, so losses
    // land in the caller's list.
    return new AnthropicStreamEncoder(mapper, spec.losses(), spec.fallbackModel());
  }

  /** Typed-chunk egress: the same {@link AnthropicStreamEncoder} as
   * {@link #streamFromCanonical}, emitting chunks instead of strings. */
  @Override
  public FlowableTransformer<OrEvent, StreamChunk> streamChunksFromCanonical(StreamEgressSpec spec) {
    return new AnthropicStreamEncoder(mapper, spec.losses(), spec.fallbackModel()).chunks();
  }

  @Override
  public Confidence matchConfidence(JsonNode nativeJson) {
    // Only NONE or HIGH is ever returned. For example, {"messages":[],"max_tokens":10} gives HIGH,
    // while {"messages":[]} gives NONE.
    if (nativeJson == null || !nativeJson.isObject()) {
      return Confidence.NONE;
    }
    JsonNode messages = nativeJson.get("messages");
    if (messages == null || !messages.isArray()) {
      return Confidence.NONE;
    }
    // A `messages` array alongside a top-level `system` or `max_tokens` marks an Anthropic body.
    if (nativeJson.has("system")) {
      return Confidence.HIGH;
    }
    if (nativeJson.has("max_tokens")) {
      return Confidence.HIGH;
    }
    return Confidence.NONE;
  }

  /**
   * The list is newly built for each call, and a null response gives an empty list.
   */
  @Override
  public List<LossEvent> enumerateResponseDrops(LlmResponse response) {
    List<LossEvent> out = new ArrayList<>();
    if (response == null) return out;

    // The helper returns null when the tier needs no event.
    LossEvent serviceTierLoss = AnthropicUsageEmitter.serviceTierLoss(response.serviceTier());
    if (serviceTierLoss != null) {
      out.add(serviceTierLoss);
    }

    // Metadata namespaced for other providers has no Anthropic wire to ride.
    ProviderMetadata.enumerateForeignPartMetadata(
        response.output(), "/output", providerId() + ":", providerId(), out);
    // The incomplete reason is recorded as the dropped value.
    if (response.incompleteDetails() != null) {
      out.add(
          LossEvent.dropped(
              providerId(),
              "/incomplete_details",
              "anthropic_no_incomplete_details",
              TextNode.valueOf(response.incompleteDetails().reason()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // Non-reserved response metadata keys outside the anthropic namespace are dropped; the key is
    // escaped as a JSON-Pointer segment.
    if (response.metadata() != null) {
      // Null and reserved keys are skipped. "~" is escaped before "/", so the "~1" made for a
      // slash is not escaped again. For example, "a/b~c" becomes "/metadata/a~1b~0c". Keys with
      // the "anthropic:" prefix produce no event.
      for (String key : response.metadata().keySet()) {
        if (key == null) continue;
        if (ReservedMetadataKeys.isReserved(key)) continue;
        var escaped = "/metadata/" + key.replace("~", "~0").replace("/", "~1");
        if (!key.startsWith("anthropic:")) {
          out.add(
              LossEvent.dropped(
                  providerId(),
                  escaped,
                  "anthropic_foreign_metadata_key",
                  TextNode.valueOf(key),
                  PathDomain.CANONICAL,
                  Phase.EGRESS));
        }
      }
    }

    // An error response records error-envelope stream cargo; any other response records the cargo
    // that cannot be represented instead.
    if (response.error() != null) {
      AnthropicResponseTransportCargo.appendErrorEnvelopeSseCargo(response, out);
    } else {
      AnthropicResponseTransportCargo.appendUnrepresentableSseCargo(response, out);
    }

    // Recorded only when the timestamp came from the wire; a createdAt with any other provenance
    // adds no event.
    if (response.createdAt() != null
        && response.createdAtProvenance()
            == CreatedAtProvenance.WIRE) {
      out.add(
          LossEvent.dropped(
              providerId(),
              "/created_at",
              "anthropic_no_created_at",
              LongNode.valueOf(response.createdAt().longValue()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }

    if (response.usage() != null) {
      // Total tokens are dropped whenever present, including zero. The counters below are recorded
      // only when non-zero.
      if (response.usage().totalTokens() != null) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/usage/total_tokens",
                "anthropic_no_total_tokens",
                IntNode.valueOf(response.usage().totalTokens().intValue()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      if (response.usage().acceptedPredictionTokens() != null
          && response.usage().acceptedPredictionTokens().intValue() != 0) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/usage/output_tokens_details/accepted_prediction_tokens",
                "anthropic_no_accepted_prediction_tokens",
                IntNode.valueOf(response.usage().acceptedPredictionTokens().intValue()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      if (response.usage().rejectedPredictionTokens() != null
          && response.usage().rejectedPredictionTokens().intValue() != 0) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/usage/output_tokens_details/rejected_prediction_tokens",
                "anthropic_no_rejected_prediction_tokens",
                IntNode.valueOf(response.usage().rejectedPredictionTokens().intValue()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      if (response.usage().outputAudioTokens() != null
          && response.usage().outputAudioTokens().intValue() != 0) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/usage/output_tokens_details/audio_tokens",
                "anthropic_no_output_audio_tokens",
                IntNode.valueOf(response.usage().outputAudioTokens().intValue()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      if (response.usage().inputAudioTokens() != null
          && response.usage().inputAudioTokens().intValue() != 0) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/usage/input_tokens_details/audio_tokens",
                "anthropic_no_input_audio_tokens",
                IntNode.valueOf(response.usage().inputAudioTokens().intValue()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      // The event holds a fixed label rather than the per-modality counts.
      if (response.usage().modalityTokens() != null && !response.usage().modalityTokens().isEmpty()) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/usage/modality_tokens",
                "anthropic_no_modality_tokens",
                TextNode.valueOf("modality_tokens"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
    }

    // First pass: the else-if chain gives each item at most one branch. Types without a branch
    // here, such as function calls and hosted tool calls, are handled only in the second pass.
    int idx = 0;
    for (Item item : response.output()) {
      if (item instanceof MessageItem mi) {
        enumerateMessageDrops(mi, idx, out);
      } else if (item instanceof FunctionCallOutputItem fco) {
        // The value is the call id, or the literal "function_call_output" when the id is null.
        out.add(
            LossEvent.dropped(
                providerId(),
                "/output/" + idx,
                "anthropic_no_function_call_output",
                TextNode.valueOf(fco.callId() != null ? fco.callId() : "function_call_output"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      } else if (item instanceof ProviderItem pi) {
        // Own provider items have no output form; foreign ones get their own reason.
        String piReason =
            providerId().equals(pi.provider())
                ? "anthropic_no_provider_item_output"
                : "anthropic_foreign_provider_item";
        // The value is "provider:subtype", the same form used for foreign content parts.
        out.add(
            LossEvent.dropped(
                providerId(),
                "/output/" + idx,
                piReason,
                TextNode.valueOf(pi.provider() + ":" + pi.subtype()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      } else if (item instanceof ItemReferenceItem ir) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/output/" + idx,
                "anthropic_no_item_reference",
                TextNode.valueOf(ir.id()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      } else if (item instanceof ReasoningItem ri) {
        enumerateReasoningDrops(ri, idx, out);
      } else if (item instanceof McpListToolsItem) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/output/" + idx,
                "anthropic_no_mcp_list_tools",
                TextNode.valueOf("mcp_list_tools"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      } else if (item instanceof McpApprovalRequestItem) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/output/" + idx,
                "anthropic_no_mcp_approval_request",
                TextNode.valueOf("mcp_approval_request"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      } else if (item instanceof McpApprovalResponseItem) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/output/" + idx,
                "anthropic_no_mcp_approval_response",
                TextNode.valueOf("mcp_approval_response"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      idx++;
    }

    // Function-call and message item ids have no Anthropic slot; dropped if present, one path
    // per item. Hosted tool calls are checked in the same pass.
    int outputIdx = 0;
    // outputIdx advances for every output item, so it matches idx from the first pass and both passes
    // write paths into the same /output indices.
    for (Item item : response.output()) {
      // Only a non-null id counts; a function call with no id adds nothing.
      if (item instanceof FunctionCallItem fc && fc.id() != null) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/output/" + outputIdx + "/id",
                "anthropic_no_function_call_item_id",
                TextNode.valueOf(fc.id()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      if (item instanceof MessageItem mi && mi.id() != null) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/output/" + outputIdx + "/id",
                "anthropic_no_message_item_id",
                TextNode.valueOf(mi.id()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      if (item instanceof HostedToolCallItem ht) {
        // Hosted tool calls get all their events from the helper, using this pass's index.
        enumerateHostedToolDrops(ht, outputIdx, out);
      }
      outputIdx++;
    }

    // Request config echoed on the response has no slot on the Anthropic wire.
    enumerateConfigEchoDrops(response, out);

    return out;
  }

  /**
   * Checks one output message at "/output/idx": emittability, role, phase, status, then each part
   * by type.
   */
  private void enumerateMessageDrops(
      MessageItem mi, int idx, List<LossEvent> out) {
    // A message whose parts are all non-emittable is dropped as a whole. An empty content list is
    // not flagged here, because noneMatch would be true only for non-empty lists.
    if (mi.content() != null
        && !mi.content().isEmpty()
        && mi.content().stream().noneMatch(this::isEmittablePart)) {
      out.add(
          LossEvent.dropped(
              providerId(),
              "/output/" + idx,
              "anthropic_message_without_emittable_content",
              TextNode.valueOf("message_without_emittable_content"),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }

    // Any role other than assistant is reported as coerced to "assistant", with the role name
    // lower-cased in the root locale. A null role adds nothing.
    if (mi.role() != null && mi.role() != MessageItem.Role.ASSISTANT) {
      out.add(
          LossEvent.coerced(
              providerId(),
              "/output/" + idx + "/role",
              "anthropic_message_role_to_assistant",
              TextNode.valueOf(mi.role().name().toLowerCase(Locale.ROOT)),
              TextNode.valueOf("assistant"),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }

    // Any phase value is dropped, recorded in lower case.
    if (mi.phase() != null) {
      out.add(
          LossEvent.dropped(
              providerId(),
              "/output/" + idx + "/phase",
              "anthropic_no_message_phase",
              TextNode.valueOf(mi.phase().name().toLowerCase(Locale.ROOT)),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    if (mi.status() != null && mi.status() != ItemStatus.COMPLETED) {
      // Only a non-completed status is a loss; it is coerced to completed.
      out.add(
          LossEvent.coerced(
              providerId(),
              "/output/" + idx + "/status",
              "anthropic_no_message_item_status",
              TextNode.valueOf(mi.status().name().toLowerCase(Locale.ROOT)),
              TextNode.valueOf("completed"),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }

    int cidx = 0;
    for (ContentPart cp : mi.content()) {
      String base = "/output/" + idx + "/content/" + cidx;
      // This switch has no default, so the pattern switch must be exhaustive. Adding a ContentPart
      // subtype will not compile until a case is added here.
      switch (cp) {
        case ContentPart.OutputText ot -> {
          // Only non-empty logprob lists count; the event holds the entry count, not the values.
          if (ot.logprobs() != null && !ot.logprobs().isEmpty()) {
            out.add(
                LossEvent.dropped(
                    providerId(),
                    base + "/logprobs",
                    "anthropic_no_logprobs",
                    TextNode.valueOf(ot.logprobs().size() + " logprob entries"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
          }
          if (ot.annotations() != null) {
            // Each foreign citation adds its own event, but all of them share the "/annotations"
            // path and differ only by citation type.
            for (Citation c : ot.annotations()) {
              if (isForeignCitation(c)) {
                out.add(
                    LossEvent.dropped(
                        providerId(),
                        base + "/annotations",
                        "anthropic_no_foreign_citation",
                        TextNode.valueOf(c.type()),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
              }
            }
          }
        }
        case ContentPart.Refusal ignored -> {
          // Refusals are emittable; no drop.
        }
        // Parts from this adapter's own provider are kept; others are dropped as
        // "provider:subtype".
        case ContentPart.ProviderContentPart pcp -> {
          if (!providerId().equals(pcp.provider())) {
            out.add(
                LossEvent.dropped(
                    providerId(),
                    base,
                    "anthropic_foreign_provider_content_part",
                    TextNode.valueOf(pcp.provider() + ":" + pcp.subtype()),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
          }
        }
        case ContentPart.OutputImage ignored ->
            out.add(
                LossEvent.dropped(
                    providerId(),
                    base,
                    "anthropic_no_image_output",
                    TextNode.valueOf("output_image"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        case ContentPart.OutputAudio ignored ->
            out.add(
                LossEvent.dropped(
                    providerId(),
                    base,
                    "anthropic_no_audio_output",
                    TextNode.valueOf("output_audio"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        // Input-side and neutral text parts have no place in an assistant message, so each kind is
        // dropped with its own reason.
        case ContentPart.InputText ignored ->
            out.add(
                LossEvent.dropped(
                    providerId(),
                    base,
                    "anthropic_no_input_text_in_output",
                    TextNode.valueOf("input_text"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        case ContentPart.Text ignored ->
            out.add(
                LossEvent.dropped(
                    providerId(),
                    base,
                    "anthropic_no_neutral_text_in_output",
                    TextNode.valueOf("text"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        case ContentPart.SummaryText ignored ->
            // Reasoning-summary text belongs in a reasoning item, not a message.
            out.add(
                LossEvent.dropped(
                    providerId(),
                    base,
                    "anthropic_no_summary_text_in_output",
                    TextNode.valueOf("summary_text"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        case ContentPart.ReasoningText ignored ->
            out.add(
                LossEvent.dropped(
                    providerId(),
                    base,
                    "anthropic_no_reasoning_text_in_output",
                    TextNode.valueOf("reasoning_text"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        // The four input media kinds share one reason code and differ only in the value.
        case ContentPart.InputImage ignored ->
            out.add(
                LossEvent.dropped(
                    providerId(),
                    base,
                    "anthropic_no_input_media_in_output",
                    TextNode.valueOf("input_image"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        case ContentPart.InputAudio ignored ->
            out.add(
                LossEvent.dropped(
                    providerId(),
                    base,
                    "anthropic_no_input_media_in_output",
                    TextNode.valueOf("input_audio"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        case ContentPart.InputFile ignored ->
            out.add(
                LossEvent.dropped(
                    providerId(),
                    base,
                    "anthropic_no_input_media_in_output",
                    TextNode.valueOf("input_file"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        case ContentPart.InputVideo ignored ->
            out.add(
                LossEvent.dropped(
                    providerId(),
                    base,
                    "anthropic_no_input_media_in_output",
                    TextNode.valueOf("input_video"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
      }
      cidx++;
    }
  }

  /** Drops for a {@code reasoning} item: an identity that cannot be recovered (no encrypted
   * content and no surviving summary anchor), foreign non-reserved {@code provider_metadata} keys,
   * {@code id}, {@code status}, summary tail parts {@code [1..]} and the {@code content} array. */
  private void enumerateReasoningDrops(
      ReasoningItem ri, int idx, List<LossEvent> out) {
    // A summary can stand in for identity only when there is no id, no content and at least one
    // summary part.
    boolean summaryAnchorSurvives = ri.id() == null
        && (ri.content() == null || ri.content().isEmpty())
        && !ri.summary().isEmpty();
    // For example, no encrypted content and id "r1" gives a drop with value "r1". No id, empty
    // content and one summary part gives no identity drop.
    if (ri.encryptedContent() == null && !summaryAnchorSurvives) {
      out.add(
          LossEvent.dropped(
              providerId(), "/output/" + idx, "anthropic_reasoning_item_identity_not_recoverable",
              ri.id() != null ? TextNode.valueOf(ri.id()) : null,
              PathDomain.CANONICAL, Phase.EGRESS));
    }
    if (ri.providerMetadata() != null) {
      for (String key : ri.providerMetadata().keySet()) {
        if (key == null) continue;
        if (ReservedMetadataKeys.isReserved(key)) continue;
        // This adapter's own namespace survives the round-trip.
        if (key.startsWith(providerId() + ":")) continue;
        // All foreign keys share the "/provider_metadata" path, one event per key, each holding
        // the key.
        out.add(
            LossEvent.dropped(
                providerId(), "/output/" + idx + "/provider_metadata",
                "anthropic_no_foreign_reasoning_metadata", TextNode.valueOf(key),
                PathDomain.CANONICAL, Phase.EGRESS));
      }
    }
    if (ri.id() != null) {
      out.add(LossEvent.dropped(
          providerId(), "/output/" + idx + "/id",
          "anthropic_no_reasoning_item_id", TextNode.valueOf(ri.id()),
          PathDomain.CANONICAL, Phase.EGRESS));
    }
    // Any non-null status is dropped, including completed, unlike message items where only
    // non-completed statuses count.
    if (ri.status() != null) {
      out.add(LossEvent.dropped(
          providerId(), "/output/" + idx + "/status",
          "anthropic_no_reasoning_item_status",
          TextNode.valueOf(ri.status().name().toLowerCase(Locale.ROOT)),
          PathDomain.CANONICAL, Phase.EGRESS));
    }
    // Only the first summary part survives. With three parts, events are added at "/summary/1" and
    // "/summary/2".
    if (ri.summary() != null && ri.summary().size() > 1) {
      for (int j = 1; j < ri.summary().size(); j++) {
        out.add(LossEvent.dropped(
            providerId(), "/output/" + idx + "/summary/" + j,
            "anthropic_reasoning_summary_tail_dropped", TextNode.valueOf("summary_text"),
            PathDomain.CANONICAL, Phase.EGRESS));
      }
    }
    // Reasoning content is dropped as a whole, with the part count as the value, e.g. "2 reasoning
    // content parts".
    if (ri.content() != null && !ri.content().isEmpty()) {
      out.add(LossEvent.dropped(
          providerId(), "/output/" + idx + "/content",
          "anthropic_reasoning_content_dropped",
          TextNode.valueOf(ri.content().size() + " reasoning content parts"),
          PathDomain.CANONICAL, Phase.EGRESS));
    }
  }

  /** The prior-response config echo. A {@code LinkedHashMap} rather than {@code Map.of}, since
   * {@code Map.of} rejects the null values many of these fields hold; empty tools count as absent. */
  private void enumerateConfigEchoDrops(LlmResponse r, List<LossEvent> out) {
    var fields = new LinkedHashMap<String, Object>();
    fields.put("/previous_response_id", r.previousResponseId());
    fields.put("/instructions", r.instructions());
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
    // Iteration follows insertion order, so events always appear in the order listed. The value is
    // the path without its leading slash, e.g. "/top_p" gives "top_p".
    fields.forEach(
        (path, value) -> {
          if (value != null) {
            out.add(
                LossEvent.dropped(
                    providerId(),
                    path,
                    "anthropic_no_response_config_echo",
                    TextNode.valueOf(path.substring(1)),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
          }
        });
  }

  private void enumerateHostedToolDrops(
      HostedToolCallItem ht, int idx, List<LossEvent> out) {
    // This switch expression has no default, so it compiles only while these six cases cover every
    // HostedToolCallItem subtype.
    var hostedMetadata =
        switch (ht) {
          case WebSearchCallItem w -> w.providerMetadata();
          case CodeInterpreterCallItem c -> c.providerMetadata();
          case McpCallItem m -> m.providerMetadata();
          case McpListToolsItem m -> m.providerMetadata();
          case McpApprovalRequestItem m -> m.providerMetadata();
          case McpApprovalResponseItem m -> m.providerMetadata();
        };
    // A web search call without an id cannot be paired and is dropped.
    if (ht instanceof WebSearchCallItem ws && ws.id() == null) {
      out.add(
          LossEvent.dropped(
              providerId(),
              "/output/" + idx,
              "anthropic_no_unpaired_web_search_call",
              TextNode.valueOf("web_search_call"),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // Each foreign key gets its own escaped path, unlike reasoning metadata, which shares one path
    // for all keys.
    if (hostedMetadata != null) {
      for (String key : hostedMetadata.keySet()) {
        if (key == null) continue;
        // This adapter's own namespace survives the round-trip.
        if (key.startsWith(providerId() + ":")) continue;
        if (ReservedMetadataKeys.isReserved(key)) continue;
        out.add(
            LossEvent.dropped(
                providerId(),
                "/output/" + idx + "/provider_metadata/" + JsonPointers.escapeSegment(key),
                "anthropic_no_foreign_hosted_tool_metadata",
                TextNode.valueOf(key),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
    }
    // Non-EXECUTE operations carry no language, code or return code on the wire.
    if (ht instanceof CodeInterpreterCallItem ci
        && ci.operation() != CodeInterpreterCallItem.CodeOperation.EXECUTE) {
      // Language, code and return code are each checked on their own. The code itself is not
      // stored; only the label "code" is recorded.
      if (ci.language() != null) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/output/" + idx + "/language",
                "anthropic_no_code_interpreter_field",
                TextNode.valueOf(ci.language()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      if (ci.code() != null) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/output/" + idx + "/code",
                "anthropic_no_code_interpreter_field",
                TextNode.valueOf("code"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      if (ci.returnCode() != null) {
        out.add(
            LossEvent.dropped(
                providerId(),
                "/output/" + idx + "/return_code",
                "anthropic_no_code_interpreter_field",
                TextNode.valueOf(String.valueOf(ci.returnCode())),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
    }
    // The container id is dropped for every operation, matching the request-side check in
    // prepareNative.
    if (ht instanceof CodeInterpreterCallItem ciContainer && ciContainer.containerId() != null) {
      out.add(
          LossEvent.dropped(
              providerId(),
              "/output/" + idx + "/container_id",
              "anthropic_no_code_execution_container_id",
              TextNode.valueOf(ciContainer.containerId()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // An EXECUTE with a non-bash language has no native block.
    if (ht instanceof CodeInterpreterCallItem ciExec
        && ciExec.operation() == CodeInterpreterCallItem.CodeOperation.EXECUTE
        && ciExec.language() != null && !"bash".equals(ciExec.language())) {
      // With the non-EXECUTE branch above, language survives only on a bash EXECUTE, the same rule
      // prepareNative applies on the request side.
      out.add(
          LossEvent.dropped(
              providerId(),
              "/output/" + idx + "/language",
              "anthropic_no_code_interpreter_field",
              TextNode.valueOf(ciExec.language()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // Files are checked for every operation, with an indexed path such as "/output/1/files/0".
    if (ht instanceof CodeInterpreterCallItem ciFiles) {
      for (int fIdx = 0; fIdx < ciFiles.files().size(); fIdx++) {
        enumerateCodeExecutionFileDrops(
            ciFiles, ciFiles.files().get(fIdx), "/output/" + idx + "/files/" + fIdx, out);
      }
    }
  }

  /** Per-file drops for code-execution result files. The file id survives only on a non-failed
   * EXECUTE; filename, media type, container id and non-reserved metadata keys are always dropped. */
  private void enumerateCodeExecutionFileDrops(
      CodeInterpreterCallItem ci, CodeExecutionFile file, String base, List<LossEvent> out) {
    // For example, EXECUTE with a FAILED status loses the file id, while EXECUTE with a null or
    // completed status keeps it. Any other operation never keeps it.
    boolean fileIdEmitted =
        ci.operation() == CodeInterpreterCallItem.CodeOperation.EXECUTE
            && ci.status() != HostedToolStatus.FAILED;
    if (!fileIdEmitted && file.fileId() != null) {
      out.add(
          LossEvent.dropped(
              providerId(),
              base + "/file_id",
              "anthropic_no_code_execution_file_id",
              TextNode.valueOf(file.fileId()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    if (file.filename() != null) {
      out.add(
          LossEvent.dropped(
              providerId(),
              base + "/filename",
              "anthropic_no_code_execution_file_name",
              TextNode.valueOf(file.filename()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    if (file.mediaType() != null) {
      out.add(
          LossEvent.dropped(
              providerId(),
              base + "/media_type",
              "anthropic_no_code_execution_file_media_type",
              TextNode.valueOf(file.mediaType()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    if (file.containerId() != null) {
      out.add(
          LossEvent.dropped(
              providerId(),
              base + "/container_id",
              "anthropic_no_code_execution_file_container_id",
              TextNode.valueOf(file.containerId()),
              PathDomain.CANONICAL,
              Phase.EGRESS));
    }
    // Unlike the other metadata loops, keys with this adapter's own prefix are not skipped here;
    // only null and reserved keys are.
    if (file.providerMetadata() != null) {
      for (String key : file.providerMetadata().keySet()) {
        if (key == null || ReservedMetadataKeys.isReserved(key))
          continue;
        out.add(
            LossEvent.dropped(
                providerId(),
                base + "/provider_metadata/" + JsonPointers.escapeSegment(key),
                "anthropic_no_code_execution_file_metadata",
                TextNode.valueOf(key),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
    }
  }

  /**
   * && binds tighter than ||, so the last alternative means a provider part owned by this adapter.
   * Foreign provider parts are not emittable.
   */
  private boolean isEmittablePart(ContentPart cp) {
    return cp instanceof ContentPart.OutputText
        || cp instanceof ContentPart.Refusal
        || cp instanceof ContentPart.ProviderContentPart pcp && providerId().equals(pcp.provider());
  }

  /**
   * Only these four citation types count as foreign; any other citation type produces no event.
   */
  private static boolean isForeignCitation(Citation c) {
    return c instanceof Citation.UrlCitation
        || c instanceof Citation.FileCitation
        || c instanceof Citation.FilePath
        || c instanceof Citation.ContainerFileCitation;
  }

  /**
   * Errors are collected, not stopped at the first, and each message starts with its JSON Pointer.
   * A non-object input returns a single error at once.
   */
  @Override
  public List<String> validateNativeRequest(JsonNode nativeJson) {
    if (nativeJson == null || !nativeJson.isObject()) {
      return List.of("/: request must be a JSON object");
    }
    var errors = new ArrayList<String>();
    // Cloud bodies (`bedrock-2023-05-31` / `vertex-2023-10-16`) omit `model`; an absent `model` is
    // accepted only when a recognized cloud `anthropic_version` is present.
    if (!nativeJson.hasNonNull("model") && !hasRecognizedCloudVersion(nativeJson)) {
      errors.add("/model: required field missing (or a recognized cloud anthropic_version)");
    }
    // An explicit JSON null counts as missing. Only the array type is checked; the messages inside
    // are not validated.
    var messages = nativeJson.get("messages");
    if (messages == null || messages.isNull()) {
      errors.add("/messages: required field missing");
    } else if (!messages.isArray()) {
      errors.add("/messages: must be an array");
    }
    // Anthropic requires `max_tokens`.
    if (!nativeJson.hasNonNull("max_tokens")) {
      errors.add("/max_tokens: required field missing (Anthropic requires it)");
    }
    // An empty list means the body passed these checks.
    return errors;
  }

  /** Whether the body carries a recognized cloud {@code anthropic_version}, the only basis for
   *  accepting an absent {@code model}. */
  private static boolean hasRecognizedCloudVersion(JsonNode nativeJson) {
    // Only a JSON string counts. The two accepted values are the same version strings applySurface
    // injects, so bodies shaped for Bedrock or Vertex pass without a model.
    JsonNode version = nativeJson.get("anthropic_version");
    if (version == null || !version.isTextual()) {
      return false;
    }
    String v = version.asText();
    return "bedrock-2023-05-31".equals(v) || "vertex-2023-10-16".equals(v);
  }

  /** Surface-aware validation: on the model-bearing surfaces (direct, relay, Azure-Anthropic) a
   *  missing {@code model} is always an error, even with a cloud {@code anthropic_version}. */
  @Override
  public List<String> validateNativeRequest(JsonNode nativeJson, DeploymentSurface surface) {
    // For example, a body with the Bedrock version and no model passes the base check. On DIRECT
    // it then gains "/model: required field missing"; on BEDROCK_INVOKE_MODEL it does not.
    var errors = new ArrayList<>(validateNativeRequest(nativeJson));
    // Skip when the base check already reported the missing model.
    boolean modelBearingSurface =
        surface == DeploymentSurface.DIRECT
            || surface == DeploymentSurface.RELAY
            || surface == DeploymentSurface.AZURE_ANTHROPIC;
    // The null and object guards are needed because the base check returns early for such input
    // without any model check.
    if (modelBearingSurface && nativeJson != null && nativeJson.isObject()
        && !nativeJson.hasNonNull("model")
        && errors.stream().noneMatch(e -> e.contains("/model"))) {
      errors.add("/model: required field missing");
    }
    return errors;
  }
}
