/*
 * Tests the provider adapter registered under the "anthropic" id through one shared default
 * bridge, checking request, response and streaming conversion in both directions against the
 * canonical model. Each test either ingests a native body and reads the canonical payload, or
 * ingests a canonical value and emits it as a native body. It then compares the result with the
 * input JSON and reads the loss events recorded on the envelope. Other provider ids
 * ("openai-chat", "openai-responses") serve as source or target formats to test cross-provider
 * translation. A strict-policy bridge checks that a recorded loss becomes an exception.
 */
package io.elbetix.llmbridge4j.anthropic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.LlmBridge;
import io.elbetix.llmbridge4j.core.capability.advisory.ConstraintFinding;
import io.elbetix.llmbridge4j.core.capability.advisory.PreflightReport;
import io.elbetix.llmbridge4j.core.deployment.EgressTarget;
import io.elbetix.llmbridge4j.core.envelope.BodyEmitResult;
import io.elbetix.llmbridge4j.core.envelope.BodyEnvelope;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.model.Confidence;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.model.ValidationResult;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.policy.CapabilityViolationException;
import io.elbetix.llmbridge4j.core.policy.LossPolicy;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Every test is self-contained; the only shared state is the immutable mapper and bridge, so tests
 * can run in any order.
 */
class AnthropicBridgeTest {

  /**
   * Parses test JSON and builds tree values for metadata, using the same factory the library
   * provides so node equality matches what the bridge emits.
   */
  private static final ObjectMapper MAPPER = LlmBridge4jMapper.create();
  /**
   * Built with builder defaults and no loss policy, so lossy emissions still succeed and only
   * record loss events; the strict bridge in the temperature test is the contrast.
   */
  private static final LlmBridge BRIDGE = LlmBridge.builder().build();
  /**
   * Provider id passed to every ingest, detect, validate and emit call that targets this adapter.
   */
  private static final String ANTHROPIC = "anthropic";

  /** System, a tool, a thinking block with a tool_use, its tool_result, and thinking on. */
  private static final String REQUEST = """
      {"model": "claude-sonnet-4-5", "max_tokens": 4096,
       "system": "Be brief.",
       "thinking": {"type": "enabled", "budget_tokens": 2048},
       "tools": [{"name": "lookup", "description": "Look up", "input_schema": {"type": "object"}}],
       "messages": [
        {"role": "user", "content": "What is a cat?"},
        {"role": "assistant", "content": [
          {"type": "thinking", "thinking": "Look it up.", "signature": "sig1"},
          {"type": "tool_use", "id": "toolu_1", "name": "lookup", "input": {"q": "cat"}}]},
        {"role": "user", "content": [
          {"type": "tool_result", "tool_use_id": "toolu_1", "content": "a small feline"},
          {"type": "text", "text": "Thanks", "cache_control": {"type": "ephemeral"}}]}]}
      """;

  /**
   * Native response with a text block, a tool_use block, stop_reason "tool_use" and usage
   * including cache-read tokens, so the usage mapping and stop reason can be checked on the round
   * trip.
   */
  private static final String RESPONSE = """
      {"id": "msg_1", "type": "message", "role": "assistant", "model": "claude-sonnet-4-5",
       "content": [{"type": "text", "text": "Let me look."},
                   {"type": "tool_use", "id": "toolu_1", "name": "lookup", "input": {"q": "cat"}}],
       "stop_reason": "tool_use",
       "usage": {"input_tokens": 10, "output_tokens": 5, "cache_read_input_tokens": 2}}
      """;

  /**
   * Compared with assertEquals, JsonNode equality is structural, so key order and whitespace in
   * the literals do not matter.
   */
  private static JsonNode json(String text) throws Exception {
    return MAPPER.readTree(text);
  }

  /**
   * Blocks on the envelope's fidelity result; the tests call it after emitting, and the
   * translation tests show that losses found during emission appear in this list.
   */
  private static List<LossEvent> losses(BodyEnvelope<?> envelope) {
    return envelope.fidelityEnvelope().blockingGet().losses();
  }

