/*
 * Turns a Flowable of raw Bedrock Converse stream text into OrEvents by passing each
 * newline-separated JSON frame through a StateMachine created for each subscription. The machine
 * routes each frame by its top-level member and builds up content blocks keyed by
 * contentBlockIndex. It then builds LlmResponse snapshots from the blocks finished so far,
 * together with the stop reason, usage and error facts. A messageStop only marks the terminal
 * event as pending: Completed or Incomplete is sent when metadata arrives or, failing that, when
 * upstream completes, while a stream exception sends Failed at once. Wrongly typed values are
 * reported as ingest losses, and protocol and transport facts feed one termination receipt per
 * subscription.
 */
package io.elbetix.llmbridge4j.bedrock.converse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.InputTokensDetails;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.CreatedAtProvenance;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseError;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.time.InstantSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Converts an AWS Bedrock Converse streaming body into {@link OrEvent}s. Each subscription gets its
 * own state machine.
 */
public final class BedrockConverseStreamTransformer implements FlowableTransformer<String, OrEvent> {

    /**
     * Shared by every subscription and passed to each StateMachine, which uses it only to parse
     * lines with readTree.
     */
    private final ObjectMapper mapper;
    /**
     * Read once per subscription, when the deferred pipeline is built, to stamp createdAt.
     */
    private final InstantSource clock;
    /**
     * Holds the loss and termination handles; each is checked for enabled() before most reporting.
     */
    private final StreamIngressSpec ingressSpec;

    /** Uses the system clock to stamp {@code createdAt}. */
    public BedrockConverseStreamTransformer(ObjectMapper mapper) {
        // Delegates to the three-argument constructor with StreamIngressSpec.DEFAULT, so both
        // shorter constructors end up there.
        this(mapper, InstantSource.system());
    }

    /** Uses the given {@link InstantSource} to stamp {@code createdAt}. */
    public BedrockConverseStreamTransformer(ObjectMapper mapper, InstantSource clock) {
        this(mapper, clock, StreamIngressSpec.DEFAULT);
    }

    /**
     * Injects ingest-loss and termination instrumentation.
     *
     * @param ingressSpec the loss and termination reporting handles
     */
    public BedrockConverseStreamTransformer(ObjectMapper mapper, InstantSource clock, StreamIngressSpec ingressSpec) {
        // The clock and ingressSpec are null-checked here; the mapper is stored as given.
        this.mapper = mapper;
        this.clock = Objects.requireNonNull(clock, "clock");
        this.ingressSpec = Objects.requireNonNull(ingressSpec, "ingressSpec");
    }

    /**
     * Produces a fresh StateMachine for each subscriber, so two subscriptions to the returned
     * Flowable never share block buffers, usage or terminal flags.
     */
    @Override
    public Flowable<OrEvent> apply(Flowable<String> upstream) {
        // defer runs the lambda at subscription time, so receivedAt is the moment of subscribing,
        // not the moment apply was called.
        return Flowable.defer(() -> {
            // Epoch seconds: the sub-second part of the instant is dropped before it becomes
            // createdAt.
            StateMachine sm = new StateMachine(mapper, clock.instant().getEpochSecond(), ingressSpec);
            // Order matters. Per-chunk events come first. The flushTerminal call is itself
            // deferred, so it runs only after upstream completes normally; an upstream error skips
            // it. doOnComplete therefore fires after any flushed terminal event. The three doOn
            // hooks all route to onTransportTermination, which sends at most one receipt.
            return upstream
                    .concatMapIterable(sm::onElement)
                    .concatWith(Flowable.defer(() -> Flowable.fromIterable(sm.flushTerminal())))
                    .doOnComplete(() -> sm.onTransportTermination(
                            StreamTerminationReceipt.TransportTermination.COMPLETED))
                    .doOnError(throwable -> sm.onTransportTermination(
                            StreamTerminationReceipt.TransportTermination.ERRORED))
                    .doOnCancel(() -> sm.onTransportTermination(
                            StreamTerminationReceipt.TransportTermination.CANCELLED));
        });
    }

    /** Per-subscription mutable state. */
    private static final class StateMachine {
        /**
         * Used only by parse.
         */
        private final ObjectMapper mapper;
        /**
         * Epoch seconds captured at subscription; copied into every snapshot as createdAt with
         * RECEPTION provenance.
         */
        private final long receivedAt;

        /**
         * Overwritten by a valid messageStart role. snapshot does not read it.
         */
        private String role = "assistant";
        /**
         * Moves to FAILED on a stream exception, or to the mapped stop-reason status on the first
         * valid messageStop.
         */
        private ResponseStatus status = ResponseStatus.IN_PROGRESS;
        /**
         * Set only by the first valid messageStop. While null, snapshots carry no stop-reason
         * metadata.
         */
        private String stopReason = null;
        /**
         * Token counts stay null until one metadata frame supplies usable inputTokens and
         * outputTokens together; see captureUsage.
         */
        private Integer inputTokens = null;
        private Integer outputTokens = null;
        private Integer totalTokens = null;
        private Integer cacheReadInputTokens = null;
        private Integer cacheWriteInputTokens = null;
        /**
         * Set by onExceptionEvent only when the exception carries a text message.
         */
        private ResponseError error = null;
        /**
         * Bedrock's stream-error envelope fields, kept only when they parse with the expected JSON
         * type.
         */
        private Integer streamErrorOriginalStatusCode = null;
        private String streamErrorOriginalMessage = null;

