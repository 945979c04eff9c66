package io.elbetix.llmbridge4j.gemini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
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
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The gemini jobs, called through a bridge that discovers the adapter. */
class GeminiBridgeTest {

    private static final ObjectMapper JSON = LlmBridge4jMapper.create();
    private static final String MODEL = "gemini-2.5-flash";
    /** Gemini bodies carry no model; the caller names it. */
    private static final IngressContext INGRESS = IngressContext.direct(MODEL);

    private final LlmBridge bridge = LlmBridge.builder().build();

    private static final String REQUEST = """
        {"systemInstruction":{"parts":[{"text":"Be brief."}]},
         "contents":[
           {"role":"user","parts":[{"text":"What is this, and the weather?"},
             {"inlineData":{"mimeType":"image/png","data":"iVBORw0KGgo="}}]},
           {"role":"model","parts":[{"functionCall":{"name":"get_weather","args":{"city":"Paris"}},"thoughtSignature":"c2lnMQ=="}]},
           {"role":"user","parts":[{"functionResponse":{"name":"get_weather","response":{"temp":"18C"}}}]}],
         "tools":[{"functionDeclarations":[{"name":"get_weather","description":"Weather",
           "parameters":{"type":"OBJECT","properties":{"city":{"type":"STRING"}}}}]}],
         "generationConfig":{"temperature":0.3,"maxOutputTokens":200},
         "labels":{"team":"a"}}
        """;

    /** Gemini stream records: SSE data lines, each a whole generateContent chunk. */
    private static final List<String> STREAM = List.of(
        "data: {\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":\"plan\",\"thought\":true}]},\"index\":0}],\"modelVersion\":\"gemini-2.5-flash\"}\n\n",
        "data: {\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":\"Hel\"}]},\"index\":0}],\"modelVersion\":\"gemini-2.5-flash\"}\n\n",
        "data: {\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"functionCall\":{\"name\":\"get_weather\",\"args\":{\"city\":\"Oslo\"}},\"thoughtSignature\":\"Q0M=\"}]},\"finishReason\":\"STOP\",\"index\":0}],"
            + "\"usageMetadata\":{\"promptTokenCount\":5,\"candidatesTokenCount\":7,\"thoughtsTokenCount\":2,\"totalTokenCount\":14},\"modelVersion\":\"gemini-2.5-flash\"}\n\n");

    private static JsonNode json(String text) throws Exception {
        return JSON.readTree(text);
    }

    private static List<String> reasons(BodyEnvelope<?> envelope) {
        return envelope.fidelityEnvelope().blockingGet().losses().stream().map(LossEvent::reasonCode).toList();
    }

    /** The JSON of each {@code data:} record. */
    private static List<JsonNode> records(List<String> lines) throws Exception {
        List<JsonNode> out = new ArrayList<>();
        for (String line : lines) {
            out.add(JSON.readTree(line.strip().substring("data:".length())));
        }
        return out;
    }

    // -- job 1: discovery ----------------------------------------------------------------------

    @Test
    void discoveredByTheBuilder() {
        assertTrue(bridge.hasProvider("gemini"));
        assertInstanceOf(GeminiAdapter.class, bridge.adapter("gemini"));
        assertTrue(bridge.inspectCapabilities("gemini", MODEL).isPresent());
    }

    // -- job 2: detect and validate --------------------------------------------------------------

    @Test
    void detectsAndValidatesAGeminiBody() throws Exception {
        JsonNode body = json(REQUEST);
        var detection = bridge.detectAndValidate(body);
        assertEquals("gemini", detection.detection().providerId());
        assertEquals(Confidence.DEFINITE, detection.detection().confidence());
        assertTrue(detection.validation().isValid());

        var invalid = bridge.validate("gemini", json("{\"contents\":{}}"));
        assertFalse(invalid.isValid());
        assertEquals(List.of("/contents: must be an array"), invalid.errors());
        assertEquals(List.of("/contents: required field missing"),
            bridge.validate("gemini", json("{\"contents\":null}")).errors());
        assertFalse(bridge.detect(json("{\"contents\":\"hi\"}")).isDetected());
    }

    // -- job 3 and 4: convert a request, emit a canonical request ---------------------------------