  /**
   * Keys losses by canonical path; when two losses share a path the merge function joins their
   * reason codes, e.g. "a" and "b" give "a,b", where a plain toMap would throw
   * IllegalStateException.
   */
  private static Map<String, String> reasonsByPath(List<LossEvent> losses) {
    return losses.stream().collect(Collectors.toMap(LossEvent::orPath, LossEvent::reasonCode, (a, b) -> a + "," + b));
  }

  /**
   * Ingests a native body and keeps only the canonical payload, dropping the envelope so the value
   * can be re-ingested with ingestCanonical to force a real translation.
   */
  private static LlmRequest canonical(String nativeJson) throws Exception {
    return BRIDGE.ingestRequest(ANTHROPIC, json(nativeJson)).artifact().orPayload();
  }

  /** Emits a canonical request as Anthropic through the bridge; returns the translated result. */
  private static BodyEmitResult.Translated<?> emit(BodyEnvelope<LlmRequest> envelope) {
    // assertInstanceOf fails the test on a Passthrough result and otherwise returns the cast
    // value. That is why callers start from ingestCanonical: a native ingest emitted back to its
    // own provider passes through instead.
    return assertInstanceOf(BodyEmitResult.Translated.class, envelope.emit(ANTHROPIC, BRIDGE));
  }

  /** The three lines of one server-sent event. */
  private static List<String> event(String name, String data) {
    // The trailing empty string is the blank line that ends an event in the server-sent-events
    // format, so a stream here is a flat list of these triples.
    return List.of("event: " + name, "data: " + data, "");
  }

  @Test
  void discoversTheAdapterDetectsAnthropicBodiesAndReportsAMissingMaxTokens() throws Exception {
    // The message argument prints the registered ids, so a failure shows which providers were
    // found instead.
    assertTrue(BRIDGE.hasProvider(ANTHROPIC), BRIDGE.providerIds().toString());
    // Detection runs on the request body alone, without a provider hint.
    assertEquals(ANTHROPIC, BRIDGE.detect(json(REQUEST)).providerId());
    assertEquals(Confidence.HIGH, BRIDGE.detect(json(REQUEST)).confidence());
    assertTrue(BRIDGE.validate(ANTHROPIC, json(REQUEST)).isValid());

    // The same body without max_tokens is reported as invalid with one error message that names
    // the JSON pointer of the missing field.
    ValidationResult noMaxTokens = BRIDGE.validate(ANTHROPIC, json("""
        {"model": "claude-sonnet-4-5", "messages": [{"role": "user", "content": "hi"}]}
        """));
    assertFalse(noMaxTokens.isValid());
    assertEquals(List.of("/max_tokens: required field missing (Anthropic requires it)"), noMaxTokens.errors());
  }

  @Test
  void convertsARequestToCanonicalAndPassesItThroughToAnthropic() throws Exception {
    BodyEnvelope<LlmRequest> envelope = BRIDGE.ingestRequest(ANTHROPIC, json(REQUEST));
    // The system text becomes instructions, so input index 0 is the first user message and the
    // assistant's two blocks occupy indices 1 and 2.
    LlmRequest canonical = envelope.artifact().orPayload();

    assertEquals("Be brief.", canonical.instructions());
    assertEquals(4096, canonical.config().maxOutputTokens());
    assertEquals(2048, canonical.reasoning().budget());
    assertEquals("lookup", canonical.tools().getFirst().name());
    ReasoningItem thinking = assertInstanceOf(ReasoningItem.class, canonical.input().get(1));
    assertEquals("Look it up.", ContentPart.textOf(thinking.summary().getFirst()));
    // The thinking signature travels in encryptedContent, which lets the block be rebuilt on
    // emission.
    assertEquals("sig1", thinking.encryptedContent());
    FunctionCallItem call = assertInstanceOf(FunctionCallItem.class, canonical.input().get(2));
    assertEquals("toolu_1", call.callId());
    // The tool_use input object is carried as a compact JSON string, matching the canonical
    // function-call shape.
    assertEquals("{\"q\":\"cat\"}", call.arguments());
    FunctionCallOutputItem result = assertInstanceOf(FunctionCallOutputItem.class, canonical.input().get(3));
    assertEquals("a small feline", result.outputValue().asText());
    MessageItem thanks = assertInstanceOf(MessageItem.class, canonical.input().get(4));
    // The cache marker has no canonical field, so it rides in the content part's provider metadata
    // under an "anthropic:"-prefixed key.
    assertEquals("{\"type\":\"ephemeral\"}",
        thanks.content().getFirst().providerMetadata().get("anthropic:cache_control").toString());

    // A native ingest emitted to its own provider returns the original body unchanged as a
    // Passthrough, with no translation.
    BodyEmitResult<LlmRequest> emitted = envelope.emit(ANTHROPIC, BRIDGE);
    assertInstanceOf(BodyEmitResult.Passthrough.class, emitted);
    assertEquals(json(REQUEST), emitted.body());
    // The round trip the bridge checks at ingest found nothing missing.
    assertEquals(List.of(), losses(envelope));
  }