        /**
         * Items in the order their blocks stopped, not in index order. Each snapshot copies this
         * list, so earlier snapshots never see items added later.
         */
        private final List<Item> completedItems = new ArrayList<>();

        /** {@code contentBlockIndex} → block acc. */
        private static final class BlockState {
            String type; // "text", "tool_use" or "reasoning"
            /**
             * Holds the accumulated text, the reasoning text or the raw tool-argument JSON
             * fragments, depending on type.
             */
            StringBuilder buffer;
            /**
             * Filled only for tool_use blocks opened by a contentBlockStart that has both an id
             * and a name.
             */
            String toolUseId;
            String toolName;
            // Bedrock `signature` for reasoning blocks — captured from the reasoningContent
            // delta during streaming; finalised onto the {@link ReasoningItem} when the block stops.
            String signature;
            // Concatenated `redactedContent` for redacted reasoning blocks. Finalised onto a
            // `ReasoningItem` that carries it verbatim.
            StringBuilder redacted;
        }

        /**
         * An entry exists from the block's start (or first delta) until its contentBlockStop
         * removes it, so a repeated stop for the same index finds nothing.
         */
        private final Map<Integer, BlockState> blocks = new HashMap<>();

        /**
         * The order we MUST emit terminal events:
         *
         * <ol>
         *   <li>{@code messageStop} sets {@code terminalPending} (we know the status).
         *   <li>{@code metadata} arrives next in AWS's typical order, with usage.
         *       We emit the terminal event after capturing usage.
         *   <li>If {@code metadata} is missing or arrives on a different chunk,
         *       {@link #flushTerminal} drains whatever's pending at stream end.
         * </ol>
         */
        private boolean terminalPending = false;

        /**
         * Set once a Failed, Completed or Incomplete event has been returned. After that,
         * transition drops every later frame and flushTerminal returns nothing.
         */
        private boolean terminalEmitted = false;

        // -- Fidelity: ingest-loss instrumentation, all opt-in ---------------------

        private final StreamIngressSpec ingressSpec;

        /**
         * Skipped native members already reported, keyed by reason code plus path. Distinct members
         * at the same path still enter.
         */
        private final Set<String> skippedMembers = new HashSet<>();

        // -- Stream-termination facts: operational evidence, all opt-in -------------

        private volatile StreamTerminationReceipt.ProviderTerminal providerTerminal =
                StreamTerminationReceipt.ProviderTerminal.NONE;
        /**
         * volatile because onTransportTermination may read these from whichever thread delivers
         * cancellation; other fields are touched only on the element path.
         */
        private volatile StreamTerminationReceipt.ProtocolStatus protocolStatus =
                StreamTerminationReceipt.ProtocolStatus.VALID;
        /**
         * compareAndSet on this flag makes the receipt a one-shot even if completion and
         * cancellation race.
         */
        private final AtomicBoolean terminationEmitted = new AtomicBoolean();
        /**
         * Set by the first messageStop that has a text stopReason. From then on, frames other than
         * metadata and messageStop are recorded as protocol violations.
         */
        private boolean terminalSeen = false;

        /** Malformed-JSON observer, asserted only when the receipt is enabled. */
        private final Runnable malformedObserver;

        /**
         * The disabled-receipt branch builds a no-op observer up front, so parse can call it
         * without checking the flag on every malformed line.
         */
        StateMachine(ObjectMapper mapper, long receivedAt, StreamIngressSpec ingressSpec) {
            this.ingressSpec = ingressSpec;
            this.mapper = mapper;
            this.receivedAt = receivedAt;
            // A disabled receipt never asserts.
            this.malformedObserver = ingressSpec.terminations().enabled()
                    ? () -> updateProtocol(StreamTerminationReceipt.ProtocolStatus.MALFORMED)
                    : () -> {};
        }

        /**
         * A chunk may hold several frames separated by newlines; each non-blank line goes through
         * transition, and the events are concatenated in line order. Each line must be a whole
         * JSON frame: a frame split across two chunks parses as two malformed lines.
         */
        Iterable<OrEvent> onElement(String chunk) {
            // Null or empty chunks yield no events and touch no state.
            if (chunk == null || chunk.isEmpty()) {
                return Collections.emptyList();
            }
            List<OrEvent> out = new ArrayList<>();
            // The limit of -1 keeps trailing empty strings; they, and lines of only whitespace,
            // are skipped by the blank check.
            for (String line : chunk.split("\n", -1)) {
                if (line.isBlank()) {
                    continue;
                }
                for (OrEvent e : transition(line)) {
                    out.add(e);
                }
            }
            return out;
        }

