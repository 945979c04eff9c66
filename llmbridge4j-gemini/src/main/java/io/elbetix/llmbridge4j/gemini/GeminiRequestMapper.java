/*
 * Converts requests between the canonical LlmRequest and Gemini's native generateContent JSON in
 * both directions, and records fields it cannot carry as LossEvents. toNative builds
 * systemInstruction, contents, generationConfig, tools, toolConfig and serviceTier in that order,
 * folding consecutive same-role items into one turn and restoring gemini:-prefixed provider
 * metadata as cargo at JSON pointers. toCanonical works on a deep copy, removes each field it
 * recognizes, then sweeps what is left into provider metadata or reports it as dropped. Reserved
 * metadata keys and marker keys carry native-only details, such as extra tools, VALIDATED mode and
 * the thinking shape, across a round trip.
 */
package io.elbetix.llmbridge4j.gemini;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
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
import io.elbetix.llmbridge4j.core.or.v1.model.CodeInterpreterCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.McpApprovalRequestItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpApprovalResponseItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpListToolsItem;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ProviderItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningSummary;
import io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier;
import io.elbetix.llmbridge4j.core.or.v1.model.TextConfig;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchCallItem;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.elbetix.llmbridge4j.gemini.capability.BuiltInGeminiCapabilityProvider;
import io.elbetix.llmbridge4j.gemini.internal.GeminiCargo;
import io.elbetix.llmbridge4j.gemini.internal.GeminiHostedToolHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Translates between the canonical {@link LlmRequest} and the
 * Gemini native {@code GenerateContentRequest} wire format.
 *
 * <p>Mapping rules:
 * <ul>
 *   <li>{@code instructions} → {@code systemInstruction.parts[]}</li>
 *   <li>{@link MessageItem} with SYSTEM/DEVELOPER role → {@code systemInstruction.parts[]}</li>
 *   <li>{@link MessageItem} → {@code contents[].parts[]}</li>
 *   <li>{@link FunctionCallItem} → {@code functionCall} part</li>
 *   <li>{@link FunctionCallOutputItem} → {@code functionResponse} part</li>
 *   <li>{@link ContentPart.InputImage} with data: URL → {@code inlineData}</li>
 *   <li>{@link ContentPart.InputImage} with URL →
 *       {@code fileData}</li>
 *   <li>{@link ContentPart.InputAudio} → {@code inlineData}</li>
 *   <li>{@link ContentPart.InputVideo} → {@code fileData} or {@code inlineData}</li>
 *   <li>{@link ContentPart.InputFile} → {@code fileData} or {@code inlineData}</li>
 *   <li>{@link ContentPart.OutputAudio} → {@code inlineData} (assistant turn)</li>
 *   <li>{@link ContentPart.OutputImage} → {@code inlineData} (assistant turn)</li>
 *   <li>{@link ReasoningItem} → assistant turn with {@code thought: true} parts</li>
 *   <li>{@link InferenceConfig} → {@code generationConfig}</li>
 *   <li>{@link ResponseFormat} → {@code generationConfig.responseMimeType} +
 *       {@code responseJsonSchema} / {@code responseSchema}</li>
 *   <li>{@link ToolSpec} list → {@code tools[].functionDeclarations[]}</li>
 *   <li>{@link ToolChoice} → {@code toolConfig.functionCallingConfig}</li>
 *   <li>{@link ReasoningConfig} → {@code generationConfig.thinkingConfig} —
 *       {@code thinkingBudget} or {@code thinkingLevel}</li>
 * </ul>
 */
public final class GeminiRequestMapper {

    /**
     * Single shared node factory; every node this class builds comes from it, so no ObjectMapper
     * is needed to construct output trees.
     */
    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;
    /**
     * Provider id used both for the capability lookup and as the provider stamped on every
     * LossEvent this class records.
     */
    private static final String PROVIDER_ID = "gemini";
    /**
     * Metadata keys with this prefix are Gemini cargo. Loss reporting filters on it, and
     * toCanonical strips it with substring(PREFIX.length()) to get the bare native name, e.g.
     * "gemini:extra_tools" becomes "extra_tools".
     */
    private static final String PREFIX = "gemini:";
    /**
     * Reason code recorded by thinkingBudget when a canonical effort string has to be turned into
     * a numeric thinkingBudget.
     */
    private static final String REASON_EFFORT_COERCED_TO_BUDGET = "gemini_reasoning_effort_coerced_to_budget";
    /**
     * Marker that parseThinkingConfig writes into ReasoningConfig metadata with the value "level",
     * "budget" or "both". buildThinkingConfig reads it to re-emit the inbound field shape instead
     * of the capability-driven one, then removes it so it never reaches the wire.
     */
    private static final String NATIVE_THINKING_SHAPE = "llmbridge:gemini:native_thinking_shape";
    /**
     * Marker set by parseThinkingConfig when the inbound thinkingConfig had no usable
     * includeThoughts. buildThinkingConfig then leaves includeThoughts out instead of writing
     * false for a null summary.
     */
    private static final String OMIT_INCLUDE_THOUGHTS = "llmbridge:gemini:omit_include_thoughts";
    /**
     * Reason code for gemini:* cargo that has no emitted wire object to attach to, e.g. turn
     * metadata of a message whose parts all mapped to null. It is package-visible so other code in
     * the package can use the same code.
     */
    static final String UNANCHORED_REASON = "gemini_unknown_field_unanchored";

    /**
     * Shared default resolver, constructed with a
     * {@link BuiltInGeminiCapabilityProvider} as the sole provider. Other
     * resolvers can be passed via {@link #GeminiRequestMapper(ObjectMapper, ChainCapabilityResolver)}.
     */
    private static final ChainCapabilityResolver DEFAULT_RESOLVER =
        new ChainCapabilityResolver(List.of(new BuiltInGeminiCapabilityProvider()));

    /**
     * Used only to parse JSON text: function-call argument strings in toNative and single-part
     * function output text in tryExtractJsonObject.
     */
    private final ObjectMapper mapper;
    /**
     * Consulted by resolveCapabilities and resolveCapabilitiesOptional under the provider id
     * "gemini".
     */
    private final ChainCapabilityResolver resolver;

    /**
     * Fallback capabilities for models the resolver does not know. Because the reasoning shape is
     * NONE, buildThinkingConfig always emits a thinkingBudget for such models, never a
     * thinkingLevel. A new instance is built on each call.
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
            Source.BUILT_IN, null, Set.of()
        );
    }

    /**
     * Uses the static DEFAULT_RESOLVER, which is shared by every mapper built with this
     * constructor.
     */
    public GeminiRequestMapper(ObjectMapper mapper) {
        this(mapper, DEFAULT_RESOLVER);
    }

    /**
     * Neither argument is checked here. A null resolver fails on the first capability lookup, and
     * a null mapper fails only when argument or output text has to be parsed.
     */
    public GeminiRequestMapper(ObjectMapper mapper, ChainCapabilityResolver resolver) {
        this.mapper = mapper;
        this.resolver = resolver;
    }

    /** Resolves capabilities via the injected resolver; unknown models get
     *  permissive defaults rather than throwing. */
    ModelCapabilities resolveCapabilities(LlmRequest request) {
        // orElseGet builds the default capabilities only when the resolver returns empty, so
        // resolution never throws for an unknown model id.
        return resolver.resolve(PROVIDER_ID, request.model()).orElseGet(GeminiRequestMapper::defaultCapsForUnknownModel);
    }

    /**
     * Resolves capabilities, returning {@link Optional#empty()} when the
     * resolver has no entry for the model.
     */
    Optional<ModelCapabilities> resolveCapabilitiesOptional(String modelId) {
        // Unlike resolveCapabilities, no default is substituted, so callers can tell a known model
        // from an unknown one.
        return resolver.resolve(PROVIDER_ID, modelId);
    }

    /**
     * Resolves capabilities from request.model() and delegates; loss events are not returned to
     * the caller.
     */
    public JsonNode toNative(LlmRequest request) {
        return toNative(request, resolveCapabilities(request));
    }

    /**
     * Passes relay=false and a throwaway loss list, so the losses recorded during mapping are not
     * visible to the caller of this overload.
     */
    public JsonNode toNative(LlmRequest request, ModelCapabilities caps) {
        return toNative(request, caps, false, new ArrayList<>());
    }

    /**
     * Main egress path. Losses are appended to the caller's list, and relay is only forwarded to
     * ProviderMetadata.applyRemainder in step 6. Sections are built in a fixed order, because
     * several of them remove the metadata keys they consume from the working copy before step 6
     * sees it.
     */
    public JsonNode toNative(LlmRequest request, ModelCapabilities caps, boolean relay, List<LossEvent> losses) {
        ObjectNode result = JNF.objectNode();

        // Mutable copy of the request metadata. Each section that consumes a reserved key removes
        // it here, so step 6 only applies leftover keys as top-level fields. The request's own map
        // is not modified, and the copy is null when the request has no metadata, which is why
        // every removal below checks it for null.
        Map<String, JsonNode> metadataWc = request.metadata() != null ? new LinkedHashMap<>(request.metadata()) : null;

        // 1. systemInstruction — from instructions + SYSTEM/DEVELOPER messages
        ObjectNode systemInstruction = buildSystemInstruction(request, losses);
        // buildSystemInstruction returns null when there is no instruction text at all, and the
        // field is then omitted.
        if (systemInstruction != null) {
            result.set("systemInstruction", systemInstruction);
        }

        // 2. contents — from input items (excluding system/developer messages)
        ArrayNode contents = JNF.arrayNode();
        // The loop index becomes itemIndex for loss pointers such as /input/3/role. The whole list
        // is passed as context so a message can check for earlier hoisted system messages, and a
        // function output can find its call's name.
        List<Item> inputItems = request.input();
        for (int i = 0; i < inputItems.size(); i++) {
            appendContent(inputItems.get(i), i, contents, inputItems, losses);
        }
        // contents is set unconditionally, so a request with no conversational items still
        // produces an empty contents array.
        result.set("contents", contents);

        // 3. generationConfig — from InferenceConfig + ResponseFormat
        ObjectNode generationConfig = null;
        // The response format is read once here, because it can reach generationConfig either
        // through buildGenerationConfig or on its own.
        ResponseFormat format = request.text() == null ? null : request.text().format();
        // With an InferenceConfig, buildGenerationConfig applies the format itself. Without one, a
        // bare generationConfig carrying only the response MIME type and schema is created.
        if (request.config() != null) {
            generationConfig = buildGenerationConfig(request.config(), format, caps, losses);
        } else if (format != null) {
            generationConfig = JNF.objectNode();
            applyResponseFormat(generationConfig, format, losses);
        }

        // A thinkingConfig is emitted when reasoning is enabled, or when it carries the
        // native-shape marker. For example, inbound thinkingBudget 0 parses to enabled=false with
        // marker "budget", and still re-emits thinkingBudget 0 instead of being dropped.
        if (request.reasoning() != null && (request.reasoning().enabled() || hasNativeThinkingShape(request.reasoning()))) {
            if (generationConfig == null) {
                generationConfig = JNF.objectNode();
            }
            // The generationConfig is created lazily, so reasoning alone is enough to make one.
            generationConfig.set("thinkingConfig", buildThinkingConfig(request.reasoning(), caps, losses));
        } else if (request.reasoning() != null && request.reasoning().providerMetadata() != null) {
            // No thinkingConfig is emitted: only gemini:* keys are reported as dropped,
            // keys of other providers are ignored.
            for (Map.Entry<String, JsonNode> e : request.reasoning().providerMetadata().entrySet()) {
                // Keys of other providers are skipped silently; only this provider's cargo is
                // reported as unanchored.
                if (!e.getKey().startsWith(PREFIX)) {
                    continue;
                }
                // The key is escaped as a JSON Pointer segment, so characters like "/" or "~" in a
                // metadata key cannot split the pointer.
                losses.add(
                    LossEvent.dropped(
                        PROVIDER_ID,
                        "/reasoning/provider_metadata/" + JsonPointers.escapeSegment(e.getKey()),
                        UNANCHORED_REASON,
                        e.getValue(),
                        PathDomain.CANONICAL,
                        Phase.EGRESS
                    )
                );
            }
        }

        // 3b. top_logprobs — emit responseLogprobs + logprobs
        if (request.topLogprobs() != null) {
            // Lazily created, like the reasoning branch, so top_logprobs alone yields a
            // generationConfig.
            if (generationConfig == null) {
                generationConfig = JNF.objectNode();
            }
            // Both fields are written together. This mirrors parseTopLogprobs, which only recovers
            // topLogprobs when responseLogprobs is true and logprobs is a usable integer.
            generationConfig.put("responseLogprobs", true);
            generationConfig.put("logprobs", request.topLogprobs());
        }

        // 3c. top-level metadata → generationConfig fields (sentinel values)
        if (request.metadata() != null) {
            // Each generationConfig-mapped metadata key whose value is present is copied verbatim
            // to its native field name and removed from the working copy, so it is not emitted
            // again at top level in step 6.
            for (GeminiMetadata.GeminiKey.GenerationConfig gk : GeminiMetadata.generationConfigKeys()) {
                JsonNode val = request.metadata().get(gk.key());
                if (val != null) {
                    if (generationConfig == null) generationConfig = JNF.objectNode();
                    generationConfig.set(gk.nativeField(), val);
                    if (metadataWc != null) {
                        metadataWc.remove(gk.key());
                    }
                }
            }
        }

        // Restore generationConfig-level cargo from the InferenceConfig provider metadata;
        // generationConfig is created if no other field has set it yet.
        if (request.config() != null && request.config().providerMetadata() != null) {
            // The config's own provider metadata is restored after the metadata-mapped fields and
            // before the size check, so cargo alone can make the generationConfig non-empty.
            if (generationConfig == null) generationConfig = JNF.objectNode();
            GeminiCargo.restoreRemainder(request.config().providerMetadata(), generationConfig, "/generationConfig", losses);
        }

        // generationConfig is only emitted to the wire if it has at least one field.
        if (generationConfig != null && generationConfig.size() > 0) {
            result.set("generationConfig", generationConfig);
        }

        // 4. tools — from ToolSpec list + extra_tools passthrough metadata + implicit hosted-tool entries
        // Hosted-tool echo: WebSearchCallItem requires googleSearch in wire tools[];
        // CodeInterpreterCallItem(EXECUTE) requires codeExecution. Explicit declarations
        // in request.tools() or extra_tools are not duplicated.
        boolean hasWebSearchEcho = false;
        // Scans every input item for hosted-tool echoes. Only EXECUTE code-interpreter items
        // count, which matches appendContent, where non-EXECUTE items emit nothing.
        boolean hasCodeExecutionEcho = false;
        for (Item it : request.input()) {
            if (it instanceof WebSearchCallItem) {
                hasWebSearchEcho = true;
            } else if (it instanceof CodeInterpreterCallItem ci && ci.operation() == CodeInterpreterCallItem.CodeOperation.EXECUTE) {
                hasCodeExecutionEcho = true;
            }
        }
        // The tools section runs if any of four sources could contribute an entry; whether
        // anything actually lands is decided after mapTools.
        if (
            (request.tools() != null && !request.tools().isEmpty()) ||
            (request.metadata() != null && request.metadata().containsKey("gemini:extra_tools")) ||
            hasWebSearchEcho ||
            hasCodeExecutionEcho
        ) {
            // mapTools puts the function declarations first, then extra_tools entries, so the
            // implicit hosted entries added below always come after both.
            ArrayNode toolsArr = mapTools(request.tools(), request, losses);
            // Drop the sentinel key from `metadata` so it isn't emitted as a top-level extra field
            if (request.metadata() != null && request.metadata().containsKey(GeminiMetadata.EXTRA_TOOLS.key())) {
                if (metadataWc != null) {
                    metadataWc.remove(GeminiMetadata.EXTRA_TOOLS.key());
                }
                JsonNode extraVal = request.metadata().get(GeminiMetadata.EXTRA_TOOLS.key());
                // The key is present but its value is not an array (or is a Java null). mapTools
                // already skipped it, so it is reported as dropped rather than vanishing silently.
                if (extraVal == null || !extraVal.isArray()) {
                    // extra_tools must be an array; report it as dropped otherwise.
                    losses.add(
                        LossEvent.dropped(
                            PROVIDER_ID,
                            "/metadata/gemini:extra_tools",
                            "gemini_extra_tools_not_an_array",
                            extraVal,
                            PathDomain.CANONICAL,
                            Phase.EGRESS
                        )
                    );
                }
            }
            // Implicit hosted-tool injection — emit only when the user's tools/extra_tools
            // didn't already declare that capability.
            if (hasWebSearchEcho && !toolsArrContainsKey(toolsArr, "googleSearch")) {
                // Example: input holds a WebSearchCallItem and no tool declares googleSearch, so
                // tools gains {"googleSearch": {}}. If extra_tools already has such an entry,
                // nothing is added.
                toolsArr.add(JNF.objectNode().set("googleSearch", JNF.objectNode()));
            }
            if (hasCodeExecutionEcho && !toolsArrContainsKey(toolsArr, "codeExecution")) {
                toolsArr.add(JNF.objectNode().set("codeExecution", JNF.objectNode()));
            }
            // Can be empty when every ToolSpec was hosted or an anthropic MCP toolset and there
            // were no extras or echoes. The tools field is then omitted.
            if (!toolsArr.isEmpty()) {
                result.set("tools", toolsArr);
            }
        }

        // 5. toolConfig — from ToolChoice (re-derived from _validated_coerced +
        // _validated_allowed_fn_names sentinels when incoming was VALIDATED mode).
        // ToolChoice.Hosted has no toolConfig mapping.
        if (request.toolChoice() != null) {
            // Stays null for ToolChoice.Hosted, in which case no toolConfig is written.
            ObjectNode tc = null;
            Map<String, JsonNode> meta = request.metadata();
            // VALIDATED round-trip: sentinel _validated_coerced → wrap in
            // functionCallingConfig with mode=VALIDATED + restored allowedFunctionNames
            boolean isCompatibleWithValidated =
                request.toolChoice() instanceof ToolChoice.Required ||
                request.toolChoice() instanceof ToolChoice.Named ||
                (request.toolChoice() instanceof ToolChoice.AllowedTools allowedTools &&
                    allowedTools.mode() == ToolChoice.AllowedTools.Mode.REQUIRED);
            // The VALIDATED path is taken only when the sentinel exists and the choice demands a
            // call. Otherwise the sentinels stay in the working copy and reach step 6 like any
            // other leftover metadata.
            if (meta != null && meta.containsKey("gemini:_validated_coerced") && isCompatibleWithValidated) {
                // Remove sentinels from metadata (consume them)
                if (metadataWc != null) {
                    // Both sentinels are consumed here up front, so the stored names are never
                    // emitted as top-level fields, even when the names come from the ToolChoice
                    // instead.
                    metadataWc.remove("gemini:_validated_coerced");
                    metadataWc.remove("gemini:_validated_allowed_fn_names");
                }
                ObjectNode fnCfg = JNF.objectNode();
                fnCfg.put("mode", "VALIDATED");

                // Restore allowedFunctionNames — priority order:
                // 1. Names carried by the ToolChoice itself (Named / AllowedTools)
                // 2. Sentinel-from-metadata (_validated_allowed_fn_names)
                // 3. Absent
                ArrayNode namesArray = null;
                // Example: Named("lookup") gives allowedFunctionNames ["lookup"]. AllowedTools
                // with a, b gives ["a","b"]. A Required choice falls through to the stored
                // sentinel array.
                if (request.toolChoice() instanceof ToolChoice.Named namedTc) {
                    namesArray = JNF.arrayNode().add(namedTc.name());
                } else if (request.toolChoice() instanceof ToolChoice.AllowedTools allowedTools && allowedTools.tools() != null && !allowedTools.tools().isEmpty()) {
                    namesArray = JNF.arrayNode();
                    for (ToolChoice.Named n : allowedTools.tools()) {
                        namesArray.add(n.name());
                    }
                } else {
                    // Sentinel from metadata
                    JsonNode storedNames = meta.get("gemini:_validated_allowed_fn_names");
                    if (storedNames != null && storedNames.isArray() && !storedNames.isEmpty()) {
                        // A deep copy is taken so the emitted tree shares no nodes with the
                        // request's metadata.
                        namesArray = ((ArrayNode) storedNames.deepCopy());
                        if (metadataWc != null) {
                            metadataWc.remove("gemini:_validated_allowed_fn_names");
                        }
                    }
                }
                // When names is null/empty, omit allowedFunctionNames (permissive VALIDATED)
                if (namesArray != null && !namesArray.isEmpty()) {
                    fnCfg.set("allowedFunctionNames", namesArray);
                }

                // Remainder inside functionCallingConfig
                GeminiCargo.restoreRemainder(
                    request.toolChoice().providerMetadata(),
                    fnCfg,
                    "/toolConfig/functionCallingConfig",
                    losses
                );

                tc = JNF.objectNode();
                tc.set("functionCallingConfig", fnCfg);
            } else {
                // Non-VALIDATED mapping; returns null only for ToolChoice.Hosted.
                tc = mapToolChoice(request.toolChoice(), losses);
            }
            if (tc != null) {
                result.set("toolConfig", tc);
            }
        }

        // 5b. serviceTier — Gemini only accepts {standard, flex, priority}; tiers
        // without a Gemini equivalent are not emitted.
        if (request.serviceTier() != null) {
            // serviceTierToWire returns null for tiers Gemini has no token for, and then the field
            // is omitted without a loss event.
            String wireTier = serviceTierToWire(request.serviceTier());
            if (wireTier != null) {
                result.put("serviceTier", wireTier);
            }
        }

        // 6. Apply forward-compat remainder (unknown body-level fields)
        ProviderMetadata.applyRemainder(metadataWc, PREFIX, result, PROVIDER_ID, relay, losses);

        return result;
    }

