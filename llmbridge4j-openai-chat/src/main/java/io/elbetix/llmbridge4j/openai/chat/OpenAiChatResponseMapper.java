/*
 * Converts OpenAI Chat Completions response JSON into the canonical LlmResponse and back,
 * appending LossEvents to a caller-supplied list for values it cannot carry. Ingest works on a
 * deep copy and removes each typed key as it reads it, so whatever remains can be swept into
 * namespaced "openai-chat:" cargo on the item, part or response metadata. Only the first choice is
 * typed. Egress walks the canonical output in order, folds all assistant messages into one Chat
 * assistant message and all function calls into its tool_calls array, then restores cargo onto the
 * matching JSON objects. Shared helpers parse logprobs, usage, annotations and required scalars;
 * in these helpers an absent key yields null silently, while an explicit JSON null is recorded as
 * unusable.
 */
package io.elbetix.llmbridge4j.openai.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.InputTokensDetails;
import io.elbetix.llmbridge4j.core.model.OutputTokensDetails;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.model.Citation;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.IncompleteDetails;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.LogProb;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier;
import io.elbetix.llmbridge4j.core.or.v1.model.TopLogProb;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.openai.chat.internal.ChatUsage;
import io.elbetix.llmbridge4j.openai.chat.internal.LegacyMessageNormalizer;
import io.elbetix.llmbridge4j.openai.chat.internal.OpenAiChatCargo;
import io.elbetix.llmbridge4j.openai.common.OpenAiErrorEnvelopes;
import io.elbetix.llmbridge4j.openai.common.OpenAiFinishReasons;
import io.elbetix.llmbridge4j.openai.common.OpenAiResponseConstruction;
import io.elbetix.llmbridge4j.openai.common.OpenAiWireParsers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Holds no per-call state; each toCanonical or fromCanonical call builds its result from its
 * argument and appends losses only to the list it is given.
 */
public final class OpenAiChatResponseMapper {

    /**
     * Pairs a citation with the character offset where its source text part starts inside the
     * joined Chat content string, so egress can shift the citation's indices into that string.
     */
    private record MessageAnnotation(Citation citation, int offset) {}

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;
    private static final String PROVIDER_ID = "openai-chat";
    /**
     * Both pointer bases name index 0 because only the first choice is typed; later choices are
     * reported as dropped.
     */
    private static final String CHOICE_BASE = "/choices/0";
    private static final String MESSAGE_BASE = "/choices/0/message";

    /**
     * Exposed only through the package-private mapper() accessor; the conversions below build
     * nodes through JNF instead.
     */
    private final ObjectMapper mapper;
    /**
     * Used only by fromCanonical, to complete the response before anything is emitted.
     */
    private final OpenAiResponseConstruction responseConstruction;

    public OpenAiChatResponseMapper(ObjectMapper mapper) {
        // Delegates with the default strategy returned by OpenAiResponseConstruction.system().
        this(mapper, OpenAiResponseConstruction.system());
    }

    /** Constructor with an injected response-construction strategy. */
    OpenAiChatResponseMapper(ObjectMapper mapper, OpenAiResponseConstruction responseConstruction) {
        this.mapper = mapper;
        this.responseConstruction = responseConstruction;
    }

    // --- Native → Canonical ---

    public LlmResponse toCanonical(JsonNode nativeResponse) {
        // Convenience overload; losses go into a fresh list that the caller never sees.
        return toCanonical(nativeResponse, new ArrayList<>());
    }

