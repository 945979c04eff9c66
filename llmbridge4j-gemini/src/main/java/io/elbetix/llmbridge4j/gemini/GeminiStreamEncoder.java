package io.elbetix.llmbridge4j.gemini;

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
import io.elbetix.llmbridge4j.core.or.v1.model.ErrorPayload;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseError;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.spi.LossSink;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamChunk;
import io.elbetix.llmbridge4j.core.util.ProviderMetadata;
import io.elbetix.llmbridge4j.core.util.RelayCargo;
import io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys;
import io.elbetix.llmbridge4j.gemini.internal.GeminiCargo;
import io.elbetix.llmbridge4j.gemini.internal.GeminiConstants;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Streams an OpenResponses {@link OrEvent} flow as unnamed Gemini SSE records.
 *
 * <p>Per-event handling, function-call pairing, refusal coercion, reasoning drop, and in-band
 * error frames. Loss records are emitted to the {@link LossSink} while the stream is encoded.
 */
public final class GeminiStreamEncoder implements FlowableTransformer<OrEvent, String> {

  private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

  /** Reasoning content has no Gemini output form and is dropped. */
  static final String CONTENT_DROP_REASON = "gemini_reasoning_content_dropped";

  /** Refusals have no Gemini part and are sent as text. */
  static final String REFUSAL_COERCED_REASON = "gemini_refusal_coerced_to_text";

  /** Provider diagnostic events have no Gemini wire form and are dropped. */
  static final String PROVIDER_EVENT_DROP_REASON = "gemini_provider_event_unrepresentable";

  private final ObjectMapper mapper;
  private final LossSink losses;

  public GeminiStreamEncoder(ObjectMapper mapper) {
    this(mapper, LossSink.NOOP);
  }

  public GeminiStreamEncoder(ObjectMapper mapper, LossSink losses) {
    this.mapper = mapper;
    this.losses = losses;
  }

  /**
   * Provider-native {@link StreamChunk} representation of the OR stream. Each chunk's payload is the
   * unnamed-event {@code data:} JSON. Loss records are emitted via the sink during the stream.
   */
  public FlowableTransformer<OrEvent, StreamChunk> chunks() {
    return events ->
        Flowable.defer(
            () -> {
              State state = new State();
              // defer gives each subscription its own State. concatMapIterable emits each event's
              // chunks in order before the next event's chunks.
              return events.concatMapIterable(state::encode);
            });
  }

  /**
   * Gemini SSE line encoding of the OR stream. Loss records are emitted via the sink during the
   * stream.
   */
  @Override
  public Flowable<String> apply(Flowable<OrEvent> events) {
    return events.compose(chunks()).map(this::frame);
  }

  private String frame(StreamChunk chunk) {
    try {
      // Each record is "data: <json>" ended by a blank line, with no event name line.
      return "data: " + mapper.writeValueAsString(chunk.payload()) + "\n\n";
    } catch (Exception e) {
      // A serialization failure ends the stream with an UncheckedIOException error.
      throw new UncheckedIOException(new IOException("Failed to serialize Gemini SSE chunk", e));
    }
  }

  /** Per-stream encoder state; a fresh instance is created for every subscription. */
  private final class State {

    /**
     * An empty value means no model is known yet; frames then omit modelVersion.
     */
    private String modelVersion = "";

    // Function call tracking: names and call ids by item id and by output index, plus thought
    // signatures and cargo by output index.
    // emittedFunctionCalls guards against emitting a functionCall part twice.
    private final Map<String, String> itemIdToFunctionName = new HashMap<>();
    private final Map<String, String> itemIdToFunctionCallId = new HashMap<>();
    private final Map<Integer, String> outputIndexToFunctionName = new HashMap<>();
    private final Map<Integer, String> outputIndexToFunctionCallId = new HashMap<>();
    private final Map<Integer, JsonNode> outputIndexToFunctionSignature = new HashMap<>();
    private final Map<Integer, String> outputIndexToFunctionSignatureLocation = new HashMap<>();
    private final Map<Integer, Map<String, JsonNode>> outputIndexToFunctionCargo = new HashMap<>();
    private final Set<Integer> emittedFunctionCalls = new HashSet<>();

    // Arguments from FunctionCallArgumentsDone, held until the item's OutputItemDone or a terminal event.
    private final Map<Integer, String> pendingFunctionArguments = new HashMap<>();

    // Data-loss reporting (only populated when losses.enabled()).
    private final Set<String> droppedSlots = new HashSet<>();

    /** Content pointers of refusals that streamed deltas; their Done adds no further text. */
    private final Set<String> refusalDeltaSeen = new HashSet<>();

    /** Metadata captured from summary part Added events, keyed by summary pointer; restored on the closing part. */
    private final Map<String, Map<String, JsonNode>> pendingThoughtCargo = new HashMap<>();

    /** Summary pointers whose text was streamed as deltas. */
    private final Set<String> thoughtTextSeen = new HashSet<>();

