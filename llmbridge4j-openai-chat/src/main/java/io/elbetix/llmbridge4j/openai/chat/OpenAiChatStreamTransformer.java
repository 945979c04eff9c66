/*
 * Turns raw Chat Completions SSE lines into the library's OrEvent stream: each subscription builds
 * a fresh StateMachine, the parser yields Chunk, Done or Error events, and transition maps each
 * one to zero or more OrEvents in arrival order. The state machine tracks response metadata, open
 * refusal, text, audio, legacy function-call and tool-call blocks, finished items and merged
 * usage. Blocks get output indices from one shared counter. A finish_reason or Done closes open
 * blocks, and only Done emits the terminal event. Unusable wire values become loss events, and one
 * termination receipt records the provider terminal, the transport outcome and the protocol
 * status.
 */
package io.elbetix.llmbridge4j.openai.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.InputTokensDetails;
import io.elbetix.llmbridge4j.core.model.OutputTokensDetails;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.ErrorPayload;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.IncompleteDetails;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.LogProb;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.TopLogProb;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt.ProtocolStatus;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt.ProviderTerminal;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt.TransportTermination;
import io.elbetix.llmbridge4j.openai.chat.internal.LegacyMessageNormalizer;
import io.elbetix.llmbridge4j.openai.chat.internal.OpenAiChatSseEvent;
import io.elbetix.llmbridge4j.openai.chat.internal.OpenAiChatSseParser;
import io.elbetix.llmbridge4j.openai.common.OpenAiFinishReasons;
import io.elbetix.llmbridge4j.openai.common.OpenAiWireParsers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;

/**
 * Reduces an OpenAI Chat Completions SSE stream (parsed by {@link OpenAiChatSseParser#parse})
 * to a stateful, multi-event {@link OrEvent} stream via {@link FlowableTransformer}.
 *
 *<ul>
 *   <li>Opens with {@link OrEvent.Created} and {@link OrEvent.InProgress} on the first chunk.
 *   <li>Per-block events: each refusal, text, audio, function-call and tool-call block gets its own
 *       {@code OutputItemAdded}, deltas where applicable, and {@code OutputItemDone} sequence.
 *   <li>Emits one terminal ({@code Completed}, {@code Failed}, or {@code Incomplete}) on
 *       {@code [DONE]}, unless an error was seen before.
 * </ul>
 */
public final class OpenAiChatStreamTransformer implements FlowableTransformer<String, OrEvent> {

    /**
     * Used only in apply, where it is handed to the SSE parser; the state machine itself only
     * walks the JSON trees carried by the parsed events.
     */
    private final ObjectMapper mapper;
    /**
     * Supplies the loss sink used for every unusable-value report and the termination sink that
     * receives the single end-of-stream receipt.
     */
    private final StreamIngressSpec ingressSpec;

    /**
     * Uses StreamIngressSpec.DEFAULT, so loss and termination reporting follow whatever that
     * default enables.
     */
    public OpenAiChatStreamTransformer(ObjectMapper mapper) {
        this(mapper, StreamIngressSpec.DEFAULT);
    }

    /**
     * Package-private so code in this package can supply its own loss and termination sinks.
     */
    OpenAiChatStreamTransformer(ObjectMapper mapper, StreamIngressSpec ingressSpec) {
        this.mapper = mapper;
        this.ingressSpec = ingressSpec;
    }

    @Override
    public Flowable<OrEvent> apply(Flowable<String> sseLines) {
        // Deferred so each subscriber gets its own StateMachine; sharing one would mix block
        // state, output indices and the at-most-once receipt between streams.
        return Flowable.defer(() -> {
            StateMachine sm = new StateMachine(ingressSpec);
            // concatMapIterable keeps emitted events in the order transition returns them, chunk
            // after chunk. The three hooks report how the transport ended; whichever fires first
            // sends the receipt, because onTransportTermination guards with compareAndSet.
            return sseLines
                    .compose(OpenAiChatSseParser.parse(mapper, ingressSpec.losses()))
                    .concatMapIterable(sm::transition)
                    .doOnComplete(() -> sm.onTransportTermination(TransportTermination.COMPLETED))
                    .doOnError(error -> sm.onTransportTermination(TransportTermination.ERRORED))
                    .doOnCancel(() -> sm.onTransportTermination(TransportTermination.CANCELLED));
        });
    }

    /**
     * Holds all mutable state for one stream. transition is called once per parsed SSE event, in
     * order. The fields read by onTransportTermination are atomic or volatile, while block state
     * is touched only from transition.
     */
    private static final class StateMachine {
        /**
         * Provider label attached to every loss event and wire-parser call made here.
         */
        private static final String PROVIDER_ID = "openai-chat";

        private final StreamIngressSpec ingressSpec;
        /**
         * Flips once, so at most one receipt is sent even if more than one termination hook fires.
         */
        private final AtomicBoolean terminationEmitted = new AtomicBoolean();
        /**
         * Set from the Done marker or from a provider error, and left NONE when neither arrived;
         * read when the receipt is built.
         */
        private volatile ProviderTerminal providerTerminal = ProviderTerminal.NONE;
        /**
         * Protocol violation state, combined through ProtocolStatus.mostSpecific on every update.
         */
        private volatile ProtocolStatus protocolStatus = ProtocolStatus.VALID;

        StateMachine(StreamIngressSpec ingressSpec) {
            this.ingressSpec = ingressSpec;
        }

        // Per-response metadata
        private String id;
        private String model;
        private Long createdAt = null;
        /**
         * Stays IN_PROGRESS until a finish_reason maps it; onDone promotes a remaining IN_PROGRESS
         * to COMPLETED.
         */
        private ResponseStatus status = ResponseStatus.IN_PROGRESS;
        /**
         * Set together with status from each finish_reason; a later reason overwrites an earlier
         * one.
         */
        private IncompleteDetails incompleteDetails = null;
        /**
         * Carried usage totals, replaced by mergeUsage whenever a usage fragment leaves both
         * required counters known.
         */
        private Usage usage = null;

        // Stream-level lifecycle
        private boolean messageStarted;
        /**
         * True from the first non-null content fragment until the next finalizeContentBlocks call;
         * an empty-string fragment is enough to open the block.
         */
        private boolean textItemOpen;

        // Text stream block
        private int textOutputIndex = -1;
        /**
         * Holds the full text of the open block; it is replaced with a new builder after
         * finalizing, so the next block starts empty.
         */
        private StringBuilder textBuffer = new StringBuilder();

