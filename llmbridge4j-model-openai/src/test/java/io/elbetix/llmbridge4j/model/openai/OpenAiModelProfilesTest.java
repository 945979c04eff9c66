/*
 * Tests the OpenAI profiles found by the service loader. The same model id yields different
 * capabilities for the chat and responses wire formats. The tests cover sampling rules for
 * reasoning models, a chat rule that forces reasoning effort to none when function tools are
 * present, and the chain that turns a reasoning budget into an effort and then fits it to the
 * model's tiers. Wire rules run in order on one shared body through applyRules. Model constraints
 * run as a chain through applyAll.
 */
package io.elbetix.llmbridge4j.model.openai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.capability.ConstraintContext;
import io.elbetix.llmbridge4j.core.capability.ConstraintRule;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.SamplingSupport;
import io.elbetix.llmbridge4j.core.capability.model.ConstraintOutcome;
import io.elbetix.llmbridge4j.core.capability.model.ModelConstraint;
import io.elbetix.llmbridge4j.core.capability.model.ModelKey;
import io.elbetix.llmbridge4j.core.capability.model.ModelLookup;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfile;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfileResolver;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolKind;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OpenAiModelProfilesTest {

    /**
     * One shared, stateless mapper, used only to parse test bodies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final ModelProfileResolver resolver =
        ModelProfileResolver.fromServiceLoader(getClass().getClassLoader(), false);

    /**
     * The wire format picks between the chat and responses profiles of the same model id.
     */
    private ModelCapabilities caps(String model, String wireFormat) {
        return resolver.resolve(ModelLookup.direct(model, wireFormat)).orElseThrow().capabilities();
    }

    /** Runs every wire rule of the profile on {@code body}, in order, and gathers the losses. */
    private static List<LossEvent> applyRules(ModelCapabilities caps, LlmRequest req, ObjectNode body) {
        List<LossEvent> losses = new ArrayList<>();
        // All rules edit the same body, so a later rule sees the edits of earlier ones.
        for (ConstraintRule rule : caps.constraints()) {
            // The context always names the openai-chat wire format, even when the capabilities
            // come from the responses profile.
            losses.addAll(rule.enforce(new ConstraintContext(req, body, "openai-chat", req.model(), caps)));
        }
        return losses;
    }

    /** Runs the profile's model constraints in order, each on the previous one's result. */
    private static ConstraintOutcome applyAll(ModelCapabilities caps, LlmRequest request) {
        // Losses are kept in execution order, so the tier loss always comes after any budget
        // coercion.
        List<LossEvent> losses = new ArrayList<>();
        for (ModelConstraint c : caps.modelConstraints()) {
            ConstraintOutcome out = c.enforce(caps, request);
            // The next constraint receives this outcome's request, so a budget coerced into an
            // effort is then checked against the tiers.
            request = out.request();
            losses.addAll(out.losses());
        }
        return new ConstraintOutcome(request, losses);
    }

    @Test
    void resolvesOpenAiModelsDiscoveredByServiceLoaderPerWireFormat() {
        ModelProfile chat = resolver.resolve(ModelLookup.direct("o3", "openai-chat")).orElseThrow();
        assertEquals(new ModelKey("openai", "o3"), chat.key());
        // o3 on chat allows no sampling, has the chat omission rule first, and offers no hosted
        // tools.
        assertEquals(SamplingSupport.NONE, chat.capabilities().sampling());
        assertInstanceOf(MustOmitSamplingParamsChat.class, chat.capabilities().constraints().getFirst());
        assertTrue(chat.capabilities().supportedHostedTools().isEmpty());

        // The same id on the responses wire format gets the responses variant of the rule and
        // offers web search.
        ModelCapabilities responses = caps("o3", "openai-responses");
        assertInstanceOf(MustOmitSamplingParamsResponses.class, responses.constraints().getFirst());
        assertTrue(responses.supportedHostedTools().contains(HostedToolKind.WEB_SEARCH));

        // A date pin falls to a prefix rule; other wire formats and unknown ids are declined.
        assertEquals("gpt-5.4-reasoning", caps("gpt-5.4-mini-2026-03-17", "openai-chat").familyTag());
        // A known OpenAI id on another wire format is declined.
        assertTrue(resolver.resolve(ModelLookup.direct("o3", "anthropic")).isEmpty());
        // An id that looks like a family member but matches no rule resolves to nothing.
        assertTrue(resolver.resolve(ModelLookup.direct("gpt-5-foo", "openai-chat")).isEmpty());
    }

    @Test
    void samplingParamsAreDroppedForReasoningModel() throws Exception {
        ModelCapabilities caps = caps("o3", "openai-chat");
        LlmRequest req = LlmRequest.builder().model("o3").user("hi").temperature(0.2).topP(0.9).build();
        ObjectNode body = (ObjectNode) JSON.readTree("""
            {"model":"o3","temperature":0.2,"top_p":0.9,"messages":[{"role":"user","content":"hi"}]}""");

        List<LossEvent> losses = applyRules(caps, req, body);

        // Both fields are removed from the body, with one dropped loss each, temperature first.
        assertFalse(body.has("temperature"));
        assertFalse(body.has("top_p"));
        assertEquals(List.of("openai_chat_reasoning_no_temperature", "openai_chat_reasoning_no_top_p"),
            losses.stream().map(LossEvent::reasonCode).toList());
        assertEquals(LossCategory.DROPPED, losses.getFirst().category());
        // The loss keeps the removed 0.2 as its source value and points at the native field.
        assertEquals(0.2, losses.getFirst().sourceValue().doubleValue());
        assertEquals("/temperature", losses.getFirst().nativePath());
    }

    @Test
    void conditionalSamplingFollowsEffortAndDiffersBetweenSurfaces() throws Exception {
        String json = """
            {"model":"gpt-5.4","temperature":0.2}""";
        // Each test case derives its request from this builder and parses a fresh body from json.
        LlmRequest.Builder base = LlmRequest.builder().model("gpt-5.4").user("hi").temperature(0.2);

        // Effort "none" turns reasoning off, so temperature stays on both surfaces.
        LlmRequest none = base.reasoningEffort("none").build();
        ObjectNode body = (ObjectNode) JSON.readTree(json);
        // No loss, and temperature stays in the body.
        assertTrue(applyRules(caps("gpt-5.4", "openai-chat"), none, body).isEmpty());
        assertTrue(body.has("temperature"));

        // Reasoning on without effort or budget: chat reads it as medium, responses keeps sampling
        // for a model that does not always reason.
        LlmRequest bare = base.reasoning(new ReasoningConfig(true, null, null, null, null)).build();
        body = (ObjectNode) JSON.readTree(json);
        // On chat, reasoning counts as on (medium), so temperature is dropped with exactly one
        // loss.
        assertEquals(1, applyRules(caps("gpt-5.4", "openai-chat"), bare, body).size());
        assertFalse(body.has("temperature"));
        body = (ObjectNode) JSON.readTree(json);
        // On responses, the same request keeps temperature and causes no loss.
        assertTrue(applyRules(caps("gpt-5.4", "openai-responses"), bare, body).isEmpty());
        assertTrue(body.has("temperature"));
    }

    @Test
    void gpt56ChatForcesEffortNoneWithToolsAndLacksMaxTier() throws Exception {
        ModelCapabilities chat = caps("gpt-5.6", "openai-chat");
        // The request asks for "max", while the body already carries "high" and a function tool.
        LlmRequest req = LlmRequest.builder().model("gpt-5.6").user("hi").reasoningEffort("max").build();
        ObjectNode body = (ObjectNode) JSON.readTree("""
            {"model":"gpt-5.6","reasoning_effort":"high","tools":[{"type":"function","function":{"name":"f"}}]}""");

        // The second wire rule, at index 1, forces effort to none; the test calls it directly, not
        // through applyRules.
        ConstraintRule effortRule = chat.constraints().get(1);
        assertInstanceOf(ChatFunctionToolsRequireEffortNone.class, effortRule);
        List<LossEvent> losses = effortRule.enforce(new ConstraintContext(req, body, "openai-chat", "gpt-5.6", chat));
        // The body's "high" is rewritten to "none", and the loss records both values.
        assertEquals("none", body.get("reasoning_effort").asText());
        assertEquals("high", losses.getFirst().sourceValue().asText());
        assertEquals("none", losses.getFirst().mappedValue().asText());

        // Chat drops the "max" tier, so max is clamped to xhigh there and kept on responses.
        ConstraintOutcome clamped = applyAll(chat, req);
        // On chat, "max" is clamped to the next lower tier, "xhigh", and the tier loss comes
        // first.
        assertEquals("xhigh", clamped.request().reasoning().effort());
        assertEquals("model_effort_tier_unsupported", clamped.losses().getFirst().reasonCode());
        // The responses profile offers "max", so the same request passes with no loss.
        assertTrue(applyAll(caps("gpt-5.6", "openai-responses"), req).losses().isEmpty());
    }

    @Test
    void reasoningBudgetBecomesEffortThenFitsTheModelTiers() {
        // A manual budget of 25000 with no effort given.
        LlmRequest req = LlmRequest.builder().model("gpt-5.1").user("hi").reasoningBudget(25000).build();

        ConstraintOutcome out = applyAll(caps("gpt-5.1", "openai-responses"), req);

        // 25000 maps to xhigh, which gpt-5.1 lacks, so it is clamped down to high.
        assertEquals(ReasoningConfig.ofEffort("high"), out.request().reasoning());
        // Two losses in chain order: the budget turned into an effort, then the effort clamped to
        // a tier.
        assertEquals(List.of(CoerceReasoningBudgetToEffort.REASON_CODE, "model_effort_tier_unsupported"),
            out.losses().stream().map(LossEvent::reasonCode).toList());
        // The first loss records the step from 25000 to "xhigh", before the tier clamp changes it
        // again.
        assertEquals(25000, out.losses().getFirst().sourceValue().intValue());
        assertEquals("xhigh", out.losses().getFirst().mappedValue().asText());
    }
}
