/*
 * Exercises the bedrock-converse adapter end to end through an LlmBridge built with default
 * settings, touching the adapter class only to check its type. Each test feeds Converse JSON (a
 * request, a response or a list of stream frames) into the bridge's ingest methods and inspects
 * the canonical LlmRequest, LlmResponse or OrEvent values produced. It then emits back to Converse
 * and checks the written body by JSON pointer. Emitting an ingested body to the same provider
 * passes it through, while emitting from a canonical value makes the adapter write a new body.
 * Fidelity losses are read from the envelope or gathered by a sink, and deployment targets decide
 * whether emission is allowed at all.
 */
package io.elbetix.llmbridge4j.bedrock.converse;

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
import io.elbetix.llmbridge4j.core.deployment.UnsupportedTargetException;
import io.elbetix.llmbridge4j.core.envelope.BodyEmitResult;
import io.elbetix.llmbridge4j.core.envelope.BodyEnvelope;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.model.Confidence;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The bedrock-converse jobs, called through a bridge that discovers the adapter. */
class BedrockConverseBridgeTest {

    /**
     * Shared mapper that parses every fixture and also re-reads emitted stream lines, so that
     * comparisons are made on JSON trees and ignore key order and whitespace.
     */
    private static final ObjectMapper JSON = LlmBridge4jMapper.create();
    /**
     * Same id as the modelId in REQUEST, so the canonical model can be compared to it; it is also
     * used for capability lookup and for building egress targets.
     */
    private static final String MODEL = "anthropic.claude-sonnet-4-20250514-v1:0";

    /**
     * Built with no explicit adapters; the discovery test shows that bedrock-converse is still
     * registered. JUnit creates a new instance for each test method, so no bridge state carries
     * over between tests.
     */
    private final LlmBridge bridge = LlmBridge.builder().build();

    /**
     * Three turns that later become three canonical input items: a user question, an assistant
     * toolUse, and a user toolResult that refers back to it through the shared toolUseId tu1.
     */
    private static final String REQUEST = """
        {"modelId":"anthropic.claude-sonnet-4-20250514-v1:0",
         "system":[{"text":"Be brief."}],
         "messages":[
           {"role":"user","content":[{"text":"Weather in Paris?"}]},
           {"role":"assistant","content":[{"toolUse":{"toolUseId":"tu1","name":"get_weather","input":{"city":"Paris"}}}]},
           {"role":"user","content":[{"toolResult":{"toolUseId":"tu1","content":[{"text":"18C"}],"status":"success"}}]}
         ],
         "inferenceConfig":{"maxTokens":256,"temperature":0.2},
         "toolConfig":{"tools":[{"toolSpec":{"name":"get_weather","description":"Weather",
           "inputSchema":{"json":{"type":"object","properties":{"city":{"type":"string"}}}}}}]}}
        """;

    /** Converse stream frames: one JSON event per line. */
    private static final List<String> STREAM = List.of(
        "{\"messageStart\":{\"role\":\"assistant\"}}",
        "{\"contentBlockDelta\":{\"contentBlockIndex\":0,\"delta\":{\"text\":\"Hel\"}}}",
        "{\"contentBlockDelta\":{\"contentBlockIndex\":0,\"delta\":{\"text\":\"lo\"}}}",
        "{\"contentBlockStop\":{\"contentBlockIndex\":0}}",
        "{\"contentBlockStart\":{\"contentBlockIndex\":1,\"start\":{\"toolUse\":{\"toolUseId\":\"tu3\",\"name\":\"get_weather\"}}}}",
        "{\"contentBlockDelta\":{\"contentBlockIndex\":1,\"delta\":{\"toolUse\":{\"input\":\"{\\\"city\\\":\\\"Oslo\\\"}\"}}}}",
        "{\"contentBlockStop\":{\"contentBlockIndex\":1}}",
        "{\"messageStop\":{\"stopReason\":\"tool_use\"}}",
        "{\"metadata\":{\"usage\":{\"inputTokens\":5,\"outputTokens\":7,\"totalTokens\":12}}}");

    /**
     * Declares a checked exception, which is why most tests are declared with throws Exception.
     */
    private static JsonNode json(String text) throws Exception {
        return JSON.readTree(text);
    }

    /**
     * Blocks until the fidelity envelope is available and returns the losses recorded while the
     * envelope's artifact was converted; an empty list means nothing was dropped or altered.
     */
    private static List<LossEvent> losses(BodyEnvelope<?> envelope) {
        return envelope.fidelityEnvelope().blockingGet().losses();
    }