        /**
         * Handles one line. It parses the line, notes any protocol violation, and then dispatches
         * on the first top-level member found. Members are checked in this order: messageStart,
         * contentBlockStart, contentBlockDelta, contentBlockStop, messageStop, metadata, then
         * exception members. A frame carrying two members is handled only as the first of them.
         */
        Iterable<OrEvent> transition(String line) {
            // Checked before parsing, so nothing after the terminal event is parsed or reported as
            // a loss; only the protocol status changes.
            if (terminalEmitted) {
                // A frame after the terminal event is a malformed stream; observe and drop.
                updateProtocol(StreamTerminationReceipt.ProtocolStatus.EVENT_AFTER_TERMINAL);
                return Collections.emptyList();
            }
            JsonNode event = parse(line);
            // Valid JSON that is not an object, such as an array or a number, is dropped silently
            // and is not marked malformed; only readTree failures are.
            if (event == null || !event.isObject()) {
                return Collections.emptyList();
            }

            // After a messageStop, any frame other than metadata or another messageStop is a
            // protocol violation: a stream exception counts as a second terminal, anything else
            // as an event after the terminal. A repeated messageStop is recorded in
            // {@link #onMessageStop}.
            if (terminalSeen
                    && !event.has("metadata")
                    && !event.has("messageStop")) {
                boolean isException = false;
                for (String member : BedrockConverseStreamEncoder.EXCEPTION_MEMBERS) {
                    if (event.has(member)) {
                        isException = true;
                        break;
                    }
                }
                updateProtocol(isException
                        ? StreamTerminationReceipt.ProtocolStatus.MULTIPLE_TERMINALS
                        : StreamTerminationReceipt.ProtocolStatus.EVENT_AFTER_TERMINAL);
            }

            if (event.has("messageStart")) {
                return onMessageStart(event.get("messageStart"));
            }
            if (event.has("contentBlockStart")) {
                return onContentBlockStart(event.get("contentBlockStart"));
            }
            if (event.has("contentBlockDelta")) {
                return onContentBlockDelta(event.get("contentBlockDelta"));
            }
            if (event.has("contentBlockStop")) {
                return onContentBlockStop(event.get("contentBlockStop"));
            }
            if (event.has("messageStop")) {
                return onMessageStop(event.get("messageStop"));
            }
            if (event.has("metadata")) {
                return onMetadata(event.get("metadata"));
            }
            // Only reached when none of the modeled members is present; the first matching
            // exception member wins.
            for (String member : BedrockConverseStreamEncoder.EXCEPTION_MEMBERS) {
                if (event.has(member)) {
                    return onExceptionEvent(member, event.get(member));
                }
            }
            // Unknown / unmodeled event types — neither part of the streaming surface this adapter
            // mirrors nor a recognized exception. Reported once per event name.
            reportSkipped("/" + firstFieldName(event),
                    "bedrock_converse_unmodeled_stream_event",
                    firstFieldName(event));
            return Collections.emptyList();
        }

        /** Name of the first field of {@code event}, or {@code "(empty)"} on an empty object. */
        private static String firstFieldName(JsonNode event) {
            // Relies on Jackson keeping field order as parsed, so "first" means the first member
            // written in the frame.
            Iterator<String> names = event.fieldNames();
            return names.hasNext() ? names.next() : "(empty)";
        }

        /**
         * Reports one skipped stream element, deduplicated by reason code plus path.
         *
         * @param dedupPath the loss path, also part of the dedup key
         * @param reasonCode the {@code bedrock_converse_*} reason
         * @param member the member/field name published as the diagnostic value
         */
        private void reportSkipped(String dedupPath, String reasonCode, String member) {
            // The enabled check comes first, so with losses disabled the dedup set never grows.
            if (!ingressSpec.losses().enabled()) {
                return;
            }
            // Set.add returns false for a key already present, and that is what suppresses
            // repeats. The key joins reason and path without a separator.
            if (!skippedMembers.add(reasonCode + dedupPath)) {
                return;
            }
            ingressSpec.losses()
                    .emit(LossEvent.dropped(
                            "bedrock-converse",
                            dedupPath,
                            reasonCode,
                            TextNode.valueOf(member),
                            PathDomain.NATIVE_SOURCE,
                            Phase.INGEST));
        }

        /**
         * Returns the text of value, or null. An absent member (Java null) yields null without any
         * report; a present but non-text value, including JSON null, is reported as an unusable
         * value and also yields null. Callers treat null as "skip this frame".
         */
        private String strictText(JsonNode value, String path, String stem) {
            if (value == null) {
                return null;
            }
            if (value.isTextual()) {
                return value.textValue();
            }
            reportUnusable(value, path, stem);
            return null;
        }

        /**
         * Same contract as strictText, but for integers: a value that
         * JsonNumbers.isRepresentableAsInt rejects is reported and yields null, so a non-numeric
         * or out-of-range count never reaches intValue.
         */
        private Integer strictInt(JsonNode value, String path, String stem) {
            if (value == null) {
                return null;
            }
            if (JsonNumbers.isRepresentableAsInt(value)) {
                return value.intValue();
            }
            reportUnusable(value, path, stem);
            return null;
        }