    public LlmResponse toCanonical(JsonNode nativeResponse, List<LossEvent> losses) {
        // Decompose into documented typed fields plus a wire-cargo remainder; the
        // canonical carries typed values plus the shared "openai-chat:" cargo map.
        ObjectNode wc = (ObjectNode) nativeResponse.deepCopy();
        // The deep copy above lets every remove call below consume keys without mutating the
        // caller's node, and the cast assumes the root is a JSON object. id, model and created are
        // read before the error check so an error envelope can still carry them.
        String id = requiredText(wc.remove("id"), "/id", "id", losses);
        String model = requiredText(wc.remove("model"), "/model", "model", losses);
        Long createdAt = requiredInt64(wc.remove("created"), "/created", "created", losses);
        // "object" is discarded without a loss, because egress always writes "chat.completion".
        wc.remove("object");

        JsonNode error = wc.remove("error");
        // An error object short-circuits all further parsing and is parsed from the original,
        // unconsumed nativeResponse. A non-object error value has already been removed, so it is
        // neither typed nor swept into cargo.
        if (error != null && error.isObject()) {
            return OpenAiErrorEnvelopes.parseErrorResponse(
                nativeResponse, PROVIDER_ID, "OpenAI Chat", id, model, createdAt, losses
            );
        }

        List<Item> output = new ArrayList<>();
        // These locals carry values out of the choice block into the status and response-level
        // metadata that are built after it.
        String finishReason = null;
        JsonNode choiceContentFilter = null;
        JsonNode azureReasoningContent = null;

        JsonNode choices = wc.remove("choices");
        // Three cases follow. A non-array choices value is dropped whole. A non-object first
        // choice causes every choice to be dropped. Otherwise choice 0 is typed. An absent or
        // empty choices array matches none of the cases, which leaves output empty and
        // finishReason null.
        if (choices != null && !choices.isArray()) {
            recordUnusable(losses, "/choices", "choices", choices);
        } else if (choices != null && choices.isArray() && choices.size() > 0
                && !choices.get(0).isObject()) {
            // A non-object first choice cannot host the typed accessor chain.
            recordUnusable(losses, CHOICE_BASE, "choice", choices.get(0));
            // Each later choice is still reported, object or not, so no entry disappears without a
            // loss event.
            for (int c = 1; c < choices.size(); c++) {
                if (choices.get(c).isObject()) {
                    OpenAiChatCargo.dropUnanchoredRemainder((ObjectNode) choices.get(c), "/choices/" + c, losses);
                } else {
                    recordUnusable(losses, "/choices/" + c, "choice", choices.get(c));
                }
            }
        } else if (choices != null && choices.isArray() && choices.size() > 0) {
            // choice is a node inside wc, so removing its keys also consumes them from the working
            // copy.
            ObjectNode choice = (ObjectNode) choices.get(0);
            // index is discarded because egress always writes 0.
            choice.remove("index");
            JsonNode finishReasonNode = choice.remove("finish_reason");
            JsonNode messageNode = choice.remove("message");
            JsonNode logprobsNode = choice.remove("logprobs");
            JsonNode contentFilterNode = choice.remove("content_filter_results");
            // Runs only after the five known keys have been removed, so only unknown choice keys
            // are reported.
            OpenAiChatCargo.dropUnanchoredRemainder(choice, CHOICE_BASE, losses);
            for (int c = 1; c < choices.size(); c++) {
                if (choices.get(c).isObject()) {
                    // Choices after the first are dropped as unanchored cargo.
                    OpenAiChatCargo.dropUnanchoredRemainder((ObjectNode) choices.get(c), "/choices/" + c, losses);
                } else {
                    recordUnusable(losses, "/choices/" + c, "choice", choices.get(c));
                }
            }
            // An explicit JSON null content filter is treated like an absent one.
            if (contentFilterNode != null && !contentFilterNode.isNull()) {
                choiceContentFilter = contentFilterNode;
            }

            finishReason = OpenAiWireParsers.textual(finishReasonNode, PROVIDER_ID, CHOICE_BASE + "/finish_reason", "finish_reason", losses);
            // An absent role is accepted as assistant. A textual non-assistant role drops the
            // whole message. A non-textual role is passed to requiredText for reporting. Both
            // failure cases set messageNode to null, so the block below builds no items.
            if (messageNode != null && messageNode.isObject()) {
                JsonNode roleNode = messageNode.get("role");
                if (roleNode != null && roleNode.isTextual()
                        && !"assistant".equals(roleNode.textValue())) {
                    OpenAiChatCargo.dropWholeEntry(messageNode, MESSAGE_BASE,
                        "openai_chat_unknown_message_role", losses);
                    messageNode = null;
                } else if (roleNode != null && !roleNode.isTextual()) {
                    requiredText(roleNode, MESSAGE_BASE + "/role", "message_role", losses);
                    messageNode = null;
                }
            }
            if (messageNode != null && messageNode.isObject()) {
                ObjectNode msgWc = (ObjectNode) messageNode;
                msgWc.remove("role");  // validated "assistant"; implied by MessageItem
                // reasoning_content is moved to response metadata instead of into an item; a JSON
                // null is ignored.
                JsonNode reasoningContent = msgWc.remove("reasoning_content");
                if (reasoningContent != null && !reasoningContent.isNull()) {
                    azureReasoningContent = reasoningContent;
                }
                JsonNode content = msgWc.remove("content");

                // Logprobs are parsed before the content so they can be attached to the text part
                // created from it.
                List<LogProb> logprobs = null;
                if (logprobsNode != null && logprobsNode.isObject()) {
                    // Only the wrapper's content array is typed; other wrapper keys are dropped.
                    ObjectNode lpWrapperWc = (ObjectNode) logprobsNode;
                    JsonNode lpContentNode = lpWrapperWc.remove("content");
                    logprobs = parseLogprobs(lpContentNode, losses);
                    OpenAiChatCargo.dropUnanchoredRemainder(lpWrapperWc, "/choices/0/logprobs", losses);
                } else if (logprobsNode != null && !logprobsNode.isNull()) {
                    // A non-object, non-null wrapper is reported as unusable whole and yields no
                    // logprobs.
                    recordUnusable(losses, "/choices/0/logprobs", "logprobs", logprobsNode);
                }
                // parts must stay mutable, because audio and refusal parts are appended to it
                // below and annotations replace its first text part.
                List<ContentPart> parts = parseAssistantContent(content, logprobs, losses);

                // Chat annotations are typed only as complete {type,url_citation{...}}
                // nodes. Anything else is retained whole in the shared cargo lane.
                JsonNode annotationsNode = msgWc.remove("annotations");
                // Annotations are typed only when there is a text part to hold them. Without a
                // text part, messageAnnotations stays null and the raw node falls back to message
                // cargo further down.
                boolean hasOutputText = parts.stream().anyMatch(
                    ContentPart.OutputText.class::isInstance
                );
                List<Citation> messageAnnotations = hasOutputText
                    ? parseChatAnnotations(annotationsNode)
                    : null;
                if (messageAnnotations != null) {
                    // Example: content "See docs" with one valid url_citation yields a single
                    // OutputText whose annotations list holds one UrlCitation.
                    attachAnnotationsToFirstOutputText(parts, messageAnnotations);
                }

                // Assistant audio becomes an OutputAudio part only when all four
                // fields parse; its leftovers ride along as part cargo.
                JsonNode audioNode = msgWc.remove("audio");
                // A non-object audio value has already been removed, so it produces neither a loss
                // event nor cargo.
                if (audioNode != null && audioNode.isObject()) {
                    ObjectNode audioWc = (ObjectNode) audioNode;
                    JsonNode audioIdNode = audioWc.remove("id");
                    JsonNode expiresAtNode = audioWc.remove("expires_at");
                    JsonNode dataNode = audioWc.remove("data");
                    JsonNode transcriptNode = audioWc.remove("transcript");
                    // Each requiredText call records its own loss for a null or wrongly typed
                    // value. An absent field returns null without a loss, but it still prevents
                    // the part from being built.
                    String audioId = requiredText(audioIdNode, "/choices/0/message/audio/id", "audio_id", losses);
                    Long expiresAt = requiredInt64(expiresAtNode, "/choices/0/message/audio/expires_at", "audio_expires_at", losses);
                    String data = requiredText(dataNode, "/choices/0/message/audio/data", "audio_data", losses);
                    String transcript = requiredText(transcriptNode, "/choices/0/message/audio/transcript", "audio_transcript", losses);
                    // If any of the four values is null, no OutputAudio is added and the audio
                    // object's leftover keys are not swept.
                    if (audioId != null && expiresAt != null && data != null && transcript != null) {
                        parts.add(new ContentPart.OutputAudio(
                            audioId,
                            expiresAt,
                            data,
                            transcript,
                            null,
                            OpenAiChatCargo.sweepRemainder(audioWc)
                        ));
                    }
                }

                // Sibling refusal collected into a canonical ContentPart.Refusal
                // unless the refusal content part already carries it.
                JsonNode refusalNode = msgWc.remove("refusal");
                // If the content array already produced a Refusal part, the parsed sibling value
                // is not added as a second part.
                String refusal = OpenAiWireParsers.textual(refusalNode, PROVIDER_ID, MESSAGE_BASE + "/refusal", "refusal", losses);
                if (refusal != null && parts.stream().noneMatch(p -> p instanceof ContentPart.Refusal)) {
                    parts.add(new ContentPart.Refusal(refusal, null));
                }

                // Both keys are removed before the message sweep so they never appear in message
                // cargo, even when they turn out unusable.
                JsonNode fc = msgWc.remove("function_call");
                JsonNode toolCalls = msgWc.remove("tool_calls");

                // Message leftovers become cargo; untyped annotations are kept
                // whole under their own key.
                Map<String, JsonNode> messageCargo = OpenAiChatCargo.sweepRemainder(msgWc);
                // Covers two cases: an annotations value that failed validation, and one present
                // alongside content with no text part. An explicit JSON null is included. deepCopy
                // detaches the value from wc.
                if (annotationsNode != null && messageAnnotations == null) {
                    if (messageCargo == null) {
                        messageCargo = new LinkedHashMap<>();
                    }
                    messageCargo.put("openai-chat:annotations", annotationsNode.deepCopy());
                }
                // The legacy function_call is collected first and tool_calls after it, and output
                // keeps that order.
                List<FunctionCallItem> messageCalls = new ArrayList<>();
                if (fc != null && fc.isObject()) {
                    ObjectNode fcWc = (ObjectNode) fc;
                    JsonNode fcNameNode = fcWc.remove("name");
                    JsonNode fcArgsNode = fcWc.remove("arguments");
                    // The legacy form carries no id, so a synthetic call id is derived from the
                    // name. Its leftover keys are swept under the nested "function" namespace.
                    String name = requiredText(fcNameNode, "/choices/0/message/function_call/name", "function_name", losses);
                    String arguments = requiredText(fcArgsNode, "/choices/0/message/function_call/arguments", "function_arguments", losses);
                    if (name != null && arguments != null) {
                        messageCalls.add(new FunctionCallItem(
                            null,
                            LegacyMessageNormalizer.syntheticCallId(name),
                            name,
                            arguments,
                            ItemStatus.COMPLETED,
                            OpenAiChatCargo.sweepNestedRemainder(fcWc, "function")
                        ));
                    }
                }
                if (toolCalls != null && toolCalls.isArray()) {
                    for (int toolIndex = 0; toolIndex < toolCalls.size(); toolIndex++) {
                        JsonNode tc = toolCalls.get(toolIndex);
                        // Non-object entries are reported and skipped. toolIndex still advances,
                        // so later pointers keep matching native array positions.
                        if (!tc.isObject()) {
                            recordUnusable(losses, "/choices/0/message/tool_calls/" + toolIndex, "tool_call", tc);
                            continue;
                        }
                        ObjectNode tcWc = (ObjectNode) tc;
                        // The copy is taken before any key is removed, so a call of unknown type
                        // can be dropped with its full original content.
                        JsonNode originalCall = tc.deepCopy();
                        JsonNode tcIdNode = tcWc.remove("id");
                        JsonNode tcTypeNode = tcWc.remove("type");
                        String tcType = requiredText(tcTypeNode, "/choices/0/message/tool_calls/" + toolIndex + "/type", "tool_call_type", losses);
                        // A present but unusable type skips the call, since requiredText has
                        // already recorded the loss. An absent type is treated as "function".
                        if (tcTypeNode != null && tcType == null) continue;
                        if (tcType != null && !"function".equals(tcType)) {
                            OpenAiChatCargo.dropWholeEntry(originalCall, "/choices/0/message/tool_calls/" + toolIndex, "openai_chat_unknown_tool_call_type", losses);
                            continue;
                        }
                        JsonNode fnNode = tcWc.remove("function");
                        // The call id is read only when function is an object. If function is
                        // absent, the call is skipped and no loss event is recorded.
                        if (fnNode != null && fnNode.isObject()) {
                            ObjectNode fnWc = (ObjectNode) fnNode;
                            JsonNode fnNameNode = fnWc.remove("name");
                            JsonNode fnArgsNode = fnWc.remove("arguments");
                            String callId = requiredText(tcIdNode, "/choices/0/message/tool_calls/" + toolIndex + "/id", "tool_call_id", losses);
                            String name = requiredText(fnNameNode, "/choices/0/message/tool_calls/" + toolIndex + "/function/name", "function_name", losses);
                            String arguments = requiredText(fnArgsNode, "/choices/0/message/tool_calls/" + toolIndex + "/function/arguments", "function_arguments", losses);
                            // All three values must parse; if any fails, the call is dropped after
                            // its own loss event.
                            if (callId != null && name != null && arguments != null) {
                                // Call-level leftovers and function-level leftovers, the latter
                                // keyed under the nested "function" namespace, are merged into one
                                // cargo map.
                                messageCalls.add(new FunctionCallItem(
                                    null,
                                    callId,
                                    name,
                                    arguments,
                                    ItemStatus.COMPLETED,
                                    OpenAiChatCargo.merge(
                                        OpenAiChatCargo.sweepRemainder(tcWc),
                                        OpenAiChatCargo.sweepNestedRemainder(fnWc, "function")
                                    )
                                ));
                            }
                        } else if (fnNode != null) {
                            recordUnusable(losses, "/choices/0/message/tool_calls/" + toolIndex + "/function", "function", fnNode);
                        }
                    }
                } else if (toolCalls != null && !toolCalls.isNull()) {
                    recordUnusable(losses, "/choices/0/message/tool_calls", "tool_calls", toolCalls);
                }

                // Example: null content with two tool calls and an unknown message key yields no
                // MessageItem and two FunctionCallItems. The first call carries that key under the
                // openai-chat:message/ prefix, which egress later restores onto the message.
                if (!parts.isEmpty()) {
                    output.add(new MessageItem(null, MessageItem.Role.ASSISTANT,
                        parts, ItemStatus.COMPLETED, null, messageCargo));
                } else if (!messageCalls.isEmpty()) {
                    // Without content, the message cargo rides on the first call
                    // under the nested message namespace.
                    if (messageCargo != null && !messageCargo.isEmpty()) {
                        // The item is rebuilt because only its provider metadata changes, and the
                        // merge keeps that call's own cargo alongside the nested message cargo.
                        FunctionCallItem first = messageCalls.getFirst();
                        messageCalls.set(0, new FunctionCallItem(
                            first.id(),
                            first.callId(),
                            first.name(),
                            first.arguments(),
                            first.status(),
                            OpenAiChatCargo.merge(first.providerMetadata(), nestMessageCargo(messageCargo))
                        ));
                    }
                } else if (messageCargo != null && !messageCargo.isEmpty()) {
                    // A content-less message without calls still keeps its cargo
                    // in an empty assistant MessageItem.
                    output.add(new MessageItem(null, MessageItem.Role.ASSISTANT,
                        List.of(), ItemStatus.COMPLETED, null, messageCargo));
                }

                // Calls always follow the message item, so output order is message, then legacy
                // function call, then tool calls.
                output.addAll(messageCalls);
            }
        }

        // Usage, status and service tier are read after choices. A null finishReason is passed to
        // OpenAiFinishReasons unchanged.
        Usage usage = mapUsage(wc.remove("usage"), losses);
        ResponseStatus status = OpenAiFinishReasons.mapFinishReason(finishReason);
        IncompleteDetails incompleteDetails =
            OpenAiFinishReasons.mapFinishReasonToIncompleteDetails(finishReason);

        JsonNode serviceTierNode = wc.remove("service_tier");
        String serviceTierValue = OpenAiWireParsers.textual(serviceTierNode, PROVIDER_ID, "/service_tier", "service_tier", losses);
        // parseServiceTier only sees nodes that textual has accepted. A non-textual tier is
        // reported by textual and becomes null.
        ServiceTier serviceTier = serviceTierValue == null
            ? null
            : OpenAiWireParsers.parseServiceTier(serviceTierNode);

        // Documented leftovers and cargo route into the shared "openai-chat:"
        // metadata map (named OpenAiChatMetadata accessors).
        Map<String, JsonNode> metadataCollector = new LinkedHashMap<>();
        JsonNode fp = wc.remove("system_fingerprint");
        String fingerprint = OpenAiWireParsers.textual(fp, PROVIDER_ID, "/system_fingerprint", "system_fingerprint", losses);
        // The original node fp is stored, not a rebuilt text node, and only when textual accepts
        // it.
        if (fingerprint != null) {
            metadataCollector.put("openai-chat:system_fingerprint", fp);
        }
        JsonNode promptFilterResults = wc.remove("prompt_filter_results");
        // Azure filter results from the root and from the choice, together with reasoning content,
        // are stored as raw JSON under their OpenAiChatMetadata keys.
        if (promptFilterResults != null && !promptFilterResults.isNull()) {
            metadataCollector.put(OpenAiChatMetadata.AZURE_PROMPT_FILTER_RESULTS.key(), promptFilterResults);
        }
        if (choiceContentFilter != null) {
            metadataCollector.put(OpenAiChatMetadata.AZURE_CONTENT_FILTER_RESULTS.key(), choiceContentFilter);
        }
        if (azureReasoningContent != null) {
            metadataCollector.put(OpenAiChatMetadata.AZURE_REASONING_CONTENT.key(), azureReasoningContent);
        }
        // Unknown root leftovers are retained whole. A key shared with a known
        // accessor must never overwrite the value already collected.
        Map<String, JsonNode> rootCargo = OpenAiChatCargo.sweepRemainder(wc);
        if (rootCargo != null) {
            for (Map.Entry<String, JsonNode> cargo : rootCargo.entrySet()) {
                // putIfAbsent keeps the value collected above. When a swept root leftover maps to
                // a key that is already present, the leftover is reported as a collision instead
                // of replacing the typed value.
                JsonNode prior = metadataCollector.putIfAbsent(cargo.getKey(), cargo.getValue());
                if (prior != null) {
                    // Recover the raw Chat key by stripping the namespace prefix.
                    String pointer = "/" + JsonPointers.escapeSegment(
                        cargo.getKey().substring("openai-chat:".length())
                    );
                    // The same escaped root pointer serves as both the source pointer and the
                    // droppedAt path, in the native source domain during ingest.
                    losses.add(LossEvent.droppedAt(PROVIDER_ID, pointer,
                        "openai_chat_node_metadata_field_collision",
                        cargo.getValue(), PathDomain.NATIVE_SOURCE,
                        Phase.INGEST, pointer));
                }
            }
        }

        // metadata is null rather than an empty map when nothing was collected.
        return LlmResponse.builder()
            .id(id)
            .model(model)
            .createdAt(createdAt)
            .status(status)
            .incompleteDetails(incompleteDetails)
            .output(output)
            .usage(usage)
            .serviceTier(serviceTier)
            .metadata(metadataCollector.isEmpty() ? null : metadataCollector)
            .build();
    }

