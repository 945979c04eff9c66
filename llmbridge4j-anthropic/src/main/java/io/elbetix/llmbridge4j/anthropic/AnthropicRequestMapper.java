/*
 * Translates requests in both directions between the canonical LlmRequest model and the Anthropic
 * Messages JSON body, recording each member it cannot carry as a LossEvent in a list the caller
 * supplies. The egress path starts at toNative. It works on a copy of the request metadata,
 * consumes routed keys as it writes system, messages, tools, tool choice, reasoning and output
 * config, and hands the keys left over to ProviderMetadata.applyRemainder. The ingest path removes
 * each modeled member from a working copy of the body, and whatever remains becomes
 * anthropic-prefixed metadata. Capability lookups go through the injected resolver.
 */
package io.elbetix.llmbridge4j.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.anthropic.internal.AnthropicBlockMetadata;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicCitationHelper;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicHostedToolHelper;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicModelVersion;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicScalarReaders;
import io.elbetix.llmbridge4j.anthropic.internal.RoleFoldingHelper;
import io.elbetix.llmbridge4j.core.capability.ChainCapabilityResolver;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.capability.SamplingSupport;
import io.elbetix.llmbridge4j.core.capability.Source;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.internal.fidelity.FoldRegistry;
import io.elbetix.llmbridge4j.core.model.InferenceConfig;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.model.ResponseFormat;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ToolSpec;
import io.elbetix.llmbridge4j.core.or.v1.model.Citation;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolKind;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ProviderItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier;
import io.elbetix.llmbridge4j.core.or.v1.model.TextConfig;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.elbetix.llmbridge4j.model.anthropic.AnthropicRequestModelFamilies;
import io.elbetix.llmbridge4j.model.anthropic.ClaudeThinkingDialect;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Maps between {@link LlmRequest} and the Anthropic Messages request body.
 *
 * <ul>
 *   <li>{@link #toNative} — canonical to the Messages body: {@code system}, {@code messages} of
 *       text, image, document, {@code tool_use}, {@code tool_result}, {@code thinking},
 *       {@code redacted_thinking} and hosted-tool blocks, {@code tools}, {@code tool_choice},
 *       {@code max_tokens}, sampling, {@code stop_sequences}, {@code metadata},
 *       {@code thinking}, {@code output_config}, {@code service_tier} and {@code stream}.</li>
 *   <li>{@link #toCanonical} / {@link #toCanonicalOwned} — the Messages body to canonical.</li>
 * </ul>
 *
 * <p>Blocks are read and written the way {@link AnthropicResponseMapper} and
 * {@link AnthropicStreamEncoder} do. Body members without a canonical slot travel as
 * {@code anthropic:*} provider metadata; what cannot be carried is recorded as a
 * {@link LossEvent}. Losses the adapter already enumerates for a canonical request (audio, video
 * and output images, foreign parts and items, penalties, seed, ...) are not recorded here again.
 */
public final class AnthropicRequestMapper {

  /**
   * Every output node is built from this factory; the injected ObjectMapper is only used to parse
   * tool argument strings.
   */
  private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

  /**
   * Stamped on every LossEvent and used for capability lookups. It also tells provider parts and
   * items of this adapter apart from foreign ones.
   */
  static final String PROVIDER_ID = "anthropic";
  /** Namespace of every provider metadata key this class reads or writes. */
  static final String PREFIX = "anthropic:";

  /** Marker on a message item whose native {@code content} was a plain string. */
  static final String CONTENT_STRING_KEY = PREFIX + "content_string";
  /** Marker that selects the {@code redacted_thinking} shape of a reasoning item. */
  static final String BLOCK_TYPE_KEY = PREFIX + "block_type";
  /** Carrier holding a whole {@code mcp_toolset} tool entry on its {@link ToolSpec}. */
  static final String MCP_TOOLSET_KEY = PREFIX + "mcp_toolset";
  /** Carrier of the members of a recognized {@code thinking} object the projection skips. */
  private static final String THINKING_EXTRA = "thinking_extra";
  /** Carrier name of the recorded {@code thinking.display}; see {@link AnthropicMetadata#THINKING_DISPLAY}. */
  private static final String THINKING_DISPLAY = "thinking_display";
  /** Carrier of the {@code output_config} members that are neither effort nor a parsed format. */
  private static final String OUTPUT_CONFIG_CARRIER = PREFIX + "output_config";

  /** {@code max_tokens} written when the canonical request sets no output limit. */
  static final int DEFAULT_MAX_TOKENS = 1024;
  /** Name given to an ingested {@code json_schema} format, which has no name on this wire. */
  static final String DEFAULT_SCHEMA_NAME = "schema";
  /** Native tool types written for hosted tools that arrive without an Anthropic tool type. */
  static final String DEFAULT_WEB_SEARCH_TOOL_TYPE = "web_search_20250305";
  /**
   * Together with the web search default, this type is written only when a hosted tool carries no
   * anthropic:type of its own.
   */
  static final String DEFAULT_CODE_EXECUTION_TOOL_TYPE = "code_execution_20250825";
  /** Beta flags the MCP connector needs: the legacy {@code tool_configuration} shape and the current one. */
  static final String MCP_CLIENT_LEGACY_BETA = "mcp-client-2025-04-04";
  static final String MCP_CLIENT_BETA = "mcp-client-2025-11-20";

  /**
   * Used only by tryParseJson, to parse function call argument strings.
   */
  private final ObjectMapper mapper;
  /**
   * Answers capability lookups under this provider id. When it returns empty, resolveCapabilities
   * falls back to the synthetic defaults.
   */
  private final ChainCapabilityResolver resolver;

  public AnthropicRequestMapper(ObjectMapper mapper, ChainCapabilityResolver resolver) {
    this.mapper = Objects.requireNonNull(mapper, "mapper");
    this.resolver = Objects.requireNonNull(resolver, "resolver");
  }

  /** Synthetic capabilities for a model the resolver does not know. */
  static ModelCapabilities defaultCapsForUnknownModel() {
    // The NONE reasoning shape means buildThinking never chooses adaptive thinking for an unknown
    // model. The remaining flags and lists are positional ModelCapabilities arguments, with the id
    // labeled unknown and a built-in source.
    return new ModelCapabilities(
        ReasoningShape.NONE,
        SamplingSupport.STANDARD,
        false,
        List.of(),
        true,
        false,
        List.of(),
        List.of(),
        List.of(),
        "unknown",
        Source.BUILT_IN,
        null,
        Set.of());
  }

  /** Capabilities of the request's model; an unknown or absent model gets the synthetic defaults. */
  ModelCapabilities resolveCapabilities(LlmRequest request) {
    // A request without a model skips the resolver entirely.
    if (request.model() == null) {
      return defaultCapsForUnknownModel();
    }
    return resolver.resolve(PROVIDER_ID, request.model())
        .orElseGet(AnthropicRequestMapper::defaultCapsForUnknownModel);
  }

  /** Capabilities of {@code modelId}, or empty when no provider in the chain knows it. */
  Optional<ModelCapabilities> resolveCapabilitiesOptional(String modelId) {
    if (modelId == null) {
      return Optional.empty();
    }
    return resolver.resolve(PROVIDER_ID, modelId);
  }

  // ========== Static helpers shared with the adapter ==========

  /**
   * The {@code anthropic-beta} flags the request needs: the caller's {@code anthropic:betas}
   * (a comma-separated string or an array of strings) plus the MCP connector flag when
   * {@code anthropic:mcp_servers} lists servers. Iteration order is insertion order.
   */
  public static Set<String> computeRequiredBetas(LlmRequest request) {
    // LinkedHashSet drops duplicate flags but keeps first-seen order, so a flag listed twice is
    // sent once.
    Set<String> betas = new LinkedHashSet<>();
    Map<String, JsonNode> metadata = request.metadata();
    if (metadata == null) {
      return betas;
    }
    JsonNode explicit = metadata.get(AnthropicMetadata.BETAS.key());
    if (explicit != null && explicit.isTextual()) {
      // Each comma-separated piece goes through addBeta, which trims it. For example, " a, ,b"
      // yields a and b, because the blank middle piece is discarded.
      for (String flag : explicit.textValue().split(",")) {
        addBeta(betas, flag);
      }
    } else if (explicit != null && explicit.isArray()) {
      for (JsonNode flag : explicit) {
        // Non-text entries are skipped; the adapter writes only strings into the header.
        if (flag.isTextual()) {
          addBeta(betas, flag.textValue());
        }
      }
    }
    JsonNode servers = metadata.get(AnthropicMetadata.MCP_SERVERS.key());
    // An empty servers array adds no MCP flag; only a non-empty array triggers the choice between
    // the legacy and current flag below.
    if (servers != null && servers.isArray() && !servers.isEmpty()) {
      // The legacy test needs the servers and the mcp_toolset entries side by side, as in a body.
      ObjectNode shape = JNF.objectNode();
      shape.set("mcp_servers", servers);
      ArrayNode toolsets = shape.putArray("tools");
      if (request.tools() != null) {
        for (ToolSpec t : request.tools()) {
          // Only tools that carry an mcp_toolset entry contribute; a ToolSpec without provider
          // metadata is skipped.
          JsonNode toolset = t.providerMetadata() == null ? null : t.providerMetadata().get(MCP_TOOLSET_KEY);
          if (toolset != null) {
            toolsets.add(toolset);
          }
        }
      }
      // Exactly one MCP flag is added, chosen by how the helper judges the assembled shape. If the
      // caller already listed the same flag, the set keeps only one copy.
      betas.add(AnthropicHostedToolHelper.isLegacyMcpShape(shape) ? MCP_CLIENT_LEGACY_BETA : MCP_CLIENT_BETA);
    }
    return betas;
  }

  private static void addBeta(Set<String> betas, String flag) {
    // Surrounding whitespace is removed, and an empty or all-blank piece adds nothing.
    String trimmed = flag.trim();
    if (!trimmed.isEmpty()) {
      betas.add(trimmed);
    }
  }

  /**
   * The text the native {@code system} carries: the instructions and the text of every system and
   * developer input item, joined with {@code "\n"} in that order; {@code null} when there is none.
   * This is the text {@link #toCanonical} gives back when the body is read again as a string.
   */
  public static @Nullable String joinedSystemText(LlmRequest request) {
    List<String> texts = new ArrayList<>();
    // Empty instructions are skipped with the same test buildSystem uses, so both agree on what
    // the system holds.
    if (request.instructions() != null && !request.instructions().isEmpty()) {
      texts.add(request.instructions());
    }
    for (Item item : request.input()) {
      if (item instanceof MessageItem m && isSystemRole(m.role())) {
        for (ContentPart cp : m.content()) {
          // Parts without text, such as images or files, add nothing. Empty strings are skipped
          // too, so they never add a stray newline.
          String text = ContentPart.textOf(cp);
          if (text != null && !text.isEmpty()) {
            texts.add(text);
          }
        }
      }
    }
    // Example: instructions "A" plus one developer item with text "B" give "A\nB". With neither,
    // the result is null rather than an empty string.
    return texts.isEmpty() ? null : String.join("\n", texts);
  }

  /**
   * The text block that stands in for a file inside a {@code tool_result}, which carries no
   * document: the file name (or id) and, when known, its media type, e.g.
   * {@code "[file: report.pdf (application/pdf)]"}.
   */
  public static String toolResultFilePlaceholder(ContentPart.InputFile doc) {
    // The label prefers the filename, then the file id, then the literal "unnamed". For example, a
    // part with only file id f1 and no media type gives "[file: f1]".
    String label = doc.filename() != null
        ? doc.filename()
        : doc.fileId() != null ? doc.fileId() : "unnamed";
    return doc.mediaType() != null
        ? "[file: " + label + " (" + doc.mediaType() + ")]"
        : "[file: " + label + "]";
  }

  private static boolean isSystemRole(MessageItem.Role role) {
    // Developer messages count as system here; both are written to the system field, and
    // appendMessage skips them.
    return role == MessageItem.Role.SYSTEM || role == MessageItem.Role.DEVELOPER;
  }

  // ========== Direction: canonical -> Anthropic wire ==========

  /**
   * Converts a canonical request to the Messages body.
   *
   * @param request the canonical request
   * @param caps    the model capabilities (resolved or supplied by the emission context)
   * @param relay   whether foreign namespaced metadata may ride the native {@code metadata} bag
   * @param losses  the loss accumulator
   * @return the native body
   */
  public JsonNode toNative(LlmRequest request, ModelCapabilities caps, boolean relay, List<LossEvent> losses) {
    // A null caps argument falls back to the unknown-model defaults, so the reasoning derivation
    // always has capabilities to read.
    ModelCapabilities effectiveCaps = caps != null ? caps : defaultCapsForUnknownModel();
    ObjectNode body = JNF.objectNode();
    // Routed and carrier keys are removed from this copy as they are consumed, so only the
    // unconsumed keys reach applyRemainder. Lookups that must see every key read
    // request.metadata() instead.
    Map<String, JsonNode> metadataWc = request.metadata() != null
        ? new LinkedHashMap<>(request.metadata())
        : null;
    if (metadataWc != null) {
      // The betas travel in the anthropic-beta header (computeRequiredBetas), never in the body.
      metadataWc.remove(AnthropicMetadata.BETAS.key());
    }

    // The model member is omitted when the request names none; it is not defaulted here.
    if (request.model() != null) {
      body.put("model", request.model());
    }
    // With no config, or no maxOutputTokens, max_tokens becomes DEFAULT_MAX_TOKENS (1024). Without
    // a config, no sampling or stop member is written.
    InferenceConfig cfg = request.config();
    // Anthropic requires max_tokens; the adapter records the default as a coercion.
    body.put("max_tokens", cfg != null && cfg.maxOutputTokens() != null ? cfg.maxOutputTokens() : DEFAULT_MAX_TOKENS);

    // The system is built from the same input list the message loop walks. appendMessage later
    // skips system and developer items, so they are not written twice.
    JsonNode system = buildSystem(request, losses);
    if (system != null) {
      body.set("system", system);
    }

    ArrayNode messages = JNF.arrayNode();
    // idx counts every input item, so loss pointers /input/{idx} name canonical positions.
    int idx = 0;
    // Items are appended in input order. Consecutive items of the same role fold into one message
    // through RoleFoldingHelper, so there can be fewer messages than items.
    for (Item item : request.input()) {
      appendItem(item, idx, messages, losses);
      idx++;
    }
    body.set("messages", messages);

    if (cfg != null) {
      if (cfg.temperature() != null) {
        // DecimalNode keeps the value as given, e.g. 0.7 stays 0.7.
        body.set("temperature", DecimalNode.valueOf(cfg.temperature()));
      }
      if (cfg.topP() != null) {
        body.set("top_p", DecimalNode.valueOf(cfg.topP()));
      }
      if (cfg.topK() != null) {
        body.put("top_k", cfg.topK());
      }
      // An empty stop list writes no stop_sequences member rather than an empty array.
      if (cfg.stopSequences() != null && !cfg.stopSequences().isEmpty()) {
        ArrayNode stop = body.putArray("stop_sequences");
        cfg.stopSequences().forEach(stop::add);
      }
    }
    // stream is written only when set, whether true or false.
    if (request.stream() != null) {
      body.put("stream", request.stream());
    }

    if (request.tools() != null && !request.tools().isEmpty()) {
      ArrayNode tools = buildTools(request.tools(), losses);
      // If every tool is skipped, for example a lone hosted MCP tool without a toolset carrier, no
      // tools member is written at all.
      if (!tools.isEmpty()) {
        body.set("tools", tools);
      }
    }
    ObjectNode toolChoice = buildToolChoice(request, losses);
    if (toolChoice != null) {
      body.set("tool_choice", toolChoice);
    }

    // Order matters. applyReasoning may create output_config and consumes the effort, display and
    // extra carriers. applyResponseFormat adds the format. mergeOutputConfigCarrier then merges
    // the carried members into that object, so it must run after both.
    applyReasoning(request, effectiveCaps, metadataWc, body, losses);
    applyResponseFormat(request.text(), body, losses);
    mergeOutputConfigCarrier(metadataWc, body, losses);

    if (request.serviceTier() != null) {
      // DEFAULT is written as auto and recorded by the adapter; tiers without a native value are
      // dropped there too.
      String tier = switch (request.serviceTier()) {
        // AUTO and DEFAULT both map to auto; any other tier leaves service_tier unwritten.
        case AUTO, DEFAULT -> "auto";
        case STANDARD_ONLY -> "standard_only";
        default -> null;
      };
      if (tier != null) {
        body.put("service_tier", tier);
      }
    }
    if (request.safetyIdentifier() != null) {
      // The end-user identifier rides metadata.user_id; applyRemainder merges the rest of the
      // metadata bag under it, this entry winning.
      body.putObject("metadata").put("user_id", request.safetyIdentifier());
    }

    // This runs last, so the keys still in metadataWc are exactly those no earlier step consumed.
    // relay decides whether foreign namespaced keys may ride the native metadata object.
    ProviderMetadata.applyRemainder(metadataWc, PREFIX, body, PROVIDER_ID, relay, losses);
    return body;
  }

  /**
   * Builds the native {@code system}: the instructions alone are written as a string; with system
   * or developer items the instructions become the first text block and each text part of those
   * items its own block, carrying the part's cargo. Returns {@code null} when there is no system.
   */
  private @Nullable JsonNode buildSystem(LlmRequest request, List<LossEvent> losses) {
    // Blocks are collected even when the result ends up a plain string, because hasSystemItems is
    // known only after the loop.
    ArrayNode blocks = JNF.arrayNode();
    boolean hasSystemItems = false;
    if (request.instructions() != null && !request.instructions().isEmpty()) {
      blocks.add(textBlock(request.instructions()));
    }
    // idx counts every input item, not only system ones, so loss paths name the canonical
    // position.
    int idx = 0;
    for (Item item : request.input()) {
      if (item instanceof MessageItem m && isSystemRole(m.role())) {
        hasSystemItems = true;
        int cidx = 0;
        for (ContentPart cp : m.content()) {
          String text = ContentPart.textOf(cp);
          String path = "/input/" + idx + "/content/" + cidx;
          if (text != null) {
            ObjectNode block = textBlock(text);
            // Part cargo is restored at /system/{n}, where n counts every block written so far,
            // the leading instructions block included.
            AnthropicBlockMetadata.restoreRemainder(
                AnthropicBlockMetadata.providerMetadataOf(cp), block, "/system/" + blocks.size(), losses);
            blocks.add(block);
          } else if (!isAdapterReportedPart(cp)) {
            // The system field holds text blocks only.
            losses.add(dropped(path, "anthropic_no_system_media", TextNode.valueOf(cp.type())));
          }
          // cidx also advances for dropped parts, so content indexes in loss paths match the
          // canonical part list.
          cidx++;
        }
      }
      idx++;
    }
    if (blocks.isEmpty()) {
      return null;
    }
    // Instructions alone keep the plain string shape, so a string system round-trips.
    if (!hasSystemItems) {
      // Example: instructions "Be brief" with no system items give the string "Be brief". Adding
      // one developer item turns the result into two text blocks.
      return TextNode.valueOf(request.instructions());
    }
    return blocks;
  }

  /** Parts whose drop the adapter already records for any message position. */
  private static boolean isAdapterReportedPart(ContentPart cp) {
    // A provider part of this provider is not listed here, so buildSystem records it as unusable
    // media. A foreign provider part is left to the adapter.
    return cp instanceof ContentPart.InputAudio
        || cp instanceof ContentPart.InputVideo
        || cp instanceof ContentPart.OutputImage
        || cp instanceof ContentPart.ProviderContentPart pcp && !PROVIDER_ID.equals(pcp.provider());
  }

  private static ObjectNode textBlock(String text) {
    ObjectNode block = JNF.objectNode();
    block.put("type", "text");
    block.put("text", text);
    return block;
  }

  /**
   * Where an item's blocks land ({@code /messages/{w}} and the first content index): the last
   * message when it has the same role and array content, else a new trailing message.
   */
  private record FoldTarget(int messageIndex, int contentStart) {

    /**
     * Computed before the item's blocks are appended, so it picks the same message that
     * {@link RoleFoldingHelper#appendOrFold} will use.
     */
    static FoldTarget of(ArrayNode messages, String role) {
      // A last message with string content never matches, because its content is not an array. The
      // item then starts a new message at index size, with content start 0.
      if (!messages.isEmpty()) {
        JsonNode last = messages.get(messages.size() - 1);
        if (last instanceof ObjectNode lo
            && role.equals(lo.path("role").asText())
            && lo.path("content").isArray()) {
          // Example: the last message is an assistant with 2 blocks and the role is assistant. The
          // result is message size-1 and content start 2, so the item's first block is
          // /messages/{size-1}/content/2.
          return new FoldTarget(messages.size() - 1, lo.path("content").size());
        }
      }
      return new FoldTarget(messages.size(), 0);
    }

    String messageBase() {
      return "/messages/" + messageIndex;
    }

    String contentBase() {
      return messageBase() + "/content";
    }

    String blockBase(int offset) {
      // offset counts from the first block this item adds.
      return contentBase() + "/" + (contentStart + offset);
    }
  }

  private void appendItem(Item item, int idx, ArrayNode messages, List<LossEvent> losses) {
    // The canonical position used in this item's loss paths.
    String itemBase = "/input/" + idx;
    switch (item) {
      case MessageItem m -> appendMessage(m, idx, messages, losses);
      case FunctionCallItem fc -> {
        // The target is computed before the block is appended, so restored cargo paths point at
        // the block's final position.
        FoldTarget ft = FoldTarget.of(messages, "assistant");
        ObjectNode block = JNF.objectNode();
        block.put("type", "tool_use");
        // callId is preferred over the item id. When both are absent, a pairing id is derived from
        // the block's native position, so the tool_use still has an id.
        String id = fc.callId() != null ? fc.callId() : fc.id();
        block.put("id", id != null ? id : AnthropicHostedToolHelper.pairingId(null, ft.contentBase(), ft.contentStart()));
        block.put("name", fc.name());
        // See toolUseInput for how empty and non-object arguments are handled.
        block.set("input", toolUseInput(fc.arguments(), itemBase, losses));
        AnthropicBlockMetadata.restoreRemainder(fc.providerMetadata(), block, ft.blockBase(0), losses);
        foldOrAdd(messages, "assistant", single(block));
      }
      case FunctionCallOutputItem fo -> {
        FoldTarget ft = FoldTarget.of(messages, "user");
        ObjectNode block = JNF.objectNode();
        block.put("type", "tool_result");
        // The result folds into a trailing user message, so several tool results in a row share
        // one user turn.
        block.put("tool_use_id", fo.callId());
        block.set("content", toolResultContent(fo.outputValue(), itemBase + "/output", ft.blockBase(0) + "/content", losses));
        AnthropicBlockMetadata.restoreRemainder(fo.providerMetadata(), block, ft.blockBase(0), losses);
        foldOrAdd(messages, "user", single(block));
      }
      case ReasoningItem ri -> {
        FoldTarget ft = FoldTarget.of(messages, "assistant");
        // A null block means the item had nothing to carry, and its drop is already recorded.
        ObjectNode block = reasoningBlock(ri, itemBase, ft.blockBase(0), losses);
        if (block != null) {
          foldOrAdd(messages, "assistant", single(block));
        }
      }
      case HostedToolCallItem h -> {
        FoldTarget ft = FoldTarget.of(messages, "assistant");
        // A hosted call item can expand into several blocks, all numbered from the target's
        // content start.
        ArrayNode blocks = JNF.arrayNode();
        // MCP list and approval items emit nothing here; the adapter records their drop.
        AnthropicHostedToolHelper.emitSplitBlocks(h, blocks, ft.contentBase(), ft.contentStart(), losses);
        foldOrAdd(messages, "assistant", blocks);
      }
      case ProviderItem pi -> {
        // Foreign items are recorded by the adapter. Items of this provider have no request
        // position: the Messages body keeps provider blocks inside messages.
        if (PROVIDER_ID.equals(pi.provider())) {
          losses.add(dropped(itemBase, "anthropic_no_provider_item_input", TextNode.valueOf(pi.type())));
        }
      }
      case ItemReferenceItem ignored -> {
        // Recorded by the adapter.
      }
    }
  }

  private static ArrayNode single(ObjectNode block) {
    ArrayNode content = JNF.arrayNode();
    content.add(block);
    return content;
  }

  /** Appends blocks through the role-folding helper; empty content adds no message. */
  private static void foldOrAdd(ArrayNode messages, String role, ArrayNode content) {
    // Skipping empty content keeps an item that produced no blocks from adding an empty message.
    if (content.isEmpty()) {
      return;
    }
    RoleFoldingHelper.appendOrFold(messages, role, content);
  }

  /**
   * Emits a user or assistant message item. System and developer items go to {@code system}. A
   * message read from a string {@code content} (the {@link #CONTENT_STRING_KEY} marker) with one
   * plain text part is written back as a string in a message of its own; otherwise the blocks fold
   * into a preceding message of the same role, and a text item folded after a text block loses its
   * item boundary (recorded as the registered message fold).
   */
  private void appendMessage(MessageItem m, int idx, ArrayNode messages, List<LossEvent> losses) {
    // buildSystem has already written system and developer items.
    if (isSystemRole(m.role())) {
      return;
    }
    // An empty message is recorded by the adapter.
    if (m.content().isEmpty()) {
      return;
    }
    String role = m.role() == MessageItem.Role.ASSISTANT ? "assistant" : "user";
    // The metadata is copied because the string marker is removed before the rest is restored as
    // message cargo.
    Map<String, JsonNode> itemMeta = m.providerMetadata() != null ? new LinkedHashMap<>(m.providerMetadata()) : null;
    JsonNode contentString = itemMeta != null ? itemMeta.remove(CONTENT_STRING_KEY) : null;

    // The string shape is used only when the marker is true and the single part is plain. Such a
    // message is appended directly: it never folds into the previous message, and later blocks
    // cannot fold into it.
    if (contentString != null && contentString.asBoolean(false) && isPlainStringPart(m.content())) {
      ObjectNode message = JNF.objectNode();
      message.put("role", role);
      message.put("content", ContentPart.textOf(m.content().getFirst()));
      // The remaining item cargo lands on the new message at its own index.
      AnthropicBlockMetadata.restoreRemainder(itemMeta, message, "/messages/" + messages.size(), losses);
      messages.add(message);
      return;
    }

    FoldTarget ft = FoldTarget.of(messages, role);
    // A content start above zero means the blocks join an existing message. That happens only when
    // the previous message has the same role and array content.
    boolean folded = ft.contentStart() > 0;
    boolean priorBlockIsText = false;
    if (folded && messages.get(ft.messageIndex()) instanceof ObjectNode prior) {
      // The block just before the join point decides whether two texts run together.
      JsonNode priorBlock = prior.path("content").get(ft.contentStart() - 1);
      priorBlockIsText = priorBlock != null && "text".equals(priorBlock.path("type").asText());
    }
    ArrayNode content = JNF.arrayNode();
    boolean allBlocksAreText = true;
    int cidx = 0;
    for (ContentPart cp : m.content()) {
      // Native paths use content.size() rather than cidx, so dropped parts leave no gap in block
      // indexes.
      ObjectNode block = contentBlock(cp, "/input/" + idx + "/content/" + cidx, ft.blockBase(content.size()), losses);
      if (block != null) {
        if (!"text".equals(block.path("type").asText())) {
          allBlocksAreText = false;
        }
        content.add(block);
      }
      cidx++;
    }
    if (content.isEmpty()) {
      // Every part was dropped, so the item's cargo has no message to land on.
      dropUnanchoredCargo(itemMeta, "/input/" + idx, losses);
      return;
    }
    // Example: two user text items in a row. The second folds after a text block, and the boundary
    // loss is recorded. A tool_result block between them would prevent this, because the prior
    // block is then not text.
    if (folded && priorBlockIsText && allBlocksAreText) {
      losses.add(dropped(
          "/input/" + idx,
          FoldRegistry.ANTHROPIC_MESSAGE_FOLD_CONTAINER_RESTRUCTURED.reasonCode(),
          TextNode.valueOf(m.type())));
    }
    foldOrAdd(messages, role, content);
    // After folding, messageIndex names the message that received the blocks, either the previous
    // one or a new one. The item's cargo is restored there.
    if (messages.get(ft.messageIndex()) instanceof ObjectNode message) {
      AnthropicBlockMetadata.restoreRemainder(itemMeta, message, ft.messageBase(), losses);
    }
  }

  /** A single text part without cargo or citations, the shape a string {@code content} reads as. */
  private static boolean isPlainStringPart(List<ContentPart> content) {
    // More than one part can never become a single string.
    if (content.size() != 1) {
      return false;
    }
    ContentPart cp = content.getFirst();
    // Refusals have text but are excluded, so they always go through a block.
    if (ContentPart.textOf(cp) == null || cp instanceof ContentPart.Refusal) {
      return false;
    }
    if (cp instanceof ContentPart.OutputText ot && ot.annotations() != null && !ot.annotations().isEmpty()) {
      return false;
    }
    Map<String, JsonNode> meta = AnthropicBlockMetadata.providerMetadataOf(cp);
    // Only anthropic-prefixed cargo rules out the string shape; other keys do not.
    return meta == null || meta.keySet().stream().noneMatch(k -> k.startsWith(PREFIX));
  }

  /** Records every {@code anthropic:*} entry of an item that produced no block as a loss. */
  private static void dropUnanchoredCargo(@Nullable Map<String, JsonNode> meta, String itemBase, List<LossEvent> losses) {
    if (meta == null) {
      return;
    }
    for (Map.Entry<String, JsonNode> e : meta.entrySet()) {
      // Keys without the prefix are skipped and produce no loss here.
      if (!e.getKey().startsWith(PREFIX)) {
        continue;
      }
      losses.add(dropped(
          itemBase + "/provider_metadata/" + JsonPointers.escapeSegment(e.getKey()),
          "anthropic_unknown_field_unanchored",
          e.getValue()));
    }
  }

  /**
   * Emits a message content block, or {@code null} for a dropped part. Text kinds become
   * {@code text} blocks (output-text annotations become citations), images and files become
   * {@code image} and {@code document} blocks, and own provider parts are written verbatim.
   */
  private @Nullable ObjectNode contentBlock(ContentPart cp, String path, String nativeBase, List<LossEvent> losses) {
    // The switch has no default, so it must name every ContentPart kind; adding a kind requires a
    // case here.
    ObjectNode block = switch (cp) {
      // All plain text kinds, refusal, summary and reasoning text included, become ordinary text
      // blocks, and their original kind is not written.
      case ContentPart.InputText t -> textBlock(t.text());
      case ContentPart.Text t -> textBlock(t.text());
      case ContentPart.SummaryText t -> textBlock(t.text());
      case ContentPart.ReasoningText t -> textBlock(t.text());
      case ContentPart.Refusal r -> textBlock(r.refusal());
      case ContentPart.OutputText ot -> {
        ObjectNode text = textBlock(ot.text());
        if (ot.annotations() != null && !ot.annotations().isEmpty()) {
          // Citations are emitted against the block's native path. If none can be written, no
          // citations member is set.
          ArrayNode citations = AnthropicCitationHelper.emitCitations(ot.annotations(), nativeBase + "/citations", losses);
          if (!citations.isEmpty()) {
            text.set("citations", citations);
          }
        }
        yield text;
      }
      case ContentPart.InputImage img -> imageBlock(img, path, losses);
      case ContentPart.InputFile f -> documentBlock(f, path, losses);
      // An own provider part is written back as its native block. A foreign part yields null with
      // no loss here.
      case ContentPart.ProviderContentPart pcp -> PROVIDER_ID.equals(pcp.provider()) ? verbatimBlock(pcp) : null;
      case ContentPart.OutputAudio ignored -> {
        losses.add(dropped(path, "anthropic_no_audio_output", TextNode.valueOf("output_audio")));
        yield null;
      }
      // Audio and video input and output images are recorded by the adapter.
      case ContentPart.InputAudio ignored -> null;
      case ContentPart.InputVideo ignored -> null;
      case ContentPart.OutputImage ignored -> null;
    };
    if (block != null) {
      // Part cargo is applied after the block body is built, at the block's native path.
      AnthropicBlockMetadata.restoreRemainder(AnthropicBlockMetadata.providerMetadataOf(cp), block, nativeBase, losses);
    }
    return block;
  }

  /** Writes a provider part back as its native block: the subtype is the {@code type}. */
  private static ObjectNode verbatimBlock(ContentPart.ProviderContentPart pcp) {
    ObjectNode block = JNF.objectNode();
    block.put("type", pcp.subtype());
    // Each value is deep-copied so that changes to the body cannot reach the part's data.
    pcp.data().forEach((k, v) -> block.set(k, v.deepCopy()));
    return block;
  }

  /**
   * An {@code image} block: a {@code data:} URL becomes a {@code base64} source, any other URL a
   * {@code url} source. Without a URL the part's carried {@code source} is restored; with neither
   * the part is dropped. {@code detail} has no native slot.
   */
  private @Nullable ObjectNode imageBlock(ContentPart.InputImage img, String path, List<LossEvent> losses) {
    ObjectNode block = JNF.objectNode();
    block.put("type", "image");
    String url = img.url();
    // Data URLs are inlined and other URLs are referenced. With no URL, the block is returned
    // without a source only when an anthropic:source carrier exists; restoring the part's cargo
    // then supplies it.
    if (url != null && url.startsWith("data:")) {
      DataUrl data = DataUrl.parse(url);
      if (data == null) {
        losses.add(dropped(path, "anthropic_image_data_url_unusable", TextNode.valueOf("input_image")));
        return null;
      }
      // A base64 data URL payload is copied as written. A plain payload is re-encoded, and that
      // change is recorded.
      String base64 = data.base64() ? data.payload() : reencode(data, path + "/url", losses);
      ObjectNode source = block.putObject("source");
      source.put("type", "base64");
      source.put("media_type", data.mediaType() != null ? data.mediaType() : img.mediaType());
      source.put("data", base64);
    } else if (url != null) {
      ObjectNode source = block.putObject("source");
      source.put("type", "url");
      source.put("url", url);
    } else if (!hasCarriedSource(img.providerMetadata())) {
      losses.add(dropped(path, "anthropic_no_image_source", TextNode.valueOf("input_image")));
      return null;
    }
    if (img.detail() != null) {
      // detail is recorded at its own path because the block itself is still written.
      losses.add(dropped(path + "/detail", "anthropic_no_image_detail", TextNode.valueOf(img.detail())));
    }
    return block;
  }

  /**
   * A {@code document} block: a base64 {@code data:} URL becomes a {@code base64} source, a plain
   * {@code data:} URL a {@code text} source, another URL a {@code url} source and a file id a
   * {@code file} source; the filename becomes the {@code title}. Without any of them the part's
   * carried {@code source} is restored, or the part is dropped.
   */
  private @Nullable ObjectNode documentBlock(ContentPart.InputFile f, String path, List<LossEvent> losses) {
    ObjectNode block = JNF.objectNode();
    block.put("type", "document");
    String url = f.url();
    if (url != null && url.startsWith("data:")) {
      DataUrl data = DataUrl.parse(url);
      if (data == null) {
        losses.add(dropped(path, "anthropic_document_data_url_unusable", TextNode.valueOf("input_file")));
        return null;
      }
      ObjectNode source = block.putObject("source");
      // A base64 payload becomes a base64 source; any other data URL is treated as plain text.
      source.put("type", data.base64() ? "base64" : "text");
      String mediaType = data.mediaType() != null ? data.mediaType() : f.mediaType();
      // Example: "data:,hello" on a part without a media type gives a text source of type
      // text/plain, while "data:;base64,..." gives application/pdf.
      source.put("media_type", mediaType != null ? mediaType : data.base64() ? "application/pdf" : "text/plain");
      source.put("data", data.payload());
    } else if (url != null) {
      ObjectNode source = block.putObject("source");
      source.put("type", "url");
      source.put("url", url);
    } else if (f.fileId() != null) {
      ObjectNode source = block.putObject("source");
      source.put("type", "file");
      source.put("file_id", f.fileId());
    } else if (!hasCarriedSource(f.providerMetadata())) {
      losses.add(dropped(path, "anthropic_no_document_source", TextNode.valueOf("input_file")));
      return null;
    }
    // With both a URL and a file id, only the URL source is written, and the unused id is
    // recorded.
    if (url != null && f.fileId() != null) {
      losses.add(dropped(path + "/file_id", "anthropic_no_document_file_id", TextNode.valueOf(f.fileId())));
    }
    if (f.filename() != null) {
      // The filename becomes the title whichever source was chosen.
      block.put("title", f.filename());
    }
    return block;
  }

  private static boolean hasCarriedSource(@Nullable Map<String, JsonNode> meta) {
    // Only the key's presence is checked, not its shape.
    return meta != null && meta.containsKey(PREFIX + "source");
  }

  /** Base64 form of a plain {@code data:} payload, recorded as a coercion of the URL. */
  private static String reencode(DataUrl data, String path, List<LossEvent> losses) {
    // The payload is taken as written, with no percent-decoding, and its UTF-8 bytes are encoded;
    // for example, "hi" becomes "aGk=".
    String base64 = Base64.getEncoder().encodeToString(data.payload().getBytes(StandardCharsets.UTF_8));
    // The loss records both URL forms: the plain one before and the base64 one after.
    losses.add(LossEvent.coerced(
        PROVIDER_ID,
        path,
        "anthropic_data_url_base64_reencoded",
        TextNode.valueOf("data:" + (data.mediaType() != null ? data.mediaType() : "") + "," + data.payload()),
        TextNode.valueOf("data:" + (data.mediaType() != null ? data.mediaType() : "") + ";base64," + base64),
        PathDomain.CANONICAL,
        Phase.EGRESS));
    return base64;
  }

  /**
   * A {@code data:[<media type>][;params][;base64],<payload>} URL. The media type is the part
   * before the first {@code ;}; the payload is kept as written (not percent-decoded).
   */
  private record DataUrl(@Nullable String mediaType, boolean base64, String payload) {

    static @Nullable DataUrl parse(String url) {
      // Without a comma there is no payload separator, so the URL is unusable.
      int comma = url.indexOf(',');
      if (comma < 0) {
        return null;
      }
      String meta = url.substring("data:".length(), comma);
      // The base64 flag is set only when ";base64" ends the part before the comma.
      boolean base64 = meta.endsWith(";base64");
      int semi = meta.indexOf(';');
      // Example: "data:text/plain;charset=utf-8,hi" gives media type text/plain, base64 false and
      // payload "hi"; "data:,hi" gives a null media type.
      String mediaType = semi >= 0 ? meta.substring(0, semi) : meta;
      return new DataUrl(mediaType.isEmpty() ? null : mediaType, base64, url.substring(comma + 1));
    }
  }

  /**
   * The {@code tool_use} input: the arguments parsed as a JSON object. Empty arguments give
   * {@code {}}; arguments that are not a JSON object are recorded as coerced to {@code {}}.
   */
  private JsonNode toolUseInput(@Nullable String arguments, String itemBase, List<LossEvent> losses) {
    // Null and whitespace-only arguments both become an empty object with no loss.
    if (arguments == null || arguments.isBlank()) {
      return JNF.objectNode();
    }
    JsonNode parsed = tryParseJson(arguments);
    // Arrays, scalars and unparseable text all fall through to the coercion below.
    if (parsed != null && parsed.isObject()) {
      return parsed;
    }
    losses.add(LossEvent.coerced(
        PROVIDER_ID,
        itemBase + "/arguments",
        "anthropic_tool_use_input_not_an_object",
        TextNode.valueOf(arguments),
        JNF.objectNode(),
        PathDomain.CANONICAL,
        Phase.EGRESS));
    return JNF.objectNode();
  }

  private @Nullable JsonNode tryParseJson(String raw) {
    try {
      // Any parse failure returns null instead of throwing, and the caller decides what to record.
      return mapper.readTree(raw);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The {@code tool_result} content: a text output is written as a string, a parts output as
   * blocks. A file becomes its {@link #toolResultFilePlaceholder} text (recorded by the adapter),
   * as do audio, video and output images, which the adapter records as dropped.
   */
  private JsonNode toolResultContent(
      FunctionCallOutputValue value, String path, String nativeBase, List<LossEvent> losses) {
    // Any value other than Parts is written as a plain string through asText.
    if (!(value instanceof FunctionCallOutputValue.Parts p)) {
      return TextNode.valueOf(value.asText());
    }
    ArrayNode content = JNF.arrayNode();
    int i = 0;
    for (ContentPart cp : p.parts()) {
      String partPath = path + "/" + i;
      // blockBase counts written blocks, so dropped parts leave no gap in native indexes.
      String blockBase = nativeBase + "/" + content.size();
      ObjectNode block = switch (cp) {
        case ContentPart.InputImage img -> imageBlock(img, partPath, losses);
        case ContentPart.InputFile doc -> textBlock(toolResultFilePlaceholder(doc));
        // A foreign provider part is skipped, with no loss recorded here.
        case ContentPart.ProviderContentPart pcp -> PROVIDER_ID.equals(pcp.provider()) ? verbatimBlock(pcp) : null;
        default -> {
          // Any other part becomes a text block when it has text; a part without text yields no
          // block.
          String text = ContentPart.textOf(cp);
          yield text != null ? textBlock(text) : null;
        }
      };
      if (block != null) {
        // The file's own cargo belongs to a document and is not restored onto its stand-in text.
        if (!(cp instanceof ContentPart.InputFile)) {
          AnthropicBlockMetadata.restoreRemainder(AnthropicBlockMetadata.providerMetadataOf(cp), block, blockBase, losses);
        }
        content.add(block);
      }
      i++;
    }
    return content;
  }

  /**
   * A {@code thinking} block (summary text and signature) or, for an item marked
   * {@code anthropic:block_type=redacted_thinking}, a {@code redacted_thinking} block. Only the
   * first summary part fits; the rest, the content parts, the item id and status are recorded as
   * dropped with the reason codes the adapter uses for response reasoning items. An item with
   * nothing to carry is dropped.
   */
  private @Nullable ObjectNode reasoningBlock(ReasoningItem ri, String itemBase, String nativeBase, List<LossEvent> losses) {
    // The metadata is copied so the block-type marker can be removed before the rest is restored
    // as block cargo.
    Map<String, JsonNode> metaWc = ri.providerMetadata() != null ? new LinkedHashMap<>(ri.providerMetadata()) : null;
    JsonNode blockType = metaWc != null ? metaWc.remove(BLOCK_TYPE_KEY) : null;
    boolean redacted = blockType != null && "redacted_thinking".equals(blockType.asText());
    // Only the first summary part becomes the thinking text.
    String thinking = ri.summary().isEmpty() ? null : ContentPart.textOf(ri.summary().getFirst());
    boolean hasCargo = metaWc != null && metaWc.keySet().stream().anyMatch(k -> k.startsWith(PREFIX));
    // Example: a plain item with an empty summary, no encrypted content and no cargo is dropped.
    // The same item with encrypted content still gives a thinking block with empty text. A
    // redacted item without encrypted content or cargo is dropped whatever its summary.
    if (ri.encryptedContent() == null && (redacted || thinking == null) && !hasCargo) {
      losses.add(dropped(itemBase, "anthropic_reasoning_item_without_content", TextNode.valueOf(ri.type())));
      return null;
    }
    ObjectNode block = JNF.objectNode();
    // The encrypted content is written as data for a redacted block and as the signature for a
    // thinking block.
    if (redacted) {
      block.put("type", "redacted_thinking");
      if (ri.encryptedContent() != null) {
        block.put("data", ri.encryptedContent());
      }
    } else {
      block.put("type", "thinking");
      block.put("thinking", thinking != null ? thinking : "");
      if (ri.encryptedContent() != null) {
        block.put("signature", ri.encryptedContent());
      }
    }
    AnthropicBlockMetadata.restoreRemainder(metaWc, block, nativeBase, losses);
    if (ri.id() != null) {
      losses.add(dropped(itemBase + "/id", "anthropic_no_reasoning_item_id", TextNode.valueOf(ri.id())));
    }
    if (ri.status() != null) {
      losses.add(dropped(itemBase + "/status", "anthropic_no_reasoning_item_status",
          TextNode.valueOf(ri.status().name().toLowerCase(Locale.ROOT))));
    }
    // A redacted block carries no summary at all.
    for (int j = redacted ? 0 : 1; j < ri.summary().size(); j++) {
      // For thinking, indexing starts at 1 because summary part 0 became the thinking text.
      losses.add(dropped(itemBase + "/summary/" + j, "anthropic_reasoning_summary_tail_dropped",
          TextNode.valueOf(ri.summary().get(j).type())));
    }
    if (ri.content() != null && !ri.content().isEmpty()) {
      losses.add(dropped(itemBase + "/content", "anthropic_reasoning_content_dropped",
          TextNode.valueOf(ri.content().size() + " reasoning content parts")));
    }
    return block;
  }

  /**
   * Function tools become {@code {name, description, input_schema, strict}} plus their cargo
   * (a native {@code type} such as {@code custom} or {@code bash_20250124} included); a tool
   * without parameters gets an empty object schema unless it carries a non-custom native type.
   * An {@code mcp_toolset} entry is written back whole. Hosted web search and code execution keep
   * their carried native type or get the default one; a hosted MCP tool has no tool entry here.
   */
  private ArrayNode buildTools(List<ToolSpec> tools, List<LossEvent> losses) {
    ArrayNode out = JNF.arrayNode();
    for (int i = 0; i < tools.size(); i++) {
      ToolSpec t = tools.get(i);
      Map<String, JsonNode> meta = t.providerMetadata();
      JsonNode toolset = meta != null ? meta.get(MCP_TOOLSET_KEY) : null;
      // A carried toolset is written whole, and nothing else about the tool is consulted, its name
      // and hosted kind included.
      if (toolset != null && toolset.isObject()) {
        out.add(toolset.deepCopy());
        continue;
      }
      JsonNode nativeType = meta != null ? meta.get(PREFIX + "type") : null;
      ObjectNode tool = JNF.objectNode();
      // A hosted tool with a carried native type gets only its name here. Its type and other
      // members come back from cargo through restoreRemainder.
      if (t.hostedKind() != null) {
        if (nativeType == null) {
          String type = switch (t.hostedKind()) {
            case WEB_SEARCH -> DEFAULT_WEB_SEARCH_TOOL_TYPE;
            case CODE_EXECUTION -> DEFAULT_CODE_EXECUTION_TOOL_TYPE;
            // Without a toolset carrier, MCP has no tool entry, so the tool is recorded and
            // skipped.
            case MCP -> null;
          };
          if (type == null) {
            // The path uses a hosted pseudo segment in place of a list index.
            losses.add(dropped(
                "/tools(hosted)/" + t.hostedKind().name().toLowerCase(Locale.ROOT),
                "anthropic_no_hosted_tools",
                TextNode.valueOf(t.hostedKind().name())));
            continue;
          }
          tool.put("type", type);
          tool.put("name", t.hostedKind() == HostedToolKind.WEB_SEARCH ? "web_search" : "code_execution");
        } else {
          tool.put("name", t.name());
        }
      } else {
        tool.put("name", t.name());
        if (t.description() != null) {
          tool.put("description", t.description());
        }
        // Without parameters, an empty object schema is written only when the tool has no native
        // type or is custom; any other native type gets no input_schema.
        if (t.parameters() != null) {
          tool.set("input_schema", t.parameters());
        } else if (nativeType == null || "custom".equals(nativeType.asText())) {
          tool.putObject("input_schema").put("type", "object");
        }
        if (t.strict() != null) {
          tool.put("strict", t.strict());
        }
      }
      // Cargo is restored at the tool's position in out, which differs from i when earlier tools
      // were skipped.
      AnthropicBlockMetadata.restoreRemainder(meta, tool, "/tools/" + out.size(), losses);
      out.add(tool);
    }
    return out;
  }

  /**
   * Maps the tool choice: auto, none, required → {@code any}, named → {@code tool}; an allowlist
   * keeps only its mode (the adapter records the list); a hosted choice has no native form. A
   * {@code parallel_tool_calls} of false becomes {@code disable_parallel_tool_use: true} on the
   * written choice, an {@code auto} one standing in for a dropped hosted choice.
   */
  private @Nullable ObjectNode buildToolChoice(LlmRequest request, List<LossEvent> losses) {
    ToolChoice tc = request.toolChoice();
    if (tc == null) {
      return null;
    }
    // Only an explicit false disables parallel use; null or true adds nothing.
    boolean disableParallel = Boolean.FALSE.equals(request.parallelToolCalls());
    String type = switch (tc) {
      case ToolChoice.Auto ignored -> "auto";
      case ToolChoice.None ignored -> "none";
      case ToolChoice.Required ignored -> "any";
      case ToolChoice.Named ignored -> "tool";
      case ToolChoice.AllowedTools at -> at.mode() == ToolChoice.AllowedTools.Mode.REQUIRED
          ? "any"
          : at.mode() == ToolChoice.AllowedTools.Mode.NONE ? "none" : "auto";
      // When parallel calls are disabled, a hosted choice is replaced by auto so the flag has a
      // choice to sit on; otherwise nothing is written.
      case ToolChoice.Hosted ignored -> disableParallel ? "auto" : null;
    };
    if (type == null) {
      return null;
    }
    ObjectNode node = JNF.objectNode();
    node.put("type", type);
    // Only a named choice writes a name; an allowlist's tool names are not written.
    if (tc instanceof ToolChoice.Named named) {
      node.put("name", named.name());
    }
    if (disableParallel) {
      node.put("disable_parallel_tool_use", true);
    }
    if (!(tc instanceof ToolChoice.Hosted)) {
      AnthropicBlockMetadata.restoreRemainder(tc.providerMetadata(), node, "/tool_choice", losses);
    }
    return node;
  }

  /**
   * Writes {@code thinking} and {@code output_config.effort} from the canonical reasoning:
   * <ul>
   *   <li>a disabled config equal to {@link ReasoningConfig#disabled()}, or effort {@code none},
   *       gives {@code {type: disabled}};</li>
   *   <li>an adaptive-thinking model without a budget gets {@code {type: adaptive}}, plus the effort
   *       when the model has an effort field; a manual budget on a model whose id requires
   *       adaptive thinking is coerced to it;</li>
   *   <li>a budget, a model without an effort field, or no effort signal gives
   *       {@code {type: enabled, budget_tokens}}, the budget derived from the effort when absent
   *       (at least {@value ClaudeThinkingDialect#MIN_THINKING_BUDGET});</li>
   *   <li>otherwise the effort alone goes to {@code output_config.effort}.</li>
   * </ul>
   * The recorded {@code anthropic:output_config_effort}, {@code anthropic:thinking_display} and
   * {@code anthropic:thinking_extra} carriers are applied on top.
   */
  private void applyReasoning(
      LlmRequest request,
      ModelCapabilities caps,
      @Nullable Map<String, JsonNode> metadataWc,
      ObjectNode body,
      List<LossEvent> losses) {
    // This is built first, so any effort the derivation writes to output_config exists before the
    // carried effort is considered.
    ObjectNode thinking = buildThinking(request, caps, body, losses);
    if (thinking != null) {
      body.set("thinking", thinking);
    }
    // Consumes the carried effort, writing it only when the derivation has not already set
    // output_config.effort.
    applyOutputConfigEffortMetadata(request.model(), metadataWc, body, losses);

    JsonNode display = metadataWc != null ? metadataWc.remove(PREFIX + THINKING_DISPLAY) : null;
    if (display != null) {
      if (thinking != null) {
        thinking.set("display", display);
      } else {
        // Without a thinking object the display has nothing to qualify.
        losses.add(dropped("/metadata/" + JsonPointers.escapeSegment(PREFIX + THINKING_DISPLAY),
            "anthropic_thinking_display_unanchored", display));
      }
    }
    JsonNode extra = metadataWc != null ? metadataWc.remove(PREFIX + THINKING_EXTRA) : null;
    if (extra != null) {
      String base = "/metadata/" + JsonPointers.escapeSegment(PREFIX + THINKING_EXTRA);
      // Extra members merge only into a thinking object. A non-object extra, or no thinking
      // object, is recorded as unanchored.
      if (thinking != null && extra.isObject()) {
        Iterator<Map.Entry<String, JsonNode>> it = extra.fields();
        while (it.hasNext()) {
          Map.Entry<String, JsonNode> e = it.next();
          if (thinking.has(e.getKey())) {
            // The derived member wins.
            losses.add(dropped(base + "/" + JsonPointers.escapeSegment(e.getKey()),
                "anthropic_thinking_extra_collision", e.getValue()));
          } else {
            thinking.set(e.getKey(), e.getValue().deepCopy());
          }
        }
      } else {
        losses.add(dropped(base, "anthropic_thinking_extra_unanchored", extra));
      }
    }
  }

  private @Nullable ObjectNode buildThinking(
      LlmRequest request, ModelCapabilities caps, ObjectNode body, List<LossEvent> losses) {
    ReasoningConfig reasoning = request.reasoning();
    if (reasoning == null) {
      return null;
    }
    if (!reasoning.enabled()) {
      // A disabled config that does not equal ReasoningConfig.disabled() writes no thinking member
      // at all.
      return reasoning.equals(ReasoningConfig.disabled()) ? JNF.objectNode().put("type", "disabled") : null;
    }
    // Effort "none", in any case, disables thinking even with a budget.
    if ("none".equalsIgnoreCase(reasoning.effort())) {
      return JNF.objectNode().put("type", "disabled");
    }
    String model = request.model();
    // The carried anthropic:output_config_effort takes precedence over reasoning.effort. It is
    // read from the full metadata, so it is seen even after the working copy consumes it.
    String effortSignal = resolveEffortSignal(reasoning, request.metadata());
    // Adaptive is chosen only when there is no budget and the capabilities declare adaptive
    // thinking; the two model-id checks below can still override it.
    boolean adaptive = reasoning.budget() == null && caps.reasoningShape() == ReasoningShape.ADAPTIVE_THINKING;
    if (adaptive && !AnthropicModelVersion.supportsAdaptiveThinking(model)) {
      // The capabilities claim adaptive thinking for a model id from before it existed: the
      // budget form is written instead.
      losses.add(LossEvent.coerced(PROVIDER_ID, "/reasoning", "anthropic_adaptive_thinking_unsupported_for_model",
          TextNode.valueOf("adaptive"), TextNode.valueOf("enabled"), PathDomain.CANONICAL, Phase.EGRESS));
      adaptive = false;
    }
    // This check runs second, so a model id that requires adaptive thinking ends up adaptive even
    // when a budget was given.
    if (reasoning.budget() != null && AnthropicModelVersion.requiresAdaptiveThinking(model)) {
      // The model id only accepts adaptive thinking; a model profile would have turned the budget
      // into an effort before this point.
      losses.add(LossEvent.coerced(PROVIDER_ID, "/reasoning/budget", "anthropic_manual_thinking_coerced_to_adaptive",
          JNF.numberNode(reasoning.budget()), TextNode.valueOf("adaptive"), PathDomain.CANONICAL, Phase.EGRESS));
      adaptive = true;
    }
    if (adaptive) {
      ObjectNode thinking = JNF.objectNode().put("type", "adaptive");
      // A summary request asks for a summarized display unless one was recorded or the family
      // already summarizes by default.
      if (reasoning.summary() != null
          && (request.metadata() == null || !request.metadata().containsKey(PREFIX + THINKING_DISPLAY))
          && !AnthropicRequestModelFamilies.wireDefaultDisplayIsSummarized(caps)) {
        thinking.put("display", "summarized");
      }
      if (effortSignal != null) {
        // The effort is written only when both the capabilities and the model id allow the field.
        // Otherwise only an explicit reasoning.effort is recorded as dropped.
        if (caps.supportsEffortField() && AnthropicModelVersion.supportsOutputConfigEffort(model)) {
          outputConfig(body).put("effort", effortSignal);
        } else if (reasoning.effort() != null) {
          losses.add(dropped("/reasoning/effort", "anthropic_reasoning_effort_not_mappable_for_model",
              TextNode.valueOf(reasoning.effort())));
        }
      }
      return thinking;
    }
    // Example: no budget, effort high, and a model with an effort field give the effort alone. The
    // same request on a model without the field gives a budget derived from the effort.
    boolean manualBudget = reasoning.budget() != null || !caps.supportsEffortField() || effortSignal == null;
    if (!manualBudget) {
      // Effort alone on a model with an effort field.
      outputConfig(body).put("effort", effortSignal);
      return null;
    }
    int budget;
    if (reasoning.budget() != null) {
      budget = reasoning.budget();
      // A budget below the minimum is raised to it, and the change is recorded.
      if (budget < ClaudeThinkingDialect.MIN_THINKING_BUDGET) {
        losses.add(LossEvent.coerced(PROVIDER_ID, "/reasoning/budget", "anthropic_reasoning_budget_below_minimum",
            JNF.numberNode(budget), JNF.numberNode(ClaudeThinkingDialect.MIN_THINKING_BUDGET),
            PathDomain.CANONICAL, Phase.EGRESS));
        budget = ClaudeThinkingDialect.MIN_THINKING_BUDGET;
      }
    } else {
      // effortToBudget turns the effort, including a null effort, into a token count, and the
      // later max keeps the result at or above the minimum.
      budget = ReasoningConfig.effortToBudget(reasoning.effort());
      // Without an effort the adapter records the defaulted budget; an effort is recorded here.
      if (reasoning.effort() != null) {
        losses.add(LossEvent.coerced(PROVIDER_ID, "/reasoning/effort", "anthropic_reasoning_effort_coerced_to_budget",
            TextNode.valueOf(reasoning.effort()), JNF.numberNode(budget), PathDomain.CANONICAL, Phase.EGRESS));
      }
      budget = Math.max(budget, ClaudeThinkingDialect.MIN_THINKING_BUDGET);
    }
    ObjectNode thinking = JNF.objectNode();
    thinking.put("type", "enabled");
    thinking.put("budget_tokens", budget);
    return thinking;
  }

  /**
   * The effort signal: a textual {@code anthropic:output_config_effort} overrides
   * {@code reasoning.effort}.
   */
  private static @Nullable String resolveEffortSignal(ReasoningConfig reasoning, @Nullable Map<String, JsonNode> metadata) {
    if (metadata != null) {
      JsonNode explicit = metadata.get(AnthropicMetadata.OUTPUT_CONFIG_EFFORT.key());
      if (explicit != null && explicit.isTextual()) {
        // Any textual value is used as is, without checking it against known effort levels.
        return explicit.asText();
      }
    }
    return reasoning.effort();
  }

  /**
   * Consumes {@code anthropic:output_config_effort} into {@code output_config.effort} unless the
   * derivation already wrote one. A non-textual value, or a model id from before the field
   * existed, is recorded as dropped.
   */
  private static void applyOutputConfigEffortMetadata(
      @Nullable String model, @Nullable Map<String, JsonNode> metadataWc, ObjectNode body, List<LossEvent> losses) {
    if (metadataWc == null) {
      return;
    }
    String key = AnthropicMetadata.OUTPUT_CONFIG_EFFORT.key();
    // The carrier is removed from the working copy even when it is not written, so it never
    // reaches the remainder.
    JsonNode explicit = metadataWc.remove(key);
    if (explicit == null) {
      return;
    }
    String path = "/metadata/" + JsonPointers.escapeSegment(key);
    if (!explicit.isTextual()) {
      losses.add(dropped(path, "anthropic_output_config_effort_not_textual", explicit));
      return;
    }
    // An effort the derivation already wrote wins, and the carried value is consumed without a
    // loss.
    if (body.path("output_config").has("effort")) {
      return;
    }
    if (!AnthropicModelVersion.supportsOutputConfigEffort(model)) {
      losses.add(dropped(path, "anthropic_output_config_effort_unsupported_for_model", explicit));
      return;
    }
    outputConfig(body).put("effort", explicit.asText());
  }

  private static ObjectNode outputConfig(ObjectNode body) {
    JsonNode existing = body.get("output_config");
    // An existing output_config object is reused so effort and format land in one member;
    // otherwise a new one is created.
    return existing instanceof ObjectNode on ? on : body.putObject("output_config");
  }

  /**
   * A JSON-schema text format becomes {@code output_config.format}; its name (other than the
   * ingest default), description and dialect have no native slot. Text needs nothing, and
   * JSON-object mode is recorded by the adapter.
   */
  private static void applyResponseFormat(@Nullable TextConfig text, ObjectNode body, List<LossEvent> losses) {
    if (text == null || !(text.format() instanceof ResponseFormat.JsonSchema js)) {
      return;
    }
    ObjectNode format = JNF.objectNode();
    format.put("type", "json_schema");
    // A missing schema writes an empty object schema.
    format.set("schema", js.schema() != null ? js.schema() : JNF.objectNode());
    outputConfig(body).set("format", format);
    // The ingest default name is not reported, so a body read and written again records no name
    // loss.
    if (js.name() != null && !DEFAULT_SCHEMA_NAME.equals(js.name())) {
      losses.add(dropped("/text/format/name", "anthropic_no_response_format_name", TextNode.valueOf(js.name())));
    }
    if (js.description() != null) {
      losses.add(dropped("/text/format/description", "anthropic_no_response_format_description",
          TextNode.valueOf(js.description())));
    }
    if (js.dialect() != null) {
      losses.add(dropped("/text/format/dialect", "anthropic_no_response_format_dialect", TextNode.valueOf(js.dialect())));
    }
  }

  /**
   * Merges the carried {@code anthropic:output_config} members into a derived
   * {@code output_config}, the derived members winning; without a derived object the carrier is
   * left to the metadata remainder, which writes it whole.
   */
  private static void mergeOutputConfigCarrier(
      @Nullable Map<String, JsonNode> metadataWc, ObjectNode body, List<LossEvent> losses) {
    // Without a derived object, the carrier stays in metadataWc, and applyRemainder writes it
    // whole.
    if (metadataWc == null || !(body.get("output_config") instanceof ObjectNode derived)) {
      return;
    }
    JsonNode carrier = metadataWc.get(OUTPUT_CONFIG_CARRIER);
    if (carrier == null || !carrier.isObject()) {
      return;
    }
    // The carrier is removed only here, once merging is certain; a non-object carrier stays for
    // the remainder.
    metadataWc.remove(OUTPUT_CONFIG_CARRIER);
    Iterator<Map.Entry<String, JsonNode>> it = carrier.fields();
    while (it.hasNext()) {
      Map.Entry<String, JsonNode> e = it.next();
      if (derived.has(e.getKey())) {
        losses.add(dropped(
            "/metadata/" + JsonPointers.escapeSegment(OUTPUT_CONFIG_CARRIER) + "/" + JsonPointers.escapeSegment(e.getKey()),
            "anthropic_output_config_collision", e.getValue()));
      } else {
        derived.set(e.getKey(), e.getValue().deepCopy());
      }
    }
  }

  private static LossEvent dropped(String path, String reason, @Nullable JsonNode value) {
    // Every egress loss uses canonical-domain paths and the egress phase.
    return LossEvent.dropped(PROVIDER_ID, path, reason, value, PathDomain.CANONICAL, Phase.EGRESS);
  }

  // ========== Direction: Anthropic wire -> canonical ==========

  /**
   * Converts a Messages body to canonical. The caller's tree is not changed.
   *
   * @param nativeRequest the native body
   * @param lossCollector the loss accumulator, or null
   * @return the canonical request
   */
  public LlmRequest toCanonical(JsonNode nativeRequest, @Nullable List<LossEvent> lossCollector) {
    Objects.requireNonNull(nativeRequest, "nativeRequest");
    // The deep copy keeps the caller's tree intact, because toCanonicalOwned removes members as it
    // reads.
    return toCanonicalOwned(nativeRequest.deepCopy(), lossCollector);
  }

  /**
   * Same translation as {@link #toCanonical}, consuming {@code workingCopy} in place: the members
   * it models are removed and whatever is left becomes {@code anthropic:*} metadata.
   */
  public LlmRequest toCanonicalOwned(JsonNode workingCopy, @Nullable List<LossEvent> lossCollector) {
    // With a null collector, losses still go to a list that is then thrown away.
    List<LossEvent> losses = lossCollector != null ? lossCollector : new ArrayList<>();
    if (!(workingCopy instanceof ObjectNode wc)) {
      losses.add(ingestDropped("/", "anthropic_request_not_an_object", workingCopy));
      // A body that is not an object gives an empty request rather than an error.
      return LlmRequest.builder().build();
    }
    Consumer<LossEvent> sink = AnthropicScalarReaders.collector(losses);
    // Presence of the carrier names as native members decides where a collision is reported.
    boolean thinkingDisplayMember = wc.has(THINKING_DISPLAY);
    boolean thinkingExtraMember = wc.has(THINKING_EXTRA);

    // model is removed whatever its shape. An unusable value is reported through the sink and left
    // out.
    String model = AnthropicScalarReaders.text(wc, "model", "/model", "anthropic_model_unusable_value", sink);
    wc.remove("model");
    // Caps stay null for an unknown model; here they only feed the display default used when
    // parsing thinking.
    ModelCapabilities caps = model != null ? resolveCapabilitiesOptional(model).orElse(null) : null;

    List<Item> input = new ArrayList<>();
    String instructions = null;
    JsonNode system = wc.remove("system");
    // A string system becomes the instructions and an array becomes a leading system item. A JSON
    // null is discarded without a loss.
    if (system != null && system.isTextual()) {
      instructions = system.textValue();
    } else if (system != null && system.isArray()) {
      // The block structure (and each block's cargo) survives as a leading system item; the
      // adapter records its hoisting back into the system field.
      List<ContentPart> parts = readSystemBlocks((ArrayNode) system, losses);
      if (!parts.isEmpty()) {
        input.add(new MessageItem(null, MessageItem.Role.SYSTEM, parts, null, null, null));
      }
    } else if (system != null && !system.isNull()) {
      losses.add(ingestDropped("/system", "anthropic_system_unusable_value", system));
    }

    JsonNode messages = wc.remove("messages");
    // Each message may become several items, appended after the system item in block order.
    if (messages != null && messages.isArray()) {
      for (int m = 0; m < messages.size(); m++) {
        decomposeMessage(messages.get(m), "/messages/" + m, input, losses);
      }
    } else if (messages != null) {
      // A non-array messages member is recorded, JSON null included; an absent one is not.
      losses.add(ingestDropped("/messages", "anthropic_messages_unusable_value", messages));
    }

    // Sampling members are removed from the working copy as they are read.
    InferenceConfig config = parseInferenceConfig(wc, sink, losses);
    Boolean stream = AnthropicScalarReaders.bool(wc, "stream", "/stream", "anthropic_stream_unusable_value", sink);
    wc.remove("stream");

    List<ToolSpec> tools = parseTools(wc, losses);
    // An unrecognized tool choice or service tier is left in the working copy, so it travels as
    // metadata.
    ParsedToolChoice toolChoice = parseToolChoice(wc);
    ServiceTier serviceTier = parseServiceTier(wc);

    ReasoningConfig reasoning = null;
    JsonNode thinkingDisplay = null;
    JsonNode thinkingExtra = null;
    JsonNode thinkingNode = wc.remove("thinking");
    if (thinkingNode != null) {
      ClaudeThinkingDialect.ParsedThinking parsed = ClaudeThinkingDialect.parse(
          thinkingNode,
          PROVIDER_ID,
          "/thinking",
          "anthropic_thinking_",
          losses,
          AnthropicRequestModelFamilies.wireDefaultDisplayIsSummarized(caps));
      reasoning = parsed.reasoning();
      if (parsed.rawUnrecognizedType() != null) {
        // An unrecognized thinking type travels whole as anthropic:thinking.
        wc.set("thinking", parsed.rawUnrecognizedType());
      }
      // Display and extra are captured only for a recognized thinking type, and are stored later
      // as reserved carriers.
      if (parsed.recognizedNode() != null) {
        thinkingDisplay = parsed.recognizedNode().get("display");
        thinkingExtra = parsed.extraFields();
      }
    }

    // output_config: effort is recorded (and becomes the effort of adaptive or budget-less
    // thinking), a json_schema format becomes the text format, the rest rides as cargo.
    JsonNode effortCarrier = null;
    TextConfig text = null;
    JsonNode outputConfig = wc.remove("output_config");
    if (outputConfig instanceof ObjectNode oc) {
      JsonNode effort = oc.remove("effort");
      if (effort != null && effort.isTextual()) {
        effortCarrier = effort;
        // Example: enabled reasoning without a budget plus output_config.effort high becomes
        // reasoning with effort high. With a budget, the reasoning is kept and the effort only
        // rides as metadata.
        if (reasoning != null && reasoning.enabled() && reasoning.budget() == null) {
          reasoning = new ReasoningConfig(true, effort.asText(), null, reasoning.summary(), null);
        }
      } else if (effort != null) {
        losses.add(ingestDropped("/output_config/effort", "anthropic_output_config_effort_unusable_value", effort));
      }
      text = parseFormat(oc);
      // Members other than effort and a parsed format are put back for the metadata remainder.
      if (!oc.isEmpty()) {
        wc.set("output_config", oc);
      }
    } else if (outputConfig != null) {
      wc.set("output_config", outputConfig);
    }

    // metadata.user_id is the end-user identifier.
    String safetyIdentifier = null;
    // Only a textual user_id is lifted. A metadata object left empty is removed so it does not
    // travel as an empty carrier.
    if (wc.get("metadata") instanceof ObjectNode nativeMetadata && nativeMetadata.path("user_id").isTextual()) {
      safetyIdentifier = nativeMetadata.remove("user_id").textValue();
      if (nativeMetadata.isEmpty()) {
        wc.remove("metadata");
      }
    }

    // Everything still in the working copy becomes anthropic-prefixed metadata.
    Map<String, JsonNode> metadata = ProviderMetadata.extractFromWorkingCopy(wc, PREFIX, PROVIDER_ID, losses);
    // The reserved carriers are added after extraction. The member-presence flags taken at the
    // start let ProviderMetadata report a clash with a native member of the same name.
    metadata = ProviderMetadata.putReservedCarrier(
        metadata, thinkingDisplayMember, PREFIX, THINKING_DISPLAY, thinkingDisplay, PROVIDER_ID, losses);
    metadata = ProviderMetadata.putReservedCarrier(
        metadata, thinkingExtraMember, PREFIX, THINKING_EXTRA, thinkingExtra, PROVIDER_ID, losses);
    // A new map is built before adding, so the map returned by the helpers is never modified here.
    if (effortCarrier != null) {
      // Replayed on egress as output_config.effort, ahead of reasoning.effort.
      metadata = metadata == null ? new LinkedHashMap<>() : new LinkedHashMap<>(metadata);
      metadata.put(AnthropicMetadata.OUTPUT_CONFIG_EFFORT.key(), effortCarrier);
    }

    return LlmRequest.builder()
        .model(model)
        .input(input)
        .instructions(instructions)
        .config(config)
        .tools(tools)
        .toolChoice(toolChoice.choice())
        .parallelToolCalls(toolChoice.parallelToolCalls())
        .text(text)
        .reasoning(reasoning)
        .serviceTier(serviceTier)
        .stream(stream)
        .safetyIdentifier(safetyIdentifier)
        .metadata(metadata)
        .build();
  }

  private static LossEvent ingestDropped(String path, String reason, @Nullable JsonNode value) {
    // Ingest losses carry native-source paths, unlike egress ones.
    return LossEvent.dropped(PROVIDER_ID, path, reason, value, PathDomain.NATIVE_SOURCE, Phase.INGEST);
  }

  /** Text blocks of an array {@code system}, each keeping its cargo; other blocks are dropped. */
  private static List<ContentPart> readSystemBlocks(ArrayNode system, List<LossEvent> losses) {
    List<ContentPart> parts = new ArrayList<>();
    for (int i = 0; i < system.size(); i++) {
      JsonNode block = system.get(i);
      String base = "/system/" + i;
      // Only object blocks of type text with textual text qualify; any other block is dropped at
      // its native path.
      if (block instanceof ObjectNode b && "text".equals(b.path("type").asText(null)) && b.path("text").isTextual()) {
        // Removing text and type leaves only the block's cargo for sweepRemainder.
        String text = b.remove("text").textValue();
        b.remove("type");
        parts.add(new ContentPart.InputText(text, AnthropicBlockMetadata.sweepRemainder(b)));
      } else {
        losses.add(ingestDropped(base, "anthropic_system_block_unusable_value", block));
      }
    }
    return parts;
  }

  /**
   * Decomposes one {@code messages[]} member into canonical items. A string {@code content}
   * becomes one message item marked {@link #CONTENT_STRING_KEY}. In a block array, consecutive
   * text, image, document and other content blocks form one message item; {@code tool_use},
   * {@code tool_result}, {@code thinking}, {@code redacted_thinking} and paired hosted-tool blocks
   * each become their own item. The message's own cargo goes to the first message item made for
   * it, and is otherwise dropped as a loss.
   */
  private void decomposeMessage(JsonNode message, String base, List<Item> input, List<LossEvent> losses) {
    if (!(message instanceof ObjectNode msg)) {
      losses.add(ingestDropped(base, "anthropic_message_unusable_value", message));
      return;
    }
    // Role and content are removed first, so sweepRemainder sees only the message's own extra
    // members.
    JsonNode roleNode = msg.remove("role");
    String roleText = roleNode != null && roleNode.isTextual() ? roleNode.textValue() : null;
    if (!"user".equals(roleText) && !"assistant".equals(roleText)) {
      // Without a usable role the message has no canonical home.
      losses.add(ingestDropped(base + "/role", "anthropic_message_role_unusable_value",
          roleNode != null ? roleNode : NullNode.getInstance()));
      return;
    }
    boolean assistant = "assistant".equals(roleText);
    MessageItem.Role role = assistant ? MessageItem.Role.ASSISTANT : MessageItem.Role.USER;
    JsonNode content = msg.remove("content");
    // The message cargo is swept now and handed to the first message item made below.
    MessageCargo cargo = new MessageCargo(AnthropicBlockMetadata.sweepRemainder(msg));

    if (content != null && content.isTextual()) {
      String text = content.textValue();
      // A string content keeps a role-specific text kind: output text for an assistant, input text
      // for a user.
      ContentPart part = assistant
          ? new ContentPart.OutputText(text, null, null, null)
          : new ContentPart.InputText(text, null);
      Map<String, JsonNode> meta = new LinkedHashMap<>();
      Map<String, JsonNode> taken = cargo.take();
      if (taken != null) {
        meta.putAll(taken);
      }
      // The marker lets appendMessage write this message back as a string.
      meta.put(CONTENT_STRING_KEY, BooleanNode.TRUE);
      input.add(new MessageItem(null, role, List.of(part), null, null, meta));
    } else if (content != null && content.isArray() && !content.isEmpty()) {
      // An empty array is not read here; it falls to the branch below and is recorded as unusable
      // content.
      new BlockReader(role, cargo, input, losses).read((ArrayNode) content, base + "/content");
    } else {
      losses.add(ingestDropped(base + "/content", "anthropic_message_content_unusable_value",
          content != null ? content : NullNode.getInstance()));
    }
    // This runs after every item is created, so only cargo that no message item took is reported.
    cargo.dropRemaining(base, losses);
  }

  /** Reads the blocks of one message, buffering content parts until an item-forming block. */
  private final class BlockReader {
    private final MessageItem.Role role;
    private final MessageCargo cargo;
    private final List<Item> input;
    private final List<LossEvent> losses;
    private final Consumer<LossEvent> sink;
    /**
     * The parts of the current run of content blocks; flush turns them into one message item.
     */
    private final List<ContentPart> parts = new ArrayList<>();

    BlockReader(MessageItem.Role role, MessageCargo cargo, List<Item> input, List<LossEvent> losses) {
      this.role = role;
      this.cargo = cargo;
      this.input = input;
      this.losses = losses;
      this.sink = AnthropicScalarReaders.collector(losses);
    }

    void read(ArrayNode content, String contentBase) {
      // A hosted invocation waits for the block right after it, its only possible result.
      AnthropicHostedToolHelper.PendingInvocation pending = null;
      for (int j = 0; j < content.size(); j++) {
        String blockBase = contentBase + "/" + j;
        JsonNode node = content.get(j);
        // The isTextual check is needed because asText(null) alone would accept a numeric type.
        String type = node instanceof ObjectNode ? node.path("type").asText(null) : null;
        if (type == null || !node.path("type").isTextual()) {
          losses.add(ingestDropped(blockBase, "anthropic_content_block_type_unusable_value", node));
          continue;
        }
        ObjectNode block = (ObjectNode) node;
        // A pending invocation is settled before this block is handled. It either merges with this
        // result block into one hosted item or goes back as a verbatim part.
        if (pending != null) {
          if (AnthropicHostedToolHelper.isHostedResultBlockType(type)) {
            HostedToolCallItem merged =
                AnthropicHostedToolHelper.mergeToCanonical(pending, block, j, null, blockBase, losses);
            if (merged != null) {
              // Buffered parts are flushed first, so the hosted item follows them in input order.
              flush();
              input.add(merged);
              pending = null;
              continue;
            }
          }
          // An invocation without its proven result stays a verbatim provider block.
          parts.add(providerPart(pending.type(), pending.rawBlock()));
          pending = null;
        }
        // Example: a server_tool_use block followed by its matching result block merges into one
        // hosted item. When text follows it instead, the invocation becomes a verbatim part and
        // the text joins the same run.
        switch (type) {
          case "text" -> readText(block, blockBase);
          case "image" -> addPart(readImage(block, blockBase));
          case "document" -> addPart(readDocument(block, blockBase));
          // Blocks that form their own items flush the buffered parts first, so canonical order
          // matches block order.
          case "tool_use" -> {
            flush();
            readToolUse(block, blockBase);
          }
          case "tool_result" -> {
            flush();
            readToolResult(block, blockBase);
          }
          case "thinking" -> {
            flush();
            readThinking(block, blockBase);
          }
          case "redacted_thinking" -> {
            flush();
            readRedactedThinking(block, blockBase);
          }
          case "server_tool_use", "mcp_tool_use" ->
              pending = AnthropicHostedToolHelper.snapshotInvocation(block, j, blockBase, losses);
          // Unrecognized block types are kept verbatim as provider parts in the current run.
          default -> parts.add(providerPart(type, block));
        }
      }
      // An invocation at the end of the array has no result block, so it stays verbatim.
      if (pending != null) {
        parts.add(providerPart(pending.type(), pending.rawBlock()));
      }
      flush();
    }

    private void addPart(@Nullable ContentPart part) {
      if (part != null) {
        parts.add(part);
      }
    }

    /** Flushes the buffered parts into a message item; the first one takes the message cargo. */
    private void flush() {
      if (parts.isEmpty()) {
        return;
      }
      // List.copyOf freezes the parts before the buffer is cleared. cargo.take hands the message
      // cargo only to the first item flushed, and non-message items never take it.
      input.add(new MessageItem(null, role, List.copyOf(parts), null, null, cargo.take()));
      parts.clear();
    }

    private void readText(ObjectNode block, String blockBase) {
      JsonNode textNode = block.get("text");
      if (textNode == null || !textNode.isTextual()) {
        losses.add(ingestDropped(blockBase + "/text", "anthropic_content_text_unusable_value",
            textNode != null ? textNode : NullNode.getInstance()));
        return;
      }
      block.remove("type");
      block.remove("text");
      // Citations are parsed only for assistant text; on user text they remain as cargo.
      if (role == MessageItem.Role.ASSISTANT) {
        List<Citation> citations = AnthropicCitationHelper.parseCitations(
            block.get("citations"), blockBase + "/citations", losses);
        // Citations are removed only when parsing produced a list; otherwise they stay on the
        // block as cargo.
        if (citations != null) {
          block.remove("citations");
        }
        parts.add(new ContentPart.OutputText(
            textNode.textValue(), citations, null, AnthropicBlockMetadata.sweepRemainder(block)));
      } else {
        parts.add(new ContentPart.InputText(textNode.textValue(), AnthropicBlockMetadata.sweepRemainder(block)));
      }
    }

    private void readToolUse(ObjectNode block, String blockBase) {
      String id = AnthropicScalarReaders.requiredText(
          block, "id", blockBase + "/id", "anthropic_tool_use_id_unusable_value", sink);
      String name = AnthropicScalarReaders.requiredText(
          block, "name", blockBase + "/name", "anthropic_tool_use_name_unusable_value", sink);
      // A present but unusable id or name was already reported through the sink. The incomplete
      // loss is added only when one of them is missing.
      if (id == null || name == null) {
        if (block.get("id") == null || block.get("name") == null) {
          losses.add(ingestDropped(blockBase, "anthropic_tool_use_incomplete", block));
        }
        return;
      }
      JsonNode inputJson = block.get("input");
      // The input object is serialized back to a JSON string, and a missing input becomes "{}".
      String args = inputJson != null ? inputJson.toString() : "{}";
      block.remove("type");
      block.remove("id");
      block.remove("name");
      block.remove("input");
      input.add(new FunctionCallItem(null, id, name, args, null, AnthropicBlockMetadata.sweepRemainder(block)));
    }

    private void readToolResult(ObjectNode block, String blockBase) {
      String id = AnthropicScalarReaders.requiredText(
          block, "tool_use_id", blockBase + "/tool_use_id", "anthropic_tool_result_id_unusable_value", sink);
      if (id == null) {
        if (block.get("tool_use_id") == null) {
          losses.add(ingestDropped(blockBase, "anthropic_tool_result_incomplete", block));
        }
        return;
      }
      JsonNode content = block.get("content");
      FunctionCallOutputValue value;
      // Null or missing content becomes an empty text output.
      if (content == null || content.isNull()) {
        value = FunctionCallOutputValue.of("");
      } else if (content.isTextual()) {
        value = FunctionCallOutputValue.of(content.textValue());
      } else if (content.isArray()) {
        value = FunctionCallOutputValue.of(readToolResultBlocks((ArrayNode) content, blockBase + "/content"));
      } else {
        // Any other shape stays on the block as cargo.
        value = FunctionCallOutputValue.of("");
        // Setting content to null keeps it from being removed, so it is swept into cargo with its
        // original shape.
        content = null;
      }
      block.remove("type");
      block.remove("tool_use_id");
      if (content != null) {
        block.remove("content");
      }
      input.add(new FunctionCallOutputItem(null, id, value, null, AnthropicBlockMetadata.sweepRemainder(block)));
    }

    /** Text and image blocks are modeled; any other block is kept verbatim as a provider part. */
    private List<ContentPart> readToolResultBlocks(ArrayNode content, String base) {
      List<ContentPart> out = new ArrayList<>();
      for (int k = 0; k < content.size(); k++) {
        JsonNode node = content.get(k);
        String blockBase = base + "/" + k;
        String type = node instanceof ObjectNode && node.path("type").isTextual() ? node.path("type").textValue() : null;
        if (type == null) {
          losses.add(ingestDropped(blockBase, "anthropic_content_block_type_unusable_value", node));
          continue;
        }
        ObjectNode block = (ObjectNode) node;
        // A text block whose text is not textual goes to the verbatim branch rather than being
        // dropped.
        if ("text".equals(type) && block.path("text").isTextual()) {
          String text = block.remove("text").textValue();
          block.remove("type");
          out.add(new ContentPart.InputText(text, AnthropicBlockMetadata.sweepRemainder(block)));
        } else if ("image".equals(type)) {
          ContentPart image = readImage(block, blockBase);
          if (image != null) {
            out.add(image);
          }
        } else {
          out.add(providerPart(type, block));
        }
      }
      return out;
    }

    private void readThinking(ObjectNode block, String blockBase) {
      String signature = AnthropicScalarReaders.text(
          block, "signature", blockBase + "/signature", "anthropic_thinking_signature_unusable_value", sink);
      String thinking = AnthropicScalarReaders.requiredText(
          block, "thinking", blockBase + "/thinking", "anthropic_thinking_unusable_value", sink);
      // An unusable thinking text drops the block; the reader has already reported it through the
      // sink.
      if (thinking == null) {
        return;
      }
      block.remove("type");
      block.remove("thinking");
      // signature is removed whatever its shape, which keeps it out of the cargo.
      block.remove("signature");
      input.add(new ReasoningItem(
          null,
          List.of(new ContentPart.SummaryText(thinking, null)),
          null,
          signature,
          null,
          AnthropicBlockMetadata.sweepRemainder(block)));
    }

    private void readRedactedThinking(ObjectNode block, String blockBase) {
      String data = AnthropicScalarReaders.requiredText(
          block, "data", blockBase + "/data", "anthropic_redacted_thinking_data_unusable_value", sink);
      if (data == null) {
        return;
      }
      block.remove("type");
      block.remove("data");
      Map<String, JsonNode> meta = new LinkedHashMap<>();
      Map<String, JsonNode> swept = AnthropicBlockMetadata.sweepRemainder(block);
      if (swept != null) {
        meta.putAll(swept);
      }
      // The marker makes reasoningBlock write this item back as redacted_thinking, with the data
      // carried as encrypted content.
      meta.put(BLOCK_TYPE_KEY, TextNode.valueOf("redacted_thinking"));
      input.add(new ReasoningItem(null, List.of(), null, data, null, meta));
    }

    /**
     * An {@code image} block: a {@code base64} source becomes a {@code data:} URL, a {@code url}
     * source the URL; any other source stays on the part as cargo. A block without a source is
     * dropped.
     */
    private @Nullable ContentPart readImage(ObjectNode block, String blockBase) {
      block.remove("type");
      String url = null;
      String mediaType = null;
      if (block.get("source") instanceof ObjectNode source) {
        String sourceType = source.path("type").asText(null);
        // Only a source holding exactly type, media_type and data is converted; any extra member
        // keeps the whole source as cargo.
        if ("base64".equals(sourceType) && isExactSource(source, "media_type", "data")) {
          mediaType = source.get("media_type").textValue();
          // Example: media_type image/png and data abc give "data:image/png;base64,abc".
          url = "data:" + mediaType + ";base64," + source.get("data").textValue();
          block.remove("source");
        } else if ("url".equals(sourceType) && isExactSource(source, "url")) {
          url = source.get("url").textValue();
          block.remove("source");
        }
      }
      // A non-object or unrecognized source stays on the block and is swept into cargo, so only a
      // missing source drops the block.
      if (url == null && !block.has("source")) {
        losses.add(ingestDropped(blockBase, "anthropic_image_without_source", TextNode.valueOf("image")));
        return null;
      }
      return new ContentPart.InputImage(url, null, mediaType, AnthropicBlockMetadata.sweepRemainder(block));
    }

    /**
     * A {@code document} block: {@code base64} and {@code text} sources become {@code data:} URLs,
     * a {@code url} source the URL, a {@code file} source the file id, and the {@code title} the
     * filename; any other source stays on the part as cargo. A block without a source is dropped.
     */
    private @Nullable ContentPart readDocument(ObjectNode block, String blockBase) {
      block.remove("type");
      String url = null;
      String mediaType = null;
      String fileId = null;
      if (block.get("source") instanceof ObjectNode source) {
        String sourceType = source.path("type").asText(null);
        if ("base64".equals(sourceType) && isExactSource(source, "media_type", "data")) {
          mediaType = source.get("media_type").textValue();
          url = "data:" + mediaType + ";base64," + source.get("data").textValue();
        } else if ("text".equals(sourceType) && isExactSource(source, "media_type", "data")) {
          mediaType = source.get("media_type").textValue();
          // The text is kept as written after the comma; documentBlock writes it back verbatim.
          url = "data:" + mediaType + "," + source.get("data").textValue();
        } else if ("url".equals(sourceType) && isExactSource(source, "url")) {
          url = source.get("url").textValue();
        } else if ("file".equals(sourceType) && isExactSource(source, "file_id")) {
          fileId = source.get("file_id").textValue();
        }
        // The source is removed only when it was converted; otherwise it travels as cargo.
        if (url != null || fileId != null) {
          block.remove("source");
        }
      }
      if (url == null && fileId == null && !block.has("source")) {
        losses.add(ingestDropped(blockBase, "anthropic_document_without_source", TextNode.valueOf("document")));
        return null;
      }
      String filename = null;
      // A non-textual title stays as cargo.
      if (block.path("title").isTextual()) {
        filename = block.remove("title").textValue();
      }
      return new ContentPart.InputFile(url, mediaType, filename, fileId, AnthropicBlockMetadata.sweepRemainder(block));
    }
  }

  /** Whether a {@code source} holds exactly {@code type} and the given textual members. */
  private static boolean isExactSource(ObjectNode source, String... members) {
    // The size must equal the listed members plus one for type; for example, a url source must
    // have exactly two members.
    if (source.size() != members.length + 1) {
      return false;
    }
    for (String member : members) {
      if (!source.path(member).isTextual()) {
        return false;
      }
    }
    return true;
  }

  /** A block kept verbatim: its {@code type} becomes the subtype, the other members the data. */
  private static ContentPart.ProviderContentPart providerPart(String type, JsonNode block) {
    Map<String, JsonNode> data = new LinkedHashMap<>();
    block.fields().forEachRemaining(f -> {
      if (!"type".equals(f.getKey())) {
        // Values are referenced directly from the working copy, not copied.
        data.put(f.getKey(), f.getValue());
      }
    });
    return new ContentPart.ProviderContentPart(PROVIDER_ID, type, data, null);
  }

  /**
   * {@code max_tokens}, {@code temperature}, {@code top_p}, {@code top_k} and
   * {@code stop_sequences}; an unusable value is recorded and left out.
   */
  private static @Nullable InferenceConfig parseInferenceConfig(
      ObjectNode wc, Consumer<LossEvent> sink, List<LossEvent> losses) {
    // Each member is removed after reading whatever its shape, so an unusable value does not also
    // travel as metadata.
    Integer maxTokens = AnthropicScalarReaders.i32(wc, "max_tokens", "/max_tokens", "anthropic_max_tokens_unusable_value", sink);
    wc.remove("max_tokens");
    BigDecimal temperature = decimal(wc, "temperature", losses);
    BigDecimal topP = decimal(wc, "top_p", losses);
    Integer topK = AnthropicScalarReaders.i32(wc, "top_k", "/top_k", "anthropic_top_k_unusable_value", sink);
    wc.remove("top_k");
    List<String> stop = null;
    JsonNode stopNode = wc.remove("stop_sequences");
    if (stopNode != null && stopNode.isArray()) {
      stop = new ArrayList<>();
      for (int i = 0; i < stopNode.size(); i++) {
        JsonNode entry = stopNode.get(i);
        if (entry.isTextual()) {
          stop.add(entry.textValue());
        } else {
          losses.add(ingestDropped("/stop_sequences/" + i, "anthropic_stop_sequences_unusable_value", entry));
        }
      }
      // If every entry was unusable, the result holds no stop sequences.
      if (stop.isEmpty()) {
        stop = null;
      }
    } else if (stopNode != null) {
      losses.add(ingestDropped("/stop_sequences", "anthropic_stop_sequences_unusable_value", stopNode));
    }
    // Null is returned when nothing was read, so the request then has no config at all.
    if (maxTokens == null && temperature == null && topP == null && topK == null && stop == null) {
      return null;
    }
    return new InferenceConfig(temperature, topP, maxTokens, null, null, null, stop, topK, null);
  }

  private static @Nullable BigDecimal decimal(ObjectNode wc, String field, List<LossEvent> losses) {
    JsonNode value = wc.remove(field);
    if (value == null) {
      return null;
    }
    // A numeric value representable as BigDecimal is kept exactly. Any other value is recorded
    // with a field-specific reason, such as anthropic_top_p_unusable_value.
    if (JsonNumbers.isRepresentableAsDecimal(value)) {
      return value.decimalValue();
    }
    losses.add(ingestDropped("/" + field, "anthropic_" + field + "_unusable_value", value));
    return null;
  }

  /**
   * Reads {@code tools[]}: an {@code mcp_toolset} entry is kept whole under
   * {@link #MCP_TOOLSET_KEY} as a hosted MCP tool; {@code web_search_*} and {@code code_execution_*}
   * types become hosted tools carrying their native members; any other entry is a function tool
   * (name, description, {@code input_schema}, strict) carrying the rest, its {@code type}
   * included. An entry that is not an object or has no usable name is dropped.
   */
  private static @Nullable List<ToolSpec> parseTools(ObjectNode wc, List<LossEvent> losses) {
    JsonNode toolsNode = wc.remove("tools");
    if (toolsNode == null) {
      return null;
    }
    if (!toolsNode.isArray()) {
      losses.add(ingestDropped("/tools", "anthropic_tools_unusable_value", toolsNode));
      return null;
    }
    List<ToolSpec> tools = new ArrayList<>();
    for (int i = 0; i < toolsNode.size(); i++) {
      JsonNode node = toolsNode.get(i);
      String base = "/tools/" + i;
      if (!(node instanceof ObjectNode tool)) {
        losses.add(ingestDropped(base, "anthropic_tool_unusable_value", node));
        continue;
      }
      String type = tool.path("type").isTextual() ? tool.path("type").textValue() : null;
      if ("mcp_toolset".equals(type)) {
        // The server name, or the literal mcp_toolset, becomes the tool name. The whole entry,
        // type included, is the only cargo.
        String server = tool.path("mcp_server_name").isTextual() ? tool.path("mcp_server_name").textValue() : "mcp_toolset";
        tools.add(ToolSpec.hosted(server, HostedToolKind.MCP, Map.of(MCP_TOOLSET_KEY, tool.deepCopy())));
        continue;
      }
      // name is removed before the hosted check, so a hosted tool keeps its name in the ToolSpec
      // rather than in cargo.
      JsonNode nameNode = tool.remove("name");
      if (nameNode == null || !nameNode.isTextual()) {
        losses.add(ingestDropped(base + "/name", "anthropic_tool_name_unusable_value",
            nameNode != null ? nameNode : NullNode.getInstance()));
        continue;
      }
      // Example: a type starting with web_search_ gives a web search tool. Types such as custom or
      // bash ones stay function tools, with the type carried as cargo.
      HostedToolKind hosted = type == null ? null
          : type.startsWith("web_search_") ? HostedToolKind.WEB_SEARCH
          : type.startsWith("code_execution_") ? HostedToolKind.CODE_EXECUTION
          : null;
      if (hosted != null) {
        tools.add(ToolSpec.hosted(nameNode.textValue(), hosted, AnthropicBlockMetadata.sweepRemainder(tool)));
        continue;
      }
      String description = null;
      if (tool.path("description").isTextual()) {
        description = tool.remove("description").textValue();
      }
      // input_schema is taken as is, whatever its shape, and may be absent.
      JsonNode parameters = tool.remove("input_schema");
      Boolean strict = null;
      if (tool.path("strict").isBoolean()) {
        strict = tool.remove("strict").booleanValue();
      }
      tools.add(new ToolSpec(nameNode.textValue(), description, parameters, strict, AnthropicBlockMetadata.sweepRemainder(tool)));
    }
    // An array with no usable tools gives null, the same as having no tools member.
    return tools.isEmpty() ? null : tools;
  }

  /**
   * Reads {@code tool_choice}: {@code auto}, {@code any} (required), {@code tool} (named) and
   * {@code none}; its other members ride the choice as cargo. A true
   * {@code disable_parallel_tool_use} becomes {@code parallel_tool_calls: false}; any other value
   * stays as cargo. A choice of another shape travels whole as {@code anthropic:tool_choice}.
   */
  private static ParsedToolChoice parseToolChoice(ObjectNode wc) {
    JsonNode node = wc.get("tool_choice");
    // An unrecognized choice stays in the working copy, so it travels whole as metadata.
    if (!(node instanceof ObjectNode tc) || !tc.path("type").isTextual()) {
      return ParsedToolChoice.NONE;
    }
    String type = tc.path("type").textValue();
    // A tool choice without a textual name is treated as unrecognized.
    if (!Set.of("auto", "any", "tool", "none").contains(type)
        || ("tool".equals(type) && !tc.path("name").isTextual())) {
      return ParsedToolChoice.NONE;
    }
    wc.remove("tool_choice");
    tc.remove("type");
    String name = "tool".equals(type) ? tc.remove("name").textValue() : null;
    Boolean parallelToolCalls = null;
    JsonNode disable = tc.get("disable_parallel_tool_use");
    // Only a true flag is lifted; false or a non-boolean value stays in cargo.
    if (disable != null && disable.isBoolean() && disable.booleanValue()) {
      tc.remove("disable_parallel_tool_use");
      parallelToolCalls = Boolean.FALSE;
    }
    Map<String, JsonNode> cargo = AnthropicBlockMetadata.sweepRemainder(tc);
    ToolChoice choice = switch (type) {
      case "auto" -> new ToolChoice.Auto(cargo);
      case "any" -> new ToolChoice.Required(cargo);
      case "none" -> new ToolChoice.None(cargo);
      default -> new ToolChoice.Named(name, cargo);
    };
    return new ParsedToolChoice(choice, parallelToolCalls);
  }

  /** A read {@code tool_choice} and the {@code parallel_tool_calls} its flag implies. */
  private record ParsedToolChoice(@Nullable ToolChoice choice, @Nullable Boolean parallelToolCalls) {
    static final ParsedToolChoice NONE = new ParsedToolChoice(null, null);
  }

  /** {@code auto} and {@code standard_only}; any other value stays as {@code anthropic:service_tier}. */
  private static @Nullable ServiceTier parseServiceTier(ObjectNode wc) {
    JsonNode tier = wc.get("service_tier");
    // Unrecognized or non-textual tiers stay in place and travel as metadata.
    if (tier == null || !tier.isTextual()) {
      return null;
    }
    ServiceTier parsed = switch (tier.textValue()) {
      case "auto" -> ServiceTier.AUTO;
      case "standard_only" -> ServiceTier.STANDARD_ONLY;
      default -> null;
    };
    if (parsed != null) {
      wc.remove("service_tier");
    }
    return parsed;
  }

  /**
   * Reads {@code output_config.format} of type {@code json_schema} with an object schema into a
   * strict JSON-schema text format named {@value #DEFAULT_SCHEMA_NAME}, removing it from the
   * object; any other format stays in the object as cargo.
   */
  private static @Nullable TextConfig parseFormat(ObjectNode outputConfig) {
    // Only a format holding exactly type and an object schema is parsed; any extra member keeps it
    // as cargo.
    if (!(outputConfig.get("format") instanceof ObjectNode format)
        || format.size() != 2
        || !"json_schema".equals(format.path("type").asText(null))
        || !format.path("schema").isObject()) {
      return null;
    }
    outputConfig.remove("format");
    // The name is always the default, which lets applyResponseFormat skip reporting it on the way
    // back.
    return new TextConfig(
        new ResponseFormat.JsonSchema(DEFAULT_SCHEMA_NAME, null, format.get("schema"), true, null, null), null, null);
  }

  /**
   * Message-level cargo, handed to the first message item that takes it; cargo left over is
   * dropped as losses.
   */
  private static final class MessageCargo {
    private @Nullable Map<String, JsonNode> pending;

    MessageCargo(@Nullable Map<String, JsonNode> cargo) {
      this.pending = cargo;
    }

    /** The cargo is handed over once; every later caller gets null. */
    @Nullable Map<String, JsonNode> take() {
      Map<String, JsonNode> p = pending;
      // Clearing pending means take returns the cargo only once.
      pending = null;
      return p;
    }

    void dropRemaining(String messageBase, List<LossEvent> losses) {
      if (pending == null) {
        return;
      }
      for (Map.Entry<String, JsonNode> e : pending.entrySet()) {
        // The prefix is stripped so the pointer names the original native member; for example, key
        // anthropic:foo on message 2 gives /messages/2/foo.
        String pointer = messageBase + "/" + JsonPointers.escapeSegment(e.getKey().substring(PREFIX.length()));
        losses.add(LossEvent.droppedAt(
            PROVIDER_ID, pointer, "anthropic_unknown_field_unanchored", e.getValue(),
            PathDomain.NATIVE_SOURCE, Phase.INGEST, pointer));
      }
      // Cleared so that a second call reports nothing.
      pending = null;
    }
  }
}
