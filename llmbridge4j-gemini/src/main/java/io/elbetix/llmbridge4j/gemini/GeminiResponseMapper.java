/*
 * Converts a Gemini response body into the canonical LlmResponse and rebuilds a Gemini body from
 * one. Inbound, toCanonical deep-copies the tree and removes each field as it is decoded. The
 * unrecognized remainder at the root, in the error object, on text parts and in inlineData rides
 * metadata maps as cargo, and unusable values or dropped fields go to a LossEvent list. Only
 * candidate 0 is walked: its parts become ordered items through run buffers and a
 * pending-executableCode slot. Outbound, fromCanonical writes either an error object or one
 * candidate, then usage and root cargo. rootMetadataWorkingCopy keeps sidecar keys that already
 * have a native home from being written twice.
 */
package io.elbetix.llmbridge4j.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.CollectionType;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.InputTokensDetails;
import io.elbetix.llmbridge4j.core.model.OutputTokensDetails;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.model.Citation;
import io.elbetix.llmbridge4j.core.or.v1.model.CodeInterpreterCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.CreatedAtProvenance;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.IncompleteDetails;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.LogProb;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseError;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.TopLogProb;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchAction;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchCallItem;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.gemini.internal.GeminiCargo;
import io.elbetix.llmbridge4j.gemini.internal.GeminiConstants;
import io.elbetix.llmbridge4j.gemini.internal.GeminiFinishReasons;
import io.elbetix.llmbridge4j.gemini.internal.GeminiHostedToolHelper;

import java.io.IOException;
import java.time.InstantSource;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Instance state is limited to the mapper and the clock, both set at construction; each call keeps
 * its work lists, pending code slot and losses in locals, so calls do not share mutable state
 * through the mapper object.
 */
public final class GeminiResponseMapper {

    /**
     * Shared factory for every node this class builds, both the metadata values on ingest and the
     * whole native tree on rebuild.
     */
    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    /**
     * Stamped on every loss event and every provider content part built here. fromCanonical
     * compares it with a part's provider to decide which provider parts it may write back as
     * native parts.
     */
    private static final String PROVIDER_ID = "gemini";

    /**
     * Loss reason for an inlineData part whose MIME type is neither a usable image nor a usable
     * audio type according to GeminiMedia.
     */
    private static final String UNSUPPORTED_INLINE_DATA_MIME_REASON = "gemini_unsupported_inline_data_mime_type";

    /**
     * Loss reason for a part that matches no known kind and is not a single object-valued key that
     * could be kept as a provider part.
     */
    private static final String UNKNOWN_RESPONSE_PART_REASON = "gemini_unknown_response_part";

    /**
     * Used only for the annotations sidecar (write and read) and for parsing function-call
     * arguments on rebuild.
     */
    private final ObjectMapper mapper;
    /**
     * Read once per non-error, non-blocked decode to stamp createdAt, so a fixed InstantSource
     * makes decoding reproducible.
     */
    private final InstantSource clock;

    /**
     * Convenience constructor that reads reception time from the system clock.
     */
    public GeminiResponseMapper(ObjectMapper mapper) {
        this(mapper, InstantSource.system());
    }

