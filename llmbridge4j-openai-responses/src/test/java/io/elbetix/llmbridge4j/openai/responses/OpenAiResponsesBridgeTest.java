/*
 * Tests the OpenAI Responses adapter through one shared bridge: detection and validation, ingest
 * into the canonical request and response model, emission back to the same format, emission to
 * Chat Completions, streams, deployment surfaces, metadata carriage and loss reporting. Most tests
 * follow one route: parse text with json, ingest it, read the canonical payload, emit it, then
 * compare the body with the source and read the recorded losses. An envelope made by ingestRequest
 * or ingestResponse is expected to emit a Passthrough to its own format. One rebuilt from a
 * canonical value through ingestCanonical or ingestCanonicalResponse is expected to emit a
 * Translated body. Losses are keyed by canonical path with reasonsByPath, so each test checks one
 * reason code per path.
 */
package io.elbetix.llmbridge4j.openai.responses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.LlmBridge;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.deployment.EgressTarget;
import io.elbetix.llmbridge4j.core.deployment.IngressContext;
import io.elbetix.llmbridge4j.core.deployment.UnsupportedTargetException;
import io.elbetix.llmbridge4j.core.envelope.BodyEmitResult;
import io.elbetix.llmbridge4j.core.envelope.BodyEnvelope;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.model.Confidence;
import io.elbetix.llmbridge4j.core.model.DetectionResult;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.Citation;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ProviderItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchAction;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchCallItem;
import io.elbetix.llmbridge4j.core.or.v1.spi.LossSink;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * All fixtures and the bridge are static and shared, so no test relies on state left by another;
 * each test builds its own envelopes.
 */
class OpenAiResponsesBridgeTest {

    /**
     * The same mapper parses the fixtures and serialises emitted bodies in reread, so both sides
     * of each equality come from one configuration.
     */
    private static final ObjectMapper MAPPER = LlmBridge4jMapper.create();
    /**
     * A default bridge with no explicit registration; the first test checks that the Responses
     * adapter is still found, so adapter discovery is part of what these tests cover.
     */
    private static final LlmBridge BRIDGE = LlmBridge.builder().build();
    /**
     * Provider id passed to every ingest, emit and validate call that targets the Responses
     * format.
     */
    private static final String RESPONSES = "openai-responses";

    /** Instructions, a short-form and a typed message, a call and its output, a hosted and a function tool. */
    private static final String REQUEST = """
        {"model": "gpt-4o", "instructions": "Be brief.", "user": "u-1", "max_output_tokens": 256,
         "input": [
          {"role": "user", "content": "Weather in Paris?"},
          {"type": "message", "role": "user", "content": [{"type": "input_text", "text": "And this place?"},
            {"type": "input_image", "image_url": "https://example.com/a.png", "detail": "low"}]},
          {"type": "function_call", "call_id": "call_1", "name": "get_weather", "arguments": "{\\"city\\":\\"Paris\\"}"},
          {"type": "function_call_output", "call_id": "call_1", "output": "18C and sunny"}],
         "tools": [{"type": "web_search"},
                   {"type": "function", "name": "get_weather", "parameters": {"type": "object"}, "strict": true}],
         "tool_choice": "auto", "metadata": {"trace": "t-1"}}
        """;

    /**
     * A completed response whose output holds a web search call, an assistant message with one URL
     * citation, and a function call, in that order. The usage block is consistent: 36 input plus
     * 87 output gives the total of 123, with 4 cached and 2 reasoning tokens.
     */
    private static final String RESPONSE = """
        {"id": "resp_1", "object": "response", "created_at": 1741476542, "status": "completed", "model": "gpt-4o",
         "output": [
          {"type": "web_search_call", "id": "ws_1", "status": "completed", "action": {"type": "search", "query": "paris weather"}},
          {"type": "message", "id": "msg_1", "status": "completed", "role": "assistant", "content": [
            {"type": "output_text", "text": "Sunny.", "annotations": [
              {"type": "url_citation", "start_index": 0, "end_index": 6, "url": "https://w.example", "title": "W"}]}]},
          {"type": "function_call", "id": "fc_1", "call_id": "call_2", "name": "get_weather", "arguments": "{}", "status": "completed"}],
         "tool_choice": "auto", "tools": [],
         "usage": {"input_tokens": 36, "input_tokens_details": {"cached_tokens": 4}, "output_tokens": 87,
                   "output_tokens_details": {"reasoning_tokens": 2}, "total_tokens": 123},
         "metadata": {}}
        """;

