package io.elbetix.llmbridge4j.core.modality;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.BridgeFidelityEnvelope;
import io.elbetix.llmbridge4j.core.fidelity.CanonicalArtifact;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.LossKind;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.fidelity.ProviderSnapshot;
import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.ErrorPayload;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ProviderItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.telemetry.BridgeTelemetry;
import io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Content gating by {@link Modality}. For every modality a {@link ModalityGate}
 * declares which {@link GateDirection direction(s)} it applies to and a
 * {@link GateAction action}. A part without a modality, a modality with no gate
 * entry, or a gate whose direction does not cover the given direction passes
 * unchanged.
 *
 * <p><b>Where each direction is enforced:</b>
 * <ul>
 *   <li>{@link #gate(CanonicalArtifact)} — inbound request {@code input}
 *       (incl. {@code FunctionCallOutputItem} outputs). Call before send.</li>
 *   <li>{@link #gateResponse(CanonicalArtifact)} — outbound response
 *       {@code output} (non-streaming model output).</li>
 *   <li>{@link #gateStream(ModalityGatingConfig)} — outbound {@code OrEvent}
 *       streaming content (output only), returned as a stream transformer.</li>
 * </ul>
 *
 * <h3>Field contract</h3>
 * <ul>
 *   <li><b>config:</b> the constructor default config, or — when per-request
 *       overrides are enabled — the {@code bridge:modality_gates} metadata node,
 *       taken as-is when relaxation is allowed and otherwise merged with the
 *       default keeping the most restrictive gates.</li>
 *   <li><b>strip:</b> drops only gated content parts; if all parts of a
 *       message or function call output are stripped an explicit placeholder
 *       text part is emitted so it is never empty. Each strip appends a
 *       {@link LossEvent} of category {@link LossCategory#MODALITY_BLOCKED}
 *       with dimension {@code modality:<name>} and
 *       {@link LossKind#INTENTIONAL_REDUCTION}, and the stripped values are
 *       scrubbed from provider snapshots.</li>
 *   <li><b>reject:</b> on the input/output paths throws
 *       {@link ModalityBlockedException} carrying the first blocked modality and
 *       the {@link GateDirection} it was blocked on. The whole request/response
 *       is scanned before any item is rebuilt. On the stream path a reject ends
 *       the stream with a terminal {@code error} event.</li>
 *   <li><b>per-request override:</b> the {@code bridge:modality_gates} metadata
 *       key is consumed, removed from the payload metadata, and the
 *       {@code modality_gates}/{@code bridge:modality_gates} fields are removed
 *       from the native request/response of provider snapshots.</li>
 *   <li><b>telemetry:</b> every strip and reject is recorded tagged by
 *       provider, modality, action and direction.</li>
 * </ul>
 */
public final class ModalityGatingEngine {

    /** Native payload field carrying the gate override. */
    private static final String NATIVE_MODALITY_GATES = "modality_gates";

    /**
     * Used for loss-event and metric attribution when no origin provider id is available.
     */
    private static final String GATING_PROVIDER_ID = "llmbridge-modality-gating";

    private final ModalityGatingConfig defaultConfig;
    private final BridgeTelemetry telemetry;
    private final boolean allowOverrides;
    private final boolean allowRelaxation;

    /** Gates nothing by default ({@code defaultConfig} allows everything); overrides on, relaxation off. */
    public ModalityGatingEngine() {
        this(ModalityGatingConfig.ALLOW_ALL);
    }

    /** No telemetry; overrides on, relaxation off. */
    public ModalityGatingEngine(ModalityGatingConfig defaultConfig) {
        this(defaultConfig, BridgeTelemetry.NOOP, true, false);
    }

    public ModalityGatingEngine(
        ModalityGatingConfig defaultConfig,
        BridgeTelemetry telemetry,
        boolean allowOverrides,
        boolean allowRelaxation
    ) {
        // Both collaborators are required. Use BridgeTelemetry.NOOP to turn metrics off instead of
        // passing null.
        this.defaultConfig = Objects.requireNonNull(defaultConfig, "defaultConfig");
        this.telemetry = Objects.requireNonNull(telemetry, "telemetry");
        this.allowOverrides = allowOverrides;
        this.allowRelaxation = allowRelaxation;
    }

    /** The configured default gate table. */
    public ModalityGatingConfig defaultConfig() {
        return defaultConfig;
    }

    /**
     * Gates caller-supplied input (request {@code input}) against the default
     * config, or a per-request override from the request's
     * {@code bridge:modality_gates} metadata. Strips a gated content part, or
     * rejects on the first gated one. Apply to the request artifact before send,
     * symmetrical to {@link #gateResponse(CanonicalArtifact)} on the response side.
     */
    public CanonicalArtifact<LlmRequest> gate(CanonicalArtifact<LlmRequest> artifact) {
        Objects.requireNonNull(artifact, "artifact");
        LlmRequest request = artifact.orPayload();
        Map<String, JsonNode> metadata = request.metadata();
        // The override is read from the metadata before the key is removed. A JSON null override
        // counts as present here, so the key is still consumed.
        JsonNode override = metadata == null ? null : metadata.get("bridge:modality_gates");
        ModalityGatingConfig effective = effectiveConfig(override);
        CanonicalArtifact<LlmRequest> stripped = override == null
            ? artifact
            : artifact.withPayload(request.update(b -> b.metadata(ReservedMetadataKeys.stripKey(metadata, "bridge:modality_gates"))));
        // Runs whenever the key was present, even when overrides are disabled and the default
        // config wins. The control field never survives in the payload or in snapshots. The
        // request path cleans only nativeRequest, the response path only nativeResponse.
        if (override != null) {
            stripped = stripConsumedOverrideFromSnapshots(stripped, true);
        }
        // An allow-all effective config returns this artifact as it is, but with the override
        // already consumed.
        return gate(stripped, effective);
    }

    /**
     * Gates a generated response (response {@code output}) against the default
     * config, or a per-request override from the response's
     * {@code bridge:modality_gates} metadata, using the same resolution rule as
     * the request side. For streamed output use
     * {@link #gateStream(ModalityGatingConfig)}.
     */
    public CanonicalArtifact<LlmResponse> gateResponse(CanonicalArtifact<LlmResponse> artifact) {
        Objects.requireNonNull(artifact, "artifact");
        LlmResponse response = artifact.orPayload();
        Map<String, JsonNode> metadata = response.metadata();
        JsonNode override = metadata == null ? null : metadata.get("bridge:modality_gates");
        ModalityGatingConfig effective = effectiveConfig(override);
        CanonicalArtifact<LlmResponse> stripped = override == null
            ? artifact
            : artifact.withPayload(response.update(b -> b.metadata(ReservedMetadataKeys.stripKey(metadata, "bridge:modality_gates"))));
        if (override != null) {
            stripped = stripConsumedOverrideFromSnapshots(stripped, false);
        }
        return gateResponse(stripped, effective);
    }

    /**
     * Resolves the effective config for one request: the default unless
     * per-request overrides are enabled and a non-null override is present, in
     * which case the override is used as-is when relaxation is allowed, or
     * merged with the default keeping the most restrictive gates otherwise.
     */
    private ModalityGatingConfig effectiveConfig(@Nullable JsonNode override) {
        // A missing key and a JSON null override both fall back to the default.
        if (override == null || override.isNull()) {
            return defaultConfig;
        }
        if (!allowOverrides) {
            return defaultConfig;
        }
        ModalityGatingConfig parsed = ModalityGatingConfig.fromMetadataNode(override);
        // Without relaxation the override can only tighten the default: the merge keeps the most
        // restrictive gate per modality.
        return allowRelaxation ? parsed : defaultConfig.mergeMostRestrictive(parsed);
    }

    /**
     * Gates the caller-supplied input items, returning the artifact with gated
     * content removed; an emptied message keeps its id/role/status/phase with a
     * single placeholder text part. Each stripped part emits a
     * {@link LossEvent}; stripped values are scrubbed from provider
     * snapshots. Throws on the first rejected modality.
     */
    public CanonicalArtifact<LlmRequest> gate(CanonicalArtifact<LlmRequest> artifact, ModalityGatingConfig cfg) {
        Objects.requireNonNull(artifact, "artifact");
        Objects.requireNonNull(cfg, "cfg");
        // Allow-all skips both the reject scan and the rebuild, returning the same artifact
        // instance.
        if (cfg.isAllowAll()) {
            return artifact;
        }
        LlmRequest request = artifact.orPayload();
        String providerId = originProvider(artifact);
        // Reject scan runs over every item before anything is rebuilt. A rejected request
        // therefore records only the single reject metric: no strip metrics, loss events or
        // snapshot scrubbing happen for it.
        rejectFirstBlocked(request.input(), cfg, GateDirection.INPUT, providerId);
        List<LossEvent> events = new ArrayList<>();
        Set<String> blockedValues = new LinkedHashSet<>();
        List<Item> rebuilt = stripItems(
            request.input(), "/input", cfg, GateDirection.INPUT, providerId, ModalityGatingEngine::inputPlaceholder, events, blockedValues);
        return finish(artifact, events, blockedValues, () -> request.update(b -> b.input(rebuilt)));
    }

    /**
     * Gates the generated response output items, returning the artifact with
     * gated content removed (emptied message keeps a placeholder text part).
     * Each stripped part emits a {@link LossEvent}; stripped values are scrubbed
     * from provider snapshots. Throws on the first rejected modality.
     * Stream-time enforcement runs through {@link #gateStream(ModalityGatingConfig)}.
     */
    public CanonicalArtifact<LlmResponse> gateResponse(CanonicalArtifact<LlmResponse> artifact, ModalityGatingConfig cfg) {
        Objects.requireNonNull(artifact, "artifact");
        Objects.requireNonNull(cfg, "cfg");
        if (cfg.isAllowAll()) {
            return artifact;
        }
        LlmResponse response = artifact.orPayload();
        String providerId = originProvider(artifact);
        rejectFirstBlocked(response.output(), cfg, GateDirection.OUTPUT, providerId);
        List<LossEvent> events = new ArrayList<>();
        Set<String> blockedValues = new LinkedHashSet<>();
        List<Item> rebuilt = stripItems(
            response.output(), "/output", cfg, GateDirection.OUTPUT, providerId, ModalityGatingEngine::outputPlaceholder, events, blockedValues);
        return finish(artifact, events, blockedValues, () -> response.update(b -> b.output(rebuilt)));
    }

    /**
     * Returns a transformer that gates a stream of {@link OrEvent streaming
     * events} against {@code cfg}. Output direction only. A matched
     * {@code strip} gate replaces the blocked part with a placeholder text part
     * and suppresses the later events of its slot; a matched {@code reject}
     * emits a terminal {@code error} event and ends the stream there. Source
     * items are never mutated; changed items are rebuilt. Allow-all config
     * returns the upstream unchanged.
     */
    public FlowableTransformer<OrEvent, OrEvent> gateStream(ModalityGatingConfig cfg) {
        Objects.requireNonNull(cfg, "cfg");
        if (cfg.isAllowAll()) {
            return upstream -> upstream;
        }
        // defer builds a fresh StreamGate per subscription, so strippedSlots and the rejected flag
        // are never shared between subscribers or carried into a resubscription.
        return upstream -> Flowable.defer(() -> new StreamGate(cfg).apply(upstream));
    }

    /** Placeholder text part standing in for stripped input content. */
    private static ContentPart inputPlaceholder(Modality firstBlocked) {
        return new ContentPart.InputText(placeholderText(firstBlocked), null);
    }

    private static ContentPart outputPlaceholder(Modality firstBlocked) {
        return new ContentPart.OutputText(placeholderText(firstBlocked), null, null, null);
    }

    private static String placeholderText(Modality modality) {
        // The text carries the modality's string form, so consumers can tell which modality was
        // removed.
        return "[MODALITY_BLOCKED:" + modality + "]";
    }

    /** Two-pass: throw on the first rejected modality anywhere, before any rebuild. */
    private void rejectFirstBlocked(List<Item> items, ModalityGatingConfig cfg, GateDirection direction, String providerId) {
        for (Item item : items) {
            for (ContentPart part : contentPartsOf(item)) {
                ModalityGate gate = gateFor(part, cfg, direction);
                if (gate != null && gate.action() == GateAction.REJECT) {
                    recordGated(providerId, gate.modality(), GateAction.REJECT, direction);
                    throw new ModalityBlockedException(gate.modality(), direction);
                }
            }
        }
    }

    /** The content parts an item carries, or none for non-content items. */
    public static List<ContentPart> contentPartsOf(Item item) {
        return switch (item) {
            case MessageItem m -> m.content();
            // Only a Parts output carries content parts. Any other output value is never gated.
            case FunctionCallOutputItem f ->
                f.outputValue() instanceof FunctionCallOutputValue.Parts p ? p.parts() : List.of();
            case ReasoningItem r -> {
                // A null content list yields the summary alone. Otherwise summary parts come
                // first, then content parts, copied into a new list so neither source list is
                // changed.
                if (r.content() == null) {
                    yield r.summary();
                }
                List<ContentPart> all = new ArrayList<>(r.summary());
                all.addAll(r.content());
                yield all;
            }
            case FunctionCallItem ignored -> List.of();
            case ItemReferenceItem ignored -> List.of();
            case HostedToolCallItem ignored -> List.of();
            case ProviderItem ignored -> List.of();
        };
    }

    @FunctionalInterface
    private interface PlaceholderFactory {
        ContentPart create(Modality firstBlocked);
    }

    private List<Item> stripItems(
        List<Item> items,
        String basePath,
        ModalityGatingConfig cfg,
        GateDirection direction,
        String providerId,
        PlaceholderFactory placeholder,
        List<LossEvent> events,
        Set<String> blockedValues
    ) {
        // Output keeps one entry per input item, in the same order, so item indices in paths stay
        // valid.
        List<Item> rebuilt = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            rebuilt.add(gateItem(items.get(i), basePath + "/" + i, cfg, direction, providerId, placeholder, events, blockedValues));
        }
        return rebuilt;
    }

    private Item gateItem(
        Item item,
        String itemPath,
        ModalityGatingConfig cfg,
        GateDirection direction,
        String providerId,
        PlaceholderFactory placeholder,
        List<LossEvent> events,
        Set<String> blockedValues
    ) {
        return switch (item) {
            case MessageItem m -> {
                GateOutcome o = gateContentList(m.content(), itemPath + "/content", cfg, direction, providerId, events, blockedValues);
                if (!o.changed()) {
                    yield m;
                }
                yield new MessageItem(
                    m.id(),
                    m.role(),
                    withPlaceholderIfEmpty(o, placeholder),
                    m.status(),
                    m.phase(),
                    m.providerMetadata()
                );
            }
            // The guarded Parts case must precede the unguarded FunctionCallOutputItem case below,
            // or it could never match.
            case FunctionCallOutputItem f when f.outputValue() instanceof FunctionCallOutputValue.Parts parts -> {
                GateOutcome o = gateContentList(parts.parts(), itemPath + "/output", cfg, direction, providerId, events, blockedValues);
                if (!o.changed()) {
                    yield f;
                }
                List<ContentPart> kept = withPlaceholderIfEmpty(o, placeholder);
                yield new FunctionCallOutputItem(
                    f.id(),
                    f.callId(),
                    FunctionCallOutputValue.of(kept),
                    f.status(),
                    f.providerMetadata()
                );
            }
            case FunctionCallOutputItem f -> f; /* non-parts output carries no content parts */
            case ReasoningItem r -> {
                // Reasoning lists get no placeholder here. A fully stripped summary or content
                // becomes an empty list, unlike messages and function call outputs.
                GateOutcome summary = gateContentList(r.summary(), itemPath + "/summary", cfg, direction, providerId, events, blockedValues);
                GateOutcome content = r.content() == null
                    ? null
                    : gateContentList(r.content(), itemPath + "/content", cfg, direction, providerId, events, blockedValues);
                if (!summary.changed() && (content == null || !content.changed())) {
                    yield r;
                }
                yield new ReasoningItem(
                    r.id(),
                    summary.kept(),
                    content == null ? null : content.kept(),
                    r.encryptedContent(),
                    r.status(),
                    r.providerMetadata()
                );
            }
            case FunctionCallItem ignored -> item;
            case ItemReferenceItem ignored -> item;
            case ProviderItem ignored -> item;
            case HostedToolCallItem ignored -> item;
        };
    }

    private static List<ContentPart> withPlaceholderIfEmpty(GateOutcome outcome, PlaceholderFactory placeholder) {
        if (!outcome.kept().isEmpty()) {
            return outcome.kept();
        }
        List<ContentPart> kept = new ArrayList<>(1);
        // Only reached when every part was stripped, so firstBlocked is non-null here.
        kept.add(placeholder.create(outcome.firstBlocked()));
        return kept;
    }

    private record GateOutcome(List<ContentPart> kept, @Nullable Modality firstBlocked, boolean changed) {
    }

    /**
     * Applies the per-part policy to one content list. Assumes rejection was
     * already checked across the whole request, so a reject never reaches here.
     * Stripped parts are removed and recorded; approved parts keep their
     * canonical identity. Kept parts are NEVER mutated. The empty-message
     * placeholder is the caller's concern (see {@code withPlaceholderIfEmpty}).
     */
    private GateOutcome gateContentList(
        List<ContentPart> content,
        String basePath,
        ModalityGatingConfig cfg,
        GateDirection direction,
        String providerId,
        List<LossEvent> events,
        Set<String> blockedValues
    ) {
        List<ContentPart> kept = new ArrayList<>(content.size());
        Modality firstBlocked = null;
        boolean changed = false;
        // Paths use the original index j, not the position in kept, so a loss event points into
        // the pre-strip payload. Example: stripping the third part of the first input message
        // records /input/0/content/2 even though later parts shift down.
        for (int j = 0; j < content.size(); j++) {
            ContentPart part = content.get(j);
            ModalityGate gate = gateFor(part, cfg, direction);
            // Three outcomes per part: no applicable gate keeps it, STRIP drops it and records it,
            // and any other action keeps it.
            if (gate == null || gate.action() == GateAction.STRIP) {
                if (gate != null && gate.action() == GateAction.STRIP) {
                    changed = true;
                    Modality modality = gate.modality();
                    if (firstBlocked == null) {
                        firstBlocked = modality;
                    }
                    events.add(event(providerId, basePath + "/" + j, modality));
                    // Literal values are collected so the same content can be scrubbed from
                    // provider snapshots in finish.
                    collectBlockedValues(part, blockedValues);
                    recordGated(providerId, modality, GateAction.STRIP, direction);
                    continue;
                }
                kept.add(part);
                continue;
            }
            // Any other action keeps the part; REJECT was already checked across the whole request.
            kept.add(part);
        }
        return new GateOutcome(kept, firstBlocked, changed);
    }

    /**
     * The gate to apply to one part for {@code direction}, or {@code null} for a
     * part without a modality, a modality with no gate entry, or a gate whose
     * {@link GateDirection} does not cover {@code direction} (no-op) — all of
     * which pass through unchanged.
     */
    private static @Nullable ModalityGate gateFor(ContentPart part, ModalityGatingConfig cfg, GateDirection direction) {
        Modality modality = Modality.modalityOf(part);
        if (modality == null) {
            return null;
        }
        ModalityGate gate = cfg.gateFor(modality);
        if (gate == null) {
            return null;
        }
        boolean applies = direction == GateDirection.INPUT ? gate.direction().appliesToInput() : gate.direction().appliesToOutput();
        return applies ? gate : null;
    }

    private static LossEvent event(String providerId, String orPath, Modality modality) {
        return new LossEvent(
            providerId,
            providerId,
            orPath,
            LossCategory.MODALITY_BLOCKED,
            "modality:" + modality,
            null,
            null,
            false,
            null,
            PathDomain.CANONICAL,
            Phase.POLICY,
            null,
            LossKind.INTENTIONAL_REDUCTION
        );
    }

    /**
     * Rebuilds the payload when a strip fired, scrubs blocked values out of
     * provider snapshots, and folds the collected events into the fidelity
     * envelope. Returns the artifact unchanged when there is nothing to do.
     */
    private <T> CanonicalArtifact<T> finish(
        CanonicalArtifact<T> artifact,
        List<LossEvent> events,
        Set<String> blockedValues,
        Supplier<T> rebuild
    ) {
        // Values are only collected on a strip, and every strip also adds an event. Blocked values
        // without events therefore cannot occur. A strip of a part that yields no values (for
        // example a text-like part) still rebuilds the payload but leaves snapshots untouched.
        boolean scrubSnaps = !blockedValues.isEmpty() && hasProviderSnapshots(artifact);
        if (events.isEmpty() && !scrubSnaps) {
            return artifact;
        }
        // The payload is rebuilt lazily through the supplier, only when a strip fired. Otherwise
        // the original payload instance is kept.
        CanonicalArtifact<T> result = events.isEmpty() ? artifact : artifact.withPayload(rebuild.get());
        if (scrubSnaps) {
            result = result.mapFidelity(env -> scrubSnapshots(env, blockedValues));
        }
        if (!events.isEmpty()) {
            result = result.mapFidelity(env -> appendAll(env, events));
        }
        return result;
    }

    private static BridgeFidelityEnvelope appendAll(BridgeFidelityEnvelope env, List<LossEvent> events) {
        BridgeFidelityEnvelope e = env;
        for (LossEvent event : events) {
            e = e.addLossEvent(event);
        }
        return e;
    }

    /**
     * Records one strip/reject action in the telemetry metrics, keyed by
     * provider, modality, action and direction.
     */
    private void recordGated(String providerId, Modality modality, GateAction action, GateDirection direction) {
        // Metric tags use enum constant names, so renaming a constant changes the reported tag
        // values.
        telemetry.metrics().recordModalityGated(providerId, modality.name(), action.name(), direction.name());
    }

    /** Provider id for loss-event attribution: the fidelity origin, else the engine. */
    private static String originProvider(CanonicalArtifact<?> artifact) {
        BridgeFidelityEnvelope fidelity = artifact.fidelity();
        if (fidelity != null && fidelity.origin() != null && fidelity.origin().providerId() != null) {
            return fidelity.origin().providerId();
        }
        // Loss events fall back to this id when the fidelity envelope has no origin provider id.
        // The stream gate always uses it.
        return GATING_PROVIDER_ID;
    }

    private static boolean hasProviderSnapshots(CanonicalArtifact<?> artifact) {
        BridgeFidelityEnvelope fidelity = artifact.fidelity();
        return fidelity != null && !fidelity.providerSnapshots().isEmpty();
    }

    private static <T> CanonicalArtifact<T> stripConsumedOverrideFromSnapshots(CanonicalArtifact<T> artifact, boolean requestPath) {
        if (!hasProviderSnapshots(artifact)) {
            return artifact;
        }
        return artifact.mapFidelity(env -> {
            BridgeFidelityEnvelope stripped = env;
            for (String providerId : env.providerSnapshots().keySet()) {
                stripped = stripped.updateProviderSnapshot(
                    providerId,
                    snapshot ->
                        snapshot.update(builder -> {
                            // One snapshot update per provider, touching only the side this path
                            // consumed the override from.
                            if (requestPath) {
                                builder.nativeRequest(stripModalityControlField(snapshot.nativeRequest()));
                            } else {
                                builder.nativeResponse(stripModalityControlField(snapshot.nativeResponse()));
                            }
                            return builder;
                        })
                );
            }
            return stripped;
        });
    }

    private static @Nullable JsonNode stripModalityControlField(@Nullable JsonNode nativePayload) {
        if (nativePayload == null || !nativePayload.isObject()) {
            return nativePayload;
        }
        if (!nativePayload.has(NATIVE_MODALITY_GATES) && !nativePayload.has("bridge:modality_gates")) {
            return nativePayload;
        }
        // The copy keeps the snapshot's original node unchanged. The has checks above avoid
        // copying when neither control field is present.
        ObjectNode stripped = ((ObjectNode) nativePayload).deepCopy();
        stripped.remove(NATIVE_MODALITY_GATES);
        stripped.remove("bridge:modality_gates");
        return stripped;
    }

    /** Collect the literal gated values a strip removed (scrub targets). */
    private static void collectBlockedValues(ContentPart part, Set<String> out) {
        switch (part) {
            case ContentPart.InputImage img -> {
                addUrl(out, img.url());
            }
            case ContentPart.OutputImage img -> {
                addUrl(out, img.url());
                addIfPresent(out, img.data());
            }
            case ContentPart.InputAudio audio -> {
                addIfPresent(out, audio.data());
            }
            case ContentPart.OutputAudio audio -> {
                addIfPresent(out, audio.data());
                addIfPresent(out, audio.transcript());
            }
            case ContentPart.InputVideo video -> {
                addUrl(out, video.url());
            }
            case ContentPart.InputFile file -> {
                addUrl(out, file.url());
                addIfPresent(out, file.fileId());
            }
            case ContentPart.InputText ignored -> {
            }
            case ContentPart.OutputText ignored -> {
            }
            case ContentPart.Text ignored -> {
            }
            case ContentPart.SummaryText ignored -> {
            }
            case ContentPart.ReasoningText ignored -> {
            }
            case ContentPart.Refusal ignored -> {
            }
            case ContentPart.ProviderContentPart ignored -> {
            }
        }
    }

    private static void addUrl(Set<String> out, @Nullable String url) {
        // A data: URL is collected both whole and as the text after its first comma, so a snapshot
        // holding the payload without the prefix is scrubbed too. Example: "data:text/plain,abc"
        // adds "data:text/plain,abc" and "abc".
        addIfPresent(out, url);
        if (url != null && url.startsWith("data:")) {
            int comma = url.indexOf(',');
            // Requires at least one character after the comma. A URL ending in a comma would
            // otherwise add an empty payload, and the substring scrub would then drop every string
            // in the snapshots.
            if (comma >= 0 && comma + 1 < url.length()) {
                out.add(url.substring(comma + 1));
            }
        }
    }

    private static void addIfPresent(Set<String> out, @Nullable String value) {
        if (value != null && !value.isEmpty()) {
            out.add(value);
        }
    }

    // ------------------------------------------------------------------
    // Snapshot scrubbing
    // ------------------------------------------------------------------

    private static BridgeFidelityEnvelope scrubSnapshots(BridgeFidelityEnvelope env, Set<String> blockedValues) {
        BridgeFidelityEnvelope scrubbed = env;
        for (String providerId : env.providerSnapshots().keySet()) {
            scrubbed = scrubbed.updateProviderSnapshot(providerId, snap -> scrubSnapshot(snap, blockedValues));
        }
        return scrubbed;
    }

    private static ProviderSnapshot scrubSnapshot(ProviderSnapshot snap, Set<String> blockedValues) {
        // Native request, native response and opaque entries are all scrubbed with the same value
        // set.
        return snap.update(b ->
            b
                .nativeRequest(scrubJson(snap.nativeRequest(), blockedValues))
                .nativeResponse(scrubJson(snap.nativeResponse(), blockedValues))
                .opaque(scrubOpaque(snap.opaque(), blockedValues))
        );
    }

    private static Map<String, JsonNode> scrubOpaque(Map<String, JsonNode> opaque, Set<String> blockedValues) {
        if (opaque.isEmpty()) {
            return opaque;
        }
        // Insertion order is kept. An entry whose whole value is a blocked string is dropped from
        // the map.
        Map<String, JsonNode> scrubbed = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> entry : opaque.entrySet()) {
            JsonNode value = scrubJson(entry.getValue(), blockedValues);
            if (value != null) {
                scrubbed.put(entry.getKey(), value);
            }
        }
        return scrubbed;
    }

    /** Drop any string node equal to (or containing) a blocked value. */
    private static @Nullable JsonNode scrubJson(@Nullable JsonNode node, Set<String> blockedValues) {
        if (node == null) {
            return null;
        }
        if (node.isTextual()) {
            // A blocked top-level string becomes null, which clears that snapshot field entirely.
            return isBlocked(node.textValue(), blockedValues) ? null : node;
        }
        if (node.isObject()) {
            // A new node is always built, even when nothing is removed. Object key order is kept,
            // and dropped fields are simply omitted.
            ObjectNode out = ((ObjectNode) node).objectNode();
            node.fields()
                .forEachRemaining(field -> {
                    JsonNode scrubbedField = scrubJson(field.getValue(), blockedValues);
                    if (scrubbedField != null) {
                        out.set(field.getKey(), scrubbedField);
                    }
                });
            return out;
        }
        if (node.isArray()) {
            // Dropped array elements are removed rather than nulled, so the remaining elements
            // shift down.
            ArrayNode out = ((ArrayNode) node).arrayNode();
            for (JsonNode element : node) {
                JsonNode scrubbed = scrubJson(element, blockedValues);
                if (scrubbed != null) {
                    out.add(scrubbed);
                }
            }
            return out;
        }
        // Numbers, booleans and null nodes are never scrubbed.
        return node;
    }

    private static boolean isBlocked(String text, Set<String> blockedValues) {
        for (String blocked : blockedValues) {
            // Matching is by substring, so a JSON string that merely embeds a blocked value (a URL
            // inside a longer text, a payload inside a data URL) is dropped whole. An empty
            // blocked value would match every string, which is why empty values are never
            // collected.
            if (text.equals(blocked) || text.contains(blocked)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Stream gating (output deltas)
    // ------------------------------------------------------------------

    /**
     * Stateful per-subscription stream gate. Gates the model <em>output</em>
     * carried on the stream, matched by walking each streamed content part
     * (explicit per {@link OrEvent} variant).
     */
    private final class StreamGate {

        private final ModalityGatingConfig cfg;
        /** Output slots ({@code outputIndex<<32 | contentIndex}) whose content was stripped: suppress its later deltas. */
        private final Set<Long> strippedSlots = new HashSet<>();
        private boolean rejected;
        private @Nullable Modality rejectedModality;

        private StreamGate(ModalityGatingConfig cfg) {
            this.cfg = cfg;
        }

        Flowable<OrEvent> apply(Flowable<OrEvent> upstream) {
            // concatMap keeps upstream order and maps one event at a time, so the flags below are
            // only touched by one event at a time. Once rejected is set, any event still arriving
            // maps to nothing. takeUntil first emits the event that made the predicate true (the
            // error event) and then completes, so the error is always the last event seen
            // downstream.
            return upstream
                .concatMap(event -> rejected ? Flowable.<OrEvent>empty() : Flowable.fromIterable(handle(event)))
                .takeUntil(event -> rejected);
        }

        private List<OrEvent> handle(OrEvent event) {
            return switch (event) {
                case OrEvent.ContentPartAdded added -> handleContentPartAdded(added);
                case OrEvent.OutputTextDelta d -> suppressIfStripped(d.outputIndex(), d.contentIndex(), event);
                case OrEvent.OutputTextDone d -> suppressIfStripped(d.outputIndex(), d.contentIndex(), event);
                case OrEvent.OutputTextAnnotationAdded a -> suppressIfStripped(a.outputIndex(), a.contentIndex(), event);
                case OrEvent.ContentPartDone d -> suppressIfStripped(d.outputIndex(), d.contentIndex(), event);
                case OrEvent.OutputItemAdded a -> gateItemEvent(a.item(), it -> new OrEvent.OutputItemAdded(a.outputIndex(), it), a);
                case OrEvent.OutputItemDone d -> gateItemEvent(d.item(), it -> new OrEvent.OutputItemDone(d.outputIndex(), it), d);
                case OrEvent.ReasoningSummaryPartAdded a ->
                    gatePartEvent(a.part(), p ->
                        new OrEvent.ReasoningSummaryPartAdded(a.itemId(), a.outputIndex(), a.summaryIndex(), p)
                    );
                case OrEvent.ReasoningSummaryPartDone d ->
                    gatePartEvent(d.part(), p ->
                        new OrEvent.ReasoningSummaryPartDone(d.itemId(), d.outputIndex(), d.summaryIndex(), p)
                    );
                // Response-envelope events carry the full response output, so the
                // same part-level rule is applied to the whole list; otherwise their
                // embedded content would bypass the strip/reject contract.
                case OrEvent.Created e -> gateResponseEvent(e.response(), OrEvent.Created::new, e);
                case OrEvent.InProgress e -> gateResponseEvent(e.response(), OrEvent.InProgress::new, e);
                case OrEvent.Queued e -> gateResponseEvent(e.response(), OrEvent.Queued::new, e);
                case OrEvent.Incomplete e -> gateResponseEvent(e.response(), OrEvent.Incomplete::new, e);
                case OrEvent.Completed e -> gateResponseEvent(e.response(), OrEvent.Completed::new, e);
                case OrEvent.Failed e -> gateResponseEvent(e.response(), OrEvent.Failed::new, e);
                // All other event types pass through unchanged.
                default -> List.of(event);
            };
        }

        /**
         * Gates the embedded {@code output} of a {@code response.created}/
         * {@code response.completed}/etc. envelope, applying the same strip-or-reject
         * rule as the incremental item events (reusing {@link #gateStreamItem}, so a
         * strip substitutes the placeholder without mutating the source item). Passes
         * the envelope through only when nothing in it was stripped; otherwise
         * re-emits it with a rebuilt {@code output}; a reject collapses to the
         * terminal error (via {@link #rejectNow()}).
         */
        private List<OrEvent> gateResponseEvent(LlmResponse response, Function<LlmResponse, OrEvent> rewrap, OrEvent original) {
            // A reject anywhere in the embedded output discards the whole envelope and emits only
            // the error event. Otherwise the envelope is re-emitted only when some item came back
            // as a different instance.
            List<Item> gated = new ArrayList<>(response.output().size());
            boolean changed = false;
            for (Item item : response.output()) {
                Item g = gateStreamItem(item);
                if (rejected) {
                    return rejectNow();
                }
                if (g != item) {
                    changed = true;
                }
                gated.add(g);
            }
            return changed ? List.of(rewrap.apply(response.update(b -> b.output(gated)))) : List.of(original);
        }

        private List<OrEvent> gateItemEvent(Item item, Function<Item, OrEvent> rewrap, OrEvent original) {
            Item gated = gateStreamItem(item);
            if (rejected) {
                return rejectNow();
            }
            // Reference equality means nothing was stripped, so the original event object passes
            // through untouched.
            return List.of(gated == item ? original : rewrap.apply(gated));
        }

        /**
         * Gates one streamed output item, substituting the placeholder for stripped
         * content inside freshly-built instances. Returns {@code null} and sets
         * {@link #rejected} on a reject.
         */
        private @Nullable Item gateStreamItem(Item item) {
            return switch (item) {
                case MessageItem m -> {
                    List<ContentPart> g = gateStreamContent(m.content());
                    // Null on reject is never emitted; the calling event handler returns the error
                    // event instead.
                    yield rejected
                        ? null
                        : g == m.content() ? m : new MessageItem(m.id(), m.role(), g, m.status(), m.phase(), m.providerMetadata());
                }
                case FunctionCallOutputItem f when f.outputValue() instanceof FunctionCallOutputValue.Parts p -> {
                    List<ContentPart> g = gateStreamContent(p.parts());
                    yield rejected
                        ? null
                        : g == p.parts()
                            ? f
                            : new FunctionCallOutputItem(f.id(), f.callId(), FunctionCallOutputValue.of(g), f.status(), f.providerMetadata());
                }
                case FunctionCallOutputItem f -> f; /* non-parts output carries no content parts */
                case ReasoningItem r -> {
                    List<ContentPart> gatedSummary = gateStreamContent(r.summary());
                    if (rejected) {
                        yield null;
                    }
                    List<ContentPart> gatedContent = r.content() == null ? null : gateStreamContent(r.content());
                    if (rejected) {
                        yield null;
                    }
                    yield gatedSummary == r.summary() && (gatedContent == null || gatedContent == r.content())
                        ? r
                        : new ReasoningItem(r.id(), gatedSummary, gatedContent, r.encryptedContent(), r.status(), r.providerMetadata());
                }
                case FunctionCallItem ignored -> item;
                case ItemReferenceItem ignored -> item;
                case ProviderItem ignored -> item;
                case HostedToolCallItem ignored -> item;
            };
        }

        /** Per-part output policy for a streamed (transient) content list. */
        private @Nullable List<ContentPart> gateStreamContent(List<ContentPart> content) {
            // Stream-side strips record telemetry only. No loss events or blocked values are
            // collected, because there is no artifact or fidelity envelope on this path. Metrics
            // are always attributed to the engine's own provider id.
            List<ContentPart> kept = new ArrayList<>(content.size());
            Modality firstBlocked = null;
            boolean changed = false;
            for (ContentPart part : content) {
                ModalityGate gate = gateFor(part, cfg, GateDirection.OUTPUT);
                if (gate == null) {
                    kept.add(part);
                    continue;
                }
                if (gate.action() == GateAction.REJECT) {
                    recordGated(GATING_PROVIDER_ID, gate.modality(), GateAction.REJECT, GateDirection.OUTPUT);
                    // Returning null together with the flag lets every caller stop at the first
                    // rejected part. Callers must check rejected before using the result.
                    rejected = true;
                    rejectedModality = gate.modality();
                    return null;
                }
                recordGated(GATING_PROVIDER_ID, gate.modality(), GateAction.STRIP, GateDirection.OUTPUT);
                changed = true;
                if (firstBlocked == null) {
                    firstBlocked = gate.modality();
                }
            }
            // Returns the same list instance when nothing matched. Callers detect change by
            // reference comparison, so a copy here would rebuild every item.
            if (!changed) {
                return content;
            }
            if (kept.isEmpty()) {
                // firstBlocked is non-null here, because changed is only set together with it.
                kept.add(outputPlaceholder(firstBlocked));
            }
            return kept;
        }

        private List<OrEvent> gatePartEvent(ContentPart part, Function<ContentPart, OrEvent> rewrap) {
            ModalityGate gate = gateFor(part, cfg, GateDirection.OUTPUT);
            if (gate == null) {
                return List.of(rewrap.apply(part));
            }
            if (gate.action() == GateAction.REJECT) {
                recordGated(GATING_PROVIDER_ID, gate.modality(), GateAction.REJECT, GateDirection.OUTPUT);
                rejected = true;
                rejectedModality = gate.modality();
                return List.of(rejectEvent(gate.modality()));
            }
            recordGated(GATING_PROVIDER_ID, gate.modality(), GateAction.STRIP, GateDirection.OUTPUT);
            // Summary parts are replaced in place and no slot is recorded, so nothing later is
            // suppressed for them.
            return List.of(rewrap.apply(outputPlaceholder(gate.modality())));
        }

        private List<OrEvent> handleContentPartAdded(OrEvent.ContentPartAdded added) {
            ModalityGate gate = gateFor(added.part(), cfg, GateDirection.OUTPUT);
            if (gate == null) {
                return List.of(added);
            }
            if (gate.action() == GateAction.REJECT) {
                recordGated(GATING_PROVIDER_ID, gate.modality(), GateAction.REJECT, GateDirection.OUTPUT);
                rejected = true;
                rejectedModality = gate.modality();
                return List.of(rejectEvent(gate.modality()));
            }
            recordGated(GATING_PROVIDER_ID, gate.modality(), GateAction.STRIP, GateDirection.OUTPUT);
            // The slot is recorded so later text deltas, text done, annotation and part-done
            // events for the same output and content index are dropped. The added event is still
            // emitted, carrying the placeholder, so consumers keep seeing a part at that index.
            strippedSlots.add(slotKey(added.outputIndex(), added.contentIndex()));
            ContentPart placeholder = outputPlaceholder(gate.modality());
            return List.of(
                new OrEvent.ContentPartAdded(added.itemId(), added.outputIndex(), added.contentIndex(), placeholder)
            );
        }

        /** Blocks the stream on a gated reject: emit a terminal {@code error} event, after which the stream completes. */
        private List<OrEvent> rejectNow() {
            // rejectedModality is always set together with rejected, so it is non-null whenever
            // this is reached.
            return List.of(rejectEvent(Objects.requireNonNull(rejectedModality)));
        }

        private List<OrEvent> suppressIfStripped(int outputIndex, int contentIndex, OrEvent event) {
            // A stripped slot also loses its ContentPartDone, so its placeholder part is announced
            // but never closed on the stream.
            return strippedSlots.contains(slotKey(outputIndex, contentIndex)) ? List.of() : List.of(event);
        }

        /**
         * The in-band rejection surface on the stream path: a terminal
         * {@code error} event emitted after any preceding events. Code/type
         * {@code modality_blocked}; the message carries the modality name and
         * direction.
         */
        private OrEvent rejectEvent(Modality modality) {
            ErrorPayload payload = new ErrorPayload(
                "modality_blocked",
                "modality_blocked",
                "Modality " + modality + " is blocked on " + GateDirection.OUTPUT,
                null,
                null,
                null
            );
            return new OrEvent.Error(payload);
        }

        private long slotKey(int outputIndex, int contentIndex) {
            // The output index fills the high 32 bits and the content index the low 32. Masking
            // with 0xffffffffL stops a negative content index from sign-extending over the output
            // half. Example: output 1, content 2 gives 0x1_0000_0002 = 4294967298, distinct from
            // output 2, content 1.
            return ((long) outputIndex << 32) | (contentIndex & 0xffffffffL);
        }
    }
}
