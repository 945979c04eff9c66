/*
 * Converts raw SSE lines from an OpenAI Responses stream, or chat-completions chunk frames, into
 * neutral OrEvents. apply parses the lines into typed SSE events and feeds each one to a
 * StateMachine created per subscription. Its transition method sends named Responses events, chat
 * chunks, the [DONE] sentinel and malformed frames to handlers, and each handler returns zero or
 * more events in order. While doing so the machine keeps response-level scalars, merged usage and
 * finished items, so every lifecycle event carries a full LlmResponse snapshot. Unusable values
 * become loss events on the ingress spec's loss sink. When the transport completes, errors or is
 * cancelled, at most one termination receipt is emitted, combining the provider terminal seen, the
 * transport outcome and the most specific protocol status.
 */
package io.elbetix.llmbridge4j.openai.responses;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.internal.fidelity.LossPostProcessor;
import io.elbetix.llmbridge4j.core.model.InputTokensDetails;
import io.elbetix.llmbridge4j.core.model.OutputTokensDetails;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.Citation;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.CreatedAtProvenance;
import io.elbetix.llmbridge4j.core.or.v1.model.ErrorPayload;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.IncompleteDetails;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt.ProtocolStatus;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt.ProviderTerminal;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.openai.common.OpenAiErrorEnvelopes;
import io.elbetix.llmbridge4j.openai.common.OpenAiFinishReasons;
import io.elbetix.llmbridge4j.openai.common.OpenAiWireParsers;
import io.elbetix.llmbridge4j.openai.responses.internal.OpenAiResponsesSseEvent;
import io.elbetix.llmbridge4j.openai.responses.internal.OpenAiResponsesSseParser;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * OpenAI Responses streaming: SSE frames in, {@link OrEvent}s out. Named Responses events are
 * dispatched on the SSE {@code event} name; the terminal envelopes rebuild the output list from
 * the payload's {@code response.output}. The {@code /chat/completions} streaming conversion
 * ({@code choices[0].delta}) is stateful: it accumulates deltas into the OR items it emits at
 * {@code finish_reason}.
 */
public final class OpenAiResponsesStreamTransformer implements FlowableTransformer<String, OrEvent> {

    /**
     * Shared node factory. It builds the text nodes used as loss values and the one-member object
     * that wraps a terminal error for the envelope decoder.
     */
    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    /**
     * These three collaborators are handed unchanged to each new StateMachine. The transformer
     * itself keeps no per-stream state, so one instance can be applied to many streams.
     */
    private final ObjectMapper mapper;
    private final OpenAiResponsesResponseMapper responseMapper;
    private final StreamIngressSpec ingressSpec;

    /**
     * Builds a response mapper on the same ObjectMapper and uses StreamIngressSpec.DEFAULT. Loss
     * and termination reporting therefore follow whatever sinks that default spec carries.
     */
    public OpenAiResponsesStreamTransformer(ObjectMapper mapper) {
        this(mapper, new OpenAiResponsesResponseMapper(mapper), StreamIngressSpec.DEFAULT);
    }

    /**
     * Lets callers inject the response mapper and an ingress spec, which supplies the loss sink,
     * the termination sink and the relay flag.
     */
    OpenAiResponsesStreamTransformer(
        ObjectMapper mapper,
        OpenAiResponsesResponseMapper responseMapper,
        StreamIngressSpec ingressSpec
    ) {
        this.mapper = mapper;
        this.responseMapper = responseMapper;
        this.ingressSpec = ingressSpec;
    }

    @Override
    public Flowable<OrEvent> apply(Flowable<String> sseLines) {
        return Flowable.defer(() -> {
            // Fresh accumulation state per subscription so a reused transformer never leaks one
            // response's blocks/usage/serviceTier into the next stream.
            StateMachine sm = new StateMachine(mapper, responseMapper, ingressSpec);
            // concatMapIterable flattens each event's handler list in order, so events from one
            // frame are never interleaved with the next frame's. Each of the three side-effect
            // hooks calls onTransportTermination, and the machine's own flag lets only the first
            // one produce a receipt. doOnError also fires when a handler inside transition throws.
            return sseLines
                .compose(OpenAiResponsesSseParser.parse(mapper))
                .concatMapIterable(sm::transition)
                .doOnComplete(() -> sm.onTransportTermination(StreamTerminationReceipt.TransportTermination.COMPLETED))
                .doOnError(ignored -> sm.onTransportTermination(StreamTerminationReceipt.TransportTermination.ERRORED))
                .doOnCancel(() -> sm.onTransportTermination(StreamTerminationReceipt.TransportTermination.CANCELLED));
        });
    }

    /** Per-stream state; both the SSE-based and chat-delta paths funnel through a small transition fn. */
    private static final class StateMachine {

        private final ObjectMapper mapper;
        private final OpenAiResponsesResponseMapper responseMapper;
        private final StreamIngressSpec ingressSpec;
        /**
         * Guards the single termination receipt when more than one of complete, error and cancel
         * reaches onTransportTermination, possibly from different threads.
         */
        private final AtomicBoolean terminationEmitted = new AtomicBoolean();
        /**
         * Set only once, by the first terminal event. It is volatile because the termination hooks
         * read it, and a cancel hook can run on the thread that cancels rather than the one
         * running transitions.
         */
        private volatile ProviderTerminal providerTerminal = ProviderTerminal.NONE;
        /**
         * Only moves through ProtocolStatus.mostSpecific, so a later and milder observation never
         * overwrites an earlier and more specific one.
         */
        private volatile ProtocolStatus protocolStatus = ProtocolStatus.VALID;

        StateMachine(ObjectMapper mapper, OpenAiResponsesResponseMapper responseMapper, StreamIngressSpec ingressSpec) {
            this.mapper = mapper;
            this.responseMapper = responseMapper;
            this.ingressSpec = ingressSpec;
        }

        /**
         * Response-level scalars hold the latest usable value seen. A frame whose member is absent
         * or unusable reads as null and leaves the earlier value in place.
         */
        private String id = null;
        private String model = null;
        private Long createdAt = null;
        /**
         * Starts at IN_PROGRESS. The [DONE] sentinel takes its terminal kind from this field, and
         * onChatDone promotes a value still at IN_PROGRESS to COMPLETED.
         */
        private ResponseStatus status = ResponseStatus.IN_PROGRESS;
        /**
         * A deep copy of an unrecognized wire status. It is cleared as soon as a later envelope
         * carries a known status, and snapshot() exposes it under a flat metadata key while it is
         * set.
         */
        private JsonNode rawResponseStatus = null;
        private IncompleteDetails incompleteDetails = null;
        private Usage usage = null;
        private ServiceTier serviceTier = null;
        /**
         * Finished items in the order they finished. A terminal envelope with an array output
         * replaces the list entirely, and snapshot() copies it each time.
         */
        private final List<Item> completedItems = new ArrayList<>();
        /**
         * The raw content_filters node of the latest envelope that had a non-null one, placed into
         * snapshot metadata as-is.
         */
        private JsonNode azureContentFilters = null;
        // Reconstructed relay top-level metadata and its creation marker, folded into the
        // snapshot metadata map (null when no relay members arrived).
        private Map<String, JsonNode> relayResponseMetadata;
        /**
         * Replaced only when a lifecycle envelope's metadata carries a marker that decodes to a
         * constant.
         */
        private CreatedAtProvenance createdAtProvenance;

        // Chat-delta conversion sub-state (used only for /chat/completions chunks).
        private boolean chatMessageStarted;
        private MessageItem.Role chatRole;
        private boolean chatTextItemOpen;
        /**
         * Stays at -1 until the first chat text opens the message item. After that it is the
         * output index shared by that item's added, delta and done events.
         */
        private int chatTextOutputIndex = -1;
        /**
         * Holds the full text of the open chat message. finalizeChatBlocks emits it as the done
         * text and then swaps in a fresh builder.
         */
        private StringBuilder chatTextBuffer = new StringBuilder();
        /**
         * Keyed by the chat wire tool index, not by array position, so fragments of one call
         * spread across chunks meet in one PartialToolCall.
         */
        private final Map<Integer, PartialToolCall> chatToolCalls = new HashMap<>();
        /**
         * One counter hands out output indexes to the text item and to tool calls, in the order
         * each is first seen. Example: text first gets 0, then tool index 0 gets 1 and tool index
         * 1 gets 2.
         */
        private int chatNextOutputIndex = 0;