    @Test
    void convertsARequestAndEmitsItAgain() throws Exception {
        JsonNode body = json(REQUEST);
        BodyEnvelope<LlmRequest> envelope = bridge.ingestRequest("gemini", body, INGRESS);
        LlmRequest canonical = envelope.artifact().orPayload();

        assertEquals(MODEL, canonical.model());
        assertEquals("Be brief.", canonical.instructions());
        assertEquals(200, canonical.config().maxOutputTokens());
        var user = assertInstanceOf(MessageItem.class, canonical.input().get(0));
        var image = assertInstanceOf(ContentPart.InputImage.class, user.content().get(1));
        assertEquals("data:image/png;base64,iVBORw0KGgo=", image.url());
        var call = assertInstanceOf(FunctionCallItem.class, canonical.input().get(1));
        assertEquals("get_weather", call.name());
        assertEquals("c2lnMQ==", call.providerMetadata().get("gemini:thoughtSignature").asText());
        var result = assertInstanceOf(FunctionCallOutputItem.class, canonical.input().get(2));
        // A call without an id is paired with its output by name.
        assertEquals(call.callId(), result.callId());
        assertEquals("get_weather", canonical.tools().get(0).name());

        var same = envelope.emit("gemini", bridge);
        assertInstanceOf(BodyEmitResult.Passthrough.class, same);
        assertEquals(body, same.body());

        BodyEnvelope<LlmRequest> fromCanonical = bridge.ingestCanonical("gemini", canonical);
        var translated = assertInstanceOf(BodyEmitResult.Translated.class, fromCanonical.emit("gemini", bridge));
        JsonNode out = translated.body();
        assertEquals("Be brief.", out.at("/systemInstruction/parts/0/text").asText());
        assertEquals("iVBORw0KGgo=", out.at("/contents/0/parts/1/inlineData/data").asText());
        assertEquals("Paris", out.at("/contents/1/parts/0/functionCall/args/city").asText());
        assertEquals("c2lnMQ==", out.at("/contents/1/parts/0/thoughtSignature").asText());
        assertEquals("get_weather", out.at("/contents/2/parts/0/functionResponse/name").asText());
        assertEquals("18C", out.at("/contents/2/parts/0/functionResponse/response/temp").asText());
        assertEquals("get_weather", out.at("/tools/0/functionDeclarations/0/name").asText());
        assertEquals(200, out.at("/generationConfig/maxOutputTokens").asInt());
        // Labels belong to Vertex; the direct API body drops them and says so.
        assertTrue(out.path("labels").isMissingNode());
        assertEquals(List.of("gemini_labels_vertex_only"), reasons(fromCanonical));
    }

    @Test
    void readsAContentWithoutRoleAsUserAndRebuildsAValidatedToolConfig() throws Exception {
        LlmRequest canonical = bridge.ingestRequest("gemini", json("""
            {"contents":[{"parts":[{"text":"Weather in Paris?"}]}],
             "tools":[{"functionDeclarations":[{"name":"get_weather","parameters":{"type":"OBJECT"}}]}],
             "toolConfig":{"functionCallingConfig":{"mode":"VALIDATED","allowedFunctionNames":["get_weather"]}}}
            """), INGRESS).artifact().orPayload();
        var user = assertInstanceOf(MessageItem.class, canonical.input().getFirst());
        assertEquals(MessageItem.Role.USER, user.role());
        assertEquals("Weather in Paris?", ContentPart.textOf(user.content().getFirst()));

        JsonNode out = bridge.ingestCanonical("gemini", canonical).emit("gemini", bridge).body();
        assertEquals(json("{\"functionCallingConfig\":{\"mode\":\"VALIDATED\",\"allowedFunctionNames\":[\"get_weather\"]}}"),
            out.get("toolConfig"));
        assertFalse(out.has("_validated_allowed_fn_names"), out.toString());
    }

    // -- job 5: convert a response ---------------------------------------------------------------