  @Test
  void emitsTheCanonicalRequestBackAsTheSameAnthropicBody() throws Exception {
    // Starting from the canonical value forces a Translated emission, so equality here proves the
    // translator rebuilds the exact native body.
    BodyEnvelope<LlmRequest> envelope = BRIDGE.ingestCanonical(ANTHROPIC, canonical(REQUEST));

    assertEquals(json(REQUEST), emit(envelope).body());
    assertEquals(List.of(), losses(envelope));
  }

  @Test
  void convertsTheRequestToOpenAiChat() throws Exception {
    BodyEnvelope<LlmRequest> envelope = BRIDGE.ingestRequest(ANTHROPIC, json(REQUEST));
    // Emitting to "openai-chat" is a real translation, so the result is Translated and its body
    // follows the chat wire format.
    JsonNode body = assertInstanceOf(BodyEmitResult.Translated.class, envelope.emit("openai-chat", BRIDGE)).body();

    JsonNode messages = body.path("messages");
    // Instructions come back as a leading system message, so each canonical input index is one
    // greater in the chat messages array.
    assertEquals(json("{\"role\": \"system\", \"content\": \"Be brief.\"}"), messages.path(0));
    assertEquals("What is a cat?", messages.path(1).path("content").asText());
    JsonNode toolCall = messages.path(2).path("tool_calls").path(0);
    assertEquals("toolu_1", toolCall.path("id").asText());
    assertEquals("{\"q\":\"cat\"}", toolCall.path("function").path("arguments").asText());
    assertEquals(json("{\"role\": \"tool\", \"tool_call_id\": \"toolu_1\", \"content\": \"a small feline\"}"),
        messages.path(3));
    assertEquals("Thanks", messages.path(4).path("content").asText());
    assertEquals("lookup", body.path("tools").path(0).path("function").path("name").asText());
    // The chat wire has no token budget, so the 2048-token budget is expressed as the effort level
    // "low".
    assertEquals("low", body.path("reasoning_effort").asText());
    // The thinking block and the cache marker have no place on the chat wire.
    Map<String, String> reasons = reasonsByPath(losses(envelope));
    // Both losses are keyed by canonical paths, not by chat message positions.
    assertEquals("openai_chat_no_reasoning_item", reasons.get("/input/1"));
    assertEquals("openai_chat_foreign_metadata_key",
        reasons.get("/input/4/content/0/provider_metadata/anthropic:cache_control"));
  }

  @Test
  void convertsAResponseWithTextToolUseAndUsage() throws Exception {
    BodyEnvelope<LlmResponse> envelope = BRIDGE.ingestResponse(ANTHROPIC, json(RESPONSE));
    LlmResponse canonical = envelope.artifact().orPayload();
    // Output order follows the native content block order: message first, function call second.
    MessageItem message = assertInstanceOf(MessageItem.class, canonical.output().get(0));
    assertEquals("Let me look.", ContentPart.textOf(message.content().getFirst()));
    FunctionCallItem call = assertInstanceOf(FunctionCallItem.class, canonical.output().get(1));
    assertEquals("toolu_1", call.callId());
    assertEquals(10, canonical.usage().inputTokens());
    assertEquals(5, canonical.usage().outputTokens());
    // cache_read_input_tokens maps to the cached-token detail of the input usage.
    assertEquals(2, canonical.usage().inputTokensDetails().cachedTokens());

    BodyEnvelope<LlmResponse> back = BRIDGE.ingestCanonicalResponse(ANTHROPIC, canonical);
    // Re-emitting the canonical response must rebuild the native body exactly, including
    // stop_reason "tool_use" and the cache-read usage field.
    assertEquals(json(RESPONSE), back.emit(ANTHROPIC, BRIDGE).body());
    assertEquals(List.of(), losses(back));
  }

