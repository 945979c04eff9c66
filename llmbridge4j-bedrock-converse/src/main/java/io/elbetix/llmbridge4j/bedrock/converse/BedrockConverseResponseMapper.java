package io.elbetix.llmbridge4j.bedrock.converse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.bedrock.converse.internal.BedrockConverseCargo;
import io.elbetix.llmbridge4j.bedrock.converse.internal.BedrockConverseCitationHelper;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.InputTokensDetails;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.CreatedAtProvenance;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.IncompleteDetails;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.core.util.OpenWorldCargo;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;

import java.time.InstantSource;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Maps between a Bedrock Converse {@code ConverseResponse} and {@link LlmResponse}.
 *
 * <p>Native members read: {@code output.message.content[]}, {@code stopReason},
 * {@code usage}, {@code serviceTier}. Bedrock has no envelope-level id / model /
 * error / created_at.
 *
 * <h2>stop_reason lossy fan-in</h2>
 *
 * <p>The mapping preserves direction (max_tokens / guardrail_intervened /
 * model_context_window_exceeded → {@link ResponseStatus#INCOMPLETE}) and keeps
 * the precise value in {@link BedrockConverseMetadata#STOP_REASON} so it can be
 * restored on egress:
 *
 * <ul>
 *   <li>{@code end_turn} → {@link ResponseStatus#COMPLETED}</li>
 *   <li>{@code tool_use} → {@link ResponseStatus#COMPLETED}</li>
 *   <li>{@code stop_sequence} → {@link ResponseStatus#COMPLETED}</li>
 *   <li>{@code max_tokens} → {@link ResponseStatus#INCOMPLETE}</li>
 *   <li>{@code guardrail_intervened} → {@link ResponseStatus#INCOMPLETE}</li>
 *   <li>{@code content_filtered} → {@link ResponseStatus#INCOMPLETE}</li>
 *   <li>{@code model_context_window_exceeded} → INCOMPLETE</li>
 *   <li>{@code malformed_model_output} → INCOMPLETE</li>
 *   <li>{@code malformed_tool_use} → INCOMPLETE</li>
 * </ul>
 */
public final class BedrockConverseResponseMapper {

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    /** No-service-tier-representation reason code for {@link LossEvent#dropped} events. */
    static final String NO_SERVICE_TIER_VALUE_REASON = "bedrock_converse_no_service_tier_value";

    /** No-message-phase-representation reason code for {@link LossEvent#dropped} events. */
    static final String NO_MESSAGE_PHASE_REASON = "bedrock_converse_no_message_phase";

    /**
     * These keys are removed from egress metadata on both the error and the normal path.
     * enumerateDrops reports them when they are not reserved.
     */
    private static final java.util.Set<String> STREAM_ONLY_RESPONSE_METADATA_KEYS = java.util.Set.of(
            BedrockConverseMetadata.STREAM_ERROR_ORIGINAL_STATUS_CODE.key(),
            BedrockConverseMetadata.STREAM_ERROR_ORIGINAL_MESSAGE.key()
    );

    /**
     * Reserved carrier key (under the {@code "bedrock-converse:"} prefix) for
     * unknown {@code ConverseUsage} members.
     */
    private static final String USAGE_EXTRA = "usage_extra";

    /**
     * Reserved service-tier-extras carrier key (sibling of {@link #USAGE_EXTRA}).
     */
    private static final String SERVICE_TIER_EXTRA = "serviceTier_extra";

    /** Namespaced metadata key under which the service-tier extras carrier is stored. */
    static final String SERVICE_TIER_EXTRA_METADATA_KEY = "bedrock-converse:serviceTier_extra";

    private final ObjectMapper mapper;
    private final InstantSource clock;

    public BedrockConverseResponseMapper(ObjectMapper mapper) {
        this(mapper, InstantSource.system());
    }

    public BedrockConverseResponseMapper(ObjectMapper mapper, InstantSource clock) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    // -- ingest ----------------------------------------------------------------

    public LlmResponse toCanonical(JsonNode nativeResponse, List<LossEvent> losses) {
        // The walk removes known members as it reads them, so it works on a copy. nativeResponse
        // stays intact for putReservedCarrier below. A non-object root fails this cast with
        // ClassCastException.
        ObjectNode wc = (ObjectNode) nativeResponse.deepCopy();

        JsonNode stopReasonNode = wc.remove("stopReason");
        String stopReason = strictText(stopReasonNode, "/stopReason", "stop_reason", losses);
        ResponseStatus status = mapStopReasonToStatus(stopReason);
        IncompleteDetails incompleteDetails = mapIncompleteDetails(stopReason);

        List<Item> output = new ArrayList<>();
        JsonNode outputNode = wc.remove("output");
        JsonNode message = null;
        // A present output that is not an object is reported once and no message is read from it.
        if (outputNode != null && !outputNode.isObject()) {
            // Present-but-unusable verbatim → one StrictDrop (no landing to
            // restore from). Absent → treated as no message (ingest absence is
            // not a loss).
            drop(outputNode, "/output", "output", losses);
        } else if (outputNode != null) {
            // Known envelope member captured.
            message = ((ObjectNode) outputNode).remove("message");
            // After message is taken, any other members of output are reported as dropped rather
            // than carried.
            OpenWorldCargo.dropRemainder(
                    (ObjectNode) outputNode, "bedrock-converse",
                    "bedrock_converse_unknown_field_unanchored", "/output", losses);
        }

        if (message != null && !message.isObject()) {
            // Present-but-unusable verbatim → one StrictDrop (no landing to
            // restore from). Absent → treated as no message (ingest absence is
            // not a loss).
            drop(message, "/output/message", "output_message", losses);
        } else if (message != null) {
            decomposeMessage(message, output, losses);
        }

        // cacheWriteInputTokens has no canonical field (canonical Usage carries
        // cached_input_tokens only); it lives in
        // {@code BedrockConverseMetadata.CACHE_WRITE_INPUT_TOKENS}.
        JsonNode usageNode = wc.remove("usage");
        JsonNode cacheWriteNode = null;
        if (usageNode != null && usageNode.isObject()) {
            // Removed before mapUsage and before remainingMembers(usageNode), so the counter is
            // neither rejected as an unknown usage member nor duplicated into usage_extra.
            cacheWriteNode = ((ObjectNode) usageNode).remove("cacheWriteInputTokens");
        }
        Usage usage = mapUsage(usageNode, losses);

        JsonNode serviceTierNode = wc.remove("serviceTier");
        ServiceTier serviceTier = parseServiceTier(serviceTierNode, losses);
        if (serviceTierNode != null && serviceTierNode.isObject()) {
            // `type` IS the representable service_tier value, consumed above
            // (parseServiceTier). Removing it here keeps it from being captured
            // again as serviceTier_extra; only unknown members of the
            // serviceTier object remain.
            ((ObjectNode) serviceTierNode).remove("type");
        }

        // Remaining wire keys (open-world pass-through) → metadata with the
        // bedrock-converse: prefix.
        Map<String, JsonNode> metadata = ProviderMetadata.extractFromWorkingCopy(
                wc, "bedrock-converse:", "bedrock-converse", losses);

        // Unknown usage and serviceTier members are stashed in reserved
        // carrier keys.
        metadata = ProviderMetadata.putReservedCarrier(metadata, nativeResponse, "bedrock-converse:", USAGE_EXTRA,
                remainingMembers(usageNode), "bedrock-converse", losses);
        // remainingMembers sees only what is left after the known usage and serviceTier members
        // were removed above. Reordering those removals after this call would duplicate known
        // values into the carriers.
        metadata = ProviderMetadata.putReservedCarrier(metadata, nativeResponse, "bedrock-converse:",
                SERVICE_TIER_EXTRA, remainingMembers(serviceTierNode), "bedrock-converse", losses);

        // Bedrock carries no created_at, so the time comes from the injected clock in epoch
        // seconds and is marked RECEPTION.
        LlmResponse.Builder builder = LlmResponse.builder()
                .createdAt(clock.instant().getEpochSecond())
                .createdAtProvenance(CreatedAtProvenance.RECEPTION)
                .status(status)
                .incompleteDetails(incompleteDetails)
                .output(output)
                .usage(usage)
                .metadata(metadata);
        builder.serviceTier(serviceTier);

        // Stop-reason pinpoint, so the exact value round-trips without
        // depending on the lossy status fan-in.
        if (stopReason != null) {
            // Stored apart from incompleteDetails, which cannot tell the three natives in each
            // INCOMPLETE bucket apart.
            builder.metadata(BedrockConverseMetadata.STOP_REASON.key(), JNF.textNode(stopReason));
        }

        // Cache-write counter — only kept when usage was present.
        Integer cacheWrite = strictInt(cacheWriteNode, "/usage/cacheWriteInputTokens", "cache_write_input_tokens", losses);
        // mapUsage returns null when inputTokens or outputTokens is missing or invalid. A valid
        // cacheWriteInputTokens is then not kept.
        if (usage != null && cacheWrite != null) {
            builder.metadata(BedrockConverseMetadata.CACHE_WRITE_INPUT_TOKENS.key(), JNF.numberNode(cacheWrite));
        }
        return builder.build();
    }

    private static final class MessageCargo {

        private Map<String, JsonNode> pending;

        MessageCargo(Map<String, JsonNode> cargo) {
            pending = cargo;
        }

        /**
         * One-shot hand-off: the first caller gets the message-level cargo and every later caller
         * gets null. Only the first MessageItem emitted for this message carries it.
         */
        Map<String, JsonNode> take() {
            Map<String, JsonNode> taken = pending;
            pending = null;
            return taken;
        }

        void dropRemaining(List<LossEvent> losses) {
            if (pending == null) {
                return;
            }
            for (Map.Entry<String, JsonNode> e : pending.entrySet()) {
                // Keys come from captureRemainder with the "bedrock-converse:" prefix, so
                // stripping it rebuilds the wire path. For example "bedrock-converse:foo" becomes
                // "/output/message/foo".
                String pointer = "/output/message/"
                        + e.getKey().substring("bedrock-converse:".length());
                losses.add(LossEvent.droppedAt(
                        "bedrock-converse",
                        pointer,
                        "bedrock_converse_unknown_field_unanchored",
                        e.getValue(),
                        io.elbetix.llmbridge4j.core.fidelity.PathDomain.NATIVE_SOURCE,
                        io.elbetix.llmbridge4j.core.fidelity.Phase.INGEST,
                        pointer));
            }
            pending = null;
        }
    }

    private void decomposeMessage(JsonNode message, List<Item> output, List<LossEvent> losses) {
        // Callers pass only object nodes. The message is part of the working copy, so removals
        // here do not touch the caller's input.
        ObjectNode msgWc = (ObjectNode) message;
        JsonNode roleNode = msgWc.remove("role");
        // `role` is shape-validated; a present non-text value drops explicitly
        // and the per-message role is not guessed.
        String role = strictText(roleNode, "/output/message/role", "message_role", losses);
        JsonNode content = msgWc.remove("content");
        MessageCargo cargo = new MessageCargo(
                OpenWorldCargo.captureRemainder(msgWc, "bedrock-converse:"));
        // An absent or non-text role stops decomposition entirely. Content is not read and only
        // the leftover message members are reported.
        if (role == null) {
            cargo.dropRemaining(losses);
            return;
        }
        // Every emitted MessageItem is an assistant message; the role string
        // itself is not re-emitted.
        if (content != null && !content.isArray()) {
            drop(content, "/output/message/content", "message_content", losses);
            cargo.dropRemaining(losses);
            return;
        }
        if (content == null) {
            cargo.dropRemaining(losses);
            return;
        }

        // Buffer consecutive text-bearing parts so a plain `text` block and a
        // `citationsContent` block adjacency-merge into one MessageItem. Any
        // non-text block (toolUse / reasoningContent / guardContent / unknown)
        // flushes the buffer first so block order is preserved.
        List<ContentPart> textualParts = new ArrayList<>();
        for (int blockIndex = 0; blockIndex < content.size(); blockIndex++) {
            JsonNode block = content.get(blockIndex);
            String blockBase = "/output/message/content/" + blockIndex;
            // A non-object block is reported and skipped without flushing the text buffer, so the
            // text around it can still merge.
            if (!block.isObject()) {
                // A non-object content block is junk; drop it explicitly and
                // continue (later well-formed blocks still ingest).
                drop(block, blockBase, "content_block_member", losses);
            } else if (block.has("text")) {
                ObjectNode blockWc = (ObjectNode) block;
                JsonNode textNode = blockWc.remove("text");
                String text = strictText(textNode, blockBase + "/text", "content_text", losses);
                if (text != null) {
                    textualParts.add(new ContentPart.OutputText(
                            text, null, null,
                            OpenWorldCargo.captureRemainder(blockWc, "bedrock-converse:")));
                }
            } else if (block.has("citationsContent")) {
                ObjectNode blockWc = (ObjectNode) block;
                // citationsContent's content/citations are read and
                // shape-validated; citations without a mappable location are
                // reported as dropped.
                JsonNode ccNode = blockWc.remove("citationsContent");
                // has() is true for an explicit JSON null, so ccNode is never Java null here. A
                // JSON null is not an object and drops as unusable.
                if (!ccNode.isObject()) {
                    drop(ccNode, blockBase + "/citationsContent", "citations_content", losses);
                } else {
                    ObjectNode ccWc = (ObjectNode) ccNode;
                JsonNode ccContent = ccWc.remove("content");
                JsonNode ccCitations = ccWc.remove("citations");
                String text = BedrockConverseCitationHelper.joinGeneratedText(
                        ccContent, blockBase + "/citationsContent/content", losses);
                List<io.elbetix.llmbridge4j.core.or.v1.model.Citation> annotations =
                        BedrockConverseCitationHelper.parseCitations(
                                ccCitations, blockBase + "/citationsContent/citations", losses);
                // One aggregated loss per block, carrying only the count, for example "2
                // non-document citation location(s)". The pointer is the fixed
                // "/output/citations", not the block path.
                long unmapped = BedrockConverseCitationHelper.unmappedLocationCount(ccCitations);
                if (unmapped > 0) {
                    losses.add(LossEvent.dropped(
                            "bedrock-converse",
                            "/output/citations",
                            "bedrock_converse_no_citation_location",
                            JNF.textNode(unmapped + " non-document citation location(s)"),
                            io.elbetix.llmbridge4j.core.fidelity.PathDomain.NATIVE_SOURCE,
                            io.elbetix.llmbridge4j.core.fidelity.Phase.INGEST));
                }
                // When the joined generated text is null, no part is emitted and the parsed
                // annotations are discarded with it.
                if (text != null) {
                    textualParts.add(new ContentPart.OutputText(
                            text,
                            annotations,
                            null,
                            BedrockConverseCargo.merge(
                                    OpenWorldCargo.captureRemainder(
                                            blockWc, "bedrock-converse:"),
                                    OpenWorldCargo.captureRemainderNested(
                                            ccWc, "citationsContent",
                                            "bedrock-converse:"))));
                }
                }
            } else if (block.has("toolUse")) {
                // Flushing before the tool call emits the preceding text as its own MessageItem
                // ahead of the FunctionCallItem, so wire block order survives.
                flushTextual(textualParts, output, cargo);
                ObjectNode blockWc = (ObjectNode) block;
                // toolUse and its id/name are shape-validated. Bedrock carries no
                // call status (always COMPLETED). A tool call missing its id,
                // name or input is not emitted.
                JsonNode tuNode = blockWc.remove("toolUse");
            if (!tuNode.isObject()) {
                drop(tuNode, blockBase + "/toolUse", "tool_use", losses);
            } else {
                ObjectNode tuWc = (ObjectNode) tuNode;
                JsonNode toolUseIdNode = tuWc.remove("toolUseId");
                JsonNode nameNode = tuWc.remove("name");
                JsonNode inputNode = tuWc.remove("input");
                String toolUseId = strictText(toolUseIdNode, blockBase + "/toolUse/toolUseId", "tool_use_id", losses);
                String name = strictText(nameNode, blockBase + "/toolUse/name", "tool_use_name", losses);
                if (toolUseId != null && name != null && inputNode != null) {
                    // Arguments are the compact JSON serialization of input, whatever its JSON
                    // type. For example {"a":1} becomes the string {"a":1}.
                    String args = inputNode.toString();
                    output.add(new FunctionCallItem(
                            null,
                            toolUseId,
                            name,
                            args,
                            ItemStatus.COMPLETED,
                            BedrockConverseCargo.merge(
                                    OpenWorldCargo.captureRemainder(blockWc, "bedrock-converse:"),
                                    OpenWorldCargo.captureRemainderNested(
                                            tuWc, "toolUse", "bedrock-converse:"))));
                }
                }
            } else if (block.has("reasoningContent")) {
                flushTextual(textualParts, output, cargo);
                ReasoningItem reasoning = BedrockConverseRequestMapper.readReasoning(
                        block, ItemStatus.COMPLETED, blockBase, losses);
                if (reasoning != null) {
                    output.add(reasoning);
                }
            } else if (block.has("guardContent")) {
                flushTextual(textualParts, output, cargo);
                // guardContent's members are kept as a provider content part. A
                // non-object guardContent drops explicitly.
                ObjectNode blockWc = (ObjectNode) block;
                JsonNode gcNode = blockWc.remove("guardContent");
            if (!gcNode.isObject()) {
                drop(gcNode, blockBase + "/guardContent", "guard_content", losses);
            } else {
                Map<String, JsonNode> data = new LinkedHashMap<>();
                gcNode.fields().forEachRemaining(f -> data.put(f.getKey(), f.getValue()));
                // Each guardContent block becomes its own MessageItem. When it is the first
                // emitted message it takes the message-level cargo.
                output.add(new MessageItem(
                        null,
                        MessageItem.Role.ASSISTANT,
                        List.of(new ContentPart.ProviderContentPart(
                                "bedrock-converse",
                                "guardContent",
                                data,
                                    OpenWorldCargo.captureRemainder(blockWc, "bedrock-converse:"))),
                        ItemStatus.COMPLETED,
                        null,
                        cargo.take()));
            }
            } else {
                // Unknown / non-portable content block type — capture as
                // ProviderContentPart so egress on the same backend can
                // recover it.
                flushTextual(textualParts, output, cargo);
                output.add(new MessageItem(
                        null,
                        MessageItem.Role.ASSISTANT,
                        List.of(BedrockConverseRequestMapper.unknownBlockPart(block)),
                        ItemStatus.COMPLETED,
                        null,
                        cargo.take()));
            }
        }
        // The final flush must run before dropRemaining. A trailing text run is what claims the
        // cargo when no earlier MessageItem did.
        flushTextual(textualParts, output, cargo);
        // Reached when the message produced no MessageItem, for example when it held only toolUse
        // or reasoningContent blocks. The message-level cargo is then reported entry by entry.
        cargo.dropRemaining(losses);
    }

    /**
     * Flushes the buffered run of consecutive text-bearing parts as a single
     * assistant message (adjacency merge of {@code text} and
     * {@code citationsContent}).
     */
    private void flushTextual(List<ContentPart> parts, List<Item> output, MessageCargo cargo) {
        if (parts.isEmpty()) {
            return;
        }
        output.add(new MessageItem(
                null,
                MessageItem.Role.ASSISTANT,
                List.copyOf(parts),
                ItemStatus.COMPLETED,
                null,
                cargo == null ? null : cargo.take()));
        parts.clear();
    }

    private Usage mapUsage(JsonNode usageNode, List<LossEvent> losses) {
        if (usageNode == null) {
            return null;
        }
        if (!usageNode.isObject()) {
            drop(usageNode, "/usage", "usage", losses);
            return null;
        }
        ObjectNode usageWc = (ObjectNode) usageNode;
        // All four known members are removed before the early return below, so a usage missing
        // input or output does not leak them into usage_extra.
        JsonNode inputTokensNode = usageWc.remove("inputTokens");
        Integer input = strictInt(inputTokensNode, "/usage/inputTokens", "input_tokens", losses);
        JsonNode outputTokensNode = usageWc.remove("outputTokens");
        Integer outputTokens = strictInt(outputTokensNode, "/usage/outputTokens", "output_tokens", losses);
        JsonNode totalTokensNode = usageWc.remove("totalTokens");
        Integer total = strictInt(totalTokensNode, "/usage/totalTokens", "total_tokens", losses);
        JsonNode cacheReadNode = usageWc.remove("cacheReadInputTokens");
        Integer cached = strictInt(cacheReadNode, "/usage/cacheReadInputTokens", "cache_read_input_tokens", losses);
        // Both inputTokens and outputTokens are required; totalTokens and cacheReadInputTokens are
        // optional. A usage lacking either required count maps to null.
        if (input == null || outputTokens == null) {
            return null;
        }
        if (cached != null) {
            return new Usage(input, outputTokens, total,
                    new InputTokensDetails(cached, 0, null), null, null, null);
        }
        return new Usage(input, outputTokens, total);
    }

    private static ServiceTier parseServiceTier(JsonNode serviceTier, List<LossEvent> losses) {
        if (serviceTier == null) {
            return null;
        }
        if (!serviceTier.isObject()) {
            // Present-but-unusable verbatim → one StrictDrop (no landing to
            // reconstruct a tier from).
            drop(serviceTier, "/serviceTier", "service_tier", losses);
            return null;
        }
        JsonNode typeNode = serviceTier.get("type");
        String type = strictText(typeNode, "/serviceTier/type", "service_tier_type", losses);
        if (type == null) {
            return null;
        }
        // Unknown type strings yield no tier and no loss event here. `type` is still removed by
        // the caller, so it is not kept in serviceTier_extra either.
        return switch (type) {
            case "priority" -> ServiceTier.PRIORITY;
            case "default" -> ServiceTier.DEFAULT;
            case "flex" -> ServiceTier.FLEX;
            default -> null;
        };
    }

    /**
     * ReservedKnown scalar text. A present non-text value drops explicitly and
     * yields no value; absent yields null.
     */
    private static String strictText(JsonNode value, String path, String stem, List<LossEvent> losses) {
        if (value == null) {
            return null;
        }
        if (value.isTextual()) {
            return value.textValue();
        }
        drop(value, path, stem, losses);
        return null;
    }

    /**
     * ReservedKnown integer. A present value not representable as an
     * {@code int} drops explicitly and yields no value; absent yields null.
     */
    private static Integer strictInt(JsonNode value, String path, String stem, List<LossEvent> losses) {
        if (value == null) {
            return null;
        }
        if (io.elbetix.llmbridge4j.core.util.JsonNumbers.isRepresentableAsInt(value)) {
            // intValue is read only after the representability check, so a value is never silently
            // narrowed here.
            return Integer.valueOf(value.intValue());
        }
        drop(value, path, stem, losses);
        return null;
    }

    /**
     * Emit one ingest {@code StrictDrop} (no landing to restore from)
     * (reason {@code bedrock_converse_<stem>_unusable_value}).
     */
    private static void drop(JsonNode value, String path, String stem, List<LossEvent> losses) {
        losses.add(LossEvent.dropped(
                "bedrock-converse",
                path,
                "bedrock_converse_" + stem + "_unusable_value",
                value,
                io.elbetix.llmbridge4j.core.fidelity.PathDomain.NATIVE_SOURCE,
                io.elbetix.llmbridge4j.core.fidelity.Phase.INGEST));
    }

    /**
     * Maps the native {@code stopReason} string onto a canonical {@link ResponseStatus}.
     * Documented lossy fan-in — see class javadoc. {@code null} and unknown
     * values ⇒ {@link ResponseStatus#COMPLETED}.
     */
    static ResponseStatus mapStopReasonToStatus(String stopReason) {
        // A missing stopReason, like an unrecognised one, counts as a normal completion.
        if (stopReason == null) {
            return ResponseStatus.COMPLETED;
        }
        return switch (stopReason) {
            case "end_turn", "tool_use", "stop_sequence" -> ResponseStatus.COMPLETED;
            case "max_tokens", "guardrail_intervened", "content_filtered",
                    "model_context_window_exceeded", "malformed_model_output",
                    "malformed_tool_use" -> ResponseStatus.INCOMPLETE;
            default -> ResponseStatus.COMPLETED;
        };
    }

    /**
     * Synthesizes {@link IncompleteDetails} for the INCOMPLETE bucket. The
     * precise reason is also stashed in
     * {@link BedrockConverseMetadata#STOP_REASON}.
     */
    static IncompleteDetails mapIncompleteDetails(String stopReason) {
        if (stopReason == null) {
            return null;
        }
        // Three native pairs share each canonical reason. Without the STOP_REASON metadata, egress
        // maps content_filter back to guardrail_intervened and everything else to max_tokens. For
        // example, model_context_window_exceeded comes back as max_tokens.
        return switch (stopReason) {
            case "max_tokens", "model_context_window_exceeded" ->
                    new IncompleteDetails("max_output_tokens", null);
            case "guardrail_intervened", "content_filtered" ->
                    new IncompleteDetails("content_filter", null);
            case "malformed_model_output", "malformed_tool_use" ->
                    new IncompleteDetails("model_error", null);
            default -> null;
        };
    }

    // -- egress ----------------------------------------------------------------

    public JsonNode fromCanonical(LlmResponse response, List<LossEvent> losses) {
        ObjectNode root = JNF.objectNode();

        // The error branch returns early. Output items, usage and serviceTier from the response
        // are not emitted at all.
        if (response.error() != null) {
            // Bedrock has no error envelope, so the error message becomes a
            // plain-text assistant message with stopReason "content_filtered".
            ObjectNode errorMessage = JNF.objectNode();
            errorMessage.put("role", "assistant");
            String errorText = response.error().message() != null
                    ? response.error().message()
                    : "Unknown error";
            errorMessage.set("content", JNF.arrayNode().add(JNF.objectNode().put("text", errorText)));
            root.set("output", JNF.objectNode().set("message", errorMessage));
            // Fixed stop reason for errors. A preserved STOP_REASON is removed below so it cannot
            // resurface as root metadata.
            root.put("stopReason", "content_filtered");
            // The error branch bypasses the output, usage and serviceTier paths
            // below, so the keys they would consume (stop reason, cache-write
            // counter, usage / service-tier carriers, stream-only keys) are
            // removed before the remaining metadata is forwarded.
            Map<String, JsonNode> errorMetaWc = response.metadata() != null
                    ? new LinkedHashMap<>(response.metadata()) : null;
            if (errorMetaWc != null) {
                errorMetaWc.remove(BedrockConverseMetadata.STOP_REASON.key());
                errorMetaWc.remove(BedrockConverseMetadata.CACHE_WRITE_INPUT_TOKENS.key());
                errorMetaWc.remove("bedrock-converse:" + USAGE_EXTRA);
                errorMetaWc.remove("bedrock-converse:" + SERVICE_TIER_EXTRA);
                for (String streamKey : STREAM_ONLY_RESPONSE_METADATA_KEYS) {
                    errorMetaWc.remove(streamKey);
                }
            }
            applyRootMetadata(errorMetaWc, root, losses);
            return root;
        }

        // Copy of the response metadata. Each key consumed by an egress step is removed here, and
        // what remains is forwarded by applyRootMetadata.
        Map<String, JsonNode> respMetaWc = response.metadata() != null
                ? new LinkedHashMap<>(response.metadata()) : null;
        if (respMetaWc != null) {
            for (String streamKey : STREAM_ONLY_RESPONSE_METADATA_KEYS) {
                respMetaWc.remove(streamKey);
            }
        }

        ObjectNode message = JNF.objectNode();
        message.put("role", "assistant");
        ArrayNode content = JNF.arrayNode();
        boolean hasToolUse = false;
        // Bedrock has a SINGLE message: the first MessageItem's cargo is
        // restored onto it, and every later non-null cargo is dropped with an
        // explicit event rather than silently overwriting the first. Blocks
        // follow the item order on the same message.
        Map<String, JsonNode> messageCargo = null;
        for (Item item : response.output()) {
            switch (item) {
                case MessageItem m -> {
                    // messageCargo stays null while MessageItems carry no cargo, so the first
                    // non-null cargo is the one adopted, even when it belongs to a later item;
                    // only cargo after that point is dropped.
                    if (messageCargo == null) {
                        messageCargo = m.providerMetadata();
                    } else if (m.providerMetadata() != null) {
                        // The single message carrier has no slot for a second
                        // cargo — drop each bedrock-converse: entry explicitly.
                        dropUnanchoredMessageCargo(m.providerMetadata(), losses);
                    }
                    for (ContentPart cp : m.content()) {
                        // Each part's provider cargo is restored onto its block
                        // by outputContentBlock.
                        JsonNode block = outputContentBlock(
                                cp, "/output/message/content/" + content.size(), losses);
                        if (block != null) {
                            content.add(block);
                        }
                    }
                }
                case FunctionCallItem fc -> {
                    hasToolUse = true;
                    ObjectNode toolUse = JNF.objectNode();
                    // A null callId leaves toolUseId off the block rather than writing a JSON
                    // null.
                    if (fc.callId() != null) {
                        toolUse.put("toolUseId", fc.callId());
                    }
                    toolUse.put("name", fc.name());
                    // Arguments that are missing, empty, unparseable or not a JSON object all
                    // egress as an empty input object {}.
                    toolUse.set("input", parseJsonObject(fc.arguments()));
                    ObjectNode wrapper = JNF.objectNode();
                    wrapper.set("toolUse", toolUse);
                    // FunctionCallItem carries its own cargo, restored onto the
                    // toolUse wrapper.
                    BedrockConverseCargo.restoreRemainder(
                            fc.providerMetadata(), wrapper,
                            "/output/message/content/" + content.size(), losses);
                    content.add(wrapper);
                }
                case ReasoningItem ri -> {
                    // Redaction is decided by the routing marker in reasoningBlock.
                    JsonNode block = reasoningBlock(ri);
                    // reasoningBlock returns null when there is no text and no encrypted content.
                    // Such an item emits no block.
                    if (block instanceof ObjectNode blockNode) {
                        Map<String, JsonNode> riMetaWc = ri.providerMetadata() != null
                                ? new LinkedHashMap<>(ri.providerMetadata()) : null;
                        if (riMetaWc != null) {
                            // The reasoning-block routing marker is a consumed
                            // egress-routing key.
                            riMetaWc.remove("bedrock-converse:block_type");
                        }
                        BedrockConverseCargo.restoreRemainder(
                                riMetaWc, blockNode,
                                "/output/message/content/" + content.size(), losses);
                        content.add(blockNode);
                    }
                }
                default -> {
                    // Reported by enumerateDrops; nothing to emit here.
                }
            }
        }
        message.set("content", content);
        // The first MessageItem's cargo resurfaces on the single `message` object.
        BedrockConverseCargo.restoreRemainder(
                messageCargo, message, "/output/message", losses);

        root.set("output", JNF.objectNode().set("message", message));
        // A preserved stop reason from metadata wins; the key is consumed here
        // so it is not forwarded again as root metadata.
        String stopReason = mapStopReasonOutbound(response, hasToolUse);
        root.put("stopReason", stopReason);
        if (respMetaWc != null) {
            respMetaWc.remove(BedrockConverseMetadata.STOP_REASON.key());
        }

        // A canonical value the wire cannot represent (serviceTierToWire ==
        // null) does not alone create a serviceTier object; carried serviceTier
        // extras can still land. The unrepresentable canonical value is reported
        // by enumerateUnsupportedServiceTier.
        String tierWire = response.serviceTier() == null ? null
                : BedrockConverseRequestMapper.serviceTierToWire(response.serviceTier());
        // Read from the original response metadata, so it is unaffected by removals from the
        // working copy.
        JsonNode tierExtra = metadataValue(response, SERVICE_TIER_EXTRA_METADATA_KEY);
        if (respMetaWc != null) {
            // The tier-extras carrier is consumed here so it is not forwarded
            // again as root metadata.
            respMetaWc.remove(SERVICE_TIER_EXTRA_METADATA_KEY);
        }
        // A serviceTier object is written only when there is a wire value or an extras object. A
        // tier the wire cannot represent, with no extras, leaves serviceTier out.
        if (tierWire != null || tierExtra instanceof ObjectNode) {
            ObjectNode tier = JNF.objectNode();
            if (tierWire != null) {
                tier.put("type", tierWire);
            }
            if (tierExtra instanceof ObjectNode extras) {
                BedrockConverseCargo.mergeExtras(extras, tier, "/serviceTier", losses);
            }
            root.set("serviceTier", tier);
        }

        if (response.usage() != null) {
            ObjectNode usage = JNF.objectNode();
            usage.put("inputTokens", response.usage().inputTokens());
            usage.put("outputTokens", response.usage().outputTokens());
            // Without a canonical total, the sum of input and output is written. For example, 120
            // input and 30 output gives totalTokens 150.
            int total = response.usage().totalTokens() != null
                    ? response.usage().totalTokens()
                    : response.usage().inputTokens() + response.usage().outputTokens();
            usage.put("totalTokens", total);
            if (response.usage().cachedInputTokens() != null) {
                usage.put("cacheReadInputTokens", response.usage().cachedInputTokens());
            }
            JsonNode cacheWrite = metadataValue(response, BedrockConverseMetadata.CACHE_WRITE_INPUT_TOKENS.key());
            // These removals only happen when usage is present. Without usage, the cache-write and
            // usage_extra keys stay in respMetaWc and go through applyRootMetadata.
            if (respMetaWc != null) {
                // Consumed whether or not it is a number; only a number is emitted.
                respMetaWc.remove(BedrockConverseMetadata.CACHE_WRITE_INPUT_TOKENS.key());
            }
            // A non-number value is consumed but not emitted. asInt narrows a fractional number to
            // its integer part.
            if (cacheWrite != null && cacheWrite.isNumber()) {
                usage.put("cacheWriteInputTokens", cacheWrite.asInt());
            }
            JsonNode usageExtra = metadataValue(response, "bedrock-converse:" + USAGE_EXTRA);
            if (respMetaWc != null) {
                respMetaWc.remove("bedrock-converse:" + USAGE_EXTRA);
            }
            if (usageExtra instanceof ObjectNode extras) {
                // Unknown usage members carried from ingest are merged back
                // onto the usage object.
                BedrockConverseCargo.mergeExtras(extras, usage, "/usage", losses);
            }
            root.set("usage", usage);
        }

        applyRootMetadata(respMetaWc, root, losses);
        return root;
    }

    /**
     * Forwards the remaining {@code bedrock-converse:} metadata onto the root;
     * keys consumed elsewhere were already removed by the caller.
     */
    private static void applyRootMetadata(
            Map<String, JsonNode> metadataWc,
            ObjectNode root,
            List<LossEvent> losses) {
        ProviderMetadata.applyRemainder(
                metadataWc,
                "bedrock-converse:",
                root,
                "bedrock-converse",
                false,
                losses);
    }

    /**
     * Copies of the members left in a usage / serviceTier object after its
     * known members were removed; null if there are none or the container is
     * not an object.
     */
    private static ObjectNode remainingMembers(JsonNode container) {
        // Returning null for an empty container means no empty carrier key is created.
        if (container == null || !container.isObject() || container.isEmpty()) {
            return null;
        }
        ObjectNode result = JNF.objectNode();
        // Members are deep-copied so the carrier does not share nodes with the working copy it was
        // read from.
        container.fields().forEachRemaining(e -> result.set(e.getKey(), e.getValue().deepCopy()));
        return result;
    }

    private static JsonNode metadataValue(LlmResponse response, String key) {
        return response.metadata() == null ? null : response.metadata().get(key);
    }

    /**
     * Drops every bedrock-converse:-prefixed entry in a non-first
     * {@link MessageItem}'s cargo map — the message carrier is single and has
     * no slot for a second value.
     */
    private static void dropUnanchoredMessageCargo(Map<String, JsonNode> meta, List<LossEvent> losses) {
        for (Map.Entry<String, JsonNode> e : meta.entrySet()) {
            // Only this provider's entries are reported here; entries under other prefixes are
            // skipped.
            if (!e.getKey().startsWith("bedrock-converse:")) {
                continue;
            }
            losses.add(LossEvent.dropped(
                    "bedrock-converse",
                    "/output/message/provider_metadata/" + JsonPointers.escapeSegment(e.getKey()),
                    "bedrock_converse_unknown_field_unanchored",
                    e.getValue(),
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }
    }

    /**
     * Builds the wire block for a content part and restores the part's
     * provider cargo onto it.
     */
    private JsonNode outputContentBlock(ContentPart cp, String blockBase, List<LossEvent> losses) {
        JsonNode block = buildOutputContentBlock(cp);
        // Cargo can only be restored onto an object block. A null block, meaning no Bedrock
        // landing, is returned as is.
        if (block instanceof ObjectNode blockNode) {
            BedrockConverseCargo.restoreRemainder(
                    BedrockConverseCargo.providerMetadataOf(cp), blockNode, blockBase, losses);
        }
        return block;
    }

    private JsonNode buildOutputContentBlock(ContentPart cp) {
        return switch (cp) {
            case ContentPart.OutputText ot -> {
                // A citationsContent block is preferred when annotations can be
                // emitted.
                if (ot.annotations() != null && !ot.annotations().isEmpty()) {
                    // emitCitationsContent may return null. The part then falls back to a bare
                    // text block and its annotations are not emitted.
                    JsonNode citationsContent = BedrockConverseCitationHelper.emitCitationsContent(
                            ot.text(), ot.annotations());
                    if (citationsContent != null) {
                        yield citationsContent;
                    }
                }
                yield JNF.objectNode().put("text", ot.text());
            }
            case ContentPart.Text t -> JNF.objectNode().put("text", t.text());
            case ContentPart.Refusal rf -> JNF.objectNode().put("text", rf.refusal());
            case ContentPart.SummaryText st -> JNF.objectNode().put("text", st.text());
            case ContentPart.ProviderContentPart pcp -> {
                // A ProviderContentPart belonging to another provider has no Bedrock landing and
                // yields no block.
                if (!"bedrock-converse".equals(pcp.provider())) {
                    // Cross-provider part — no native landing on Bedrock.
                    yield null;
                }
                if ("guardContent".equals(pcp.subtype())) {
                    ObjectNode inner = JNF.objectNode();
                    // guardContent members are copied back as they were captured on ingest, under
                    // a fresh guardContent object.
                    pcp.data().forEach(inner::set);
                    yield JNF.objectNode().set("guardContent", inner);
                }
                yield BedrockConverseRequestMapper.verbatimBlock(pcp);
            }
            default -> null; // other part types have no Bedrock landing
        };
    }

    private JsonNode reasoningBlock(ReasoningItem ri) {
        // The routing marker in providerMetadata selects the redacted form. Otherwise summary and
        // content text are folded together.
        if (BedrockConverseRequestMapper.isRedactedReasoning(ri.providerMetadata())) {
            return BedrockConverseRequestMapper.redactedReasoningBlock(ri);
        }
        // Non-redacted block: emit only reasoning TEXT (summary and content
        // joined with "\n").
        StringBuilder sb = new StringBuilder();
        for (ContentPart cp : ri.summary()) {
            appendText(sb, ContentPart.textOf(cp));
        }
        if (ri.content() != null) {
            for (ContentPart cp : ri.content()) {
                appendText(sb, ContentPart.textOf(cp));
            }
        }
        // An item with only encryptedContent still emits a block, with empty text and the
        // signature.
        if (sb.length() == 0 && ri.encryptedContent() == null) {
            return null;
        }
        ObjectNode reasoningText = JNF.objectNode();
        reasoningText.put("text", sb.toString());
        if (ri.encryptedContent() != null) {
            // encrypted_content rides the reasoningText.signature field.
            reasoningText.put("signature", ri.encryptedContent());
        }
        return JNF.objectNode().set("reasoningContent",
                JNF.objectNode().set("reasoningText", reasoningText));
    }

    private static void appendText(StringBuilder sb, String text) {
        // Null and empty texts are skipped, so no blank lines appear. For example, summary "a"
        // plus content "b" and "" gives "a\nb".
        if (text == null || text.isEmpty()) {
            return;
        }
        if (!sb.isEmpty()) {
            sb.append('\n');
        }
        sb.append(text);
    }

    /**
     * Reverses {@link #mapStopReasonToStatus} plus the metadata cargo: a
     * preserved {@link BedrockConverseMetadata#STOP_REASON} string wins and
     * egresses verbatim, even when it is not in the known {@code stopReason}
     * vocabulary; otherwise INCOMPLETE pins to {@code max_tokens} or
     * {@code guardrail_intervened} (when {@code incompleteDetails.reason ==
     * "content_filter"}), and a tool call promotes COMPLETED to
     * {@code tool_use}.
     */
    static String mapStopReasonOutbound(LlmResponse response, boolean hasToolUse) {
        if (response == null) {
            return "end_turn";
        }
        JsonNode preserved = metadataValue(response, BedrockConverseMetadata.STOP_REASON.key());
        // A textual preserved value wins over status and tool calls, even if it contradicts them.
        // A non-text value is ignored.
        if (preserved != null && preserved.isTextual()) {
            return preserved.asText();
        }
        if (response.status() == ResponseStatus.INCOMPLETE) {
            // Only the content_filter reason maps back to guardrail_intervened. model_error and
            // any other reason fall through to max_tokens.
            if (response.incompleteDetails() != null
                    && "content_filter".equals(response.incompleteDetails().reason())) {
                return "guardrail_intervened";
            }
            return "max_tokens";
        }
        // A tool call turns a COMPLETED or other non-INCOMPLETE status into tool_use.
        if (hasToolUse) {
            return "tool_use";
        }
        return "end_turn";
    }

    private JsonNode parseJsonObject(String arguments) {
        if (arguments == null || arguments.isEmpty()) {
            return JNF.objectNode();
        }
        try {
            JsonNode parsed = mapper.readTree(arguments);
            // Valid JSON that is not an object, such as [1] or "x", is also replaced by an empty
            // object.
            return parsed.isObject() ? parsed : JNF.objectNode();
        } catch (Exception e) {
            // Unparseable arguments fall back to an empty input object.
            return JNF.objectNode();
        }
    }

    // ---- enumerateDrops + leaf helpers ----

    /**
     * Per-{@link Item} drop enumeration on the canonical-source
     * {@code /output/<i>/...} axis. Converse blocks carry no item type,
     * status, id, per-item role or content-part type tag (text wire shape is
     * bare {@code {"text": ...}}).
     */
    private static void enumerateItemShapeDrops(
            Item item, int outputIdx, String providerId, List<LossEvent> out) {
        String base = "/output/" + outputIdx;
        // Every item loses its type tag, because Converse blocks carry none.
        out.add(shed(providerId, base + "/type",
                "bedrock_converse_no_item_type", JNF.textNode(item.type())));
        ItemStatus status = itemStatus(item);
        if (status != null) {
            out.add(shed(providerId, base + "/status",
                    "bedrock_converse_no_item_status", JNF.textNode(status.wire())));
        }
        if (item.id() != null) {
            out.add(shed(providerId, base + "/id",
                    "bedrock_converse_no_item_id", JNF.textNode(item.id())));
        }
        if (item instanceof MessageItem m) {
            out.add(shed(providerId, base + "/role",
                    "bedrock_converse_no_per_item_role", JNF.textNode(m.role().name())));
            enumerateMessagePhaseDrop(m, outputIdx, providerId, out);
            shedPartTypes(m.content(), base + "/content", providerId, out);
            int cidx = 0;
            for (ContentPart cp : m.content()) {
                String partBase = base + "/content/" + cidx;
                if (cp instanceof ContentPart.OutputText ot
                        && ot.logprobs() != null && !ot.logprobs().isEmpty()) {
                    // The Converse output schema carries no logprobs.
                    out.add(shed(providerId, partBase + "/logprobs",
                            "bedrock_converse_no_logprobs",
                            JNF.textNode(ot.logprobs().size() + " logprob entr(ies)")));
                }
                cidx++;
            }
        } else if (item instanceof ReasoningItem ri) {
            shedPartTypes(ri.summary(), base + "/summary", providerId, out);
            shedPartTypes(ri.content(), base + "/content", providerId, out);
            relocatedContentText(ri, base, providerId, out);
        }
    }

    /**
     * A canonical service tier with no Converse wire value
     * ({@code serviceTierToWire == null}) drops explicitly.
     */
    static void enumerateUnsupportedServiceTier(
            LlmResponse response, String providerId, List<LossEvent> out) {
        if (response == null || response.serviceTier() == null
                || BedrockConverseRequestMapper.serviceTierToWire(response.serviceTier()) != null) {
            return;
        }
        out.add(LossEvent.dropped(
                providerId, "/service_tier", NO_SERVICE_TIER_VALUE_REASON,
                JNF.textNode(response.serviceTier().name().toLowerCase(java.util.Locale.ROOT)),
                io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS));
    }

    /**
     * Converse content blocks carry no phase marker, so a phased message's
     * {@code phase} drops for that item alone.
     */
    static void enumerateMessagePhaseDrop(
            MessageItem message, int outputIdx, String providerId, List<LossEvent> out) {
        if (message.phase() == null) {
            return;
        }
        out.add(LossEvent.dropped(
                providerId, "/output/" + outputIdx + "/phase", NO_MESSAGE_PHASE_REASON,
                JNF.textNode(message.phase().name().toLowerCase(java.util.Locale.ROOT)),
                io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS));
    }

    private static ItemStatus itemStatus(Item item) {
        if (item instanceof MessageItem m) {
            return m.status();
        }
        if (item instanceof FunctionCallItem f) {
            return f.status();
        }
        if (item instanceof ReasoningItem r) {
            return r.status();
        }
        return null;
    }

    /**
     * Bedrock has no separate reasoning-content landing: on a non-redacted
     * item, {@code ReasoningItem.content} text is folded into the
     * reasoningText together with the summary. Each non-empty content text is
     * reported as a coercion.
     */
    private static void relocatedContentText(
            ReasoningItem ri, String base, String providerId, List<LossEvent> out) {
        if (ri.content() == null || ri.content().isEmpty()
                || BedrockConverseRequestMapper.isRedactedReasoning(ri.providerMetadata())) {
            return;
        }
        int idx = 0;
        for (ContentPart cp : ri.content()) {
            String text = ContentPart.textOf(cp);
            if (text != null && !text.isEmpty()) {
                // Original and coerced values are the same text; what changes is the landing, not
                // the content.
                out.add(LossEvent.coerced(providerId, base + "/content/" + idx + "/text",
                        "bedrock_converse_reasoning_content_folded_into_summary",
                        JNF.textNode(text), JNF.textNode(text),
                        io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                        io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS));
            }
            idx++;
        }
    }

    /**
     * Every part type is lossy on the Converse wire: bare {@code {"text":...}}
     * has no {@code type} discriminator.
     */
    private static void shedPartTypes(
            List<ContentPart> parts, String listBase, String providerId, List<LossEvent> out) {
        if (parts == null) {
            return;
        }
        int idx = 0;
        for (ContentPart cp : parts) {
            out.add(shed(providerId, listBase + "/" + idx + "/type",
                    "bedrock_converse_no_content_part_type", JNF.textNode(cp.type())));
            idx++;
        }
    }

    /**
     * An error envelope egresses as a synthesized {@code assistant} message
     * carrying the error text with {@code stopReason: content_filtered}. The
     * status is reported as coerced to {@code incomplete}; when
     * {@code output} is empty, the synthesized output is reported too.
     */
    private static void enumerateErrorEnvelopeDrops(LlmResponse response, String providerId, List<LossEvent> out) {
        if (response.error() == null) {
            return;
        }
        // The status is always reported as coerced to "incomplete" for an error envelope, whatever
        // its canonical value.
        out.add(LossEvent.coerced(providerId, "/status",
                "bedrock_converse_no_error_status",
                JNF.textNode(String.valueOf(response.status())), JNF.textNode("incomplete"),
                io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS));
        // Only an error with empty output is reported as synthesizing output. Non-empty output is
        // not emitted either, because the error branch ignores it.
        if (response.output().isEmpty()) {
            out.add(LossEvent.coerced(providerId, "/output",
                    "bedrock_converse_error_envelope_synthesizes_output",
                    JNF.arrayNode(), JNF.textNode("synthesized error message"),
                    io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                    io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS));
        }
    }

    private static LossEvent shed(String providerId, String orPath, String reasonCode, JsonNode value) {
        return LossEvent.dropped(providerId, orPath, reasonCode, value,
                io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS);
    }

    /**
     * Envelope-field drops: {@code id}/{@code model} (Bedrock has no echo) and
     * the {@code code} leaf of a present {@link LlmResponse#error()} envelope.
     */
    private static void enumerateEnvelopeDrops(LlmResponse response, String providerId, List<LossEvent> out) {
        if (response.id() != null) {
            out.add(shed(providerId, "/id", "bedrock_converse_no_response_id", JNF.textNode(response.id())));
        }
        if (response.model() != null) {
            out.add(shed(providerId, "/model", "bedrock_converse_no_response_model", JNF.textNode(response.model())));
        }
        if (response.error() != null && response.error().code() != null) {
            out.add(shed(providerId, "/error/code",
                    "bedrock_converse_no_error_code", JNF.textNode(response.error().code())));
        }
    }

    List<LossEvent> enumerateDrops(LlmResponse response, String providerId) {
        List<LossEvent> out = new ArrayList<>();
        if (response == null) {
            return out;
        }
        enumerateEnvelopeDrops(response, providerId, out);
        enumerateUnsupportedServiceTier(response, providerId, out);
        // top_logprobs has no native landing.
        if (response.topLogprobs() != null) {
            out.add(shed(providerId, "/top_logprobs",
                    "bedrock_converse_no_top_logprobs", JNF.numberNode(response.topLogprobs())));
        }
        // Foreign-provider cargo on output parts and usage.
        io.elbetix.llmbridge4j.core.util.ProviderMetadata.enumerateForeignPartMetadata(
                response.output(), "/output", providerId + ":", providerId, out);
        io.elbetix.llmbridge4j.core.util.ProviderMetadata.enumerateForeignUsageMetadata(
                response.usage(), providerId + ":", providerId, null, out);
        // Error envelope consequences (status / synthesized output).
        enumerateErrorEnvelopeDrops(response, providerId, out);
        if (response.createdAt() != null
                && response.createdAtProvenance() == io.elbetix.llmbridge4j.core.or.v1.model.CreatedAtProvenance.WIRE) {
            out.add(LossEvent.dropped(providerId, "/created_at", "bedrock_converse_no_created_at",
                    com.fasterxml.jackson.databind.node.LongNode.valueOf(response.createdAt()),
                    io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                    io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS));
        }
        // The output-token details, output audio tokens and modality tokens
        // have no landing in the Converse usage block.
        if (response.usage() != null) {
            if (response.usage().reasoningTokens() != null) {
                out.add(shed(providerId, "/usage/output_tokens_details/reasoning_tokens",
                        "bedrock_converse_no_output_tokens_detail",
                        JNF.numberNode(response.usage().reasoningTokens())));
            }
            if (response.usage().acceptedPredictionTokens() != null) {
                out.add(shed(providerId, "/usage/output_tokens_details/accepted_prediction_tokens",
                        "bedrock_converse_no_output_tokens_detail",
                        JNF.numberNode(response.usage().acceptedPredictionTokens())));
            }
            if (response.usage().rejectedPredictionTokens() != null) {
                out.add(shed(providerId, "/usage/output_tokens_details/rejected_prediction_tokens",
                        "bedrock_converse_no_output_tokens_detail",
                        JNF.numberNode(response.usage().rejectedPredictionTokens())));
            }
            if (response.usage().outputAudioTokens() != null) {
                out.add(shed(providerId, "/usage/output_tokens_details/audio_tokens",
                        "bedrock_converse_no_output_tokens_detail",
                        JNF.numberNode(response.usage().outputAudioTokens())));
            }
            if (response.usage().modalityTokens() != null && !response.usage().modalityTokens().isEmpty()) {
                out.add(shed(providerId, "/usage/modality_tokens",
                        "bedrock_converse_no_modality_tokens",
                        JNF.textNode(String.join(",", response.usage().modalityTokens().keySet()))));
            }
        }
        int outputIdx = 0;
        for (Item item : response.output()) {
            switch (item) {
                case MessageItem m -> {
                    // Per-part representability is judged against the actual
                    // encoder (outputContentBlock): a part with no emitted block
                    // drops, and a message with no representable part drops as
                    // a whole.
                    int cidx = 0;
                    int representable = 0;
                    for (ContentPart cp : m.content()) {
                        // The real encoder is run with a throwaway loss list. This judges
                        // representability without recording the restore losses that fromCanonical
                        // itself reports.
                        boolean hasBlock = outputContentBlock(
                                cp, "/output/message/content/" + cidx,
                                new ArrayList<>()) != null;
                        if (hasBlock) {
                            representable++;
                        }
                        String partType = cp.type();
                        if (!hasBlock) {
                            // The reason code embeds the part type, giving "bedrock_converse_no_"
                            // followed by cp.type().
                            out.add(LossEvent.dropped(providerId,
                                    "/output/" + outputIdx + "/content/" + cidx,
                                    "bedrock_converse_no_" + partType,
                                    JNF.textNode(partType),
                                    io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                                    io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS));
                        } else if (cp instanceof ContentPart.OutputText ot
                                && ot.annotations() != null) {
                            // Citations without a mappable location are not
                            // emitted; name them instead of silently dropping.
                            long dropped = BedrockConverseCitationHelper.unmappableCount(ot.annotations());
                            if (dropped > 0) {
                                out.add(LossEvent.dropped(providerId,
                                        "/output/" + outputIdx + "/content/" + cidx + "/annotations",
                                        "bedrock_converse_no_citation_location",
                                        JNF.textNode(dropped + " non-document citation(s)"),
                                        io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                                        io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS));
                            }
                        } else if (cp instanceof ContentPart.Refusal) {
                            // A refusal re-emits as plain text — the refusal
                            // kind is lost (a coercion, not a drop).
                            out.add(LossEvent.coerced(providerId,
                                    "/output/" + outputIdx + "/content/" + cidx,
                                    "bedrock_converse_refusal_coerced_to_text",
                                    JNF.textNode("refusal"), JNF.textNode("text"),
                                    io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                                    io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS));
                        }
                        cidx++;
                    }
                    // A message with empty content is not reported here, only one whose parts all
                    // fail to encode.
                    if (!m.content().isEmpty() && representable == 0) {
                        out.add(LossEvent.dropped(providerId,
                                "/output/" + outputIdx,
                                "bedrock_converse_no_representable_content",
                                JNF.textNode(item.type()),
                                io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                                io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS));
                    }
                }
                case FunctionCallItem fc -> { /* tool_use block always emits */ }
                // Reasoning items need no block-level report here; their folded content is
                // reported by enumerateItemShapeDrops.
                case ReasoningItem ri -> { }
                default -> {
                    out.add(LossEvent.dropped(providerId,
                            "/output/" + outputIdx,
                            "bedrock_converse_no_output_item_" + item.type(),
                            JNF.textNode(item.type()),
                            io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                            io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS));
                }
            }
            // Runs for every item, including unsupported ones, so type, status and id drops are
            // reported uniformly.
            enumerateItemShapeDrops(item, outputIdx, providerId, out);
            outputIdx++;
        }
        // Stream-only metadata keys that are not reserved have no landing on
        // this response: one StrictDrop per key.
        if (response.metadata() != null) {
            for (String key : response.metadata().keySet()) {
                // Only unreserved stream-only keys are reported. All other metadata is left for
                // applyRootMetadata to forward or report.
                if (key == null
                        || io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys.isReserved(key)
                        || !STREAM_ONLY_RESPONSE_METADATA_KEYS.contains(key)) {
                    continue;
                }
                String reasonCode = "bedrock_converse_unrouted_metadata_key";
                out.add(LossEvent.dropped(providerId,
                        "/metadata/" + io.elbetix.llmbridge4j.core.util.JsonPointers.escapeSegment(key),
                        reasonCode,
                        JNF.textNode(key),
                        io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                        io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS));
            }
        }
        return out;
    }

}