    @Test
    void convertsAResponseAndEmitsItAgain() throws Exception {
        JsonNode body = json("""
            {"candidates":[{"content":{"role":"model","parts":[{"text":"Checking."},
               {"functionCall":{"name":"get_weather","args":{"city":"Rome"}},"thoughtSignature":"c2lnMg=="}]},
               "finishReason":"STOP","index":0}],
             "usageMetadata":{"promptTokenCount":20,"candidatesTokenCount":10,"thoughtsTokenCount":3,"totalTokenCount":33},
             "modelVersion":"gemini-2.5-flash","responseId":"r1"}
            """);
        BodyEnvelope<LlmResponse> envelope = bridge.ingestResponse("gemini", body);
        LlmResponse canonical = envelope.artifact().orPayload();

        assertEquals("r1", canonical.id());
        assertEquals(MODEL, canonical.model());
        assertEquals(ResponseStatus.COMPLETED, canonical.status());
        var message = assertInstanceOf(MessageItem.class, canonical.output().get(0));
        assertEquals("Checking.", assertInstanceOf(ContentPart.OutputText.class, message.content().get(0)).text());
        var call = assertInstanceOf(FunctionCallItem.class, canonical.output().get(1));
        assertEquals("{\"city\":\"Rome\"}", call.arguments());
        assertEquals("c2lnMg==", call.providerMetadata().get("gemini:thoughtSignature").asText());
        assertEquals(20, canonical.usage().inputTokens());
        assertEquals(13, canonical.usage().outputTokens());
        assertEquals(3, canonical.usage().outputTokensDetails().reasoningTokens());
        assertInstanceOf(BodyEmitResult.Passthrough.class, envelope.emit("gemini", bridge));

        JsonNode out = bridge.ingestCanonicalResponse("gemini", canonical).emit("gemini", bridge).body();
        assertEquals("r1", out.get("responseId").asText());
        assertEquals("Checking.", out.at("/candidates/0/content/parts/0/text").asText());
        assertEquals("Rome", out.at("/candidates/0/content/parts/1/functionCall/args/city").asText());
        assertEquals("c2lnMg==", out.at("/candidates/0/content/parts/1/thoughtSignature").asText());
        assertEquals("STOP", out.at("/candidates/0/finishReason").asText());
        assertEquals(10, out.at("/usageMetadata/candidatesTokenCount").asInt());
        assertEquals(3, out.at("/usageMetadata/thoughtsTokenCount").asInt());
    }

    @Test
    void finishReasonsAndPromptBlocksSetTheStatus() throws Exception {
        LlmResponse cut = bridge.ingestResponse("gemini", json("""
            {"candidates":[{"content":{"role":"model","parts":[{"text":"cu"}]},"finishReason":"MAX_TOKENS","index":0}]}
            """)).artifact().orPayload();
        assertEquals(ResponseStatus.INCOMPLETE, cut.status());
        assertEquals("max_output_tokens", cut.incompleteDetails().reason());
        JsonNode out = bridge.ingestCanonicalResponse("gemini", cut).emit("gemini", bridge).body();
        assertEquals("MAX_TOKENS", out.at("/candidates/0/finishReason").asText());

        LlmResponse filtered = bridge.ingestResponse("gemini", json("""
            {"candidates":[{"finishReason":"SAFETY","index":0}]}
            """)).artifact().orPayload();
        assertEquals("content_filter", filtered.incompleteDetails().reason());

        LlmResponse blocked = bridge.ingestResponse("gemini", json("""
            {"promptFeedback":{"blockReason":"SAFETY"},"usageMetadata":{"promptTokenCount":2,"totalTokenCount":2}}
            """)).artifact().orPayload();
        assertEquals(ResponseStatus.FAILED, blocked.status());
        assertEquals("prompt_blocked", blocked.error().code());
        JsonNode rebuilt = bridge.ingestCanonicalResponse("gemini", blocked).emit("gemini", bridge).body();
        assertEquals("SAFETY", rebuilt.at("/promptFeedback/blockReason").asText());
        assertFalse(rebuilt.has("error") || rebuilt.has("candidates"), rebuilt.toString());
    }

    // -- job 6: convert a stream -----------------------------------------------------------------