    /**
     * Server-sent event lines: each frame is an event line, a data line and an empty separator.
     * The five frames run from response.created to response.completed with sequence numbers 0 to
     * 4, and the single text delta "hi" matches the final message text.
     */
    private static final List<String> STREAM = List.of(
        "event: response.created",
        "data: {\"type\":\"response.created\",\"sequence_number\":0,\"response\":{\"id\":\"resp_9\",\"object\":\"response\","
            + "\"created_at\":1,\"status\":\"in_progress\",\"model\":\"gpt-4o\",\"output\":[]}}",
        "",
        "event: response.output_item.added",
        "data: {\"type\":\"response.output_item.added\",\"sequence_number\":1,\"output_index\":0,\"item\":{\"id\":\"msg_9\","
            + "\"type\":\"message\",\"status\":\"in_progress\",\"role\":\"assistant\",\"content\":[]}}",
        "",
        "event: response.output_text.delta",
        "data: {\"type\":\"response.output_text.delta\",\"sequence_number\":2,\"item_id\":\"msg_9\",\"output_index\":0,"
            + "\"content_index\":0,\"delta\":\"hi\"}",
        "",
        "event: response.output_item.done",
        "data: {\"type\":\"response.output_item.done\",\"sequence_number\":3,\"output_index\":0,\"item\":{\"id\":\"msg_9\","
            + "\"type\":\"message\",\"status\":\"completed\",\"role\":\"assistant\",\"content\":[{\"type\":\"output_text\","
            + "\"text\":\"hi\",\"annotations\":[]}]}}",
        "",
        "event: response.completed",
        "data: {\"type\":\"response.completed\",\"sequence_number\":4,\"response\":{\"id\":\"resp_9\",\"object\":\"response\","
            + "\"created_at\":1,\"status\":\"completed\",\"model\":\"gpt-4o\",\"output\":[{\"id\":\"msg_9\",\"type\":\"message\","
            + "\"status\":\"completed\",\"role\":\"assistant\",\"content\":[{\"type\":\"output_text\",\"text\":\"hi\","
            + "\"annotations\":[]}]}],\"usage\":{\"input_tokens\":3,\"output_tokens\":1,\"total_tokens\":4}}}",
        "");

    /**
     * Parses a fixture into a tree; the tree's equality is what the round-trip assertions compare.
     */
    private static JsonNode json(String text) throws Exception {
        return MAPPER.readTree(text);
    }

    /** Re-reads a body from its text, so emitted decimal nodes compare equal to parsed ones. */
    private static JsonNode reread(JsonNode body) throws Exception {
        return MAPPER.readTree(MAPPER.writeValueAsString(body));
    }

    /**
     * blockingGet waits for the envelope's fidelity result, so the list also holds losses recorded
     * by an emit call made earlier on the same envelope.
     */
    private static List<LossEvent> losses(BodyEnvelope<?> envelope) {
        return envelope.fidelityEnvelope().blockingGet().losses();
    }

    /**
     * Without the merge function toMap would throw on a repeated path; here a path with two
     * reasons maps to "a,b", which is why one test checks with contains.
     */
    private static Map<String, String> reasonsByPath(List<LossEvent> losses) {
        return losses.stream().collect(Collectors.toMap(LossEvent::orPath, LossEvent::reasonCode, (a, b) -> a + "," + b));
    }

    /**
     * Shortcut to the canonical request of a direct ingest, used when a test needs only the model
     * and not its envelope.
     */
    private static LlmRequest canonical(String request) throws Exception {
        return BRIDGE.ingestRequest(RESPONSES, json(request)).artifact().orPayload();
    }