        /**
         * The reason code is built from the stem, e.g. stem "usage" gives
         * "bedrock_converse_usage_unusable_value". Unlike reportSkipped there is no dedup, and the
         * offending JSON value is published as-is.
         */
        private void reportUnusable(JsonNode value, String path, String stem) {
            ingressSpec.losses()
                    .emit(LossEvent.dropped(
                            "bedrock-converse",
                            path,
                            "bedrock_converse_" + stem + "_unusable_value",
                            value,
                            PathDomain.NATIVE_SOURCE,
                            Phase.INGEST));
        }

        /**
         * Stateful error-path for AWS Converse stream error events listed in
         * {@link BedrockConverseStreamEncoder#EXCEPTION_MEMBERS}. Each carries a
         * {@code {message, originalStatusCode?, originalMessage?}} payload, projected into a
         * {@link ResponseStatus#FAILED} terminal with a {@link ResponseError}.
         */
        private List<OrEvent> onExceptionEvent(String member, JsonNode body) {
            // A missing or non-text message still makes the response FAILED; only the
            // ResponseError is then left out of the snapshot.
            String message =
                    strictText(body.get("message"), "/" + member + "/message", "stream_error_message");
            // The exception member name becomes the error code. Example: an exception member X
            // with message "m" gives ResponseError(X, "m", null).
            error = message == null ? null : new ResponseError(member, message, null);
            status = ResponseStatus.FAILED;
            // An earlier messageStop has already set providerTerminal, and that first value is
            // kept. Only a stream with no prior stop gets FAILED here.
            if (providerTerminal == StreamTerminationReceipt.ProviderTerminal.NONE) {
                providerTerminal = StreamTerminationReceipt.ProviderTerminal.FAILED;
            }
            // Optional fields. A wrongly typed value is reported and leaves any previously stored
            // value untouched.
            if (body.has("originalStatusCode")) {
                Integer parsed = strictInt(
                        body.get("originalStatusCode"),
                        "/" + member + "/originalStatusCode",
                        "stream_error_original_status_code");
                if (parsed != null) {
                    streamErrorOriginalStatusCode = parsed;
                }
            }
            if (body.has("originalMessage")) {
                String parsed = strictText(
                        body.get("originalMessage"),
                        "/" + member + "/originalMessage",
                        "stream_error_original_message");
                if (parsed != null) {
                    streamErrorOriginalMessage = parsed;
                }
            }
            // Stream errors terminate the stream; no Completed/Incomplete follows. Suppress any
            // terminalPending set by an earlier messageStop — the error wins.
            terminalPending = false;
            terminalEmitted = true;
            // The snapshot carries every item completed so far; blocks still open are not
            // included.
            return List.of(new OrEvent.Failed(snapshot()));
        }

        /**
         * Created and InProgress are emitted from the same snapshot. A messageStart without a text
         * role emits neither, so a consumer then sees no Created event at all.
         */
        private List<OrEvent> onMessageStart(JsonNode ms) {
            String parsedRole = strictText(ms.get("role"), "/messageStart/role", "message_role");
            if (parsedRole == null) {
                return Collections.emptyList();
            }
            role = parsedRole;
            LlmResponse initial = snapshot();
            return List.of(new OrEvent.Created(initial), new OrEvent.InProgress(initial));
        }

        /**
         * Opens a block at the given index and emits its placeholder. Only toolUse is recognized
         * as a start variant; any other or missing start opens a text block. A second start for an
         * index already open replaces its BlockState, discarding what was buffered.
         */
        private List<OrEvent> onContentBlockStart(JsonNode cbs) {
            Integer parsedIndex = strictInt(
                    cbs.get("contentBlockIndex"), "/contentBlockStart/contentBlockIndex", "content_block_index");
            if (parsedIndex == null) {
                return Collections.emptyList();
            }
            int idx = parsedIndex;
            BlockState st = new BlockState();
            JsonNode start = cbs.get("start");
            if (start != null && start.has("toolUse")) {
                JsonNode tu = start.get("toolUse");
                // A non-object toolUse registers no block, so later deltas for this index fall
                // back to an implicit text block in onContentBlockDelta.
                if (!tu.isObject()) {
                    reportUnusable(tu, "/contentBlockStart/start/toolUse", "tool_use");
                    return Collections.emptyList();
                }
                st.type = "tool_use";
                st.toolUseId = strictText(tu.get("toolUseId"), "/contentBlockStart/start/toolUse/toolUseId", "tool_use_id");
                st.toolName = strictText(tu.get("name"), "/contentBlockStart/start/toolUse/name", "tool_use_name");
                // Both the id and the name are required. Without them no block is stored and no
                // placeholder is emitted.
                if (st.toolUseId == null || st.toolName == null) {
                    return Collections.emptyList();
                }
                st.buffer = new StringBuilder();
                blocks.put(idx, st);
                Item placeholder =
                        new FunctionCallItem(null, st.toolUseId, st.toolName, "", ItemStatus.IN_PROGRESS, null);
                // The placeholder starts with empty arguments; the final JSON comes with
                // FunctionCallArgumentsDone at stop.
                return List.of(new OrEvent.OutputItemAdded(idx, placeholder));
            }
            st.type = "text";
            st.buffer = new StringBuilder();
            blocks.put(idx, st);
            Item placeholder = new MessageItem(
                    null,
                    MessageItem.Role.ASSISTANT,
                    List.of(new ContentPart.OutputText("", null, null, null)),
                    ItemStatus.IN_PROGRESS,
                    null,
                    null);
            // Text blocks announce both the item and its single content part at part index 0,
            // which all text delta and done events for this block also use.
            return List.of(
                    new OrEvent.OutputItemAdded(idx, placeholder),
                    new OrEvent.ContentPartAdded(null, idx, 0, new ContentPart.OutputText("", null, null, null)));
        }