  @Test
  void convertsAStreamToCanonicalEventsAndBackToAnthropicLines() {
    List<String> lines = new ArrayList<>();
    // The stream is one text block split over two deltas, "Hel" and "lo", with output usage 1 at
    // message_start and 5 at message_delta.
    lines.addAll(event("message_start", "{\"type\":\"message_start\",\"message\":{\"id\":\"msg_1\",\"type\":\"message\","
        + "\"role\":\"assistant\",\"model\":\"claude-sonnet-4-5\",\"content\":[],\"stop_reason\":null,"
        + "\"stop_sequence\":null,\"usage\":{\"input_tokens\":10,\"output_tokens\":1}}}"));
    lines.addAll(event("content_block_start",
        "{\"type\":\"content_block_start\",\"index\":0,\"content_block\":{\"type\":\"text\",\"text\":\"\"}}"));
    lines.addAll(event("content_block_delta",
        "{\"type\":\"content_block_delta\",\"index\":0,\"delta\":{\"type\":\"text_delta\",\"text\":\"Hel\"}}"));
    lines.addAll(event("content_block_delta",
        "{\"type\":\"content_block_delta\",\"index\":0,\"delta\":{\"type\":\"text_delta\",\"text\":\"lo\"}}"));
    lines.addAll(event("content_block_stop", "{\"type\":\"content_block_stop\",\"index\":0}"));
    lines.addAll(event("message_delta", "{\"type\":\"message_delta\",\"delta\":{\"stop_reason\":\"end_turn\","
        + "\"stop_sequence\":null},\"usage\":{\"output_tokens\":5}}"));
    lines.addAll(event("message_stop", "{\"type\":\"message_stop\"}"));
    // The stream ingest takes the originating request as context; only the model is set here.
    LlmRequest request = LlmRequest.builder().model("claude-sonnet-4-5").build();

    List<OrEvent> events = BRIDGE.ingestStream(ANTHROPIC, request, Flowable.fromIterable(lines))
        .consumeCanonical().toList().blockingGet();
    // Concatenating the deltas in arrival order must rebuild the full text, "Hel" + "lo" =
    // "Hello".
    String text = events.stream().filter(OrEvent.OutputTextDelta.class::isInstance)
        .map(e -> ((OrEvent.OutputTextDelta) e).delta()).collect(Collectors.joining());
    assertEquals("Hello", text);
    OrEvent.Completed completed = assertInstanceOf(OrEvent.Completed.class, events.getLast());
    // The completed event carries the final usage from message_delta (5), not the starting count
    // of 1 from message_start.
    assertEquals(5, completed.response().usage().outputTokens());

    List<LossEvent> streamLosses = new ArrayList<>();
    // The same lines are ingested again, because each ingest consumes its Flowable, and emitted
    // back to the same provider; loss events go to the callback instead of an envelope.
    List<String> out = BRIDGE.ingestStream(ANTHROPIC, request, Flowable.fromIterable(lines))
        .emit(ANTHROPIC, EgressTarget.direct(ANTHROPIC, "claude-sonnet-4-5"), streamLosses::add, BRIDGE)
        .toList().blockingGet();
    // Line-for-line equality means event names, data payloads and blank separators are all
    // reproduced.
    assertEquals(lines, out);
    assertEquals(List.of(), streamLosses);
  }