        /**
         * terminalWasSeen is captured before observeProtocol records the first terminal, so the
         * terminal event itself is still handled and only later events are dropped. Example:
         * response.completed followed by [DONE]. The first is handled normally. The second is
         * terminal too, so the loss reason is openai_responses_multiple_terminals and nothing is
         * emitted for it.
         */
        Iterable<OrEvent> transition(OpenAiResponsesSseEvent event) {
            boolean terminalWasSeen = providerTerminal != ProviderTerminal.NONE;
            boolean duplicateTerminal = terminalWasSeen && providerTerminal(event) != ProviderTerminal.NONE;
            observeProtocol(event);
            if (terminalWasSeen) {
                emitLoss(
                    LossEvent.dropped(
                        "openai-responses",
                        "/stream/after_terminal",
                        duplicateTerminal
                            ? "openai_responses_multiple_terminals"
                            : "openai_responses_event_after_terminal",
                        null,
                        PathDomain.NATIVE_SOURCE,
                        Phase.INGEST
                    )
                );
                // An empty list keeps the stream running while emitting nothing for the
                // post-terminal frame. Only the loss and the protocol status record that it
                // arrived.
                return List.of();
            }
            // Routes by event kind. A malformed-frame event becomes an Error whose type is the
            // fixed text "error" and whose message comes from the parser.
            return switch (event) {
                case OpenAiResponsesSseEvent.Named n -> onNamedEvent(n.type(), n.data());
                case OpenAiResponsesSseEvent.Chunk c -> onChunk(c.data());
                case OpenAiResponsesSseEvent.Done ignored -> onChatDone();
                case OpenAiResponsesSseEvent.Error err -> List.of(new OrEvent.Error(new ErrorPayload("error", null, err.message(), null, null, null)));
            };
        }

        /**
         * Records the first provider terminal and raises the protocol status. After a terminal, a
         * further non-terminal event marks EVENT_AFTER_TERMINAL and a further terminal marks
         * MULTIPLE_TERMINALS.
         */
        private void observeProtocol(OpenAiResponsesSseEvent event) {
            boolean terminalWasSeen = providerTerminal != ProviderTerminal.NONE;
            ProviderTerminal nextTerminal = providerTerminal(event);
            if (terminalWasSeen) {
                updateProtocol(
                    nextTerminal == ProviderTerminal.NONE
                        ? ProtocolStatus.EVENT_AFTER_TERMINAL
                        : ProtocolStatus.MULTIPLE_TERMINALS
                );
            } else if (nextTerminal != ProviderTerminal.NONE) {
                providerTerminal = nextTerminal;
            }

            // The malformed-frame and error-cargo checks below run only before a terminal.
            // Post-terminal frames are already reported by transition.
            if (terminalWasSeen) {
                return;
            }
            // A malformed frame raises the status to MALFORMED. Its loss carries a fixed text
            // value rather than the frame content.
            if (event instanceof OpenAiResponsesSseEvent.Error) {
                updateProtocol(ProtocolStatus.MALFORMED);
                emitLoss(
                    LossEvent.dropped(
                        "openai-responses",
                        "/stream",
                        "openai_responses_malformed_sse_frame",
                        JNF.textNode("malformed_frame"),
                        PathDomain.NATIVE_SOURCE,
                        Phase.INGEST
                    )
                );
            } else if (event instanceof OpenAiResponsesSseEvent.Named named && "error".equals(named.type())) {
                // Named error frames are checked for relay cargo here, before onNamedEvent decodes
                // their visible fields.
                recordUnrepresentableErrorCargo(named.data());
            }
        }

        /**
         * Maps an event to the terminal kind it represents, or NONE. The result drives both the
         * receipt and the drop decision for later events.
         */
        private ProviderTerminal providerTerminal(OpenAiResponsesSseEvent event) {
            if (event instanceof OpenAiResponsesSseEvent.Done) {
                // The [DONE] sentinel takes its terminal kind from the last tracked status.
                return switch (status) {
                    case FAILED -> ProviderTerminal.FAILED;
                    case INCOMPLETE -> ProviderTerminal.INCOMPLETE;
                    case CANCELLED -> ProviderTerminal.CANCELLED;
                    default -> ProviderTerminal.COMPLETED;
                };
            }
            // Chat chunks and malformed-frame events are never terminal.
            if (!(event instanceof OpenAiResponsesSseEvent.Named named)) return ProviderTerminal.NONE;
            return switch (named.type()) {
                case "response.completed" -> ProviderTerminal.COMPLETED;
                case "response.incomplete" -> ProviderTerminal.INCOMPLETE;
                case "response.failed" -> ProviderTerminal.FAILED;
                case "response.cancelled" -> ProviderTerminal.CANCELLED;
                // A named error frame counts as a terminal, so any event after it is dropped as
                // post-terminal.
                case "error" -> ProviderTerminal.ERROR;
                default -> ProviderTerminal.NONE;
            };
        }

        private void updateProtocol(ProtocolStatus candidate) {
            protocolStatus = ProtocolStatus.mostSpecific(protocolStatus, candidate);
        }

        /**
         * Only the presence of the carriage key is reported, with the key name itself as the loss
         * value. A non-object data or metadata member reports nothing.
         */
        private void recordUnrepresentableErrorCargo(JsonNode data) {
            if (data == null || !data.isObject()) return;
            JsonNode metadata = data.get("metadata");
            if (metadata == null || !metadata.isObject()) return;
            // Stable keys only: never lift raw provider payloads into receipts.
            if (metadata.has("llmbridge:carriage")) {
                emitLoss(
                    LossEvent.dropped(
                        "openai-responses",
                        "/metadata/" + JsonPointers.escapeSegment("llmbridge:carriage"),
                        "openai_responses_relay_error_frame_cargo",
                        JNF.textNode("llmbridge:carriage"),
                        PathDomain.NATIVE_SOURCE,
                        Phase.INGEST
                    )
                );
            }
        }

        /** Emits a decoder-owned loss, scrubbed, when the loss sink is enabled. */
        private void emitLoss(LossEvent loss) {
            // With the sink disabled nothing is scrubbed or emitted. Every loss goes through
            // LossPostProcessor.scrubLossValue before it reaches the sink.
            if (!ingressSpec.losses().enabled()) return;
            ingressSpec.losses().emit(LossPostProcessor.scrubLossValue(loss));
        }

        /** Emits the decoder-owned losses accumulated by the shared mapper helpers, in order. */
        private void emitLosses(List<LossEvent> losses) {
            // A null list is what lossCollector returns when the sink is disabled, so it is
            // treated as nothing to emit.
            if (losses == null || !ingressSpec.losses().enabled()) return;
            losses.forEach(this::emitLoss);
        }

        /** A fresh loss collector for one ingest helper when the sink is enabled, else null. */
        private List<LossEvent> lossCollector() {
            // Helpers are given null when the sink is disabled. Code that appends its own losses
            // therefore checks the list for null first.
            return ingressSpec.losses().enabled() ? new ArrayList<>() : null;
        }

        /**
         * Reads a required text member of a stream frame through the shared reader, emitting any
         * loss it records for an unusable value.
         */
        private String requiredText(JsonNode object, String member) {
            // The pointer and the reason code are built from the member name. Example: item_id
            // reads at "/item_id" with reason openai_responses_stream_item_id_unusable_value. An
            // absent or unusable member returns null, and the default passed is null.
            List<LossEvent> losses = lossCollector();
            String value = OpenAiResponsesResponseMapper.readText(
                object.get(member),
                "/" + member,
                "openai_responses_stream_" + member + "_unusable_value",
                null,
                losses
            );
            emitLosses(losses);
            return value;
        }

        /**
         * An optional-member variant of {@link #requiredText}, read through the shared optional
         * text reader.
         */
        private String optionalText(JsonNode object, String member) {
            // Used by the chat path for delta content. The same pointer and reason scheme applies,
            // but through the optional reader.
            List<LossEvent> losses = lossCollector();
            String value = OpenAiResponsesResponseMapper.readOptionalText(
                object.get(member),
                "/" + member,
                "openai_responses_stream_" + member + "_unusable_value",
                losses
            );
            emitLosses(losses);
            return value;
        }

        /**
         * Integer counterpart of requiredText. Handlers treat a null result as a reason to drop
         * the whole event.
         */
        private Integer requiredInt(JsonNode object, String member) {
            List<LossEvent> losses = lossCollector();
            Integer value = OpenAiResponsesResponseMapper.readInt(
                object.get(member),
                "/" + member,
                "openai_responses_stream_" + member + "_unusable_value",
                losses
            );
            emitLosses(losses);
            return value;
        }

        /**
         * When the sink is disabled the flag is left untouched. compareAndSet makes the first of
         * complete, error or cancel win. The receipt captures providerTerminal and protocolStatus
         * as they stand at that moment.
         */
        void onTransportTermination(StreamTerminationReceipt.TransportTermination transportTermination) {
            if (!ingressSpec.terminations().enabled()) return;
            if (terminationEmitted.compareAndSet(false, true)) {
                ingressSpec.terminations().emitSafely(
                    new StreamTerminationReceipt(providerTerminal, transportTermination, protocolStatus)
                );
            }
        }

        // ---------------- Responses event dispatch ----------------

