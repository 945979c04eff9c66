/*
 * Translates OpenAI Responses API JSON to and from the canonical LlmResponse model, and serves as
 * the shared codec for items, content parts, annotations, logprobs, usage, tools, tool choice,
 * text and reasoning configuration. Ingest works on a deep copy of each native object: typed
 * members are removed from the copy as they are read, and whatever remains is captured as
 * openai-responses: cargo so that egress can put it back. Egress walks the canonical records,
 * writes the typed members, then restores that cargo and, on a relay target, carries the other
 * metadata keys in provider_metadata. Every unreadable or unrepresentable value becomes a
 * LossEvent in the caller's list. The shape markers recorded on ingest let egress reproduce short
 * forms, absent counts and hosted-tool order.
 */
package io.elbetix.llmbridge4j.openai.responses;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.internal.fidelity.RelayCarriageCodec;
import io.elbetix.llmbridge4j.core.model.InputTokensDetails;
import io.elbetix.llmbridge4j.core.model.OutputTokensDetails;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.model.ResponseFormat;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ToolSpec;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.model.Citation;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.IncompleteDetails;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.LogProb;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ProviderItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningSummary;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier;
import io.elbetix.llmbridge4j.core.or.v1.model.TextConfig;
import io.elbetix.llmbridge4j.core.or.v1.model.TopLogProb;
import io.elbetix.llmbridge4j.core.or.v1.model.Truncation;
import io.elbetix.llmbridge4j.core.or.v1.model.Verbosity;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.core.util.OpenWorldCargo;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.elbetix.llmbridge4j.core.util.RelayCargo;
import io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys;
import io.elbetix.llmbridge4j.openai.common.OpenAiErrorEnvelopes;
import io.elbetix.llmbridge4j.openai.common.OpenAiResponseConstruction;
import io.elbetix.llmbridge4j.openai.common.OpenAiWireParsers;
import io.elbetix.llmbridge4j.openai.responses.internal.OpenAiResponsesHostedToolHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Maps between the OpenAI Responses API response body and the canonical {@link LlmResponse}, and
 * holds the item, content-part, annotation, logprob, usage, tool and metadata codecs that the stream
 * transformer, the stream encoder and the adapter's request mapping share. Native members with no
 * canonical slot ride as {@code "openai-responses:"} cargo; what cannot be carried is reported in the
 * caller's loss list. A {@code null} loss list means losses are not collected.
 */
public final class OpenAiResponsesResponseMapper {

    /**
     * One node factory for every object, array and scalar node this mapper builds, on both the
     * ingest and the egress side.
     */
    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;
    /**
     * Stamped on every loss event this mapper records, and compared against ProviderItem and
     * ProviderContentPart owners so that only this provider's own entries are emitted again.
     */
    static final String PROVIDER_ID = "openai-responses";
    /**
     * Cargo keys start with this prefix. On egress the keys with this prefix are written back as
     * native members, and on a relay target the keys without it go into provider_metadata instead.
     */
    static final String PREFIX = "openai-responses:";

    /** The arrived wire status, kept when the typed status cannot say it ({@code queued}, unknown values). */
    static final String META_STATUS = PREFIX + "status";

    /** Raw non-function tool entries; other adapters read this key to report dropped hosted tools. */
    static final String META_HOSTED_TOOLS = PREFIX + "_hosted_tools";

    /** Positions of the hosted tools in the native tools array, kept only when they were not trailing. */
    static final String META_HOSTED_TOOL_POSITIONS = PREFIX + "_hosted_tool_positions";

    /** Usage-details markers: the details object arrived without this count. */
    static final String META_CACHED_TOKENS_ABSENT = PREFIX + "cached_tokens_absent";
    static final String META_REASONING_TOKENS_ABSENT = PREFIX + "reasoning_tokens_absent";

    /**
     * Shape markers. They sit in the reserved namespace, so other adapters skip them, and record only
     * where the source deviated from the default emission (typed items, array content, array input).
     */
    static final String MARKER_PREFIX = "llmbridge:openai_responses_";
    /**
     * Set on a message that arrived without a type member. Egress consumes it and leaves out
     * "type" only on the request side.
     */
    static final String MARK_UNTYPED = MARKER_PREFIX + "untyped";
    static final String MARK_CONTENT_STRING = MARKER_PREFIX + "content_string";
    static final String MARK_INPUT_STRING = MARKER_PREFIX + "input_string";
    /**
     * Holds the field name, file_url or file_data, when an input file arrived under the field that
     * defaultFileField would not choose for its value. Without it, egress would move the value to
     * the other field.
     */
    static final String MARK_FILE_FIELD = MARKER_PREFIX + "file_field";

    /** The error envelope's inferred HTTP status; it never rides the wire metadata bag. */
    private static final String HTTP_STATUS_CODE = "http_status_code";

    /**
     * Reuses the hosted-tool helper's reason code, so cargo collisions found here and in that
     * helper are reported under one code.
     */
    private static final String COLLISION_REASON = OpenAiResponsesHostedToolHelper.CARGO_COLLISION_REASON;

    /**
     * Handed to the hosted-tool helper when it parses and emits hosted tool call items.
     */
    private final ObjectMapper mapper;
    /**
     * Fills in the success-response fields (response id, creation time) in fromCanonical before
     * emission.
     */
    private final OpenAiResponseConstruction responseConstruction;

    /**
     * The public entry point uses the system response-construction strategy. The package-private
     * constructor lets another strategy be injected.
     */
    public OpenAiResponsesResponseMapper(ObjectMapper mapper) {
        this(mapper, OpenAiResponseConstruction.system());
    }

    /** Constructor with an injected response-construction strategy. */
    OpenAiResponsesResponseMapper(ObjectMapper mapper, OpenAiResponseConstruction responseConstruction) {
        this.mapper = mapper;
        this.responseConstruction = responseConstruction;
    }

    // ---------------------------------------------------------------------------------------------
    // Shared scalar readers
    // ---------------------------------------------------------------------------------------------

    /**
     * Required text member. An absent member yields {@code defaultValue}; without a default it is
     * recorded as a loss, like a present member that is not a string (JSON null included).
     */
    public static @Nullable String readText(
        @Nullable JsonNode node, String path, String reasonCode, @Nullable String defaultValue,
        @Nullable List<LossEvent> losses
    ) {
        // An absent member is quiet only when a default exists. For example, a missing member with
        // default "auto" returns "auto" and records nothing, while a missing member without a
        // default returns null with a loss whose value is null. A JSON null is not a missing node,
        // so it falls through to the loss below with the null node attached.
        if (node == null || node.isMissingNode()) {
            if (defaultValue == null) dropNative(losses, path, reasonCode, null);
            return defaultValue;
        }
        // textValue is only reached for textual nodes, so a number such as 5 is never turned into
        // the text "5".
        if (node.isTextual()) return node.textValue();
        dropNative(losses, path, reasonCode, node);
        return null;
    }

    /** Optional text member: absent or JSON null reads as absent; any other non-string is a loss. */
    public static @Nullable String readOptionalText(
        @Nullable JsonNode node, String path, String reasonCode, @Nullable List<LossEvent> losses
    ) {
        // Unlike readText, a JSON null here is simply absent and produces no loss. Only a present
        // value of the wrong kind, such as an array or a number, is recorded.
        if (node == null || node.isMissingNode() || node.isNull()) return null;
        if (node.isTextual()) return node.textValue();
        dropNative(losses, path, reasonCode, node);
        return null;
    }

    /** Required 32-bit integral member; absent, null, fractional or out-of-range values are losses. */
    public static @Nullable Integer readInt(
        @Nullable JsonNode node, String path, String reasonCode, @Nullable List<LossEvent> losses
    ) {
        // JsonNumbers decides whether the node fits an int. When it fails, the loss carries the
        // node itself, except for Java null or a missing node, which gives a loss with no value. A
        // JSON null is neither, so it is recorded as a NullNode value.
        if (node != null && JsonNumbers.isRepresentableAsInt(node)) return node.intValue();
        dropNative(losses, path, reasonCode, node == null || node.isMissingNode() ? null : node);
        return null;
    }

    /** Required 64-bit integral member, the {@link #readInt} counterpart for longs. */
    public static @Nullable Long readLong(
        @Nullable JsonNode node, String path, String reasonCode, @Nullable List<LossEvent> losses
    ) {
        // Same rules as readInt, with the 64-bit check. It is used for epoch timestamps such as
        // created_at, which can exceed the int range.
        if (node != null && JsonNumbers.isRepresentableAsLong(node)) return node.longValue();
        dropNative(losses, path, reasonCode, node == null || node.isMissingNode() ? null : node);
        return null;
    }

    private static @Nullable Integer readOptionalInt(
        @Nullable JsonNode node, String path, String reasonCode, @Nullable List<LossEvent> losses
    ) {
        // Callers pass the result of ObjectNode.remove or get, which is Java null when the member
        // is absent. That case and JSON null both read as absent; any other node must pass readInt
        // or becomes a loss.
        return node == null || node.isNull() ? null : readInt(node, path, reasonCode, losses);
    }

    private static @Nullable Long readOptionalLong(
        @Nullable JsonNode node, String path, String reasonCode, @Nullable List<LossEvent> losses
    ) {
        // The optional long counterpart used for created_at and completed_at.
        return node == null || node.isNull() ? null : readLong(node, path, reasonCode, losses);
    }

    private static @Nullable BigDecimal readDecimal(
        @Nullable JsonNode node, String path, String reasonCode, @Nullable List<LossEvent> losses
    ) {
        // Used for sampling parameters and logprob values. The result is a BigDecimal, so the
        // typed fields keep a decimal value instead of a double.
        if (node != null && JsonNumbers.isRepresentableAsDecimal(node)) return node.decimalValue();
        dropNative(losses, path, reasonCode, node);
        return null;
    }

    private static @Nullable BigDecimal readOptionalDecimal(
        @Nullable JsonNode node, String path, String reasonCode, @Nullable List<LossEvent> losses
    ) {
        // JSON null and absence read as absent; anything else must pass readDecimal.
        return node == null || node.isNull() ? null : readDecimal(node, path, reasonCode, losses);
    }

    /**
     * Only real JSON booleans are accepted. A string such as "true" is recorded as a loss and is
     * not coerced.
     */
    private static @Nullable Boolean readOptionalBoolean(
        @Nullable JsonNode node, String path, String reasonCode, @Nullable List<LossEvent> losses
    ) {
        if (node == null || node.isNull()) return null;
        if (node.isBoolean()) return node.booleanValue();
        dropNative(losses, path, reasonCode, node);
        return null;
    }

    /**
     * Removes an enum-valued member and maps it. A string the enum does not know is put back into
     * the working copy, so it rides as cargo and is emitted again verbatim.
     */
    static <T> @Nullable T takeEnum(
        ObjectNode wc, String field, String path, @Nullable List<LossEvent> losses, Function<String, T> parse
    ) {
        // The member is removed first so that a known value does not also stay behind in the
        // working copy as cargo. The caller must run takeEnum before capturing cargo(wc).
        JsonNode node = wc.remove(field);
        // With path "" and field "truncation", the loss path is "/truncation" and the reason code
        // is openai_responses_truncation_unusable_value. A non-string value is recorded here and
        // stays removed.
        String text = readOptionalText(node, path + "/" + field, reason(field), losses);
        if (text == null) return null;
        T value = parse.apply(text);
        // For example, truncation "auto" maps to AUTO and is gone from wc, while an unrecognised
        // string makes parse return null. The original node is then set back, so cargo(wc) picks
        // it up and egress writes it unchanged.
        if (value == null) wc.set(field, node);
        return value;
    }

    // ---------------------------------------------------------------------------------------------
    // Native → canonical: the response body
    // ---------------------------------------------------------------------------------------------