  @Test
  void numbersBlocksFromZeroWhenAReasoningItemBringsNoThinking() throws Exception {
    // An openai-responses reasoning item without summary or encrypted content has no Anthropic block.
    String reasoning = "{\"id\":\"rs_1\",\"type\":\"reasoning\",\"summary\":[]}";
    // The message item is reused: with its text blanked for the "added" event, and complete for
    // "done" and the final output list.
    String message = "{\"id\":\"msg_1\",\"type\":\"message\",\"status\":\"completed\",\"role\":\"assistant\","
        + "\"content\":[{\"type\":\"output_text\",\"text\":\"hi\",\"annotations\":[]}]}";
    // Deliberately left open after "status": so each use appends its own status, output array and
    // closing braces.
    String response = "{\"id\":\"resp_1\",\"object\":\"response\",\"created_at\":1,\"model\":\"gpt-5\",\"status\":";
    List<String> lines = new ArrayList<>();
    lines.addAll(event("response.created", "{\"type\":\"response.created\",\"response\":" + response + "\"in_progress\",\"output\":[]}}"));
    lines.addAll(event("response.output_item.added", "{\"type\":\"response.output_item.added\",\"output_index\":0,\"item\":" + reasoning + "}"));
    lines.addAll(event("response.output_item.done", "{\"type\":\"response.output_item.done\",\"output_index\":0,\"item\":" + reasoning + "}"));
    // The added message starts with empty text, and the single delta below supplies "hi".
    lines.addAll(event("response.output_item.added", "{\"type\":\"response.output_item.added\",\"output_index\":1,\"item\":"
        + message.replace("\"hi\"", "\"\"") + "}"));
    lines.addAll(event("response.output_text.delta", "{\"type\":\"response.output_text.delta\",\"item_id\":\"msg_1\","
        + "\"output_index\":1,\"content_index\":0,\"delta\":\"hi\"}"));
    lines.addAll(event("response.output_item.done", "{\"type\":\"response.output_item.done\",\"output_index\":1,\"item\":" + message + "}"));
    lines.addAll(event("response.completed", "{\"type\":\"response.completed\",\"response\":" + response + "\"completed\",\"output\":["
        + reasoning + "," + message + "]}}"));

    // A loss sink that ignores events is passed, because only block numbering is under test here.
    List<String> out = BRIDGE.ingestStream("openai-responses", LlmRequest.builder().model("gpt-5").build(), Flowable.fromIterable(lines))
        .emit(ANTHROPIC, EgressTarget.direct(ANTHROPIC, "claude-sonnet-4-5"), l -> { }, BRIDGE)
        .toList().blockingGet();
    List<Integer> indices = new ArrayList<>();
    // Joining and re-splitting makes the scan work whether an emitted element holds one line or a
    // whole event.
    for (String line : String.join("\n", out).split("\n")) {
      // substring(6) strips the six-character "data: " prefix, and only payloads with an index
      // field (the content block events) are counted.
      if (line.startsWith("data: ") && json(line.substring(6)).has("index")) {
        indices.add(json(line.substring(6)).get("index").asInt());
      }
    }
    assertFalse(indices.isEmpty(), out.toString());
    // The reasoning item at output_index 0 produces no block, so the text block must be numbered
    // 0, not 1; a skipped index would appear here as 1.
    assertEquals(List.of(0), indices.stream().distinct().toList(), out.toString());
  }

  @Test
  void appliesTheThinkingRulesOfTheModelProfileWhenTemperatureIsSet() throws Exception {
    // The request sets a temperature together with enabled thinking, and a max_tokens (1024) below
    // the thinking budget (2048).
    LlmRequest request = canonical("""
        {"model": "claude-sonnet-4-5", "max_tokens": 1024, "temperature": 0.5,
         "thinking": {"type": "enabled", "budget_tokens": 2048},
         "messages": [{"role": "user", "content": "hi"}]}
        """);

    // preview produces a preflight report for the target without building an emission, so
    // constraints are reported before anything is sent.
    PreflightReport report = BRIDGE.ingestCanonical(ANTHROPIC, request)
        .preview(EgressTarget.direct(ANTHROPIC, "claude-sonnet-4-5"), BRIDGE);
    // Keyed by reason code with no merge function, so two findings with the same code would make
    // this collector throw.
    Map<String, String> findings = report.constraintFindings().stream()
        .collect(Collectors.toMap(ConstraintFinding::reasonCode, f -> String.valueOf(f.path())));
    assertEquals("/config/temperature", findings.get("model_thinking_excludes_temperature"));
    // The wire rule reads the thinking budget and max_tokens from the emitted body.
    assertEquals("/max_tokens", findings.get("anthropic_max_tokens_clamped_to_thinking_budget"));

    // A plain emission is shaped by those rules: no temperature, and room above the budget.
    BodyEnvelope<LlmRequest> emitted = BRIDGE.ingestCanonical(ANTHROPIC, request);
    JsonNode body = emit(emitted).body();
    assertFalse(body.has("temperature"), body.toString());
    // The emitted max_tokens is raised above the 2048 budget, even though the request asked for
    // 1024.
    assertTrue(body.path("max_tokens").asInt() > 2048, body.toString());
    // The dropped temperature is still recorded as a loss even though the default policy lets the
    // emission through.
    assertTrue(losses(emitted).stream().anyMatch(l -> "model_thinking_excludes_temperature".equals(l.reasonCode())));

    // Under the STRICT policy the same model rule makes emit throw, and the exception carries the
    // loss list that caused it.
    LlmBridge strict = LlmBridge.builder().lossPolicy(LossPolicy.STRICT).build();
    CapabilityViolationException refused = assertThrows(CapabilityViolationException.class,
        () -> strict.ingestCanonical(ANTHROPIC, request).emit(ANTHROPIC, strict));
    assertTrue(refused.losses().stream().anyMatch(l -> "model_thinking_excludes_temperature".equals(l.reasonCode())),
        refused.losses().toString());
  }