        /**
         * Every member that will be read is type-checked before the block map is touched. A
         * rejected delta therefore neither creates an implicit block nor emits a placeholder, and
         * the textValue calls further down never see a non-text node.
         */
        private List<OrEvent> onContentBlockDelta(JsonNode cbd) {
            Integer parsedIndex = strictInt(
                    cbd.get("contentBlockIndex"), "/contentBlockDelta/contentBlockIndex", "content_block_index");
            if (parsedIndex == null) {
                return Collections.emptyList();
            }
            int idx = parsedIndex;
            JsonNode delta = cbd.get("delta");
            if (delta == null || !delta.isObject()) {
                return Collections.emptyList();
            }

            // A text member that is not a string rejects the whole frame, even if other members in
            // it are valid.
            if (delta.has("text") && strictText(delta.get("text"), "/contentBlockDelta/delta/text", "content_text") == null) {
                return Collections.emptyList();
            }
            if (delta.has("toolUse") && !delta.get("toolUse").isObject()) {
                reportUnusable(delta.get("toolUse"), "/contentBlockDelta/delta/toolUse", "tool_use");
                return Collections.emptyList();
            }
            // Checked as a separate step so the get("input") call only happens once toolUse is
            // known to be an object; a missing input counts as unusable but is not reported.
            if (delta.has("toolUse")
                    && strictText(
                                    delta.get("toolUse").get("input"),
                                    "/contentBlockDelta/delta/toolUse/input",
                                    "tool_use_input")
                            == null) {
                return Collections.emptyList();
            }
            if (delta.has("reasoningContent")) {
                JsonNode rc = delta.get("reasoningContent");
                if (!rc.isObject()) {
                    reportUnusable(rc, "/contentBlockDelta/delta/reasoningContent", "reasoning_content");
                    return Collections.emptyList();
                }
                if (rc.has("text")
                        && strictText(
                                        rc.get("text"),
                                        "/contentBlockDelta/delta/reasoningContent/text",
                                        "reasoning_text")
                                == null) {
                    return Collections.emptyList();
                }
                if (rc.has("signature")
                        && strictText(
                                        rc.get("signature"),
                                        "/contentBlockDelta/delta/reasoningContent/signature",
                                        "reasoning_signature")
                                == null) {
                    return Collections.emptyList();
                }
                if (rc.has("redactedContent")
                        && strictText(
                                        rc.get("redactedContent"),
                                        "/contentBlockDelta/delta/reasoningContent/redactedContent",
                                        "reasoning_redacted_content")
                                == null) {
                    return Collections.emptyList();
                }
            }

            // Computed before computeIfAbsent because afterwards the key always exists. This flag
            // decides whether a placeholder must be emitted for a block that never had a
            // contentBlockStart.
            boolean newBlock = !blocks.containsKey(idx);
            BlockState st = blocks.computeIfAbsent(idx, k -> {
                BlockState s = new BlockState();
                s.type = "text";
                s.buffer = new StringBuilder();
                return s;
            });

            // Variants are tried in the order text, reasoningContent, toolUse. A delta carrying
            // more than one is applied only as the first.
            if (delta.has("text")) {
                String text = delta.get("text").textValue();
                // Example: deltas "Hel" then "lo" leave "Hello" in the buffer, which becomes the
                // done text at stop.
                st.buffer.append(text);
                List<OrEvent> out = new ArrayList<>(3);
                if (newBlock) {
                    // No contentBlockStart was seen for this index: open the text item first.
                    out.addAll(openTextBlock(idx));
                }
                out.add(new OrEvent.OutputTextDelta(null, idx, 0, text, null));
                return out;
            }
            if (delta.has("reasoningContent")) {
                JsonNode rc = delta.get("reasoningContent");
                // Retypes the block even if it was opened as text by a contentBlockStart. In that
                // case no reasoning placeholder is emitted, because newBlock is false, and the
                // stop produces a ReasoningItem in place of the announced message.
                st.type = "reasoning";
                List<OrEvent> out = new ArrayList<>(2);
                if (newBlock) {
                    // Emit the placeholder reasoning item the first time we see a reasoningContent
                    // delta for this block index.
                    out.add(openReasoningBlock(idx));
                }
                if (rc.has("signature")) {
                    // Stash the signature on the BlockState so onContentBlockStop can stamp it
                    // onto the finalised ReasoningItem.
                    st.signature = rc.get("signature").textValue();
                }
                if (rc.has("redactedContent")) {
                    if (st.redacted == null) {
                        st.redacted = new StringBuilder();
                    }
                    // redactedContent may be chunked across deltas; append verbatim.
                    st.redacted.append(rc.get("redactedContent").textValue());
                }
                if (rc.has("text")) {
                    String text = rc.get("text").textValue();
                    // Reasoning text shares the block buffer with plain text, so it becomes the
                    // summary text at stop.
                    st.buffer.append(text);
                    // Map reasoningContent.text → OR reasoning_summary_text.delta.
                    out.add(new OrEvent.ReasoningSummaryDelta(null, idx, 0, text));
                }
                return out;
            }
            if (delta.has("toolUse")) {
                // Appends the raw fragment. The pieces need not be valid JSON on their own, and
                // nothing here parses them.
                String partial = delta.get("toolUse").get("input").textValue();
                st.buffer.append(partial);
                // Carries whatever toolUseId the block has; for a block implied by this delta,
                // with no start, it is null.
                return List.of(new OrEvent.FunctionCallArgumentsDelta(st.toolUseId, idx, partial, null));
            }
            // Unknown / unmodeled delta variants — reported once per member name.
            reportSkipped("/contentBlockDelta/delta/" + firstFieldName(delta),
                    "bedrock_converse_unmodeled_content_block_delta",
                    firstFieldName(delta));
            return Collections.emptyList();
        }

