package io.elbetix.llmbridge4j.openai.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.capability.ChainCapabilityResolver;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.capability.SamplingSupport;
import io.elbetix.llmbridge4j.core.capability.Source;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.InferenceConfig;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.model.ResponseFormat;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ToolSpec;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ProviderItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier;
import io.elbetix.llmbridge4j.core.or.v1.model.StreamOptions;
import io.elbetix.llmbridge4j.core.or.v1.model.TextConfig;
import io.elbetix.llmbridge4j.core.or.v1.model.Verbosity;
import io.elbetix.llmbridge4j.core.util.JsonContent;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.elbetix.llmbridge4j.openai.chat.capability.BuiltInOpenAiChatCapabilityProvider;
import io.elbetix.llmbridge4j.openai.chat.internal.LegacyMessageNormalizer;
import io.elbetix.llmbridge4j.openai.chat.internal.OpenAiChatCargo;
import io.elbetix.llmbridge4j.openai.common.OpenAiInferenceConfigs;
import io.elbetix.llmbridge4j.openai.common.OpenAiWireParsers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Bridge a canonical {@link LlmRequest} to/from the OpenAI Chat Completions
 * wire shape.
 *
 * <p>Behavior summary (ingest at {@link #toCanonical}, emit at {@link #toNative}):
 * <ul>
 *   <li>Role mapping: a leading run of text-only {@code system} messages folds
 *       into the instructions; emitted instructions use {@code developer} when
 *       caps prefer it, else {@code system}, and the
 *       {@code instructions_role_spelling} carrier restores the held spelling
 *       when capabilities allow it; {@code developer}→DEVELOPER;
 *       {@code user}→USER; {@code assistant}→ASSISTANT; {@code tool}→
 *       FUNCTION_CALL_OUTPUT item.</li>
 *   <li>{@code assistant.tool_calls[i]} expands into separate
 *       FUNCTION_CALL items; on emit, consecutive calls are bundled into the
 *       preceding assistant message.</li>
 *   <li>Values that cannot be carried are recorded as {@link LossEvent}s.</li>
 * </ul>
 *
 * <p>Reasoning items, provider items, item references and hosted tool calls
 * have no slot on this wire and are dropped at egress.
 */
public final class OpenAiChatRequestMapper {

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;
    private static final String PROVIDER_ID = "openai-chat";
    private static final String PREFIX = "openai-chat:";

    /** Carrier holding the max-output-tokens alias spelling seen at ingest. */
    static final String MAX_TOKENS_SPELLING = PREFIX + "max_tokens_spelling";

    /** Carrier holding the role spelling of the folded instructions message. */
    static final String INSTRUCTIONS_ROLE_SPELLING = PREFIX + "instructions_role_spelling";

    /**
     * Empty-content emission shape. Set at ingest when the parsed message's
     * {@code content} member is absent or JSON null; read at egress to choose
     * between an absent vs null member.
     */
    static final String MESSAGE_CONTENT_SHAPE = PREFIX + "message_content_shape";

    private static final ChainCapabilityResolver DEFAULT_RESOLVER =
            new ChainCapabilityResolver(List.of(new BuiltInOpenAiChatCapabilityProvider()));

    private final ObjectMapper mapper;
    private final ChainCapabilityResolver resolver;

    public OpenAiChatRequestMapper(ObjectMapper mapper) {
        this(mapper, DEFAULT_RESOLVER);
    }

    public OpenAiChatRequestMapper(ObjectMapper mapper, ChainCapabilityResolver resolver) {
        this.mapper = mapper;
        this.resolver = resolver;
    }

    /**
     * Synthetic capabilities for a model the resolver does not know.
     */
    static ModelCapabilities defaultCapsForUnknownModel() {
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

    /**
     * Visible for tests — resolves capabilities for the request's model.
     */
    ModelCapabilities resolveCapabilities(LlmRequest request) {
        // An unknown model still maps, using the synthetic capabilities, and therefore gets the
        // system instructions role.
        return resolver.resolve(PROVIDER_ID, request.model()).orElseGet(OpenAiChatRequestMapper::defaultCapsForUnknownModel);
    }

    /**
     * Visible for tests — peek at whether the resolver can find caps for the
     * given modelId without the unknown-model fallback.
     */
    Optional<ModelCapabilities> resolveCapabilitiesOptional(String modelId) {
        return resolver.resolve(PROVIDER_ID, modelId);
    }

    /**
     * Egress mapping: canonical → OpenAI Chat Completions native JSON.
     *
     * <p>Function-call outputs become role-tool messages; reasoning items are
     * dropped.
     */
    public JsonNode toNative(LlmRequest request) {
        return toNative(request, resolveCapabilities(request));
    }

    public JsonNode toNative(LlmRequest request, ModelCapabilities caps) {
        return toNative(request, caps, false, new ArrayList<>());
    }

    public JsonNode toNative(LlmRequest request, ModelCapabilities caps, boolean relay, List<LossEvent> losses) {
        return toNative(request, caps, relay, false, losses);
    }

    JsonNode toNative(LlmRequest request, ModelCapabilities caps, boolean relay, boolean openAiCompatible, List<LossEvent> losses) {
        ObjectNode result = JNF.objectNode();

        if (request.model() != null) {
            result.put("model", request.model());
        }

        ArrayNode messages = JNF.arrayNode();
        // Null or empty instructions emit no leading message.
        if (request.instructions() != null && !request.instructions().isEmpty()) {
            // The role honors the role-spelling carrier recorded at ingest
            // when the target capabilities allow it.
            String role = instructionsRole(request, caps, losses);
            messages.add(simpleTextMessage(role, request.instructions()));
        }
        // Message cargo is restored only after every item is emitted. Tool calls bundled into an
        // assistant message are in place by then, and cargo lands on the final message.
        List<PendingMessageRestore> pendingMessageRestores = new ArrayList<>();
        for (Item item : request.input()) {
            emitMessageForItem(item, messages, pendingMessageRestores, losses);
        }
        for (PendingMessageRestore pending : pendingMessageRestores) {
            // Remove the content-shape marker so it is not emitted as a
            // message member.
            Map<String, JsonNode> pendingMetaWc = pending.meta() != null ? new LinkedHashMap<>(pending.meta()) : null;
            if (pendingMetaWc != null) {
                pendingMetaWc.remove(MESSAGE_CONTENT_SHAPE);
            }
            // The pointer uses the message's index in the emitted messages array, which also
            // counts the instructions message.
            OpenAiChatCargo.restoreExcludingRemainder(pendingMetaWc, pending.message(), "/messages/" + pending.index(), losses);
        }
        result.set("messages", messages);

        // OpenAI-compatible servers take the legacy max_tokens key; OpenAI
        // itself takes max_completion_tokens.
        if (request.config() != null) {
            // Example: maxOutputTokens 256 emits max_tokens: 256 in compatible mode, else
            // max_completion_tokens: 256.
            String maxTokensKey = openAiCompatible ? "max_tokens" : "max_completion_tokens";
            OpenAiInferenceConfigs.apply(request.config(), result, maxTokensKey);
        }
        // Restore the max-output-tokens alias spelling recorded at ingest.
        applyMaxTokensSpelling(request, result, losses);

        if (request.tools() != null && !request.tools().isEmpty()) {
            ArrayNode tools = mapTools(request.tools(), losses);
            if (!tools.isEmpty()) {
                result.set("tools", tools);
            }
        }

        if (request.toolChoice() != null) {
            JsonNode tc = mapToolChoice(request.toolChoice(), losses);
            if (tc != null) {
                result.set("tool_choice", tc);
            }
        }

        if (request.text() != null) {
            if (request.text().format() != null) {
                result.set("response_format", mapResponseFormat(request.text().format(), losses));
            }
            if (request.text().verbosity() != null) {
                result.put("verbosity", request.text().verbosity().name().toLowerCase());
            }
        }

        if (request.reasoning() != null && request.reasoning().enabled()) {
            // An effort is emitted only when set explicitly or derivable from
            // the budget.
            Integer budget = request.reasoning().budget();
            // With reasoning enabled but neither effort nor budget set, no reasoning_effort member
            // is emitted; an explicit effort takes precedence over the budget.
            if (request.reasoning().effort() != null || budget != null) {
                String effort = (request.reasoning().effort() != null)
                        ? request.reasoning().effort()
                        : ReasoningConfig.budgetToEffort(budget);
                result.put("reasoning_effort", effort);
            }
        }

        if (request.parallelToolCalls() != null) {
            result.put("parallel_tool_calls", request.parallelToolCalls());
        }

        if (request.serviceTier() != null) {
            String tierStr =
                    switch (request.serviceTier()) {
                        case AUTO -> "auto";
                        case DEFAULT -> "default";
                        case FLEX -> "flex";
                        case PRIORITY -> "priority";
                        // These tiers emit no service_tier member and record no loss.
                        case STANDARD, BATCH, SCALE, STANDARD_ONLY -> null; // unrepresentable
                    };
            if (tierStr != null) {
                result.put("service_tier", tierStr);
            }
        }

        if (request.stream() != null) {
            result.put("stream", request.stream());
        }
        if (request.streamOptions() != null) {
            result.set("stream_options", emitStreamOptions(request.streamOptions(), losses));
        }

        if (request.store() != null) {
            result.put("store", request.store());
        }
        // A top_logprobs count is only accepted together with logprobs: true.
        if (request.topLogprobs() != null) {
            result.put("logprobs", true);
            result.put("top_logprobs", request.topLogprobs());
        }
        if (request.safetyIdentifier() != null) {
            result.put("safety_identifier", request.safetyIdentifier());
        }
        if (request.promptCacheKey() != null) {
            result.put("prompt_cache_key", request.promptCacheKey());
        }

        // Strip the reserved spelling carriers before the generic relay so
        // they never reach the wire as literal members.
        Map<String, JsonNode> metadataWc =
                request.metadata() != null ? new LinkedHashMap<>(request.metadata()) : null;
        if (metadataWc != null) {
            metadataWc.remove(MAX_TOKENS_SPELLING);
            metadataWc.remove(INSTRUCTIONS_ROLE_SPELLING);
        }
        // Placeholder nulls keep the absent max-tokens aliases reserved while
        // the metadata remainder is applied; they are removed afterwards.
        boolean removeModernAliasAfterMetadata = !result.has("max_completion_tokens");
        boolean removeLegacyAliasAfterMetadata = !result.has("max_tokens");
        if (removeModernAliasAfterMetadata) {
            result.putNull("max_completion_tokens");
        }
        if (removeLegacyAliasAfterMetadata) {
            result.putNull("max_tokens");
        }
        ProviderMetadata.applyRemainder(metadataWc, PREFIX, result, PROVIDER_ID, relay, losses);
        if (removeModernAliasAfterMetadata) {
            result.remove("max_completion_tokens");
        }
        if (removeLegacyAliasAfterMetadata) {
            result.remove("max_tokens");
        }

        return result;
    }

    /**
     * Resolve the role to use for the synthetic instructions message at the
     * head of the messages array. Defaults from caps ({@code developer} when
     * caps prefer it, else {@code system}). A spelling carrier recorded at
     * ingest is restored subject to the caps:
     * <ul>
     *   <li>{@code system} — always allowed.</li>
     *   <li>{@code developer} — allowed only when caps prefer the developer
     *       role; otherwise fall back to {@code system} and record a loss.</li>
     * </ul>
     */
    private String instructionsRole(LlmRequest request, ModelCapabilities caps, List<LossEvent> losses) {
        String defaultRole = caps.preferDeveloperRole() ? "developer" : "system";
        // A request without metadata, or without this key, always gets the capabilities default.
        JsonNode marker = request.metadata() == null ? null : request.metadata().get(INSTRUCTIONS_ROLE_SPELLING);
        if (marker == null) {
            return defaultRole;
        }
        // A recorded system spelling is honored regardless of capabilities.
        if (marker.isTextual() && "system".equals(marker.asText())) {
            // system is always accepted; restore verbatim.
            return "system";
        }
        if (marker.isTextual() && "developer".equals(marker.asText())) {
            if (caps.preferDeveloperRole()) {
                return "developer";
            }
            // A recorded developer spelling that the target cannot prefer falls back to system and
            // is reported as dropped.
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/instructions_role_spelling",
                    "openai_chat_instructions_role_incompatible_with_capability",
                    marker,
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
            return "system";
        }
        // Malformed value: record the loss and fall back to the caps default.
        losses.add(LossEvent.dropped(
                PROVIDER_ID,
                "/instructions_role_spelling",
                "openai_chat_reserved_carrier_malformed_value",
                marker,
                PathDomain.CANONICAL,
                Phase.EGRESS));
        return defaultRole;
    }

    /**
     * Restore the max-output-tokens alias spelling recorded at ingest:
     * <ul>
     *   <li>{@code "max_tokens"} → emit {@code max_tokens} and suppress
     *       {@code max_completion_tokens}.</li>
     *   <li>{@code "max_completion_tokens"} → emit {@code max_completion_tokens}
     *       and suppress {@code max_tokens}.</li>
     *   <li>{@code {"max_tokens": n}} → emit both, the legacy key with its
     *       held value.</li>
     *   <li>anything else, or no canonical max-output value: keep the
     *       default emission and record a malformed-carrier loss.</li>
     * </ul>
     */
    private void applyMaxTokensSpelling(LlmRequest request, ObjectNode result, List<LossEvent> losses) {
        Integer maxOutputTokens = request.config() == null ? null : request.config().maxOutputTokens();
        JsonNode marker = request.metadata() == null ? null : request.metadata().get(MAX_TOKENS_SPELLING);
        if (marker == null) {
            return;
        }
        // A carrier with no canonical max-output value has nothing to respell; it goes to the
        // malformed-marker path.
        if (maxOutputTokens == null) {
            reportMalformedMaxTokensSpelling(marker, losses);
            return;
        }
        if (marker.isTextual() && "max_tokens".equals(marker.asText())) {
            // Only one alias is kept: the modern key is removed so the legacy spelling alone
            // carries the value.
            result.remove("max_completion_tokens");
            result.put("max_tokens", maxOutputTokens);
        } else if (marker.isTextual() && "max_completion_tokens".equals(marker.asText())) {
            result.remove("max_tokens");
            result.put("max_completion_tokens", maxOutputTokens);
        } else if (isValidBothMaxTokensMarker(marker)) {
            // The held source carried both keys: the modern key takes the
            // canonical value and the legacy key keeps its own value.
            JsonNode legacyValue = marker.get("max_tokens");
            result.put("max_completion_tokens", maxOutputTokens);
            // The marker already passed isValidBothMaxTokensMarker, so asInt reads a value
            // representable as int.
            result.put("max_tokens", legacyValue.asInt());
        } else {
            reportMalformedMaxTokensSpelling(marker, losses);
        }
    }

    /**
     * The both-keys marker is the object {@code {"max_tokens": <int value>}};
     * it is recognized only at this exact shape.
     */
    private static boolean isValidBothMaxTokensMarker(JsonNode marker) {
        // Exactly one member is allowed; {"max_tokens": 5, "x": 1} is not this shape.
        return marker.isObject()
                && marker.size() == 1
                && marker.get("max_tokens") != null
                && OpenAiInferenceConfigs.isRepresentableAsInt(marker.get("max_tokens"));
    }

    /**
     * Records the loss for a max-tokens marker that is not one of the valid
     * shapes. A single-member object reports its unusable {@code max_tokens}
     * value; any other marker is reported whole.
     */
    private void reportMalformedMaxTokensSpelling(JsonNode marker, List<LossEvent> losses) {
        // Valid shapes record nothing here. This also holds when the caller arrives because the
        // canonical value is missing.
        if (marker.isTextual() && ("max_tokens".equals(marker.asText()) || "max_completion_tokens".equals(marker.asText()))
                || isValidBothMaxTokensMarker(marker)) {
            return; // valid variants are never malformed
        }
        // A one-member object with a max_tokens member reports just that value as unusable. Any
        // other shape, including a one-member object with a different key, reports the marker
        // whole.
        JsonNode legacyValue = marker.isObject() && marker.size() == 1 ? marker.get("max_tokens") : null;
        if (legacyValue != null) {
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/max_tokens_spelling",
                    "openai_chat_max_tokens_unusable_value",
                    legacyValue,
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        } else {
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/max_tokens_spelling",
                    "openai_chat_reserved_carrier_malformed_value",
                    marker,
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }
    }

    private ObjectNode emitStreamOptions(StreamOptions opts, List<LossEvent> losses) {
        ObjectNode node = JNF.objectNode();
        if (opts.includeUsage() != null) {
            node.put("include_usage", opts.includeUsage());
        }
        if (opts.includeObfuscation() != null) {
            node.put("include_obfuscation", opts.includeObfuscation());
        }
        OpenAiChatCargo.restore(opts.providerMetadata(), node, "/stream_options", losses);
        return node;
    }

    private record PendingMessageRestore(Map<String, JsonNode> meta, ObjectNode message, int index) {}

    private void emitMessageForItem(Item item, ArrayNode messages, List<PendingMessageRestore> pending, List<LossEvent> losses) {
        switch (item) {
            case MessageItem m -> {
                // Captured before add, so it is this message's position in the array and the cargo
                // pointer matches.
                int index = messages.size();
                ObjectNode msg = buildMessage(m, index, losses);
                messages.add(msg);
                // Message cargo is restored after all items are emitted, so
                // bundled tool_calls are already in place.
                if (OpenAiChatCargo.hasOwnCargo(m.providerMetadata())) {
                    pending.add(new PendingMessageRestore(m.providerMetadata(), msg, index));
                }
            }
            // Calls add no message of their own when an assistant message precedes them; they
            // extend that message's tool_calls.
            case FunctionCallItem fc -> appendToolCall(fc, messages, losses);
            case FunctionCallOutputItem fo -> {
                int index = messages.size();
                messages.add(buildToolMessage(fo, index, losses));
            }
            case ReasoningItem ignored -> {
                // Chat Completions has no slot for reasoning items; dropped.
            }
            case ProviderItem ignored -> {
                // Opaque provider-specific item with no slot on this wire; dropped.
            }
            case ItemReferenceItem ignored -> {
                // Chat Completions has no server-side item store to resolve a
                // reference against; dropped.
            }
            case HostedToolCallItem ignored -> {
                // Hosted tool-call outcomes have no slot on this wire; dropped.
            }
        }
    }

    // -- Content rendering ---------------------------------------------------

    /**
     * The empty-content shape marker: {@code absent} when the message has no
     * {@code content} member, {@code null} when it is JSON null, otherwise
     * {@code null} (no marker).
     */
    private static @Nullable Map<String, JsonNode> emptyContentShapeCargo(JsonNode msg) {
        if (!msg.has("content")) {
            return Map.of(MESSAGE_CONTENT_SHAPE, JNF.textNode("absent"));
        }
        if (msg.get("content").isNull()) {
            return Map.of(MESSAGE_CONTENT_SHAPE, JNF.textNode("null"));
        }
        return null;
    }

    /**
     * Emit a content-empty message, restoring the absent/null member that
     * ingest recorded. Without a marker the empty array {@code content: []}
     * is emitted.
     */
    private void writeEmptyContent(@Nullable Map<String, JsonNode> meta, ObjectNode msg, List<LossEvent> losses) {
        JsonNode marker = meta == null ? null : meta.get(MESSAGE_CONTENT_SHAPE);
        if (marker == null) {
            msg.set("content", JNF.arrayNode());
            return;
        }
        if (marker.isTextual() && "null".equals(marker.asText())) {
            msg.putNull("content");
            return;
        }
        if (marker.isTextual() && "absent".equals(marker.asText())) {
            return; // restore absence: emit no content member
        }
        // Unrecognized marker value: record the loss and fall back to the
        // empty-array emit.
        losses.add(LossEvent.dropped(
                PROVIDER_ID,
                "/message_content_shape",
                "openai_chat_reserved_carrier_malformed_value",
                marker,
                PathDomain.CANONICAL,
                Phase.EGRESS));
        msg.set("content", JNF.arrayNode());
    }

    private ObjectNode buildMessage(MessageItem m, int index, List<LossEvent> losses) {
        ObjectNode msg = JNF.objectNode();

        String role = OpenAiWireParsers.roleString(m.role());
        msg.put("role", role);

        List<ContentPart> parts = m.content();
        // Empty parts take the recorded absent or null shape. Without a marker they become
        // "content": [].
        if (parts.isEmpty()) {
            writeEmptyContent(m.providerMetadata(), msg, losses);
            return msg;
        }

        // Scalarize a single unannotated text part to OpenAI's
        // `content: "string"` shape. Parts with their own cargo stay
        // structured so their provider fields can be restored.
        boolean scalarize = parts.size() == 1
                && isPlainText(parts.get(0))
                && !OpenAiChatCargo.hasOwnCargo(OpenAiChatCargo.providerMetadataOf(parts.get(0)));

        if (scalarize) {
            msg.put("content", textOf(parts.get(0)));
        } else {
            ArrayNode arr = JNF.arrayNode();
            String contentBase = "/messages/" + index + "/content";
            int cidx = 0;
            for (ContentPart cp : parts) {
                // cidx counts every part, including ones that emit no block; the native pointer
                // below uses arr.size(), which counts only emitted blocks. Example: [video, image]
                // puts the image at native content/0 but canonical content/1.
                ObjectNode block = toContentBlock(cp, "/input/" + index + "/content/" + cidx, losses);
                if (block != null) {
                    restoreContentPartCargo(cp, block, contentBase + "/" + arr.size(), losses);
                    arr.add(block);
                }
                // Checked for every part, so a media type is reported dropped even when its part
                // is emitted.
                String mediaType = OpenAiChatRequestMapper.contentPartMediaType(cp);
                if (mediaType != null) {
                    losses.add(LossEvent.dropped(
                            PROVIDER_ID,
                            "/input/" + index + "/content/" + cidx + "/media_type",
                            "openai_chat_no_content_part_media_type",
                            JNF.textNode(mediaType),
                            PathDomain.CANONICAL,
                            Phase.EGRESS));
                }
                cidx++;
            }
            msg.set("content", arr);
        }
        return msg;
    }

    /**
     * Restore a content block's provider-specific fields from the part's
     * provider metadata, with nested cargo merged back into the block's
     * wrapper object.
     */
    private void restoreContentPartCargo(ContentPart cp, ObjectNode block, String blockBase, List<LossEvent> losses) {
        Map<String, JsonNode> meta = OpenAiChatCargo.providerMetadataOf(cp);
        if (meta == null || meta.isEmpty()) {
            return;
        }
        switch (cp) {
            case ContentPart.InputImage ignored -> {
                // Nested cargo targets image_url when it is an object.
                if (block.get("image_url") instanceof ObjectNode iu) {
                    OpenAiChatCargo.restoreNested(meta, iu, "image_url", blockBase + "/image_url", losses);
                }
                OpenAiChatCargo.restore(meta, block, blockBase, losses, "image_url");
            }
            case ContentPart.InputAudio ignored -> {
                if (block.get("input_audio") instanceof ObjectNode ia) {
                    OpenAiChatCargo.restoreNested(meta, ia, "input_audio", blockBase + "/input_audio", losses);
                }
                OpenAiChatCargo.restore(meta, block, blockBase, losses, "input_audio");
            }
            case ContentPart.InputFile ignored -> {
                if (block.get("file") instanceof ObjectNode f) {
                    OpenAiChatCargo.restoreNested(meta, f, "file", blockBase + "/file", losses);
                }
                OpenAiChatCargo.restore(meta, block, blockBase, losses, "file");
            }
            default -> {
                OpenAiChatCargo.restore(meta, block, blockBase, losses);
            }
        }
    }

    private static boolean isPlainText(ContentPart cp) {
        return cp instanceof ContentPart.InputText || cp instanceof ContentPart.OutputText || cp instanceof ContentPart.Refusal;
    }

    /** Client-supplied {@code media_type} a content part carries, for the loss seam; else null. */
    private static @Nullable String contentPartMediaType(ContentPart cp) {
        return switch (cp) {
            case ContentPart.InputImage img -> img.mediaType();
            case ContentPart.InputFile doc -> doc.mediaType();
            default -> null;
        };
    }

    private static String textOf(ContentPart cp) {
        return switch (cp) {
            case ContentPart.InputText it -> it.text();
            case ContentPart.OutputText ot -> ot.text();
            case ContentPart.Refusal rf -> rf.refusal();
            default -> "";
        };
    }

    private ObjectNode toContentBlock(ContentPart cp, String canonicalBase, List<LossEvent> losses) {
        return switch (cp) {
            case ContentPart.InputText it -> textBlock(it.text());
            case ContentPart.OutputText ot -> textBlock(ot.text());
            case ContentPart.Refusal rf -> {
                ObjectNode b = JNF.objectNode();
                b.put("type", "refusal");
                b.put("refusal", rf.refusal());
                yield b;
            }
            case ContentPart.InputImage img -> {
                ObjectNode b = JNF.objectNode();
                b.put("type", "image_url");
                ObjectNode imageUrl = JNF.objectNode();
                if (img.url() != null) {
                    imageUrl.put("url", img.url());
                }
                if (img.detail() != null) {
                    imageUrl.put("detail", img.detail());
                }
                b.set("image_url", imageUrl);
                yield b;
            }
            case ContentPart.InputAudio ia -> {
                ObjectNode b = JNF.objectNode();
                b.put("type", "input_audio");
                ObjectNode audio = JNF.objectNode();
                audio.put("data", ia.data());
                audio.put("format", ia.format());
                b.set("input_audio", audio);
                yield b;
            }
            case ContentPart.InputFile doc -> {
                ObjectNode b = JNF.objectNode();
                b.put("type", "file");
                ObjectNode file = b.putObject("file");
                if (doc.fileId() != null) {
                    file.put("file_id", doc.fileId());
                }
                if (doc.filename() != null) {
                    file.put("filename", doc.filename());
                }
                if (doc.url() != null) {
                    file.put("file_data", doc.url());
                }
                yield b;
            }
            // These parts emit no block and no loss; the media-type check still runs for them.
            case ContentPart.InputVideo video -> null; // not supported on this wire
            case ContentPart.OutputAudio audio -> null;
            case ContentPart.OutputImage image -> null;
            case ContentPart.Text t -> textBlock(t.text());
            case ContentPart.SummaryText st -> textBlock(st.text());
            case ContentPart.ReasoningText rt -> textBlock(rt.text());
            case ContentPart.ProviderContentPart pcp -> {
                // Only provider content parts of this provider are emitted.
                if (!"openai-chat".equals(pcp.provider())) {
                    yield null;
                }
                ObjectNode b = JNF.objectNode();
                b.put("type", pcp.subtype());
                pcp.data()
                        .forEach((key, value) -> {
                            // type comes from subtype and provider_metadata is reserved; data
                            // entries under those names are reported and not copied.
                            if ("type".equals(key) || "provider_metadata".equals(key)) {
                                losses.add(LossEvent.dropped(
                                        PROVIDER_ID,
                                        canonicalBase + "/" + key,
                                        "openai_chat_provider_content_part_reserved_key_collision",
                                        value,
                                        PathDomain.CANONICAL,
                                        Phase.EGRESS));
                                return;
                            }
                            b.set(key, value);
                        });
                yield b;
            }
        };
    }

    private ObjectNode textBlock(String text) {
        ObjectNode b = JNF.objectNode();
        b.put("type", "text");
        b.put("text", text);
        return b;
    }

    // -- Tool call / tool message emit -------------------------------------

    private void appendToolCall(FunctionCallItem fc, ArrayNode messages, List<LossEvent> losses) {
        ObjectNode call = JNF.objectNode();
        // callId takes precedence over the item id; a synthetic id is minted only when both are
        // null.
        String id = fc.callId() != null ? fc.callId() : fc.id();
        if (id == null) {
            // No id available: mint a synthetic one.
            id = LegacyMessageNormalizer.syntheticCallId(fc.name());
        }
        call.put("id", id);
        call.put("type", "function");
        ObjectNode fn = JNF.objectNode();
        fn.put("name", fc.name());
        // Null arguments become "" because the wire carries arguments as a string.
        fn.put("arguments", fc.arguments() == null ? "" : fc.arguments());
        call.set("function", fn);

        // Bundle into the immediately preceding assistant message when there
        // is one; otherwise emit a synthetic assistant message holding just
        // the call.
        ObjectNode target = null;
        ArrayNode toolCalls = null;
        int msgIndex;
        // Only an assistant message directly before the call receives it. A user or tool message
        // in between starts a new synthetic assistant message.
        if (!messages.isEmpty()
                && messages.get(messages.size() - 1) instanceof ObjectNode last
                && "assistant".equals(last.path("role").asText())) {
            target = last;
            msgIndex = messages.size() - 1;
            // An existing tool_calls array is extended in place; a missing or non-array member is
            // replaced by a new array.
            toolCalls = last.has("tool_calls") && last.get("tool_calls").isArray()
                    ? (ArrayNode) last.get("tool_calls")
                    : JNF.arrayNode();
        } else {
            msgIndex = messages.size();
            toolCalls = JNF.arrayNode();
        }

        // Call cargo is restored at /messages/{msgIndex}/tool_calls/{callIdx};
        // function members go to the nested function object.
        String callBase = "/messages/" + msgIndex + "/tool_calls/" + toolCalls.size();
        OpenAiChatCargo.restoreNested(fc.providerMetadata(), fn, "function", callBase + "/function", losses);
        OpenAiChatCargo.restore(fc.providerMetadata(), call, callBase, losses, "function");

        toolCalls.add(call);
        if (target != null) {
            target.set("tool_calls", toolCalls);
        } else {
            ObjectNode msg = JNF.objectNode();
            msg.put("role", "assistant");
            // The synthetic message carries only calls, so content is explicit null.
            msg.putNull("content");
            msg.set("tool_calls", toolCalls);
            messages.add(msg);
        }
    }

    private ObjectNode buildToolMessage(FunctionCallOutputItem fo, int index, List<LossEvent> losses) {
        ObjectNode msg = JNF.objectNode();
        msg.put("role", "tool");
        msg.put("tool_call_id", fo.callId());
        String output = fo.outputValue().asText();
        // An empty output with a recorded content shape restores that shape;
        // otherwise the output is emitted as string content.
        if (output.isEmpty() && fo.providerMetadata() != null && fo.providerMetadata().containsKey(MESSAGE_CONTENT_SHAPE)) {
            writeEmptyContent(fo.providerMetadata(), msg, losses);
        } else {
            msg.put("content", output);
        }
        // The content-shape marker was consumed above and must not be
        // emitted as a literal member.
        Map<String, JsonNode> foMetaWc =
                fo.providerMetadata() != null ? new LinkedHashMap<>(fo.providerMetadata()) : null;
        if (foMetaWc != null) {
            foMetaWc.remove(MESSAGE_CONTENT_SHAPE);
        }
        OpenAiChatCargo.restoreExcludingRemainder(foMetaWc, msg, "/messages/" + index, losses);
        return msg;
    }

    private ObjectNode simpleTextMessage(String role, String text) {
        ObjectNode msg = JNF.objectNode();
        msg.put("role", role);
        msg.put("content", text);
        return msg;
    }

    // -- Tools emit ---------------------------------------------------------

    private ArrayNode mapTools(List<ToolSpec> tools, List<LossEvent> losses) {
        ArrayNode arr = JNF.arrayNode();
        for (ToolSpec t : tools) {
            // Anthropic MCP toolsets have no slot on this wire; skipped.
            if (t.providerMetadata() != null && t.providerMetadata().containsKey("anthropic:mcp_toolset")) {
                continue;
            }
            if (t.hostedKind() != null) {
                // OpenAI Chat has no hosted-tool slot; skipped.
                continue;
            }
            ObjectNode tn = JNF.objectNode();
            tn.put("type", "function");
            ObjectNode fn = JNF.objectNode();
            fn.put("name", t.name());
            if (t.description() != null) {
                fn.put("description", t.description());
            }
            if (t.parameters() != null) {
                fn.set("parameters", t.parameters());
            }
            if (t.strict() != null) {
                fn.put("strict", t.strict());
            }
            tn.set("function", fn);
            // Index among emitted tools only; skipped tools do not advance it.
            String toolBase = "/tools/" + arr.size();
            OpenAiChatCargo.restoreNested(t.providerMetadata(), fn, "function", toolBase + "/function", losses);
            OpenAiChatCargo.restore(t.providerMetadata(), tn, toolBase, losses, "function");
            arr.add(tn);
        }
        return arr;
    }

    private JsonNode mapToolChoice(ToolChoice tc, List<LossEvent> losses) {
        return switch (tc) {
            case ToolChoice.Auto auto -> stringToolChoice("auto", auto.providerMetadata(), losses);
            case ToolChoice.None none -> stringToolChoice("none", none.providerMetadata(), losses);
            case ToolChoice.Required required -> stringToolChoice("required", required.providerMetadata(), losses);
            case ToolChoice.Named named -> {
                ObjectNode n = JNF.objectNode();
                n.put("type", "function");
                ObjectNode fn = JNF.objectNode();
                fn.put("name", named.name());
                n.set("function", fn);
                OpenAiChatCargo.restoreNested(named.providerMetadata(), fn, "function", "/tool_choice/function", losses);
                OpenAiChatCargo.restore(named.providerMetadata(), n, "/tool_choice", losses, "function");
                yield n;
            }
            case ToolChoice.AllowedTools at -> {
                // Chat doesn't spell allowed_tools; downgrade to mode.
                if (at.mode() == null || at.mode() == ToolChoice.AllowedTools.Mode.AUTO) {
                    yield stringToolChoice("auto", at.providerMetadata(), losses);
                } else if (at.mode() == ToolChoice.AllowedTools.Mode.REQUIRED) {
                    yield stringToolChoice("required", at.providerMetadata(), losses);
                } else {
                    yield stringToolChoice("none", at.providerMetadata(), losses);
                }
            }
            case ToolChoice.Hosted hosted -> {
                // A hosted choice emits no tool_choice member; its cargo is reported as dropped.
                OpenAiChatCargo.dropUnanchoredOnEmit(hosted.providerMetadata(), "/tool_choice", losses);
                yield null;
            }
        };
    }

    /**
     * Plain-string tool_choice ({@code "auto"}/{@code "none"}/{@code "required"})
     * has no object to carry restored members, so any cargo is dropped.
     */
    private JsonNode stringToolChoice(String value, Map<String, JsonNode> meta, List<LossEvent> losses) {
        OpenAiChatCargo.dropUnanchoredOnEmit(meta, "/tool_choice", losses);
        return JNF.textNode(value);
    }

    private JsonNode mapResponseFormat(ResponseFormat rf, List<LossEvent> losses) {
        ObjectNode n = JNF.objectNode();
        switch (rf) {
            case ResponseFormat.Text text -> {
                n.put("type", "text");
                OpenAiChatCargo.restore(text.providerMetadata(), n, "/response_format", losses);
            }
            case ResponseFormat.JsonObject jsonObject -> {
                n.put("type", "json_object");
                OpenAiChatCargo.restore(jsonObject.providerMetadata(), n, "/response_format", losses);
            }
            case ResponseFormat.JsonSchema js -> {
                n.put("type", "json_schema");
                ObjectNode inner = JNF.objectNode();
                inner.put("name", js.name());
                if (js.description() != null) {
                    inner.put("description", js.description());
                }
                inner.set("schema", js.schema());
                // The strict key is omitted when ingest marked it as not
                // having been a boolean on the source.
                if (js.providerMetadata() == null
                        || !js.providerMetadata().containsKey("llmbridge:omit_json_schema_strict")) {
                    inner.put("strict", js.strict());
                }
                n.set("json_schema", inner);
                // Chat Completions has no json_schema dialect slot.
                if (js.dialect() != null) {
                    losses.add(LossEvent.dropped(
                            PROVIDER_ID,
                            "/text/format/dialect",
                            "openai_chat_no_response_format_dialect",
                            JNF.textNode(js.dialect()),
                            PathDomain.CANONICAL,
                            Phase.EGRESS));
                }
                OpenAiChatCargo.restoreNested(js.providerMetadata(), inner, "json_schema", "/response_format/json_schema", losses);
                OpenAiChatCargo.restore(js.providerMetadata(), n, "/response_format", losses, "json_schema");
            }
        }
        return n;
    }

    // -- Canonical mapping --------------------------------------------------

    /**
     * Translate a native Chat Completions request into the canonical
     * representation. Every wire field is routed to its canonical slot or
     * captured into {@code openai-chat:}-namespaced cargo; malformed or
     * wrong-typed values are recorded as losses.
     */
    public LlmRequest toCanonical(JsonNode nativeRequest) {
        return toCanonical(nativeRequest, new ArrayList<>());
    }

    public LlmRequest toCanonical(JsonNode nativeRequest, List<LossEvent> losses) {
        // Ingest removes members from the tree as it consumes them. The deep copy keeps the
        // caller's node unchanged; toCanonicalOwned skips the copy for callers that hand over a
        // disposable tree.
        return toCanonicalOwned(nativeRequest.deepCopy(), losses);
    }

    /**
     * Ingest over a caller-owned disposable working copy, which is mutated
     * without further cloning.
     */
    LlmRequest toCanonicalOwned(JsonNode disposableWorkingCopy, List<LossEvent> losses) {
        // The request must be a JSON object; any other node fails this cast before any loss is
        // recorded.
        ObjectNode wc = (ObjectNode) disposableWorkingCopy;
        // Top-level members that collide with the reserved carrier names.
        boolean maxTokensSpellingTopLevel = wc.has("max_tokens_spelling");
        boolean instructionsRoleSpellingTopLevel = wc.has("instructions_role_spelling");
        JsonNode modelNode = wc.remove("model");
        String model = requiredText(modelNode, "/model", "model", losses);
        List<Item> input = new ArrayList<>();
        List<String> systemTexts = new ArrayList<>();
        boolean foldedAnInstructionsCarrier = false;
        JsonNode messages = wc.remove("messages");
        if (messages != null && messages.isArray()) {
            // Only the leading run of text-only system messages folds into
            // the instructions; later messages keep their input position.
            int foldedRun = leadingInstructionCarrierRun(messages);
            // Any folded message marks the instructions spelling as system. Egress then restores
            // system even when the capabilities would default to developer.
            foldedAnInstructionsCarrier = foldedRun > 0;
            for (int m = 0; m < messages.size(); m++) {
                JsonNode msg = messages.get(m);
                if (!msg.isObject()) {
                    continue;
                }
                ObjectNode normalized = normalizeLegacyMessage((ObjectNode) msg);
                decomposeMessage(normalized, "/messages/" + m, input, systemTexts, m < foldedRun, losses);
            }
        }
        // Folded system messages collapse into one instructions string.
        String instructions = systemTexts.isEmpty() ? null : String.join("\n", systemTexts);

        List<ToolSpec> tools = null;
        JsonNode toolsNode = wc.remove("tools");
        if (toolsNode != null && toolsNode.isArray() && toolsNode.size() > 0) {
            tools = new ArrayList<>();
            for (JsonNode t : toolsNode) {
                // tools.size() still counts null entries from dropped tools, so the loss pointer
                // matches the source array index until removeIf runs.
                tools.add(parseToolEntry(t, "/tools/" + tools.size(), losses));
            }
            // Dropped entries parse to null; an array of only dropped entries
            // collapses to null.
            tools.removeIf(Objects::isNull);
            if (tools.isEmpty()) {
                tools = null;
            }
        }

        ToolChoice toolChoice = parseToolChoice(wc.remove("tool_choice"), losses);

        // Track which max-tokens aliases are present and usable, for the
        // spelling carrier.
        boolean legacyPresent = wc.has("max_tokens");
        boolean modernPresent = wc.has("max_completion_tokens");
        JsonNode legacyNode = legacyPresent ? wc.get("max_tokens") : null;
        JsonNode modernNode = modernPresent ? wc.get("max_completion_tokens") : null;
        boolean legacyUsable = legacyPresent && OpenAiInferenceConfigs.isRepresentableAsInt(legacyNode);
        boolean modernUsable = modernPresent && OpenAiInferenceConfigs.isRepresentableAsInt(modernNode);
        InferenceConfig config = OpenAiInferenceConfigs.parse(wc, PROVIDER_ID, losses, "max_completion_tokens", "max_tokens");
        ResponseFormat responseFormat = parseResponseFormat(wc.remove("response_format"), losses);
        // A present non-null alias value that is not an int is recorded as
        // dropped.
        if (legacyPresent && !legacyNode.isNull() && !legacyUsable) {
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/max_tokens",
                    "openai_chat_max_tokens_unusable_value",
                    legacyNode,
                    PathDomain.NATIVE_SOURCE,
                    Phase.INGEST));
        }
        if (modernPresent && !modernNode.isNull() && !modernUsable) {
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/max_completion_tokens",
                    "openai_chat_max_tokens_unusable_value",
                    modernNode,
                    PathDomain.NATIVE_SOURCE,
                    Phase.INGEST));
        }

        // Spelling examples. Only max_tokens: 100 gives "max_tokens". Only max_completion_tokens
        // gives "max_completion_tokens". Both 100 and 200 give {"max_tokens": 100}, so egress can
        // emit the legacy key with its own value next to the canonical one. Unusable or absent
        // aliases give no carrier.
        JsonNode maxTokensSpelling = null;
        if (legacyUsable && modernUsable) {
            // legacyUsable guarantees an int-representable value, so asInt does not truncate.
            maxTokensSpelling = JNF.objectNode().put("max_tokens", legacyNode.asInt());
        } else if (legacyUsable) {
            maxTokensSpelling = JNF.textNode("max_tokens");
        } else if (modernUsable) {
            maxTokensSpelling = JNF.textNode("max_completion_tokens");
        }

        JsonNode reasoningEffortNode = wc.remove("reasoning_effort");
        JsonNode parallelToolCallsNode = wc.remove("parallel_tool_calls");
        JsonNode serviceTierNode = wc.remove("service_tier");
        JsonNode streamNode = wc.remove("stream");
        JsonNode streamOptionsNode = wc.remove("stream_options");
        JsonNode storeNode = wc.remove("store");
        JsonNode logprobsNode = wc.remove("logprobs");
        JsonNode topLogprobsNode = wc.remove("top_logprobs");
        JsonNode safetyIdentifierNode = wc.remove("safety_identifier");
        JsonNode promptCacheKeyNode = wc.remove("prompt_cache_key");
        JsonNode verbosityNode = wc.remove("verbosity");
        // The legacy function-calling fields are removed before the remainder
        // sweep so they are not carried as cargo.
        wc.remove("functions");
        wc.remove("function_call");

        // Runs after every known member has been removed, so only unrecognized top-level members
        // reach the namespaced metadata.
        Map<String, JsonNode> metadata = ProviderMetadata.extractFromWorkingCopy(wc, PREFIX, PROVIDER_ID, losses);
        metadata = ProviderMetadata.putReservedCarrier(
                metadata,
                maxTokensSpellingTopLevel,
                PREFIX,
                "max_tokens_spelling",
                maxTokensSpelling,
                PROVIDER_ID,
                losses);
        // Folding writes the carrier only when a system run was folded; otherwise null is passed.
        metadata = ProviderMetadata.putReservedCarrier(
                metadata,
                instructionsRoleSpellingTopLevel,
                PREFIX,
                "instructions_role_spelling",
                foldedAnInstructionsCarrier ? JNF.textNode("system") : null,
                PROVIDER_ID,
                losses);

        ReasoningConfig reasoning = null;
        String reasoningEffort = optionalText(reasoningEffortNode, "/reasoning_effort", "reasoning_effort", losses);
        if (reasoningEffort != null) {
            reasoning = ReasoningConfig.ofEffort(reasoningEffort);
        }
        Boolean parallelToolCalls = optionalBoolean(parallelToolCallsNode, "/parallel_tool_calls", "parallel_tool_calls", losses);
        // A JSON null tier parses to no tier and records nothing.
        ServiceTier serviceTier = OpenAiWireParsers.parseServiceTier(serviceTierNode);
        // Unrecognized service tier string.
        if (serviceTier == null && serviceTierNode != null && serviceTierNode.isTextual()) {
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/service_tier",
                    "openai_chat_unrecognized_service_tier",
                    serviceTierNode,
                    PathDomain.NATIVE_SOURCE,
                    Phase.INGEST));
        }
        // A non-null, non-string service tier is an unusable value.
        if (!(serviceTierNode == null || serviceTierNode.isNull()) && !serviceTierNode.isTextual()) {
            // A non-string tier records an unusable-value loss. An unrecognized string was already
            // recorded above, so each bad tier gives exactly one loss.
            dropScalar(losses, "/service_tier", "service_tier", serviceTierNode);
        }
        Boolean stream = parseStreamNode(streamNode, losses);
        StreamOptions streamOptions = parseStreamOptions(streamOptionsNode, losses);
        Boolean store = optionalBoolean(storeNode, "/store", "store", losses);
        // top_logprobs is kept only with logprobs: true and an int count.
        boolean logprobsGate = logprobsNode != null && logprobsNode.isBoolean() && logprobsNode.asBoolean();
        // The result is discarded; the call only records a loss for a non-boolean logprobs value.
        optionalBoolean(logprobsNode, "/logprobs", "logprobs", losses);
        if (topLogprobsNode != null && !topLogprobsNode.isNull() && !JsonNumbers.isRepresentableAsInt(topLogprobsNode)) {
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/top_logprobs",
                    "openai_chat_top_logprobs_unusable_value",
                    topLogprobsNode,
                    PathDomain.NATIVE_SOURCE,
                    Phase.INGEST));
        }
        // top_logprobs survives only when logprobs is the boolean true and the count fits an int.
        // Example: logprobs false with top_logprobs 5 yields null. logprobs has no canonical slot
        // of its own; on egress it is re-emitted as true whenever a count is present.
        Integer topLogprobs = (logprobsGate
                        && topLogprobsNode != null
                        && JsonNumbers.isRepresentableAsInt(topLogprobsNode))
                ? topLogprobsNode.asInt()
                : null;
        String safetyIdentifier = optionalText(safetyIdentifierNode, "/safety_identifier", "safety_identifier", losses);
        String promptCacheKey = optionalText(promptCacheKeyNode, "/prompt_cache_key", "prompt_cache_key", losses);

        // verbosity folds into TextConfig, which is created only when
        // verbosity or response_format exists.
        Verbosity verbosity = null;
        String verbosityValue = optionalText(verbosityNode, "/verbosity", "verbosity", losses);
        if (verbosityValue != null) {
            // An unrecognized verbosity string yields no verbosity and records no loss.
            verbosity = switch (verbosityValue) {
                case "low" -> Verbosity.LOW;
                case "medium" -> Verbosity.MEDIUM;
                case "high" -> Verbosity.HIGH;
                default -> null;
            };
        }
        // TextConfig stays null unless response_format or verbosity parsed, so egress emits
        // neither member for a request that had neither.
        TextConfig textConfig = responseFormat == null && verbosity == null ? null : new TextConfig(responseFormat, verbosity, null);

        return LlmRequest.builder()
                .model(model)
                .input(input)
                .instructions(instructions)
                .config(config)
                .tools(tools)
                .toolChoice(toolChoice)
                .text(textConfig)
                .reasoning(reasoning)
                .metadata(metadata)
                .parallelToolCalls(parallelToolCalls)
                .serviceTier(serviceTier)
                .stream(stream)
                .streamOptions(streamOptions)
                .store(store)
                .topLogprobs(topLogprobs)
                .safetyIdentifier(safetyIdentifier)
                .promptCacheKey(promptCacheKey)
                .build();
    }

    /**
     * The length of the leading run of system messages that can be folded
     * into the instructions without loss. If any message of that run carries
     * rich content or extra members, nothing is folded and 0 is returned.
     */
    static int leadingInstructionCarrierRun(JsonNode messages) {
        // Example: [system "A", system "B", user, system "C"] gives a run of 2, so "C" keeps its
        // input position. If either of the first two carries a name member or an image block, the
        // run is 0 and nothing is folded.
        int run = 0;
        while (run < messages.size() && isSystemMessage(messages.get(run))) {
            run++;
        }
        for (int index = 0; index < run; index++) {
            // All or nothing: one non-foldable message in the run stops the whole run from
            // folding, so the instructions never hold only part of the leading system block.
            if (!isLosslesslyFoldableSystemMessage(messages.get(index))) {
                return 0;
            }
        }
        return run;
    }

    private static boolean isSystemMessage(JsonNode message) {
        // path().asText() gives "" for a missing role, so non-object entries and role-less
        // messages end the run.
        return message != null && message.isObject() && "system".equals(message.path("role").asText());
    }

    private static boolean isLosslesslyFoldableSystemMessage(JsonNode message) {
        // Only role and content may appear. Any other member, such as a name, would be lost by
        // folding, so the message stays an input item.
        Iterator<String> names = message.fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            if (!"role".equals(name) && !"content".equals(name)) {
                return false;
            }
        }
        JsonNode content = message.get("content");
        if (content == null) {
            return false;
        }
        if (content.isTextual()) {
            // A blank string would add nothing to the joined instructions, so it is not folded.
            return !content.asText().isBlank();
        }
        if (!content.isArray() || content.isEmpty()) {
            return false;
        }
        for (JsonNode block : content) {
            if (!block.isObject() || !"text".equals(block.path("type").asText()) || !block.path("text").isTextual()) {
                return false;
            }
            if (block.path("text").asText().isEmpty()) {
                // Empty text would vanish from the joined instructions.
                return false;
            }
            Iterator<String> blockNames = block.fieldNames();
            while (blockNames.hasNext()) {
                String name = blockNames.next();
                if (!"type".equals(name) && !"text".equals(name)) {
                    // An extra block member has no place in the folded text.
                    return false;
                }
            }
        }
        // Double check on the joined block text: the run folds only when some non-blank text
        // results.
        String joined = JsonContent.extractPlainText(content);
        return joined != null && !joined.isBlank();
    }

    // -- Tools / tool_choice / response_format parsers ----------------------

    private ToolSpec parseToolEntry(JsonNode t, String base, List<LossEvent> losses) {
        if (t == null || !t.isObject()) {
            return null;
        }
        // Copied before any removal so dropWholeEntry reports the entry as it appeared on the
        // wire.
        JsonNode originalTool = t.deepCopy();
        ObjectNode tWc = (ObjectNode) t;
        // The wrapped shape nests the definition under "function"; the flat
        // shape carries it at the top level.
        boolean wrapped = tWc.has("function");
        JsonNode typeNode = tWc.remove("type");
        if (typeNode != null) {
            String type = requiredText(typeNode, base + "/type", "tool_type", losses);
            if (type == null) {
                return null;
            }
            if (!"function".equals(type)) {
                OpenAiChatCargo.dropWholeEntry(originalTool, base, "openai_chat_unknown_tool_type", losses);
                return null;
            }
        }
        if (wrapped) {
            JsonNode fnNode = tWc.remove("function");
            if (fnNode == null || !fnNode.isObject()) {
                return null;
            }
            ObjectNode fnWc = (ObjectNode) fnNode;
            JsonNode nameNode = fnWc.remove("name");
            String name = requiredText(nameNode, base + "/function/name", "tool_name", losses);
            if (name == null) {
                return null;
            }
            JsonNode descNode = fnWc.remove("description");
            String description = optionalText(descNode, base + "/function/description", "tool_description", losses);
            JsonNode parameters = fnWc.remove("parameters");
            JsonNode strictNode = fnWc.remove("strict");
            Boolean strict = optionalBoolean(strictNode, base + "/function/strict", "tool_strict", losses);
            // Leftover top-level and nested function members ride as cargo.
            Map<String, JsonNode> toolMeta = OpenAiChatCargo.merge(
                    OpenAiChatCargo.sweepRemainder(tWc), OpenAiChatCargo.sweepNestedRemainder(fnWc, "function"));
            return new ToolSpec(name, description, parameters, strict, toolMeta);
        }
        JsonNode nameNode = tWc.remove("name");
        String name = requiredText(nameNode, base + "/name", "tool_name", losses);
        if (name == null) {
            return null;
        }
        JsonNode descNode = tWc.remove("description");
        String description = optionalText(descNode, base + "/description", "tool_description", losses);
        JsonNode parameters = tWc.remove("parameters");
        JsonNode strictNode = tWc.remove("strict");
        Boolean strict = optionalBoolean(strictNode, base + "/strict", "tool_strict", losses);
        // Flat-shape leftovers are swept as function-nested cargo. Egress always emits the wrapped
        // shape and restores that cargo into the function object.
        Map<String, JsonNode> toolMeta = OpenAiChatCargo.sweepNestedRemainder(tWc, "function");
        return new ToolSpec(name, description, parameters, strict, toolMeta);
    }

    private static Boolean parseStreamNode(JsonNode node, List<LossEvent> losses) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        // A present non-boolean stream value is dropped.
        losses.add(LossEvent.dropped(
                PROVIDER_ID,
                "/stream",
                "openai_chat_stream_unusable_value",
                node,
                PathDomain.NATIVE_SOURCE,
                Phase.INGEST));
        return null;
    }

    private StreamOptions parseStreamOptions(JsonNode node, List<LossEvent> losses) {
        if (node == null || !node.isObject()) {
            return null;
        }
        ObjectNode soWc = (ObjectNode) node;
        JsonNode includeUsageNode = soWc.remove("include_usage");
        Boolean includeUsage =
                optionalBoolean(includeUsageNode, "/stream_options/include_usage", "stream_options_include_usage", losses);
        JsonNode includeObfuscationNode = soWc.remove("include_obfuscation");
        Boolean includeObfuscation =
                optionalBoolean(includeObfuscationNode, "/stream_options/include_obfuscation", "stream_options_include_obfuscation", losses);
        return new StreamOptions(includeObfuscation, includeUsage, OpenAiChatCargo.sweepRemainder(soWc));
    }

    /**
     * Normalize legacy OpenAI wire shapes so the canonical decomposition
     * only needs to consider the modern call format.
     */
    private ObjectNode normalizeLegacyMessage(ObjectNode msg) {
        LegacyMessageNormalizer.normalizeFunctionRoleMessage(msg);
        if ("assistant".equals(msg.path("role").asText())) {
            LegacyMessageNormalizer.normalizeAssistantFunctionCall(msg);
        }
        return msg;
    }

    private void decomposeMessage(ObjectNode msg, String base, List<Item> input, List<String> systemTexts, boolean foldAsInstructions,
            List<LossEvent> losses) {
        // Snapshot taken before role and content are removed, so an unknown role is dropped with
        // the whole source message.
        JsonNode originalMessage = msg.deepCopy();
        JsonNode roleNode = msg.remove("role");
        // A message without a string role adds nothing; a non-string role is reported as unusable.
        String role = requiredText(roleNode, base + "/role", "message_role", losses);
        if (role == null) {
            return;
        }
        // Read the content shape before the content member is removed.
        Map<String, JsonNode> emptyShape = emptyContentShapeCargo(msg);
        JsonNode content = msg.remove("content");
        switch (role) {
            case "system" -> {
                if (foldAsInstructions) {
                    systemTexts.add(JsonContent.extractPlainText(content));
                } else {
                    // A system message outside the leading run keeps its
                    // input position as a system-role item.
                    List<ContentPart> parts = parseContentParts(content, true, base + "/content", losses);
                    if (parts != null) {
                        input.add(new MessageItem(
                                null,
                                MessageItem.Role.SYSTEM,
                                parts,
                                null,
                                null,
                                OpenAiChatCargo.merge(OpenAiChatCargo.sweepRemainder(msg), emptyShape)));
                    }
                }
            }
            case "user", "developer" -> {
                List<ContentPart> parts = parseContentParts(content, true, base + "/content", losses);
                if (parts != null) {
                    input.add(new MessageItem(
                            null,
                            "user".equals(role) ? MessageItem.Role.USER : MessageItem.Role.DEVELOPER,
                            parts,
                            null,
                            null,
                            OpenAiChatCargo.merge(OpenAiChatCargo.sweepRemainder(msg), emptyShape)));
                }
            }
            case "assistant" -> decomposeAssistantMessage(msg, content, base, input, losses);
            case "tool" -> {
                // An absent/null tool content becomes "" with its shape kept
                // as cargo for exact re-emission.
                JsonNode toolCallIdNode = msg.remove("tool_call_id");
                // A tool message without a string tool_call_id is dropped, since the output cannot
                // be linked to a call.
                String toolCallId = requiredText(toolCallIdNode, base + "/tool_call_id", "tool_call_id", losses);
                if (toolCallId == null) {
                    return;
                }
                String toolContent = readToolContent(content, base + "/content", losses);
                if (toolContent == null) {
                    return;
                }
                input.add(new FunctionCallOutputItem(
                        null,
                        toolCallId,
                        FunctionCallOutputValue.of(toolContent),
                        null,
                        OpenAiChatCargo.merge(OpenAiChatCargo.sweepRemainder(msg), emptyShape)));
            }
            default -> OpenAiChatCargo.dropWholeEntry(originalMessage, base, "openai_chat_unknown_message_role", losses);
        }
    }

    private void decomposeAssistantMessage(ObjectNode msg, JsonNode content, String base, List<Item> input, List<LossEvent> losses) {
        // Message cargo rides the assistant message item; without content
        // there is no item to carry it, so it is dropped.
        JsonNode toolCalls = msg.remove("tool_calls");
        // tool_calls is removed first so it is handled as calls and not swept into the message
        // cargo.
        Map<String, JsonNode> messageCargo = OpenAiChatCargo.sweepRemainder(msg);
        List<ContentPart> parts = parseContentParts(content, false, base + "/content", losses);
        // An assistant message without content parts produces no item. Its calls follow as bare
        // FunctionCallItems, and egress regroups them into a synthetic assistant message with null
        // content.
        if (parts != null && !parts.isEmpty()) {
            input.add(new MessageItem(null, MessageItem.Role.ASSISTANT, parts, null, null, messageCargo));
        } else {
            OpenAiChatCargo.dropUnanchoredCargo(messageCargo, base, losses);
        }
        if (toolCalls != null && toolCalls.isArray()) {
            for (int callIndex = 0; callIndex < toolCalls.size(); callIndex++) {
                JsonNode tc = toolCalls.get(callIndex);
                // Non-object entries are skipped without a loss.
                if (!tc.isObject()) {
                    // A scalar call-array entry cannot own a canonical slot.
                    continue;
                }
                String callBase = base + "/tool_calls/" + callIndex;
                ObjectNode tcWc = (ObjectNode) tc;
                JsonNode originalCall = tc.deepCopy();
                JsonNode idNode = tcWc.remove("id");
                JsonNode callTypeNode = tcWc.remove("type");
                String callType = requiredText(callTypeNode, callBase + "/type", "tool_call_type", losses);
                // A null type passes this check so the call is not dropped whole here; it is still
                // skipped at the required-member check below.
                if (callType != null && !"function".equals(callType)) {
                    OpenAiChatCargo.dropWholeEntry(originalCall, callBase, "openai_chat_unknown_tool_call_type", losses);
                    continue;
                }
                JsonNode fnNode = tcWc.remove("function");
                if (fnNode == null || !fnNode.isObject()) {
                    continue;
                }
                ObjectNode fnWc = (ObjectNode) fnNode;
                JsonNode nameNode = fnWc.remove("name");
                JsonNode argsNode = fnWc.remove("arguments");
                String id = requiredText(idNode, callBase + "/id", "tool_call_id", losses);
                String name = requiredText(nameNode, callBase + "/function/name", "function_name", losses);
                String arguments = requiredText(argsNode, callBase + "/function/arguments", "function_arguments", losses);
                // A call lacking a string id, type, name or arguments yields no item. A type that
                // is present but not a string has already recorded its loss through requiredText.
                if (id == null || callType == null || name == null || arguments == null) {
                    // A call missing a required member is not emitted.
                    continue;
                }
                input.add(new FunctionCallItem(
                        null,
                        id,
                        name,
                        arguments,
                        null,
                        OpenAiChatCargo.merge(
                                OpenAiChatCargo.sweepRemainder(tcWc), OpenAiChatCargo.sweepNestedRemainder(fnWc, "function"))));
            }
        }
    }

    /**
     * Parse a message's content. Invalid blocks are dropped individually;
     * a non-string, non-array content yields null.
     */
    private @Nullable List<ContentPart> parseContentParts(JsonNode content, boolean input, String base, List<LossEvent> losses) {
        // Absent or null content gives an empty part list, not null. The message item is still
        // created, and its shape marker lets egress restore absent versus null.
        if (content == null || content.isNull()) {
            return List.of();
        }
        if (content.isTextual()) {
            return List.of(
                    input ? new ContentPart.InputText(content.asText(), null) :
                    new ContentPart.OutputText(content.asText(), null, null, null));
        }
        if (!content.isArray()) {
            dropScalar(losses, base, "content", content);
            // Null tells the caller to add no item for this message; the empty list above still
            // yields an item.
            return null;
        }
        List<ContentPart> parts = new ArrayList<>();
        for (int index = 0; index < content.size(); index++) {
            ContentPart cp = parseContentBlock(content.get(index), input, base + "/" + index, losses);
            if (cp != null) {
                parts.add(cp);
            }
        }
        return parts;
    }

    /**
     * Parse one content block. Unknown input block types are kept as
     * provider content parts; unknown output block types are dropped.
     */
    private @Nullable ContentPart parseContentBlock(JsonNode block, boolean input, String base, List<LossEvent> losses) {
        if (!block.isObject()) {
            return null;
        }
        JsonNode originalBlock = block.deepCopy();
        ObjectNode bWc = (ObjectNode) block;
        JsonNode typeNode = bWc.remove("type");
        String type = requiredText(typeNode, base + "/type", "content_type", losses);
        if (type == null) {
            return null;
        }
        return switch (type) {
            case "text" -> {
                JsonNode textNode = bWc.remove("text");
                String text = requiredText(textNode, base + "/text", "content_text", losses);
                if (text == null) {
                    yield null;
                }
                Map<String, JsonNode> cargo = OpenAiChatCargo.sweepRemainder(bWc);
                yield input
                        ? new ContentPart.InputText(text, cargo)
                        : new ContentPart.OutputText(text, null, null, cargo);
            }
            case "refusal" -> {
                JsonNode refusalNode = bWc.remove("refusal");
                String refusal = requiredText(refusalNode, base + "/refusal", "refusal", losses);
                yield refusal == null ? null : new ContentPart.Refusal(refusal, OpenAiChatCargo.sweepRemainder(bWc));
            }
            case "image_url" -> {
                JsonNode imgNode = bWc.remove("image_url");
                if (imgNode == null || !imgNode.isObject()) {
                    yield null;
                }
                ObjectNode imgWc = (ObjectNode) imgNode;
                JsonNode urlNode = imgWc.remove("url");
                JsonNode detailNode = imgWc.remove("detail");
                String url = requiredText(urlNode, base + "/image_url/url", "image_url", losses);
                if (url == null) {
                    yield null;
                }
                yield ((ContentPart)
                        new ContentPart.InputImage(
                                url,
                                optionalText(detailNode, base + "/image_url/detail", "image_detail", losses),
                                null,
                                OpenAiChatCargo.merge(
                                        OpenAiChatCargo.sweepRemainder(bWc), OpenAiChatCargo.sweepNestedRemainder(imgWc, "image_url"))));
            }
            case "input_audio" -> {
                JsonNode aNode = bWc.remove("input_audio");
                if (aNode == null || !aNode.isObject()) {
                    yield null;
                }
                ObjectNode aWc = (ObjectNode) aNode;
                JsonNode dataNode = aWc.remove("data");
                JsonNode formatNode = aWc.remove("format");
                String data = requiredText(dataNode, base + "/input_audio/data", "audio_data", losses);
                String format = requiredText(formatNode, base + "/input_audio/format", "audio_format", losses);
                if (data == null || format == null) {
                    yield null;
                }
                yield new ContentPart.InputAudio(
                                data,
                                format,
                                OpenAiChatCargo.merge(
                                        OpenAiChatCargo.sweepRemainder(bWc), OpenAiChatCargo.sweepNestedRemainder(aWc, "input_audio")));
            }
            case "file" -> {
                JsonNode fNode = bWc.remove("file");
                if (fNode == null || !fNode.isObject()) {
                    yield null;
                }
                // file_data maps to the part's url; remaining members ride as cargo.
                ObjectNode fWc = (ObjectNode) fNode;
                JsonNode fileDataNode = fWc.remove("file_data");
                JsonNode filenameNode = fWc.remove("filename");
                JsonNode fileIdNode = fWc.remove("file_id");
                yield new ContentPart.InputFile(
                                optionalText(fileDataNode, base + "/file/file_data", "file_data", losses),
                                null,
                                optionalText(filenameNode, base + "/file/filename", "file_filename", losses),
                                optionalText(fileIdNode, base + "/file/file_id", "file_id", losses),
                                OpenAiChatCargo.merge(
                                        OpenAiChatCargo.sweepRemainder(bWc), OpenAiChatCargo.sweepNestedRemainder(fWc, "file")));
            }
            default -> {
                if (input) {
                    // provider_metadata moves under the namespaced key. Every other remaining
                    // member, type excluded, goes into data, and egress emits data members back
                    // onto the block.
                    JsonNode providerMetadataNode = bWc.remove("provider_metadata");
                    Map<String, JsonNode> data = new LinkedHashMap<>();
                    bWc.fields().forEachRemaining(e -> data.put(e.getKey(), e.getValue()));
                    Map<String, JsonNode> providerMetadata =
                            providerMetadataNode == null ? null : Map.of("openai-chat:provider_metadata", providerMetadataNode);
                    yield new ContentPart.ProviderContentPart("openai-chat", type, data, providerMetadata);
                }
                // Only output (assistant) content drops unknown block types. Input roles keep them
                // as provider content parts.
                OpenAiChatCargo.dropWholeEntry(originalBlock, base, "openai_chat_unknown_output_content_type", losses);
                yield null;
            }
        };
    }

    /**
     * Tool-message {@code content}: a string passes through; text blocks of
     * an array are joined with newlines, other blocks contribute nothing.
     * Absent/null content and an empty array yield {@code ""}.
     *
     * <p>Returns null when an array had members but none contributed text,
     * or when the content is neither string nor array; the caller then drops
     * the message.
     */
    private @Nullable String readToolContent(JsonNode content, String base, List<LossEvent> losses) {
        if (content == null || content.isNull()) {
            return "";
        }
        if (content.isTextual()) {
            return content.asText();
        }
        if (content.isArray()) {
            StringBuilder sb = new StringBuilder();
            boolean hadMembers = false;
            boolean retainedText = false;
            for (int index = 0; index < content.size(); index++) {
                hadMembers = true;
                JsonNode block = content.get(index);
                String blockBase = base + "/" + index;
                // For a non-object block, get returns null, so the block is skipped without a
                // loss.
                String type = requiredText(block.get("type"), blockBase + "/type", "content_type", losses);
                if ("text".equals(type)) {
                    String text = requiredText(block.get("text"), blockBase + "/text", "content_text", losses);
                    if (text != null) {
                        retainedText = true;
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(text);
                    }
                }
            }
            // Examples: [] gives "", and [text "a", text "b"] gives "a\nb". [image only] gives
            // null, so the tool message is dropped.
            return hadMembers && !retainedText ? null : sb.toString();
        }
        dropScalar(losses, base, "content", content);
        return null;
    }

    private ToolChoice parseToolChoice(JsonNode node, List<LossEvent> losses) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isTextual()) {
            // Bare strings have no object to carry any other member.
            return switch (node.asText()) {
                case "auto" -> new ToolChoice.Auto(null);
                case "none" -> new ToolChoice.None(null);
                case "required" -> new ToolChoice.Required(null);
                default -> {
                    OpenAiChatCargo.dropWholeEntry(node, "/tool_choice", "openai_chat_unknown_tool_choice", losses);
                    yield null;
                }
            };
        }
        // Non-string, non-object choices are ignored without a loss.
        if (!node.isObject()) {
            return null;
        }
        JsonNode original = node.deepCopy();
        ObjectNode tcWc = (ObjectNode) node;
        JsonNode typeNode = tcWc.remove("type");
        String type = requiredText(typeNode, "/tool_choice/type", "tool_choice_type", losses);
        if (type == null) {
            return null;
        }
        if ("function".equals(type)) {
            JsonNode fnNode = tcWc.remove("function");
            if (fnNode != null && fnNode.isObject()) {
                ObjectNode fnWc = (ObjectNode) fnNode;
                JsonNode nameNode = fnWc.remove("name");
                String name = requiredText(nameNode, "/tool_choice/function/name", "tool_choice_name", losses);
                if (name == null) {
                    return null;
                }
                return new ToolChoice.Named(
                        name,
                        OpenAiChatCargo.merge(
                                        OpenAiChatCargo.sweepRemainder(tcWc), OpenAiChatCargo.sweepNestedRemainder(fnWc, "function")));
            }
            // Without a function object, fall back to the flat legacy name.
            JsonNode nameNode = tcWc.remove("name");
            if (nameNode != null) {
                String name = requiredText(nameNode, "/tool_choice/name", "tool_choice_name", losses);
                if (name == null) {
                    return null;
                }
                return new ToolChoice.Named(name, OpenAiChatCargo.sweepRemainder(tcWc));
            }
        }
        // Reached for any type other than function, or a function choice with neither a function
        // object nor a flat name; the whole choice is recorded as dropped.
        OpenAiChatCargo.dropWholeEntry(original, "/tool_choice", "openai_chat_unknown_tool_choice", losses);
        return null;
    }

    private ResponseFormat parseResponseFormat(JsonNode rf, List<LossEvent> losses) {
        if (rf == null || rf.isNull()) {
            return null;
        }
        // A non-object response_format is ignored without a loss.
        if (!rf.isObject()) {
            return null;
        }
        JsonNode original = rf.deepCopy();
        ObjectNode rfWc = (ObjectNode) rf;
        JsonNode typeNode = rfWc.remove("type");
        String type = requiredText(typeNode, "/response_format/type", "response_format_type", losses);
        if (type == null) {
            return null;
        }
        return switch (type) {
            case "text" -> new ResponseFormat.Text(OpenAiChatCargo.sweepRemainder(rfWc));
            case "json_object" -> new ResponseFormat.JsonObject(OpenAiChatCargo.sweepRemainder(rfWc));
            case "json_schema" -> {
                JsonNode innerNode = rfWc.remove("json_schema");
                if (innerNode == null || !innerNode.isObject()) {
                    yield null;
                }
                ObjectNode innerWc = (ObjectNode) innerNode;
                JsonNode nameNode = innerWc.remove("name");
                JsonNode descNode = innerWc.remove("description");
                JsonNode schemaNode = innerWc.remove("schema");
                JsonNode strictNode = innerWc.remove("strict");
                String name = requiredText(nameNode, "/response_format/json_schema/name", "response_format_name", losses);
                if (name == null) {
                    yield null;
                }
                String description = optionalText(
                        descNode,
                        "/response_format/json_schema/description",
                        "response_format_description",
                        losses);
                Boolean strict = optionalBoolean(strictNode, "/response_format/json_schema/strict", "response_format_strict", losses);
                Map<String, JsonNode> responseFormatMetadata = OpenAiChatCargo.merge(
                        OpenAiChatCargo.sweepRemainder(rfWc), OpenAiChatCargo.sweepNestedRemainder(innerWc, "json_schema"));
                // Canonical strict is a plain boolean that defaults to false. This marker keeps a
                // source without a boolean strict from gaining "strict": false on egress.
                if (strictNode == null || strictNode.isNull() || !strictNode.isBoolean()) {
                    // No boolean strict on the source: mark it so egress omits
                    // the key instead of emitting a false.
                    responseFormatMetadata = responseFormatMetadata == null
                            ? new LinkedHashMap<>()
                            : new LinkedHashMap<>(responseFormatMetadata);
                    responseFormatMetadata.put("llmbridge:omit_json_schema_strict", JNF.booleanNode(true));
                }
                yield new ResponseFormat.JsonSchema(name, description, schemaNode, Boolean.TRUE.equals(strict), null,
                        responseFormatMetadata);
            }
            default -> {
                OpenAiChatCargo.dropWholeEntry(original, "/response_format", "openai_chat_unknown_response_format_type", losses);
                yield null;
            }
        };
    }

    /**
     * Required string slot: a missing member yields null silently; a
     * non-string value is recorded as an unusable-value loss.
     */
    private static @Nullable String requiredText(@Nullable JsonNode node, String pointer, String leaf, List<LossEvent> losses) {
        // Unlike optionalText, an explicit JSON null here is not silent; it is recorded as an
        // unusable value.
        if (node == null) {
            return null;
        }
        if (node.isTextual()) {
            return node.textValue();
        }
        dropScalar(losses, pointer, leaf, node);
        return null;
    }

    /**
     * Optional string slot: missing or JSON null yields null silently; any
     * other non-string value is recorded as an unusable-value loss.
     */
    private static @Nullable String optionalText(@Nullable JsonNode node, String pointer, String leaf, List<LossEvent> losses) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isTextual()) {
            return node.textValue();
        }
        dropScalar(losses, pointer, leaf, node);
        return null;
    }

    /**
     * Optional boolean slot: missing or JSON null yields null silently; any
     * other non-boolean value is recorded as an unusable-value loss.
     */
    private static @Nullable Boolean optionalBoolean(@Nullable JsonNode node, String pointer, String leaf, List<LossEvent> losses) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        dropScalar(losses, pointer, leaf, node);
        return null;
    }

    private static void dropScalar(List<LossEvent> losses, String pointer, String leaf, JsonNode node) {
        losses.add(LossEvent.dropped(
                PROVIDER_ID,
                pointer,
                "openai_chat_" + leaf + "_unusable_value",
                node,
                PathDomain.NATIVE_SOURCE,
                Phase.INGEST));
    }

    // Visible for tests.
    ObjectMapper mapper() {
        return mapper;
    }
}