    // -- job 1: discovery ----------------------------------------------------------------------

    @Test
    void discoveredByTheBuilder() {
        // The provider id alone is enough for every lookup below; capabilities must be present for
        // the Bedrock model id.
        assertTrue(bridge.hasProvider("bedrock-converse"));
        assertInstanceOf(BedrockConverseAdapter.class, bridge.adapter("bedrock-converse"));
        assertTrue(bridge.inspectCapabilities("bedrock-converse", MODEL).isPresent());
    }

    // -- job 2: detect and validate --------------------------------------------------------------

    @Test
    void detectsAndValidatesAConverseBody() throws Exception {
        JsonNode body = json(REQUEST);
        var detection = bridge.detect(body);
        assertEquals("bedrock-converse", detection.providerId());
        assertEquals(Confidence.HIGH, detection.confidence());
        // The same body that detection claims must also pass validation under the detected
        // provider.
        assertTrue(bridge.validate("bedrock-converse", body).isValid());

        // An object where an array is expected yields exactly one error, addressed by the JSON
        // pointer of the bad field.
        var invalid = bridge.validate("bedrock-converse", json("{\"messages\":{}}"));
        assertFalse(invalid.isValid());
        assertEquals(List.of("/messages: must be an array"), invalid.errors());
        // A non-object root is reported against the root pointer "/" and stops further checks, so
        // only one error is returned.
        assertEquals(List.of("/: request must be a JSON object"),
            bridge.validate("bedrock-converse", json("[]")).errors());
    }

    /**
     * Guards against claiming bodies from other providers that also carry a top-level messages
     * array.
     */
    @Test
    void aMessagesArrayAloneIsNotClaimed() throws Exception {
        // Detection needs inferenceConfig, toolConfig or an array system beside messages.
        assertFalse(bridge.detect(json("{\"messages\":[]}")).isDetected());
        // A string system does not count as evidence, because only the array form is
        // Converse-shaped.
        assertFalse(bridge.detect(json("{\"messages\":[],\"system\":\"text\"}")).isDetected());
        // An empty system array is enough, so detection looks at the type of the field and not at
        // its content.
        assertTrue(bridge.detect(json("{\"messages\":[],\"system\":[]}")).isDetected());
    }

    // -- job 3 and 4: convert a request, emit a canonical request ---------------------------------

    @Test
    void convertsARequestAndEmitsItAgain() throws Exception {
        JsonNode body = json(REQUEST);
        BodyEnvelope<LlmRequest> envelope = bridge.ingestRequest("bedrock-converse", body);
        LlmRequest canonical = envelope.artifact().orPayload();

        assertEquals(MODEL, canonical.model());
        assertEquals("Be brief.", canonical.instructions());
        assertEquals(256, canonical.config().maxOutputTokens());
        assertEquals("get_weather", canonical.tools().get(0).name());
        // One item per Converse message; the toolUse and toolResult turns become function items
        // rather than message items.
        assertEquals(3, canonical.input().size());
        var call = assertInstanceOf(FunctionCallItem.class, canonical.input().get(1));
        assertEquals("tu1", call.callId());
        // The toolUse input object is serialized into a JSON string, the form the canonical
        // function call carries.
        assertEquals("{\"city\":\"Paris\"}", call.arguments());
        var result = assertInstanceOf(FunctionCallOutputItem.class, canonical.input().get(2));
        assertEquals("tu1", result.callId());
        // A toolResult whose content is a single text block becomes a Text output value.
        assertEquals(new FunctionCallOutputValue.Text("18C"), result.outputValue());

        // Same provider: the body goes through unchanged.
        var same = envelope.emit("bedrock-converse", bridge);
        // Source and target provider match, so the original body is returned as is and compares
        // equal to the input.
        assertInstanceOf(BodyEmitResult.Passthrough.class, same);
        assertEquals(body, same.body());

        // From the canonical form the adapter writes a new Converse body; the model rides the URL.
        BodyEnvelope<LlmRequest> fromCanonical = bridge.ingestCanonical("bedrock-converse", canonical);
        // Starting from the canonical form gives no original body to reuse, so the emit must
        // produce a Translated result.
        var translated = assertInstanceOf(BodyEmitResult.Translated.class,
            fromCanonical.emit("bedrock-converse", bridge));
        JsonNode out = translated.body();
        assertEquals("Be brief.", out.at("/system/0/text").asText());
        // The arguments string is parsed back into a JSON object, so the city is reachable as a
        // field again.
        assertEquals("Paris", out.at("/messages/1/content/0/toolUse/input/city").asText());
        assertEquals("tu1", out.at("/messages/2/content/0/toolResult/toolUseId").asText());
        assertEquals("18C", out.at("/messages/2/content/0/toolResult/content/0/text").asText());
        // The status is written as success even though the canonical item only holds the text
        // value.
        assertEquals("success", out.at("/messages/2/content/0/toolResult/status").asText());
        assertEquals("get_weather", out.at("/toolConfig/tools/0/toolSpec/name").asText());
        assertEquals(256, out.at("/inferenceConfig/maxTokens").asInt());
        assertTrue(out.path("modelId").isMissingNode());
        // A canonical form that came from Converse returns to Converse with no recorded losses.
        assertEquals(List.of(), losses(fromCanonical));
    }