        private List<OrEvent> onNamedEvent(String type, JsonNode data) {
            // The lifecycle envelope carries the whole response; track its fields for the final snapshot.
            JsonNode r = isResponseLifecycleEvent(type) ? data.get("response") : null;
            // Only the seven lifecycle envelopes with an object response update tracked state. All
            // scalars are read before any is assigned, and their losses go out as one batch.
            if (r != null && r.isObject()) {
                List<LossEvent> scalarLosses = lossCollector();
                String nextId = OpenAiResponsesResponseMapper.readText(r.get("id"), "/response/id", "openai_responses_stream_id_unusable_value", null, scalarLosses);
                String nextModel = OpenAiResponsesResponseMapper.readText(r.get("model"), "/response/model", "openai_responses_stream_model_unusable_value", null, scalarLosses);
                // created_at goes through the reader only when the member exists, so an absent
                // member is simply null.
                Long nextCreatedAt = r.has("created_at")
                    ? OpenAiResponsesResponseMapper.readLong(r.get("created_at"), "/response/created_at", "openai_responses_stream_created_at_unusable_value", scalarLosses)
                    : null;
                String statusText = OpenAiResponsesResponseMapper.readText(r.get("status"), "/response/status", "openai_responses_stream_status_unusable_value", null, scalarLosses);
                if (nextId != null) id = nextId;
                if (nextModel != null) model = nextModel;
                if (nextCreatedAt != null) createdAt = nextCreatedAt;
                // Example: "queued" maps to IN_PROGRESS and clears any raw status. An unrecognized
                // text such as "expired" maps to null and takes the branch below. A status that is
                // absent or unusable leaves both fields unchanged.
                ResponseStatus mapped = mapResponsesStatus(statusText);
                if (mapped != null) {
                    status = mapped;
                    rawResponseStatus = null;
                } else if (statusText != null) {
                    // Unknown wire state: represent it as INCOMPLETE but carry the original
                    // value on a stable metadata key.
                    status = ResponseStatus.INCOMPLETE;
                    // Deep-copied so the value kept in the snapshot does not share the parsed
                    // frame's tree.
                    rawResponseStatus = r.get("status").deepCopy();
                    if (scalarLosses != null) {
                        scalarLosses.add(LossEvent.coerced(
                            "openai-responses",
                            "/response/status",
                            "openai_responses_unknown_status",
                            rawResponseStatus,
                            JNF.textNode("incomplete"),
                            PathDomain.NATIVE_SOURCE,
                            Phase.INGEST
                        ));
                    }
                }
                JsonNode usageJson = r.get("usage");
                // A usage object is merged into the earlier one rather than replacing it, so
                // counts missing from a later frame keep their earlier values. The relay flag is
                // passed to the decoder.
                if (usageJson != null) {
                    Usage nextUsage = responseMapper.mapResponsesUsage(
                        usageJson,
                        "/response/usage",
                        scalarLosses,
                        ingressSpec.context().isRelay()
                    );
                    if (nextUsage != null) usage = mergeResponsesUsage(usage, nextUsage, usageJson);
                }
                // Emits the id, model, created_at, status and usage losses in the order they were
                // recorded, before the service tier and metadata losses.
                emitLosses(scalarLosses);
                JsonNode tierNode = r.get("service_tier");
                if (tierNode != null) {
                    List<LossEvent> losses = lossCollector();
                    String tierText = OpenAiResponsesResponseMapper.readOptionalText(
                        tierNode, "/response/service_tier", "openai_responses_stream_service_tier_unusable_value", losses
                    );
                    // The tier replaces the tracked one only when the text parses to a known tier.
                    // Otherwise the earlier tier stays.
                    ServiceTier tier = tierText != null
                        ? OpenAiWireParsers.parseServiceTier(JNF.textNode(tierText))
                        : null;
                    if (tier != null) serviceTier = tier;
                    emitLosses(losses);
                }
                JsonNode filters = r.get("content_filters");
                // An explicit JSON null is ignored, so an earlier filters node survives envelopes
                // that null it out.
                if (filters != null && !filters.isNull()) azureContentFilters = filters;
                JsonNode metadata = r.get("metadata");
                // A present metadata member replaces the relay metadata wholesale, and sets it to
                // null when nothing decodes. The provenance marker is kept from earlier frames
                // unless this one decodes.
                if (metadata != null) {
                    // Fold top-level relay members back into response.metadata through the
                    // same reader as the non-streaming path.
                    Map<String, JsonNode> decoded = new LinkedHashMap<>();
                    List<LossEvent> losses = lossCollector();
                    responseMapper.readTopLevelRelayMetadata(
                        metadata, decoded, losses, ingressSpec.context().isRelay()
                    );
                    var marker = readCreatedAtProvenance(decoded);
                    if (marker != null) createdAtProvenance = marker;
                    relayResponseMetadata = decoded.isEmpty() ? null : Map.copyOf(decoded);
                    emitLosses(losses);
                }
            }

            // Runs after the state update above, so each lifecycle event's snapshot already
            // reflects its own envelope.
            return switch (type) {
                case "response.created" -> List.of(new OrEvent.Created(snapshot()));
                case "response.queued" -> List.of(new OrEvent.Queued(snapshot()));
                case "response.in_progress" -> List.of(new OrEvent.InProgress(snapshot()));
                case "response.output_item.added" -> onOutputItemAdded(data);
                case "response.content_part.added" -> onContentPartAdded(data);
                case "response.output_text.delta" -> onOutputTextDelta(data);
                case "response.output_text.done" -> onOutputTextDone(data);
                case "response.content_part.done" -> onContentPartDone(data);
                case "response.output_item.done" -> onOutputItemDone(data);
                case "response.output_text.annotation.added" -> onOutputTextAnnotationAdded(data);
                // Bare and `_text.` spellings of the summary stream share one handler.
                case "response.reasoning_summary.delta", "response.reasoning_summary_text.delta" ->
                    onSummaryText(data, false);
                case "response.reasoning_summary.done", "response.reasoning_summary_text.done" ->
                    onSummaryText(data, true);
                case "response.reasoning_summary_part.added" -> onSummaryPart(data, false);
                case "response.reasoning_summary_part.done" -> onSummaryPart(data, true);
                case "response.reasoning.delta", "response.reasoning_text.delta" -> onIndexedText(data, "reasoning_delta");
                case "response.reasoning.done", "response.reasoning_text.done" -> onIndexedText(data, "reasoning_done");
                case "response.refusal.delta" -> onIndexedText(data, "refusal_delta");
                case "response.refusal.done" -> onIndexedText(data, "refusal_done");
                case "response.function_call_arguments.delta" -> onFunctionArguments(data, false);
                case "response.function_call_arguments.done" -> onFunctionArguments(data, true);
                // Terminal envelopes rebuild the items first, so the snapshot carries the
                // payload's output and incomplete reason.
                case "response.completed" -> {
                    rebuildItemsFromResponsePayload(data);
                    yield List.of(new OrEvent.Completed(snapshot()));
                }
                case "response.incomplete" -> {
                    rebuildItemsFromResponsePayload(data);
                    yield List.of(new OrEvent.Incomplete(snapshot()));
                }
                // Failed and cancelled envelopes both become OrEvent.Failed. The status in the
                // snapshot still tells them apart.
                case "response.failed", "response.cancelled" -> {
                    rebuildItemsFromResponsePayload(data);
                    List<LossEvent> losses = lossCollector();
                    LlmResponse failed = applyErrorEnvelope(snapshot(), data, losses);
                    emitLosses(losses);
                    yield List.of(new OrEvent.Failed(failed));
                }
                case "error" -> {
                    // Top-level `error` SSE frames arrive in both the flat `{code,message,param,type}`
                    // shape and the wrapped `{error:{...}}` shape; accept both. A frame without a
                    // usable `message` yields no Error event.
                    JsonNode err = data.path("error").isObject() ? data.get("error") : data;
                    List<LossEvent> losses = lossCollector();
                    // The type falls back to "error" only when the member is absent. A present but
                    // unusable type reads as null and records a loss.
                    String errorType = OpenAiResponsesResponseMapper.readText(
                        err.get("type"), "/error/type", "openai_responses_stream_error_type_unusable_value",
                        err.get("type") == null ? "error" : null, losses
                    );
                    String code = OpenAiResponsesResponseMapper.readOptionalText(
                        err.get("code"), "/error/code", "openai_responses_stream_error_code_unusable_value", losses
                    );
                    String message = OpenAiResponsesResponseMapper.readText(
                        err.get("message"), "/error/message", "openai_responses_stream_error_message_unusable_value", null, losses
                    );
                    String param = OpenAiResponsesResponseMapper.readOptionalText(
                        err.get("param"), "/error/param", "openai_responses_stream_error_param_unusable_value", losses
                    );
                    emitLosses(losses);
                    // Example: {"error":{"code":"x"}} has no message, so only its losses are
                    // emitted and no Error event follows.
                    yield message == null
                        ? List.of()
                        : List.of(new OrEvent.Error(new ErrorPayload(errorType, code, message, param, null, null)));
                }
                // Hosted-tool progress events and any other named event are carried as
                // structured ProviderEvents.
                default -> isHostedToolProgressEvent(type)
                    ? List.of(new OrEvent.ProviderEvent(
                        "openai-responses", type, data.deepCopy()))
                    : List.of(new OrEvent.ProviderEvent(
                        "openai-responses", type, data.deepCopy()));
            };
        }

        /**
         * A prefix test, so every sub-event of these tool families matches, for example any name
         * under response.web_search_call.
         */
        private static boolean isHostedToolProgressEvent(String type) {
            return type.startsWith("response.web_search_call.")
                || type.startsWith("response.file_search_call.")
                || type.startsWith("response.code_interpreter_call.")
                || type.startsWith("response.code_interpreter_call_code.")
                || type.startsWith("response.computer_call.")
                || type.startsWith("response.image_generation_call.")
                || type.startsWith("response.mcp_call.")
                || type.startsWith("response.mcp_list_tools.")
                || type.startsWith("response.mcp_approval_request.")
                || type.startsWith("response.custom_tool_call_input.");
        }