    /** Canonical → openai-responses through the Translated path. */
    private static JsonNode rebuilt(String request) throws Exception {
        // ingestCanonical starts from the canonical value, so the emit cannot replay the source
        // bytes and has to translate.
        BodyEmitResult<LlmRequest> emitted = BRIDGE.ingestCanonical(RESPONSES, canonical(request)).emit(RESPONSES, BRIDGE);
        return reread(assertInstanceOf(BodyEmitResult.Translated.class, emitted).body());
    }

    @Test
    void discoversTheAdapterAndDetectsAResponsesBodyNotAChatBody() throws Exception {
        // The providerIds list is the failure message, so a missing adapter shows which ids were
        // found.
        assertTrue(BRIDGE.hasProvider(RESPONSES), BRIDGE.providerIds().toString());
        DetectionResult detected = BRIDGE.detect(json(REQUEST));
        assertEquals(RESPONSES, detected.providerId());
        assertEquals(Confidence.HIGH, detected.confidence());
        // Chat must not even appear as a lower-ranked alternative for a body with input and
        // instructions.
        assertTrue(detected.alternatives().stream().noneMatch(m -> m.providerId().equals("openai-chat")));
        assertTrue(BRIDGE.detectAndValidate(json(REQUEST)).isReadyToTranslate());
        // A Chat body is left to the Chat adapter.
        assertEquals("openai-chat", BRIDGE.detect(json("{\"model\": \"gpt-4o\", \"messages\": []}")).providerId());

        // Validation errors are strings of the form "/pointer: reason", so the tests compare whole
        // lists.
        assertEquals(List.of("/input: required field missing"), BRIDGE.validate(RESPONSES, json("{\"model\": \"gpt-4o\"}")).errors());
        assertEquals(List.of("/input: must be a string or an array"), BRIDGE.validate(RESPONSES, json("{\"input\": 5}")).errors());
    }

    @Test
    void convertsARequestToCanonicalPassesItThroughAndRebuildsIt() throws Exception {
        // REQUEST maps to canonical input by position: 0 short-form user, 1 typed message, 2
        // function call, 3 call output.
        BodyEnvelope<LlmRequest> envelope = BRIDGE.ingestRequest(RESPONSES, json(REQUEST));
        LlmRequest canonical = envelope.artifact().orPayload();
        assertEquals("Be brief.", canonical.instructions());
        assertEquals(256, canonical.config().maxOutputTokens());
        MessageItem typed = assertInstanceOf(MessageItem.class, canonical.input().get(1));
        ContentPart.InputImage image = assertInstanceOf(ContentPart.InputImage.class, typed.content().get(1));
        assertEquals("https://example.com/a.png", image.url());
        FunctionCallItem call = assertInstanceOf(FunctionCallItem.class, canonical.input().get(2));
        assertEquals("call_1", call.callId());
        assertEquals("18C and sunny",
            assertInstanceOf(FunctionCallOutputItem.class, canonical.input().get(3)).outputValue().asText());
        // The function tool is the first canonical tool even though web_search comes first in the
        // source, because hosted tools are kept apart in metadata.
        assertEquals("get_weather", canonical.tools().getFirst().name());
        // The hosted web_search tool is stored as an array under a namespaced metadata key instead
        // of in tools.
        assertEquals("web_search", canonical.metadata().get("openai-responses:_hosted_tools").get(0).get("type").asText());
        // The source's user field becomes a namespaced metadata entry, while the plain trace key
        // stays unprefixed.
        assertEquals("u-1", canonical.metadata().get("openai-responses:user").asText());
        assertEquals("t-1", canonical.metadata().get("trace").asText());

        // Emitting to the format the body came from gives the unchanged source, with no losses.
        BodyEmitResult<LlmRequest> same = envelope.emit(RESPONSES, BRIDGE);
        assertInstanceOf(BodyEmitResult.Passthrough.class, same);
        assertEquals(json(REQUEST), same.body());
        assertEquals(List.of(), losses(envelope));

        // The Translated path rebuilds the same body, short forms and tool order included.
        BodyEnvelope<LlmRequest> fromCanonical = BRIDGE.ingestCanonical(RESPONSES, canonical);
        BodyEmitResult<LlmRequest> rebuilt = fromCanonical.emit(RESPONSES, BRIDGE);
        assertEquals(json(REQUEST), reread(assertInstanceOf(BodyEmitResult.Translated.class, rebuilt).body()));
        assertEquals(List.of(), losses(fromCanonical));
    }

