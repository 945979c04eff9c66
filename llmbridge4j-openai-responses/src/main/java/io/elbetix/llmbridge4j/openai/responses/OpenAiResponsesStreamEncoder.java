/*
 * Turns a stream of canonical OrEvent values into Responses-API server-sent-event frames. chunks()
 * creates a fresh State for each subscription, and State.encode switches on the event type, builds
 * a JSON payload and passes it to State.frame, which stamps the event type and a per-stream
 * sequence number; apply then serializes each chunk as "event:/data:" text. State keeps one item
 * id per output index, so every frame about the same output slot carries the same id. In relay
 * mode it also remembers emitted output items and overlays them onto later lifecycle snapshots.
 * Dropped or unrepresentable data is reported to the LossSink, with duplicates filtered per
 * stream.
 */
package io.elbetix.llmbridge4j.openai.responses;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.deployment.EmissionDirection;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.internal.fidelity.LossPostProcessor;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.spi.LossSink;
import io.elbetix.llmbridge4j.core.or.v1.spi.RelayStreamEgressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamChunk;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamEgressSpec;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.elbetix.llmbridge4j.core.util.RelayCargo;
import io.elbetix.llmbridge4j.openai.common.OpenAiErrorEnvelopes;
import io.elbetix.llmbridge4j.openai.common.OpenAiResponseConstruction;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * Encoder from OR events to Responses API SSE frames.
 */