    /**
     * Covers request fields that have no direct slot in the main conversation: reasoning blocks,
     * inline images, a forced tool choice and thinking settings.
     */
    @Test
    void reasoningImageAndForcedToolSurviveTheCanonicalForm() throws Exception {
        JsonNode body = json("""
            {"modelId":"anthropic.claude-sonnet-4-20250514-v1:0",
             "messages":[
               {"role":"user","content":[{"text":"Look"},{"image":{"format":"png","source":{"bytes":"iVBORw0KGgo="}}}]},
               {"role":"assistant","content":[{"reasoningContent":{"reasoningText":{"text":"hmm","signature":"sig"}}},{"text":"ok"}]}],
             "inferenceConfig":{"maxTokens":2000},
             "toolConfig":{"tools":[{"toolSpec":{"name":"f","inputSchema":{"json":{"type":"object"}}}}],"toolChoice":{"tool":{"name":"f"}}},
             "additionalModelRequestFields":{"thinking":{"type":"enabled","budget_tokens":1024}}}
            """);
        LlmRequest canonical = bridge.ingestRequest("bedrock-converse", body).artifact().orPayload();
        // The assistant's reasoningContent becomes its own item at index 1, right after the user
        // message at index 0 that holds both text and image.
        var reasoning = assertInstanceOf(ReasoningItem.class, canonical.input().get(1));
        // The reasoning signature is carried in encryptedContent so that it can be written back
        // unchanged.
        assertEquals("sig", reasoning.encryptedContent());
        // The budget is taken from additionalModelRequestFields.thinking.budget_tokens, 1024 here.
        assertEquals(1024, canonical.reasoning().budget());

        BodyEnvelope<LlmRequest> fromCanonical = bridge.ingestCanonical("bedrock-converse", canonical);
        JsonNode out = fromCanonical.emit("bedrock-converse", bridge).body();
        // Base64 image bytes pass through the canonical form unchanged.
        assertEquals("iVBORw0KGgo=", out.at("/messages/0/content/1/image/source/bytes").asText());
        assertEquals("sig", out.at("/messages/1/content/0/reasoningContent/reasoningText/signature").asText());
        assertEquals(1024, out.at("/additionalModelRequestFields/thinking/budget_tokens").asInt());
        // Claude refuses a forced tool while thinking, so the model's rule turns it into auto.
        assertTrue(out.at("/toolConfig/toolChoice/auto").isObject(), out.toString());
        // The rewrite of the tool choice is not silent; it is recorded as a loss under this
        // constraint reference.
        assertTrue(losses(fromCanonical).stream().anyMatch(l -> "ThinkingExcludesForcedToolChoice".equals(l.constraintRef())));
    }

    // -- job 5: convert a response ---------------------------------------------------------------