    // --- Canonical → Native ---

    public JsonNode fromCanonical(LlmResponse response) {
        // Convenience overload; egress losses are discarded.
        return fromCanonical(response, new ArrayList<>());
    }

    public JsonNode fromCanonical(LlmResponse response, List<LossEvent> losses) {
        // An error-carrying canonical is emitted as an error envelope.
        if (response.error() != null) {
            // The error check runs before responseConstruction, so an error envelope is emitted
            // from the response exactly as given.
            return OpenAiErrorEnvelopes.emitErrorEnvelope(response, PROVIDER_ID, losses);
        }

        // Fill in missing identity (ids use the "chatcmpl-" prefix) before emission.
        response = responseConstruction.buffered(response, "chatcmpl-");
        // Builds one chat.completion object with exactly one choice at index 0, however many items
        // the canonical output holds.
        ObjectNode root = JNF.objectNode();
        root.put("id", response.id());
        root.put("object", "chat.completion");
        // created is omitted if createdAt is still null after buffering.
        if (response.createdAt() != null) {
            root.put("created", response.createdAt());
        }
        root.put("model", response.model());

        ArrayNode choices = JNF.arrayNode();
        ObjectNode choice = JNF.objectNode();
        choice.put("index", 0);
        ObjectNode message = JNF.objectNode();
        message.put("role", "assistant");

        // All assistant messages fold into one Chat assistant message; every
        // further message with wire content is reported as merged.
        StringBuilder textBuilder = new StringBuilder();
        // Folding state: the joined text, annotation offsets, the single audio and refusal slots,
        // the owner index of each cargo map, and the first text part's pointer and value.
        boolean anyText = false;
        ArrayNode toolCalls = JNF.arrayNode();
        ContentPart.OutputAudio audio = null;
        String audioPointer = null;
        // Pointer of the part that currently owns the refusal slot.
        String refusalPointer = null;
        List<MessageAnnotation> messageAnnotations = new ArrayList<>();
        boolean annotationsPresent = false;
        // Tracks the length of textBuilder, so each citation records where its part starts in the
        // joined string.
        int cumulativeLength = 0;
        Map<String, JsonNode> messageCargo = null;
        // The /output index of the item that owns messageCargo — the anchor
        // for any raw annotation it carries.
        int messageCargoItemIndex = -1;
        // Message cargo that ingest nested onto a function call; kept apart
        // from messageCargo.
        Map<String, JsonNode> foldedMessageCargo = null;
        int foldedMessageCargoItemIndex = -1;
        // itemIndex is the canonical /output index used in every loss pointer; it also counts
        // items that emit nothing.
        int itemIndex = -1;
        // The owner of the emitted standard message and its first text part.
        int firstEmittingMessageIndex = -1;
        String firstTextPointer = null;
        String firstTextValue = null;
        int textContributions = 0;
        // Only assistant MessageItems and FunctionCallItems produce output. Other roles and item
        // types emit nothing, and no loss is recorded for them here.
        for (Item item : response.output()) {
            itemIndex++;
            if (item instanceof MessageItem m && m.role() == MessageItem.Role.ASSISTANT) {
                // The first assistant message whose metadata has its own cargo becomes the single
                // message cargo owner; later messages are not consulted for this.
                if (messageCargo == null
                        && OpenAiChatCargo.hasOwnCargo(m.providerMetadata())) {
                    messageCargo = m.providerMetadata();
                    messageCargoItemIndex = itemIndex;
                }
                // A message holding only other part types is not counted, so it neither becomes
                // the first emitter nor produces a merge loss.
                if (emitsWireContent(m)) {
                    if (firstEmittingMessageIndex < 0) {
                        firstEmittingMessageIndex = itemIndex;
                    } else {
                        // Example: text messages at /output/0 and /output/2 produce one loss at
                        // /output/2 whose value reads "merged into /output/0".
                        losses.add(LossEvent.dropped(PROVIDER_ID,
                            "/output/" + itemIndex,
                            "openai_chat_merged_assistant_message",
                            TextNode.valueOf(
                                "merged into /output/" + firstEmittingMessageIndex
                            ),
                            PathDomain.CANONICAL, Phase.EGRESS));
                    }
                }
                int partIndex = -1;
                for (ContentPart cp : m.content()) {
                    partIndex++;
                    // Text and refusal parts have no native slot for their own
                    // cargo, so it is dropped at the part's pointer.
                    if ((cp instanceof ContentPart.OutputText
                            || cp instanceof ContentPart.Refusal)
                            && OpenAiChatCargo.hasOwnCargo(
                                OpenAiChatCargo.providerMetadataOf(cp)
                            )) {
                        OpenAiChatCargo.dropUnanchoredOnEmit(
                            OpenAiChatCargo.providerMetadataOf(cp),
                            "/output/" + itemIndex + "/content/" + partIndex,
                            losses
                        );
                    }
                    if (cp instanceof ContentPart.OutputText ot) {
                        // Every text part is joined with a single "\n" so that
                        // annotation offsets and the joined text agree. The first
                        // contributor owns the merge loss entry.
                        if (anyText) {
                            textBuilder.append("\n");
                            cumulativeLength++;
                        }
                        // The first text part's pointer and value are captured for the single
                        // merge loss reported after the loop.
                        if (textContributions == 0) {
                            firstTextPointer = "/output/" + itemIndex
                                + "/content/" + partIndex + "/text";
                            firstTextValue = ot.text();
                        }
                        textContributions++;
                        textBuilder.append(ot.text());
                        anyText = true;
                        // Citations are collected with their offset into the joined text.
                        if (ot.annotations() != null) {
                            // A non-null but empty annotations list still sets annotationsPresent,
                            // so egress then emits an empty annotations array.
                            annotationsPresent = true;
                            for (var c : ot.annotations()) {
                                // Example: "Hello" then "World", each with a citation 0–5. The
                                // first citation records offset 0. After "Hello" and the
                                // separator, cumulativeLength is 6, so the second citation is
                                // emitted as 6–11 within "Hello\nWorld".
                                messageAnnotations.add(new MessageAnnotation(c, cumulativeLength));
                            }
                        }
                        // Lengths are counted in UTF-16 code units, matching String.length of the
                        // joined content and the separator count above.
                        cumulativeLength += ot.text().length();
                    } else if (cp instanceof ContentPart.Refusal rf) {
                        // Only one refusal fits the message; a later part replaces
                        // the earlier one, which is reported as dropped.
                        String partPointer = "/output/" + itemIndex + "/content/" + partIndex;
                        // message.has checks whether an earlier part already filled the slot.
                        // refusalPointer at that moment still names that earlier part, which is
                        // the one reported.
                        if (message.has("refusal")) {
                            losses.add(LossEvent.dropped(PROVIDER_ID,
                                refusalPointer,
                                "openai_chat_merged_refusal",
                                TextNode.valueOf(message.get("refusal").asText()),
                                PathDomain.CANONICAL, Phase.EGRESS));
                        }
                        // The last refusal wins, and refusalPointer moves to this part.
                        message.put("refusal", rf.refusal());
                        refusalPointer = partPointer;
                    } else if (cp instanceof ContentPart.OutputAudio oa) {
                        String partPointer = "/output/" + itemIndex + "/content/" + partIndex;
                        if (audio != null) {
                            // Only one audio body fits; the earlier part is
                            // reported as dropped in favour of the later one.
                            losses.add(LossEvent.dropped(PROVIDER_ID,
                                audioPointer,
                                "openai_chat_merged_output_audio",
                                TextNode.valueOf("merged into " + partPointer),
                                PathDomain.CANONICAL, Phase.EGRESS));
                        }
                        // The last audio part wins; its pointer becomes the one reported if yet
                        // another audio part follows.
                        audio = oa;
                        audioPointer = partPointer;
                    }
                }
            } else if (item instanceof FunctionCallItem fc) {
                // Every canonical function call becomes a tool call.
                if (foldedMessageCargo == null
                        && hasNestedMessageCargo(fc.providerMetadata())) {
                    foldedMessageCargo = fc.providerMetadata();
                    foldedMessageCargoItemIndex = itemIndex;
                }
                ObjectNode call = JNF.objectNode();
                // The call id falls back from callId to the item id, and then to a synthetic id
                // derived from the name.
                String callId = fc.callId() != null ? fc.callId() : fc.id();
                if (callId == null) {
                    callId = LegacyMessageNormalizer.syntheticCallId(fc.name());
                }
                call.put("id", callId);
                call.put("type", "function");
                ObjectNode fn = JNF.objectNode();
                fn.put("name", fc.name());
                // Null arguments are written as an empty string.
                fn.put("arguments", fc.arguments() == null ? "" : fc.arguments());
                call.set("function", fn);
                // toolCalls.size() before the add is the index this call will take in the emitted
                // array.
                String callBase = "/choices/0/message/tool_calls/" + toolCalls.size();
                // Nested function cargo goes back onto the function object, the
                // rest onto the call; nested message cargo is handled below.
                OpenAiChatCargo.restoreNested(
                    fc.providerMetadata(),
                    fn,
                    "function",
                    callBase + "/function",
                    losses
                );
                // The trailing "function" and "message" names are passed so this flat restore
                // leaves those nested namespaces alone. Function cargo has already gone onto fn
                // above, and message cargo is applied after the loop.
                OpenAiChatCargo.restore(
                    fc.providerMetadata(),
                    call,
                    callBase,
                    losses,
                    "function",
                    "message"
                );
                toolCalls.add(call);
            }
            // Other item types have no Chat representation and are skipped.
        }
        // Without any text, content is written as an explicit JSON null, even when tool calls or a
        // refusal are present.
        if (anyText) {
            message.put("content", textBuilder.toString());
        } else {
            message.putNull("content");
        }
        // Example: three text parts yield one coerced loss at the first part's text pointer, with
        // that part's own text as the old value and the joined string as the new one.
        if (textContributions > 1) {
            // Joining several text parts is reported once, against the first
            // contributor's text.
            losses.add(LossEvent.coerced(PROVIDER_ID,
                firstTextPointer,
                "openai_chat_merged_output_text",
                TextNode.valueOf(firstTextValue),
                TextNode.valueOf(textBuilder.toString()),
                PathDomain.CANONICAL, Phase.EGRESS));
        }
        // tool_calls is omitted entirely when there are no calls.
        if (toolCalls.size() > 0) {
            message.set("tool_calls", toolCalls);
        }
        if (annotationsPresent) {
            // Only url citations have a Chat form; the array is set even when
            // no entry survives.
            ArrayNode annotationsArr = JNF.arrayNode();
            // annotationsArr.size() is the index the entry will take, so a skipped non-url
            // citation leaves no gap in the pointers.
            for (MessageAnnotation entry : messageAnnotations) {
                ObjectNode annotationNode = emitChatAnnotation(
                    entry.citation(), entry.offset(), "/choices/0/message", annotationsArr.size(), losses
                );
                if (annotationNode != null) annotationsArr.add(annotationNode);
            }
            message.set("annotations", annotationsArr);
        }
        if (audio != null) {
            // Only non-null audio fields are written; the audio part's cargo is then restored at
            // the audio pointer.
            ObjectNode audioNode = message.putObject("audio");
            if (audio.id() != null) audioNode.put("id", audio.id());
            if (audio.expiresAt() != null) audioNode.put("expires_at", audio.expiresAt());
            if (audio.data() != null) audioNode.put("data", audio.data());
            if (audio.transcript() != null) audioNode.put("transcript", audio.transcript());
            OpenAiChatCargo.restore(
                audio.providerMetadata(), audioNode, MESSAGE_BASE + "/audio", losses
            );
        }
        // Copies, so raw annotation keys can be consumed without touching the
        // response's own metadata.
        Map<String, JsonNode> remainingMessageCargo = messageCargo == null
            ? null
            : new LinkedHashMap<>(messageCargo);
        Map<String, JsonNode> remainingFoldedCargo = foldedMessageCargo == null
            ? null
            : new LinkedHashMap<>(foldedMessageCargo);
        // Untyped annotations retained at ingest go back verbatim unless typed
        // annotations were already emitted.
        restoreRawAnnotations(
            remainingMessageCargo,
            "openai-chat:annotations",
            messageCargoItemIndex,
            message,
            losses
        );
        restoreRawAnnotations(
            remainingFoldedCargo,
            "openai-chat:message/annotations",
            foldedMessageCargoItemIndex,
            message,
            losses
        );
        // Remaining message cargo from both owners is restored onto the message.
        OpenAiChatCargo.restore(remainingMessageCargo, message, MESSAGE_BASE, losses);
        // Folded cargo is read from the "message" namespace and restored directly onto the message
        // object.
        OpenAiChatCargo.restoreNested(
            remainingFoldedCargo, message, "message", MESSAGE_BASE, losses
        );
        // The choice is attached now, but the logprobs key is added to this same object later,
        // after finish_reason.
        choice.set("message", message);
        // finish_reason depends on status, incomplete details, and whether output holds any
        // FunctionCallItem.
        choice.put("finish_reason", finishReasonFor(response));
        choices.add(choice);
        root.set("choices", choices);

        if (response.usage() != null) {
            root.set("usage", ChatUsage.toCompletionUsage(response.usage(), losses));
        }
        if (response.serviceTier() != null) {
            // The switch expression has no default, so a new ServiceTier constant will not compile
            // until it has a case here.
            root.put("service_tier", switch (response.serviceTier()) {
                case AUTO -> "auto";
                case DEFAULT -> "default";
                case STANDARD_ONLY -> "standard_only";
                case FLEX -> "flex";
                case PRIORITY -> "priority";
                case SCALE -> "scale";
                case STANDARD -> "standard";
                case BATCH -> "batch";
            });
        }
        if (response.metadata() != null) {
            JsonNode sfNode = response.metadata().get("openai-chat:system_fingerprint");
            // A non-textual fingerprint value is not emitted here.
            if (sfNode != null && sfNode.isTextual()) {
                root.put("system_fingerprint", sfNode.asText());
            }
        }

        // The first assistant text part's logprobs become choices[0].logprobs.
        List<LogProb> responseLogprobs = findFirstLogprobs(response);
        if (responseLogprobs != null) {
            choice.set("logprobs", buildLogprobsNode(responseLogprobs, losses));
        }

        // Keys owned by typed fields are excluded from the root restore.
        Map<String, JsonNode> rootMetaWc = response.metadata() != null
            ? new LinkedHashMap<>(response.metadata())
            : null;
        // The four typed keys are removed from the copy so the generic restore does not write them
        // as root keys.
        if (rootMetaWc != null) {
            rootMetaWc.remove("openai-chat:system_fingerprint");
            rootMetaWc.remove(OpenAiChatMetadata.AZURE_PROMPT_FILTER_RESULTS.key());
            rootMetaWc.remove(OpenAiChatMetadata.AZURE_CONTENT_FILTER_RESULTS.key());
            rootMetaWc.remove(OpenAiChatMetadata.AZURE_REASONING_CONTENT.key());
        }
        // An empty pointer base means the restore targets the response root.
        OpenAiChatCargo.restoreExcludingRemainder(rootMetaWc, root, "", losses);

        return root;
    }