        /**
         * These seven types carry a whole response object whose fields feed the tracked snapshot
         * state.
         */
        private static boolean isResponseLifecycleEvent(String type) {
            return switch (type) {
                case "response.created", "response.queued", "response.in_progress",
                     "response.completed", "response.incomplete", "response.failed",
                     "response.cancelled" -> true;
                default -> false;
            };
        }

        /**
         * Reasoning summary delta/done: item id, output index and summary index are all required;
         * a missing one drops the event rather than defaulting the index to 0.
         */
        private List<OrEvent> onSummaryText(JsonNode data, boolean done) {
            // All four members are read before the null check, so each unusable member reports its
            // own loss rather than only the first one.
            String itemId = requiredText(data, "item_id");
            Integer outputIndex = requiredInt(data, "output_index");
            Integer summaryIndex = requiredInt(data, "summary_index");
            // Done frames carry the full text under "text", while delta frames carry the fragment
            // under "delta".
            String value = requiredText(data, done ? "text" : "delta");
            if (itemId == null || outputIndex == null || summaryIndex == null || value == null) {
                return List.of();
            }
            return done
                ? List.of(new OrEvent.ReasoningSummaryDone(itemId, outputIndex, summaryIndex, value))
                : List.of(new OrEvent.ReasoningSummaryDelta(itemId, outputIndex, summaryIndex, value));
        }

        /**
         * Reasoning summary part added/done: the embedded part must decode through the stream
         * content decoder, else the event is dropped whole.
         */
        private List<OrEvent> onSummaryPart(JsonNode data, boolean done) {
            String itemId = requiredText(data, "item_id");
            Integer outputIndex = requiredInt(data, "output_index");
            Integer summaryIndex = requiredInt(data, "summary_index");
            // The part is decoded at the default "/stream/content" path, and before the
            // identifiers are checked, so its losses are reported even when the event is then
            // dropped.
            ContentPart part = parseStreamContentPart(data.get("part"));
            if (itemId == null || outputIndex == null || summaryIndex == null || part == null) {
                return List.of();
            }
            return done
                ? List.of(new OrEvent.ReasoningSummaryPartDone(itemId, outputIndex, summaryIndex, part))
                : List.of(new OrEvent.ReasoningSummaryPartAdded(itemId, outputIndex, summaryIndex, part));
        }

        /**
         * Reasoning and refusal delta/done envelopes. {@code kind} is an internal routing token,
         * never a wire name.
         */
        private List<OrEvent> onIndexedText(JsonNode data, String kind) {
            String itemId = requiredText(data, "item_id");
            Integer outputIndex = requiredInt(data, "output_index");
            Integer contentIndex = requiredInt(data, "content_index");
            // Example: reasoning_delta reads "delta", refusal_done reads "refusal", and
            // reasoning_done reads "text".
            String member = kind.endsWith("delta") ? "delta" : (kind.startsWith("refusal") ? "refusal" : "text");
            String value = requiredText(data, member);
            if (itemId == null || outputIndex == null || contentIndex == null || value == null) {
                return List.of();
            }
            // The default arm serves refusal_done, the only kind left after the three named ones.
            return switch (kind) {
                case "reasoning_delta" -> List.of(new OrEvent.ReasoningDelta(itemId, outputIndex, contentIndex, value, null));
                case "reasoning_done" -> List.of(new OrEvent.ReasoningDone(itemId, outputIndex, contentIndex, value));
                case "refusal_delta" -> List.of(new OrEvent.RefusalDelta(itemId, outputIndex, contentIndex, value, null));
                default -> List.of(new OrEvent.RefusalDone(itemId, outputIndex, contentIndex, value));
            };
        }

        private List<OrEvent> onFunctionArguments(JsonNode data, boolean done) {
            String itemId = requiredText(data, "item_id");
            Integer outputIndex = requiredInt(data, "output_index");
            // As with text, done frames carry the whole arguments string, while delta frames carry
            // a fragment under "delta".
            String value = requiredText(data, done ? "arguments" : "delta");
            if (itemId == null || outputIndex == null || value == null) return List.of();
            return done
                ? List.of(new OrEvent.FunctionCallArgumentsDone(itemId, outputIndex, value))
                : List.of(new OrEvent.FunctionCallArgumentsDelta(itemId, outputIndex, value, null));
        }

        /**
         * A {@code response.output_item.added} without a usable {@code output_index} or a
         * decodable {@code item} is dropped whole — never synthesized.
         */
        private List<OrEvent> onOutputItemAdded(JsonNode data) {
            Integer outputIndex = requiredInt(data, "output_index");
            if (outputIndex == null) return List.of();
            // The item decoder receives the output index, so positions inside the item's own
            // losses follow the wire index.
            Item item = parseStreamItem(data.get("item"), outputIndex);
            if (item == null) return List.of();
            return List.of(new OrEvent.OutputItemAdded(outputIndex, item));
        }

        /**
         * The terminal envelopes may carry an {@code error} object; decode it through the shared
         * error-envelope decoder and merge its error and metadata into the snapshot. An absent or
         * non-object error leaves the snapshot intact.
         */
        private LlmResponse applyErrorEnvelope(LlmResponse snapshot, JsonNode data, List<LossEvent> losses) {
            // Chained path() calls yield missing nodes, so an absent response or error falls
            // through to the isObject test and returns the snapshot unchanged.
            JsonNode responseNode = data.path("response");
            JsonNode errorNode = responseNode.path("error");
            // Only the error member is wrapped and decoded. When the sink is disabled, a throwaway
            // list is passed so the decoder always has somewhere to record; its contents are
            // discarded.
            if (!errorNode.isObject()) return snapshot;
            // Only the error goes to the envelope decoder, as on the document path, so the
            // response's own fields do not turn into metadata.
            LlmResponse parsed = OpenAiErrorEnvelopes.parseErrorResponse(
                JNF.objectNode().set("error", errorNode), "openai-responses", "OpenAI Responses",
                snapshot.id(), snapshot.model(), snapshot.createdAt(), losses != null ? losses : new ArrayList<>()
            );
            // The snapshot's metadata goes in first and the decoded envelope's metadata second, so
            // on a duplicate key the envelope value wins. An empty result becomes null.
            Map<String, JsonNode> merged = new LinkedHashMap<>();
            if (snapshot.metadata() != null) merged.putAll(snapshot.metadata());
            if (parsed.metadata() != null) merged.putAll(parsed.metadata());
            return snapshot.toBuilder()
                .error(parsed.error())
                .metadata(merged.isEmpty() ? null : merged)
                .build();
        }

        /**
         * Rebuilds the output list from the terminal payload's {@code response.output} and
         * carries its {@code response.incomplete_details} reason into the state machine.
         */
        private void rebuildItemsFromResponsePayload(JsonNode data) {
            // A missing or non-object response leaves both the items and the incomplete details as
            // they are.
            JsonNode response = data.get("response");
            if (response == null || !response.isObject()) return;
            JsonNode incompleteNode = response.get("incomplete_details");
            if (incompleteNode != null && incompleteNode.isObject()) {
                JsonNode reasonNode = incompleteNode.get("reason");
                List<LossEvent> losses = lossCollector();
                String reason = OpenAiResponsesResponseMapper.readOptionalText(
                    reasonNode, "/response/incomplete_details/reason", "openai_responses_incomplete_reason_unusable_value", losses
                );
                emitLosses(losses);
                // Only a non-empty reason replaces incompleteDetails. An empty or unusable reason
                // keeps any value set earlier, for example by a chat finish_reason.
                if (reason != null && !reason.isEmpty()) {
                    incompleteDetails = new IncompleteDetails(reason, null);
                }
            }
            JsonNode outputArr = response.get("output");
            // An absent output keeps the incrementally accumulated items. Only a present array
            // triggers replacement.
            if (outputArr == null) return;
            // An arrived-but-non-array output has no representable rebuild: receipt it
            // and keep the incrementally accumulated list rather than clearing it.
            if (!outputArr.isArray()) {
                emitLoss(
                    LossEvent.dropped(
                        "openai-responses",
                        "/response/output",
                        "openai_responses_stream_output_unusable_value",
                        outputArr,
                        PathDomain.NATIVE_SOURCE,
                        Phase.INGEST
                    )
                );
                return;
            }
            // The payload's own decodable items replace whatever arrived incrementally.
            List<Item> replacement = new ArrayList<>();
            // The index advances for every entry, even ones that fail to decode, so indexes match
            // payload positions. Example: entries [message, bad, call] give the call index 2,
            // although it lands at list position 1.
            int outputIndex = 0;
            for (JsonNode entry : outputArr) {
                Item item = parseStreamItem(entry, outputIndex);
                if (item != null) replacement.add(item);
                outputIndex++;
            }
            // The replacement is complete before the list is cleared, so an exception during
            // decoding leaves the earlier items intact.
            completedItems.clear();
            completedItems.addAll(replacement);
        }

