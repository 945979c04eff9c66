/*
 * Converts a stream of OR events into Anthropic server-sent-event frames, and reports every value
 * it cannot represent to a LossSink. `chunks()` creates a fresh State for each subscription and
 * passes each event through `State.encode`, which returns zero or more StreamChunk frames; `apply`
 * then serializes each chunk into `event:`/`data:` text. State maps each (outputIndex,
 * contentIndex) slot to an Anthropic block index, records which blocks were stopped, holds
 * thinking blocks whose start is deferred, and parks stream cargo that later delta frames consume.
 * Frames come out in order: message_start on Created, then block start, delta and stop frames,
 * then message_delta and message_stop on Completed or Incomplete.
 */
package io.elbetix.llmbridge4j.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.anthropic.internal.AnthropicBlockMetadata;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicCitationHelper;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicHostedToolHelper;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicResponseTransportCargo;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicStreamCargo;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseError;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.spi.LossSink;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamChunk;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Converts an OR event stream to Anthropic SSE ({@link StreamChunk} frames).
 * Each frame carries both the event {@code name:} and the parsed {@code data:} payload.
 * A composable {@link FlowableTransformer}: the per-subscription
 * mutable state lives inside the operator, so the transformer is inherently stateless.
 *
 * <p>
 * Content blocks are emitted as {@code content_block_start} →
 * {@code content_block_delta}* → {@code content_block_stop} envelopes.
 */