    // ── systemInstruction ────────────────────────────────────────────────────────

    private ObjectNode buildSystemInstruction(LlmRequest request, List<LossEvent> losses) {
        // Collects the top-level instructions first, then the text of every SYSTEM or DEVELOPER
        // message in input order. Non-text content of those messages is ignored without a loss
        // event.
        ArrayNode parts = JNF.arrayNode();
        // An empty instructions string counts as absent, so it neither adds a part nor triggers
        // the join event.
        boolean hasInstructions = request.instructions() != null && !request.instructions().isEmpty();

        if (hasInstructions) {
            parts.add(textPart(request.instructions()));
        }

        for (Item item : request.input()) {
            if (item instanceof MessageItem m && (m.role() == MessageItem.Role.SYSTEM || m.role() == MessageItem.Role.DEVELOPER)) {
                for (ContentPart cp : m.content()) {
                    if (cp instanceof ContentPart.InputText it) {
                        parts.add(textPart(it.text()));
                    } else if (cp instanceof ContentPart.OutputText ot) {
                        parts.add(textPart(ot.text()));
                    }
                }
            }
        }

        // With no instruction text at all, null tells toNative to omit systemInstruction.
        if (parts.isEmpty()) {
            return null;
        }

        // Emit coercion only when top-level `instructions` is being joined with
        // SYSTEM / DEVELOPER messages — i.e. hasInstructions && size > 1.
        if (hasInstructions && parts.size() > 1) {
            StringBuilder joined = new StringBuilder();
            for (JsonNode part : parts) {
                if (joined.length() > 0) joined.append("\n");
                // path("text").asText("") keeps the join total, though every part built above
                // carries a text field.
                joined.append(part.path("text").asText(""));
            }
            losses.add(
                LossEvent.coerced(
                    PROVIDER_ID,
                    "/instructions",
                    "gemini_instructions_joined_into_system_instruction",
                    JNF.textNode(request.instructions()),
                    JNF.textNode(joined.toString()),
                    PathDomain.CANONICAL,
                    Phase.EGRESS
                )
            );
        }

        ObjectNode si = JNF.objectNode();
        si.set("parts", parts);
        return si;
    }

    /**
     * Tests whether any {@link MessageItem} at an input index strictly before
     * {@code idx} has a SYSTEM or DEVELOPER role — i.e. was hoisted to
     * {@code systemInstruction} by {@code buildSystemInstruction}. Used to
     * gate the {@code gemini_message_item_merged_into_prior_turn} warning.
     */
    private static boolean anyPriorItemHoistedToSystemInstruction(List<Item> context, int idx) {
        // Bounded by both idx and the list size, so an out-of-range index simply scans the whole
        // list.
        for (int i = 0; i < idx && i < context.size(); i++) {
            if (context.get(i) instanceof MessageItem prior && (prior.role() == MessageItem.Role.SYSTEM || prior.role() == MessageItem.Role.DEVELOPER)) {
                return true;
            }
        }
        return false;
    }

    // ── contents ─────────────────────────────────────────────────────────────────

    /**
     * Target of an upcoming {@code foldOrAdd}: the index of the message the parts
     * will land in and the index of the first appended part. The
     * {@link #of(ArrayNode, String)} factory decides whether appending now would
     * extend an existing same-role turn or open a new one.
     */
    private record FoldTarget(int messageIndex, int partsStart) {
        /**
         * Uses the same merge test as foldOrAdd: the last turn must be an object with the same
         * role and a parts array. It must be called before foldOrAdd so the pointers name where
         * the parts will end up.
         */
        static FoldTarget of(ArrayNode contents, String role) {
            if (!contents.isEmpty()) {
                JsonNode last = contents.get(contents.size() - 1);
                if (last instanceof ObjectNode lo && role.equals(lo.path("role").asText()) && lo.path("parts").isArray()) {
                    // Example: the last turn is index 1, role user, with 3 parts. of(contents,
                    // "user") gives (1, 3), so partBase(0) is /contents/1/parts/3.
                    return new FoldTarget(contents.size() - 1, lo.path("parts").size());
                }
            }
            // A new turn will be appended at index contents.size(), starting at part 0.
            return new FoldTarget(contents.size(), 0);
        }

        /** Returns the {@code /contents/<msgIndex>} pointer (no trailing slash). */
        String messageBase() {
            return "/contents/" + messageIndex;
        }

        /** Returns the {@code /contents/<msgIndex>/parts/<globalIdx>} pointer for
         *  the given offset within the about-to-be-appended parts batch. */
        String partBase(int offset) {
            // The offset is counted within the batch, so partsStart plus offset gives the final
            // index after merging.
            return messageBase() + "/parts/" + (partsStart + offset);
        }
    }