        // Refusal block
        private boolean refusalItemOpen;
        /**
         * Output index taken from nextOutputIndex when the refusal block opens; it also forms the
         * synthetic refusal item id.
         */
        private int refusalOutputIndex = -1;
        private String refusalItemId;
        private StringBuilder refusalBuffer = new StringBuilder();

        // Per-content-part logprobs accumulated during a text stream and attached to the
        // {@code OutputText} ContentPart on finalize. Empty if the upstream did not request logprobs.
        private final List<LogProb> pendingLogprobs = new ArrayList<>();

        // Audio block
        private boolean audioItemOpen;
        /**
         * Output index of the open audio block, set back to -1 by resetAudioBlock.
         */
        private int audioOutputIndex = -1;
        private String audioId;
        private Long audioExpiresAt;
        /**
         * The four seen flags record that a field arrived in usable form at least once;
         * finalizeAudioBlock drops the block unless all four are set.
         */
        private boolean audioIdSeen;
        private boolean audioExpiresAtSeen;
        private boolean audioDataSeen;
        private boolean audioTranscriptSeen;
        /**
         * Data and transcript fragments are concatenated across chunks, while id and expiry keep
         * the last usable value.
         */
        private final StringBuilder audioData = new StringBuilder();
        private final StringBuilder audioTranscript = new StringBuilder();

        // Parallel tool calls keyed by upstream tool_call index
        private final Map<Integer, PartialToolCall> toolCalls = new HashMap<>();
        // Legacy singular function_call
        private PartialFunctionCall legacyFunctionCall;

        /**
         * Finished items in finalization order, copied into every snapshot as the response output.
         */
        private final List<Item> completedItems = new ArrayList<>();

        // Output-index cursor: assigned in stream-arrival order.
        private int nextOutputIndex = 0;

        /**
         * Set by any Error event; from then on onDone emits nothing, so no terminal event follows
         * an error.
         */
        private boolean errorSeen;

        // Azure filter results, passed through as response metadata: the prompt filter comes from
        // the chunk, the content filter from choice 0.
        private JsonNode azurePromptFilterResults;
        /**
         * The prompt filter keeps its first non-null value, while the content filter is
         * overwritten by every non-null value on choice 0.
         */
        private JsonNode azureContentFilterResults;

        /**
         * Maps one parser event to the events to emit. Once Done has been seen, every further
         * event is swallowed and only updates the protocol status: a second Done counts as
         * MULTIPLE_TERMINALS, and anything else as EVENT_AFTER_TERMINAL.
         */
        Iterable<OrEvent> transition(OpenAiChatSseEvent event) {
            if (doneReceived) {
                if (event instanceof OpenAiChatSseEvent.Done) {
                    updateProtocol(ProtocolStatus.MULTIPLE_TERMINALS);
                } else {
                    updateProtocol(ProtocolStatus.EVENT_AFTER_TERMINAL);
                }
                return List.of();
            }
            return switch (event) {
                case OpenAiChatSseEvent.Chunk c -> onChunk(c.data());
                // The provider terminal is derived from status only when no provider error set one
                // and no error was seen. The mapping runs before onDone promotes IN_PROGRESS, and
                // the default branch of mapProviderTerminal already treats that as completed.
                case OpenAiChatSseEvent.Done ignored -> {
                    doneReceived = true;
                    if (providerTerminal == ProviderTerminal.NONE && !errorSeen) {
                        providerTerminal = mapProviderTerminal();
                    }
                    yield onDone();
                }
                // Three cases. An error with only a message starting with "Malformed chunk:"
                // counts as a protocol problem. One with a type or code counts as the provider
                // terminal, or as a second terminal if one was already recorded. Any other error
                // only sets errorSeen.
                case OpenAiChatSseEvent.Error err -> {
                    errorSeen = true;
                    if (err.type() == null
                            && err.code() == null
                            && err.message() != null
                            && err.message().startsWith("Malformed chunk:")) {
                        updateProtocol(ProtocolStatus.MALFORMED);
                    } else if (err.type() != null || err.code() != null) {
                        if (providerTerminal == ProviderTerminal.NONE) {
                            providerTerminal = ProviderTerminal.ERROR;
                        } else {
                            updateProtocol(ProtocolStatus.MULTIPLE_TERMINALS);
                        }
                    }
                    // Every error, whichever case above applied, is forwarded as one Error event,
                    // with type defaulting to "error" when the wire gave none.
                    yield List.of(new OrEvent.Error(new ErrorPayload(
                            err.type() != null ? err.type() : "error",
                            err.code(),
                            err.message(),
                            err.param(),
                            null,
                            null)));
                }
            };
        }

        /**
         * Set on the first Done and checked at the top of transition.
         */
        private boolean doneReceived;

        /**
         * Used only when Done arrives: FAILED, INCOMPLETE and CANCELLED map one to one, and any
         * other status, IN_PROGRESS included, counts as COMPLETED.
         */
        private ProviderTerminal mapProviderTerminal() {
            return switch (status) {
                case FAILED -> ProviderTerminal.FAILED;
                case INCOMPLETE -> ProviderTerminal.INCOMPLETE;
                case CANCELLED -> ProviderTerminal.CANCELLED;
                default -> ProviderTerminal.COMPLETED;
            };
        }

        /**
         * Combines rather than overwrites, leaving the choice between the current and the new
         * status to ProtocolStatus.mostSpecific.
         */
        private void updateProtocol(ProtocolStatus candidate) {
            protocolStatus = ProtocolStatus.mostSpecific(protocolStatus, candidate);
        }

        /**
         * Sends nothing when termination reporting is disabled. Otherwise the first call wins, and
         * its receipt pairs the transport outcome passed in with the provider terminal and
         * protocol status recorded up to that moment.
         */
        void onTransportTermination(TransportTermination transportTermination) {
            if (!ingressSpec.terminations().enabled()) {
                return;
            }
            if (terminationEmitted.compareAndSet(false, true)) {
                ingressSpec.terminations()
                        .emitSafely(new StreamTerminationReceipt(
                                providerTerminal, transportTermination, protocolStatus));
            }
        }