    /**
     * Reads a Responses API response body. The typed members go to their canonical slots, the wire
     * {@code metadata} bag to the response metadata, the rest of the root to {@code openai-responses:}
     * cargo; an {@code error} object is decoded through the shared OpenAI error envelope.
     */
    LlmResponse toCanonical(JsonNode nativeResponse, List<LossEvent> losses, boolean relay) {
        // A non-object body is a caller error and throws, unlike every nested member, which is
        // reported as a loss instead.
        if (!(nativeResponse instanceof ObjectNode root)) {
            throw new IllegalArgumentException("OpenAI Responses response must be a JSON object");
        }
        // Every typed read below removes its member from this copy, so the caller's tree is never
        // mutated and whatever is left at the end is exactly the root cargo.
        ObjectNode wc = root.deepCopy();
        // id and model are optional here; they are also passed to the error decoder further down.
        String id = readOptionalText(wc.remove("id"), "/id", reason("id"), losses);
        String model = readOptionalText(wc.remove("model"), "/model", reason("model"), losses);
        // Timestamps use the 64-bit reader because epoch seconds are stored as Long.
        Long createdAt = readOptionalLong(wc.remove("created_at"), "/created_at", reason("created_at"), losses);
        Long completedAt = readOptionalLong(wc.remove("completed_at"), "/completed_at", reason("completed_at"), losses);
        // Only the expected object tag is implied by the canonical form; any other tag rides as cargo.
        if ("response".equals(wc.path("object").asText(null))) wc.remove("object");

        // A LinkedHashMap keeps insertion order. The wire bag comes first, then the status, filter
        // and hosted-tool keys, then the root cargo, and finally any error metadata.
        Map<String, JsonNode> metadata = new LinkedHashMap<>();
        // The relay flag decides whether reserved keys in the wire bag are trusted and the
        // carriage envelope is decoded, or whether those keys are dropped.
        readTopLevelRelayMetadata(wc.remove("metadata"), metadata, losses, relay);

        // The error member is removed now so it never becomes cargo. It is decoded only at the
        // end, but its presence already decides the default status below.
        JsonNode errorNode = wc.remove("error");
        // The status node is kept alongside its text because an untypable value is stored verbatim
        // under META_STATUS.
        JsonNode statusNode = wc.remove("status");
        String statusText = readOptionalText(statusNode, "/status", reason("status"), losses);
        ResponseStatus status = mapStatus(statusText);
        // For example, "queued" maps to IN_PROGRESS but is also kept under META_STATUS, so egress
        // writes "queued" again instead of "in_progress". An unknown string such as "xyz" is kept
        // the same way.
        if (statusText != null && (status == null || "queued".equals(statusText))) {
            // The typed status cannot say this value; keep it on a stable key so it is emitted again.
            metadata.put(META_STATUS, statusNode.deepCopy());
            // For an unknown status the canonical form needs some value. INCOMPLETE is used, and
            // the coerced loss records both the original node and the substituted "incomplete".
            if (status == null) {
                add(losses, LossEvent.coerced(PROVIDER_ID, "/status", "openai_responses_unknown_status",
                    statusNode, TextNode.valueOf("incomplete"), PathDomain.NATIVE_SOURCE, Phase.INGEST));
                status = ResponseStatus.INCOMPLETE;
            }
        }
        // No usable status (absent, JSON null or a non-string already recorded as a loss): an
        // error object implies FAILED, and anything else is taken as COMPLETED.
        if (status == null) {
            status = errorNode != null && errorNode.isObject() ? ResponseStatus.FAILED : ResponseStatus.COMPLETED;
        }

        IncompleteDetails incompleteDetails = null;
        JsonNode incompleteNode = wc.remove("incomplete_details");
        // The reason is required. Without a usable reason the whole incomplete_details object is
        // dropped, since readText has already recorded the loss. Any other members ride as cargo
        // on the IncompleteDetails.
        if (incompleteNode instanceof ObjectNode incompleteObject) {
            ObjectNode dwc = incompleteObject.deepCopy();
            String reasonText = readText(dwc.remove("reason"), "/incomplete_details/reason", reason("incomplete_reason"), null, losses);
            if (reasonText != null) incompleteDetails = new IncompleteDetails(reasonText, cargo(dwc));
        } else if (incompleteNode != null && !incompleteNode.isNull()) {
            // A non-object, non-null incomplete_details, such as a string, is dropped whole.
            dropNative(losses, "/incomplete_details", reason("incomplete_details"), incompleteNode);
        }

        List<Item> output = new ArrayList<>();
        JsonNode outputNode = wc.remove("output");
        // Entries that fail to parse are skipped. Their losses use the wire index, so the paths
        // still point at the native entry even though later canonical items shift down.
        if (outputNode != null && outputNode.isArray()) {
            for (int i = 0; i < outputNode.size(); i++) {
                Item item = parseOutputItem(outputNode.get(i), i, losses, relay);
                if (item != null) output.add(item);
            }
        } else if (outputNode != null && !outputNode.isNull()) {
            // An output member that is neither an array nor null is dropped whole, and the
            // response then has an empty output list.
            dropNative(losses, "/output", reason("output"), outputNode);
        }

        // Usage and its detail objects are decoded with the same relay rules for nested
        // provider_metadata.
        Usage usage = mapResponsesUsage(wc.remove("usage"), "/usage", losses, relay);
        String previousResponseId = readOptionalText(wc.remove("previous_response_id"), "/previous_response_id", reason("previous_response_id"), losses);
        // Instructions given as input items (prompt templates) have no canonical slot and ride as cargo.
        String instructions = null;
        // Only a string or null is read as instructions. Any other value, such as an array of
        // input items, is left in wc and so rides as root cargo.
        if (wc.path("instructions").isTextual() || wc.path("instructions").isNull()) {
            instructions = readOptionalText(wc.remove("instructions"), "/instructions", reason("instructions"), losses);
        }
        // Function tools become ToolSpecs. Hosted entries and their positions come back raw and
        // are stored in the metadata further down.
        ParsedTools tools = parseTools(wc.remove("tools"), "/tools", losses, relay);
        // Each take* helper removes its member from wc and may put an unknown value back. All of
        // them must therefore run before cargo(wc) is captured at the end.
        ToolChoice toolChoice = takeToolChoice(wc, losses);
        // The path argument is the empty root, so losses land on /truncation.
        Truncation truncation = takeEnum(wc, "truncation", "", losses, OpenAiResponsesResponseMapper::mapTruncation);
        Boolean parallelToolCalls = readOptionalBoolean(wc.remove("parallel_tool_calls"), "/parallel_tool_calls", reason("parallel_tool_calls"), losses);
        BigDecimal temperature = readOptionalDecimal(wc.remove("temperature"), "/temperature", reason("temperature"), losses);
        BigDecimal topP = readOptionalDecimal(wc.remove("top_p"), "/top_p", reason("top_p"), losses);
        BigDecimal presencePenalty = readOptionalDecimal(wc.remove("presence_penalty"), "/presence_penalty", reason("presence_penalty"), losses);
        BigDecimal frequencyPenalty = readOptionalDecimal(wc.remove("frequency_penalty"), "/frequency_penalty", reason("frequency_penalty"), losses);
        Integer topLogprobs = readOptionalInt(wc.remove("top_logprobs"), "/top_logprobs", reason("top_logprobs"), losses);
        ReasoningConfig reasoning = takeReasoning(wc, losses);
        Integer maxOutputTokens = readOptionalInt(wc.remove("max_output_tokens"), "/max_output_tokens", reason("max_output_tokens"), losses);
        Integer maxToolCalls = readOptionalInt(wc.remove("max_tool_calls"), "/max_tool_calls", reason("max_tool_calls"), losses);
        Boolean store = readOptionalBoolean(wc.remove("store"), "/store", reason("store"), losses);
        Boolean background = readOptionalBoolean(wc.remove("background"), "/background", reason("background"), losses);
        // Service tier parsing is delegated to the shared OpenAI wire parser, and an unknown tier
        // string stays in wc as cargo.
        ServiceTier serviceTier = takeEnum(wc, "service_tier", "", losses, OpenAiResponsesResponseMapper::mapServiceTier);
        String safetyIdentifier = readOptionalText(wc.remove("safety_identifier"), "/safety_identifier", reason("safety_identifier"), losses);
        String promptCacheKey = readOptionalText(wc.remove("prompt_cache_key"), "/prompt_cache_key", reason("prompt_cache_key"), losses);
        TextConfig text = takeTextConfig(wc, losses);

        // Azure content filter results keep the key the stream transformer uses.
        JsonNode filters = wc.remove("content_filters");
        // Stored under the shared metadata key the stream transformer uses, so egress can find and
        // write content_filters back from either source.
        if (filters != null && !filters.isNull()) {
            metadata.put(OpenAiResponsesMetadata.AZURE_CONTENT_FILTERS.key(), filters);
        }
        // Raw hosted tool entries ride in metadata because ToolSpec has no form for them. Egress
        // reads these two keys to rebuild the native tools array.
        if (tools.hosted() != null) metadata.put(META_HOSTED_TOOLS, tools.hosted());
        if (tools.positions() != null) metadata.put(META_HOSTED_TOOL_POSITIONS, tools.positions());
        // Root cargo is added last with putIfAbsent semantics, so keys already placed (status,
        // filters, hosted tools) keep their values and a clashing cargo key becomes a collision
        // loss.
        putCargo(metadata, cargo(wc), losses);

        // All typed slots are set in one chain. Error and metadata follow once the error object
        // has been decoded.
        LlmResponse.Builder builder = LlmResponse.builder()
            .id(id)
            .model(model)
            .createdAt(createdAt)
            .completedAt(completedAt)
            .status(status)
            .incompleteDetails(incompleteDetails)
            .previousResponseId(previousResponseId)
            .instructions(instructions)
            .output(output)
            .usage(usage)
            .tools(tools.tools())
            .toolChoice(toolChoice)
            .truncation(truncation)
            .parallelToolCalls(parallelToolCalls)
            .temperature(temperature)
            .topP(topP)
            .presencePenalty(presencePenalty)
            .frequencyPenalty(frequencyPenalty)
            .topLogprobs(topLogprobs)
            .reasoning(reasoning)
            .maxOutputTokens(maxOutputTokens)
            .maxToolCalls(maxToolCalls)
            .store(store)
            .background(background)
            .serviceTier(serviceTier)
            .safetyIdentifier(safetyIdentifier)
            .promptCacheKey(promptCacheKey)
            .text(text);

        // Only a JSON object counts as an error. A string or number error is dropped as a native
        // loss below instead.
        if (errorNode != null && errorNode.isObject()) {
            // Only the error object goes through the envelope decoder: the rest of the root is
            // already typed above, so none of it may turn into envelope root cargo.
            ObjectNode envelope = JNF.objectNode();
            // The error node sits alone under a fresh envelope root, so the envelope parser sees
            // nothing else of this body.
            envelope.set("error", errorNode);
            // id, model and createdAt are passed in for the envelope's own response. sink supplies
            // a throwaway list when the caller collects no losses.
            LlmResponse parsed = OpenAiErrorEnvelopes.parseErrorResponse(
                envelope, PROVIDER_ID, "OpenAI Responses", id, model, createdAt, sink(losses));
            // Only the decoded error and the envelope metadata are taken from the parsed response;
            // its other fields are ignored.
            builder.error(parsed.error());
            if (parsed.metadata() != null) metadata.putAll(parsed.metadata());
        } else if (errorNode != null && !errorNode.isNull()) {
            dropNative(losses, "/error", reason("error"), errorNode);
        }
        // An empty metadata map is stored as null, so a response without wire metadata or cargo
        // carries no metadata at all.
        return builder.metadata(metadata.isEmpty() ? null : metadata).build();
    }

    /**
     * queued and in_progress both map to IN_PROGRESS. toCanonical keeps queued apart through
     * META_STATUS. Unknown strings give null.
     */
    private static @Nullable ResponseStatus mapStatus(@Nullable String status) {
        if (status == null) return null;
        return switch (status) {
            case "completed" -> ResponseStatus.COMPLETED;
            case "in_progress", "queued" -> ResponseStatus.IN_PROGRESS;
            case "failed" -> ResponseStatus.FAILED;
            case "incomplete" -> ResponseStatus.INCOMPLETE;
            case "cancelled" -> ResponseStatus.CANCELLED;
            default -> null;
        };
    }

    /**
     * Decodes one {@code output[]} entry; loss paths point at {@code /output/<outputIndex>}. Returns
     * {@code null} when the entry has no canonical form (its losses are recorded).
     */
    public @Nullable Item parseOutputItem(
        @Nullable JsonNode entry, int outputIndex, @Nullable List<LossEvent> losses, boolean relay
    ) {
        // The output index is folded into the path, so losses read /output/3/role and similar.
        return parseItem(entry, "/output/" + outputIndex, losses, relay);
    }

    /**
     * Decodes one item of {@code input[]} or {@code output[]}. An entry without a {@code type} but
     * with a {@code role} is a message in its short form.
     */
    @Nullable Item parseItem(@Nullable JsonNode entry, String path, @Nullable List<LossEvent> losses, boolean relay) {
        // Non-object entries, including JSON null, are dropped with the entry attached to the
        // loss.
        if (!(entry instanceof ObjectNode object)) {
            dropNative(losses, path, reason("item"), entry);
            return null;
        }
        ObjectNode wc = object.deepCopy();
        JsonNode typeNode = wc.remove("type");
        String type = readOptionalText(typeNode, path + "/type", reason("item_type"), losses);
        // A type that is present but not a string has already been recorded as a loss. The item is
        // then abandoned instead of being treated as a short-form message.
        if (typeNode != null && !typeNode.isNull() && type == null) return null;
        // provider_metadata is removed before anything else so it never becomes cargo. It is
        // honoured only on relay ingress and becomes a loss otherwise.
        Map<String, JsonNode> relayMetadata = readRelayMetadata(wc.remove("provider_metadata"), path, losses, relay);
        if (type == null) {
            // An untyped entry with a role is the short message form. typed=false makes
            // parseMessage record MARK_UNTYPED.
            if (wc.has("role")) return parseMessage(wc, path, losses, relayMetadata, relay, false);
            // With neither type nor role there is nothing to decode, so the entry is dropped with
            // a null-valued loss at the item path.
            dropNative(losses, path, reason("item_type"), null);
            return null;
        }
        return switch (type) {
            case "message" -> parseMessage(wc, path, losses, relayMetadata, relay, true);
            // call_id, name and arguments are all required. All three are read before the null
            // check, so each missing member gets its own loss, and the item is dropped if any of
            // them is absent.
            case "function_call" -> {
                String id = readOptionalText(wc.remove("id"), path + "/id", reason("item_id"), losses);
                String callId = readText(wc.remove("call_id"), path + "/call_id", reason("call_id"), null, losses);
                String name = readText(wc.remove("name"), path + "/name", reason("function_name"), null, losses);
                String arguments = readText(wc.remove("arguments"), path + "/arguments", reason("function_arguments"), null, losses);
                ItemStatus status = takeEnum(wc, "status", path, losses, ItemStatus::fromWireOrNull);
                yield callId == null || name == null || arguments == null ? null
                    : new FunctionCallItem(id, callId, name, arguments, status, merge(cargo(wc), relayMetadata));
            }
            // call_id is required, and output must be a string or an array of content parts.
            // Anything else, absence included, drops the item with a loss at /output.
            case "function_call_output" -> {
                String id = readOptionalText(wc.remove("id"), path + "/id", reason("item_id"), losses);
                String callId = readText(wc.remove("call_id"), path + "/call_id", reason("call_id"), null, losses);
                JsonNode outputNode = wc.remove("output");
                FunctionCallOutputValue output = null;
                if (outputNode != null && outputNode.isTextual()) {
                    output = FunctionCallOutputValue.of(outputNode.textValue());
                } else if (outputNode != null && outputNode.isArray()) {
                    // Array output is decoded with the ordinary content-part decoder, so a
                    // function result can hold text, images or files.
                    output = FunctionCallOutputValue.of(parseParts(outputNode, path + "/output", losses, relay));
                } else {
                    dropNative(losses, path + "/output", reason("function_output"), outputNode);
                }
                ItemStatus status = takeEnum(wc, "status", path, losses, ItemStatus::fromWireOrNull);
                yield callId == null || output == null ? null
                    : new FunctionCallOutputItem(id, callId, output, status, merge(cargo(wc), relayMetadata));
            }
            // summary defaults to an empty list, while content stays null when absent. This keeps
            // absent content apart from an empty array, and egress writes content only when it is
            // non-null.
            case "reasoning" -> {
                String id = readOptionalText(wc.remove("id"), path + "/id", reason("item_id"), losses);
                JsonNode summaryNode = wc.remove("summary");
                List<ContentPart> summary = List.of();
                if (summaryNode != null && summaryNode.isArray()) {
                    summary = parseParts(summaryNode, path + "/summary", losses, relay);
                } else if (summaryNode != null && !summaryNode.isNull()) {
                    dropNative(losses, path + "/summary", reason("reasoning_summary"), summaryNode);
                }
                JsonNode contentNode = wc.remove("content");
                List<ContentPart> content = null;
                if (contentNode != null && contentNode.isArray()) {
                    content = parseParts(contentNode, path + "/content", losses, relay);
                } else if (contentNode != null && !contentNode.isNull()) {
                    dropNative(losses, path + "/content", reason("reasoning_content"), contentNode);
                }
                // encrypted_content is kept as an opaque string and is never inspected.
                String encrypted = readOptionalText(wc.remove("encrypted_content"), path + "/encrypted_content", reason("encrypted_content"), losses);
                ItemStatus status = takeEnum(wc, "status", path, losses, ItemStatus::fromWireOrNull);
                yield new ReasoningItem(id, summary, content, encrypted, status, merge(cargo(wc), relayMetadata));
            }
            // An item reference needs its id; without one the reference is dropped.
            case "item_reference" -> {
                String id = readText(wc.remove("id"), path + "/id", reason("item_reference_id"), null, losses);
                yield id == null ? null : new ItemReferenceItem(id, merge(cargo(wc), relayMetadata));
            }
            // Types that are not known here go to the hosted-tool helper when it recognises them.
            // If that helper cannot use the item, the loss records the type name.
            default -> {
                String id = readOptionalText(wc.remove("id"), path + "/id", reason("item_id"), losses);
                if (OpenAiResponsesHostedToolHelper.isHostedToolItemType(type)) {
                    HostedToolCallItem hosted = OpenAiResponsesHostedToolHelper.parseToCanonical(
                        wc, type, id, mapper, path, losses, relayMetadata);
                    if (hosted == null) dropNative(losses, path, "openai_responses_hosted_tool_item_unusable_value", TextNode.valueOf(type));
                    yield hosted;
                }
                // Item kinds without a canonical record keep their native members as provider data.
                Map<String, JsonNode> data = new LinkedHashMap<>();
                // By this point type, id and provider_metadata have already been removed. Every
                // other member is copied into the ProviderItem data unchanged, with no cargo
                // capture.
                wc.properties().forEach(e -> data.put(e.getKey(), e.getValue()));
                yield new ProviderItem(id, PROVIDER_ID, type, data, relayMetadata);
            }
        };
    }