    /**
     * Maps one input item to parts and merges them through foldOrAdd, so consecutive same-role
     * items share one turn. Cargo pointers come from a FoldTarget taken before the merge.
     */
    private void appendContent(Item item, int itemIndex, ArrayNode contents, List<Item> context, List<LossEvent> losses) {
        switch (item) {
            case MessageItem m -> {
                // SYSTEM and DEVELOPER messages were already hoisted by buildSystemInstruction, so
                // they add nothing to contents.
                if (m.role() == MessageItem.Role.SYSTEM || m.role() == MessageItem.Role.DEVELOPER) return;
                // Only ASSISTANT maps to "model"; every other remaining role, including tool-like
                // roles, becomes "user".
                String role = m.role() == MessageItem.Role.ASSISTANT ? "model" : "user";
                FoldTarget ft = FoldTarget.of(contents, role);
                // Reported only when the message lands in an existing turn and an earlier message
                // was hoisted out of contents. Merges that happen without a prior hoisted message
                // record no event.
                if (ft.partsStart() > 0 && anyPriorItemHoistedToSystemInstruction(context, itemIndex)) {
                    losses.add(
                        LossEvent.dropped(
                            PROVIDER_ID,
                            "/input/" + itemIndex + "/type",
                            "gemini_message_item_merged_into_prior_turn",
                            JNF.textNode(m.type()),
                            PathDomain.CANONICAL,
                            Phase.EGRESS
                        )
                    );
                    losses.add(
                        LossEvent.dropped(
                            PROVIDER_ID,
                            "/input/" + itemIndex + "/role",
                            "gemini_message_item_merged_into_prior_turn",
                            JNF.textNode(m.role().name().toLowerCase(Locale.ROOT)),
                            PathDomain.CANONICAL,
                            Phase.EGRESS
                        )
                    );
                }

                // parts.size() is used as the offset for cargo pointers, so content parts that map
                // to null leave no gap in the part indexes.
                ArrayNode parts = JNF.arrayNode();
                int cidx = 0;
                for (ContentPart cp : m.content()) {
                    JsonNode part = toPart(cp);
                    if (part != null) {
                        // Per-part cargo; output image/audio cargo goes inside inlineData
                        if (part instanceof ObjectNode po) {
                            // Output image and audio cargo goes inside inlineData, matching
                            // inlineDataToContentPart, which sweeps model-turn inlineData
                            // leftovers into these parts' metadata.
                            if (cp instanceof ContentPart.OutputImage || cp instanceof ContentPart.OutputAudio) {
                                if (po.path("inlineData") instanceof ObjectNode inline) {
                                    GeminiCargo.restoreRemainder(
                                        GeminiCargo.providerMetadataOf(cp),
                                        inline,
                                        ft.partBase(parts.size()) + "/inlineData",
                                        losses
                                    );
                                } else {
                                    GeminiCargo.restoreRemainder(GeminiCargo.providerMetadataOf(cp), po, ft.partBase(parts.size()), losses);
                                }
                            } else {
                                GeminiCargo.restoreRemainder(GeminiCargo.providerMetadataOf(cp), po, ft.partBase(parts.size()), losses);
                            }
                        }
                        parts.add(part);
                    }
                    // The filename is reported whether or not the file produced a part. cidx
                    // counts every canonical content part, including skipped ones, so the pointer
                    // indexes the input, not the wire.
                    if (cp instanceof ContentPart.InputFile doc) {
                        if (doc.filename() != null) {
                            losses.add(
                                LossEvent.dropped(
                                    PROVIDER_ID,
                                    "/input/" + itemIndex + "/content/" + cidx + "/filename",
                                    "gemini_no_content_part_filename",
                                    JNF.textNode(doc.filename()),
                                    PathDomain.CANONICAL,
                                    Phase.EGRESS
                                )
                            );
                        }
                    }
                    cidx++;
                }
                // A message whose parts all map to null adds no turn at all.
                if (!parts.isEmpty()) {
                    foldOrAdd(contents, role, parts);
                    // messageIndex names the turn the parts merged into, so the cargo of a merged
                    // message is restored onto the shared turn object.
                    if (m.providerMetadata() != null && contents.get(ft.messageIndex()) instanceof ObjectNode turnNode) {
                        GeminiCargo.restoreRemainder(m.providerMetadata(), turnNode, ft.messageBase(), losses);
                    }
                } else if (m.providerMetadata() != null) {
                    // No part was emitted, so the turn-level cargo has no anchor:
                    // report each gemini:* key as dropped.
                    for (Map.Entry<String, JsonNode> e : m.providerMetadata().entrySet()) {
                        if (!e.getKey().startsWith(PREFIX)) {
                            continue;
                        }
                        losses.add(
                            LossEvent.dropped(
                                PROVIDER_ID,
                                "/input/" + itemIndex + "/provider_metadata/" + JsonPointers.escapeSegment(e.getKey()),
                                UNANCHORED_REASON,
                                e.getValue(),
                                PathDomain.CANONICAL,
                                Phase.EGRESS
                            )
                        );
                    }
                }
            }
            // A function call always becomes one part on a "model" turn, merging with a preceding
            // model turn.
            case FunctionCallItem fc -> {
                ObjectNode part = JNF.objectNode();
                ObjectNode fnCall = JNF.objectNode();
                fnCall.put("name", fc.name());
                if (fc.callId() != null) {
                    fnCall.put("id", fc.callId());
                }
                // parseArgumentsJson never returns null, so args is always set, as {} when the
                // arguments are empty.
                JsonNode args = parseArgumentsJson(fc.arguments());
                fnCall.set("args", args);
                // A copy is taken so the signature and location keys can be removed without
                // touching the item's own map.
                Map<String, JsonNode> fcMetaWc = fc.providerMetadata() != null ? new LinkedHashMap<>(fc.providerMetadata()) : null;
                if (fcMetaWc != null) {
                    JsonNode sig = fcMetaWc.remove("gemini:thoughtSignature");
                    // The location key is removed even though it lacks the gemini: prefix, so it
                    // is not passed on to restoreRemainder.
                    JsonNode location = fcMetaWc.remove("llmbridge:gemini_thought_signature_location");
                    boolean inner = location != null && "inner".equals(location.asText());
                    // Example: a location of "inner" puts the signature inside functionCall, while
                    // "outer" or no location puts it on the Part. This matches toCanonical, where
                    // the outer signature wins.
                    if (sig != null && !inner) {
                        // Outer location, or no location recorded: signature goes on the Part.
                        part.set("thoughtSignature", sig);
                    } else if (sig != null) {
                        // Inner location: signature goes inside functionCall.
                        fnCall.set("thoughtSignature", sig);
                    }
                }
                // Cargo for a single part always goes at partBase(0) of the target turn, which may
                // be an existing model turn.
                FoldTarget ft = FoldTarget.of(contents, "model");
                GeminiCargo.restoreRemainder(fcMetaWc, fnCall, ft.partBase(0) + "/functionCall", losses);
                part.set("functionCall", fnCall);
                ArrayNode parts = JNF.arrayNode();
                parts.add(part);
                foldOrAdd(contents, "model", parts);
            }
            // A function output always becomes one functionResponse part on a "user" turn.
            case FunctionCallOutputItem fo -> {
                ObjectNode part = JNF.objectNode();
                ObjectNode fnResp = JNF.objectNode();
                // The name is recovered from the matching call in the same input. Without a match,
                // the call id is used, and toCanonical sets the call id to the name when the wire
                // had no id.
                fnResp.put("name", extractFunctionName(fo.callId(), context));
                if (fo.callId() != null) {
                    fnResp.put("id", fo.callId());
                }
                // Only the rebuilt struct is used here; the flattened flag is not read.
                FunctionResponseEmission emission = buildFunctionResponseStruct(fo.outputValue());
                fnResp.set("response", emission.struct());
                FoldTarget ft = FoldTarget.of(contents, "user");
                GeminiCargo.restoreRemainder(fo.providerMetadata(), fnResp, ft.partBase(0) + "/functionResponse", losses);
                part.set("functionResponse", fnResp);
                ArrayNode parts = JNF.arrayNode();
                parts.add(part);
                foldOrAdd(contents, "user", parts);
            }
            case ReasoningItem ri -> {
                // Reasoning parts go to a model turn; ft is captured before any part is added.
                FoldTarget ft = FoldTarget.of(contents, "model");
                ArrayNode parts = JNF.arrayNode();
                ObjectNode lastThoughtPart = null;
                // Per-part signatures take priority; the item-level signature is only
                // used when no part carried one, so a signature is never emitted twice.
                boolean hasPartSignature = false;
                // Only SummaryText and ReasoningText become thought parts; any other part kind in
                // the summary is skipped.
                if (ri.summary() != null && !ri.summary().isEmpty()) {
                    for (ContentPart cp : ri.summary()) {
                        String text;
                        Map<String, JsonNode> meta;
                        if (cp instanceof ContentPart.SummaryText st) {
                            text = st.text();
                            meta = st.providerMetadata();
                        } else if (cp instanceof ContentPart.ReasoningText rt) {
                            text = rt.text();
                            meta = rt.providerMetadata();
                        } else {
                            continue;
                        }
                        ObjectNode part = thoughtPart(text);
                        // Empty text: emit the bare {thought: true} shape without a text field.
                        if (text.isEmpty()) {
                            part.remove("text");
                        }
                        // A JSON-null signature is ignored, so it neither reaches the wire nor
                        // suppresses the item-level fallback.
                        JsonNode partSignature = meta == null ? null : meta.get("gemini:thoughtSignature");
                        if (partSignature != null && !partSignature.isNull()) {
                            part.set("thoughtSignature", partSignature);
                            hasPartSignature = true;
                        }
                        // The per-part metadata minus the signature is restored as cargo on the
                        // same part.
                        Map<String, JsonNode> metaWc = meta != null ? new LinkedHashMap<>(meta) : null;
                        if (metaWc != null) {
                            metaWc.remove("gemini:thoughtSignature");
                        }
                        GeminiCargo.restoreRemainder(metaWc, part, ft.partBase(parts.size()), losses);
                        parts.add(part);
                        lastThoughtPart = part;
                    }
                }

                // Summary-less signature fallback: a ReasoningItem may carry the thought
                // signature only in its item-level provider metadata. Re-materialize that
                // signature on the bare {thought: true} part used for continuity.
                JsonNode itemSignature =
                    ri.providerMetadata() == null ? null : ri.providerMetadata().get("gemini:thoughtSignature");
                // Used only when no part carried a signature. It goes on the last thought part, or
                // on a new bare placeholder when the summary produced none.
                if (!hasPartSignature && itemSignature != null && !itemSignature.isNull()) {
                    if (lastThoughtPart == null) {
                        // Materialize a bare {thought: true} placeholder
                        lastThoughtPart = JNF.objectNode();
                        lastThoughtPart.put("thought", true);
                        parts.add(lastThoughtPart);
                    }
                    lastThoughtPart.set("thoughtSignature", itemSignature);
                }
                // An item with no usable summary parts and no signature adds nothing, and its
                // item-level metadata is neither restored nor reported.
                if (!parts.isEmpty()) {
                    // Restore item-level cargo as remainder inside the last thought part
                    Map<String, JsonNode> riMetaWc = ri.providerMetadata() != null ? new LinkedHashMap<>(ri.providerMetadata()) : null;
                    if (riMetaWc != null) {
                        riMetaWc.remove("gemini:thoughtSignature");
                    }
                    // Item-level cargo, minus the signature already placed, lands on the last
                    // thought part.
                    GeminiCargo.restoreRemainder(
                        riMetaWc,
                        (ObjectNode) parts.get(parts.size() - 1),
                        ft.partBase(parts.size() - 1),
                        losses
                    );
                    foldOrAdd(contents, "model", parts);
                }
            }
            case CodeInterpreterCallItem ci -> {
                // Only EXECUTE items have a Gemini part representation.
                if (ci.operation() != CodeInterpreterCallItem.CodeOperation.EXECUTE) {
                    return;
                }
                ArrayNode parts = JNF.arrayNode();
                // The helper appends the parts and records losses under a pointer built from the
                // current contents size.
                GeminiHostedToolHelper.emitCodeInterpreterParts(ci, parts, "/contents/" + contents.size() + "/parts", losses);
                foldOrAdd(contents, "model", parts);
            }
            // Items without a Gemini content representation emit no parts.
            case WebSearchCallItem w -> {} // only triggers the googleSearch tool entry (see toNative)
            case McpCallItem m -> {}
            case McpListToolsItem m -> {}
            case McpApprovalRequestItem m -> {}
            case McpApprovalResponseItem m -> {}
            case ProviderItem p -> {}
            case ItemReferenceItem r -> {}
        }
    }

    /**
     * Parts of the same role are appended to the last turn; any other role opens a new turn that
     * takes ownership of the given parts array. An empty batch changes nothing, so no empty turn
     * is ever created.
     */
    private void foldOrAdd(ArrayNode contents, String role, ArrayNode parts) {
        if (parts.isEmpty()) {
            return;
        }
        if (!contents.isEmpty()) {
            JsonNode lastNode = contents.get(contents.size() - 1);
            if (lastNode instanceof ObjectNode last && role.equals(last.path("role").asText())) {
                JsonNode existing = last.path("parts");
                if (existing instanceof ArrayNode existingArr) {
                    parts.forEach(existingArr::add);
                    return;
                }
            }
        }
        ObjectNode content = JNF.objectNode();
        content.put("role", role);
        content.set("parts", parts);
        contents.add(content);
    }

    // ── part mapping ─────────────────────────────────────────────────────────────

    private JsonNode toPart(ContentPart cp) {
        // Returns null for content the wire cannot carry; callers skip nulls.
        return switch (cp) {
            // ContentPart.Text = generic text without in/out direction
            case ContentPart.InputText it -> textPart(it.text());
            case ContentPart.OutputText ot -> textPart(ot.text());
            case ContentPart.Text t -> textPart(t.text());
            case ContentPart.SummaryText st -> textPart(st.text());
            // Reasoning text inside a message still becomes a thought:true part.
            case ContentPart.ReasoningText rt -> thoughtPart(rt.text());
            // Refusal as text part
            case ContentPart.Refusal rf -> textPart(rf.refusal());
            case ContentPart.InputImage img -> imagePart(img);
            case ContentPart.InputAudio ia -> audioPart(ia);
            case ContentPart.InputFile doc -> documentPart(doc);
            case ContentPart.InputVideo video -> videoPart(video);
            case ContentPart.OutputAudio audio -> outputAudioPart(audio);
            case ContentPart.OutputImage image -> outputImagePart(image);
            // Rebuilds a Gemini provider part as {nativeKey: data}. Parts of any other provider
            // are skipped.
            case ContentPart.ProviderContentPart pcp -> {
                // Gemini provider parts are rebuilt as {<nativeKey>: data}; other providers' parts are skipped.
                if (!"gemini".equals(pcp.provider())) {
                    yield null;
                }
                ObjectNode nativePart = JNF.objectNode();
                // Reverse-map the canonical subtype string to Gemini's wire outer key.
                String nativeKey = switch (pcp.subtype()) {
                    case "executable_code" -> "executableCode";
                    case "code_execution_result" -> "codeExecutionResult";
                    default -> pcp.subtype();
                };
                ObjectNode inner = JNF.objectNode();
                if (pcp.data() != null) {
                    pcp.data().forEach(inner::set);
                }
                nativePart.set(nativeKey, inner);
                yield nativePart;
            }
        };
    }

    private ObjectNode textPart(String text) {
        ObjectNode part = JNF.objectNode();
        part.put("text", text);
        return part;
    }

    private ObjectNode thoughtPart(String text) {
        ObjectNode part = JNF.objectNode();
        part.put("text", text);
        part.put("thought", true);
        return part;
    }

    private ObjectNode outputImagePart(ContentPart.OutputImage image) {
        // Null when GeminiMedia finds no image body; the caller then emits no part.
        if (!GeminiMedia.hasImageBody(image)) {
            return null;
        }
        ObjectNode inline = JNF.objectNode();
        inline.put("mimeType", image.mediaType());
        inline.put("data", image.data());
        ObjectNode part = JNF.objectNode();
        part.set("inlineData", inline);
        return part;
    }

    /**
     * Assembles a Gemini {@code {inlineData: {mimeType, data}}} part from a
     * canonical {@link ContentPart.OutputAudio} (assistant-turn audio).
     * Returns {@code null} when the part has no body or its format has no
     * known MIME type.
     */
    private ObjectNode outputAudioPart(ContentPart.OutputAudio audio) {
        // The MIME type is derived from the audio format, and a format with no mapping yields no
        // part.
        String mimeType = GeminiMedia.audioMime(audio.format());
        if (!GeminiMedia.hasAudioBody(audio) || mimeType == null) {
            return null;
        }
        ObjectNode inline = JNF.objectNode();
        inline.put("mimeType", mimeType);
        inline.put("data", audio.data());
        ObjectNode part = JNF.objectNode();
        part.set("inlineData", inline);
        return part;
    }

    private ObjectNode imagePart(ContentPart.InputImage img) {
        String url = img.url();
        // An image given only by file id has no URL, and no part is produced.
        if (url == null) {
            return null; // file-id-only image not supported on native wire
        }
        ObjectNode part = JNF.objectNode();

        // data: URL → inlineData
        if (url.startsWith("data:")) {
            // Example: "data:image/png;base64,AAAA" gives semi 14 and comma 21, so mimeType is
            // "image/png" and data is "AAAA". A data URL without ';' before ',' falls through to
            // fileData with the whole URL as fileUri.
            int comma = url.indexOf(',');
            int semi = url.indexOf(';');
            if (comma > 0 && semi > 0 && semi < comma) {
                ObjectNode inline = JNF.objectNode();
                inline.put("mimeType", url.substring(5, semi));
                inline.put("data", url.substring(comma + 1));
                part.set("inlineData", inline);
                return part;
            }
        }

        // Other URL → fileData — mimeType resolved, priority:
        //   1. the part's mediaType
        //   2. URL extension lookup via guessMimeTypeFromUrl
        //   3. omit mimeType entirely
        ObjectNode fileData = JNF.objectNode();
        // Example: no mediaType and a URL ending "photo.JPG?w=2" gives "image/jpeg". An unknown
        // extension leaves mimeType out.
        String mimeType = img.mediaType() != null ? img.mediaType() : guessMimeTypeFromUrl(url);
        if (mimeType != null) {
            fileData.put("mimeType", mimeType);
        }
        fileData.put("fileUri", url);
        part.set("fileData", fileData);
        return part;
    }