        /**
         * Metadata fields update only when they parse, so chunks that omit id, model or created
         * keep earlier values. Events are collected in one list in this order: the lifecycle
         * events, then the choice-0 block events, while filters and usage only change state.
         */
        private List<OrEvent> onChunk(JsonNode chunk) {
            List<OrEvent> emitted = new ArrayList<>();

            // The required-text and int64 helpers report an explicit JSON null as unusable but let
            // an absent field pass silently.
            String parsedId = streamRequiredText(chunk.get("id"), "/id", "id");
            if (parsedId != null) {
                id = parsedId;
            }
            String parsedModel = streamRequiredText(chunk.get("model"), "/model", "model");
            if (parsedModel != null) {
                model = parsedModel;
            }
            Long parsedCreated = streamRequiredInt64(chunk.get("created"), "/created", "created");
            if (parsedCreated != null) {
                createdAt = parsedCreated;
            }

            // Created and InProgress carry the same snapshot and are emitted only for the first
            // chunk, ahead of any item events from it. The snapshot is taken before this chunk's
            // filter results are stored below, so those first appear in later snapshots.
            if (!messageStarted) {
                messageStarted = true;
                LlmResponse initial = snapshot();
                emitted.add(new OrEvent.Created(initial));
                emitted.add(new OrEvent.InProgress(initial));
            }

            JsonNode promptFilter = chunk.get("prompt_filter_results");
            if (azurePromptFilterResults == null && promptFilter != null && !promptFilter.isNull()) {
                azurePromptFilterResults = promptFilter;
            }

            JsonNode choices = chunk.get("choices");
            // Three shapes. A non-array choices is reported and skipped. If the array's first
            // element is not an object, each non-object element is reported and nothing is merged,
            // finish_reason included. Otherwise choice 0 is merged. An absent or empty array skips
            // straight to usage.
            if (choices != null && !choices.isArray()) {
                streamUnusable("/choices", "choices", choices);
            } else if (choices != null && choices.isArray() && choices.size() > 0
                    && !choices.get(0).isObject()) {
                for (int choiceIndex = 0; choiceIndex < choices.size(); choiceIndex++) {
                    if (!choices.get(choiceIndex).isObject()) {
                        streamUnusable("/choices/" + choiceIndex, "choice", choices.get(choiceIndex));
                    }
                }
            } else {
                // Only the first choice is merged; further choices are only checked for shape.
                if (choices != null && choices.isArray() && choices.size() > 0) {
                    JsonNode choice = choices.get(0);
                    for (int choiceIndex = 1; choiceIndex < choices.size(); choiceIndex++) {
                        if (!choices.get(choiceIndex).isObject()) {
                            streamUnusable("/choices/" + choiceIndex, "choice", choices.get(choiceIndex));
                        }
                    }

                    JsonNode contentFilter = choice.get("content_filter_results");
                    if (contentFilter != null && !contentFilter.isNull()) {
                        azureContentFilterResults = contentFilter;
                    }

                    // Per-token logprob entries with optional top-N candidates; malformed entries are
                    // reported and skipped.
                    JsonNode chunkLogprobs = choice.get("logprobs");
                    // Entries are buffered in pendingLogprobs whether or not a text block is open,
                    // and they attach to whichever text block finalizes next. A content value that
                    // is neither an array nor null is reported, while an explicit null is ignored.
                    if (chunkLogprobs != null && !chunkLogprobs.isNull()) {
                        if (!chunkLogprobs.isObject()) {
                            streamUnusable("/choices/0/logprobs", "logprobs", chunkLogprobs);
                        } else {
                            JsonNode lpContent = chunkLogprobs.get("content");
                            if (lpContent != null && lpContent.isArray()) {
                                for (int contentIndex = 0; contentIndex < lpContent.size(); contentIndex++) {
                                    LogProb parsed = parseLogprobEntry(lpContent.get(contentIndex), contentIndex);
                                    if (parsed != null) {
                                        pendingLogprobs.add(parsed);
                                    }
                                }
                            } else if (lpContent != null && !lpContent.isNull()) {
                                streamUnusable("/choices/0/logprobs/content", "logprobs_content", lpContent);
                            }
                        }
                    }

                    // Deltas are applied before finish_reason, so fragments in the same chunk as
                    // the finish are included in the blocks it closes.
                    JsonNode delta = choice.get("delta");
                    if (delta != null) {
                        handleDelta(delta, emitted);
                    }

                    // Whatever a later finish_reason maps to replaces the result of an earlier
                    // one, and each occurrence runs finalizeActiveBlocks again, which finds
                    // nothing left to close the second time.
                    String finishReason = OpenAiWireParsers.textual(choice.get("finish_reason"), PROVIDER_ID,
                            "/choices/0/finish_reason", "finish_reason", ingressSpec.losses());
                    if (finishReason != null) {
                        status = OpenAiFinishReasons.mapFinishReason(finishReason);
                        incompleteDetails = OpenAiFinishReasons.mapFinishReasonToIncompleteDetails(finishReason);
                        // close any open block here so the consumer sees OutputTextDone /
                        // FunctionCallArgumentsDone / OutputItemDone before the terminal event.
                        emitted.addAll(finalizeActiveBlocks());
                    }
                }
            }

            // usage may arrive on any chunk and is merged into the carried totals
            JsonNode usageNode = chunk.get("usage");
            mergeUsage(usageNode);

            return emitted;
        }

        /**
         * Merges a streaming usage fragment into the carried {@link #usage}. Required counters
         * omitted from a later chunk inherit their previous value, as does `total_tokens`.
         * Optional details keep their own previous-value semantics.
         */
        private void mergeUsage(JsonNode usageNode) {
            // Worked example: {prompt_tokens:10, completion_tokens:5, total_tokens:15} followed by
            // {completion_tokens:7} yields input 10 (inherited), output 7 and total 15 (inherited,
            // not recomputed).
            if (usageNode == null || usageNode.isNull()) {
                return;
            }
            if (!usageNode.isObject()) {
                streamUnusable("/usage", "usage", usageNode);
                return;
            }
            JsonNode inputNode = usageNode.get("prompt_tokens");
            JsonNode outputNode = usageNode.get("completion_tokens");
            Integer observedInput = streamRequiredInt(inputNode, "/usage/prompt_tokens", "prompt_tokens");
            Integer observedOutput = streamRequiredInt(outputNode, "/usage/completion_tokens", "completion_tokens");
            // A required counter that is present but unparsable voids the whole fragment, details
            // included, leaving the carried usage untouched.
            boolean invalidRequired = isMalformedPresent(inputNode, observedInput)
                    || isMalformedPresent(outputNode, observedOutput);
            if (invalidRequired) {
                return;
            }
            // Each required counter falls back independently to its carried value when absent.
            Integer mergedInput = observedInput != null ? observedInput : usage != null ? usage.inputTokens() : null;
            Integer mergedOutput = observedOutput != null ? observedOutput : usage != null ? usage.outputTokens() : null;
            // Without prior usage both counters must appear, so a first fragment carrying only
            // completion_tokens is dropped and nothing is carried forward.
            if (mergedInput == null || mergedOutput == null) {
                return;
            }
            // total_tokens is optional: an absent or unparsable value keeps the previous total,
            // which may stay null.
            Integer total = usage != null ? usage.totalTokens() : null;
            Integer observedTotal = streamRequiredInt(usageNode.get("total_tokens"), "/usage/total_tokens", "total_tokens");
            if (observedTotal != null) {
                total = observedTotal;
            }
            InputTokensDetails inputDetails = mergeInputDetails(usageNode.get("prompt_tokens_details"));
            OutputTokensDetails outputDetails = mergeOutputDetails(usageNode.get("completion_tokens_details"));
            usage = new Usage(mergedInput, mergedOutput, total, inputDetails, outputDetails, null, null);
        }