        /**
         * Unlike the summary part handler, the part is decoded only after the identifiers are
         * usable. Its path is built from them, for example "/output/1/content/0".
         */
        private List<OrEvent> onContentPartAdded(JsonNode data) {
            String itemId = requiredText(data, "item_id");
            Integer outputIndex = requiredInt(data, "output_index");
            Integer contentIndex = requiredInt(data, "content_index");
            if (itemId == null || outputIndex == null || contentIndex == null) return List.of();
            ContentPart part = parseStreamContentPart(data.get("part"), "/output/" + outputIndex + "/content/" + contentIndex);
            if (part == null) return List.of();
            return List.of(new OrEvent.ContentPartAdded(itemId, outputIndex, contentIndex, part));
        }

        private List<OrEvent> onOutputTextDelta(JsonNode data) {
            String itemId = requiredText(data, "item_id");
            Integer outputIndex = requiredInt(data, "output_index");
            Integer contentIndex = requiredInt(data, "content_index");
            String delta = requiredText(data, "delta");
            if (itemId == null || outputIndex == null || contentIndex == null || delta == null) return List.of();
            // The obfuscation member is carried as delta metadata.
            Map<String, JsonNode> providerMetadata = null;
            JsonNode obfNode = data.get("obfuscation");
            // A present, non-null member is attached unchanged under one provider-prefixed key.
            // When it is absent or null the delta carries no metadata.
            if (obfNode != null && !obfNode.isNull()) {
                providerMetadata = Map.of("openai-responses:obfuscation", obfNode);
            }
            return List.of(new OrEvent.OutputTextDelta(itemId, outputIndex, contentIndex, delta, providerMetadata));
        }

        /**
         * All four members must be usable. Otherwise the done event is dropped without any
         * fallback to buffered deltas.
         */
        private List<OrEvent> onOutputTextDone(JsonNode data) {
            String itemId = requiredText(data, "item_id");
            Integer outputIndex = requiredInt(data, "output_index");
            Integer contentIndex = requiredInt(data, "content_index");
            String text = requiredText(data, "text");
            if (itemId == null || outputIndex == null || contentIndex == null || text == null) return List.of();
            return List.of(new OrEvent.OutputTextDone(itemId, outputIndex, contentIndex, text));
        }

        /**
         * Mirrors onContentPartAdded: the identifiers must be usable first, and then the part is
         * decoded at its indexed path.
         */
        private List<OrEvent> onContentPartDone(JsonNode data) {
            String itemId = requiredText(data, "item_id");
            Integer outputIndex = requiredInt(data, "output_index");
            Integer contentIndex = requiredInt(data, "content_index");
            if (itemId == null || outputIndex == null || contentIndex == null) return List.of();
            ContentPart part = parseStreamContentPart(data.get("part"), "/output/" + outputIndex + "/content/" + contentIndex);
            if (part == null) return List.of();
            return List.of(new OrEvent.ContentPartDone(itemId, outputIndex, contentIndex, part));
        }

        /**
         * Only finished items join completedItems, since added items are still partial. A later
         * terminal envelope with an array output replaces this list anyway.
         */
        private List<OrEvent> onOutputItemDone(JsonNode data) {
            Integer outputIndex = requiredInt(data, "output_index");
            if (outputIndex == null) return List.of();
            Item item = parseStreamItem(data.get("item"), outputIndex);
            if (item == null) return List.of();
            completedItems.add(item);
            return List.of(new OrEvent.OutputItemDone(outputIndex, item));
        }

        /** Decodes one output item through the shared item decoder, emitting its losses. */
        private Item parseStreamItem(JsonNode entry, int outputIndex) {
            // The relay flag from the ingress context lets the shared decoder read relay members
            // the same way the non-streaming path does.
            List<LossEvent> losses = lossCollector();
            Item item = responseMapper.parseOutputItem(
                entry,
                outputIndex,
                losses,
                ingressSpec.context().isRelay()
            );
            emitLosses(losses);
            return item;
        }

        /**
         * Decodes a live {@code response.output_text.annotation.added} annotation through the
         * shared annotation decoder into a typed {@link OrEvent.OutputTextAnnotationAdded}.
         */
        private List<OrEvent> onOutputTextAnnotationAdded(JsonNode data) {
            // An absent annotation is dropped silently. A present but non-object one is dropped
            // with a loss carrying its value.
            JsonNode annotation = data.get("annotation");
            if (annotation == null) return List.of();
            if (!annotation.isObject()) {
                emitLoss(
                    LossEvent.dropped(
                        "openai-responses",
                        "/annotation",
                        "openai_responses_annotation_member_unusable_value",
                        annotation,
                        PathDomain.NATIVE_SOURCE,
                        Phase.INGEST
                    )
                );
                return List.of();
            }
            List<LossEvent> losses = lossCollector();
            Citation citation =
                OpenAiResponsesResponseMapper.parseAnnotation(annotation, "/annotation", losses);
            // The unknown-type loss is added only when decoding failed, the sink is on, and the
            // type is text outside the four known kinds. A known type that fails keeps the
            // decoder's own losses.
            if (citation == null && losses != null && annotation.path("type").isTextual()
                && !isKnownAnnotationType(annotation.path("type").textValue())) {
                // Unknown annotation type: dropped with its provenance path.
                losses.add(LossEvent.droppedAt(
                    "openai-responses",
                    "/annotation",
                    "openai_responses_unknown_annotation_type",
                    annotation,
                    PathDomain.NATIVE_SOURCE,
                    Phase.INGEST,
                    "/annotation"
                ));
            }
            // The identifiers are read after decoding, but requiredText emits at once, so their
            // losses reach the sink before the annotation losses emitted just below.
            String itemId = requiredText(data, "item_id");
            Integer outputIndex = requiredInt(data, "output_index");
            Integer contentIndex = requiredInt(data, "content_index");
            Integer annotationIndex = requiredInt(data, "annotation_index");
            emitLosses(losses);
            if (citation == null || itemId == null || outputIndex == null || contentIndex == null
                || annotationIndex == null) return List.of();
            return List.of(new OrEvent.OutputTextAnnotationAdded(
                itemId, outputIndex, contentIndex, annotationIndex, citation
            ));
        }

        /** The known Responses annotation discriminators. */
        private boolean isKnownAnnotationType(String type) {
            // The four annotation kinds treated as known. A failed decode of any other textual
            // type is reported as an unknown type.
            return switch (type) {
                case "url_citation", "file_citation", "file_path", "container_file_citation" -> true;
                default -> false;
            };
        }

        /**
         * Used by the reasoning summary part events, which give no indexes to build a path from.
         */
        private ContentPart parseStreamContentPart(JsonNode block) {
            return parseStreamContentPart(block, "/stream/content");
        }

        /** Decodes a live content block at the given path. */
        private ContentPart parseStreamContentPart(JsonNode block, String path) {
            // An absent block yields null without any loss.
            if (block == null) return null;
            // An arrived-but-non-object block has no representable shape: receipted drop.
            if (!block.isObject()) {
                emitLoss(
                    LossEvent.dropped(
                        "openai-responses",
                        path,
                        "openai_responses_stream_content_part_unusable_value",
                        block,
                        PathDomain.NATIVE_SOURCE,
                        Phase.INGEST
                    )
                );
                return null;
            }
            List<LossEvent> losses = lossCollector();
            String type = OpenAiResponsesResponseMapper.readText(
                block.get("type"), path + "/type", "openai_responses_content_type_unusable_value", null, losses
            );
            // Relay provider metadata is read before the type check, so its losses are reported
            // even when the part is then dropped for an unusable type.
            Map<String, JsonNode> metadata = responseMapper.readRelayMetadata(
                block.get("provider_metadata"), path, losses, ingressSpec.context().isRelay()
            );
            if (type == null) {
                emitLosses(losses);
                return null;
            }
            ContentPart yielded = switch (type) {
                // A part without its text has no neutral form: dropped.
                case "output_text" -> {
                    String text = OpenAiResponsesResponseMapper.readText(
                        block.get("text"), path + "/text", "openai_responses_content_text_unusable_value", null, losses
                    );
                    yield text == null ? null : new ContentPart.OutputText(
                        text,
                        OpenAiResponsesResponseMapper.parseAnnotationsFromBlock(block, path + "/annotations", losses),
                        OpenAiResponsesResponseMapper.parseLogprobsFromBlock(block, path, losses),
                        metadata
                    );
                }
                // Text-carrying parts require their text (or refusal) member.
                case "text", "input_text", "summary_text", "reasoning_text", "refusal" ->
                    parseStrictStreamText(block, path, type, metadata, losses);
                // A prefixed sidecar part type, delegated whole to the shared image decoder with
                // the metadata already read.
                case "openai-responses:output_image" ->
                    OpenAiResponsesResponseMapper.parseOutputImageSidecar(block, metadata, path, losses);
                // Every input_image member is optional.
                case "input_image" -> new ContentPart.InputImage(
                    OpenAiResponsesResponseMapper.readOptionalText(block.get("image_url"), path + "/image_url", "openai_responses_content_image_url_unusable_value", losses),
                    OpenAiResponsesResponseMapper.readOptionalText(block.get("detail"), path + "/detail", "openai_responses_content_detail_unusable_value", losses),
                    OpenAiResponsesResponseMapper.readOptionalText(block.get("media_type"), path + "/media_type", "openai_responses_content_media_type_unusable_value", losses),
                    metadata
                );
                // A present file_url selects the url branch even if its value turns out unusable,
                // and file_data is then not read. Example: both members present gives the url.
                case "input_file" -> {
                    boolean hasFileUrl = block.has("file_url");
                    // A present file_url selects the url branch; otherwise file_data fills the
                    // same slot.
                    String fileUrl = hasFileUrl
                        ? OpenAiResponsesResponseMapper.readOptionalText(
                            block.get("file_url"), path + "/file_url", "openai_responses_content_file_url_unusable_value", losses)
                        : OpenAiResponsesResponseMapper.readOptionalText(
                            block.get("file_data"), path + "/file_data", "openai_responses_content_file_data_unusable_value", losses);
                    yield new ContentPart.InputFile(
                        fileUrl,
                        OpenAiResponsesResponseMapper.readOptionalText(block.get("media_type"), path + "/media_type", "openai_responses_content_media_type_unusable_value", losses),
                        OpenAiResponsesResponseMapper.readOptionalText(block.get("filename"), path + "/filename", "openai_responses_content_filename_unusable_value", losses),
                        OpenAiResponsesResponseMapper.readOptionalText(block.get("file_id"), path + "/file_id", "openai_responses_content_file_id_unusable_value", losses),
                        metadata
                    );
                }
                // An unknown type records a loss only when the collector exists, and always yields
                // null so the caller drops the event.
                default -> {
                    if (losses != null) losses.add(
                        LossEvent.droppedAt(
                            "openai-responses",
                            "/part",
                            "openai_responses_unknown_content_part_type",
                            block,
                            PathDomain.NATIVE_SOURCE,
                            Phase.INGEST,
                            "/part"
                        )
                    );
                    yield null;
                }
            };
            // All losses recorded during the type branch go out together, after the part is built
            // or abandoned.
            emitLosses(losses);
            return yielded;
        }