    /**
     * URL-extension MIME lookup table. Returns null when the path has no
     * extension or the extension is unknown.
     */
    static String guessMimeTypeFromUrl(String url) {
        int q = url.indexOf('?');
        String path = q >= 0 ? url.substring(0, q) : url;
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot == path.length() - 1) {
            return null;
        }
        // Example: "report.PDF" gives "pdf", so the result is "application/pdf". A trailing dot
        // returned null above.
        String ext = path.substring(dot + 1).toLowerCase();
        return switch (ext) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "webp" -> "image/webp";
            case "gif" -> "image/gif";
            case "heic" -> "image/heic";
            case "heif" -> "image/heif";
            case "pdf" -> "application/pdf";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "doc" -> "application/msword";
            case "csv" -> "text/csv";
            case "md" -> "text/markdown";
            case "rtf" -> "text/rtf";
            default -> null;
        };
    }

    private ObjectNode audioPart(ContentPart.InputAudio ia) {
        // Unlike outputAudioPart, no body check is made; only an unmapped format returns null.
        String mimeType = GeminiMedia.audioMime(ia.format());
        if (mimeType == null) {
            return null;
        }
        ObjectNode part = JNF.objectNode();
        ObjectNode inline = JNF.objectNode();
        inline.put("mimeType", mimeType);
        inline.put("data", ia.data());
        part.set("inlineData", inline);
        return part;
    }

    private ObjectNode videoPart(ContentPart.InputVideo video) {
        // A video given only by file id has no URL and yields no part.
        if (video.url() == null) {
            return null;
        }
        ObjectNode part = JNF.objectNode();

        // The video/mp4 default applies only to fileData; a data URL supplies its own MIME type.
        String mimeType = video.mediaType() != null ? video.mediaType() : "video/mp4";

        // data: URL → inlineData; other URL → fileData
        if (video.url().startsWith("data:")) {
            int comma = video.url().indexOf(',');
            int semi = video.url().indexOf(';');
            // A data URL without ';' before ',' adds no media field. The part then holds only
            // videoMetadata, when offsets or fps are set, or is empty.
            if (comma > 0 && semi > 0 && semi < comma) {
                ObjectNode inline = part.putObject("inlineData");
                inline.put("mimeType", video.url().substring(5, semi));
                inline.put("data", video.url().substring(comma + 1));
            }
        } else {
            ObjectNode fileData = part.putObject("fileData");
            fileData.put("mimeType", mimeType);
            fileData.put("fileUri", video.url());
        }

        // Restore videoMetadata from start/end offsets and fps
        if (video.startOffset() != null || video.endOffset() != null || video.fps() != null) {
            ObjectNode vm = part.putObject("videoMetadata");
            if (video.startOffset() != null) vm.put("startOffset", video.startOffset());
            if (video.endOffset() != null) vm.put("endOffset", video.endOffset());
            // DecimalNode keeps the BigDecimal fps exact instead of rounding through a double.
            if (video.fps() != null) vm.set("fps", DecimalNode.valueOf(video.fps()));
        }

        return part;
    }

    private ObjectNode documentPart(ContentPart.InputFile doc) {
        ObjectNode part = JNF.objectNode();

        String guessed = doc.url() != null ? guessMimeTypeFromUrl(doc.url()) : null;
        // MIME priority: the part's mediaType, then the URL extension, then application/pdf. A
        // data URL ignores all three and uses the type embedded in the URL.
        String mimeType = doc.mediaType() != null ? doc.mediaType() : guessed != null ? guessed : "application/pdf";

        if (doc.url() != null && doc.url().startsWith("data:")) {
            // data: URL → inlineData
            int comma = doc.url().indexOf(',');
            int semi = doc.url().indexOf(';');
            // A data URL without ';' before ',' falls through and is sent as a fileData URI
            // instead.
            if (comma > 0 && semi > 0 && semi < comma) {
                ObjectNode inline = part.putObject("inlineData");
                inline.put("mimeType", doc.url().substring(5, semi));
                inline.put("data", doc.url().substring(comma + 1));
                return part;
            }
        }
        if (doc.url() != null) {
            // Any other URL → fileData
            ObjectNode fileData = part.putObject("fileData");
            fileData.put("mimeType", mimeType);
            fileData.put("fileUri", doc.url());
            return part;
        }

        // Reached only when the URL is null.
        return null; // file-id-only not supported on native wire
    }

    // ── reasoning / thinkingConfig ───────────────────────────────────────────────

    private ObjectNode buildThinkingConfig(ReasoningConfig cfg, ModelCapabilities caps, List<LossEvent> losses) {
        // Two paths: configs parsed from native input re-emit their original fields, while
        // caller-built configs follow the model's reasoning shape.
        ObjectNode n = JNF.objectNode();
        String nativeShape = nativeThinkingShape(cfg);
        if (nativeShape != null) {
            // Config parsed from Gemini native: re-emit the fields of the original shape.
            if (("level".equals(nativeShape) || "both".equals(nativeShape)) && cfg.effort() != null) {
                n.put("thinkingLevel", cfg.effort());
            }
            if (("budget".equals(nativeShape) || "both".equals(nativeShape)) && cfg.budget() != null) {
                n.put("thinkingBudget", cfg.budget());
            } else if ("both".equals(nativeShape) && cfg.providerMetadata() != null) {
                JsonNode carriedBudget = cfg.providerMetadata().get("gemini:thinkingBudget");
                if (JsonNumbers.isRepresentableAsInt(carriedBudget)) {
                    n.set("thinkingBudget", carriedBudget.deepCopy());
                }
            }
        } else {
            // Caller-constructed configs keep capability-driven emission.
            switch (caps.reasoningShape()) {
                // Effort-enum models get thinkingLevel from effort. A budget-only request falls
                // back to thinkingBudget.
                case EFFORT_ENUM -> {
                    if (cfg.effort() != null) {
                        n.put("thinkingLevel", cfg.effort());
                    } else {
                        // budget-only request on an effort model
                        n.put("thinkingBudget", thinkingBudget(cfg, losses));
                    }
                }
                // Every other shape gets a numeric thinkingBudget, with effort converted by
                // thinkingBudget when no budget is set.
                case TOKEN_BUDGET, NONE, O_SERIES, ADAPTIVE_THINKING -> {
                    n.put("thinkingBudget", thinkingBudget(cfg, losses));
                }
            }
        }
        // includeThoughts is omitted only when the marker says it was absent inbound.
        if (cfg.providerMetadata() == null || !cfg.providerMetadata().containsKey(OMIT_INCLUDE_THOUGHTS)) {
            n.put("includeThoughts", cfg.summary() != null);
        }
        // Marker keys, and for shape "both" the carried budget already written, are removed so
        // only genuine cargo is restored onto thinkingConfig.
        Map<String, JsonNode> remainingMeta = cfg.providerMetadata() == null ? null : new LinkedHashMap<>(cfg.providerMetadata());
        if (remainingMeta != null) {
            remainingMeta.remove(NATIVE_THINKING_SHAPE);
            remainingMeta.remove(OMIT_INCLUDE_THOUGHTS);
            if ("both".equals(nativeShape)) {
                remainingMeta.remove("gemini:thinkingBudget");
            }
        }
        GeminiCargo.restoreRemainder(remainingMeta, n, "/generationConfig/thinkingConfig", losses);
        return n;
    }

    private static boolean hasNativeThinkingShape(ReasoningConfig cfg) {
        return nativeThinkingShape(cfg) != null;
    }

    private static @Nullable String nativeThinkingShape(ReasoningConfig cfg) {
        // Only a textual marker counts; any other JSON type is treated as no marker.
        JsonNode marker = cfg.providerMetadata() == null ? null : cfg.providerMetadata().get(NATIVE_THINKING_SHAPE);
        return marker != null && marker.isTextual() ? marker.textValue() : null;
    }

    private int thinkingBudget(ReasoningConfig cfg, List<LossEvent> losses) {
        // An explicit budget always wins over effort.
        if (cfg.budget() != null) {
            return cfg.budget();
        }
        // ReasoningConfig.effortToBudget decides the number, including when effort is null. A
        // coercion event is recorded only when an effort string was actually converted.
        int budget = ReasoningConfig.effortToBudget(cfg.effort());
        if (cfg.effort() != null) {
            losses.add(
                LossEvent.coercedAt(
                    PROVIDER_ID,
                    "/reasoning/effort",
                    REASON_EFFORT_COERCED_TO_BUDGET,
                    JNF.textNode(cfg.effort()),
                    JNF.numberNode(budget),
                    PathDomain.CANONICAL,
                    Phase.EGRESS,
                    "/generationConfig/thinkingConfig/thinkingBudget"
                )
            );
        }
        return budget;
    }

    /**
     * Translates a {@link ServiceTier} into the Gemini wire token. Gemini
     * accepts only {@code standard}, {@code flex}, {@code priority}; the
     * function returns null for tiers without an equivalent so the caller
     * emits nothing.
     *
     * <ul>
     *   <li>{@code FLEX} → {@code flex}</li>
     *   <li>{@code STANDARD} → {@code standard}</li>
     *   <li>{@code DEFAULT} → {@code standard}</li>
     *   <li>{@code PRIORITY} → {@code priority}</li>
     *   <li>{@code AUTO}, {@code BATCH}, {@code SCALE},
     *       {@code STANDARD_ONLY} → null</li>
     * </ul>
     */
    static @Nullable String serviceTierToWire(ServiceTier tier) {
        // The switch is exhaustive over ServiceTier, so adding a tier forces a decision here at
        // compile time.
        return switch (tier) {
            case FLEX -> "flex";
            case STANDARD -> "standard";
            case DEFAULT -> "standard"; // No separate `default` Gemini token.
            case PRIORITY -> "priority";
            case AUTO, STANDARD_ONLY, BATCH, SCALE -> null; // no Gemini-valid equivalent
        };
    }

    // ── generationConfig ─────────────────────────────────────────────────────────

    private ObjectNode buildGenerationConfig(InferenceConfig cfg, ResponseFormat rf, ModelCapabilities caps, List<LossEvent> losses) {
        // Only non-null fields are written. Decimal values go through DecimalNode so they are not
        // rounded through a double.
        ObjectNode gc = JNF.objectNode();

        if (cfg.temperature() != null) {
            gc.set("temperature", DecimalNode.valueOf(cfg.temperature()));
        }
        if (cfg.topP() != null) {
            gc.set("topP", DecimalNode.valueOf(cfg.topP()));
        }
        if (cfg.topK() != null) {
            gc.put("topK", cfg.topK());
        }
        if (cfg.maxOutputTokens() != null) {
            gc.put("maxOutputTokens", cfg.maxOutputTokens());
        }
        if (cfg.frequencyPenalty() != null) {
            gc.set("frequencyPenalty", DecimalNode.valueOf(cfg.frequencyPenalty()));
        }
        if (cfg.presencePenalty() != null) {
            gc.set("presencePenalty", DecimalNode.valueOf(cfg.presencePenalty()));
        }
        if (cfg.seed() != null) {
            gc.put("seed", cfg.seed());
        }
        // An empty stopSequences list is omitted, which matches readStringArray returning null for
        // an empty array.
        if (cfg.stopSequences() != null && !cfg.stopSequences().isEmpty()) {
            ArrayNode arr = gc.putArray("stopSequences");
            cfg.stopSequences().forEach(arr::add);
        }

        // The response format is applied last, and a null format leaves the config untouched.
        applyResponseFormat(gc, rf, losses);

        return gc;
    }

    private void applyResponseFormat(ObjectNode gc, ResponseFormat rf, List<LossEvent> losses) {
        // Null means no format was requested, so no MIME type is set.
        if (rf == null) {
            return;
        }
        switch (rf) {
            case ResponseFormat.Text ignored -> gc.put("responseMimeType", "text/plain");
            case ResponseFormat.JsonObject ignored -> gc.put("responseMimeType", "application/json");
            case ResponseFormat.JsonSchema js -> {
                gc.put("responseMimeType", "application/json");
                if (js.schema() != null) {
                    // Only the dialect "gemini-responseJsonSchema" selects responseJsonSchema. Any
                    // other dialect, including null, uses responseSchema. parseResponseFormat sets
                    // these two dialects, so the inbound field name is preserved.
                    if ("gemini-responseJsonSchema".equals(js.dialect())) {
                        gc.set("responseJsonSchema", js.schema());
                    } else {
                        gc.set("responseSchema", js.schema());
                    }
                }
                // The wire has no schema name. parseResponseFormat always sets "gemini_schema", so
                // a round-tripped schema records this drop event.
                if (js.name() != null) {
                    losses.add(
                        LossEvent.dropped(
                            PROVIDER_ID,
                            "/text/format/name",
                            "gemini_no_response_format_name",
                            JNF.textNode(js.name()),
                            PathDomain.CANONICAL,
                            Phase.EGRESS
                        )
                    );
                }
                // Only strict=true is reported, since false is the wire's behavior anyway.
                if (js.strict()) {
                    losses.add(
                        LossEvent.dropped(
                            PROVIDER_ID,
                            "/text/format/strict",
                            "gemini_no_response_format_strict",
                            JNF.booleanNode(true),
                            PathDomain.CANONICAL,
                            Phase.EGRESS
                        )
                    );
                }
            }
        }
    }

    /**
     * Builds the Gemini {@code tools[]} array for the current request:
     *
     * <ol>
     *   <li>{@link ToolSpec}s whose provider metadata carries {@code anthropic:mcp_toolset}
     *       are skipped.</li>
     *   <li>{@link ToolSpec}s with a non-null {@link ToolSpec#hostedKind()} are skipped.</li>
     *   <li>The remaining {@link ToolSpec}s are grouped into a single
     *       {@code functionDeclarations[]} entry under one outer {@code tools[]} item.</li>
     *   <li>{@code metadata["gemini:extra_tools"]} entries are appended after the canonical list,
     *       in insertion order, as-is.</li>
     * </ol>
     *
     * <p>If neither source contributes anything, returns an empty array; the caller
     * omits the {@code tools} field entirely.
     */
    private ArrayNode mapTools(List<ToolSpec> tools, LlmRequest request, List<LossEvent> losses) {
        // Declarations are grouped under a single tools[] entry, and extra_tools entries follow in
        // their stored order.
        ArrayNode toolsArr = JNF.arrayNode();

        if (tools != null && !tools.isEmpty()) {
            ArrayNode declarations = JNF.arrayNode();
            for (ToolSpec t : tools) {
                // Tools carrying anthropic MCP toolset metadata are skipped without a loss event.
                if (t.providerMetadata() != null && t.providerMetadata().containsKey("anthropic:mcp_toolset")) {
                    continue;
                }
                if (t.hostedKind() != null) {
                    // Hosted tool kinds are not emitted as function declarations.
                    continue;
                }
                ObjectNode decl = JNF.objectNode();
                decl.put("name", t.name());
                if (t.description() != null) {
                    decl.put("description", t.description());
                }
                if (t.parameters() != null) {
                    decl.set("parameters", t.parameters());
                }
                // The pointer always uses tools index 0, because the declarations entry is the
                // first element added. declarations.size() before the add is this declaration's
                // index.
                GeminiCargo.restoreRemainder(
                    t.providerMetadata(),
                    decl,
                    "/tools/0/functionDeclarations/" + declarations.size(),
                    losses
                );
                declarations.add(decl);
            }
            if (!declarations.isEmpty()) {
                ObjectNode toolEntry = JNF.objectNode();
                toolEntry.set("functionDeclarations", declarations);
                toolsArr.add(toolEntry);
            }
        }

        // Append extras AFTER canonical
        if (request.metadata() != null) {
            JsonNode extra = request.metadata().get("gemini:extra_tools");
            // A non-array value is ignored here; toNative reports it as
            // gemini_extra_tools_not_an_array.
            if (extra != null && extra.isArray()) {
                extra.forEach(toolsArr::add);
            }
        }

        return toolsArr;
    }

    /**
     * Returns {@code true} if any existing {@code tools[]} entry already
     * declares the given Gemini tool field — e.g. {@code googleSearch} or
     * {@code codeExecution}.
     */
    private static boolean toolsArrContainsKey(ArrayNode toolsArr, String key) {
        // Checks only top-level keys of each entry, e.g. {"googleSearch": {}} matches
        // "googleSearch".
        for (JsonNode entry : toolsArr) {
            if (entry.has(key)) return true;
        }
        return false;
    }

    private ObjectNode mapToolChoice(ToolChoice tc, List<LossEvent> losses) {
        // Maps a non-VALIDATED choice to functionCallingConfig.mode; restricted choices also add
        // allowedFunctionNames.
        ObjectNode cfg = JNF.objectNode();
        ObjectNode fnCallingCfg = JNF.objectNode();

        switch (tc) {
            case ToolChoice.Auto ignored -> fnCallingCfg.put("mode", "AUTO");
            case ToolChoice.None ignored -> fnCallingCfg.put("mode", "NONE");
            // Required has no name list, so ANY alone lets the model call any declared function.
            case ToolChoice.Required ignored -> fnCallingCfg.put("mode", "ANY");
            case ToolChoice.Named named -> {
                fnCallingCfg.put("mode", "ANY");
                ArrayNode allowed = JNF.arrayNode();
                allowed.add(named.name());
                fnCallingCfg.set("allowedFunctionNames", allowed);
            }
            case ToolChoice.AllowedTools at -> {
                // A null mode defaults to ANY, the same as REQUIRED. For example, AllowedTools of
                // a, b with no mode gives mode ANY with names ["a","b"].
                String mode = at.mode() == null
                    ? "ANY"
                    : switch (at.mode()) {
                        case AUTO -> "AUTO";
                        case REQUIRED -> "ANY";
                        case NONE -> "NONE";
                    };
                fnCallingCfg.put("mode", mode);
                // An empty tool list emits the mode without allowedFunctionNames.
                if (!at.tools().isEmpty()) {
                    ArrayNode allowed = JNF.arrayNode();
                    for (ToolChoice.Named named : at.tools()) {
                        allowed.add(named.name());
                    }
                    fnCallingCfg.set("allowedFunctionNames", allowed);
                }
            }
            case ToolChoice.Hosted ignored -> {
                return null; // toolConfig has no representation for hosted tool choice
            }
        }
        // Remainder for every arm.
        GeminiCargo.restoreRemainder(tc.providerMetadata(), fnCallingCfg, "/toolConfig/functionCallingConfig", losses);
        cfg.set("functionCallingConfig", fnCallingCfg);
        return cfg;
    }

    private JsonNode parseArgumentsJson(String arguments) {
        // Null or empty arguments become {} rather than a parse error.
        if (arguments == null || arguments.isEmpty()) {
            return JNF.objectNode();
        }
        try {
            // Any valid JSON is accepted as-is, so "[1]" becomes an array args value.
            return mapper.readTree(arguments);
        } catch (Exception e) {
            // Unparseable text is preserved under "_raw" instead of failing the whole request.
            ObjectNode wrapper = JNF.objectNode();
            wrapper.put("_raw", arguments);
            return wrapper;
        }
    }

    private String extractFunctionName(String callId, List<Item> context) {
        // Without a call id there is nothing to match, so the name is "".
        if (callId == null) {
            return "";
        }
        for (Item item : context) {
            // The first FunctionCallItem with the same call id wins, searching the whole input,
            // including later items.
            if (item instanceof FunctionCallItem fc && callId.equals(fc.callId())) {
                return fc.name();
            }
        }
        return callId;
    }

    // ── Gemini native → canonical (LlmRequest) ──────────────────────────────────

    /** Convenience overload that discards loss events. */
    public LlmRequest toCanonical(JsonNode nativeRequest) {
        // Convenience overload; loss events go to a list the caller never sees.
        return toCanonical(nativeRequest, new ArrayList<>());
    }

    /**
     * Translates a Gemini native request back to a canonical {@link LlmRequest}.
     * <ul>
     *   <li>generationConfig.temperature/topP/topK/maxOutputTokens → InferenceConfig</li>
     *   <li>generationConfig.thinkingConfig → ReasoningConfig</li>
     *   <li>generationConfig.responseMimeType/responseSchema/responseJsonSchema → ResponseFormat</li>
     *   <li>systemInstruction.parts[] → instructions (text parts joined)</li>
     *   <li>contents[] → input (role mapping: user→user, model→assistant)</li>
     * </ul>
     */
    public LlmRequest toCanonical(JsonNode nativeRequest, List<LossEvent> losses) {
        // The deep copy keeps the caller's tree intact, because the owned path mutates what it
        // reads.
        return toCanonicalOwned(nativeRequest.deepCopy(), losses);
    }

    /**
     * Like {@link #toCanonical(JsonNode, List)}, but consumes the given tree as its working copy (it is mutated).
     */
    LlmRequest toCanonicalOwned(JsonNode disposableWorkingCopy, List<LossEvent> losses) {
        // The root must be a JSON object; any other node fails this cast.
        ObjectNode wc = (ObjectNode) disposableWorkingCopy;
        // Top-level presence of the bare reserved names is recorded before anything is removed,
        // and handed to putReservedCarrier for each carrier below.
        boolean extraToolsTopLevel = wc.has("extra_tools");
        boolean validatedCoercedTopLevel = wc.has("_validated_coerced");
        boolean validatedAllowedNamesTopLevel = wc.has("_validated_allowed_fn_names");
        List<GeminiMetadata.GeminiKey.GenerationConfig> generationConfigKeys = GeminiMetadata.generationConfigKeys();
        long generationCarrierTopLevel = 0L;
        // Bit i records whether generationConfig key i also appears top-level under its bare name.
        // For example, a match on the second key sets 0b10. A long holds flags for up to 64 keys.
        for (int i = 0; i < generationConfigKeys.size(); i++) {
            if (wc.has(generationConfigKeys.get(i).key().substring(PREFIX.length()))) {
                generationCarrierTopLevel |= 1L << i;
            }
        }

        // Each known field is removed from the working copy as it is read, so only unknown fields
        // are left for the provider metadata sweep.
        JsonNode modelNode = wc.remove("model");
        String model = usableText(modelNode, "/model", "gemini_model_unusable_value", losses);

        List<Item> input = new ArrayList<>();

        // systemInstruction → instructions
        JsonNode systemInstructionNode = wc.remove("systemInstruction");
        String instructions = extractSystemInstructionText(systemInstructionNode, losses);

        // contents[] → input items
        JsonNode contents = wc.remove("contents");
        if (contents != null && contents.isArray()) {
            for (int i = 0; i < contents.size(); i++) {
                // Each turn may emit several items; the /contents/i base gives loss pointers for
                // its parts.
                decomposeContent(contents.get(i), input, "/contents/" + i, losses);
            }
        }

        // These are removed before the sweep below and parsed afterwards, so their fields never
        // appear as top-level provider metadata.
        JsonNode toolsNode = wc.remove("tools");
        JsonNode toolConfigNode = wc.remove("toolConfig");
        JsonNode gc = wc.remove("generationConfig");
        JsonNode serviceTierNode = wc.remove("serviceTier");

        // Extract provider metadata from unknown top-level fields (explicit keys already removed).
        Map<String, JsonNode> extracted = ProviderMetadata.extractFromWorkingCopy(wc, PREFIX, PROVIDER_ID, losses);
        // Copied into a mutable map, or null when nothing was swept, because the carrier calls
        // below may add keys.
        Map<String, JsonNode> metadata = extracted == null || extracted.isEmpty() ? null : new LinkedHashMap<>(extracted);

        // tools[] → tool specs and optional extra_tools sentinel
        ParsedTools parsedTools = parseTools(toolsNode, losses);
        List<ToolSpec> tools = parsedTools.specs();
        metadata = ProviderMetadata.putReservedCarrier(
            metadata,
            extraToolsTopLevel,
            PREFIX,
            "extra_tools",
            parsedTools.extraTools(),
            PROVIDER_ID,
            losses
        );

        // VALIDATED mode detection from functionCallingConfig before ToolChoice round-trip
        JsonNode fcc = toolConfigNode != null && toolConfigNode.isObject() ? toolConfigNode.get("functionCallingConfig") : null;
        boolean validatedMode = fcc != null && (fcc.path("mode").isTextual()) && "VALIDATED".equals(fcc.path("mode").textValue());
        JsonNode allowedNames = validatedMode ? fcc.get("allowedFunctionNames") : null;
        // A non-empty names array is copied so the carrier does not share nodes with the working
        // tree.
        JsonNode allowedNamesCopy = (allowedNames != null && allowedNames.isArray() && !allowedNames.isEmpty())
            ? allowedNames.deepCopy()
            : null;

        // toolConfig → toolChoice
        ToolChoice toolChoice = parseToolChoice(toolConfigNode, losses);
        // The _validated_coerced carrier is stored only for VALIDATED mode; toNative consumes it
        // to re-emit mode VALIDATED.
        metadata = ProviderMetadata.putReservedCarrier(
            metadata,
            validatedCoercedTopLevel,
            PREFIX,
            "_validated_coerced",
            validatedMode ? BooleanNode.TRUE : null,
            PROVIDER_ID,
            losses
        );
        metadata = ProviderMetadata.putReservedCarrier(
            metadata,
            validatedAllowedNamesTopLevel,
            PREFIX,
            "_validated_allowed_fn_names",
            allowedNamesCopy,
            PROVIDER_ID,
            losses
        );

        // generationConfig → responseFormat + reasoning + top_logprobs
        ResponseFormat responseFormat = parseResponseFormat(gc, losses);
        // parseResponseFormat only reads. parseThinkingConfig and parseTopLogprobs remove what
        // they consume, which must happen before parseInferenceConfig sweeps the rest.
        ReasoningConfig reasoning = parseThinkingConfig(gc, losses);

        Integer topLogprobs = parseTopLogprobs(gc, losses);

        // generationConfig sentinel fields → metadata carriers
        for (int i = 0; i < generationConfigKeys.size(); i++) {
            // A JSON-null native value is passed as absent, so no carrier holds a null.
            GeminiMetadata.GeminiKey.GenerationConfig gk = generationConfigKeys.get(i);
            JsonNode val = gc != null ? gc.get(gk.nativeField()) : null;
            metadata = ProviderMetadata.putReservedCarrier(
                metadata,
                (generationCarrierTopLevel & (1L << i)) != 0,
                PREFIX,
                gk.key().substring(PREFIX.length()),
                val != null && !val.isNull() ? val : null,
                PROVIDER_ID,
                losses
            );
        }

        // Runs after every other generationConfig reader, because it removes the known keys and
        // sweeps whatever is left into config cargo.
        InferenceConfig config = parseInferenceConfig(gc, losses);
        String serviceTierText = usableText(serviceTierNode, "/serviceTier", "gemini_service_tier_unusable_value", losses);
        ServiceTier serviceTier = parseServiceTier(serviceTierText);
        // An unrecognized tier is reported; "unspecified" in any case is skipped silently. A
        // non-text tier was already reported by usableText, and parseServiceTier returns null for
        // it.
        if (serviceTier == null && serviceTierNode != null && serviceTierText != null && !"unspecified".equalsIgnoreCase(serviceTierText)) {
            losses.add(
                LossEvent.dropped(
                    PROVIDER_ID,
                    "/serviceTier",
                    "gemini_unrecognized_service_tier",
                    serviceTierNode,
                    PathDomain.NATIVE_SOURCE,
                    Phase.INGEST
                )
            );
        }

        // The text config carries only the format; the other two TextConfig fields are left null.
        return LlmRequest.builder()
            .model(model)
            .input(input)
            .instructions(instructions)
            .config(config)
            .tools(tools)
            .toolChoice(toolChoice)
            .text(responseFormat == null ? null : new TextConfig(responseFormat, null, null))
            .reasoning(reasoning)
            .serviceTier(serviceTier)
            .metadata(metadata)
            .topLogprobs(topLogprobs)
            .build();
    }

    /** Unrecognized values return null; the caller emits {@code gemini_unrecognized_service_tier}. */
    private ServiceTier parseServiceTier(String value) {
        if (value == null) return null;
        // Matching ignores case, so "FLEX" parses. Only the three tokens Gemini emits are
        // recognized.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "standard" -> ServiceTier.STANDARD;
            case "flex" -> ServiceTier.FLEX;
            case "priority" -> ServiceTier.PRIORITY;
            default -> null;
        };
    }

    private Integer parseTopLogprobs(JsonNode gc, List<LossEvent> losses) {
        if (gc == null || !gc.isObject()) return null;
        ObjectNode gcWc = (ObjectNode) gc;
        // Returns a count only when responseLogprobs is true and logprobs is a usable int, and
        // both are then removed. For example, {responseLogprobs: false, logprobs: 5} returns null,
        // leaving both usable values for the cargo sweep.
        Boolean enabled = usableBoolean(
            gc.get("responseLogprobs"),
            "/generationConfig/responseLogprobs",
            "gemini_response_logprobs_unusable_value",
            losses
        );
        Integer count = usableInt(gc, "logprobs", "gemini_logprobs_unusable_value", losses);
        // Null or unusable values are removed here so they are not swept into cargo a second time
        // after being reported.
        sanitizeNullableScalar(gcWc, "responseLogprobs", enabled != null);
        sanitizeNullableScalar(gcWc, "logprobs", count != null);
        if (Boolean.TRUE.equals(enabled) && count != null) {
            gcWc.remove("responseLogprobs");
            gcWc.remove("logprobs");
            return count;
        }
        return null;
    }

    /**
     * Parses Gemini {@code generationConfig.thinkingConfig} into a canonical
     * {@link ReasoningConfig}. Recognizes:
     * <ul>
     *   <li>{@code thinkingBudget} (integer) → {@code budget}, {@code effort=null}</li>
     *   <li>{@code thinkingLevel} (string) → {@code effort}, {@code budget=null}</li>
     *   <li>{@code includeThoughts} (boolean) → {@code summary=auto} when true,
     *       {@code summary=null} otherwise</li>
     * </ul>
     * Unknown sub-keys of {@code thinkingConfig} are swept into the
     * config's provider metadata, together with the native shape marker.
     */
    private ReasoningConfig parseThinkingConfig(JsonNode gc, List<LossEvent> losses) {
        if (gc == null || !gc.isObject()) return null;
        JsonNode tc = gc.get("thinkingConfig");
        if (tc == null || !tc.isObject()) return null;
        // Null and unusable scalars are cleared first. Only a level or a budget makes the config
        // meaningful; includeThoughts alone does not.
        ObjectNode tcWc = (ObjectNode) tc;
        Boolean includeThoughts = usableBoolean(
            tc.get("includeThoughts"),
            "/generationConfig/thinkingConfig/includeThoughts",
            "gemini_include_thoughts_unusable_value",
            losses
        );
        String level = usableText(tc.get("thinkingLevel"), "/generationConfig/thinkingConfig/thinkingLevel",
            "gemini_thinking_level_unusable_value", losses);
        boolean hasLevel = level != null;
        Integer parsedBudget = usableInt(tcWc, "thinkingBudget", "gemini_thinking_budget_unusable_value",
            "/generationConfig/thinkingConfig", losses);
        sanitizeNullableScalar(tcWc, "thinkingLevel", level != null);
        sanitizeNullableScalar(tcWc, "thinkingBudget", parsedBudget != null);
        sanitizeNullableScalar(tcWc, "includeThoughts", includeThoughts != null);
        boolean meaningful = hasLevel || parsedBudget != null;
        if (!meaningful) {
            // A non-meaningful thinkingConfig with other fields is left in generationConfig, so
            // parseInferenceConfig sweeps it into config cargo. For example, {includeThoughts:
            // true} alone is kept that way.
            if (tcWc.isEmpty()) ((ObjectNode) gc).remove("thinkingConfig");
            return null;
        }
        ((ObjectNode) gc).remove("thinkingConfig");
        tcWc.remove("thinkingLevel");
        // With a level present, the budget is left in the node so the sweep carries it as
        // gemini:thinkingBudget for shape "both".
        if (!hasLevel) tcWc.remove("thinkingBudget");
        tcWc.remove("includeThoughts");
        // Sweep remaining keys into opaque cargo
        Map<String, JsonNode> cargo = GeminiCargo.sweepRemainder(tcWc);
        if (cargo == null) cargo = new LinkedHashMap<>();
        // Example: a level alone gives "level", a budget alone gives "budget", and both give
        // "both". buildThinkingConfig keys its emission on this value.
        String nativeShape = hasLevel ? (parsedBudget != null ? "both" : "level") : "budget";
        cargo.put(NATIVE_THINKING_SHAPE, JNF.textNode(nativeShape));
        if (includeThoughts == null) {
            cargo.put(OMIT_INCLUDE_THOUGHTS, JNF.booleanNode(true));
        }
        if (hasLevel) {
            // A level always means enabled; the summary is AUTO only when includeThoughts was
            // literally true.
            return new ReasoningConfig(true, level, null, Boolean.TRUE.equals(includeThoughts) ? ReasoningSummary.AUTO : null,
                cargo);
        }
        // A budget of 0 means disabled. Any other value, including negatives, means enabled. The
        // shape marker still makes toNative re-emit 0.
        boolean enabled = parsedBudget != 0;
        return new ReasoningConfig(enabled, null, parsedBudget, Boolean.TRUE.equals(includeThoughts) ? ReasoningSummary.AUTO : null,
            cargo);
    }

    /** Extracts joined text from {@code systemInstruction.parts[]}; null when absent or not an object. */
    private String extractSystemInstructionText(JsonNode systemInstruction, List<LossEvent> losses) {
        // Returns null for a missing or non-object systemInstruction, and also when no part yields
        // text.
        if (systemInstruction == null || !systemInstruction.isObject()) return null;

        ObjectNode siWc = (ObjectNode) systemInstruction;
        // A role on systemInstruction is discarded silently; other unknown fields are reported
        // through dropRemainder.
        siWc.remove("role");
        JsonNode parts = siWc.remove("parts");
        GeminiCargo.dropRemainder(siWc, "/systemInstruction", losses);
        if (parts == null || !parts.isArray()) return null;

        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < parts.size(); k++) {
            JsonNode part = parts.get(k);
            // A part without a text key is skipped without a report; a non-text value is reported.
            String text = requiredText(part.get("text"), "/systemInstruction/parts/" + k + "/text",
                "gemini_content_text_unusable_value", losses);
            if (text == null) continue;
            if (part.isObject()) {
                ObjectNode partWc = (ObjectNode) part;
                partWc.remove("text");
                GeminiCargo.dropRemainder(partWc, "/systemInstruction/parts/" + k, losses);
            }
            if (text != null) {
                // Parts are joined with "\n". For example, parts "A" and "B" become instructions
                // "A\nB", which toNative sends back as one part.
                if (sb.length() > 0) sb.append("\n");
                sb.append(text);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Holds one turn's extra fields. The first emitted message takes them as provider metadata,
     * and whatever is left at the end of the turn is reported as unanchored.
     */
    private static final class TurnCargo {
        private @Nullable Map<String, JsonNode> pending;

        TurnCargo(@Nullable Map<String, JsonNode> cargo) {
            pending = cargo;
        }

        /**
         * Hands over the cargo once; later callers get null, so only one item receives the turn
         * cargo.
         */
        @Nullable Map<String, JsonNode> take() {
            Map<String, JsonNode> p = pending;
            pending = null;
            return p;
        }

        void dropRemaining(String turnBase, List<LossEvent> losses) {
            if (pending == null) return;
            // Emit dropped per what was actually swept.
            for (Map.Entry<String, JsonNode> e : pending.entrySet()) {
                // The keys came from sweepRemainder, so the prefix is cut back off to point at the
                // native field, e.g. "gemini:foo" gives /contents/2/foo.
                String nativeKey = e.getKey().substring(PREFIX.length());
                String pointer = turnBase + "/" + JsonPointers.escapeSegment(nativeKey);
                losses.add(
                    LossEvent.droppedAt(
                        PROVIDER_ID,
                        pointer,
                        UNANCHORED_REASON,
                        e.getValue(),
                        PathDomain.NATIVE_SOURCE,
                        Phase.INGEST,
                        pointer
                    )
                );
            }
            pending = null;
        }
    }

    /**
     * Decomposes a single Gemini {@code Content} object into one or more canonical {@link Item}s.
     *
     * <p>A Gemini turn may carry a MIX of textual parts, function calls/results, reasoning,
     * or hosted-code parts. Canonical Item shape requires one primary discriminator per Item
     * (MessageItem, ReasoningItem, FunctionCallItem, etc.), so this method walks parts in
     * order and emits a run-aware sequence:
     * <ul>
     *   <li>thought=true parts coalesce into a single {@link ReasoningItem} per contiguous run</li>
     *   <li>functionCall parts emit one {@link FunctionCallItem} each; preceding textual run
     *       flushes as a {@link MessageItem} first</li>
     *   <li>functionResponse parts emit one {@link FunctionCallOutputItem} each; preceding
     *       textual run flushes first</li>
     *   <li>text / inlineData / fileData parts coalesce into a single {@link MessageItem} per run</li>
     * </ul>
     *
     * @param content       the Gemini native content object (non-object nodes are skipped)
     * @param input         canonical input list to append emitted Items to
     * @param base          the {@code /contents/<idx>} base pointer for emitted LossEvents
     * @param losses        accumulator for loss events
     */
    private void decomposeContent(JsonNode content, List<Item> input, String base, List<LossEvent> losses) {
        // Walks one turn's parts in order, keeping a text run and a thought run, and flushes them
        // whenever a part of another kind appears, so item order follows part order.
        if (!content.isObject()) return;
        // An explicit null or non-text role is reported, and the whole turn is then skipped, parts
        // included. An absent role is treated as user.
        String role = requiredText(content.get("role"), base + "/role", "gemini_content_role_unusable_value", losses);
        // A role that is present but null or non-text skips the whole turn. An absent role
        // continues with null and is then treated as user.
        if (role == null && content.has("role")) {
            return;
        }
        JsonNode parts = content.get("parts");
        ObjectNode contentWc = (ObjectNode) content;
        contentWc.remove("role");
        contentWc.remove("parts");
        // Turn fields other than role and parts are swept into cargo before anything is emitted.
        TurnCargo cargo = new TurnCargo(GeminiCargo.sweepRemainder(contentWc));
        if (parts == null || !parts.isArray()) {
            // No parts — still drain the turn-level cargo.
            cargo.dropRemaining(base, losses);
            return;
        }

        // Any role other than "model", including an absent one, maps parts to user-side types.
        boolean isModel = "model".equals(role);

        // Per-run accumulators. A run flushes when a part kind changes (text→functionCall etc.).
        List<ContentPart> textualParts = new ArrayList<>(); // text + inlineData + fileData
        List<ContentPart> thoughtParts = new ArrayList<>(); // thought:true text blocks

        JsonNode pendingExecutableCode = null; // buffered code awaiting its codeExecutionResult
        String pendingExecutableCodeBase = null;
        GeminiHostedToolHelper.PartSignature pendingExecutableSignature = null;
        GeminiHostedToolHelper.PartCargo pendingExecutableCargo = null;

        for (int j = 0; j < parts.size(); j++) {
            JsonNode part = parts.get(j);
            if (!part.isObject()) continue;
            String partBase = base + "/parts/" + j;

            // Code is paired only with the directly following result part. Any other part flushes
            // the pending code first, e.g. two executableCode parts in a row yield a provider part
            // for the first.
            if (pendingExecutableCode != null && !part.has("codeExecutionResult")) {
                flushPendingExecutableCodeAsProviderPart(
                    pendingExecutableCode,
                    pendingExecutableSignature,
                    pendingExecutableCargo,
                    isModel,
                    input,
                    cargo,
                    losses
                );
                pendingExecutableCode = null;
                pendingExecutableCodeBase = null;
                pendingExecutableSignature = null;
                pendingExecutableCargo = null;
            }

            Boolean parsedThought = usableBoolean(part.get("thought"), partBase + "/thought",
                "gemini_thought_unusable_value", losses);
            boolean thoughtFlag = Boolean.TRUE.equals(parsedThought);
            // A bare thought is a thought:true part with a signature but no text key; Case 8
            // handles it.
            boolean bareThought = thoughtFlag && isBareThoughtPart(part);

            // ── Case 1: text part (possibly a thought:true block) ───────────────
            if (part.has("text")) {
                String text = requiredText(part.get("text"), partBase + "/text",
                    "gemini_content_text_unusable_value", losses);
                // A non-text text value was reported and the part is skipped entirely.
                if (text == null) {
                    continue;
                }
                if (thoughtFlag) {
                    // Flush any textual run first, then append to thought buffer
                    flushMessageItem(textualParts, isModel, input, cargo);
                    thoughtParts.add(new ContentPart.SummaryText(
                        text,
                        thoughtPartMetadata((ObjectNode) part, partBase, losses)));
                } else {
                    ObjectNode partWc = (ObjectNode) part;
                    partWc.remove("text");
                    partWc.remove("thought");
                    partWc.remove("thoughtSignature");
                    Map<String, JsonNode> partMeta = GeminiCargo.sweepRemainder(partWc);

                    // Flush any thought buffer first — thought-run closes when text non-thought arrives
                    flushReasoningItem(thoughtParts, input);
                    // Model turns produce OutputText and every other role produces InputText, each
                    // with the part's remaining fields as metadata.
                    textualParts.add(isModel
                        ? new ContentPart.OutputText(text, null, null, partMeta)
                        : new ContentPart.InputText(text, partMeta));
                }
                continue;
            }

            // ── Case 2: inlineData ─────────────────────────────────────────────
            if (part.has("inlineData")) {
                // Only the thought run is flushed, so media joins the current text run and ends up
                // in the same MessageItem as neighboring text.
                flushReasoningItem(thoughtParts, input);
                ContentPart cp = inlineDataToContentPart(part, isModel, partBase, losses);
                if (cp != null) {
                    textualParts.add(cp);
                }
                continue;
            }
            // ── Case 3: fileData ──────────────────────────────────────────────
            else if (part.has("fileData")) {
                flushReasoningItem(thoughtParts, input);
                JsonNode f = part.get("fileData");
                if (f.isObject()) {
                    String uri = requiredText(f.get("fileUri"), partBase + "/fileData/fileUri",
                        "gemini_file_uri_unusable_value", losses);
                    // A fileData without a usable fileUri adds no part.
                    if (uri == null) {
                        continue;
                    }
                    String mimeType = usableText(f.get("mimeType"), partBase + "/fileData/mimeType",
                        "gemini_mime_type_unusable_value", losses);

                    ObjectNode fWc = (ObjectNode) f;
                    fWc.remove("mimeType");
                    fWc.remove("fileUri");
                    GeminiCargo.dropRemainder(fWc, partBase + "/fileData", losses);

                    ObjectNode partWc = (ObjectNode) part;
                    // A video/ MIME type gives InputVideo. Otherwise a document type gives
                    // InputFile, and anything else, including a missing MIME type, gives
                    // InputImage.
                    if (mimeType != null && mimeType.startsWith("video/")) {
                        JsonNode vm = partWc.remove("videoMetadata");
                        partWc.remove("inlineData");
                        partWc.remove("fileData");
                        partWc.remove("thought");
                        partWc.remove("thoughtSignature");
                        Map<String, JsonNode> videoMeta = GeminiCargo.sweepRemainder(partWc);
                        textualParts.add(parseVideoPart(vm, uri, mimeType, videoMeta, partBase, losses));
                    } else {
                        partWc.remove("fileData");
                        partWc.remove("thought");
                        partWc.remove("thoughtSignature");
                        Map<String, JsonNode> partMeta = GeminiCargo.sweepRemainder(partWc);
                        if (isDocumentMimeType(mimeType)) {
                            textualParts.add(new ContentPart.InputFile(uri, mimeType, null, null, partMeta));
                        } else {
                            textualParts.add(new ContentPart.InputImage(uri, null, mimeType, partMeta));
                        }
                    }
                }
            }
            // ── Case 4: functionCall — flush any pending text first, then emit ─
            else if (part.has("functionCall")) {
                // Both runs are flushed first so earlier text and reasoning stay before the call.
                flushReasoningItem(thoughtParts, input);
                flushMessageItem(textualParts, isModel, input, cargo);
                JsonNode fc = part.get("functionCall");
                if (fc.isObject()) {
                    String name = requiredText(fc.get("name"), partBase + "/functionCall/name",
                        "gemini_function_name_unusable_value", losses);
                    if (name == null) {
                        continue;
                    }
                    // An absent or null id makes the call id the function name, e.g. {name: "f"}
                    // gives callId "f". A non-text id is reported and the call is skipped.
                    boolean idPresent = fc.hasNonNull("id");
                    String parsedId = usableText(fc.get("id"), partBase + "/functionCall/id",
                        "gemini_function_id_unusable_value", losses);
                    String callId = idPresent ? parsedId : name;
                    if (callId == null) {
                        continue;
                    }
                    JsonNode args = fc.get("args");
                    // Args are kept as JSON text, and missing args become "{}".
                    String argsJson = args == null ? "{}" : args.toString();
                    ObjectNode wrapperWc = (ObjectNode) part;
                    wrapperWc.remove("functionCall");
                    wrapperWc.remove("thought");
                    JsonNode outerSignature = wrapperWc.remove("thoughtSignature");
                    GeminiCargo.dropRemainder(wrapperWc, partBase, losses);

                    // Signature extraction with location sentinel; the outer (Part-level)
                    // signature wins over the one inside functionCall.
                    Map<String, JsonNode> provMeta = null;
                    if (fc.isObject()) {
                        ObjectNode fcWc = (ObjectNode) fc;
                        String fcSig = usableText(fcWc.get("thoughtSignature"),
                            partBase + "/functionCall/thoughtSignature",
                            "gemini_thought_signature_unusable_value", losses);
                        JsonNode innerSignatureNode = fcWc.get("thoughtSignature");
                        fcWc.remove("thoughtSignature");
                        fcWc.remove("name");
                        fcWc.remove("id");
                        fcWc.remove("args");
                        provMeta = GeminiCargo.sweepRemainder(fcWc);
                        String outerSig = usableText(outerSignature, partBase + "/thoughtSignature",
                            "gemini_thought_signature_unusable_value", losses);
                        // The outer signature wins, with location "outer". An inner signature that
                        // is also present is reported as a duplicate, and the inner one is used
                        // only when alone.
                        if (outerSig != null) {
                            provMeta = provMeta == null ? new LinkedHashMap<>() : provMeta;
                            provMeta.put("gemini:thoughtSignature", JNF.textNode(outerSig));
                            provMeta.put("llmbridge:gemini_thought_signature_location", JNF.textNode("outer"));
                            if (fcSig != null) {
                                losses.add(
                                    LossEvent.droppedAt(
                                        PROVIDER_ID,
                                        partBase + "/functionCall/thoughtSignature",
                                        "gemini_duplicate_thought_signature_outer_wins",
                                        innerSignatureNode,
                                        PathDomain.NATIVE_SOURCE,
                                        Phase.INGEST,
                                        partBase + "/functionCall/thoughtSignature"
                                    )
                                );
                            }
                        } else if (fcSig != null) {
                            provMeta = provMeta == null ? new LinkedHashMap<>() : provMeta;
                            provMeta.put("gemini:thoughtSignature", JNF.textNode(fcSig));
                            provMeta.put("llmbridge:gemini_thought_signature_location", JNF.textNode("inner"));
                        }
                    }
                    // Function calls never take the turn cargo; only message items do.
                    input.add(new FunctionCallItem(null, callId, name, argsJson, null, provMeta));
                }
            }
            // ── Case 5: functionResponse — flush textual run, then emit ────────
            else if (part.has("functionResponse")) {
                flushReasoningItem(thoughtParts, input);
                flushMessageItem(textualParts, isModel, input, cargo);
                JsonNode fr = part.get("functionResponse");
                if (fr.isObject()) {
                    String name = requiredText(fr.get("name"), partBase + "/functionResponse/name",
                        "gemini_function_name_unusable_value", losses);
                    if (name == null) {
                        continue;
                    }
                    boolean idPresent = fr.hasNonNull("id");
                    String parsedId = usableText(fr.get("id"), partBase + "/functionResponse/id",
                        "gemini_function_id_unusable_value", losses);
                    String callId = idPresent ? parsedId : name;
                    if (callId == null) {
                        continue;
                    }
                    // Read before "response" is removed from the node, so the value comes from the
                    // full response slot.
                    FunctionCallOutputValue outputValue = readFunctionResponseValue(fr.get("response"));
                    ObjectNode frWrapperWc = (ObjectNode) part;
                    frWrapperWc.remove("functionResponse");
                    frWrapperWc.remove("thought");
                    frWrapperWc.remove("thoughtSignature");
                    GeminiCargo.dropRemainder(frWrapperWc, partBase, losses);
                    ObjectNode frWc = (ObjectNode) fr;
                    frWc.remove("name");
                    frWc.remove("id");
                    frWc.remove("response");
                    // Leftover functionResponse fields become item cargo, which toNative restores
                    // inside functionResponse.
                    input.add(new FunctionCallOutputItem(null, callId, outputValue, null, GeminiCargo.sweepRemainder(frWc)));
                }
            }
            // ── Case 6: executableCode (buffered until its result arrives) ─────
            else if (part.has("executableCode")) {
                flushReasoningItem(thoughtParts, input);
                flushMessageItem(textualParts, isModel, input, cargo);
                // Buffered rather than emitted, so a directly following codeExecutionResult can
                // join it in one CodeInterpreterCallItem.
                pendingExecutableCode = part.get("executableCode");
                pendingExecutableCodeBase = partBase + "/executableCode";
                pendingExecutableSignature = GeminiHostedToolHelper.PartSignature.of(part, partBase);
                pendingExecutableCargo = GeminiHostedToolHelper.PartCargo.capture(
                    part,
                    "executableCode",
                    Set.of("language", "code")
                );
            }
            // ── Case 7: codeExecutionResult — pair with pending + emit hosted-tool item ─
            else if (part.has("codeExecutionResult")) {
                flushReasoningItem(thoughtParts, input);
                flushMessageItem(textualParts, isModel, input, cargo);
                JsonNode resultNode = part.get("codeExecutionResult");
                GeminiHostedToolHelper.PartSignature resultSignature = GeminiHostedToolHelper.PartSignature.of(part, partBase);
                GeminiHostedToolHelper.PartCargo resultCargo = GeminiHostedToolHelper.PartCargo.capture(
                    part,
                    "codeExecutionResult",
                    Set.of("outcome", "output")
                );
                if (pendingExecutableCode != null) {
                    // The helper may return null, and then nothing is emitted; the pending state
                    // is cleared in both cases.
                    CodeInterpreterCallItem item = GeminiHostedToolHelper.buildCodeInterpreterCall(
                        pendingExecutableCode,
                        resultNode,
                        pendingExecutableCodeBase,
                        partBase + "/codeExecutionResult",
                        pendingExecutableSignature,
                        resultSignature,
                        pendingExecutableCargo,
                        resultCargo,
                        losses
                    );
                    if (item != null) {
                        input.add(item);
                    }
                    pendingExecutableCode = null;
                    pendingExecutableCodeBase = null;
                    pendingExecutableSignature = null;
                    pendingExecutableCargo = null;
                } else {
                    // A result with no preceding code becomes an opaque provider part. Its
                    // signature overrides a wrapper cargo entry with the same key because it is
                    // merged last.
                    Map<String, JsonNode> data = new LinkedHashMap<>();
                    resultNode.fields().forEachRemaining(f -> data.put(f.getKey(), f.getValue()));
                    String signature =
                        usableText(
                            resultSignature.value(),
                            resultSignature.pointer(),
                            "gemini_thought_signature_unusable_value",
                            losses
                        );
                    Map<String, JsonNode> metadata = signature == null
                        ? null
                        : Map.of("gemini:thoughtSignature", JNF.textNode(signature));
                    if (resultCargo.wrapperMetadata() != null) {
                        Map<String, JsonNode> merged = new LinkedHashMap<>(resultCargo.wrapperMetadata());
                        if (metadata != null) {
                            merged.putAll(metadata);
                        }
                        metadata = merged;
                    }
                    input.add(
                        new MessageItem(
                            null,
                            isModel ? MessageItem.Role.ASSISTANT : MessageItem.Role.USER,
                            List.of(new ContentPart.ProviderContentPart("gemini", "code_execution_result", data, metadata)),
                            null,
                            null,
                            cargo.take()
                        )
                    );
                }
            }
            // ── Case 8: bare signature => canonical thought marker ───────────────
            else if (bareThought) {
                // Only the text run is flushed; an open thought run stays open, so the marker
                // joins the current ReasoningItem.
                flushMessageItem(textualParts, isModel, input, cargo);
                thoughtParts.add(new ContentPart.SummaryText(
                    "",
                    thoughtPartMetadata((ObjectNode) part, partBase, losses)));
            }
            // ── Case 9: unknown part type ────────────────────────────────────
            else {
                // Anything else, including a thought:true part without text or signature, is
                // reported field by field.
                GeminiCargo.dropRemainder((ObjectNode) part, partBase, losses);
            }
        }

        // Flush any pending executableCode (code without a result)
        if (pendingExecutableCode != null) {
            // Code left unpaired at the end of the turn is emitted as a provider part.
            flushPendingExecutableCodeAsProviderPart(
                pendingExecutableCode,
                pendingExecutableSignature,
                pendingExecutableCargo,
                isModel,
                input,
                cargo,
                losses
            );
        }

        // Flush trailing text/thought runs.
        flushReasoningItem(thoughtParts, input);
        flushMessageItem(textualParts, isModel, input, cargo);

        // Turn-level cargo that no emitted item took is reported as dropped.
        cargo.dropRemaining(base, losses);
    }

    /** Emits an executableCode part whose paired codeExecutionResult never arrived
     *  as a canonical {@code ProviderContentPart("gemini", "executable_code", ...)}
     *  within a MessageItem. */
    private void flushPendingExecutableCodeAsProviderPart(
        JsonNode codeNode,
        GeminiHostedToolHelper.PartSignature partSignature,
        GeminiHostedToolHelper.PartCargo partCargo,
        boolean isModel,
        List<Item> input,
        @Nullable TurnCargo cargo,
        List<LossEvent> losses
    ) {
        // The code node's fields are copied into a shallow map that becomes the provider part's
        // data.
        Map<String, JsonNode> data = new LinkedHashMap<>();
        codeNode.fields().forEachRemaining(f -> data.put(f.getKey(), f.getValue()));
        // A non-text signature is reported and left out of the metadata.
        String signature =
            usableText(partSignature.value(), partSignature.pointer(), "gemini_thought_signature_unusable_value", losses);
        Map<String, JsonNode> metadata = signature == null
            ? null
            : Map.of("gemini:thoughtSignature", JNF.textNode(signature));
        // Wrapper cargo is merged first and the signature last, so the signature wins on a key
        // clash.
        if (partCargo != null && partCargo.wrapperMetadata() != null) {
            Map<String, JsonNode> merged = new LinkedHashMap<>(partCargo.wrapperMetadata());
            if (metadata != null) {
                merged.putAll(metadata);
            }
            metadata = merged;
        }
        input.add(
            new MessageItem(
                null,
                isModel ? MessageItem.Role.ASSISTANT : MessageItem.Role.USER,
                List.of(new ContentPart.ProviderContentPart("gemini", "executable_code", data, metadata)),
                null,
                null,
                cargo == null ? null : cargo.take()
            )
        );
    }

    private void flushReasoningItem(List<ContentPart> thoughtParts, List<Item> input) {
        if (thoughtParts.isEmpty()) return;
        // A snapshot is taken before the buffer is cleared for the next run; the item is always
        // marked COMPLETED.
        input.add(new ReasoningItem(null, List.copyOf(thoughtParts), null, null, ItemStatus.COMPLETED, null));
        thoughtParts.clear();
    }

    private boolean isBareThoughtPart(JsonNode part) {
        // Requires a signature and no text key; the thought flag is checked by the caller.
        return part.has("thoughtSignature") && !part.has("text");
    }

    private @Nullable Map<String, JsonNode> thoughtPartMetadata(ObjectNode part, String partBase, List<LossEvent> losses) {
        // Strips the thought fields and returns the remaining fields plus the signature under
        // gemini:thoughtSignature, the key toNative reads per part. A non-text signature is
        // reported and not carried.
        String signature = usableText(
            part.get("thoughtSignature"),
            partBase + "/thoughtSignature",
            "gemini_thought_signature_unusable_value",
            losses);
        part.remove("thoughtSignature");
        part.remove("text");
        part.remove("thought");
        Map<String, JsonNode> metadata = GeminiCargo.sweepRemainder(part);
        if (signature != null) {
            if (metadata == null) {
                metadata = new LinkedHashMap<>();
            }
            metadata.put("gemini:thoughtSignature", JNF.textNode(signature));
        }
        return metadata;
    }

    private void flushMessageItem(List<ContentPart> textualParts, boolean isModel, List<Item> input, @Nullable TurnCargo cargo) {
        if (textualParts.isEmpty()) return;
        MessageItem.Role role = isModel ? MessageItem.Role.ASSISTANT : MessageItem.Role.USER;
        // The first flushed message of a turn takes the turn cargo, and later messages get none.
        input.add(new MessageItem(null, role, List.copyOf(textualParts), null, null, cargo == null ? null : cargo.take()));
        textualParts.clear();
    }

    private List<ContentPart> parseParts(JsonNode parts, boolean input) {
        // Only parts with a text key are kept, and a non-text value becomes "".
        List<ContentPart> out = new ArrayList<>();
        if (parts == null || !parts.isArray()) {
            return out;
        }
        for (JsonNode part : parts) {
            if (part.has("text")) {
                String text = part.path("text").asText("");
                out.add(input ? new ContentPart.InputText(text, null) : new ContentPart.OutputText(text, null, null, null));
            }
        }
        return out;
    }

    /**
     * Converts a Gemini {@code inlineData} part to the right canonical {@link ContentPart}.
     *
     * <ul>
     *   <li>Model turn: image → {@code OutputImage}, audio → {@code OutputAudio},
     *       anything else → {@code ProviderContentPart("gemini", "inlineData", ...)}</li>
     *   <li>Audio → {@code InputAudio}</li>
     *   <li>{@code video/*} → {@code InputVideo} + {@code data:} URL, with
     *       {@code videoMetadata} parsed for start/end offsets and fps</li>
     *   <li>Document MIME types → {@code InputFile} + {@code data:} URL</li>
     *   <li>Anything else → {@code InputImage} + {@code data:} URL</li>
     * </ul>
     * Returns null when mimeType or data is missing or unusable.
     */
    private ContentPart inlineDataToContentPart(JsonNode part, boolean isModel, String partBase, List<LossEvent> losses) {
        if (part == null || !part.isObject()) {
            return null;
        }
        JsonNode inlineData = part.get("inlineData");
        if (inlineData == null || !inlineData.isObject()) {
            return null;
        }
        // A missing mimeType or data returns null with no report; a non-text one is reported.
        String mimeType = requiredText(inlineData.get("mimeType"), partBase + "/inlineData/mimeType",
            "gemini_mime_type_unusable_value", losses);
        if (mimeType == null) {
            return null;
        }
        String data = requiredText(inlineData.get("data"), partBase + "/inlineData/data",
            "gemini_inline_data_unusable_value", losses);
        if (data == null) {
            return null;
        }

        // Strip the standard keys (mimeType, data) from inlineData; model-turn
        // remainders become cargo, others are reported as dropped.
        ObjectNode opaqueInline = (ObjectNode) inlineData.deepCopy();
        ObjectNode inlineDataWc = (ObjectNode) inlineData;
        inlineDataWc.remove("mimeType");
        inlineDataWc.remove("data");
        // Leftover inlineData fields become cargo on model turns and are reported as dropped on
        // user turns.
        Map<String, JsonNode> inlineCargo = isModel ? GeminiCargo.sweepRemainder(inlineDataWc) : null;
        if (!isModel) {
            GeminiCargo.dropRemainder(inlineDataWc, partBase + "/inlineData", losses);
        }

        ObjectNode partWc = (ObjectNode) part;
        if (isModel) {
            partWc.remove("inlineData");
            // Model images and audio become output parts carrying the inlineData cargo; other
            // wrapper fields are reported.
            if (GeminiMedia.isUsableImageMime(mimeType)) {
                GeminiCargo.dropRemainder(partWc, partBase, losses);
                return new ContentPart.OutputImage(null, data, mimeType, inlineCargo);
            }
            if (GeminiMedia.isUsableAudioMime(mimeType)) {
                GeminiCargo.dropRemainder(partWc, partBase, losses);
                return new ContentPart.OutputAudio(null, null, data, null, GeminiMedia.audioFormatFromMime(mimeType), inlineCargo);
            }
            // Any other model MIME type becomes an opaque provider part. toPart rebuilds it under
            // the "inlineData" key.
            Map<String, JsonNode> opaqueData = new LinkedHashMap<>();
            opaqueInline.fields().forEachRemaining(e -> opaqueData.put(e.getKey(), e.getValue()));
            Map<String, JsonNode> outerCargo = GeminiCargo.sweepRemainder(partWc);
            return new ContentPart.ProviderContentPart("gemini", "inlineData", opaqueData, outerCargo);
        }
        // Audio on user turns becomes InputAudio, with the format derived from the MIME type.
        if (GeminiMedia.isUsableAudioMime(mimeType)) {
            partWc.remove("inlineData");
            partWc.remove("thought");
            partWc.remove("thoughtSignature");
            Map<String, JsonNode> partMeta = GeminiCargo.sweepRemainder(partWc);
            return new ContentPart.InputAudio(data, GeminiMedia.audioFormatFromMime(mimeType), partMeta);
        }

        if (mimeType.startsWith("video/")) {
            // Inline video is kept as a data: URL.
            JsonNode vm = partWc.remove("videoMetadata");
            partWc.remove("inlineData");
            partWc.remove("fileData");
            partWc.remove("thought");
            partWc.remove("thoughtSignature");
            Map<String, JsonNode> videoMeta = GeminiCargo.sweepRemainder(partWc);
            // Example: video/mp4 with data "AAAA" gives "data:video/mp4;base64,AAAA", which
            // videoPart later splits back into mimeType and data.
            return parseVideoPart(vm, "data:" + mimeType + ";base64," + data, mimeType, videoMeta, partBase, losses);
        }

        partWc.remove("inlineData");
        partWc.remove("thought");
        partWc.remove("thoughtSignature");
        Map<String, JsonNode> partMeta = GeminiCargo.sweepRemainder(partWc);

        // Document or image inlineData → preserved as data: URL + mimeType
        String dataUrl = "data:" + mimeType + ";base64," + data;
        if (isDocumentMimeType(mimeType)) {
            return new ContentPart.InputFile(dataUrl, mimeType, null, null, partMeta);
        }
        return new ContentPart.InputImage(dataUrl, null, mimeType, partMeta);
    }

    /** Parses a {@code videoMetadata} node into a canonical InputVideo. */
    private ContentPart.InputVideo parseVideoPart(JsonNode vm, String uri, String mimeType, @Nullable Map<String, JsonNode> partMeta,
        String partBase, List<LossEvent> losses) {
        String start = null;
        String end = null;
        BigDecimal fps = null;
        // A missing or non-object videoMetadata leaves offsets and fps null; known keys are
        // removed and the rest is reported.
        if (vm != null && vm.isObject()) {
            start = usableText(vm.get("startOffset"), partBase + "/videoMetadata/startOffset",
                "gemini_video_start_offset_unusable_value", losses);
            end = usableText(vm.get("endOffset"), partBase + "/videoMetadata/endOffset",
                "gemini_video_end_offset_unusable_value", losses);
            fps = usableDecimal(vm, "fps", "gemini_fps_unusable_value", partBase + "/videoMetadata", losses);
            ObjectNode vmWc = (ObjectNode) vm;
            vmWc.remove("startOffset");
            vmWc.remove("endOffset");
            vmWc.remove("fps");
            GeminiCargo.dropRemainder(vmWc, partBase + "/videoMetadata", losses);
        }
        return new ContentPart.InputVideo(uri, mimeType, start, end, fps, partMeta);
    }

    private static boolean isDocumentMimeType(String mimeType) {
        if (mimeType == null) return false;
        // Every text/ subtype counts as a document, so inline text/plain becomes an InputFile. A
        // null MIME type is not a document.
        return mimeType.equals("application/pdf")
            || mimeType.startsWith("text/")
            || mimeType.equals("application/json")
            || mimeType.equals("application/xml")
            || mimeType.equals("application/msword") // .doc
            || mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") // .docx
            || mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") // .xlsx
            || mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation"); // .pptx
    }

    /**
     * Rebuilds Gemini's {@code functionResponse.response} slot.
     *
     * <ul>
     *   <li>{@link FunctionCallOutputValue.Parts} with a single part whose text is a
     *       JSON object → the parsed object, {@code flattened=false}.</li>
     *   <li>Anything else → {@code {"content": value.asText()}}, with
     *       {@code flattened=true} for {@link FunctionCallOutputValue.Parts}.</li>
     * </ul>
     */
    FunctionResponseEmission buildFunctionResponseStruct(FunctionCallOutputValue value) {
        // Example: a single text part "{\"ok\":true}" gives {ok: true}, and the string "done"
        // gives {content: "done"}. readFunctionResponseValue inverts both.
        JsonNode jsonObject = tryExtractJsonObject(value);
        if (jsonObject != null) {
            return new FunctionResponseEmission((ObjectNode) jsonObject, false);
        }
        ObjectNode wrapper = JNF.objectNode();
        wrapper.put("content", value.asText());
        return new FunctionResponseEmission(wrapper, value instanceof FunctionCallOutputValue.Parts);
    }

    /** Emitted Gemini {@code functionResponse.response} struct + whether flattening occurred. */
    record FunctionResponseEmission(ObjectNode struct, boolean flattened) {}

    /**
     * Returns the parsed JSON object if the value is a {@link FunctionCallOutputValue.Parts}
     * with exactly one part whose text (after optional leading whitespace) starts with
     * {@code '{'} and parses as a JSON object; otherwise {@code null}.
     */
    private JsonNode tryExtractJsonObject(FunctionCallOutputValue value) {
        // Only a Parts value with exactly one part qualifies; plain text never does.
        if (!(value instanceof FunctionCallOutputValue.Parts p) || p.parts().size() != 1) {
            return null;
        }
        ContentPart only = p.parts().get(0);
        String candidate = ContentPart.textOf(only);
        if (candidate == null || candidate.isEmpty()) {
            return null;
        }
        String trimmed = candidate.stripLeading();
        // The leading brace check skips parsing text that cannot be an object; the untrimmed text
        // is what gets parsed.
        if (trimmed.isEmpty() || trimmed.charAt(0) != '{') {
            return null;
        }
        try {
            JsonNode parsed = mapper.readTree(candidate);
            if (parsed == null || !parsed.isObject()) {
                return null;
            }
            return parsed;
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Reads Gemini's {@code functionResponse.response} slot and emits the
     * canonical sealed {@link FunctionCallOutputValue} variant.
     *
     * <p>Object with exactly one textual key {@code "content"} maps back to
     * text; any other non-null response yields a single-element
     * {@link FunctionCallOutputValue.Parts}. null/missing response
     * degrades to empty text.
     */
    private FunctionCallOutputValue readFunctionResponseValue(JsonNode response) {
        // A missing or null response becomes empty text.
        if (response == null || response.isNull()) {
            return FunctionCallOutputValue.of("");
        }
        // Exactly one textual "content" key maps back to text, the inverse of the wrapper built by
        // buildFunctionResponseStruct.
        if (response.isObject() && response.size() == 1 && response.has("content") && response.get("content").isTextual()) {
            return FunctionCallOutputValue.of(response.get("content").asText());
        }
        // Other structures are stringified once.
        return FunctionCallOutputValue.of(List.of(new ContentPart.InputText(response.toString(), null)));
    }

    private record ParsedTools(List<ToolSpec> specs, ArrayNode extraTools) { }

    private ParsedTools parseTools(JsonNode toolsNode, List<LossEvent> losses) {
        // An absent, non-array or empty tools value yields no specs and no extras.
        if (toolsNode == null || !toolsNode.isArray() || toolsNode.size() == 0) {
            return new ParsedTools(null, null);
        }
        List<ToolSpec> specs = new ArrayList<>();
        ArrayNode extra = null;
        for (int i = 0; i < toolsNode.size(); i++) {
            JsonNode toolEntry = toolsNode.get(i);
            if (!toolEntry.isObject()) continue;
            JsonNode declarations = toolEntry.get("functionDeclarations");
            // Entries without functionDeclarations, such as a googleSearch entry, are kept
            // verbatim as extras and later appended by mapTools.
            if (declarations == null || !declarations.isArray()) {
                if (extra == null) {
                    extra = JNF.arrayNode();
                }
                extra.add(toolEntry);
                continue;
            }

            ObjectNode toolEntryWc = (ObjectNode) toolEntry;
            toolEntryWc.remove("functionDeclarations");
            // Other fields beside functionDeclarations in the same entry are reported as dropped.
            GeminiCargo.dropRemainder(toolEntryWc, "/tools/" + i, losses);
            for (int k = 0; k < declarations.size(); k++) {
                JsonNode d = declarations.get(k);
                if (!d.isObject()) continue;
                String declarationBase = "/tools/" + i + "/functionDeclarations/" + k;
                // Declarations without a text name are skipped; non-object declarations are
                // skipped silently.
                String dName = requiredText(d.get("name"), declarationBase + "/name", "gemini_tool_name_unusable_value", losses);
                if (dName == null) {
                    continue;
                }
                String dDesc = usableText(d.get("description"), declarationBase + "/description",
                    "gemini_tool_description_unusable_value", losses);
                JsonNode dParams = d.get("parameters");
                ObjectNode dWc = (ObjectNode) d;
                dWc.remove("name");
                dWc.remove("description");
                dWc.remove("parameters");
                specs.add(new ToolSpec(dName, dDesc, dParams, null, GeminiCargo.sweepRemainder(dWc)));
            }
        }
        // Null rather than an empty list when no declaration survived.
        return new ParsedTools(specs.isEmpty() ? null : specs, extra);
    }

    private ToolChoice parseToolChoice(JsonNode toolConfig, List<LossEvent> losses) {
        if (toolConfig == null || !toolConfig.isObject()) return null;
        ObjectNode tcWc = (ObjectNode) toolConfig;
        JsonNode fcc = tcWc.remove("functionCallingConfig");
        // Fields of toolConfig other than functionCallingConfig are reported as dropped.
        GeminiCargo.dropRemainder(tcWc, "/toolConfig", losses);
        if (fcc == null || !fcc.isObject()) {
            return null;
        }

        // Cargo is swept before the mode check, so the allowed names and mode never end up in
        // cargo.
        String mode = requiredText(fcc.get("mode"), "/toolConfig/functionCallingConfig/mode",
            "gemini_tool_mode_unusable_value", losses);
        JsonNode allowed = fcc.get("allowedFunctionNames");
        ObjectNode fccWc = (ObjectNode) fcc;
        fccWc.remove("mode");
        fccWc.remove("allowedFunctionNames");
        Map<String, JsonNode> cargo = GeminiCargo.sweepRemainder(fccWc);
        if (mode == null) {
            return null;
        }

        List<String> allowedStrings = readStringArray(
            allowed,
            "/toolConfig/functionCallingConfig/allowedFunctionNames",
            "gemini_allowed_function_names_unusable_value",
            "gemini_allowed_function_names_unusable_value",
            losses
        );

        // Example: ANY with ["f"] gives Named("f"), and ANY with ["a","b"] gives AllowedTools in
        // REQUIRED mode. Per-name cargo is null and the shared cargo goes on the outer choice.
        if ("ANY".equals(mode) && allowedStrings != null) {
            if (allowedStrings.size() == 1) {
                return new ToolChoice.Named(allowedStrings.get(0), cargo);
            } else if (allowedStrings.size() > 1) {
                List<ToolChoice.Named> names = new ArrayList<>();
                for (String n : allowedStrings) {
                    names.add(new ToolChoice.Named(n, null));
                }
                return new ToolChoice.AllowedTools(names, ToolChoice.AllowedTools.Mode.REQUIRED, cargo);
            }
        }

        // Any other mode string yields no tool choice.
        return switch (mode) {
            case "AUTO" -> new ToolChoice.Auto(cargo);
            case "NONE" -> new ToolChoice.None(cargo);
            case "ANY" -> new ToolChoice.Required(cargo);
            case "VALIDATED" -> {
                // A single name yields Named, two or more yield AllowedTools, none yields Required;
                // toNative restores mode=VALIDATED from the metadata sentinel.
                if (allowedStrings == null || allowedStrings.isEmpty()) {
                    yield new ToolChoice.Required(cargo);
                } else if (allowedStrings.size() == 1) {
                    yield new ToolChoice.Named(allowedStrings.get(0), cargo);
                } else {
                    List<ToolChoice.Named> names = new ArrayList<>();
                    for (String n : allowedStrings) {
                        names.add(new ToolChoice.Named(n, null));
                    }
                    yield new ToolChoice.AllowedTools(names, ToolChoice.AllowedTools.Mode.REQUIRED, cargo);
                }
            }
            default -> null;
        };
    }

    private InferenceConfig parseInferenceConfig(JsonNode gc, List<LossEvent> losses) {
        if (gc == null || !gc.isObject()) {
            return null;
        }
        // Each field is read through a usable* helper that reports type mismatches as dropped.
        BigDecimal temperature = usableDecimal(gc, "temperature", "gemini_temperature_unusable_value", losses);
        BigDecimal topP = usableDecimal(gc, "topP", "gemini_top_p_unusable_value", losses);
        Integer topK = usableInt(gc, "topK", "gemini_top_k_unusable_value", losses);
        Integer maxTokens = usableInt(gc, "maxOutputTokens", "gemini_max_output_tokens_unusable_value", losses);
        BigDecimal freq = usableDecimal(gc, "frequencyPenalty", "gemini_frequency_penalty_unusable_value", losses);
        BigDecimal pres = usableDecimal(gc, "presencePenalty", "gemini_presence_penalty_unusable_value", losses);
        Long seed = usableLong(gc, "seed", "gemini_seed_unusable_value", "/generationConfig", losses);
        List<String> stopSequences = readStringArray(
            gc.get("stopSequences"), "/generationConfig/stopSequences",
            "gemini_stop_sequences_unusable_value",
            "gemini_stop_sequences_unusable_value",
            losses);

        // Remove known generationConfig keys so only unknown residue is swept into cargo.
        ObjectNode gcWc = (ObjectNode) gc;
        gcWc.remove("temperature");
        gcWc.remove("topP");
        gcWc.remove("topK");
        gcWc.remove("maxOutputTokens");
        gcWc.remove("frequencyPenalty");
        gcWc.remove("presencePenalty");
        gcWc.remove("seed");
        gcWc.remove("stopSequences");
        gcWc.remove("responseMimeType");
        gcWc.remove("responseSchema");
        gcWc.remove("responseJsonSchema");
        gcWc.remove("responseModalities");
        gcWc.remove("speechConfig");
        gcWc.remove("mediaResolution");
        gcWc.remove("audioTimestamp");
        Map<String, JsonNode> cargo = GeminiCargo.sweepRemainder(gcWc);

        // Null only when every known field is absent and nothing was swept.
        if (
            temperature == null &&
            topP == null &&
            topK == null &&
            maxTokens == null &&
            freq == null &&
            pres == null &&
            seed == null &&
            stopSequences == null &&
            cargo == null
        ) {
            return null;
        }
        return new InferenceConfig(temperature, topP, maxTokens, freq, pres, seed, stopSequences, topK, cargo);
    }

    private static @Nullable List<String> readStringArray(
        JsonNode node, String pointer, String containerReason, String memberReason, List<LossEvent> losses
    ) {
        // A missing or null array counts as absent without a report.
        if (node == null || node.isNull()) {
            return null;
        }
        if (!node.isArray()) {
            losses.add(LossEvent.dropped(PROVIDER_ID, pointer, containerReason, node, PathDomain.NATIVE_SOURCE, Phase.INGEST));
            return null;
        }
        // An empty array is treated like an absent one.
        if (node.isEmpty()) {
            return null;
        }
        List<String> out = new ArrayList<>(node.size());
        for (int i = 0; i < node.size(); i++) {
            JsonNode el = node.get(i);
            // Null and non-text elements are reported one by one, with the member reason, and
            // skipped.
            if (el == null || el.isNull()) {
                losses.add(LossEvent.dropped(PROVIDER_ID, pointer + "/" + i, memberReason, el, PathDomain.NATIVE_SOURCE, Phase.INGEST));
                continue;
            }
            String value = usableText(el, pointer + "/" + i, memberReason, losses);
            if (value != null) {
                out.add(value);
            }
        }
        // Null when no element survived; otherwise an immutable copy.
        return out.isEmpty() ? null : List.copyOf(out);
    }

    private static @Nullable BigDecimal usableDecimal(
        JsonNode gc,
        String field,
        String reasonCode,
        List<LossEvent> losses
    ) {
        return usableDecimal(gc, field, reasonCode, "/generationConfig", losses);
    }

    private static @Nullable BigDecimal usableDecimal(
        JsonNode parent,
        String field,
        String reasonCode,
        String pointerBase,
        List<LossEvent> losses
    ) {
        // hasNonNull makes an absent field or JSON null absent without a report.
        if (!parent.hasNonNull(field)) return null;
        JsonNode value = parent.get(field);
        if (JsonNumbers.isRepresentableAsDecimal(value)) return value.decimalValue();
        losses.add(LossEvent.dropped(PROVIDER_ID, pointerBase + "/" + field, reasonCode, value, PathDomain.NATIVE_SOURCE, Phase.INGEST));
        return null;
    }

    private static @Nullable Integer usableInt(
        JsonNode gc,
        String field,
        String reasonCode,
        List<LossEvent> losses
    ) {
        return usableInt(gc, field, reasonCode, "/generationConfig", losses);
    }

    private static @Nullable Integer usableInt(
        JsonNode gc,
        String field,
        String reasonCode,
        String pointerBase,
        List<LossEvent> losses
    ) {
        if (!gc.hasNonNull(field)) return null;
        JsonNode value = gc.get(field);
        // The check passes only when the number fits an int, so asInt does not truncate.
        if (JsonNumbers.isRepresentableAsInt(value)) return value.asInt();
        losses.add(LossEvent.dropped(PROVIDER_ID, pointerBase + "/" + field, reasonCode, value, PathDomain.NATIVE_SOURCE, Phase.INGEST));
        return null;
    }

    private static @Nullable Long usableLong(
        JsonNode parent,
        String field,
        String reasonCode,
        String pointerBase,
        List<LossEvent> losses
    ) {
        if (!parent.hasNonNull(field)) return null;
        JsonNode value = parent.get(field);
        // The check passes only when the number fits a long.
        if (JsonNumbers.isRepresentableAsLong(value)) return value.longValue();
        losses.add(LossEvent.dropped(PROVIDER_ID, pointerBase + "/" + field, reasonCode, value, PathDomain.NATIVE_SOURCE, Phase.INGEST));
        return null;
    }

    private static @Nullable String usableText(
        JsonNode value,
        String pointer,
        String reasonCode,
        List<LossEvent> losses
    ) {
        // JSON null counts as absent without a report. Compare requiredText, which reports it.
        if (value == null || value.isNull()) return null;
        if (value.isTextual()) return value.textValue();
        losses.add(LossEvent.dropped(PROVIDER_ID, pointer, reasonCode, value, PathDomain.NATIVE_SOURCE, Phase.INGEST));
        return null;
    }

    private static @Nullable String requiredText(
        JsonNode value,
        String pointer,
        String reasonCode,
        List<LossEvent> losses
    ) {
        // Only a missing key is silent; an explicit JSON null is reported. For example, "role":
        // null is reported and decomposeContent then skips the turn.
        if (value == null) return null;
        if (value.isTextual()) return value.textValue();
        losses.add(LossEvent.dropped(PROVIDER_ID, pointer, reasonCode, value, PathDomain.NATIVE_SOURCE, Phase.INGEST));
        return null;
    }

    private static void sanitizeNullableScalar(ObjectNode parent, String field, boolean usable) {
        JsonNode value = parent.get(field);
        // Removes a JSON null or an unusable value so the later cargo sweep does not pick it up;
        // usable values stay in place.
        if (value != null && (value.isNull() || !usable)) parent.remove(field);
    }

    private static @Nullable Boolean usableBoolean(
        JsonNode value,
        String pointer,
        String reasonCode,
        List<LossEvent> losses
    ) {
        // JSON null counts as absent; non-boolean values are reported.
        if (value == null || value.isNull()) return null;
        if (value.isBoolean()) return value.booleanValue();
        losses.add(LossEvent.dropped(PROVIDER_ID, pointer, reasonCode, value, PathDomain.NATIVE_SOURCE, Phase.INGEST));
        return null;
    }

    private ResponseFormat parseResponseFormat(JsonNode gc, List<LossEvent> losses) {
        if (gc == null || !gc.isObject()) return null;
        // Only reads; parseInferenceConfig removes these keys later.
        String mt = usableText(gc.get("responseMimeType"), "/generationConfig/responseMimeType",
            "gemini_response_mime_type_unusable_value", losses);
        if (mt == null) return null;
        if ("text/plain".equals(mt)) return new ResponseFormat.Text(null);
        if ("application/json".equals(mt)) {
            // responseJsonSchema wins when both schemas are objects. A non-object schema falls
            // back to JsonObject, and an unknown MIME type yields no format.
            if (gc.hasNonNull("responseJsonSchema") && gc.get("responseJsonSchema").isObject()) {
                return new ResponseFormat.JsonSchema("gemini_schema", null, gc.get("responseJsonSchema"), false,
                    "gemini-responseJsonSchema", null);
            }
            if (gc.hasNonNull("responseSchema") && gc.get("responseSchema").isObject()) {
                return new ResponseFormat.JsonSchema("gemini_schema", null, gc.get("responseSchema"), false,
                    "gemini-responseSchema", null);
            }
            return new ResponseFormat.JsonObject(null);
        }
        return null;
    }

    /** Package-private accessor for the mapper. */
    ObjectMapper mapper() {
        // Returns the same mapper used for argument and output parsing.
        return mapper;
    }
}
