package io.elbetix.llmbridge4j.core.redaction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.fidelity.BridgeFidelityEnvelope;
import io.elbetix.llmbridge4j.core.fidelity.CanonicalArtifact;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.LossKind;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.fidelity.ProviderSnapshot;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Built-in redaction primitive. Runs the active detector stack across every
 * text region of a request or response, applies non-overlapping span
 * replacements per region, and emits one {@link LossEvent} per applied span
 * into the artifact's {@link BridgeFidelityEnvelope}. Provider snapshots on
 * the envelope are scrubbed with the same detectors.
 *
 * <p>The {@code bridge:redactions} metadata key selects the detectors per
 * artifact and is stripped from the output. Vocabulary:
 * <ul>
 *   <li>absent → engine default (constructor-wired);</li>
 *   <li>{@code "all"} → every registered detector;</li>
 *   <li>{@code "none"} → no replacement (metadata key still stripped);</li>
 *   <li>{@code "secrets"} / {@code "pii"} → every detector whose
 *       {@link RedactionClass} is in that category;</li>
 *   <li>array of detector-id strings (e.g.
 *       {@code ["email","connection-string"]}) → explicit subset.</li>
 * </ul>
 *
 * <p>Unknown detector ids throw {@link IllegalArgumentException}, both in the
 * per-request selection and in the constructor default (which is validated
 * at construction).
 */
public final class RedactionEngine {

    /** Provenance id used when the artifact carries no origin provider id. */
    private static final String REDACTION_PROVIDER_ID = "llmbridge-redaction";

    /**
     * A keyword counts only as the sole selection entry. In a longer list it is checked as a
     * detector id and fails as unknown.
     */
    private static final String KEYWORD_ALL = "all";
    private static final String KEYWORD_NONE = "none";
    private static final String KEYWORD_SECRETS = "secrets";
    private static final String KEYWORD_PII = "pii";

    /**
     * These are immutable bindings captured at construction, in registration order. Every resolved
     * selection keeps this order.
     */
    private final List<DetectorBinding> detectors;
    private final List<String> defaultSelection;
    private final RedactionPolicy policy;

    /**
     * Per-engine failure policy for a detector that throws or returns an
     * invalid plan.
     */
    public enum RedactionPolicy {
        /** Default. Replace the affected region with a stub; continue. */
        REPLACE_ON_ERROR,
        /** Abort the call; throw {@link RedactionException}. */
        FAIL_CALL,
    }

    /** No detectors selected by default ({@code bridge:redactions} absent). */
    public RedactionEngine(List<RedactionTransform> detectors) {
        this(detectors, List.of(), RedactionPolicy.REPLACE_ON_ERROR);
    }

    /** Explicit default selection, with {@link RedactionPolicy#REPLACE_ON_ERROR}. */
    public RedactionEngine(List<RedactionTransform> detectors, List<String> defaultSelection) {
        this(detectors, defaultSelection, RedactionPolicy.REPLACE_ON_ERROR);
    }

    /**
     * The constructor fails with IllegalArgumentException on a null, blank-id or duplicate-id
     * detector, or on an unknown default id. A bad engine is therefore never built.
     */
    public RedactionEngine(List<RedactionTransform> detectors, List<String> defaultSelection, RedactionPolicy policy) {
        Objects.requireNonNull(detectors, "detectors");
        final List<DetectorBinding> captured = new ArrayList<>(detectors.size());
        final Set<String> capturedIds = new HashSet<>();
        for (RedactionTransform d : detectors) {
            DetectorBinding binding = captureIdentity(d);
            // A duplicate id would make selection by id ambiguous.
            if (!capturedIds.add(binding.id())) {
                // Do not echo the custom detector id: custom implementations must not
                // be able to smuggle secret/PII literals through a construction error.
                throw new IllegalArgumentException("duplicate redaction detector identity", null);
            }
            captured.add(binding);
        }
        // This list is immutable, so the "all" keyword can return it directly.
        this.detectors = List.copyOf(captured);
        this.defaultSelection = List.copyOf(Objects.requireNonNull(defaultSelection, "defaultSelection"));
        this.policy = Objects.requireNonNull(policy, "policy");
        // Validate eagerly so bogus default ids surface at wiring time, not on the first request.
        resolve(this.defaultSelection);
    }