        /**
         * Absent or non-object details keep the prior value. With no prior details, any present
         * but unparsable counter discards the whole object; with prior details, such a counter
         * falls back to its prior value. Example with no prior: {cached_tokens:4} gives cached 4
         * and audio 0, because detailValue maps an absent node to zero.
         */
        private InputTokensDetails mergeInputDetails(JsonNode node) {
            InputTokensDetails prior = usage != null ? usage.inputTokensDetails() : null;
            if (node == null) {
                return prior;
            }
            if (!node.isObject()) {
                streamUnusable("/usage/prompt_tokens_details", "prompt_tokens_details", node);
                return prior;
            }
            JsonNode cachedNode = node.get("cached_tokens");
            JsonNode audioNode = node.get("audio_tokens");
            Integer cached = streamRequiredInt(cachedNode, "/usage/prompt_tokens_details/cached_tokens", "cached_tokens");
            Integer audio = streamRequiredInt(audioNode, "/usage/prompt_tokens_details/audio_tokens", "audio_tokens");
            if (prior == null && (isMalformedPresent(cachedNode, cached) || isMalformedPresent(audioNode, audio))) {
                return null;
            }
            if (cached == null && prior != null) {
                cached = prior.cachedTokens();
            }
            if (audio == null && prior != null) {
                audio = prior.audioTokens();
            }
            if (cached == null && audio == null) {
                return prior;
            }
            return new InputTokensDetails(
                    detailValue(cachedNode, cached),
                    detailValue(audioNode, audio),
                    null);
        }

        /**
         * Follows the same rules as mergeInputDetails over four counters; for example
         * {reasoning_tokens:12} with no prior gives reasoning 12 and zero for the accepted,
         * rejected and audio counts.
         */
        private OutputTokensDetails mergeOutputDetails(JsonNode node) {
            OutputTokensDetails prior = usage != null ? usage.outputTokensDetails() : null;
            if (node == null) {
                return prior;
            }
            if (!node.isObject()) {
                streamUnusable("/usage/completion_tokens_details", "completion_tokens_details", node);
                return prior;
            }
            JsonNode reasoningNode = node.get("reasoning_tokens");
            JsonNode acceptedNode = node.get("accepted_prediction_tokens");
            JsonNode rejectedNode = node.get("rejected_prediction_tokens");
            JsonNode audioNode = node.get("audio_tokens");
            Integer reasoning = streamRequiredInt(reasoningNode, "/usage/completion_tokens_details/reasoning_tokens", "reasoning_tokens");
            Integer accepted = streamRequiredInt(acceptedNode, "/usage/completion_tokens_details/accepted_prediction_tokens", "accepted_prediction_tokens");
            Integer rejected = streamRequiredInt(rejectedNode, "/usage/completion_tokens_details/rejected_prediction_tokens", "rejected_prediction_tokens");
            Integer audio = streamRequiredInt(audioNode, "/usage/completion_tokens_details/audio_tokens", "audio_tokens");
            if (prior == null && (isMalformedPresent(reasoningNode, reasoning)
                    || isMalformedPresent(acceptedNode, accepted)
                    || isMalformedPresent(rejectedNode, rejected)
                    || isMalformedPresent(audioNode, audio))) {
                return null;
            }
            if (prior != null) {
                if (reasoning == null) {
                    reasoning = prior.reasoningTokens();
                }
                if (accepted == null) {
                    accepted = prior.acceptedPredictionTokens();
                }
                if (rejected == null) {
                    rejected = prior.rejectedPredictionTokens();
                }
                if (audio == null) {
                    audio = prior.audioTokens();
                }
            }
            if (reasoning == null && accepted == null && rejected == null && audio == null) {
                return prior;
            }
            return new OutputTokensDetails(
                    detailValue(reasoningNode, reasoning),
                    detailValue(acceptedNode, accepted),
                    detailValue(rejectedNode, rejected),
                    detailValue(audioNode, audio),
                    null);
        }

        /**
         * True for a node that exists, a JSON null node included, but yielded no value.
         */
        private static boolean isMalformedPresent(JsonNode node, Object parsed) {
            return node != null && parsed == null;
        }

        /**
         * Produces the stored detail value: the parsed or inherited number, else 0 when the wire
         * omitted the field or sent null. The throw is reached only if a present, unparsable node
         * got past the caller's checks.
         */
        private static int detailValue(JsonNode nativeNode, Integer parsed) {
            if (parsed != null) {
                return parsed;
            }
            if (nativeNode == null || nativeNode.isNull()) {
                return 0;
            }
            throw new IllegalStateException("Malformed usage detail escaped its owner guard");
        }

