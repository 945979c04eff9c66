/*
 * Tests the Gemini profiles found by the service loader: how ids resolve to google keys and family
 * tags, the wire rule that adds thought signatures to function calls of the current turn, and the
 * model constraint that rounds reasoning effort to a tier the model offers. The wire rule edits a
 * parsed JSON body in place and returns losses. The tier constraint returns a new request.
 */
package io.elbetix.llmbridge4j.model.gemini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.capability.ConstraintContext;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.model.ConstraintOutcome;
import io.elbetix.llmbridge4j.core.capability.model.ModelKey;
import io.elbetix.llmbridge4j.core.capability.model.ModelLookup;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfile;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfileResolver;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.List;

import org.junit.jupiter.api.Test;

class GeminiModelProfilesTest {

    private final ModelProfileResolver resolver =
        ModelProfileResolver.fromServiceLoader(getClass().getClassLoader(), false);

    /**
     * Every lookup here uses the gemini wire format, so ids from other providers must come back
     * empty.
     */
    private ModelCapabilities caps(String model) {
        return resolver.resolve(ModelLookup.direct(model, "gemini")).orElseThrow().capabilities();
    }

    @Test
    void resolvesGeminiModelsDiscoveredByServiceLoader() {
        // The "models/" prefix is stripped for the key, whose provider is google, and the family
        // tag drops the "-preview" suffix.
        ModelProfile pinned = resolver.resolve(ModelLookup.direct("models/gemini-3-pro-preview", "gemini")).orElseThrow();
        assertEquals(new ModelKey("google", "gemini-3-pro-preview"), pinned.key());
        assertEquals("gemini-3-pro", pinned.capabilities().familyTag());
        // Gemini 3 models carry the signature rule as their first wire constraint.
        assertInstanceOf(RequireThoughtSignature.class, pinned.capabilities().constraints().getFirst());

        // The flash-lite rule is ordered ahead of the flash rule; 2.x models carry no signature rule.
        assertEquals("gemini-3.5-flash-lite", caps("gemini-3.5-flash-lite-preview").familyTag());
        // Gemini 2.5 flash has no wire rules at all, not merely no signature rule.
        assertTrue(caps("gemini-2.5-flash").constraints().isEmpty());
        // A Claude id on the gemini wire format resolves to nothing.
        assertTrue(resolver.resolve(ModelLookup.direct("claude-opus-4-6", "gemini")).isEmpty());
    }

    @Test
    void functionCallOfTheCurrentTurnWithoutThoughtSignatureGetsPlaceholder() throws Exception {
        ModelCapabilities caps = caps("gemini-3-pro");
        // 0: earlier user text, 1: unsigned call of an earlier turn, 2: user text starting this turn,
        // 3: unsigned call, 4: function result (stays in the turn), 5: signed call.
        ObjectNode body = (ObjectNode) new ObjectMapper().readTree("""
            {"contents":[
              {"role":"user","parts":[{"text":"weather?"}]},
              {"role":"model","parts":[{"functionCall":{"name":"w","args":{}}}]},
              {"role":"user","parts":[{"text":"and tomorrow?"}]},
              {"role":"model","parts":[{"text":"checking"},{"functionCall":{"name":"w","args":{}}}]},
              {"role":"user","parts":[{"functionResponse":{"name":"w","response":{}}}]},
              {"role":"model","parts":[{"functionCall":{"name":"w","args":{}},"thoughtSignature":"sig"}]}
            ]}""");
        // The canonical request only supplies context; every assertion reads the body.
        LlmRequest req = LlmRequest.builder().model("gemini-3-pro").user("and tomorrow?").build();

        // The rule writes the placeholder into the body itself; the returned list holds one event
        // per inserted signature.
        List<LossEvent> losses = caps.constraints().getFirst()
            .enforce(new ConstraintContext(req, body, "gemini", "gemini-3-pro", caps));

        // Only the function call part (index 1) of the current turn's message receives the
        // placeholder; the text part before it is left alone.
        assertEquals(RequireThoughtSignature.PLACEHOLDER,
            body.at("/contents/3/parts/1/thoughtSignature").asText());
        // This call comes before the user text at index 2 that opens the current turn, so it stays
        // unsigned.
        assertFalse(body.at("/contents/1/parts/0").has("thoughtSignature"));
        // An existing signature is never overwritten by the placeholder.
        assertEquals("sig", body.at("/contents/5/parts/0/thoughtSignature").asText());
        assertEquals(1, losses.size());
        LossEvent loss = losses.getFirst();
        assertEquals(LossCategory.COERCED, loss.category());
        assertEquals(RequireThoughtSignature.REASON_CODE, loss.reasonCode());
        assertEquals("/contents/3/parts/1/thoughtSignature", loss.nativePath());
        // There was no value before, so the source is null, and the native path points at the
        // inserted field.
        assertNull(loss.sourceValue());
        assertEquals(RequireThoughtSignature.PLACEHOLDER, loss.mappedValue().asText());
    }

    @Test
    void effortOutsideTheModelTiersIsRoundedToASupportedTier() {
        // "minimal" is an effort tier that gemini-3-pro lacks.
        LlmRequest minimal = LlmRequest.builder().model("gemini-3-pro").user("hi").reasoningEffort("minimal").build();

        ConstraintOutcome pro = caps("gemini-3-pro").modelConstraints().getFirst().enforce(caps("gemini-3-pro"), minimal);
        // On gemini-3-pro, "minimal" rounds up to "low" and reports the tier as unsupported.
        assertEquals("low", pro.request().reasoning().effort());
        assertEquals("model_effort_tier_unsupported", pro.losses().getFirst().reasonCode());

        // Gemma offers only minimal and high: medium rounds up to high, minimal is kept.
        ModelCapabilities gemma = caps("gemma-4-31b-it");
        // update makes a copy of the minimal request with the effort changed to "medium".
        LlmRequest medium = minimal.update(b -> b.reasoningEffort("medium"));
        assertEquals("high", gemma.modelConstraints().getFirst().enforce(gemma, medium).request().reasoning().effort());
        // A tier the model offers passes unchanged, with no loss.
        assertTrue(gemma.modelConstraints().getFirst().enforce(gemma, minimal).losses().isEmpty());
    }
}