    @Test
    void emitsTheRequestAsChatCompletions() throws Exception {
        BodyEnvelope<LlmRequest> envelope = BRIDGE.ingestRequest(RESPONSES, json(REQUEST));
        // Emitting to another format translates from the canonical value and records losses on the
        // same envelope.
        JsonNode chat = envelope.emit("openai-chat", BRIDGE).body();

        // Chat message order comes from the canonical order with instructions in front: 0 system,
        // 1 and 2 user, 3 assistant tool call, 4 tool result.
        assertEquals("system", chat.at("/messages/0/role").asText());
        assertEquals("Be brief.", chat.at("/messages/0/content").asText());
        assertEquals("Weather in Paris?", chat.at("/messages/1/content").asText());
        assertEquals("image_url", chat.at("/messages/2/content/1/type").asText());
        assertEquals("get_weather", chat.at("/messages/3/tool_calls/0/function/name").asText());
        assertEquals("call_1", chat.at("/messages/4/tool_call_id").asText());
        // max_output_tokens of 256 is written under the Chat name max_completion_tokens.
        assertEquals(256, chat.get("max_completion_tokens").asInt());
        // Only the function tool survives; the hosted web_search tool has no Chat slot and is
        // reported on the "/tools(hosted)" path.
        assertEquals(1, chat.get("tools").size());
        Map<String, String> reasons = reasonsByPath(losses(envelope));
        assertEquals("openai_chat_no_hosted_tools", reasons.get("/tools(hosted)"));
        // The namespaced user key is foreign to Chat metadata, so it is dropped with its own
        // reason.
        assertEquals("openai_chat_foreign_metadata_key", reasons.get("/metadata/openai-responses:user"));
    }

    @Test
    void convertsAResponseWithAMessageAFunctionCallAWebSearchCallAndUsage() throws Exception {
        BodyEnvelope<LlmResponse> envelope = BRIDGE.ingestResponse(RESPONSES, json(RESPONSE));
        LlmResponse canonical = envelope.artifact().orPayload();
        // Output order is kept: index 0 is the web search call, 1 the message, 2 the function
        // call.
        WebSearchCallItem search = assertInstanceOf(WebSearchCallItem.class, canonical.output().get(0));
        assertEquals("paris weather", assertInstanceOf(WebSearchAction.Search.class, search.action()).query());
        MessageItem message = assertInstanceOf(MessageItem.class, canonical.output().get(1));
        ContentPart.OutputText text = assertInstanceOf(ContentPart.OutputText.class, message.content().getFirst());
        assertEquals("Sunny.", text.text());
        assertEquals("https://w.example", assertInstanceOf(Citation.UrlCitation.class, text.annotations().getFirst()).url());
        assertEquals("get_weather", assertInstanceOf(FunctionCallItem.class, canonical.output().get(2)).name());
        assertEquals(36, canonical.usage().inputTokens());
        // cached_tokens and reasoning_tokens come from the nested details objects, giving 4 and 2.
        assertEquals(4, canonical.usage().cachedInputTokens());
        assertEquals(2, canonical.usage().reasoningTokens());
        // Passthrough again, with no losses, for a response body emitted to its own format.
        assertInstanceOf(BodyEmitResult.Passthrough.class, envelope.emit(RESPONSES, BRIDGE));
        assertEquals(List.of(), losses(envelope));

        // Rebuilding from the canonical response must reproduce every field of RESPONSE, including
        // created_at, statuses and the citation indexes.
        BodyEmitResult<LlmResponse> rebuilt = BRIDGE.ingestCanonicalResponse(RESPONSES, canonical).emit(RESPONSES, BRIDGE);
        assertEquals(json(RESPONSE), reread(assertInstanceOf(BodyEmitResult.Translated.class, rebuilt).body()));

        // A fresh envelope, so the losses read below belong only to this Chat emission.
        BodyEnvelope<LlmResponse> toChat = BRIDGE.ingestCanonicalResponse(RESPONSES, canonical);
        JsonNode chat = toChat.emit("openai-chat", BRIDGE).body();
        assertEquals("Sunny.", chat.at("/choices/0/message/content").asText());
        // The Responses call_id "call_2", not the item id "fc_1", becomes the Chat tool call id.
        assertEquals("call_2", chat.at("/choices/0/message/tool_calls/0/id").asText());
        assertEquals(123, chat.at("/usage/total_tokens").asInt());
        // The web search call at "/output/0" has no Chat item and is reported, while the message
        // and function call still arrive.
        assertEquals("openai_chat_no_hosted_tool_call_item", reasonsByPath(losses(toChat)).get("/output/0"));
    }