        /**
         * Processes one delta in a fixed order: refusal or text, then audio, the legacy
         * function_call, then tool_calls. Each new block takes the next shared output index and
         * emits OutputItemAdded plus, for message blocks, ContentPartAdded at content index 0. For
         * example, text followed by a tool call gets indices 0 and 1.
         */
        private void handleDelta(JsonNode delta, List<OrEvent> emitted) {
            // A refusal chunk takes precedence: when present, content on the same delta is ignored.
            JsonNode refusalNode = delta.get("refusal");
            String refusalChunk = refusalNode == null || refusalNode.isNull()
                    ? null
                    : streamText(refusalNode, "/choices/0/delta/refusal", "refusal");
            if (refusalChunk != null) {
                // The item id comes from the output index: a refusal opening as the first block
                // gets index 0 and id refusal-0. RefusalDelta carries that id, while the
                // placeholder item has none.
                if (!refusalItemOpen) {
                    refusalItemOpen = true;
                    refusalOutputIndex = nextOutputIndex++;
                    refusalItemId = "refusal-" + refusalOutputIndex;
                    Item placeholder = new MessageItem(
                            null,
                            MessageItem.Role.ASSISTANT,
                            List.of(new ContentPart.Refusal("", null)),
                            ItemStatus.IN_PROGRESS,
                            null,
                            null);
                    emitted.add(new OrEvent.OutputItemAdded(refusalOutputIndex, placeholder));
                    emitted.add(new OrEvent.ContentPartAdded(null, refusalOutputIndex, 0,
                            new ContentPart.Refusal("", null)));
                }
                // Unlike text, every refusal fragment, an empty one included, produces a delta
                // event.
                refusalBuffer.append(refusalChunk);
                emitted.add(new OrEvent.RefusalDelta(refusalItemId, refusalOutputIndex, 0, refusalChunk, null));
            } else {
                JsonNode content = delta.get("content");
                String text = content == null || content.isNull()
                        ? null
                        : streamText(content, "/choices/0/delta/content", "content");
                if (text != null) {
                    // An empty-string fragment opens the block but appends nothing and emits no
                    // delta.
                    if (!textItemOpen) {
                        textItemOpen = true;
                        textOutputIndex = nextOutputIndex++;
                        Item placeholder = new MessageItem(
                                null,
                                MessageItem.Role.ASSISTANT,
                                List.of(new ContentPart.OutputText("", null, null, null)),
                                ItemStatus.IN_PROGRESS,
                                null,
                                null);
                        emitted.add(new OrEvent.OutputItemAdded(textOutputIndex, placeholder));
                        emitted.add(new OrEvent.ContentPartAdded(null, textOutputIndex, 0,
                                new ContentPart.OutputText("", null, null, null)));
                    }
                    if (!text.isEmpty()) {
                        textBuffer.append(text);
                        emitted.add(new OrEvent.OutputTextDelta(null, textOutputIndex, 0, text, null));
                    }
                }
            }

            // Audio fragments accumulate until the block is finalized
            JsonNode audioNode = delta.get("audio");
            // A non-object audio value is ignored without a loss report. The block opens on the
            // first fragment with at least one usable field, but audio emits no delta events; its
            // content appears only in the ContentPartDone from finalizeAudioBlock.
            if (audioNode != null && audioNode.isObject()) {
                String parsedAudioId = streamRequiredText(audioNode.get("id"), "/choices/0/delta/audio/id", "audio_id");
                Long parsedExpiresAt = streamRequiredInt64(audioNode.get("expires_at"),
                        "/choices/0/delta/audio/expires_at", "audio_expires_at");
                String data = streamRequiredText(audioNode.get("data"), "/choices/0/delta/audio/data", "audio_data");
                String transcript = streamRequiredText(audioNode.get("transcript"), "/choices/0/delta/audio/transcript", "audio_transcript");
                boolean hasValidAudioScalar = parsedAudioId != null || parsedExpiresAt != null
                        || data != null || transcript != null;
                if (hasValidAudioScalar && !audioItemOpen) {
                    audioItemOpen = true;
                    audioOutputIndex = nextOutputIndex++;
                    Item placeholder = new MessageItem(
                            null,
                            MessageItem.Role.ASSISTANT,
                            List.of(new ContentPart.OutputAudio(null, null, null, null, null, null)),
                            ItemStatus.IN_PROGRESS,
                            null,
                            null);
                    emitted.add(new OrEvent.OutputItemAdded(audioOutputIndex, placeholder));
                    emitted.add(new OrEvent.ContentPartAdded(null, audioOutputIndex, 0,
                            new ContentPart.OutputAudio(null, null, null, null, null, null)));
                }
                if (parsedAudioId != null) {
                    audioIdSeen = true;
                    audioId = parsedAudioId;
                }
                if (parsedExpiresAt != null) {
                    audioExpiresAtSeen = true;
                    audioExpiresAt = parsedExpiresAt;
                }
                if (data != null) {
                    audioDataSeen = true;
                    audioData.append(data);
                }
                if (transcript != null) {
                    audioTranscriptSeen = true;
                    audioTranscript.append(transcript);
                }
            }

            // Legacy singular function_call
            JsonNode legacyFc = delta.get("function_call");
            // A non-object function_call is ignored without a loss report.
            if (legacyFc != null && legacyFc.isObject()) {
                JsonNode legacyNameNode = legacyFc.get("name");
                JsonNode legacyArgumentsNode = legacyFc.get("arguments");
                String legacyName = streamRequiredText(legacyNameNode, "/choices/0/delta/function_call/name", "function_name");
                String legacyFragment = streamRequiredText(legacyArgumentsNode,
                        "/choices/0/delta/function_call/arguments", "function_arguments");

                // Opening the call first closes open refusal, text and audio blocks, so their Done
                // events precede this OutputItemAdded. Once open, later function_call fragments
                // keep appending to the same call until finalizeActiveBlocks clears it.
                if (legacyFunctionCall == null && (legacyName != null || legacyFragment != null)) {
                    emitted.addAll(finalizeContentBlocks());
                    legacyFunctionCall = new PartialFunctionCall();
                    legacyFunctionCall.outputIndex = nextOutputIndex++;
                    emitted.add(new OrEvent.OutputItemAdded(
                            legacyFunctionCall.outputIndex,
                            new FunctionCallItem(null, null, "", "", ItemStatus.IN_PROGRESS, null)));
                }

                // Name fragments are concatenated like arguments. An empty arguments string still
                // counts as seen, which finalizeActiveBlocks requires, but it emits no delta.
                if (legacyFunctionCall != null) {
                    if (legacyName != null) {
                        legacyFunctionCall.nameSeen = true;
                        legacyFunctionCall.name.append(legacyName);
                    }
                    if (legacyFragment != null) {
                        legacyFunctionCall.argumentsSeen = true;
                        legacyFunctionCall.arguments.append(legacyFragment);
                        if (!legacyFragment.isEmpty()) {
                            emitted.add(new OrEvent.FunctionCallArgumentsDelta(
                                    null, legacyFunctionCall.outputIndex, legacyFragment, null));
                        }
                    }
                }
            }

            JsonNode toolCallsNode = delta.get("tool_calls");
            // Tool calls are tracked by the upstream index field, not by array position;
            // non-object entries are reported and skipped.
            if (toolCallsNode != null && toolCallsNode.isArray()) {
                for (int toolPosition = 0; toolPosition < toolCallsNode.size(); toolPosition++) {
                    JsonNode tc = toolCallsNode.get(toolPosition);
                    if (!tc.isObject()) {
                        streamUnusable("/choices/0/delta/tool_calls/" + toolPosition, "tool_call", tc);
                        continue;
                    }
                    // An unusable index skips the whole entry, including its id, name and
                    // arguments.
                    Integer parsedIndex = streamRequiredInt(tc.get("index"),
                            "/choices/0/delta/tool_calls/" + toolPosition + "/index", "tool_call_index");
                    if (parsedIndex != null) {
                        int idx = parsedIndex;
                        boolean announced = toolCalls.containsKey(idx);
                        JsonNode idNode = tc.get("id");
                        String parsedToolId = streamRequiredText(idNode,
                                "/choices/0/delta/tool_calls/" + toolPosition + "/id", "tool_call_id");
                        String argumentsFragment = null;
                        String parsedName = null;
                        JsonNode fn = tc.get("function");
                        if (fn != null && fn.isObject()) {
                            parsedName = streamRequiredText(fn.get("name"),
                                    "/choices/0/delta/tool_calls/" + toolPosition + "/function/name", "function_name");
                            // A non-object function value is reported, and the entry continues
                            // with no name and no arguments.
                            argumentsFragment = streamRequiredText(fn.get("arguments"),
                                    "/choices/0/delta/tool_calls/" + toolPosition + "/function/arguments", "function_arguments");
                        } else if (fn != null) {
                            streamUnusable("/choices/0/delta/tool_calls/" + toolPosition + "/function", "function", fn);
                        }

                        // A call is created only when a fragment for an unknown index carries both
                        // a usable id and a usable name; other fragments for unknown indices are
                        // dropped without a report. Example:
                        // {index:0,id:"call_a",function:{name:"f"}} opens an item, and a later
                        // {index:0,function:{arguments:"{}"}} appends and emits a delta tagged
                        // call_a.
                        if (announced || (parsedToolId != null && parsedName != null)) {
                            // computeIfAbsent takes the output index at creation, so it reflects
                            // when the call was first seen.
                            PartialToolCall pending = toolCalls.computeIfAbsent(idx, i -> {
                                PartialToolCall p = new PartialToolCall();
                                p.outputIndex = nextOutputIndex++;
                                return p;
                            });

                            // A later id replaces the stored one, while name and argument
                            // fragments are appended.
                            if (parsedToolId != null) {
                                pending.idSeen = true;
                                pending.id = parsedToolId;
                            }
                            if (parsedName != null) {
                                pending.nameSeen = true;
                                pending.name.append(parsedName);
                            }
                            if (argumentsFragment != null) {
                                pending.argumentsSeen = true;
                                pending.arguments.append(argumentsFragment);
                            }

                            if (!announced) {
                                // a new tool call closes any open refusal, text or audio block first
                                emitted.addAll(finalizeContentBlocks());
                                emitted.add(new OrEvent.OutputItemAdded(
                                        pending.outputIndex,
                                        new FunctionCallItem(null, pending.id, pending.name.toString(),
                                                "", ItemStatus.IN_PROGRESS, null)));
                            }

                            // The delta carries the stored id, which is the latest usable id seen
                            // for this call.
                            if (argumentsFragment != null && !argumentsFragment.isEmpty()) {
                                emitted.add(new OrEvent.FunctionCallArgumentsDelta(
                                        pending.id, pending.outputIndex, argumentsFragment, null));
                            }
                        }
                    }
                }
            } else if (toolCallsNode != null && !toolCallsNode.isNull()) {
                streamUnusable("/choices/0/delta/tool_calls", "tool_calls", toolCallsNode);
            }
        }