  @Test
  void carriesBlockAndFieldShapesThroughTheCanonicalForm() throws Exception {
    // Covers block-form system text, adaptive thinking with effort, a server tool, image and
    // document sources, redacted thinking, web search results and citations, all expected to
    // survive a canonical round trip.
    String request = """
        {"model": "claude-opus-4-6", "max_tokens": 16000, "stream": true, "metadata": {"user_id": "u-1"},
         "system": [{"type": "text", "text": "You are terse."},
                    {"type": "text", "text": "Cite.", "cache_control": {"type": "ephemeral"}}],
         "thinking": {"type": "adaptive", "display": "summarized"}, "output_config": {"effort": "high"},
         "tool_choice": {"type": "any", "disable_parallel_tool_use": true},
         "tools": [{"name": "lookup", "input_schema": {"type": "object"}},
                   {"type": "web_search_20250305", "name": "web_search", "max_uses": 3}],
         "stop_sequences": ["END"], "top_k": 5, "service_tier": "standard_only", "container": "c1",
         "messages": [
          {"role": "user", "content": [
            {"type": "image", "source": {"type": "base64", "media_type": "image/png", "data": "iVBO"}},
            {"type": "document", "source": {"type": "text", "media_type": "text/plain", "data": "a, b"},
             "title": "notes", "citations": {"enabled": true}},
            {"type": "text", "text": "Summarize."}]},
          {"role": "assistant", "content": [
            {"type": "redacted_thinking", "data": "xyz"},
            {"type": "server_tool_use", "id": "srvtoolu_1", "name": "web_search", "input": {"query": "cats"}},
            {"type": "web_search_tool_result", "tool_use_id": "srvtoolu_1",
             "content": [{"type": "web_search_result", "url": "https://x.org", "title": "X", "encrypted_content": "e1"}]},
            {"type": "text", "text": "Done", "citations": [{"type": "web_search_result_location",
             "url": "https://x.org", "title": "X", "encrypted_index": "i1", "cited_text": "c"}]}]},
          {"role": "user", "content": "ok"}]}
        """;
    LlmRequest canonical = canonical(request);
    // metadata.user_id becomes the safety identifier.
    assertEquals("u-1", canonical.safetyIdentifier());
    // disable_parallel_tool_use true becomes parallelToolCalls FALSE.
    assertEquals(Boolean.FALSE, canonical.parallelToolCalls());
    assertEquals("high", canonical.reasoning().effort());
    MessageItem user = assertInstanceOf(MessageItem.class, canonical.input().get(1));
    // A base64 source becomes a data URL built as "data:" + media_type + ";base64," + data.
    assertEquals("data:image/png;base64,iVBO", ((ContentPart.InputImage) user.content().get(0)).url());
    // The document title is carried as the file name.
    assertEquals("notes", ((ContentPart.InputFile) user.content().get(1)).filename());

    BodyEnvelope<LlmRequest> envelope = BRIDGE.ingestCanonical(ANTHROPIC, canonical);
    // Everything comes back but top_k, which the model's rule clears while thinking.
    ObjectNode expected = (ObjectNode) json(request);
    expected.remove("top_k");
    assertEquals(expected, emit(envelope).body());
    // The block system comes back from a system item, which the adapter reports as hoisted.
    assertEquals(List.of("anthropic_system_item_hoisted_to_system_field", "model_thinking_excludes_top_k"),
        losses(envelope).stream().map(LossEvent::reasonCode).toList());
  }