    @Test
    void convertsAStreamToCanonicalEventsAndBackToResponsesLines() throws Exception {
        LlmRequest request = canonical(REQUEST);
        // consumeCanonical decodes each frame into one canonical event, five in all, matching the
        // five data lines.
        List<OrEvent> events = BRIDGE.ingestStream(RESPONSES, request, Flowable.fromIterable(STREAM))
            .consumeCanonical().toList().blockingGet();
        assertEquals(List.of(OrEvent.Created.class, OrEvent.OutputItemAdded.class, OrEvent.OutputTextDelta.class,
            OrEvent.OutputItemDone.class, OrEvent.Completed.class), events.stream().map(Object::getClass).toList());
        LlmResponse completed = ((OrEvent.Completed) events.getLast()).response();
        // The Completed event carries the whole final response, so text and usage can be read
        // without adding up deltas.
        assertEquals("hi", ContentPart.textOf(((MessageItem) completed.output().getFirst()).content().getFirst()));
        assertEquals(4, completed.usage().totalTokens());

        // A mutation forces the canonical route, so the frames are re-encoded rather than replayed.
        List<String> lines = BRIDGE.ingestStream(RESPONSES, request, Flowable.fromIterable(STREAM))
            .mutate(flow -> flow.map(e -> e instanceof OrEvent.OutputTextDelta d
                ? new OrEvent.OutputTextDelta(d.itemId(), d.outputIndex(), d.contentIndex(), d.delta().toUpperCase(), null)
                : e))
            .emit(RESPONSES, EgressTarget.direct(RESPONSES, "gpt-4o"), LossSink.NOOP, BRIDGE)
            .toList().blockingGet();
        List<JsonNode> frames = new ArrayList<>();
        // Lines are joined and split again, so a list element that holds several lines is still
        // read line by line.
        for (String line : String.join("\n", lines).split("\n")) {
            // substring(6) drops the six-character "data: " prefix, and event and blank lines are
            // skipped.
            if (line.startsWith("data: ")) frames.add(json(line.substring(6)));
        }
        assertEquals(List.of("response.created", "response.output_item.added", "response.output_text.delta",
            "response.output_item.done", "response.completed"), frames.stream().map(f -> f.get("type").asText()).toList());
        // Sequence numbers are written again and come out contiguous, 0 to 4, one per frame.
        assertEquals(List.of(0, 1, 2, 3, 4), frames.stream().map(f -> f.get("sequence_number").asInt()).toList());
        // The mutated delta reaches the wire as "HI" while keeping the source item id.
        assertEquals("HI", frames.get(2).get("delta").asText());
        assertEquals("msg_9", frames.get(2).get("item_id").asText());
        // The completed frame still says "hi", since the mutation touched only delta events and
        // not the final response.
        assertEquals("hi", frames.get(4).at("/response/output/0/content/0/text").asText());
        assertEquals(4, frames.get(4).at("/response/usage/total_tokens").asInt());
    }