    @Test
    void convertsAStreamToCanonicalEventsAndBack() throws Exception {
        LlmRequest request = LlmRequest.builder().model(MODEL).build();
        List<OrEvent> events = bridge.ingestStream("gemini", request, Flowable.fromIterable(STREAM))
            .consumeCanonical().toList().blockingGet();
        var done = assertInstanceOf(OrEvent.Completed.class, events.get(events.size() - 1));
        List<?> output = done.response().output();
        assertEquals(3, output.size());
        assertEquals("plan", ContentPart.textOf(assertInstanceOf(ReasoningItem.class, output.get(0)).summary().get(0)));
        var call = assertInstanceOf(FunctionCallItem.class, output.get(2));
        assertEquals("{\"city\":\"Oslo\"}", call.arguments());
        assertEquals("Q0M=", call.providerMetadata().get("gemini:thoughtSignature").asText());
        assertEquals(14, done.response().usage().totalTokens());

        // A no-op mutation routes the stream through the canonical events and the encoder.
        List<LossEvent> sunk = new ArrayList<>();
        List<JsonNode> records = records(bridge.ingestStream("gemini", request, Flowable.fromIterable(STREAM))
            .mutate(flow -> flow)
            .emit("gemini", EgressTarget.direct("gemini", MODEL), sunk::add, bridge)
            .toList().blockingGet());
        assertEquals("plan", records.get(0).at("/candidates/0/content/parts/0/text").asText());
        assertTrue(records.get(0).at("/candidates/0/content/parts/0/thought").asBoolean());
        assertEquals("Hel", records.get(1).at("/candidates/0/content/parts/0/text").asText());
        JsonNode callPart = records.stream()
            .map(r -> r.at("/candidates/0/content/parts/0"))
            .filter(p -> p.has("functionCall")).findFirst().orElseThrow();
        assertEquals("Oslo", callPart.at("/functionCall/args/city").asText());
        assertEquals("Q0M=", callPart.get("thoughtSignature").asText());
        JsonNode last = records.get(records.size() - 1);
        assertEquals("STOP", last.at("/candidates/0/finishReason").asText());
        assertEquals(14, last.at("/usageMetadata/totalTokenCount").asInt());
        assertEquals(MODEL, last.get("modelVersion").asText());
        assertEquals(List.of(), sunk);

        // The call's arguments reach a provider whose stream carries them as argument deltas.
        String chatArguments = records(bridge.ingestStream("gemini", request, Flowable.fromIterable(STREAM))
            .emit("openai-chat", EgressTarget.direct("openai-chat", "gpt-4o"), e -> {}, bridge)
            .toList().blockingGet().stream().filter(line -> line.startsWith("data: {")).toList()).stream()
            .map(r -> r.at("/choices/0/delta/tool_calls/0/function/arguments").asText())
            .collect(java.util.stream.Collectors.joining());
        assertEquals("{\"city\":\"Oslo\"}", chatArguments);
    }

    // -- job 7: deployment surfaces --------------------------------------------------------------

    @Test
    void emitsForVertexGenerateContentAndRefusesOtherSurfaces() throws Exception {
        JsonNode body = json(REQUEST);
        var vertex = new EgressTarget("gemini", DeploymentSurface.VERTEX_GENERATE_CONTENT, MODEL, null);
        BodyEnvelope<LlmRequest> envelope = bridge.ingestRequest("gemini", body, INGRESS);
        var emitted = assertInstanceOf(BodyEmitResult.Translated.class, envelope.emit(vertex, bridge));
        // Vertex keeps the labels the direct API drops.
        assertEquals("a", emitted.body().at("/labels/team").asText());
        assertEquals("Paris", emitted.body().at("/contents/1/parts/0/functionCall/args/city").asText());

        var rawPredict = new EgressTarget("gemini", DeploymentSurface.VERTEX_RAW_PREDICT, MODEL, null);
        assertThrows(UnsupportedTargetException.class,
            () -> bridge.ingestRequest("gemini", body, INGRESS).emit(rawPredict, bridge));
        // The Vertex surface is declared for request documents, not for streams.
        assertThrows(UnsupportedTargetException.class, () -> bridge
            .ingestStream("gemini", LlmRequest.builder().model(MODEL).build(), Flowable.fromIterable(STREAM))
            .emit("gemini", vertex, e -> {}, bridge));
    }
}