  @Test
  void derivesThinkingFromTheCanonicalReasoningForEachModelFamily() throws Exception {
    // A token-budget model without an effort field: the effort becomes a budget.
    JsonNode sonnet = emitReasoning("claude-sonnet-4-5", ReasoningConfig.ofEffort("high"));
    // The "high" effort turns into the fixed budget of 16384 tokens shown here.
    assertEquals(json("{\"type\": \"enabled\", \"budget_tokens\": 16384}"), sonnet.path("thinking"));
    // With an effort field the effort travels alone.
    JsonNode opus45 = emitReasoning("claude-opus-4-5", ReasoningConfig.ofEffort("high"));
    assertFalse(opus45.has("thinking"));
    assertEquals("high", opus45.path("output_config").path("effort").asText());
    // An adaptive-thinking model gets adaptive thinking plus the effort.
    JsonNode opus47 = emitReasoning("claude-opus-4-7", ReasoningConfig.ofEffort("high"));
    assertEquals("adaptive", opus47.path("thinking").path("type").asText());
    assertEquals("high", opus47.path("output_config").path("effort").asText());
    // Effort "none" and a disabled config both switch thinking off.
    assertEquals("disabled", emitReasoning("claude-sonnet-4-5", ReasoningConfig.ofEffort("none"))
        .path("thinking").path("type").asText());
    assertEquals("disabled", emitReasoning("claude-sonnet-4-5", ReasoningConfig.disabled())
        .path("thinking").path("type").asText());

    // Same model and token limit, with effort "low", to read the reason code recorded when an
    // effort is turned into a budget.
    BodyEnvelope<LlmRequest> envelope = BRIDGE.ingestCanonical(ANTHROPIC, LlmRequest.builder()
        .model("claude-sonnet-4-5").maxOutputTokens(32000).reasoning(ReasoningConfig.ofEffort("low")).build());
    // The result is ignored; emission is needed so the coercion loss is recorded before losses are
    // read.
    emit(envelope);
    assertEquals("anthropic_reasoning_effort_coerced_to_budget", reasonsByPath(losses(envelope)).get("/reasoning/effort"));
  }

  /**
   * Fixes maxOutputTokens at 32000 so that only the model and reasoning config differ between
   * calls, and returns the translated body.
   */
  private static JsonNode emitReasoning(String model, ReasoningConfig reasoning) {
    return emit(BRIDGE.ingestCanonical(ANTHROPIC, LlmRequest.builder()
        .model(model).maxOutputTokens(32000).reasoning(reasoning).build())).body();
  }