    private static void restoreRawAnnotations(
        @Nullable Map<String, JsonNode> cargo,
        String key,
        int ownerIndex,
        ObjectNode message,
        List<LossEvent> losses
    ) {
        // A missing owner map or a missing raw key leaves the message untouched.
        if (cargo == null) return;
        // remove consumes the key from the copied map, so the later generic restore does not write
        // it a second time.
        JsonNode annotations = cargo.remove(key);
        if (annotations == null) return;
        // When annotations already exist, the raw value is reported as dropped at the owner's
        // provider_metadata pointer, and the key name is recorded as the value.
        if (message.has("annotations")) {
            losses.add(LossEvent.dropped(
                PROVIDER_ID,
                "/output/" + ownerIndex + "/provider_metadata/" + JsonPointers.escapeSegment(key),
                "openai_chat_node_metadata_field_collision",
                TextNode.valueOf(key),
                PathDomain.CANONICAL,
                Phase.EGRESS
            ));
        } else {
            message.set("annotations", annotations.deepCopy());
        }
    }

    // Types the annotations only when every entry is a complete url_citation;
    // otherwise returns null so the raw array is kept as cargo.
    private List<Citation> parseChatAnnotations(JsonNode arr) {
        if (arr == null || arr.isNull()) {
            return null;
        }
        if (!arr.isArray()) {
            return null;
        }
        // The first pass only validates and changes nothing. One bad entry returns null before any
        // conversion, so the typed result is all or nothing.
        for (JsonNode annotation : arr) {
            if (!annotation.isObject()) {
                return null;
            }
            JsonNode body = annotation.get("url_citation");
            if (!annotation.path("type").isTextual()
                || !"url_citation".equals(annotation.path("type").textValue())) {
                return null;
            }
            if (body == null || !body.isObject()) {
                return null;
            }
            // Example: a start_index of 3.0 is a floating node and fails isIntegralNumber, and
            // 3000000000 fails canConvertToInt. Either case keeps the whole array raw.
            if (!isExactInt32(body.get("start_index"))
                || !isExactInt32(body.get("end_index"))) {
                return null;
            }
            // title must also be textual, because ingest has no fallback for a missing title.
            if (!body.path("url").isTextual() || !body.path("title").isTextual()) {
                return null;
            }
        }
        List<Citation> out = new ArrayList<>();
        for (JsonNode a : arr) {
            // deepCopy keeps the native array intact. The casts below are safe because the first
            // pass has already checked the shape.
            ObjectNode aWc = (ObjectNode) a.deepCopy();
            aWc.remove("type");
            JsonNode bodyNode = aWc.remove("url_citation");
            ObjectNode bodyWc = (ObjectNode) bodyNode;
            JsonNode startNode = bodyWc.remove("start_index");
            JsonNode endNode = bodyWc.remove("end_index");
            JsonNode urlNode = bodyWc.remove("url");
            JsonNode titleNode = bodyWc.remove("title");
            // Leftovers on the annotation object and, under the url_citation namespace, on its
            // body are merged into the citation's cargo.
            out.add(new Citation.UrlCitation(
                startNode.intValue(),
                endNode.intValue(),
                urlNode.textValue(),
                titleNode.textValue(),
                OpenAiChatCargo.merge(
                    OpenAiChatCargo.sweepRemainder(aWc),
                    OpenAiChatCargo.sweepNestedRemainder(bodyWc, "url_citation")
                )
            ));
        }
        return out;
    }