public final class OpenAiResponsesStreamEncoder
        implements FlowableTransformer<OrEvent, String> {
    /**
     * Reason code on the loss event reported when a ProviderEvent whose provider is not
     * "openai-responses" is dropped instead of framed.
     */
    static final String FOREIGN_PROVIDER_EVENT_DROP_REASON =
            "openai_responses_foreign_provider_event_unrepresentable";

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;
    /**
     * Root keys that failureFrame removes from the mapped response before it sets the error
     * envelope, so these values do not also remain at the root beside the "error" object.
     */
    private static final List<String> FAILURE_FRAME_CONSUMED_ROOT_CARGO_KEYS =
            List.of("error_type", "error_code", "error_param");

    private final ObjectMapper mapper;
    private final OpenAiResponsesResponseMapper responseMapper;
    /**
     * When true, provider event payloads are deep-copied instead of having relay cargo stripped,
     * and output items are remembered and overlaid onto snapshots. Foreign-metadata accounting for
     * responses and items is also skipped, and usage is checked only on error responses.
     */
    private final boolean relay;
    private final LossSink lossSink;
    private final OpenAiResponseConstruction responseConstruction;
    /**
     * Passed to constructStream for lifecycle responses without an error; null when built through
     * the public two-argument constructor.
     */
    private final @Nullable String fallbackModel;

    /**
     * Public entry point: non-relay, losses discarded through LossSink.NOOP, system response
     * construction and no fallback model.
     */
    public OpenAiResponsesStreamEncoder(ObjectMapper mapper, OpenAiResponsesResponseMapper responseMapper) {
        this(mapper, responseMapper, false, LossSink.NOOP, OpenAiResponseConstruction.system(), null);
    }

    OpenAiResponsesStreamEncoder(
            ObjectMapper mapper,
            OpenAiResponsesResponseMapper responseMapper,
            StreamEgressSpec spec) {
        this(mapper, responseMapper, spec, OpenAiResponseConstruction.system());
    }

    OpenAiResponsesStreamEncoder(
            ObjectMapper mapper,
            OpenAiResponsesResponseMapper responseMapper,
            RelayStreamEgressSpec spec) {
        this(mapper, responseMapper, spec, OpenAiResponseConstruction.system());
    }

    /**
     * Every other constructor delegates here; the spec-based constructors take the loss sink and
     * fallback model from the spec, and the relay flag comes from the spec type.
     */
    private OpenAiResponsesStreamEncoder(
            ObjectMapper mapper,
            OpenAiResponsesResponseMapper responseMapper,
            boolean relay,
            LossSink lossSink,
            OpenAiResponseConstruction responseConstruction,
            @Nullable String fallbackModel) {
        this.mapper = mapper;
        this.responseMapper = responseMapper;
        this.relay = relay;
        this.lossSink = lossSink;
        this.responseConstruction = responseConstruction;
        this.fallbackModel = fallbackModel;
    }

    /**
     * Non-relay variant: a plain StreamEgressSpec always yields relay=false.
     */
    OpenAiResponsesStreamEncoder(
            ObjectMapper mapper,
            OpenAiResponsesResponseMapper responseMapper,
            StreamEgressSpec spec,
            OpenAiResponseConstruction responseConstruction) {
        this(mapper, responseMapper, false, spec.losses(), responseConstruction, spec.fallbackModel());
    }

    /**
     * Relay variant: a RelayStreamEgressSpec always yields relay=true.
     */
    OpenAiResponsesStreamEncoder(
            ObjectMapper mapper,
            OpenAiResponsesResponseMapper responseMapper,
            RelayStreamEgressSpec spec,
            OpenAiResponseConstruction responseConstruction) {
        this(mapper, responseMapper, true, spec.losses(), responseConstruction, spec.fallbackModel());
    }

    /**
     * Flowable.defer builds a new State on each subscription, so sequence numbers restart at 0 and
     * item-id maps are not shared between subscribers or resubscriptions. concatMapIterable
     * flattens each event's zero-or-one chunk list in event order, which keeps sequence_number
     * increasing by one per emitted frame.
     */
    public FlowableTransformer<OrEvent, StreamChunk> chunks() {
        return events -> Flowable.<StreamChunk>defer(() -> {
            State state = new State();
            return events.concatMapIterable(state::encode);
        });
    }

    @Override
    public Flowable<String> apply(Flowable<OrEvent> events) {
        // Serializes each chunk produced by chunks() into SSE text, one string per frame.
        return events.compose(chunks()).map(streamChunk -> frame(streamChunk));
    }

    /**
     * Builds the SSE text block. For example, the chunk for "response.created" becomes "event:
     * response.created", a newline, "data: " followed by the JSON payload, and a blank line. A
     * serialization failure is wrapped in an UncheckedIOException, so it reaches the subscriber as
     * a stream error.
     */
    private String frame(StreamChunk chunk) {
        try {
            return "event: " + chunk.eventName()
                    + "\ndata: " + mapper.writeValueAsString(chunk.payload())
                    + "\n\n";
        } catch (Exception e) {
            throw new UncheckedIOException(
                    new IOException("Failed to serialize SSE frame for event: " + chunk.eventName(), e));
        }
    }

    /**
     * Per-subscription mutable state with no synchronization; concatMapIterable invokes encode for
     * one event at a time, so the maps and counter are only touched serially.
     */
    private final class State {
        /**
         * Supplies constructStream for lifecycle snapshots and syntheticItemId for output slots
         * that arrive without an explicit id, using the "resp_" prefix.
         */
        private final OpenAiResponseConstruction.Lifecycle construction =
                responseConstruction.lifecycle("resp_");
        /**
         * Incremented once for each frame built, so the first frame of a stream carries 0.
         */
        private int sequenceNumber = 0;
        /**
         * Output index to the first item id resolved for it; later frames for that index reuse
         * this id, even if they carry a different one.
         */
        private final Map<Integer, String> targetItemIds = new HashMap<>();
        /**
         * A TreeMap so relayOutput visits indices in ascending order; appending only works when an
         * index equals the current list size, so ascending order lets consecutive new indices
         * chain onto the end.
         */
        private final Map<Integer, Item> targetOutputItems = new TreeMap<>();
        /**
         * Output indices already reported as having an id conflict, limiting that loss to one
         * report per index.
         */
        private final Set<Integer> conflictingTargetItemIdSlots = new HashSet<>();
        /**
         * orPaths of metadata losses already reported, so a snapshot repeated in several lifecycle
         * events reports each foreign key once.
         */
        private final Set<String> metadataDroppedPaths = new HashSet<>();
        /**
         * Two-element [reasonCode, orPath] lists of losses already emitted by emitLosses; a list
         * is used because it compares by content.
         */
        private final Set<List<String>> emittedLossSlots = new HashSet<>();

        /**
         * accountMetadata runs before the switch, so metadata losses for an event are reported
         * before that event's own mapping losses. Each branch returns exactly one chunk, except a
         * foreign ProviderEvent, which returns an empty list.
         */
        private List<StreamChunk> encode(OrEvent event) {
            accountMetadata(event);
            return switch (event) {
                case OrEvent.Created c ->
                        List.of(lifecycleFrame("response.created", c.response()));
                case OrEvent.InProgress ip ->
                        List.of(lifecycleFrame("response.in_progress", ip.response()));
                // Built inline instead of through lifecycleFrame so the status can be overwritten;
                // the payload gets no "type" here, but frame adds it anyway.
                case OrEvent.Queued q -> {
                    ObjectNode d = JNF.objectNode();
                    List<LossEvent> losses = new ArrayList<>();
                    JsonNode resp = lifecycleResponse(q.response(), losses);
                    // Without an error, a Queued marker overrides the status to "queued".
                    if (resp instanceof ObjectNode respNode && q.response().error() == null) {
                        respNode.put("status", "queued");
                    }
                    d.set("response", resp);
                    emitLosses(losses);
                    yield List.of(frame("response.queued", d));
                }
                case OrEvent.Incomplete inc ->
                        List.of(lifecycleFrame("response.incomplete", inc.response()));
                case OrEvent.Completed comp ->
                        List.of(lifecycleFrame("response.completed", comp.response()));
                case OrEvent.Failed f -> {
                    // A null response, or any status other than CANCELLED, is framed as
                    // "response.failed"; only a cancelled status switches the event name.
                    String eventType = f.response() != null
                            && f.response().status() == ResponseStatus.CANCELLED
                                    ? "response.cancelled"
                                    : "response.failed";
                    yield List.of(failureFrame(eventType, f.response()));
                }
                case OrEvent.Error err -> {
                    ObjectNode d = JNF.objectNode();
                    // Error fields are wrapped under `error`; each field is gated
                    // so sparse inputs don't introduce nulls.
                    var errNode = JNF.objectNode();
                    if (err.error().type() != null) errNode.put("type", err.error().type());
                    if (err.error().code() != null) errNode.put("code", err.error().code());
                    if (err.error().message() != null) errNode.put("message", err.error().message());
                    if (err.error().param() != null) errNode.put("param", err.error().param());
                    d.set("error", errNode);
                    // frame adds "type": "error" and the sequence number ahead of the error
                    // object.
                    yield List.of(frame("error", d));
                }

                case OrEvent.OutputItemAdded added ->
                        List.of(outputItemFrame("response.output_item.added", added.outputIndex(), added.item()));
                case OrEvent.OutputItemDone done ->
                        List.of(outputItemFrame("response.output_item.done", done.outputIndex(), done.item()));
                case OrEvent.ContentPartAdded cpa ->
                        List.of(contentPartFrame("response.content_part.added",
                                cpa.itemId(), cpa.outputIndex(), cpa.contentIndex(), cpa.part()));
                case OrEvent.ContentPartDone cpd ->
                        List.of(contentPartFrame("response.content_part.done",
                                cpd.itemId(), cpd.outputIndex(), cpd.contentIndex(), cpd.part()));

                // item_id is resolved through targetItemId, so deltas carry the same id that the
                // output_item.added frame for this output index carried, even when the event's own
                // id is blank.
                case OrEvent.OutputTextDelta otd -> {
                    ObjectNode d = JNF.objectNode();
                    d.put("type", "response.output_text.delta");
                    d.put("item_id", targetItemId(otd.itemId(), otd.outputIndex()));
                    d.put("output_index", otd.outputIndex());
                    d.put("content_index", otd.contentIndex());
                    d.put("delta", otd.delta());
                    // Re-emit `obfuscation` from providerMetadata if present
                    if (otd.providerMetadata() != null) {
                        JsonNode obf = otd.providerMetadata().get("openai-responses:obfuscation");
                        if (obf != null && !obf.isNull()) {
                            d.set("obfuscation", obf);
                        }
                    }
                    yield List.of(frame("response.output_text.delta", d));
                }
                case OrEvent.OutputTextDone otdone -> {
                    ObjectNode d = JNF.objectNode();
                    d.put("type", "response.output_text.done");
                    d.put("item_id", targetItemId(otdone.itemId(), otdone.outputIndex()));
                    d.put("output_index", otdone.outputIndex());
                    d.put("content_index", otdone.contentIndex());
                    d.put("text", otdone.text());
                    yield List.of(frame("response.output_text.done", d));
                }
                // Function call argument events carry no content_index, only the output slot.
                case OrEvent.FunctionCallArgumentsDelta fcad -> {
                    ObjectNode d = JNF.objectNode();
                    d.put("type", "response.function_call_arguments.delta");
                    d.put("item_id", targetItemId(fcad.itemId(), fcad.outputIndex()));
                    d.put("output_index", fcad.outputIndex());
                    d.put("delta", fcad.delta());
                    yield List.of(frame("response.function_call_arguments.delta", d));
                }
                case OrEvent.FunctionCallArgumentsDone fcadone -> {
                    ObjectNode d = JNF.objectNode();
                    d.put("type", "response.function_call_arguments.done");
                    d.put("item_id", targetItemId(fcadone.itemId(), fcadone.outputIndex()));
                    d.put("output_index", fcadone.outputIndex());
                    d.put("arguments", fcadone.arguments());
                    yield List.of(frame("response.function_call_arguments.done", d));
                }
                case OrEvent.RefusalDelta rd -> {
                    ObjectNode d = JNF.objectNode();
                    d.put("type", "response.refusal.delta");
                    d.put("item_id", targetItemId(rd.itemId(), rd.outputIndex()));
                    d.put("output_index", rd.outputIndex());
                    d.put("content_index", rd.contentIndex());
                    d.put("delta", rd.delta());
                    yield List.of(frame("response.refusal.delta", d));
                }
                case OrEvent.RefusalDone rdone -> {
                    ObjectNode d = JNF.objectNode();
                    d.put("type", "response.refusal.done");
                    d.put("item_id", targetItemId(rdone.itemId(), rdone.outputIndex()));
                    d.put("output_index", rdone.outputIndex());
                    d.put("content_index", rdone.contentIndex());
                    d.put("refusal", rdone.refusal());
                    yield List.of(frame("response.refusal.done", d));
                }
                // Canonical reasoning deltas are emitted under the reasoning_text event names.
                case OrEvent.ReasoningDelta resd -> {
                    ObjectNode d = JNF.objectNode();
                    d.put("type", "response.reasoning_text.delta");
                    d.put("item_id", targetItemId(resd.itemId(), resd.outputIndex()));
                    d.put("output_index", resd.outputIndex());
                    d.put("content_index", resd.contentIndex());
                    d.put("delta", resd.delta());
                    yield List.of(frame("response.reasoning_text.delta", d));
                }
                case OrEvent.ReasoningDone resdone -> {
                    ObjectNode d = JNF.objectNode();
                    d.put("type", "response.reasoning_text.done");
                    d.put("item_id", targetItemId(resdone.itemId(), resdone.outputIndex()));
                    d.put("output_index", resdone.outputIndex());
                    d.put("content_index", resdone.contentIndex());
                    d.put("text", resdone.text());
                    yield List.of(frame("response.reasoning_text.done", d));
                }
                case OrEvent.ReasoningSummaryDelta rsd -> {
                    ObjectNode d = JNF.objectNode();
                    d.put("type", "response.reasoning_summary_text.delta");
                    d.put("item_id", targetItemId(rsd.itemId(), rsd.outputIndex()));
                    d.put("output_index", rsd.outputIndex());
                    d.put("summary_index", rsd.summaryIndex());
                    d.put("delta", rsd.delta());
                    yield List.of(frame("response.reasoning_summary_text.delta", d));
                }
                case OrEvent.ReasoningSummaryDone rsdo -> {
                    ObjectNode d = JNF.objectNode();
                    d.put("type", "response.reasoning_summary_text.done");
                    d.put("item_id", targetItemId(rsdo.itemId(), rsdo.outputIndex()));
                    d.put("output_index", rsdo.outputIndex());
                    d.put("summary_index", rsdo.summaryIndex());
                    d.put("text", rsdo.text());
                    yield List.of(frame("response.reasoning_summary_text.done", d));
                }
                // The loss path points at /output/N/summary/M instead of /content/, so losses from
                // mapping a summary part name the summary slot. The "part" field is omitted when
                // the mapper returns null.
                case OrEvent.ReasoningSummaryPartAdded rspa -> {
                    ObjectNode d = JNF.objectNode();
                    d.put("type", "response.reasoning_summary_part.added");
                    d.put("item_id", targetItemId(rspa.itemId(), rspa.outputIndex()));
                    d.put("output_index", rspa.outputIndex());
                    d.put("summary_index", rspa.summaryIndex());
                    ObjectNode partNode = contentPartNode(
                            rspa.part(),
                            "/output/" + rspa.outputIndex() + "/summary/" + rspa.summaryIndex());
                    if (partNode != null) {
                        d.set("part", partNode);
                    }
                    yield List.of(frame("response.reasoning_summary_part.added", d));
                }
                case OrEvent.ReasoningSummaryPartDone rspd -> {
                    ObjectNode d = JNF.objectNode();
                    d.put("type", "response.reasoning_summary_part.done");
                    d.put("item_id", targetItemId(rspd.itemId(), rspd.outputIndex()));
                    d.put("output_index", rspd.outputIndex());
                    d.put("summary_index", rspd.summaryIndex());
                    ObjectNode partNode = contentPartNode(
                            rspd.part(),
                            "/output/" + rspd.outputIndex() + "/summary/" + rspd.summaryIndex());
                    if (partNode != null) {
                        d.set("part", partNode);
                    }
                    yield List.of(frame("response.reasoning_summary_part.done", d));
                }
                case OrEvent.OutputTextAnnotationAdded otaa -> {
                    ObjectNode d = JNF.objectNode();
                    d.put("type", "response.output_text.annotation.added");
                    d.put("item_id", targetItemId(otaa.itemId(), otaa.outputIndex()));
                    d.put("output_index", otaa.outputIndex());
                    d.put("content_index", otaa.contentIndex());
                    d.put("annotation_index", otaa.annotationIndex());
                    // `annotation` is the canonical Citation re-emitted in
                    // OpenAI-Responses wire shape via the response mapper.
                    // Gate the `annotation` field on emitAnnotation returning
                    // a non-null node.
                    if (otaa.citation() != null) {
                        ObjectNode emitted = responseMapper.emitAnnotation(otaa.citation());
                        if (emitted != null) {
                            d.set("annotation", emitted);
                        }
                    }

                    yield List.of(frame("response.output_text.annotation.added", d));
                }

                // A provider event from another provider is reported as DROPPED with its data as
                // the lost value and produces no frame. An event from this provider is re-emitted
                // under its own event name.
                case OrEvent.ProviderEvent pe -> {
                    if (!"openai-responses".equals(pe.provider())) {
                        emitLosses(List.of(new LossEvent(
                                pe.provider(),
                                "openai-responses",
                                "/provider_event/" + pe.eventType(),
                                LossCategory.DROPPED,
                                FOREIGN_PROVIDER_EVENT_DROP_REASON,
                                pe.data(),
                                null,
                                false,
                                null,
                                PathDomain.CANONICAL,
                                Phase.EGRESS,
                                null)));
                        yield List.of();
                    }
                    ObjectNode d = JNF.objectNode();
                    // When the data is not a JSON object, or stripping yields a non-object, the
                    // frame holds only type and sequence_number. In relay mode the payload is
                    // deep-copied before item_id is added, so the event's own node is not mutated.
                    if (pe.data() instanceof ObjectNode obj) {
                        JsonNode payload = relay
                                ? obj.deepCopy()
                                : RelayCargo.strip(obj, EmissionDirection.RESPONSE);
                        if (payload instanceof ObjectNode payloadObject) {
                            addTargetItemIdToProviderProgress(pe.eventType(), payloadObject);
                            d.setAll(payloadObject);
                        }
                    }
                    // frame removes any "type" or "sequence_number" copied from the payload and
                    // writes its own, so the provider's event type and the stream counter win.
                    yield List.of(frame(pe.eventType(), d));
                }
            };
        }

        /**
         * With a null response, the frame carries only type and sequence_number; mapping losses
         * are emitted before the frame is built.
         */
        private StreamChunk lifecycleFrame(String eventType, LlmResponse response) {
            List<LossEvent> losses = new ArrayList<>();
            ObjectNode d = JNF.objectNode();
            d.put("type", eventType);
            if (response != null) d.set("response", lifecycleResponse(response, losses));
            emitLosses(losses);
            return frame(eventType, d);
        }

        /**
         * Only error-free responses go through constructStream with the fallback model; responses
         * with an error are mapped as given. In relay mode, the snapshot's output is first
         * overlaid with the items already streamed, and in both modes output ids are rewritten so
         * they match the ids used in earlier item frames.
         */
        private JsonNode lifecycleResponse(LlmResponse response, List<LossEvent> losses) {
            if (response.error() == null) {
                response = construction.constructStream(response, fallbackModel);
            }
            JsonNode responseNode = relay
                    ? responseMapper.fromCanonical(
                            response.toBuilder().output(relayOutput(response.output())).build(),
                            true,
                            losses)
                    : responseMapper.fromCanonical(response, false, losses);
            normalizeOutputItemIds(responseNode);
            return responseNode;
        }

        /**
         * Overlays remembered output_item frames onto a snapshot's output. Example: snapshot [A,
         * B] with remembered {0: X, 2: Y, 5: Z} gives [X, B, Y]. X replaces A, Y is appended
         * because 2 equals the size, and Z is skipped because index 5 would leave a gap.
         */
        private List<Item> relayOutput(List<Item> snapshotOutput) {
            List<Item> output = new ArrayList<>(snapshotOutput);
            targetOutputItems.forEach((outputIndex, item) -> {
                if (outputIndex < output.size()) {
                    output.set(outputIndex, item);
                } else if (outputIndex == output.size()) {
                    output.add(item);
                }
            });
            return output;
        }

        /**
         * Without an error, this is an ordinary lifecycle frame. With one, the response is mapped
         * with the error cleared and without success construction, ids are normalized and the
         * consumed cargo keys are removed. The "error" field is then taken from the envelope that
         * OpenAiErrorEnvelopes builds from the original response, and losses from both mappings
         * are emitted together.
         */
        private StreamChunk failureFrame(String eventType, LlmResponse response) {
            if (response == null || response.error() == null) {
                return lifecycleFrame(eventType, response);
            }
            ObjectNode d = JNF.objectNode();
            d.put("type", eventType);
            List<LossEvent> losses = new ArrayList<>();
            LlmResponse withoutError = response.toBuilder().error(null).build();
            if (relay) {
                withoutError = withoutError.toBuilder()
                        .output(relayOutput(withoutError.output()))
                        .build();
            }
            ObjectNode respNode = (ObjectNode) responseMapper.fromCanonicalWithoutSuccessConstruction(
                    withoutError,
                    relay,
                    losses);
            normalizeOutputItemIds(respNode);
            respNode.remove(FAILURE_FRAME_CONSUMED_ROOT_CARGO_KEYS);
            respNode.set("error", OpenAiErrorEnvelopes.emitErrorEnvelope(
                            response,
                            "openai-responses",
                            losses)
                    .get("error"));
            d.set("response", respNode);
            emitLosses(losses);
            return frame(eventType, d);
        }

        /**
         * In relay mode the item is remembered by output index, so later lifecycle snapshots
         * reflect it; an item seen again at the same index replaces the earlier one. The item's id
         * is overwritten with the slot's resolved id, and when the mapper returns null the frame
         * has no "item" field.
         */
        private StreamChunk outputItemFrame(String eventType, int outputIndex, Item item) {
            if (relay && item != null) {
                targetOutputItems.put(outputIndex, item);
            }
            List<LossEvent> losses = new ArrayList<>();
            ObjectNode d = JNF.objectNode();
            d.put("type", eventType);
            d.put("output_index", outputIndex);
            ObjectNode itemNode = responseMapper.emitOutputItem(
                    item,
                    relay,
                    "/output/" + outputIndex,
                    losses);
            if (itemNode != null) {
                // A null item has no id to offer, so the slot's stored id is used, or a synthetic
                // one if the slot is new.
                itemNode.put("id", targetItemId(item == null ? null : item.id(), outputIndex));
                d.set("item", itemNode);
            }
            emitLosses(losses);
            return frame(eventType, d);
        }

        /**
         * Shared by content_part.added and content_part.done; the part's loss path is
         * /output/N/content/M, and "part" is omitted when the mapper returns null.
         */
        private StreamChunk contentPartFrame(
                String eventType,
                String itemId,
                int outputIndex,
                int contentIndex,
                ContentPart part) {
            ObjectNode d = JNF.objectNode();
            d.put("type", eventType);
            d.put("item_id", targetItemId(itemId, outputIndex));
            d.put("output_index", outputIndex);
            d.put("content_index", contentIndex);
            ObjectNode partNode = contentPartNode(part, "/output/" + outputIndex + "/content/" + contentIndex);
            if (partNode != null) {
                d.set("part", partNode);
            }
            return frame(eventType, d);
        }

        /**
         * Resolves one stable id per output index. Null or blank ids count as absent. The first
         * call for an index fixes the id: the explicit id if present, otherwise
         * construction.syntheticItemId. Example: index 0 is first seen with "msg_1" and later with
         * "msg_2"; both calls return "msg_1", and one DROPPED loss is reported at /output/0/id.
         * The conflict set is only updated when the sink is enabled, because of short-circuit
         * evaluation.
         */
        private String targetItemId(String explicitItemId, int outputIndex) {
            String normalizedItemId = explicitItemId == null || explicitItemId.isBlank()
                    ? null
                    : explicitItemId;
            String existing = targetItemIds.get(outputIndex);
            if (existing != null) {
                if (normalizedItemId != null && !existing.equals(normalizedItemId)
                        && lossSink.enabled()
                        && conflictingTargetItemIdSlots.add(outputIndex)) {
                    lossSink.emit(new LossEvent(
                            "openai-responses",
                            "openai-responses",
                            "/output/" + outputIndex + "/id",
                            LossCategory.DROPPED,
                            "openai_responses_stream_item_id_conflict",
                            null,
                            null,
                            false,
                            null,
                            PathDomain.CANONICAL,
                            Phase.EGRESS,
                            null));
                }
                return existing;
            }
            String resolved = normalizedItemId != null ? normalizedItemId
                    : construction.syntheticItemId(outputIndex);
            targetItemIds.put(outputIndex, resolved);
            return resolved;
        }

        /**
         * Rewrites the "id" of every object element in the response's output array with the
         * resolved id for its position; a missing or non-textual id counts as absent. Nothing
         * changes when the node is not an object or has no output array.
         */
        private void normalizeOutputItemIds(JsonNode responseNode) {
            if (!(responseNode instanceof ObjectNode root)
                    || !(root.get("output") instanceof ArrayNode output)) {
                return;
            }
            for (int outputIndex = 0; outputIndex < output.size(); outputIndex++) {
                if (output.get(outputIndex) instanceof ObjectNode item) {
                    String explicitItemId = item.path("id").isTextual()
                            ? item.get("id").textValue()
                            : null;
                    item.put("id", targetItemId(explicitItemId, outputIndex));
                }
            }
        }

        /**
         * Only hosted-tool progress events are touched. output_index must be an integral number
         * that fits in an int, or the payload is left as is. item_id is then set, or added when
         * missing, to the slot's resolved id, so these events agree with the item frames.
         */
        private void addTargetItemIdToProviderProgress(String eventType, ObjectNode payload) {
            if (!isHostedToolProgressEvent(eventType)) {
                return;
            }
            JsonNode outputIndexNode = payload.get("output_index");
            if (outputIndexNode == null
                    || !outputIndexNode.isIntegralNumber()
                    || !outputIndexNode.canConvertToInt()) {
                return;
            }
            int outputIndex = outputIndexNode.intValue();
            String explicitItemId = payload.get("item_id") != null
                    && payload.get("item_id").isTextual()
                            ? payload.get("item_id").textValue()
                    : null;
            payload.put("item_id", targetItemId(explicitItemId, outputIndex));
        }

        /**
         * Matches event names by family prefix, so every sub-event of these tool families is
         * covered.
         */
        private boolean isHostedToolProgressEvent(String eventType) {
            return eventType.startsWith("response.web_search_call.")
                    || eventType.startsWith("response.file_search_call.")
                    || eventType.startsWith("response.code_interpreter_call.")
                    || eventType.startsWith("response.code_interpreter_call_code.")
                    || eventType.startsWith("response.computer_call.")
                    || eventType.startsWith("response.image_generation_call.")
                    || eventType.startsWith("response.mcp_call.")
                    || eventType.startsWith("response.mcp_list_tools.")
                    || eventType.startsWith("response.mcp_approval_request.")
                    || eventType.startsWith("response.custom_tool_call_input.");
        }

        /**
         * Losses from mapping a single part are emitted immediately; the returned node may be
         * null.
         */
        private ObjectNode contentPartNode(ContentPart part, String path) {
            List<LossEvent> losses = new ArrayList<>();
            ObjectNode node = responseMapper.emitContentBlock(part, relay, path, losses);
            emitLosses(losses);
            return node;
        }

        /**
         * Does nothing while the sink is disabled. Otherwise each loss is emitted only the first
         * time its reason code and orPath pair appears in this stream, and its value is passed
         * through scrubLossValue first.
         */
        private void emitLosses(List<LossEvent> losses) {
            if (!lossSink.enabled()) {
                return;
            }
            for (LossEvent loss : losses) {
                if (emittedLossSlots.add(Arrays.asList(
                        loss.reasonCode(),
                        loss.orPath()))) {
                    lossSink.emit(LossPostProcessor.scrubLossValue(loss));
                }
            }
        }

        /**
         * Finds the response carried by lifecycle events; every other event type yields null.
         * Outside relay mode, foreign metadata on the response root and on function call items is
         * collected. Usage metadata is checked outside relay mode, or in relay mode only when the
         * response has an error, with a relay-specific reason code. Output item events are checked
         * per item outside relay mode. Each orPath is reported once per stream.
         */
        private void accountMetadata(OrEvent event) {
            if (!lossSink.enabled()) {
                return;
            }
            LlmResponse response = switch (event) {
                case OrEvent.Created e -> e.response();
                case OrEvent.InProgress e -> e.response();
                case OrEvent.Completed e -> e.response();
                case OrEvent.Incomplete e -> e.response();
                case OrEvent.Failed e -> e.response();
                case OrEvent.Queued e -> e.response();
                default -> null;
            };
            List<LossEvent> found = new ArrayList<>();
            if (response != null) {
                if (!relay) {
                    ProviderMetadata.enumerateForeignMetadata(
                            response.metadata(),
                            "/metadata",
                            "openai-responses:",
                            "openai-responses",
                            null,
                            found);
                    // The loop condition also guards against a null output list.
                    for (int i = 0; response.output() != null && i < response.output().size(); i++) {
                        enumerateItemMetadata(i, response.output().get(i), found);
                    }
                }
                if (!relay || response.error() != null) {
                    ProviderMetadata.enumerateForeignUsageMetadata(
                            response.usage(),
                            "openai-responses:",
                            "openai-responses",
                            relay
                                    ? "openai_responses_unrepresentable_relay_metadata"
                                    : null,
                            found);
                }
            } else if (!relay && event instanceof OrEvent.OutputItemAdded e) {
                enumerateItemMetadata(e.outputIndex(), e.item(), found);
            } else if (!relay && event instanceof OrEvent.OutputItemDone e) {
                enumerateItemMetadata(e.outputIndex(), e.item(), found);
            }
            for (LossEvent loss : found) {
                if (metadataDroppedPaths.add(loss.orPath())) {
                    lossSink.emit(LossPostProcessor.scrubLossValue(loss));
                }
            }
        }

        /**
         * Only FunctionCallItem provider metadata is inspected; other item types add nothing to
         * found.
         */
        private void enumerateItemMetadata(int outputIndex, Item item, List<LossEvent> found) {
            if (item instanceof FunctionCallItem fc) {
                ProviderMetadata.enumerateForeignMetadata(
                        fc.providerMetadata(),
                        "/output/" + outputIndex + "/provider_metadata",
                        "openai-responses:",
                        "openai-responses",
                        null,
                        found);
            }
        }

        /**
         * The type and sequence_number already in the data are removed and then written first on a
         * new node, so they lead the key order and cannot be overridden by payload values.
         * Example: the third frame of a stream gets sequence_number 2.
         */
        private StreamChunk frame(String eventType, ObjectNode data) {
            data.remove("type");
            data.remove("sequence_number");
            ObjectNode framed = JNF.objectNode();
            framed.put("type", eventType);
            framed.put("sequence_number", sequenceNumber++);
            framed.setAll(data);
            return StreamChunk.named(eventType, framed);
        }
    }
}