    /**
     * The clock is checked for null at once, so a missing clock fails here rather than on the
     * first decode.
     */
    public GeminiResponseMapper(ObjectMapper mapper, InstantSource clock) {
        this.mapper = mapper;
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Passing null makes the main overload collect losses into a private list that is then thrown
     * away, so the caller sees no loss events.
     */
    public LlmResponse toCanonical(JsonNode nativeResponse) {
        return toCanonical(nativeResponse, null);
    }

    /**
     * Returns one of three shapes: a FAILED response built from an error object, a FAILED
     * prompt_blocked response when the prompt was blocked and no candidate came back, or a regular
     * response from candidate 0. When a collector is given, loss events are appended to it in the
     * order they are found.
     */
    public LlmResponse toCanonical(JsonNode nativeResponse, @Nullable List<LossEvent> lossCollector) {
        List<LossEvent> losses = lossCollector != null ? lossCollector : new ArrayList<>();

        // Every later remove and every cast to ObjectNode acts on this copy, so the caller's tree
        // is never changed. Removing a field is how the code marks it decoded; whatever is left
        // gets swept as cargo or dropped.
        ObjectNode wc = (ObjectNode) nativeResponse.deepCopy();
        JsonNode responseIdNode = wc.remove("responseId");
        // usableText returns null with no loss for an absent or JSON-null value; only a present
        // value of the wrong type, such as a number id, is reported.
        String id = usableText(responseIdNode, "/responseId", "gemini_response_id_unusable_value", losses);
        JsonNode modelVersionNode = wc.remove("modelVersion");
        String model = usableText(
            modelVersionNode,
            "/modelVersion",
            "gemini_model_version_unusable_value",
            losses
        );
        // The canonical runs on epoch seconds, so the instant is truncated, not rounded.
        long receivedAt = clock.instant().getEpochSecond();
        // These removes must come before the root sweep on the next statement; a field still in wc
        // would be swept into root cargo as well as decoded.
        JsonNode errorNode = wc.remove("error");
        JsonNode candidates = wc.remove("candidates");
        JsonNode promptFeedback = wc.remove("promptFeedback");
        JsonNode usageNode = wc.remove("usageMetadata");
        // Whatever else sits unrecognized at the root is swept as cargo for the outbound rebuild.
        Map<String, JsonNode> rootCargo = GeminiCargo.sweepRemainder(wc);

        // A non-object error value was already removed from wc, so it is neither decoded nor kept
        // as cargo, and decoding continues on the normal path.
        if (errorNode != null && errorNode.isObject()) {
            String errorMessage = extractErrorMessage(errorNode, losses);
            // Gemini's error.code mirrors the HTTP status. It is captured so the outbound rebuild
            // can emit the same code; without it every error would round-trip as 500.
            Map<String, JsonNode> errorMetadata = new LinkedHashMap<>();
            if (errorNode.has("code")) {
                // For example, code 404 puts 404 under both metadata keys; code "abc" records a
                // loss and leaves both keys unset.
                Integer code = usableInt(errorNode.get("code"), "/error/code", "gemini_error_code_unusable_value", losses);
                if (code != null) {
                    errorMetadata.put("gemini:error_code", JNF.numberNode(code));
                    // Generic HTTP-status copy alongside the gemini-specific key.
                    errorMetadata.put("http_status_code", JNF.numberNode(code));
                }
            }
            // Also capture the native status alongside (e.g. "INVALID_ARGUMENT").
            String errorStatus = usableText(
                errorNode.get("status"),
                "/error/status",
                "gemini_error_status_unusable_value",
                losses
            );
            if (errorStatus != null) {
                errorMetadata.put("gemini:error_status", JNF.textNode(errorStatus));
            }
            // The error branch returns before the root cargo reaches the regular metadata, so it
            // fills the error metadata here. A key that is already taken keeps its value and the
            // colliding cargo entry is reported as a loss.
            if (rootCargo != null) {
                for (Map.Entry<String, JsonNode> entry : rootCargo.entrySet()) {
                    // putIfAbsent keeps the decoded error fields ahead of cargo: a cargo entry
                    // whose key equals one already written is not stored and becomes the loss
                    // below.
                    JsonNode prior = errorMetadata.putIfAbsent(entry.getKey(), entry.getValue());
                    if (prior != null) {
                        // Point at the root field the colliding cargo entry came from.
                        String pointer = "/" + JsonPointers.escapeSegment(entry.getKey().substring("gemini:".length()));
                        losses.add(
                            LossEvent.droppedAt(
                                PROVIDER_ID,
                                pointer,
                                "gemini_block_metadata_field_collision",
                                entry.getValue(),
                                PathDomain.NATIVE_SOURCE,
                                Phase.INGEST,
                                pointer
                            )
                        );
                    }
                }
            }
            // code/message/status are decoded; whatever else the error object carries rides the
            // error's provider metadata.
            ObjectNode errorWc = (ObjectNode) errorNode;
            // Stripping the three decoded fields first leaves only unknown members for the sweep,
            // which may return null when nothing is left.
            errorWc.remove("code");
            errorWc.remove("message");
            errorWc.remove("status");
            Map<String, JsonNode> errorCargo = GeminiCargo.sweepRemainder(errorWc);
            // On this path the candidates, promptFeedback and usageMetadata already removed from
            // wc are not decoded, and no createdAt or usage is set.
            return LlmResponse.builder()
                .id(id)
                .model(model)
                .status(ResponseStatus.FAILED)
                .output(List.of())
                .error(errorMessage != null ? new ResponseError("error", errorMessage, errorCargo) : null)
                .metadata(errorMetadata.isEmpty() ? null : errorMetadata)
                .build();
        }

        // Items are appended in the order they are met: the grounding web-search item first, then
        // the part-derived items, with later code replacing a message with a copy that carries
        // logprobs.
        List<Item> output = new ArrayList<>();
        String finishReason = null;
        // Root cargo goes in first, so a decoded sidecar key written later with the same name
        // replaces the cargo entry.
        Map<String, JsonNode> metadata = new LinkedHashMap<>();
        // Root-level cargo rides the metadata so the outbound rebuild restores it at the root.
        if (rootCargo != null) {
            metadata.putAll(rootCargo);
        }

        // A non-array candidates value counts as empty here and is also skipped by the candidate
        // branch below.
        boolean candidatesEmpty = (candidates == null) || !candidates.isArray() || candidates.isEmpty();
        // Block reason and prompt safety ratings are recorded even when candidates are present, so
        // they show up in the metadata of a normal response too.
        if (promptFeedback != null && promptFeedback.isObject()) {
            JsonNode blockReasonNode = promptFeedback.get("blockReason");
            String blockReason = usableText(
                blockReasonNode,
                "/promptFeedback/blockReason",
                "gemini_block_reason_unusable_value",
                losses
            );
            if (blockReason != null) {
                // The block reason is stored as a fresh text node rather than the native node,
                // since usableText has already checked that it is text.
                metadata.put("gemini:block_reason", JNF.textNode(blockReason));
            }
            JsonNode safetyRatings = promptFeedback.get("safetyRatings");
            // Only a present, non-null ratings value is put into the metadata.
            if (safetyRatings != null && !safetyRatings.isNull()) {
                // Prompt-level ratings share this key with the candidate-level ratings copied
                // later; when both exist, the candidate's value replaces this one.
                metadata.put("gemini:safety_ratings", safetyRatings);
            }
            if (candidatesEmpty) {
                // Only a real block reason, not a missing one or the unspecified sentinel, turns an
                // empty candidate list into a FAILED response.
                if (!GeminiConstants.isUnspecifiedBlockReason(blockReason)) {
                    // Unlike the error branch, this response keeps decoded usage and all collected
                    // metadata, including the block reason that fromCanonical later reads to
                    // rebuild promptFeedback.
                    return LlmResponse.builder()
                        .id(id)
                        .model(model)
                        .status(ResponseStatus.FAILED)
                        .output(List.of())
                        .error(new ResponseError("prompt_blocked", blockReason, null))
                        .usage(mapUsage(usageNode, losses))
                        .metadata(metadata.isEmpty() ? null : metadata)
                        .build();
                }
            }
        }

        // candidates.size() > 0 together with isArray is the opposite of candidatesEmpty, so
        // exactly one of the empty and decoding paths sees the list.
        if (candidates != null && candidates.isArray() && candidates.size() > 0) {
            JsonNode candidate = candidates.get(0);
            // An absent or unusable finishReason leaves finishReason null, and the finish-reason
            // helpers below then decide the status.
            finishReason = usableText(
                candidate.get("finishReason"),
                "/candidates/0/finishReason",
                "gemini_finish_reason_unusable_value",
                losses
            );

            // Only candidate 0 is decoded; every further candidate is dropped as a whole.
            for (int c = 1; c < candidates.size(); c++) {
                // Dropping by pointer `/candidates/c` reports each extra candidate as one loss
                // subtree, so a body with three candidates gives drops rooted at /candidates/1 and
                // /candidates/2.
                GeminiCargo.dropRemainder((ObjectNode) candidates.get(c), "/candidates/" + c, losses);
            }

            // The grounding-derived search item is added before any part is read, so it always
            // leads the output. The same groundingMetadata is also copied verbatim into metadata
            // further down.
            WebSearchCallItem webSearchFromGrounding = GeminiHostedToolHelper.maybeBuildWebSearchCall(
                candidate.get("groundingMetadata"),
                "/candidates/0/groundingMetadata",
                losses
            );
            if (webSearchFromGrounding != null) {
                // No item is added when the helper returns null.
                output.add(webSearchFromGrounding);
            }

            JsonNode content = candidate.get("content");
            if (content != null) {
                JsonNode parts = content.get("parts");
                if (parts != null && parts.isArray()) {
                    // Only one of textualParts and thoughtParts is non-empty at any time: every
                    // change of run kind flushes the open run first. Each branch below therefore
                    // flushes just the run named by inThought.
                    List<ContentPart> textualParts = new ArrayList<>();
                    List<ContentPart> thoughtParts = new ArrayList<>();
                    // The open run is a reasoning run when this is true and a text run when it is
                    // false.
                    boolean inThought = false;
                    // executableCode is held back until the next part so it can pair with a
                    // following codeExecutionResult.
                    JsonNode pendingExecutableCode = null;
                    // The source pointer, part signature and wrapper cargo are captured together
                    // with the code, because the result part that may follow is a different part
                    // with its own fields.
                    String pendingExecutableBase = null;
                    GeminiHostedToolHelper.PartSignature pendingExecutableSignature = null;
                    GeminiHostedToolHelper.PartCargo pendingExecutableCargo = null;

                    // Example: parts [text A, thought B, thought C, text D] give a MessageItem
                    // with A, a ReasoningItem with summaries B and C, and a MessageItem with D, in
                    // that order.
                    for (int partIdx = 0; partIdx < parts.size(); partIdx++) {
                        JsonNode part = parts.get(partIdx);
                        String partPointer = "/candidates/0/content/parts/" + partIdx;
                        // Any part other than codeExecutionResult breaks the executableCode/result
                        // pair, so the pending code is emitted on its own first.
                        if (pendingExecutableCode != null && !part.has("codeExecutionResult")) {
                            // The pending code is emitted before the current part is handled, so
                            // it keeps its place in the output ahead of anything this part
                            // produces.
                            emitStandaloneExecutableCode(
                                pendingExecutableCode,
                                pendingExecutableBase,
                                pendingExecutableSignature,
                                pendingExecutableCargo,
                                output,
                                losses
                            );
                            pendingExecutableCode = null;
                            pendingExecutableBase = null;
                            pendingExecutableSignature = null;
                            pendingExecutableCargo = null;
                        }

                        // A thought part becomes a reasoning item at its own position between the
                        // surrounding message items. A present but non-boolean `thought` flag is
                        // reported and the part skipped; an absent flag means a regular part.
                        Boolean thoughtValue = usableBoolean(
                            part.get("thought"),
                            partPointer + "/thought",
                            "gemini_thought_unusable_value",
                            losses
                        );
                        // A non-boolean flag such as "yes" is reported by usableBoolean and the
                        // part skipped. A JSON null flag also skips the part, because has() is
                        // true while usableBoolean returns null, but without a loss.
                        if (part.has("thought") && thoughtValue == null) {
                            continue;
                        }
                        boolean thoughtFlag = Boolean.TRUE.equals(thoughtValue);
                        // Computed up front but consulted only after the text, functionCall, code,
                        // result and inlineData branches, so a thought part with a signature and
                        // one of those keys goes to that branch.
                        boolean bareThought = thoughtFlag && isBareThoughtPart(part);
                        // Branch order decides the kind of a part with several keys: text beats
                        // functionCall, which beats executableCode, and so on down the chain.
                        if (part.has("text")) {
                            // Consecutive parts of the same kind are grouped; a change of kind
                            // flushes the open run.
                            if (thoughtFlag != inThought) {
                                // The run being closed is the one named by the old inThought
                                // value, which is still in effect at this point.
                                if (inThought) {
                                    flushThought(thoughtParts, output);
                                } else {
                                    flushText(textualParts, output);
                                }
                            }
                            // The kind switches even if the text below proves unusable, so an
                            // unusable thought text still closes a text run.
                            inThought = thoughtFlag;
                            String text = usableText(
                                part.get("text"),
                                partPointer + "/text",
                                "gemini_content_text_unusable_value",
                                losses
                            );
                            // A null text, absent from a present-but-null text key or from a
                            // non-text value, adds no part; a non-text value also records a loss.
                            if (text != null) {
                                if (thoughtFlag) {
                                    // The part's signature and any remaining fields ride the
                                    // summary part's metadata.
                                    thoughtParts.add(
                                        new ContentPart.SummaryText(text, thoughtPartMetadata(part, partPointer, losses))
                                    );
                                } else {
                                    // Read the annotations sidecar before the rest of the part is
                                    // swept into cargo.
                                    List<Citation> annotations = readOrAnnotations(part);
                                    // Removals come after readOrAnnotations so the sidecar is read
                                    // before it is discarded, and the remaining keys swept into
                                    // textCargo are the ones fromCanonical restores onto the
                                    // rebuilt text part.
                                    ObjectNode partWc = (ObjectNode) part;
                                    partWc.remove("text");
                                    partWc.remove("thought");
                                    partWc.remove("gemini:or_annotations");
                                    Map<String, JsonNode> textCargo = GeminiCargo.sweepRemainder(partWc);
                                    // Logprobs stay null here; applyLogprobs may later replace
                                    // this part with a copy that carries them.
                                    textualParts.add(new ContentPart.OutputText(text, annotations, null, textCargo));
                                }
                            }
                        } else if (part.has("functionCall")) {
                            // A function call ends whichever run is open, so text before and after
                            // a call land in separate message items around the call item.
                            if (inThought) {
                                flushThought(thoughtParts, output);
                                inThought = false;
                            } else {
                                flushText(textualParts, output);
                            }
                            // The functionCall node is read before the wrapper is cleaned, and the
                            // same node is then modified in place below.
                            JsonNode fc = part.get("functionCall");

                            ObjectNode partWc = (ObjectNode) part;
                            // Removing functionCall and thoughtSignature first leaves only foreign
                            // wrapper keys for dropRemainder to report.
                            partWc.remove("functionCall");
                            // thoughtSignature is a part-level field in Gemini.
                            JsonNode outerSig = partWc.remove("thoughtSignature");
                            // Anything else on the wrapper is dropped with a loss record.
                            GeminiCargo.dropRemainder(partWc, partPointer, losses);

                            String name = usableText(
                                fc.get("name"),
                                partPointer + "/functionCall/name",
                                "gemini_function_name_unusable_value",
                                losses
                            );
                            // Absent args become an empty object.
                            JsonNode args = fc.get("args");
                            // A non-object args value, such as an array, is passed on as its JSON
                            // text unchanged, and parseArgumentsJson on rebuild reads it back the
                            // same way.
                            String argsJson = args == null ? "{}" : args.toString();
                            // Without an id the function name stands in as the call id.
                            boolean idPresent = fc.has("id") && !fc.get("id").isNull();
                            // Examples: id "c1" gives "c1"; no id gives the name; id 7 records a
                            // loss and gives null, which later skips the item.
                            String callId = idPresent
                                ? usableText(
                                    fc.get("id"),
                                    partPointer + "/functionCall/id",
                                    "gemini_function_id_unusable_value",
                                    losses
                                )
                                : name;
                            // The signature may sit on the part (outer) or inside functionCall
                            // (inner); the outer one wins and its location is recorded so the
                            // rebuild can put it back in the same place.
                            ObjectNode fcWc = (ObjectNode) fc;
                            // The signature is pulled out before the sweep, and name, id and args
                            // are removed because they are decoded, so provMeta holds only unknown
                            // functionCall fields.
                            JsonNode sig = fcWc.remove("thoughtSignature");
                            fcWc.remove("name");
                            fcWc.remove("id");
                            fcWc.remove("args");
                            Map<String, JsonNode> provMeta = GeminiCargo.sweepRemainder(fcWc);
                            String innerSignature = usableText(
                                sig,
                                partPointer + "/functionCall/thoughtSignature",
                                "gemini_thought_signature_unusable_value",
                                losses
                            );
                            String outerSignature = usableText(
                                outerSig,
                                partPointer + "/thoughtSignature",
                                "gemini_thought_signature_unusable_value",
                                losses
                            );
                            // Example: outer "S1" and inner "S2" keep "S1", record location
                            // "outer" and report "S2" as dropped; only inner "S2" keeps "S2" with
                            // location "inner".
                            boolean signatureWasOuter = outerSignature != null;
                            String signature = signatureWasOuter ? outerSignature : innerSignature;
                            if (signatureWasOuter && innerSignature != null) {
                                losses.add(
                                    LossEvent.droppedAt(
                                        PROVIDER_ID,
                                        partPointer + "/functionCall/thoughtSignature",
                                        "gemini_duplicate_thought_signature_outer_wins",
                                        sig,
                                        PathDomain.NATIVE_SOURCE,
                                        Phase.INGEST,
                                        partPointer + "/functionCall/thoughtSignature"
                                    )
                                );
                            }
                            if (signature != null) {
                                // The sweep returns null when nothing was left, so a map is made
                                // only when there is a signature to store.
                                if (provMeta == null) {
                                    provMeta = new LinkedHashMap<>();
                                }
                                provMeta.put("gemini:thoughtSignature", JNF.textNode(signature));
                                provMeta.put(
                                    "llmbridge:gemini_thought_signature_location",
                                    JNF.textNode(signatureWasOuter ? "outer" : "inner")
                                );
                            }
                            // The check follows the wrapper drop and signature parsing, so a
                            // skipped call still has its stray fields and bad signatures reported.
                            if (name == null || callId == null) {
                                // The unusable name or id was already reported; no item is emitted.
                                continue;
                            }
                            // The item id stays null and the status is always COMPLETED; the call
                            // id and name come from the parsing above.
                            output.add(
                                new FunctionCallItem(null, callId, name, argsJson, ItemStatus.COMPLETED, provMeta)
                            );
                        } else if (part.has("executableCode")) {
                            if (inThought) {
                                flushThought(thoughtParts, output);
                                inThought = false;
                            } else {
                                flushText(textualParts, output);
                            }
                            // A second executableCode straight after the first never overwrites
                            // it: the check at the top of the loop has already emitted the earlier
                            // one on its own.
                            pendingExecutableCode = part.get("executableCode");
                            pendingExecutableBase = partPointer + "/executableCode";
                            pendingExecutableSignature = GeminiHostedToolHelper.PartSignature.of(part, partPointer);
                            // The listed fields are those the code item decodes from the
                            // executableCode wrapper, passed with the wrapper name to the capture
                            // helper.
                            pendingExecutableCargo = GeminiHostedToolHelper.PartCargo.capture(
                                part,
                                "executableCode",
                                Set.of("language", "code")
                            );
                        } else if (part.has("codeExecutionResult")) {
                            if (inThought) {
                                flushThought(thoughtParts, output);
                                inThought = false;
                            } else {
                                flushText(textualParts, output);
                            }
                            JsonNode resultNode = part.get("codeExecutionResult");
                            // Pairing needs the result to come straight after the code, since any
                            // other part in between flushes the pending code first.
                            if (pendingExecutableCode != null) {
                                CodeInterpreterCallItem ci = GeminiHostedToolHelper.buildResponseCodeInterpreterCall(
                                    pendingExecutableCode,
                                    resultNode,
                                    pendingExecutableBase,
                                    partPointer + "/codeExecutionResult",
                                    pendingExecutableSignature,
                                    GeminiHostedToolHelper.PartSignature.of(part, partPointer),
                                    pendingExecutableCargo,
                                    GeminiHostedToolHelper.PartCargo.capture(
                                        part,
                                        "codeExecutionResult",
                                        Set.of("outcome", "output")
                                    ),
                                    losses
                                );
                                // A null item from the helper drops the pair from the output, and
                                // the pending slot is cleared either way.
                                if (ci != null) {
                                    output.add(ci);
                                }
                                pendingExecutableCode = null;
                                pendingExecutableBase = null;
                                pendingExecutableSignature = null;
                                pendingExecutableCargo = null;
                            } else {
                                // A result without preceding code is kept as a provider content part.
                                ObjectNode sanitizedResult = GeminiHostedToolHelper.sanitizeResponseCodeExecutionResult(
                                    resultNode,
                                    partPointer + "/codeExecutionResult",
                                    losses::add
                                );
                                // A null sanitized result adds nothing for this part.
                                if (sanitizedResult != null) {
                                    Map<String, JsonNode> data = new LinkedHashMap<>();
                                    sanitizedResult.fields().forEachRemaining(f -> data.put(f.getKey(), f.getValue()));
                                    GeminiHostedToolHelper.PartSignature resultSignature =
                                        GeminiHostedToolHelper.PartSignature.of(part, partPointer);
                                    String signature = usableText(
                                        resultSignature.value(),
                                        resultSignature.pointer(),
                                        "gemini_thought_signature_unusable_value",
                                        losses
                                    );
                                    // Only a usable text signature is kept; a non-text signature
                                    // is reported by usableText.
                                    Map<String, JsonNode> partMetadata = signature == null
                                        ? null
                                        : Map.of("gemini:thoughtSignature", JNF.textNode(signature));
                                    Map<String, JsonNode> wrapperCargo = GeminiHostedToolHelper.PartCargo.capture(
                                        part,
                                        "codeExecutionResult",
                                        Set.of("outcome", "output")
                                    ).wrapperMetadata();
                                    // Signature metadata is merged after the wrapper cargo, so the
                                    // signature wins if both use the same key.
                                    if (wrapperCargo != null) {
                                        Map<String, JsonNode> merged = new LinkedHashMap<>(wrapperCargo);
                                        if (partMetadata != null) {
                                            merged.putAll(partMetadata);
                                        }
                                        partMetadata = merged;
                                    }
                                    output.add(
                                        new MessageItem(
                                            null,
                                            MessageItem.Role.ASSISTANT,
                                            List.of(
                                                new ContentPart.ProviderContentPart(
                                                    PROVIDER_ID,
                                                    "code_execution_result",
                                                    data,
                                                    partMetadata
                                                )
                                            ),
                                            ItemStatus.COMPLETED,
                                            null,
                                            null
                                        )
                                    );
                                }
                            }
                        } else if (part.has("inlineData")) {
                            // A binary part in the model turn: images and audio become output
                            // parts, other MIME types are dropped with a loss record.
                            if (inThought) {
                                flushThought(thoughtParts, output);
                                inThought = false;
                            } else {
                                flushText(textualParts, output);
                            }
                            // The inlineData node is cast to ObjectNode below, so its fields are
                            // read first and then stripped in place.
                            JsonNode inlineData = part.get("inlineData");
                            String mimeType = usableText(
                                inlineData.get("mimeType"),
                                partPointer + "/inlineData/mimeType",
                                "gemini_mime_type_unusable_value",
                                losses
                            );
                            String b64data = usableText(
                                inlineData.get("data"),
                                partPointer + "/inlineData/data",
                                "gemini_inline_data_unusable_value",
                                losses
                            );
                            ObjectNode inlineWc = (ObjectNode) inlineData;
                            inlineWc.remove("mimeType");
                            inlineWc.remove("data");
                            // Remaining inlineData fields ride the part's cargo.
                            Map<String, JsonNode> inlineCargo = GeminiCargo.sweepRemainder(inlineWc);
                            // The sweep runs before this check, but a part without a usable MIME
                            // type or data emits no item, so its swept cargo is not kept.
                            if (mimeType == null || b64data == null) {
                                continue;
                            }
                            // Each image or audio part becomes its own single-part MessageItem
                            // instead of joining a text run; the run was flushed above.
                            if (GeminiMedia.isUsableImageMime(mimeType)) {
                                output.add(new MessageItem(
                                    null,
                                    MessageItem.Role.ASSISTANT,
                                    List.of(new ContentPart.OutputImage(null, b64data, mimeType, inlineCargo)),
                                    ItemStatus.COMPLETED,
                                    null,
                                    null
                                ));
                            } else if (GeminiMedia.isUsableAudioMime(mimeType)) {
                                // The audio format is derived from the MIME type by GeminiMedia
                                // and stored next to the base64 data.
                                String format = GeminiMedia.audioFormatFromMime(mimeType);
                                output.add(new MessageItem(
                                    null,
                                    MessageItem.Role.ASSISTANT,
                                    List.of(new ContentPart.OutputAudio(null, null, b64data, null, format, inlineCargo)),
                                    ItemStatus.COMPLETED,
                                    null,
                                    null
                                ));
                            } else {
                                losses.add(
                                    LossEvent.droppedAt(
                                        PROVIDER_ID,
                                        partPointer + "/inlineData",
                                        UNSUPPORTED_INLINE_DATA_MIME_REASON,
                                        inlineData,
                                        PathDomain.NATIVE_SOURCE,
                                        Phase.INGEST,
                                        partPointer + "/inlineData"
                                    )
                                );
                            }
                        } else if (bareThought) {
                            // A thought part carrying only a signature becomes an empty summary
                            // part that keeps the signature.
                            if (!inThought) {
                                // Only a text run needs closing; when a thought run is already
                                // open the bare carrier simply joins it.
                                flushText(textualParts, output);
                                inThought = true;
                            }
                            // The empty text is what fromCanonical writes back as a thought part
                            // with no text key.
                            thoughtParts.add(
                                new ContentPart.SummaryText("", thoughtPartMetadata(part, partPointer, losses))
                            );
                        } else {
                            // The open run is closed before the unknown part is either kept or
                            // dropped, so it splits runs in both cases.
                            if (inThought) {
                                flushThought(thoughtParts, output);
                                inThought = false;
                            } else {
                                flushText(textualParts, output);
                            }
                            // A part with a single object-valued key is kept as a provider content
                            // part under that key; anything else is dropped with a loss record.
                            Map<String, JsonNode> data = new LinkedHashMap<>();
                            // Only the first field is examined; a second field or a non-object
                            // value sends the part to the loss below.
                            Iterator<Map.Entry<String, JsonNode>> fields = part.fields();
                            if (fields.hasNext()) {
                                Map.Entry<String, JsonNode> discriminator = fields.next();
                                // Example: {"videoMetadata": {...}} becomes subtype
                                // "videoMetadata"; {"x": 1} or a part with two keys is dropped as
                                // unknown.
                                if (!fields.hasNext() && discriminator.getValue().isObject()) {
                                    // Values are deep-copied into the data map so the provider
                                    // part does not share nodes with the working tree.
                                    discriminator.getValue().fields().forEachRemaining(f -> data.put(f.getKey(),
                                        f.getValue().deepCopy()));
                                    output.add(
                                        new MessageItem(
                                            null,
                                            MessageItem.Role.ASSISTANT,
                                            List.of(
                                                new ContentPart.ProviderContentPart(
                                                    PROVIDER_ID,
                                                    discriminator.getKey(),
                                                    data,
                                                    null
                                                )
                                            ),
                                            ItemStatus.COMPLETED,
                                            null,
                                            null
                                        )
                                    );
                                    continue;
                                }
                            }
                            // The whole part is attached to the loss, under the same native-source
                            // pointer for both path arguments.
                            losses.add(
                                LossEvent.droppedAt(
                                    PROVIDER_ID,
                                    partPointer,
                                    UNKNOWN_RESPONSE_PART_REASON,
                                    part,
                                    PathDomain.NATIVE_SOURCE,
                                    Phase.INGEST,
                                    partPointer
                                )
                            );
                        }
                    }

                    // Trailing executableCode with no paired result is emitted on its own.
                    if (pendingExecutableCode != null) {
                        // Code still pending after the last part would otherwise be lost, since
                        // only a following part triggers the flush inside the loop.
                        emitStandaloneExecutableCode(
                            pendingExecutableCode,
                            pendingExecutableBase,
                            pendingExecutableSignature,
                            pendingExecutableCargo,
                            output,
                            losses
                        );
                        pendingExecutableCode = null;
                        pendingExecutableBase = null;
                    }

                    // Closes whichever run is still open; by the invariant at most one buffer
                    // holds parts at this point.
                    if (inThought) {
                        flushThought(thoughtParts, output);
                    } else {
                        flushText(textualParts, output);
                    }
                }
            }

            // logprobsResult decodes onto the first output text part when it parses cleanly;
            // otherwise it is kept verbatim in the metadata.
            JsonNode logprobsResult = candidate.get("logprobsResult");
            // Logprobs are applied after all parts are decoded, because they attach to the first
            // output text part in the finished output list.
            if (logprobsResult != null) {
                applyLogprobs(logprobsResult, output, metadata, losses);
            }

            // copyIfPresent skips absent and JSON-null values, so each key appears in metadata
            // only for a real value.
            copyIfPresent(candidate, "safetyRatings", metadata, "gemini:safety_ratings");
            copyIfPresent(candidate, "groundingMetadata", metadata, "gemini:grounding_metadata");
            copyIfPresent(candidate, "citationMetadata", metadata, "gemini:citation_metadata");
            copyIfPresent(candidate, "avgLogprobs", metadata, "gemini:avg_logprobs");
            copyIfPresent(candidate, "urlContextMetadata", metadata, "gemini:url_context_metadata");
            // finishMessage is a string kept in the metadata.
            String finishMessage = usableText(
                candidate.get("finishMessage"),
                "/candidates/0/finishMessage",
                "gemini_finish_message_unusable_value",
                losses
            );
            // An unusable finishMessage has already been reported by usableText and is not stored.
            if (finishMessage != null) {
                metadata.put("gemini:finish_message", JNF.textNode(finishMessage));
            }
            // Whatever remains on candidate 0 after the decoded fields is dropped with a loss record.
            ObjectNode candidateWc = (ObjectNode) candidate;
            // Every field decoded or copied above is removed here, so dropRemainder reports only
            // what no step consumed.
            candidateWc.remove("index");
            candidateWc.remove("content");
            candidateWc.remove("finishReason");
            candidateWc.remove("safetyRatings");
            candidateWc.remove("groundingMetadata");
            candidateWc.remove("citationMetadata");
            candidateWc.remove("avgLogprobs");
            candidateWc.remove("urlContextMetadata");
            candidateWc.remove("finishMessage");
            candidateWc.remove("logprobsResult");
            GeminiCargo.dropRemainder(candidateWc, "/candidates/0", losses);
        }

        // The metadata gets the original modelVersion node, but only when it was usable text,
        // which model being non-null proves.
        if (model != null) {
            metadata.put("gemini:model_version", modelVersionNode);
        }

        // Extra usage fields are collected only when core usage decoded, so a usage block rejected
        // for missing counts leaves no usage sidecars.
        Usage usage = mapUsage(usageNode, losses);
        if (usage != null) {
            collectUsageMetadata(usageNode, metadata, losses);
        }

        // The same possibly-null finishReason feeds both the status and the incomplete details, so
        // the two stay consistent.
        ResponseStatus status = GeminiFinishReasons.mapStatus(finishReason);
        IncompleteDetails incompleteDetails = GeminiFinishReasons.mapIncompleteDetails(finishReason);

        // createdAt is the reception time from the clock, and its provenance is marked RECEPTION
        // to say so.
        return LlmResponse.builder()
            .id(id)
            .model(model)
            .createdAt(receivedAt)
            .createdAtProvenance(CreatedAtProvenance.RECEPTION)
            .status(status)
            .incompleteDetails(incompleteDetails)
            .output(output)
            .usage(usage)
            .metadata(metadata.isEmpty() ? null : metadata)
            .build();
    }

    /**
     * Losses found during the rebuild go into a fresh list that the caller never sees.
     */
    public JsonNode fromCanonical(LlmResponse response) {
        return fromCanonical(response, new ArrayList<>());
    }

    /**
     * With an error, other than a blocked prompt, the whole body is an error object; candidates
     * and usage are not written.
     */
    public JsonNode fromCanonical(LlmResponse response, List<LossEvent> lossCollector) {
        // A missing or non-text block reason rules out the promptFeedback form below.
        JsonNode blockReason = response.metadata() == null ? null : response.metadata().get("gemini:block_reason");
        // A prompt blocked before any candidate goes back out as promptFeedback, not as an error object.
        boolean promptBlocked = response.error() != null && blockReason != null && blockReason.isTextual()
            && response.output().isEmpty();
        // Any error is written as an error body, except a prompt-blocked response with no output
        // items.
        if (response.error() != null && !promptBlocked) {
            ObjectNode root = JNF.objectNode();
            ObjectNode err = JNF.objectNode();
            // Emit the upstream HTTP status when the ingress captured it; otherwise fall back
            // to a generic 500.
            int errorCode = 500;
            // Both defaults hold only when the response has no metadata; otherwise the status is
            // read or derived below.
            String errorStatus = "INTERNAL";
            if (response.metadata() != null) {
                JsonNode codeNode = response.metadata().get("gemini:error_code");
                // Example: gemini:error_code 429 gives code 429; without it, http_status_code is
                // tried; with neither, 500 remains.
                if (codeNode != null && codeNode.canConvertToInt()) {
                    errorCode = codeNode.asInt();
                } else {
                    // Fall back to the generic HTTP-status copy.
                    JsonNode httpNode = response.metadata().get("http_status_code");
                    if (httpNode != null && httpNode.canConvertToInt()) {
                        errorCode = httpNode.asInt();
                    }
                }
                // A recorded native status wins; otherwise the status follows from the code, so
                // 429 without a status gives RESOURCE_EXHAUSTED and an unmapped code gives
                // INTERNAL.
                JsonNode statusNode = response.metadata().get("gemini:error_status");
                if (statusNode != null && statusNode.isTextual()) {
                    errorStatus = statusNode.asText();
                } else {
                    // Without a recorded status, derive the gRPC status name from the HTTP code.
                    errorStatus = httpStatusToGrpcStatus(errorCode);
                }
            }
            // code, message and status are written before the error cargo is restored onto the
            // same object.
            err.put("code", errorCode);
            err.put("message", response.error().message());
            err.put("status", errorStatus);
            // Error cargo is restored onto the error object.
            GeminiCargo.restoreRemainder(response.error().providerMetadata(), err, "/error", lossCollector);
            // The error object is attached before root cargo is restored, and
            // rootMetadataWorkingCopy has removed the error code and status sidecars, so they
            // appear only inside the error.
            root.set("error", err);
            // Root-level cargo is restored on the error path too.
            GeminiCargo.restoreRemainder(rootMetadataWorkingCopy(response.metadata()), root, "", lossCollector);
            return root;
        }

        // Empty or null id and model are left out rather than written as empty strings.
        ObjectNode root = JNF.objectNode();
        if (response.id() != null && !response.id().isEmpty()) {
            root.put("responseId", response.id());
        }
        if (response.model() != null && !response.model().isEmpty()) {
            root.put("modelVersion", response.model());
        }

        // Exactly one candidate at index 0 is built, matching the single candidate that
        // toCanonical decodes.
        ArrayNode candidates = JNF.arrayNode();
        ObjectNode candidate = JNF.objectNode();
        candidate.put("index", 0);
        ObjectNode content = JNF.objectNode();
        content.put("role", "model");
        ArrayNode parts = JNF.arrayNode();

        // Without a native grounding metadata sidecar, grounding metadata is synthesized from the
        // first web search item with a search action that yields one. A native sidecar is written
        // verbatim instead.
        boolean haveGeminiGroundingSidecar =
            response.metadata() != null && response.metadata().get("gemini:grounding_metadata") != null;
        // Stays null when a native sidecar exists or when no search action yields metadata; the
        // loop stops at the first non-null result.
        ObjectNode synthesizedGrounding = null;
        if (!haveGeminiGroundingSidecar) {
            for (Item it : response.output()) {
                if (it instanceof WebSearchCallItem ws && ws.action() instanceof WebSearchAction.Search) {
                    synthesizedGrounding = GeminiHostedToolHelper.synthesizeGroundingMetadata(ws);
                    if (synthesizedGrounding != null) {
                        break;
                    }
                }
            }
        }

        // Parts are appended in item order, so the rebuilt part sequence follows the canonical
        // output order.
        for (Item item : response.output()) {
            // Only assistant messages are written; messages with other roles add no parts.
            if (item instanceof MessageItem m && m.role() == MessageItem.Role.ASSISTANT) {
                for (ContentPart cp : m.content()) {
                    // Logprobs on the text part are not written here; GeminiLogprobsCodec rebuilds
                    // logprobsResult from the whole response later.
                    if (cp instanceof ContentPart.OutputText ot) {
                        ObjectNode textPart = JNF.objectNode();
                        textPart.put("text", ot.text());
                        // Annotations ride a sidecar key on the part.
                        if (ot.annotations() != null && !ot.annotations().isEmpty()) {
                            textPart.set("gemini:or_annotations", annotationsToTree(ot.annotations()));
                        }
                        // parts.size() is the index this part is about to take, so the pointer in
                        // any restore loss names its final position.
                        GeminiCargo.restoreRemainder(ot.providerMetadata(), textPart, "/candidates/0/content/parts/" + parts.size(), lossCollector);
                        parts.add(textPart);
                    } else if (cp instanceof ContentPart.Refusal rf) {
                        // A refusal has no Gemini counterpart and is written as a plain text part.
                        ObjectNode textPart = JNF.objectNode();
                        textPart.put("text", rf.refusal());
                        GeminiCargo.restoreRemainder(rf.providerMetadata(), textPart, "/candidates/0/content/parts/" + parts.size(), lossCollector);
                        parts.add(textPart);
                    } else if (cp instanceof ContentPart.OutputImage image) {
                        // Only an image with an inline body can be written as inlineData; others
                        // are skipped.
                        if (GeminiMedia.hasImageBody(image)) {
                            ObjectNode part = JNF.objectNode();
                            ObjectNode inline = JNF.objectNode();
                            inline.put("mimeType", image.mediaType());
                            inline.put("data", image.data());
                            GeminiCargo.restoreRemainder(
                                    image.providerMetadata(),
                                    inline,
                                    "/candidates/0/content/parts/" + parts.size() + "/inlineData",
                                    lossCollector
                            );
                            part.set("inlineData", inline);
                            parts.add(part);
                        }
                    } else if (cp instanceof ContentPart.OutputAudio audio) {
                        // An audio part is written only when GeminiMedia maps its format to a MIME
                        // type and it has a body.
                        String mimeType = GeminiMedia.audioMime(audio.format());
                        if (GeminiMedia.hasAudioBody(audio) && mimeType != null) {
                            ObjectNode part = JNF.objectNode();
                            ObjectNode inline = JNF.objectNode();
                            inline.put("mimeType", mimeType);
                            inline.put("data", audio.data());
                            GeminiCargo.restoreRemainder(
                                    audio.providerMetadata(),
                                    inline,
                                    "/candidates/0/content/parts/" + parts.size() + "/inlineData",
                                    lossCollector
                            );
                            part.set("inlineData", inline);
                            parts.add(part);
                        }
                    } else if (cp instanceof ContentPart.ProviderContentPart pcp
                            && PROVIDER_ID.equals(pcp.provider())) {
                        // Gemini provider parts restore their native part; the code-execution
                        // subtypes map back to their camelCase keys, any other subtype is the key.
                        ObjectNode nativePart = JNF.objectNode();
                        // Example: subtype "code_execution_result" becomes key
                        // "codeExecutionResult", while subtype "videoMetadata", taken from the
                        // native key on ingest, stays as it is.
                        String nativeKey = switch (pcp.subtype()) {
                            case "executable_code" -> "executableCode";
                            case "code_execution_result" -> "codeExecutionResult";
                            default -> pcp.subtype();
                        };
                        ObjectNode inner = JNF.objectNode();
                        // Each data entry becomes a field of the inner object; null data gives an
                        // empty inner object.
                        if (pcp.data() != null) {
                            pcp.data().forEach(inner::set);
                        }
                        nativePart.set(nativeKey, inner);
                        GeminiCargo.restoreRemainder(pcp.providerMetadata(), nativePart, "/candidates/0/content/parts/" + parts.size(), lossCollector);
                        parts.add(nativePart);
                    }
                }
            } else if (item instanceof FunctionCallItem fc) {
                // The part holds just the functionCall object plus, when present, the signature at
                // its recorded location.
                ObjectNode part = JNF.objectNode();
                ObjectNode fnCall = JNF.objectNode();
                fnCall.put("name", fc.name());
                if (fc.callId() != null) {
                    fnCall.put("id", fc.callId());
                }
                // The parsed arguments are set as the args value, so any valid JSON text including
                // a non-object goes back as-is.
                JsonNode args = parseArgumentsJson(fc.arguments());
                fnCall.set("args", args);
                // The thought signature goes back where it was found: on the part (the default)
                // or inside functionCall.
                Map<String, JsonNode> fcMeta = fc.providerMetadata() == null
                    ? null
                    : new LinkedHashMap<>(fc.providerMetadata());
                // The signature and its location key are taken out of the copy so the cargo
                // restore does not write them into functionCall.
                JsonNode signature = fcMeta == null ? null : fcMeta.remove("gemini:thoughtSignature");
                JsonNode signatureLocation = fcMeta == null
                    ? null
                    : fcMeta.remove("llmbridge:gemini_thought_signature_location");
                // Example: location "inner" puts the signature inside functionCall; an absent or
                // any other location puts it on the part.
                boolean outerSignature = signatureLocation == null || !"inner".equals(signatureLocation.asText());
                GeminiCargo.restoreRemainder(fcMeta, fnCall, "/candidates/0/content/parts/" + parts.size() + "/functionCall", lossCollector);
                part.set("functionCall", fnCall);
                // The signature is set after the cargo restore, so it ends up in place even if the
                // cargo wrote the same field.
                if (signature != null && !signature.isNull()) {
                    if (outerSignature) {
                        part.set("thoughtSignature", signature);
                    } else {
                        fnCall.set("thoughtSignature", signature);
                    }
                }
                parts.add(part);
            } else if (item instanceof CodeInterpreterCallItem ci) {
                // Only EXECUTE operations are written back as code parts.
                if (ci.operation() == CodeInterpreterCallItem.CodeOperation.EXECUTE) {
                    // Non-EXECUTE operations add no parts.
                    GeminiHostedToolHelper.emitCodeInterpreterParts(ci, parts, "/candidates/0/content/parts", lossCollector);
                }
            } else if (item instanceof ReasoningItem ri) {
                // One `thought:true` part per summary part, keeping per-part signatures. An
                // item-level signature, used only when no part carries one, goes on the last
                // thought part, or on a bare thought carrier when there is none.
                List<ObjectNode> thoughtNodes = new ArrayList<>();
                List<Map<String, JsonNode>> thoughtCargo = new ArrayList<>();
                // Set when any summary part carries its own signature; the item-level signature is
                // then left unused.
                boolean hasPartSignature = false;
                if (ri.summary() != null) {
                    for (ContentPart cp : ri.summary()) {
                        String text;
                        Map<String, JsonNode> meta;
                        // Summary and reasoning text are written the same way; any other part type
                        // in the summary is skipped.
                        if (cp instanceof ContentPart.SummaryText st) {
                            text = st.text();
                            meta = st.providerMetadata();
                        } else if (cp instanceof ContentPart.ReasoningText rt) {
                            text = rt.text();
                            meta = rt.providerMetadata();
                        } else {
                            continue;
                        }
                        ObjectNode part = JNF.objectNode();
                        part.put("thought", true);
                        // Empty text is left out, so an empty summary part from a bare signature
                        // carrier goes back without a text key.
                        if (!text.isEmpty()) {
                            part.put("text", text);
                        }
                        JsonNode partSignature = meta == null ? null : meta.get("gemini:thoughtSignature");
                        if (partSignature != null && !partSignature.isNull()) {
                            part.set("thoughtSignature", partSignature);
                            hasPartSignature = true;
                        }
                        thoughtNodes.add(part);
                        thoughtCargo.add(meta);
                    }
                }
                JsonNode itemSignature = ri.providerMetadata() == null
                    ? null
                    : ri.providerMetadata().get("gemini:thoughtSignature");
                // Example: two unsigned summary parts and item signature S put S on the second
                // part; an empty summary creates a single {thought: true, thoughtSignature: S}
                // part.
                if (!hasPartSignature && itemSignature != null && !itemSignature.isNull()) {
                    ObjectNode carrier;
                    if (thoughtNodes.isEmpty()) {
                        carrier = JNF.objectNode();
                        carrier.put("thought", true);
                        thoughtNodes.add(carrier);
                        thoughtCargo.add(null);
                    } else {
                        carrier = thoughtNodes.get(thoughtNodes.size() - 1);
                    }
                    carrier.set("thoughtSignature", itemSignature);
                }
                // thoughtCargo stays aligned with thoughtNodes by index; the carrier added for an
                // empty summary pairs with a null cargo entry.
                for (int i = 0; i < thoughtNodes.size(); i++) {
                    ObjectNode part = thoughtNodes.get(i);
                    // The signature is written above; strip it from the cargo copy so it is not
                    // written twice.
                    Map<String, JsonNode> tcWc = thoughtCargo.get(i) != null
                        ? new LinkedHashMap<>(thoughtCargo.get(i))
                        : null;
                    if (tcWc != null) {
                        tcWc.remove("gemini:thoughtSignature");
                    }
                    // parts.size() + i is this part's final index, since parts grows by one on
                    // each pass.
                    GeminiCargo.restoreRemainder(tcWc, part, "/candidates/0/content/parts/" + (parts.size() + i), lossCollector);
                    parts.add(part);
                }
            } else if (item instanceof HostedToolCallItem) {
                // Other hosted tool calls have no Gemini part and are skipped.
            }
        }
        // The parts array is attached even when empty, so the candidate always has content with
        // role "model".
        content.set("parts", parts);
        candidate.set("content", content);
        // The finish reason comes from the status alone, not from any finishReason kept in
        // metadata.
        candidate.put("finishReason", mapFinishReasonOutbound(response));

        // The candidate-level sidecars are copied back under their native names; the same keys are
        // removed from root cargo by rootMetadataWorkingCopy.
        if (response.metadata() != null) {
            // Reverse safety_ratings
            JsonNode safety = response.metadata().get("gemini:safety_ratings");
            if (safety != null) {
                candidate.set("safetyRatings", safety);
            }
            // Reverse groundingMetadata
            JsonNode grounding = response.metadata().get("gemini:grounding_metadata");
            if (grounding != null) {
                candidate.set("groundingMetadata", grounding);
            }
            // Reverse candidate-level cargo (citation / avgLogprobs / urlContext)
            JsonNode citations = response.metadata().get("gemini:citation_metadata");
            if (citations != null) {
                candidate.set("citationMetadata", citations);
            }
            JsonNode avg = response.metadata().get("gemini:avg_logprobs");
            if (avg != null) {
                candidate.set("avgLogprobs", avg);
            }
            JsonNode urlCtx = response.metadata().get("gemini:url_context_metadata");
            if (urlCtx != null) {
                candidate.set("urlContextMetadata", urlCtx);
            }
            JsonNode finishMessage = response.metadata().get("gemini:finish_message");
            if (finishMessage != null && finishMessage.isTextual()) {
                candidate.set("finishMessage", finishMessage);
            }
        }

        // Rebuild logprobsResult from the canonical response when the codec can.
        JsonNode logprobsResult = GeminiLogprobsCodec.encode(response, lossCollector::add);
        // logprobsResult is written only when the codec returns a node, and any codec losses go to
        // the same collector.
        if (logprobsResult != null) {
            candidate.set("logprobsResult", logprobsResult);
        }

        // Synthesized grounding only fills the gap when no native sidecar was restored.
        if (synthesizedGrounding != null && !candidate.has("groundingMetadata")) {
            // A native grounding sidecar copied above makes the candidate already have the field,
            // so synthesized grounding never replaces it.
            candidate.set("groundingMetadata", synthesizedGrounding);
        }

        // For a blocked prompt the candidate built above is thrown away and promptFeedback is
        // written instead, with the error message itself not written.
        if (promptBlocked) {
            ObjectNode feedback = JNF.objectNode();
            feedback.set("blockReason", blockReason);
            JsonNode promptSafety = response.metadata().get("gemini:safety_ratings");
            if (promptSafety != null) {
                feedback.set("safetyRatings", promptSafety);
            }
            root.set("promptFeedback", feedback);
        } else {
            // Outside the blocked case the single candidate is always emitted, even with no parts.
            candidates.add(candidate);
            root.set("candidates", candidates);
        }

        // Usage is written on the blocked path too, because only the error path returned early.
        if (response.usage() != null) {
            ObjectNode usage = JNF.objectNode();
            // promptTokenCount is written from the canonical input count; the details helper below
            // may add per-modality entries.
            usage.put("promptTokenCount", response.usage().inputTokens());
            // candidatesTokenCount excludes the reasoning tokens, which go to thoughtsTokenCount.
            putCandidatesTokenCount(usage, response.usage());
            // Without a canonical total, the sum of input and output tokens stands in.
            Integer total = response.usage().totalTokens() != null
                ? response.usage().totalTokens().intValue()
                : response.usage().inputTokens() + response.usage().outputTokens();
            // Example: no canonical total with 100 input and 50 output tokens writes
            // totalTokenCount 150.
            usage.put("totalTokenCount", total);
            if (response.usage().cachedInputTokens() != null) {
                usage.put("cachedContentTokenCount", response.usage().cachedInputTokens());
            }
            if (response.usage().reasoningTokens() != null) {
                usage.put("thoughtsTokenCount", response.usage().reasoningTokens());
            }
            // Prompt token details are rebuilt by a separate helper that reports its losses
            // through the same collector.
            GeminiPromptTokensDetails.emit(response.usage(), usage, lossCollector::add);
            // Restore the remaining usage fields kept in the metadata.
            emitUsageMetadata(response.metadata(), usage);
            // usageMetadata is attached after all its fields are in place, including the sidecar
            // fields restored just above.
            root.set("usageMetadata", usage);
        }

        // Restore the remaining root-level cargo.
        GeminiCargo.restoreRemainder(rootMetadataWorkingCopy(response.metadata()), root, "", lossCollector);

        // The root holds responseId and modelVersion when set, then candidates or promptFeedback,
        // usage, and any remaining root cargo.
        return root;
    }

    /**
     * Emits executableCode that has no paired result as a single-part assistant message with an
     * executable_code provider part. A sanitizer result of null emits nothing, and the part's
     * signature and wrapper cargo go into the part's metadata.
     */
    private void emitStandaloneExecutableCode(
        JsonNode codeNode, @Nullable String base,
        GeminiHostedToolHelper.PartSignature partSignature,
        GeminiHostedToolHelper.PartCargo partCargo,
        List<Item> output, List<LossEvent> losses
    ) {
        // A null base falls back to the pointer of part 0, so a loss still carries a pointer when
        // none was recorded.
        ObjectNode sanitized = GeminiHostedToolHelper.sanitizeResponseExecutableCode(
            codeNode, base == null ? "/candidates/0/content/parts/0/executableCode" : base, losses::add
        );
        if (sanitized == null) return;
        Map<String, JsonNode> data = new LinkedHashMap<>();
        sanitized.fields().forEachRemaining(f -> data.put(f.getKey(), f.getValue()));
        String signature = usableText(
            partSignature.value(),
            partSignature.pointer(),
            "gemini_thought_signature_unusable_value",
            losses
        );
        Map<String, JsonNode> metadata = signature == null
            ? null
            : Map.of("gemini:thoughtSignature", JNF.textNode(signature));
        // Wrapper cargo is copied first and the signature merged over it, the same order as for a
        // standalone code result.
        if (partCargo != null && partCargo.wrapperMetadata() != null) {
            Map<String, JsonNode> merged = new LinkedHashMap<>(partCargo.wrapperMetadata());
            if (metadata != null) {
                merged.putAll(metadata);
            }
            metadata = merged;
        }
        output.add(new MessageItem(
            null, MessageItem.Role.ASSISTANT,
            List.of(new ContentPart.ProviderContentPart(
                PROVIDER_ID, "executable_code", data, metadata
            )),
            ItemStatus.COMPLETED, null, null
        ));
    }

    /// Serializes canonical annotations to the sidecar tree that [#readOrAnnotations] reads back.
    private JsonNode annotationsToTree(List<Citation> annotations) {
        // A typed writer for List<Citation> is used so each element is serialized as Citation. The
        // bytes are then read back into a tree to set on the part.
        CollectionType type = mapper.getTypeFactory().constructCollectionType(List.class, Citation.class);
        try {
            return mapper.readTree(mapper.writerFor(type).writeValueAsBytes(annotations));
        } catch (IOException e) {
            // A serialization failure is turned into an unchecked exception, which stops the whole
            // rebuild.
            throw new IllegalStateException("failed to serialize OutputText annotations for gemini sidecar", e);
        }
    }

    /// Reads the annotations sidecar. An unusable tree yields `null`: a malformed sidecar degrades
    /// to "no annotations" rather than breaking the decoded text part.
    private @Nullable List<Citation> readOrAnnotations(JsonNode part) {
        // Absent, non-array and empty sidecars all give null, so a text part with no annotations
        // has null rather than an empty list.
        JsonNode sidecar = part.get("gemini:or_annotations");
        if (sidecar == null || !sidecar.isArray() || sidecar.isEmpty()) {
            return null;
        }
        try {
            return mapper.convertValue(sidecar, mapper.getTypeFactory()
                    .constructCollectionType(List.class, Citation.class));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The item gets an immutable snapshot and the buffer is cleared, so the same list can collect
     * the next run.
     */
    private void flushText(List<ContentPart> textualParts, List<Item> output) {
        if (textualParts.isEmpty()) {
            return;
        }
        output.add(new MessageItem(null, MessageItem.Role.ASSISTANT,
            List.copyOf(textualParts), ItemStatus.COMPLETED, null, null));
        textualParts.clear();
    }

    /**
     * Builds a reasoning item from a snapshot of the buffered summary parts with every other
     * optional field null, then clears the buffer for reuse.
     */
    private void flushThought(List<ContentPart> thoughtParts, List<Item> output) {
        if (thoughtParts.isEmpty()) {
            return;
        }
        output.add(new ReasoningItem(null, List.copyOf(thoughtParts), null, null,
            ItemStatus.COMPLETED, null));
        thoughtParts.clear();
    }

    /// Whether a part is a bare signature carrier: a `thoughtSignature` and no text.
    private boolean isBareThoughtPart(JsonNode part) {
        // Only called for parts whose thought flag is true, and reached only after the text and
        // other known-key branches have not matched.
        return part.has("thoughtSignature") && !part.has("text");
    }

    /// Part-local state that rides the part's own metadata slot: the signature plus any unknown
    /// fields. `null` = empty slot.
    private @Nullable Map<String, JsonNode> thoughtPartMetadata(JsonNode part, String pointer, List<LossEvent> losses) {
        // Works on the part itself, which in toCanonical is part of the deep-copied tree. The
        // decoded fields are stripped before the sweep, and the signature is added last under
        // gemini:thoughtSignature.
        ObjectNode partWc = (ObjectNode) part;
        JsonNode signature = partWc.remove("thoughtSignature");
        partWc.remove("text");
        partWc.remove("thought");
        Map<String, JsonNode> metadata = GeminiCargo.sweepRemainder(partWc);
        String signatureText = usableText(
            signature,
            pointer + "/thoughtSignature",
            "gemini_thought_signature_unusable_value",
            losses
        );
        if (signatureText != null) {
            if (metadata == null) {
                metadata = new LinkedHashMap<>();
            }
            metadata.put("gemini:thoughtSignature", JNF.textNode(signatureText));
        }
        return metadata;
    }

    /// Attaches parsed logprobs to the first output text part, recording the result's extra root
    /// fields and top-candidate topology in the metadata. When parsing fails or no output text
    /// part exists, the raw result is kept verbatim in the metadata instead.
    static void applyLogprobs(
        JsonNode logprobsResult, List<Item> output, Map<String, JsonNode> metadata
    ) {
        // Same as the four-argument overload with a null loss list.
        applyLogprobs(logprobsResult, output, metadata, null);
    }

    static void applyLogprobs(
        JsonNode logprobsResult, List<Item> output, Map<String, JsonNode> metadata, @Nullable List<LossEvent> losses
    ) {
        // A null or empty list means the result did not parse cleanly as a whole, and the raw tree
        // is stored instead.
        List<LogProb> logprobs = parseLogprobsAtomically(logprobsResult);
        if (logprobs != null && !logprobs.isEmpty()) {
            // Scans items in order and stops at the first OutputText in the first message that has
            // one; every later text part gets no logprobs.
            for (int i = 0; i < output.size(); i++) {
                if (output.get(i) instanceof MessageItem m) {
                    List<ContentPart> parts = new ArrayList<>(m.content());
                    for (int j = 0; j < parts.size(); j++) {
                        if (parts.get(j) instanceof ContentPart.OutputText ot) {
                            parts.set(j, new ContentPart.OutputText(ot.text(), ot.annotations(), logprobs, ot.providerMetadata()));
                            // Records are rebuilt because the message content is an immutable
                            // copy, and the message's id, role, status, phase and metadata are
                            // carried over.
                            output.set(i, new MessageItem(m.id(), m.role(), List.copyOf(parts), m.status(), m.phase(), m.providerMetadata()));
                            captureLogprobsRootCargo(logprobsResult, metadata);
                            captureLogprobsTopology(logprobsResult, metadata);
                            return;
                        }
                    }
                }
            }

            // No output text part to carry the logprobs.
            metadata.put("gemini:logprobs_result", logprobsResult.deepCopy());
            return;
        }
        // Reached when parsing failed; a verbatim deep copy goes under the same key as the case
        // without any text part.
        metadata.put("gemini:logprobs_result", logprobsResult.deepCopy());
    }

    // Fields of logprobsResult besides the two candidate arrays ride a separate metadata key.
    private static void captureLogprobsRootCargo(JsonNode logprobsResult, Map<String, JsonNode> metadata) {
        // A non-object result has no extra fields to keep, so nothing is recorded.
        if (!logprobsResult.isObject()) {
            return;
        }
        ObjectNode remainder = (ObjectNode) logprobsResult.deepCopy();
        remainder.remove("chosenCandidates");
        remainder.remove("topCandidates");
        if (!remainder.isEmpty()) {
            metadata.put("gemini:logprobs_result_cargo", remainder);
        }
    }

    // Records a missing topCandidates as -1, or its size when it differs from chosenCandidates.
    private static void captureLogprobsTopology(JsonNode logprobsResult, Map<String, JsonNode> metadata) {
        // Example: 5 chosen and 5 top records nothing; 5 chosen and 3 top records 3; no
        // topCandidates records -1.
        JsonNode topCandidates = logprobsResult.get("topCandidates");
        int chosenSize = logprobsResult.path("chosenCandidates").size();
        if (topCandidates == null) {
            metadata.put("llmbridge:gemini_logprobs_top_candidates_size", JNF.numberNode(-1));
        } else if (topCandidates.size() != chosenSize) {
            metadata.put("llmbridge:gemini_logprobs_top_candidates_size", JNF.numberNode(topCandidates.size()));
        }
    }

    /**
     * Parses all or nothing: any malformed entry returns null for the whole result. Example: a
     * chosen entry whose token is a number, or a topCandidates array longer than chosenCandidates,
     * rejects everything.
     */
    private static @Nullable List<LogProb> parseLogprobsAtomically(JsonNode logprobsResult) {
        if (!logprobsResult.isObject()) {
            return null;
        }
        JsonNode chosen = logprobsResult.get("chosenCandidates");
        if (chosen == null || !chosen.isArray() || chosen.isEmpty()) {
            return null;
        }
        JsonNode top = logprobsResult.get("topCandidates");
        // A top array shorter than chosen is allowed; chosen entries past its end get an empty top
        // list.
        if (top != null && (!top.isArray() || top.size() > chosen.size())) {
            return null;
        }
        List<LogProb> out = new ArrayList<>(chosen.size());
        for (int i = 0; i < chosen.size(); i++) {
            JsonNode entry = chosen.get(i);
            if (!entry.isObject()) {
                return null;
            }
            JsonNode token = entry.get("token");
            JsonNode lp = entry.get("logProbability");
            if (token == null || !token.isTextual() || lp == null || !JsonNumbers.isRepresentableAsDecimal(lp)) {
                return null;
            }
            ObjectNode chosenRemainder = (ObjectNode) entry.deepCopy();
            chosenRemainder.remove("token");
            chosenRemainder.remove("logProbability");
            Map<String, JsonNode> chosenCargo = GeminiCargo.sweepRemainder(chosenRemainder);
            List<TopLogProb> tc = new ArrayList<>();
            // top.get(i) is null beyond the array's end, which is how the shorter top array is
            // handled.
            JsonNode wrapper = top == null ? null : top.get(i);
            if (wrapper != null) {
                if (!wrapper.isObject()) {
                    return null;
                }
                JsonNode alternatives = wrapper.get("candidates");
                if (alternatives == null || !alternatives.isArray()) {
                    return null;
                }
                tc = new ArrayList<>(alternatives.size());
                for (int j = 0; j < alternatives.size(); j++) {
                    JsonNode tcNode = alternatives.get(j);
                    if (!tcNode.isObject()) {
                        return null;
                    }
                    JsonNode topToken = tcNode.get("token");
                    JsonNode tcLp = tcNode.get("logProbability");
                    if (topToken == null || !topToken.isTextual() || tcLp == null || !JsonNumbers.isRepresentableAsDecimal(tcLp)) {
                        return null;
                    }
                    ObjectNode topRemainder = (ObjectNode) tcNode.deepCopy();
                    topRemainder.remove("token");
                    topRemainder.remove("logProbability");
                    // Each alternative keeps its leftover fields as cargo, the same way the chosen
                    // entry does.
                    tc.add(new TopLogProb(topToken.textValue(), tcLp.decimalValue(), null, GeminiCargo.sweepRemainder(topRemainder)));
                }
                // Extra fields on the top wrapper are stored in the chosen entry's cargo, since
                // the canonical model has no slot for the wrapper itself.
                ObjectNode wrapperRemainder = (ObjectNode) wrapper.deepCopy();
                wrapperRemainder.remove("candidates");
                if (!wrapperRemainder.isEmpty()) {
                    if (chosenCargo == null) {
                        chosenCargo = new LinkedHashMap<>();
                    }
                    chosenCargo.put("gemini:logprobs_top_candidates_cargo", wrapperRemainder);
                }
            }
            // The log probability is taken as a decimal value after isRepresentableAsDecimal has
            // accepted it.
            out.add(new LogProb(token.textValue(), lp.decimalValue(), null, tc, chosenCargo));
        }
        return out;
    }

    /**
     * Stores the node itself under the target key, skipping absent and JSON-null sources.
     */
    private static void copyIfPresent(JsonNode source, String sourceKey, Map<String, JsonNode> target, String targetKey) {
        JsonNode v = source.get(sourceKey);
        if (v == null || v.isNull()) {
            return;
        }
        target.put(targetKey, v);
    }

    /**
     * Returns null when usage is absent or null (silently), when it is not an object (with a
     * loss), or when the prompt or candidates count is unusable. Otherwise it builds Usage with
     * optional cached, audio and reasoning details.
     */
    private Usage mapUsage(JsonNode usageNode, List<LossEvent> losses) {
        if (usageNode == null || usageNode.isNull()) {
            return null;
        }
        if (!usageNode.isObject()) {
            reportLoss(losses, "/usageMetadata", "gemini_usage_metadata_unusable_value", usageNode);
            return null;
        }
        Integer prompt = usableInt(
            usageNode.get("promptTokenCount"),
            "/usageMetadata/promptTokenCount",
            "gemini_prompt_token_count_unusable_value",
            losses
        );
        // The raw parse goes through ingressCandidatesTokenCount so that a missing candidates
        // count counts as zero instead of rejecting usage.
        Integer candidates = ingressCandidatesTokenCount(
            usageNode,
            usableInt(
                usageNode.get("candidatesTokenCount"),
                "/usageMetadata/candidatesTokenCount",
                "gemini_candidates_token_count_unusable_value",
                losses
            )
        );
        // A bad prompt or candidates count drops the whole usage object; the losses were reported
        // by the parsers above.
        if (prompt == null || candidates == null) {
            return null;
        }
        Integer total = usableInt(
            usageNode.get("totalTokenCount"),
            "/usageMetadata/totalTokenCount",
            "gemini_total_token_count_unusable_value",
            losses
        );
        Integer cached = usableInt(
            usageNode.get("cachedContentTokenCount"),
            "/usageMetadata/cachedContentTokenCount",
            "gemini_cached_content_token_count_unusable_value",
            losses
        );
        Integer reasoning = usableInt(
            usageNode.get("thoughtsTokenCount"),
            "/usageMetadata/thoughtsTokenCount",
            "gemini_thoughts_token_count_unusable_value",
            losses
        );
        // The canonical output count is candidates plus thoughts; a sum outside the int range is
        // reported and the usage dropped.
        Integer output = billableOutputTokens(candidates, reasoning);
        // Only an int overflow of candidates plus thoughts gets here, since both inputs already
        // passed usableInt.
        if (output == null) {
            reportLoss(losses, "/usageMetadata", "gemini_output_token_sum_unrepresentable", usageNode);
            return null;
        }
        GeminiPromptTokensDetails.Classification promptDetails =
            GeminiPromptTokensDetails.classify(usageNode.get("promptTokensDetails"));
        Map<String, Integer> modalities = promptDetails.modalities();
        Integer inputAudio = modalities != null ? modalities.get("AUDIO") : null;
        // A present but unusable cachedContentTokenCount must not turn into a zero.
        JsonNode cachedNode = usageNode.get("cachedContentTokenCount");
        // Example: cachedContentTokenCount "x" leaves inputDetails null even when AUDIO modality
        // counts exist; cached 40 with no audio gives details (40, 0).
        boolean malformedCached = cachedNode != null && !cachedNode.isNull() && cached == null;
        // Input details come from the cached count and the AUDIO prompt modality; either alone
        // is enough to populate them.
        InputTokensDetails inputDetails = malformedCached || (cached == null && inputAudio == null)
            ? null
            : new InputTokensDetails(
                cached != null ? cached.intValue() : 0,
                inputAudio != null ? inputAudio.intValue() : 0,
                null
            );
        // Reasoning goes into the output details with the other counts as zero, and the modality
        // map is passed through.
        return new Usage(
            prompt, output, total,
            inputDetails,
            reasoning != null ? new OutputTokensDetails(reasoning, 0, 0, 0, null) : null,
            modalities,
            promptDetails.updateMetadata(null)
        );
    }

    /// Sums `candidatesTokenCount` and the optional `thoughtsTokenCount` in long arithmetic;
    /// `null` when the sum does not fit an int.
    static @Nullable Integer billableOutputTokens(int candidates, @Nullable Integer reasoning) {
        // Long arithmetic avoids wraparound: 120 + 30 gives 150, while Integer.MAX_VALUE + 1 gives
        // null.
        long sum = (long) candidates + (reasoning != null ? reasoning.longValue() : 0L);
        if (sum < Integer.MIN_VALUE || sum > Integer.MAX_VALUE) return null;
        return (int) sum;
    }

    /// Returns the parsed count; an absent or null `candidatesTokenCount` counts as zero, while a
    /// present but unusable one yields `null`.
    static @Nullable Integer ingressCandidatesTokenCount(JsonNode usageNode, @Nullable Integer parsed) {
        // Examples: parsed 80 gives 80; key absent gives 0; key present as "abc" (parsed null)
        // gives null.
        if (parsed != null) {
            return parsed;
        }
        return usageNode.hasNonNull("candidatesTokenCount") ? null : Integer.valueOf(0);
    }

    /// Gemini's `candidatesTokenCount`: the output tokens minus the reasoning tokens, floored at zero.
    static int candidatesTokenCount(Usage usage) {
        // Examples: output 150 with reasoning 30 gives 120; output 10 with reasoning 30 floors to
        // 0; no reasoning gives the whole output.
        Integer reasoning = usage.reasoningTokens();
        if (reasoning == null) return usage.outputTokens();
        return Math.max(0, usage.outputTokens() - reasoning.intValue());
    }

    /// Writes `candidatesTokenCount`, leaving out a zero count.
    static void putCandidatesTokenCount(ObjectNode usageMetadata, Usage usage) {
        int candidates = candidatesTokenCount(usage);
        // A zero count is left out, so a response whose output is all reasoning tokens has no
        // candidatesTokenCount.
        if (candidates != 0) {
            usageMetadata.put("candidatesTokenCount", candidates);
        }
    }

    /**
     * Same as the private overload with a null loss list.
     */
    static void collectUsageMetadata(JsonNode usageNode, Map<String, JsonNode> metadata) {
        collectUsageMetadata(usageNode, metadata, null);
    }

    private static void collectUsageMetadata(
        JsonNode usageNode, Map<String, JsonNode> metadata, @Nullable List<LossEvent> losses
    ) {
        // Any non-object usage adds nothing; mapUsage has already reported that case on the
        // toCanonical path.
        if (usageNode == null || usageNode.isNull() || !usageNode.isObject()) {
            return;
        }
        if (usageNode.has("toolUsePromptTokenCount")) {
            JsonNode value = usageNode.get("toolUsePromptTokenCount");
            // The original node is stored only after it proves to be a representable int.
            if (usableInt(value, "/usageMetadata/toolUsePromptTokenCount", "gemini_tool_use_prompt_token_count_unusable_value", losses) != null) {
                metadata.put("gemini:toolUsePromptTokenCount", value);
            }
        }
        // The three detail arrays are filtered entry by entry and stored under gemini-prefixed
        // keys that emitUsageMetadata reads back.
        collectUsageDetails(usageNode, "cacheTokensDetails", "gemini:cacheTokensDetails", metadata, losses);
        collectUsageDetails(usageNode, "candidatesTokensDetails", "gemini:candidatesTokensDetails", metadata, losses);
        collectUsageDetails(usageNode, "toolUsePromptTokensDetails", "gemini:toolUsePromptTokensDetails", metadata, losses);
        // serviceTier is kept only as text; any other type is reported and left out.
        if (usageNode.has("serviceTier")) {
            JsonNode tier = usageNode.get("serviceTier");
            if (usableText(tier, "/usageMetadata/serviceTier", "gemini_service_tier_unusable_value", losses) != null) {
                metadata.put("gemini:serviceTier", tier);
            }
        }
    }

    private static void collectUsageDetails(
        JsonNode usageNode, String field, String metadataKey, Map<String, JsonNode> metadata, @Nullable List<LossEvent> losses
    ) {
        // An absent field is skipped silently, while JSON null is not an array and is reported
        // below.
        JsonNode details = usageNode.get(field);
        if (details == null) {
            return;
        }
        String pointer = "/usageMetadata/" + field;
        // The reason code includes the field name, for example
        // gemini_cacheTokensDetails_not_an_array.
        if (!details.isArray()) {
            // A non-array detail field is reported and skipped.
            reportLoss(losses, pointer, "gemini_" + field + "_not_an_array", details);
            return;
        }
        // Valid entries are kept as their original nodes, so any extra fields on them survive.
        ArrayNode valid = JNF.arrayNode();
        for (int i = 0; i < details.size(); i++) {
            JsonNode entry = details.get(i);
            if (!entry.isObject()) {
                reportLoss(losses, pointer + "/" + i, "gemini_usage_detail_unusable_value", entry);
                continue;
            }
            String modality = usableText(
                entry.get("modality"),
                pointer + "/" + i + "/modality",
                "gemini_modality_unusable_value",
                losses
            );
            Integer count = usableInt(
                entry.get("tokenCount"),
                pointer + "/" + i + "/tokenCount",
                "gemini_modality_token_count_unusable_value",
                losses
            );
            // An entry missing a text modality or an int tokenCount is skipped; any wrong-typed
            // value was reported.
            if (modality == null || count == null) {
                continue;
            }
            valid.add(entry);
        }
        // An array with no valid entries writes no key, so emitUsageMetadata sees nothing to
        // restore.
        if (!valid.isEmpty()) {
            metadata.put(metadataKey, valid);
        }
    }

    /**
     * Copies the usage sidecar keys back onto usageMetadata, skipping null values and empty or
     * non-array detail lists.
     */
    static void emitUsageMetadata(Map<String, JsonNode> metadata, ObjectNode usage) {
        if (metadata == null || metadata.isEmpty()) {
            return;
        }
        JsonNode toolUseCount = metadata.get("gemini:toolUsePromptTokenCount");
        if (toolUseCount != null && !toolUseCount.isNull()) {
            usage.set("toolUsePromptTokenCount", toolUseCount);
        }
        JsonNode cacheDetails = metadata.get("gemini:cacheTokensDetails");
        if (cacheDetails != null && cacheDetails.isArray() && !cacheDetails.isEmpty()) {
            usage.set("cacheTokensDetails", cacheDetails);
        }
        JsonNode candidatesDetails = metadata.get("gemini:candidatesTokensDetails");
        if (candidatesDetails != null && candidatesDetails.isArray() && !candidatesDetails.isEmpty()) {
            usage.set("candidatesTokensDetails", candidatesDetails);
        }
        JsonNode toolUseDetails = metadata.get("gemini:toolUsePromptTokensDetails");
        if (toolUseDetails != null && toolUseDetails.isArray() && !toolUseDetails.isEmpty()) {
            usage.set("toolUsePromptTokensDetails", toolUseDetails);
        }
        JsonNode tier = metadata.get("gemini:serviceTier");
        if (tier != null && !tier.isNull()) {
            usage.set("serviceTier", tier);
        }
    }

    /**
     * Returns the text for a text node, null without a loss for absent or JSON null, and null with
     * a loss for any other type.
     */
    private static @Nullable String usableText(JsonNode value, String pointer, String reason, @Nullable List<LossEvent> losses) {
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.isTextual()) {
            return value.textValue();
        }
        reportLoss(losses, pointer, reason, value);
        return null;
    }

    /**
     * Same contract as usableText, but for booleans.
     */
    private static @Nullable Boolean usableBoolean(JsonNode value, String pointer, String reason, List<LossEvent> losses) {
        if (value == null || value.isNull()) return null;
        if (value.isBoolean()) return value.booleanValue();
        reportLoss(losses, pointer, reason, value);
        return null;
    }

    /**
     * Same contract, with int representability decided by JsonNumbers; a too-large or fractional
     * number is reported.
     */
    private static @Nullable Integer usableInt(JsonNode value, String pointer, String reason, List<LossEvent> losses) {
        if (value == null || value.isNull()) {
            return null;
        }
        if (JsonNumbers.isRepresentableAsInt(value)) {
            return value.intValue();
        }
        reportLoss(losses, pointer, reason, value);
        return null;
    }

    /**
     * A null list silently discards the event, which is what the overloads that pass null rely on.
     */
    private static void reportLoss(@Nullable List<LossEvent> losses, String pointer, String reason, JsonNode value) {
        if (losses != null) {
            losses.add(LossEvent.dropped(PROVIDER_ID, pointer, reason, value,
                PathDomain.NATIVE_SOURCE, Phase.INGEST));
        }
    }

    /// Maps an HTTP status to the gRPC status name used in Gemini error wrappers.
    private static String httpStatusToGrpcStatus(int httpStatus) {
        // Any status not listed, including 500, gives INTERNAL.
        return switch (httpStatus) {
            case 400 -> "INVALID_ARGUMENT";
            case 401 -> "UNAUTHENTICATED";
            case 403 -> "PERMISSION_DENIED";
            case 404 -> "NOT_FOUND";
            case 429 -> "RESOURCE_EXHAUSTED";
            case 503 -> "UNAVAILABLE";
            default -> "INTERNAL";
        };
    }

    /**
     * Only the status and the incomplete reason are used; a COMPLETED response and any other
     * status give STOP.
     */
    private String mapFinishReasonOutbound(LlmResponse response) {
        // INCOMPLETE maps to MAX_TOKENS unless it was caused by a content filter; FAILED maps to SAFETY.
        if (response.status() == ResponseStatus.INCOMPLETE) {
            if (response.incompleteDetails() != null
                    && "content_filter".equals(response.incompleteDetails().reason())) {
                return "SAFETY";
            }
            return "MAX_TOKENS";
        } else if (response.status() == ResponseStatus.FAILED) {
            return "SAFETY";
        }
        return "STOP";
    }

    /**
     * Builds a message from the error object: its text message when non-empty, otherwise status
     * and code, otherwise the whole object as JSON.
     */
    private String extractErrorMessage(JsonNode err, List<LossEvent> losses) {
        // Gemini error: { error: { code: 400, message: "...", status: "INVALID_ARGUMENT" } }.
        String message = usableText(
            err.get("message"),
            "/error/message",
            "gemini_error_message_unusable_value",
            losses
        );
        if (message != null && !message.isEmpty()) {
            return message;
        }
        // Without a message, fall back to status and code; a zero or missing code is left out.
        JsonNode statusNode = err.get("status");
        // The status here is read without loss reporting, since the caller already reports a bad
        // status separately.
        String status = statusNode != null && statusNode.isTextual() ? statusNode.textValue() : null;
        JsonNode codeNode = err.get("code");
        Integer code = JsonNumbers.isRepresentableAsInt(codeNode) ? codeNode.intValue() : null;
        if (status != null && !status.isEmpty()) {
            // Example: status NOT_FOUND with code 404 gives "Gemini NOT_FOUND (HTTP 404)"; with
            // code 0 it gives "Gemini NOT_FOUND".
            return "Gemini " + status + (code != null && code != 0 ? " (HTTP " + code + ")" : "");
        }
        if (code != null && code != 0) {
            return "Gemini HTTP " + code;
        }
        // Reached with neither a message, a status nor a non-zero code, so the raw error JSON is
        // the only clue left.
        return "Gemini error: " + err.toString();
    }


    /**
     * Null or empty arguments give an empty object; text that fails to parse is wrapped rather
     * than rejected.
     */
    private JsonNode parseArgumentsJson(String arguments) {
        if (arguments == null || arguments.isEmpty()) {
            return JNF.objectNode();
        }
        try {
            return mapper.readTree(arguments);
        } catch (Exception e) {
            // Example: arguments "{broken" become {"_raw": "{broken"}, so the rebuild goes on with
            // the raw text kept.
            ObjectNode wrapper = JNF.objectNode();
            wrapper.put("_raw", arguments);
            return wrapper;
        }
    }

    // Sidecar keys that are written back to native fields elsewhere are excluded so the root
    // cargo does not emit them twice.
    private static @Nullable Map<String, JsonNode> rootMetadataWorkingCopy(
        @Nullable Map<String, JsonNode> metadata
    ) {
        // A null metadata map gives null, which the cargo restore receives as the absence of root
        // cargo.
        if (metadata == null) {
            return null;
        }
        // The removal runs on a copy, so the response's own metadata map is never changed.
        Map<String, JsonNode> wc = new LinkedHashMap<>(metadata);
        wc.remove("gemini:block_reason");
        wc.remove("gemini:safety_ratings");
        wc.remove("gemini:grounding_metadata");
        wc.remove("gemini:citation_metadata");
        wc.remove("gemini:avg_logprobs");
        wc.remove("gemini:url_context_metadata");
        wc.remove("gemini:model_version");
        wc.remove("gemini:logprobs_result");
        wc.remove("gemini:logprobs_result_cargo");
        wc.remove("gemini:finish_message");
        wc.remove("gemini:error_code");
        wc.remove("gemini:error_status");
        // Usage cargo that emitUsageMetadata writes into the usage block.
        wc.remove("gemini:toolUsePromptTokenCount");
        wc.remove("gemini:cacheTokensDetails");
        wc.remove("gemini:candidatesTokensDetails");
        wc.remove("gemini:toolUsePromptTokensDetails");
        wc.remove("gemini:serviceTier");
        return wc;
    }

    /**
     * Package-level accessor for the mapper this instance was built with.
     */
    ObjectMapper mapper() {
        return mapper;
    }
}