    private @Nullable MessageItem parseMessage(
        ObjectNode wc, String path, @Nullable List<LossEvent> losses, @Nullable Map<String, JsonNode> relayMetadata,
        boolean relay, boolean typed
    ) {
        // The role is required, and only the four canonical roles are accepted. Any other role
        // drops the whole message with a loss that carries the role text.
        String roleText = readText(wc.remove("role"), path + "/role", reason("message_role"), null, losses);
        if (roleText == null) return null;
        MessageItem.Role role = switch (roleText) {
            case "user" -> MessageItem.Role.USER;
            case "assistant" -> MessageItem.Role.ASSISTANT;
            case "system" -> MessageItem.Role.SYSTEM;
            case "developer" -> MessageItem.Role.DEVELOPER;
            default -> null;
        };
        if (role == null) {
            dropNative(losses, path + "/role", "openai_responses_unknown_message_role", TextNode.valueOf(roleText));
            return null;
        }
        String id = readOptionalText(wc.remove("id"), path + "/id", reason("item_id"), losses);
        // Status and phase go through takeEnum, so unknown values stay in wc and ride as message
        // cargo.
        ItemStatus status = takeEnum(wc, "status", path, losses, ItemStatus::fromWireOrNull);
        MessageItem.Phase phase = takeEnum(wc, "phase", path, losses, OpenAiResponsesResponseMapper::mapPhase);
        JsonNode content = wc.remove("content");
        List<ContentPart> parts = List.of();
        boolean contentString = false;
        if (content != null && content.isTextual()) {
            // The short form's string content is the one text part of the message.
            parts = List.of(role == MessageItem.Role.ASSISTANT
                ? new ContentPart.OutputText(content.textValue(), null, null, null)
                : new ContentPart.InputText(content.textValue(), null));
            // The flag produces MARK_CONTENT_STRING, so that request-side egress can write a
            // string again instead of a one-element array.
            contentString = true;
        } else if (content != null && content.isArray()) {
            parts = parseParts(content, path + "/content", losses, relay);
        } else if (content != null && !content.isNull()) {
            // Content that is neither a string, an array nor null is dropped, and the message
            // keeps an empty part list.
            dropNative(losses, path + "/content", reason("content"), content);
        }
        // Markers are added only for deviations. A typed message with array content gets none, and
        // merge then yields no marker keys for it.
        Map<String, JsonNode> markers = new LinkedHashMap<>();
        if (!typed) markers.put(MARK_UNTYPED, BooleanNode.TRUE);
        if (contentString) markers.put(MARK_CONTENT_STRING, BooleanNode.TRUE);
        // merge lets later maps win, so the markers override any same-named key in cargo or relay
        // metadata.
        return new MessageItem(id, role, parts, status, phase, merge(cargo(wc), relayMetadata, markers));
    }

    /**
     * Parts that fail to decode are left out. Loss paths keep the wire index j, so /content/2
     * still refers to the third native part.
     */
    private List<ContentPart> parseParts(JsonNode array, String path, @Nullable List<LossEvent> losses, boolean relay) {
        List<ContentPart> parts = new ArrayList<>();
        for (int j = 0; j < array.size(); j++) {
            ContentPart part = parseContentPart(array.get(j), path + "/" + j, losses, relay);
            if (part != null) parts.add(part);
        }
        return parts;
    }

    /** Decodes one content part of a message, a reasoning summary or a function output. */
    @Nullable ContentPart parseContentPart(@Nullable JsonNode block, String path, @Nullable List<LossEvent> losses, boolean relay) {
        if (!(block instanceof ObjectNode object)) {
            dropNative(losses, path, reason("content_part"), block);
            return null;
        }
        ObjectNode wc = object.deepCopy();
        // type is required, but provider_metadata is still removed and read before the null
        // return. A direct-ingress provider_metadata is therefore reported even for a part without
        // a type.
        String type = readText(wc.remove("type"), path + "/type", reason("content_type"), null, losses);
        Map<String, JsonNode> relayMetadata = readRelayMetadata(wc.remove("provider_metadata"), path, losses, relay);
        if (type == null) return null;
        switch (type) {
            // The four plain text kinds share one decoder and differ only in the record they
            // build. A missing text drops the part.
            case "input_text", "text", "summary_text", "reasoning_text" -> {
                String text = readText(wc.remove("text"), path + "/text", reason("content_text"), null, losses);
                if (text == null) return null;
                Map<String, JsonNode> metadata = merge(cargo(wc), relayMetadata);
                return switch (type) {
                    case "input_text" -> new ContentPart.InputText(text, metadata);
                    case "text" -> new ContentPart.Text(text, metadata);
                    case "summary_text" -> new ContentPart.SummaryText(text, metadata);
                    default -> new ContentPart.ReasoningText(text, metadata);
                };
            }
            case "output_text" -> {
                String text = readText(wc.remove("text"), path + "/text", reason("content_text"), null, losses);
                if (text == null) return null;
                // The annotation and logprob parsers read through get without removing anything.
                // Both members are removed afterwards so they do not reappear as cargo.
                List<Citation> annotations = parseAnnotationsFromBlock(wc, path + "/annotations", losses);
                // parseLogprobsFromBlock appends /logprobs itself, so it receives the block path,
                // while the annotations parser receives the full annotations path.
                List<LogProb> logprobs = parseLogprobsFromBlock(wc, path, losses);
                wc.remove("annotations");
                wc.remove("logprobs");
                return new ContentPart.OutputText(text, annotations, logprobs, merge(cargo(wc), relayMetadata));
            }
            case "refusal" -> {
                String refusal = readText(wc.remove("refusal"), path + "/refusal", reason("content_refusal"), null, losses);
                return refusal == null ? null : new ContentPart.Refusal(refusal, merge(cargo(wc), relayMetadata));
            }
            // Every input_image member is optional, so an image part without a URL still decodes.
            case "input_image" -> {
                String url = readOptionalText(wc.remove("image_url"), path + "/image_url", reason("content_image_url"), losses);
                String detail = readOptionalText(wc.remove("detail"), path + "/detail", reason("content_detail"), losses);
                String mediaType = readOptionalText(wc.remove("media_type"), path + "/media_type", reason("content_media_type"), losses);
                return new ContentPart.InputImage(url, detail, mediaType, merge(cargo(wc), relayMetadata));
            }
            case "input_file" -> {
                // A present file_url selects the url branch; otherwise file_data fills the same slot.
                String field = wc.has("file_url") ? "file_url" : "file_data";
                String url = readOptionalText(wc.remove(field), path + "/" + field, reason("content_" + field), losses);
                String mediaType = readOptionalText(wc.remove("media_type"), path + "/media_type", reason("content_media_type"), losses);
                String filename = readOptionalText(wc.remove("filename"), path + "/filename", reason("content_filename"), losses);
                String fileId = readOptionalText(wc.remove("file_id"), path + "/file_id", reason("content_file_id"), losses);
                Map<String, JsonNode> marker = url != null && !field.equals(defaultFileField(url))
                    ? Map.of(MARK_FILE_FIELD, TextNode.valueOf(field)) : null;
                return new ContentPart.InputFile(url, mediaType, filename, fileId, merge(cargo(wc), relayMetadata, marker));
            }
            case "input_audio" -> {
                // Audio lives in a nested object, which must be an object. Its data is required
                // and its format optional.
                JsonNode audio = wc.remove("input_audio");
                if (!(audio instanceof ObjectNode audioObject)) {
                    dropNative(losses, path + "/input_audio", reason("content_input_audio"), audio);
                    return null;
                }
                ObjectNode awc = audioObject.deepCopy();
                String data = readText(awc.remove("data"), path + "/input_audio/data", reason("content_audio_data"), null, losses);
                String format = readOptionalText(awc.remove("format"), path + "/input_audio/format", reason("content_audio_format"), losses);
                // data is checked only after format is read, so a bad format is still reported
                // when data is also missing.
                if (data == null) return null;
                // Leftover members of the nested object are captured as nested cargo. On egress
                // they are restored from keys starting PREFIX + "input_audio/".
                return new ContentPart.InputAudio(data, format, merge(
                    cargo(wc), OpenWorldCargo.captureRemainderNested(awc, "input_audio", PREFIX), relayMetadata));
            }
            // The sidecar type is this provider's own carrier for canonical output images. Its
            // metadata has already been read above and is passed on.
            case "openai-responses:output_image" -> {
                return parseOutputImageSidecar(wc, relayMetadata, path, losses);
            }
            default -> {
                // Part kinds without a canonical record keep their native members as provider data.
                Map<String, JsonNode> data = new LinkedHashMap<>();
                // Unknown part types keep every remaining member as provider data under this
                // provider's id, together with the relay metadata.
                wc.properties().forEach(e -> data.put(e.getKey(), e.getValue()));
                return new ContentPart.ProviderContentPart(PROVIDER_ID, type, data, relayMetadata);
            }
        }
    }

    /**
     * Decodes the {@code openai-responses:output_image} sidecar part that carries a canonical output
     * image through the Responses wire. A sidecar with neither url nor data is dropped.
     */
    public static @Nullable ContentPart parseOutputImageSidecar(
        JsonNode block, @Nullable Map<String, JsonNode> metadata, String path, @Nullable List<LossEvent> losses
    ) {
        // A non-object block is treated as empty, so the url/data check below drops it and
        // attaches the original block to the loss.
        ObjectNode wc = block instanceof ObjectNode object ? object.deepCopy() : JNF.objectNode();
        // type and provider_metadata are removed because the caller has already used them. They
        // would otherwise become cargo.
        wc.remove("type");
        wc.remove("provider_metadata");
        String url = readOptionalText(wc.remove("url"), path + "/url", reason("content_url"), losses);
        String data = readOptionalText(wc.remove("data"), path + "/data", reason("content_data"), losses);
        String mediaType = readOptionalText(wc.remove("media_type"), path + "/media_type", reason("content_media_type"), losses);
        // A sidecar needs at least one of url and data. mediaType alone is not enough.
        if (url == null && data == null) {
            dropNative(losses, path, reason("output_image"), block);
            return null;
        }
        return new ContentPart.OutputImage(url, data, mediaType, merge(cargo(wc), metadata));
    }

    /**
     * Decodes the {@code annotations} array of an output text block. Absent or null reads as
     * absent; entries that do not decode are dropped with a loss.
     */
    public static @Nullable List<Citation> parseAnnotationsFromBlock(
        JsonNode block, String path, @Nullable List<LossEvent> losses
    ) {
        // The block is only read, never changed. The caller removes the annotations member itself
        // after this returns.
        JsonNode annotations = block == null ? null : block.get("annotations");
        if (annotations == null || annotations.isNull()) return null;
        if (!annotations.isArray()) {
            dropNative(losses, path, reason("annotations"), annotations);
            return null;
        }
        List<Citation> out = new ArrayList<>();
        for (int i = 0; i < annotations.size(); i++) {
            JsonNode annotation = annotations.get(i);
            Citation citation = parseAnnotation(annotation, path + "/" + i, losses);
            // parseAnnotation returns null without a loss for unknown types, so they are reported
            // here. A non-object entry has no textual type and so is not reported twice.
            if (citation != null) {
                out.add(citation);
            } else if (annotation.path("type").isTextual() && !isKnownAnnotationType(annotation.path("type").textValue())) {
                // Known types that fail to decode already carry their member losses.
                add(losses, LossEvent.droppedAt(PROVIDER_ID, path + "/" + i, "openai_responses_unknown_annotation_type",
                    annotation, PathDomain.NATIVE_SOURCE, Phase.INGEST, path + "/" + i));
            }
        }
        return out;
    }

    /**
     * The set of annotation types parseAnnotation can decode. The default branch of its switch
     * relies on this list to mean container_file_citation.
     */
    private static boolean isKnownAnnotationType(String type) {
        return switch (type) {
            case "url_citation", "file_citation", "file_path", "container_file_citation" -> true;
            default -> false;
        };
    }

    /**
     * Decodes one Responses annotation into a {@link Citation}. An unknown type yields {@code null}
     * without a loss (callers report it); a known type with a missing member records that member.
     */
    public static @Nullable Citation parseAnnotation(JsonNode annotation, String path, @Nullable List<LossEvent> losses) {
        if (!(annotation instanceof ObjectNode object)) {
            dropNative(losses, path, reason("annotation"), annotation);
            return null;
        }
        ObjectNode wc = object.deepCopy();
        String type = readText(wc.remove("type"), path + "/type", reason("annotation_type"), null, losses);
        // Unknown types return null without recording anything; parseAnnotationsFromBlock reports
        // them. A non-string type has already been recorded by readText.
        if (type == null || !isKnownAnnotationType(type)) return null;
        switch (type) {
            case "url_citation" -> {
                // Every required member is read before the null test, so each unusable member gets
                // its own loss instead of only the first one.
                Integer start = readInt(wc.remove("start_index"), path + "/start_index", reason("annotation_start_index"), losses);
                Integer end = readInt(wc.remove("end_index"), path + "/end_index", reason("annotation_end_index"), losses);
                String url = readText(wc.remove("url"), path + "/url", reason("annotation_url"), null, losses);
                String title = readOptionalText(wc.remove("title"), path + "/title", reason("annotation_title"), losses);
                return start == null || end == null || url == null ? null
                    : new Citation.UrlCitation(start, end, url, title, cargo(wc));
            }
            case "file_citation" -> {
                String fileId = readText(wc.remove("file_id"), path + "/file_id", reason("annotation_file_id"), null, losses);
                String filename = readOptionalText(wc.remove("filename"), path + "/filename", reason("annotation_filename"), losses);
                Integer index = readInt(wc.remove("index"), path + "/index", reason("annotation_index"), losses);
                return fileId == null || index == null ? null : new Citation.FileCitation(fileId, filename, index, cargo(wc));
            }
            case "file_path" -> {
                String fileId = readText(wc.remove("file_id"), path + "/file_id", reason("annotation_file_id"), null, losses);
                Integer index = readInt(wc.remove("index"), path + "/index", reason("annotation_index"), losses);
                return fileId == null || index == null ? null : new Citation.FilePath(fileId, index, cargo(wc));
            }
            // Only container_file_citation can reach this branch, because isKnownAnnotationType
            // filtered out every other type.
            default -> {
                Integer start = readInt(wc.remove("start_index"), path + "/start_index", reason("annotation_start_index"), losses);
                Integer end = readInt(wc.remove("end_index"), path + "/end_index", reason("annotation_end_index"), losses);
                String containerId = readText(wc.remove("container_id"), path + "/container_id", reason("annotation_container_id"), null, losses);
                String fileId = readText(wc.remove("file_id"), path + "/file_id", reason("annotation_file_id"), null, losses);
                String filename = readOptionalText(wc.remove("filename"), path + "/filename", reason("annotation_filename"), losses);
                return start == null || end == null || containerId == null || fileId == null ? null
                    : new Citation.ContainerFileCitation(start, end, containerId, fileId, filename, cargo(wc));
            }
        }
    }

