/*
 * Turns a stream of OR events into OpenAI Chat Completions streaming chunks, and then into SSE
 * text lines. chunks() creates a fresh State for each subscription. State.encode maps each event
 * to zero or more StreamChunks, and apply frames each chunk as a "data: ...\n\n" line. State keeps
 * the id, model and created time taken from lifecycle and terminal events, plus a mapping from
 * output slot to tool-call index. It also keeps de-duplication sets so that each dropped reasoning
 * slot, provider event type or metadata path reports at most one loss to the LossSink. A Completed
 * or Incomplete event ends the stream with a finish chunk, an optional usage chunk and the [DONE]
 * sentinel.
 */
package io.elbetix.llmbridge4j.openai.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.ErrorPayload;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.LogProb;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.spi.LossSink;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamChunk;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamEgressSpec;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.elbetix.llmbridge4j.openai.chat.internal.ChatUsage;
import io.elbetix.llmbridge4j.openai.common.OpenAiErrorEnvelopes;
import io.elbetix.llmbridge4j.openai.common.OpenAiFinishReasons;
import io.elbetix.llmbridge4j.openai.common.OpenAiResponseConstruction;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Encodes a stream of {@link OrEvent}s into OpenAI Chat Completions streaming
 * format ({@code text/event-stream} with {@code chat.completion.chunk} events).
 *
 * <p>Fidelity losses (reasoning items without a target slot, etc.) are emitted
 * via the supplied {@link LossSink} instead of being silently dropped.
 *
 * <p>Use {@link #chunks()} to obtain a {@link FlowableTransformer}<{@link OrEvent},
 * {@link StreamChunk}> backed by a per-stream {@code Flowable.defer}.</p>
 */
public final class OpenAiChatStreamEncoder implements FlowableTransformer<OrEvent, String> {

    /**
     * Shared node factory used to build every chunk's JSON tree; the nodes it creates are mutable
     * and belong to the chunk being built.
     */
    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    /**
     * One sentinel chunk, reused to close each successful stream; frame writes its text raw rather
     * than as JSON.
     */
    private static final StreamChunk DONE = StreamChunk.sentinel("[DONE]");

    /**
     * Stable reason code for reasoning output that the Chat Completions SSE wire
     * cannot represent.
     */
    static final String REASONING_DROP_REASON = "openai_chat_no_reasoning_item";
    /**
     * Stable cargo value for {@link #REASONING_DROP_REASON}: OR reasoning items have no
     * Chat SSE wire representation, so the streaming egress drops them. The string is
     * cargo-only and never reaches the client wire.
     */
    static final TextNode REASONING_DROP_VALUE = TextNode.valueOf("reasoning");
    /** Stable reason code for streamed provider events Chat SSE cannot represent. */
    static final String PROVIDER_EVENT_DROP_REASON = "openai_chat_provider_event_unrepresentable";
    /** Stable reason code for annotations the Chat stream cannot carry. */
    static final String ANNOTATIONS_DROP_REASON = "openai_chat_stream_annotations_unavailable";

    private final ObjectMapper mapper;
    /**
     * Controls two things: a "usage": null field on every choice chunk, and a trailing usage-only
     * chunk after the finish chunk.
     */
    private final boolean includeUsage;
    private final LossSink losses;
    private final OpenAiResponseConstruction responseConstruction;
    /**
     * Null when built through the public or policy-only constructors; passed to constructStream
     * when identity fields are captured.
     */
    private final @Nullable String fallbackModel;

    /**
     * Creates a streaming encoder that emits {@code chat.completion.chunk} frames.
     *
     * @param mapper Jackson mapper used to serialize each JSON chunk
     * @param includeUsage whether to emit a final usage-only chunk (OpenAI
     *        {@code stream_options.include_usage} behavior)
     * @param losses sink for stream-time fidelity losses (e.g. dropped reasoning)
     */
    public OpenAiChatStreamEncoder(ObjectMapper mapper, boolean includeUsage, LossSink losses) {
        // The public entry point uses the system construction policy and no fallback model.
        this(mapper, includeUsage, losses, OpenAiResponseConstruction.system(), null);
    }

    /**
     * Creates a streaming encoder with explicit response-construction policy.
     */
    OpenAiChatStreamEncoder(
            ObjectMapper mapper,
            boolean includeUsage,
            LossSink losses,
            OpenAiResponseConstruction responseConstruction) {
        this(mapper, includeUsage, losses, responseConstruction, null);
    }

    /**
     * Creates a streaming encoder bound to a {@link StreamEgressSpec}, taking the loss sink
     * and fallback model from the spec.
     */
    OpenAiChatStreamEncoder(
            ObjectMapper mapper,
            boolean includeUsage,
            StreamEgressSpec spec,
            OpenAiResponseConstruction responseConstruction) {
        // Both the loss sink and the fallback model come from the spec, so they are set together.
        this(mapper, includeUsage, spec.losses(), responseConstruction, spec.fallbackModel());
    }

    private OpenAiChatStreamEncoder(
            ObjectMapper mapper, boolean includeUsage, LossSink losses,
            OpenAiResponseConstruction responseConstruction, @Nullable String fallbackModel) {
        this.mapper = mapper;
        this.includeUsage = includeUsage;
        this.losses = losses;
        this.responseConstruction = responseConstruction;
        this.fallbackModel = fallbackModel;
    }

    /**
     * Returns a {@link FlowableTransformer} that maps an upstream
     * {@link OrEvent} stream to downstream {@link StreamChunk}s. State is
     * allocated per subscription via {@code Flowable.defer} so each
     * subscriber starts fresh.
     */
    public FlowableTransformer<OrEvent, StreamChunk> chunks() {
        // defer runs the lambda once per subscriber, so two subscriptions to the same transformer
        // never share tool indices or de-dup sets.
        return events -> Flowable.defer(() -> {
            State state = new State();
            // concatMapIterable keeps event order and flattens each returned list; an event that
            // maps to an empty list emits nothing downstream.
            return events.concatMapIterable(state::encode);
        });
    }

    @Override
    public Flowable<String> apply(Flowable<OrEvent> events) {
        return events.compose(chunks()).map(this::frame);
    }

    /** Frames a {@link StreamChunk} as a Chat SSE data line. */
    private String frame(StreamChunk chunk) {
        // Sentinels skip JSON serialization, so DONE is framed as "data: [DONE]\n\n".
        if (chunk.isSentinel()) {
            return "data: " + chunk.sentinelText() + "\n\n";
        }
        try {
            return "data: " + mapper.writeValueAsString(chunk.payload()) + "\n\n";
        } catch (Exception e) {
            // The mapping function cannot throw checked exceptions, so a Jackson failure is
            // wrapped unchecked and reaches the subscriber as a stream error.
            throw new UncheckedIOException(new IOException("Failed to serialize Chat SSE chunk", e));
        }
    }

    private final class State {

        /**
         * A per-stream lifecycle with the "chatcmpl-" prefix; constructStream and
         * requireInitialized are both called on it.
         */
        private final OpenAiResponseConstruction.Lifecycle construction =
                OpenAiChatStreamEncoder.this.responseConstruction.lifecycle("chatcmpl-");
        /**
         * id, model and createdAt stay null until captureMetadata runs on a lifecycle or terminal
         * response.
         */
        private String id;
        private String model;
        private Long createdAt;
        private boolean headerEmitted = false;
        /**
         * Set once any function call item is added; it is passed to encodeFinishReason so the
         * terminal finish reason can reflect tool use.
         */
        private boolean hasToolCalls = false;
        /**
         * OR output slots can be sparse while Chat tool_calls indices run densely from 0; for
         * example, a message at slot 0 and calls at slots 1 and 3 map to 1→0 and 3→1.
         */
        private final Map<Integer, Integer> outputIndexToToolIndex = new HashMap<>();
        private int nextToolCallIndex = 0;
        /**
         * Each of these sets records what has already been reported, so repeated events for the
         * same slot, type or path emit only one loss.
         */
        private final Set<Integer> reasoningDroppedSlots = new HashSet<>();
        private final Set<Integer> geminiSignatureDroppedSlots = new HashSet<>();
        private final Set<String> providerEventDroppedTypes = new HashSet<>();
        private final Set<String> metadataDroppedPaths = new HashSet<>();

        List<StreamChunk> encode(OrEvent event) {
            return switch (event) {
                // Created always yields a role header chunk, even if a header was emitted before.
                case OrEvent.Created c -> onLifecycle(c.response());
                case OrEvent.InProgress ip -> {
                    // InProgress yields the header only when no Created event came first;
                    // otherwise it only accounts metadata and emits nothing.
                    if (!headerEmitted) {
                        yield onLifecycle(ip.response());
                    }
                    accountResponseMetadata(ip.response());
                    yield List.of();
                }
                case OrEvent.OutputTextDelta otd -> {
                    var delta = JNF.objectNode();
                    // Each text delta becomes its own chunk, with the text under delta.content.
                    delta.put("content", otd.delta());
                    yield List.of(chunk(delta));
                }
                case OrEvent.RefusalDelta rd -> {
                    var delta = JNF.objectNode();
                    delta.put("refusal", rd.delta());
                    yield List.of(chunk(delta));
                }
                case OrEvent.OutputItemAdded added -> {
                    // Metadata is accounted before the type checks, so reasoning and message items
                    // are covered as well as function calls.
                    accountItemMetadata(added.outputIndex(), added.item());
                    if (added.item() instanceof ReasoningItem) {
                        yield dropReasoning(added.outputIndex());
                    }
                    if (added.item() instanceof FunctionCallItem fc) {
                            // Indices are handed out in the order the calls are added: the first
                            // call gets 0, the second 1, and so on.
                            int idx = nextToolCallIndex;
                            nextToolCallIndex++;
                            outputIndexToToolIndex.put(added.outputIndex(), idx);
                            hasToolCalls = true;
                            var fnNode = JNF.objectNode();
                            // Name and arguments start as strings, with an empty name when it is
                            // null, so clients can append later argument deltas to them.
                            fnNode.put("name", fc.name() != null ? fc.name() : "");
                            fnNode.put("arguments", "");
                            var toolCallNode = JNF.objectNode();
                            toolCallNode.put("index", idx);
                            // The id key is left out entirely when the call has no callId.
                            if (fc.callId() != null) {
                                toolCallNode.put("id", fc.callId());
                            }
                            toolCallNode.put("type", "function");
                            toolCallNode.set("function", fnNode);
                            var delta = JNF.objectNode();
                            delta.set("tool_calls", JNF.arrayNode().add(toolCallNode));
                            yield List.of(chunk(delta));
                    }
                    // Other item kinds, such as messages, emit nothing when added; their text
                    // arrives through OutputTextDelta events.
                    yield List.of();
                }
                case OrEvent.FunctionCallArgumentsDelta fcad -> {
                    // Without a prior OutputItemAdded for this slot there is no mapping, and the
                    // raw output index is used as the tool index.
                    int idx = outputIndexToToolIndex.getOrDefault(fcad.outputIndex(), fcad.outputIndex());
                    var fnNode = JNF.objectNode();
                    fnNode.put("arguments", fcad.delta());
                    var toolCallNode = JNF.objectNode();
                    toolCallNode.put("index", idx);
                    toolCallNode.set("function", fnNode);
                    var delta = JNF.objectNode();
                    delta.set("tool_calls", JNF.arrayNode().add(toolCallNode));
                    yield List.of(chunk(delta));
                }
                // No SSE wire representation for reasoning — drop deltas and items.
                case OrEvent.ReasoningDelta rd -> dropReasoning(rd.outputIndex());
                // All reasoning events go through dropReasoning, so a slot with many deltas and
                // done events still reports one loss.
                case OrEvent.ReasoningDone rd -> dropReasoning(rd.outputIndex());
                case OrEvent.ReasoningSummaryDelta rd -> dropReasoning(rd.outputIndex());
                case OrEvent.ReasoningSummaryDone rd -> dropReasoning(rd.outputIndex());
                case OrEvent.ReasoningSummaryPartAdded rd -> dropReasoning(rd.outputIndex());
                case OrEvent.ReasoningSummaryPartDone rd -> dropReasoning(rd.outputIndex());
                // This guarded case comes before the function-call case; reasoning items finishing
                // are dropped rather than accounted as metadata.
                case OrEvent.OutputItemDone done when done.item() instanceof ReasoningItem ->
                    dropReasoning(done.outputIndex());
                case OrEvent.OutputItemDone done when done.item() instanceof FunctionCallItem fc -> {
                    // Accounting again on done is harmless: the metadata paths and gemini slots
                    // were recorded on add and are not emitted twice.
                    accountItemMetadata(done.outputIndex(), done.item());
                    accountGeminiSignature(done.outputIndex(), fc);
                    yield List.of();
                }
                // Completed and Incomplete share onTerminal; the flag chooses the status passed to
                // the finish-reason encoder.
                case OrEvent.Completed comp -> onTerminal(comp.response(), false);
                case OrEvent.Incomplete inc -> onTerminal(inc.response(), true);
                // Failed and Error each return one error chunk with no DONE sentinel after it.
                case OrEvent.Failed failed -> onFailed(failed.response());
                case OrEvent.Error err -> onError(err.error());
                case OrEvent.ProviderEvent pe -> {
                    // The add is evaluated only when the sink is enabled, so each event type is
                    // reported once per stream; later events of that type are ignored.
                    if (OpenAiChatStreamEncoder.this.losses.enabled()
                            && providerEventDroppedTypes.add(pe.eventType())) {
                        var envelope = JNF.objectNode();
                        envelope.put("event_type", pe.eventType());
                        // The data field is added only when the event carries data, so the loss
                        // envelope holds just the type when it does not.
                        if (pe.data() != null) {
                            envelope.set("data", pe.data());
                        }
                        // The event's provider is passed as the loss source, and the path is built
                        // from the event type under /provider_event.
                        OpenAiChatStreamEncoder.this.losses.emit(new LossEvent(pe.provider(), "openai-chat",
                                "/provider_event/" + pe.eventType(), LossCategory.DROPPED,
                                PROVIDER_EVENT_DROP_REASON, envelope, null, false, null,
                                PathDomain.META, Phase.EGRESS, null));
                    }
                    yield List.of();
                }
                // Any other event, including OutputItemDone for message items, emits no chunk.
                default -> List.of();
            };
        }

        /**
         * Drops the shared reasoning wire family and records one event per output slot (not one
         * per delta) so multi-delta streams don't flood the sink.
         */
        private List<StreamChunk> dropReasoning(int outputIndex) {
            // The slot is recorded only when the sink is enabled, and only the first event for a
            // slot emits.
            if (OpenAiChatStreamEncoder.this.losses.enabled() && reasoningDroppedSlots.add(outputIndex)) {
                OpenAiChatStreamEncoder.this.losses.emit(LossEvent.dropped("openai-chat",
                        "/output/" + outputIndex, REASONING_DROP_REASON, REASONING_DROP_VALUE,
                        PathDomain.CANONICAL, Phase.EGRESS));
            }
            return List.of();
        }

        private List<StreamChunk> onError(ErrorPayload error) {
            var errorObj = JNF.objectNode();
            // The message is always present, defaulting to an empty string; type, code and param
            // are added only when non-null.
            errorObj.put("message", error.message() != null ? error.message() : "");
            if (error.type() != null) errorObj.put("type", error.type());
            if (error.code() != null) errorObj.put("code", error.code());
            if (error.param() != null) errorObj.put("param", error.param());
            return errorFrame(errorObj);
        }

        private List<StreamChunk> onFailed(LlmResponse response) {
            accountResponseMetadata(response);
            // A response error goes through the shared error envelope builder, whose collected
            // losses are forwarded only if the sink is enabled.
            if (response != null && response.error() != null) {
                List<LossEvent> envelopeLosses = new ArrayList<>();
                ObjectNode envelope = OpenAiErrorEnvelopes.emitErrorEnvelope(
                        response, "openai-chat", envelopeLosses);
                if (OpenAiChatStreamEncoder.this.losses.enabled()) {
                    envelopeLosses.forEach(OpenAiChatStreamEncoder.this.losses::emit);
                }
                return List.of(StreamChunk.of(envelope));
            }
            var errorObj = JNF.objectNode();
            // Without an error payload, the message falls back first to the incomplete reason and
            // then to "stream failed".
            String reason = (response != null && response.incompleteDetails() != null)
                    ? response.incompleteDetails().reason() : null;
            errorObj.put("message", reason != null ? reason : "stream failed");
            return errorFrame(errorObj);
        }

        private List<StreamChunk> errorFrame(ObjectNode errorObj) {
            var root = JNF.objectNode();
            root.set("error", errorObj);
            return List.of(StreamChunk.of(root));
        }

        private List<StreamChunk> onLifecycle(LlmResponse response) {
            accountResponseMetadata(response);
            captureMetadata(response);
            // Set after capture, so later InProgress events skip the header.
            headerEmitted = true;
            var delta = JNF.objectNode();
            delta.put("role", "assistant");
            return List.of(chunk(delta));
        }

        /**
         * Captures the Chat-stream identity fields (id, model, created) from the OR response via
         * the construction policy, passing the fallback model.
         */
        private void captureMetadata(LlmResponse response) {
            // The construction policy supplies the id, model and created values, and may use the
            // fallback model; a later call overwrites all three.
            LlmResponse constructed =
                    construction.constructStream(response, OpenAiChatStreamEncoder.this.fallbackModel);
            id = constructed.id();
            model = constructed.model();
            createdAt = constructed.createdAt();
        }

        private List<StreamChunk> onTerminal(LlmResponse response, boolean incomplete) {
            accountResponseMetadata(response);
            // Capturing again at the terminal event lets the finish chunk carry the final
            // response's identity values.
            captureMetadata(response);
            String finishReason = OpenAiFinishReasons.encodeFinishReason(
                    incomplete ? ResponseStatus.INCOMPLETE : ResponseStatus.COMPLETED,
                    response.incompleteDetails(), hasToolCalls);

            // Collect logprobs from the first assistant OutputText part and emit them into the final chunk
            List<LossEvent> logprobLosses = new ArrayList<>();
            // Only the first assistant OutputText that has logprobs is used; logprobs on later
            // parts do not reach the wire.
            List<LogProb> logprobs = findFirstLogprobs(response);
            // When no logprobs are found, terminalLogprobs stays null and the finish chunk has no
            // logprobs key.
            ObjectNode terminalLogprobs = logprobs == null
                    ? null : OpenAiChatResponseMapper.buildLogprobsNode(logprobs, logprobLosses);
            // A non-OpenAI-Chat origin's per-part logProbs cargo drops on the OpenAI-Chat stream
            // egress (the terminal choice carries only the OpenAI-Chat logprobs built above).
            if (OpenAiChatStreamEncoder.this.losses.enabled()) {
                // Logprob cargo from other providers is listed into the same loss list and emitted
                // only when the sink is enabled.
                ProviderMetadata.enumerateForeignLogprobMetadata(response.output(), "/output",
                        "openai-chat:", "openai-chat", logprobLosses);
                logprobLosses.forEach(OpenAiChatStreamEncoder.this.losses::emit);
            }
            // The finish chunk has an empty delta; its only content is finish_reason and, when
            // present, logprobs.
            var finishChunk = chunkWithFinishReason(JNF.objectNode(), finishReason, terminalLogprobs);

            // The order is finish, then usage, then DONE; the usage chunk is skipped when
            // includeUsage is false or the response has no usage.
            if (includeUsage && response.usage() != null) {
                return List.of(finishChunk, usageChunk(response.usage()), DONE);
            }

            return List.of(finishChunk, DONE);
        }

        private void accountResponseMetadata(LlmResponse response) {
            // Does nothing when the sink is disabled or the response is null; onFailed can pass a
            // null response.
            if (!OpenAiChatStreamEncoder.this.losses.enabled() || response == null) {
                return;
            }
            List<LossEvent> found = new ArrayList<>();
            // Foreign response-level metadata and usage metadata are collected into one list
            // before any are emitted.
            ProviderMetadata.enumerateForeignMetadata(response.metadata(), "/metadata",
                    "openai-chat:", "openai-chat",
                    "openai_chat_no_foreign_response_metadata", found);
            ProviderMetadata.enumerateForeignUsageMetadata(response.usage(),
                    "openai-chat:", "openai-chat", null, found);
            // Walks each output item with its position; a null output list is skipped.
            for (int i = 0; response.output() != null && i < response.output().size(); i++) {
                accountItemMetadata(i, response.output().get(i));
            }
            // Emission goes through emitMetadataLoss, so paths already reported by earlier events
            // are not repeated.
            found.forEach(this::emitMetadataLoss);
        }

        private void accountItemMetadata(int outputIndex, Item item) {
            if (!OpenAiChatStreamEncoder.this.losses.enabled()) {
                return;
            }
            // Annotations are checked for every item kind before the function-call-only metadata
            // checks.
            accountAnnotations(outputIndex, item);
            if (item instanceof FunctionCallItem fc) {
                accountGeminiSignature(outputIndex, fc);
                List<LossEvent> found = new ArrayList<>();
                ProviderMetadata.enumerateForeignMetadata(fc.providerMetadata(),
                        "/output/" + outputIndex + "/provider_metadata",
                        "openai-chat:", "openai-chat",
                        null, found);
                // Only the exact gemini:thoughtSignature path for this slot is suppressed, because
                // accountGeminiSignature reports it with its own reason code.
                for (LossEvent loss : found) {
                    // The bare gemini:thoughtSignature marker is emitted with its own
                    // path-specific reason code by accountGeminiSignature.
                    // Suppress only that entry; sibling keys still drop.
                    if (!loss.orPath().equals(
                            "/output/" + outputIndex + "/provider_metadata/gemini:thoughtSignature")) {
                        emitMetadataLoss(loss);
                    }
                }
            }
        }

        private void accountAnnotations(int outputIndex, Item item) {
            // A loss is reported for each OutputText part whose annotations are non-null, even an
            // empty list, with the path naming that part.
            if (item instanceof MessageItem message) {
                for (int contentIndex = 0; contentIndex < message.content().size(); contentIndex++) {
                    ContentPart part = message.content().get(contentIndex);
                    if (part instanceof ContentPart.OutputText text && text.annotations() != null) {
                        emitAnnotationLoss("/output/" + outputIndex + "/content/"
                                + contentIndex + "/annotations", "annotations");
                    }
                }
                // Messages and function calls check different cargo keys for annotations held in
                // provider metadata.
                emitCargoAnnotationLoss(outputIndex, message.providerMetadata(),
                        "openai-chat:annotations");
            } else if (item instanceof FunctionCallItem call) {
                emitCargoAnnotationLoss(outputIndex, call.providerMetadata(),
                        "openai-chat:message/annotations");
            }
        }

        private void emitCargoAnnotationLoss(int outputIndex, Map<String, JsonNode> metadata,
                String key) {
            if (metadata != null && metadata.containsKey(key)) {
                // The key goes through escapeSegment because it can contain a slash, as
                // "openai-chat:message/annotations" does.
                emitAnnotationLoss("/output/" + outputIndex + "/provider_metadata/"
                        + JsonPointers.escapeSegment(key), key);
            }
        }

        private void emitAnnotationLoss(String path, String sourceKey) {
            // The same metadataDroppedPaths set serves metadata losses, so a path reported either
            // way is reported only once.
            if (!metadataDroppedPaths.add(path)) {
                return;
            }
            OpenAiChatStreamEncoder.this.losses.emit(LossEvent.dropped("openai-chat", path,
                    ANNOTATIONS_DROP_REASON, TextNode.valueOf(sourceKey),
                    PathDomain.CANONICAL, Phase.EGRESS));
        }

        private void emitMetadataLoss(LossEvent loss) {
            if (metadataDroppedPaths.add(loss.orPath())) {
                OpenAiChatStreamEncoder.this.losses.emit(loss);
            }
        }

        private void accountGeminiSignature(int outputIndex, FunctionCallItem fc) {
            // The slot is recorded only when the signature key is present and the sink is enabled,
            // so one loss is emitted per slot.
            if (fc.providerMetadata() != null
                    && fc.providerMetadata().containsKey("gemini:thoughtSignature")
                    && OpenAiChatStreamEncoder.this.losses.enabled()
                    && geminiSignatureDroppedSlots.add(outputIndex)) {
                // The loss carries the signature's JSON value as its dropped value.
                OpenAiChatStreamEncoder.this.losses.emit(LossEvent.dropped("openai-chat",
                        "/output/" + outputIndex + "/provider_metadata/gemini:thoughtSignature",
                        "openai_chat_gemini_thought_signature_unrepresentable",
                        fc.providerMetadata().get("gemini:thoughtSignature"),
                        PathDomain.CANONICAL, Phase.EGRESS));
            }
        }

        private StreamChunk chunk(ObjectNode delta) {
            return chunkWithFinishReason(delta, null);
        }

        private StreamChunk chunkWithFinishReason(ObjectNode delta, String finishReason) {
            return chunkWithFinishReason(delta, finishReason, null);
        }

        private StreamChunk chunkWithFinishReason(ObjectNode delta, String finishReason, ObjectNode logprobs) {
            var choiceNode = JNF.objectNode();
            // Every chunk has exactly one choice, always at index 0.
            choiceNode.put("index", 0);
            choiceNode.set("delta", delta);
            if (finishReason != null) {
                choiceNode.put("finish_reason", finishReason);
            } else {
                // Non-terminal chunks carry an explicit JSON null finish_reason rather than
                // leaving the key out.
                choiceNode.putNull("finish_reason");
            }
            if (logprobs != null) {
                choiceNode.set("logprobs", logprobs);
            }

            var root = newChunkRoot();
            root.set("choices", JNF.arrayNode().add(choiceNode));
            if (includeUsage) {
                // With includeUsage on, each choice chunk has "usage": null; only the separate
                // usage chunk carries real values.
                root.putNull("usage");
            }
            return StreamChunk.of(root);
        }

        /** Find the logprobs from the first assistant OutputText content part that has them. */
        private List<LogProb> findFirstLogprobs(LlmResponse response) {
            // Items are scanned in output order, and parts are scanned in content order within
            // each assistant message.
            for (Item item : response.output()) {
                if (item instanceof MessageItem message && message.role() == MessageItem.Role.ASSISTANT) {
                    for (ContentPart part : message.content()) {
                        if (part instanceof ContentPart.OutputText outputText && outputText.logprobs() != null) {
                            return outputText.logprobs();
                        }
                    }
                }
            }
            // Null means no logprobs were found, and onTerminal then builds no logprobs node.
            return null;
        }

        private StreamChunk usageChunk(Usage usage) {
            var root = newChunkRoot();
            // The usage chunk has an empty choices array and the completion usage converted from
            // the OR usage.
            root.set("choices", JNF.arrayNode());
            root.set("usage", ChatUsage.toCompletionUsage(usage));
            return StreamChunk.of(root);
        }

        private ObjectNode newChunkRoot() {
            // Called before every chunk is built, so chunks depend on the lifecycle state set up
            // through captureMetadata on an earlier event.
            construction.requireInitialized();
            var root = JNF.objectNode();
            root.put("id", id);
            root.put("object", "chat.completion.chunk");
            // created is left out when null, while id and model are always written and become JSON
            // null if they were never captured.
            if (createdAt != null) {
                root.put("created", createdAt);
            }
            root.put("model", model);
            return root;
        }
    }
}