    /** Summary pointers whose closing part was already emitted; it is emitted once. */
    private final Set<String> thoughtCloserEmitted = new HashSet<>();

    List<StreamChunk> encode(OrEvent event) {
      // Accounting runs before dispatch, so metadata losses on events that emit no chunk, such as
      // Created, are still reported.
      accountResponseMetadata(event);
      return switch (event) {
        case OrEvent.Created c -> {
          updateResponseMetadata(c.response());
          yield List.of();
        }
        case OrEvent.Queued ignored -> List.of();
        case OrEvent.InProgress p -> {
          updateResponseMetadata(p.response());
          yield List.of();
        }
        case OrEvent.OutputItemAdded added -> {
          if (added.item() instanceof FunctionCallItem fc) {
            outputIndexToFunctionName.put(added.outputIndex(), fc.name());
            outputIndexToFunctionCallId.put(added.outputIndex(), fc.callId());
            if (fc.providerMetadata() != null) {
              var signature = fc.providerMetadata().get("gemini:thoughtSignature");
              var location = fc.providerMetadata().get("llmbridge:gemini_thought_signature_location");
              if (signature != null) {
                outputIndexToFunctionSignature.put(added.outputIndex(), signature);
                // The location defaults to "outer", which buildFunctionCallPart treats as a
                // part-level thoughtSignature. It is stored only when a signature exists.
                outputIndexToFunctionSignatureLocation.put(
                    added.outputIndex(), location == null ? "outer" : location.asText());
              }
              // All metadata, including the signature keys, is kept per output index.
              // buildFunctionCallPart strips the signature keys before restoring the rest.
              outputIndexToFunctionCargo
                  .computeIfAbsent(added.outputIndex(), ignored -> new LinkedHashMap<>())
                  .putAll(fc.providerMetadata());
            }
            // Item-id lookups exist only for items that carry an id.
            if (fc.id() != null) {
              itemIdToFunctionName.put(fc.id(), fc.name());
              itemIdToFunctionCallId.put(fc.id(), fc.callId());
            }
          }
          yield List.of();
        }
        case OrEvent.OutputTextDelta otd -> {
          var part = JNF.objectNode();
          part.put("text", otd.delta());
          restoreOwnedCargo(
              otd.providerMetadata(),
              part,
              "/candidates/0/content/parts/0",
              contentPointer(otd.outputIndex(), otd.contentIndex()));
          // Each chunk holds exactly one part, so cargo is restored at parts/0.
          yield List.of(StreamChunk.of(candidateChunk(part, null, null)));
        }
        case OrEvent.ReasoningDelta rd ->
            drop(CONTENT_DROP_REASON, itemPointer(rd.outputIndex()), "reasoning");
        case OrEvent.ContentPartAdded cpa -> {
          if (cpa.part() instanceof ContentPart.ReasoningText) {
            yield drop(CONTENT_DROP_REASON, itemPointer(cpa.outputIndex()), "reasoning");
          }
          if (cpa.part() instanceof ContentPart.OutputImage image) {
            // A part with a body becomes inlineData; one without is recorded as dropped.
            yield GeminiMedia.hasImageBody(image)
                ? mediaChunk(
                    image.mediaType(),
                    image.data(),
                    image.providerMetadata(),
                    cpa.outputIndex(),
                    cpa.contentIndex())
                : drop("gemini_no_image_output",
                    contentPointer(cpa.outputIndex(), cpa.contentIndex()), "output_image");
          }
          if (cpa.part() instanceof ContentPart.OutputAudio audio) {
            yield GeminiMedia.hasAudioBody(audio)
                ? mediaChunk(
                    GeminiMedia.audioMime(audio.format()),
                    audio.data(),
                    audio.providerMetadata(),
                    cpa.outputIndex(),
                    cpa.contentIndex())
                : drop("gemini_no_audio_output",
                    contentPointer(cpa.outputIndex(), cpa.contentIndex()), "output_audio");
          }
          if (cpa.part()
              instanceof ContentPart.ProviderContentPart pcp
              && "gemini".equals(pcp.provider())) {
            var part = JNF.objectNode();
            var inner = JNF.objectNode();
            // Values are deep-copied so the emitted part shares no nodes with the event.
            if (pcp.data() != null) pcp.data().forEach((k, v) -> inner.set(k, v.deepCopy()));
            // The two known snake_case subtypes become Gemini keys. For example, "executable_code"
            // becomes "executableCode"; any other subtype is used as the key unchanged.
            String nativeKey =
                switch (pcp.subtype()) {
                  case "executable_code" -> "executableCode";
                  case "code_execution_result" -> "codeExecutionResult";
                  default -> pcp.subtype();
                };
            part.set(nativeKey, inner);
            restoreOwnedCargo(
                pcp.providerMetadata(),
                part,
                "/candidates/0/content/parts/0",
                contentPointer(cpa.outputIndex(), cpa.contentIndex()));
            yield List.of(StreamChunk.of(candidateChunk(part, null, null)));
          }
          // This branch is reached only for a provider other than "gemini", including a null
          // provider.
          if (cpa.part()
              instanceof ContentPart.ProviderContentPart pcp) {
            yield drop(
                "gemini_foreign_provider_content_part",
                contentPointer(cpa.outputIndex(), cpa.contentIndex()),
                pcp.provider() + ":" + pcp.subtype());
          }
          // Output text metadata has no part here to carry it.
          yield cpa.part() instanceof ContentPart.OutputText text
                  && text.providerMetadata() != null
                  && !text.providerMetadata().isEmpty()
              ? drop(
                  "gemini_output_text_metadata_unconsumed",
                  contentPointer(cpa.outputIndex(), cpa.contentIndex()),
                  "output_text")
              : // Input parts have no place in the output stream.
                cpa.part() instanceof ContentPart.InputText
              ? drop(
                  "gemini_no_content_part_output",
                  contentPointer(cpa.outputIndex(), cpa.contentIndex()),
                  "input_text")
              : cpa.part() instanceof ContentPart.Refusal
                      || cpa.part() instanceof ContentPart.Text
                      || cpa.part() instanceof ContentPart.SummaryText
                      || cpa.part() instanceof ContentPart.InputImage
                      || cpa.part() instanceof ContentPart.InputAudio
                      || cpa.part() instanceof ContentPart.InputFile
                      || cpa.part() instanceof ContentPart.InputVideo
                  ? drop(
                      "gemini_content_part_unrepresentable",
                      contentPointer(cpa.outputIndex(), cpa.contentIndex()),
                      cpa.part().type())
                  : List.of();
        }
        case OrEvent.ReasoningDone rd ->
            drop(CONTENT_DROP_REASON, itemPointer(rd.outputIndex()), "reasoning");
        case OrEvent.FunctionCallArgumentsDone fcad -> {
          // Arguments belong in the functionCall part, which rides the item's Done. Arguments
          // arriving after that part was emitted are recorded as dropped.
          if (emittedFunctionCalls.contains(fcad.outputIndex())) {
            yield drop(
                "gemini_late_function_call_arguments",
                "/output/" + fcad.outputIndex() + "/arguments",
                fcad.arguments());
          }
          // Buffer the accumulated arguments; they are emitted inside the functionCall part
          // when the enclosing OutputItemDone fires (emitting the Part here would produce a
          // duplicate Part because OutputItemDone also emits it).
          pendingFunctionArguments.put(fcad.outputIndex(), fcad.arguments());
          yield List.of();
        }
        case OrEvent.OutputItemDone oid -> {
          if (oid.item() instanceof FunctionCallItem doneFc
              && doneFc.providerMetadata() != null) {
            var signature = doneFc.providerMetadata().get("gemini:thoughtSignature");
            var location = doneFc.providerMetadata().get("llmbridge:gemini_thought_signature_location");
            // Done metadata is merged before the part is built, so a signature present only on the
            // Done item still reaches the part. Keys repeated from Added are overwritten by the
            // Done values.
            outputIndexToFunctionCargo
                .computeIfAbsent(oid.outputIndex(), ignored -> new LinkedHashMap<>())
                .putAll(doneFc.providerMetadata());
            if (signature != null) {
              outputIndexToFunctionSignature.put(oid.outputIndex(), signature);
              outputIndexToFunctionSignatureLocation.put(
                  oid.outputIndex(), location == null ? "outer" : location.asText());
            }
          }
          // Only the first Done for an output index emits a part; a repeated Done yields nothing.
          if (oid.item() instanceof FunctionCallItem fc
              && !emittedFunctionCalls.contains(oid.outputIndex())) {
            emittedFunctionCalls.add(oid.outputIndex());
            // Use buffered arguments from FunctionCallArgumentsDone if available; fall back to
            // the item's own arguments field.
            String arguments = pendingFunctionArguments.remove(oid.outputIndex());
            yield List.of(
                StreamChunk.of(
                    candidateChunk(
                        buildFunctionCallPart(
                            oid.outputIndex(),
                            fc.name(),
                            fc.callId(),
                            arguments != null ? arguments : fc.arguments()),
                        null,
                        null)));
          }
          yield List.of();
        }
        // Every terminal path below calls flushPendingFunctionCalls() before emitting its
        // terminal payload.
        //
        // Completed event — flush buffered items then emit final frame with finishReason + usage.
        case OrEvent.Completed comp ->
            concat(flushPendingFunctionCalls(), onCompleted(comp.response()));
        // Incomplete event — same final frame; the finish reason follows the incomplete details.
        case OrEvent.Incomplete inc ->
            concat(flushPendingFunctionCalls(), onCompleted(inc.response()));
        // Error event — flush first, then an in-band `{"error": …}` frame.
        case OrEvent.Error err -> {
          ErrorPayload payload = err.error();
          yield concat(
              flushPendingFunctionCalls(),
              errorFrame(payload != null ? payload.code() : null, payload != null ? payload.message() : null));
        }
        // Failed event — a prompt block becomes `{"promptFeedback": {"blockReason": "<raw>"}}`,
        // anything else an in-band error frame.
        case OrEvent.Failed f -> {
          // A usable block reason wins over any error on the same response.
          var blockReason = blockReasonOf(f.response());
          if (blockReason != null) {
            // Flushing first puts pending functionCall parts ahead of the terminal frame.
            yield concat(flushPendingFunctionCalls(), List.of(StreamChunk.of(promptFeedbackFrame(blockReason))));
          }
          ResponseError respErr = f.response() != null ? f.response().error() : null;
          yield concat(
              flushPendingFunctionCalls(),
              errorFrame(
                  respErr != null ? respErr.code() : null,
                  respErr != null && respErr.message() != null ? respErr.message() : "stream failed"));
        }
        // Gemini has no refusal part; the refusal is sent as a text part.
        case OrEvent.RefusalDelta rd -> {
          String pointer = contentPointer(rd.outputIndex(), rd.contentIndex());
          // Marking the pointer before emitting makes the matching RefusalDone emit nothing.
          refusalDeltaSeen.add(pointer);
          yield coerceRefusalToText(pointer, rd.delta());
        }
        case OrEvent.RefusalDone rd -> {
          String pointer = contentPointer(rd.outputIndex(), rd.contentIndex());
          // Text already streamed as deltas is not sent again; only a delta-less refusal is.
          yield refusalDeltaSeen.contains(pointer)
                  || rd.refusal() == null
                  || rd.refusal().isEmpty()
              ? List.of()
              : coerceRefusalToText(pointer, rd.refusal());
        }
        case OrEvent.OutputTextDone done -> List.of();
        case OrEvent.ContentPartDone done -> List.of();
        // Argument deltas are not streamed; the complete arguments ride the functionCall part.
        case OrEvent.FunctionCallArgumentsDelta afd -> List.of();
        case OrEvent.OutputTextAnnotationAdded ata -> List.of();
        case OrEvent.ReasoningSummaryDelta rd -> {
          // A summary delta streams as a text part flagged thought:true.
          String pointer = summaryPointer(rd.outputIndex(), rd.summaryIndex());
          thoughtTextSeen.add(pointer);
          ObjectNode part = JNF.objectNode();
          part.put("text", rd.delta());
          part.put("thought", true);
          yield List.of(StreamChunk.of(candidateChunk(part, null, null)));
        }
        // Closes the summary block with a thought part carrying its captured cargo.
        case OrEvent.ReasoningSummaryDone rd ->
            thoughtCloserFrame(rd.outputIndex(), rd.summaryIndex());
        case OrEvent.ReasoningSummaryPartAdded rpa -> {
          // A new summary part closes the previous one; its own metadata is held until it
          // is closed in turn.
          var meta =
              rpa.part() instanceof ContentPart.SummaryText st
                  ? st.providerMetadata()
                  : rpa.part() instanceof ContentPart.ReasoningText rt
                      ? rt.providerMetadata()
                      : null;
          // Summary index 0 has no predecessor. For index n the block at n - 1 is closed before
          // the new part's cargo is captured.
          List<StreamChunk> boundary =
              rpa.summaryIndex() > 0
                  ? thoughtCloserFrame(rpa.outputIndex(), rpa.summaryIndex() - 1)
                  : List.of();
          captureThoughtCargo(summaryPointer(rpa.outputIndex(), rpa.summaryIndex()), meta);
          yield boundary;
        }
        // Closing parts are emitted on the summary Done and on the next part's Added.
        case OrEvent.ReasoningSummaryPartDone rd -> List.of();
        // Provider diagnostics have no Gemini wire analogue; they are recorded, then dropped.
        case OrEvent.ProviderEvent pe -> dropProviderEvent(pe);
        // Any other event has no place on the Gemini output stream and is recorded as dropped.
        default ->
            drop(
                "gemini_unsupported_stream_event",
                "/event/" + event.getClass().getSimpleName(),
                event.getClass().getSimpleName());
      };
    }