        private ContentPart parseStrictStreamText(
            JsonNode block, String path, String type, Map<String, JsonNode> metadata, List<LossEvent> losses
        ) {
            // Refusal parts read the "refusal" member and every other text type reads "text". The
            // reason code follows the same split.
            String member = "refusal".equals(type) ? "refusal" : "text";
            String value = OpenAiResponsesResponseMapper.readText(
                block.get(member), path + "/" + member,
                "refusal".equals(type) ? "openai_responses_content_refusal_unusable_value" : "openai_responses_content_text_unusable_value",
                null, losses
            );
            if (value == null) return null;
            return switch (type) {
                case "text" -> new ContentPart.Text(value, metadata);
                case "input_text" -> new ContentPart.InputText(value, metadata);
                case "summary_text" -> new ContentPart.SummaryText(value, metadata);
                case "reasoning_text" -> new ContentPart.ReasoningText(value, metadata);
                default -> new ContentPart.Refusal(value, metadata);
            };
        }

        /**
         * Both "in_progress" and "queued" map to IN_PROGRESS. Null, and any unrecognized text,
         * return null, which the caller treats as an unknown status.
         */
        private ResponseStatus mapResponsesStatus(String s) {
            if (s == null) return null;
            return switch (s) {
                case "completed" -> ResponseStatus.COMPLETED;
                case "in_progress", "queued" -> ResponseStatus.IN_PROGRESS;
                case "failed" -> ResponseStatus.FAILED;
                case "incomplete" -> ResponseStatus.INCOMPLETE;
                case "cancelled" -> ResponseStatus.CANCELLED;
                default -> null;
            };
        }

        // ---------------- /chat/completions delta conversion ----------------

        private List<OrEvent> onChunk(JsonNode chunk) {
            // Only the first chunk seeds id, model and created time. It also sets the started flag
            // even when those reads fail, so Created and InProgress go out once and share one
            // snapshot.
            List<OrEvent> emitted = new ArrayList<>();
            if (!chatMessageStarted) {
                List<LossEvent> losses = lossCollector();
                String nextId = OpenAiResponsesResponseMapper.readText(
                    chunk.get("id"), "/id", "openai_chat_stream_id_unusable_value", null, losses
                );
                String nextModel = OpenAiResponsesResponseMapper.readText(
                    chunk.get("model"), "/model", "openai_chat_stream_model_unusable_value", null, losses
                );
                Long nextCreated = chunk.has("created")
                    ? OpenAiResponsesResponseMapper.readLong(chunk.get("created"), "/created", "openai_chat_stream_created_unusable_value", losses)
                    : null;
                if (nextId != null) id = nextId;
                if (nextModel != null) model = nextModel;
                if (nextCreated != null) createdAt = nextCreated;
                emitLosses(losses);
                chatMessageStarted = true;
                LlmResponse initial = snapshot();
                emitted.add(new OrEvent.Created(initial));
                emitted.add(new OrEvent.InProgress(initial));
            }

            JsonNode choices = chunk.get("choices");
            // Only the first choice is converted, and any others are ignored. A chunk with an
            // empty or missing choices array can still carry usage below.
            if (choices != null && choices.isArray() && choices.size() > 0) {
                JsonNode choice = choices.get(0);
                JsonNode delta = choice.get("delta");
                if (delta != null) handleChatDelta(delta, emitted);

                List<LossEvent> finishLosses = lossCollector();
                String finishReason = OpenAiResponsesResponseMapper.readOptionalText(
                    choice.get("finish_reason"),
                    "/choices/0/finish_reason",
                    "openai_chat_stream_finish_reason_unusable_value",
                    finishLosses
                );
                emitLosses(finishLosses);
                // A usable finish_reason sets the status and incomplete details through the shared
                // mapping, then closes every open block in the same chunk.
                if (finishReason != null) {
                    status = OpenAiFinishReasons.mapFinishReason(finishReason);
                    incompleteDetails = OpenAiFinishReasons.mapFinishReasonToIncompleteDetails(
                        finishReason
                    );
                    emitted.addAll(finalizeChatBlocks());
                }
            }

            // Usage is checked on every chunk, including ones without choices, and merged with the
            // earlier usage rather than replacing it.
            JsonNode usageNode = chunk.get("usage");
            if (usageNode != null) {
                List<LossEvent> usageLosses = lossCollector();
                Usage nextUsage = responseMapper.mapChatUsage(usageNode, "/usage", usageLosses);
                if (nextUsage != null) usage = mergeChatUsage(usage, nextUsage, usageNode);
                emitLosses(usageLosses);
            }

            return emitted;
        }