        /** Allocate placeholder reasoning item + emit OutputItemAdded. */
        private OrEvent openReasoningBlock(int idx) {
            Item placeholder = new ReasoningItem(
                    null,
                    List.of(new ContentPart.SummaryText("", null)),
                    null,
                    null,
                    ItemStatus.IN_PROGRESS,
                    null);
            return new OrEvent.OutputItemAdded(idx, placeholder);
        }

        /**
         * Builds the same item and content-part pair as a text contentBlockStart, for a text delta
         * that arrives with no start.
         */
        private List<OrEvent> openTextBlock(int idx) {
            Item placeholder = new MessageItem(
                    null,
                    MessageItem.Role.ASSISTANT,
                    List.of(new ContentPart.OutputText("", null, null, null)),
                    ItemStatus.IN_PROGRESS,
                    null,
                    null);
            return List.of(
                    new OrEvent.OutputItemAdded(idx, placeholder),
                    new OrEvent.ContentPartAdded(
                            null, idx, 0, new ContentPart.OutputText("", null, null, null)));
        }

        /**
         * Closes the block with this index and emits its final events. The items added to
         * completedItems here are what later snapshots report as output.
         */
        private List<OrEvent> onContentBlockStop(JsonNode cbStop) {
            Integer parsedIndex = strictInt(
                    cbStop.get("contentBlockIndex"), "/contentBlockStop/contentBlockIndex", "content_block_index");
            if (parsedIndex == null) {
                return Collections.emptyList();
            }
            int idx = parsedIndex;
            BlockState st = blocks.remove(idx);
            if (st == null) {
                // Stop without an open block; nothing to finalise.
                return Collections.emptyList();
            }
            if ("tool_use".equals(st.type)) {
                // An empty buffer becomes "{}". Example: fragments "{\"a\":" and "1}" give
                // "{\"a\":1}", while no fragments give "{}".
                String args = st.buffer.length() == 0 ? "{}" : st.buffer.toString();
                Item finalItem =
                        new FunctionCallItem(null, st.toolUseId, st.toolName, args, ItemStatus.COMPLETED, null);
                completedItems.add(finalItem);
                return List.of(
                        new OrEvent.FunctionCallArgumentsDone(st.toolUseId, idx, args),
                        new OrEvent.OutputItemDone(idx, finalItem));
            }
            if ("reasoning".equals(st.type)) {
                // Any redacted content makes the whole block a redacted item. Buffered reasoning
                // text and the signature are then dropped, and no ReasoningSummaryDone is emitted
                // even if summary deltas were sent.
                if (st.redacted != null) {
                    // Redacted reasoning block: collapse into a no-summary ReasoningItem that
                    // carries the concatenated content verbatim, tagged with its block type in
                    // the provider metadata.
                    Item redactedItem = new ReasoningItem(
                            null,
                            List.of(),
                            null,
                            st.redacted.toString(),
                            ItemStatus.COMPLETED,
                            Map.of(
                                    "bedrock-converse:block_type",
                                    TextNode.valueOf("redactedContent")));
                    completedItems.add(redactedItem);
                    return List.of(new OrEvent.OutputItemDone(idx, redactedItem));
                }
                String reasoning = st.buffer.toString();
                Item finalItem = new ReasoningItem(
                        null,
                        List.of(new ContentPart.SummaryText(reasoning, null)),
                        null,
                        st.signature,
                        ItemStatus.COMPLETED,
                        null);
                completedItems.add(finalItem);
                return List.of(
                        new OrEvent.ReasoningSummaryDone(null, idx, 0, reasoning),
                        new OrEvent.OutputItemDone(idx, finalItem));
            }
            // Any remaining type, including blocks implied by a text delta, is finalised as an
            // assistant message with one output text part.
            String text = st.buffer.toString();
            ContentPart.OutputText finalPart = new ContentPart.OutputText(text, null, null, null);
            Item finalItem =
                    new MessageItem(null, MessageItem.Role.ASSISTANT, List.of(finalPart), ItemStatus.COMPLETED, null, null);
            completedItems.add(finalItem);
            return List.of(
                    new OrEvent.OutputTextDone(null, idx, 0, text),
                    new OrEvent.ContentPartDone(null, idx, 0, finalPart),
                    new OrEvent.OutputItemDone(idx, finalItem));
        }