    // Chat annotations belong to the message; they attach to its first text part.
    private void attachAnnotationsToFirstOutputText(
        List<ContentPart> parts,
        List<Citation> annotations
    ) {
        // Only the first OutputText receives the list. That part is replaced with a new record
        // that keeps its text, logprobs and cargo.
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i) instanceof ContentPart.OutputText ot) {
                parts.set(i, new ContentPart.OutputText(
                    ot.text(),
                    annotations,
                    ot.logprobs(),
                    ot.providerMetadata()
                ));
                return;
            }
        }
    }

    private static boolean isExactInt32(JsonNode node) {
        // True only for integral JSON numbers that fit in an int.
        return node != null && node.isIntegralNumber() && node.canConvertToInt();
    }

    /**
     * Re-keys message cargo under the {@code openai-chat:message/} namespace so
     * it can ride on a function call item.
     */
    private static Map<String, JsonNode> nestMessageCargo(Map<String, JsonNode> messageCargo) {
        Map<String, JsonNode> nested = new LinkedHashMap<>();
        messageCargo.forEach((key, value) -> {
            // Example: "openai-chat:foo" becomes "openai-chat:message/foo"; keys without the
            // prefix are copied unchanged.
            String nestedKey = key.startsWith("openai-chat:")
                ? "openai-chat:message/" + key.substring("openai-chat:".length())
                : key;
            nested.put(nestedKey, value);
        });
        return nested;
    }

    private static boolean hasNestedMessageCargo(Map<String, JsonNode> metadata) {
        if (metadata == null) return false;
        String prefix = "openai-chat:message/";
        // Detects the cargo that nestMessageCargo produced at ingest, so egress can find the
        // folded owner.
        return metadata.keySet().stream().anyMatch(key -> key.startsWith(prefix));
    }

    private List<ContentPart> parseAssistantContent(JsonNode content, List<LogProb> logprobs, List<LossEvent> losses) {
        List<ContentPart> parts = new ArrayList<>();
        // Absent or null content yields an empty list with no loss.
        if (content == null || content.isNull()) {
            return parts;
        }
        if (content.isTextual()) {
            // A plain string becomes one text part holding all the logprobs.
            parts.add(new ContentPart.OutputText(content.asText(), null, logprobs, null));
            return parts;
        }
        if (!content.isArray()) {
            recordUnusable(losses, MESSAGE_BASE + "/content", "content", content);
            return parts;
        }
        // In array form only the first text block receives the logprobs; later text blocks get
        // null.
        boolean firstText = true;
        int idx = 0;
        for (JsonNode block : content) {
            String blockBase = MESSAGE_BASE + "/content/" + idx;
            // idx advances before any continue, so blockBase always names the block's native
            // position.
            idx++;
            if (!block.isObject()) {
                recordUnusable(losses, blockBase, "content_part", block);
                continue;
            }
            ObjectNode bWc = (ObjectNode) block;
            JsonNode originalBlock = block.deepCopy();
            JsonNode typeNode = bWc.remove("type");
            String type = requiredText(typeNode, blockBase + "/type", "content_type", losses);
            // A missing or unusable type drops the block's remaining keys as unanchored. For a bad
            // type, requiredText has already recorded the loss.
            if (type == null) {
                OpenAiChatCargo.dropUnanchoredRemainder(bWc, blockBase, losses);
                continue;
            }
            switch (type) {
                case "text" -> {
                    JsonNode textNode = bWc.remove("text");
                    String text = requiredText(textNode, blockBase + "/text", "content_text", losses);
                    if (text != null) {
                        List<LogProb> lp = firstText ? logprobs : null;
                        firstText = false;
                        parts.add(new ContentPart.OutputText(text, null, lp, OpenAiChatCargo.sweepRemainder(bWc)));
                    }
                }
                case "refusal" -> {
                    JsonNode refusalNode = bWc.remove("refusal");
                    String refusal = requiredText(refusalNode, blockBase + "/refusal", "refusal", losses);
                    if (refusal != null) {
                        parts.add(new ContentPart.Refusal(refusal, OpenAiChatCargo.sweepRemainder(bWc)));
                    }
                }
                // An unknown type drops the original block whole, including the type key that was
                // already removed from bWc.
                default -> OpenAiChatCargo.dropWholeEntry(originalBlock, blockBase, "openai_chat_unknown_output_content_type", losses);
            }
        }
        return parts;
    }

    private List<LogProb> parseLogprobs(JsonNode contentArray, List<LossEvent> losses) {
        // Returns null for absent, null, non-array or empty input, and also when no entry
        // survives.
        if (contentArray == null || contentArray.isNull()) return null;
        if (!contentArray.isArray()) {
            recordUnusable(losses, "/choices/0/logprobs/content", "logprobs_content", contentArray);
            return null;
        }
        if (contentArray.isEmpty()) return null;
        List<LogProb> result = new ArrayList<>();
        for (int contentIndex = 0; contentIndex < contentArray.size(); contentIndex++) {
            JsonNode lp = contentArray.get(contentIndex);
            String entryBase = "/choices/0/logprobs/content/" + contentIndex;
            if (!lp.isObject()) {
                recordUnusable(losses, entryBase, "logprob", lp);
                continue;
            }
            ObjectNode lpWc = (ObjectNode) lp;
            JsonNode tokenNode = lpWc.remove("token");
            String token = requiredText(tokenNode, entryBase + "/token", "token", losses);
            BigDecimal logprob = requiredDecimal(lpWc.remove("logprob"), entryBase + "/logprob", "logprob", losses);
            // An entry missing either token or logprob is skipped, and its other keys are not
            // swept.
            if (token == null || logprob == null) continue;
            JsonNode bytesNode = lpWc.remove("bytes");
            List<Integer> bytes = parseIntArray(bytesNode, entryBase + "/bytes", losses);
            List<TopLogProb> topLogprobs = new ArrayList<>();
            JsonNode topNode = lpWc.remove("top_logprobs");
            // A non-array top_logprobs value is reported and treated as having no alternatives.
            if (topNode != null && !topNode.isArray()) {
                recordUnusable(losses, entryBase + "/top_logprobs", "top_logprobs", topNode);
            } else if (topNode != null && topNode.isArray()) {
                for (int topIndex = 0; topIndex < topNode.size(); topIndex++) {
                    JsonNode tlp = topNode.get(topIndex);
                    String topBase = entryBase + "/top_logprobs/" + topIndex;
                    if (!tlp.isObject()) {
                        recordUnusable(losses, topBase, "top_logprob", tlp);
                        continue;
                    }
                    ObjectNode tlpWc = (ObjectNode) tlp;
                    String topToken = requiredText(tlpWc.remove("token"), topBase + "/token", "token", losses);
                    BigDecimal topLogprob = requiredDecimal(tlpWc.remove("logprob"), topBase + "/logprob", "top_logprob", losses);
                    if (topToken == null || topLogprob == null) continue;
                    JsonNode tlpBytesNode = tlpWc.remove("bytes");
                    topLogprobs.add(new TopLogProb(
                        topToken, topLogprob,
                        parseIntArray(tlpBytesNode, topBase + "/bytes", losses),
                        OpenAiChatCargo.sweepRemainder(tlpWc)
                    ));
                }
            }
            // An empty list of alternatives is stored as null, and bytes may be null too.
            result.add(new LogProb(
                token,
                logprob,
                bytes,
                topLogprobs.isEmpty() ? null : topLogprobs,
                OpenAiChatCargo.sweepRemainder(lpWc)
            ));
        }
        return result.isEmpty() ? null : result;
    }

    private List<Integer> parseIntArray(JsonNode node, String pointer, List<LossEvent> losses) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (!node.isArray()) {
            recordUnusable(losses, pointer, "bytes", node);
            return null;
        }
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < node.size(); i++) {
            // Invalid elements are skipped with their own loss, so the result can be shorter than
            // the native array; an all-invalid array yields null.
            Integer value = requiredInt32(node.get(i), pointer + "/" + i, "bytes", losses);
            if (value != null) result.add(value);
        }
        return result.isEmpty() ? null : result;
    }

    private static void recordUnusable(List<LossEvent> losses, String pointer,
                                       String field, JsonNode value) {
        // The reason code embeds the field name. For example, field "choice" gives
        // "openai_chat_choice_unusable_value", recorded in the native source domain during ingest.
        losses.add(LossEvent.dropped(
            PROVIDER_ID, pointer, "openai_chat_" + field + "_unusable_value",
            value, PathDomain.NATIVE_SOURCE, Phase.INGEST
        ));
    }

    private List<LogProb> findFirstLogprobs(LlmResponse response) {
        // Returns the logprobs of the first assistant text part that has them.
        for (Item item : response.output()) {
            if (item instanceof MessageItem m && m.role() == MessageItem.Role.ASSISTANT) {
                for (ContentPart cp : m.content()) {
                    // Text parts without logprobs are passed over, so a later text part can still
                    // supply them.
                    if (cp instanceof ContentPart.OutputText ot && ot.logprobs() != null) {
                        return ot.logprobs();
                    }
                }
            }
        }
        return null;
    }

    /** Serializes canonical logprobs into the Chat response shape
     *  {"content":[...]}; per-entry and per-alternative cargo is restored. */
    static ObjectNode buildLogprobsNode(List<LogProb> logprobs, List<LossEvent> losses) {
        ObjectNode node = JNF.objectNode();
        ArrayNode contentArray = JNF.arrayNode();
        String contentBase = "/choices/0/logprobs/content";
        for (LogProb lp : logprobs) {
            // contentArray.size() before the add is this entry's index, and it serves as the
            // pointer base for the entry's cargo.
            String lpBase = contentBase + "/" + contentArray.size();
            ObjectNode lpNode = JNF.objectNode();
            lpNode.put("token", lp.token());
            // Logprob values are emitted as JSON numbers, not strings.
            lpNode.set("logprob", DecimalNode.valueOf(lp.logprob()));
            // The bytes key is omitted when the canonical list is null.
            if (lp.bytes() != null) {
                ArrayNode bytesArr = JNF.arrayNode();
                lp.bytes().forEach(bytesArr::add);
                lpNode.set("bytes", bytesArr);
            }
            // top_logprobs is always written, as an empty array when the canonical list is null.
            ArrayNode topArr = JNF.arrayNode();
            if (lp.topLogprobs() != null) {
                for (TopLogProb tlp : lp.topLogprobs()) {
                    ObjectNode tlpNode = JNF.objectNode();
                    tlpNode.put("token", tlp.token());
                    tlpNode.set("logprob", DecimalNode.valueOf(tlp.logprob()));
                    if (tlp.bytes() != null) {
                        ArrayNode tbArr = JNF.arrayNode();
                        tlp.bytes().forEach(tbArr::add);
                        tlpNode.set("bytes", tbArr);
                    }
                    // The alternative's pointer uses topArr.size() before the add, which is its
                    // index within the array.
                    OpenAiChatCargo.restore(tlp.providerMetadata(), tlpNode,
                        lpBase + "/top_logprobs/" + topArr.size(), losses);
                    topArr.add(tlpNode);
                }
            }
            lpNode.set("top_logprobs", topArr);
            OpenAiChatCargo.restore(lp.providerMetadata(), lpNode, lpBase, losses);
            contentArray.add(lpNode);
        }
        node.set("content", contentArray);
        return node;
    }

    // Maps Chat usage; a details object with a malformed value yields no typed
    // details for that side, and leftovers are kept as cargo.
    private Usage mapUsage(JsonNode usageNode, List<LossEvent> losses) {
        // Absent or null usage maps to null with no loss.
        if (usageNode == null || usageNode.isNull()) {
            return null;
        }
        if (!usageNode.isObject()) {
            // The int32 call on a non-object value only serves to record its loss; the result is
            // ignored.
            OpenAiWireParsers.int32(usageNode, PROVIDER_ID, "/usage", "usage", losses);
            return null;
        }
        ObjectNode uWc = (ObjectNode) usageNode;
        JsonNode promptNode = uWc.remove("prompt_tokens");
        // Each key is removed before parsing, so it never reaches usage cargo, even when parsing
        // fails.
        Integer prompt = requiredInt32(promptNode, "/usage/prompt_tokens", "prompt_tokens", losses);
        JsonNode completionNode = uWc.remove("completion_tokens");
        Integer completion = requiredInt32(completionNode, "/usage/completion_tokens", "completion_tokens", losses);
        JsonNode totalNode = uWc.remove("total_tokens");
        Integer total = requiredInt32(totalNode, "/usage/total_tokens", "total_tokens", losses);

        JsonNode promptDetailsNode = uWc.remove("prompt_tokens_details");
        Map<String, JsonNode> promptDetailsCargo = null;
        Integer cached = null;
        Integer inputAudio = null;
        JsonNode cachedNode = null;
        JsonNode inputAudioNode = null;
        boolean malformedPromptDetails = false;
        // An absent detail key parses to null quietly. Only a present value that fails to parse
        // marks its side malformed.
        if (promptDetailsNode != null && promptDetailsNode.isObject()) {
            ObjectNode pdWc = (ObjectNode) promptDetailsNode;
            cachedNode = pdWc.remove("cached_tokens");
            cached = requiredInt32(
                cachedNode, "/usage/prompt_tokens_details/cached_tokens", "cached_tokens", losses
            );
            inputAudioNode = pdWc.remove("audio_tokens");
            inputAudio = requiredInt32(
                inputAudioNode, "/usage/prompt_tokens_details/audio_tokens", "audio_tokens", losses
            );
            // isMalformedPresent separates "absent" from "present but unusable"; an explicit JSON
            // null counts as unusable.
            malformedPromptDetails = isMalformedPresent(cachedNode, cached)
                || isMalformedPresent(inputAudioNode, inputAudio);
            promptDetailsCargo = OpenAiChatCargo.sweepRemainder(pdWc);
        } else if (promptDetailsNode != null) {
            // A non-object details value marks its side malformed, so no typed details are built
            // for that side.
            recordUnusable(losses, "/usage/prompt_tokens_details", "prompt_tokens_details", promptDetailsNode);
            malformedPromptDetails = true;
        }

        JsonNode completionDetailsNode = uWc.remove("completion_tokens_details");
        Map<String, JsonNode> completionDetailsCargo = null;
        Integer reasoning = null;
        Integer accepted = null;
        Integer rejected = null;
        Integer outputAudio = null;
        JsonNode reasoningNode = null;
        JsonNode acceptedNode = null;
        JsonNode rejectedNode = null;
        JsonNode outputAudioNode = null;
        boolean malformedCompletionDetails = false;
        if (completionDetailsNode != null && completionDetailsNode.isObject()) {
            ObjectNode cdWc = (ObjectNode) completionDetailsNode;
            reasoningNode = cdWc.remove("reasoning_tokens");
            reasoning = requiredInt32(
                reasoningNode, "/usage/completion_tokens_details/reasoning_tokens", "reasoning_tokens", losses
            );
            acceptedNode = cdWc.remove("accepted_prediction_tokens");
            accepted = requiredInt32(
                acceptedNode, "/usage/completion_tokens_details/accepted_prediction_tokens", "accepted_prediction_tokens", losses
            );
            rejectedNode = cdWc.remove("rejected_prediction_tokens");
            rejected = requiredInt32(
                rejectedNode, "/usage/completion_tokens_details/rejected_prediction_tokens", "rejected_prediction_tokens", losses
            );
            outputAudioNode = cdWc.remove("audio_tokens");
            outputAudio = requiredInt32(
                outputAudioNode, "/usage/completion_tokens_details/audio_tokens", "audio_tokens", losses
            );
            malformedCompletionDetails = isMalformedPresent(reasoningNode, reasoning)
                || isMalformedPresent(acceptedNode, accepted)
                || isMalformedPresent(rejectedNode, rejected)
                || isMalformedPresent(outputAudioNode, outputAudio);
            completionDetailsCargo = OpenAiChatCargo.sweepRemainder(cdWc);
        } else if (completionDetailsNode != null) {
            recordUnusable(losses, "/usage/completion_tokens_details", "completion_tokens_details", completionDetailsNode);
            malformedCompletionDetails = true;
        }
        // Example: {"reasoning_tokens":12} yields details with reasoning 12 and zeros for the
        // three absent counts, while {"reasoning_tokens":"x"} yields null details.
        OutputTokensDetails outputDetails = malformedCompletionDetails
            || (reasoning == null && accepted == null && rejected == null && outputAudio == null && completionDetailsCargo == null)
            ? null
            : new OutputTokensDetails(
                detailValue(reasoningNode, reasoning),
                detailValue(acceptedNode, accepted),
                detailValue(rejectedNode, rejected),
                detailValue(outputAudioNode, outputAudio),
                completionDetailsCargo
            );
        // The same rule applies to prompt details; an object with no known keys and no leftovers
        // yields null.
        InputTokensDetails inputDetails = malformedPromptDetails
            || (cached == null && inputAudio == null && promptDetailsCargo == null)
            ? null
            : new InputTokensDetails(
                detailValue(cachedNode, cached),
                detailValue(inputAudioNode, inputAudio),
                promptDetailsCargo
            );

        // Usage needs both the prompt and completion counts, while total may be null. Details
        // computed above are discarded when either count is missing.
        if (prompt == null || completion == null) {
            return null;
        }
        // Remaining usage keys are swept as usage cargo; the sixth argument is passed as null.
        return new Usage(prompt, completion, total, inputDetails, outputDetails, null, OpenAiChatCargo.sweepRemainder(uWc));
    }

    private static boolean isMalformedPresent(JsonNode node, Object parsed) {
        // True when the key was present but parsing produced nothing.
        return node != null && parsed == null;
    }

    private static String requiredText(JsonNode node, String pointer,
                                       String field, List<LossEvent> losses) {
        // All four required helpers share this contract: absent yields null with no loss, an
        // explicit null is recorded as unusable, and anything else goes to the matching
        // OpenAiWireParsers method.
        if (node == null) {
            return null;
        }
        if (node.isNull()) {
            recordUnusable(losses, pointer, field, node);
            return null;
        }
        return OpenAiWireParsers.textual(node, PROVIDER_ID, pointer, field, losses);
    }

    private static Integer requiredInt32(JsonNode node, String pointer,
                                         String field, List<LossEvent> losses) {
        if (node == null) {
            return null;
        }
        if (node.isNull()) {
            recordUnusable(losses, pointer, field, node);
            return null;
        }
        return OpenAiWireParsers.int32(node, PROVIDER_ID, pointer, field, losses);
    }

    private static Long requiredInt64(JsonNode node, String pointer,
                                      String field, List<LossEvent> losses) {
        if (node == null) {
            return null;
        }
        if (node.isNull()) {
            recordUnusable(losses, pointer, field, node);
            return null;
        }
        return OpenAiWireParsers.int64(node, PROVIDER_ID, pointer, field, losses);
    }

    private static BigDecimal requiredDecimal(JsonNode node, String pointer,
                                              String field, List<LossEvent> losses) {
        if (node == null) {
            return null;
        }
        if (node.isNull()) {
            recordUnusable(losses, pointer, field, node);
            return null;
        }
        // BigDecimal keeps logprob values as decimals; egress writes them back through
        // DecimalNode.
        return OpenAiWireParsers.decimal(node, PROVIDER_ID, pointer, field, losses);
    }

    private static int detailValue(JsonNode nativeNode, Integer parsed) {
        // Missing detail counts default to 0.
        if (parsed != null) return parsed;
        // Details are only built when no present value failed to parse.
        if (nativeNode != null && !nativeNode.isNull()) {
            // Reaching this point would mean a present, non-null value failed to parse but its
            // details object was still built, which the malformed flags in mapUsage prevent.
            throw new IllegalStateException("Malformed usage detail escaped its owner guard");
        }
        return 0;
    }

    private static boolean emitsWireContent(MessageItem m) {
        // Refusal and audio parts count as content, so a message holding only those is also
        // subject to merging.
        return m.content().stream().anyMatch(cp ->
            cp instanceof ContentPart.OutputText
                || cp instanceof ContentPart.Refusal
                || cp instanceof ContentPart.OutputAudio);
    }

    private String finishReasonFor(LlmResponse response) {
        // A function call anywhere in output counts, not only one that follows an assistant
        // message.
        boolean hasToolCalls = response.output().stream().anyMatch(item -> item instanceof FunctionCallItem);
        return OpenAiFinishReasons.encodeFinishReason(response.status(), response.incompleteDetails(), hasToolCalls);
    }

    ObjectMapper mapper() {
        // Returns the mapper given to the constructor.
        return mapper;
    }

    // Emits a url citation shifted by the text offset, restoring its cargo;
    // other citation kinds yield null.
    ObjectNode emitChatAnnotation(Citation c, int offset, String messageBase, int annotationIndex, List<LossEvent> losses) {
        // Only UrlCitation has a Chat form; null tells the caller to skip the entry.
        if (c instanceof Citation.UrlCitation u) {
            ObjectNode n = JNF.objectNode();
            n.put("type", "url_citation");
            ObjectNode body = n.putObject("url_citation");
            // Example: startIndex 0 and endIndex 5 at offset 6 are written as 6 and 11.
            body.put("start_index", u.startIndex() + offset);
            body.put("end_index", u.endIndex() + offset);
            body.put("url", u.url());
            // A null title is written as an empty string.
            body.put("title", u.title() != null ? u.title() : "");
            String annotationBase = messageBase + "/annotations/" + annotationIndex;
            // Nested url_citation cargo goes onto body first. The remaining cargo then goes onto
            // the annotation object, with that namespace excluded.
            OpenAiChatCargo.restoreNested(
                u.providerMetadata(), body,
                "url_citation",
                annotationBase + "/url_citation", losses
            );
            OpenAiChatCargo.restore(
                u.providerMetadata(), n, annotationBase, losses,
                "url_citation"
            );
            return n;
        }
        return null;
    }
}