        /**
         * The role gates everything after it. Text that arrives before any role is discarded, and
         * a tool call without a role is never added, so finalizeChatBlocks never completes it.
         */
        private void handleChatDelta(JsonNode delta, List<OrEvent> emitted) {
            if (delta.has("role")) {
                List<LossEvent> roleLosses = lossCollector();
                String role = OpenAiResponsesResponseMapper.readOptionalText(
                    delta.get("role"),
                    "/choices/0/delta/role",
                    "openai_chat_stream_role_unusable_value",
                    roleLosses
                );
                emitLosses(roleLosses);
                if (role != null) {
                    // Any role text other than user, system or developer maps to ASSISTANT,
                    // including "assistant" itself.
                    chatRole = switch (role) {
                        case "user" -> MessageItem.Role.USER;
                        case "system" -> MessageItem.Role.SYSTEM;
                        case "developer" -> MessageItem.Role.DEVELOPER;
                        default -> MessageItem.Role.ASSISTANT;
                    };
                }
            }
            JsonNode content = delta.get("content");
            // Explicit JSON null content (tool-call-only deltas) is skipped silently.
            if (content != null && !content.isNull()) {
                String text = optionalText(delta, "content");
                // The first text delta after a role opens the message item, even when that text is
                // empty. It emits a placeholder item and an empty content part at content index 0,
                // both without item ids.
                if (text != null && chatRole != null && !chatTextItemOpen) {
                    chatTextItemOpen = true;
                    chatTextOutputIndex = chatNextOutputIndex++;
                    Item placeholder = new MessageItem(null, chatRole, List.of(new ContentPart.OutputText("", null, null, null)), ItemStatus.IN_PROGRESS, null, null);
                    emitted.add(new OrEvent.OutputItemAdded(chatTextOutputIndex, placeholder));
                    emitted.add(new OrEvent.ContentPartAdded(null, chatTextOutputIndex, 0, new ContentPart.OutputText("", null, null, null)));
                }
                // Empty fragments open the item but add no delta and nothing to the buffer.
                if (text != null && chatRole != null && !text.isEmpty()) {
                    chatTextBuffer.append(text);
                    emitted.add(new OrEvent.OutputTextDelta(null, chatTextOutputIndex, 0, text, null));
                }
            }
            JsonNode toolCallsNode = delta.get("tool_calls");
            if (toolCallsNode != null && toolCallsNode.isArray()) {
                // The array position is used only in loss pointers. The wire index is the call's
                // identity across chunks.
                for (int toolArrayIndex = 0; toolArrayIndex < toolCallsNode.size(); toolArrayIndex++) {
                    JsonNode tc = toolCallsNode.get(toolArrayIndex);
                    List<LossEvent> losses = lossCollector();
                    Integer idx = OpenAiResponsesResponseMapper.readInt(
                        tc.get("index"),
                        "/choices/0/delta/tool_calls/" + toolArrayIndex + "/index",
                        "openai_chat_stream_tool_index_unusable_value",
                        losses
                    );
                    emitLosses(losses);
                    if (idx == null) continue;
                    // The output index is claimed the first time a wire index appears, even before
                    // the call can be emitted. A call that never gets a name still uses one up,
                    // leaving a gap.
                    PartialToolCall pending = chatToolCalls.computeIfAbsent(idx, i -> {
                        PartialToolCall p = new PartialToolCall();
                        p.outputIndex = chatNextOutputIndex++;
                        return p;
                    });
                    if (tc.has("id")) {
                        List<LossEvent> idLosses = lossCollector();
                        String nextId = OpenAiResponsesResponseMapper.readOptionalText(
                            tc.get("id"),
                            "/choices/0/delta/tool_calls/" + toolArrayIndex + "/id",
                            "openai_chat_stream_tool_id_unusable_value",
                            idLosses
                        );
                        emitLosses(idLosses);
                        // A later usable id replaces the earlier one, and an unusable one leaves
                        // it as it was.
                        if (nextId != null) pending.id = nextId;
                    }
                    JsonNode fn = tc.get("function");
                    if (fn != null) {
                        if (fn.has("name")) {
                            List<LossEvent> nameLosses = lossCollector();
                            String nextName = OpenAiResponsesResponseMapper.readOptionalText(
                                fn.get("name"),
                                "/choices/0/delta/tool_calls/" + toolArrayIndex + "/function/name",
                                "openai_chat_stream_tool_name_unusable_value",
                                nameLosses
                            );
                            emitLosses(nameLosses);
                            // Names are replaced, not appended. Argument fragments, by contrast,
                            // are concatenated below.
                            if (nextName != null) pending.name = nextName;
                        }
                        if (fn.has("arguments")) {
                            List<LossEvent> argumentLosses = lossCollector();
                            String arguments = OpenAiResponsesResponseMapper.readOptionalText(
                                fn.get("arguments"),
                                "/choices/0/delta/tool_calls/" + toolArrayIndex + "/function/arguments",
                                "openai_chat_stream_tool_arguments_unusable_value",
                                argumentLosses
                            );
                            emitLosses(argumentLosses);
                            if (arguments != null) {
                                // Fragments are concatenated in arrival order. Example: "{\"a\""
                                // then ":1}" builds "{\"a\":1}".
                                pending.arguments.append(arguments);
                                pending.argumentsObserved = true;
                            }
                        }
                    }
                    // A function call item is started only once both its name and an
                    // arguments member have arrived.
                    if (chatRole != null && !pending.added && pending.name != null && pending.argumentsObserved) {
                        emitted.add(new OrEvent.OutputItemAdded(
                            pending.outputIndex,
                            new FunctionCallItem(null, pending.id, pending.name, pending.arguments.toString(), ItemStatus.IN_PROGRESS, null)
                        ));
                        pending.added = true;
                    }
                }
            }
        }