    @Test
    void emitsARequestForAzureOpenAiAndRefusesASurfaceItDoesNotServe() throws Exception {
        LlmRequest request = canonical(REQUEST);
        // The Azure v1 surface is served: the body matches the direct Responses body, and shaped()
        // reports the model id.
        EgressTarget azure = new EgressTarget(RESPONSES, DeploymentSurface.AZURE_OPENAI_V1, "gpt-4o", null);
        BodyEmitResult.Translated<?> emitted = assertInstanceOf(BodyEmitResult.Translated.class,
            BRIDGE.ingestCanonical(RESPONSES, request).emit(azure, BRIDGE));
        assertEquals(json(REQUEST), reread(emitted.body()));
        assertEquals("gpt-4o", emitted.shaped().modelId());

        EgressTarget bedrock = new EgressTarget(RESPONSES, DeploymentSurface.BEDROCK_INVOKE_MODEL, "gpt-4o", null);
        // The Bedrock invoke surface is refused with UnsupportedTargetException instead of
        // emitting a body.
        assertThrows(UnsupportedTargetException.class, () -> BRIDGE.ingestCanonical(RESPONSES, request).emit(bedrock, BRIDGE));

        // Classic Azure names the deployment in the URL; the v1 surface needs the model in the body.
        JsonNode noModel = json("{\"input\": \"hi\"}");
        assertTrue(BRIDGE.validate(RESPONSES, noModel, DeploymentSurface.AZURE_OPENAI_CLASSIC).isValid());
        assertEquals(List.of("/model: required field missing"),
            BRIDGE.validate(RESPONSES, noModel, DeploymentSurface.AZURE_OPENAI_V1).errors());
    }

    @Test
    void keepsEveryInputShapeThroughCanonical() throws Exception {
        // String input, typed message with string content, short form with array content, file_data vs file_url.
        String stringInput = "{\"model\": \"gpt-4o\", \"input\": \"hi\"}";
        // String input stays a string through canonical instead of being expanded into a message
        // array.
        assertEquals(json(stringInput), rebuilt(stringInput));
        String shapes = """
            {"model": "gpt-4o", "input": [
              {"type": "message", "role": "developer", "content": "Plain."},
              {"role": "user", "content": [{"type": "input_text", "text": "Read these."},
                {"type": "input_file", "file_url": "https://example.com/a.pdf"},
                {"type": "input_file", "filename": "b.pdf", "file_data": "data:application/pdf;base64,AAAA"},
                {"type": "input_file", "file_data": "https://not-a-download.example"}]},
              {"role": "assistant", "content": "Done."}]}
            """;
        // Each shape comes back as written: typed versus short-form messages, string versus array
        // content, and file_url versus file_data.
        assertEquals(json(shapes), rebuilt(shapes));
        LlmRequest canonical = canonical(shapes);
        assertEquals(MessageItem.Role.DEVELOPER, ((MessageItem) canonical.input().getFirst()).role());
        // A data URL in file_data is exposed in the canonical file part as its url.
        assertEquals("data:application/pdf;base64,AAAA",
            ((ContentPart.InputFile) ((MessageItem) canonical.input().get(1)).content().get(2)).url());
        // Short-form assistant string content becomes output text in canonical form, not input
        // text.
        assertInstanceOf(ContentPart.OutputText.class, ((MessageItem) canonical.input().get(2)).content().getFirst());
    }