    @Test
    void convertsAResponseAndEmitsItAgain() throws Exception {
        // A text block and a toolUse inside one assistant message, ending with stopReason
        // tool_use.
        JsonNode body = json("""
            {"output":{"message":{"role":"assistant","content":[{"text":"Let me check."},
              {"toolUse":{"toolUseId":"tu2","name":"get_weather","input":{"city":"Rome"}}}]}},
             "stopReason":"tool_use","usage":{"inputTokens":20,"outputTokens":10,"totalTokens":30}}
            """);
        BodyEnvelope<LlmResponse> envelope = bridge.ingestResponse("bedrock-converse", body);
        LlmResponse canonical = envelope.artifact().orPayload();

        // tool_use counts as a normal end, so the status is COMPLETED and not INCOMPLETE.
        assertEquals(ResponseStatus.COMPLETED, canonical.status());
        var message = assertInstanceOf(MessageItem.class, canonical.output().get(0));
        assertEquals("Let me check.", assertInstanceOf(
            io.elbetix.llmbridge4j.core.or.v1.model.ContentPart.OutputText.class, message.content().get(0)).text());
        // The toolUse becomes a separate output item after the message item that holds the text.
        var call = assertInstanceOf(FunctionCallItem.class, canonical.output().get(1));
        assertEquals("tu2", call.callId());
        assertEquals(20, canonical.usage().inputTokens());
        // totalTokens is taken as given (30), matching 20 input plus 10 output here.
        assertEquals(30, canonical.usage().totalTokens());
        // Emitting the ingested response to the same provider is a passthrough, just as it is for
        // requests.
        assertInstanceOf(BodyEmitResult.Passthrough.class, envelope.emit("bedrock-converse", bridge));

        JsonNode out = bridge.ingestCanonicalResponse("bedrock-converse", canonical)
            .emit("bedrock-converse", bridge).body();
        assertEquals("Let me check.", out.at("/output/message/content/0/text").asText());
        assertEquals("Rome", out.at("/output/message/content/1/toolUse/input/city").asText());
        // tool_use is restored from the canonical response, which shows the stop reason survives
        // even though the status is just COMPLETED.
        assertEquals("tool_use", out.get("stopReason").asText());
        assertEquals(10, out.at("/usage/outputTokens").asInt());
    }

    /**
     * Each pair is a Converse stopReason and the canonical incomplete reason it maps to.
     */
    @Test
    void stopReasonsMapToStatusAndBack() throws Exception {
        // max_tokens and guardrail_intervened end the response as incomplete, each for its own reason.
        for (String[] c : new String[][] {{"max_tokens", "max_output_tokens"}, {"guardrail_intervened", "content_filter"}}) {
            // Builds a minimal response whose only varying field is the stop reason.
            LlmResponse canonical = bridge.ingestResponse("bedrock-converse", json(
                "{\"output\":{\"message\":{\"role\":\"assistant\",\"content\":[{\"text\":\"x\"}]}},"
                    + "\"stopReason\":\"" + c[0] + "\",\"usage\":{\"inputTokens\":1,\"outputTokens\":2,\"totalTokens\":3}}"))
                .artifact().orPayload();
            assertEquals(ResponseStatus.INCOMPLETE, canonical.status());
            assertEquals(c[1], canonical.incompleteDetails().reason());
            // Without the carried stop reason the status alone decides what is written.
            LlmResponse bare = canonical.toBuilder().metadata(null).build();
            JsonNode out = bridge.ingestCanonicalResponse("bedrock-converse", bare).emit("bedrock-converse", bridge).body();
            // The reverse mapping recovers the original value, so content_filter is written as
            // guardrail_intervened and max_output_tokens as max_tokens.
            assertEquals(c[0], out.get("stopReason").asText());
        }
    }

    // -- job 6: convert a stream -----------------------------------------------------------------

    @Test
    void convertsAStreamToCanonicalEventsAndBack() throws Exception {
        // The stream carries no request data of its own, so a request holding only the model is
        // supplied as context.
        LlmRequest request = LlmRequest.builder().model(MODEL).build();
        List<OrEvent> events = bridge.ingestStream("bedrock-converse", request, Flowable.fromIterable(STREAM))
            .consumeCanonical().toList().blockingGet();
        // The stream's last event is Completed, carrying the response assembled from all the
        // frames.
        var done = assertInstanceOf(OrEvent.Completed.class, events.get(events.size() - 1));
        // Two output items: the message built from block 0 ("Hel" + "lo") and the function call
        // built from block 1.
        assertEquals(2, done.response().output().size());
        var call = assertInstanceOf(FunctionCallItem.class, done.response().output().get(1));
        // The toolUse input arrives as a partial JSON string in deltas, and the deltas are joined
        // into the call's arguments.
        assertEquals("{\"city\":\"Oslo\"}", call.arguments());
        // Usage comes from the metadata frame, which follows messageStop, so completion also takes
        // in that last frame.
        assertEquals(12, done.response().usage().totalTokens());
        // Text deltas are also emitted one by one as events, not only merged into the final
        // response.
        assertTrue(events.stream().anyMatch(e -> e instanceof OrEvent.OutputTextDelta d && d.delta().equals("Hel")));

        // A no-op mutation routes the stream through the canonical events and the encoder.
        List<LossEvent> sunk = new ArrayList<>();
        // Losses from re-encoding are pushed into the sink instead of being read from an envelope.
        List<String> lines = bridge.ingestStream("bedrock-converse", request, Flowable.fromIterable(STREAM))
            .mutate(flow -> flow)
            .emit("bedrock-converse", EgressTarget.direct("bedrock-converse", MODEL), sunk::add, bridge)
            .toList().blockingGet();
        // Encoding reproduces one line per input frame, nine in this case.
        assertEquals(STREAM.size(), lines.size());
        for (int i = 0; i < lines.size(); i++) {
            // Lines are compared as parsed trees; the failure message shows the line that differs.
            assertEquals(JSON.readTree(STREAM.get(i)), JSON.readTree(lines.get(i)), lines.get(i));
        }
        // An empty sink shows that the stream round trip dropped nothing.
        assertEquals(List.of(), sunk);
    }