    /**
     * Reads id and redactionClass once. A null detector, a blank id, a null class or a throwing
     * getter all become the same exception with no cause. Nothing from the detector reaches the
     * error.
     */
    private static DetectorBinding captureIdentity(RedactionTransform detector) {
        try {
            if (detector == null) {
                throw new IllegalStateException();
            }
            String id = detector.id();
            RedactionClass redactionClass = detector.redactionClass();
            if (id == null || id.isBlank() || redactionClass == null) {
                throw new IllegalStateException();
            }
            return new DetectorBinding(id, redactionClass, detector);
        } catch (RuntimeException ignored) {
            throw new IllegalArgumentException("invalid redaction detector identity", null);
        }
    }

    private record DetectorBinding(String id, RedactionClass redactionClass, RedactionTransform detector) {}

    public CanonicalArtifact<LlmRequest> redact(CanonicalArtifact<LlmRequest> artifact) {
        Objects.requireNonNull(artifact, "artifact");
        LlmRequest request = artifact.orPayload();
        Map<String, JsonNode> metadata = request.metadata();
        // May throw IllegalArgumentException for a malformed or unknown selection before any
        // region is touched.
        List<DetectorBinding> active = activeDetectors(metadata);
        // A JSON-null value counts as absent: the default selection applies and the key is not
        // stripped.
        boolean keyPresent = hasSelectionKey(metadata);

        List<LossEvent> events = new ArrayList<>();
        // Holds one entry per region orPath. A later put for the same path replaces the earlier
        // text.
        Map<String, String> replacements = new LinkedHashMap<>();

        if (!active.isEmpty()) {
            String providerId = originProvider(artifact);
            for (TextRegionWalker.TextRegion region : TextRegionWalker.walk(request)) {
                redactRegion(region, providerId, active, replacements, events);
            }
        }
        // Provider snapshots hold verbatim provider material and could leak what the
        // canonical redaction withheld, so they are scrubbed whenever a detector is active.
        boolean scrubSnaps = !active.isEmpty() && hasProviderSnapshots(artifact);

        // Returns the same artifact instance when nothing changed, nothing was stripped and no
        // snapshot needs scrubbing.
        if (events.isEmpty() && !keyPresent && !scrubSnaps) {
            return artifact;
        }

        // Replacements are filled only alongside events, so an empty event list means the payload
        // text is untouched.
        LlmRequest redacted = events.isEmpty()
            ? request
            : io.elbetix.llmbridge4j.core.redaction.TextRegionWalker.rebuild(request, replacements);

        // The selection key is an engine instruction; strip it so it does not reach providers.
        if (keyPresent) {
            redacted = redacted.update(b -> b.metadata(ReservedMetadataKeys.stripKey(metadata, "bridge:redactions")));
        }

        // Snapshot scrub before loss append.
        CanonicalArtifact<LlmRequest> result = artifact.withPayload(redacted);
        if (scrubSnaps) {
            result = result.mapFidelity(env -> scrubSnapshots(env, active));
        }
        if (!events.isEmpty()) {
            result = result.mapFidelity(env -> appendAll(env, events));
        }
        return result;
    }