    @Test
    void carriesUnknownAndQueuedStatusesAndFailures() throws Exception {
        BodyEnvelope<LlmResponse> unknown = BRIDGE.ingestResponse(RESPONSES,
            json("{\"id\": \"r\", \"model\": \"m\", \"status\": \"paused\", \"output\": []}"));
        // An unknown status such as "paused" is treated as incomplete in the canonical response.
        assertEquals(ResponseStatus.INCOMPLETE, unknown.artifact().orPayload().status());
        // The result is discarded; the call is there so that the status loss is recorded before
        // the losses are read.
        unknown.emit(RESPONSES, BRIDGE);
        assertEquals("openai_responses_unknown_status", reasonsByPath(losses(unknown)).get("/status"));
        JsonNode reEmitted = BRIDGE.ingestCanonicalResponse(RESPONSES, unknown.artifact().orPayload()).emit(RESPONSES, BRIDGE).body();
        // Re-emitting from canonical restores the source word "paused", so the unknown value
        // survives the mapping.
        assertEquals("paused", reEmitted.get("status").asText());

        LlmResponse queued = BRIDGE.ingestResponse(RESPONSES,
            json("{\"id\": \"r\", \"model\": \"m\", \"status\": \"queued\", \"output\": []}")).artifact().orPayload();
        // "queued" maps to IN_PROGRESS and is restored as "queued" on emission.
        assertEquals(ResponseStatus.IN_PROGRESS, queued.status());
        assertEquals("queued", BRIDGE.ingestCanonicalResponse(RESPONSES, queued).emit(RESPONSES, BRIDGE).body().get("status").asText());

        String failedBody = """
            {"id": "resp_2", "object": "response", "created_at": 5, "status": "failed", "model": "gpt-4o", "output": [],
             "error": {"code": "server_error", "message": "boom"}, "metadata": {}}
            """;
        // A failed response keeps its status and its error code and message in canonical form and
        // on re-emission.
        LlmResponse failed = BRIDGE.ingestResponse(RESPONSES, json(failedBody)).artifact().orPayload();
        assertEquals(ResponseStatus.FAILED, failed.status());
        assertEquals("boom", failed.error().message());
        JsonNode error = BRIDGE.ingestCanonicalResponse(RESPONSES, failed).emit(RESPONSES, BRIDGE).body().get("error");
        assertEquals("server_error", error.get("code").asText());
        assertEquals("boom", error.get("message").asText());
        // Only the error object went through the envelope decoder, so no root member became cargo.
        assertNull(failed.metadata().get("openai-responses:status"));
        assertNull(failed.metadata().get("openai-responses:output"));

        // A stream that ends in response.failed decodes its error the same way.
        List<String> failedStream = List.of("event: response.failed",
            "data: {\"type\":\"response.failed\",\"response\":" + failedBody.replace("\n", "") + "}", "");
        var streamFailed = (OrEvent.Failed) BRIDGE.ingestStream(RESPONSES, canonical(REQUEST),
            Flowable.fromIterable(failedStream)).consumeCanonical().toList().blockingGet().getLast();
        assertEquals("boom", streamFailed.response().error().message());
        assertNull(streamFailed.response().metadata().get("openai-responses:output"));
    }

    @Test
    void carriesProviderMetadataOnlyAcrossARelay() throws Exception {
        String body = """
            {"model": "gpt-4o", "input": [{"role": "user", "content": "hi",
              "provider_metadata": {"anthropic:cache_control": {"type": "ephemeral"}}}]}
            """;
        BodyEnvelope<LlmRequest> direct = BRIDGE.ingestRequest(RESPONSES, json(body));
        // On direct ingress provider_metadata on an item is not taken into the canonical item;
        // instead it is reported under the item's path.
        assertNull(direct.artifact().orPayload().input().getFirst().providerMetadata().get("anthropic:cache_control"));
        direct.emit(RESPONSES, BRIDGE);
        // contains is used because this path may hold more than one reason joined by commas.
        assertTrue(reasonsByPath(losses(direct)).get("/input/0/provider_metadata")
            .contains("openai_responses_provider_metadata_on_direct_ingress"));

        // A relay ingress keeps the item's foreign provider_metadata, and a foreign top-level
        // metadata key is then added by hand.
        BodyEnvelope<LlmRequest> relayed = BRIDGE.ingestRequest(RESPONSES, json(body), IngressContext.relay());
        LlmRequest canonical = relayed.artifact().orPayload().toBuilder()
            .metadata("gemini:labels", json("{\"team\": \"a\"}")).build();
        assertEquals("ephemeral", canonical.input().getFirst().providerMetadata().get("anthropic:cache_control").get("type").asText());
        // The relay target writes provider_metadata back onto the item and packs the foreign
        // metadata key into a carriage entry under metadata.
        JsonNode onRelay = BRIDGE.ingestCanonical(RESPONSES, canonical).emit(EgressTarget.relay(RESPONSES, "gpt-4o"), BRIDGE).body();
        assertEquals("ephemeral", onRelay.at("/input/0/provider_metadata/anthropic:cache_control/type").asText());
        assertTrue(onRelay.at("/metadata").has("llmbridge:carriage"), onRelay.toString());
        // Re-ingested on a relay, the carriage envelope gives the foreign key back.
        LlmRequest back = BRIDGE.ingestRequest(RESPONSES, onRelay, IngressContext.relay()).artifact().orPayload();
        assertEquals("a", back.metadata().get("gemini:labels").get("team").asText());

        // Off the relay the foreign keys have no slot and are reported.
        BodyEnvelope<LlmRequest> offRelay = BRIDGE.ingestCanonical(RESPONSES, canonical);
        JsonNode direct2 = offRelay.emit(RESPONSES, BRIDGE).body();
        assertFalse(direct2.at("/input/0").has("provider_metadata"));
        Map<String, String> reasons = reasonsByPath(losses(offRelay));
        assertEquals("openai_responses_foreign_metadata_key", reasons.get("/metadata/gemini:labels"));
        assertEquals("openai_responses_foreign_metadata_key", reasons.get("/input/0/provider_metadata/anthropic:cache_control"));
    }

