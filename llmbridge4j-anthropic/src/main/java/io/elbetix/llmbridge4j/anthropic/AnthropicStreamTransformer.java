/*
 * Turns a stream of raw Anthropic server-sent-event lines into the library's OR event sequence
 * while building up an LlmResponse. apply wraps the pipeline in Flowable.defer, so each
 * subscription gets its own StateMachine. Lines are parsed into AnthropicSseEvent values, and each
 * event goes through StateMachine.transition, which returns zero or more OrEvents that are
 * flattened in order. The state machine keeps the response identity, the status, staged and
 * committed usage, one BlockState per open content-block index, the finished items, and
 * hosted-tool invocations that are still waiting for their result block. Losses go to the ingress
 * spec's loss sink and do not fail the stream, and completion, error or cancellation of the
 * transport produces one termination receipt.
 */
package io.elbetix.llmbridge4j.anthropic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.anthropic.internal.AnthropicBlockMetadata;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicCitationHelper;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicHostedToolHelper;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicScalarReaders;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicSseEvent;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicSseParser;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicStreamCargo;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.InputTokensDetails;
import io.elbetix.llmbridge4j.core.model.OutputTokensDetails;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.Citation;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.CreatedAtProvenance;
import io.elbetix.llmbridge4j.core.or.v1.model.ErrorPayload;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.IncompleteDetails;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.time.InstantSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Stateful per-subscription SSE-to-{@code OrEvent} mapper. Builds a {@code LlmResponse}
 * accumulator from {@code message_start} (identity + usage), {@code content_block_*}
 * lifecycle, {@code message_delta} (cumulative terminal usage + stop reason), and maps to
 * the OR event set.
 *
 * <p>A fresh {@code StateMachine} is constructed per subscription inside
 * {@code Flowable.defer}.</p>
 */
