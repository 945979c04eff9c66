/*
 * Implements ProviderAdapter with the canonical model as its own wire format, for tests of the
 * bridge pipeline. Requests and responses cross the boundary as Jackson trees converted by one
 * shared mapper. Streams carry one JSON-encoded OrEvent per element, and capability lookup answers
 * for every model id. It never adds to a loss collector, so any loss a test observes comes from
 * the bridge or from a subclass.
 */
package io.elbetix.llmbridge4j.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;
import io.elbetix.llmbridge4j.core.or.v1.spi.StreamEgressSpec;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Test adapter whose native format is the canonical JSON itself, so the core's pipeline can run
 * without a provider module. Every model is known, with a non-reasoning profile.
 */
class CanonicalJsonAdapter implements ProviderAdapter {

    static final String ID = "canonical-json";
    private static final ObjectMapper MAPPER = LlmBridge4jMapper.create();

    @Override
    public String providerId() {
        return ID;
    }

    @Override
    public String displayName() {
        return "Canonical JSON (test)";
    }

    @Override
    public ShapedRequest prepareNative(LlmRequest request, EmissionContext ctx) {
        // The model id passes through unchanged and the body is the request's own tree, with an
        // empty map and no loss events; subclasses override this to add losses.
        return new ShapedRequest(request.model(), MAPPER.valueToTree(request), Map.of(), List.of());
    }

    @Override
    public LlmRequest toCanonical(JsonNode nativeRequest, List<LossEvent> lossCollector) {
        return read(nativeRequest, LlmRequest.class);
    }

    @Override
    public LlmResponse toCanonicalResponse(JsonNode nativeResponse, List<LossEvent> lossCollector) {
        return read(nativeResponse, LlmResponse.class);
    }

    @Override
    public JsonNode fromCanonicalResponse(LlmResponse response, List<LossEvent> lossCollector) {
        return MAPPER.valueToTree(response);
    }

    @Override
    public FlowableTransformer<String, OrEvent> streamToCanonical() {
        // Each element must be one complete JSON event; readValue's checked exception is allowed
        // because RxJava's map function may throw, and it reaches the subscriber as an error.
        return lines -> lines.map(line -> MAPPER.readValue(line, OrEvent.class));
    }

    @Override
    public FlowableTransformer<OrEvent, String> streamFromCanonical(StreamEgressSpec spec) {
        return events -> events.map(MAPPER::writeValueAsString);
    }

    @Override
    public Optional<ModelCapabilities> resolveCapabilities(String modelId) {
        // Every model id, known or not, gets the same non-reasoning profile.
        return Optional.of(ModelCapabilities.nonReasoning("test").build());
    }

    private static <T> T read(JsonNode json, Class<T> type) {
        try {
            return MAPPER.treeToValue(json, type);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            // JsonProcessingException is an IOException, so it is wrapped unchecked for the
            // interface methods that declare no checked exception.
            throw new UncheckedIOException(e);
        }
    }
}
