/*
 * Exercises LlmBridge end to end with CanonicalJsonAdapter as the only provider, so emitted bodies
 * can be read straight back into LlmRequest and inspected. Each test builds its own bridge and
 * ingests a request into a BodyEnvelope. It then applies one step, such as redact, gate or a
 * policy action, and emits to the same provider id through emitted. The last test plugs in
 * OpenTelemetry SDK providers backed by in-memory readers to check the spans and the loss counter
 * the pipeline records.
 */
package io.elbetix.llmbridge4j.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.envelope.BodyEmitResult;
import io.elbetix.llmbridge4j.core.envelope.BodyEnvelope;
import io.elbetix.llmbridge4j.core.fidelity.FidelityConfig;
import io.elbetix.llmbridge4j.core.fidelity.FidelityPolicy;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.modality.GateAction;
import io.elbetix.llmbridge4j.core.modality.GateDirection;
import io.elbetix.llmbridge4j.core.modality.Modality;
import io.elbetix.llmbridge4j.core.modality.ModalityBlockedException;
import io.elbetix.llmbridge4j.core.modality.ModalityGatingConfig;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.policy.action.PolicyAction;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;
import io.elbetix.llmbridge4j.core.telemetry.OtelBridgeTelemetry;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.data.LongPointData;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.reactivex.rxjava3.core.Flowable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LlmBridgeTest {

    private static final ObjectMapper MAPPER = LlmBridge4jMapper.create();
    /**
     * Holds one key-like token, one email address and one card number, so each redaction selection
     * can be checked to remove its own kind and leave the others.
     */
    private static final String SECRETS = "key sk-proj-a1B2c3D4e5F6g7H8i9J0kLmN, mail jane.doe@example.com, card 4111 1111 1111 1111";

    private static LlmRequest request(String text) {
        return LlmRequest.builder().model("m").user(text).build();
    }

    private static String userText(LlmRequest request) {
        // Assumes the first input item is a MessageItem whose first part is text, as request
        // builds it; another item type fails with ClassCastException.
        return ContentPart.textOf(((MessageItem) request.input().getFirst()).content().getFirst());
    }

    private static LlmRequest emitted(BodyEnvelope<LlmRequest> envelope, LlmBridge bridge) throws Exception {
        // Emits to the canonical adapter's own id and fails unless the result is Translated.
        // Because that adapter's native body is canonical JSON, the body decodes back into an
        // LlmRequest.
        var result = envelope.emit(CanonicalJsonAdapter.ID, bridge);
        JsonNode body = assertInstanceOf(BodyEmitResult.Translated.class, result).emission().body();
        return MAPPER.treeToValue(body, LlmRequest.class);
    }

    @Test
    void buildsWithoutAdaptersAndRefusesPolicyWithFidelityConfig() {
        // With no adapters registered, providerIds is empty and adapter() throws
        // IllegalArgumentException for an unknown id. Setting policy together with fidelityConfig
        // is rejected at build with IllegalStateException.
        LlmBridge bridge = LlmBridge.builder().build();
        assertEquals(List.of(), bridge.providerIds());
        assertFalse(bridge.hasProvider("openai-chat"));
        assertThrows(IllegalArgumentException.class, () -> bridge.adapter("openai-chat"));
        assertThrows(IllegalStateException.class, () -> LlmBridge.builder()
            .policy(FidelityPolicy.LOSSLESS_SAME_PROVIDER_PREFERRED)
            .fidelityConfig(FidelityConfig.defaults())
            .build());
    }

    @Test
    void redactsSecretsOrPiiBySelection() throws Exception {
        LlmBridge secrets = LlmBridge.builder().adapter(new CanonicalJsonAdapter()).redactions(List.of("secrets")).build();
        BodyEnvelope<LlmRequest> envelope = secrets.ingestCanonical(CanonicalJsonAdapter.ID, request(SECRETS));
        // Exactly one loss: the secrets selection finds the key and nothing else in SECRETS.
        List<LossEvent> losses = envelope.redact(secrets);
        String text = userText(emitted(envelope, secrets));
        assertFalse(text.contains("sk-proj-"), text);
        assertTrue(text.contains("jane.doe@example.com"), text);
        assertEquals(1, losses.size());

        LlmBridge pii = LlmBridge.builder().adapter(new CanonicalJsonAdapter()).redactions(List.of("pii")).build();
        BodyEnvelope<LlmRequest> piiEnvelope = pii.ingestCanonical(CanonicalJsonAdapter.ID, request(SECRETS));
        // The pii selection removes the email and the card number but keeps the key, the mirror
        // image of the secrets case.
        piiEnvelope.redact(pii);
        String piiText = userText(emitted(piiEnvelope, pii));
        assertTrue(piiText.contains("sk-proj-"), piiText);
        assertFalse(piiText.contains("jane.doe@example.com") || piiText.contains("4111 1111 1111 1111"), piiText);

        // An unknown redaction name fails at build time, before any request is made.
        assertThrows(IllegalArgumentException.class, () -> LlmBridge.builder().redactions(List.of("no-such-detector")).build());
    }

    @Test
    void gatesImagesInRequestsAndStreams() {
        // One user message with a text part and an image URL part; gating is expected to remove
        // only the image.
        LlmRequest withImage = LlmRequest.builder().model("m")
            .user(c -> c.text("look").image("https://example.com/cat.png")).build();
        LlmBridge strip = LlmBridge.builder().adapter(new CanonicalJsonAdapter())
            .modalityGating(ModalityGatingConfig.builder().gate(Modality.IMAGE, GateAction.STRIP, GateDirection.BOTH).build())
            .build();
        BodyEnvelope<LlmRequest> envelope = strip.ingestCanonical(CanonicalJsonAdapter.ID, withImage);
        // STRIP with BOTH removes the image from the input and reports one loss for it.
        List<LossEvent> losses = envelope.gate(strip);
        assertEquals(1, losses.size());
        assertTrue(((MessageItem) envelope.artifact().orPayload().input().getFirst()).content().stream()
            .noneMatch(p -> p instanceof ContentPart.InputImage));

        LlmBridge reject = LlmBridge.builder().adapter(new CanonicalJsonAdapter())
            .modalityGating(ModalityGatingConfig.builder().gate(Modality.IMAGE, GateAction.REJECT, GateDirection.INPUT).build())
            .build();
        // REJECT on the input direction throws when gate runs, rather than dropping the part.
        assertThrows(ModalityBlockedException.class,
            () -> reject.ingestCanonical(CanonicalJsonAdapter.ID, withImage).gate(reject));

        // An assistant message with inline image data; the same STRIP/BOTH bridge is applied to
        // the output stream through gateStream.
        MessageItem imageMessage = new MessageItem("msg", MessageItem.Role.ASSISTANT,
            List.of(new ContentPart.OutputImage(null, "AAAA", "image/png", null)), ItemStatus.COMPLETED, null, null);
        List<OrEvent> gated = Flowable.<OrEvent>just(new OrEvent.OutputItemDone(0, imageMessage))
            .compose(strip.gateStream()).toList().blockingGet();
        MessageItem out = (MessageItem) ((OrEvent.OutputItemDone) gated.getFirst()).item();
        // The OutputItemDone event still arrives, but its message no longer holds an OutputImage
        // part.
        assertTrue(out.content().stream().noneMatch(p -> p instanceof ContentPart.OutputImage));
    }

    @Test
    void appliesPolicyActionBeforeEmission() throws Exception {
        LlmBridge bridge = LlmBridge.builder().adapter(new CanonicalJsonAdapter()).build();
        // applyAction returns the envelope that is emitted later, so the action takes effect
        // before emission.
        BodyEnvelope<LlmRequest> envelope = bridge.ingestCanonical(CanonicalJsonAdapter.ID, request("hello"))
            .applyAction(new PolicyAction.AppendSystemText("be brief"));
        // The request has no instructions of its own, so the appended system text is the whole
        // instructions value.
        assertEquals("be brief", emitted(envelope, bridge).instructions());
    }

    @Test
    void recordsSpansThroughOpenTelemetry() throws Exception {
        // An in-memory span exporter and metric reader let the test read what the telemetry
        // recorded without any backend.
        InMemorySpanExporter exporter = InMemorySpanExporter.create();
        // SimpleSpanProcessor exports each span as it ends, so finished spans can be read right
        // after emission without a flush.
        SdkTracerProvider tracerProvider = SdkTracerProvider.builder()
            .addSpanProcessor(SimpleSpanProcessor.create(exporter)).build();
        InMemoryMetricReader metrics = InMemoryMetricReader.create();
        SdkMeterProvider meterProvider = SdkMeterProvider.builder().registerMetricReader(metrics).build();
        // An emitter that reports one loss for each request it shapes.
        var lossy = new CanonicalJsonAdapter() {
            // The subclass inherits ID, so it registers under canonical-json and emitted still
            // targets it.
            @Override
            public ShapedRequest prepareNative(LlmRequest request, EmissionContext ctx) {
                ShapedRequest shaped = super.prepareNative(request, ctx);
                // Adds one dropped loss for /config/seed to every shaped request; the counter
                // check at the end expects exactly this one.
                return new ShapedRequest(shaped.modelId(), shaped.body(), Map.of(),
                    List.of(LossEvent.dropped(ID, "/config/seed", "test_no_seed", null, PathDomain.CANONICAL, Phase.EGRESS)));
            }
        };
        LlmBridge bridge = LlmBridge.builder().adapter(lossy)
            .telemetry(new OtelBridgeTelemetry(tracerProvider.get("test"), meterProvider.get("test"), null)).build();
        // Goes through ingestRequest with a native body; for this adapter the native form is the
        // request's canonical JSON tree.
        JsonNode nativeRequest = MAPPER.valueToTree(request("hi"));
        emitted(bridge.ingestRequest(CanonicalJsonAdapter.ID, nativeRequest)
            .applyAction(new PolicyAction.AppendSystemText("x")), bridge);
        // Only requires both the translate and the to_native span among those finished; other
        // spans may be present too.
        List<String> names = exporter.getFinishedSpanItems().stream().map(SpanData::getName).toList();
        assertTrue(names.contains("llmbridge.request.translate"), names.toString());
        // The metric check that follows sums every point of llmbridge.fidelity.loss_events, so the
        // single loss must be counted once across all attribute sets.
        assertTrue(names.contains("llmbridge.request.to_native"), names.toString());
        // The request emission's egress loss is counted.
        assertEquals(1, metrics.collectAllMetrics().stream()
            .filter(m -> m.getName().equals("llmbridge.fidelity.loss_events"))
            .flatMap(m -> m.getLongSumData().getPoints().stream()).mapToLong(LongPointData::getValue).sum());
    }
}