    /**
     * Decodes the {@code logprobs} array of an output text block at {@code path}. Absent or null
     * reads as absent; an entry without a usable token or logprob is dropped.
     */
    public static @Nullable List<LogProb> parseLogprobsFromBlock(JsonNode block, String path, @Nullable List<LossEvent> losses) {
        // Absent and JSON null read as absent; that is not the same as an empty array, which
        // yields an empty list.
        JsonNode logprobs = block == null ? null : block.get("logprobs");
        if (logprobs == null || logprobs.isNull()) return null;
        String base = path + "/logprobs";
        if (!logprobs.isArray()) {
            dropNative(losses, base, reason("logprobs"), logprobs);
            return null;
        }
        List<LogProb> out = new ArrayList<>();
        for (int i = 0; i < logprobs.size(); i++) {
            String entryPath = base + "/" + i;
            if (!(logprobs.get(i) instanceof ObjectNode entry)) {
                dropNative(losses, entryPath, reason("logprob"), logprobs.get(i));
                continue;
            }
            ObjectNode wc = entry.deepCopy();
            String token = readText(wc.remove("token"), entryPath + "/token", reason("logprob_token"), null, losses);
            BigDecimal logprob = readDecimal(wc.remove("logprob"), entryPath + "/logprob", reason("logprob_value"), losses);
            // token and logprob are required. An entry without them is skipped before its bytes
            // and top_logprobs are read, so those members are not reported separately.
            if (token == null || logprob == null) continue;
            List<Integer> bytes = readBytes(wc.remove("bytes"), entryPath + "/bytes", losses);
            // A missing or null top_logprobs member gives an empty list, so the canonical LogProb
            // always holds a list here.
            List<TopLogProb> top = new ArrayList<>();
            JsonNode topNode = wc.remove("top_logprobs");
            if (topNode != null && topNode.isArray()) {
                for (int k = 0; k < topNode.size(); k++) {
                    String topPath = entryPath + "/top_logprobs/" + k;
                    if (!(topNode.get(k) instanceof ObjectNode topEntry)) {
                        dropNative(losses, topPath, reason("top_logprob"), topNode.get(k));
                        continue;
                    }
                    ObjectNode twc = topEntry.deepCopy();
                    String topToken = readText(twc.remove("token"), topPath + "/token", reason("logprob_token"), null, losses);
                    BigDecimal topLogprob = readDecimal(twc.remove("logprob"), topPath + "/logprob", reason("logprob_value"), losses);
                    if (topToken == null || topLogprob == null) continue;
                    // An alternative keeps its own bytes and cargo, just like the entry it belongs
                    // to.
                    top.add(new TopLogProb(topToken, topLogprob, readBytes(twc.remove("bytes"), topPath + "/bytes", losses), cargo(twc)));
                }
            } else if (topNode != null && !topNode.isNull()) {
                dropNative(losses, entryPath + "/top_logprobs", reason("top_logprobs"), topNode);
            }
            // Members left on the entry, beyond the four typed ones, ride as its cargo.
            out.add(new LogProb(token, logprob, bytes, top, cargo(wc)));
        }
        return out;
    }

    private static @Nullable List<Integer> readBytes(@Nullable JsonNode node, String path, @Nullable List<LossEvent> losses) {
        // Absent or JSON null bytes give null, while an empty array gives an empty list.
        if (node == null || node.isNull()) return null;
        if (!node.isArray()) {
            dropNative(losses, path, reason("logprob_bytes"), node);
            return null;
        }
        List<Integer> bytes = new ArrayList<>();
        for (int i = 0; i < node.size(); i++) {
            // Unusable elements are dropped one at a time and the rest kept. For example, [104,
            // "x", 105] gives [104, 105], with a loss at /1.
            Integer value = readInt(node.get(i), path + "/" + i, reason("logprob_bytes"), losses);
            if (value != null) bytes.add(value);
        }
        return bytes;
    }

    /**
     * Decodes a Responses {@code usage} object. A details object present without its count keeps an
     * absence marker, so the count is not emitted again; a malformed details object yields no details.
     * On relay ingress each object's {@code provider_metadata} rides back into its metadata.
     */
    public @Nullable Usage mapResponsesUsage(@Nullable JsonNode node, String path, @Nullable List<LossEvent> losses, boolean relay) {
        // JSON null reads as no usage; any other non-object is dropped whole.
        if (node == null || node.isNull()) return null;
        if (!(node instanceof ObjectNode object)) {
            dropNative(losses, path, reason("usage"), node);
            return null;
        }
        ObjectNode wc = object.deepCopy();
        Map<String, JsonNode> relayMetadata = readRelayMetadata(wc.remove("provider_metadata"), path, losses, relay);
        // input_tokens and output_tokens are required. They are read before the details so the
        // details losses are recorded even when the usage is dropped at the end.
        Integer input = readInt(wc.remove("input_tokens"), path + "/input_tokens", reason("input_tokens"), losses);
        Integer output = readInt(wc.remove("output_tokens"), path + "/output_tokens", reason("output_tokens"), losses);
        Integer total = readOptionalInt(wc.remove("total_tokens"), path + "/total_tokens", reason("total_tokens"), losses);

        InputTokensDetails inputDetails = null;
        ObjectNode inputWc = detailsCopy(wc.remove("input_tokens_details"), path + "/input_tokens_details", losses);
        if (inputWc != null) {
            Map<String, JsonNode> detailsRelay = readRelayMetadata(inputWc.remove("provider_metadata"), path + "/input_tokens_details", losses, relay);
            JsonNode cachedNode = inputWc.remove("cached_tokens");
            JsonNode audioNode = inputWc.remove("audio_tokens");
            Integer cached = readOptionalInt(cachedNode, path + "/input_tokens_details/cached_tokens", reason("cached_tokens"), losses);
            Integer audio = readOptionalInt(audioNode, path + "/input_tokens_details/audio_tokens", reason("audio_tokens"), losses);
            // A count that is present but unusable discards the whole details object; its loss has
            // already been recorded. Absent counts default to 0, and only a missing cached_tokens
            // is marked.
            if (!malformed(cachedNode, cached) && !malformed(audioNode, audio)) {
                // For example, {"audio_tokens": 5} gives cached 0, audio 5 and the cached-absent
                // marker. Egress then writes audio_tokens 5 and leaves out cached_tokens instead
                // of writing 0.
                inputDetails = new InputTokensDetails(cached == null ? 0 : cached, audio == null ? 0 : audio,
                    merge(cargo(inputWc), detailsRelay, cached == null ? Map.of(META_CACHED_TOKENS_ABSENT, BooleanNode.TRUE) : null));
            }
        }
        OutputTokensDetails outputDetails = null;
        ObjectNode outputWc = detailsCopy(wc.remove("output_tokens_details"), path + "/output_tokens_details", losses);
        if (outputWc != null) {
            Map<String, JsonNode> detailsRelay = readRelayMetadata(outputWc.remove("provider_metadata"), path + "/output_tokens_details", losses, relay);
            JsonNode reasoningNode = outputWc.remove("reasoning_tokens");
            JsonNode audioNode = outputWc.remove("audio_tokens");
            Integer reasoning = readOptionalInt(reasoningNode, path + "/output_tokens_details/reasoning_tokens", reason("reasoning_tokens"), losses);
            Integer audio = readOptionalInt(audioNode, path + "/output_tokens_details/audio_tokens", reason("audio_tokens"), losses);
            if (!malformed(reasoningNode, reasoning) && !malformed(audioNode, audio)) {
                // The two prediction-token counts are 0 because the Responses usage has no members
                // for them. A missing reasoning_tokens is marked the same way as cached_tokens.
                outputDetails = new OutputTokensDetails(reasoning == null ? 0 : reasoning, 0, 0, audio == null ? 0 : audio,
                    merge(cargo(outputWc), detailsRelay, reasoning == null ? Map.of(META_REASONING_TOKENS_ABSENT, BooleanNode.TRUE) : null));
            }
        }
        // Without both required counts there is no usage, even when the details were decoded.
        if (input == null || output == null) return null;
        // A null modality-token map is passed, and the remaining root members plus the relay
        // metadata ride as usage metadata.
        return new Usage(input, output, total, inputDetails, outputDetails, null, merge(cargo(wc), relayMetadata));
    }

    /** Decodes a Chat Completions {@code usage} object, as it arrives in {@code /chat/completions} chunks. */
    public @Nullable Usage mapChatUsage(@Nullable JsonNode node, String path, @Nullable List<LossEvent> losses) {
        // Chat usage is read through get without a working copy, so unknown members are neither
        // kept as cargo nor reported as losses.
        if (node == null || node.isNull()) return null;
        if (!node.isObject()) {
            dropNative(losses, path, chatReason("usage"), node);
            return null;
        }
        Integer prompt = readInt(node.get("prompt_tokens"), path + "/prompt_tokens", chatReason("prompt_tokens"), losses);
        Integer completion = readInt(node.get("completion_tokens"), path + "/completion_tokens", chatReason("completion_tokens"), losses);
        Integer total = readOptionalInt(node.get("total_tokens"), path + "/total_tokens", chatReason("total_tokens"), losses);
        InputTokensDetails inputDetails = null;
        ObjectNode promptDetails = detailsCopy(node.get("prompt_tokens_details"), path + "/prompt_tokens_details", losses);
        if (promptDetails != null) {
            Integer cached = readOptionalInt(promptDetails.get("cached_tokens"), path + "/prompt_tokens_details/cached_tokens", chatReason("cached_tokens"), losses);
            Integer audio = readOptionalInt(promptDetails.get("audio_tokens"), path + "/prompt_tokens_details/audio_tokens", chatReason("audio_tokens"), losses);
            // The details object is kept only when at least one count is present. Absent counts
            // become 0 and get no absence marker, unlike in the Responses decoder.
            if (cached != null || audio != null) {
                inputDetails = new InputTokensDetails(cached == null ? 0 : cached, audio == null ? 0 : audio, null);
            }
        }
        OutputTokensDetails outputDetails = null;
        ObjectNode completionDetails = detailsCopy(node.get("completion_tokens_details"), path + "/completion_tokens_details", losses);
        if (completionDetails != null) {
            String base = path + "/completion_tokens_details/";
            Integer reasoning = readOptionalInt(completionDetails.get("reasoning_tokens"), base + "reasoning_tokens", chatReason("reasoning_tokens"), losses);
            Integer accepted = readOptionalInt(completionDetails.get("accepted_prediction_tokens"), base + "accepted_prediction_tokens", chatReason("accepted_prediction_tokens"), losses);
            Integer rejected = readOptionalInt(completionDetails.get("rejected_prediction_tokens"), base + "rejected_prediction_tokens", chatReason("rejected_prediction_tokens"), losses);
            Integer audio = readOptionalInt(completionDetails.get("audio_tokens"), base + "audio_tokens", chatReason("audio_tokens"), losses);
            // Any one of the four counts is enough to keep the output details; the missing ones
            // default to 0.
            if (reasoning != null || accepted != null || rejected != null || audio != null) {
                outputDetails = new OutputTokensDetails(reasoning == null ? 0 : reasoning, accepted == null ? 0 : accepted,
                    rejected == null ? 0 : rejected, audio == null ? 0 : audio, null);
            }
        }
        // Losses for the detail counts are already recorded, even if the usage is dropped here for
        // a missing required count.
        if (prompt == null || completion == null) return null;
        return new Usage(prompt, completion, total, inputDetails, outputDetails, null, null);
    }

    /**
     * Returns a private copy that callers may remove members from. The loss uses the Responses
     * reason code even when called for chat usage.
     */
    private static @Nullable ObjectNode detailsCopy(@Nullable JsonNode node, String path, @Nullable List<LossEvent> losses) {
        if (node == null || node.isNull()) return null;
        if (node instanceof ObjectNode object) return object.deepCopy();
        dropNative(losses, path, reason("usage_details"), node);
        return null;
    }

    /**
     * A member counts as malformed only when it was present and non-null but did not parse, which
     * is what makes a reader return null.
     */
    private static boolean malformed(@Nullable JsonNode node, @Nullable Integer parsed) {
        return node != null && !node.isNull() && parsed == null;
    }

    /**
     * Reads a wire {@code metadata} bag into {@code out}. On direct ingress the reserved and
     * adapter-shape keys are not trusted and are dropped with a loss; on relay ingress they are kept
     * and the {@code llmbridge:carriage} envelope is verified and its cargo restored.
     */
    public void readTopLevelRelayMetadata(
        @Nullable JsonNode metadata, Map<String, JsonNode> out, @Nullable List<LossEvent> losses, boolean relay
    ) {
        // Absence and JSON null add nothing; any other non-object metadata member is dropped
        // whole.
        if (metadata == null || metadata.isNull()) return;
        if (!metadata.isObject()) {
            dropNative(losses, "/metadata", reason("metadata"), metadata);
            return;
        }
        Map<String, JsonNode> entries = new LinkedHashMap<>();
        // The entries are copied into an ordered map so the relay decoder and the direct filter
        // see them in wire order.
        metadata.properties().forEach(e -> entries.put(e.getKey(), e.getValue()));
        if (relay) {
            RelayCarriageCodec.DecodeResult decoded = RelayCarriageCodec.decode(entries);
            // A finding is reported at the carrier key's path, with the key name as its value
            // instead of the carrier's content.
            for (RelayCarriageCodec.Finding finding : decoded.findings()) {
                dropNative(losses, "/metadata/" + JsonPointers.escapeSegment(RelayCarriageCodec.CARRIER_KEY),
                    finding.reasonCode(), TextNode.valueOf(RelayCarriageCodec.CARRIER_KEY));
            }
            // Client metadata goes in first and restored cargo only with putIfAbsent, so a client
            // key wins when a cargo key has the same name.
            out.putAll(decoded.clientMetadata());
            decoded.cargo().forEach(out::putIfAbsent);
            return;
        }
        entries.forEach((key, value) -> {
            // On direct ingress, keys the ingress policy calls internal are dropped with a loss
            // that names the key. The values of the other keys are deep-copied.
            if (OpenAiResponsesIngressMetadata.isInternal(key)) {
                dropNative(losses, "/metadata/" + JsonPointers.escapeSegment(key),
                    "openai_responses_reserved_ingress_metadata_key", TextNode.valueOf(key));
            } else {
                out.put(key, value.deepCopy());
            }
        });
    }