public final class AnthropicStreamEncoder
        implements FlowableTransformer<OrEvent, String> {

    /**
     * One shared node factory builds every frame, block and delta object in this encoder.
     */
    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    /**
     * Both reason codes are reported through emitCoalescedLoss, so a given output path gets at
     * most one loss per reason, however many events repeat it.
     */
    static final String SUMMARY_TAIL_DROP_REASON =
            "anthropic_reasoning_summary_tail_dropped";
    static final String CONTENT_DROP_REASON =
            "anthropic_reasoning_content_dropped";

    /**
     * Message of the IllegalArgumentException that messageStartModel throws when both the snapshot
     * model and the fallback model are null or blank.
     */
    public static final String MISSING_MODEL_MESSAGE =
            "Anthropic message_start model must not be blank";

    /**
     * Used only by frame, to serialize chunk payloads; chunks() never touches it.
     */
    private final ObjectMapper mapper;
    private final LossSink losses;
    /**
     * Used only when the Created response's own model is null or blank; when both are unusable,
     * message_start cannot be built and encoding throws.
     */
    private final @Nullable String fallbackModel;

    public AnthropicStreamEncoder(
            ObjectMapper mapper, LossSink losses, @Nullable String fallbackModel) {
        this.mapper = mapper;
        this.losses = losses;
        this.fallbackModel = fallbackModel;
    }

    /** Exposes the encoded SSE frames as unserialized {@link StreamChunk}s. */
    public FlowableTransformer<OrEvent, StreamChunk> chunks() {
        // Per-subscription state lives in the operator: each subscription re-creates the
        // encoder State, an I/O-boundary mutable carrier (the transformer stays stateless).
        return events -> Flowable.defer(() -> {
            // A new State for each subscription keeps block numbering and parked cargo apart
            // between subscribers. concatMapIterable keeps event order and emits each event's
            // frames as one contiguous run.
            State state = new State();
            return events
                    .concatMapIterable(state::encode)
                    // Downstream cancellation AND an upstream failure both terminate the
                    // subscription before a terminal; parked stream cargo surfaces as an
                    // explicit LossEvent rather than vanishing.
                    .doOnCancel(state::flushUnmatchedDeltaCargo)
                    .doOnError(error -> state.flushUnmatchedDeltaCargo());
        });
    }

    /**
     * Runs the chunk pipeline, then turns each chunk into SSE text. An exception thrown by frame
     * inside map ends the Flowable with that error.
     */
    @Override
    public Flowable<String> apply(Flowable<OrEvent> events) {
        return events.compose(chunks()).map(this::frame);
    }

    /**
     * For example, a chunk named message_stop with payload {"type":"message_stop"} becomes the
     * text "event: message_stop", then "data: {"type":"message_stop"}", then a blank line that
     * ends the frame.
     */
    private String frame(StreamChunk chunk) {
        try {
            return "event: " + chunk.eventName()
                    + "\ndata: " + mapper.writeValueAsString(chunk.payload()) + "\n\n";
        } catch (Exception e) {
            // A Jackson serialization failure is a checked exception, so it is wrapped in
            // UncheckedIOException to be thrown from inside the map lambda.
            throw new java.io.UncheckedIOException(
                    new java.io.IOException("Failed to serialize Anthropic SSE frame", e));
        }
    }

    /**
     * Per-subscription mutable encoder state — one SSE block per
     * {@code (outputIndex, contentIndex)} part slot (never collapsed).
     */
    private final class State {

        // (outputIndex, contentIndex) part slot.
        private record PartSlot(int outputIndex, int contentIndex) {}

        // Identity of a coalesced loss report: its reason code and OR path.
        private record LossSlot(String reasonCode, @Nullable String orPath) {}

        /**
         * Next Anthropic block index to hand out. It goes up for each opened block and goes down
         * only in emitBlockStop, when the deferred thinking block being discarded was the most
         * recently allocated one.
         */
        private int nextBlockIndex = 0;
        /**
         * Set when a function_call tool_use block opens or a hosted tool item is emitted.
         * mapStopReason reads it and returns tool_use only when no refusal or incomplete status
         * takes precedence.
         */
        private boolean hasToolUse = false;
        // Keyed by (outputIndex, contentIndex) so parallel tool-call items each
        // get their own Anthropic SSE index.
        private final Map<PartSlot, Integer> partToBlockIndex = new HashMap<>();
        // Slots whose content_block_stop has been emitted; a second stop for them is
        // suppressed and a late refusal opens a fresh block instead.
        private final Set<PartSlot> stoppedBlocks = new HashSet<>();
        // Lifecycle cargo is parked per slot until that slot emits content_block_stop.
        private final Map<PartSlot, Map<String, JsonNode>> pendingStopCargo =
                new HashMap<>();
        // Parked anthropic:stream_cargo records per slot, consumed in order by the
        // matching content_block_delta frames.
        private final Map<PartSlot, Deque<ObjectNode>> pendingDeltaCargo = new HashMap<>();
        // outputIndex values for which an input_json_delta has already been emitted;
        // used to suppress the function_call_arguments.done fallback emission.
        private final Set<Integer> argsEmitted = new HashSet<>();
        // Each take-once semantic cargo slot is reported exactly once.
        private final Set<LossSlot> reportedLossSlots = new HashSet<>();
        // Part keys (outputIndex + ":" + contentIndex) for which refusal deltas have
        // been seen.
        private final Set<String> refusalDeltaSeen = new HashSet<>();
        // Refusal frames must not append to an already-stopped source block, yet a
        // refusal still owns a full open/text/stop triplet. Its recomputed Anthropic
        // index is parked per source part so the matching ContentPartDone emits its stop.
        private final Map<PartSlot, Integer> refusalBlockRemap = new HashMap<>();
        // A thinking item allocates its block index when added, but its start frame is
        // deferred until the first summary or signature content; an item that never
        // gets content emits nothing.
        private final Set<Integer> pendingReasoningBlocks = new HashSet<>();
        /**
         * Provider metadata of a deferred thinking item, keyed by its block index.
         * materializeReasoningBlock consumes it when the block starts, and emitBlockStop discards
         * it when the block never starts.
         */
        private final Map<Integer, Map<String, JsonNode>> pendingReasoningMetadata =
                new HashMap<>();
        // Output indices whose first summary text has already been emitted as thinking.
        private final Set<Integer> summaryDeltaSeen = new HashSet<>();
        // Response-root transport cargo already emitted on message_start.
        private final Map<String, JsonNode> responseRootCargoEmittedAtStart = new HashMap<>();
        /**
         * Passed to the transport-cargo restore in both onCreated and onCompleted, so state
         * recorded when the message starts is available at the terminal.
         */
        private final Set<String> responseTransportLossSlots = new HashSet<>();
        // SSE remainder values emitted verbatim, keyed by their metadata pointer; error
        // losses for values already emitted are not reported.
        private final Map<String, JsonNode> emittedResponseSseCargo = new HashMap<>();

        /**
         * Deduplicates by (reasonCode, orPath) alone: a second event with the same reason and path
         * is dropped even if its source value differs. The enabled check comes first, so the slot
         * set stays empty while losses are disabled.
         */
        private void emitCoalescedLoss(LossEvent event) {
            if (!losses.enabled()) {
                return;
            }
            LossSlot slot = new LossSlot(event.reasonCode(), event.orPath());
            if (reportedLossSlots.add(slot)) {
                losses.emit(event);
            }
        }

        /**
         * Created, Completed, Incomplete and Failed can all call this for the same response
         * metadata. Routing the collected events through emitCoalescedLoss reports each foreign
         * metadata path only once across the stream.
         */
        private void emitForeignResponseMetadataLosses(@Nullable LlmResponse response) {
            if (response == null || !losses.enabled()) {
                return;
            }
            java.util.List<LossEvent> events = new java.util.ArrayList<>();
            io.elbetix.llmbridge4j.core.util.ProviderMetadata.enumerateForeignMetadata(
                    response.metadata(),
                    "/metadata",
                    "anthropic:",
                    "anthropic",
                    null,
                    events);
            events.forEach(this::emitCoalescedLoss);
        }

        /**
         * Every OR event maps to a list of frames, which may be empty. Event types without a case
         * fall through to default and produce nothing.
         */
        List<StreamChunk> encode(OrEvent event) {
            return switch (event) {
                case OrEvent.Created c -> onCreated(c.response());
                case OrEvent.OutputItemAdded added -> onOutputItemAdded(added);
                case OrEvent.ContentPartAdded added -> onContentPartAdded(added);
                // ensureTextBlock opens a block only for a content part after the first that has
                // none yet. Part 0 relies on the block that onOutputItemAdded opened. The returned
                // list is mutable, so the delta can be appended after any start frame.
                case OrEvent.OutputTextDelta otd -> {
                    ObjectNode delta = JNF.objectNode();
                    delta.put("type", "text_delta");
                    delta.put("text", otd.delta());
                    java.util.List<StreamChunk> frames =
                            ensureTextBlock(otd.outputIndex(), otd.contentIndex());
                    frames.add(contentBlockDelta(
                            delta,
                            new PartSlot(otd.outputIndex(), otd.contentIndex()),
                            otd.providerMetadata(),
                            "text"));
                    yield frames;
                }
                case OrEvent.ReasoningDelta rd ->
                        // Anthropic has no reasoning-text delta; the content is dropped
                        // and reported.
                        contentDrop(rd.outputIndex());
                // Marking the output index here stops the FunctionCallArgumentsDone and
                // OutputItemDone fallbacks from emitting the arguments again. The delta always
                // targets slot (outputIndex, 0), where the tool_use block was registered, and
                // consumes parked cargo of kind "arguments".
                case OrEvent.FunctionCallArgumentsDelta fcad -> {
                    argsEmitted.add(fcad.outputIndex());
                    ObjectNode delta = JNF.objectNode();
                    delta.put("type", "input_json_delta");
                    delta.put("partial_json", fcad.delta());
                    yield List.of(contentBlockDelta(
                            delta,
                            new PartSlot(fcad.outputIndex(), 0),
                            fcad.providerMetadata(),
                            "arguments"));
                }
                case OrEvent.FunctionCallArgumentsDone fcad -> {
                    if (argsEmitted.contains(fcad.outputIndex())) {
                        // Arguments already streamed via deltas; the complete
                        // event is a no-op confirmation, not a second emit.
                        yield List.of();
                    }
                    // No delta came before this event, so the full argument string goes out as one
                    // input_json_delta. This overload neither restores nor consumes parked cargo.
                    argsEmitted.add(fcad.outputIndex());
                    ObjectNode delta = JNF.objectNode();
                    delta.put("type", "input_json_delta");
                    delta.put("partial_json", fcad.arguments());
                    yield List.of(contentBlockDelta(fcad.outputIndex(), delta));
                }
                case OrEvent.ContentPartDone cpd -> onContentPartDone(cpd);
                case OrEvent.OutputItemDone oid -> onOutputItemDone(oid);
                // Completed and Incomplete share one handler; mapStopReason tells them apart by
                // the response status.
                case OrEvent.Completed comp -> onCompleted(comp.response());
                case OrEvent.Incomplete inc -> onCompleted(inc.response());
                // A Failed event produces one error frame. With a response error it uses the
                // envelope built by AnthropicResponseMapper; otherwise it builds a generic
                // envelope here.
                case OrEvent.Failed f -> {
                    emitForeignResponseMetadataLosses(f.response());
                    // Mid-stream failure terminates the frame data, so parked stream
                    // cargo must surface as a LossEvent before the error event.
                    flushUnmatchedDeltaCargo();
                    if (f.response() != null
                            && f.response().error() != null) {
                        // The response error is rendered as an Anthropic error envelope;
                        // losses for SSE cargo that was already emitted are not reported.
                        java.util.List<LossEvent> errorLosses = new java.util.ArrayList<>();
                        // The error code doubles as the envelope's fallback error type, with
                        // api_error when the code is null.
                        String fallback = f.response().error().code() != null
                                ? f.response().error().code()
                                : "api_error";
                        JsonNode error = AnthropicResponseMapper.emitErrorEnvelope(
                                f.response(), fallback, errorLosses);
                        // A loss whose source value equals the value restoreSseRemainder recorded
                        // under the same path has already been emitted verbatim, so it is
                        // suppressed. Losses with a null source value always pass the filter.
                        if (losses.enabled()) {
                            errorLosses.stream()
                                    .filter(loss -> loss.sourceValue() == null
                                            || !loss.sourceValue().equals(
                                                    emittedResponseSseCargo.get(loss.orPath())))
                                    .forEach(losses::emit);
                        }
                        yield List.of(StreamChunk.named("error", error));
                    }
                    // Reached when the response or its error is null. The frame then uses any
                    // available code and message, or falls back to type api_error and the message
                    // "Response generation failed".
                    ObjectNode root = JNF.objectNode();
                    root.put("type", "error");
                    ObjectNode errorObj = JNF.objectNode();
                    ResponseError respErr =
                            f.response() != null ? f.response().error() : null;
                    errorObj.put(
                            "type",
                            respErr != null && respErr.code() != null
                                    ? respErr.code()
                                    : "api_error");
                    errorObj.put(
                            "message",
                            respErr != null && respErr.message() != null
                                    ? respErr.message()
                                    : "Response generation failed");
                    root.set("error", errorObj);
                    yield List.of(StreamChunk.named("error", root));
                }
                // Unlike Failed, a stream-level error reports no foreign response metadata. The
                // type falls back to api_error and the message to an empty string.
                case OrEvent.Error err -> {
                    // Stream-level error is terminal for the frame sequence, so parked
                    // wire values must be flushed as LossEvents before it terminates.
                    flushUnmatchedDeltaCargo();
                    ObjectNode root = JNF.objectNode();
                    root.put("type", "error");
                    ObjectNode errorObj = JNF.objectNode();
                    errorObj.put(
                            "type", err.error().type() != null ? err.error().type() : "api_error");
                    errorObj.put(
                            "message",
                            err.error().message() != null ? err.error().message() : "");
                    root.set("error", errorObj);
                    yield List.of(StreamChunk.named("error", root));
                }
                // Recording the part key lets the RefusalDone backstop know the text has already
                // been streamed for this slot.
                case OrEvent.RefusalDelta rd -> {
                    refusalDeltaSeen.add(slotKey(rd.outputIndex(), rd.contentIndex()));
                    yield emitRefusalText(rd.outputIndex(), rd.contentIndex(), rd.delta());
                }
                // A null or empty refusal also emits nothing, so the backstop never opens a block
                // for absent text.
                case OrEvent.RefusalDone rd ->
                        // Backstop for when no refusal deltas preceded the done event.
                        // If deltas already fired for this slot the text is present; emit
                        // nothing to avoid duplication.
                        refusalDeltaSeen.contains(slotKey(rd.outputIndex(), rd.contentIndex()))
                                        || rd.refusal() == null
                                        || rd.refusal().isEmpty()
                                ? List.of()
                                : emitRefusalText(rd.outputIndex(), rd.contentIndex(), rd.refusal());
                // Only summary index 0 becomes thinking text. Any later index is reported dropped;
                // for example, summaryIndex 2 on output 1 gives one loss at /output/1/summary/2.
                case OrEvent.ReasoningSummaryDelta rd ->
                        rd.summaryIndex() == 0
                                ? emitSummaryZero(rd.outputIndex(), rd.delta())
                                : summaryTailDrop(rd.outputIndex(), rd.summaryIndex());
                case OrEvent.ReasoningSummaryDone rd ->
                        rd.summaryIndex() == 0
                                ?
                                // Backstop: deltas emit the text; done is only needed if no deltas were
                                // seen
                                (summaryDeltaSeen.contains(rd.outputIndex())
                                        ? List.of()
                                        : emitSummaryZero(rd.outputIndex(), rd.text()))
                                : summaryTailDrop(rd.outputIndex(), rd.summaryIndex());
                // Never emits frames. For index 0, summaryTailDrop returns quietly; for a later
                // index, it reports the drop.
                case OrEvent.ReasoningSummaryPartAdded rd ->
                        summaryTailDrop(rd.outputIndex(), rd.summaryIndex());
                // When deltas were already seen for index 0, control reaches summaryTailDrop with
                // index 0, which returns nothing and reports nothing.
                case OrEvent.ReasoningSummaryPartDone rd ->
                        rd.summaryIndex() == 0
                                        &&
                                        // Backstop: deltas emit the text; use part only if no deltas seen
                                        !summaryDeltaSeen.contains(rd.outputIndex())
                                ? emitSummaryZero(
                                        rd.outputIndex(), ContentPart.textOf(rd.part()))
                                : summaryTailDrop(rd.outputIndex(), rd.summaryIndex());
                case OrEvent.ReasoningDone rd ->
                        // Reasoning content has no Anthropic representation; it is
                        // dropped and reported.
                        contentDrop(rd.outputIndex());
                // A provider event takes one of three paths: a foreign provider's event is
                // reported and dropped, anthropic stream cargo is parked, and any other anthropic
                // event is forwarded as its own frame.
                case OrEvent.ProviderEvent pe -> {
                    if (!"anthropic".equals(pe.provider())) {
                        // A foreign provider event has no Anthropic representation: drop
                        // the frame and report the loss.
                        if (losses.enabled()) {
                            losses.emit(new io.elbetix.llmbridge4j.core.fidelity.LossEvent(
                                    pe.provider(), "anthropic",
                                    "/provider_event/" + pe.eventType(),
                                    io.elbetix.llmbridge4j.core.fidelity.LossCategory.DROPPED,
                                    "anthropic_foreign_provider_event_unrepresentable", null, null,
                                    false, null, io.elbetix.llmbridge4j.core.fidelity.PathDomain.CANONICAL,
                                    io.elbetix.llmbridge4j.core.fidelity.Phase.EGRESS, null));
                        }
                        yield java.util.List.of();
                    }
                    // Stream cargo must be an object with an output_index and a textual kind. A
                    // missing content_index reads as 0. The deep copy makes the parked record
                    // independent of the event's node.
                    if ("anthropic:stream_cargo".equals(pe.eventType())) {
                        if (pe.data() instanceof ObjectNode cargo
                                && cargo.has("output_index")
                                && cargo.path("kind").isTextual()) {
                            PartSlot slot = new PartSlot(
                                    cargo.path("output_index").asInt(),
                                    cargo.path("content_index").asInt());
                            pendingDeltaCargo
                                    .computeIfAbsent(slot, ignored -> new ArrayDeque<>())
                                    .addLast(cargo.deepCopy());
                        } else {
                            // A cargo record without the required shape cannot be matched to any
                            // delta, so it is reported at once instead of being parked.
                            emitUnmatchedCargo(pe.data(), "/provider_event/anthropic:stream_cargo");
                        }
                        yield java.util.List.of();
                    }
                    // Forward anthropic-provider SSE frames verbatim by their typed event
                    // name.
                    ObjectNode payload = JNF.objectNode();
                    // Non-object data contributes nothing, so the payload then holds only its
                    // type.
                    if (pe.data() instanceof ObjectNode obj) {
                        payload.setAll(obj);
                    }
                    // Set after the copy, so the event type overwrites any type field in the data.
                    payload.put("type", pe.eventType());
                    yield List.of(StreamChunk.named(pe.eventType(), payload));
                }
                default -> List.of();
            };
        }

        /**
         * Picks the block for refusal text in this order: a slot already remapped to a refusal
         * block, a slot whose block was stopped (opens a fresh block), a later content part with
         * no block (opens a text block), and otherwise the slot's mapped index. When the slot has
         * no mapping, resolveBlockIndex returns the output index itself. Refusal deltas never
         * consume parked cargo.
         */
        private List<StreamChunk> emitRefusalText(int outputIndex, int contentIndex, String text) {
            java.util.List<StreamChunk> frames = new java.util.ArrayList<>();
            PartSlot slot = new PartSlot(outputIndex, contentIndex);
            int blockIndex;
            if (refusalBlockRemap.containsKey(slot)) {
                // Repeated refusal deltas continue this slot's fresh block.
                blockIndex = refusalBlockRemap.get(slot);
            } else if (stoppedBlocks.contains(slot)) {
                // The slot's source block was stopped: open a refusal-owned block so the
                // text is not appended to an already-stopped index (invalid stream).
                blockIndex = openFreshRefusalBlock(slot, frames);
            } else if (!partToBlockIndex.containsKey(slot) && contentIndex > 0) {
                // A refusal at a non-first content part with no block of its own opens
                // a new text block instead of writing into another part's block.
                blockIndex = openTextBlock(slot, frames);
            } else {
                // For example, a refusal at slot (2,0) whose block was registered as index 3 and
                // not yet stopped appends its text to block 3.
                blockIndex = resolveBlockIndex(slot);
            }
            ObjectNode delta = JNF.objectNode();
            delta.put("type", "text_delta");
            delta.put("text", text);
            frames.add(contentBlockDeltaAt(blockIndex, delta));
            return frames;
        }

        /**
         * The fresh index is recorded only in refusalBlockRemap, not in partToBlockIndex.
         * resolveBlockIndex checks the remap first, and emitBlockStop emits this block's stop when
         * it removes the remap entry.
         */
        private int openFreshRefusalBlock(PartSlot slot, List<StreamChunk> frames) {
            int fresh = nextBlockIndex++;
            refusalBlockRemap.put(slot, fresh);
            ObjectNode root = JNF.objectNode();
            root.put("type", "content_block_start");
            root.put("index", fresh);
            ObjectNode block = JNF.objectNode();
            block.put("type", "text");
            block.put("text", "");
            root.set("content_block", block);
            frames.add(StreamChunk.named("content_block_start", root));
            return fresh;
        }

        /**
         * Empty or null text returns before summaryDeltaSeen is marked, so a later Done or
         * PartDone backstop can still emit the text. Otherwise the deferred thinking start is
         * emitted if needed, followed by a thinking_delta on slot (outputIndex, 0) that consumes
         * parked "thinking" cargo.
         */
        private List<StreamChunk> emitSummaryZero(int outputIndex, String text) {
            if (text == null || text.isEmpty()) {
                return List.of();
            }
            summaryDeltaSeen.add(outputIndex);
            java.util.List<StreamChunk> frames =
                    new java.util.ArrayList<>(materializeReasoningBlock(outputIndex));
            ObjectNode delta = JNF.objectNode();
            delta.put("type", "thinking_delta");
            delta.put("thinking", text);
            frames.add(contentBlockDelta(
                    delta,
                    new PartSlot(outputIndex, 0),
                    null,
                    "thinking"));
            return frames;
        }

        /**
         * Emits the deferred thinking start at most once. Removing the index from
         * pendingReasoningBlocks makes every later call, and every slot that was never deferred,
         * return an empty list.
         */
        private List<StreamChunk> materializeReasoningBlock(int outputIndex) {
            PartSlot slot = new PartSlot(outputIndex, 0);
            Integer blockIndex = partToBlockIndex.get(slot);
            if (blockIndex == null || !pendingReasoningBlocks.remove(blockIndex)) {
                return List.of();
            }
            ObjectNode root = JNF.objectNode();
            root.put("type", "content_block_start");
            root.put("index", blockIndex);
            ObjectNode block = JNF.objectNode();
            block.put("type", "thinking");
            block.put("thinking", "");
            Map<String, JsonNode> metadata = pendingReasoningMetadata.remove(blockIndex);
            if (metadata != null) {
                // The start-remainder cargo goes onto the frame root, while the rest of the
                // metadata, without lifecycle keys, is restored onto the thinking block.
                restoreLifecycleCargo(
                        metadata,
                        "__anthropic_stream_start_remainder",
                        root,
                        "/content_block_start/" + blockIndex);
                java.util.List<LossEvent> metadataLosses = new java.util.ArrayList<>();
                AnthropicBlockMetadata.restoreRemainder(
                        AnthropicStreamCargo.withoutLifecycleCargo(metadata),
                        block,
                        "/content/" + outputIndex,
                        metadataLosses);
                if (losses.enabled()) {
                    metadataLosses.forEach(losses::emit);
                }
            }
            root.set("content_block", block);
            return List.of(StreamChunk.named("content_block_start", root));
        }

        /**
         * Coalesced per output index, so many ReasoningDelta events for output 3 produce a single
         * loss at /output/3/content.
         */
        private List<StreamChunk> contentDrop(int outputIndex) {
            String orPath = "/output/" + outputIndex + "/content";
            if (losses.enabled()) {
                emitCoalescedLoss(LossEvent.dropped(
                        "anthropic",
                        orPath,
                        CONTENT_DROP_REASON,
                        TextNode.valueOf("reasoning content parts"),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
            }
            return List.of();
        }

        /**
         * Index 0 returns silently because that summary is represented as thinking text.
         */
        private List<StreamChunk> summaryTailDrop(int outputIndex, int summaryIndex) {
            if (summaryIndex == 0) {
                return List.of();
            }
            String orPath = "/output/" + outputIndex + "/summary/" + summaryIndex;
            if (losses.enabled()) {
                emitCoalescedLoss(LossEvent.dropped(
                        "anthropic",
                        orPath,
                        SUMMARY_TAIL_DROP_REASON,
                        TextNode.valueOf("summary_text"),
                        PathDomain.CANONICAL,
                        Phase.EGRESS));
            }
            return List.of();
        }

        /**
         * The snapshot model takes precedence; the configured fallback is used only when the
         * snapshot model is null or blank.
         */
        private String messageStartModel(@Nullable String snapshotModel) {
            if (snapshotModel != null && !snapshotModel.isBlank()) {
                return snapshotModel;
            }
            if (fallbackModel != null && !fallbackModel.isBlank()) {
                return fallbackModel;
            }
            throw new IllegalArgumentException(MISSING_MODEL_MESSAGE);
        }

        // ── Event handlers ──────────────────────────────────────────────────

        private List<StreamChunk> onCreated(LlmResponse response) {
            // Foreign provider metadata on the response cannot be carried; report it.
            emitForeignResponseMetadataLosses(response);
            // message_start always carries an empty content array and a null stop_reason. A
            // missing response id becomes an empty string, and usage losses are coalesced like the
            // other losses.
            ObjectNode message = JNF.objectNode();
            message.put("id", response.id() != null ? response.id() : "");
            message.put("type", "message");
            message.put("role", "assistant");
            message.set("content", JNF.arrayNode());
            message.put("model", messageStartModel(response.model()));
            message.putNull("stop_reason");
            java.util.List<LossEvent> usageLosses = new java.util.ArrayList<>();
            ObjectNode usage = AnthropicUsageEmitter.emitMessageStart(response, usageLosses);
            usageLosses.forEach(this::emitCoalescedLoss);
            message.set("usage", usage);
            // Restore the SSE remainder cargo of message_start.message.
            restoreNestedSseRemainder(response, "message_start.message", message);
            // Restore response transport cargo onto the message and remember which
            // root cargo was emitted here.
            java.util.List<LossEvent> transportLosses = new java.util.ArrayList<>();
            // Root transport cargo emitted here is remembered, so onCompleted can pass it to the
            // terminal restore.
            responseRootCargoEmittedAtStart.putAll(AnthropicResponseTransportCargo.restoreStreamStart(
                    response, message, responseTransportLossSlots, transportLosses));
            if (losses.enabled()) {
                transportLosses.forEach(losses::emit);
            }
            ObjectNode root = JNF.objectNode();
            root.put("type", "message_start");
            root.set("message", message);
            // The remainder is applied after the message is set and only fills keys that are
            // missing, so the generated type and message fields are kept.
            restoreSseRemainder(response, "message_start", root);
            return List.of(StreamChunk.named("message_start", root));
        }

        /**
         * Opens the block for content index 0 of a new output item. Hosted tools wait until the
         * item is done, and non-redacted thinking items only reserve an index.
         */
        private List<StreamChunk> onOutputItemAdded(OrEvent.OutputItemAdded added) {
            // Hosted tool blocks are emitted whole when the item is done.
            if (added.item() instanceof io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem) {
                return List.of();
            }
            // A slot that already has a block is not opened again, so a repeated add
            // neither burns a block index nor marks a tool use.
            PartSlot slot = new PartSlot(added.outputIndex(), 0);
            Integer existing = partToBlockIndex.get(slot);
            if (existing != null) {
                return List.of();
            }
            // The index is allocated and mapped before the item type is known, so a deferred
            // thinking item also holds its number from this point.
            int idx = nextBlockIndex++;
            partToBlockIndex.put(slot, idx);
            ObjectNode root = JNF.objectNode();
            root.put("type", "content_block_start");
            root.put("index", idx);
            ObjectNode block = JNF.objectNode();
            if (added.item() instanceof FunctionCallItem fc) {
                hasToolUse = true;
                block.put("type", "tool_use");
                // The tool_use id prefers callId, then the item id, then an empty string.
                block.put("id", fc.callId() != null ? fc.callId() : (fc.id() != null ? fc.id() : ""));
                block.put("name", fc.name() != null ? fc.name() : "");
                block.set("input", JNF.objectNode());
                java.util.List<LossEvent> metadataLosses = new java.util.ArrayList<>();
                AnthropicBlockMetadata.restoreRemainder(
                        AnthropicStreamCargo.withoutLifecycleCargo(fc.providerMetadata()),
                        block,
                        "/content/" + added.outputIndex(),
                        metadataLosses);
                if (losses.enabled()) {
                    metadataLosses.forEach(losses::emit);
                }
            } else if (added.item() instanceof ReasoningItem ri) {
                // A redacted_thinking block is complete at start, so it is emitted at once with
                // its encrypted data. A thinking block waits for content.
                String blockType = resolveReasoningBlockType(ri);
                if ("redacted_thinking".equals(blockType)) {
                    block.put("type", "redacted_thinking");
                    block.put("data", ri.encryptedContent() != null ? ri.encryptedContent() : "");
                    restoreReasoningMetadata(ri, block, "/content/" + added.outputIndex());
                } else {
                    // Defer visibility until canonical summary or signature content; an
                    // encryption-only reasoning item must not synthesize an empty thinking
                    // block. Its metadata is restored when the block really starts.
                    pendingReasoningBlocks.add(idx);
                    pendingReasoningMetadata.put(idx, ri.providerMetadata());
                    return List.of();
                }
            } else {
                // For a message item, the first content part alone decides the block: an anthropic
                // provider part is copied as-is, and anything else becomes a text block.
                ContentPart first = added.item() instanceof MessageItem message
                        && !message.content().isEmpty()
                        ? message.content().get(0)
                        : null;
                if (first instanceof ContentPart.ProviderContentPart pcp
                        && "anthropic".equals(pcp.provider())) {
                    if (pcp.data() != null) {
                        // The copied fields come first, and the subtype is written afterwards, so
                        // the subtype wins over any type field in the data.
                        pcp.data().forEach(block::set);
                    }
                    // The argument cargo may be parked under a different output index;
                    // cargoOwnerSlot resolves it from the part's source-index metadata.
                    if (hasPendingArgumentCargo(cargoOwnerSlot(slot, pcp))) {
                        // Arguments arrive later as input_json_delta frames from the
                        // parked cargo, so the start block carries an empty input.
                        block.set("input", JNF.objectNode());
                    }
                    block.put("type", pcp.subtype());
                } else {
                    block.put("type", "text");
                    block.put("text", first instanceof ContentPart.OutputText text ? text.text() : "");
                    restorePartMetadata(
                            first,
                            block,
                            "/content/" + added.outputIndex());
                }
            }
            root.set("content_block", block);
            // Start-remainder cargo is restored onto the frame root, not the block, at path
            // /content_block_start/<index>.
            restoreLifecycleCargo(
                    providerMetadataOfItem(added.item()),
                    "__anthropic_stream_start_remainder",
                    root,
                    "/content_block_start/" + idx);
            return List.of(StreamChunk.named("content_block_start", root));
        }

        /**
         * Reasoning-text parts are reported and dropped. A slot that already has a block, such as
         * part 0 opened by OutputItemAdded, emits no second start.
         */
        private List<StreamChunk> onContentPartAdded(OrEvent.ContentPartAdded added) {
            if (added.part() instanceof ContentPart.ReasoningText) {
                return contentDrop(added.outputIndex());
            }
            PartSlot slot = new PartSlot(added.outputIndex(), added.contentIndex());
            if (partToBlockIndex.containsKey(slot)) {
                return List.of();
            }
            int blockIndex = nextBlockIndex++;
            partToBlockIndex.put(slot, blockIndex);
            return List.of(contentBlockStart(blockIndex, added.part()));
        }

        /**
         * Renders the start frame for one part: an anthropic provider part copies its data, a
         * SummaryText part opens an empty thinking block, and every other part opens an empty text
         * block. The metadata pointer is built from the block index.
         */
        private StreamChunk contentBlockStart(int blockIndex, ContentPart part) {
            ObjectNode root = JNF.objectNode();
            root.put("type", "content_block_start");
            root.put("index", blockIndex);
            ObjectNode block = JNF.objectNode();
            if (part instanceof ContentPart.ProviderContentPart pcp && "anthropic".equals(pcp.provider())) {
                if (pcp.data() != null) {
                    pcp.data().forEach(block::set);
                }
                block.put("type", pcp.subtype());
            } else if (isReasoningPart(part)) {
                block.put("type", "thinking");
                block.put("thinking", "");
                restorePartMetadata(
                        part,
                        block,
                        "/content/" + blockIndex);
            } else {
                block.put("type", "text");
                block.put("text", "");
                restorePartMetadata(
                        part,
                        block,
                        "/content/" + blockIndex);
            }
            root.set("content_block", block);
            restoreLifecycleCargo(
                    providerMetadataOfPart(part),
                    "__anthropic_stream_start_remainder",
                    root,
                    "/content_block_start/" + blockIndex);
            return StreamChunk.named("content_block_start", root);
        }

        /**
         * Provider parts are skipped because their data was already copied into the block
         * directly; a null part has no metadata to restore.
         */
        private void restorePartMetadata(
                ContentPart part, ObjectNode block, String nativePointer) {
            if (part == null || part instanceof ContentPart.ProviderContentPart) {
                return;
            }
            java.util.Map<String, JsonNode> metadata =
                    io.elbetix.llmbridge4j.anthropic.internal.AnthropicBlockMetadata
                            .providerMetadataOf(part);
            java.util.List<LossEvent> metadataLosses = new java.util.ArrayList<>();
            AnthropicBlockMetadata.restoreRemainder(
                    AnthropicStreamCargo.withoutLifecycleCargo(metadata),
                    block,
                    nativePointer,
                    metadataLosses);
            if (losses.enabled()) {
                metadataLosses.forEach(losses::emit);
            }
        }

        /**
         * anthropic:block_type is removed before restoring, since the block's own type already
         * expresses it.
         */
        private void restoreReasoningMetadata(
                ReasoningItem item, ObjectNode block, String nativePointer) {
            if (item.providerMetadata() == null) {
                return;
            }
            java.util.Map<String, JsonNode> remainder =
                    new LinkedHashMap<>(AnthropicStreamCargo.withoutLifecycleCargo(
                            item.providerMetadata()));
            remainder.remove("anthropic:block_type");
            java.util.List<LossEvent> metadataLosses = new java.util.ArrayList<>();
            AnthropicBlockMetadata.restoreRemainder(remainder, block, nativePointer, metadataLosses);
            if (losses.enabled()) {
                metadataLosses.forEach(losses::emit);
            }
        }

        /**
         * Provider parts keep their own metadata map; other parts are looked up through
         * AnthropicBlockMetadata, and null gives null.
         */
        private java.util.Map<String, JsonNode> providerMetadataOfPart(ContentPart part) {
            if (part instanceof ContentPart.ProviderContentPart providerPart) {
                return providerPart.providerMetadata();
            }
            return part == null
                    ? null
                    : io.elbetix.llmbridge4j.anthropic.internal.AnthropicBlockMetadata
                            .providerMetadataOf(part);
        }

        /**
         * For a message item, the metadata comes from its first content part; other item kinds, or
         * an empty message, give null.
         */
        private java.util.Map<String, JsonNode> providerMetadataOfItem(Item item) {
            if (item instanceof FunctionCallItem call) {
                return call.providerMetadata();
            }
            if (item instanceof ReasoningItem reasoning) {
                return reasoning.providerMetadata();
            }
            if (item instanceof HostedToolCallItem hosted) {
                return hosted.providerMetadata();
            }
            if (item instanceof MessageItem message && !message.content().isEmpty()) {
                return providerMetadataOfPart(message.content().getFirst());
            }
            return null;
        }

        /**
         * A null metadata map does nothing. A missing key passes null cargo on to
         * AnthropicStreamCargo.restore.
         */
        private void restoreLifecycleCargo(
                java.util.Map<String, JsonNode> metadata,
                String key,
                ObjectNode target,
                String nativePointer) {
            if (metadata == null) {
                return;
            }
            java.util.List<LossEvent> cargoLosses = new java.util.ArrayList<>();
            AnthropicStreamCargo.restore(
                    metadata.get(key),
                    target,
                    nativePointer,
                    cargoLosses);
            if (losses.enabled()) {
                cargoLosses.forEach(losses::emit);
            }
        }

        /**
         * Not coalesced: each unmatched cargo record is reported on its own, with the record as
         * the source value.
         */
        private void emitUnmatchedCargo(JsonNode cargo, String path) {
            if (!losses.enabled()) {
                return;
            }
            losses.emit(LossEvent.dropped(
                    "anthropic",
                    path,
                    "anthropic_stream_cargo_unmatched",
                    cargo,
                    PathDomain.CANONICAL,
                    Phase.EGRESS));
        }

        /**
         * Clearing after reporting means a later call, such as a cancellation after completion,
         * reports nothing twice. Terminal events, errors and cancellation all call this.
         */
        private void flushUnmatchedDeltaCargo() {
            pendingDeltaCargo.forEach((slot, queue) -> queue.forEach(cargo ->
                    emitUnmatchedCargo(
                            cargo,
                            "/provider_event/anthropic:stream_cargo")));
            pendingDeltaCargo.clear();
        }

        // ── Writer-owned content_block lifecycle ────────────────────────────
        //
        // A delta or done for a non-first content part whose block was never
        // opened opens that block first, so every stop closes an opened index.

        private List<StreamChunk> ensureTextBlock(int outputIndex, int contentIndex) {
            // A fresh mutable list is returned in every case, because the caller appends the delta
            // frame to it.
            PartSlot slot = new PartSlot(outputIndex, contentIndex);
            if (partToBlockIndex.containsKey(slot) || contentIndex == 0) {
                return new java.util.ArrayList<>();
            }
            return openBlock(slot, false);
        }

        /**
         * The thinking flag picks a SummaryText placeholder, which makes contentBlockStart render
         * a thinking block instead of a text block.
         */
        private java.util.List<StreamChunk> openBlock(PartSlot slot, boolean thinking) {
            int blockIndex = nextBlockIndex++;
            partToBlockIndex.put(slot, blockIndex);
            ContentPart part = thinking
                    ? new ContentPart.SummaryText("", null)
                    : new ContentPart.OutputText("", null, null, null);
            return new java.util.ArrayList<>(
                    List.of(contentBlockStart(blockIndex, part)));
        }

        /**
         * Unlike openBlock, this adds the start frame to the caller's list and returns the
         * allocated index.
         */
        private int openTextBlock(PartSlot slot, List<StreamChunk> frames) {
            int blockIndex = nextBlockIndex++;
            partToBlockIndex.put(slot, blockIndex);
            frames.add(contentBlockStart(blockIndex, new ContentPart.OutputText("", null, null, null)));
            return blockIndex;
        }

        /**
         * Only SummaryText counts here; ReasoningText parts are dropped before they reach block
         * rendering.
         */
        private boolean isReasoningPart(ContentPart part) {
            return part instanceof ContentPart.SummaryText;
        }

        /**
         * For example, output 2 and content part 1 give the key "2:1".
         */
        private String slotKey(int outputIndex, int contentIndex) {
            return outputIndex + ":" + contentIndex;
        }

        /**
         * Closes one part's block. It opens the block first if it never started, emits citation
         * deltas, then emits the stop with any parked stop cargo.
         */
        private List<StreamChunk> onContentPartDone(OrEvent.ContentPartDone done) {
            if (done.part() instanceof ContentPart.ReasoningText) {
                return contentDrop(done.outputIndex());
            }
            java.util.List<StreamChunk> frames = new java.util.ArrayList<>();
            PartSlot slot = new PartSlot(done.outputIndex(), done.contentIndex());
            // The part's metadata is parked before the stop, and blockStopFrame removes it when it
            // builds this slot's stop frame.
            pendingStopCargo.put(slot, providerMetadataOfPart(done.part()));
            // A done arriving for a slot whose start never opened (a mid-stream
            // contentIndex > 0 part) must open its block so the stop never closes
            // an index that was never opened. Summary parts open as a thinking block.
            if (!partToBlockIndex.containsKey(slot) && done.contentIndex() > 0) {
                frames.addAll(openBlock(slot, isReasoningPart(done.part())));
            }
            // Citation annotations are emitted as citations_delta frames before the
            // block's stop.
            if (done.part() instanceof ContentPart.OutputText text && text.annotations() != null) {
                java.util.List<LossEvent> citationLosses = new java.util.ArrayList<>();
                ArrayNode citations = AnthropicCitationHelper.emitCitations(
                        text.annotations(),
                        "/content/" + done.outputIndex() + "/citations",
                        citationLosses);
                if (losses.enabled()) {
                    citationLosses.forEach(losses::emit);
                }
                // The annotation index is passed as the expected occurrence, so a parked citation
                // cargo record carrying annotation_index attaches only to the citation with that
                // index.
                for (int annotationIndex = 0; annotationIndex < citations.size(); annotationIndex++) {
                    JsonNode citation = citations.get(annotationIndex);
                    ObjectNode delta = JNF.objectNode();
                    delta.put("type", "citations_delta");
                    delta.set("citation", citation);
                    frames.add(contentBlockDelta(
                            delta,
                            slot,
                            null,
                            "citation",
                            annotationIndex));
                }
            }
            // emitBlockStop is idempotent per slot, so a later OutputItemDone emits no second stop
            // for this part.
            frames.addAll(emitBlockStop(done.outputIndex(), done.contentIndex()));
            return frames;
        }

        /**
         * Finishes an output item. Hosted tools are emitted whole; other items get their pending
         * thinking, signature or argument deltas, then a stop for every block the item owns.
         */
        private List<StreamChunk> onOutputItemDone(OrEvent.OutputItemDone oid) {
            // A hosted-tool item is emitted here as complete native blocks rebuilt from
            // its metadata.
            if (oid.item() instanceof HostedToolCallItem hosted) {
                return emitHostedToolItem(oid.outputIndex(), hosted);
            }
            java.util.List<StreamChunk> frames = new java.util.ArrayList<>();
            PartSlot itemSlot = new PartSlot(oid.outputIndex(), 0);
            java.util.Map<String, JsonNode> itemMetadata = providerMetadataOfItem(oid.item());
            // Item-level metadata replaces the parked stop cargo of slot 0, unless that block is
            // already stopped.
            if (itemMetadata != null && !stoppedBlocks.contains(itemSlot)) {
                pendingStopCargo.put(itemSlot, itemMetadata);
            }
            // Summary/content parts flush before the block closes; signature
            // is a discrete signature_delta terminal frame emitted at item-done.
            if (oid.item() instanceof ReasoningItem ri) {
                frames.addAll(processTerminalReasoning(oid.outputIndex(), ri));
                // A signature needs a visible thinking block, so the deferred start is emitted
                // first when no summary started it.
                if (!"redacted_thinking".equals(resolveReasoningBlockType(ri))
                        && ri.encryptedContent() != null
                        && !ri.encryptedContent().isEmpty()) {
                    frames.addAll(materializeReasoningBlock(oid.outputIndex()));
                    ObjectNode delta = JNF.objectNode();
                    delta.put("type", "signature_delta");
                    delta.put("signature", ri.encryptedContent());
                    frames.add(contentBlockDelta(
                            delta,
                            itemSlot,
                            null,
                            "signature"));
                }
            }
            // When no argument deltas were streamed for a function call, its complete
            // arguments are emitted here as one input_json_delta before the block closes.
            if (oid.item() instanceof FunctionCallItem fc
                    && !argsEmitted.contains(oid.outputIndex())) {
                argsEmitted.add(oid.outputIndex());
                String args = fc.arguments() != null ? fc.arguments() : "";
                if (!args.isEmpty()) {
                    ObjectNode delta = JNF.objectNode();
                    delta.put("type", "input_json_delta");
                    delta.put("partial_json", args);
                    frames.add(contentBlockDelta(oid.outputIndex(), delta));
                }
            }
            if (oid.item() instanceof MessageItem message) {
                frames.addAll(emitProviderArguments(oid.outputIndex(), message));
            }
            // Stop every block this item opened, including fresh refusal blocks, in block
            // order. The fallback slot covers an item that opened nothing; emitBlockStop
            // skips slots already stopped and deferred blocks that never started.
            java.util.Set<PartSlot> slots = new java.util.HashSet<>();
            // Collects the slots mapped for this output and any refusal remaps for it. A set keeps
            // a slot that appears in both lists to one entry.
            partToBlockIndex.keySet().stream()
                    .filter(slot -> slot.outputIndex() == oid.outputIndex())
                    .forEach(slots::add);
            refusalBlockRemap.keySet().stream()
                    .filter(slot -> slot.outputIndex() == oid.outputIndex())
                    .forEach(slots::add);
            if (slots.isEmpty()) {
                slots.add(new PartSlot(oid.outputIndex(), 0));
            }
            // Sorting by resolved block index closes blocks in ascending order; for example, slots
            // (1,1) at 4 and (1,0) at 2 stop 2 first, then 4.
            slots.stream()
                    .sorted(java.util.Comparator.comparingInt(this::resolveBlockIndex))
                    .forEachOrdered(slot ->
                            frames.addAll(emitBlockStop(slot.outputIndex(), slot.contentIndex())));
            return frames;
        }

        /**
         * Emits the content blocks of a hosted tool call (the invocation, then any
         * result), each as a complete start → argument deltas → stop sequence.
         */
        private List<StreamChunk> emitHostedToolItem(int outputIndex, HostedToolCallItem item) {
            // The helper splits the hosted item into native blocks. Each ObjectNode becomes its
            // own start, argument delta and stop sequence, with a new block index.
            com.fasterxml.jackson.databind.node.ArrayNode blocks =
                    JNF.arrayNode();
            java.util.List<LossEvent> localLosses = new java.util.ArrayList<>();
            AnthropicHostedToolHelper.emitSplitBlocks(
                    item,
                    blocks,
                    "/content",
                    outputIndex,
                    localLosses);
            if (losses.enabled()) {
                localLosses.forEach(losses::emit);
            }
            java.util.List<StreamChunk> frames = new java.util.ArrayList<>();
            hasToolUse = true;
            // The source ordinal names the slot where this item's argument cargo was parked. It
            // falls back to the output index when the metadata is absent or not numeric.
            int sourceOrdinal = item.providerMetadata() != null
                    && item.providerMetadata().get("anthropic:source_content_ordinal") != null
                            ? item.providerMetadata().get("anthropic:source_content_ordinal").asInt(outputIndex)
                            : outputIndex;
            int blockOrdinal = 0;
            for (JsonNode node : blocks) {
                if (!(node instanceof ObjectNode block)) {
                    continue;
                }
                int blockIndex = nextBlockIndex++;
                // The first object block plays the invocation role and every later one the result
                // role; those roles select lifecycle cargo records.
                String role = blockOrdinal++ == 0 ? "invocation" : "result";
                ObjectNode start = JNF.objectNode();
                start.put("type", "content_block_start");
                start.put("index", blockIndex);
                ObjectNode startBlock = block.deepCopy();
                // The start frame carries an empty input, while the block's real input is sent as
                // input_json_delta frames.
                if (startBlock.has("input")) {
                    startBlock.set("input", JNF.objectNode());
                }
                start.set("content_block", startBlock);
                restoreHostedLifecycleCargo(
                        item,
                        role,
                        "__anthropic_stream_start_remainder",
                        start,
                        blockIndex,
                        true);
                frames.add(StreamChunk.named("content_block_start", start));
                JsonNode input = block.get("input");
                // Associate these argument deltas with their own block without
                // mutating the returned canonical block graph.
                PartSlot cargoSlot = new PartSlot(sourceOrdinal, 0);
                // contentBlockDelta resolves the block index through partToBlockIndex, so the
                // cargo slot is mapped to this block for the duration of the argument emission,
                // then restored to its previous value or removed.
                Integer previous = partToBlockIndex.put(cargoSlot, blockIndex);
                String canonicalArguments = input != null && input.isObject()
                        && !input.isEmpty()
                        ? input.toString()
                        : "";
                frames.addAll(emitArgumentCargo(cargoSlot, blockIndex, canonicalArguments));
                if (previous == null) {
                    partToBlockIndex.remove(cargoSlot);
                } else {
                    partToBlockIndex.put(cargoSlot, previous);
                }
                ObjectNode stop = JNF.objectNode();
                stop.put("type", "content_block_stop");
                stop.put("index", blockIndex);
                restoreHostedLifecycleCargo(
                        item,
                        role,
                        "__anthropic_stream_stop_remainder",
                        stop,
                        blockIndex,
                        false);
                frames.add(StreamChunk.named("content_block_stop", stop));
            }
            return frames;
        }

        /**
         * Only the head record is checked, since cargo is consumed strictly in order.
         */
        private boolean hasPendingArgumentCargo(PartSlot slot) {
            Deque<ObjectNode> queue = pendingDeltaCargo.get(slot);
            return queue != null
                    && !queue.isEmpty()
                    && "arguments".equals(queue.peekFirst().path("kind").asText());
        }

        /** Emits argument deltas for an Anthropic provider part whose argument cargo is parked. */
        private List<StreamChunk> emitProviderArguments(int outputIndex, MessageItem message) {
            // Acts only on a message whose first part is a provider part with parked argument
            // cargo. Other messages were already handled by the delta or done events.
            if (message.content().isEmpty()
                    || !(message.content().getFirst() instanceof ContentPart.ProviderContentPart part)) {
                return List.of();
            }
            PartSlot outputSlot = new PartSlot(outputIndex, 0);
            PartSlot cargoSlot = cargoOwnerSlot(outputSlot, part);
            if (!hasPendingArgumentCargo(cargoSlot)) {
                return List.of();
            }
            JsonNode input = part.data() == null ? null : part.data().get("input");
            // A textual input is used as its raw text, and any other JSON node as its serialized
            // form; a missing or null input gives empty arguments.
            String canonicalArguments = input == null || input.isNull()
                    ? ""
                    : input.isTextual()
                        ? input.textValue()
                        : input.toString();
            // The block comes from the output's own slot, while the cargo may be parked under
            // another slot; the temporary mapping below links the two.
            int blockIndex = resolveBlockIndex(outputSlot);
            Integer previous = partToBlockIndex.put(cargoSlot, blockIndex);
            List<StreamChunk> frames = emitArgumentCargo(cargoSlot, blockIndex, canonicalArguments);
            if (previous == null) {
                partToBlockIndex.remove(cargoSlot);
            } else {
                partToBlockIndex.put(cargoSlot, previous);
            }
            return frames;
        }

        private PartSlot cargoOwnerSlot(PartSlot outputSlot, ContentPart.ProviderContentPart part) {
            JsonNode source = part.providerMetadata() == null
                    ? null
                    : part.providerMetadata().get("__anthropic_stream_source_index");
            return source == null || !source.canConvertToInt()
                    ? outputSlot
                    : new PartSlot(source.intValue(), 0);
        }

        // Splits the canonical arguments along the lengths of the parked argument cargo;
        // without such cargo the arguments go out as a single delta.
        private List<StreamChunk> emitArgumentCargo(
                PartSlot slot, int blockIndex, String canonicalArguments) {
            List<StreamChunk> frames = new java.util.ArrayList<>();
            Deque<ObjectNode> queue = pendingDeltaCargo.get(slot);
            if (queue == null
                    || queue.isEmpty()
                    || !"arguments".equals(queue.peekFirst().path("kind").asText())) {
                if (!canonicalArguments.isEmpty()) {
                    ObjectNode delta = JNF.objectNode();
                    delta.put("type", "input_json_delta");
                    delta.put("partial_json", canonicalArguments);
                    frames.add(contentBlockDeltaAt(blockIndex, delta));
                }
                return frames;
            }

            // Counts the leading run of "arguments" records. A record of another kind ends the
            // run, and later records stay parked.
            int occurrences = 0;
            for (ObjectNode cargo : queue) {
                if (!"arguments".equals(cargo.path("kind").asText())) {
                    break;
                }
                occurrences++;
            }
            int offset = 0;
            // Each pass through contentBlockDelta with kind "arguments" removes the head record,
            // which is how the loop moves on. For example, canonical {"a":1} (7 chars) with cargo
            // wire values {"a" and :1} yields fragments {"a" (4 chars) and :1} (the rest).
            while (occurrences > 0
                    && hasPendingArgumentCargo(slot)) {
                ObjectNode cargo = pendingDeltaCargo.get(slot).peekFirst();
                int remainingChars = Math.max(canonicalArguments.length() - offset, 0);
                int fragmentLength;
                if (occurrences == 1) {
                    // The last fragment takes the rest of the canonical arguments.
                    fragmentLength = remainingChars;
                } else {
                    // Earlier fragments take the length of their cargo's wire value, capped by
                    // what remains, so a short canonical string can leave later fragments empty.
                    fragmentLength = Math.min(
                            cargo.path("wire_value").asText("").length(),
                            remainingChars);
                }
                String fragment = canonicalArguments.substring(
                        offset,
                        offset + fragmentLength);
                offset += fragmentLength;
                ObjectNode delta = JNF.objectNode();
                delta.put("type", "input_json_delta");
                delta.put("partial_json", fragment);
                frames.add(contentBlockDelta(
                        delta,
                        slot,
                        null,
                        "arguments"));
                occurrences--;
            }
            return frames;
        }

        /**
         * Uses the first stream-hosted record whose role matches, and ignores any later
         * duplicates. Missing or non-array records do nothing.
         */
        private void restoreHostedLifecycleCargo(
                HostedToolCallItem item,
                String role,
                String key,
                ObjectNode target,
                int blockIndex,
                boolean start) {
            if (item.providerMetadata() == null) {
                return;
            }
            JsonNode records = item.providerMetadata().get(
                    "__anthropic_stream_hosted_blocks");
            if (records == null || !records.isArray()) {
                return;
            }
            for (JsonNode record : records) {
                if (!role.equals(record.path("role").asText())) {
                    continue;
                }
                java.util.List<LossEvent> cargoLosses = new java.util.ArrayList<>();
                AnthropicStreamCargo.restore(
                        record.get(key),
                        target,
                        (start ? "/content_block_start/" : "/content_block_stop/") + blockIndex,
                        cargoLosses);
                if (losses.enabled()) {
                    cargoLosses.forEach(losses::emit);
                }
                return;
            }
        }

        // Emits the first summary as thinking unless it was already streamed, and reports
        // the dropped summary tail and reasoning content.
        private List<StreamChunk> processTerminalReasoning(int outputIndex, ReasoningItem ri) {
            // Reconciles a finished reasoning item: summary 0 is emitted unless deltas already
            // streamed it, later summaries and any reasoning content are reported as losses. Only
            // summary 0 can produce frames.
            java.util.List<StreamChunk> frames = new java.util.ArrayList<>();
            if (ri.summary() != null) {
                for (int i = 0; i < ri.summary().size(); i++) {
                    if (i == 0) {
                        if (!summaryDeltaSeen.contains(outputIndex)) {
                            String text = ContentPart.textOf(ri.summary().get(0));
                            frames.addAll(emitSummaryZero(outputIndex, text));
                        }
                    } else {
                        // Called only to report the loss; its empty result is ignored.
                        summaryTailDrop(outputIndex, i);
                    }
                }
            }
            if (ri.content() != null && !ri.content().isEmpty()) {
                contentDrop(outputIndex);
            }
            return frames;
        }

        /**
         * Emits {@code content_block_stop} for a slot, idempotently. The per-slot guard
         * makes a second stop for the same (outputIndex, contentIndex) part a no-op.
         */
        private List<StreamChunk> emitBlockStop(int outputIndex, int contentIndex) {
            // The first stop for a slot emits a frame, or, for a deferred thinking block that
            // never started, discards it instead. Any refusal block remapped from this slot is
            // stopped once, whether or not the slot itself was already stopped.
            java.util.List<StreamChunk> frames = new java.util.ArrayList<>();
            PartSlot slot = new PartSlot(outputIndex, contentIndex);
            if (stoppedBlocks.add(slot)) {
                int blockIdx = resolveBlockIndex(slot);
                if (pendingReasoningBlocks.remove(blockIdx)) {
                    // The deferred item never emitted content_block_start, so pairing an
                    // orphan stop would create a lifecycle event with no opener. Forget
                    // the unused index instead of materializing an empty thinking block.
                    // When no later block was allocated, hand the index back so the
                    // numbering stays contiguous.
                    partToBlockIndex.remove(slot);
                    pendingReasoningMetadata.remove(blockIdx);
                    // Example: a deferred block got index 3 while nextBlockIndex became 4;
                    // discarding it resets the counter to 3, so the next block reuses 3.
                    if (blockIdx == nextBlockIndex - 1) {
                        nextBlockIndex--;
                    }
                } else {
                    frames.add(blockStopFrame(slot, blockIdx));
                }
            }
            // Emit the fresh refusal block's stop exactly once, keyed by its source
            // slot — so a repeated ContentPartDone for the slot emits no duplicate.
            Integer fresh = refusalBlockRemap.remove(slot);
            if (fresh != null) {
                frames.add(blockStopFrame(fresh));
            }
            return frames;
        }

        /**
         * A stop without a slot restores no parked stop cargo; refusal blocks use this form.
         */
        private StreamChunk blockStopFrame(int idx) {
            return blockStopFrame(null, idx);
        }

        private StreamChunk blockStopFrame(PartSlot slot, int idx) {
            ObjectNode root = JNF.objectNode();
            root.put("type", "content_block_stop");
            root.put("index", idx);
            if (slot != null) {
                restoreLifecycleCargo(
                        pendingStopCargo.remove(slot),
                        "__anthropic_stream_stop_remainder",
                        root,
                        "/content_block_stop/" + idx);
            }
            return StreamChunk.named("content_block_stop", root);
        }

        /**
         * This overload neither restores nor consumes parked cargo, unlike the metadata-aware
         * overloads.
         */
        private StreamChunk contentBlockDelta(
                int outputIndex, int contentIndex, ObjectNode delta) {
            return contentBlockDeltaAt(resolveBlockIndex(new PartSlot(outputIndex, contentIndex)), delta);
        }

        private StreamChunk contentBlockDelta(
                ObjectNode delta,
                PartSlot slot,
                java.util.Map<String, JsonNode> metadata,
                String expectedKind) {
            return contentBlockDelta(delta, slot, metadata, expectedKind, null);
        }

        /**
         * Builds the delta frame, restores the event's body and root remainders, then matches at
         * most one parked cargo record for the slot against the expected kind and occurrence.
         */
        private StreamChunk contentBlockDelta(
                ObjectNode delta,
                PartSlot slot,
                java.util.Map<String, JsonNode> metadata,
                String expectedKind,
                Integer expectedOccurrence) {
            int blockIndex = resolveBlockIndex(slot);
            ObjectNode frame = JNF.objectNode();
            frame.put("type", "content_block_delta");
            frame.put("index", blockIndex);
            frame.set("delta", delta);
            if (metadata != null) {
                java.util.List<LossEvent> cargoLosses = new java.util.ArrayList<>();
                AnthropicStreamCargo.restore(
                        metadata.get("__anthropic_stream_delta_body_remainder"),
                        delta,
                        "/content_block_delta/" + blockIndex + "/delta",
                        cargoLosses);
                AnthropicStreamCargo.restore(
                        metadata.get("__anthropic_stream_delta_root_remainder"),
                        frame,
                        "/content_block_delta/" + blockIndex,
                        cargoLosses);
                if (losses.enabled()) {
                    cargoLosses.forEach(losses::emit);
                }
            }

            Deque<ObjectNode> queue = pendingDeltaCargo.get(slot);
            if (queue == null || queue.isEmpty()) {
                return StreamChunk.named("content_block_delta", frame);
            }
            ObjectNode cargo = queue.peekFirst();
            // An occurrence matches when none is expected or when the cargo has no
            // annotation_index; only citation deltas pass an expected occurrence.
            boolean occurrenceMatches = expectedOccurrence == null
                    || !cargo.has("annotation_index")
                    || cargo.path("annotation_index").asInt() == expectedOccurrence;
            if (expectedKind.equals(cargo.path("kind").asText()) && occurrenceMatches) {
                queue.removeFirst();
                if (queue.isEmpty()) {
                    pendingDeltaCargo.remove(slot);
                }
                java.util.List<LossEvent> cargoLosses = new java.util.ArrayList<>();
                AnthropicStreamCargo.restore(
                        cargo.get("delta"),
                        delta,
                        "/content_block_delta/" + blockIndex + "/delta",
                        cargoLosses);
                AnthropicStreamCargo.restore(
                        cargo.get("root"),
                        frame,
                        "/content_block_delta/" + blockIndex,
                        cargoLosses);
                if (losses.enabled()) {
                    cargoLosses.forEach(losses::emit);
                }
            } else if (!expectedKind.equals(cargo.path("kind").asText())) {
                // Cargo of another kind cannot be matched to this delta; report it
                // instead of misassigning it.
                queue.removeFirst();
                emitUnmatchedCargo(cargo, "/provider_event/anthropic:stream_cargo");
                if (queue.isEmpty()) {
                    pendingDeltaCargo.remove(slot);
                }
            }
            return StreamChunk.named("content_block_delta", frame);
        }

        private StreamChunk contentBlockDelta(int outputIndex, ObjectNode delta) {
            return contentBlockDelta(outputIndex, 0, delta);
        }

        /**
         * Writes straight to a known block index, bypassing slot resolution, metadata and cargo.
         */
        private StreamChunk contentBlockDeltaAt(int blockIndex, ObjectNode delta) {
            ObjectNode root = JNF.objectNode();
            root.put("type", "content_block_delta");
            root.put("index", blockIndex);
            root.set("delta", delta);
            return StreamChunk.named("content_block_delta", root);
        }

        /**
         * Lookup order is the refusal remap, then the slot mapping, then the output index itself
         * when the slot was never mapped.
         */
        private int resolveBlockIndex(PartSlot slot) {
            Integer remapped = refusalBlockRemap.get(slot);
            if (remapped != null) {
                return remapped;
            }
            return partToBlockIndex.getOrDefault(slot, slot.outputIndex());
        }

        /**
         * Only an anthropic:block_type of redacted_thinking selects redacted_thinking; any other
         * value or no metadata gives thinking.
         */
        private String resolveReasoningBlockType(ReasoningItem ri) {
            if (ri.providerMetadata() != null) {
                JsonNode blockType = ri.providerMetadata().get("anthropic:block_type");
                if (blockType != null && "redacted_thinking".equals(blockType.asText())) {
                    return "redacted_thinking";
                }
            }
            return "thinking";
        }

        /**
         * Produces the two closing frames, message_delta and message_stop, after reporting foreign
         * metadata and flushing parked cargo.
         */
        private List<StreamChunk> onCompleted(LlmResponse response) {
            // A terminal must still surface any parked stream cargo as a LossEvent.
            emitForeignResponseMetadataLosses(response);
            flushUnmatchedDeltaCargo();
            String stopReason = mapStopReason(response);
            ObjectNode deltaObj = JNF.objectNode();
            deltaObj.put("stop_reason", stopReason);
            // Restore the stop_sequence carried in the response metadata.
            if (response.metadata() != null) {
                // The stop_sequence is copied only when the metadata holds it; otherwise the delta
                // carries only stop_reason plus restored cargo.
                JsonNode stopSeq = response.metadata().get("anthropic:stop_sequence");
                if (stopSeq != null) {
                    deltaObj.set("stop_sequence", stopSeq);
                }
            }
            java.util.List<LossEvent> usageLosses = new java.util.ArrayList<>();
            ObjectNode usageObj = AnthropicUsageEmitter.emitMessageDelta(response, usageLosses);
            usageLosses.forEach(this::emitCoalescedLoss);
            ObjectNode messageDelta = JNF.objectNode();
            messageDelta.put("type", "message_delta");
            messageDelta.set("delta", deltaObj);
            messageDelta.set("usage", usageObj);
            // Restore the SSE remainder cargo and the terminal transport cargo onto the
            // message_delta delta.
            restoreNestedSseRemainder(response, "message_delta.delta", deltaObj);
            java.util.List<LossEvent> transportLosses = new java.util.ArrayList<>();
            AnthropicResponseTransportCargo.restoreStreamTerminal(
                    response,
                    deltaObj,
                    responseRootCargoEmittedAtStart,
                    responseTransportLossSlots,
                    transportLosses);
            if (losses.enabled()) {
                transportLosses.forEach(losses::emit);
            }
            restoreSseRemainder(response, "message_delta", messageDelta);
            ObjectNode stop = JNF.objectNode();
            stop.put("type", "message_stop");
            restoreSseRemainder(response, "message_stop", stop);
            return List.of(
                    StreamChunk.named("message_delta", messageDelta),
                    StreamChunk.named("message_stop", stop));
        }

        /**
         * Fills only keys the target lacks. A key is recorded as emitted only when the target ends
         * up holding an equal value, so a generated value that differs keeps its error losses
         * reportable. For example, key foo of message_delta is recorded at
         * /metadata/anthropic:sse_remainder:message_delta/foo.
         */
        private void restoreSseRemainder(
                LlmResponse response, String eventName, ObjectNode target) {
            if (response.metadata() == null) {
                return;
            }
            JsonNode remainder = response.metadata().get("anthropic:sse_remainder:" + eventName);
            if (!(remainder instanceof ObjectNode obj)) {
                return;
            }
            java.util.Iterator<java.util.Map.Entry<String, JsonNode>> it = obj.fields();
            while (it.hasNext()) {
                java.util.Map.Entry<String, JsonNode> entry = it.next();
                if (!target.has(entry.getKey())) {
                    target.set(entry.getKey(), entry.getValue());
                }
                JsonNode emitted = target.get(entry.getKey());
                if (entry.getValue().equals(emitted)) {
                    emittedResponseSseCargo.put(
                            "/metadata/anthropic:sse_remainder:" + eventName + "/"
                                    + io.elbetix.llmbridge4j.core.util.JsonPointers.escapeSegment(
                                            entry.getKey()),
                            entry.getValue().deepCopy());
                }
            }
        }

        /**
         * Restores the remainder stored under a dotted event key (e.g.
         * {@code message_start.message}) onto the nested target object.
         */
        private void restoreNestedSseRemainder(LlmResponse response, String key, ObjectNode target) {
            // The dotted key is used unchanged, so message_start.message reads the metadata key
            // anthropic:sse_remainder:message_start.message.
            restoreSseRemainder(response, key, target);
        }

        /**
         * Stop-reason mapping: a refusal is content-driven, else an incomplete response
         * hit its token cap, else a tool call, else a natural stop.
         */
        private String mapStopReason(LlmResponse response) {
            // For example, an incomplete response that also called a tool maps to max_tokens, and
            // any refusal part maps to refusal whatever the status.
            if (containsRefusal(response.output())) {
                return "refusal";
            }
            if (response.status() == ResponseStatus.INCOMPLETE) {
                return "max_tokens";
            }
            if (hasToolUse) {
                return "tool_use";
            }
            return "end_turn";
        }

        /**
         * Only content parts of message items are scanned; other item kinds never count as a
         * refusal.
         */
        private boolean containsRefusal(List<Item> output) {
            for (Item item : output) {
                if (item instanceof MessageItem message) {
                    for (ContentPart part : message.content()) {
                        if (part instanceof ContentPart.Refusal) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }
}