        /**
         * Records the stop and marks the terminal event as pending but emits nothing, so usage
         * from a following metadata frame can be included.
         */
        private List<OrEvent> onMessageStop(JsonNode messageStop) {
            // Checked before the stopReason is parsed. Any second messageStop, even a malformed
            // one, counts as a second terminal and changes no stop facts.
            if (terminalSeen) {
                // A second messageStop is a terminal-contract violation; keep the first stop facts.
                updateProtocol(StreamTerminationReceipt.ProtocolStatus.MULTIPLE_TERMINALS);
                return Collections.emptyList();
            }
            String parsedStopReason =
                    strictText(messageStop.get("stopReason"), "/messageStop/stopReason", "stop_reason");
            // Without a text stopReason the frame is ignored entirely: terminalSeen stays false
            // and no terminal becomes pending.
            if (parsedStopReason == null) {
                return Collections.emptyList();
            }
            terminalSeen = true;
            stopReason = parsedStopReason;
            status = BedrockConverseResponseMapper.mapStopReasonToStatus(stopReason);
            // INCOMPLETE and FAILED map directly. Every other mapped status, such as COMPLETED,
            // reports a completed provider terminal.
            providerTerminal = switch (status) {
                case INCOMPLETE -> StreamTerminationReceipt.ProviderTerminal.INCOMPLETE;
                case FAILED -> StreamTerminationReceipt.ProviderTerminal.FAILED;
                default -> StreamTerminationReceipt.ProviderTerminal.COMPLETED;
            };
            terminalPending = true;
            // Hold emission until metadata arrives with usage. If metadata is missing/late,
            // {@link #flushTerminal} drains the pending event with whatever usage we have.
            return Collections.emptyList();
        }

        /**
         * Usage is captured whether or not a messageStop came first. Metadata before the stop
         * stores usage that the later terminal will carry, and metadata after the stop releases
         * the pending terminal at once.
         */
        private List<OrEvent> onMetadata(JsonNode metadata) {
            JsonNode usageNode = metadata.get("usage");
            // A non-object usage is reported but still lets the pending terminal go out, with
            // whatever usage was stored before.
            if (usageNode != null && !usageNode.isObject()) {
                reportUnusable(usageNode, "/metadata/usage", "usage");
            } else {
                captureUsage(usageNode);
            }
            if (terminalPending && !terminalEmitted) {
                terminalEmitted = true;
                return List.of(terminalEvent());
            }
            return Collections.emptyList();
        }

        /**
         * Drain any pending terminal event at stream end. Concatenated after the upstream
         * elements so usage-less streams (no metadata frame) still produce a terminal envelope.
         */
        List<OrEvent> flushTerminal() {
            if (terminalPending && !terminalEmitted) {
                terminalEmitted = true;
                return List.of(terminalEvent());
            }
            return Collections.emptyList();
        }

        /**
         * Any status other than INCOMPLETE, including COMPLETED, gives Completed; FAILED never
         * reaches here on the exception path because that path emits Failed itself.
         */
        private OrEvent terminalEvent() {
            LlmResponse snapshot = snapshot();
            return status == ResponseStatus.INCOMPLETE
                    ? new OrEvent.Incomplete(snapshot)
                    : new OrEvent.Completed(snapshot);
        }

        /**
         * Merges one usage object into the stored counts. Each present field is parsed strictly
         * first, and an unusable field is reported.
         */
        private void captureUsage(JsonNode usageNode) {
            if (usageNode == null) {
                return;
            }
            Integer observedInput = usageNode.has("inputTokens")
                    ? strictInt(usageNode.get("inputTokens"), "/metadata/usage/inputTokens", "input_tokens")
                    : null;
            Integer observedOutput = usageNode.has("outputTokens")
                    ? strictInt(usageNode.get("outputTokens"), "/metadata/usage/outputTokens", "output_tokens")
                    : null;
            Integer observedTotal = usageNode.has("totalTokens")
                    ? strictInt(usageNode.get("totalTokens"), "/metadata/usage/totalTokens", "total_tokens")
                    : null;
            Integer observedCacheRead = usageNode.has("cacheReadInputTokens")
                    ? strictInt(usageNode.get("cacheReadInputTokens"),
                    "/metadata/usage/cacheReadInputTokens",
                    "cache_read_input_tokens")
                    : null;
            Integer observedCacheWrite = usageNode.has("cacheWriteInputTokens")
                    ? strictInt(usageNode.get("cacheWriteInputTokens"),
                    "/metadata/usage/cacheWriteInputTokens",
                    "cache_write_input_tokens")
                    : null;

            // If a present inputTokens or outputTokens is unusable, the whole frame's usage is
            // discarded, including valid total and cache counts.
            boolean malformedRequired =
                    (usageNode.has("inputTokens") && observedInput == null)
                            || (usageNode.has("outputTokens") && observedOutput == null);
            if (malformedRequired) {
                return;
            }

            // Example: first {"inputTokens":10,"outputTokens":5,"totalTokens":15} stores all
            // three. A later {"cacheReadInputTokens":3} keeps 10/5/15, because a pair is already
            // held, and adds 3. But {"totalTokens":15} with no pair ever stored changes nothing.
            boolean completeRequiredObservation = observedInput != null && observedOutput != null;
            boolean retainedOwner = inputTokens != null && outputTokens != null;
            if (completeRequiredObservation || retainedOwner) {
                if (completeRequiredObservation) {
                    inputTokens = observedInput;
                    outputTokens = observedOutput;
                }
                if (observedTotal != null) {
                    totalTokens = observedTotal;
                }
                if (observedCacheRead != null) {
                    cacheReadInputTokens = observedCacheRead;
                }
                if (observedCacheWrite != null) {
                    cacheWriteInputTokens = observedCacheWrite;
                }
            }
        }