    /**
     * Reads an inline {@code provider_metadata} member. Only relay ingress carries one; on direct
     * ingress a present member is dropped with a loss.
     */
    public @Nullable Map<String, JsonNode> readRelayMetadata(
        @Nullable JsonNode node, String path, @Nullable List<LossEvent> losses, boolean relay
    ) {
        // Missing nodes are accepted here as well, so callers may pass the result of path() as
        // well as of remove().
        if (node == null || node.isNull() || node.isMissingNode()) return null;
        String pointer = path + "/provider_metadata";
        if (!relay) {
            dropNative(losses, pointer, "openai_responses_provider_metadata_on_direct_ingress", node);
            return null;
        }
        if (!node.isObject()) {
            dropNative(losses, pointer, reason("provider_metadata"), node);
            return null;
        }
        Map<String, JsonNode> out = new LinkedHashMap<>();
        node.properties().forEach(e -> out.put(e.getKey(), e.getValue().deepCopy()));
        // An empty provider_metadata object gives null, which merge then skips.
        return out.isEmpty() ? null : out;
    }

    // ---------------------------------------------------------------------------------------------
    // Tools, tool choice, text and reasoning (shared by the response echo and the request)
    // ---------------------------------------------------------------------------------------------

    /**
     * Decoded {@code tools}: the function tools, the raw non-function entries, and their positions
     * when they were not all trailing.
     */
    record ParsedTools(@Nullable List<ToolSpec> tools, @Nullable ArrayNode hosted, @Nullable ArrayNode positions) {}

    ParsedTools parseTools(@Nullable JsonNode node, String path, @Nullable List<LossEvent> losses, boolean relay) {
        // Absent or null tools give an empty ParsedTools with all three fields null, so nothing is
        // added to the metadata.
        if (node == null || node.isNull()) return new ParsedTools(null, null, null);
        if (!node.isArray()) {
            dropNative(losses, path, reason("tools"), node);
            return new ParsedTools(null, null, null);
        }
        List<ToolSpec> tools = new ArrayList<>();
        ArrayNode hosted = JNF.arrayNode();
        ArrayNode positions = JNF.arrayNode();
        for (int i = 0; i < node.size(); i++) {
            String base = path + "/" + i;
            // Non-object entries are dropped without taking a position, so positions count only
            // the entries that are kept.
            if (!(node.get(i) instanceof ObjectNode entry)) {
                dropNative(losses, base, reason("tool"), node.get(i));
                continue;
            }
            if (!"function".equals(entry.path("type").asText(null))) {
                // Hosted and other non-function tools ride raw; their position is the index among the
                // entries that are kept.
                positions.add(tools.size() + hosted.size());
                hosted.add(entry.deepCopy());
                continue;
            }
            ObjectNode wc = entry.deepCopy();
            wc.remove("type");
            Map<String, JsonNode> relayMetadata = readRelayMetadata(wc.remove("provider_metadata"), base, losses, relay);
            String name = readText(wc.remove("name"), base + "/name", reason("tool_name"), null, losses);
            // A function tool without a usable name is dropped, and it takes no position.
            if (name == null) continue;
            String description = readOptionalText(wc.remove("description"), base + "/description", reason("tool_description"), losses);
            JsonNode parameters = wc.remove("parameters");
            if (parameters != null && parameters.isNull()) {
                // An explicit null schema has no canonical form; it rides as cargo.
                wc.set("parameters", parameters);
                parameters = null;
            }
            Boolean strict = readOptionalBoolean(wc.remove("strict"), base + "/strict", reason("tool_strict"), losses);
            tools.add(new ToolSpec(name, description, parameters, strict, merge(cargo(wc), relayMetadata)));
        }
        // The positions are trailing when the k-th hosted entry sits at tools.size() + k. For [f,
        // web_search] that is 1 == 1 + 0, so positions become null. For [0, 2] with one function
        // tool, 0 != 1, so the positions are kept.
        boolean trailing = true;
        for (int k = 0; k < positions.size(); k++) {
            trailing &= positions.get(k).intValue() == tools.size() + k;
        }
        return new ParsedTools(tools, hosted.isEmpty() ? null : hosted, trailing ? null : positions);
    }

    /**
     * Emits {@code tools}: the canonical tool list with the raw hosted entries put back at their
     * recorded positions, or after the canonical tools.
     */
    @Nullable ArrayNode emitTools(
        @Nullable List<ToolSpec> tools, @Nullable Map<String, JsonNode> metadata, boolean relay, List<LossEvent> losses
    ) {
        // Hosted entries and their positions come from the metadata that parseTools filled on
        // ingest.
        JsonNode hosted = metadata == null ? null : metadata.get(META_HOSTED_TOOLS);
        JsonNode positions = metadata == null ? null : metadata.get(META_HOSTED_TOOL_POSITIONS);
        boolean hasHosted = hosted != null && hosted.isArray() && !hosted.isEmpty();
        // Tools are emitted when there are canonical tools or hosted raw entries. An empty
        // canonical list still gives an empty or hosted-only array.
        if (tools == null && !hasHosted) return null;
        List<ObjectNode> declared = new ArrayList<>();
        if (tools != null) {
            for (int i = 0; i < tools.size(); i++) {
                // emitTool can refuse a tool, for example an anthropic MCP toolset. Such a tool
                // takes no slot in the output.
                ObjectNode tool = emitTool(tools.get(i), relay, "/tools/" + i, losses);
                if (tool != null) declared.add(tool);
            }
        }
        List<JsonNode> raw = new ArrayList<>();
        // Copies are used so the response metadata nodes are never shared with the emitted tree.
        if (hasHosted) hosted.forEach(entry -> raw.add(entry.deepCopy()));
        ArrayNode out = JNF.arrayNode();
        int total = declared.size() + raw.size();
        int nextDeclared = 0;
        int nextRaw = 0;
        // Each slot takes a raw entry when the next recorded position equals it. Without
        // positions, raw entries fill the slots after all declared tools. For positions [0, 2],
        // declared [f] and raw [ws, fs], this gives ws, f, fs.
        for (int slot = 0; slot < total; slot++) {
            boolean rawHere = positions != null && positions.isArray() && nextRaw < positions.size()
                ? positions.get(nextRaw).asInt(-1) == slot
                : nextDeclared >= declared.size();
            if ((rawHere && nextRaw < raw.size()) || nextDeclared >= declared.size()) {
                out.add(raw.get(nextRaw++));
            } else {
                out.add(declared.get(nextDeclared++));
            }
        }
        return out;
    }

    private @Nullable ObjectNode emitTool(ToolSpec tool, boolean relay, String path, List<LossEvent> losses) {
        // An anthropic MCP toolset has no Responses form, so the tool is dropped with a loss that
        // names it.
        if (tool.providerMetadata() != null && tool.providerMetadata().containsKey("anthropic:mcp_toolset")) {
            dropCanonical(losses, path, "openai_responses_no_anthropic_mcp_toolset", TextNode.valueOf(tool.name()));
            return null;
        }
        ObjectNode n = JNF.objectNode();
        // A canonical hosted tool is written only with its wire type. Its other members come back
        // from cargo through restoreCargo.
        if (tool.hostedKind() != null) {
            n.put("type", switch (tool.hostedKind()) {
                case WEB_SEARCH -> "web_search";
                case CODE_EXECUTION -> "code_interpreter";
                case MCP -> "mcp";
            });
        } else {
            n.put("type", "function");
            n.put("name", tool.name());
            if (tool.description() != null) n.put("description", tool.description());
            if (tool.parameters() != null) n.set("parameters", tool.parameters());
            if (tool.strict() != null) n.put("strict", tool.strict());
        }
        // restoreCargo removes marker keys from the map it gets, so the tool's own metadata map is
        // copied first.
        restoreCargo(copy(tool.providerMetadata()), n, relay, path, losses);
        return n;
    }

    /** Removes and decodes {@code tool_choice}; an unknown string value is left in place as cargo. */
    @Nullable ToolChoice takeToolChoice(ObjectNode wc, @Nullable List<LossEvent> losses) {
        // Decodes a tool choice into its canonical kind. Absent and JSON null read as no tool
        // choice.
        JsonNode node = wc.remove("tool_choice");
        if (node == null || node.isNull()) return null;
        if (node.isTextual()) {
            ToolChoice choice = switch (node.textValue()) {
                case "auto" -> new ToolChoice.Auto(null);
                case "none" -> new ToolChoice.None(null);
                case "required" -> new ToolChoice.Required(null);
                default -> null;
            };
            // An unknown string such as "force" is set back into wc, so it rides as root cargo and
            // egress writes it again.
            if (choice == null) wc.set("tool_choice", node);
            return choice;
        }
        // Only strings and objects are meaningful; any other kind of tool choice is dropped whole.
        if (!(node instanceof ObjectNode object)) {
            dropNative(losses, "/tool_choice", reason("tool_choice"), node);
            return null;
        }
        ObjectNode cwc = object.deepCopy();
        // An object choice needs a string type; without one the whole choice is lost and has
        // already been reported.
        String type = readText(cwc.remove("type"), "/tool_choice/type", reason("tool_choice_type"), null, losses);
        if (type == null) return null;
        switch (type) {
            case "function" -> {
                String name = readText(cwc.remove("name"), "/tool_choice/name", reason("tool_choice_name"), null, losses);
                // Members left in the object after type and name ride as cargo on the Named
                // choice.
                return name == null ? null : new ToolChoice.Named(name, cargo(cwc));
            }
            case "allowed_tools" -> {
                // Only function entries with a name can be represented. Any other entry is dropped
                // with a loss at its index. A tools member that is not an array leaves the list
                // empty.
                JsonNode toolsNode = cwc.remove("tools");
                List<ToolChoice.Named> named = new ArrayList<>();
                if (toolsNode != null && toolsNode.isArray()) {
                    for (int i = 0; i < toolsNode.size(); i++) {
                        JsonNode entry = toolsNode.get(i);
                        String name = "function".equals(entry.path("type").asText(null)) ? entry.path("name").asText(null) : null;
                        if (name != null) {
                            named.add(new ToolChoice.Named(name, null));
                        } else {
                            dropNative(losses, "/tool_choice/tools/" + i, "openai_responses_allowed_tool_unrepresentable", entry);
                        }
                    }
                }
                // The mode goes through takeEnum, so an unknown mode stays in cwc and rides as
                // cargo.
                ToolChoice.AllowedTools.Mode mode = takeEnum(cwc, "mode", "/tool_choice", losses, value -> switch (value) {
                    case "auto" -> ToolChoice.AllowedTools.Mode.AUTO;
                    case "required" -> ToolChoice.AllowedTools.Mode.REQUIRED;
                    case "none" -> ToolChoice.AllowedTools.Mode.NONE;
                    default -> null;
                });
                return new ToolChoice.AllowedTools(named, mode, cargo(cwc));
            }
            default -> {
                // Hosted and other tool kinds are forced by their type; their other members ride along.
                return new ToolChoice.Hosted(type, cargo(cwc));
            }
        }
    }

    @Nullable JsonNode emitToolChoice(ToolChoice choice, List<LossEvent> losses) {
        ObjectNode n = JNF.objectNode();
        // The choice's metadata is read before the switch because both the string and the object
        // forms need it.
        Map<String, JsonNode> metadata = choice.providerMetadata();
        switch (choice) {
            // The three string forms return at once; they have no object to restore cargo onto.
            case ToolChoice.Auto ignored -> {
                return stringToolChoice("auto", metadata, losses);
            }
            case ToolChoice.None ignored -> {
                return stringToolChoice("none", metadata, losses);
            }
            case ToolChoice.Required ignored -> {
                return stringToolChoice("required", metadata, losses);
            }
            case ToolChoice.Named named -> {
                n.put("type", "function");
                n.put("name", named.name());
            }
            case ToolChoice.AllowedTools allowed -> {
                n.put("type", "allowed_tools");
                // A missing mode is written as "auto", so an allowed_tools choice always carries a
                // mode on the wire.
                n.put("mode", allowed.mode() == null ? "auto" : switch (allowed.mode()) {
                    case AUTO -> "auto";
                    case REQUIRED -> "required";
                    case NONE -> "none";
                });
                ArrayNode tools = n.putArray("tools");
                // Each allowed tool is written only with its type and name. Metadata on the Named
                // entries is not emitted.
                allowed.tools().forEach(t -> tools.addObject().put("type", "function").put("name", t.name()));
            }
            case ToolChoice.Hosted hosted -> n.put("type", hosted.name());
        }
        // Object forms get their own-prefix cargo restored, with collisions reported under
        // /tool_choice.
        OpenWorldCargo.restoreRemainder(metadata, PREFIX, n, PROVIDER_ID, COLLISION_REASON, "/tool_choice", losses);
        return n;
    }

    /** A string tool choice has no object to restore cargo onto, so its own cargo is dropped. */
    private static JsonNode stringToolChoice(String value, @Nullable Map<String, JsonNode> metadata, List<LossEvent> losses) {
        // Only own-prefix keys are reported as losses, since only they would have been restored as
        // members. Other keys are passed over without a loss.
        if (metadata != null) {
            metadata.forEach((key, v) -> {
                if (key.startsWith(PREFIX)) {
                    dropCanonical(losses, "/tool_choice/provider_metadata/" + JsonPointers.escapeSegment(key),
                        "openai_responses_tool_choice_cargo_unanchored", TextNode.valueOf(key));
                }
            });
        }
        return TextNode.valueOf(value);
    }