public final class AnthropicStreamTransformer
        implements FlowableTransformer<String, OrEvent> {

    /**
     * Used by the SSE parser and, in the state machine, to re-parse buffered hosted-tool and
     * provider-block input JSON at block stop.
     */
    private final ObjectMapper mapper;
    /**
     * Read once per subscription, at subscribe time, to stamp createdAt on every snapshot of that
     * response.
     */
    private final InstantSource clock;
    /**
     * Loss and termination-receipt sinks; this single spec instance is handed to every
     * per-subscription state machine.
     */
    private final io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec ingressSpec;

    /**
     * Chains to the three-argument constructor with the system clock and
     * StreamIngressSpec.DEFAULT.
     */
    public AnthropicStreamTransformer(ObjectMapper mapper) {
        this(mapper, InstantSource.system());
    }

    public AnthropicStreamTransformer(ObjectMapper mapper, InstantSource clock) {
        this(mapper, clock, io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec.DEFAULT);
    }

    /**
     * Clock and ingress spec are null-checked at construction, so the deferred per-subscription
     * code can use them without further checks.
     */
    public AnthropicStreamTransformer(
            ObjectMapper mapper, InstantSource clock,
            io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec ingressSpec) {
        this.mapper = mapper;
        this.clock = Objects.requireNonNull(clock, "clock");
        this.ingressSpec = Objects.requireNonNull(ingressSpec, "ingressSpec");
    }

    @Override
    public Flowable<OrEvent> apply(Flowable<String> sseLines) {
        // Deferring means a new StateMachine, with its own buffers and a receivedAt taken in epoch
        // seconds, is built for each subscriber, so two subscriptions to the same returned
        // Flowable never share block or usage state.
        return Flowable.defer(() -> {
            StateMachine sm = new StateMachine(mapper, clock.instant().getEpochSecond(), ingressSpec);
            // concatMapIterable keeps event order, so the events from one transition stay
            // contiguous and in list order. The three lifecycle callbacks below all call
            // onTransportTermination on this same machine, and its compare-and-set lets only the
            // first signal produce a receipt.
            return sseLines
                    .compose(AnthropicSseParser.parse(mapper))
                    .concatMapIterable(sm::transition)
                    // Report how the transport ended on the same state machine
                    // that observed the events.
                    .doOnComplete(() -> sm.onTransportTermination(
                            io.elbetix.llmbridge4j.core.or.v1.spi
                                    .StreamTerminationReceipt.TransportTermination.COMPLETED))
                    .doOnError(error -> sm.onTransportTermination(
                            io.elbetix.llmbridge4j.core.or.v1.spi
                                    .StreamTerminationReceipt.TransportTermination.ERRORED))
                    .doOnCancel(() -> sm.onTransportTermination(
                            io.elbetix.llmbridge4j.core.or.v1.spi
                                    .StreamTerminationReceipt.TransportTermination.CANCELLED));
        });
    }

    /** Per-subscription stateful accumulator. Sealed switch on event types is exhaustive. */
    private static final class StateMachine {
        /**
         * Shared node factory used to build cargo objects, metadata values and text nodes without
         * going through the mapper.
         */
        private static final com.fasterxml.jackson.databind.node.JsonNodeFactory JNF =
                com.fasterxml.jackson.databind.node.JsonNodeFactory.instance;
        private final ObjectMapper mapper;

        // ---- Scalar awareness -------------------------------
        // Per-event degradation (never stream abort): emit one LossEvent and continue
        // through ordinary typed-accessor absence.
        private void emitLoss(LossEvent loss) {
            // Every loss in the state machine flows through here, so a disabled loss sink silences
            // all of them at one point.
            if (ingressSpec.losses().enabled()) {
                ingressSpec.losses().emit(loss);
            }
        }

        /**
         * Passed to AnthropicScalarReaders so that its unusable-value reports obey the same
         * enabled check as the state machine's own losses.
         */
        private final Consumer<LossEvent> scalarLosses = this::emitLoss;

        // ---- Identity + lifecycle ----
        private String id;
        /**
         * Like id, only replaced by a usable value from a later message_start; an unusable one
         * leaves the previous value.
         */
        private String model;
        /**
         * Epoch seconds captured at subscription; reported with RECEPTION provenance rather than
         * any provider timestamp.
         */
        private final long receivedAt;
        /**
         * Starts IN_PROGRESS. onMessageDelta replaces it from stop_reason, and onMessageStop turns
         * a still IN_PROGRESS status into COMPLETED.
         */
        private ResponseStatus status = ResponseStatus.IN_PROGRESS;
        /**
         * Only max_tokens yields details; any later stop_reason resets this, for example to null.
         */
        private IncompleteDetails incompleteDetails = null;

        // ---- Token accounting ----
        // Usage details are staged in pending fields and committed once both
        // input and output token counts are known.
        private Integer inputTokens;
        /**
         * Overwritten by each usable observation rather than summed, so a cumulative count in
         * message_delta replaces the one from message_start.
         */
        private Integer outputTokens;
        /**
         * Committed values; snapshot builds InputTokensDetails or OutputTokensDetails only when
         * the matching field is non-null.
         */
        private Integer cachedInputTokens;
        private Integer reasoningTokens;
        /**
         * Null both when no tier was ever committed and when a committed tier string was not one
         * of standard, priority or batch.
         */
        private ServiceTier serviceTier = null;
        /**
         * Staging copies of the detail values, moved into the committed fields by
         * commitUsageDetailsIfComplete once both token totals are known and then cleared.
         */
        private Integer pendingCachedInputTokens;
        private Integer pendingReasoningTokens;
        private io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier pendingServiceTier;
        /**
         * Tells an observed but unrecognised tier, with pendingServiceTier null, apart from no
         * observation, so the commit can deliberately set serviceTier to null.
         */
        private boolean pendingServiceTierObserved;

        /**
         * Staged cache-creation and server-tool counts destined for response metadata; insertion
         * order is kept through to the snapshot.
         */
        private final java.util.Map<String, com.fasterxml.jackson.databind.JsonNode>
                pendingUsageMetadata =
                new java.util.LinkedHashMap<>();
        /**
         * Staged usage fields that are not modelled, keyed with an anthropic: prefix, destined for
         * Usage provider metadata.
         */
        private final java.util.Map<String, com.fasterxml.jackson.databind.JsonNode>
                pendingUsageProviderMetadata =
                new java.util.LinkedHashMap<>();
        /**
         * Staged extra output_tokens_details fields, used only once reasoning tokens exist,
         * destined for OutputTokensDetails provider metadata.
         */
        private final java.util.Map<String, com.fasterxml.jackson.databind.JsonNode>
                pendingOutputDetailsProviderMetadata =
                new java.util.LinkedHashMap<>();

        /** {@code message_start.message.role} was present and usable. Content
         *  blocks are handled only after this gate. */
        private boolean messageRoleObserved;
        /** {@code message_delta.delta.stop_sequence}; surfaced as response metadata. */
        private String matchedStopSequence = null;

        /** Set when the stop reason is {@code refusal}. */
        private boolean refused = false;

        // ---- Per-block accumulators ----
        private final List<Item> completedItems = new ArrayList<>();
        /** Map from block index to per-block in-flight state. */
        private final Map<Integer, BlockState> blocks = new HashMap<>();

        // ---- Ordered metadata accumulators ----
        private final Map<String, com.fasterxml.jackson.databind.JsonNode> usageMetadata =
                new java.util.LinkedHashMap<>();
        /**
         * Committed counterparts of the pending maps; they are only added to, apart from the
         * service-tier and output-details keys that are removed explicitly.
         */
        private final Map<String, com.fasterxml.jackson.databind.JsonNode>
                usageProviderMetadata =
                new java.util.LinkedHashMap<>();
        private final Map<String, com.fasterxml.jackson.databind.JsonNode>
                outputDetailsProviderMetadata =
                new java.util.LinkedHashMap<>();
        /**
         * Unmodelled top-level and nested SSE fields, keyed anthropic:sse_remainder:<name>. A
         * later event of the same name overwrites the earlier entry.
         */
        private final Map<String, com.fasterxml.jackson.databind.JsonNode> sseRemainders =
                new java.util.LinkedHashMap<>();
        /**
         * Records delta types already reported, so an unmodelled delta type costs one loss per
         * stream however often it repeats.
         */
        private final java.util.Set<String> skippedDeltaTypes = new java.util.HashSet<>();
        /**
         * Hosted-tool invocations whose blocks have stopped but whose result has not paired yet.
         * Keys come from pendingInvocationKey, and the linked order fixes the flush order at
         * message_stop.
         */
        private final Map<String, io.elbetix.llmbridge4j.anthropic.internal
                .AnthropicHostedToolHelper.PendingInvocation> pendingInvocations =
                new java.util.LinkedHashMap<>();

        /** Sink for loss events and termination receipts. */
        private final io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec ingressSpec;
        /** Ensures a single termination receipt, whichever transport signal arrives first. */
        private final java.util.concurrent.atomic.AtomicBoolean terminationEmitted =
                new java.util.concurrent.atomic.AtomicBoolean();
        /** First provider terminal (MessageStop or in-stream Error); later
         *  terminals only escalate the protocol status. */
        private volatile io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt.ProviderTerminal
                providerTerminal = io.elbetix.llmbridge4j.core.or.v1.spi
                        .StreamTerminationReceipt.ProviderTerminal.NONE;
        /** Most specific protocol status observed so far. */
        private volatile io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt.ProtocolStatus
                protocolStatus = io.elbetix.llmbridge4j.core.or.v1.spi
                        .StreamTerminationReceipt.ProtocolStatus.VALID;
        /** Guards against emitting a second terminal event. */
        private boolean terminalEmittedInProtocol = false;
        /** Highest output index claimed by a lifecycle-visible block; opaque
         *  pending invocations are placed after it. -1 = none. */
        private int highestLifecycleOutputIndex = -1;

        /**
         * receivedAt comes from the transformer's clock at subscribe time; the other two are the
         * transformer's shared mapper and ingress spec.
         */
        StateMachine(ObjectMapper mapper, long receivedAt,
                     io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec ingressSpec) {
            this.mapper = mapper;
            this.receivedAt = receivedAt;
            this.ingressSpec = ingressSpec;
        }

        /**
         * Entry point for each parsed event. For example, after message_stop, a later
         * content_block_delta is dropped with an event-after-terminal loss and yields nothing, a
         * second message_stop is dropped as multiple terminals, and a ping still reaches the
         * switch and yields nothing.
         */
        Iterable<OrEvent> transition(AnthropicSseEvent event) {
            // After the provider terminal every event except Ping is dropped
            // with a loss and escalates the protocol status.
            boolean duplicateTerminal = providerTerminal
                    != io.elbetix.llmbridge4j.core.or.v1.spi
                            .StreamTerminationReceipt.ProviderTerminal.NONE
                    && isProviderTerminal(event);
            // The gate checks the stored terminal, so the terminal event itself passes, because
            // providerTerminal is still NONE when it arrives.
            if (providerTerminal != io.elbetix.llmbridge4j.core.or.v1.spi
                    .StreamTerminationReceipt.ProviderTerminal.NONE
                    && !(event instanceof AnthropicSseEvent.Ping)) {
                updateProtocol(duplicateTerminal
                        ? io.elbetix.llmbridge4j.core.or.v1.spi
                                .StreamTerminationReceipt.ProtocolStatus.MULTIPLE_TERMINALS
                        : io.elbetix.llmbridge4j.core.or.v1.spi
                                .StreamTerminationReceipt.ProtocolStatus.EVENT_AFTER_TERMINAL);
                // Every post-terminal drop uses the same pointer; only the reason code separates a
                // duplicate terminal from any other late event.
                emitLoss(LossEvent.dropped("anthropic", "/stream/after_terminal",
                        duplicateTerminal
                                ? "anthropic_multiple_terminals"
                                : "anthropic_event_after_terminal",
                        null,
                        PathDomain.NATIVE_SOURCE, Phase.INGEST));
                return Collections.emptyList();
            }
            // Runs before the handler, so for message_stop the provider terminal is taken from the
            // status set by message_delta, before onMessageStop promotes IN_PROGRESS;
            // mapProviderTerminal maps IN_PROGRESS to COMPLETED in any case.
            observeProtocol(event);
            return switch (event) {
                case AnthropicSseEvent.MessageStart ms -> onMessageStart(ms);
                case AnthropicSseEvent.ContentBlockStart cbs -> onContentBlockStart(cbs);
                case AnthropicSseEvent.ContentBlockDelta cbd -> onContentBlockDelta(cbd);
                case AnthropicSseEvent.ContentBlockStop cbStop -> onContentBlockStop(cbStop);
                case AnthropicSseEvent.MessageDelta md -> onMessageDelta(md);
                case AnthropicSseEvent.MessageStop ms -> onMessageStop(ms);
                case AnthropicSseEvent.Ping ignored -> Collections.emptyList();
                // An in-stream error changes neither status nor output; it becomes an Error event,
                // and observeProtocol has already recorded ERROR as the provider terminal, so a
                // following message_stop is dropped.
                case AnthropicSseEvent.Error err -> List.of(
                        new OrEvent.Error(new ErrorPayload(
                                "error", null, streamErrorMessage(err.error()), null, null, null)));
                // The payload is deep-copied, so the emitted provider event does not share a node
                // with the parser's event.
                case AnthropicSseEvent.Unknown unk -> List.of(
                        new OrEvent.ProviderEvent("anthropic", unk.eventType(),
                                unk.payload() == null ? null : unk.payload().deepCopy()));
                // A malformed frame is reported twice, as a loss and as an Error event, yet the
                // stream continues and observeProtocol marks the protocol MALFORMED.
                case AnthropicSseEvent.Malformed mal -> {
                    emitLoss(LossEvent.dropped("anthropic", "/stream",
                            "anthropic_malformed_sse_frame",
                            JNF.textNode("malformed_frame"),
                            PathDomain.NATIVE_SOURCE, Phase.INGEST));
                    yield List.of(new OrEvent.Error(new ErrorPayload(
                            "error", null, mal.message(), null, null, null)));
                }
                // Losses found by the parser itself are forwarded to the sink unchanged and
                // produce no OR events.
                case AnthropicSseEvent.IngressScalarLoss scalar -> {
                    emitLoss(LossEvent.dropped("anthropic", scalar.pointer(),
                            scalar.reasonCode(), scalar.source(),
                            PathDomain.NATIVE_SOURCE, Phase.INGEST));
                    yield Collections.emptyList();
                }
            };
        }

        // ---- Termination tracking --------------------------------------

        private static boolean isProviderTerminal(AnthropicSseEvent event) {
            // Only these two event kinds can end the provider side of the stream.
            return event instanceof AnthropicSseEvent.MessageStop
                    || event instanceof AnthropicSseEvent.Error;
        }

        /** Unknown / IngressScalarLoss are never a terminal; the first
         *  MessageStop or in-stream Error decides the provider terminal, a
         *  later terminal promotes MULTIPLE_TERMINALS. Malformed frames mark
         *  the protocol MALFORMED. */
        private void observeProtocol(AnthropicSseEvent event) {
            // Unknown and scalar-loss events never set the terminal; they can only escalate the
            // status when a terminal already exists.
            if (event instanceof AnthropicSseEvent.Unknown
                    || event instanceof AnthropicSseEvent.IngressScalarLoss) {
                if (providerTerminal != io.elbetix.llmbridge4j.core.or.v1.spi
                        .StreamTerminationReceipt.ProviderTerminal.NONE
                        && !(event instanceof AnthropicSseEvent.Ping)) {
                    updateProtocol(io.elbetix.llmbridge4j.core.or.v1.spi
                            .StreamTerminationReceipt.ProtocolStatus.EVENT_AFTER_TERMINAL);
                }
                return;
            }
            // The first terminal wins; any later one can only raise the protocol status to
            // MULTIPLE_TERMINALS.
            if (event instanceof AnthropicSseEvent.MessageStop) {
                if (providerTerminal != io.elbetix.llmbridge4j.core.or.v1.spi
                        .StreamTerminationReceipt.ProviderTerminal.NONE) {
                    updateProtocol(io.elbetix.llmbridge4j.core.or.v1.spi
                            .StreamTerminationReceipt.ProtocolStatus.MULTIPLE_TERMINALS);
                } else {
                    // For example, after a message_delta with stop_reason max_tokens, status is
                    // INCOMPLETE, so the provider terminal becomes INCOMPLETE.
                    providerTerminal = mapProviderTerminal();
                }
            } else if (event instanceof AnthropicSseEvent.Error) {
                if (providerTerminal != io.elbetix.llmbridge4j.core.or.v1.spi
                        .StreamTerminationReceipt.ProviderTerminal.NONE) {
                    updateProtocol(io.elbetix.llmbridge4j.core.or.v1.spi
                            .StreamTerminationReceipt.ProtocolStatus.MULTIPLE_TERMINALS);
                } else {
                    providerTerminal = io.elbetix.llmbridge4j.core.or.v1.spi
                            .StreamTerminationReceipt.ProviderTerminal.ERROR;
                }
            } else if (event instanceof AnthropicSseEvent.Malformed) {
                // Malformed frames never set a terminal; they only mark the protocol status.
                updateProtocol(io.elbetix.llmbridge4j.core.or.v1.spi
                        .StreamTerminationReceipt.ProtocolStatus.MALFORMED);
            } else if (providerTerminal != io.elbetix.llmbridge4j.core.or.v1.spi
                    .StreamTerminationReceipt.ProviderTerminal.NONE
                    && !(event instanceof AnthropicSseEvent.Ping)) {
                // Ping may legitimately trail the terminal.
                updateProtocol(io.elbetix.llmbridge4j.core.or.v1.spi
                        .StreamTerminationReceipt.ProtocolStatus.EVENT_AFTER_TERMINAL);
            }
        }

        /** Maps the current response status to the provider terminal. */
        private io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt.ProviderTerminal
                mapProviderTerminal() {
            // Any other status, including IN_PROGRESS when no stop reason was seen, is reported as
            // COMPLETED, which matches what onMessageStop does with IN_PROGRESS.
            return switch (status) {
                case COMPLETED -> io.elbetix.llmbridge4j.core.or.v1.spi
                        .StreamTerminationReceipt.ProviderTerminal.COMPLETED;
                case INCOMPLETE -> io.elbetix.llmbridge4j.core.or.v1.spi
                        .StreamTerminationReceipt.ProviderTerminal.INCOMPLETE;
                case FAILED -> io.elbetix.llmbridge4j.core.or.v1.spi
                        .StreamTerminationReceipt.ProviderTerminal.FAILED;
                default -> io.elbetix.llmbridge4j.core.or.v1.spi
                        .StreamTerminationReceipt.ProviderTerminal.COMPLETED;
            };
        }

        /** Keeps the most specific protocol status. */
        private void updateProtocol(
                io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt.ProtocolStatus candidate) {
            // The combination is delegated to ProtocolStatus.mostSpecific, so repeated
            // observations fold into one value instead of the last one winning.
            protocolStatus = io.elbetix.llmbridge4j.core.or.v1.spi
                    .StreamTerminationReceipt.ProtocolStatus
                    .mostSpecific(protocolStatus, candidate);
        }

        /**
         * With terminations disabled, the flag is never set and nothing is emitted. Otherwise the
         * receipt carries the provider terminal and protocol status as they stand when the
         * transport signal arrives.
         */
        void onTransportTermination(
                io.elbetix.llmbridge4j.core.or.v1.spi
                        .StreamTerminationReceipt.TransportTermination transportTermination) {
            if (!ingressSpec.terminations().enabled()
                    || !terminationEmitted.compareAndSet(false, true)) {
                return;
            }
            ingressSpec.terminations().emitSafely(
                    new io.elbetix.llmbridge4j.core.or.v1.spi
                            .StreamTerminationReceipt(
                            providerTerminal, transportTermination, protocolStatus));
        }

        // ---- Event handlers ----

        private List<OrEvent> onMessageStart(AnthropicSseEvent.MessageStart ms) {
            // A null message still yields Created and InProgress events, built from whatever state
            // already exists.
            JsonNode message = ms.message();
            if (message != null) {
                // Unusable id/model values keep any previously committed ones.
                String nextId = AnthropicScalarReaders.requiredText(
                        message, "id", "/message/id",
                        "anthropic_response_id_unusable_value", scalarLosses);
                String nextModel = AnthropicScalarReaders.requiredText(
                        message, "model", "/message/model",
                        "anthropic_response_model_unusable_value", scalarLosses);
                // Assigning only non-null values means a later message_start with an unusable id
                // keeps the earlier id.
                if (nextId != null) {
                    id = nextId;
                }
                if (nextModel != null) {
                    model = nextModel;
                }
                String observedRole = AnthropicScalarReaders.requiredText(
                        message, "role", "/message/role",
                        "anthropic_response_role_unusable_value", scalarLosses);
                // The role gate is reassigned on every message_start, so a later start without a
                // usable role closes it and later content blocks are ignored.
                messageRoleObserved = observedRole != null;
                // Usage from message_start can set both token totals, which lets the initial
                // snapshot already carry Usage.
                observeUsage(message.get("usage"), UsagePhase.MESSAGE_START);
                // The listed keys are handled elsewhere or are part of the response shape;
                // anything else on the message is kept as an sse remainder.
                captureNestedRemainder(
                        "message_start.message", message,
                        "id", "type", "role", "content", "model",
                        "stop_reason", "stop_sequence", "usage");
            }
            captureRemainder("message_start", ms.remainder());
            // Both lifecycle events share one snapshot instance, built after identity and usage
            // were applied.
            LlmResponse initial = snapshot();
            return List.of(
                    new OrEvent.Created(initial),
                    new OrEvent.InProgress(initial)
            );
        }

        /**
         * Each block is tracked under its index until its stop. Hosted invocation and result
         * blocks emit nothing at start, and all other types emit an OutputItemAdded placeholder.
         */
        private List<OrEvent> onContentBlockStart(AnthropicSseEvent.ContentBlockStart cbs) {
            // An index the parser could not use is reported once here; the block is not tracked,
            // so its deltas and stop find no state.
            if (cbs.unusableIndex() != null) {
                emitLoss(LossEvent.dropped("anthropic",
                        "/content_block_start/index",
                        "anthropic_content_block_index_unusable_value",
                        cbs.unusableIndex(), PathDomain.NATIVE_SOURCE, Phase.INGEST));
                return Collections.emptyList();
            }
            if (cbs.index() == null) {
                return Collections.emptyList();
            }
            // Blocks before a usable message role are ignored silently, and their later deltas and
            // stop also find no state.
            if (!messageRoleObserved) {
                return Collections.emptyList();
            }
            JsonNode cb = cbs.contentBlock();
            int idx = cbs.index();
            // Runs before the new block is classified, so any web-search or MCP invocation that
            // this block cannot complete is emitted first. Those events are placed ahead of this
            // block's own events in the returned list.
            List<OrEvent> pendingPrefix = flushIneligiblePendingFolds(idx, cb);
            String type = cb == null ? null : AnthropicScalarReaders.requiredText(
                    cb, "type", "/content_block_start/" + idx + "/content_block/type",
                    "anthropic_content_block_type_unusable_value", scalarLosses);
            if (type == null) {
                return pendingPrefix;
            }
            // Only blocks that have their own start-time lifecycle raise the high-water mark;
            // opaque invocations flushed later are placed after it.
            if (!AnthropicHostedToolHelper.isHostedInvocationBlockType(type)
                    && !AnthropicHostedToolHelper.isHostedResultBlockType(type)) {
                highestLifecycleOutputIndex = Math.max(highestLifecycleOutputIndex, idx);
            }
            BlockState st = new BlockState();
            st.type = type;
            // The start index is kept as the block's source ordinal for hosted pairing, cargo and
            // restore pointers.
            st.hostedOrdinal = idx;
            st.startRemainder = cbs.remainder();
            // Tracking begins before the type-specific reads, so each branch that rejects a
            // required field must remove the entry again.
            blocks.put(idx, st);
            List<OrEvent> current = switch (type) {
                case "text" -> {
                    // The initial text is required; when it is unusable the block is dropped, so
                    // its deltas and stop are ignored.
                    String initialText = AnthropicScalarReaders.requiredText(
                            cb, "text", "/content_block_start/" + idx + "/content_block/text",
                            "anthropic_content_text_unusable_value", scalarLosses);
                    if (initialText == null) {
                        blocks.remove(idx);
                        yield Collections.emptyList();
                    }
                    st.textBuffer = new StringBuilder();
                    st.textBuffer.append(initialText);
                    // Modelled keys are removed from a copy, and sweepRemainder keeps any
                    // remaining fields as provider block data on the output text part.
                    if (cb instanceof ObjectNode objectBlock) {
                        var workingCopy = objectBlock.deepCopy();
                        workingCopy.remove("type");
                        workingCopy.remove("text");
                        workingCopy.remove("citations");
                        st.providerBlockData = AnthropicBlockMetadata.sweepRemainder(workingCopy);
                    }
                    // Called after providerBlockData is set, so the start-frame remainder lands in
                    // the same map instead of being replaced by it.
                    attachStartCargo(st);
                    // Capture citations already present on the start frame.
                    var initialCitations = cb == null ? null : cb.get("citations");
                    // Citations already on the start frame seed st.citations, so indexes for later
                    // citations_delta annotations continue from their count.
                    if (initialCitations != null) {
                        List<LossEvent> citationLosses = new ArrayList<>();
                        st.citations = AnthropicCitationHelper.parseCitations(initialCitations,
                                "/content_block_start/" + idx + "/content_block/citations",
                                citationLosses);
                        citationLosses.forEach(this::emitLoss);
                    }
                    // The initial text appears in this placeholder and, via the buffer, in
                    // OutputTextDone, but not as an OutputTextDelta; the announced content part
                    // starts empty.
                    Item placeholder = new MessageItem(null, MessageItem.Role.ASSISTANT,
                            List.of(new ContentPart.OutputText(initialText, st.citations, null,
                                    st.providerBlockData)),
                            ItemStatus.IN_PROGRESS, null,
                            null);
                    yield List.of(
                            new OrEvent.OutputItemAdded(idx, placeholder),
                            new OrEvent.ContentPartAdded(null, idx, 0, new ContentPart.OutputText("", null, null,
                                    null))
                    );
                }
                // A client function call needs both id and name; without either the block is
                // dropped and its arguments deltas are ignored.
                case "tool_use" -> {
                    st.toolId = AnthropicScalarReaders.requiredText(
                            cb, "id", "/content_block_start/" + idx + "/content_block/id",
                            "anthropic_tool_use_id_unusable_value", scalarLosses);
                    st.toolName = AnthropicScalarReaders.requiredText(
                            cb, "name", "/content_block_start/" + idx + "/content_block/name",
                            "anthropic_tool_use_name_unusable_value", scalarLosses);
                    if (st.toolId == null || st.toolName == null) {
                        blocks.remove(idx);
                        yield Collections.emptyList();
                    }
                    if (cb instanceof ObjectNode objectBlock) {
                        var workingCopy = objectBlock.deepCopy();
                        workingCopy.remove("type");
                        workingCopy.remove("id");
                        workingCopy.remove("name");
                        workingCopy.remove("input");
                        st.providerBlockData = AnthropicBlockMetadata.sweepRemainder(workingCopy);
                    }
                    attachStartCargo(st);
                    // An empty buffer with inputDeltaSeen false; the first input_json_delta clears
                    // nothing and simply appends.
                    st.toolInput = new StringBuilder();
                    Item placeholder = new FunctionCallItem(null, st.toolId, st.toolName, "",
                            ItemStatus.IN_PROGRESS, st.providerBlockData);
                    yield List.of(new OrEvent.OutputItemAdded(idx, placeholder));
                }
                // Thinking text accumulates in textBuffer like text, but surfaces as
                // reasoning-summary events.
                case "thinking" -> {
                    String initialThinking = AnthropicScalarReaders.requiredText(
                            cb, "thinking", "/content_block_start/" + idx + "/content_block/thinking",
                            "anthropic_thinking_unusable_value", scalarLosses);
                    if (initialThinking == null) {
                        blocks.remove(idx);
                        yield Collections.emptyList();
                    }
                    st.textBuffer = new StringBuilder();
                    st.textBuffer.append(initialThinking);
                    // The signature is optional at start, read with text rather than requiredText;
                    // signature_delta can supply it later.
                    st.signature = AnthropicScalarReaders.text(
                            cb, "signature",
                            "/content_block_start/" + idx + "/content_block/signature",
                            "anthropic_thinking_signature_unusable_value", scalarLosses);
                    if (cb instanceof ObjectNode objectBlock) {
                        var workingCopy = objectBlock.deepCopy();
                        workingCopy.remove("type");
                        workingCopy.remove("thinking");
                        workingCopy.remove("signature");
                        st.providerBlockData = AnthropicBlockMetadata.sweepRemainder(workingCopy);
                    }
                    // Reasoning items always get a non-null provider map, even when no extra
                    // fields exist.
                    st.providerBlockData = (st.providerBlockData == null)
                            ? new java.util.LinkedHashMap<>()
                            : st.providerBlockData;
                    attachStartCargo(st);
                    Item placeholder = new ReasoningItem(null, List.of(new ContentPart.SummaryText("", null)),
                            null, null, null, st.providerBlockData);
                    // For example, an initial thinking of "ab" yields OutputItemAdded followed by
                    // a ReasoningSummaryDelta carrying "ab"; an empty one yields only the
                    // placeholder.
                    yield initialThinking.isEmpty()
                            ? List.of(new OrEvent.OutputItemAdded(idx, placeholder))
                            : List.of(
                    new OrEvent.OutputItemAdded(idx, placeholder),
                    new OrEvent.ReasoningSummaryDelta(null, idx, 0, initialThinking)
            );
                }
                // The redacted payload is stored in the signature field and becomes the reasoning
                // item's signature at stop.
                case "redacted_thinking" -> {
                    st.signature = AnthropicScalarReaders.requiredText(
                            cb, "data",
                            "/content_block_start/" + idx + "/content_block/data",
                            "anthropic_redacted_thinking_data_unusable_value", scalarLosses);
                    if (st.signature == null) {
                        blocks.remove(idx);
                        yield Collections.emptyList();
                    }
                    if (cb instanceof ObjectNode objectBlock) {
                        var workingCopy = objectBlock.deepCopy();
                        workingCopy.remove("type");
                        workingCopy.remove("data");
                        st.providerBlockData = AnthropicBlockMetadata.sweepRemainder(workingCopy);
                    }
                    // The block-type marker is inserted first, so it precedes the swept extra
                    // fields and any start-remainder cargo in the metadata order.
                    var meta = new java.util.LinkedHashMap<String, com.fasterxml.jackson.databind.JsonNode>();
                    meta.put("anthropic:block_type", JNF.textNode("redacted_thinking"));
                    if (st.providerBlockData != null) {
                        meta.putAll(st.providerBlockData);
                    }
                    st.providerBlockData = meta;
                    attachStartCargo(st);
                    Item placeholder = new ReasoningItem(null, List.of(),
                            null, null, null, st.providerBlockData);
                    yield List.of(new OrEvent.OutputItemAdded(idx, placeholder));
                }
                // Hosted invocations emit nothing at start. At stop they move to
                // pendingInvocations and appear later, merged with a result block or as opaque
                // content.
                case "server_tool_use", "mcp_tool_use" -> {
                    var workingCopy = cb instanceof ObjectNode objectBlock ? objectBlock.deepCopy() : null;
                    // Without an object block, a minimal invocation carrying only its type stands
                    // in; otherwise snapshotInvocation captures the block at this index.
                    var start = workingCopy == null ? new io.elbetix.llmbridge4j.anthropic.internal
                                    .AnthropicHostedToolHelper.PendingInvocation(
                                            type, null, null, null, null, idx, null,
                                            JNF.objectNode().put("type", type))
                            : io.elbetix.llmbridge4j.anthropic.internal
                                    .AnthropicHostedToolHelper.snapshotInvocation(workingCopy, idx);
                    st.providerBlockData = start.blockMetadata() == null
                            ? new java.util.LinkedHashMap<>()
                            : new java.util.LinkedHashMap<>(start.blockMetadata());
                    st.toolId = AnthropicScalarReaders.text(cb, "id",
                            "/content_block_start/" + idx + "/content_block/id",
                            "anthropic_hosted_tool_id_unusable_value", scalarLosses);
                    st.toolName = AnthropicScalarReaders.text(cb, "name",
                            "/content_block_start/" + idx + "/content_block/name",
                            "anthropic_hosted_tool_name_unusable_value", scalarLosses);
                    st.serverName = AnthropicScalarReaders.text(cb, "server_name",
                            "/content_block_start/" + idx + "/content_block/server_name",
                            "anthropic_hosted_tool_server_name_unusable_value", scalarLosses);
                    var initialInput = cb == null ? null : cb.get("input");
                    // A start-frame input object is serialized as JSON text; inputDeltaSeen false
                    // makes the first input_json_delta replace this text instead of appending to
                    // it.
                    st.toolInput = new StringBuilder(
                            initialInput == null ? "" : initialInput.toString());
                    st.inputDeltaSeen = false;
                    st.hostedOrdinal = idx;
                    attachStartCargo(st);
                    yield Collections.<OrEvent>emptyList();
                }
                // Result blocks claim their index as lifecycle-visible, because their events are
                // emitted at that index when they stop.
                case "web_search_tool_result", "bash_code_execution_tool_result",
                     "text_editor_code_execution_tool_result", "mcp_tool_result" -> {
                    highestLifecycleOutputIndex = Math.max(highestLifecycleOutputIndex, idx);
                    st.providerBlockData = new java.util.LinkedHashMap<>();
                    // All fields except type are kept, so the full result body is available when
                    // the result is merged with its invocation.
                    if (cb != null) {
                        var fields = cb.fields();
                        while (fields.hasNext()) {
                            var entry = fields.next();
                            if (!"type".equals(entry.getKey())) {
                                st.providerBlockData.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                    // tool_use_id is how the stop handler finds the pending invocation that this
                    // result completes.
                    st.toolUseId = AnthropicScalarReaders.text(cb, "tool_use_id",
                            "/content_block_start/" + idx + "/content_block/tool_use_id",
                            "anthropic_hosted_tool_use_id_unusable_value", scalarLosses);
                    attachStartCargo(st);
                    yield Collections.<OrEvent>emptyList();
                }
                // Unrecognised block types become a provider content part holding every field
                // except type, with both buffers ready for whatever deltas follow.
                default -> {
                    st.providerBlockData = new java.util.LinkedHashMap<>();
                    st.textBuffer = new StringBuilder();
                    if (cb != null) {
                        var fields = cb.fields();
                        while (fields.hasNext()) {
                            var entry = fields.next();
                            if (!"type".equals(entry.getKey())) {
                                st.providerBlockData.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                    st.toolInput = new StringBuilder();
                    attachStartCargo(st);
                    var pcp = new ContentPart.ProviderContentPart(
                            "anthropic", type, rawBlockData(st.providerBlockData),
                            lifecycleMetadata(st));
                    Item placeholder = new MessageItem(null, MessageItem.Role.ASSISTANT,
                            List.of(pcp), ItemStatus.IN_PROGRESS, null,
                            null);
                    yield List.of(new OrEvent.OutputItemAdded(idx, placeholder));
                }
            };
            // Flushed invocation events, if any, come before this block's own start events.
            if (pendingPrefix.isEmpty()) {
                return current;
            }
            pendingPrefix.addAll(current);
            return pendingPrefix;
        }

        /**
         * Updates the open block at the delta's index and emits incremental events; deltas for
         * unknown or already stopped indexes are dropped.
         */
        private List<OrEvent> onContentBlockDelta(AnthropicSseEvent.ContentBlockDelta cbd) {
            if (cbd.unusableIndex() != null) {
                emitLoss(LossEvent.dropped("anthropic",
                        "/content_block_delta/index",
                        "anthropic_content_block_index_unusable_value",
                        cbd.unusableIndex(), PathDomain.NATIVE_SOURCE, Phase.INGEST));
                return Collections.emptyList();
            }
            if (cbd.index() == null) {
                return Collections.emptyList();
            }
            int idx = cbd.index();
            JsonNode delta = cbd.delta();
            BlockState st = blocks.get(idx);
            // A delta for an index with no open block, or with no delta object, is dropped without
            // a loss.
            if (st == null || delta == null) {
                return Collections.emptyList();
            }
            String deltaType = AnthropicScalarReaders.requiredText(
                    delta, "type", "/content_block_delta/" + idx + "/delta/type",
                    "anthropic_content_block_delta_type_unusable_value", scalarLosses);
            if (deltaType == null) {
                return Collections.emptyList();
            }
            return switch (deltaType) {
                case "text_delta" -> {
                    String text = AnthropicScalarReaders.requiredText(
                            delta, "text", "/content_block_delta/" + idx + "/delta/text",
                            "anthropic_text_delta_unusable_value", scalarLosses);
                    if (text == null) {
                        yield Collections.emptyList();
                    }
                    if (st.textBuffer == null) {
                        st.textBuffer = new StringBuilder();
                    }
                    // Deltas for an index are appended in arrival order, which is the order the
                    // Done event's full text takes.
                    st.textBuffer.append(text);
                    yield deltaEvents(idx, "text", cbd, delta);
                }
                case "input_json_delta" -> {
                    String partialJson = AnthropicScalarReaders.requiredText(
                            delta, "partial_json",
                            "/content_block_delta/" + idx + "/delta/partial_json",
                            "anthropic_partial_json_delta_unusable_value", scalarLosses);
                    if (partialJson == null) {
                        yield Collections.emptyList();
                    }
                    // Only blocks with an input buffer accumulate. For a hosted block whose start
                    // input was {}, the first delta clears that text and later ones append.
                    if (st.toolInput != null) {
                        if (!st.inputDeltaSeen) {
                            st.toolInput.setLength(0);
                        }
                        st.toolInput.append(partialJson);
                        st.inputDeltaSeen = true;
                    }
                    // Client tool calls get a standard arguments delta; every other block type
                    // gets an anthropic:stream_cargo provider event carrying the raw fragment.
                    yield "tool_use".equals(st.type)
                            ? deltaEvents(idx, "arguments", cbd, delta)
                            : hostedArgumentSidecar(idx, cbd, delta, partialJson);
                }
                case "thinking_delta" -> {
                    String thinkingText = AnthropicScalarReaders.requiredText(
                            delta, "thinking",
                            "/content_block_delta/" + idx + "/delta/thinking",
                            "anthropic_thinking_delta_unusable_value", scalarLosses);
                    if (thinkingText == null) {
                        yield Collections.emptyList();
                    }
                    if (st.textBuffer == null) {
                        st.textBuffer = new StringBuilder();
                    }
                    st.textBuffer.append(thinkingText);
                    yield deltaEvents(idx, "thinking", cbd, delta);
                }
                // A later signature replaces an earlier one; the cargo event is emitted only when
                // the delta carries extra fields.
                case "signature_delta" -> {
                    String signature = AnthropicScalarReaders.requiredText(
                            delta, "signature",
                            "/content_block_delta/" + idx + "/delta/signature",
                            "anthropic_signature_delta_unusable_value", scalarLosses);
                    if (signature != null) {
                        st.signature = signature;
                    }
                    yield cargoSidecar(idx, "signature", cbd, delta);
                }
                case "citations_delta" -> {
                    var citation = delta.get("citation");
                    // Taken before the add, so it is the position of the new citation: with two
                    // citations already held, the new one gets annotation_index 2.
                    int annotationIndex = st.citations == null ? 0 : st.citations.size();
                    boolean admitted = false;
                    if (citation != null) {
                        List<LossEvent> citationLosses = new ArrayList<>();
                        Citation ann = AnthropicCitationHelper.parseCitation(citation,
                                "/content_block_delta/" + idx + "/delta/citation",
                                citationLosses);
                        citationLosses.forEach(this::emitLoss);
                        if (ann != null) {
                            admitted = true;
                            if (st.citations == null) {
                                st.citations = new ArrayList<>();
                            }
                            st.citations.add(ann);
                        }
                    }
                    // An absent or unparseable citation yields no event, and the citation count
                    // does not grow.
                    if (!admitted) {
                        yield Collections.emptyList();
                    }
                    var sidecars = cargoSidecar(idx, "citation", cbd, delta);
                    // The annotation index is attached only when cargoSidecar produced an event,
                    // which requires extra root or delta fields beyond the citation itself.
                    if (!sidecars.isEmpty()
                            && sidecars.getFirst() instanceof OrEvent.ProviderEvent pe
                            && pe.data() instanceof ObjectNode cargo) {
                        cargo.put("annotation_index", annotationIndex);
                    }
                    yield sidecars;
                }
                // Unknown delta types are ignored, but the block stays open and its stop proceeds
                // normally.
                default -> {
                    // Unknown delta types must not fail the stream. Record one
                    // unmodeled loss per type and ignore it.
                    if (skippedDeltaTypes.add(deltaType)) {
                        emitLoss(LossEvent.dropped("anthropic",
                                "/content_block_delta/" + deltaType,
                                "anthropic_unmodeled_content_block_delta_type",
                                JNF.textNode(deltaType), PathDomain.NATIVE_SOURCE, Phase.INGEST));
                    }
                    yield Collections.emptyList();
                }
            };
        }

        /**
         * Text and arguments map to their standard delta events with remainder metadata; thinking
         * gets an optional cargo event followed by a summary delta.
         */
        private List<OrEvent> deltaEvents(int idx, String kind,
                                          AnthropicSseEvent.ContentBlockDelta event,
                                          JsonNode delta) {
            // Top-level event remainder and delta fields that are not modelled are combined into
            // the delta's metadata.
            ObjectNode nested = deltaRemainder(delta);
            var metadata = io.elbetix.llmbridge4j.anthropic.internal
                    .AnthropicStreamCargo.deltaMetadata(event.remainder(), nested);
            return switch (kind) {
                case "text" -> List.of(new OrEvent.OutputTextDelta(null, idx, 0,
                        delta.path("text").asText(), metadata));
                case "arguments" -> List.of(new OrEvent.FunctionCallArgumentsDelta(null, idx,
                        delta.path("partial_json").asText(), metadata));
                // The cargo event precedes the summary delta, so the extra fields are seen before
                // the text they belong to.
                default -> {
                    List<OrEvent> result = new ArrayList<>(
                            cargoSidecar(idx, kind, event, delta));
                    result.add(new OrEvent.ReasoningSummaryDelta(null, idx, 0,
                            delta.path("thinking").asText()));
                    yield result;
                }
            };
        }

        /**
         * Builds an anthropic:stream_cargo provider event, but only when the delta carries fields
         * beyond the modelled ones.
         */
        private List<OrEvent> cargoSidecar(int idx, String kind,
                                           AnthropicSseEvent.ContentBlockDelta event,
                                           JsonNode delta) {
            var cargo = JNF.objectNode();
            cargo.put("output_index", idx);
            cargo.put("content_index", 0);
            cargo.put("kind", kind);
            if (event.remainder() != null && !event.remainder().isEmpty()) {
                cargo.set("root", event.remainder().deepCopy());
            }
            ObjectNode nested = deltaRemainder(delta);
            if (!nested.isEmpty()) {
                cargo.set("delta", nested);
            }
            // The three base fields are always present, so size three means neither a root nor a
            // delta remainder was found. wire_value is added after this check, so it alone never
            // produces an event.
            if (cargo.size() <= 3) {
                return Collections.emptyList();
            }
            JsonNode wireValue = switch (kind) {
                case "thinking" -> delta.get("thinking");
                case "signature" -> delta.get("signature");
                case "citation" -> delta.get("citation");
                default -> null;
            };
            if (wireValue != null) {
                cargo.set("wire_value", wireValue.deepCopy());
            }
            return List.of(new OrEvent.ProviderEvent("anthropic",
                    "anthropic:stream_cargo",
                    cargo));
        }

        /**
         * Unlike cargoSidecar, this always emits, because the fragment itself is the payload and
         * no standard event exists for hosted-tool arguments.
         */
        private List<OrEvent> hostedArgumentSidecar(
                int idx, AnthropicSseEvent.ContentBlockDelta event,
                JsonNode delta, String partialJson) {
            var cargo = JNF.objectNode();
            cargo.put("output_index", idx);
            cargo.put("content_index", 0);
            cargo.put("kind", "arguments");
            cargo.put("wire_value", partialJson);
            if (event.remainder() != null && !event.remainder().isEmpty()) {
                cargo.set("root", event.remainder().deepCopy());
            }
            ObjectNode nested = deltaRemainder(delta);
            if (!nested.isEmpty()) cargo.set("delta", nested);
            return List.of(new OrEvent.ProviderEvent("anthropic",
                    "anthropic:stream_cargo",
                    cargo));
        }

        /**
         * Strips the payload keys of every known delta type at once, leaving only fields that no
         * handler reads; a non-object delta yields an empty object.
         */
        private ObjectNode deltaRemainder(JsonNode delta) {
            if (!(delta instanceof ObjectNode object)) return JNF.objectNode();
            var nested = object.deepCopy();
            nested.remove("type");
            nested.remove("text");
            nested.remove("partial_json");
            nested.remove("thinking");
            nested.remove("signature");
            nested.remove("citation");
            return nested;
        }

        /**
         * The block is removed before it is finalized, so a repeated stop for the same index finds
         * nothing and emits nothing.
         */
        private List<OrEvent> onContentBlockStop(AnthropicSseEvent.ContentBlockStop cbStop) {
            if (cbStop.unusableIndex() != null) {
                emitLoss(LossEvent.dropped("anthropic",
                        "/content_block_stop/index",
                        "anthropic_content_block_index_unusable_value",
                        cbStop.unusableIndex(), PathDomain.NATIVE_SOURCE, Phase.INGEST));
                return Collections.emptyList();
            }
            if (cbStop.index() == null) {
                return Collections.emptyList();
            }
            int idx = cbStop.index();
            BlockState st = blocks.remove(idx);
            if (st == null) {
                return Collections.emptyList();
            }
            // The stop-frame remainder is attached before the branches read providerBlockData, so
            // the final items carry both start and stop cargo.
            st.stopRemainder = cbStop.remainder();
            attachStopCargo(st);
            return switch (st.type) {
                case "text" -> {
                    String fullText = st.textBuffer.toString();
                    // An empty citation list is reported as null, and a non-empty one is copied,
                    // so later changes to the buffer cannot alter the finished part.
                    List<Citation> anns = (st.citations == null || st.citations.isEmpty())
                            ? null : List.copyOf(st.citations);
                    var finalPart = new ContentPart.OutputText(fullText, anns,
                            null, st.providerBlockData);
                    Item finalItem = new MessageItem(null, MessageItem.Role.ASSISTANT,
                            List.of(finalPart), ItemStatus.COMPLETED, null,
                            null);
                    completedItems.add(finalItem);
                    yield List.of(
                            new OrEvent.OutputTextDone(null, idx, 0, fullText),
                            new OrEvent.ContentPartDone(null, idx, 0, finalPart),
                            new OrEvent.OutputItemDone(idx, finalItem)
                    );
                }
                case "tool_use" -> {
                    // A tool call that received no argument deltas reports "{}" as its arguments.
                    String args = st.toolInput.length() == 0 ? "{}" : st.toolInput.toString();
                    Item finalItem = new FunctionCallItem(null, st.toolId, st.toolName,
                            args, ItemStatus.COMPLETED, st.providerBlockData);
                    completedItems.add(finalItem);
                    yield List.of(
                            new OrEvent.FunctionCallArgumentsDone(null, idx, args),
                            new OrEvent.OutputItemDone(idx, finalItem)
                    );
                }
                case "thinking" -> {
                    String text = st.textBuffer.toString();
                    Item finalItem = new ReasoningItem(null,
                            List.of(new ContentPart.SummaryText(text, null)),
                            null,
                            st.signature, null, st.providerBlockData);
                    completedItems.add(finalItem);
                    yield List.of(
                            new OrEvent.ReasoningSummaryDone(null, idx, 0, text),
                            new OrEvent.OutputItemDone(idx, finalItem)
                    );
                }
                // The metadata is rebuilt with the marker first; providerBlockData already holds
                // the marker from start, so putAll keeps that key and adds the stop cargo.
                case "redacted_thinking" -> {
                    var meta = new java.util.LinkedHashMap<String, com.fasterxml.jackson.databind.JsonNode>();
                    meta.put("anthropic:block_type", JNF.textNode("redacted_thinking"));
                    if (st.providerBlockData != null) {
                        meta.putAll(st.providerBlockData);
                    }
                    Item finalItem = new ReasoningItem(null, List.of(),
                            null,
                            st.signature, null, meta);
                    completedItems.add(finalItem);
                    yield List.of(new OrEvent.OutputItemDone(idx, finalItem));
                }
                case "server_tool_use", "mcp_tool_use" -> {
                    JsonNode input = null;
                    // The accumulated input is parsed as JSON; when parsing fails, the raw text is
                    // kept as a text node instead of being dropped.
                    if (st.toolInput != null && st.toolInput.length() > 0) {
                        try {
                            input = mapper.readTree(st.toolInput.toString());
                        } catch (JsonProcessingException e) {
                            input = JNF.textNode(st.toolInput.toString());
                        }
                    }
                    // Rebuilds the invocation block as the wire would have sent it complete, which
                    // is used for opaque emission and pair proofs later.
                    ObjectNode rawInvocation = JNF.objectNode();
                    rawInvocation.put("type", st.type);
                    if (st.toolId != null) {
                        rawInvocation.put("id", st.toolId);
                    }
                    if (st.toolName != null) {
                        rawInvocation.put("name", st.toolName);
                    }
                    if (st.serverName != null) {
                        rawInvocation.put("server_name", st.serverName);
                    }
                    if (input != null) {
                        rawInvocation.set("input", input);
                    }
                    // Stream lifecycle cargo is removed before the extra fields are restored onto
                    // the rebuilt block, so only real provider fields return.
                    if (st.providerBlockData != null) {
                        List<LossEvent> restoreLosses = new ArrayList<>();
                        AnthropicBlockMetadata.restoreRemainder(
                                AnthropicStreamCargo.withoutLifecycleCargo(st.providerBlockData),
                                rawInvocation,
                                "/content/" + st.hostedOrdinal, restoreLosses);
                        restoreLosses.forEach(this::emitLoss);
                    }
                    // No events yet: the invocation waits for a result block, a flush at the next
                    // block start, or message_stop.
                    pendingInvocations.put(pendingInvocationKey(st.toolId, idx),
                            new io.elbetix.llmbridge4j.anthropic.internal
                                    .AnthropicHostedToolHelper.PendingInvocation(
                                            st.type, st.toolId, st.toolName,
                                            st.serverName, input, st.hostedOrdinal,
                                            st.providerBlockData,
                                            rawInvocation));
                    yield Collections.emptyList();
                }
                // A result without a usable tool_use_id, or without a matching pending entry, is
                // emitted as a provider content part.
                case "web_search_tool_result", "bash_code_execution_tool_result",
                     "text_editor_code_execution_tool_result", "mcp_tool_result" -> {
                    var pending = st.toolUseId == null
                            ? null : pendingInvocations.remove(st.toolUseId);
                    if (pending != null) {
                        // The result block is rebuilt without lifecycle keys, so merging sees only
                        // the wire fields.
                        var resultBlock = JNF.objectNode();
                        resultBlock.put("type", st.type);
                        if (st.providerBlockData != null) {
                            for (var entry : st.providerBlockData.entrySet()) {
                                if (!isStreamLifecycleKey(entry.getKey())) {
                                    resultBlock.set(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                        List<LossEvent> mergeLosses = new ArrayList<>();
                        HostedToolCallItem merged =
                                io.elbetix.llmbridge4j.anthropic.internal
                                .AnthropicHostedToolHelper.mergeToCanonical(
                                        pending, resultBlock, st.hostedOrdinal,
                                        id, "/content_block_start/" + idx
                                                + "/content_block",
                                        mergeLosses);
                        mergeLosses.forEach(this::emitLoss);
                        // When merging succeeds, one hosted item stands for both blocks and is
                        // added and completed at the result's index.
                        if (merged != null) {
                            merged = withHostedStreamCargo(merged, pending, st);
                            completedItems.add(merged);
                            yield List.of(
                                    new OrEvent.OutputItemAdded(idx, merged),
                                    new OrEvent.OutputItemDone(idx, merged));
                        }
                        // When merging fails, the invocation is put back under its key (now last
                        // in order) and can still be flushed opaquely at message_stop.
                        pendingInvocations.put(
                                pendingInvocationKey(pending.toolUseId(), pending.sourceOrdinal()),
                                pending);
                    }
                    // Fallback: the result body becomes a provider content part with its start and
                    // stop cargo as metadata.
                    var data = rawBlockData(st.providerBlockData);
                    var pcp = new ContentPart.ProviderContentPart(
                            "anthropic", st.type, data, lifecycleMetadata(st));
                    Item finalItem = new MessageItem(null, MessageItem.Role.ASSISTANT,
                            List.of(pcp), ItemStatus.COMPLETED, null,
                            null);
                    completedItems.add(finalItem);
                    yield List.of(
                            new OrEvent.OutputItemAdded(idx, finalItem),
                            new OrEvent.OutputItemDone(idx, finalItem));
                }
                default -> {
                    // Other block types surface as provider content parts.
                    var data = rawBlockData(st.providerBlockData);
                    // Input deltas on an unknown block type are parsed as JSON into the input
                    // field, or kept as text when they do not parse.
                    if (st.toolInput != null && st.toolInput.length() > 0) {
                        try {
                            data.put("input", mapper.readTree(st.toolInput.toString()));
                        } catch (JsonProcessingException e) {
                            data.put("input", JNF.textNode(st.toolInput.toString()));
                        }
                    }
                    var pcp = new ContentPart.ProviderContentPart(
                            "anthropic", st.type, data, lifecycleMetadata(st));
                    Item finalItem = new MessageItem(null, MessageItem.Role.ASSISTANT,
                            List.of(pcp), ItemStatus.COMPLETED, null,
                            null);
                    completedItems.add(finalItem);
                    yield List.of(new OrEvent.OutputItemDone(idx, finalItem));
                }
            };
        }

        /**
         * Records the stop reason, stop sequence, final usage and remainders; no events are
         * emitted here, and the changes appear in the terminal snapshot.
         */
        private List<OrEvent> onMessageDelta(AnthropicSseEvent.MessageDelta md) {
            if (md.delta() != null && md.delta().has("stop_reason")) {
                String stopReason = AnthropicScalarReaders.nullableText(
                        md.delta(), "stop_reason",
                        "/message_delta/delta/stop_reason",
                        "anthropic_stop_reason_unusable_value", scalarLosses);
                // A stop_reason that is null or unusable leaves the current status and details
                // unchanged.
                if (stopReason != null) {
                    if ("refusal".equals(stopReason)) {
                        refused = true;
                    }
                    // For example, max_tokens gives INCOMPLETE with reason max_output_tokens,
                    // while refusal gives COMPLETED and triggers the refusal collapse in
                    // snapshots.
                    status = mapStopReason(stopReason);
                    incompleteDetails = mapIncompleteDetails(stopReason);
                }
            }
            if (md.delta() != null && md.delta().has("stop_sequence")) {
                String seq = AnthropicScalarReaders.nullableText(
                        md.delta(), "stop_sequence",
                        "/message_delta/delta/stop_sequence",
                        "anthropic_stop_sequence_unusable_value", scalarLosses);
                // An empty stop sequence is treated as absent and does not overwrite an earlier
                // matched sequence.
                if (seq != null && !seq.isEmpty()) {
                    matchedStopSequence = seq;
                }
            }
            observeUsage(md.usage(), UsagePhase.MESSAGE_DELTA);
            // Only the two modelled delta keys are removed; any other delta fields are kept as a
            // nested remainder.
            captureNestedRemainder(
                    "message_delta.delta", md.delta(), "stop_reason", "stop_sequence");
            captureRemainder("message_delta", md.remainder());
            return Collections.emptyList();
        }

        /**
         * Selects the native pointer base used in loss paths, and whether a missing output count
         * voids the observation.
         */
        private enum UsagePhase {
            MESSAGE_START("/message/usage"),
            MESSAGE_DELTA("/message_delta/usage");

            private final String nativeBase;

            UsagePhase(String nativeBase) {
                this.nativeBase = nativeBase;
            }
        }

        /**
         * Applies one usage object to the token totals and staged details. The details are
         * committed only once both totals are known.
         */
        private void observeUsage(JsonNode usageNode, UsagePhase phase) {
            if (usageNode == null || usageNode.isNull()) {
                return;
            }
            String nativeBase = phase.nativeBase;
            // Any present usage value that is not an object is reported as one loss and
            // contributes nothing.
            if (!usageNode.isObject()) {
                emitLoss(LossEvent.dropped("anthropic", nativeBase,
                        "anthropic_usage_unusable_value", usageNode,
                        PathDomain.NATIVE_SOURCE, Phase.INGEST));
                return;
            }
            Integer observedInput = AnthropicScalarReaders.i32(usageNode, "input_tokens",
                    nativeBase + "/input_tokens",
                    "anthropic_input_tokens_unusable_value", scalarLosses);
            Integer observedOutput = AnthropicScalarReaders.i32(usageNode, "output_tokens",
                    nativeBase + "/output_tokens",
                    "anthropic_output_tokens_unusable_value", scalarLosses);
            // A message_delta usage without a usable output_tokens is discarded entirely, details
            // included; a lone input count there is reported as orphaned.
            if (phase == UsagePhase.MESSAGE_DELTA && observedOutput == null) {
                if (observedInput != null) {
                    emitLoss(LossEvent.dropped("anthropic",
                            nativeBase + "/input_tokens",
                            "anthropic_input_tokens_orphaned_observation",
                            usageNode.get("input_tokens"), PathDomain.NATIVE_SOURCE,
                            Phase.INGEST));
                }
                return;
            }
            // Values overwrite rather than add: start input 25 and output 1, followed by delta
            // output 40, gives Usage 25 in and 40 out.
            if (observedInput != null) {
                inputTokens = observedInput;
            }
            if (observedOutput != null) {
                outputTokens = observedOutput;
            }
            // Details are staged before the commit check, so an observation that completes the
            // totals also commits the details that came with it.
            captureUsageDetails(usageNode, nativeBase);
            commitUsageDetailsIfComplete();
        }

        /**
         * Emits opaque items for unpaired invocations, then the one terminal lifecycle event built
         * from the final snapshot.
         */
        private List<OrEvent> onMessageStop(AnthropicSseEvent.MessageStop ms) {
            if (terminalEmittedInProtocol) return Collections.emptyList();
            terminalEmittedInProtocol = true;
            captureRemainder("message_stop", ms.remainder());
            // A stream that ends without any usable stop_reason is reported as COMPLETED.
            if (status == ResponseStatus.IN_PROGRESS) {
                status = ResponseStatus.COMPLETED;
            }
            // Hosted invocations still waiting for a result are emitted as
            // opaque provider content parts.
            List<OrEvent> lifecycle = new ArrayList<>();
            for (var pending : pendingInvocations.values()) {
                lifecycle.addAll(emitOpaquePendingInvocation(pending));
                // The check tests the tool name for web_search but the block type for MCP; all
                // other unpaired invocations also cost a loss.
                if (!"web_search".equals(pending.toolName())
                        && !"mcp_tool_use".equals(pending.type())) {
                    emitLoss(LossEvent.dropped("anthropic",
                            "/content_block_start/" + pending.sourceOrdinal(),
                            "anthropic_unpaired_server_tool_use",
                            JNF.textNode(pending.type()),
                            PathDomain.NATIVE_SOURCE, Phase.INGEST));
                }
            }
            // Cleared after emission, so the snapshot below and any later snapshot do not see
            // these invocations as pending.
            pendingInvocations.clear();
            var snapshot = snapshot();
            // The terminal event kind follows the status; IN_PROGRESS cannot reach here because of
            // the promotion above.
            OrEvent terminalEvent = switch (status) {
                case COMPLETED -> new OrEvent.Completed(snapshot);
                case FAILED -> new OrEvent.Failed(snapshot);
                case INCOMPLETE -> new OrEvent.Incomplete(snapshot);
                default -> new OrEvent.Completed(snapshot);
            };
            lifecycle.add(terminalEvent);
            return lifecycle;
        }

        /**
         * Builds an immutable view of the response from committed state only; staged usage and
         * open blocks are not included, except open text under refusal.
         */
        private LlmResponse snapshot() {
            // The second and later detail arguments are fixed at zero or null; only cached and
            // reasoning token counts come from the stream.
            InputTokensDetails inputDetails = cachedInputTokens != null
                    ? new InputTokensDetails(cachedInputTokens, 0, null) : null;
            OutputTokensDetails outputDetails = reasoningTokens != null
                    ? new OutputTokensDetails(reasoningTokens, 0, 0, 0,
                            outputDetailsProviderMetadata.isEmpty()
                                    ? null : outputDetailsProviderMetadata)
                    : null;
            // Usage stays null until both totals have been seen, even if other details are already
            // committed.
            Usage usage = (inputTokens != null && outputTokens != null)
                    ? new Usage(inputTokens, outputTokens, null,
                            inputDetails, outputDetails, null,
                            usageProviderMetadata.isEmpty()
                                    ? null : usageProviderMetadata)
                    : null;
            Map<String, JsonNode> meta = null;
            // Metadata order is usage extras, then the stop sequence, then the SSE remainders; the
            // map stays null when all three are empty.
            if (!usageMetadata.isEmpty() || matchedStopSequence != null
                    || !sseRemainders.isEmpty()) {
                meta = new java.util.LinkedHashMap<>(usageMetadata);
                if (matchedStopSequence != null) {
                    meta.put("anthropic:stop_sequence", JNF.textNode(matchedStopSequence));
                }
                meta.putAll(sseRemainders);
            }
            // On refusal, all assistant text is collapsed into one trailing
            // refusal message.
            List<Item> output = refused && messageRoleObserved
                    ? collapseToRefusal(completedItems, blocks) : List.copyOf(completedItems);

            // createdAt is the reception time captured at subscription, and the provenance says
            // so.
            return LlmResponse.builder()
                    .id(id).model(model)
                    .createdAt(receivedAt)
                    .createdAtProvenance(CreatedAtProvenance.RECEPTION)
                    .status(status)
                    .incompleteDetails(incompleteDetails)
                    .output(output)
                    .usage(usage)
                    .serviceTier(serviceTier)
                    .metadata(meta)
                    .build();
        }

        /** Refusal snapshot collapse: text parts of assistant messages (and the
         *  buffers of still-open text blocks) are concatenated into one
         *  {@code Refusal} part appended as a new assistant message. Messages
         *  left with only text parts are dropped; non-text parts and other
         *  items keep their order. */
        private static List<Item> collapseToRefusal(
                List<Item> items, Map<Integer, BlockState> openBlocks) {
            StringBuilder refusalText = new StringBuilder();
            List<Item> preserved = new ArrayList<>();
            for (Item item : items) {
                if (item instanceof MessageItem msg
                        && msg.role() == MessageItem.Role.ASSISTANT) {
                    List<ContentPart> nonTextParts = new ArrayList<>();
                    for (ContentPart part : msg.content()) {
                        switch (part) {
                            case ContentPart.OutputText ot -> refusalText.append(ot.text());
                            case ContentPart.Text t -> refusalText.append(t.text());
                            default -> nonTextParts.add(part);
                        }
                    }
                    if (nonTextParts.isEmpty()) {
                        continue; // text-only item is folded entirely into the refusal
                    }
                    // A mixed message keeps its id, status, phase and metadata but loses its text
                    // parts.
                    preserved.add(new MessageItem(msg.id(), MessageItem.Role.ASSISTANT,
                            nonTextParts, msg.status(), msg.phase(),
                            msg.providerMetadata()));
                } else {
                    preserved.add(item); // tool calls / other items survive untouched
                }
            }
            // Text of still-open text blocks joins the refusal text too.
            for (BlockState st : openBlocks.values()) {
                if ("text".equals(st.type) && st.textBuffer != null) {
                    refusalText.append(st.textBuffer);
                }
            }
            List<Item> out = new ArrayList<>(preserved);
            // The refusal message is added even when no text was collected, in which case its text
            // is empty.
            out.add(new MessageItem(null, MessageItem.Role.ASSISTANT,
                    List.of(new ContentPart.Refusal(refusalText.toString(), null)),
                    ItemStatus.COMPLETED, null, null));
            return out;
        }

        /**
         * Mutable state for one open content block, owned by the blocks map from its start to its
         * stop.
         */
        private static final class BlockState {
            String type;
            StringBuilder textBuffer;
            StringBuilder toolInput;
            /**
             * False until the first input_json_delta, which then clears any input text taken from
             * the start frame.
             */
            boolean inputDeltaSeen;
            String toolId;
            String toolName;
            /**
             * Thinking signature, or the data payload of a redacted_thinking block.
             */
            String signature;
            List<Citation> citations;
            Map<String, com.fasterxml.jackson.databind.JsonNode> providerBlockData;
            ObjectNode startRemainder;
            ObjectNode stopRemainder;
            String serverName;
            String toolUseId;
            /**
             * Index of the block's start event, used as its source ordinal when pairing, emitting
             * cargo and restoring hosted fields.
             */
            int hostedOrdinal;
        }

        /**
         * Stages the detail fields of one usage object into the pending fields;
         * commitUsageDetailsIfComplete moves them once both totals are known.
         */
        private void captureUsageDetails(JsonNode usageNode, String nativeBase) {
            if (usageNode == null || usageNode.isNull()) {
                return;
            }
            // Unmodelled fields are staged first; the output-details step can then move an already
            // staged output_tokens_details entry.
            captureUsageProviderMetadata(usageNode);
            captureOutputTokenDetails(usageNode, nativeBase);
            if (usageNode.has("cache_read_input_tokens")) {
                Integer cachedTokens = AnthropicScalarReaders.i32(usageNode,
                        "cache_read_input_tokens",
                        nativeBase + "/cache_read_input_tokens",
                        "anthropic_cache_read_input_tokens_unusable_value", scalarLosses);
                if (cachedTokens != null) {
                    pendingCachedInputTokens = cachedTokens;
                }
            }
            if (usageNode.has("service_tier")) {
                String tier = AnthropicScalarReaders.text(usageNode,
                        "service_tier", nativeBase + "/service_tier",
                        "anthropic_service_tier_unusable_value", scalarLosses);
                if (tier != null) {
                    // Unrecognised tier strings map to null and the raw value is kept under
                    // anthropic:service_tier in usage provider metadata.
                    pendingServiceTier = switch (tier) {
                        case "standard" -> io.elbetix.llmbridge4j.core.or.v1.model
                                .ServiceTier.STANDARD;
                        case "priority" -> io.elbetix.llmbridge4j.core.or.v1.model
                                .ServiceTier.PRIORITY;
                        case "batch" -> io.elbetix.llmbridge4j.core.or.v1.model
                                .ServiceTier.BATCH;
                        default -> null;
                    };
                    pendingServiceTierObserved = true;
                    // Clearing the staged raw tier first means a later recognised tier removes a
                    // raw value left by an earlier unrecognised one.
                    pendingUsageProviderMetadata.remove("anthropic:service_tier");
                    if (pendingServiceTier == null) {
                        pendingUsageProviderMetadata.put("anthropic:service_tier",
                                usageNode.get("service_tier"));
                    }
                }
            }
            if (usageNode.has("cache_creation_input_tokens")) {
                Integer cacheCreationTokens = AnthropicScalarReaders.i32(usageNode,
                        "cache_creation_input_tokens",
                        nativeBase + "/cache_creation_input_tokens",
                        "anthropic_cache_creation_input_tokens_unusable_value", scalarLosses);
                if (cacheCreationTokens != null) {
                    pendingUsageMetadata.put("anthropic:cache_creation_input_tokens",
                            JNF.numberNode(cacheCreationTokens));
                }
            }
            // Cache-creation counts are flattened into two metadata keys; a cache_creation value
            // that is not an object is ignored without a loss.
            JsonNode cacheCreation = usageNode.get("cache_creation");
            if (cacheCreation != null && cacheCreation.isObject()) {
                if (cacheCreation.has("ephemeral_5m_input_tokens")) {
                    Integer value = AnthropicScalarReaders.i32(cacheCreation,
                            "ephemeral_5m_input_tokens",
                            nativeBase + "/cache_creation/ephemeral_5m_input_tokens",
                            "anthropic_cache_creation_5m_input_tokens_unusable_value",
                            scalarLosses);
                    if (value != null) {
                        pendingUsageMetadata.put("anthropic:cache_creation_5m_tokens",
                                JNF.numberNode(value));
                    }
                }
                if (cacheCreation.has("ephemeral_1h_input_tokens")) {
                    Integer value = AnthropicScalarReaders.i32(cacheCreation,
                            "ephemeral_1h_input_tokens",
                            nativeBase + "/cache_creation/ephemeral_1h_input_tokens",
                            "anthropic_cache_creation_1h_input_tokens_unusable_value",
                            scalarLosses);
                    if (value != null) {
                        pendingUsageMetadata.put("anthropic:cache_creation_1h_tokens",
                                JNF.numberNode(value));
                    }
                }
            }
            // Each integral count that fits in an int is flattened, for example {"a": 3} to
            // anthropic:server_tool_use.a = 3; any other value becomes a loss.
            JsonNode serverToolUse = usageNode.get("server_tool_use");
            if (serverToolUse != null && serverToolUse.isObject()) {
                var fields = serverToolUse.fields();
                while (fields.hasNext()) {
                    var entry = fields.next();
                    JsonNode value = entry.getValue();
                    if (value.isIntegralNumber() && value.canConvertToInt()) {
                        pendingUsageMetadata.put("anthropic:server_tool_use."
                                        + entry.getKey(), JNF.numberNode(value.intValue()));
                    } else {
                        emitLoss(LossEvent.dropped("anthropic",
                                nativeBase + "/server_tool_use/" + entry.getKey(),
                                "anthropic_server_tool_use_count_unusable_value",
                                value, PathDomain.NATIVE_SOURCE, Phase.INGEST));
                    }
                }
            }
        }

        /**
         * Splits output_tokens_details into the modelled thinking count and the remaining fields,
         * which go to the output-details or usage provider metadata.
         */
        private void captureOutputTokenDetails(
                JsonNode usageNode, String nativeBase) {
            JsonNode detailsNode = usageNode.get("output_tokens_details");
            if (detailsNode == null || detailsNode.isNull()) {
                return;
            }
            if (!detailsNode.isObject()) {
                emitLoss(LossEvent.dropped("anthropic",
                        nativeBase + "/output_tokens_details",
                        "anthropic_output_tokens_details_unusable_value", detailsNode,
                        PathDomain.NATIVE_SOURCE, Phase.INGEST));
                return;
            }
            // Without a thinking count the whole object is treated as remainder.
            if (!detailsNode.has("thinking_tokens")) {
                captureOutputDetailsRemainder(detailsNode);
                return;
            }
            Integer thinking = AnthropicScalarReaders.i32(detailsNode, "thinking_tokens",
                    nativeBase + "/output_tokens_details/thinking_tokens",
                    "anthropic_thinking_tokens_unusable_value", scalarLosses);
            // An unusable thinking count was already reported by the reader; the other fields are
            // still kept as remainder.
            if (thinking == null) {
                ObjectNode remainder = ((ObjectNode) detailsNode).deepCopy();
                remainder.remove("thinking_tokens");
                if (!remainder.isEmpty()) {
                    captureOutputDetailsRemainder(remainder);
                }
                return;
            }
            // Once reasoning tokens exist, extra detail fields belong on OutputTokensDetails, so
            // any copy staged or committed under usage provider metadata is moved there first.
            pendingReasoningTokens = thinking;
            captureOutputDetailsRemainder(usageProviderMetadata.remove(
                    "anthropic:output_tokens_details"));
            captureOutputDetailsRemainder(pendingUsageProviderMetadata.remove(
                    "anthropic:output_tokens_details"));
            ObjectNode workingCopy = ((ObjectNode) detailsNode).deepCopy();
            workingCopy.remove("thinking_tokens");
            captureOutputDetailsRemainder(workingCopy);
        }

        /**
         * Routes extra output-details fields: with a reasoning count known they go to the
         * output-details cargo, otherwise they merge into one usage provider entry.
         */
        private void captureOutputDetailsRemainder(JsonNode remainder) {
            if (!(remainder instanceof ObjectNode object)) {
                return;
            }
            if (pendingReasoningTokens != null || reasoningTokens != null) {
                var cargo = AnthropicBlockMetadata.sweepRemainder(object);
                if (cargo != null) {
                    pendingOutputDetailsProviderMetadata.putAll(cargo);
                }
                return;
            }
            // Committed, then pending, then new fields are combined, with later keys overwriting
            // earlier ones, so the staged entry holds the union.
            var combined = JNF.objectNode();
            if (usageProviderMetadata.get("anthropic:output_tokens_details")
                    instanceof ObjectNode committed) {
                combined.setAll(committed);
            }
            if (pendingUsageProviderMetadata.get("anthropic:output_tokens_details")
                    instanceof ObjectNode pending) {
                combined.setAll(pending);
            }
            combined.setAll(object);
            pendingUsageProviderMetadata.put("anthropic:output_tokens_details", combined);
        }

        /**
         * Commits only when both totals are known; pending fields that are null leave the
         * committed values untouched.
         */
        private void commitUsageDetailsIfComplete() {
            if (inputTokens == null || outputTokens == null) {
                return;
            }
            if (pendingCachedInputTokens != null) {
                cachedInputTokens = pendingCachedInputTokens;
            }
            if (pendingReasoningTokens != null) {
                reasoningTokens = pendingReasoningTokens;
            }
            // An observed tier is committed even when it is null, and the committed raw tier entry
            // is removed so only the newly staged one can survive.
            if (pendingServiceTierObserved) {
                serviceTier = pendingServiceTier;
                usageProviderMetadata.remove("anthropic:service_tier");
            }
            // The pending maps are added into the committed ones, so keys seen again overwrite
            // while others accumulate across observations.
            usageMetadata.putAll(pendingUsageMetadata);
            usageProviderMetadata.putAll(pendingUsageProviderMetadata);
            outputDetailsProviderMetadata.putAll(pendingOutputDetailsProviderMetadata);
            pendingCachedInputTokens = null;
            pendingReasoningTokens = null;
            pendingServiceTier = null;
            pendingServiceTierObserved = false;
            pendingUsageMetadata.clear();
            pendingUsageProviderMetadata.clear();
            pendingOutputDetailsProviderMetadata.clear();
        }

        /**
         * Any usage key outside the modelled set is kept verbatim under an anthropic: prefix.
         */
        private void captureUsageProviderMetadata(JsonNode usageNode) {
            if (!(usageNode instanceof ObjectNode object)) {
                return;
            }
            var modeled = java.util.Set.of("input_tokens", "output_tokens",
                    "cache_read_input_tokens", "cache_creation_input_tokens",
                    "cache_creation", "service_tier", "server_tool_use",
                    "output_tokens_details");
            object.fields().forEachRemaining(entry -> {
                if (!modeled.contains(entry.getKey())) {
                    pendingUsageProviderMetadata.put("anthropic:"
                            + entry.getKey(), entry.getValue());
                }
            });
        }

        /**
         * The error type is read only so that an unusable value is reported as a loss. Without a
         * usable message the text falls back to "unknown error".
         */
        private String streamErrorMessage(JsonNode error) {
            String message = AnthropicScalarReaders.text(error, "message", "/error/message",
                    "anthropic_error_message_unusable_value", scalarLosses);
            // Read only so that an unusable error type is reported as a loss.
            AnthropicScalarReaders.text(error, "type", "/error/type",
                    "anthropic_error_type_unusable_value", scalarLosses);
            if (message != null) return message;
            return "unknown error";
        }

        /**
         * Empty remainders are skipped, so an event with no extra fields leaves the metadata
         * untouched.
         */
        private void captureRemainder(String eventName, ObjectNode remainder) {
            if (remainder != null && !remainder.isEmpty()) {
                sseRemainders.put("anthropic:sse_remainder:" + eventName, remainder);
            }
        }

        /**
         * Copies the object, drops the modelled keys, and stores what is left under the given key;
         * non-object sources are ignored.
         */
        private void captureNestedRemainder(
                String key, JsonNode source, String... modeledKeys) {
            if (!(source instanceof ObjectNode object)) {
                return;
            }
            ObjectNode remainder = object.deepCopy();
            for (String modeledKey : modeledKeys) {
                remainder.remove(modeledKey);
            }
            if (!remainder.isEmpty()) {
                sseRemainders.put("anthropic:sse_remainder:" + key, remainder);
            }
        }

        // ---- Static helpers ----

        private static ResponseStatus mapStopReason(String reason) {
            // Unrecognised stop reasons count as COMPLETED; only three reasons produce INCOMPLETE.
            return switch (reason) {
                case "end_turn", "stop_sequence", "tool_use", "refusal" -> ResponseStatus.COMPLETED;
                case "max_tokens", "pause_turn", "model_context_window_exceeded" ->
                        ResponseStatus.INCOMPLETE;
                default -> ResponseStatus.COMPLETED;
            };
        }

        /**
         * Only max_tokens has an incomplete reason; the other incomplete stops carry no details.
         */
        private static IncompleteDetails mapIncompleteDetails(String reason) {
            if (reason == null) return null;
            return switch (reason) {
                case "max_tokens" -> new IncompleteDetails("max_output_tokens", null);
                default -> null;
            };
        }

        /**
         * Invocations without a usable id get a key derived from their block index, so two of them
         * at different indexes do not collide.
         */
        private static String pendingInvocationKey(
                String toolUseId, int ordinal) {
            return toolUseId != null
                    ? toolUseId : "anthropic:pending:" + ordinal;
        }

        /**
         * Called at each block start. A pending web-search or MCP invocation stays only if the
         * next block is proven to be its exact pair; otherwise it is emitted as opaque content
         * now. Invocations of other kinds are skipped and wait for their result or message_stop.
         */
        private List<OrEvent> flushIneligiblePendingFolds(
                int nextOrdinal, JsonNode nextBlock) {
            List<OrEvent> events = new ArrayList<>();
            var iterator = pendingInvocations.entrySet().iterator();
            while (iterator.hasNext()) {
                var pending = iterator.next().getValue();
                boolean eligible;
                if ("server_tool_use".equals(pending.type())
                        && "web_search".equals(pending.toolName())) {
                    eligible = nextBlock != null && io.elbetix.llmbridge4j.core
                            .internal.fidelity.AnthropicWebSearchPairProof.prove(
                                    io.elbetix.llmbridge4j.core.internal.fidelity
                                            .FoldRegistry.ANTHROPIC_WEB_SEARCH_PAIR_CONTAINER_RESTRUCTURED,
                                    pending.sourceOrdinal(), pending.rawBlock(),
                                    nextOrdinal, nextBlock) != null;
                } else if ("mcp_tool_use".equals(pending.type())) {
                    eligible = nextBlock != null
                            && io.elbetix.llmbridge4j.anthropic.internal
                                    .AnthropicHostedToolHelper.isExactMcpPair(
                                            pending, nextBlock, nextOrdinal);
                } else {
                    continue;
                }
                if (eligible) continue;
                // Removal goes through the iterator, so entries can be dropped during the walk
                // without disturbing it.
                iterator.remove();
                events.addAll(emitOpaquePendingInvocation(pending));
            }
            return events;
        }

        /**
         * Emits an unpaired invocation as a completed provider content part holding its rebuilt
         * block without type, plus its lifecycle cargo and source index.
         */
        private List<OrEvent> emitOpaquePendingInvocation(
                io.elbetix.llmbridge4j.anthropic.internal
                        .AnthropicHostedToolHelper.PendingInvocation pending) {
            var data = new java.util.LinkedHashMap<String, com.fasterxml.jackson.databind.JsonNode>();
            pending.rawBlock().fields().forEachRemaining(entry -> {
                if (!"type".equals(entry.getKey())) {
                    data.put(entry.getKey(), entry.getValue());
                }
            });
            var metadata = lifecycleMetadata(pending.blockMetadata()) == null
                    ? new java.util.LinkedHashMap<String, JsonNode>() : new java.util.LinkedHashMap<>(
                            lifecycleMetadata(pending.blockMetadata()));
            metadata.put("__anthropic_stream_source_index",
                    JNF.numberNode(pending.sourceOrdinal()));
            var part = new ContentPart.ProviderContentPart(
                    "anthropic", pending.type(), data, metadata);
            Item item = new MessageItem(null, MessageItem.Role.ASSISTANT,
                    List.of(part), ItemStatus.COMPLETED, null, null);
            completedItems.add(item);
            // Web search keeps its own index. Other kinds are placed after every lifecycle-visible
            // block: source 1 with a high-water mark of 3 gives 4, and the mark becomes 4.
            int outputIndex = "web_search".equals(pending.toolName())
                    ? pending.sourceOrdinal()
                    : Math.max(pending.sourceOrdinal(), highestLifecycleOutputIndex + 1);
            highestLifecycleOutputIndex = Math.max(highestLifecycleOutputIndex, outputIndex);
            return List.of(
                    new OrEvent.OutputItemAdded(outputIndex, item),
                    new OrEvent.OutputItemDone(outputIndex, item));
        }

        /**
         * Internal cargo keys that must not leak into rebuilt wire blocks or provider content
         * data.
         */
        private static boolean isStreamLifecycleKey(String key) {
            return "__anthropic_stream_start_remainder".equals(key)
                    || "__anthropic_stream_stop_remainder".equals(key)
                    || "__anthropic_stream_hosted_blocks".equals(key);
        }

        /**
         * Returns a new mutable map, which lets callers such as the default stop branch add an
         * input field without touching block state.
         */
        private Map<String, JsonNode> rawBlockData(
                Map<String, JsonNode> providerBlockData) {
            var data = new java.util.LinkedHashMap<String, JsonNode>();
            if (providerBlockData != null) {
                providerBlockData.forEach((key, value) -> {
                    if (!isStreamLifecycleKey(key)) data.put(key, value);
                });
            }
            return data;
        }

        /**
         * Adds the start and stop cargo of both the invocation and the result blocks to the merged
         * item. Only the three known hosted item kinds can carry it.
         */
        private HostedToolCallItem withHostedStreamCargo(
                HostedToolCallItem item,
                io.elbetix.llmbridge4j.anthropic.internal
                        .AnthropicHostedToolHelper.PendingInvocation invocation,
                BlockState result) {
            var metadata = new java.util.LinkedHashMap<String, JsonNode>();
            if (item.providerMetadata() != null) {
                metadata.putAll(item.providerMetadata());
            }
            // Each entry records the role, source ordinal and lifecycle remainders of one block;
            // blocks without remainders add no entry.
            var blocks = JNF.arrayNode();
            addHostedBlockCargo(blocks, "invocation",
                    invocation.sourceOrdinal(), invocation.blockMetadata());
            addHostedBlockCargo(blocks, "result",
                    result.hostedOrdinal, result.providerBlockData);
            if (!blocks.isEmpty()) {
                metadata.put("__anthropic_stream_hosted_blocks", blocks);
            }
            var finalMetadata = metadata.isEmpty() ? null : metadata;
            return switch (item) {
                case io.elbetix.llmbridge4j.core.or.v1.model.WebSearchCallItem ws ->
                        new io.elbetix.llmbridge4j.core.or.v1.model.WebSearchCallItem(
                                ws.id(), ws.status(), ws.action(), ws.sources(), finalMetadata);
                case io.elbetix.llmbridge4j.core.or.v1.model.CodeInterpreterCallItem ci ->
                        new io.elbetix.llmbridge4j.core.or.v1.model.CodeInterpreterCallItem(
                                ci.id(), ci.status(), ci.operation(), ci.language(),
                                ci.code(), ci.path(), ci.oldStr(), ci.newStr(),
                                ci.stdout(), ci.stderr(), ci.returnCode(), ci.files(),
                                ci.containerId(), ci.thoughtSignature(), finalMetadata);
                case io.elbetix.llmbridge4j.core.or.v1.model.McpCallItem mc ->
                        new io.elbetix.llmbridge4j.core.or.v1.model.McpCallItem(
                                mc.id(), mc.status(), mc.serverLabel(), mc.name(),
                                mc.arguments(), mc.output(), mc.error(),
                                mc.approvalRequestId(), finalMetadata);
                // Other hosted item kinds are returned unchanged, without the cargo.
                default -> item;
            };
        }

        /**
         * Appends one record only when the block carried a start or stop remainder.
         */
        private void addHostedBlockCargo(
                com.fasterxml.jackson.databind.node.ArrayNode target,
                String role, int sourceOrdinal,
                Map<String, JsonNode> metadata) {
            var lifecycle = lifecycleMetadata(metadata);
            if (lifecycle == null) return;
            var record = JNF.objectNode();
            record.put("role", role);
            record.put("source_ordinal", sourceOrdinal);
            lifecycle.forEach(record::set);
            target.add(record);
        }

        /**
         * Creates the provider map when it is missing, so later code can rely on a non-null map
         * even without any start remainder.
         */
        private void attachStartCargo(BlockState st) {
            if (st.providerBlockData == null) {
                st.providerBlockData = new java.util.LinkedHashMap<>();
            }
            if (st.startRemainder != null && !st.startRemainder.isEmpty()) {
                st.providerBlockData.put("__anthropic_stream_start_remainder",
                        st.startRemainder.deepCopy());
            }
        }

        /**
         * Same rule as attachStartCargo, applied at stop with the stop-frame remainder.
         */
        private void attachStopCargo(BlockState st) {
            if (st.providerBlockData == null) {
                st.providerBlockData = new java.util.LinkedHashMap<>();
            }
            if (st.stopRemainder != null && !st.stopRemainder.isEmpty()) {
                st.providerBlockData.put("__anthropic_stream_stop_remainder",
                        st.stopRemainder.deepCopy());
            }
        }

        private Map<String, JsonNode> lifecycleMetadata(BlockState st) {
            return lifecycleMetadata(st.providerBlockData);
        }

        /**
         * Extracts only the start and stop remainders, returning null when neither exists, so
         * callers can tell "no cargo" from an empty map.
         */
        private Map<String, JsonNode> lifecycleMetadata(
                Map<String, JsonNode> providerMetadata) {
            if (providerMetadata == null) return null;
            var metadata = new java.util.LinkedHashMap<String, JsonNode>();
            var start = providerMetadata.get("__anthropic_stream_start_remainder");
            var stop = providerMetadata.get("__anthropic_stream_stop_remainder");
            if (start != null) metadata.put("__anthropic_stream_start_remainder", start);
            if (stop != null) metadata.put("__anthropic_stream_stop_remainder", stop);
            return metadata.isEmpty() ? null : metadata;
        }
    }
}