    @Test
    void aStreamExceptionFailsTheResponseAndIsWrittenBack() throws Exception {
        // The exception frame arrives after some text and before messageStop.
        List<String> stream = List.of(
            "{\"messageStart\":{\"role\":\"assistant\"}}",
            "{\"contentBlockDelta\":{\"contentBlockIndex\":0,\"delta\":{\"text\":\"Hi\"}}}",
            "{\"throttlingException\":{\"message\":\"slow down\"}}",
            "{\"messageStop\":{\"stopReason\":\"end_turn\"}}");
        LlmRequest request = LlmRequest.builder().model(MODEL).build();
        List<OrEvent> events = bridge.ingestStream("bedrock-converse", request, Flowable.fromIterable(stream))
            .consumeCanonical().toList().blockingGet();
        // The stream ends with Failed rather than Completed, so the later messageStop does not
        // complete the response.
        var failed = assertInstanceOf(OrEvent.Failed.class, events.get(events.size() - 1));
        // The error code is the key of the exception frame and the message is its message field.
        assertEquals("throttlingException", failed.response().error().code());
        assertEquals("slow down", failed.response().error().message());

        List<String> lines = bridge.ingestStream("bedrock-converse", request, Flowable.fromIterable(stream))
            .mutate(flow -> flow)
            .emit("bedrock-converse", EgressTarget.direct("bedrock-converse", MODEL), e -> {}, bridge)
            .toList().blockingGet();
        // The failure is re-encoded as the same exception frame, placed last.
        assertEquals("slow down", JSON.readTree(lines.get(lines.size() - 1)).at("/throttlingException/message").asText());
        // No messageStop is written after the failure, even though the input stream contained one.
        assertTrue(lines.stream().noneMatch(l -> l.contains("messageStop")));
    }

    // -- job 7: deployment surfaces --------------------------------------------------------------

    @Test
    void emitsForTheRelaySurfaceAndRefusesBedrockInvokeModel() throws Exception {
        JsonNode body = json(REQUEST);
        var relayed = bridge.ingestRequest("bedrock-converse", body)
            .emit(EgressTarget.relay("bedrock-converse", MODEL), bridge);
        // Unlike the earlier same-provider emit by id, the relay target yields a Translated
        // result.
        assertInstanceOf(BodyEmitResult.Translated.class, relayed);
        assertEquals("get_weather", relayed.body().at("/messages/1/content/0/toolUse/name").asText());

        // InvokeModel carries Anthropic bodies only; a Converse body is refused there.
        var invoke = new EgressTarget("bedrock-converse", DeploymentSurface.BEDROCK_INVOKE_MODEL, MODEL, null);
        var envelope = bridge.ingestRequest("bedrock-converse", body);
        // The refusal happens at emit time, after ingestion has already succeeded.
        var refused = assertThrows(UnsupportedTargetException.class, () -> envelope.emit(invoke, bridge));
        // The exception message names the refused surface, which makes the failure easy to
        // diagnose.
        assertTrue(refused.getMessage().contains("BEDROCK_INVOKE_MODEL"), refused.getMessage());
        // A Converse stream is not declared for relay either.
        assertThrows(UnsupportedTargetException.class, () -> bridge
            .ingestStream("bedrock-converse", LlmRequest.builder().model(MODEL).build(), Flowable.fromIterable(STREAM))
            .emit("bedrock-converse", EgressTarget.relay("bedrock-converse", MODEL), e -> {}, bridge));
    }
}
