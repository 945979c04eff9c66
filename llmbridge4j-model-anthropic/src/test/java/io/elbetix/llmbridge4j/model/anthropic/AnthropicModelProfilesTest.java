/*
 * Tests that the Anthropic model profiles found by the service loader resolve from direct model
 * ids, and that their rules reshape requests as expected. Two kinds of rule are tested. Model
 * constraints rewrite the canonical LlmRequest and are chained by applyAll. Wire constraints edit
 * the native JSON body in place through a ConstraintContext and return their losses. Each test
 * resolves capabilities first, then builds a request, applies the rules, and checks the resulting
 * request or body together with the ordered reason codes of the recorded losses.
 */
package io.elbetix.llmbridge4j.model.anthropic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.capability.ConstraintContext;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.capability.model.ConstraintOutcome;
import io.elbetix.llmbridge4j.core.capability.model.ModelConstraint;
import io.elbetix.llmbridge4j.core.capability.model.ModelKey;
import io.elbetix.llmbridge4j.core.capability.model.ModelLookup;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfile;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfileResolver;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AnthropicModelProfilesTest {

    /**
     * Each test gets its own resolver, because JUnit creates a new instance of the class for every
     * test method by default.
     */
    private final ModelProfileResolver resolver =
        ModelProfileResolver.fromServiceLoader(getClass().getClassLoader(), false);

    /**
     * orElseThrow makes a test fail at once with NoSuchElementException when no profile matches
     * the id on the anthropic wire format, instead of failing later on a missing value.
     */
    private ModelCapabilities caps(String model) {
        return resolver.resolve(ModelLookup.direct(model, "anthropic")).orElseThrow().capabilities();
    }

    /**
     * The smallest valid request, with one user turn; callers add settings before build.
     */
    private static LlmRequest.Builder request(String model) {
        return LlmRequest.builder().model(model).user("hi");
    }

    /** Runs the profile's model constraints in order, each on the previous one's result. */
    private static ConstraintOutcome applyAll(ModelCapabilities caps, LlmRequest request) {
        // Losses are gathered in the order the constraints ran, so a test can assert on the order
        // of reason codes as well as on their presence.
        List<LossEvent> losses = new ArrayList<>();
        for (ModelConstraint c : caps.modelConstraints()) {
            ConstraintOutcome out = c.enforce(caps, request);
            // The next constraint receives this outcome's request, so a later rule sees whatever
            // earlier rules changed.
            request = out.request();
            losses.addAll(out.losses());
        }
        return new ConstraintOutcome(request, losses);
    }

    /**
     * Reduces an outcome to its reason codes so a whole ordered list can be compared in one
     * assertion.
     */
    private static List<String> reasons(ConstraintOutcome out) {
        return out.losses().stream().map(LossEvent::reasonCode).toList();
    }

    @Test
    void resolvesAnthropicModelsDiscoveredByServiceLoader() {
        // The alias keeps its id in the key, reasons by token budget, and has the
        // budget-versus-max-tokens rule as its first wire constraint.
        ModelProfile alias = resolver.resolve(ModelLookup.direct("claude-sonnet-4-5", "anthropic")).orElseThrow();
        assertEquals(new ModelKey("anthropic", "claude-sonnet-4-5"), alias.key());
        assertEquals("claude-sonnet-4-5", alias.capabilities().familyTag());
        assertEquals(ReasoningShape.TOKEN_BUDGET, alias.capabilities().reasoningShape());
        assertInstanceOf(ExtendedThinkingBudgetVsMaxTokens.class, alias.capabilities().constraints().getFirst());

        // A Bedrock id loses its "anthropic." prefix; a dated id outside the exact set falls to a prefix rule.
        assertEquals("claude-opus-4-6", caps("anthropic.claude-opus-4-6").familyTag());
        assertEquals("claude-opus-4-7", caps("claude-opus-4-7-20260101").familyTag());
        // An id that no Anthropic rule matches resolves to nothing rather than to a default
        // profile.
        assertTrue(resolver.resolve(ModelLookup.direct("gpt-4o", "anthropic")).isEmpty());
        // The lookup's key names another provider, so it is declined even though the id itself is
        // a Claude id.
        assertTrue(resolver.resolve(new ModelLookup("claude-opus-4-6", new ModelKey("google", "claude-opus-4-6"),
            "anthropic", DeploymentSurface.DIRECT)).isEmpty());
    }

    @Test
    void thinkingBudgetAboveOutputLimitRaisesMaxOutput() {
        ModelCapabilities caps = caps("claude-sonnet-4-5");
        // The budget of 8000 is twice the output limit of 4000, which forces the conflict.
        LlmRequest req = request("claude-sonnet-4-5").reasoningBudget(8000).maxOutputTokens(4000).build();

        ConstraintOutcome out = applyAll(caps, req);

        // The limit ends at 8001, one above the 8000 budget, so the budget must stay strictly
        // below the maximum output.
        assertEquals(8001, out.request().config().maxOutputTokens());
        assertEquals(List.of("model_max_output_raised_to_cover_reasoning_budget"), reasons(out));
        LossEvent loss = out.losses().getFirst();
        // The loss points at the canonical config path and records 4000 coerced to 8001.
        assertEquals("/config/max_output_tokens", loss.orPath());
        assertEquals(LossCategory.COERCED, loss.category());
        assertEquals(4000, loss.sourceValue().intValue());
        assertEquals(8001, loss.mappedValue().intValue());
    }

    @Test
    void wireRuleLiftsMaxTokensAboveThinkingBudget() throws Exception {
        // The profile is resolved through the "-latest" alias, while the body carries a dated id.
        ModelCapabilities caps = caps("claude-3-7-sonnet-latest");
        ObjectNode body = (ObjectNode) new ObjectMapper().readTree("""
            {"model":"claude-3-7-sonnet-20250219","max_tokens":2048,
             "thinking":{"type":"enabled","budget_tokens":2048}}""");
        LlmRequest req = request("claude-3-7-sonnet-20250219").build();

        // The rule changes max_tokens in the body directly and returns only the loss events.
        List<LossEvent> losses = caps.constraints().getFirst()
            .enforce(new ConstraintContext(req, body, "anthropic", "claude-3-7-sonnet-20250219", caps));

        // max_tokens equal to budget_tokens (2048) still counts as a conflict and is lifted to
        // 2049.
        assertEquals(2049, body.get("max_tokens").asInt());
        assertEquals(1, losses.size());
        assertEquals("anthropic_max_tokens_clamped_to_thinking_budget", losses.getFirst().reasonCode());
        assertEquals(2048, losses.getFirst().sourceValue().asInt());

        // Thinking switched off: nothing to keep below max_tokens.
        body.set("thinking", new ObjectMapper().readTree("{\"type\":\"disabled\"}"));
        body.put("max_tokens", 100);
        assertTrue(caps.constraints().getFirst()
            .enforce(new ConstraintContext(req, body, "anthropic", "m", caps)).isEmpty());
        // max_tokens stays at 100, even though 100 is well below the earlier budget.
        assertEquals(100, body.get("max_tokens").asInt());
    }

    @Test
    void adaptiveOnlyModelTurnsManualBudgetIntoEffortAndDropsSampling() {
        ModelCapabilities caps = caps("claude-opus-4-7");
        // A manual budget of 20000 with temperature and top_k, on a model that only thinks
        // adaptively.
        LlmRequest req = request("claude-opus-4-7").reasoningBudget(20000).temperature(0.5).topK(40).build();

        ConstraintOutcome out = applyAll(caps, req);

        // The 20000 budget comes out as enabled reasoning with effort "high" and no other field
        // set.
        assertEquals(new ReasoningConfig(true, "high", null, null, null), out.request().reasoning());
        // Both sampling fields were the whole config, so none is left.
        assertNull(out.request().config());
        // The order follows the constraint chain: the budget coercion first, then one sampling
        // loss per field, temperature before top_k.
        assertEquals(List.of(
            "model_manual_thinking_budget_coerced_to_effort",
            "model_sampling_unsupported_temperature",
            "model_sampling_unsupported_top_k"), reasons(out));
    }

    @Test
    void fableFamiliesKeepThinkingOnAndOnlyFable51RejectsForcedToolChoice() {
        // The same request (thinking disabled, tool choice naming "search") is sent to both
        // families to show where they differ.
        LlmRequest req = request("claude-fable-5").reasoning(ReasoningConfig.disabled())
            .toolChoiceNamed("search").build();

        ConstraintOutcome fable5 = applyAll(caps("claude-fable-5"), req);
        // Fable 5 turns the disabled setting into low effort and keeps the named tool choice.
        assertEquals(ReasoningConfig.ofEffort("low"), fable5.request().reasoning());
        assertInstanceOf(ToolChoice.Named.class, fable5.request().toolChoice());
        assertEquals(List.of("model_thinking_cannot_be_disabled"), reasons(fable5));

        ConstraintOutcome fable51 = applyAll(caps("claude-fable-5-1"), req);
        // Fable 5.1 also replaces the named choice with Auto and records it as a second loss, in
        // order after the thinking loss.
        assertInstanceOf(ToolChoice.Auto.class, fable51.request().toolChoice());
        assertEquals(List.of("model_thinking_cannot_be_disabled", "model_rejects_forced_tool_choice"), reasons(fable51));
        assertEquals("named:search", fable51.losses().get(1).sourceValue().asText());
    }

    @Test
    void tokenBudgetThinkingExcludesForcedToolAndLowSamplingButKeepsCarveOuts() {
        ModelCapabilities caps = caps("claude-sonnet-4-5");
        // Thinking by budget combined with a required tool choice and every sampling field, so
        // that both exclusion rules can fire.
        LlmRequest req = request("claude-sonnet-4-5").reasoningBudget(2048).maxOutputTokens(8000)
            .toolChoiceRequired().temperature(1.0).topP(0.95).topK(5).build();

        ConstraintOutcome out = applyAll(caps, req);

        // A required tool choice cannot coexist with thinking and falls back to Auto.
        assertInstanceOf(ToolChoice.Auto.class, out.request().toolChoice());
        // compareTo is used because BigDecimal.equals also compares scale; temperature 1.0 and
        // top_p 0.95 both pass unchanged.
        assertEquals(0, out.request().config().temperature().compareTo(BigDecimal.ONE));
        assertEquals(0, out.request().config().topP().compareTo(new BigDecimal("0.95")));
        // Only top_k is removed; it is the one sampling field that thinking excludes here.
        assertNull(out.request().config().topK());
        assertEquals(List.of("model_thinking_excludes_forced_tool_choice", "model_thinking_excludes_top_k"), reasons(out));

        // Effort "none" switches thinking off, so neither rule fires.
        LlmRequest off = req.update(b -> b.reasoning(new ReasoningConfig(true, "none", null, null, null)));
        // With reasoning effectively off, the same sampling and tool settings pass without any
        // loss.
        assertTrue(applyAll(caps, off).losses().isEmpty());
    }
}