  @Test
  void reportsWhatTheMessagesBodyCannotCarryFromAChatRequest() throws Exception {
    // A chat request with features the messages body cannot express one-to-one: system and
    // developer roles, image detail, a file data URL, non-JSON arguments, consecutive user turns,
    // a forced tool and a named schema.
    BodyEnvelope<LlmRequest> envelope = BRIDGE.ingestRequest("openai-chat", json("""
        {"model": "gpt-4o", "max_tokens": 64,
         "messages": [
          {"role": "system", "content": "Be brief."},
          {"role": "developer", "content": "Dev note."},
          {"role": "user", "content": [
            {"type": "image_url", "image_url": {"url": "https://example.com/cat.png", "detail": "low"}},
            {"type": "file", "file": {"filename": "a.pdf", "file_data": "data:application/pdf;base64,JVBE"}}]},
          {"role": "assistant", "content": null, "tool_calls": [
            {"id": "call_1", "type": "function", "function": {"name": "lookup", "arguments": "not json"}}]},
          {"role": "tool", "tool_call_id": "call_1", "content": "a cat"},
          {"role": "user", "content": "and?"},
          {"role": "user", "content": "more"}],
         "tool_choice": {"type": "function", "function": {"name": "lookup"}}, "parallel_tool_calls": false,
         "response_format": {"type": "json_schema", "json_schema": {"name": "w", "schema": {"type": "object"}}}}
        """));
    BodyEmitResult.Translated<?> emitted =
        assertInstanceOf(BodyEmitResult.Translated.class, envelope.emit(ANTHROPIC, BRIDGE));
    JsonNode body = emitted.body();

    // The system and developer texts become two separate system text blocks rather than one joined
    // string.
    assertEquals(json("[{\"type\": \"text\", \"text\": \"Be brief.\"}, {\"type\": \"text\", \"text\": \"Dev note.\"}]"),
        body.path("system"));
    JsonNode user = body.path("messages").path(0).path("content");
    // The image URL becomes a url source; the "low" detail has nowhere to go and is reported lost.
    assertEquals(json("{\"type\": \"url\", \"url\": \"https://example.com/cat.png\"}"), user.path(0).path("source"));
    // The file data URL is split into media_type and raw base64 data, and the file name becomes
    // the document title.
    assertEquals(json("{\"type\": \"document\", \"title\": \"a.pdf\", \"source\": {\"type\": \"base64\","
        + " \"media_type\": \"application/pdf\", \"data\": \"JVBE\"}}"), user.path(1));
    // Arguments that are not valid JSON become an empty input object.
    assertEquals(json("{}"), body.path("messages").path(1).path("content").path(0).path("input"));
    // The tool result and both later user messages share one user message.
    assertEquals(3, body.path("messages").path(2).path("content").size());
    // A forced function choice becomes a tool choice by name, and parallel_tool_calls false
    // becomes disable_parallel_tool_use true.
    assertEquals(json("{\"type\": \"tool\", \"name\": \"lookup\", \"disable_parallel_tool_use\": true}"),
        body.path("tool_choice"));
    // The schema moves under output_config.format without its name, which is reported below.
    assertEquals(json("{\"format\": {\"type\": \"json_schema\", \"schema\": {\"type\": \"object\"}}}"),
        body.path("output_config"));

    // Losses use canonical indices: the image sits in input 1, the tool call in input 2, and the
    // last user message in input 5, the one folded into the previous user message.
    Map<String, String> reasons = reasonsByPath(losses(envelope));
    assertEquals("anthropic_no_image_detail", reasons.get("/input/1/content/0/detail"));
    assertEquals("anthropic_tool_use_input_not_an_object", reasons.get("/input/2/arguments"));
    assertEquals("anthropic_message_fold_container_restructured", reasons.get("/input/5"));
    assertEquals("anthropic_no_response_format_name", reasons.get("/text/format/name"));
    assertEquals("anthropic_instructions_joined_into_system", reasons.get("/instructions"));
  }

  @Test
  void sendsCallerBetasAndTheMcpConnectorFlagAsAHeader() throws Exception {
    // A body with an MCP server list and an mcp_toolset tool; ingest keeps the server list in
    // canonical metadata.
    LlmRequest ingested = canonical("""
        {"model": "claude-sonnet-4-5", "max_tokens": 64,
         "mcp_servers": [{"type": "url", "url": "https://mcp.example.com", "name": "docs"}],
         "tools": [{"type": "mcp_toolset", "mcp_server_name": "docs"}],
         "messages": [{"role": "user", "content": "hi"}]}
        """);
    // update replaces the metadata map with exactly two entries: the ingested server list and a
    // caller-supplied betas list.
    LlmRequest request = ingested.update(b -> b.metadata(Map.of(
        "anthropic:mcp_servers", ingested.metadata().get("anthropic:mcp_servers"),
        "anthropic:betas", MAPPER.valueToTree(List.of("files-api-2025-04-14")))));

    BodyEmitResult.Translated<?> emitted = emit(BRIDGE.ingestCanonical(ANTHROPIC, request));
    // The header joins the caller's betas and the MCP connector flag with a comma, with the
    // caller's entry first.
    assertEquals("files-api-2025-04-14,mcp-client-2025-11-20", emitted.emission().headers().get("anthropic-beta"));
    // Betas go only in the header, never in the body.
    assertFalse(emitted.body().has("betas"));
    // The mcp_toolset tool is emitted unchanged, and the server list comes back from metadata.
    assertEquals(json("[{\"type\": \"mcp_toolset\", \"mcp_server_name\": \"docs\"}]"), emitted.body().path("tools"));
    assertEquals("docs", emitted.body().path("mcp_servers").path(0).path("name").asText());
  }
}