    /** Removes and decodes the {@code text} configuration; unknown formats and verbosities ride as cargo. */
    @Nullable TextConfig takeTextConfig(ObjectNode wc, @Nullable List<LossEvent> losses) {
        // Decodes the text configuration into a TextConfig. Absent and JSON null read as no text
        // configuration.
        JsonNode node = wc.remove("text");
        if (node == null || node.isNull()) return null;
        if (!(node instanceof ObjectNode object)) {
            dropNative(losses, "/text", reason("text"), node);
            return null;
        }
        ObjectNode twc = object.deepCopy();
        ResponseFormat format = null;
        JsonNode formatNode = twc.remove("format");
        // A format object that cannot be typed is put back whole, so it rides as text cargo and
        // egress writes it unchanged.
        if (formatNode instanceof ObjectNode formatObject) {
            format = parseFormat(formatObject, losses);
            if (format == null) twc.set("format", formatNode);
        } else if (formatNode != null && !formatNode.isNull()) {
            // A format that is neither an object nor null is dropped; the TextConfig then has no
            // format.
            dropNative(losses, "/text/format", reason("text_format"), formatNode);
        }
        Verbosity verbosity = takeEnum(twc, "verbosity", "/text", losses, value -> switch (value) {
            case "low" -> Verbosity.LOW;
            case "medium" -> Verbosity.MEDIUM;
            case "high" -> Verbosity.HIGH;
            default -> null;
        });
        // Members other than format and verbosity ride as cargo on the TextConfig.
        return new TextConfig(format, verbosity, cargo(twc));
    }