    /**
     * Redacts sensitive patterns from a response artifact's text-bearing surfaces —
     * mirror of {@link #redact(CanonicalArtifact)} for the response direction,
     * walking the {@link TextRegionWalker#walkResponse} region view.
     *
     * <p>Same fail-mode + control-key contract as the request side: {@link
     * RedactionPolicy#REPLACE_ON_ERROR} contributes a regional stub + DETECTOR_ERROR loss event;
     * {@link RedactionPolicy#FAIL_CALL} throws {@link RedactionException}; the
     * {@code bridge:redactions} key is stripped from the response metadata when present.
     */
    public CanonicalArtifact<LlmResponse> redactResponse(CanonicalArtifact<LlmResponse> artifact) {
        // Mirrors redact step for step over the response region view. Keep the two methods in
        // sync.
        Objects.requireNonNull(artifact, "artifact");
        LlmResponse response = artifact.orPayload();
        Map<String, JsonNode> metadata = response.metadata();
        List<DetectorBinding> active = activeDetectors(metadata);
        boolean keyPresent = hasSelectionKey(metadata);

        List<LossEvent> events = new ArrayList<>();
        Map<String, String> replacements = new LinkedHashMap<>();

        if (!active.isEmpty()) {
            String providerId = originProvider(artifact);
            for (TextRegionWalker.TextRegion region : TextRegionWalker.walkResponse(response)) {
                redactRegion(region, providerId, active, replacements, events);
            }
        }
        // Provider snapshots are scrubbed as on the request side.
        boolean scrubSnaps = !active.isEmpty() && hasProviderSnapshots(artifact);

        if (events.isEmpty() && !keyPresent && !scrubSnaps) {
            return artifact;
        }

        LlmResponse redacted = events.isEmpty()
            ? response
            : TextRegionWalker.rebuildResponse(response, replacements);

        if (keyPresent) {
            redacted = redacted.update(b -> b.metadata(ReservedMetadataKeys.stripKey(metadata, "bridge:redactions")));
        }

        // Snapshot scrub before loss append, as on the request side.
        CanonicalArtifact<LlmResponse> result = artifact.withPayload(redacted);
        if (scrubSnaps) {
            result = result.mapFidelity(env -> scrubSnapshots(env, active));
        }
        if (!events.isEmpty()) {
            result = result.mapFidelity(env -> appendAll(env, events));
        }
        return result;
    }

    /** True only when the {@code bridge:redactions} key is explicitly present and non-null. */
    private static boolean hasSelectionKey(@Nullable Map<String, JsonNode> metadata) {
        if (metadata == null) return false;
        JsonNode node = metadata.get("bridge:redactions");
        return node != null && !node.isNull();
    }

    /** Resolves the active detector set for one artifact. Per-request metadata selection
     *  overrides the constructor default; both go through the same {@link #resolve} validator. */
    private List<DetectorBinding> activeDetectors(@Nullable Map<String, JsonNode> metadata) {
        // A per-request value replaces the default instead of merging with it. "none" or an empty
        // array disables even a non-empty default.
        List<String> perRequest = perRequestSelection(metadata);
        List<String> selection = perRequest != null ? perRequest : defaultSelection;
        return resolve(selection);
    }

    /** Reads {@code bridge:redactions} from the metadata. Returns {@code null} when the key is absent so
     *  the caller falls back to the constructor default. Returns a one-element list for a
     *  textual value and the elements for an array value. */
    private @Nullable List<String> perRequestSelection(@Nullable Map<String, JsonNode> metadata) {
        if (metadata == null) return null;
        JsonNode node = metadata.get("bridge:redactions");
        if (node == null || node.isNull()) return null;
        // A single string may be a keyword or one detector id.
        if (node.isTextual()) {
            return List.of(node.asText());
        }
        // A one-element array gets the same keyword handling as a plain string. An empty array
        // selects no detectors but still gets stripped.
        if (node.isArray()) {
            List<String> ids = new ArrayList<>(node.size());
            for (int i = 0; i < node.size(); i++) {
                JsonNode el = node.get(i);
                if (!el.isTextual()) {
                    // Reports the element index and node type only, not the element value.
                    throw new IllegalArgumentException("bridge:redactions"
                        + " array elements must be detector-id strings; element "
                        + i + " is " + el.getNodeType());
                }
                ids.add(el.asText());
            }
            return ids;
        }
        throw new IllegalArgumentException("bridge:redactions"
            + " must be a JSON string (keyword) or array of detector ids; got "
            + node.getNodeType());
    }