    @Test
    void reportsWhatAResponseCannotCarry() throws Exception {
        // Four cases this format cannot carry: an item reference, another provider's item, an
        // image in assistant output, and a character-location citation.
        LlmResponse response = LlmResponse.builder().id("resp_3").model("gpt-4o").completed()
            .addOutput(new ItemReferenceItem("msg_old", null))
            .addOutput(new ProviderItem("x_1", "anthropic", "container_upload", Map.of(), null))
            .addOutput(new MessageItem(null, MessageItem.Role.ASSISTANT, List.of(
                new ContentPart.InputImage("https://example.com/i.png", null, null, null),
                new ContentPart.OutputText("Cited.", List.of(Citation.charLocation(0, "doc", 0, 5, "Cited")), null, null)),
                null, null, null))
            .build();
        // enumerateResponseDrops reports the losses before any emission, with the same paths and
        // reason codes as an emit would use.
        Map<String, String> drops = reasonsByPath(BRIDGE.enumerateResponseDrops(RESPONSES, response));
        assertEquals("openai_responses_no_item_reference_output", drops.get("/output/0"));
        assertEquals("openai_responses_foreign_provider_item", drops.get("/output/1"));
        assertEquals("openai_responses_unsupported_output_content_part", drops.get("/output/2/content/0"));
        assertEquals("openai_responses_unsupported_citation_subtype", drops.get("/output/2/content/1/annotations/0"));

        JsonNode body = BRIDGE.ingestCanonicalResponse(RESPONSES, response).emit(RESPONSES, BRIDGE).body();
        // Only the message survives; the reference and the foreign item leave no placeholder in
        // output.
        assertEquals(1, body.get("output").size());
        JsonNode message = body.at("/output/0");
        // The image part is removed, so the text that was at content/1 is now at content/0.
        assertEquals("Cited.", message.at("/content/0/text").asText());
        // The unsupported citation is removed and an empty annotations array remains.
        assertEquals(0, message.at("/content/0/annotations").size());
        // A message without an id gets one derived from the response id.
        assertTrue(message.get("id").asText().startsWith("msg_llmbridge_"), message.toString());
    }

    @Test
    void emitsUsageCountsOnlyWhereTheSourceHadThem() throws Exception {
        // Details objects that are empty, a zero reasoning count and an unknown x_cost key test
        // that emission writes back exactly what the source had.
        String body = """
            {"id": "r", "model": "m", "status": "completed", "output": [],
             "usage": {"input_tokens": 1, "input_tokens_details": {}, "output_tokens": 2,
                       "output_tokens_details": {"reasoning_tokens": 0, "x_cost": 7}, "total_tokens": 3}}
            """;
        LlmResponse canonical = BRIDGE.ingestResponse(RESPONSES, json(body)).artifact().orPayload();
        // An absent cached_tokens reads as 0 in canonical form, yet is not written out as an
        // explicit 0.
        assertEquals(0, canonical.usage().cachedInputTokens());
        JsonNode usage = BRIDGE.ingestCanonicalResponse(RESPONSES, canonical).emit(RESPONSES, BRIDGE).body().get("usage");
        // The whole usage block must match the source, so no count may be added, removed or
        // renamed.
        assertEquals(json(body).get("usage"), usage);
    }
}