    private static @Nullable ResponseFormat parseFormat(ObjectNode formatNode, @Nullable List<LossEvent> losses) {
        ObjectNode fwc = formatNode.deepCopy();
        // type is required, and a missing type records a loss. A null result makes the caller keep
        // the whole format as cargo.
        String type = readText(fwc.remove("type"), "/text/format/type", reason("text_format_type"), null, losses);
        if (type == null) return null;
        switch (type) {
            case "text" -> {
                // text and json_object formats have no typed members; anything else in them rides
                // as cargo.
                return new ResponseFormat.Text(cargo(fwc));
            }
            case "json_object" -> {
                return new ResponseFormat.JsonObject(cargo(fwc));
            }
            case "json_schema" -> {
                // A json_schema needs a textual name and a schema member. Without them the whole
                // format stays as cargo and no loss is recorded here.
                if (!fwc.path("name").isTextual() || !fwc.has("schema")) return null;
                String name = fwc.remove("name").textValue();
                JsonNode schema = fwc.remove("schema");
                String description = readOptionalText(fwc.remove("description"), "/text/format/description", reason("text_format_description"), losses);
                JsonNode strictNode = fwc.remove("strict");
                Map<String, JsonNode> metadata = cargo(fwc);
                // A missing or non-boolean strict gives canonical strict false plus the omit
                // marker. {"strict": "yes"} is set back as cargo, so egress writes "yes" and skips
                // the typed strict.
                if (strictNode == null || !strictNode.isBoolean()) {
                    if (strictNode != null) fwc.set("strict", strictNode);
                    // Canonical strict is a plain boolean; this marker keeps a source without one
                    // from gaining "strict": false on egress.
                    metadata = merge(cargo(fwc), Map.of(ReservedMetadataKeys.OMIT_JSON_SCHEMA_STRICT, BooleanNode.TRUE));
                }
                return new ResponseFormat.JsonSchema(name, description, schema,
                    strictNode != null && strictNode.isBoolean() && strictNode.booleanValue(), null, metadata);
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Builds the native text object; the format and verbosity members are written only when set.
     */
    ObjectNode emitTextConfig(TextConfig text, List<LossEvent> losses) {
        ObjectNode n = JNF.objectNode();
        if (text.format() != null) {
            ObjectNode f = n.putObject("format");
            // A copy is used because the omit-strict marker is removed from it before the cargo is
            // restored.
            Map<String, JsonNode> metadata = copy(text.format().providerMetadata());
            switch (text.format()) {
                case ResponseFormat.Text ignored -> f.put("type", "text");
                case ResponseFormat.JsonObject ignored -> f.put("type", "json_object");
                case ResponseFormat.JsonSchema schema -> {
                    f.put("type", "json_schema");
                    f.put("name", schema.name());
                    if (schema.description() != null) f.put("description", schema.description());
                    f.set("schema", schema.schema());
                    // The marker is removed whether or not it is set. This decides whether strict
                    // is written, and it keeps the marker from being restored as a member.
                    boolean omitStrict = metadata != null && metadata.remove(ReservedMetadataKeys.OMIT_JSON_SCHEMA_STRICT) != null;
                    if (!omitStrict) f.put("strict", schema.strict());
                    // The Responses format has no member for a schema dialect, so a set dialect is
                    // reported and left out.
                    if (schema.dialect() != null) {
                        dropCanonical(losses, "/text/format/dialect", "openai_responses_no_response_format_dialect",
                            TextNode.valueOf(schema.dialect()));
                    }
                }
            }
            // Format cargo is restored onto the format object, and the text-level cargo separately
            // onto the text object below.
            OpenWorldCargo.restoreRemainder(metadata, PREFIX, f, PROVIDER_ID, COLLISION_REASON, "/text/format", losses);
        }
        if (text.verbosity() != null) {
            n.put("verbosity", switch (text.verbosity()) {
                case LOW -> "low";
                case MEDIUM -> "medium";
                case HIGH -> "high";
            });
        }
        OpenWorldCargo.restoreRemainder(text.providerMetadata(), PREFIX, n, PROVIDER_ID, COLLISION_REASON, "/text", losses);
        return n;
    }

    /** Removes and decodes the {@code reasoning} configuration; an unknown summary value rides as cargo. */
    @Nullable ReasoningConfig takeReasoning(ObjectNode wc, @Nullable List<LossEvent> losses) {
        // Decodes the reasoning configuration into a ReasoningConfig. Absent and JSON null read as
        // no reasoning configuration.
        JsonNode node = wc.remove("reasoning");
        if (node == null || node.isNull()) return null;
        if (!(node instanceof ObjectNode object)) {
            dropNative(losses, "/reasoning", reason("reasoning"), node);
            return null;
        }
        // A response echo of {"effort": null, "summary": null} says nothing; an empty object is kept.
        boolean allNull = !object.isEmpty();
        for (JsonNode member : object) allNull &= member.isNull();
        if (allNull) return null;
        ObjectNode rwc = object.deepCopy();
        // effort stays free text here; unlike summary, it is not checked against a fixed set.
        String effort = readOptionalText(rwc.remove("effort"), "/reasoning/effort", reason("reasoning_effort"), losses);
        ReasoningSummary summary = takeEnum(rwc, "summary", "/reasoning", losses, value -> switch (value) {
            case "auto" -> ReasoningSummary.AUTO;
            case "concise" -> ReasoningSummary.CONCISE;
            case "detailed" -> ReasoningSummary.DETAILED;
            default -> null;
        });
        // A decoded config is always enabled and has no budget, since the Responses wire carries
        // only effort.
        return new ReasoningConfig(true, effort, null, summary, cargo(rwc));
    }

    /** Emits an enabled reasoning configuration; a budget is spelled as the effort it maps to. */
    @Nullable ObjectNode emitReasoning(ReasoningConfig reasoning, List<LossEvent> losses) {
        // A disabled config writes no reasoning member at all.
        if (!reasoning.enabled()) return null;
        ObjectNode n = JNF.objectNode();
        // An explicit effort wins. A budget is used only when effort is absent, and it is
        // converted through ReasoningConfig.budgetToEffort.
        if (reasoning.effort() != null) {
            n.put("effort", reasoning.effort());
        } else if (reasoning.budget() != null) {
            n.put("effort", ReasoningConfig.budgetToEffort(reasoning.budget()));
        }
        if (reasoning.summary() != null) {
            n.put("summary", switch (reasoning.summary()) {
                case AUTO -> "auto";
                case CONCISE -> "concise";
                case DETAILED -> "detailed";
            });
        }
        // Cargo from the source reasoning object, such as unknown summary values, is restored
        // here.
        OpenWorldCargo.restoreRemainder(reasoning.providerMetadata(), PREFIX, n, PROVIDER_ID, COLLISION_REASON, "/reasoning", losses);
        return n;
    }

    /**
     * Only auto and disabled map; other strings stay as cargo through takeEnum.
     */
    static @Nullable Truncation mapTruncation(String value) {
        return switch (value) {
            case "auto" -> Truncation.AUTO;
            case "disabled" -> Truncation.DISABLED;
            default -> null;
        };
    }

    /**
     * Wraps the string in a TextNode so the shared OpenAI service-tier parser can be reused.
     */
    static @Nullable ServiceTier mapServiceTier(String value) {
        return OpenAiWireParsers.parseServiceTier(TextNode.valueOf(value));
    }

    /**
     * The inverse of mapServiceTier, used on egress.
     */
    static String serviceTierWire(ServiceTier tier) {
        return switch (tier) {
            case AUTO -> "auto";
            case DEFAULT -> "default";
            case FLEX -> "flex";
            case PRIORITY -> "priority";
            case SCALE -> "scale";
            case STANDARD_ONLY -> "standard_only";
            case STANDARD -> "standard";
            case BATCH -> "batch";
        };
    }

    /**
     * Message phases; an unknown phase stays as message cargo.
     */
    private static MessageItem.@Nullable Phase mapPhase(String value) {
        return switch (value) {
            case "commentary" -> MessageItem.Phase.COMMENTARY;
            case "final_answer" -> MessageItem.Phase.FINAL_ANSWER;
            default -> null;
        };
    }

    // ---------------------------------------------------------------------------------------------
    // Canonical → native: the response body
    // ---------------------------------------------------------------------------------------------

    /**
     * Emits a Responses API response body after the success construction (response id, creation
     * time; a success response must carry a model). Error responses are emitted as they are.
     */
    public JsonNode fromCanonical(LlmResponse response, boolean relay, List<LossEvent> losses) {
        // The construction strategy fills the success fields, using "resp_" as the id prefix,
        // before the plain emitter runs.
        return fromCanonicalWithoutSuccessConstruction(responseConstruction.buffered(response, "resp_"), relay, losses);
    }

    /**
     * Emits a Responses API response body as the canonical response stands. An error is emitted as the
     * response's {@code error} object; the wire metadata bag always appears, with the relay carriage
     * envelope on a relay target.
     */
    public JsonNode fromCanonicalWithoutSuccessConstruction(LlmResponse response, boolean relay, List<LossEvent> losses) {
        // A missing metadata map is treated as empty, so the lookups below need no null checks.
        Map<String, JsonNode> metadata = response.metadata() == null ? Map.of() : response.metadata();
        ObjectNode root = JNF.objectNode();
        if (response.id() != null) root.put("id", response.id());
        // object is always "response". Ingest removes exactly this tag, so any other tag survives
        // as cargo.
        root.put("object", "response");
        if (response.createdAt() != null) root.put("created_at", response.createdAt());
        // A raw status kept on ingest, such as "queued", wins over the typed status.
        JsonNode rawStatus = metadata.get(META_STATUS);
        root.put("status", rawStatus != null && rawStatus.isTextual() ? rawStatus.textValue() : statusWire(response.status()));
        if (response.completedAt() != null) root.put("completed_at", response.completedAt());
        // The error object is taken from the shared envelope emitter.
        if (response.error() != null) {
            // The envelope builder also restores root cargo onto its own root, which is discarded
            // here; only its error-object losses belong to this body.
            List<LossEvent> envelopeLosses = new ArrayList<>();
            ObjectNode envelope = OpenAiErrorEnvelopes.emitErrorEnvelope(response, PROVIDER_ID, envelopeLosses);
            // Only collision losses for the error object are passed on. Losses about the discarded
            // envelope root do not belong to this body.
            envelopeLosses.stream()
                .filter(l -> OpenAiErrorEnvelopes.ERROR_COLLISION_REASON.equals(l.reasonCode()))
                .forEach(losses::add);
            root.set("error", envelope.get("error"));
        }
        if (response.incompleteDetails() != null) {
            // reason is written from the typed field, and any details cargo is restored next to
            // it.
            ObjectNode details = root.putObject("incomplete_details");
            details.put("reason", response.incompleteDetails().reason());
            OpenWorldCargo.restoreRemainder(response.incompleteDetails().providerMetadata(), PREFIX, details,
                PROVIDER_ID, COLLISION_REASON, "/incomplete_details", losses);
        }
        if (response.instructions() != null) root.put("instructions", response.instructions());
        if (response.maxOutputTokens() != null) root.put("max_output_tokens", response.maxOutputTokens());
        if (response.maxToolCalls() != null) root.put("max_tool_calls", response.maxToolCalls());
        if (response.model() != null) root.put("model", response.model());
        // output is always present, as an empty array when there are no items.
        ArrayNode output = root.putArray("output");
        for (int i = 0; i < response.output().size(); i++) {
            ObjectNode item = emitOutputItem(response.output().get(i), relay, "/output/" + i, losses);
            if (item == null) continue;
            // An output message needs an id; one the canonical lacks is derived from the response id.
            if (!item.has("id") && "message".equals(item.path("type").asText(null)) && response.id() != null) {
                // The synthetic index is the position among the items already emitted, not the
                // canonical index. For example, if an item reference is dropped first, the next
                // message gets index 0.
                item.put("id", OpenAiResponseConstruction.syntheticItemId(response.id(), output.size()));
            }
            output.add(item);
        }
        if (response.parallelToolCalls() != null) root.put("parallel_tool_calls", response.parallelToolCalls());
        if (response.previousResponseId() != null) root.put("previous_response_id", response.previousResponseId());
        if (response.reasoning() != null) {
            // A disabled reasoning config gives null, and then no reasoning member is written.
            ObjectNode reasoning = emitReasoning(response.reasoning(), losses);
            if (reasoning != null) root.set("reasoning", reasoning);
        }
        if (response.serviceTier() != null) root.put("service_tier", serviceTierWire(response.serviceTier()));
        if (response.store() != null) root.put("store", response.store());
        if (response.background() != null) root.put("background", response.background());
        if (response.safetyIdentifier() != null) root.put("safety_identifier", response.safetyIdentifier());
        if (response.promptCacheKey() != null) root.put("prompt_cache_key", response.promptCacheKey());
        // DecimalNode writes the BigDecimal as it stands, the counterpart of readDecimal on
        // ingest.
        if (response.temperature() != null) root.set("temperature", DecimalNode.valueOf(response.temperature()));
        if (response.text() != null) root.set("text", emitTextConfig(response.text(), losses));
        if (response.toolChoice() != null) {
            JsonNode choice = emitToolChoice(response.toolChoice(), losses);
            if (choice != null) root.set("tool_choice", choice);
        }
        // emitTools reads the hosted entries and positions from the same metadata map that holds
        // the root cargo.
        ArrayNode tools = emitTools(response.tools(), metadata, relay, losses);
        if (tools != null) root.set("tools", tools);
        if (response.topLogprobs() != null) root.put("top_logprobs", response.topLogprobs());
        if (response.topP() != null) root.set("top_p", DecimalNode.valueOf(response.topP()));
        if (response.presencePenalty() != null) root.set("presence_penalty", DecimalNode.valueOf(response.presencePenalty()));
        if (response.frequencyPenalty() != null) root.set("frequency_penalty", DecimalNode.valueOf(response.frequencyPenalty()));
        if (response.truncation() != null) root.put("truncation", response.truncation() == Truncation.AUTO ? "auto" : "disabled");
        if (response.usage() != null) root.set("usage", emitUsage(response.usage(), relay, "/usage", losses));
        // Content filter results keep their shared key and are written back under content_filters.
        JsonNode filters = metadata.get(OpenAiResponsesMetadata.AZURE_CONTENT_FILTERS.key());
        if (filters != null) root.set("content_filters", filters.deepCopy());

        // The metadata member is always written, even empty, and is built from the non-prefixed
        // keys only.
        root.set("metadata", emitMetadataBag(metadata, relay, losses));
        // The remaining own-prefix entries are root members with no typed slot.
        Map<String, JsonNode> rootCargo = new LinkedHashMap<>();
        metadata.forEach((key, value) -> {
            // Keys already written through typed slots are skipped, so status, hosted tools and
            // filters are not written a second time as raw members.
            if (key.startsWith(PREFIX) && !isSpecialKey(key, response.error() != null)) rootCargo.put(key, value);
        });
        // The empty path means collisions are reported at the root.
        OpenWorldCargo.restoreRemainder(rootCargo, PREFIX, root, PROVIDER_ID, COLLISION_REASON, "", losses);
        return root;
    }

    private static boolean isSpecialKey(String key, boolean errorEmitted) {
        // These keys have dedicated egress handling above and must not be restored as raw root
        // members.
        if (key.equals(META_STATUS) || key.equals(META_HOSTED_TOOLS) || key.equals(META_HOSTED_TOOL_POSITIONS)
            || key.equals(OpenAiResponsesMetadata.AZURE_CONTENT_FILTERS.key())) {
            return true;
        }
        // The error_* keys are consumed by the error object when one is emitted.
        return errorEmitted && (key.equals(PREFIX + "error_type") || key.equals(PREFIX + "error_code")
            || key.equals(PREFIX + "error_param"));
    }

    /**
     * Each canonical status maps to exactly one wire string; queued is written only through
     * META_STATUS.
     */
    private static String statusWire(ResponseStatus status) {
        return switch (status) {
            case IN_PROGRESS -> "in_progress";
            case COMPLETED -> "completed";
            case INCOMPLETE -> "incomplete";
            case FAILED -> "failed";
            case CANCELLED -> "cancelled";
        };
    }

    /**
     * The wire {@code metadata} bag: the caller's plain keys, plus on a relay target the creation-time
     * provenance marker and, under {@code llmbridge:carriage}, the other providers' namespaced keys.
     */
    private static ObjectNode emitMetadataBag(Map<String, JsonNode> metadata, boolean relay, List<LossEvent> losses) {
        Map<String, JsonNode> bag = new LinkedHashMap<>();
        Map<String, JsonNode> cargo = new LinkedHashMap<>();
        metadata.forEach((key, value) -> {
            // Own cargo goes back onto the root, not into the bag, and the inferred HTTP status
            // never appears on the wire.
            if (key.startsWith(PREFIX) || HTTP_STATUS_CODE.equals(key)) return;
            // Internal keys reach the bag only on a relay target, and only those marked as
            // propagating across relay. Otherwise they are left out silently.
            if (OpenAiResponsesIngressMetadata.isInternal(key)) {
                if (relay && ReservedMetadataKeys.propagatesAcrossRelay(key)) bag.put(key, value);
                return;
            }
            if (RelayCargo.isNamespacedKey(key)) {
                // Off a relay target a foreign key has no slot; the drop enumeration reports it.
                if (relay) cargo.put(key, value);
                return;
            }
            // Plain caller keys go into the bag unchanged.
            bag.put(key, value);
        });
        Map<String, JsonNode> emitted = bag;
        // The carriage envelope is built only on a relay target that has foreign keys. Its
        // findings are reported at the carrier key.
        if (relay && !cargo.isEmpty()) {
            RelayCarriageCodec.EncodeResult encoded = RelayCarriageCodec.encode(bag, cargo);
            for (RelayCarriageCodec.Finding finding : encoded.findings()) {
                dropCanonical(losses, "/metadata/" + JsonPointers.escapeSegment(RelayCarriageCodec.CARRIER_KEY),
                    finding.reasonCode(), TextNode.valueOf(RelayCarriageCodec.CARRIER_KEY));
            }
            emitted = encoded.metadata();
        }
        ObjectNode n = JNF.objectNode();
        // Values are deep-copied so the emitted tree shares no nodes with the response's metadata.
        emitted.forEach((key, value) -> n.set(key, value.deepCopy()));
        return n;
    }

    /** Emits a canonical usage; the absence markers suppress counts the source did not carry. */
    private ObjectNode emitUsage(Usage usage, boolean relay, String path, List<LossEvent> losses) {
        ObjectNode n = JNF.objectNode();
        // The required counts are always written; only the details objects and total_tokens are
        // conditional.
        n.put("input_tokens", usage.inputTokens());
        if (usage.inputTokensDetails() != null) {
            InputTokensDetails details = usage.inputTokensDetails();
            ObjectNode d = n.putObject("input_tokens_details");
            Map<String, JsonNode> metadata = copy(details.providerMetadata());
            // The absence marker starts with PREFIX. Removing it here keeps restoreCargo from
            // writing it back as a native cached_tokens_absent member.
            if (!consumeFlag(metadata, META_CACHED_TOKENS_ABSENT)) d.put("cached_tokens", details.cachedTokens());
            // audio_tokens is written only when nonzero, because ingest does not mark its absence.
            if (details.audioTokens() != 0) d.put("audio_tokens", details.audioTokens());
            restoreCargo(metadata, d, relay, path + "/input_tokens_details", losses);
        }
        n.put("output_tokens", usage.outputTokens());
        if (usage.outputTokensDetails() != null) {
            OutputTokensDetails details = usage.outputTokensDetails();
            ObjectNode d = n.putObject("output_tokens_details");
            Map<String, JsonNode> metadata = copy(details.providerMetadata());
            if (!consumeFlag(metadata, META_REASONING_TOKENS_ABSENT)) d.put("reasoning_tokens", details.reasoningTokens());
            if (details.audioTokens() != 0) d.put("audio_tokens", details.audioTokens());
            // The Responses usage has no prediction-token members, so nonzero counts are reported
            // as "accepted/rejected" and left out.
            if (details.acceptedPredictionTokens() != 0 || details.rejectedPredictionTokens() != 0) {
                dropCanonical(losses, path + "/output_tokens_details", "openai_responses_no_prediction_tokens",
                    TextNode.valueOf(details.acceptedPredictionTokens() + "/" + details.rejectedPredictionTokens()));
            }
            restoreCargo(metadata, d, relay, path + "/output_tokens_details", losses);
        }
        if (usage.totalTokens() != null) n.put("total_tokens", usage.totalTokens());
        // Modality breakdowns have no Responses form; the loss lists their keys joined by commas.
        if (usage.modalityTokens() != null && !usage.modalityTokens().isEmpty()) {
            dropCanonical(losses, path + "/modality_tokens", "openai_responses_no_modality_tokens",
                TextNode.valueOf(String.join(",", usage.modalityTokens().keySet())));
        }
        // Top-level usage cargo and relay provider_metadata are restored last.
        restoreCargo(copy(usage.providerMetadata()), n, relay, path, losses);
        return n;
    }

    /**
     * Emits one output item at {@code /output/<index>}. Item references and other providers' items
     * have no place in a response and yield {@code null}, with a loss.
     */
    public @Nullable ObjectNode emitOutputItem(@Nullable Item item, boolean relay, String path, List<LossEvent> losses) {
        // Response output is emitted with requestSide false, which leaves out item references and
        // input-only parts.
        return emitItem(item, relay, path, losses, false);
    }

    /**
     * Emits one item of a request's {@code input} ({@code requestSide}) or a response's {@code output}.
     */
    @Nullable ObjectNode emitItem(@Nullable Item item, boolean relay, String path, List<LossEvent> losses, boolean requestSide) {
        if (item == null) return null;
        // A copy is used because markers and hosted-tool witness keys are consumed from it before
        // the rest is restored.
        Map<String, JsonNode> metadata = copy(item.providerMetadata());
        // Part and item drops of other providers' metadata are reported here for responses; the request
        // side and the function-call bags (reported with the response metadata) are enumerated elsewhere.
        boolean reportForeign = !requestSide && !relay;
        // Witness keys the hosted-tool emitter consumes are removed from the working copy.
        ObjectNode n = item instanceof HostedToolCallItem hosted
            ? OpenAiResponsesHostedToolHelper.emitNative(hosted, mapper, path, losses, metadata)
            : JNF.objectNode();
        switch (item) {
            case MessageItem message -> {
                // The short forms exist on input only; an output message is always typed with array content.
                boolean untyped = consumeFlag(metadata, MARK_UNTYPED) && requestSide;
                boolean contentString = consumeFlag(metadata, MARK_CONTENT_STRING) && requestSide;
                if (!untyped) n.put("type", "message");
                if (message.id() != null) n.put("id", message.id());
                if (message.status() != null) n.put("status", message.status().wire());
                n.put("role", OpenAiWireParsers.roleString(message.role()));
                if (message.phase() != null) {
                    n.put("phase", message.phase() == MessageItem.Phase.COMMENTARY ? "commentary" : "final_answer");
                }
                // The string form is used only when the message is exactly one plain text part;
                // otherwise the content goes out as an array.
                String single = contentString ? singleText(message) : null;
                if (single != null) {
                    n.put("content", single);
                } else {
                    n.set("content", emitParts(message.content(), relay, path + "/content", losses, requestSide));
                }
            }
            case FunctionCallItem call -> {
                n.put("type", "function_call");
                if (call.id() != null) n.put("id", call.id());
                n.put("call_id", call.callId());
                n.put("name", call.name());
                // arguments is required on the wire, so a missing canonical value becomes the
                // empty string.
                n.put("arguments", call.arguments() == null ? "" : call.arguments());
                if (call.status() != null) n.put("status", call.status().wire());
                // Foreign metadata on function calls is enumerated with the response metadata, so
                // it is not reported again here.
                reportForeign = false;
            }
            case FunctionCallOutputItem result -> {
                n.put("type", "function_call_output");
                if (result.id() != null) n.put("id", result.id());
                n.put("call_id", result.callId());
                if (result.outputValue() instanceof FunctionCallOutputValue.Parts parts) {
                    // Parts in function output are emitted with the request-side rules, so input
                    // images and files keep their form.
                    n.set("output", emitParts(parts.parts(), relay, path + "/output", losses, true));
                } else {
                    n.put("output", result.outputValue().asText());
                }
                if (result.status() != null) n.put("status", result.status().wire());
            }
            case ReasoningItem reasoning -> {
                n.put("type", "reasoning");
                if (reasoning.id() != null) n.put("id", reasoning.id());
                // summary is always written, as an empty array when there is none; content is
                // written only when it was present.
                n.set("summary", emitParts(reasoning.summary(), relay, path + "/summary", losses, requestSide));
                if (reasoning.content() != null) {
                    n.set("content", emitParts(reasoning.content(), relay, path + "/content", losses, requestSide));
                }
                if (reasoning.encryptedContent() != null) n.put("encrypted_content", reasoning.encryptedContent());
                if (reasoning.status() != null) n.put("status", reasoning.status().wire());
            }
            case ItemReferenceItem reference -> {
                if (!requestSide) {
                    // Item references exist only in input; on a response they are dropped with a
                    // loss that carries the id.
                    dropCanonical(losses, path, "openai_responses_no_item_reference_output", TextNode.valueOf(reference.id()));
                    return null;
                }
                n.put("type", "item_reference");
                n.put("id", reference.id());
            }
            // The hosted-tool helper has already built the whole node, including its own handling
            // of foreign metadata.
            case HostedToolCallItem ignored -> reportForeign = false;
            case ProviderItem provider -> {
                // Items of other providers have no place on this wire and are dropped, with the
                // loss naming their type.
                if (!PROVIDER_ID.equals(provider.provider())) {
                    dropCanonical(losses, path, "openai_responses_foreign_provider_item", TextNode.valueOf(provider.type()));
                    return null;
                }
                n.put("type", provider.subtype());
                if (provider.id() != null) n.put("id", provider.id());
                provider.data().forEach((key, value) -> {
                    // Data keys that clash with the item's own type, id or provider_metadata
                    // members are dropped one by one, with a loss at their own path.
                    if ("type".equals(key) || "id".equals(key) || "provider_metadata".equals(key)) {
                        dropCanonical(losses, path + "/" + JsonPointers.escapeSegment(key),
                            "openai_responses_provider_item_reserved_key_collision", value);
                    } else {
                        n.set(key, value.deepCopy());
                    }
                });
            }
        }
        // Foreign keys are reported only for direct response egress; on relay they ride in
        // provider_metadata instead.
        if (reportForeign && metadata != null) {
            ProviderMetadata.enumerateForeignMetadata(metadata, path + "/provider_metadata", PREFIX, PROVIDER_ID, null, losses);
        }
        // restoreCargo writes own cargo back and, on relay, the remaining keys as
        // provider_metadata.
        restoreCargo(metadata, n, relay, path, losses);
        return n;
    }

    /** The text of a message that is one plain text part, as the short form's string content. */
    private static @Nullable String singleText(MessageItem message) {
        if (message.content().size() != 1) return null;
        ContentPart part = message.content().getFirst();
        // Any metadata on the part would be lost in a plain string, so such a part keeps the array
        // form.
        if (part.providerMetadata() != null && !part.providerMetadata().isEmpty()) return null;
        return switch (part) {
            case ContentPart.InputText text -> text.text();
            // Output text qualifies only without annotations or logprobs, which a string cannot
            // carry.
            case ContentPart.OutputText text -> text.annotations() == null && text.logprobs() == null ? text.text() : null;
            default -> null;
        };
    }

    private ArrayNode emitParts(List<ContentPart> parts, boolean relay, String path, List<LossEvent> losses, boolean requestSide) {
        ArrayNode array = JNF.arrayNode();
        for (int j = 0; j < parts.size(); j++) {
            // Parts that emitPart refuses are left out, and the array closes the gap.
            ObjectNode block = emitPart(parts.get(j), relay, path + "/" + j, losses, requestSide);
            if (block != null) array.add(block);
        }
        return array;
    }

    /**
     * Emits one content part of a response at {@code path}. Input media, audio and provider parts have
     * no place in a response message and yield {@code null}, with a loss.
     */
    public @Nullable ObjectNode emitContentBlock(ContentPart part, boolean relay, String path, List<LossEvent> losses) {
        // Response-side emission: input media, audio and provider parts are refused with a loss.
        return emitPart(part, relay, path, losses, false);
    }

    private @Nullable ObjectNode emitPart(ContentPart part, boolean relay, String path, List<LossEvent> losses, boolean requestSide) {
        // A copy is used because the file-field marker and the nested audio cargo are removed from
        // it during emission.
        Map<String, JsonNode> metadata = copy(part.providerMetadata());
        ObjectNode b = JNF.objectNode();
        switch (part) {
            case ContentPart.InputText text -> b.put("type", "input_text").put("text", text.text());
            case ContentPart.Text text -> b.put("type", "text").put("text", text.text());
            case ContentPart.SummaryText text -> b.put("type", "summary_text").put("text", text.text());
            case ContentPart.ReasoningText text -> b.put("type", "reasoning_text").put("text", text.text());
            case ContentPart.Refusal refusal -> b.put("type", "refusal").put("refusal", refusal.refusal());
            case ContentPart.OutputText text -> {
                b.put("type", "output_text").put("text", text.text());
                if (text.annotations() != null) {
                    ArrayNode annotations = b.putArray("annotations");
                    for (int k = 0; k < text.annotations().size(); k++) {
                        Citation citation = text.annotations().get(k);
                        // emitAnnotation returns null for citation kinds without a Responses
                        // annotation. Those are reported by index and left out.
                        ObjectNode annotation = emitAnnotation(citation);
                        if (annotation != null) {
                            annotations.add(annotation);
                        } else {
                            dropCanonical(losses, path + "/annotations/" + k, "openai_responses_unsupported_citation_subtype",
                                TextNode.valueOf(citation.type()));
                        }
                    }
                }
                if (text.logprobs() != null) {
                    b.set("logprobs", emitLogprobs(text.logprobs(), path + "/logprobs", losses));
                }
            }
            case ContentPart.OutputImage image -> {
                // The output-image sidecar exists only in responses; in request input it is
                // dropped.
                if (requestSide) {
                    dropCanonical(losses, path, "openai_responses_no_image_output", TextNode.valueOf(part.type()));
                    return null;
                }
                b.put("type", "openai-responses:output_image");
                if (image.url() != null) b.put("url", image.url());
                if (image.data() != null) b.put("data", image.data());
                if (image.mediaType() != null) b.put("media_type", image.mediaType());
            }
            case ContentPart.InputImage image -> {
                if (!requestSide) return unsupportedOutputPart(part, path, losses);
                b.put("type", "input_image");
                if (image.url() != null) b.put("image_url", image.url());
                if (image.detail() != null) b.put("detail", image.detail());
                // The media type has no plain wire member; emitMediaType decides whether it rides,
                // is implied by the data URL, or is lost.
                emitMediaType(image.url(), image.mediaType(), b, relay, path, losses);
            }
            case ContentPart.InputFile file -> {
                if (!requestSide) return unsupportedOutputPart(part, path, losses);
                b.put("type", "input_file");
                if (file.fileId() != null) b.put("file_id", file.fileId());
                // The recorded field wins. Without it, the field is chosen from the URL form by
                // defaultFileField.
                JsonNode field = metadata == null ? null : metadata.remove(MARK_FILE_FIELD);
                if (file.url() != null) {
                    b.put(field != null && field.isTextual() ? field.textValue() : defaultFileField(file.url()), file.url());
                }
                if (file.filename() != null) b.put("filename", file.filename());
                emitMediaType(file.url(), file.mediaType(), b, relay, path, losses);
            }
            case ContentPart.InputAudio audio -> {
                if (!requestSide) return unsupportedOutputPart(part, path, losses);
                b.put("type", "input_audio");
                ObjectNode inner = b.putObject("input_audio");
                inner.put("data", audio.data());
                if (audio.format() != null) inner.put("format", audio.format());
                // Nested cargo goes back into the inner input_audio object and is then removed, so
                // the outer restore does not write it again on the part.
                OpenWorldCargo.restoreRemainder(metadata, PREFIX + "input_audio/", inner, PROVIDER_ID, COLLISION_REASON,
                    path + "/input_audio", losses);
                if (metadata != null) metadata.keySet().removeIf(key -> key.startsWith(PREFIX + "input_audio/"));
            }
            case ContentPart.InputVideo ignored -> {
                dropCanonical(losses, path, "openai_responses_no_video_input", TextNode.valueOf(part.type()));
                return null;
            }
            case ContentPart.OutputAudio ignored -> {
                dropCanonical(losses, path, "openai_responses_no_output_audio", TextNode.valueOf(part.type()));
                return null;
            }
            case ContentPart.ProviderContentPart provider -> {
                if (!PROVIDER_ID.equals(provider.provider())) {
                    dropCanonical(losses, path, "openai_responses_foreign_provider_content_part", TextNode.valueOf(part.type()));
                    return null;
                }
                // The owner is checked first so foreign parts are reported as foreign. Own
                // provider parts are allowed only in request input.
                if (!requestSide) return unsupportedOutputPart(part, path, losses);
                b.put("type", provider.subtype());
                provider.data().forEach((key, value) -> {
                    // Data keys named type or provider_metadata would overwrite the part's own
                    // members, so they are dropped with a loss.
                    if ("type".equals(key) || "provider_metadata".equals(key)) {
                        dropCanonical(losses, path + "/" + key, "openai_responses_provider_content_part_reserved_key_collision", value);
                    } else {
                        b.set(key, value.deepCopy());
                    }
                });
            }
        }
        // As for items, foreign metadata is enumerated only on direct response egress.
        if (!requestSide && !relay && metadata != null) {
            ProviderMetadata.enumerateForeignMetadata(metadata, path + "/provider_metadata", PREFIX, PROVIDER_ID, null, losses);
        }
        restoreCargo(metadata, b, relay, path, losses);
        return b;
    }

    private static @Nullable ObjectNode unsupportedOutputPart(ContentPart part, String path, List<LossEvent> losses) {
        // The loss carries the canonical part type, so the dropped kind can be identified.
        dropCanonical(losses, path, "openai_responses_unsupported_output_content_part", TextNode.valueOf(part.type()));
        return null;
    }

    /**
     * The Responses wire has no media type member on input parts. A relay target carries it; a data URL
     * already says it; otherwise it is dropped.
     */
    private static void emitMediaType(
        @Nullable String url, @Nullable String mediaType, ObjectNode block, boolean relay, String path, List<LossEvent> losses
    ) {
        // For example, a data URL "data:image/png;base64,..." with media type "image/png" needs no
        // member and records nothing. The same media type on an https URL is reported as lost.
        if (mediaType == null) return;
        if (relay) {
            block.put("media_type", mediaType);
        } else if (url == null || !url.startsWith("data:" + mediaType + ";")) {
            dropCanonical(losses, path + "/media_type", "openai_responses_no_content_part_media_type", TextNode.valueOf(mediaType));
        }
    }

    /** A web URL goes to {@code file_url}; a data URL or raw base64 goes to {@code file_data}. */
    private static String defaultFileField(String url) {
        return url.startsWith("http://") || url.startsWith("https://") ? "file_url" : "file_data";
    }

    private static ArrayNode emitLogprobs(List<LogProb> logprobs, String path, List<LossEvent> losses) {
        ArrayNode array = JNF.arrayNode();
        for (int i = 0; i < logprobs.size(); i++) {
            LogProb logprob = logprobs.get(i);
            // token, logprob, bytes and top_logprobs are always written, each alternative with its
            // own cargo.
            ObjectNode entry = array.addObject();
            entry.put("token", logprob.token());
            entry.set("logprob", DecimalNode.valueOf(logprob.logprob()));
            ArrayNode bytes = entry.putArray("bytes");
            logprob.bytes().forEach(bytes::add);
            ArrayNode top = entry.putArray("top_logprobs");
            for (int k = 0; k < logprob.topLogprobs().size(); k++) {
                TopLogProb alternative = logprob.topLogprobs().get(k);
                ObjectNode t = top.addObject();
                t.put("token", alternative.token());
                t.set("logprob", DecimalNode.valueOf(alternative.logprob()));
                ArrayNode topBytes = t.putArray("bytes");
                alternative.bytes().forEach(topBytes::add);
                OpenWorldCargo.restoreRemainder(alternative.providerMetadata(), PREFIX, t, PROVIDER_ID, COLLISION_REASON,
                    path + "/" + i + "/top_logprobs/" + k, losses);
            }
            OpenWorldCargo.restoreRemainder(logprob.providerMetadata(), PREFIX, entry, PROVIDER_ID, COLLISION_REASON, path + "/" + i, losses);
        }
        // Foreign metadata across the whole logprob list is reported once, after all entries are
        // written.
        ProviderMetadata.enumerateForeignLogprobMetadata(logprobs, path, PREFIX, PROVIDER_ID, null, losses);
        return array;
    }

    /**
     * Emits a citation in its Responses annotation form, or {@code null} for the citation kinds the
     * Responses wire has no annotation for.
     */
    public @Nullable ObjectNode emitAnnotation(Citation citation) {
        ObjectNode n = JNF.objectNode();
        // Each supported citation writes its typed members; unsupported kinds return null so the
        // caller reports them.
        switch (citation) {
            case Citation.UrlCitation url -> {
                n.put("type", "url_citation").put("start_index", url.startIndex()).put("end_index", url.endIndex()).put("url", url.url());
                if (url.title() != null) n.put("title", url.title());
            }
            case Citation.FileCitation file -> {
                n.put("type", "file_citation").put("file_id", file.fileId());
                if (file.filename() != null) n.put("filename", file.filename());
                n.put("index", file.index());
            }
            case Citation.FilePath file -> n.put("type", "file_path").put("file_id", file.fileId()).put("index", file.index());
            case Citation.ContainerFileCitation file -> {
                n.put("type", "container_file_citation").put("start_index", file.startIndex()).put("end_index", file.endIndex())
                    .put("container_id", file.containerId()).put("file_id", file.fileId());
                if (file.filename() != null) n.put("filename", file.filename());
            }
            default -> {
                return null;
            }
        }
        // Collisions cannot be reported from here: the typed member wins and the cargo value is dropped.
        OpenWorldCargo.restoreRemainder(citation.providerMetadata(), PREFIX, n, PROVIDER_ID, COLLISION_REASON, "", new ArrayList<>());
        return n;
    }

    /**
     * Restores a node's metadata: shape markers are dropped, own-prefix cargo goes back onto the node,
     * and on a relay target the remaining keys ride the node's {@code provider_metadata}.
     */
    private static void restoreCargo(@Nullable Map<String, JsonNode> metadata, ObjectNode node, boolean relay, String path, List<LossEvent> losses) {
        if (metadata == null || metadata.isEmpty()) return;
        // Shape markers are removed first so they never reach the wire as members or as
        // provider_metadata.
        metadata.keySet().removeIf(key -> key.startsWith(MARKER_PREFIX));
        OpenWorldCargo.restoreRemainder(metadata, PREFIX, node, PROVIDER_ID, COLLISION_REASON, path, losses);
        // On relay, every non-prefixed key rides the node's provider_metadata. An empty remainder
        // writes no member.
        if (relay) {
            ObjectNode carried = JNF.objectNode();
            metadata.forEach((key, value) -> {
                if (!key.startsWith(PREFIX)) carried.set(key, value.deepCopy());
            });
            if (!carried.isEmpty()) node.set("provider_metadata", carried);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers
    // ---------------------------------------------------------------------------------------------

    private static String reason(String field) {
        // For example, reason("status") gives "openai_responses_status_unusable_value".
        return "openai_responses_" + field + "_unusable_value";
    }

    /**
     * The reason codes for chat-completions usage use their own prefix.
     */
    private static String chatReason(String field) {
        return "openai_chat_stream_" + field + "_unusable_value";
    }

    private static void add(@Nullable List<LossEvent> losses, LossEvent loss) {
        // A null list turns loss recording off, so the readers can be called without collecting
        // losses.
        if (losses != null) losses.add(loss);
    }

    private static void dropNative(@Nullable List<LossEvent> losses, String path, String reasonCode, @Nullable JsonNode value) {
        // Ingest losses point into the native source document.
        add(losses, LossEvent.dropped(PROVIDER_ID, path, reasonCode, value, PathDomain.NATIVE_SOURCE, Phase.INGEST));
    }

    static void dropCanonical(@Nullable List<LossEvent> losses, String path, String reasonCode, @Nullable JsonNode value) {
        // Egress losses point into the canonical model.
        add(losses, LossEvent.dropped(PROVIDER_ID, path, reasonCode, value, PathDomain.CANONICAL, Phase.EGRESS));
    }

    /** A loss list for helpers that require one; losses put there are not collected. */
    private static List<LossEvent> sink(@Nullable List<LossEvent> losses) {
        return losses != null ? losses : new ArrayList<>();
    }

    private static @Nullable Map<String, JsonNode> cargo(ObjectNode wc) {
        // Captures what is still left in a working copy as own-prefix cargo, so it must run after
        // every typed member has been removed.
        return OpenWorldCargo.captureRemainder(wc, PREFIX);
    }

    /** Later maps win; {@code null} when every map is absent or empty. */
    @SafeVarargs
    static @Nullable Map<String, JsonNode> merge(@Nullable Map<String, JsonNode>... maps) {
        // For example, merge({a:1}, null, {a:2, b:3}) gives {a:2, b:3}, and merge(null, {}) gives
        // null.
        Map<String, JsonNode> merged = null;
        for (Map<String, JsonNode> map : maps) {
            if (map == null || map.isEmpty()) continue;
            if (merged == null) merged = new LinkedHashMap<>();
            merged.putAll(map);
        }
        return merged;
    }

    /** Adds root cargo to the metadata; a key already taken keeps its value and the cargo is dropped. */
    static void putCargo(Map<String, JsonNode> metadata, @Nullable Map<String, JsonNode> cargo, @Nullable List<LossEvent> losses) {
        if (cargo == null) return;
        cargo.forEach((key, value) -> {
            if (metadata.putIfAbsent(key, value) != null) {
                // The JSON pointer is the key without its prefix. For example,
                // "openai-responses:user" clashing with an existing key reports a loss at "/user".
                String pointer = "/" + JsonPointers.escapeSegment(key.substring(PREFIX.length()));
                add(losses, LossEvent.droppedAt(PROVIDER_ID, pointer, COLLISION_REASON, value,
                    PathDomain.NATIVE_SOURCE, Phase.INGEST, pointer));
            }
        });
    }

    static @Nullable Map<String, JsonNode> copy(@Nullable Map<String, JsonNode> metadata) {
        // Returns a mutable copy, or null when there is nothing to copy, so egress can remove keys
        // without touching the record's map.
        return metadata == null || metadata.isEmpty() ? null : new LinkedHashMap<>(metadata);
    }

    /** Removes a boolean marker from a working copy; true when it was set. */
    static boolean consumeFlag(@Nullable Map<String, JsonNode> metadata, String key) {
        if (metadata == null) return false;
        // The key is removed even when its value is false or not a boolean, so it is never
        // restored as cargo.
        JsonNode value = metadata.remove(key);
        return value != null && value.isBoolean() && value.booleanValue();
    }
}