        /**
         * Closes blocks in a fixed order of refusal, text and audio, so completedItems follows
         * that order rather than output-index order. Example: text opened at index 0 and a refusal
         * at index 1 end up as [refusal, text] in the output list.
         */
        private List<OrEvent> finalizeContentBlocks() {
            List<OrEvent> emitted = new ArrayList<>();
            emitted.addAll(finalizeRefusalBlock());
            if (textItemOpen) {
                String full = textBuffer.toString();
                // Buffered logprobs are copied into the part and cleared, so they never carry over
                // to a later text block; an empty buffer gives null rather than an empty list.
                List<LogProb> lp = pendingLogprobs.isEmpty() ? null : List.copyOf(pendingLogprobs);
                pendingLogprobs.clear();
                ContentPart.OutputText finalPart = new ContentPart.OutputText(full, null, lp, null);
                Item finalItem = new MessageItem(
                        null,
                        MessageItem.Role.ASSISTANT,
                        List.of(finalPart),
                        ItemStatus.COMPLETED,
                        null,
                        null);
                completedItems.add(finalItem);
                emitted.add(new OrEvent.OutputTextDone(null, textOutputIndex, 0, full));
                emitted.add(new OrEvent.ContentPartDone(null, textOutputIndex, 0, finalPart));
                emitted.add(new OrEvent.OutputItemDone(textOutputIndex, finalItem));
                textItemOpen = false;
                textBuffer = new StringBuilder();
            }
            emitted.addAll(finalizeAudioBlock());
            return emitted;
        }

        /**
         * Closes everything for a finish_reason or Done: content blocks first, then the legacy
         * call, then tool calls in ascending upstream index.
         */
        private List<OrEvent> finalizeActiveBlocks() {
            List<OrEvent> emitted = new ArrayList<>(finalizeContentBlocks());

            if (legacyFunctionCall != null) {
                // The legacy call completes only if both a name and an arguments fragment arrived;
                // otherwise it is discarded without Done events. Its call id is derived from the
                // name by LegacyMessageNormalizer.syntheticCallId.
                if (legacyFunctionCall.nameSeen && legacyFunctionCall.argumentsSeen) {
                    String name = legacyFunctionCall.name.toString();
                    String args = legacyFunctionCall.arguments.toString();
                    String callId = LegacyMessageNormalizer.syntheticCallId(name);
                    FunctionCallItem finalFc = new FunctionCallItem(
                            null, callId, name, args, ItemStatus.COMPLETED, null);
                    completedItems.add(finalFc);
                    emitted.add(new OrEvent.FunctionCallArgumentsDone(
                            callId, legacyFunctionCall.outputIndex, args));
                    emitted.add(new OrEvent.OutputItemDone(legacyFunctionCall.outputIndex, finalFc));
                }
                legacyFunctionCall = null;
            }

            toolCalls.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        PartialToolCall pending = entry.getValue();
                        // Entries are created only with an id and a name, so in practice this
                        // check skips calls that never received an arguments field.
                        if (!pending.idSeen || !pending.nameSeen || !pending.argumentsSeen) {
                            return;
                        }
                        String arguments = pending.arguments.toString();
                        FunctionCallItem finalFc = new FunctionCallItem(
                                null,
                                pending.id,
                                pending.name.toString(),
                                arguments,
                                ItemStatus.COMPLETED,
                                null);
                        completedItems.add(finalFc);
                        emitted.add(new OrEvent.FunctionCallArgumentsDone(pending.id, pending.outputIndex, arguments));
                        emitted.add(new OrEvent.OutputItemDone(pending.outputIndex, finalFc));
                    });
            // Clearing lets a later fragment that reuses an upstream index open a new item with a
            // new output index.
            toolCalls.clear();

