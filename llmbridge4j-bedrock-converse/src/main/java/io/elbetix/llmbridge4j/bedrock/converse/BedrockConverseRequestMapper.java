package io.elbetix.llmbridge4j.bedrock.converse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.bedrock.converse.capability.PermissiveBedrockConverseCapabilities;
import io.elbetix.llmbridge4j.bedrock.converse.internal.BedrockConverseCargo;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.fidelity.StreamUsageAccounting;
import io.elbetix.llmbridge4j.core.model.InferenceConfig;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.model.ResponseFormat;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ToolSpec;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier;
import io.elbetix.llmbridge4j.core.or.v1.model.TextConfig;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.core.util.OpenWorldCargo;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.elbetix.llmbridge4j.core.util.RelayCargo;
import io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys;
import io.elbetix.llmbridge4j.core.wire.RoleFolding;
import io.elbetix.llmbridge4j.model.anthropic.AnthropicRequestModelFamilies;
import io.elbetix.llmbridge4j.model.anthropic.ClaudeThinkingDialect;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Maps between {@link LlmRequest} and the Bedrock Converse wire format.
 *
 * <p>Two directions:
 * <ul>
 *   <li>{@link #toNative} — canonical to Bedrock wire JSON</li>
 *   <li>{@link #toCanonical} — Bedrock wire JSON to canonical</li>
 * </ul>
 *
 * <p>Native members without a canonical slot travel as {@code bedrock-converse:*} provider
 * metadata; everything that cannot be carried is recorded as a {@link LossEvent}.
 */
public final class BedrockConverseRequestMapper {

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    // Constants
    static final String PROVIDER_ID = "bedrock-converse";
    /**
     * This prefix is put before every reason code, e.g. "no_hosted_tools" becomes
     * "bedrock_converse_no_hosted_tools".
     */
    static final String REASON_PREFIX = "bedrock_converse_";
    static final String GUARD_CONTENT_SUBTYPE = "guardContent";
    static final String DEFAULT_SCHEMA_NAME = "schema";
    /**
     * This marker key only selects the redacted reasoning shape. Egress removes it before
     * restoring cargo onto the block.
     */
    static final String BLOCK_TYPE_KEY = "bedrock-converse:block_type";
    static final String REDACTED_CONTENT_BLOCK_TYPE = "redactedContent";
    /**
     * This is the namespace of every provider metadata key this class reads or writes.
     */
    static final String PREFIX = "bedrock-converse:";

    private static final String INFERENCE_CONFIG_EXTRA = "inferenceConfig_extra";
    private static final String TOOL_CONFIG_EXTRA = "toolConfig_extra";
    private static final String SERVICE_TIER_EXTRA = "serviceTier_extra";
    /**
     * Carrier name for members of a recognized {@code additionalModelRequestFields.thinking}
     * object that the canonical projection does not consume.
     */
    private static final String THINKING_EXTRA = "thinking_extra";
    /**
     * Carrier name for the recorded {@code additionalModelRequestFields.thinking.display} value
     * of the Claude dialect.
     */
    private static final String THINKING_DISPLAY = "thinking_display";

    /**
     * The mapper is used only to parse JSON text.
     */
    private final ObjectMapper mapper;

    /**
     * Creates a new mapper with the given Jackson mapper.
     *
     * @param mapper the Jackson mapper to use
     */
    public BedrockConverseRequestMapper(ObjectMapper mapper) {
        // A null mapper is rejected here rather than at the first parse.
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    /**
     * Converts a canonical request to Bedrock Converse wire format.
     *
     * @param request the canonical request
     * @param caps    the model capabilities (null-safe)
     * @param losses  the loss accumulator
     * @return the Bedrock wire JSON
     */
    public ObjectNode toNative(LlmRequest request, ModelCapabilities caps, List<LossEvent> losses) {
        ObjectNode body = JNF.objectNode();
        // The working copy lets each carrier key be removed as it is consumed, so only unconsumed
        // keys reach applyRemainder at the end. Lookups that must see every key (passthrough,
        // reasoning, display) read request.metadata() instead.
        Map<String, JsonNode> metadataWc = request.metadata() != null
                ? new LinkedHashMap<>(request.metadata())
                : null;

        ArrayNode system = buildSystem(request, losses);
        if (system != null && !system.isEmpty()) {
            body.set("system", system);
        }

        ArrayNode messages = JNF.arrayNode();
        // idx counts every input item, including lifted system items and dropped ones. Loss
        // pointers /input/{idx} therefore name canonical positions, not wire positions.
        int idx = 0;
        for (Item item : request.input()) {
            appendMessage(item, messages, request.input(), idx, losses);
            idx++;
        }
        body.set("messages", messages);

        // inferenceConfig fields, then the inferenceConfig_extra carrier merged over them.
        ObjectNode inferenceConfig = buildInferenceConfig(request);
        ObjectNode icExtras = consumeExtras(metadataWc, INFERENCE_CONFIG_EXTRA, losses);
        if (icExtras != null) {
            // The zone object is created on demand, so a carrier alone still yields the zone.
            // toolConfig and serviceTier follow the same pattern below.
            if (inferenceConfig == null) {
                inferenceConfig = JNF.objectNode();
            }
            BedrockConverseCargo.mergeExtras(icExtras, inferenceConfig, "/inferenceConfig", losses);
        }
        // An empty object is never written, for example when the config held only topK.
        if (inferenceConfig != null && !inferenceConfig.isEmpty()) {
            body.set("inferenceConfig", inferenceConfig);
        }

        ObjectNode toolConfig = buildToolConfig(request, losses);
        ObjectNode tcExtras = consumeExtras(metadataWc, TOOL_CONFIG_EXTRA, losses);
        if (tcExtras != null) {
            if (toolConfig == null) {
                toolConfig = JNF.objectNode();
            }
            BedrockConverseCargo.mergeExtras(tcExtras, toolConfig, "/toolConfig", losses);
        }
        if (toolConfig != null && !toolConfig.isEmpty()) {
            body.set("toolConfig", toolConfig);
        }

        // The structured-output format becomes a native outputConfig.
        TextConfig text = request.text();
        if (text != null && text.format() != null) {
            applyResponseFormat(text.format(), body, losses);
        }

        StreamUsageAccounting.record(PROVIDER_ID, request, StreamUsageAccounting.WireSupport.ALWAYS_ON, losses);
        // Any value, true or false, is recorded, because the body never carries a stream flag.
        if (request.stream() != null) {
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/stream",
                    REASON_PREFIX + "stream_is_endpoint_scoped",
                    BooleanNode.valueOf(request.stream()),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }

        if (request.parallelToolCalls() != null) {
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/parallel_tool_calls",
                    REASON_PREFIX + "no_parallel_tool_calls",
                    JNF.booleanNode(request.parallelToolCalls()),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }

        // top_logprobs has no Bedrock Converse field
        if (request.topLogprobs() != null) {
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/top_logprobs",
                    REASON_PREFIX + "no_top_logprobs",
                    JNF.numberNode(request.topLogprobs()),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }

        // stream_options.include_obfuscation has no Bedrock Converse field; recorded as a loss.
        if (request.streamOptions() != null && request.streamOptions().includeObfuscation() != null) {
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/stream_options/include_obfuscation",
                    REASON_PREFIX + "no_stream_options_include_obfuscation",
                    JNF.booleanNode(request.streamOptions().includeObfuscation()),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }

        // serviceTier -> serviceTier:{type}; serviceTier_extra members are merged into it.
        ObjectNode serviceTier = null;
        if (request.serviceTier() != null) {
            String wire = serviceTierToWire(request.serviceTier());
            if (wire != null) {
                serviceTier = JNF.objectNode().put("type", wire);
            } else {
                losses.add(LossEvent.dropped(
                        PROVIDER_ID,
                        "/service_tier",
                        REASON_PREFIX + "no_service_tier_value",
                        JNF.textNode(request.serviceTier().name().toLowerCase(Locale.ROOT)),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
            }
        }
        ObjectNode stExtras = consumeExtras(metadataWc, SERVICE_TIER_EXTRA, losses);
        if (stExtras != null) {
            if (serviceTier == null) {
                serviceTier = JNF.objectNode();
            }
            BedrockConverseCargo.mergeExtras(stExtras, serviceTier, "/serviceTier", losses);
        }
        if (serviceTier != null && !serviceTier.isEmpty()) {
            body.set("serviceTier", serviceTier);
        }

        // config.topK goes to additionalModelRequestFields only for non-permissive capabilities;
        // otherwise it is dropped as a loss.
        boolean egressClaudeCell = caps != null && !PermissiveBedrockConverseCapabilities.isPermissive(caps);
        JsonNode additional = request.metadata() == null
                ? null
                : request.metadata().get(BedrockConverseMetadata.ADDITIONAL_MODEL_REQUEST_FIELDS.key());
        ObjectNode reasoningFields = buildReasoningFields(request.reasoning(), request.metadata(), caps, losses);
        // This runs after the derivation: a derived output_config wins. A textual explicit value
        // is still removed from the working copy, so it is not emitted again as a remainder.
        reasoningFields = applyOutputConfigEffortMetadata(metadataWc, reasoningFields);
        // Null capabilities count here like permissive ones, so topK is then dropped as a loss.
        if (egressClaudeCell && request.config() != null && request.config().topK() != null) {
            if (reasoningFields == null) {
                reasoningFields = JNF.objectNode();
            }
            // top_k sits beside thinking and output_config at the top level of
            // additionalModelRequestFields.
            reasoningFields.put("top_k", request.config().topK());
        } else if (!egressClaudeCell && request.config() != null && request.config().topK() != null) {
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/config/top_k",
                    REASON_PREFIX + "top_k_not_mappable_for_model",
                    JNF.numberNode(request.config().topK()),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }
        // A recorded thinking display is merged into the derived thinking object, when there is one.
        if (request.metadata() != null) {
            // Without a derived thinking object the key stays in the working copy and is handled
            // by applyRemainder like any other bedrock-converse:* key.
            JsonNode displayVal = request.metadata().get(PREFIX + THINKING_DISPLAY);
            if (displayVal != null) {
                JsonNode thinkingNode = reasoningFields == null ? null : reasoningFields.get("thinking");
                if (thinkingNode != null && thinkingNode.isObject()) {
                    ((ObjectNode) thinkingNode).set("display", displayVal);
                    if (metadataWc != null) {
                        metadataWc.remove(PREFIX + THINKING_DISPLAY);
                    }
                }
            }
        }
        // thinking_extra members fill a derived thinking object without overriding it; without
        // one, the carrier stays in the metadata remainder.
        ObjectNode thinkingExtra = consumeExtras(metadataWc, THINKING_EXTRA, losses);
        if (thinkingExtra != null) {
            JsonNode thinkingNode = reasoningFields == null ? null : reasoningFields.get("thinking");
            if (thinkingNode != null && thinkingNode.isObject()) {
                mergeExtraBaseWins(
                        (ObjectNode) thinkingNode,
                        thinkingExtra,
                        "/metadata/" + JsonPointers.escapeSegment(PREFIX + THINKING_EXTRA),
                        REASON_PREFIX + "thinking_extra_collision",
                        losses);
            } else {
                if (metadataWc == null) {
                    metadataWc = new LinkedHashMap<>();
                }
                // The carrier is put back under its original key, so it reaches applyRemainder
                // unchanged.
                metadataWc.put(PREFIX + THINKING_EXTRA, thinkingExtra);
            }
        }
        // This must run after top_k, display and thinking_extra have been written into
        // reasoningFields, so passthrough collisions are judged against the final derived values.
        applyAdditionalModelRequestFields(body, reasoningFields, additional, losses);
        if (additional != null && metadataWc != null) {
            // The passthrough key is removed only after the merge, so applyRemainder does not emit
            // it a second time.
            metadataWc.remove(BedrockConverseMetadata.ADDITIONAL_MODEL_REQUEST_FIELDS.key());
        }

        // Apply the remaining bedrock-converse:* metadata to the body.
        ProviderMetadata.applyRemainder(metadataWc, PREFIX, body, PROVIDER_ID, false, losses);

        return body;
    }

    /**
     * Removes one extras carrier key from the working copy. Returns its value when it is an
     * object; any other value is recorded as a loss.
     */
    private ObjectNode consumeExtras(Map<String, JsonNode> metadataWc, String name, List<LossEvent> losses) {
        if (metadataWc == null) {
            return null;
        }
        String key = PREFIX + name;
        JsonNode v = metadataWc.get(key);
        if (v == null) {
            return null;
        }
        // The key is removed before the type check, so a non-object carrier is recorded once here
        // and never reaches applyRemainder.
        metadataWc.remove(key);
        if (v.isObject()) {
            return (ObjectNode) v;
        }
        losses.add(LossEvent.dropped(
                PROVIDER_ID,
                "/metadata/" + JsonPointers.escapeSegment(key),
                REASON_PREFIX + "extras_carrier_not_an_object",
                v,
                PathDomain.CANONICAL,
                Phase.EGRESS));
        return null;
    }

    /**
     * Writes the top-level {@code additionalModelRequestFields} wire key from the derived fields
     * and the native {@code additional_model_request_fields} metadata passthrough. With only one
     * of them present, that one is written. A non-object passthrough is written whole and the
     * derivation is recorded as superseded; an object passthrough is merged into the derived
     * fields, where derived values win and colliding passthrough members are recorded as losses.
     *
     * @param body            the wire body being built.
     * @param reasoningFields the derived fields, or null when nothing derives.
     * @param passthrough     the native passthrough JsonNode, or null when absent.
     * @param losses          the loss accumulator.
     */
    private void applyAdditionalModelRequestFields(
            ObjectNode body, @Nullable ObjectNode reasoningFields, @Nullable JsonNode passthrough, List<LossEvent> losses) {
        boolean hasDerived = reasoningFields != null && !reasoningFields.isEmpty();
        if (passthrough == null) {
            if (hasDerived) {
                body.set("additionalModelRequestFields", reasoningFields);
            }
            return;
        }
        if (!hasDerived) {
            // The passthrough is deep-copied so later changes to the body cannot reach the
            // request's metadata node. reasoningFields is freshly built and is used directly.
            body.set("additionalModelRequestFields", passthrough.deepCopy());
            return;
        }
        if (!passthrough.isObject()) {
            // A non-object passthrough cannot be merged: it is written whole and the derivation
            // is recorded as superseded.
            body.set("additionalModelRequestFields", passthrough.deepCopy());
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/reasoning",
                    REASON_PREFIX + "reasoning_superseded_by_native",
                    reasoningFields.deepCopy(),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
            return;
        }
        mergeAdditionalFields(reasoningFields, (ObjectNode) passthrough, "", losses);
        body.set("additionalModelRequestFields", reasoningFields);
    }

    /**
     * Merges native passthrough members into the derived fields: missing members are copied,
     * object-under-object recurses, and a differing leaf keeps the derived value while the
     * passthrough value is recorded as a loss on its own pointer.
     */
    private void mergeAdditionalFields(ObjectNode derived, ObjectNode nativeFields, String path, List<LossEvent> losses) {
        // Example: derived {thinking:{type:"enabled",budget_tokens:2048}} with passthrough
        // {thinking:{type:"adaptive"},foo:1} gives
        // {thinking:{type:"enabled",budget_tokens:2048},foo:1}. It records one loss under the
        // passthrough metadata pointer plus /thinking/type. Equal leaves record nothing, and an
        // object meeting a non-object counts as differing.
        nativeFields.fields().forEachRemaining(entry -> {
            String key = entry.getKey();
            JsonNode value = entry.getValue();
            JsonNode base = derived.get(key);
            String pointer = path + "/" + JsonPointers.escapeSegment(key);
            if (base == null) {
                derived.set(key, value.deepCopy());
            } else if (base.isObject() && value.isObject()) {
                mergeAdditionalFields((ObjectNode) base, (ObjectNode) value, pointer, losses);
            } else if (!base.equals(value)) {
                // The reason code comes from the first pointer segment. Any colliding key other
                // than thinking or output_config is labelled a top_k collision, since top_k is the
                // only other member the derivation writes.
                String reason =
                        pointer.startsWith("/thinking")
                                ? "thinking_passthrough_collision"
                                : pointer.startsWith("/output_config")
                                        ? "output_config_passthrough_collision"
                                        : "top_k_passthrough_collision";
                losses.add(passthroughMemberDropped(pointer, reason, value));
            }
        });
    }

    private static LossEvent passthroughMemberDropped(String memberPointer, String reasonSuffix, JsonNode value) {
        return LossEvent.dropped(
                PROVIDER_ID,
                "/metadata/"
                        + JsonPointers.escapeSegment(
                                BedrockConverseMetadata.ADDITIONAL_MODEL_REQUEST_FIELDS.key())
                        + memberPointer,
                REASON_PREFIX + reasonSuffix,
                value,
                PathDomain.CANONICAL,
                Phase.EGRESS);
    }

    /**
     * Copies extra members into the target where absent; the target member wins on a collision
     * and the colliding extra member is recorded as a loss.
     *
     * @param target              the derived object.
     * @param extra               the pass-through extras.
     * @param orPathBase          canonical pointer base for the collision entries.
     * @param collisionReasonCode reason code for the collision entries.
     * @param losses              the loss accumulator.
     */
    private void mergeExtraBaseWins(
            ObjectNode target, ObjectNode extra, String orPathBase, String collisionReasonCode, List<LossEvent> losses) {
        Iterator<String> it = extra.fieldNames();
        while (it.hasNext()) {
            String field = it.next();
            if (target.has(field)) {
                losses.add(LossEvent.dropped(
                        PROVIDER_ID,
                        orPathBase + "/" + JsonPointers.escapeSegment(field),
                        collisionReasonCode,
                        extra.get(field),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
                continue;
            }
            target.set(field, extra.get(field));
        }
    }

    /**
     * Derives the {@code thinking} and/or {@code output_config} members of
     * {@code additionalModelRequestFields} from canonical reasoning. Only non-permissive
     * capabilities get a derivation; for any other model an enabled reasoning config is dropped
     * as a loss.
     *
     * <ul>
     *   <li>A disabled config yields {@code thinking:{type:"disabled"}} only when it equals
     *       {@link ReasoningConfig#disabled()} on a non-permissive model; otherwise nothing.</li>
     *   <li>Effort {@code "none"} yields {@code thinking:{type:"disabled"}}.</li>
     *   <li>An adaptive-thinking model without a budget gets {@code thinking:{type:"adaptive"}},
     *       plus {@code output_config.effort} when the model has an effort field.</li>
     *   <li>A budget, a model without an effort field, or a missing effort yields
     *       {@code thinking:{type:"enabled", budget_tokens}}.</li>
     *   <li>Otherwise the effort alone goes to {@code output_config.effort}.</li>
     * </ul>
     *
     * @return the derived fields, or null when nothing derives.
     */
    private ObjectNode buildReasoningFields(
            ReasoningConfig reasoning, Map<String, JsonNode> metadata, ModelCapabilities caps, List<LossEvent> losses) {
        if (reasoning == null) {
            return null;
        }
        if (!reasoning.enabled()) {
            // Only the default disabled() config on a non-permissive model emits an explicit
            // disabled thinking; anything else emits nothing.
            if (reasoning.equals(ReasoningConfig.disabled())
                    && caps != null
                    && !PermissiveBedrockConverseCapabilities.isPermissive(caps)) {
                // This is reached only when the config equals ReasoningConfig.disabled(). A
                // disabled config that differs in any component yields no thinking member.
                ObjectNode thinking = JNF.objectNode();
                thinking.put("type", "disabled");
                return (ObjectNode) JNF.objectNode().set("thinking", thinking);
            }
            return null;
        }

        String effort = reasoning.effort();
        // Permissive or unknown capabilities have no reasoning dialect: the directive is dropped.
        if (caps == null || PermissiveBedrockConverseCapabilities.isPermissive(caps)) {
            // The loss value is the effort when present, else the budget as text, else "enabled".
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/reasoning",
                    REASON_PREFIX + "reasoning_dialect_unknown_for_model",
                    JNF.textNode(effort != null
                            ? effort
                            : reasoning.budget() != null ? String.valueOf(reasoning.budget()) : "enabled"),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
            return null;
        }
        // This is checked before the shape and the budget, so effort "none" in any letter case
        // disables thinking even when a budget is also set.
        if ("none".equalsIgnoreCase(reasoning.effort())) {
            return (ObjectNode)
                    JNF.objectNode().set("thinking", JNF.objectNode().put("type", "disabled"));
        }

        ReasoningShape shape = caps.reasoningShape();
        // resolveEffortSignal reads the original metadata map. The recorded native effort
        // therefore counts here, even though applyOutputConfigEffortMetadata removes it from the
        // working copy afterwards.
        String effortSignal = resolveEffortSignal(reasoning, metadata);
        // A budget always forces the enabled shape, even on an adaptive-thinking model, because
        // this branch requires the budget to be null.
        if (shape == ReasoningShape.ADAPTIVE_THINKING && reasoning.budget() == null) {
            ObjectNode fields = JNF.objectNode();
            ObjectNode adaptive = JNF.objectNode().put("type", "adaptive");
            // A summary request asks for a summarized display unless a display was recorded or
            // the model already summarizes by default.
            if (reasoning.summary() != null
                    && (metadata == null || !metadata.containsKey(PREFIX + THINKING_DISPLAY))
                    && !AnthropicRequestModelFamilies.wireDefaultDisplayIsSummarized(caps)) {
                adaptive.put("display", "summarized");
            }
            fields.set("thinking", adaptive);
            if (effortSignal != null) {
                // Without an effort field, a loss is recorded only for a canonical effort. When
                // the signal came only from the anthropic:output_config_effort metadata, nothing
                // is recorded here.
                if (caps.supportsEffortField()) {
                    fields.set("output_config", JNF.objectNode().put("effort", effortSignal));
                } else if (reasoning.effort() != null) {
                    // No effort field on this model: the effort is dropped.
                    losses.add(LossEvent.dropped(
                            PROVIDER_ID,
                            "/reasoning/effort",
                            REASON_PREFIX + "reasoning_effort_not_mappable_for_model",
                            JNF.textNode(effortSignal),
                            PathDomain.CANONICAL,
                            Phase.EGRESS));
                }
            }
            return fields;
        }

        // An explicit budget of 4096 is sent as 4096. With no budget, no effort field on the
        // model, or no effort signal, the effort goes through effortToBudget instead. Only a model
        // with an effort field, an effort signal and no budget gets output_config.effort alone.
        boolean manualBudgetShape = reasoning.budget() != null || !caps.supportsEffortField() || effortSignal == null;
        if (manualBudgetShape) {
            int budget;
            if (reasoning.budget() != null) {
                budget = reasoning.budget();
            } else {
                // Without a budget the effort is coerced to one.
                budget = ReasoningConfig.effortToBudget(effort);
                // The effort may be null here (enabled reasoning with neither effort nor budget).
                // In that case the loss records the input as "enabled".
                losses.add(LossEvent.coerced(
                        PROVIDER_ID,
                        "/reasoning/effort",
                        REASON_PREFIX + "reasoning_effort_coerced_to_budget",
                        JNF.textNode(effort != null ? effort : "enabled"),
                        JNF.numberNode(budget),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
                // A derived budget is lifted to at least 1024 tokens.
                if (budget < ClaudeThinkingDialect.MIN_THINKING_BUDGET) {
                    // Only a mapped budget is floored. An effort mapping to 512 is sent as 1024,
                    // while an explicit budget of 512 is sent unchanged. The coercion loss above
                    // holds the mapped value from before this floor.
                    budget = ClaudeThinkingDialect.MIN_THINKING_BUDGET;
                }
            }
            ObjectNode thinking = JNF.objectNode();
            thinking.put("type", "enabled");
            thinking.put("budget_tokens", budget);
            return (ObjectNode) JNF.objectNode().set("thinking", thinking);
        }
        // Effort alone on a model with an effort field maps to output_config.effort.
        return (ObjectNode)
                JNF.objectNode().set("output_config", JNF.objectNode().put("effort", effortSignal));
    }

    /**
     * Consumes an explicit {@code anthropic:output_config_effort} metadata value into
     * {@code output_config.effort}, unless the derived fields already carry an
     * {@code output_config}.
     */
    private ObjectNode applyOutputConfigEffortMetadata(
            @Nullable Map<String, JsonNode> metadataWc, ObjectNode fields) {
        if (metadataWc == null) {
            return fields;
        }
        JsonNode explicit = metadataWc.get("anthropic:output_config_effort");
        // A non-textual value is left in the working copy and reaches applyRemainder.
        if (explicit == null || !explicit.isTextual()) {
            return fields;
        }
        metadataWc.remove("anthropic:output_config_effort");
        if (fields != null && fields.has("output_config")) {
            return fields;
        }
        ObjectNode target = fields != null ? fields : JNF.objectNode();
        target.set("output_config", JNF.objectNode().put("effort", explicit.asText()));
        return target;
    }

    /**
     * The effort signal: an explicit {@code anthropic:output_config_effort} metadata value
     * overrides {@code reasoning.effort}.
     */
    private static String resolveEffortSignal(ReasoningConfig reasoning, Map<String, JsonNode> metadata) {
        if (metadata != null) {
            JsonNode explicit = metadata.get("anthropic:output_config_effort");
            if (explicit != null && explicit.isTextual()) {
                return explicit.asText();
            }
        }
        return reasoning.effort();
    }

    /**
     * Builds the {@code system} array: {@code instructions} (one block) plus the text of every
     * {@link MessageItem.Role#SYSTEM}/{@link MessageItem.Role#DEVELOPER} item, in input order.
     * The lifted items lose their item identity, and developer items their role; both are
     * recorded as losses.
     */
    private ArrayNode buildSystem(LlmRequest request, List<LossEvent> losses) {
        ArrayNode system = JNF.arrayNode();
        // Null or empty instructions add no block.
        if (request.instructions() != null && !request.instructions().isEmpty()) {
            system.add(JNF.objectNode().put("text", request.instructions()));
        }
        int idx = 0;
        for (Item item : request.input()) {
            if (item instanceof MessageItem m
                    && (m.role() == MessageItem.Role.SYSTEM || m.role() == MessageItem.Role.DEVELOPER)) {
                if (m.role() == MessageItem.Role.DEVELOPER) {
                    losses.add(LossEvent.coerced(
                            PROVIDER_ID,
                            "/input/" + idx + "/role",
                            REASON_PREFIX + "no_developer_role",
                            JNF.textNode("developer"),
                            JNF.textNode("system"),
                            PathDomain.CANONICAL,
                            Phase.EGRESS));
                }
                // The identity loss is recorded even when the item contributes no text block.
                losses.add(LossEvent.dropped(
                        PROVIDER_ID,
                        "/input/" + idx,
                        REASON_PREFIX
                                + (m.role() == MessageItem.Role.DEVELOPER
                                        ? "no_developer_item_identity"
                                        : "no_system_item_identity"),
                        JNF.textNode(m.type()),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
                for (ContentPart cp : m.content()) {
                    String text = ContentPart.textOf(cp);
                    if (text != null && !text.isEmpty()) {
                        system.add(JNF.objectNode().put("text", text));
                    }
                }
            }
            idx++;
        }
        // Instructions sharing the system array with further blocks: record the joined text.
        if (request.instructions() != null && !request.instructions().isEmpty() && system.size() > 1) {
            // Example: instructions "A" plus a system item "B" give blocks "A" and "B" with joined
            // text "A\nB", the same text toCanonical returns as instructions.
            StringBuilder joined = new StringBuilder();
            for (JsonNode block : system) {
                if (joined.length() > 0) {
                    joined.append("\n");
                }
                joined.append(block.path("text").asText(""));
            }
            losses.add(LossEvent.coerced(
                    PROVIDER_ID,
                    "/instructions",
                    REASON_PREFIX + "instructions_joined_into_system",
                    JNF.textNode(request.instructions()),
                    JNF.textNode(joined.toString()),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }
        return system;
    }

    /**
     * Where an item's blocks land ({@code /messages/{w}} and the first content index): the last
     * message when it has the same role, else a new trailing message.
     */
    private record FoldTarget(int messageIndex, int contentStart) {

        /**
         * This is computed before the item's blocks are appended, so it must pick the same message
         * that RoleFolding.appendOrFold will use. Otherwise cargo pointers name the wrong block.
         * Example: with the last message a user message holding 2 blocks, role "user" gives (last
         * index, 2) and blockBase(1) gives content index 3. Role "assistant" gives
         * (messages.size(), 0).
         */
        static FoldTarget of(ArrayNode messages, String role) {
            if (!messages.isEmpty()) {
                JsonNode last = messages.get(messages.size() - 1);
                if (last instanceof ObjectNode lo
                        && role.equals(lo.path("role").asText())
                        && lo.path("content").isArray()) {
                    return new FoldTarget(messages.size() - 1, lo.path("content").size());
                }
            }
            return new FoldTarget(messages.size(), 0);
        }

        /** Wire base of the message this item lands in ({@code /messages/{w}}). */
        String messageBase() {
            return "/messages/" + messageIndex;
        }

        /** Wire base of the first content block this item produces. */
        String blockBase() {
            return blockBase(0);
        }

        /** Wire base of the {@code offset}-th content block this item produces. */
        String blockBase(int offset) {
            return messageBase() + "/content/" + (contentStart + offset);
        }
    }

    private void appendMessage(
            Item item, ArrayNode messages, List<Item> context, int idx, List<LossEvent> losses) {
        switch (item) {
            case MessageItem m -> {
                // System and developer items are lifted into the system array.
                if (m.role() == MessageItem.Role.SYSTEM || m.role() == MessageItem.Role.DEVELOPER) {
                    return;
                }
                if (m.content().isEmpty()) {
                    // A message without parts produces no wire message, so its cargo has no block
                    // to land on.
                    losses.add(LossEvent.dropped(
                            PROVIDER_ID,
                            "/input/" + idx,
                            REASON_PREFIX + "empty_message_unrepresentable",
                            JNF.textNode(m.type()),
                            PathDomain.CANONICAL,
                            Phase.EGRESS));
                    if (m.providerMetadata() != null) {
                        dropUnanchoredItemCargo(m.providerMetadata(), "/input/" + idx, losses);
                    }
                    return;
                }
                // Every remaining role other than ASSISTANT maps to "user"; system and developer
                // items returned above.
                String role = (m.role() == MessageItem.Role.ASSISTANT) ? "assistant" : "user";
                FoldTarget ft = FoldTarget.of(messages, role);
                // folded means the blocks join an existing same-role message that already has
                // content.
                boolean folded = ft.contentStart() > 0;
                boolean priorBlockIsText = false;
                if (folded && messages.get(ft.messageIndex()) instanceof ObjectNode priorMsg) {
                    JsonNode priorBlock = priorMsg.path("content").get(ft.contentStart() - 1);
                    // Only the last block of the target message is checked.
                    priorBlockIsText = priorBlock != null && priorBlock.has("text");
                }
                // An earlier item missing from the wire shifts this message's position.
                boolean shifted = !folded && anyPriorItemVanishedFromWire(context, idx);
                if (shifted) {
                    losses.add(LossEvent.dropped(
                            PROVIDER_ID,
                            "/input/" + idx + "/type",
                            REASON_PREFIX + "no_item_type",
                            JNF.textNode(m.type()),
                            PathDomain.CANONICAL,
                            Phase.EGRESS));
                }
                ArrayNode content = JNF.arrayNode();
                boolean allBlocksAreText = true;
                int cidx = 0;
                for (ContentPart cp : m.content()) {
                    JsonNode block = contentBlock(cp, idx, cidx, losses);
                    if (block instanceof ObjectNode blockNode) {
                        if (!blockNode.has("text")) {
                            allBlocksAreText = false;
                        }
                        if (shifted) {
                            losses.add(LossEvent.dropped(
                                    PROVIDER_ID,
                                    "/input/" + idx + "/content/" + cidx + "/type",
                                    REASON_PREFIX + "no_content_part_type",
                                    JNF.textNode(cp.type()),
                                    PathDomain.CANONICAL,
                                    Phase.EGRESS));
                        }
                        // The part's cargo is restored onto its block; the citations flag of a
                        // file part is already applied by the document emitter.
                        Map<String, JsonNode> cpMetaWc = BedrockConverseCargo.providerMetadataOf(cp);
                        if (cp instanceof ContentPart.InputFile) {
                            // The copy leaves the part's own metadata unchanged. The citations
                            // flag was already turned into citations.enabled by documentBlock, so
                            // restoring it would write it twice.
                            cpMetaWc = cpMetaWc != null ? new LinkedHashMap<>(cpMetaWc) : null;
                            if (cpMetaWc != null) {
                                cpMetaWc.remove(BedrockConverseMetadata.CITATIONS_ENABLED.key());
                            }
                        }
                        // The block pointer uses the count of emitted blocks, not cidx. With parts
                        // [audio, text] on a new message, the text block is content index 0 while
                        // its canonical index is 1.
                        BedrockConverseCargo.restoreRemainder(cpMetaWc, blockNode, ft.blockBase(content.size()), losses);
                        content.add(block);
                    }
                    cidx++;
                }
                if (folded && priorBlockIsText && allBlocksAreText && !content.isEmpty()) {
                    // Text folded after a prior text block loses its separate item identity.
                    losses.add(LossEvent.dropped(
                            PROVIDER_ID,
                            "/input/" + idx,
                            REASON_PREFIX + "no_folded_item_identity",
                            JNF.textNode(m.type()),
                            PathDomain.CANONICAL,
                            Phase.EGRESS));
                }
                foldOrAdd(messages, role, content);
                if (m.providerMetadata() != null) {
                    // With empty content no message was appended or extended, so ft.messageIndex()
                    // may not exist. The cargo is then recorded as unanchored instead.
                    if (!content.isEmpty()
                            && messages.get(ft.messageIndex()) instanceof ObjectNode msgNode) {
                        BedrockConverseCargo.restoreRemainder(m.providerMetadata(), msgNode, ft.messageBase(), losses);
                    } else {
                        // No block to anchor the item's cargo.
                        dropUnanchoredItemCargo(m.providerMetadata(), "/input/" + idx, losses);
                    }
                }
            }
            case FunctionCallItem fc -> {
                ObjectNode toolUse = JNF.objectNode();
                if (fc.callId() != null) {
                    toolUse.put("toolUseId", fc.callId());
                }
                toolUse.put("name", fc.name());
                // Arguments that are empty, not JSON, or not a JSON object become an empty input
                // object, and no loss is recorded for this.
                toolUse.set("input", parseJsonObject(fc.arguments()));
                ObjectNode wrapper = JNF.objectNode();
                wrapper.set("toolUse", toolUse);
                FoldTarget ft = FoldTarget.of(messages, "assistant");
                // The item's cargo is restored onto the toolUse wrapper block.
                BedrockConverseCargo.restoreRemainder(fc.providerMetadata(), wrapper, ft.blockBase(), losses);
                ArrayNode content = JNF.arrayNode();
                content.add(wrapper);
                foldOrAdd(messages, "assistant", content);
            }
            case FunctionCallOutputItem fo -> {
                // The fold target is computed before toolResultContent, so the nested block
                // pointers name this block's final wire position.
                FoldTarget ft = FoldTarget.of(messages, "user");
                ObjectNode toolResult = JNF.objectNode();
                if (fo.callId() != null) {
                    toolResult.put("toolUseId", fo.callId());
                }
                toolResult.set(
                        "content",
                        toolResultContent(fo.outputValue(), "/input/" + idx + "/output", ft.blockBase() + "/toolResult/content", losses));
                ObjectNode wrapper = JNF.objectNode();
                wrapper.set("toolResult", toolResult);
                // The item's cargo is restored onto the toolResult wrapper block.
                BedrockConverseCargo.restoreRemainder(fo.providerMetadata(), wrapper, ft.blockBase(), losses);
                ArrayNode content = JNF.arrayNode();
                content.add(wrapper);
                foldOrAdd(messages, "user", content);
            }
            case ReasoningItem ri -> {
                JsonNode block = reasoningBlock(ri);
                if (block instanceof ObjectNode blockNode) {
                    // The item's cargo, without the block_type marker, is restored onto the block.
                    FoldTarget ft = FoldTarget.of(messages, "assistant");
                    Map<String, JsonNode> riMetaWc = ri.providerMetadata() != null
                            ? new LinkedHashMap<>(ri.providerMetadata())
                            : null;
                    if (riMetaWc != null) {
                        // The marker only selects the redacted shape and must not be written onto
                        // the wire block.
                        riMetaWc.remove(BLOCK_TYPE_KEY);
                    }
                    BedrockConverseCargo.restoreRemainder(riMetaWc, blockNode, ft.blockBase(), losses);
                    ArrayNode content = JNF.arrayNode();
                    content.add(block);
                    foldOrAdd(messages, "assistant", content);
                } else if (ri.providerMetadata() != null) {
                    // No block to anchor the item's cargo.
                    dropUnanchoredItemCargo(ri.providerMetadata(), "/input/" + idx, losses);
                }
            }
            // Any other item type has no Converse message form.
            default ->
                    losses.add(LossEvent.dropped(
                            PROVIDER_ID,
                            "/input/" + idx,
                            REASON_PREFIX + "unsupported_input_item",
                            JNF.textNode(item.type()),
                            PathDomain.CANONICAL,
                            Phase.EGRESS));
        }
    }

    /**
     * Whether any input item before {@code idx} does not become a conversation message on the
     * wire: a system/developer message, or any item other than a message, function call,
     * function call output or reasoning item.
     */
    private static boolean anyPriorItemVanishedFromWire(List<Item> context, int idx) {
        for (int k = 0; k < idx; k++) {
            Item prior = context.get(k);
            if (prior instanceof MessageItem pm) {
                if (pm.role() == MessageItem.Role.SYSTEM || pm.role() == MessageItem.Role.DEVELOPER) {
                    return true;
                }
                continue;
            }
            if (prior instanceof FunctionCallItem
                    || prior instanceof FunctionCallOutputItem
                    || prior instanceof ReasoningItem) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Records every {@code bedrock-converse:*} entry of an item that produced no block as a loss
     * under {@code itemBase}.
     */
    private void dropUnanchoredItemCargo(
                    Map<String, JsonNode> meta, String itemBase, List<LossEvent> losses) {
        for (Map.Entry<String, JsonNode> e : meta.entrySet()) {
            // Only bedrock-converse:* keys are recorded; keys of other providers are ignored here.
            if (!e.getKey().startsWith(PREFIX)) {
                continue;
            }
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    itemBase + "/provider_metadata/" + JsonPointers.escapeSegment(e.getKey()),
                    REASON_PREFIX + "unknown_field_unanchored",
                    e.getValue(),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }
    }

    /**
     * Emits a content block, or {@code null} for a part that is dropped as a loss. Bedrock has no
     * audio/video or output-image block, and images and documents are inlined only from
     * {@code data:} URLs.
     */
    private JsonNode contentBlock(ContentPart cp, int idx, int cidx, List<LossEvent> losses) {
        String path = "/input/" + idx + "/content/" + cidx;
        // There is no default branch, so a new ContentPart subtype needs its own case here to
        // compile.
        return switch (cp) {
            case ContentPart.InputText it -> JNF.objectNode().put("text", it.text());
            case ContentPart.OutputText ot -> JNF.objectNode().put("text", ot.text());
            case ContentPart.Text t -> JNF.objectNode().put("text", t.text());
            case ContentPart.Refusal r -> JNF.objectNode().put("text", r.refusal());
            case ContentPart.SummaryText s -> JNF.objectNode().put("text", s.text());
            // A reasoning text part inside a message becomes a reasoningContent block without a
            // signature.
            case ContentPart.ReasoningText r -> reasoningContentBlock(r.text());
            case ContentPart.InputImage img -> imageBlock(img, path, losses);
            case ContentPart.ProviderContentPart pcp -> providerContentBlock(pcp, path, losses);
            case ContentPart.InputFile f -> documentBlock(f, path, losses);
            // Bedrock Converse has no audio/video content block: never fabricate one.
            case ContentPart.InputAudio ignored -> drop(path, "no_audio_input", "input_audio", losses);
            case ContentPart.InputVideo ignored -> drop(path, "no_video_input", "input_video", losses);
            case ContentPart.OutputAudio ignored -> drop(path, "no_audio_output", "output_audio", losses);
            case ContentPart.OutputImage ignored -> drop(path, "no_image_output", "output_image", losses);
        };
    }

    /** Records a dropped part and returns {@code null}. */
    private JsonNode drop(String path, String reasonSuffix, String value, List<LossEvent> losses) {
        losses.add(LossEvent.dropped(
                PROVIDER_ID,
                path,
                REASON_PREFIX + reasonSuffix,
                JNF.textNode(value),
                PathDomain.CANONICAL,
                Phase.EGRESS));
        return null;
    }

    /**
     * Emits an inline {@code image} block from a {@code data:<mt>;...,<data>} URL, or drops the
     * part: the Converse image {@code source} carries only inline {@code bytes}.
     */
    private JsonNode imageBlock(ContentPart.InputImage img, String path, List<LossEvent> losses) {
        String url = img.url();
        if (url == null || !url.startsWith("data:")) {
            return drop(path, "no_image_url_source", "input_image", losses);
        }
        int comma = url.indexOf(',');
        int semi = url.indexOf(';');
        // A ';' is required before the first ','. "data:image/png;base64,QUJD" gives format "png"
        // and bytes "QUJD", while "data:image/png,QUJD" is dropped. The payload after the comma is
        // used as is, whatever parameters precede it.
        if (comma <= 0 || semi <= 0 || semi >= comma) {
            return drop(path, "no_image_url_source", "input_image", losses);
        }
        String mediaType = url.substring("data:".length(), semi);
        // A media type without the image/ prefix is used whole as the format.
        String format = mediaType.startsWith("image/") ? mediaType.substring("image/".length()) : mediaType;
        ObjectNode image = JNF.objectNode();
        image.put("format", format);
        image.set("source", JNF.objectNode().put("bytes", url.substring(comma + 1)));
        return JNF.objectNode().set("image", image);
    }

    /**
     * Emits an inline {@code document} block from a {@code data:} URL, or drops the part: the
     * Converse document {@code source} carries only inline {@code bytes}. A non-base64 payload is
     * re-encoded (recorded as a coercion), the name defaults to {@code "document"}, and the format
     * derives from the media type or filename.
     */
    private JsonNode documentBlock(ContentPart.InputFile f, String path, List<LossEvent> losses) {
        String url = f.url();
        if (url == null || !url.startsWith("data:")) {
            return drop(path, "no_document_url_source", "input_file", losses);
        }
        int comma = url.indexOf(',');
        if (comma <= 0) {
            return drop(path, "no_document_url_source", "input_file", losses);
        }
        String meta = url.substring("data:".length(), comma);
        // Example: "data:text/plain,hi" is not base64. The bytes become "aGk=" (UTF-8, then
        // base64), and the coercion records "data:text/plain;base64,aGk=".
        boolean base64 = meta.endsWith(";base64");
        String mediaType = base64 ? meta.substring(0, meta.length() - ";base64".length()) : meta;
        String payload = url.substring(comma + 1);
        String bytes = payload;
        if (!base64) {
            bytes = Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
            losses.add(LossEvent.coerced(
                    PROVIDER_ID,
                    path + "/url",
                    REASON_PREFIX + "document_data_url_base64_reencoded",
                    JNF.textNode(url),
                    JNF.textNode("data:" + mediaType + ";base64," + bytes),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }
        ObjectNode document = JNF.objectNode();
        // The part's own mediaType takes precedence over the one in the URL.
        document.put("format", documentFormat(f.mediaType() != null ? f.mediaType() : mediaType, f.filename()));
        document.put("name", f.filename() != null ? f.filename() : "document");
        document.set("source", JNF.objectNode().put("bytes", bytes));
        if (citationsEnabled(f.providerMetadata())) {
            document.set("citations", JNF.objectNode().put("enabled", true));
        }
        return JNF.objectNode().set("document", document);
    }

    /**
     * Maps a MIME type / filename to a Converse document {@code format}, preferring the MIME type
     * and falling back to the filename extension; defaults to {@code txt}.
     */
    private static String documentFormat(String mediaType, String filename) {
        String fallback = "txt";
        if (mediaType != null) {
            String mt = mediaType.toLowerCase(Locale.ROOT);
            // Order matters: "text/html" and "text/csv" also contain "text", so the specific
            // checks run before the txt check. Any type containing "md" maps to md. The filename
            // extension is used only when the media type is null, matches none, or is a Word or
            // Excel type, e.g. "application/json" with "data.json" gives "json".
            if (mt.contains("pdf")) {
                return "pdf";
            }
            if (mt.contains("html")) {
                return "html";
            }
            if (mt.contains("csv")) {
                return "csv";
            }
            if (mt.contains("markdown") || mt.contains("md")) {
                return "md";
            }
            if (mt.contains("plain") || mt.contains("text")) {
                return "txt";
            }
            // Word and Excel types keep the extension (e.g. docx) when the filename has one.
            if (mt.contains("msword")) {
                fallback = "doc";
            } else if (mt.contains("ms-excel")) {
                fallback = "xls";
            }
        }
        if (filename != null) {
            int dot = filename.lastIndexOf('.');
            // A dot after the first character and before the last is required, so ".env" and
            // "notes." give the fallback.
            if (dot > 0 && dot < filename.length() - 1) {
                return filename.substring(dot + 1).toLowerCase(Locale.ROOT);
            }
        }
        return fallback;
    }

    /**
     * Whether the part's metadata carries a true {@link BedrockConverseMetadata#CITATIONS_ENABLED}
     * flag.
     */
    private static boolean citationsEnabled(Map<String, JsonNode> providerMetadata) {
        if (providerMetadata == null) {
            return false;
        }
        JsonNode flag = providerMetadata.get(BedrockConverseMetadata.CITATIONS_ENABLED.key());
        // asBoolean also treats the text "true" and a non-zero integer as true; absent or anything
        // else is false.
        return flag != null && flag.asBoolean(false);
    }

    /**
     * Emits a {@code bedrock-converse} provider part as a native block: {@code guardContent} data
     * is wrapped under {@code guardContent}, any other subtype is emitted verbatim. Parts of other
     * providers are dropped as losses.
     */
    private JsonNode providerContentBlock(
            ContentPart.ProviderContentPart pcp, String path, List<LossEvent> losses) {
        if (PROVIDER_ID.equals(pcp.provider())) {
            if (GUARD_CONTENT_SUBTYPE.equals(pcp.subtype())) {
                ObjectNode inner = JNF.objectNode();
                // guardContent data members become the members of the inner guardContent object.
                pcp.data().forEach(inner::set);
                return JNF.objectNode().set(GUARD_CONTENT_SUBTYPE, inner);
            }
            // Other subtypes become the block's own top-level members. This matches
            // unknownBlockPart on ingest, where the subtype is the block's first key.
            return verbatimBlock(pcp);
        }
        return drop(path, "foreign_provider_content_part", pcp.provider() + ":" + pcp.subtype(), losses);
    }

    /**
     * Emits the reasoning item as a native block: a redacted item as a {@code redactedContent}
     * block, otherwise the summary and content text joined under {@code reasoningText.text} with
     * {@code encryptedContent} as the signature. Returns {@code null} when there is neither text
     * nor encrypted content.
     */
    private JsonNode reasoningBlock(ReasoningItem ri) {
        // The redacted marker takes precedence: such an item never emits reasoningText, even when
        // it has summary text.
        if (isRedactedReasoning(ri.providerMetadata())) {
            return redactedReasoningBlock(ri);
        }
        StringBuilder sb = new StringBuilder();
        for (ContentPart cp : ri.summary()) {
            appendText(sb, ContentPart.textOf(cp));
        }
        if (ri.content() != null) {
            for (ContentPart cp : ri.content()) {
                appendText(sb, ContentPart.textOf(cp));
            }
        }
        // Example: summary ["a"] and content ["b"] give "a\nb". With no text but with encrypted
        // content, the block carries "" and the signature.
        if (sb.length() == 0 && ri.encryptedContent() == null) {
            return null;
        }
        return reasoningContentBlock(sb.toString(), ri.encryptedContent());
    }

    /** Whether the metadata marks the reasoning item with {@code block_type=redactedContent}. */
    static boolean isRedactedReasoning(Map<String, JsonNode> meta) {
        if (meta == null) {
            return false;
        }
        JsonNode type = meta.get(BLOCK_TYPE_KEY);
        return type != null && REDACTED_CONTENT_BLOCK_TYPE.equals(type.asText());
    }

    /**
     * Emits the {@code {"reasoningContent":{"redactedContent":<encryptedContent>}}} block, or
     * {@code null} when the item has neither encrypted content nor restorable cargo.
     */
    static ObjectNode redactedReasoningBlock(ReasoningItem ri) {
        // With cargo but no encrypted content, an empty reasoningContent object is still emitted,
        // so the cargo has a block to land on.
        if (ri.encryptedContent() == null && !hasRestorableReasoningCargo(ri.providerMetadata())) {
            return null;
        }
        ObjectNode reasoningContent = JNF.objectNode();
        if (ri.encryptedContent() != null) {
            reasoningContent.put("redactedContent", ri.encryptedContent());
        }
        ObjectNode wrapper = JNF.objectNode();
        wrapper.set("reasoningContent", reasoningContent);
        return wrapper;
    }

    /** Whether the metadata holds any {@code bedrock-converse:*} key other than the block_type marker. */
    private static boolean hasRestorableReasoningCargo(Map<String, JsonNode> meta) {
        if (meta == null) {
            return false;
        }
        for (String key : meta.keySet()) {
            if (key.startsWith(PREFIX) && !BLOCK_TYPE_KEY.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** Appends non-empty text, newline-separated from earlier text. */
    private static void appendText(StringBuilder sb, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(text);
    }

    /** Emits the {@code {"reasoningContent":{"reasoningText":{"text":…}}}} block, with no signature. */
    private JsonNode reasoningContentBlock(String text) {
        return reasoningContentBlock(text, null);
    }

    /**
     * Emits the {@code {"reasoningContent":{"reasoningText":{"text":…,"signature":…}}}} block. A
     * null {@code text} emits the empty string; a null signature is omitted.
     */
    private JsonNode reasoningContentBlock(String text, String signature) {
        ObjectNode reasoningText = JNF.objectNode();
        reasoningText.put("text", text == null ? "" : text);
        if (signature != null) {
            reasoningText.put("signature", signature);
        }
        ObjectNode reasoningContent = JNF.objectNode();
        reasoningContent.set("reasoningText", reasoningText);
        return JNF.objectNode().set("reasoningContent", reasoningContent);
    }

    /** Maps the canonical max-tokens / temperature / top-p / stop sequences to {@code inferenceConfig}. */
    private ObjectNode buildInferenceConfig(LlmRequest request) {
        InferenceConfig cfg = request.config();
        if (cfg == null) {
            return null;
        }
        ObjectNode ic = JNF.objectNode();
        if (cfg.maxOutputTokens() != null) {
            ic.put("maxTokens", cfg.maxOutputTokens());
        }
        if (cfg.temperature() != null) {
            // DecimalNode keeps the decimal value as given, e.g. 0.7 is written as 0.7, not as the
            // nearest double.
            ic.set("temperature", DecimalNode.valueOf(cfg.temperature()));
        }
        if (cfg.topP() != null) {
            ic.set("topP", DecimalNode.valueOf(cfg.topP()));
        }
        if (cfg.stopSequences() != null && !cfg.stopSequences().isEmpty()) {
            ArrayNode stop = ic.putArray("stopSequences");
            cfg.stopSequences().forEach(stop::add);
        }
        // This returns null rather than an empty object, so toNative creates one only when a
        // carrier needs it. topK does not go here; it goes to additionalModelRequestFields.
        return ic.isEmpty() ? null : ic;
    }

    /**
     * Maps function tools and the tool choice onto a Converse {@code toolConfig}. Hosted tools
     * have no Converse representation and are dropped as losses. Returns {@code null} when there
     * are neither tools nor a tool choice.
     */
    private ObjectNode buildToolConfig(LlmRequest request, List<LossEvent> losses) {
        boolean hasTools = request.tools() != null && !request.tools().isEmpty();
        // A tool choice alone still yields a toolConfig, just without tools.
        if (!hasTools && request.toolChoice() == null) {
            return null;
        }
        ObjectNode toolConfig = JNF.objectNode();
        if (hasTools) {
            ArrayNode tools = JNF.arrayNode();
            int emittedIndex = 0; // index of the tool in the emitted array
            for (int toolIndex = 0; toolIndex < request.tools().size(); toolIndex++) {
                ToolSpec t = request.tools().get(toolIndex);
                if (t.hostedKind() != null) {
                    losses.add(LossEvent.dropped(
                            PROVIDER_ID,
                            "/tools(hosted)/" + t.hostedKind().name().toLowerCase(Locale.ROOT),
                            REASON_PREFIX + "no_hosted_tools",
                            JNF.textNode(t.hostedKind().name()),
                            PathDomain.CANONICAL,
                            Phase.EGRESS));
                    continue;
                }
                ObjectNode toolSpec = JNF.objectNode();
                toolSpec.put("name", t.name());
                if (t.description() != null) {
                    toolSpec.put("description", t.description());
                }
                ObjectNode inputSchema = JNF.objectNode();
                inputSchema.set("json", t.parameters() != null ? t.parameters() : JNF.objectNode());
                toolSpec.set("inputSchema", inputSchema);
                ObjectNode wrapper = JNF.objectNode();
                wrapper.set("toolSpec", toolSpec);
                // The tool's cargo is restored onto the wrapper.
                BedrockConverseCargo.restoreRemainder(t.providerMetadata(), wrapper, "/toolConfig/tools/" + emittedIndex, losses);
                // The cargo pointer above uses the emitted index, while this loss uses the
                // canonical index. With tools [hosted, f], f lands at /toolConfig/tools/0 and its
                // loss path is /tools/1.
                dropForeignToolMetadata(t.providerMetadata(), toolIndex, losses);
                tools.add(wrapper);
                emittedIndex++;
            }
            if (!tools.isEmpty()) {
                toolConfig.set("tools", tools);
            }
        }
        // mapToolChoice returns null for a dropped directive.
        JsonNode toolChoice = mapToolChoice(request.toolChoice(), losses);
        if (toolChoice instanceof ObjectNode tcNode) {
            BedrockConverseCargo.restoreRemainder(
                    request.toolChoice().providerMetadata(), tcNode, "/toolConfig/toolChoice", losses);
            toolConfig.set("toolChoice", toolChoice);
        } else if (request.toolChoice() != null && request.toolChoice().providerMetadata() != null) {
            // A dropped directive leaves its cargo without a home.
            dropUnanchoredItemCargo(
                    request.toolChoice().providerMetadata(), "/tool_choice", losses);
        }
        // The result may be empty (only hosted tools and a None choice); toNative never writes an
        // empty toolConfig.
        return toolConfig;
    }

    /**
     * Records namespaced, non-reserved metadata keys of other providers on a tool as losses.
     */
    private void dropForeignToolMetadata(Map<String, JsonNode> meta, int toolIndex, List<LossEvent> losses) {
        if (meta == null) {
            return;
        }
        for (String key : meta.keySet()) {
            if (key == null || key.startsWith(PREFIX) || ReservedMetadataKeys.isReserved(key)) {
                continue;
            }
            if (!RelayCargo.isNamespacedKey(key)) {
                continue;
            }
            losses.add(LossEvent.dropped(
                    PROVIDER_ID,
                    "/tools/" + toolIndex + "/provider_metadata/" + JsonPointers.escapeSegment(key),
                    REASON_PREFIX + "foreign_metadata_key",
                    JNF.textNode(key),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }
    }

    /**
     * Maps the tool choice onto the Bedrock {@code toolChoice} shape:
     * <ul>
     *   <li>{@link ToolChoice.Auto Auto} → {@code auto}.</li>
     *   <li>{@link ToolChoice.None None} → dropped as a loss, {@code null}.</li>
     *   <li>{@link ToolChoice.Required Required} → {@code any}.</li>
     *   <li>{@link ToolChoice.Named Named} → {@code tool}.</li>
     *   <li>{@link ToolChoice.AllowedTools AllowedTools} → {@code tool} for a single required tool,
     *       {@code any} (coerced) for several required tools, {@code auto} otherwise.</li>
     *   <li>{@link ToolChoice.Hosted Hosted} → coerced to {@code auto}.</li>
     * </ul>
     */
    private JsonNode mapToolChoice(ToolChoice tc, List<LossEvent> losses) {
        if (tc == null) {
            return null;
        }
        return switch (tc) {
            case ToolChoice.Auto a -> JNF.objectNode().set("auto", JNF.objectNode());
            case ToolChoice.None n -> {
                // Bedrock has no tool choice that forbids tool calls.
                losses.add(LossEvent.dropped(
                        PROVIDER_ID,
                        "/tool_choice",
                        REASON_PREFIX + "no_none_tool_choice",
                        JNF.textNode("none"),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
                yield null;
            }
            case ToolChoice.Required r -> JNF.objectNode().set("any", JNF.objectNode());
            case ToolChoice.Named nm ->
                JNF.objectNode().set("tool", JNF.objectNode().put("name", nm.name()));
            case ToolChoice.AllowedTools at -> {
                if (at.mode() == ToolChoice.AllowedTools.Mode.REQUIRED && at.tools().size() == 1) {
                    // Single-tool forced allowlist = exact named force.
                    yield JNF.objectNode().set("tool", JNF.objectNode().put("name", at.tools().get(0).name()));
                }
                if (at.mode() == ToolChoice.AllowedTools.Mode.REQUIRED) {
                    // Bedrock has no allowlist: a required allowlist widens to any.
                    losses.add(LossEvent.coerced(
                            PROVIDER_ID,
                            "/tool_choice",
                            REASON_PREFIX + "no_allowed_tools_allowlist",
                            JNF.textNode("allowed_tools:" + at.tools().size()),
                            JNF.textNode("any"),
                            PathDomain.CANONICAL,
                            Phase.EGRESS));
                    yield JNF.objectNode().set("any", JNF.objectNode());
                }
                // Any allowlist whose mode is not REQUIRED maps to auto with no loss recorded. A
                // REQUIRED allowlist with zero tools is coerced to any with the value
                // "allowed_tools:0".
                yield JNF.objectNode().set("auto", JNF.objectNode());
            }
            case ToolChoice.Hosted h -> {
                losses.add(LossEvent.coerced(
                        PROVIDER_ID,
                        "/tool_choice",
                        REASON_PREFIX + "no_hosted_tool_choice",
                        JNF.textNode("hosted:" + h.name()),
                        JNF.textNode("auto"),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
                yield JNF.objectNode().set("auto", JNF.objectNode());
            }
        };
    }

    /**
     * Builds the {@code toolResult.content} array. A single text part, or a non-parts output,
     * becomes one text-or-json block; other parts map to one block each (audio/video dropped as
     * losses). An empty result emits a single empty {@code text} block.
     */
    private ArrayNode toolResultContent(
            FunctionCallOutputValue outputValue, String path, String nativeBase, List<LossEvent> losses) {
        ArrayNode content = JNF.arrayNode();
        if (outputValue instanceof FunctionCallOutputValue.Parts p) {
            // A lone text part becomes one block: the text "{\"a\":1}" becomes {json:{a:1}}, while
            // "[1]" stays text.
            if (p.parts().size() == 1 && isTextPart(p.parts().get(0))) {
                ObjectNode block = textOrJsonBlock(ContentPart.textOf(p.parts().get(0)));
                BedrockConverseCargo.restoreRemainder(BedrockConverseCargo.providerMetadataOf(p.parts().get(0)), block, nativeBase + "/0", losses);
                content.add(block);
                return content;
            }
            int i = 0;
            for (ContentPart cp : p.parts()) {
                JsonNode block = toolResultBlock(cp, path + "/" + i, losses);
                if (block instanceof ObjectNode blockNode) {
                    // Each block gets its own part's cargo; the citations flag of a file part is
                    // already applied by the document emitter.
                    Map<String, JsonNode> trPartMetaWc = BedrockConverseCargo.providerMetadataOf(cp);
                    if (cp instanceof ContentPart.InputFile) {
                        trPartMetaWc = trPartMetaWc != null ? new LinkedHashMap<>(trPartMetaWc) : null;
                        if (trPartMetaWc != null) {
                            trPartMetaWc.remove(BedrockConverseMetadata.CITATIONS_ENABLED.key());
                        }
                    }
                    // The cargo pointer counts emitted blocks, so dropped parts leave no gaps.
                    BedrockConverseCargo.restoreRemainder(trPartMetaWc, blockNode, nativeBase + "/" + content.size(), losses);
                    content.add(block);
                }
                i++;
            }
            // A single empty text block stands in when every part was dropped or had empty text.
            if (content.isEmpty()) {
                content.add(JNF.objectNode().put("text", ""));
            }
            return content;
        }
        // Outputs that are not parts go through asText and the same text-or-json choice.
        content.add(textOrJsonBlock(outputValue.asText()));
        return content;
    }

    /** Emits a {@code json} block when the text parses as a JSON object, else a {@code text} block. */
    private ObjectNode textOrJsonBlock(String text) {
        JsonNode parsed = tryParseJson(text);
        ObjectNode block = JNF.objectNode();
        // Only a JSON object becomes json: "42", "[1,2]" and "\"x\"" stay text.
        if (parsed != null && parsed.isObject()) {
            block.set("json", parsed);
        } else {
            block.put("text", text);
        }
        return block;
    }

    private static boolean isTextPart(ContentPart cp) {
        return cp instanceof ContentPart.InputText
                || cp instanceof ContentPart.OutputText
                || cp instanceof ContentPart.Text
                || cp instanceof ContentPart.SummaryText
                || cp instanceof ContentPart.ReasoningText
                || cp instanceof ContentPart.Refusal;
    }

    /**
     * Emits a Converse block for one rich tool-output part: an inline image or document, a
     * dropped audio/video part, or a {@code text} block for any non-empty text.
     */
    private JsonNode toolResultBlock(ContentPart cp, String path, List<LossEvent> losses) {
        return switch (cp) {
            case ContentPart.InputImage img -> imageBlock(img, path, losses);
            case ContentPart.InputFile f -> documentBlock(f, path, losses);
            // Bedrock toolResult content has no audio/video block.
            case ContentPart.InputAudio ignored -> drop(path, "no_audio_input", "input_audio", losses);
            case ContentPart.InputVideo ignored -> drop(path, "no_video_input", "input_video", losses);
            default -> {
                String text = ContentPart.textOf(cp);
                yield text == null || text.isEmpty() ? null : JNF.objectNode().put("text", text);
            }
        };
    }

    private JsonNode parseJsonObject(String arguments) {
        JsonNode parsed = tryParseJson(arguments);
        return parsed != null && parsed.isObject() ? parsed : JNF.objectNode();
    }

    /** Parses {@code raw} as JSON, or {@code null} when it is empty or not valid JSON. */
    private JsonNode tryParseJson(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return mapper.readTree(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Appends content blocks as a message through {@link RoleFolding#appendOrFold}; empty content
     * is skipped.
     */
    private void foldOrAdd(ArrayNode messages, String role, ArrayNode content) {
        // Empty content adds no message, so an item whose blocks were all dropped leaves messages
        // unchanged.
        if (content.isEmpty()) {
            return;
        }
        RoleFolding.appendOrFold(messages, role, content);
    }

    // ========== Direction: Bedrock Wire -> Canonical ==========

    /**
     * Converts a Bedrock Converse request to canonical.
     *
     * @param nativeRequest the Bedrock wire JSON
     * @param lossCollector the loss accumulator, or null
     * @return the canonical request
     */
    public LlmRequest toCanonical(JsonNode nativeRequest, List<LossEvent> lossCollector) {
        return toCanonical(nativeRequest, null, lossCollector);
    }

    /**
     * Capability-aware overload: thinking, output_config effort and top_k are decomposed from
     * {@code additionalModelRequestFields} only for non-permissive capabilities.
     */
    public LlmRequest toCanonical(
            JsonNode nativeRequest, @org.jspecify.annotations.Nullable ModelCapabilities caps, List<LossEvent> lossCollector) {
        // With a null collector, losses go to a private list and are discarded.
        List<LossEvent> losses = lossCollector != null ? lossCollector : new ArrayList<>();
        // Work on a copy: the caller's tree is never mutated.
        ObjectNode wc = (ObjectNode) nativeRequest.deepCopy();

        // Both keys are removed up front, so neither reaches the metadata.
        JsonNode modelIdNode = wc.remove("modelId");
        JsonNode modelAliasNode = wc.remove("model");
        String model = strictText(modelIdNode, "/modelId", "model_id", losses);
        // The alias is used only when modelId is absent. A present but non-textual modelId is
        // recorded as a loss and does not fall back.
        if (model == null && modelIdNode == null) {
            model = strictText(modelAliasNode, "/model", "model_id", losses);
        }

        JsonNode systemNode = wc.remove("system");
        // All text blocks join into one instructions string separated by "\n". System items lifted
        // on egress therefore come back inside instructions, which is the coercion recorded there
        // as instructions_joined_into_system.
        String instructions = extractSystemText(systemNode, losses);

        List<Item> input = new ArrayList<>();
        JsonNode messages = wc.remove("messages");
        if (messages != null && messages.isArray()) {
            for (int m = 0; m < messages.size(); m++) {
                decomposeMessage(messages.get(m), input, "/messages/" + m, losses);
            }
        }

        // Modeled members are consumed from each zone; the rest become extras carriers below.
        JsonNode inferenceConfigNode = wc.remove("inferenceConfig");
        // The parse helpers below remove the members they model from these zone nodes in place.
        // The remainingMembers calls further down therefore see only unmodeled members, so every
        // parse of a zone must run before its extras carrier is built.
        InferenceConfig config = parseInferenceConfig(inferenceConfigNode, losses);
        JsonNode toolConfigNode = wc.remove("toolConfig");
        List<ToolSpec> tools = parseTools(toolConfigNode, losses);
        ToolChoice toolChoice = parseToolChoice(toolConfigNode, losses);
        JsonNode serviceTierNode = wc.remove("serviceTier");
        // The type member is consumed either way; other members ride the serviceTier_extra carrier.
        ServiceTier serviceTier = parseServiceTier(serviceTierNode, losses);
        // parseServiceTier only reads type. Without this removal, remainingMembers would copy type
        // into the serviceTier_extra carrier.
        if (serviceTierNode != null && serviceTierNode.isObject()) {
            ((ObjectNode) serviceTierNode).remove("type");
        }

        // outputConfig → text.format; unmodeled outputConfig members are dropped as losses.
        JsonNode outputConfigNode = wc.remove("outputConfig");
        TextConfig textConfig = parseOutputConfig(outputConfigNode, losses);
        // This must run after parseOutputConfig, because it removes the members that parse reads.
        // outputConfig was already removed from the working copy, so unmodeled members here are
        // recorded as losses rather than carried as metadata.
        sweepOutputConfig(outputConfigNode, losses);

        // Thinking decomposes only for non-permissive adaptive-thinking or token-budget models.
        boolean thinkingModeled = caps != null
                && !PermissiveBedrockConverseCapabilities.isPermissive(caps)
                && (caps.reasoningShape() == ReasoningShape.ADAPTIVE_THINKING
                        || caps.reasoningShape() == ReasoningShape.TOKEN_BUDGET);
        // top_k lifts to config.topK for any non-permissive model.
        boolean claudeCell = caps != null && !PermissiveBedrockConverseCapabilities.isPermissive(caps);

        ReasoningConfig reasoning = null;
        ClaudeThinkingDialect.ParsedThinking parsedThinking = null;
        JsonNode effortCarrierValue = null;
        JsonNode thinkingDisplayValue = null;
        // When neither flag is set, additionalModelRequestFields stays in the working copy
        // untouched and becomes metadata as a whole. A non-permissive model whose shape is neither
        // adaptive thinking nor token budget only gets top_k lifted; its thinking and
        // output_config stay in the bag.
        if ((thinkingModeled || claudeCell)) {
            JsonNode additionalBag = wc.remove("additionalModelRequestFields");
            if (additionalBag != null && additionalBag.isObject()) {
                ObjectNode bagWc = (ObjectNode) additionalBag.deepCopy();
                if (thinkingModeled) {
                    JsonNode thinkingNode = bagWc.remove("thinking");
                    if (thinkingNode != null) {
                        parsedThinking = ClaudeThinkingDialect.parse(
                                thinkingNode,
                                PROVIDER_ID,
                                "/additionalModelRequestFields/thinking",
                                REASON_PREFIX + "thinking_",
                                losses,
                                AnthropicRequestModelFamilies.wireDefaultDisplayIsSummarized(caps));
                        reasoning = parsedThinking.reasoning();
                        if (reasoning == null && parsedThinking.rawUnrecognizedType() != null) {
                            // An unrecognized thinking type is kept whole in the remaining bag.
                            bagWc.set("thinking", thinkingNode);
                        }
                        // The display comes only from a recognized thinking node. It travels as
                        // the thinking_display carrier and is set onto the derived thinking object
                        // on egress.
                        if (parsedThinking.recognizedNode() != null
                                && parsedThinking.recognizedNode().has("display")) {
                            thinkingDisplayValue = parsedThinking.recognizedNode().get("display");
                        }
                    }
                    // A textual output_config.effort is recorded and, for an enabled reasoning
                    // without budget, becomes the canonical effort; a non-textual one is dropped.
                    JsonNode outputConfigBag = bagWc.get("output_config");
                    if (outputConfigBag != null && outputConfigBag.isObject()) {
                        JsonNode effortNode = outputConfigBag.get("effort");
                        if (effortNode != null) {
                            if (effortNode.isTextual()) {
                                // Every textual effort is recorded, whether or not it became the
                                // canonical effort. On egress it comes back under
                                // anthropic:output_config_effort, and resolveEffortSignal prefers
                                // it over reasoning.effort. Example: thinking enabled without a
                                // budget plus output_config {effort:"high"} gives reasoning effort
                                // "high" and the recorded value "high".
                                effortCarrierValue = effortNode;
                                if (reasoning != null && reasoning.enabled() && reasoning.budget() == null) {
                                    reasoning = new ReasoningConfig(
                                            true, effortNode.asText(), null, reasoning.summary(), null);
                                }
                                ((ObjectNode) outputConfigBag).remove("effort");
                                if (outputConfigBag.isEmpty()) {
                                    bagWc.remove("output_config");
                                }
                            } else {
                                losses.add(LossEvent.dropped(
                                        PROVIDER_ID,
                                        "/additionalModelRequestFields/output_config/effort",
                                        REASON_PREFIX + "output_config_effort_not_textual",
                                        effortNode,
                                        PathDomain.NATIVE_SOURCE,
                                        Phase.INGEST));
                                ((ObjectNode) outputConfigBag).remove("effort");
                                if (outputConfigBag.isEmpty()) {
                                    bagWc.remove("output_config");
                                }
                            }
                        }
                    }
                }
                if (claudeCell) {
                    JsonNode topKNode = bagWc.get("top_k");
                    if (topKNode != null) {
                        // Example: 40 becomes topK 40. Values such as 40.5 or 5000000000 are
                        // recorded as unusable and removed from the bag.
                        if (topKNode.isIntegralNumber() && topKNode.canConvertToInt()) {
                            int topK = topKNode.asInt();
                            config = config != null
                                    ? config.toBuilder().topK(topK).build()
                                    : InferenceConfig.builder().topK(topK).build();
                            bagWc.remove("top_k");
                        } else {
                            losses.add(LossEvent.dropped(
                                    PROVIDER_ID,
                                    "/additionalModelRequestFields/top_k",
                                    REASON_PREFIX + "top_k_unusable_value",
                                    topKNode,
                                    PathDomain.NATIVE_SOURCE,
                                    Phase.INGEST));
                            bagWc.remove("top_k");
                        }
                    }
                }
                // An empty bag is not put back, so nothing is left for the metadata extraction.
                if (!bagWc.isEmpty()) {
                    wc.set("additionalModelRequestFields", bagWc);
                }
            } else if (additionalBag != null) {
                // A non-object bag cannot be decomposed, so it is put back whole to travel as
                // metadata.
                wc.set("additionalModelRequestFields", additionalBag);
            }
        }
        // Everything left in the working copy becomes bedrock-converse:* metadata.
        Map<String, JsonNode> metadata =
                ProviderMetadata.extractFromWorkingCopy(
                        wc, PREFIX, PROVIDER_ID, losses);

        // The unconsumed members of each zone ride as one extras carrier entry.
        metadata =
                ProviderMetadata.putReservedCarrier(
                        metadata,
                        nativeRequest,
                        PREFIX,
                        INFERENCE_CONFIG_EXTRA,
                        remainingMembers(inferenceConfigNode),
                        PROVIDER_ID,
                        losses);
        metadata =
                ProviderMetadata.putReservedCarrier(
                        metadata,
                        nativeRequest,
                        PREFIX,
                        TOOL_CONFIG_EXTRA,
                        remainingMembers(toolConfigNode),
                        PROVIDER_ID,
                        losses);
        metadata =
                ProviderMetadata.putReservedCarrier(
                        metadata,
                        nativeRequest,
                        PREFIX,
                        SERVICE_TIER_EXTRA,
                        remainingMembers(serviceTierNode),
                        PROVIDER_ID,
                        losses);
        // The thinking carriers are built only when thinking was decomposed. toNative consumes
        // them only when it derives a thinking object.
        if (thinkingModeled) {
            metadata =
                    ProviderMetadata.putReservedCarrier(
                            metadata,
                            nativeRequest,
                            PREFIX,
                            THINKING_EXTRA,
                            parsedThinking != null ? parsedThinking.extraFields() : null,
                            PROVIDER_ID,
                            losses);
            metadata =
                    ProviderMetadata.putReservedCarrier(
                            metadata,
                            nativeRequest,
                            PREFIX,
                            THINKING_DISPLAY,
                            thinkingDisplayValue,
                            PROVIDER_ID,
                            losses);
            // Recorded native effort, replayed on egress as output_config.effort.
            if (effortCarrierValue != null) {
                if (metadata == null) {
                    metadata = new LinkedHashMap<>();
                }
                // This is stored under the anthropic:-prefixed key that toNative reads, not under
                // PREFIX.
                metadata.put("anthropic:output_config_effort", effortCarrierValue);
            }
        }

        return LlmRequest.builder()
                .model(model)
                .input(input)
                .instructions(instructions)
                .config(config)
                .reasoning(reasoning)
                .tools(tools)
                .toolChoice(toolChoice)
                .serviceTier(serviceTier)
                .text(textConfig)
                .metadata(metadata)
                .build();
    }

    /**
     * Copy of the members left in a consumed zone object, or null when the zone is absent, not
     * an object, or empty.
     */
    private static ObjectNode remainingMembers(JsonNode container) {
        if (container == null || !container.isObject() || container.isEmpty()) {
            return null;
        }
        ObjectNode result = JNF.objectNode();
        container.fields().forEachRemaining((e) -> result.set(e.getKey(), e.getValue().deepCopy()));
        return result;
    }

    /**
     * Drops every {@code outputConfig} member other than the modeled {@code textFormat.type} and
     * {@code textFormat.structure.jsonSchema.schema} as losses, level by level.
     */
    private static void sweepOutputConfig(JsonNode outputConfig, List<LossEvent> losses) {
        if (outputConfig == null || !outputConfig.isObject()) {
            return;
        }
        ObjectNode ocWc = (ObjectNode) outputConfig;
        JsonNode textFormat = ocWc.remove("textFormat");
        OpenWorldCargo.dropRemainder(ocWc, PROVIDER_ID, REASON_PREFIX + "unknown_field_unanchored", "/outputConfig", losses);
        if (textFormat == null || !textFormat.isObject()) {
            return;
        }
        ObjectNode tfWc = (ObjectNode) textFormat;
        tfWc.remove("type");
        JsonNode structure = tfWc.remove("structure");
        OpenWorldCargo.dropRemainder(tfWc, PROVIDER_ID, REASON_PREFIX + "unknown_field_unanchored", "/outputConfig/textFormat", losses);
        if (structure == null || !structure.isObject()) {
            return;
        }
        ObjectNode stWc = (ObjectNode) structure;
        JsonNode jsonSchema = stWc.remove("jsonSchema");
        OpenWorldCargo.dropRemainder(stWc, PROVIDER_ID, REASON_PREFIX + "unknown_field_unanchored", "/outputConfig/textFormat/structure", losses);
        if (jsonSchema == null || !jsonSchema.isObject()) {
            return;
        }
        ObjectNode jsWc = (ObjectNode) jsonSchema;
        jsWc.remove("schema");
        OpenWorldCargo.dropRemainder(jsWc, PROVIDER_ID, REASON_PREFIX + "unknown_field_unanchored", "/outputConfig/textFormat/structure/jsonSchema", losses);
    }

    /**
     * Parses {@code outputConfig.textFormat} of type {@code json_schema} into a canonical
     * {@link ResponseFormat.JsonSchema}; the schema string must parse as JSON, otherwise it is
     * dropped as a loss. Other types yield no text format.
     */
    private TextConfig parseOutputConfig(JsonNode outputConfig, List<LossEvent> losses) {
        if (outputConfig == null || !outputConfig.isObject()) {
            return null;
        }
        JsonNode textFormat = outputConfig.get("textFormat");
        if (textFormat == null || !textFormat.isObject()) {
            return null;
        }
        JsonNode typeNode = textFormat.get("type");
        String type = strictText(typeNode, "/outputConfig/textFormat/type", "output_text_format_type", losses);
        if (!"json_schema".equals(type)) {
            return null;
        }
        JsonNode schemaNode =
                textFormat.path("structure").path("jsonSchema").get("schema");
        String schemaText =
                strictText(
                        schemaNode,
                        "/outputConfig/textFormat/structure/jsonSchema/schema",
                        "output_schema",
                        losses);
        if (schemaText == null) {
            return null;
        }
        // The schema arrives as JSON text, the form toNative writes it in. Text that does not
        // parse is recorded as output_schema_unusable_value.
        JsonNode schema = tryParseJson(schemaText);
        if (schema == null) {
            drop(schemaNode, "/outputConfig/textFormat/structure/jsonSchema/schema", "output_schema", losses);
            return null;
        }
        // The name is always DEFAULT_SCHEMA_NAME and strict is false, since Converse carries
        // neither.
        return new TextConfig(new ResponseFormat.JsonSchema(DEFAULT_SCHEMA_NAME, null, schema, false, null, null), null, null);
    }

    /**
     * Maps a {@link ResponseFormat.JsonSchema} text format onto {@code outputConfig}; its name,
     * strict flag and dialect have no Bedrock member and are dropped as losses, as are all other
     * format kinds.
     */
    private void applyResponseFormat(ResponseFormat format, ObjectNode body, List<LossEvent> losses) {
        if (format instanceof ResponseFormat.JsonSchema js) {
            ObjectNode jsonSchema = JNF.objectNode();
            // The schema is sent as its JSON text.
            jsonSchema.put("schema", js.schema() == null ? "{}" : js.schema().toString());
            ObjectNode textFormat = JNF.objectNode();
            textFormat.put("type", "json_schema");
            textFormat.set("structure", JNF.objectNode().set("jsonSchema", jsonSchema));
            body.set("outputConfig", JNF.objectNode().set("textFormat", textFormat));
            if (js.name() != null) {
                losses.add(LossEvent.dropped(
                        PROVIDER_ID,
                        "/text/format/name",
                        REASON_PREFIX + "no_response_format_name",
                        JNF.textNode(js.name()),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
            }
            if (js.strict()) {
                losses.add(LossEvent.dropped(
                        PROVIDER_ID,
                        "/text/format/strict",
                        REASON_PREFIX + "no_response_format_strict",
                        JNF.booleanNode(true),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
            }
            if (js.dialect() != null) {
                losses.add(LossEvent.dropped(
                        PROVIDER_ID,
                        "/text/format/dialect",
                        REASON_PREFIX + "no_response_format_dialect",
                        JNF.textNode(js.dialect()),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
            }
            return;
        }
        losses.add(LossEvent.dropped(
                PROVIDER_ID,
                "/text/format",
                REASON_PREFIX + "no_response_format",
                JNF.textNode(format.getClass().getSimpleName()),
                PathDomain.CANONICAL,
                Phase.EGRESS));
    }

    /**
     * Maps a canonical {@link ServiceTier} to the Bedrock {@code serviceTier.type} token:
     * {@code PRIORITY}→{@code "priority"}, {@code DEFAULT}→{@code "default"},
     * {@code FLEX}→{@code "flex"}; any other tier has no Bedrock value.
     */
    static String serviceTierToWire(ServiceTier tier) {
        return switch (tier) {
            case PRIORITY -> "priority";
            case DEFAULT -> "default";
            case FLEX -> "flex";
            default -> null;
        };
    }

    /**
     * Reverse of {@link #serviceTierToWire}; non-textual or unknown tokens yield {@code null}.
     */
    static ServiceTier parseServiceTier(JsonNode serviceTier) {
        if (serviceTier == null || !serviceTier.isObject()) {
            return null;
        }
        JsonNode type = serviceTier.get("type");
        if (type == null || !type.isTextual()) {
            return null;
        }
        return switch (type.asText()) {
            case "priority" -> ServiceTier.PRIORITY;
            case "default" -> ServiceTier.DEFAULT;
            case "flex" -> ServiceTier.FLEX;
            default -> null;
        };
    }

    /**
     * Ingest variant: a non-textual {@code type} is recorded as a loss; unknown tokens yield
     * {@code null}.
     */
    private static ServiceTier parseServiceTier(JsonNode serviceTier, List<LossEvent> losses) {
        if (serviceTier == null || !serviceTier.isObject()) {
            return null;
        }
        JsonNode typeNode = serviceTier.get("type");
        String type = strictText(typeNode, "/serviceTier/type", "service_tier_type", losses);
        if (type == null) {
            return null;
        }
        // An unknown textual token yields null and records no loss here.
        return switch (type) {
            case "priority" -> ServiceTier.PRIORITY;
            case "default" -> ServiceTier.DEFAULT;
            case "flex" -> ServiceTier.FLEX;
            default -> null;
        };
    }

    private String extractSystemText(JsonNode system, List<LossEvent> losses) {
        if (system == null || !system.isArray()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < system.size(); i++) {
            JsonNode block = system.get(i);
            if (!block.isObject()) {
                continue;
            }
            ObjectNode blockWc = (ObjectNode) block;
            JsonNode textNode = blockWc.remove("text");
            String text = strictText(textNode, "/system/" + i + "/text", "system_text", losses);
            if (text != null) {
                appendText(sb, text);
            }
            // Only text is modeled in a system block; other members are dropped as losses.
            OpenWorldCargo.dropRemainder(blockWc, PROVIDER_ID, REASON_PREFIX + "unknown_field_unanchored", "/system/" + i, losses);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Decomposes one {@code messages[]} member at wire {@code base} ({@code /messages/{i}}) into
     * canonical items. Consecutive text, image and document blocks form one message item; tool
     * use, tool result, reasoning, guard content and unknown blocks each become their own item.
     * The message's own {@code bedrock-converse:*} cargo goes to the first message item emitted
     * for it, and is otherwise dropped as a loss.
     */
    private void decomposeMessage(JsonNode message, List<Item> input, String base, List<LossEvent> losses) {
        if (!message.isObject()) {
            return;
        }
        ObjectNode msgWc = (ObjectNode) message;
        JsonNode roleNode = msgWc.remove("role");
        String role = strictText(roleNode, base + "/role", "message_role", losses);
        if (role == null) {
            return;
        }
        // Any role other than "assistant" yields user items.
        boolean isAssistant = "assistant".equals(role);
        JsonNode content = msgWc.remove("content");
        // The cargo is captured after role and content are removed, so it holds only the message's
        // other members.
        MessageCargo cargo = new MessageCargo(OpenWorldCargo.captureRemainder(msgWc, PREFIX));

        // Example: [text "a", image, toolUse, text "b"] yields a message (a, image) carrying the
        // message cargo, then a function call, then a message (b) with no cargo.
        if (content != null && content.isArray()) {
            List<ContentPart> textualParts = new ArrayList<>();
            for (int j = 0; j < content.size(); j++) {
                JsonNode block = content.get(j);
                if (!block.isObject()) {
                    continue;
                }
                String blockBase = base + "/content/" + j;
                if (block.has("text")) {
                    ObjectNode blockWc = (ObjectNode) block;
                    JsonNode textNode = blockWc.remove("text");
                    String text = strictText(textNode, blockBase + "/text", "message_text", losses);
                    if (text != null) {
                        // The block's remaining members ride the part's metadata.
                        Map<String, JsonNode> blockMeta = OpenWorldCargo.captureRemainder(blockWc, PREFIX);
                        textualParts.add(
                                isAssistant
                                        ? new ContentPart.OutputText(text, null, null, blockMeta)
                                        : new ContentPart.InputText(text, blockMeta));
                    }
                } else if (block.has("toolUse")) {
                    flushTextual(textualParts, isAssistant, input, cargo);
                    ObjectNode blockWc = (ObjectNode) block;
                    JsonNode tu = blockWc.remove("toolUse");
                    if (tu != null && tu.isObject()) {
                        ObjectNode tuWc = (ObjectNode) tu;
                        JsonNode toolUseIdNode = tuWc.remove("toolUseId");
                        String toolUseId = strictText(toolUseIdNode, blockBase + "/toolUse/toolUseId", "tool_use_id", losses);
                        JsonNode nameNode = tuWc.remove("name");
                        String name = strictText(nameNode, blockBase + "/toolUse/name", "tool_use_name", losses);
                        JsonNode inputNode = tuWc.remove("input");
                        // A missing input becomes "{}"; any JSON value present is kept as its JSON
                        // text.
                        String args = inputNode == null ? "{}" : inputNode.toString();
                        // The block's and the toolUse object's remaining members ride the item.
                        Map<String, JsonNode> blockMeta =
                                BedrockConverseCargo.merge(
                                        OpenWorldCargo.captureRemainder(blockWc, PREFIX),
                                        OpenWorldCargo.captureRemainderNested(tuWc, "toolUse", PREFIX));
                        // Both id and name must be textual, otherwise no item is emitted.
                        if (toolUseId != null && name != null) {
                            input.add(new FunctionCallItem(null, toolUseId, name, args, null, blockMeta));
                        }
                    }
                } else if (block.has("toolResult")) {
                    flushTextual(textualParts, isAssistant, input, cargo);
                    ObjectNode blockWc = (ObjectNode) block;
                    JsonNode tr = blockWc.remove("toolResult");
                    if (tr != null && tr.isObject()) {
                        ObjectNode trWc = (ObjectNode) tr;
                        JsonNode toolUseIdNode = trWc.remove("toolUseId");
                        String toolUseId = strictText(toolUseIdNode, blockBase + "/toolResult/toolUseId", "tool_result_id", losses);
                        JsonNode trContent = trWc.remove("content");
                        FunctionCallOutputValue value = readToolResult(trContent, blockBase + "/toolResult/content", losses);
                        // The block's and the toolResult object's remaining members ride the item.
                        Map<String, JsonNode> blockMeta =
                                BedrockConverseCargo.merge(
                                        OpenWorldCargo.captureRemainder(blockWc, PREFIX),
                                        OpenWorldCargo.captureRemainderNested(trWc, "toolResult", PREFIX));
                        // A null value (content with nothing readable) emits no item.
                        if (toolUseId != null && value != null) {
                            input.add(new FunctionCallOutputItem(null, toolUseId, value, null, blockMeta));
                        }
                    }
                } else if (block.has("image")) {
                    ContentPart img = readImage(block, blockBase, losses);
                    if (img != null) {
                        textualParts.add(img);
                    }
                } else if (block.has("document")) {
                    ContentPart doc = readDocument(block, blockBase, losses);
                    if (doc != null) {
                        textualParts.add(doc);
                    }
                } else if (block.has("reasoningContent")) {
                    flushTextual(textualParts, isAssistant, input, cargo);
                    ReasoningItem reasoning = readRequestReasoning(block, blockBase, losses);
                    if (reasoning != null) {
                        input.add(reasoning);
                    }
                } else if (block.has("guardContent")) {
                    // Guard content becomes a bedrock-converse provider part in its own message.
                    flushTextual(textualParts, isAssistant, input, cargo);
                    ObjectNode blockWc = (ObjectNode) block;
                    JsonNode guardNode = blockWc.remove("guardContent");
                    // A non-object guardContent emits no item.
                    if (guardNode != null && guardNode.isObject()) {
                        Map<String, JsonNode> data = new LinkedHashMap<>();
                        guardNode.fields().forEachRemaining(f -> data.put(f.getKey(), f.getValue()));
                        input.add(new MessageItem(
                                null,
                                isAssistant ? MessageItem.Role.ASSISTANT : MessageItem.Role.USER,
                                List.of(new ContentPart.ProviderContentPart(
                                        PROVIDER_ID,
                                        GUARD_CONTENT_SUBTYPE,
                                        data,
                                        OpenWorldCargo.captureRemainder(blockWc, PREFIX))),
                                null,
                                null,
                                cargo.take()));
                    }
                } else {
                    // Any other block is kept verbatim as a provider part in its own message.
                    flushTextual(textualParts, isAssistant, input, cargo);
                    input.add(new MessageItem(
                            null,
                            isAssistant ? MessageItem.Role.ASSISTANT : MessageItem.Role.USER,
                            List.of(unknownBlockPart(block)),
                            null,
                            null,
                            cargo.take()));
                }
            }
            flushTextual(textualParts, isAssistant, input, cargo);
        }
        // Message cargo not taken by any item is dropped as a loss.
        cargo.dropRemaining(base, losses);
    }

    /**
     * Wraps an unknown content block verbatim (deep-copied members) as a {@code bedrock-converse}
     * {@link ContentPart.ProviderContentPart} whose subtype is the block's first key.
     */
    static ContentPart.ProviderContentPart unknownBlockPart(JsonNode block) {
        Map<String, JsonNode> data = new LinkedHashMap<>();
        block.fields().forEachRemaining(f -> data.put(f.getKey(), f.getValue().deepCopy()));
        // The subtype is the first key, or "unknown" for an empty block. verbatimBlock writes the
        // data back, so the keys reappear unchanged on egress.
        String subtype = block.fieldNames().hasNext() ? block.fieldNames().next() : "unknown";
        return new ContentPart.ProviderContentPart(PROVIDER_ID, subtype, data, null);
    }

    /** Emits a provider part's data, deep-copied, as one content block. */
    static ObjectNode verbatimBlock(ContentPart.ProviderContentPart pcp) {
        ObjectNode block = JNF.objectNode();
        pcp.data().forEach((k, v) -> block.set(k, v.deepCopy()));
        return block;
    }

    /** Flushes buffered text/image/document parts into a message item (no-op when the buffer is empty). */
    private void flushTextual(
                List<ContentPart> parts, boolean isAssistant, List<Item> input, MessageCargo cargo) {
        if (parts.isEmpty()) {
            return;
        }
        // Only the first item of a message receives the message cargo, because take() returns null
        // afterwards.
        input.add(new MessageItem(
                null,
                isAssistant ? MessageItem.Role.ASSISTANT : MessageItem.Role.USER,
                List.copyOf(parts),
                null,
                null,
                (cargo == null) ? null : cargo.take()));
        parts.clear();
    }

    /**
     * Converts a Bedrock inline {@code image} block to a canonical {@link ContentPart.InputImage}
     * with a {@code data:image/<format>;base64,<bytes>} URL; an image without format or bytes
     * yields {@code null}.
     */
    private ContentPart readImage(JsonNode block, String base, List<LossEvent> losses) {
        ObjectNode blockWc = (ObjectNode) block;
        JsonNode image = blockWc.remove("image");
        if (image == null || !image.isObject()) {
            return null;
        }
        ObjectNode imageWc = (ObjectNode) image;
        JsonNode formatNode = imageWc.remove("format");
        // The format is removed and checked before source, so a non-textual format is recorded
        // even when the source is missing.
        String format = strictText(formatNode, base + "/image/format", "image_format", losses);
        JsonNode source = imageWc.remove("source");
        if (source == null || !source.isObject()) {
            return null;
        }
        ObjectNode sourceWc = (ObjectNode) source;
        JsonNode bytesNode = sourceWc.remove("bytes");
        String bytes = strictText(bytesNode, base + "/image/source/bytes", "image_bytes", losses);
        if (bytes == null || format == null) {
            return null;
        }
        String mediaType = "image/" + format;
        // Example: format "png" with bytes "QUJD" gives "data:image/png;base64,QUJD". imageBlock
        // strips "image/" on egress and gets "png" back.
        String url = "data:" + mediaType + ";base64," + bytes;
        // Remaining members of the block, image and source objects ride the part.
        Map<String, JsonNode> blockMeta =
                BedrockConverseCargo.merge(
                        OpenWorldCargo.captureRemainder(blockWc, PREFIX),
                        OpenWorldCargo.captureRemainderNested(imageWc, "image", PREFIX),
                        OpenWorldCargo.captureRemainderNested(sourceWc, "image/source", PREFIX));
        return new ContentPart.InputImage(url, null, mediaType, blockMeta);
    }

    /**
     * Converts a Bedrock inline {@code document} block to a canonical {@link ContentPart.InputFile}
     * with a {@code data:<mediaType>;base64,<bytes>} URL derived from the {@code format}; the
     * {@code name} becomes the filename and a true {@code citations.enabled} is recorded as
     * {@link BedrockConverseMetadata#CITATIONS_ENABLED}. A document without bytes, format or name
     * yields {@code null}.
     */
    private ContentPart readDocument(JsonNode block, String base, List<LossEvent> losses) {
        ObjectNode blockWc = (ObjectNode) block;
        JsonNode document = blockWc.remove("document");
        if (document == null || !document.isObject()) {
            return null;
        }
        ObjectNode docWc = (ObjectNode) document;
        JsonNode source = docWc.remove("source");
        if (source == null || !source.isObject()) {
            return null;
        }
        ObjectNode sourceWc = (ObjectNode) source;
        JsonNode bytesNode = sourceWc.remove("bytes");
        String bytes = strictText(bytesNode, base + "/document/source/bytes", "document_bytes", losses);
        JsonNode formatNode = docWc.remove("format");
        String format = strictText(formatNode, base + "/document/format", "document_format", losses);
        // The media type is derived before the null check and is used only when all three values
        // are present.
        String mediaType = mediaTypeForFormat(format);
        JsonNode nameNode = docWc.remove("name");
        String name = strictText(nameNode, base + "/document/name", "document_name", losses);
        if (bytes == null || format == null || name == null) {
            return null;
        }
        // Example: format "csv" gives "data:text/csv;base64,<bytes>", which documentFormat maps
        // back to "csv". For doc, docx, xls and xlsx, documentFormat uses the filename extension
        // or else "doc" or "xls"; unknown formats come from the extension or default to "txt".
        String url = "data:" + mediaType + ";base64," + bytes;
        // A non-boolean citations.enabled is dropped as a loss; remaining members of the block,
        // document, source and citations objects ride the part.
        JsonNode citations = docWc.remove("citations");
        JsonNode enabledNode = (citations != null && citations.isObject()) ? citations.get("enabled") : null;
        // enabled is removed before the remainder is captured, so it is not carried twice. Only
        // true is recorded; false and absent both leave no flag.
        Boolean citationsEnabled = strictBoolean(enabledNode, base + "/document/citations/enabled", "citations_enabled", losses);
        ObjectNode citationsWc = (citations != null && citations.isObject()) ? (ObjectNode) citations : null;
        if (citationsWc != null) {
            citationsWc.remove("enabled");
        }
        Map<String, JsonNode> providerMetadata =
                BedrockConverseCargo.merge(
                        OpenWorldCargo.captureRemainder(blockWc, PREFIX),
                        OpenWorldCargo.captureRemainderNested(docWc, "document", PREFIX),
                        OpenWorldCargo.captureRemainderNested(sourceWc, "document/source", PREFIX),
                        (citationsWc != null) ? OpenWorldCargo.captureRemainderNested(citationsWc, "document/citations", PREFIX) : null);
        if (Boolean.TRUE.equals(citationsEnabled)) {
            providerMetadata = (providerMetadata == null) ? new LinkedHashMap<>() : providerMetadata;
            providerMetadata.put(BedrockConverseMetadata.CITATIONS_ENABLED.key(), BooleanNode.TRUE);
        }
        return new ContentPart.InputFile(url, mediaType, name, null, providerMetadata);
    }

    /**
     * Maps a Converse document {@code format} to a media type for the reconstructed data URL; an
     * unrecognized format maps to {@code application/octet-stream}.
     */
    private static String mediaTypeForFormat(String format) {
        if (format == null) {
            return null;
        }
        // The lookup ignores letter case: "PDF" and "pdf" both give application/pdf.
        return switch (format.toLowerCase(Locale.ROOT)) {
            case "pdf" -> "application/pdf";
            case "txt" -> "text/plain";
            case "md" -> "text/markdown";
            case "html" -> "text/html";
            case "csv" -> "text/csv";
            case "doc", "docx" -> "application/msword";
            case "xls", "xlsx" -> "application/vnd.ms-excel";
            default -> "application/octet-stream";
        };
    }

    /** Request-side reasoning reader: {@link #readReasoning} with no item status. */
    private static ReasoningItem readRequestReasoning(JsonNode block, String base, List<LossEvent> losses) {
        return readReasoning(block, null, base, losses);
    }

    /**
     * Reads a {@code reasoningContent} block into a {@link ReasoningItem}. A {@code redactedContent}
     * block without {@code reasoningText} becomes an item with the redacted bytes as encrypted
     * content and the {@code block_type=redactedContent} marker; a {@code reasoningText} block
     * becomes a summary with its signature as encrypted content. A non-textual reasoning text
     * yields {@code null}; a block without a {@code reasoningContent} object yields an empty item.
     */
    static ReasoningItem readReasoning(JsonNode block, ItemStatus status, String base, List<LossEvent> losses) {
        ObjectNode blockWc = (ObjectNode) block;
        JsonNode reasoningContent = blockWc.remove("reasoningContent");
        if (reasoningContent != null && reasoningContent.isObject()) {
            ObjectNode rcWc = (ObjectNode) reasoningContent;
            JsonNode reasoningText = rcWc.remove("reasoningText");
            // The redacted shape applies only when reasoningText is absent.
            JsonNode redacted = rcWc.get("redactedContent");
            // When both are present, reasoningText wins, and redactedContent stays in the
            // reasoningContent remainder as cargo.
            if (reasoningText == null && redacted != null) {
                // A non-textual redactedContent stays in the remainder rather than the item.
                Map<String, JsonNode> meta = new LinkedHashMap<>();
                boolean textual = redacted.isTextual();
                if (textual) {
                    rcWc.remove("redactedContent");
                }
                Map<String, JsonNode> swept =
                        BedrockConverseCargo.merge(
                                OpenWorldCargo.captureRemainder(blockWc, PREFIX),
                                OpenWorldCargo.captureRemainderNested(rcWc, "reasoningContent", PREFIX));
                if (swept != null) {
                    meta.putAll(swept);
                }
                // The marker is put after the captured cargo, so it overrides any captured key of
                // the same name.
                meta.put(BLOCK_TYPE_KEY, JNF.textNode(REDACTED_CONTENT_BLOCK_TYPE));
                return new ReasoningItem(
                        null, List.of(), null, textual ? redacted.asText() : null, status, meta);
            }
            // text starts as "", so a reasoningContent with neither member, or with a non-object
            // reasoningText, yields an item with one empty summary text. A reasoningText object
            // whose text is missing or non-textual yields null.
            String text = "";
            String signature = null;
            ObjectNode rtWc = null;
            if (reasoningText != null && reasoningText.isObject()) {
                rtWc = (ObjectNode) reasoningText;
                JsonNode textNode = rtWc.remove("text");
                text = strictText(textNode, base + "/reasoningContent/reasoningText/text", "reasoning_text", losses);
                JsonNode sigNode = rtWc.remove("signature");
                signature = strictText(sigNode, base + "/reasoningContent/reasoningText/signature", "reasoning_signature", losses);
            }
            if (text == null) {
                return null;
            }
            // Remaining members of the block, reasoningContent and reasoningText objects ride the item.
            Map<String, JsonNode> blockMeta =
                    BedrockConverseCargo.merge(
                            OpenWorldCargo.captureRemainder(blockWc, PREFIX),
                            OpenWorldCargo.captureRemainderNested(rcWc, "reasoningContent", PREFIX),
                            (rtWc != null) ? OpenWorldCargo.captureRemainderNested(rtWc, "reasoningContent/reasoningText", PREFIX) : null);
            // The signature becomes encryptedContent; reasoningBlock writes encryptedContent back
            // as the signature on egress.
            return new ReasoningItem(
                    null,
                    List.of(new ContentPart.SummaryText(text, null)),
                    null,
                    signature,
                    status,
                    blockMeta);
        }
        // A block without a reasoningContent object gives an empty item with no cargo.
        return new ReasoningItem(null, List.of(), null, null, status, null);
    }

    /**
     * Reads {@code toolResult.content[]} into a canonical output value. A list with any image or
     * document becomes {@link FunctionCallOutputValue.Parts} (text and json as input text, images,
     * documents); otherwise the text blocks are joined into a string, or, without text, the first
     * json block's JSON text is used. A non-array content yields an empty string; content that
     * yields nothing yields {@code null}.
     */
    private @org.jspecify.annotations.Nullable FunctionCallOutputValue readToolResult(JsonNode content, String nativeBase, List<LossEvent> losses) {
        if (content == null || !content.isArray()) {
            return FunctionCallOutputValue.of("");
        }
        boolean hasRich = false;
        for (JsonNode block : content) {
            // A single image or document switches the whole list to parts.
            if (block.has("image") || block.has("document")) {
                hasRich = true;
                break;
            }
        }
        if (hasRich) {
            List<ContentPart> parts = new ArrayList<>();
            for (int k = 0; k < content.size(); k++) {
                JsonNode block = content.get(k);
                if (block.has("text")) {
                    ObjectNode blockWc = (ObjectNode) block;
                    JsonNode textNode = blockWc.remove("text");
                    String text = strictText(textNode, nativeBase + "/" + k + "/text", "tool_result_text", losses);
                    if (text != null) {
                        parts.add(new ContentPart.InputText(text, OpenWorldCargo.captureRemainder(blockWc, PREFIX)));
                    }
                } else if (block.has("json")) {
                    ObjectNode blockWc = (ObjectNode) block;
                    JsonNode jsonNode = blockWc.remove("json");
                    // A json block travels as its JSON text in an input text part.
                    parts.add(new ContentPart.InputText(jsonNode.toString(), OpenWorldCargo.captureRemainder(blockWc, PREFIX)));
                } else if (block.has("image")) {
                    ContentPart img = readImage(block, nativeBase + "/" + k, losses);
                    if (img != null) {
                        parts.add(img);
                    }
                } else if (block.has("document")) {
                    ContentPart doc = readDocument(block, nativeBase + "/" + k, losses);
                    if (doc != null) {
                        parts.add(doc);
                    }
                }
            }
            return parts.isEmpty() ? null : FunctionCallOutputValue.of(parts);
        }
        // Text/json only: remaining block members are dropped as losses.
        StringBuilder sb = new StringBuilder();
        JsonNode jsonPayload = null;
        for (int k = 0; k < content.size(); k++) {
            JsonNode block = content.get(k);
            if (block.has("text")) {
                ObjectNode blockWc = (ObjectNode) block;
                JsonNode textNode = blockWc.remove("text");
                String text = strictText(textNode, nativeBase + "/" + k + "/text", "tool_result_text", losses);
                if (text != null) {
                    appendText(sb, text);
                }
                OpenWorldCargo.dropRemainder(
                        blockWc,
                        PROVIDER_ID,
                        REASON_PREFIX + "unknown_field_unanchored",
                        nativeBase + "/" + k,
                        losses);
            } else if (block.has("json")) {
                ObjectNode blockWc = (ObjectNode) block;
                JsonNode jsonNode = blockWc.remove("json");
                // Only the first json block is kept, and it is used only when there is no text.
                // [{json:{a:1}},{json:{b:2}}] gives "{\"a\":1}", and [{text:"x"},{json:{a:1}}]
                // gives "x".
                if (jsonPayload == null) {
                    jsonPayload = jsonNode;
                }
                OpenWorldCargo.dropRemainder(
                        blockWc,
                        PROVIDER_ID,
                        REASON_PREFIX + "unknown_field_unanchored",
                        nativeBase + "/" + k,
                        losses);
            }
        }
        if (sb.length() == 0 && jsonPayload != null) {
            return FunctionCallOutputValue.of(jsonPayload.toString());
        }
        // Non-empty content with nothing readable yields no value.
        if (sb.length() == 0 && !content.isEmpty()) {
            return null;
        }
        // An empty content array reaches this line and yields "".
        return FunctionCallOutputValue.of(sb.toString());
    }

    private InferenceConfig parseInferenceConfig(JsonNode ic, List<LossEvent> losses) {
        if (ic == null || !ic.isObject()) {
            return null;
        }
        ObjectNode icWc = (ObjectNode) ic;
        Integer maxTokens = null;
        JsonNode maxTokensNode = icWc.remove("maxTokens");
        if (maxTokensNode != null) {
            if (JsonNumbers.isRepresentableAsInt(maxTokensNode)) {
                maxTokens = maxTokensNode.asInt();
            } else {
                losses.add(LossEvent.dropped(
                        PROVIDER_ID,
                        "/inferenceConfig/maxTokens",
                        REASON_PREFIX + "max_tokens_unusable_value",
                        maxTokensNode,
                        PathDomain.NATIVE_SOURCE,
                        Phase.INGEST));
            }
        }
        BigDecimal temperature = usableDecimal(icWc, "temperature", REASON_PREFIX + "temperature_unusable_value", losses);
        BigDecimal topP = usableDecimal(icWc, "topP", REASON_PREFIX + "top_p_unusable_value", losses);
        List<String> stop = null;
        JsonNode stopNode = icWc.remove("stopSequences");
        // A non-array value is dropped whole, and non-text entries are dropped one by one. An
        // empty array, or one whose entries were all dropped, yields no stop list.
        if (stopNode != null && !stopNode.isArray()) {
            drop(stopNode, "/inferenceConfig/stopSequences", "stop_sequences", losses);
        } else if (stopNode != null && !stopNode.isEmpty()) {
            stop = new ArrayList<>();
            for (int i = 0; i < stopNode.size(); i++) {
                String value =
                        strictText(stopNode.get(i), "/inferenceConfig/stopSequences/" + i, "stop_sequences", losses);
                if (value != null) {
                    stop.add(value);
                }
            }
            if (stop.isEmpty()) {
                stop = null;
            }
        }
        // The removed members stay consumed even when this returns null; whatever is left in the
        // zone travels in the inferenceConfig_extra carrier.
        if (maxTokens == null && temperature == null && topP == null && stop == null) {
            return null;
        }
        // topK is not read here; toCanonical lifts it from additionalModelRequestFields.top_k.
        return new InferenceConfig(temperature, topP, maxTokens, null, null, null, stop, null, null);
    }

    private static @org.jspecify.annotations.Nullable BigDecimal usableDecimal(ObjectNode ic, String field, String reasonCode, List<LossEvent> losses) {
        // The field is removed whether or not it is usable, so an unusable value is recorded once
        // and is not copied into the carrier.
        JsonNode value = ic.remove(field);
        if (value == null) {
            return null;
        }
        if (JsonNumbers.isRepresentableAsDecimal(value)) {
            return value.decimalValue();
        }
        losses.add(LossEvent.dropped(
                PROVIDER_ID,
                "/inferenceConfig/" + field,
                reasonCode,
                value,
                PathDomain.NATIVE_SOURCE,
                Phase.INGEST));
        return null;
    }

    private List<ToolSpec> parseTools(JsonNode toolConfig, List<LossEvent> losses) {
        if (toolConfig == null || !toolConfig.isObject()) {
            return null;
        }
        JsonNode tools = ((ObjectNode) toolConfig).remove("tools");
        if (tools == null || !tools.isArray() || tools.isEmpty()) {
            return null;
        }
        List<ToolSpec> specs = new ArrayList<>();
        for (int i = 0; i < tools.size(); i++) {
            JsonNode entry = tools.get(i);
            // Entries that are not objects, or that have no toolSpec object, are skipped without a
            // loss.
            if (!entry.isObject()) {
                continue;
            }
            ObjectNode entryWc = (ObjectNode) entry;
            JsonNode toolSpec = entryWc.remove("toolSpec");
            if (toolSpec == null || !toolSpec.isObject()) {
                continue;
            }
            ObjectNode tsWc = (ObjectNode) toolSpec;
            JsonNode nameNode = tsWc.remove("name");
            String name = strictText(nameNode, "/toolConfig/tools/" + i + "/toolSpec/name", "tool_name", losses);
            JsonNode descNode = tsWc.remove("description");
            String description =
                    strictText(descNode, "/toolConfig/tools/" + i + "/toolSpec/description", "tool_description", losses);
            JsonNode parameters = null;
            JsonNode inputSchema = tsWc.remove("inputSchema");
            ObjectNode inputSchemaWc = null;
            if (inputSchema != null && inputSchema.isObject()) {
                inputSchemaWc = (ObjectNode) inputSchema;
                JsonNode jsonNode = inputSchemaWc.remove("json");
                if (jsonNode != null) {
                    parameters = jsonNode;
                }
            }
            // Remaining members of the entry, toolSpec and inputSchema objects ride the tool.
            Map<String, JsonNode> toolMeta =
                    BedrockConverseCargo.merge(
                            OpenWorldCargo.captureRemainder(entryWc, PREFIX),
                            OpenWorldCargo.captureRemainderNested(tsWc, "toolSpec", PREFIX),
                            (inputSchemaWc != null) ? OpenWorldCargo.captureRemainderNested(inputSchemaWc, "toolSpec/inputSchema", PREFIX) : null);
            // A tool without a textual name is omitted along with its cargo.
            if (name != null) {
                specs.add(new ToolSpec(name, description, parameters, null, toolMeta));
            }
        }
        return specs.isEmpty() ? null : specs;
    }

    /**
     * Parses {@code toolConfig.toolChoice}: {@code auto} → {@link ToolChoice.Auto},
     * {@code any} → {@link ToolChoice.Required}, {@code tool} → {@link ToolChoice.Named}. A
     * {@code tool} without a textual name yields {@code null}; any other directive is dropped as
     * a loss.
     */
    private ToolChoice parseToolChoice(JsonNode toolConfig, List<LossEvent> losses) {
        if (toolConfig == null || !toolConfig.isObject()) {
            return null;
        }
        JsonNode tc = ((ObjectNode) toolConfig).remove("toolChoice");
        if (tc == null || !tc.isObject()) {
            return null;
        }
        ObjectNode tcWc = (ObjectNode) tc;
        // The first of auto, any, tool found wins, and sibling members become cargo of that
        // choice.
        if (tcWc.has("auto")) {
            JsonNode autoNode = tcWc.remove("auto");
            return new ToolChoice.Auto(BedrockConverseCargo.merge(
                    OpenWorldCargo.captureRemainder(tcWc, PREFIX),
                    (autoNode != null && autoNode.isObject())
                            ? OpenWorldCargo.captureRemainderNested((ObjectNode) autoNode, "auto", PREFIX) : null));
        }
        if (tcWc.has("any")) {
            // any ↔ required.
            JsonNode anyNode = tcWc.remove("any");
            return new ToolChoice.Required(BedrockConverseCargo.merge(
                    OpenWorldCargo.captureRemainder(tcWc, PREFIX),
                    (anyNode != null && anyNode.isObject())
                            ? OpenWorldCargo.captureRemainderNested((ObjectNode) anyNode, "any", PREFIX) : null));
        }
        if (tcWc.has("tool")) {
            JsonNode toolNode = tcWc.remove("tool");
            ObjectNode toolWc = (toolNode != null && toolNode.isObject()) ? (ObjectNode) toolNode : null;
            JsonNode nameNode = (toolWc != null) ? toolWc.remove("name") : null;
            String name = strictText(nameNode, "/toolConfig/toolChoice/tool/name", "tool_choice_name", losses);
            // A tool choice without a textual name yields null, and its remaining members are not
            // captured.
            if (name == null) {
                return null;
            }
            return new ToolChoice.Named(
                    name,
                    BedrockConverseCargo.merge(
                            OpenWorldCargo.captureRemainder(tcWc, PREFIX),
                            (toolWc != null) ? OpenWorldCargo.captureRemainderNested(toolWc, "tool", PREFIX) : null));
        }
        losses.add(LossEvent.droppedAt(
                PROVIDER_ID,
                "/toolConfig/toolChoice",
                REASON_PREFIX + "unknown_tool_choice",
                tc,
                PathDomain.NATIVE_SOURCE,
                Phase.INGEST,
                "/toolConfig/toolChoice"));
        return null;
    }

    // ---- value-class loss helpers (PathDomain.NATIVE_SOURCE) ----

    /** Text value, or null with a loss recorded for a non-text value. */
    private static @org.jspecify.annotations.Nullable String strictText(JsonNode value, String path, String reasonStem, List<LossEvent> losses) {
        // An absent value gives null with no loss. A JSON null is present but not textual, so it
        // is recorded.
        if (value == null) {
            return null;
        }
        if (value.isTextual()) {
            return value.asText();
        }
        drop(value, path, reasonStem, losses);
        return null;
    }

    /** Boolean value, or null with a loss recorded for a non-boolean value. */
    private static @org.jspecify.annotations.Nullable Boolean strictBoolean(JsonNode value, String path, String reasonStem, List<LossEvent> losses) {
        if (value == null) {
            return null;
        }
        if (value.isBoolean()) {
            return value.booleanValue();
        }
        drop(value, path, reasonStem, losses);
        return null;
    }

    private static void drop(JsonNode value, String path, String reasonStem, List<LossEvent> losses) {
        // The reason is built from the stem, e.g. stem "tool_name" gives
        // "bedrock_converse_tool_name_unusable_value".
        losses.add(LossEvent.dropped(
                PROVIDER_ID,
                path,
                REASON_PREFIX + reasonStem + "_unusable_value",
                value,
                PathDomain.NATIVE_SOURCE,
                Phase.INGEST));
    }

    /**
     * Message-level cargo, handed to the first item that takes it; cargo left over is dropped as
     * losses.
     */
    private static final class MessageCargo {
        private java.util.Map<String, JsonNode> pending;

        MessageCargo(java.util.Map<String, JsonNode> cargo) {
            this.pending = cargo;
        }

        /**
         * The cargo is handed over once; every later caller gets null.
         */
        java.util.Map<String, JsonNode> take() {
            java.util.Map<String, JsonNode> p = pending;
            pending = null;
            return p;
        }

        void dropRemaining(String messageBase, List<LossEvent> losses) {
            if (pending == null) {
                return;
            }
            for (var e : pending.entrySet()) {
                // This assumes every pending key starts with PREFIX. Example:
                // "bedrock-converse:foo" on /messages/2 is recorded at /messages/2/foo.
                String nativeKey = e.getKey().substring(PREFIX.length());
                String pointer = messageBase + "/" + nativeKey;
                losses.add(LossEvent.droppedAt(
                        PROVIDER_ID,
                        pointer,
                        REASON_PREFIX + "unknown_field_unanchored",
                        e.getValue(),
                        PathDomain.NATIVE_SOURCE,
                        Phase.INGEST,
                        pointer));
            }
            pending = null;
        }
    }

}