        /**
         * Builds an immutable response from current state. It can run many times per stream: at
         * messageStart, at the terminal event and at an exception.
         */
        private LlmResponse snapshot() {
            // Usage appears only when both input and output counts are known. Cache-read counts
            // then go into InputTokensDetails; total may still be null.
            Usage usage = (inputTokens != null && outputTokens != null)
                    ? (cacheReadInputTokens != null
                            ? new Usage(
                                    inputTokens,
                                    outputTokens,
                                    totalTokens,
                                    new InputTokensDetails(cacheReadInputTokens, 0, null),
                                    null,
                                    null,
                                    null)
                            : new Usage(inputTokens, outputTokens, totalTokens))
                    : null;
            LlmResponse.Builder builder = LlmResponse.builder()
                    .createdAt(receivedAt)
                    .createdAtProvenance(CreatedAtProvenance.RECEPTION)
                    .status(status == ResponseStatus.IN_PROGRESS ? ResponseStatus.IN_PROGRESS : status)
                    .incompleteDetails(BedrockConverseResponseMapper.mapIncompleteDetails(stopReason))
                    .output(List.copyOf(completedItems))
                    .usage(usage);
            if (stopReason != null) {
                builder.metadata(BedrockConverseMetadata.STOP_REASON.key(), TextNode.valueOf(stopReason));
            }
            // Surface cacheWriteInputTokens as opaque metadata; it is not first-class on the OR
            // `usage` schema. Only emitted when usage itself was captured.
            if (usage != null && cacheWriteInputTokens != null) {
                builder.metadata(
                        BedrockConverseMetadata.CACHE_WRITE_INPUT_TOKENS.key(),
                        JsonNodeFactory.instance.numberNode(cacheWriteInputTokens));
            }
            if (error != null) {
                builder.error(error);
            }
            // Keep Bedrock's stream-error envelope bits {@code originalStatusCode}/{@code originalMessage}.
            if (streamErrorOriginalStatusCode != null) {
                builder.metadata(
                        BedrockConverseMetadata.STREAM_ERROR_ORIGINAL_STATUS_CODE.key(),
                        JsonNodeFactory.instance.numberNode(streamErrorOriginalStatusCode));
            }
            if (streamErrorOriginalMessage != null) {
                builder.metadata(
                        BedrockConverseMetadata.STREAM_ERROR_ORIGINAL_MESSAGE.key(),
                        TextNode.valueOf(streamErrorOriginalMessage));
            }
            return builder.build();
        }

        // --- Helpers ----------------------------------------------------------------------

        private JsonNode parse(String line) {
            if (line == null || line.isBlank()) {
                return null;
            }
            try {
                return mapper.readTree(line);
            } catch (Exception e) {
                // The line was malformed JSON. Record the protocol fact before returning null
                // so the termination receipt observes it.
                malformedObserver.run();
                return null;
            }
        }

        /**
         * Sends one receipt with the provider terminal and protocol status as they stand at this
         * moment. Only the first termination signal counts, so a cancel arriving after completion
         * sends nothing.
         */
        void onTransportTermination(StreamTerminationReceipt.TransportTermination transportTermination) {
            if (!ingressSpec.terminations().enabled()
                    || !terminationEmitted.compareAndSet(false, true)) {
                return;
            }
            ingressSpec.terminations()
                    .emitSafely(new StreamTerminationReceipt(
                            providerTerminal, transportTermination, protocolStatus));
        }

        /**
         * The stored status only moves through
         * StreamTerminationReceipt.ProtocolStatus.mostSpecific, so a later, weaker observation
         * cannot replace an earlier one that the ranking prefers.
         */
        private void updateProtocol(StreamTerminationReceipt.ProtocolStatus candidate) {
            protocolStatus = StreamTerminationReceipt.ProtocolStatus.mostSpecific(
                    protocolStatus, candidate);
        }
    }
}
