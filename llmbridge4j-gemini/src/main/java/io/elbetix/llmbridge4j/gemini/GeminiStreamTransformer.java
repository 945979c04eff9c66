/*
 * Turns a stream of raw Gemini streaming text fragments into an ordered sequence of OR response
 * events. Each subscription gets its own GeminiChunkParser, which splits fragments into whole JSON
 * chunks. It also gets its own StateMachine, whose onChunk opens, fills and closes text,
 * reasoning, function-call, media and provider-part items as chunks arrive. When upstream
 * completes, onStreamEnd closes whatever is still open, applies logprobs, adds a web search call
 * built from grounding metadata, and emits one Completed, Incomplete or Failed event unless an
 * error frame came first. Loss events and a single termination receipt are written only when the
 * ingress spec enables them.
 */
package io.elbetix.llmbridge4j.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.InputTokensDetails;
import io.elbetix.llmbridge4j.core.model.OutputTokensDetails;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.CreatedAtProvenance;
import io.elbetix.llmbridge4j.core.or.v1.model.ErrorPayload;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.IncompleteDetails;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseError;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchCallItem;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamIngressSpec;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;
import io.elbetix.llmbridge4j.gemini.internal.GeminiCargo;
import io.elbetix.llmbridge4j.gemini.internal.GeminiChunkParser;
import io.elbetix.llmbridge4j.gemini.internal.GeminiConstants;
import io.elbetix.llmbridge4j.gemini.internal.GeminiFinishReasons;
import io.elbetix.llmbridge4j.gemini.internal.GeminiHostedToolHelper;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.time.InstantSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds only configuration, so one instance can be applied to many streams; all mutable state
 * lives in the per-subscription StateMachine.
 */
