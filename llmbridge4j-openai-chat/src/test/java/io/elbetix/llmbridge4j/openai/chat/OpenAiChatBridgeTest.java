/*
 * Exercises the "openai-chat" adapter through the shared LlmBridge. It covers provider discovery
 * and detection, request and response round trips between Chat bodies and the canonical model, and
 * stream conversion in both directions. It also covers tool-output compression, capability lookup
 * with a preflight preview, and loss reporting for cargo that has no slot. Most tests share one
 * mapper and a bridge built with default settings; the compression test builds its own bridge. The
 * usual pattern is to ingest a native body, take the canonical artifact, re-ingest it as canonical
 * and emit it, then compare the emitted body with the source and check exactly which losses were
 * raised.
 */
package io.elbetix.llmbridge4j.openai.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.LlmBridge;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.capability.advisory.PreflightReport;
import io.elbetix.llmbridge4j.core.compression.CompressionConfig;
import io.elbetix.llmbridge4j.core.deployment.EgressTarget;
import io.elbetix.llmbridge4j.core.envelope.BodyEmitResult;
import io.elbetix.llmbridge4j.core.envelope.BodyEnvelope;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.model.Confidence;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ValidationResult;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class OpenAiChatBridgeTest {

    /**
     * Every tree is parsed by this mapper, so expected and emitted bodies can be compared with
     * JsonNode equality.
     */
    private static final ObjectMapper MAPPER = LlmBridge4jMapper.create();
    /**
     * A bridge built with no settings; the first test relies on it finding the chat adapter
     * without any registration.
     */
    private static final LlmBridge BRIDGE = LlmBridge.builder().build();
    /**
     * Provider id passed to every detect, ingest and emit call.
     */
    private static final String CHAT = "openai-chat";

    /** System message, user text and image, a tool, a tool call and its result, plus fields with no canonical slot. */
    private static final String REQUEST = """
        {"model": "gpt-4o", "user": "u-1", "max_tokens": 64,
         "messages": [
          {"role": "system", "content": "Be brief."},
          {"role": "user", "name": "ann", "content": [
            {"type": "text", "text": "What is this?"},
            {"type": "image_url",
             "image_url": {"url": "https://example.com/cat.png", "detail": "low", "crop": "center"}}]},
          {"role": "assistant", "content": null, "tool_calls": [
            {"id": "call_1", "type": "function", "function": {"name": "lookup", "arguments": "{\\"q\\":\\"cat\\"}"}}]},
          {"role": "tool", "tool_call_id": "call_1", "content": "a cat"}],
         "tools": [{"type": "function", "function": {"name": "lookup", "description": "Look up",
                    "parameters": {"type": "object"}, "strict": true, "x_tag": "v1"}}],
         "tool_choice": "auto"}
        """;

    /**
     * One choice that ends on tool_calls, with both text and a call, plus usage that includes
     * reasoning tokens; system_fingerprint and created are checked to survive the round trip.
     */
    private static final String RESPONSE = """
        {"id": "chatcmpl-1", "object": "chat.completion", "created": 1700000000, "model": "gpt-4o",
         "system_fingerprint": "fp_1",
         "choices": [{"index": 0, "finish_reason": "tool_calls", "message": {"role": "assistant",
           "content": "Let me look.",
           "tool_calls": [{"id": "call_1", "type": "function", "function": {"name": "lookup", "arguments": "{}"}}]}}],
         "usage": {"prompt_tokens": 10, "completion_tokens": 5, "total_tokens": 15,
                   "completion_tokens_details": {"reasoning_tokens": 3}}}
        """;

    /**
     * Parses with the shared mapper; the checked exception is why most tests declare throws
     * Exception.
     */
    private static JsonNode json(String text) throws Exception {
        return MAPPER.readTree(text);
    }

    /**
     * Returns the losses from the envelope's fidelity report; if the report fails or times out,
     * blockingGet rethrows and the test fails instead of reading an empty list.
     */
    private static List<LossEvent> losses(BodyEnvelope<?> envelope) {
        // Completes once the envelope has emitted; the timeout keeps a missing emission from hanging.
        return envelope.fidelityEnvelope().timeout(5, TimeUnit.SECONDS).blockingGet().losses();
    }

    /**
     * True when any single loss matches both the path and the reason code exactly; neither is
     * matched as a prefix.
     */
    private static boolean lost(List<LossEvent> losses, String path, String reason) {
        return losses.stream().anyMatch(l -> path.equals(l.orPath()) && reason.equals(l.reasonCode()));
    }

    /**
     * Groups reason codes into a set per path so that a test can assert the whole map; any extra
     * loss at another path then fails it, while repeated reasons at one path collapse into one
     * entry.
     */
    private static Map<String, Set<String>> reasonsByPath(List<LossEvent> losses) {
        return losses.stream().collect(Collectors.groupingBy(LossEvent::orPath,
            Collectors.mapping(LossEvent::reasonCode, Collectors.toSet())));
    }

    /**
     * Builds one SSE data line holding a single choice at index 0; delta and finishReason are
     * spliced in as raw JSON, so callers pass the literal null or a quoted string such as
     * "\"tool_calls\"".
     */
    private static String chunk(String delta, String finishReason) {
        return "data: {\"id\":\"c1\",\"object\":\"chat.completion.chunk\",\"created\":1,\"model\":\"gpt-4o\","
            + "\"choices\":[{\"index\":0,\"delta\":" + delta + ",\"finish_reason\":" + finishReason + "}]}";
    }

    @Test
    void discoversTheAdapterDetectsChatBodiesAndReportsMissingMessages() throws Exception {
        // On failure the message lists the registered provider ids.
        assertTrue(BRIDGE.hasProvider(CHAT), BRIDGE.providerIds().toString());
        assertEquals(CHAT, BRIDGE.detect(json(REQUEST)).providerId());
        assertEquals(Confidence.HIGH, BRIDGE.detect(json(REQUEST)).confidence());
        assertTrue(BRIDGE.detectAndValidate(json(REQUEST)).isReadyToTranslate());

        // A body with only a model must fail with exactly one error, pointing at /messages.
        ValidationResult noMessages = BRIDGE.validate(CHAT, json("{\"model\": \"gpt-4o\"}"));
        assertFalse(noMessages.isValid());
        assertEquals(List.of("/messages: required field missing"), noMessages.errors());
    }

    @Test
    void convertsARequestToCanonicalAndPassesItThroughToChat() throws Exception {
        // ingestRequest keeps the native body alongside the canonical artifact; the emit at the
        // end of the test relies on it.
        BodyEnvelope<LlmRequest> envelope = BRIDGE.ingestRequest(CHAT, json(REQUEST));
        LlmRequest canonical = envelope.artifact().orPayload();

        // The system message becomes instructions rather than an input item, so the user message
        // is item 0, the assistant's call is item 1 and the tool result is item 2.
        assertEquals("Be brief.", canonical.instructions());
        MessageItem user = assertInstanceOf(MessageItem.class, canonical.input().get(0));
        ContentPart.InputImage image = assertInstanceOf(ContentPart.InputImage.class, user.content().get(1));
        assertEquals("https://example.com/cat.png", image.url());
        assertEquals("low", image.detail());
        // Members without a canonical slot are kept in providerMetadata under "openai-chat:" keys,
        // with nested members joined by a slash, e.g. the image's crop under
        // "openai-chat:image_url/crop".
        assertEquals("center", image.providerMetadata().get("openai-chat:image_url/crop").asText());
        assertEquals("ann", user.providerMetadata().get("openai-chat:name").asText());
        FunctionCallItem call = assertInstanceOf(FunctionCallItem.class, canonical.input().get(1));
        assertEquals("lookup", call.name());
        assertEquals("call_1", call.callId());
        FunctionCallOutputItem result = assertInstanceOf(FunctionCallOutputItem.class, canonical.input().get(2));
        assertEquals("a cat", result.outputValue().asText());
        assertEquals("lookup", canonical.tools().getFirst().name());
        // The Chat max_tokens value lands in the canonical maxOutputTokens.
        assertEquals(64, canonical.config().maxOutputTokens());

        // Emitting back to the provider it came from, from an untouched native ingest, yields
        // Passthrough with the original body rather than a translation.
        BodyEmitResult<LlmRequest> emitted = envelope.emit(CHAT, BRIDGE);
        assertInstanceOf(BodyEmitResult.Passthrough.class, emitted);
        assertEquals(json(REQUEST), emitted.body());
    }

    @Test
    void emitsTheCanonicalRequestBackAsTheSameChatBody() throws Exception {
        LlmRequest canonical = BRIDGE.ingestRequest(CHAT, json(REQUEST)).artifact().orPayload();
        // Re-ingesting the canonical form drops the native body, so the emit below must really
        // translate and returns Translated rather than Passthrough.
        BodyEnvelope<LlmRequest> envelope = BRIDGE.ingestCanonical(CHAT, canonical);

        BodyEmitResult.Translated<?> emitted =
            assertInstanceOf(BodyEmitResult.Translated.class, envelope.emit(CHAT, BRIDGE));
        // Every field comes back, the unmodeled ones (user, name, crop, x_tag) through cargo.
        assertEquals(json(REQUEST), emitted.body());
        // An empty loss list shows the translation dropped nothing.
        assertEquals(List.of(), losses(envelope));
    }

    @Test
    void convertsAResponseWithTextToolCallAndUsage() throws Exception {
        // The response's text and tool call become two separate output items: a message first,
        // then the function call.
        BodyEnvelope<LlmResponse> envelope = BRIDGE.ingestResponse(CHAT, json(RESPONSE));
        LlmResponse canonical = envelope.artifact().orPayload();
        MessageItem message = assertInstanceOf(MessageItem.class, canonical.output().get(0));
        assertEquals("Let me look.", ContentPart.textOf(message.content().getFirst()));
        assertEquals("lookup", assertInstanceOf(FunctionCallItem.class, canonical.output().get(1)).name());
        assertEquals(10, canonical.usage().inputTokens());
        // reasoning_tokens is read from usage.completion_tokens_details.
        assertEquals(3, canonical.usage().reasoningTokens());

        // Only selected parts are compared, namely the first choice's message, usage, fingerprint
        // and created time, not the whole body.
        JsonNode body = BRIDGE.ingestCanonicalResponse(CHAT, canonical).emit(CHAT, BRIDGE).body();
        JsonNode choice = body.path("choices").path(0);
        assertEquals("tool_calls", choice.path("finish_reason").asText());
        assertEquals(json(RESPONSE).path("choices").path(0).path("message"), choice.path("message"));
        assertEquals(json(RESPONSE).path("usage"), body.path("usage"));
        assertEquals("fp_1", body.path("system_fingerprint").asText());
        assertEquals(1700000000L, body.path("created").asLong());
    }

    @Test
    void convertsAStreamToCanonicalEventsAndBackToChatLines() {
        // Text arrives split as "Hel" then "lo"; the call's id and name come in one chunk and its
        // arguments in two fragments, {"q": then 1}; a finish chunk and [DONE] follow, each line
        // followed by an empty SSE separator.
        List<String> lines = List.of(
            chunk("{\"role\":\"assistant\",\"content\":\"Hel\"}", "null"), "",
            chunk("{\"content\":\"lo\"}", "null"), "",
            chunk("{\"tool_calls\":[{\"index\":0,\"id\":\"call_1\",\"type\":\"function\","
                + "\"function\":{\"name\":\"lookup\",\"arguments\":\"{\\\"q\\\":\"}}]}", "null"), "",
            chunk("{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\"1}\"}}]}", "null"), "",
            chunk("{}", "\"tool_calls\""), "",
            "data: [DONE]", "");
        // The stream ingest needs a request for context; its user field plays no part in the
        // stream's contents.
        LlmRequest request = LlmRequest.builder().model("gpt-4o").user("hi").build();

        // consumeCanonical turns the Chat lines into canonical events; toList blocks until the
        // source completes.
        List<OrEvent> events = BRIDGE.ingestStream(CHAT, request, Flowable.fromIterable(lines))
            .consumeCanonical().toList().blockingGet();
        String text = events.stream().filter(OrEvent.OutputTextDelta.class::isInstance)
            .map(e -> ((OrEvent.OutputTextDelta) e).delta()).collect(Collectors.joining());
        assertEquals("Hello", text);
        // The done event carries the joined argument fragments, so {"q": plus 1} gives {"q":1}.
        OrEvent.FunctionCallArgumentsDone args = events.stream()
            .filter(OrEvent.FunctionCallArgumentsDone.class::isInstance)
            .map(OrEvent.FunctionCallArgumentsDone.class::cast).findFirst().orElseThrow();
        assertEquals("{\"q\":1}", args.arguments());

        List<LossEvent> streamLosses = new ArrayList<>();
        // The same lines are ingested again for the egress half. Emitting to a direct chat target
        // must reproduce every line, the separators and [DONE] included, and report losses through
        // the callback instead of an envelope.
        List<String> out = BRIDGE.ingestStream(CHAT, request, Flowable.fromIterable(lines))
            .emit(CHAT, EgressTarget.direct(CHAT, "gpt-4o"), streamLosses::add, BRIDGE)
            .toList().blockingGet();
        assertEquals(lines, out);
        assertEquals(List.of(), streamLosses);
    }

    @Test
    void compressesAPytestLogInAToolResultAndRefusesAnUnknownTransform() throws Exception {
        // Pytest output with one failure among three tests; the compressed result must keep that
        // count and the failing assertion.
        String log = """
            ============================= test session starts ==============================
            collected 3 items

            tests/test_a.py .F.                                                      [100%]

            =================================== FAILURES ===================================
            ___________________________________ test_b ___________________________________
                def test_b():
            >       assert 1 == 2
            E       assert 1 == 2
            tests/test_a.py:5: AssertionError
            =========================== short test summary info ============================
            FAILED tests/test_a.py::test_b - assert 1 == 2
            ========================= 1 failed, 2 passed in 0.12s ==========================
            """;
        // The tool message's content starts empty and is replaced below, which avoids escaping the
        // multi-line log inside the JSON text block.
        JsonNode request = json("""
            {"model": "gpt-4o", "messages": [
              {"role": "assistant", "content": null, "tool_calls": [
                {"id": "call_1", "type": "function", "function": {"name": "bash", "arguments": "{}"}}]},
              {"role": "tool", "tool_call_id": "call_1", "content": ""}]}
            """);
        ((ObjectNode) request.path("messages").path(1)).put("content", log);
        // A separate bridge whose compression config enables only the "tool-output.pytest"
        // transform.
        LlmBridge bridge = LlmBridge.builder()
            .compression(CompressionConfig.builder().transforms(List.of("tool-output.pytest")).build()).build();

        BodyEnvelope<LlmRequest> envelope = bridge.ingestRequest(CHAT, request);
        // compress returns the losses it recorded: one COMPRESSED event whose reason code is
        // "compression:" followed by the transform name.
        List<LossEvent> compressed = envelope.compress(CHAT, bridge);
        assertEquals(1, compressed.size());
        assertEquals(LossCategory.COMPRESSED, compressed.getFirst().category());
        assertEquals("compression:tool-output.pytest", compressed.getFirst().reasonCode());

        JsonNode body = assertInstanceOf(BodyEmitResult.Translated.class, envelope.emit(CHAT, bridge)).body();
        String content = body.path("messages").path(1).path("content").asText();
        // The compressed content must be under a third of the original log's length and still name
        // the failing assertion and the 1-of-3 summary.
        assertTrue(content.length() < log.length() / 3, content);
        assertTrue(content.contains("1 of 3 tests failed") && content.contains("assert 1 == 2"), content);

        // An unknown transform name is rejected when the bridge is built, not later when compress
        // runs.
        assertThrows(IllegalArgumentException.class, () -> LlmBridge.builder()
            .compression(CompressionConfig.builder().transforms(List.of("tool-output.no-such")).build()).build());
    }

    @Test
    void inspectsOpenAiModelsAndPreviewsTheirConstraints() throws Exception {
        // "o3" resolves to O_SERIES reasoning with a preference for the developer role; an unknown
        // model gives an empty Optional rather than an error.
        ModelCapabilities o3 = BRIDGE.inspectCapabilities(CHAT, "o3").orElseThrow();
        assertEquals(ReasoningShape.O_SERIES, o3.reasoningShape());
        assertTrue(o3.preferDeveloperRole());
        assertTrue(BRIDGE.inspectCapabilities(CHAT, "no-such-model").isEmpty());

        // Temperature 0.5 on an o3 request is the value the preview should flag.
        LlmRequest request = BRIDGE.ingestRequest(CHAT, json("""
            {"model": "o3", "temperature": 0.5, "messages": [{"role": "user", "content": "hi"}]}
            """)).artifact().orPayload();
        BodyEnvelope<LlmRequest> envelope = BRIDGE.ingestCanonical(CHAT, request);
        // The preview reports the finding at a canonical path (/config/temperature) and also
        // returns the shaped request it would send.
        PreflightReport report = envelope.preview(EgressTarget.direct(CHAT, "o3"), BRIDGE);
        assertTrue(report.hasConstraintViolations());
        assertEquals("openai_chat_reasoning_no_temperature", report.constraintFindings().getFirst().reasonCode());
        assertEquals("/config/temperature", report.constraintFindings().getFirst().path());
        assertEquals("o3", report.shapedRequest().body().path("model").asText());
        // The preview commits nothing: the envelope can still be emitted.
        assertInstanceOf(BodyEmitResult.Translated.class, envelope.emit(EgressTarget.direct(CHAT, "o3"), BRIDGE));
    }

    @Test
    void reportsRequestCargoThatHasNoPlaceInsteadOfLosingIt() throws Exception {
        BodyEnvelope<LlmRequest> ingested = BRIDGE.ingestRequest(CHAT, json("""
            {"model": "gpt-4o", "messages": [
              {"role": "assistant", "content": null, "name": "bot", "tool_calls": [
                {"id": "call_1", "type": "function", "function": {"name": "lookup", "arguments": "{}"}}]},
              {"role": "critic", "content": "x"}]}
            """));
        // Only the assistant's tool call becomes an item: the unknown "critic" role message is
        // dropped whole.
        assertEquals(1, ingested.artifact().orPayload().input().size());
        // abandon ends the envelope without emitting and hands back the ingest-time losses.
        List<LossEvent> ingestLosses = ingested.abandon();
        // A content-less assistant message makes no item to carry its name; an unknown role drops whole.
        assertTrue(lost(ingestLosses, "/messages/0/name", "openai_chat_unknown_field_unanchored"));
        assertTrue(lost(ingestLosses, "/messages/1", "openai_chat_unknown_message_role"));

        // Call cargo: the typed name wins over a cargo copy, a message-level entry has no anchor on
        // the call, and a plain entry is restored; a bare-string tool choice cannot carry cargo.
        FunctionCallItem call = new FunctionCallItem(null, "call_1", "lookup", "{}", null, Map.of(
            "openai-chat:function/name", json("\"other\""),
            "openai-chat:message/refusal", json("\"no\""),
            "openai-chat:x_seq", json("7")));
        // An Auto tool choice with cargo; it is emitted as the bare string "auto", which has
        // nowhere to hold the cargo.
        LlmRequest request = LlmRequest.builder().model("gpt-4o").input(List.of(call))
            .toolChoice(new ToolChoice.Auto(Map.of("openai-chat:x_mode", json("1")))).build();
        BodyEnvelope<LlmRequest> envelope = BRIDGE.ingestCanonical(CHAT, request);
        JsonNode body = envelope.emit(CHAT, BRIDGE).body();

        JsonNode emittedCall = body.path("messages").path(0).path("tool_calls").path(0);
        assertEquals("lookup", emittedCall.path("function").path("name").asText());
        // The plain cargo entry x_seq comes back as a member of the emitted call.
        assertEquals(7, emittedCall.path("x_seq").asInt());
        // The message-level entry must not leak into the call, either as a nested object or as a
        // literal slash key.
        assertFalse(emittedCall.has("message") || emittedCall.has("message/refusal"), emittedCall.toString());
        assertEquals("auto", body.path("tool_choice").asText());
        List<LossEvent> emitLosses = losses(envelope);
        // Emission losses are reported under native Chat paths rooted at the emitted call.
        String callBase = "/messages/0/tool_calls/0";
        assertTrue(lost(emitLosses, callBase + "/function/name", "openai_chat_node_metadata_field_collision"));
        assertTrue(lost(emitLosses, callBase + "/message/refusal", "openai_chat_unknown_field_unanchored"));
        assertTrue(lost(emitLosses, "/tool_choice/provider_metadata/openai-chat:x_mode",
            "openai_chat_unknown_field_unanchored"));
    }

    @Test
    void carriesResponseMessageCargoThroughTheCallAndReportsWhatHasNoSlot() throws Exception {
        // Two choices: the first has null content, a message-level x_note and a call with x_seq;
        // the second is a plain text message.
        JsonNode response = json("""
            {"id": "chatcmpl-2", "object": "chat.completion", "created": 1, "model": "gpt-4o",
             "choices": [
              {"index": 0, "finish_reason": "tool_calls", "message": {"role": "assistant", "content": null,
               "x_note": "n", "tool_calls": [{"id": "call_1", "type": "function", "x_seq": 2,
                 "function": {"name": "lookup", "arguments": "{}"}}]}},
              {"index": 1, "finish_reason": "stop", "message": {"role": "assistant", "content": "other"}}]}
            """);
        // Ingest keeps only the first choice's output; the second choice's message is reported as
        // unanchored.
        BodyEnvelope<LlmResponse> ingested = BRIDGE.ingestResponse(CHAT, response);
        LlmResponse canonical = ingested.artifact().orPayload();
        // The message has no content, so its cargo rides on the first call.
        FunctionCallItem call = assertInstanceOf(FunctionCallItem.class, canonical.output().getFirst());
        assertEquals("n", call.providerMetadata().get("openai-chat:message/x_note").asText());
        assertTrue(lost(ingested.abandon(), "/choices/1/message", "openai_chat_unknown_field_unanchored"));

        BodyEnvelope<LlmResponse> envelope = BRIDGE.ingestCanonicalResponse(CHAT, canonical);
        JsonNode body = envelope.emit(CHAT, BRIDGE).body();
        JsonNode choices = body.path("choices");
        // Only one choice is emitted, matching what the canonical response kept.
        assertEquals(1, choices.size());
        // The first message comes back identical, x_note and x_seq included, carried on the call's
        // cargo.
        assertEquals(response.path("choices").path(0).path("message"), choices.path(0).path("message"));
        // Only the call's item status has no Chat slot; the cargo raised no loss.
        assertEquals(Map.of("/output/0/status", Set.of("openai_chat_no_function_call_item_status")),
            reasonsByPath(losses(envelope)));

        // A text part is folded into the message string, so its own cargo has nowhere to go.
        LlmResponse withPartCargo = LlmResponse.builder().id("chatcmpl-3").model("gpt-4o").completed().output(List.of(
            new MessageItem(null, MessageItem.Role.ASSISTANT,
                List.of(new ContentPart.OutputText("hi", null, null, Map.of("openai-chat:x_part", json("1")))),
                null, null, null))).build();
        // One assistant message with a single text part whose cargo key x_part has no matching
        // Chat member.
        BodyEnvelope<LlmResponse> partEnvelope = BRIDGE.ingestCanonicalResponse(CHAT, withPartCargo);
        JsonNode partBody = partEnvelope.emit(CHAT, BRIDGE).body();
        assertEquals("hi", partBody.path("choices").path(0).path("message").path("content").asText());
        assertTrue(lost(losses(partEnvelope),
            "/output/0/content/0/provider_metadata/openai-chat:x_part", "openai_chat_unknown_field_unanchored"));
    }
}