    private void accountResponseMetadata(OrEvent event) {
      // With the sink disabled nothing is accounted and droppedSlots stays empty.
      if (!losses.enabled()) return;
      LlmResponse response =
          switch (event) {
            case OrEvent.Created e -> e.response();
            case OrEvent.InProgress e -> e.response();
            case OrEvent.Completed e -> e.response();
            case OrEvent.Incomplete e -> e.response();
            case OrEvent.Failed e -> e.response();
            default -> null;
          };
      if (response == null) {
        // Item events carry no response; only their function call metadata is accounted.
        if (event instanceof OrEvent.OutputItemAdded e)
          accountFunctionMetadata(e.outputIndex(), e.item());
        if (event instanceof OrEvent.OutputItemDone e)
          accountFunctionMetadata(e.outputIndex(), e.item());
        return;
      }
      // Every output item of each response snapshot is accounted. The "metadata@" keys in
      // droppedSlots keep repeated snapshots from reporting a path twice.
      for (int i = 0; response.output() != null && i < response.output().size(); i++)
        accountFunctionMetadata(i, response.output().get(i));
      List<LossEvent> found = new ArrayList<>();
      ProviderMetadata.enumerateForeignMetadata(
          response.metadata(), "/metadata", "gemini:", "gemini", null, found);
      ProviderMetadata.enumerateForeignUsageMetadata(
          response.usage(), "gemini:", "gemini", null, found);
      for (LossEvent l : found) {
        if (droppedSlots.add("metadata@" + l.orPath())) losses.emit(l);
      }
    }