public final class GeminiStreamTransformer
    implements FlowableTransformer<String, OrEvent> {

  private final ObjectMapper mapper;
  /**
   * Read once per subscription; its epoch second becomes createdAt on every snapshot of that
   * response.
   */
  private final InstantSource clock;
  /**
   * Supplies the loss sink and the termination-receipt sink, each of which may be disabled.
   */
  private final StreamIngressSpec ingressSpec;

  /**
   * Uses the system clock and the default ingress spec.
   */
  public GeminiStreamTransformer(ObjectMapper mapper) {
    this(mapper, InstantSource.system());
  }

  /**
   * Uses the default ingress spec.
   */
  public GeminiStreamTransformer(ObjectMapper mapper, InstantSource clock) {
    this(mapper, clock, StreamIngressSpec.DEFAULT);
  }

  public GeminiStreamTransformer(
      ObjectMapper mapper,
      InstantSource clock,
      StreamIngressSpec ingressSpec) {
    this.mapper = mapper;
    this.clock = Objects.requireNonNull(clock, "clock");
    this.ingressSpec = Objects.requireNonNull(ingressSpec, "ingressSpec");
  }

  @Override
  public Flowable<OrEvent> apply(Flowable<String> chunks) {
    // defer builds the parser and state machine at subscribe time, so two subscribers never share
    // buffers, output indices or termination flags.
    return Flowable.defer(() -> {
      GeminiChunkParser parser = new GeminiChunkParser(mapper);
      // The timestamp is taken when the subscription starts, before any chunk arrives, and is not
      // updated later.
      StateMachine sm = new StateMachine(clock.instant().getEpochSecond(), ingressSpec);
      // The malformed callback only raises protocolStatus, which is read only for the termination
      // receipt, so it is not registered when receipts are disabled.
      if (ingressSpec.terminations().enabled()) {
        parser.onMalformed(() ->
            sm.updateProtocol(StreamTerminationReceipt.ProtocolStatus.MALFORMED));
      }
      // Each fragment may complete zero or more JSON chunks, and concatMapIterable keeps their
      // events in arrival order. onStreamEnd sits inside a defer so it runs only after the last
      // fragment was processed; calling it eagerly would finalize an empty state at assembly time.
      // The three termination hooks all pass through terminationEmitted, so only the first of
      // complete, error or cancel writes a receipt, and doOnComplete runs after the end events
      // were emitted.
      return chunks
          .concatMapIterable(fragment -> {
            List<OrEvent> emitted = new ArrayList<>();
            for (JsonNode obj : parser.accept(fragment)) {
              emitted.addAll(sm.onChunk(obj));
            }
            return emitted;
          })
          .concatWith(Flowable.defer(() -> Flowable.fromIterable(sm.onStreamEnd())))
          .doOnComplete(() -> sm.onTransportTermination(
              StreamTerminationReceipt.TransportTermination.COMPLETED))
          .doOnError(error -> sm.onTransportTermination(
              StreamTerminationReceipt.TransportTermination.ERRORED))
          .doOnCancel(() -> sm.onTransportTermination(
              StreamTerminationReceipt.TransportTermination.CANCELLED));
    });
  }

  /**
   * Per-subscription state. One instance per {@link #apply(Flowable)} invocation; created inside
   * {@link Flowable#defer} so re-subscribes get fresh state.
   */
  private static final class StateMachine {
    private final StreamIngressSpec ingressSpec;
    /**
     * First field names of unmodeled parts already reported, so each shape yields one loss per
     * subscription.
     */
    private final Set<String> skippedPartShapes = new HashSet<>();
    /**
     * Keys are the call id plus a suffix; add returns false on repeats, so each kind of signature
     * loss is reported once per call id.
     */
    private final Set<String> duplicateSignatureLosses = new HashSet<>();
    private final Set<String> signatureTransitionLosses = new HashSet<>();
    /**
     * Written by the parser callback and onChunk and read by the termination hook, which under
     * cancellation may run on another thread; volatile keeps the latest value visible there.
     */
    private volatile StreamTerminationReceipt.ProtocolStatus protocolStatus =
        StreamTerminationReceipt.ProtocolStatus.VALID;
    /**
     * compareAndSet on this flag lets at most one termination receipt through per subscription.
     */
    private final AtomicBoolean terminationEmitted = new AtomicBoolean();

    /**
     * receivedAt is fixed here and never changes for the response.
     */
    StateMachine(long receivedAt, StreamIngressSpec ingressSpec) {
      this.ingressSpec = ingressSpec;
      this.receivedAt = receivedAt;
    }

    // --- response-level state ---
    private final long receivedAt;
    /**
     * Last usable responseId seen; stays null if no chunk carries one.
     */
    private String id;
    private String model;
    /**
     * Leaves IN_PROGRESS on a specified finishReason or a prompt block, or at stream end, where
     * IN_PROGRESS becomes COMPLETED.
     */
    private ResponseStatus status = ResponseStatus.IN_PROGRESS;
    private IncompleteDetails incompleteDetails = null;
    private Usage usage = null;
    /**
     * Set by the first non-error chunk; gates the Created/InProgress pair and the terminal
     * response event.
     */
    private boolean started;
    /**
     * Set by an error frame; makes onStreamEnd emit nothing.
     */
    private boolean errorSeen;
    /**
     * Tells the termination receipt whether the provider itself ended the response; without it the
     * provider terminal is NONE.
     */
    private boolean finishReasonReceived;
    /**
     * First provider terminal seen, from an error frame or a prompt block; once set, every later
     * chunk is dropped and only raises protocolStatus.
     */
    private StreamTerminationReceipt.ProviderTerminal hardTerminal;

    // Set when promptFeedback blocks the prompt; carried on the response snapshot.
    private ResponseError error;

    // --- block-level state ---
    private boolean textItemOpen;
    /**
     * Output index of the open text item, -1 before the first one; after a close it keeps the old
     * value until the next open.
     */
    private int textOutputIndex = -1;
    /**
     * Accumulates every delta of the open text item; replaced with a new builder on close.
     */
    private StringBuilder textBuffer = new StringBuilder();
    /**
     * Extra text-part fields merged across all deltas of the open item, later keys overwriting
     * earlier ones; null when there were none.
     */
    private java.util.Map<String, JsonNode> textCargo;

    /**
     * Thought text closes an open text item and regular text closes an open reasoning item, so the
     * two are never open at once.
     */
    private boolean reasoningItemOpen;
    private int reasoningOutputIndex = -1;
    /**
     * Each segment becomes one summary part of the reasoning item, indexed by its position in this
     * list.
     */
    private final List<ReasoningSegment> reasoningSegments = new ArrayList<>();
    /**
     * Index into reasoningSegments that receives thought text, -1 when no reasoning item is open.
     */
    private int activeReasoningSegment = -1;
    /**
     * Reset at the start of each chunk's parts, so a second thought part in the same chunk starts
     * a new segment.
     */
    private boolean thoughtSeenInChunk;

    /** Pending function_call accumulator; one at a time by design. */
    private PartialFunctionCall pendingFunctionCall;

    /** Metadata captured from the first candidate and promptFeedback, flushed onto the response. */
    private final java.util.Map<String, JsonNode> candidateMetadata = new java.util.LinkedHashMap<>();

    /** Latest logprobsResult of the first candidate, applied at stream-end. */
    private JsonNode pendingLogprobsResult;

    // --- output state ---
    private final List<Item> completedItems = new ArrayList<>();
    /**
     * Single counter for every item kind, so each OutputItemAdded gets the next index in emission
     * order, starting at 0.
     */
    private int nextOutputIndex = 0;

    /**
     * Handles one parsed chunk and returns the events it causes, in order. An error frame
     * short-circuits; otherwise the first chunk opens the response, then candidate parts, finish
     * reason and metadata, prompt feedback and usage are applied. Chunks after a provider terminal
     * produce no events.
     */
    List<OrEvent> onChunk(JsonNode chunk) {
      List<OrEvent> out = new ArrayList<>();

      // Example: after an error frame, a chunk with finishReason STOP counts as
      // MULTIPLE_TERMINALS, while a chunk with only text counts as EVENT_AFTER_TERMINAL; both are
      // reported as dropped.
      if (hardTerminal != null) {
        boolean duplicateTerminal = bearsTerminal(chunk);
        updateProtocol(duplicateTerminal
            ? StreamTerminationReceipt.ProtocolStatus.MULTIPLE_TERMINALS
            : StreamTerminationReceipt.ProtocolStatus.EVENT_AFTER_TERMINAL);
        reportLoss(LossEvent.dropped("gemini", "/stream/after_terminal",
            duplicateTerminal ? "gemini_multiple_terminals" : "gemini_event_after_terminal",
            null, PathDomain.NATIVE_SOURCE, Phase.INGEST));
        return List.of();
      }

      // --- error frame: terminal error ---
      JsonNode errorNode = chunk.get("error");
      // An error frame ends processing of this chunk: no Created event is emitted if it is the
      // first chunk, and onStreamEnd later emits nothing, so items still open never get their Done
      // events.
      if (errorNode != null && !errorNode.isNull()) {
        String message = usableText(errorNode.get("message"), "/error/message",
            "gemini_error_message_unusable_value");
        // A missing or non-string message still yields an Error event, with a fixed fallback text.
        if (message == null) {
          message = "unknown error";
        }
        String errorStatus = usableText(errorNode.get("status"), "/error/status",
            "gemini_error_status_unusable_value");
        // OR's ErrorPayload.code is String; Gemini's error.code is integer.
        // Without a code, the error status is used instead.
        boolean codePresent = errorNode.has("code");
        // Example: code 404 gives "404"; no code field gives the status string; a code field that
        // is not a usable int, including an explicit null, gives a null code, and the status is
        // not substituted.
        Integer numericCode = codePresent
            ? usableInt(errorNode.get("code"), "/error/code",
                "gemini_error_code_unusable_value")
            : null;
        String code = codePresent
            ? numericCode != null ? numericCode.toString() : null
            : errorStatus;
        errorSeen = true;
        if (hardTerminal == null) {
          hardTerminal = StreamTerminationReceipt.ProviderTerminal.ERROR;
        }
        out.add(new OrEvent.Error(new ErrorPayload("error", code, message, null, null, null)));
        return out;
      }

      // --- first chunk: run the two opener events ---
      if (!started) {
        // Header fields are taken only when usable; a blank modelVersion counts as absent, so
        // model stays null and no version metadata is stored.
        String nextId = usableText(chunk.get("responseId"), "/responseId",
            "gemini_response_id_unusable_value");
        String nextModel = nonBlankModelVersion(chunk.get("modelVersion"));
        if (nextId != null) {
          id = nextId;
        }
        if (nextModel != null) {
          model = nextModel;
          candidateMetadata.put("gemini:model_version", TextNode.valueOf(nextModel));
        }

        started = true;
        // The snapshot is taken before this chunk's parts are handled, so Created and InProgress
        // share one response with status IN_PROGRESS and no output.
        LlmResponse initial = snapshot();
        out.add(new OrEvent.Created(initial));
        out.add(new OrEvent.InProgress(initial));
      } else {
        // Subsequent chunks may revise the response header. Last value
        // wins — we don't emit a duplicate Created/InProgress but we
        // update the snapshot fields so onStreamEnd() reflects them.
        String laterId = usableText(chunk.get("responseId"), "/responseId",
            "gemini_response_id_unusable_value");
        String laterModel = nonBlankModelVersion(chunk.get("modelVersion"));
        if (laterId != null) {
          id = laterId;
        }
        if (laterModel != null) {
          model = laterModel;
          candidateMetadata.put("gemini:model_version", TextNode.valueOf(laterModel));
        }
      }

      // Only candidate 0 is read; further candidates in the array are ignored here.
      JsonNode candidates = chunk.get("candidates");
      if (candidates != null && candidates.isArray() && candidates.size() > 0) {
        JsonNode candidate = candidates.get(0);
        JsonNode content = candidate.get("content");
        if (content != null) {
          JsonNode parts = content.get("parts");
          if (parts != null && parts.isArray()) {
            // A chunk whose content has no parts array leaves this flag as the previous chunk set
            // it.
            thoughtSeenInChunk = false;
            for (int i = 0; i < parts.size(); i++) {
              // The pointer carries the part index so losses name the exact native location, e.g.
              // /candidates/0/content/parts/2/text.
              handlePart(parts.get(i), "/candidates/0/content/parts/" + i, out);
            }
          }
        }

        // Snapshot candidate-level metadata before finalizing blocks
        // (so onStreamEnd's synth of web_search_call sees the latest grounding).
        String finishReason = usableText(candidate.get("finishReason"),
            "/candidates/0/finishReason",
            "gemini_finish_reason_unusable_value");
        // A finish reason updates status but neither closes open blocks nor sets hardTerminal, so
        // later chunks are still processed and blocks stay open until a part transition or stream
        // end.
        if (finishReason != null
            && !"FINISH_REASON_UNSPECIFIED".equals(finishReason)) {
          finishReasonReceived = true;
          status = GeminiFinishReasons.mapStatus(finishReason);
          incompleteDetails = GeminiFinishReasons.mapIncompleteDetails(finishReason);
        }
        // Runs on every chunk with a candidate; each present key overwrites the stored value, so
        // onStreamEnd sees the last grounding metadata.
        copyCandidateMetadata(candidate);
        JsonNode logprobsResult = candidate.get("logprobsResult");
        if (logprobsResult != null) {
          // Only the latest logprobsResult is kept; it is applied at stream end once all items are
          // closed.
          pendingLogprobsResult = logprobsResult;
        }
      }

      // Top-level promptFeedback: blockReason and safetyRatings are always
      // kept as metadata. With no candidates, any block reason other than
      // the unspecified sentinel fails the response as prompt_blocked.
      JsonNode promptFeedback = chunk.get("promptFeedback");
      if (promptFeedback != null && promptFeedback.isObject()) {
        JsonNode blockReasonNode = promptFeedback.get("blockReason");
        String blockReason = usableText(blockReasonNode, "/promptFeedback/blockReason",
            "gemini_block_reason_unusable_value");
        if (blockReason != null) {
          candidateMetadata.put("gemini:block_reason", TextNode.valueOf(blockReason));
        }
        JsonNode pfSafetyRatings = promptFeedback.get("safetyRatings");
        if (pfSafetyRatings != null && !pfSafetyRatings.isNull()) {
          // Prompt-level safetyRatings use the same metadata key as the candidate ones and are
          // written after them, so within one chunk these win.
          candidateMetadata.put("gemini:safety_ratings", pfSafetyRatings);
        }
        // A missing, non-array or empty candidates field counts as no candidates.
        boolean candidatesEmpty = candidates == null || !candidates.isArray() || candidates.isEmpty();
        // A block sets FAILED, clears any incompleteDetails from a finish reason and becomes the
        // hard terminal, so later chunks are dropped; onStreamEnd still emits a Failed event.
        if (candidatesEmpty && !GeminiConstants.isUnspecifiedBlockReason(blockReason)) {
          status = ResponseStatus.FAILED;
          error = new ResponseError("prompt_blocked", blockReason, null);
          incompleteDetails = null;
          if (hardTerminal == null) {
            hardTerminal = StreamTerminationReceipt.ProviderTerminal.FAILED;
          }
        }
      }

      // Usage from final aggregate.
      JsonNode usageMetadata = chunk.get("usageMetadata");
      if (usageMetadata != null && !usageMetadata.isNull()) {
        // A non-object usageMetadata is reported and ends this chunk's handling; it is the last
        // step, so nothing else is skipped.
        if (!usageMetadata.isObject()) {
          reportScalarLoss("/usageMetadata",
              "gemini_usage_metadata_unusable_value", usageMetadata);
          return out;
        }
        // Each counter is checked on its own; a bad one is reported and treated as absent.
        Integer prompt = usableInt(usageMetadata.get("promptTokenCount"),
            "/usageMetadata/promptTokenCount", "gemini_prompt_token_count_unusable_value");
        Integer completion = GeminiResponseMapper.ingressCandidatesTokenCount(
            usageMetadata,
            usableInt(usageMetadata.get("candidatesTokenCount"),
                "/usageMetadata/candidatesTokenCount",
                "gemini_candidates_token_count_unusable_value"));
        Integer total = usableInt(usageMetadata.get("totalTokenCount"),
            "/usageMetadata/totalTokenCount", "gemini_total_token_count_unusable_value");
        Integer cached = usableInt(usageMetadata.get("cachedContentTokenCount"),
            "/usageMetadata/cachedContentTokenCount",
            "gemini_cached_content_token_count_unusable_value");
        Integer thoughts = usableInt(usageMetadata.get("thoughtsTokenCount"),
            "/usageMetadata/thoughtsTokenCount",
            "gemini_thoughts_token_count_unusable_value");
        var promptDetails = GeminiPromptTokensDetails.classify(
            usageMetadata.get("promptTokensDetails"));
        // Usage is replaced only when both prompt and completion counts are usable; otherwise the
        // previous usage stays. Optional counters missing from this chunk fall back to the
        // previous usage, e.g. a first chunk with totalTokenCount 30 and a later one without it
        // keeps total 30.
        if (prompt != null && completion != null) {
          Integer effectiveTotal = total != null
              ? total
              : usage != null ? usage.totalTokens() : null;
          Integer effectiveCached = cached != null
              ? cached
              : usage != null ? usage.cachedInputTokens() : null;
          Integer effectiveThoughts = thoughts != null
              ? thoughts
              : usage != null ? usage.reasoningTokens() : null;
          // Modality counts come from promptTokensDetails when present, else from the previous
          // usage; the AUDIO entry supplies the audio input count.
          Map<String, Integer> effectiveModalities = promptDetails.present()
              ? promptDetails.modalities()
              : usage != null ? usage.modalityTokens() : null;
          Map<String, JsonNode> effectiveUsageMetadata = promptDetails.updateMetadata(
              usage != null ? usage.providerMetadata() : null);
          Integer effectiveInputAudio = effectiveModalities != null
              ? effectiveModalities.get("AUDIO")
              : null;
          // Example: cachedContentTokenCount "x" with no earlier input details gives null input
          // details, even when an AUDIO count exists, instead of a cached count of 0.
          boolean malformedCachedWithoutPriorOwner =
              usageMetadata.hasNonNull("cachedContentTokenCount")
                  && cached == null
                  && (usage == null || usage.inputTokensDetails() == null);
          // When only one of cached and audio is known, the other is written as 0, e.g. cached 12
          // with no AUDIO entry gives InputTokensDetails(12, 0).
          InputTokensDetails effectiveInputDetails = malformedCachedWithoutPriorOwner
                  || (effectiveCached == null && effectiveInputAudio == null)
              ? null
              : new InputTokensDetails(
                  effectiveCached != null ? effectiveCached : 0,
                  effectiveInputAudio != null ? effectiveInputAudio : 0,
                  null);
          // A null from billableOutputTokens leaves the previous usage in place and reports the
          // whole usageMetadata as lost.
          Integer effectiveOutput = GeminiResponseMapper.billableOutputTokens(
              completion, effectiveThoughts);
          if (effectiveOutput == null) {
            reportScalarLoss("/usageMetadata", "gemini_output_token_sum_unrepresentable",
                usageMetadata);
          } else {
            // Thought tokens become the reasoning count of OutputTokensDetails; the other detail
            // counts are 0.
            usage = new Usage(
                prompt,
                effectiveOutput,
                effectiveTotal,
                effectiveInputDetails,
                effectiveThoughts != null
                    ? new OutputTokensDetails(effectiveThoughts, 0, 0, 0, null)
                    : null,
                effectiveModalities,
                effectiveUsageMetadata);
            // Extras are collected only when the usage itself was accepted.
            collectUsageMetadata(usageMetadata);
          }
        }
      }
      return out;
    }

    /** Dispatches a single part into the state machine. */
    private void handlePart(JsonNode part, String partPointer, List<OrEvent> out) {
      // Text and thought are read here, before ensureReasoningSegment strips those fields from the
      // part node.
      if (part.has("text")) {
        String text = usableText(part.get("text"), partPointer + "/text",
            "gemini_content_text_unusable_value");
        Boolean thought = usableBoolean(part.get("thought"), partPointer + "/thought",
            "gemini_thought_unusable_value");
        // A present but non-boolean thought drops the whole part, since the text cannot be classed
        // as reasoning or not; usableBoolean already reported the loss.
        if (part.has("thought") && thought == null) {
          return;
        }
        // A null or non-string text likewise drops the part.
        if (text == null) {
          return;
        }
        boolean isThought = Boolean.TRUE.equals(thought);
        if (isThought) {
          // Thought-summary block — open reasoning if not already.
          if (textItemOpen) {
            // thought after text: close text block first
            out.addAll(finalizeTextBlock());
          }
          // A thought part closes an open text item but leaves a pending function call open.
          openReasoningItemIfNeeded(out);
          int segmentIndex = ensureReasoningSegment(part, partPointer, false, out);
          // Empty thought text emits no delta, but the segment chosen above still received the
          // part's metadata, such as its signature.
          if (!text.isEmpty()) {
            ReasoningSegment segment = reasoningSegments.get(segmentIndex);
            segment.text.append(text);
            out.add(new OrEvent.ReasoningSummaryDelta(
                null, reasoningOutputIndex, segmentIndex, text));
          }
        } else {
          // Regular text part.
          if (reasoningItemOpen) {
            // reasoning then text: close reasoning first
            out.addAll(finalizeReasoningBlock());
          }
          // Non-empty text opens or reuses the text item; fields other than text and thought
          // travel as per-delta cargo and are also merged into the final part's cargo.
          if (!text.isEmpty()) {
            openTextItemIfNeeded(out);
            // deepCopy leaves the incoming chunk intact while fields are removed for the cargo
            // sweep.
            ObjectNode textCopy = (ObjectNode) part.deepCopy();
            textCopy.remove("text");
            textCopy.remove("thought");
            java.util.Map<String, JsonNode> cargo = GeminiCargo.sweepRemainder(textCopy);
            if (cargo != null) {
              if (textCargo == null) {
                textCargo = new java.util.LinkedHashMap<>();
              }
              textCargo.putAll(cargo);
            }
            textBuffer.append(text);
            out.add(new OrEvent.OutputTextDelta(null, textOutputIndex, 0, text, cargo));
          } else {
            ObjectNode emptyCopy = (ObjectNode) part.deepCopy();
            emptyCopy.remove("text");
            emptyCopy.remove("thought");
            // Empty text with no other fields is ignored silently; with extra fields the part is
            // reported, since no delta exists to carry them.
            if (!emptyCopy.isEmpty()) {
              reportLoss(LossEvent.droppedAt("gemini", partPointer,
                  "gemini_empty_text_part_unrepresentable", part.deepCopy(),
                  PathDomain.NATIVE_SOURCE, Phase.INGEST, partPointer));
            }
          }
        }
        return;
      }

      // executableCode and codeExecutionResult parts each become a standalone completed message
      // item; every open text, reasoning or function-call block is closed first so output indices
      // follow emission order.
      if (part.has("executableCode")) {
        if (textItemOpen) {
          out.addAll(finalizeTextBlock());
        }
        if (reasoningItemOpen) {
          out.addAll(finalizeReasoningBlock());
        }
        if (pendingFunctionCall != null) {
          out.addAll(finalizeFunctionCall());
        }
        JsonNode codeNode = part.get("executableCode");
        com.fasterxml.jackson.databind.node.ObjectNode sanitizedCode =
            GeminiHostedToolHelper.sanitizeResponseExecutableCode(
                codeNode, partPointer + "/executableCode", this::reportLoss);
        // A null from the sanitizer means the helper already reported why the part was dropped.
        if (sanitizedCode == null) {
          return;
        }
        Map<String, JsonNode> data = new LinkedHashMap<>();
        sanitizedCode.fields().forEachRemaining(f ->
            data.put(f.getKey(), f.getValue()));
        // Only language and code are modeled inside the native object; the helper captures the
        // rest of the part as wrapper metadata, together with any thoughtSignature.
        emitProviderContentPart("executable_code", data,
            codeExecutionPartMetadata(part, "executableCode",
                Set.of("language", "code"), partPointer), out);
        return;
      }

      if (part.has("codeExecutionResult")) {
        if (textItemOpen) {
          out.addAll(finalizeTextBlock());
        }
        if (reasoningItemOpen) {
          out.addAll(finalizeReasoningBlock());
        }
        if (pendingFunctionCall != null) {
          out.addAll(finalizeFunctionCall());
        }
        JsonNode resultNode = part.get("codeExecutionResult");
        com.fasterxml.jackson.databind.node.ObjectNode sanitizedResult =
            GeminiHostedToolHelper.sanitizeResponseCodeExecutionResult(
                resultNode, partPointer + "/codeExecutionResult", this::reportLoss);
        if (sanitizedResult == null) {
          return;
        }
        Map<String, JsonNode> data = new LinkedHashMap<>();
        sanitizedResult.fields().forEachRemaining(f ->
            data.put(f.getKey(), f.getValue()));
        // Same flow for results, with outcome and output as the modeled inner fields.
        emitProviderContentPart("code_execution_result", data,
            codeExecutionPartMetadata(part, "codeExecutionResult",
                Set.of("outcome", "output"), partPointer), out);
        return;
      }

      // Function-call parts close text and reasoning but not a pending call; consecutive parts
      // with the same call id accumulate into one call.
      if (part.has("functionCall")) {
        if (textItemOpen) {
          out.addAll(finalizeTextBlock());
        }
        if (reasoningItemOpen) {
          out.addAll(finalizeReasoningBlock());
        }
        JsonNode fc = part.get("functionCall");
        JsonNode outerSignature = part.get("thoughtSignature");
        // Wrapper fields besides functionCall and thoughtSignature cannot be carried and are
        // reported as dropped.
        ObjectNode wrapperCopy = (ObjectNode) part.deepCopy();
        wrapperCopy.remove("functionCall");
        wrapperCopy.remove("thoughtSignature");
        List<LossEvent> wrapperLosses = new ArrayList<>();
        GeminiCargo.dropRemainder(wrapperCopy, partPointer, wrapperLosses);
        wrapperLosses.forEach(this::reportLoss);
        String name = usableText(fc.get("name"), partPointer + "/functionCall/name",
            "gemini_function_name_unusable_value");
        boolean idPresent = fc.has("id") && !fc.get("id").isNull();
        // Without an id the name becomes the call id, so two consecutive id-less calls to the same
        // function merge into one item whose arguments are the last non-empty args.
        String callId = idPresent
            ? usableText(fc.get("id"), partPointer + "/functionCall/id",
                "gemini_function_id_unusable_value")
            : name;
        // A call without a usable name or id is dropped; a pending call, if any, stays open.
        if (name == null || callId == null) {
          return;
        }

        // A new call id closes the previous call before the new one takes the next output index
        // and announces an in-progress item with empty arguments.
        if (pendingFunctionCall == null || !callId.equals(pendingFunctionCall.callId)) {
          if (pendingFunctionCall != null) {
            out.addAll(finalizeFunctionCall());
          }
          pendingFunctionCall = new PartialFunctionCall();
          pendingFunctionCall.callId = callId;
          pendingFunctionCall.name = name;
          pendingFunctionCall.outputIndex = nextOutputIndex++;
          out.add(new OrEvent.OutputItemAdded(
              pendingFunctionCall.outputIndex,
              new FunctionCallItem(null, callId, name, "", ItemStatus.IN_PROGRESS, null)));
        }

        // A part-level (outer) signature wins over one inside functionCall (inner). Example for
        // one call id: part 1 with inner A stores A as inner; part 2 with outer B reports an
        // outer-after-inner transition and stores B as outer; part 3 with inner C reports
        // inner-after-outer and keeps B. Each loss kind is reported once per call id.
        String outer = usableText(outerSignature, partPointer + "/thoughtSignature",
            "gemini_thought_signature_unusable_value");
        String inner = usableText(fc.get("thoughtSignature"),
            partPointer + "/functionCall/thoughtSignature",
            "gemini_thought_signature_unusable_value");
        if (outer != null) {
          if (!pendingFunctionCall.thoughtSignatureOuter
              && pendingFunctionCall.thoughtSignature != null
              && signatureTransitionLosses.add(pendingFunctionCall.callId + ":outer-after-inner")) {
            reportLoss(LossEvent.droppedAt("gemini", partPointer + "/thoughtSignature",
                "gemini_thought_signature_location_transition", outerSignature,
                PathDomain.NATIVE_SOURCE, Phase.INGEST,
                partPointer + "/thoughtSignature"));
          }
          // A different outer value on a later part replaces the stored outer one after the
          // conflict is reported.
          if (pendingFunctionCall.thoughtSignatureOuter
              && pendingFunctionCall.thoughtSignature != null
              && !outer.equals(pendingFunctionCall.thoughtSignature.asText())
              && duplicateSignatureLosses.add(pendingFunctionCall.callId + ":outer-conflict")) {
            reportLoss(LossEvent.droppedAt("gemini", partPointer + "/thoughtSignature",
                "gemini_conflicting_thought_signature_outer_wins", outerSignature,
                PathDomain.NATIVE_SOURCE, Phase.INGEST,
                partPointer + "/thoughtSignature"));
          }
          // When both locations appear in one part, the inner value is reported and ignored.
          if (inner != null
              && duplicateSignatureLosses.add(pendingFunctionCall.callId + ":inner-duplicate")) {
            reportLoss(LossEvent.droppedAt("gemini", partPointer + "/functionCall/thoughtSignature",
                "gemini_duplicate_thought_signature_outer_wins", fc.get("thoughtSignature"),
                PathDomain.NATIVE_SOURCE, Phase.INGEST,
                partPointer + "/functionCall/thoughtSignature"));
          }
          if (pendingFunctionCall.thoughtSignature == null
              || !outer.equals(pendingFunctionCall.thoughtSignature.asText())) {
            pendingFunctionCall.thoughtSignature = TextNode.valueOf(outer);
          }
          pendingFunctionCall.thoughtSignatureOuter = true;
        } else if (pendingFunctionCall.thoughtSignature == null && inner != null) {
          // An inner signature is taken only while none is stored.
          pendingFunctionCall.thoughtSignature = TextNode.valueOf(inner);
          pendingFunctionCall.thoughtSignatureOuter = false;
        } else if (inner != null && pendingFunctionCall.thoughtSignatureOuter
            && signatureTransitionLosses.add(pendingFunctionCall.callId + ":inner-after-outer")) {
          reportLoss(LossEvent.droppedAt("gemini", partPointer + "/functionCall/thoughtSignature",
              "gemini_thought_signature_location_transition", fc.get("thoughtSignature"),
              PathDomain.NATIVE_SOURCE, Phase.INGEST,
              partPointer + "/functionCall/thoughtSignature"));
        }

        // Unmodeled functionCall fields become cargo on the final item; a later part with the same
        // key overwrites it.
        if (fc.isObject()) {
          fc.fields().forEachRemaining(field -> {
            if (!Set.of("name", "id", "args", "thoughtSignature").contains(field.getKey())) {
              if (pendingFunctionCall.cargo == null) {
                pendingFunctionCall.cargo = new java.util.LinkedHashMap<>();
              }
              pendingFunctionCall.cargo.put(field.getKey(), field.getValue().deepCopy());
            }
          });
        }

        JsonNode args = fc.get("args");
        if (args != null) {
          // args are kept as serialized JSON per part; finalizeFunctionCall uses only the last
          // non-empty one, so fragments are not concatenated.
          pendingFunctionCall.argsFragments.add(args.toString());
        }
        return;
      }

      // Inline data closes all open blocks and becomes one completed item; wrapper fields beside
      // inlineData are reported as dropped.
      if (part.has("inlineData")) {
        if (textItemOpen) {
          out.addAll(finalizeTextBlock());
        }
        if (reasoningItemOpen) {
          out.addAll(finalizeReasoningBlock());
        }
        if (pendingFunctionCall != null) {
          out.addAll(finalizeFunctionCall());
        }
        JsonNode inline = part.get("inlineData");
        ObjectNode inlineWrapper = (ObjectNode) part.deepCopy();
        inlineWrapper.remove("inlineData");
        List<LossEvent> inlineWrapperLosses = new ArrayList<>();
        GeminiCargo.dropRemainder(inlineWrapper, partPointer, inlineWrapperLosses);
        inlineWrapperLosses.forEach(this::reportLoss);
        String mime = usableText(inline.get("mimeType"), partPointer + "/inlineData/mimeType",
            "gemini_mime_type_unusable_value");
        String data = usableText(inline.get("data"), partPointer + "/inlineData/data",
            "gemini_inline_data_unusable_value");
        // Both mimeType and data must be strings; otherwise the part is dropped after usableText
        // reported the bad field.
        if (mime == null || data == null) {
          return;
        }
        java.util.Map<String, JsonNode> cargo = null;
        ObjectNode inlineCopy = (ObjectNode) inline.deepCopy();
        inlineCopy.remove("mimeType");
        inlineCopy.remove("data");
        // Remaining inlineData fields travel as cargo on the media part.
        cargo = GeminiCargo.sweepRemainder(inlineCopy);
        // Image and audio mime types map to their own content parts; any other mime type goes
        // through reportSkippedPart, which reports once per part shape.
        if (GeminiMedia.isUsableImageMime(mime)) {
          emitMediaItem(new ContentPart.OutputImage(null, data, mime, cargo), out);
        } else if (GeminiMedia.isUsableAudioMime(mime)) {
          emitMediaItem(new ContentPart.OutputAudio(null, null, data, null,
              GeminiMedia.audioFormatFromMime(mime), cargo), out);
        } else {
          reportSkippedPart(part);
        }
        return;
      }

      // Reached only when no earlier branch matched: a thought part with a signature but no text
      // always starts a fresh signed reasoning segment and closes no other block.
      if (Boolean.TRUE.equals(usableBoolean(part.get("thought"), partPointer + "/thought",
              "gemini_thought_unusable_value"))
          && part.has("thoughtSignature")) {
        openReasoningItemIfNeeded(out);
        ensureReasoningSegment(part, partPointer, true, out);
        return;
      }

      // Other part shapes: a single object-valued field becomes a provider
      // content part; anything else is dropped with a loss event (non-fatal).
      if (textItemOpen) {
        out.addAll(finalizeTextBlock());
      }
      if (reasoningItemOpen) {
        out.addAll(finalizeReasoningBlock());
      }
      if (pendingFunctionCall != null) {
        out.addAll(finalizeFunctionCall());
      }
      // Example: {"foo":{"a":1}} becomes a provider part with subtype foo and data {a:1};
      // {"thought":true} without a signature, a part with two fields or a single scalar field is
      // reported as an unknown part.
      Iterator<Map.Entry<String, JsonNode>> fields = part.fields();
      if (fields.hasNext()) {
        Map.Entry<String, JsonNode> discriminator = fields.next();
        if (!fields.hasNext() && discriminator.getValue().isObject()) {
          Map<String, JsonNode> data = new LinkedHashMap<>();
          discriminator.getValue().fields().forEachRemaining(f ->
              data.put(f.getKey(), f.getValue().deepCopy()));
          emitProviderContentPart(discriminator.getKey(), data, null, out);
          return;
        }
      }
      reportLoss(LossEvent.droppedAt("gemini", partPointer,
          "gemini_unknown_response_part", part.deepCopy(),
          PathDomain.NATIVE_SOURCE, Phase.INGEST, partPointer));
    }

    /**
     * Reports at most one loss per first field name per subscription, pointing at the shape rather
     * than the part index.
     */
    private void reportSkippedPart(JsonNode part) {
      if (!ingressSpec.losses().enabled()) {
        return;
      }
      Iterator<String> names = part.fieldNames();
      String shape = names.hasNext() ? names.next() : "";
      if (!skippedPartShapes.add(shape)) {
        return;
      }
      ingressSpec.losses().emit(LossEvent.dropped(
          "gemini", "/candidates/content/parts/" + shape,
          "gemini_unmodeled_content_part",
          JsonNodeFactory.instance.textNode(shape), PathDomain.NATIVE_SOURCE,
          Phase.INGEST));
    }

    /**
     * Drops the event when the loss sink is disabled.
     */
    private void reportLoss(LossEvent loss) {
      if (ingressSpec.losses().enabled()) {
        ingressSpec.losses().emit(loss);
      }
    }

    /**
     * Decides whether a thought continues the active segment or starts a new one. A new one starts
     * when none is active, for a bare signature part, for a second thought in the same chunk, or
     * when the active segment already has a signature. Example: chunk 1 thought a and chunk 2
     * thought b share segment 0; chunk 3 thought c with a signature also joins 0 and signs it;
     * chunk 4 thought d opens segment 1.
     */
    private int ensureReasoningSegment(
        JsonNode part,
        String partPointer,
        boolean bare,
        List<OrEvent> out) {
      boolean startsNew = activeReasoningSegment < 0
          || bare
          || thoughtSeenInChunk
          || reasoningSegments.get(activeReasoningSegment).hasSignature();
      thoughtSeenInChunk = true;
      if (startsNew) {
        ReasoningSegment segment = new ReasoningSegment(
            thoughtPartMetadata(part, partPointer));
        reasoningSegments.add(segment);
        activeReasoningSegment = reasoningSegments.size() - 1;
        // A first segment without metadata needs no PartAdded event, since the reasoning
        // placeholder already carries an empty summary part at index 0.
        if (activeReasoningSegment > 0 || segment.providerMetadata() != null) {
          out.add(new OrEvent.ReasoningSummaryPartAdded(
              null, reasoningOutputIndex, activeReasoningSegment,
              new ContentPart.SummaryText("", segment.providerMetadata())));
        }
      } else {
        reasoningSegments.get(activeReasoningSegment)
            .merge(thoughtPartMetadata(part, partPointer));
      }
      return activeReasoningSegment;
    }

    /**
     * Mutates the given part: thoughtSignature, text and thought are removed from the chunk node
     * itself, so callers must read text first. Remaining fields become metadata, plus the
     * signature under gemini:thoughtSignature when it is a string; the result may be null.
     */
    private java.util.Map<String, JsonNode> thoughtPartMetadata(
        JsonNode part,
        String partPointer) {
      ObjectNode partWc = (ObjectNode) part;
      JsonNode signature = partWc.remove("thoughtSignature");
      partWc.remove("text");
      partWc.remove("thought");
      java.util.Map<String, JsonNode> metadata = GeminiCargo.sweepRemainder(partWc);
      String signatureText = usableText(signature,
          partPointer + "/thoughtSignature",
          "gemini_thought_signature_unusable_value");
      if (signatureText != null) {
        if (metadata == null) {
          metadata = new LinkedHashMap<>();
        }
        metadata.put("gemini:thoughtSignature", TextNode.valueOf(signatureText));
      }
      return metadata;
    }

    /**
     * Opening a text item emits the item and its single content part at content index 0, which
     * every later delta and done event of the item also uses.
     */
    private void openTextItemIfNeeded(List<OrEvent> out) {
      if (textItemOpen) {
        return;
      }
      textItemOpen = true;
      textOutputIndex = nextOutputIndex++;
      Item placeholder = new MessageItem(
          null, MessageItem.Role.ASSISTANT,
          List.of(new ContentPart.OutputText("", null, null, null)),
          ItemStatus.IN_PROGRESS, null, null);
      out.add(new OrEvent.OutputItemAdded(textOutputIndex, placeholder));
      out.add(new OrEvent.ContentPartAdded(
          null, textOutputIndex, 0, new ContentPart.OutputText("", null, null, null)));
    }

    /**
     * Only the item is announced here; summary parts are announced by ensureReasoningSegment.
     */
    private void openReasoningItemIfNeeded(List<OrEvent> out) {
      if (reasoningItemOpen) {
        return;
      }
      reasoningItemOpen = true;
      reasoningOutputIndex = nextOutputIndex++;
      Item placeholder = new ReasoningItem(
          null, List.of(new ContentPart.SummaryText("", null)),
          null, null, ItemStatus.IN_PROGRESS, null);
      out.add(new OrEvent.OutputItemAdded(reasoningOutputIndex, placeholder));
    }

    /**
     * Called only at stream end; closes text, then reasoning, then a pending call, in that order.
     */
    private List<OrEvent> finalizeActiveBlocks() {
      List<OrEvent> out = new ArrayList<>(finalizeTextBlock());
      out.addAll(finalizeReasoningBlock());
      if (pendingFunctionCall != null) {
        out.addAll(finalizeFunctionCall());
      }
      return out;
    }

    /**
     * The completed item is appended to completedItems when it is closed, so the response output
     * follows closing order. Example: a function call at index 0 followed by text at index 1
     * leaves both open, and at stream end the text is closed and listed first.
     */
    private List<OrEvent> finalizeTextBlock() {
      if (!textItemOpen) {
        return Collections.emptyList();
      }
      String full = textBuffer.toString();
      ContentPart.OutputText finalPart = new ContentPart.OutputText(
          full, null, null, textCargo);
      Item finalItem = new MessageItem(
          null, MessageItem.Role.ASSISTANT, List.of(finalPart),
          ItemStatus.COMPLETED, null, null);
      completedItems.add(finalItem);
      List<OrEvent> out = List.of(
          new OrEvent.OutputTextDone(null, textOutputIndex, 0, full),
          new OrEvent.ContentPartDone(null, textOutputIndex, 0, finalPart),
          new OrEvent.OutputItemDone(textOutputIndex, finalItem));
      // Resetting here lets the next text part open a fresh item with a new index and an empty
      // buffer.
      textItemOpen = false;
      textBuffer = new StringBuilder();
      textCargo = null;
      return out;
    }

    /**
     * Emits one ReasoningSummaryDone per segment in order, then the item done; segments and the
     * active index are cleared for the next reasoning item.
     */
    private List<OrEvent> finalizeReasoningBlock() {
      if (!reasoningItemOpen) {
        return Collections.emptyList();
      }
      List<ContentPart> summaryParts = reasoningSegments.stream()
          .map(segment -> new ContentPart.SummaryText(
              segment.text.toString(), segment.providerMetadata()))
          .map(part -> (ContentPart) part)
          .toList();
      ReasoningItem finalItem = new ReasoningItem(
          null, summaryParts, null, null, ItemStatus.COMPLETED, null);
      completedItems.add(finalItem);
      List<OrEvent> out = new ArrayList<>();
      for (int i = 0; i < reasoningSegments.size(); i++) {
        out.add(new OrEvent.ReasoningSummaryDone(
            null, reasoningOutputIndex, i, reasoningSegments.get(i).text.toString()));
      }
      out.add(new OrEvent.OutputItemDone(reasoningOutputIndex, finalItem));
      reasoningItemOpen = false;
      reasoningSegments.clear();
      activeReasoningSegment = -1;
      return out;
    }

    /**
     * pendingFunctionCall is cleared before the events are built, so the call is closed only once.
     */
    private List<OrEvent> finalizeFunctionCall() {
      if (pendingFunctionCall == null) {
        return Collections.emptyList();
      }
      PartialFunctionCall pfc = pendingFunctionCall;
      pendingFunctionCall = null;

      // Take the last non-empty args fragment; "{}" when there is none.
      String args = lastValidJsonOrEmpty(pfc.argsFragments);

      // Provider metadata is a copy of the cargo plus, when a signature exists, the signature and
      // whether it came from the outer or inner location.
      java.util.Map<String, JsonNode> provMeta = pfc.cargo == null
          ? null
          : new java.util.LinkedHashMap<>(pfc.cargo);
      if (pfc.thoughtSignature != null) {
        if (provMeta == null) {
          provMeta = new java.util.LinkedHashMap<>();
        }
        provMeta.put("gemini:thoughtSignature", pfc.thoughtSignature);
        provMeta.put("llmbridge:gemini_thought_signature_location",
            TextNode.valueOf(pfc.thoughtSignatureOuter ? "outer" : "inner"));
      }
      FunctionCallItem finalItem = new FunctionCallItem(
          null, pfc.callId, pfc.name, args, ItemStatus.COMPLETED, provMeta);
      completedItems.add(finalItem);
      // Gemini sends whole arguments, so they go out as one delta and its done before the item.
      return List.of(
          new OrEvent.FunctionCallArgumentsDelta(pfc.callId, pfc.outputIndex, args, null),
          new OrEvent.FunctionCallArgumentsDone(pfc.callId, pfc.outputIndex, args),
          new OrEvent.OutputItemDone(pfc.outputIndex, finalItem));
    }

    /**
     * Returns the last non-null, non-empty fragment without parsing it; with no fragments or only
     * empty ones it returns "{}". Example: ["{\"a\":1}", ""] gives {"a":1}.
     */
    private static String lastValidJsonOrEmpty(List<String> fragments) {
      for (int i = fragments.size() - 1; i >= 0; i--) {
        String candidate = fragments.get(i);
        if (candidate != null && !candidate.isEmpty()) {
          return candidate;
        }
      }
      return "{}";
    }

    /**
     * Closes the response after upstream completion. After an error frame nothing is emitted; when
     * no chunk ever started the response, nothing can be open and no terminal event follows.
     */
    List<OrEvent> onStreamEnd() {
      if (errorSeen) {
        // The error frame was already emitted; no terminal response event follows.
        return Collections.emptyList();
      }
      List<OrEvent> out = new ArrayList<>(finalizeActiveBlocks());
      if (started) {
        // A stream that ends without any finish reason is reported as COMPLETED here, while the
        // termination receipt still records no provider terminal.
        if (status == ResponseStatus.IN_PROGRESS) {
          status = ResponseStatus.COMPLETED;
        }
        // Apply logprobs (if any) to the completed items.
        if (pendingLogprobsResult != null) {
          List<LossEvent> logprobLosses = new ArrayList<>();
          GeminiResponseMapper.applyLogprobs(pendingLogprobsResult,
              completedItems, candidateMetadata, logprobLosses);
          logprobLosses.forEach(GeminiStreamTransformer.StateMachine.this::reportLoss);
        }
        // Synth web_search_call from grounding metadata if present.
        JsonNode grounding = candidateMetadata.get("gemini:grounding_metadata");
        if (grounding != null) {
          List<LossEvent> groundingLosses = new ArrayList<>();
          WebSearchCallItem ws = GeminiHostedToolHelper.maybeBuildWebSearchCall(
              grounding, "/candidates/0/groundingMetadata", groundingLosses);
          groundingLosses.forEach(GeminiStreamTransformer.StateMachine.this::reportLoss);
          if (ws != null) {
            int idx = nextOutputIndex++;
            completedItems.add(ws);
            out.add(new OrEvent.OutputItemAdded(idx, ws));
            out.add(new OrEvent.OutputItemDone(idx, ws));
          }
        }
        LlmResponse snapshot = snapshot();
        // FAILED and INCOMPLETE map to their own events; every other status ends as Completed.
        out.add(switch (status) {
          case FAILED -> new OrEvent.Failed(snapshot);
          case INCOMPLETE -> new OrEvent.Incomplete(snapshot);
          default -> new OrEvent.Completed(snapshot);
        });
      }
      return out;
    }

    /**
     * Each snapshot copies the output list and metadata map, so later additions do not show up in
     * snapshots already emitted.
     */
    private LlmResponse snapshot() {
      return LlmResponse.builder()
          .id(id)
          .model(model)
          .createdAt(receivedAt)
          .createdAtProvenance(CreatedAtProvenance.RECEPTION)
          .status(status)
          .incompleteDetails(incompleteDetails)
          .output(List.copyOf(completedItems))
          .error(error)
          .usage(usage)
          .metadata(candidateMetadata.isEmpty()
              ? null
              : new java.util.LinkedHashMap<>(candidateMetadata))
          .build();
    }

    /**
     * Writes at most one receipt. The provider terminal is the hard terminal if one was seen; NONE
     * if no chunk started the response or no specified finish reason arrived; otherwise it follows
     * the status. Example: text chunks followed by completion without a finishReason give NONE
     * with transport COMPLETED.
     */
    void onTransportTermination(
        StreamTerminationReceipt.TransportTermination transportTermination) {
      if (!ingressSpec.terminations().enabled()
          || !terminationEmitted.compareAndSet(false, true)) {
        return;
      }
      StreamTerminationReceipt.ProviderTerminal terminal;
      if (hardTerminal != null) {
        terminal = hardTerminal;
      } else if (!started) {
        terminal = StreamTerminationReceipt.ProviderTerminal.NONE;
      } else if (!finishReasonReceived) {
        terminal = StreamTerminationReceipt.ProviderTerminal.NONE;
      } else {
        terminal = switch (status) {
          case FAILED -> StreamTerminationReceipt.ProviderTerminal.FAILED;
          case INCOMPLETE -> StreamTerminationReceipt.ProviderTerminal.INCOMPLETE;
          default -> StreamTerminationReceipt.ProviderTerminal.COMPLETED;
        };
      }
      ingressSpec.terminations().emitSafely(new StreamTerminationReceipt(
          terminal, transportTermination, protocolStatus));
    }

    /**
     * Combines the current and new status through mostSpecific instead of overwriting.
     */
    void updateProtocol(StreamTerminationReceipt.ProtocolStatus candidate) {
      protocolStatus = StreamTerminationReceipt.ProtocolStatus.mostSpecific(
          protocolStatus, candidate);
    }

    /**
     * Decides whether a chunk arriving after the terminal would itself be terminal: an error
     * frame, a specified finishReason on any candidate, or a prompt block with no candidates.
     * Values are read directly, so checking a dropped chunk reports no scalar losses.
     */
    private static boolean bearsTerminal(JsonNode chunk) {
      JsonNode error = chunk.get("error");
      if (error != null && !error.isNull()) {
        return true;
      }
      JsonNode candidates = chunk.get("candidates");
      if (candidates != null && candidates.isArray()) {
        for (JsonNode candidate : candidates) {
          JsonNode finishReasonNode = candidate.get("finishReason");
          String finishReason = finishReasonNode != null && finishReasonNode.isTextual()
              ? finishReasonNode.textValue()
              : null;
          if (finishReason != null
              && !"FINISH_REASON_UNSPECIFIED".equals(finishReason)) {
            return true;
          }
        }
      }
      JsonNode promptFeedback = chunk.get("promptFeedback");
      if (promptFeedback != null && promptFeedback.isObject()) {
        JsonNode blockReasonNode = promptFeedback.get("blockReason");
        String blockReason = blockReasonNode != null && blockReasonNode.isTextual()
            ? blockReasonNode.textValue()
            : null;
        boolean candidatesEmpty = candidates == null || !candidates.isArray()
            || candidates.isEmpty();
        return candidatesEmpty && blockReason != null
            && !GeminiConstants.isUnspecifiedBlockReason(blockReason);
      }
      return false;
    }

    /**
     * Returns the signature as a one-entry map, or null when it is absent or not a string.
     */
    private Map<String, JsonNode> signatureMetadata(JsonNode value, String pointer) {
      String signature = usableText(value, pointer,
          "gemini_thought_signature_unusable_value");
      return signature == null
          ? null
          : Map.of("gemini:thoughtSignature", TextNode.valueOf(signature));
    }

    /**
     * Merges wrapper cargo captured by the helper with the part's signature; returns null instead
     * of an empty map.
     */
    private Map<String, JsonNode> codeExecutionPartMetadata(
        JsonNode part,
        String nativeOwner,
        java.util.Set<String> modeledInnerFields,
        String pointer) {
      Map<String, JsonNode> metadata = new LinkedHashMap<>();
      Map<String, JsonNode> wrapperCargo = GeminiHostedToolHelper.PartCargo.capture(
          part, nativeOwner, modeledInnerFields).wrapperMetadata();
      if (wrapperCargo != null) {
        metadata.putAll(wrapperCargo);
      }
      Map<String, JsonNode> signature = signatureMetadata(part.get("thoughtSignature"),
          pointer + "/thoughtSignature");
      if (signature != null) {
        metadata.putAll(signature);
      }
      return metadata.isEmpty() ? null : metadata;
    }

    /**
     * Provider parts arrive whole, so the item takes the next output index and is added, filled,
     * closed and listed as completed within one call.
     */
    private void emitProviderContentPart(
        String subtype, Map<String, JsonNode> data,
        Map<String, JsonNode> providerMetadata, List<OrEvent> out) {
      int idx = nextOutputIndex++;
      ContentPart.ProviderContentPart pcp = new ContentPart.ProviderContentPart(
          "gemini", subtype, data, providerMetadata);
      Item item = new MessageItem(
          null, MessageItem.Role.ASSISTANT, List.of(pcp),
          ItemStatus.COMPLETED, null, null);
      completedItems.add(item);
      out.add(new OrEvent.OutputItemAdded(idx, item));
      out.add(new OrEvent.ContentPartAdded(null, idx, 0, pcp));
      out.add(new OrEvent.ContentPartDone(null, idx, 0, pcp));
      out.add(new OrEvent.OutputItemDone(idx, item));
    }

    /**
     * Same four-event sequence for a finished image or audio part.
     */
    private void emitMediaItem(ContentPart media, List<OrEvent> out) {
      int idx = nextOutputIndex++;
      Item item = new MessageItem(
          null, MessageItem.Role.ASSISTANT, List.of(media),
          ItemStatus.COMPLETED, null, null);
      completedItems.add(item);
      out.add(new OrEvent.OutputItemAdded(idx, item));
      out.add(new OrEvent.ContentPartAdded(null, idx, 0, media));
      out.add(new OrEvent.ContentPartDone(null, idx, 0, media));
      out.add(new OrEvent.OutputItemDone(idx, item));
    }

    /**
     * Keys missing or null in this candidate keep their earlier values.
     */
    private void copyCandidateMetadata(JsonNode candidate) {
      copyMeta(candidate, "safetyRatings", "gemini:safety_ratings");
      copyMeta(candidate, "groundingMetadata", "gemini:grounding_metadata");
      copyMeta(candidate, "citationMetadata", "gemini:citation_metadata");
      copyMeta(candidate, "avgLogprobs", "gemini:avg_logprobs");
      copyMeta(candidate, "urlContextMetadata", "gemini:url_context_metadata");
      String finishMessage = usableText(candidate.get("finishMessage"),
          "/candidates/0/finishMessage", "gemini_finish_message_unusable_value");
      if (finishMessage != null) {
        candidateMetadata.put("gemini:finish_message", TextNode.valueOf(finishMessage));
      }
    }

    private void copyMeta(JsonNode source, String sourceKey, String targetKey) {
      JsonNode v = source.get(sourceKey);
      if (v != null && !v.isNull()) {
        candidateMetadata.put(targetKey, v);
      }
    }

    /**
     * Copies the usable {@code usageMetadata} extras ({@code toolUsePromptTokenCount},
     * {@code serviceTier}) and the valid entries of the detail arrays
     * ({@code cacheTokensDetails}, {@code candidatesTokensDetails},
     * {@code toolUsePromptTokensDetails}) onto {@link #candidateMetadata} so they ride
     * down onto {@link LlmResponse#metadata()}.
     */
    private void collectUsageMetadata(JsonNode usageMetadata) {
      // The original node is stored only after usableInt accepts it.
      JsonNode toolCount = usageMetadata.get("toolUsePromptTokenCount");
      if (toolCount != null) {
        Integer count = usableInt(toolCount,
            "/usageMetadata/toolUsePromptTokenCount",
            "gemini_tool_use_prompt_token_count_unusable_value");
        if (count != null) {
          candidateMetadata.put("gemini:toolUsePromptTokenCount", toolCount);
        }
      }
      collectUsageDetails(usageMetadata, "cacheTokensDetails", "gemini:cacheTokensDetails");
      collectUsageDetails(usageMetadata, "candidatesTokensDetails", "gemini:candidatesTokensDetails");
      collectUsageDetails(usageMetadata, "toolUsePromptTokensDetails", "gemini:toolUsePromptTokensDetails");
      // The service tier is stored only when it is a string.
      JsonNode tier = usageMetadata.get("serviceTier");
      if (tier != null && usableText(tier, "/usageMetadata/serviceTier",
          "gemini_service_tier_unusable_value") != null) {
        candidateMetadata.put("gemini:serviceTier", tier);
      }
    }

    /**
     * Keeps only object entries with a string modality and an int tokenCount, storing the original
     * entry objects; a non-array field or a bad entry is reported. When no entry survives, the key
     * is not written, so an earlier value stays.
     */
    private void collectUsageDetails(JsonNode usageMetadata, String field, String metadataKey) {
      JsonNode details = usageMetadata.get(field);
      if (details == null) {
        return;
      }
      String pointer = "/usageMetadata/" + field;
      if (!details.isArray()) {
        reportScalarLoss(pointer, "gemini_" + field + "_not_an_array", details);
        return;
      }
      ArrayNode valid = JsonNodeFactory.instance.arrayNode();
      for (int i = 0; i < details.size(); i++) {
        JsonNode entry = details.get(i);
        if (!entry.isObject()) {
          reportScalarLoss(pointer + "/" + i,
              "gemini_usage_detail_unusable_value", entry);
          continue;
        }
        String modality = usableText(entry.get("modality"),
            pointer + "/" + i + "/modality", "gemini_modality_unusable_value");
        Integer count = usableInt(entry.get("tokenCount"),
            pointer + "/" + i + "/tokenCount",
            "gemini_modality_token_count_unusable_value");
        if (modality != null && count != null) {
          valid.add(entry);
        }
      }
      if (!valid.isEmpty()) {
        candidateMetadata.put(metadataKey, valid);
      }
    }

    /**
     * Absent and JSON null return null without a report; any other non-string value is reported
     * and treated as absent. An empty string is returned as is.
     */
    private String usableText(JsonNode value, String pointer, String reason) {
      if (value == null) {
        return null;
      }
      if (value.isNull()) {
        return null;
      }
      if (value.isTextual()) {
        return value.textValue();
      }
      reportScalarLoss(pointer, reason, value);
      return null;
    }

    /**
     * Blank strings count as absent without a loss report.
     */
    private String nonBlankModelVersion(JsonNode value) {
      String modelVersion = usableText(value, "/modelVersion",
          "gemini_model_version_unusable_value");
      return modelVersion != null && !modelVersion.isBlank() ? modelVersion : null;
    }

    /**
     * Same contract as usableText for booleans; a string "true" is reported, not converted.
     */
    private Boolean usableBoolean(JsonNode value, String pointer, String reason) {
      if (value == null) {
        return null;
      }
      if (value.isNull()) {
        return null;
      }
      if (value.isBoolean()) {
        return value.booleanValue();
      }
      reportScalarLoss(pointer, reason, value);
      return null;
    }

    /**
     * Accepts only values that JsonNumbers deems representable as int; others are reported and
     * treated as absent.
     */
    private Integer usableInt(JsonNode value, String pointer, String reason) {
      if (value == null) {
        return null;
      }
      if (value.isNull()) {
        return null;
      }
      if (JsonNumbers.isRepresentableAsInt(value)) {
        return value.intValue();
      }
      reportScalarLoss(pointer, reason, value);
      return null;
    }

    /**
     * Every scalar loss uses the native-source domain and the ingest phase.
     */
    private void reportScalarLoss(String pointer, String reason, JsonNode value) {
      if (!ingressSpec.losses().enabled()) {
        return;
      }
      ingressSpec.losses().emit(LossEvent.dropped("gemini", pointer, reason, value,
          PathDomain.NATIVE_SOURCE, Phase.INGEST));
    }

    /**
     * Text of one summary part plus its metadata; metadata stays null until a non-empty map is
     * merged, and later keys overwrite earlier ones.
     */
    private static final class ReasoningSegment {
      final StringBuilder text = new StringBuilder();
      private Map<String, JsonNode> metadata;

      ReasoningSegment(Map<String, JsonNode> metadata) {
        merge(metadata);
      }

      void merge(Map<String, JsonNode> incoming) {
        if (incoming == null || incoming.isEmpty()) {
          return;
        }
        if (metadata == null) {
          metadata = new LinkedHashMap<>();
        }
        metadata.putAll(incoming);
      }

      /**
       * A segment with a signature takes no further thoughts; ensureReasoningSegment then starts a
       * new one.
       */
      boolean hasSignature() {
        JsonNode signature = metadata == null
            ? null
            : metadata.get("gemini:thoughtSignature");
        return signature != null && !signature.isNull();
      }

      Map<String, JsonNode> providerMetadata() {
        return metadata;
      }
    }

    /**
     * Mutable accumulator for the single pending call; outputIndex is fixed when the call opens.
     */
    private static final class PartialFunctionCall {
      int outputIndex;
      String callId;
      String name;
      JsonNode thoughtSignature;
      /**
       * True when the stored signature came from the part level, false when it came from
       * functionCall's own field.
       */
      boolean thoughtSignatureOuter;
      java.util.Map<String, JsonNode> cargo;
      List<String> argsFragments = new ArrayList<>();
    }

  }
}
