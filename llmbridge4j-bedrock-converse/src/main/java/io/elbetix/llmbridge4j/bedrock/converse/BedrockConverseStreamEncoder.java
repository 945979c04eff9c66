package io.elbetix.llmbridge4j.bedrock.converse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.spi.LossSink;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamChunk;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Encodes canonical OpenResponses {@link OrEvent}s into Bedrock Converse
 * ConverseStream event frames (JSON), reporting what the frames cannot carry
 * to a {@link LossSink}.
 */
public final class BedrockConverseStreamEncoder
  implements FlowableTransformer<OrEvent, String> {

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    private static final String PROVIDER = "bedrock-converse";

    static final String REFUSAL_COERCED_REASON =
        "bedrock_converse_refusal_coerced_to_text";
    /**
     * Reason for dropping {@code /service_tier}, which the stream frames
     * cannot carry.
     */
    static final String STREAM_SERVICE_TIER_UNAVAILABLE_REASON =
        "bedrock_converse_stream_service_tier_unavailable";

    static final String STREAM_SERVICE_TIER_METADATA_UNAVAILABLE_REASON =
        "bedrock_converse_stream_service_tier_metadata_unavailable";

    static final String PROVIDER_EVENT_DROP_REASON =
        "bedrock_converse_provider_event_unrepresentable";

    /**
     * The exception-block members (discriminator) a Converse error event carries.
     */
    static final Set<String> EXCEPTION_MEMBERS = Set.of(
        "internalServerException",
        "modelStreamErrorException",
        "validationException",
        "throttlingException",
        "serviceUnavailableException"
    );

    private final ObjectMapper mapper;
    private final LossSink losses;

    public BedrockConverseStreamEncoder(ObjectMapper mapper) {
        this(mapper, LossSink.NOOP);
    }

    public BedrockConverseStreamEncoder(ObjectMapper mapper, LossSink losses) {
        this.mapper = mapper;
        this.losses = losses;
    }

    public FlowableTransformer<OrEvent, StreamChunk> chunks() {
        return events ->
            Flowable.defer(() -> {
                // A fresh State per subscription, so each subscription starts with no blocks, no
                // dedupe entries and no messageStart sent.
                State state = new State();
                // concatMapIterable keeps each event's frames in order and events in arrival
                // order. encode is called serially, so State needs no locking.
                return events.concatMapIterable(state::encode);
            });
    }

    @Override
    public Flowable<String> apply(Flowable<OrEvent> events) {
        return events.compose(chunks()).map(this::frame);
    }

    private String frame(StreamChunk chunk) {
        try {
            return mapper.writeValueAsString(chunk.payload());
        } catch (Exception e) {
            // Any serialization failure becomes an UncheckedIOException, which ends the stream
            // with an error.
            throw new UncheckedIOException(
                new IOException("Failed to serialize Converse stream event", e)
            );
        }
    }

    private final class State {

        /** An OpenResponses (output_index, content_index) pointer. */
        private record PartSlot(int outputIndex, int contentIndex) {}

        private boolean messageStarted = false;

        private final Map<PartSlot, Integer> partToBlockIndex = new HashMap<>();
        /**
         * A slot is added when its block index is reserved, not when a start frame is written.
         */
        private final Set<PartSlot> startedBlocks = new HashSet<>();
        private final Set<PartSlot> stoppedBlocks = new HashSet<>();
        /**
         * Slots of function call items; a non-empty set feeds the tool-use stop reason.
         */
        private final Set<PartSlot> toolBlocks = new HashSet<>();
        /** Block indexes already in use. */
        private final Set<Integer> allocatedBlockIndexes = new HashSet<>();
        /**
         * Output indexes whose tool input has already been sent.
         */
        private final Set<Integer> argsEmitted = new HashSet<>();
        /**
         * Shared dedupe keys of the form "reason@path" or "metadata@path" for loss reporting.
         */
        private final Set<String> droppedSlots = new HashSet<>();

        // Pointers whose refusal arrived as deltas; a refusal done for the
        // same pointer is then not forwarded again, so the text is not doubled.
        private final Set<String> refusalDeltaSeen = new HashSet<>();

        // Last reasoning part written per slot; Converse reasoningContent
        // has no part identity, so a change of part prefixes the next
        // text with "\n" (the first part stays bare).
        private final Map<PartSlot, String> lastReasoningPart = new HashMap<>();

        // Summary slots ("output:summary") already carried, so a later
        // full payload does not repeat them.
        private final Set<String> summaryDeltaSeen = new HashSet<>();

        /**
         * Highest block index seen; fallback allocations continue above it.
         */
        private int maxSeenBlockIndex = -1;

        /**
         * Fresh blocks for refusal text arriving on a part whose block has
         * already stopped; a stopped block cannot restart. Released when the
         * part's block stops.
         */
        private final Map<PartSlot, Integer> refusalBlockRemap =
            new HashMap<>();

        List<StreamChunk> encode(OrEvent event) {
            // Loss accounting runs before translation and is deduped by
            // loss path across events.
            accountMetadata(event);

            List<StreamChunk> out;
            switch (event) {
                case OrEvent.Created ignored -> out = emitMessageStart();
                case OrEvent.InProgress ignored -> out = List.of();
                case OrEvent.OutputItemAdded added -> out =
                    onOutputItemAdded(added);
                case OrEvent.ContentPartAdded added -> out =
                    onContentPartAdded(added);
                case OrEvent.OutputTextDelta otd -> {
                    ObjectNode delta = JNF.objectNode();
                    delta.put("text", otd.delta());
                    out =
                        List.of(
                            contentBlockDelta(
                                otd.outputIndex(),
                                otd.contentIndex(),
                                delta
                            )
                        );
                }
                case OrEvent.FunctionCallArgumentsDelta fcad -> {
                    // Keyed by output index alone, since tool input always goes to content index 0
                    // of the item.
                    argsEmitted.add(fcad.outputIndex());
                    ObjectNode delta = JNF.objectNode();
                    delta.set("toolUse", JNF.objectNode().put("input", fcad.delta()));
                    out =
                        List.of(
                            contentBlockDelta(fcad.outputIndex(), 0, delta)
                        );
                }
                case OrEvent.FunctionCallArgumentsDone fcad -> {
                    List<StreamChunk> frames = new ArrayList<>();
                    // Arguments are sent from the done event only when no delta carried them and
                    // they are non-empty, so a streamed call never gets its input twice.
                    if (
                        !argsEmitted.contains(fcad.outputIndex()) &&
                        fcad.arguments() != null &&
                        !fcad.arguments().isEmpty()
                    ) {
                        argsEmitted.add(fcad.outputIndex());
                        ObjectNode delta = JNF.objectNode();
                        delta.set(
                            "toolUse",
                            JNF.objectNode().put("input", fcad.arguments())
                        );
                        frames.add(
                            contentBlockDelta(fcad.outputIndex(), 0, delta)
                        );
                    }
                    out = frames;
                }
                case OrEvent.ReasoningDelta rd -> out =
                    reasoningText(rd.outputIndex(), rd.contentIndex(), "content", rd.delta());
                // Reasoning text travels in its deltas, so the done event adds nothing.
                case OrEvent.ReasoningDone ignored -> out = List.of();
                case OrEvent.ContentPartDone cpd -> out = onContentPartDone(cpd);
                case OrEvent.OutputItemDone oid -> out = onOutputItemDone(oid);
                case OrEvent.Completed comp -> out =
                    onTerminal(comp.response());
                case OrEvent.Incomplete inc -> out =
                    onTerminal(inc.response());
                case OrEvent.Failed f -> out = onFailed(f.response());
                case OrEvent.RefusalDelta rd -> {
                    // A refusal has no Converse equivalent: coerce it to
                    // text and report the coercion.
                    String pointer = contentPointer(rd.outputIndex(), rd.contentIndex());
                    // Recorded before coercion so that the matching refusal done is skipped.
                    refusalDeltaSeen.add(pointer);
                    out =
                        coerceRefusalToText(rd.outputIndex(), rd.contentIndex(), pointer, rd.delta());
                }
                case OrEvent.RefusalDone rd -> {
                    // Forwarded only when no delta carried this refusal.
                    String pointer = contentPointer(rd.outputIndex(), rd.contentIndex());
                    // A null or empty refusal also yields no frame.
                    out =
                        refusalDeltaSeen.contains(pointer) ||
                            rd.refusal() == null ||
                            rd.refusal().isEmpty()
                            ? List.of()
                            : coerceRefusalToText(rd.outputIndex(), rd.contentIndex(), pointer, rd.refusal());
                }
                case OrEvent.ReasoningSummaryDelta rd -> out =
                    carrySummaryOnce(rd.outputIndex(), rd.summaryIndex(), rd.delta(), false);
                case OrEvent.ReasoningSummaryDone rd -> out =
                    carrySummaryOnce(rd.outputIndex(), rd.summaryIndex(), rd.text(), true);
                case OrEvent.ReasoningSummaryPartAdded ignored -> out =
                    List.of();
                case OrEvent.ReasoningSummaryPartDone rd -> out =
                    carrySummaryOnce(
                            rd.outputIndex(),
                            rd.summaryIndex(),
                            ContentPart.textOf(rd.part()),
                            true
                        );
                case OrEvent.ProviderEvent pe -> out = dropProviderEvent(pe);
                // Other events produce no frame and no loss report.
                default -> out = List.of();
            }
            return out;
        }

        /**
         * Reports the response and item fields the stream frames cannot
         * carry, cited by OR path and reported once per path.
         */
        private void accountMetadata(OrEvent event) {
            // With losses disabled, nothing is enumerated and no "metadata@" keys are recorded.
            if (!losses.enabled()) {
                return;
            }
            io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse response =
                switch (event) {
                    case OrEvent.Created e -> e.response();
                    case OrEvent.InProgress e -> e.response();
                    case OrEvent.Completed e -> e.response();
                    case OrEvent.Incomplete e -> e.response();
                    case OrEvent.Failed e -> e.response();
                    default -> null;
                };
            List<LossEvent> found = new ArrayList<>();
            if (response != null) {
                ProviderMetadata.enumerateForeignMetadata(
                    response.metadata(),
                    "/metadata",
                    "bedrock-converse:",
                    PROVIDER,
                    null,
                    found
                );
                ProviderMetadata.enumerateForeignUsageMetadata(
                    response.usage(),
                    "bedrock-converse:",
                    PROVIDER,
                    null,
                    found
                );
                enumerateStreamServiceTierLosses(response, found);
                // The loop index serves as the item's output index in the reported paths.
                for (
                    int i = 0; response.output() != null && i < response.output().size(); i++
                ) {
                    enumerateItemLosses(i, response.output().get(i), found);
                }
            } else if (event instanceof OrEvent.OutputItemAdded e) {
                enumerateItemLosses(e.outputIndex(), e.item(), found);
            } else if (event instanceof OrEvent.OutputItemDone done) {
                enumerateItemLosses(done.outputIndex(), done.item(), found);
            }
            for (LossEvent loss : found) {
                // The "metadata@" prefix keeps these keys apart from the reason-keyed entries in
                // the shared droppedSlots set.
                if (droppedSlots.add("metadata@" + loss.orPath())) {
                    losses.emit(loss);
                }
            }
        }

        /**
         * Item-level losses: foreign function-call provider metadata and the
         * message phase.
         */
        private void enumerateItemLosses(int outputIndex, Item item, List<LossEvent> found) {
            if (item instanceof FunctionCallItem fc) {
                ProviderMetadata.enumerateForeignMetadata(
                    fc.providerMetadata(),
                    "/output/" + outputIndex + "/provider_metadata",
                    "bedrock-converse:",
                    PROVIDER,
                    null,
                    found
                );
            }
            if (item instanceof MessageItem message) {
                BedrockConverseResponseMapper.enumerateMessagePhaseDrop(
                    message,
                    outputIndex,
                    PROVIDER,
                    found
                );
            }
        }

        /**
         * The stream frames carry no service tier, so a service tier or its
         * extra metadata entry is reported as dropped.
         */
        private void enumerateStreamServiceTierLosses(
            io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse response,
            List<LossEvent> found
        ) {
            if (response.serviceTier() != null) {
                found.add(
                    LossEvent.dropped(
                        PROVIDER,
                        "/service_tier",
                        STREAM_SERVICE_TIER_UNAVAILABLE_REASON,
                        JNF.textNode(response.serviceTier().name().toLowerCase(Locale.ROOT)),
                        PathDomain.CANONICAL,
                        Phase.EGRESS
                    )
                );
            }
            if (
                response.metadata() != null &&
                response.metadata().containsKey("bedrock-converse:serviceTier_extra")
            ) {
                found.add(
                    LossEvent.dropped(
                        PROVIDER,
                        "/metadata/bedrock-converse:serviceTier_extra",
                        STREAM_SERVICE_TIER_METADATA_UNAVAILABLE_REASON,
                        TextNode.valueOf("bedrock-converse:serviceTier_extra"),
                        PathDomain.CANONICAL,
                        Phase.EGRESS
                    )
                );
            }
        }

        /**
         * Emit {@code messageStart} once.
         */
        private List<StreamChunk> emitMessageStart() {
            if (messageStarted) {
                return List.of();
            }
            messageStarted = true;
            ObjectNode messageStart = JNF.objectNode();
            messageStart.put("role", "assistant");
            return List.of(frame("messageStart", messageStart));
        }

        /**
         * Allocates the block of an added item; a {@code function_call} item
         * also opens its {@code toolUse} block via {@code contentBlockStart}.
         * Other blocks get no start frame.
         */
        private List<StreamChunk> onOutputItemAdded(
            OrEvent.OutputItemAdded added
        ) {
            // Only the FIRST allocation for an output_index creates the block.
            PartSlot slot = new PartSlot(added.outputIndex(), 0);
            // A repeated added event for the same output index emits nothing and keeps the first
            // block.
            if (partToBlockIndex.containsKey(slot)) {
                return List.of();
            }
            // The output index is preferred, so items 0, 1 and 2 get blocks 0, 1 and 2 when those
            // are free.
            int idx = allocateBlock(slot, added.outputIndex());
            startedBlocks.add(slot);
            // messageStart is emitted here as well when no created event came first;
            // emitMessageStart prevents a second one.
            List<StreamChunk> frames = new ArrayList<>(emitMessageStart());
            ObjectNode cbs = JNF.objectNode();
            cbs.put("contentBlockIndex", idx);
            // Only function calls get an explicit start frame. Message and reasoning blocks are
            // opened implicitly by their first delta.
            if (added.item() instanceof FunctionCallItem fc) {
                toolBlocks.add(slot);
                ObjectNode toolUse = JNF.objectNode();
                if (fc.callId() != null) {
                    toolUse.put("toolUseId", fc.callId());
                }
                // An absent name is written as an empty string, while an absent call id is
                // omitted.
                toolUse.put("name", fc.name() != null ? fc.name() : "");
                cbs.set("start", JNF.objectNode().set("toolUse", toolUse));
                frames.add(frame("contentBlockStart", cbs));
            }
            return frames;
        }

        /**
         * A {@code content_part.added} reserves the block of its
         * (output_index, content_index) pointer.
         */
        private List<StreamChunk> onContentPartAdded(
            OrEvent.ContentPartAdded added
        ) {
            PartSlot slot = new PartSlot(added.outputIndex(), added.contentIndex());
            if (!partToBlockIndex.containsKey(slot)) {
                // The first content part of an output_index prefers the
                // output_index as its block index; further parts take the
                // next free index.
                allocateBlock(slot, added.contentIndex() == 0 ? added.outputIndex() : null);
                startedBlocks.add(slot);
            }
            // No frame here: the block opens at its first delta.
            return List.of();
        }

        /**
         * Allocates a block index: {@code preferred} when it is still free,
         * otherwise the first free index above the highest one seen.
         */
        private int allocateBlock(PartSlot slot, Integer preferred) {
            // With blocks {0, 1, 3} taken and a maximum of 3, a preferred 1 falls back to 4, while
            // a preferred 2 is returned as is.
            int index =
                (preferred != null && !allocatedBlockIndexes.contains(preferred))
                    ? preferred
                    : maxSeenBlockIndex + 1;
            while (allocatedBlockIndexes.contains(index)) {
                index++;
            }
            allocatedBlockIndexes.add(index);
            partToBlockIndex.put(slot, index);
            if (index > maxSeenBlockIndex) maxSeenBlockIndex = index;
            return index;
        }

        /**
         * Closes every started block of the item. A reasoning item's
         * encrypted content is first sent on its still open block, as
         * {@code reasoningContent.signature}, or as
         * {@code reasoningContent.redactedContent} when the reasoning was
         * redacted.
         */
        private List<StreamChunk> onOutputItemDone(OrEvent.OutputItemDone oid) {
            List<StreamChunk> frames = new ArrayList<>();
            // The encrypted content is sent only while part 0's block is started and not yet
            // stopped; otherwise no delta is written for it.
            if (
                oid.item() instanceof ReasoningItem ri &&
                ri.encryptedContent() != null &&
                startedBlocks.contains(new PartSlot(oid.outputIndex(), 0)) &&
                !stoppedBlocks.contains(new PartSlot(oid.outputIndex(), 0))
            ) {
                String member = BedrockConverseRequestMapper.isRedactedReasoning(
                    ri.providerMetadata()
                )
                    ? "redactedContent"
                    : "signature";
                ObjectNode delta = JNF.objectNode();
                delta.set(
                    "reasoningContent",
                    JNF.objectNode().put(member, ri.encryptedContent())
                );
                frames.add(contentBlockDelta(oid.outputIndex(), 0, delta));
            }
            // Close every started part of the item in block order, remapped
            // blocks included.
            Set<PartSlot> slots = new HashSet<>();
            startedBlocks
                .stream()
                .filter(slot -> slot.outputIndex() == oid.outputIndex())
                .forEach(slots::add);
            // With no started part, slot 0 still passes through emitBlockStop. No frame is written
            // because the slot is not started, but any refusal remap of slot 0 is released.
            if (slots.isEmpty()) {
                slots.add(new PartSlot(oid.outputIndex(), 0));
            }
            slots
                .stream()
                .sorted(Comparator.comparingInt(this::resolveBlockIndex))
                .forEachOrdered(slot -> frames.addAll(emitBlockStop(slot)));
            return frames;
        }

        /** A {@code content_part.done} closes its own pointer's block. */
        private List<StreamChunk> onContentPartDone(OrEvent.ContentPartDone done) {
            PartSlot slot = new PartSlot(done.outputIndex(), done.contentIndex());
            // A later part that was never opened still gets a block to close.
            if (!partToBlockIndex.containsKey(slot) && done.contentIndex() > 0) {
                allocateBlock(slot, null);
                startedBlocks.add(slot);
            }
            return emitBlockStop(slot);
        }

        /**
         * Emit {@code contentBlockStop} for a slot (first close only), then
         * release the slot's refusal remap so a later refusal re-resolves to
         * a fresh block.
         */
        private List<StreamChunk> emitBlockStop(PartSlot slot) {
            List<StreamChunk> frames = new ArrayList<>();
            // stoppedBlocks.add is false for a slot that is already closed, so each block gets at
            // most one contentBlockStop. Only refusalTargetBlock takes a slot back out of
            // stoppedBlocks.
            if (startedBlocks.contains(slot) && stoppedBlocks.add(slot)) {
                ObjectNode cbStop = JNF.objectNode();
                cbStop.put("contentBlockIndex", resolveBlockIndex(slot));
                frames.add(frame("contentBlockStop", cbStop));
            }
            // Released even when no frame was written, so the next refusal on this part allocates
            // a new block instead of reusing a closed one.
            refusalBlockRemap.remove(slot);
            return frames;
        }

        /**
         * Wrap a delta in a {@code contentBlockDelta} frame at the part's
         * block.
         */
        private StreamChunk contentBlockDelta(
            int outputIndex,
            int contentIndex,
            ObjectNode delta
        ) {
            PartSlot slot = new PartSlot(outputIndex, contentIndex);
            // A delta for a contentIndex > 0 that was never opened claims
            // its own block.
            if (!partToBlockIndex.containsKey(slot) && contentIndex > 0) {
                allocateBlock(slot, null);
                startedBlocks.add(slot);
            }
            return contentBlockDeltaAt(resolveBlockIndex(slot), delta);
        }

        /** Emit a delta at an already-resolved block index. */
        private StreamChunk contentBlockDeltaAt(int blockIndex, ObjectNode delta) {
            // Indices used by deltas count toward the high-water mark.
            if (blockIndex > maxSeenBlockIndex) maxSeenBlockIndex = blockIndex;
            ObjectNode cbd = JNF.objectNode();
            cbd.set("delta", delta);
            cbd.put("contentBlockIndex", blockIndex);
            return frame("contentBlockDelta", cbd);
        }

        /**
         * A {@code failed} event — a MID-stream failure; frame as an
         * exception block.
         */
        private List<StreamChunk> onFailed(
            io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse response
        ) {
            io.elbetix.llmbridge4j.core.or.v1.model.ResponseError error =
                response == null ? null : response.error();
            String message =
                (error != null && error.message() != null)
                    ? error.message()
                    : "stream failed";
            String code = error == null ? null : error.code();
            // Codes outside EXCEPTION_MEMBERS fall back to internalServerException, just as a
            // missing message becomes "stream failed".
            String member = (code != null && EXCEPTION_MEMBERS.contains(code))
                ? code
                : "internalServerException";
            ObjectNode body = JNF.objectNode().put("message", message);
            if (
                "modelStreamErrorException".equals(member) &&
                response != null &&
                response.metadata() != null
            ) {
                // Restore the original status code and message of a model
                // stream error.
                JsonNode statusCode = response
                    .metadata()
                    .get(BedrockConverseMetadata.STREAM_ERROR_ORIGINAL_STATUS_CODE.key());
                // Only a numeric status code and a textual message are copied; values of other
                // types are left out.
                if (statusCode != null && statusCode.isNumber()) {
                    body.put("originalStatusCode", statusCode.asInt());
                }
                JsonNode originalMessage = response
                    .metadata()
                    .get(BedrockConverseMetadata.STREAM_ERROR_ORIGINAL_MESSAGE.key());
                if (originalMessage != null && originalMessage.isTextual()) {
                    body.put("originalMessage", originalMessage.asText());
                }
            }
            return List.of(frame(member, body));
        }

        /**
         * Carries a reasoning summary as reasoning text on part 0 of the
         * item; a full payload is skipped when the summary was already sent.
         */
        private List<StreamChunk> carrySummaryOnce(
            int outputIndex,
            int summaryIndex,
            String text,
            boolean fullPayload
        ) {
            String slot = outputIndex + ":" + summaryIndex;
            // Only a full payload is suppressed, and non-empty deltas are always forwarded. The
            // slot is marked only when text was actually emitted, so an empty delta does not hide
            // a later done.
            if (fullPayload && summaryDeltaSeen.contains(slot)) {
                return List.of();
            }
            // Each summary is its own logical part "summary/{n}", so a new
            // summary is separated from the previous text by "\n".
            List<StreamChunk> frames =
                reasoningText(outputIndex, 0, "summary/" + summaryIndex, text);
            if (!frames.isEmpty()) {
                summaryDeltaSeen.add(slot);
            }
            return frames;
        }

        /**
         * Emit reasoning text as a {@code reasoningContent.text} block delta
         * for slot {@code contentIndex} of {@code outputIndex}. When the
         * logical part changes within the slot, the text is prefixed with
         * {@code "\n"}.
         */
        private List<StreamChunk> reasoningText(
            int outputIndex,
            int contentIndex,
            String part,
            String text
        ) {
            // Empty text yields no frame and leaves lastReasoningPart unchanged, so it cannot
            // trigger a separator.
            if (text == null || text.isEmpty()) return List.of();
            PartSlot slot = new PartSlot(outputIndex, contentIndex);
            // put returns the previous part, and that value decides the "\n" prefix.
            String previous = lastReasoningPart.put(slot, part);
            String joined = (previous != null && !previous.equals(part))
                ? "\n" + text
                : text;
            ObjectNode delta = JNF.objectNode();
            delta.set("reasoningContent", JNF.objectNode().put("text", joined));
            return List.of(contentBlockDelta(outputIndex, contentIndex, delta));
        }

        /**
         * Converse deltas carry TEXT only — a refusal has
         * no representation on this wire.
         */
        private List<StreamChunk> coerceRefusalToText(
            int outputIndex,
            int contentIndex,
            String orPath,
            String delta
        ) {
            // Reported once per path.
            if (
                losses.enabled() &&
                droppedSlots.add(REFUSAL_COERCED_REASON + "@" + orPath)
            ) {
                losses.emit(
                    LossEvent.coerced(
                        PROVIDER,
                        orPath,
                        REFUSAL_COERCED_REASON,
                        TextNode.valueOf("refusal"),
                        TextNode.valueOf("text"),
                        PathDomain.CANONICAL,
                        Phase.EGRESS
                    )
                );
            }
            PartSlot slot = new PartSlot(outputIndex, contentIndex);
            int blockIndex = refusalTargetBlock(slot);
            return List.of(contentBlockDeltaAt(blockIndex, JNF.objectNode().put("text", delta)));
        }

        /**
         * Reports a dropped value once per reason and path; emits nothing.
         */
        private List<StreamChunk> drop(String reason, String orPath, String sourceValue) {
            if (losses.enabled() && droppedSlots.add(reason + "@" + orPath)) {
                losses.emit(
                    LossEvent.dropped(
                        PROVIDER,
                        orPath,
                        reason,
                        TextNode.valueOf(sourceValue),
                        PathDomain.CANONICAL,
                        Phase.EGRESS
                    )
                );
            }
            return List.of();
        }

        /**
         * No Converse analogue: account the opaque provider event (path =
         * the event type, so distinct event types do not dedupe-collide),
         * emit nothing.
         */
        private List<StreamChunk> dropProviderEvent(OrEvent.ProviderEvent pe) {
            // The event type is part of the path, so each distinct event type is reported once.
            String orPath = "/provider_event/" + pe.eventType();
            if (
                losses.enabled() &&
                droppedSlots.add(PROVIDER_EVENT_DROP_REASON + "@" + orPath)
            ) {
                ObjectNode envelope = JNF.objectNode();
                envelope.put("event_type", pe.eventType());
                if (pe.data() != null) {
                    envelope.set("data", pe.data());
                }
                losses.emit(
                    new LossEvent(
                        pe.provider(),
                        PROVIDER,
                        orPath,
                        LossCategory.DROPPED,
                        PROVIDER_EVENT_DROP_REASON,
                        envelope,
                        null,
                        false,
                        null,
                        PathDomain.META,
                        Phase.EGRESS,
                        null
                    )
                );
            }
            return List.of();
        }

        /**
         * Resolves the block a refusal-coerced delta targets: an existing
         * remap; the part's own block while it is not stopped; a new block
         * for an unseen part beyond index 0; the raw {@code outputIndex} for
         * an unseen part 0; or a fresh remapped block once the part's block
         * has stopped, since stopped blocks are never reopened.
         */
        private int refusalTargetBlock(PartSlot slot) {
            Integer remapped = refusalBlockRemap.get(slot);
            if (remapped != null) {
                return remapped;
            }
            Integer existing = partToBlockIndex.get(slot);
            // An unseen part 0 is not allocated. It borrows outputIndex as its block, as
            // resolveBlockIndex does, and contentBlockDeltaAt then lifts maxSeenBlockIndex so
            // later fallback allocations land above it.
            if (!stoppedBlocks.contains(slot)) {
                if (existing != null) {
                    return existing;
                }
                if (slot.contentIndex() > 0) {
                    // A later sibling part claims its own block.
                    int index = allocateBlock(slot, null);
                    startedBlocks.add(slot);
                    return index;
                }
                return slot.outputIndex();
            }
            // The part's block has already stopped and cannot reopen, so the refusal text goes to
            // a newly allocated block recorded in refusalBlockRemap. Every later frame of the part
            // resolves to that block until emitBlockStop releases it.
            int fresh = allocateBlock(slot, null);
            startedBlocks.add(slot);
            refusalBlockRemap.put(slot, fresh);
            // The fresh block is open, so it can be stopped later.
            stoppedBlocks.remove(slot);
            return fresh;
        }

        /** The block a part's frames resolve to (remap overrides the map). */
        private int resolveBlockIndex(PartSlot slot) {
            Integer remapped = refusalBlockRemap.get(slot);
            if (remapped != null) {
                return remapped;
            }
            return partToBlockIndex.getOrDefault(slot, slot.outputIndex());
        }

        /** Canonical OpenResponses pointer of a content part. */
        private String contentPointer(int outputIndex, int contentIndex) {
            return "/output/" + outputIndex + "/content/" + contentIndex;
        }

        /**
         * Close the message with {@code messageStop} and, when usage is
         * present, emit the {@code metadata} frame.
         */
        private List<StreamChunk> onTerminal(
            io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse response
        ) {
            List<StreamChunk> frames = new ArrayList<>();

            ObjectNode messageStop = JNF.objectNode();
            // messageStop is written on every completed or incomplete event, whether or not usage
            // follows.
            messageStop.put(
                "stopReason",
                BedrockConverseResponseMapper.mapStopReasonOutbound(
                    response,
                    !toolBlocks.isEmpty()
                )
            );
            frames.add(frame("messageStop", messageStop));

            if (response != null && response.usage() != null) {
                ObjectNode usage = JNF.objectNode();
                usage.put("inputTokens", response.usage().inputTokens());
                usage.put("outputTokens", response.usage().outputTokens());
                // Without a reported total, the total is input plus output; 120 input and 30
                // output give 150.
                int total =
                    response.usage().totalTokens() != null
                        ? response.usage().totalTokens()
                        : response.usage().inputTokens() +
                        response.usage().outputTokens();
                usage.put("totalTokens", total);
                if (response.usage().cachedInputTokens() != null) {
                    usage.put(
                        "cacheReadInputTokens",
                        response.usage().cachedInputTokens()
                    );
                }
                JsonNode cacheWrite = response.metadata() == null
                    ? null
                    : response
                          .metadata()
                          .get(BedrockConverseMetadata.CACHE_WRITE_INPUT_TOKENS.key());
                // Cache writes come from provider metadata and are copied only when numeric.
                if (cacheWrite != null && cacheWrite.isNumber()) {
                    usage.put("cacheWriteInputTokens", cacheWrite.asInt());
                }
                frames.add(
                    frame(
                        "metadata",
                        (ObjectNode) JNF.objectNode().set("usage", usage)
                    )
                );
            }

            return frames;
        }

        private StreamChunk frame(String eventName, ObjectNode payload) {
            // Each frame is a single-key object named after its event, such as
            // {"contentBlockStop":{"contentBlockIndex":2}}.
            return StreamChunk.of(JNF.objectNode().set(eventName, payload));
        }
    }
}