        /**
         * Closes the text item first, then the function calls, so completedItems lists text before
         * tools. It resets its state, so a second call, for example from [DONE] after a
         * finish_reason, emits nothing new.
         */
        private List<OrEvent> finalizeChatBlocks() {
            List<OrEvent> emitted = new ArrayList<>();
            if (chatTextItemOpen) {
                String full = chatTextBuffer.toString();
                ContentPart.OutputText finalPart = new ContentPart.OutputText(full, null, null, null);
                Item finalItem = new MessageItem(null, chatRole, List.of(finalPart), ItemStatus.COMPLETED, null, null);
                completedItems.add(finalItem);
                // Text done, part done and item done follow one another at the same output index
                // and content index 0.
                emitted.add(new OrEvent.OutputTextDone(null, chatTextOutputIndex, 0, full));
                emitted.add(new OrEvent.ContentPartDone(null, chatTextOutputIndex, 0, finalPart));
                emitted.add(new OrEvent.OutputItemDone(chatTextOutputIndex, finalItem));
                chatTextItemOpen = false;
                chatTextBuffer = new StringBuilder();
            }
            // Sorting by wire index makes the done order and the completedItems order follow tool
            // index, not hash order.
            chatToolCalls.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    PartialToolCall pending = entry.getValue();
                    // Complete only function calls that were started (name + arguments member);
                    // no placeholders are fabricated.
                    if (!pending.added || pending.name == null || !pending.argumentsObserved) return;
                    String args = pending.arguments.toString();
                    FunctionCallItem finalFc = new FunctionCallItem(null, pending.id, pending.name, args, ItemStatus.COMPLETED, null);
                    completedItems.add(finalFc);
                    emitted.add(new OrEvent.OutputItemDone(pending.outputIndex, finalFc));
                });
            // Calls that never reached the added state are discarded along with the rest when the
            // map is cleared.
            chatToolCalls.clear();
            return emitted;
        }

        /**
         * Input and output counts always come from the new frame, while the total falls back to
         * the prior one. For each detail count, the exact value in the source wins, then the prior
         * value, then the value the mapper decoded. Example: cached 5 in the first frame and no
         * details in the second keeps cached 5.
         */
        private static Usage mergeResponsesUsage(Usage prior, Usage next, JsonNode source) {
            Integer total = exactInt(source, "total_tokens");
            if (total == null && prior != null) total = prior.totalTokens();
            InputTokensDetails inputDetails;
            // A present but malformed wrapper keeps the prior input details object whole, counts
            // and metadata alike.
            if (detailsMalformed(source, "input_tokens_details", "cached_tokens", "audio_tokens")) {
                // An arrived-but-unusable details wrapper must not masquerade as a legitimate
                // absence: preserve the prior snapshot wholesale.
                inputDetails = prior != null ? prior.inputTokensDetails() : null;
            } else {
                Integer cached = exactNestedInt(source, "input_tokens_details", "cached_tokens");
                Integer audio = exactNestedInt(source, "input_tokens_details", "audio_tokens");
                if (cached == null && prior != null) cached = prior.cachedInputTokens();
                if (audio == null && prior != null) audio = prior.inputAudioTokens();
                InputTokensDetails priorDetails = prior == null ? null : prior.inputTokensDetails();
                InputTokensDetails nextDetails = next.inputTokensDetails();
                // A frame carrying a concrete count clears an earlier frame's absence marker.
                Map<String, JsonNode> metadata = mergeUsageDetailMetadata(
                    priorDetails == null ? null : priorDetails.providerMetadata(),
                    nextDetails == null ? null : nextDetails.providerMetadata(),
                    "openai-responses:cached_tokens_absent",
                    hasExplicitOrPriorCount(
                        exactNestedInt(source, "input_tokens_details", "cached_tokens"),
                        priorDetails != null,
                        priorDetails == null ? null : priorDetails.providerMetadata(),
                        "openai-responses:cached_tokens_absent"
                    )
                );
                // The mapper's decoded details fill only counts that neither the source nor the
                // prior usage supplied.
                if (cached == null && nextDetails != null) cached = nextDetails.cachedTokens();
                if (audio == null && nextDetails != null) audio = nextDetails.audioTokens();
                // Input details exist only once a cached count resolves, and a missing audio count
                // becomes 0. Output details below likewise depend on the reasoning count.
                inputDetails = cached == null ? null
                    : new InputTokensDetails(cached, audio == null ? 0 : audio, metadata);
            }
            OutputTokensDetails outputDetails;
            if (detailsMalformed(source, "output_tokens_details", "reasoning_tokens", "audio_tokens")) {
                outputDetails = prior != null ? prior.outputTokensDetails() : null;
            } else {
                Integer reasoning = exactNestedInt(source, "output_tokens_details", "reasoning_tokens");
                Integer audio = exactNestedInt(source, "output_tokens_details", "audio_tokens");
                if (reasoning == null && prior != null) reasoning = prior.reasoningTokens();
                if (audio == null && prior != null) audio = prior.outputAudioTokens();
                OutputTokensDetails priorDetails = prior == null ? null : prior.outputTokensDetails();
                OutputTokensDetails nextDetails = next.outputTokensDetails();
                Map<String, JsonNode> metadata = mergeUsageDetailMetadata(
                    priorDetails == null ? null : priorDetails.providerMetadata(),
                    nextDetails == null ? null : nextDetails.providerMetadata(),
                    "openai-responses:reasoning_tokens_absent",
                    hasExplicitOrPriorCount(
                        exactNestedInt(source, "output_tokens_details", "reasoning_tokens"),
                        priorDetails != null,
                        priorDetails == null ? null : priorDetails.providerMetadata(),
                        "openai-responses:reasoning_tokens_absent"
                    )
                );
                if (reasoning == null && nextDetails != null) reasoning = nextDetails.reasoningTokens();
                if (audio == null && nextDetails != null) audio = nextDetails.audioTokens();
                outputDetails = reasoning == null ? null
                    : new OutputTokensDetails(reasoning, 0, 0, audio == null ? 0 : audio, metadata);
            }
            // Modality tokens and provider metadata come from the new frame when present, and
            // otherwise carry over from the prior usage.
            return new Usage(
                next.inputTokens(),
                next.outputTokens(),
                total,
                inputDetails,
                outputDetails,
                next.modalityTokens() != null ? next.modalityTokens() : prior == null ? null : prior.modalityTokens(),
                next.providerMetadata() != null ? next.providerMetadata() : prior == null ? null : prior.providerMetadata()
            );
        }

        /**
         * True when this frame carries a concrete count, or the prior details exist without an
         * absence marker; in both cases the absence marker is dropped from the merged metadata.
         */
        private static boolean hasExplicitOrPriorCount(
            Integer explicitCount, boolean priorDetailsPresent, Map<String, JsonNode> priorMetadata, String absentKey
        ) {
            // && binds before ||. Example: no explicit count, prior details present, and prior
            // metadata lacking the marker gives true, so a marker carried by the new frame is
            // removed.
            return explicitCount != null || priorDetailsPresent && (priorMetadata == null || !priorMetadata.containsKey(absentKey));
        }

        /**
         * Merges detail metadata frame by frame, later keys winning, and removes the absence
         * marker when {@code explicitCount} is set.
         */
        private static Map<String, JsonNode> mergeUsageDetailMetadata(
            Map<String, JsonNode> prior, Map<String, JsonNode> next, String absentKey, boolean explicitCount
        ) {
            // Insertion order is kept, prior keys come first, and the new frame's values overwrite
            // them on duplicate keys. An empty result becomes null.
            LinkedHashMap<String, JsonNode> merged = new LinkedHashMap<>();
            if (prior != null) merged.putAll(prior);
            if (next != null) merged.putAll(next);
            if (explicitCount) merged.remove(absentKey);
            return merged.isEmpty() ? null : merged;
        }

        /**
         * Chat variant. Here details exist when any one count resolves, with missing counts set to
         * 0, and it neither uses the mapper's decoded details nor carries detail metadata.
         */
        private static Usage mergeChatUsage(Usage prior, Usage next, JsonNode source) {
            Integer total = exactInt(source, "total_tokens");
            if (total == null && prior != null) total = prior.totalTokens();
            InputTokensDetails inputDetails;
            if (detailsMalformed(source, "prompt_tokens_details", "cached_tokens", "audio_tokens")) {
                inputDetails = prior != null ? prior.inputTokensDetails() : null;
            } else {
                Integer cached = exactNestedInt(source, "prompt_tokens_details", "cached_tokens");
                Integer audio = exactNestedInt(source, "prompt_tokens_details", "audio_tokens");
                if (cached == null && prior != null) cached = prior.cachedInputTokens();
                if (audio == null && prior != null) audio = prior.inputAudioTokens();
                // Example: cached unresolved and audio 3 gives InputTokensDetails(0, 3, null).
                // With both unresolved, the input details are null.
                inputDetails = cached == null && audio == null ? null
                    : new InputTokensDetails(cached == null ? 0 : cached, audio == null ? 0 : audio, null);
            }
            OutputTokensDetails outputDetails;
            if (detailsMalformed(source, "completion_tokens_details", "reasoning_tokens", "accepted_prediction_tokens", "rejected_prediction_tokens", "audio_tokens")) {
                outputDetails = prior != null ? prior.outputTokensDetails() : null;
            } else {
                Integer reasoning = exactNestedInt(source, "completion_tokens_details", "reasoning_tokens");
                Integer accepted = exactNestedInt(source, "completion_tokens_details", "accepted_prediction_tokens");
                Integer rejected = exactNestedInt(source, "completion_tokens_details", "rejected_prediction_tokens");
                Integer audio = exactNestedInt(source, "completion_tokens_details", "audio_tokens");
                if (reasoning == null && prior != null) reasoning = prior.reasoningTokens();
                if (accepted == null && prior != null) accepted = prior.acceptedPredictionTokens();
                if (rejected == null && prior != null) rejected = prior.rejectedPredictionTokens();
                if (audio == null && prior != null) audio = prior.outputAudioTokens();
                outputDetails = reasoning == null && accepted == null && rejected == null && audio == null ? null
                    : new OutputTokensDetails(
                        reasoning == null ? 0 : reasoning,
                        accepted == null ? 0 : accepted,
                        rejected == null ? 0 : rejected,
                        audio == null ? 0 : audio,
                        null
                    );
            }
            return new Usage(
                next.inputTokens(),
                next.outputTokens(),
                total,
                inputDetails,
                outputDetails,
                next.modalityTokens() != null ? next.modalityTokens() : prior == null ? null : prior.modalityTokens(),
                next.providerMetadata() != null ? next.providerMetadata() : prior == null ? null : prior.providerMetadata()
            );
        }

        /**
         * Reads a member as an int only when it is exactly representable as one; anything else
         * (including a non-object owner) reads as absent.
         */
        private static Integer exactInt(JsonNode object, String field) {
            // A null or non-object owner, an absent member, or any value
            // JsonNumbers.isRepresentableAsInt rejects all read as null.
            if (object == null || !object.isObject()) return null;
            JsonNode node = object.get(field);
            return JsonNumbers.isRepresentableAsInt(node)
                ? node.intValue()
                : null;
        }

        /**
         * A missing or non-object wrapper reads as absent, the same as a missing member.
         */
        private static Integer exactNestedInt(JsonNode object, String owner, String field) {
            if (object == null || !object.isObject()) return null;
            JsonNode details = object.get(owner);
            return details == null || !details.isObject() ? null : exactInt(details, field);
        }

        /**
         * True when a present usage-details wrapper is not an object, or any of the given
         * members carries a present non-null value not representable as an int. Such frames
         * must not erase an earlier useful snapshot in the merge.
         */
        private static boolean detailsMalformed(JsonNode object, String owner, String... fields) {
            // An absent or null wrapper, or a listed member that is absent or null, is not
            // malformed. Example: a string wrapper is malformed, while a cached_tokens of null is
            // not.
            if (object == null || !object.isObject()) return false;
            JsonNode details = object.get(owner);
            if (details == null || details.isNull()) return false;
            if (!details.isObject()) return true;
            for (String field : fields) {
                JsonNode node = details.get(field);
                if (node != null && !node.isNull() && !JsonNumbers.isRepresentableAsInt(node)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Open blocks are finalized before the snapshot so their items appear in it. FAILED maps
         * to Failed and INCOMPLETE to Incomplete; any other status ends as Completed.
         */
        private List<OrEvent> onChatDone() {
            List<OrEvent> emitted = new ArrayList<>(finalizeChatBlocks());
            if (status == ResponseStatus.IN_PROGRESS) status = ResponseStatus.COMPLETED;
            LlmResponse snapshot = snapshot();
            emitted.add(switch (status) {
                case FAILED -> new OrEvent.Failed(snapshot);
                case INCOMPLETE -> new OrEvent.Incomplete(snapshot);
                default -> new OrEvent.Completed(snapshot);
            });
            return emitted;
        }

        // ---------------- helpers ----------------

        private LlmResponse snapshot() {
            // Metadata is assembled as content filters, then relay members, then the raw status,
            // so a later key overwrites an earlier one. The map stays null when none of the three
            // is set.
            Map<String, JsonNode> responseMeta = null;
            if (azureContentFilters != null) {
                responseMeta = new LinkedHashMap<>();
                responseMeta.put(OpenAiResponsesMetadata.AZURE_CONTENT_FILTERS.key(), azureContentFilters);
            }
            // Relay members re-fold here so every snapshot carries them.
            if (relayResponseMetadata != null) {
                if (responseMeta == null) responseMeta = new LinkedHashMap<>();
                responseMeta.putAll(relayResponseMetadata);
            }
            // Preserve the arrived unknown status value on a stable flat key.
            if (rawResponseStatus != null) {
                if (responseMeta == null) responseMeta = new LinkedHashMap<>();
                responseMeta.put("openai-responses:status", rawResponseStatus);
            }
            // The output list is copied, so items added later do not change snapshots already
            // emitted.
            return LlmResponse.builder()
                .id(id)
                .model(model)
                .createdAt(createdAt)
                .status(status)
                .incompleteDetails(incompleteDetails)
                .output(List.copyOf(completedItems))
                .usage(usage)
                .serviceTier(serviceTier)
                .metadata(responseMeta)
                .createdAtProvenance(createdAtProvenance)
                .build();
        }

        /**
         * The marker must be text matching an enum constant name exactly. Anything else returns
         * null, and the caller keeps the earlier provenance.
         */
        private static CreatedAtProvenance readCreatedAtProvenance(
            Map<String, JsonNode> metadata
        ) {
            JsonNode marker = metadata.get("llmbridge:created_at_provenance");
            if (marker != null && marker.isTextual()) {
                try {
                    return CreatedAtProvenance.valueOf(marker.textValue());
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
            return null;
        }

        /**
         * Mutable accumulator for one chat tool call across chunks. The output index is fixed when
         * the call is first seen, while id and name take the last usable value.
         */
        private static final class PartialToolCall {
            int outputIndex;
            String id;
            String name;
            StringBuilder arguments = new StringBuilder();
            /** True once an arguments member (even an empty value) has arrived; gates emission like a name. */
            boolean argumentsObserved;
            /**
             * Set when the added event goes out. finalizeChatBlocks completes only calls with this
             * set, alongside a name and observed arguments.
             */
            boolean added;
        }
    }
}