            return emitted;
        }

        /**
         * After an error, Done closes nothing and emits no terminal. Otherwise the remaining
         * blocks close; FAILED and INCOMPLETE map to their own terminal events, and every other
         * status, CANCELLED included, yields Completed. If Done arrives before any chunk, the
         * terminal is emitted with no preceding Created.
         */
        private List<OrEvent> onDone() {
            if (errorSeen) {
                return List.of();
            }
            List<OrEvent> emitted = new ArrayList<>(finalizeActiveBlocks());
            if (status == ResponseStatus.IN_PROGRESS) {
                status = ResponseStatus.COMPLETED;
            }
            LlmResponse snapshot = snapshot();
            OrEvent terminal =
                    switch (status) {
                        case FAILED -> new OrEvent.Failed(snapshot);
                        case INCOMPLETE -> new OrEvent.Incomplete(snapshot);
                        default -> new OrEvent.Completed(snapshot);
                    };
            emitted.add(terminal);
            return emitted;
        }

        /**
         * Builds a response from the current state. Metadata stays null unless a filter result was
         * captured, and the LinkedHashMap keeps the prompt entry ahead of the content entry.
         */
        private LlmResponse snapshot() {
            Map<String, JsonNode> responseMeta = null;
            if (azurePromptFilterResults != null) {
                responseMeta = new LinkedHashMap<>();
                responseMeta.put(
                        OpenAiChatMetadata.AZURE_PROMPT_FILTER_RESULTS.key(),
                        azurePromptFilterResults);
            }
            if (azureContentFilterResults != null) {
                if (responseMeta == null) {
                    responseMeta = new LinkedHashMap<>();
                }
                responseMeta.put(
                        OpenAiChatMetadata.AZURE_CONTENT_FILTER_RESULTS.key(),
                        azureContentFilterResults);
            }
            return LlmResponse.builder()
                    .id(id)
                    .model(model)
                    .createdAt(createdAt)
                    .status(status)
                    .incompleteDetails(incompleteDetails)
                    .output(List.copyOf(completedItems))
                    .usage(usage)
                    .metadata(responseMeta)
                    .build();
        }

        /**
         * Emits RefusalDone, ContentPartDone and OutputItemDone for the open refusal, then resets
         * its state, so the next refusal fragment opens a new item with a new index and id.
         */
        private List<OrEvent> finalizeRefusalBlock() {
            if (!refusalItemOpen) {
                return List.of();
            }
            List<OrEvent> emitted = new ArrayList<>();
            String fullRefusal = refusalBuffer.toString();
            ContentPart.Refusal finalPart = new ContentPart.Refusal(fullRefusal, null);
            Item finalItem = new MessageItem(
                    null,
                    MessageItem.Role.ASSISTANT,
                    List.of(finalPart),
                    ItemStatus.COMPLETED,
                    null,
                    null);
            completedItems.add(finalItem);
            emitted.add(new OrEvent.RefusalDone(refusalItemId, refusalOutputIndex, 0, fullRefusal));
            emitted.add(new OrEvent.ContentPartDone(null, refusalOutputIndex, 0, finalPart));
            emitted.add(new OrEvent.OutputItemDone(refusalOutputIndex, finalItem));
            refusalItemOpen = false;
            refusalItemId = null;
            refusalBuffer = new StringBuilder();
            return emitted;
        }

        private List<OrEvent> finalizeAudioBlock() {
            if (!audioItemOpen) {
                return List.of();
            }
            // A block missing any of id, expiry, data or transcript is reset without Done events
            // and without adding an item to the output.
            if (!audioIdSeen || !audioExpiresAtSeen || !audioDataSeen || !audioTranscriptSeen) {
                resetAudioBlock();
                return List.of();
            }
            List<OrEvent> emitted = new ArrayList<>();
            ContentPart.OutputAudio finalPart = new ContentPart.OutputAudio(
                    audioId,
                    audioExpiresAt,
                    audioData.toString(),
                    audioTranscript.toString(),
                    null,
                    null);
            Item finalItem = new MessageItem(
                    null,
                    MessageItem.Role.ASSISTANT,
                    List.of(finalPart),
                    ItemStatus.COMPLETED,
                    null,
                    null);
            completedItems.add(finalItem);
            emitted.add(new OrEvent.ContentPartDone(null, audioOutputIndex, 0, finalPart));
            emitted.add(new OrEvent.OutputItemDone(audioOutputIndex, finalItem));
            resetAudioBlock();
            return emitted;
        }

        /**
         * Clears the builders in place, since they are final fields, and returns every audio field
         * to its unopened value.
         */
        private void resetAudioBlock() {
            audioItemOpen = false;
            audioOutputIndex = -1;
            audioId = null;
            audioExpiresAt = null;
            audioIdSeen = false;
            audioExpiresAtSeen = false;
            audioDataSeen = false;
            audioTranscriptSeen = false;
            audioData.setLength(0);
            audioTranscript.setLength(0);
        }

        /**
         * Returns null when the entry is not an object or lacks a usable token or logprob; the
         * helpers have already reported the unusable value. bytes and top_logprobs are optional:
         * unusable elements are dropped one by one, and a list left empty becomes null.
         */
        private @Nullable LogProb parseLogprobEntry(JsonNode entry, int contentIndex) {
            String entryBase = "/choices/0/logprobs/content/" + contentIndex;
            if (!entry.isObject()) {
                streamUnusable(entryBase, "logprob", entry);
                return null;
            }
            String token = streamRequiredText(entry.get("token"), entryBase + "/token", "token");
            JsonNode logprobNode = entry.get("logprob");
            BigDecimal logprob = streamRequiredDecimal(logprobNode, entryBase + "/logprob", "logprob");
            if (token == null || logprob == null) {
                return null;
            }
            List<Integer> bytes = null;
            JsonNode bytesNode = entry.get("bytes");
            // An explicit null bytes is accepted silently, while any other non-array value is
            // reported.
            if (bytesNode != null && !bytesNode.isNull() && !bytesNode.isArray()) {
                streamUnusable(entryBase + "/bytes", "bytes", bytesNode);
            } else if (bytesNode != null && bytesNode.isArray()) {
                bytes = new ArrayList<>();
                for (int i = 0; i < bytesNode.size(); i++) {
                    Integer value = streamRequiredInt(bytesNode.get(i), entryBase + "/bytes/" + i, "bytes");
                    if (value != null) {
                        bytes.add(value);
                    }
                }
                if (bytes.isEmpty()) {
                    bytes = null;
                }
            }
            List<TopLogProb> topLogprobs = null;
            JsonNode topNode = entry.get("top_logprobs");
            // Unlike bytes, an explicit null top_logprobs is not an array and is therefore
            // reported as unusable.
            if (topNode != null && !topNode.isArray()) {
                streamUnusable(entryBase + "/top_logprobs", "top_logprobs", topNode);
            } else if (topNode != null && topNode.isArray() && !topNode.isEmpty()) {
                topLogprobs = new ArrayList<>();
                for (int topIndex = 0; topIndex < topNode.size(); topIndex++) {
                    JsonNode tlp = topNode.get(topIndex);
                    String topBase = entryBase + "/top_logprobs/" + topIndex;
                    if (!tlp.isObject()) {
                        streamUnusable(topBase, "top_logprob", tlp);
                        continue;
                    }
                    List<Integer> tlpBytes = null;
                    JsonNode tlpBytesNode = tlp.get("bytes");
                    if (tlpBytesNode != null && !tlpBytesNode.isNull() && !tlpBytesNode.isArray()) {
                        streamUnusable(topBase + "/bytes", "bytes", tlpBytesNode);
                    } else if (tlpBytesNode != null && tlpBytesNode.isArray()) {
                        tlpBytes = new ArrayList<>();
                        for (int i = 0; i < tlpBytesNode.size(); i++) {
                            Integer value = streamRequiredInt(tlpBytesNode.get(i), topBase + "/bytes/" + i, "bytes");
                            if (value != null) {
                                tlpBytes.add(value);
                            }
                        }
                        if (tlpBytes.isEmpty()) {
                            tlpBytes = null;
                        }
                    }
                    JsonNode tlpLogprob = tlp.get("logprob");
                    BigDecimal parsedLogprob = streamRequiredDecimal(tlpLogprob, topBase + "/logprob", "top_logprob");
                    String parsedToken = streamRequiredText(tlp.get("token"), topBase + "/token", "token");
                    // A top candidate needs both a token and a logprob, otherwise it is dropped.
                    if (parsedLogprob != null && parsedToken != null) {
                        topLogprobs.add(new TopLogProb(parsedToken, parsedLogprob, tlpBytes, null));
                    }
                }
            }
            return new LogProb(token, logprob, bytes, topLogprobs, null);
        }

        /**
         * Delegates to OpenAiWireParsers with the loss sink, which decides how type mismatches are
         * reported; null means no usable value.
         */
        private @Nullable Integer streamInt(JsonNode node, String pointer, String field) {
            return OpenAiWireParsers.int32(node, PROVIDER_ID, pointer, field, ingressSpec.losses());
        }

        private @Nullable String streamText(JsonNode node, String pointer, String field) {
            return OpenAiWireParsers.textual(node, PROVIDER_ID, pointer, field, ingressSpec.losses());
        }

        /**
         * Separates an absent field from an explicit JSON null: absent returns null silently, null
         * is reported as unusable, and anything else goes to the wire parser. The int, int64 and
         * decimal variants below follow the same pattern.
         */
        private @Nullable String streamRequiredText(JsonNode node, String pointer, String field) {
            if (node == null) {
                return null;
            }
            if (node.isNull()) {
                streamUnusable(pointer, field, node);
                return null;
            }
            return streamText(node, pointer, field);
        }

        private @Nullable Integer streamRequiredInt(JsonNode node, String pointer, String field) {
            if (node == null) {
                return null;
            }
            if (node.isNull()) {
                streamUnusable(pointer, field, node);
                return null;
            }
            return streamInt(node, pointer, field);
        }

        private @Nullable Long streamRequiredInt64(JsonNode node, String pointer, String field) {
            if (node == null) {
                return null;
            }
            if (node.isNull()) {
                streamUnusable(pointer, field, node);
                return null;
            }
            return OpenAiWireParsers.int64(node, PROVIDER_ID, pointer, field, ingressSpec.losses());
        }

        private @Nullable BigDecimal streamRequiredDecimal(JsonNode node, String pointer, String field) {
            if (node == null) {
                return null;
            }
            if (node.isNull()) {
                streamUnusable(pointer, field, node);
                return null;
            }
            return OpenAiWireParsers.decimal(node, PROVIDER_ID, pointer, field, ingressSpec.losses());
        }

        /**
         * Does nothing when loss reporting is disabled. Otherwise it records a dropped value whose
         * reason embeds the field name; for example, field choices gives
         * openai_chat_choices_unusable_value.
         */
        private void streamUnusable(String pointer, String field, JsonNode value) {
            if (!ingressSpec.losses().enabled()) {
                return;
            }
            ingressSpec.losses().emit(LossEvent.dropped(
                    PROVIDER_ID,
                    pointer,
                    "openai_chat_" + field + "_unusable_value",
                    value,
                    PathDomain.NATIVE_SOURCE,
                    Phase.INGEST));
        }

        /**
         * Accumulates one streamed tool call. The output index is fixed at creation, and the seen
         * flags record which parts arrived, which decides whether it completes.
         */
        private static final class PartialToolCall {
            int outputIndex;
            String id;
            boolean idSeen;
            boolean nameSeen;
            boolean argumentsSeen;
            StringBuilder name = new StringBuilder();
            StringBuilder arguments = new StringBuilder();
        }

        /**
         * Accumulates the single legacy function call. It has no id field, so completion derives
         * one from the accumulated name.
         */
        private static final class PartialFunctionCall {
            int outputIndex;
            boolean nameSeen;
            boolean argumentsSeen;
            StringBuilder name = new StringBuilder();
            StringBuilder arguments = new StringBuilder();
        }
    }
}