    /** Resolves a selection to a detector list. Strict on unknown ids: a typo fails fast
     *  instead of silently skipping redaction. */
    private List<DetectorBinding> resolve(List<String> selection) {
        // An empty selection means no detectors; this is the default from the one-argument
        // constructor.
        if (selection.isEmpty()) return List.of();
        // Keywords are matched only as the sole selection token; in a longer list they
        // are treated as unknown ids.
        if (selection.size() == 1) {
            switch (selection.get(0)) {
                case KEYWORD_ALL -> { return detectors; }
                case KEYWORD_NONE -> { return List.of(); }
                case KEYWORD_SECRETS -> { return byCategory(RedactionClass.Category.SECRET); }
                case KEYWORD_PII -> { return byCategory(RedactionClass.Category.PII); }
                default -> {} // Fall through to explicit-id filter.
            }
        }
        Set<String> knownIds = new HashSet<>();
        for (DetectorBinding d : detectors) {
            knownIds.add(d.id());
        }
        // Every unknown id is reported at once, each only once. One bad id rejects the whole
        // selection rather than running a partial set.
        List<String> unknown = selection.stream().filter(id -> !knownIds.contains(id)).distinct().toList();
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("unknown redaction detector id(s) " + unknown
                + "; known ids: " + knownIds
                + " (or use a keyword: " + KEYWORD_ALL + "/" + KEYWORD_NONE + "/"
                + KEYWORD_SECRETS + "/" + KEYWORD_PII + ")");
        }
        // The result follows registration order, not selection order. Repeating an id does not run
        // its detector twice.
        List<DetectorBinding> active = new ArrayList<>();
        for (DetectorBinding d : detectors) {
            if (selection.contains(d.id())) {
                active.add(d);
            }
        }
        return active;
    }

    private List<DetectorBinding> byCategory(RedactionClass.Category category) {
        List<DetectorBinding> active = new ArrayList<>();
        for (DetectorBinding d : detectors) {
            if (d.redactionClass().category() == category) {
                active.add(d);
            }
        }
        return active;
    }

    /** Redacts one region: collect spans from every active detector, drop overlaps, emit
     *  one {@link LossEvent} per applied span, and record the replaced text in
     *  {@code replacements} keyed by orPath. */
    private void redactRegion(
        TextRegionWalker.TextRegion region,
        String providerId,
        List<DetectorBinding> active,
        Map<String, String> replacements,
        List<LossEvent> events) {

        // Built outside the try. An invalid region, such as a blank path or null text, throws
        // IllegalArgumentException under either policy.
        RedactionContext ctx = new RedactionContext(
            region.surface(), region.orPath(), region.text(),
            region.role(), region.toolName(), region.callId());

        List<RedactionSpan> spans = new ArrayList<>();
        // Measured in UTF-16 chars, the same unit as span offsets.
        int regionLength = region.text().length();
        for (DetectorBinding binding : active) {
            // Use the identity captured at construction, not the detector's current getters.
            String detectorId = binding.id();
            RedactionClass detectorClass = binding.redactionClass();
            RedactionTransform detector = binding.detector();

            try {
                if (!detector.appliesTo(ctx)) {
                    continue;
                }
                RedactionPlan plan = detector.detect(ctx);
                if (plan == null || plan.spans() == null) {
                    throw new IllegalStateException("redaction detector returned no plan");
                }
                for (RedactionSpan span : plan.spans()) {
                    // Each span must lie in [0, length) and be non-empty. It must also carry the
                    // captured id and class, so no detector can label spans as another detector.
                    // For text "abc", [1,3) passes and [2,4) fails.
                    if (span == null
                        || span.startInclusive() < 0
                        || span.endExclusive() > regionLength
                        || span.endExclusive() <= span.startInclusive()
                        || !detectorId.equals(span.transformId())
                        || detectorClass != span.redactionClass()) {
                        throw new IllegalStateException("redaction detector returned a malformed span");
                    }
                    spans.add(span);
                }
            } catch (RuntimeException ignored) {
                // REPLACE_ON_ERROR: replace this whole region with a distinct detector-error
                // stub and record a DETECTOR_ERROR loss event; never emit the unredacted original.
                if (policy == RedactionPolicy.FAIL_CALL) {
                    // The cause is left null, so the detector's own exception text is not carried
                    // out.
                    throw new RedactionException(
                        "redaction detector '" + detectorId + "' failed at " + region.orPath(), null);
                }
                String stub = stub(RedactionClass.DETECTOR_ERROR);
                // The stub covers the whole region. Spans already collected from earlier detectors
                // are discarded and the remaining detectors are not run.
                replacements.put(region.orPath(), stub);
                events.add(event(providerId, region.orPath(), detectorId,
                    RedactionClass.DETECTOR_ERROR, stub));
                return;
            }
        }

        // A region with no spans stays out of the replacements map and keeps its text.
        if (spans.isEmpty()) {
            return;
        }

        List<RedactionSpan> resolved = resolveOverlaps(spans, region.text().length());
        replacements.put(region.orPath(), replace(region.text(), resolved));
        // Only kept spans get events; spans dropped as overlaps leave no trace.
        for (RedactionSpan span : resolved) {
            events.add(event(providerId, region.orPath(), span.transformId(),
                span.redactionClass(), stub(span.redactionClass())));
        }
    }

    /** Drops overlapping spans, keeping the earliest-starting (longest on tie), and spans past the region end. */
    static List<RedactionSpan> resolveOverlaps(List<RedactionSpan> spans, int regionLength) {
        List<RedactionSpan> sorted = new ArrayList<>(spans);
        // Sorted by start, then longest first, so [2,8) comes before [2,5). List.sort is stable,
        // so identical ranges keep detector order.
        sorted.sort(Comparator.comparingInt(RedactionSpan::startInclusive)
            .thenComparing(Comparator.comparingInt(RedactionSpan::endExclusive).reversed()));
        List<RedactionSpan> kept = new ArrayList<>();
        int lastEnd = -1;
        for (RedactionSpan span : sorted) {
            // A span is kept only if it starts at or after the last kept end. For example, [0,3)
            // and [3,6) are both kept, while [2,5) and [4,10) after [2,8) are dropped. The start
            // of -1 lets the first in-range span through.
            if (span.startInclusive() >= lastEnd && span.endExclusive() <= regionLength) {
                kept.add(span);
                lastEnd = span.endExclusive();
            }
        }
        return kept;
    }

    /** Bottom-up span replacement — reverse-walk the sorted span list so earlier indices are
     *  unaffected by length deltas applied to later spans. */
    private String replace(String text, List<RedactionSpan> spans) {
        StringBuilder sb = new StringBuilder(text);
        for (int i = spans.size() - 1; i >= 0; i--) {
            RedactionSpan span = spans.get(i);
            sb.replace(
                span.startInclusive(),
                span.endExclusive(),
                stub(span.redactionClass()));
        }
        return sb.toString();
    }

    private static String stub(RedactionClass redactionClass) {
        // For example, "[REDACTED:EMAIL]". The class name is the only detail that reaches the
        // output.
        return "[REDACTED:" + redactionClass.name() + "]";
    }

    /** Builds the loss event for one replacement. The event carries the stub, never the original text. */
    private LossEvent event(
        String providerId,
        String orPath,
        String transformId,
        RedactionClass redactionClass,
        String stub) {
        // providerId fills both provider positions, and the value recorded is the stub.
        return new LossEvent(
            providerId,
            providerId,
            orPath,
            LossCategory.REDACTED,
            transformId,
            null,
            new TextNode(stub),
            false,
            null,
            PathDomain.CANONICAL,
            Phase.POLICY,
            null,
            LossKind.INTENTIONAL_REDUCTION);
    }

    private static BridgeFidelityEnvelope appendAll(BridgeFidelityEnvelope env, List<LossEvent> events) {
        BridgeFidelityEnvelope e = env;
        // Events are appended in region-walk order, then span order within each region.
        for (LossEvent event : events) {
            e = e.addLossEvent(event);
        }
        return e;
    }

    /** Provider id attributed to emitted loss events: the artifact's origin provider id, or
     *  {@link #REDACTION_PROVIDER_ID} when the fidelity, origin or provider id is missing. */
    private static String originProvider(CanonicalArtifact<?> artifact) {
        BridgeFidelityEnvelope fidelity = artifact.fidelity();
        if (fidelity != null
            && fidelity.origin() != null
            && fidelity.origin().providerId() != null) {
            return fidelity.origin().providerId();
        }
        return REDACTION_PROVIDER_ID;
    }

    /** True when the artifact carries any {@code ProviderSnapshot} material. */
    private static boolean hasProviderSnapshots(CanonicalArtifact<?> artifact) {
        BridgeFidelityEnvelope fidelity = artifact.fidelity();
        return fidelity != null && !fidelity.providerSnapshots().isEmpty();
    }

    /** Applies the active detectors to every {@link ProviderSnapshot} on the envelope
     *  ({@code nativeRequest}, {@code nativeResponse} and {@code opaque}). A snapshot that
     *  cannot be scrubbed safely is omitted entirely. */
    private BridgeFidelityEnvelope scrubSnapshots(BridgeFidelityEnvelope env, List<DetectorBinding> active) {
        // Keeps the envelope's snapshot key order. Only UnsafeSnapshotException is caught; a
        // RedactionException under FAIL_CALL propagates.
        Map<String, ProviderSnapshot> scrubbed = new LinkedHashMap<>();
        for (Map.Entry<String, ProviderSnapshot> entry : env.providerSnapshots().entrySet()) {
            try {
                scrubbed.put(entry.getKey(), scrubSnapshot(entry.getValue(), active));
            } catch (UnsafeSnapshotException omitted) {
                // Invalid JSON nodes, including raw-looking opaque object keys, cannot preserve
                // provider-native truth. Omit the whole snapshot rather than serializing a surrogate.
            }
        }
        // Origin, losses, policy, tier and schema version carry over unchanged; only the snapshot
        // map is replaced.
        return new BridgeFidelityEnvelope(
            env.origin(), scrubbed, env.losses(), env.policy(),
            env.observationTier(), env.schemaVersion());
    }

    private ProviderSnapshot scrubSnapshot(ProviderSnapshot snap, List<DetectorBinding> active) {
        // An unsafe node in any of the three parts discards the whole snapshot.
        return snap.update(b -> b
            .nativeRequest(scrubJson(snap.nativeRequest(), active))
            .nativeResponse(scrubJson(snap.nativeResponse(), active))
            .opaque(scrubOpaque(snap.opaque(), active)));
    }

    private Map<String, JsonNode> scrubOpaque(Map<String, JsonNode> opaque, List<DetectorBinding> active) {
        if (opaque.isEmpty()) return opaque;
        Map<String, JsonNode> scrubbed = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> entry : opaque.entrySet()) {
            // Each key is checked before its value is scrubbed.
            requireSafeKey(entry.getKey(), active);
            scrubbed.put(entry.getKey(), scrubJson(entry.getValue(), active));
        }
        return scrubbed;
    }

    private @Nullable JsonNode scrubJson(@Nullable JsonNode node, List<DetectorBinding> active) {
        if (node == null) return null;
        if (node.isTextual()) {
            String original = node.textValue();
            String scrubbed = redactText(original, active);
            // Unchanged text keeps the original node instance.
            return scrubbed.equals(original) ? node : new TextNode(scrubbed);
        }
        if (node.isObject()) {
            // The output is a fresh node, so the source snapshot is never mutated.
            ObjectNode out = ((ObjectNode) node).objectNode();
            node.fields().forEachRemaining(field -> {
                requireSafeKey(field.getKey(), active);
                out.set(field.getKey(), scrubJson(field.getValue(), active));
            });
            return out;
        }
        if (node.isArray()) {
            ArrayNode out = ((ArrayNode) node).arrayNode();
            for (JsonNode element : node) {
                out.add(scrubJson(element, active));
            }
            return out;
        }
        if (node.isNumber() || node.isBoolean() || node.isNull()) {
            return node; // structural JSON leaves are copied; only text leaves are scanned
        }
        // Any other node type, such as binary or POJO, makes the snapshot unsafe, and it is
        // omitted.
        throw UnsafeSnapshotException.INSTANCE;
    }

    private void requireSafeKey(String key, List<DetectorBinding> active) {
        // Under REPLACE_ON_ERROR a failing detector turns the key into a stub that differs from
        // the key. A detector failure on a key therefore also omits the snapshot.
        if (!redactText(key, active).equals(key)) {
            // Treat any matched object-key material as unsafe to preserve; do not disclose or retain it.
            throw UnsafeSnapshotException.INSTANCE;
        }
    }

    /** String-level scrub helper. Applies the active detectors to the string and returns the
     *  redacted form, or a DETECTOR_ERROR stub replacing the whole string when a detector fails
     *  under {@link RedactionPolicy#REPLACE_ON_ERROR}. */
    private String redactText(String text, List<DetectorBinding> active) {
        // Detectors see a SNAPSHOT surface with a fixed path and no role, tool or call id. They
        // can gate on the surface in appliesTo.
        RedactionContext ctx = new RedactionContext(
            RedactionSurface.SNAPSHOT, "/provider_snapshot", text, null, null, null);
        List<RedactionSpan> spans = new ArrayList<>();
        int length = text.length();
        for (DetectorBinding binding : active) {
            String detectorId = binding.id();
            RedactionClass detectorClass = binding.redactionClass();
            RedactionTransform detector = binding.detector();
            try {
                if (!detector.appliesTo(ctx)) continue;
                RedactionPlan plan = detector.detect(ctx);
                if (plan == null || plan.spans() == null) {
                    throw new IllegalStateException("redaction detector returned no plan");
                }
                for (RedactionSpan span : plan.spans()) {
                    if (span == null
                        || span.startInclusive() < 0
                        || span.endExclusive() > length
                        || span.endExclusive() <= span.startInclusive()
                        || !detectorId.equals(span.transformId())
                        || detectorClass != span.redactionClass()) {
                        throw new IllegalStateException("redaction detector returned a malformed span");
                    }
                    spans.add(span);
                }
            } catch (RuntimeException ignored) {
                if (policy == RedactionPolicy.FAIL_CALL) {
                    throw new RedactionException(
                        "redaction detector '" + detectorId + "' failed scrubbing a provider snapshot", null);
                }
                // The whole string becomes one stub. Snapshot scrubs emit no loss events, on
                // failure or on match.
                return stub(RedactionClass.DETECTOR_ERROR);
            }
        }
        // Returning the same instance lets callers use equals to detect "unchanged".
        if (spans.isEmpty()) return text;
        return replace(text, resolveOverlaps(spans, length));
    }

    private static final class UnsafeSnapshotException extends RuntimeException {
        /**
         * A single shared instance, used only as an internal signal and always caught in
         * scrubSnapshots.
         */
        private static final UnsafeSnapshotException INSTANCE = new UnsafeSnapshotException();

        private UnsafeSnapshotException() {
            // No message, cause, suppression or stack trace, so throwing it records nothing about
            // the snapshot content.
            super(null, null, false, false);
        }
    }
}