    private void accountFunctionMetadata(int i, Item item) {
      if (!(item instanceof FunctionCallItem fc)) return;
      List<LossEvent> found = new ArrayList<>();
      ProviderMetadata.enumerateForeignMetadata(
          fc.providerMetadata(), "/output/" + i + "/provider_metadata", "gemini:", "gemini",
          null, found);
      for (LossEvent l : found) {
        if (droppedSlots.add("metadata@" + l.orPath())) losses.emit(l);
      }
    }

    private List<StreamChunk> drop(String reason, String orPath, String sourceValue) {
      // A loss is keyed by reason and path, so it is reported once per stream. Only the first
      // occurrence's source value is kept.
      if (losses.enabled() && droppedSlots.add(reason + "@" + orPath)) {
        losses.emit(
            LossEvent.dropped(
                "gemini",
                orPath,
                reason,
                TextNode.valueOf(sourceValue),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      return List.of();
    }

    /** One complete image/audio body as an inlineData Part. */
    private List<StreamChunk> mediaChunk(
        String mime,
        String data,
        Map<String, JsonNode> cargo,
        int outputIndex,
        int contentIndex) {
      var inline = JNF.objectNode();
      inline.put("mimeType", mime);
      inline.put("data", data);
      restoreOwnedCargo(
          cargo,
          inline,
          "/candidates/0/content/parts/0/inlineData",
          contentPointer(outputIndex, contentIndex));
      var part = JNF.objectNode();
      part.set("inlineData", inline);
      return List.of(StreamChunk.of(candidateChunk(part, null, null)));
    }

    private void restoreOwnedCargo(
        Map<String, JsonNode> metadata,
        ObjectNode target,
        String nativePath,
        String canonicalPath) {
      // Null or empty metadata restores nothing and records no loss.
      if (metadata == null || metadata.isEmpty()) return;
      Map<String, JsonNode> owned = new LinkedHashMap<>();
      metadata.forEach(
          (key, value) -> {
            // The signature location is internal bookkeeping, not cargo.
            if ("llmbridge:gemini_thought_signature_location".equals(key)) return;
            if (key.startsWith("gemini:")) owned.put(key, value);
            // Other non-reserved keys have no Gemini home and are recorded as dropped.
            else if (!ReservedMetadataKeys.isReserved(key)
                && losses.enabled()
                && droppedSlots.add(
                    "metadata@" + canonicalPath + "/provider_metadata/" + pointerToken(key))) {
              losses.emit(
                  LossEvent.dropped(
                      "gemini",
                      canonicalPath + "/provider_metadata/" + pointerToken(key),
                      RelayCargo.isNamespacedKey(key)
                          ? "gemini_foreign_metadata_key"
                          : "gemini_unrouted_metadata_key",
                      TextNode.valueOf(key),
                      PathDomain.CANONICAL,
                      Phase.EGRESS));
            }
          });
      List<LossEvent> restoreLosses = new ArrayList<>();
      GeminiCargo.restoreRemainder(owned, target, nativePath, restoreLosses);
      restoreLosses.forEach(losses::emit);
    }

    private String pointerToken(String value) {
      // JSON Pointer escaping must replace "~" before "/". Otherwise the "~1" produced for a slash
      // would become "~01". Example: key "a/b~c" becomes token "a~1b~0c".
      return value.replace("~", "~0").replace("/", "~1");
    }

    private List<StreamChunk> flushPendingFunctionCalls() {
      List<StreamChunk> out = new ArrayList<>();
      // The TreeMap copy emits buffered calls in ascending output index order. Buffered indexes 3
      // and 1 produce the call for 1 first, then 3.
      for (var entry : new TreeMap<>(pendingFunctionArguments).entrySet()) {
        int index = entry.getKey();
        // Guard: skip if OutputItemDone already emitted this one.
        if (emittedFunctionCalls.contains(index)) continue;
        // Use the name/callId stored by output index at OutputItemAdded time.
        String name = resolveFunctionName(index, null);
        String callId = resolveFunctionCallId(index, null);
        out.add(
            StreamChunk.of(candidateChunk(buildFunctionCallPart(index, name, callId, entry.getValue()), null, null)));
        emittedFunctionCalls.add(index);
      }
      // Clearing makes a second terminal event flush nothing, so no functionCall part is emitted
      // twice.
      pendingFunctionArguments.clear();
      return out;
    }

    private static List<StreamChunk> concat(List<StreamChunk> first, List<StreamChunk> second) {
      // A new list is needed because the inputs may be immutable List.of results.
      List<StreamChunk> all = new ArrayList<>(first);
      all.addAll(second);
      return all;
    }

    /**
     * Records a provider diagnostic event as a {@code DROPPED} loss carrying its type and data,
     * then drops it; Gemini's SSE wire has no such surface.
     */
    private List<StreamChunk> dropProviderEvent(OrEvent.ProviderEvent pe) {
      String orPath = "/provider_event/" + pe.eventType();
      // Provider events are deduplicated per event type. The loss names the event's own provider
      // as source and "gemini" as target.
      if (losses.enabled() && droppedSlots.add(PROVIDER_EVENT_DROP_REASON + "@" + orPath)) {
        var envelope = JNF.objectNode();
        envelope.put("event_type", pe.eventType());
        // Null data leaves "data" out of the envelope; otherwise the node is attached as is.
        if (pe.data() != null) envelope.set("data", pe.data());
        losses.emit(
            new LossEvent(
                pe.provider(),
                "gemini",
                orPath,
                LossCategory.DROPPED,
                PROVIDER_EVENT_DROP_REASON,
                envelope,
                null,
                false,
                null,
                PathDomain.META,
                Phase.EGRESS,
                null));
      }
      return List.of();
    }

    /** Sends refusal text as a text Part and records the coercion. */
    private List<StreamChunk> coerceRefusalToText(String orPath, String delta) {
      if (losses.enabled() && droppedSlots.add(REFUSAL_COERCED_REASON + "@" + orPath)) {
        losses.emit(
            LossEvent.coerced(
                "gemini",
                orPath,
                REFUSAL_COERCED_REASON,
                TextNode.valueOf("refusal"),
                TextNode.valueOf("text"),
                PathDomain.CANONICAL,
                Phase.EGRESS));
      }
      var part = JNF.objectNode();
      part.put("text", delta);
      return List.of(StreamChunk.of(candidateChunk(part, null, null)));
    }

    private void captureThoughtCargo(
        String pointer, Map<String, JsonNode> providerMetadata) {
      if (providerMetadata == null || providerMetadata.isEmpty()) return;
      pendingThoughtCargo.computeIfAbsent(pointer, k -> new LinkedHashMap<>()).putAll(providerMetadata);
    }

    /** The block's closing thought Part, carrying the cargo captured for the block. */
    private List<StreamChunk> thoughtCloserFrame(int outputIndex, int summaryIndex) {
      String pointer = summaryPointer(outputIndex, summaryIndex);
      Map<String, JsonNode> cargo = pendingThoughtCargo.get(pointer);
      var part = JNF.objectNode();
      // The text already streamed as deltas; the closer carries an empty text.
      if (thoughtTextSeen.contains(pointer)) part.put("text", "");
      part.put("thought", true);
      restoreOwnedCargo(cargo, part, "/candidates/0/content/parts/0", pointer);
      // A block without Gemini cargo needs no closing Part; each block closes once.
      if (cargo == null || !hasGeminiCargo(cargo) || !thoughtCloserEmitted.add(pointer)) return List.of();
      return List.of(StreamChunk.of(candidateChunk(part, null, null)));
    }

    private boolean hasGeminiCargo(Map<String, JsonNode> cargo) {
      // Only "gemini:"-prefixed keys count, so a block whose cargo is all foreign keys gets no
      // closer.
      return cargo.keySet().stream().anyMatch(k -> k.startsWith("gemini:"));
    }

    private String itemPointer(int outputIndex) {
      return "/output/" + outputIndex;
    }

    private String contentPointer(int outputIndex, int contentIndex) {
      return "/output/" + outputIndex + "/content/" + contentIndex;
    }

    private String summaryPointer(int outputIndex, int summaryIndex) {
      return "/output/" + outputIndex + "/summary/" + summaryIndex;
    }

    /**
     * Builds the final-frame envelope using {@code candidates[]} array shape with empty parts[],
     * finishReason, and usageMetadata.
     */
    private List<StreamChunk> onCompleted(LlmResponse response) {
      // The terminal response is read again so its model, if set, appears on the final frame.
      updateResponseMetadata(response);
      String finishReason = mapFinishReason(response);
      var candidate = JNF.objectNode();
      var content = JNF.objectNode();
      content.put("role", "model");
      // Content was streamed in earlier chunks, so the final candidate carries an empty parts
      // array.
      content.set("parts", JNF.arrayNode());
      candidate.set("content", content);
      candidate.put("finishReason", finishReason);
      candidate.put("index", 0);

      var root = JNF.objectNode();
      root.set("candidates", JNF.arrayNode().add(candidate));
      if (response.usage() != null) {
        var usage = JNF.objectNode();
        usage.put("promptTokenCount", response.usage().inputTokens());
        GeminiResponseMapper.putCandidatesTokenCount(usage, response.usage());
        // Without totalTokens the total is input plus output. For example, 12 input and 30 output
        // tokens give 42.
        int total =
            response.usage().totalTokens() != null
                ? response.usage().totalTokens()
                : response.usage().inputTokens() + response.usage().outputTokens();
        usage.put("totalTokenCount", total);
        if (response.usage().reasoningTokens() != null) {
          usage.put("thoughtsTokenCount", response.usage().reasoningTokens());
        }
        // Prompt token details that cannot be written are reported as losses.
        GeminiPromptTokensDetails.emit(
            response.usage(),
            usage,
            loss -> {
              if (losses.enabled() && droppedSlots.add("metadata@" + loss.orPath()))
                losses.emit(loss);
            });
        root.set("usageMetadata", usage);
      }
      if (!modelVersion.isEmpty()) {
        root.put("modelVersion", modelVersion);
      }
      // A preserved textual finish message is restored on the candidate.
      if (response.metadata() != null) {
        var finishMessage = response.metadata().get("gemini:finish_message");
        // A non-textual finish message is not written.
        if (finishMessage != null && finishMessage.isTextual()) {
          candidate.set("finishMessage", finishMessage);
        }
      }
      // Logprobs ride the final frame whole.
      var logprobsResult =
          GeminiLogprobsCodec.encode(response, e -> {
            if (losses.enabled()) losses.emit(e);
          });
      // A null logprobs result leaves logprobsResult off the candidate.
      if (logprobsResult != null) candidate.set("logprobsResult", logprobsResult);
      return List.of(StreamChunk.of(root));
    }

    private void updateResponseMetadata(LlmResponse response) {
      if (response == null) return;
      // Top-level model is canonical when present; `gemini:model_version` is the fallback.
      if (response.model() != null && !response.model().isBlank()) {
        // A blank top-level model leaves the previous value in place unless the metadata fallback
        // holds a non-blank text.
        modelVersion = response.model();
      } else if (response.metadata() != null) {
        var laterModel = response.metadata().get("gemini:model_version");
        if (laterModel != null && laterModel.isTextual() && !laterModel.asText().isBlank()) {
          modelVersion = laterModel.asText();
        }
      }
    }

    /** Builds a Gemini {@code candidates[]} chunk with the specified part and optional finishReason. */
    private ObjectNode candidateChunk(ObjectNode part, String finishReason, ObjectNode usageMetadata) {
      var candidate = JNF.objectNode();
      var content = JNF.objectNode();
      content.put("role", "model");
      content.set("parts", JNF.arrayNode().add(part));
      candidate.set("content", content);
      if (finishReason != null) {
        candidate.put("finishReason", finishReason);
      }
      candidate.put("index", 0);

      var root = JNF.objectNode();
      root.set("candidates", JNF.arrayNode().add(candidate));
      if (usageMetadata != null) {
        root.set("usageMetadata", usageMetadata);
      }
      if (!modelVersion.isEmpty()) {
        root.put("modelVersion", modelVersion);
      }
      return root;
    }

    /**
     * Builds a Part containing a {@code {functionCall:{name,id?,args}, thoughtSignature?}} object.
     *
     * <p>{@code thoughtSignature} is re-attached from {@code outputIndexToFunctionSignature} when
     * present: inside {@code functionCall} when its stored location is {@code inner}, otherwise as a
     * Part-level sibling.
     */
    private ObjectNode buildFunctionCallPart(int outputIndex, String name, String callId, String arguments) {
      var fcObj = JNF.objectNode();
      // An unknown name is written as an empty string; a null callId leaves "id" out.
      fcObj.put("name", name != null ? name : "");
      if (callId != null) {
        fcObj.put("id", callId);
      }
      try {
        // Null arguments parse as "{}". Arguments that fail to parse are replaced by an empty args
        // object without recording a loss.
        fcObj.set("args", mapper.readTree(arguments != null ? arguments : "{}"));
      } catch (Exception e) {
        fcObj.set("args", JNF.objectNode());
      }
      // Working on a copy keeps the stored cargo intact. Removing the signature keys here does not
      // hide them from a later build for the same index.
      var cargo =
          outputIndexToFunctionCargo.get(outputIndex) == null
              ? null
              : new HashMap<>(outputIndexToFunctionCargo.get(outputIndex));
      if (cargo != null) {
        // The signature is attached separately below at its recorded location, so it is kept out
        // of the cargo copy.
        cargo.remove("gemini:thoughtSignature");
        cargo.remove("llmbridge:gemini_thought_signature_location");
        restoreOwnedCargo(cargo, fcObj, "/candidates/0/content/parts/0/functionCall", "/output/" + outputIndex);
      }

      var part = JNF.objectNode();
      part.set("functionCall", fcObj);
      var sig = outputIndexToFunctionSignature.get(outputIndex);
      // Only the exact location "inner" nests the signature in functionCall. An absent or any
      // other location puts it beside functionCall on the part.
      if (sig != null && "inner".equals(outputIndexToFunctionSignatureLocation.get(outputIndex))) {
        fcObj.set("thoughtSignature", sig);
      } else if (sig != null) {
        part.set("thoughtSignature", sig);
      }
      return part;
    }

    /**
     * Resolves the function name for a given {@code outputIndex}, falling back to the
     * {@code itemId}-keyed map, then to the item id itself, and to an empty name without an item id.
     */
    private String resolveFunctionName(int outputIndex, String itemId) {
      String name = outputIndexToFunctionName.get(outputIndex);
      if (name != null) return name;
      // When the item id has no recorded name, the item id itself is used as the name.
      if (itemId != null) return itemIdToFunctionName.getOrDefault(itemId, itemId);
      return "";
    }

    /** Resolves the call_id for the given {@code outputIndex}, falling back to the itemId-keyed map. */
    private String resolveFunctionCallId(int outputIndex, String itemId) {
      String callId = outputIndexToFunctionCallId.get(outputIndex);
      if (callId != null) return callId;
      if (itemId != null) return itemIdToFunctionCallId.get(itemId);
      return null;
    }

    /**
     * Returns the raw Gemini block-reason string if this response represents a prompt-blocked terminal,
     * or {@code null} if not.
     *
     * <p>Prefers {@code metadata["gemini:block_reason"]} and falls back to {@code error.message}
     * when the code is {@code "prompt_blocked"}.
     */
    private String blockReasonOf(LlmResponse response) {
      if (response == null) return null;
      String reason = null;
      if (response.metadata() != null) {
        var preserved = response.metadata().get("gemini:block_reason");
        if (preserved != null && preserved.isTextual()) reason = preserved.asText();
      }
      if (reason == null) {
        ResponseError error = response.error();
        if (error != null && "prompt_blocked".equals(error.code()) && error.message() != null) {
          reason = error.message();
        }
      }
      // An unspecified block reason counts as no reason; the failure then becomes an error frame.
      if (GeminiConstants.isUnspecifiedBlockReason(reason)) return null;
      return reason;
    }

    /** Builds a {@code {"promptFeedback": {"blockReason": "<raw>"}}} frame. */
    private ObjectNode promptFeedbackFrame(String blockReason) {
      var root = JNF.objectNode();
      root.set("promptFeedback", JNF.objectNode().put("blockReason", blockReason));
      return root;
    }

    /**
     * Builds a Google-RPC-shaped in-band error payload ({@code error.code} is the HTTP status
     * inside the JSON body, 500 when the code is missing or not numeric).
     */
    private List<StreamChunk> errorFrame(String rawCode, String message) {
      // A numeric code is kept, for example "429" gives 429 and RESOURCE_EXHAUSTED. A non-numeric
      // code such as "rate_limited" gives 500 and INTERNAL.
      int code = parseErrorCode(rawCode);
      var errorObj = JNF.objectNode();
      errorObj.put("code", code);
      errorObj.put("message", message != null ? message : "");
      errorObj.put("status", mapGrpcStatus(code));
      var root = JNF.objectNode();
      root.set("error", errorObj);
      return List.of(StreamChunk.of(root));
    }

    private int parseErrorCode(String code) {
      if (code == null) return 500;
      try {
        return Integer.parseInt(code);
      } catch (NumberFormatException e) {
        return 500;
      }
    }

    /**
     * Any code not listed, including 500 and 502, maps to INTERNAL.
     */
    private String mapGrpcStatus(int code) {
      return switch (code) {
        case 400 -> "INVALID_ARGUMENT";
        case 401 -> "UNAUTHENTICATED";
        case 403 -> "PERMISSION_DENIED";
        case 404 -> "NOT_FOUND";
        case 429 -> "RESOURCE_EXHAUSTED";
        case 503 -> "UNAVAILABLE";
        default -> "INTERNAL";
      };
    }

    private String mapFinishReason(LlmResponse response) {
      // An incomplete response with a content_filter reason becomes SAFETY. Any other reason, or
      // no incomplete details, becomes MAX_TOKENS.
      if (response.status() == ResponseStatus.INCOMPLETE) {
        if (response.incompleteDetails() != null
            && "content_filter".equals(response.incompleteDetails().reason())) {
          return "SAFETY";
        }
        return "MAX_TOKENS";
      }
      // A failed status is reported as SAFETY; every other status, including completed, is STOP.
      if (response.status() == ResponseStatus.FAILED) {
        return "SAFETY";
      }
      return "STOP";
    }
  }

}
