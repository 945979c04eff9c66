/*
 * Scrubs a provider snapshot by walking every JSON value in its native request, native response
 * and opaque map. Each string value and each object or opaque key is run through the detector
 * list, and detected spans are replaced with "[REDACTED:<class>]" stubs. Containers are copied
 * only when something beneath them changes, and an untouched snapshot is returned as the same
 * instance. A detector that throws or returns an inconsistent plan turns that whole string into
 * the detector-error stub. Any key that would need redacting, or a node that is not text, object,
 * array, number, boolean or null, makes redact return null for the entire snapshot.
 */
package io.elbetix.llmbridge4j.core.fidelity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.redaction.BuiltInRedactions;
import io.elbetix.llmbridge4j.core.redaction.RedactionClass;
import io.elbetix.llmbridge4j.core.redaction.RedactionContext;
import io.elbetix.llmbridge4j.core.redaction.RedactionPlan;
import io.elbetix.llmbridge4j.core.redaction.RedactionSpan;
import io.elbetix.llmbridge4j.core.redaction.RedactionSurface;
import io.elbetix.llmbridge4j.core.redaction.RedactionTransform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public final class SnapshotRedactors {
    private static final String DETECTOR_ERROR_STUB = "[REDACTED:DETECTOR_ERROR]";
    /**
     * Static fields initialise in textual order, so this list must be declared before
     * PRODUCTION_SAFE. Otherwise productionSafe(null) would fail in requireNonNull during class
     * initialisation.
     */
    private static final List<RedactionTransform> PRODUCTION_SAFE_DETECTORS = BuiltInRedactions.detectors();
    private static final SnapshotRedactor PRODUCTION_SAFE = productionSafe(PRODUCTION_SAFE_DETECTORS);

    private SnapshotRedactors() {}

    public static SnapshotRedactor productionSafe() {
        return PRODUCTION_SAFE;
    }

    /**
     * Package-private overload that builds a redactor from an arbitrary detector list. List.copyOf
     * rejects a null list or null elements, and later changes to the caller's list are not seen.
     */
    static SnapshotRedactor productionSafe(List<RedactionTransform> detectors) {
        return new ProductionSafeSnapshotRedactor(detectors);
    }

    static List<RedactionTransform> productionSafeDetectors() {
        return PRODUCTION_SAFE_DETECTORS;
    }

    private static final class ProductionSafeSnapshotRedactor implements SnapshotRedactor {
        private final List<RedactionTransform> detectors;

        private ProductionSafeSnapshotRedactor(List<RedactionTransform> detectors) {
            this.detectors = List.copyOf(Objects.requireNonNull(detectors, "detectors"));
        }

        @Override
        public @Nullable ProviderSnapshot redact(ProviderSnapshot snapshot) {
            // Null input returns null instead of throwing.
            if (snapshot == null) {
                return null;
            }
            // UnsafeSnapshotException from key checks or unsupported nodes, and any other
            // RuntimeException, lands in the catch below. One bad value therefore discards the
            // whole snapshot rather than returning it partly scrubbed.
            try {
                var request = scrubJson(snapshot.nativeRequest());
                var response = scrubJson(snapshot.nativeResponse());
                var opaque = scrubOpaque(snapshot.opaque());
                // Returning the original instance when nothing changed avoids any allocation, so
                // callers may compare the result by reference.
                if (!request.changed() && !response.changed() && !opaque.changed()) {
                    return snapshot;
                }
                return new ProviderSnapshot(
                        snapshot.providerId(),
                        snapshot.providerApiVersion(),
                        request.node(),
                        response.node(),
                        opaque.values());
            } catch (RuntimeException exception) {
                return null;
            }
        }

        private ScrubbedOpaque scrubOpaque(Map<String, JsonNode> opaque) {
            // An empty map skips the loop, and the same map comes back marked unchanged.
            if (opaque.isEmpty()) {
                return new ScrubbedOpaque(opaque, false);
            }
            Map<String, JsonNode> result = null;
            for (Map.Entry<String, JsonNode> entry : opaque.entrySet()) {
                // Keys are checked before values and are never rewritten. A key that any detector
                // would alter, including through a detector error, aborts the whole snapshot.
                requireSafeKey(entry.getKey());
                var scrubbed = scrubJson(entry.getValue());
                if (scrubbed.changed()) {
                    if (result == null) {
                        // Copy-on-first-change: the map is copied only once, when the first
                        // changed value is found, and unchanged entries keep their original nodes.
                        result = new LinkedHashMap<>(opaque);
                    }
                    result.put(entry.getKey(), scrubbed.node());
                }
            }
            return result == null
                    ? new ScrubbedOpaque(opaque, false)
                    : new ScrubbedOpaque(Map.copyOf(result), true);
        }

        private ScrubbedNode scrubJson(@Nullable JsonNode node) {
            if (node == null) {
                return new ScrubbedNode(null, false);
            }
            // textValue() is non-null for a textual node, so scrubText always receives a real
            // string.
            if (node.isTextual()) {
                var scrubbed = scrubText(node.textValue());
                return scrubbed.changed()
                        ? new ScrubbedNode(TextNode.valueOf(scrubbed.value()), true)
                        : new ScrubbedNode(node, false);
            }
            if (node.isObject()) {
                return scrubObject((ObjectNode) node);
            }
            if (node.isArray()) {
                return scrubArray((ArrayNode) node);
            }
            if (node.isNumber() || node.isBoolean() || node.isNull()) {
                return new ScrubbedNode(node, false);
            }
            // Any node kind not handled above, such as binary or POJO nodes, is treated as
            // unscannable and forces the fail-closed null result.
            throw UnsafeSnapshotException.INSTANCE;
        }

        private ScrubbedNode scrubObject(ObjectNode object) {
            ObjectNode result = null;
            var fields = object.fields();
            while (fields.hasNext()) {
                var field = fields.next();
                requireSafeKey(field.getKey());
                var scrubbed = scrubJson(field.getValue());
                if (scrubbed.changed()) {
                    if (result == null) {
                        // The deep copy is taken lazily, on the first changed child. Later changed
                        // fields are written into that same copy, and iteration stays on the
                        // original object, so setting fields on the copy does not disturb the
                        // iterator.
                        result = object.deepCopy();
                    }
                    result.set(field.getKey(), scrubbed.node());
                }
            }
            return result == null ? new ScrubbedNode(object, false) : new ScrubbedNode(result, true);
        }

        private ScrubbedNode scrubArray(ArrayNode array) {
            ArrayNode result = null;
            for (int index = 0; index < array.size(); index++) {
                var scrubbed = scrubJson(array.get(index));
                if (scrubbed.changed()) {
                    if (result == null) {
                        // Same lazy copy as for objects. Indexes line up because set replaces an
                        // element in place without shifting the others.
                        result = array.deepCopy();
                    }
                    result.set(index, scrubbed.node());
                }
            }
            return result == null ? new ScrubbedNode(array, false) : new ScrubbedNode(result, true);
        }

        private void requireSafeKey(String key) {
            if (scrubText(key).changed()) {
                throw UnsafeSnapshotException.INSTANCE;
            }
        }

        private ScrubbedText scrubText(String text) {
            var spans = new ArrayList<RedactionSpan>();
            var context = snapshotContext(text);
            // Spans from every applicable detector are pooled before overlaps are resolved. Any
            // detector fault returns at once, so the output is the error stub with no partial
            // redaction.
            for (var detector : detectors) {
                try {
                    if (!detector.appliesTo(context)) {
                        continue;
                    }
                    var detectorId = detector.id();
                    var detectorClass = detector.redactionClass();
                    // A detector must report a non-blank id and a class before detect runs,
                    // because valid() checks each span against them.
                    if (detectorId == null || detectorId.isBlank() || detectorClass == null) {
                        return detectorError();
                    }
                    var plan = detector.detect(context);
                    // A missing plan or span list counts as a detector fault, not as "nothing
                    // found", so failures never pass the text through unredacted.
                    if (plan == null || plan.spans() == null) {
                        return detectorError();
                    }
                    for (var span : plan.spans()) {
                        if (!valid(span, detectorId, detectorClass, text.length())) {
                            return detectorError();
                        }
                        spans.add(span);
                    }
                } catch (RuntimeException exception) {
                    return detectorError();
                }
            }
            if (spans.isEmpty()) {
                return new ScrubbedText(text, false);
            }
            // For example, with spans [2,8) and [3,5) both found, only [2,8) is kept and replaced
            // with its class stub.
            return new ScrubbedText(replace(text, resolveOverlaps(spans)), true);
        }

        private static RedactionContext snapshotContext(String text) {
            // Every string is given the same surface and pointer, so detectors cannot tell which
            // JSON location the text came from.
            return new RedactionContext(RedactionSurface.SNAPSHOT, "/provider_snapshot", text, null, null, null);
        }

        private static boolean valid(
                @Nullable RedactionSpan span, String detectorId, RedactionClass detectorClass, int textLength) {
            // A span must be non-empty, lie within [0, textLength), and carry the reporting
            // detector's own id and class. A zero-length span or one ending past the text is
            // rejected.
            return span != null
                    && span.startInclusive() >= 0
                    && span.endExclusive() <= textLength
                    && span.endExclusive() > span.startInclusive()
                    && detectorId.equals(span.transformId())
                    && detectorClass == span.redactionClass();
        }

        private static List<RedactionSpan> resolveOverlaps(List<RedactionSpan> spans) {
            var sorted = new ArrayList<>(spans);
            // Sorting by start ascending, then by end descending, puts the widest span first among
            // spans that share a start. With [2,5) and [2,9), [2,9) wins.
            sorted.sort(Comparator.comparingInt(RedactionSpan::startInclusive)
                    .thenComparing(Comparator.comparingInt(RedactionSpan::endExclusive)
                            .reversed()));
            var kept = new ArrayList<RedactionSpan>();
            int lastEnd = -1;
            for (var span : sorted) {
                // A span is kept only if it starts at or after the end of the last kept span.
                // Touching spans such as [0,4) and [4,9) are both kept, while any span starting
                // inside a kept span is dropped.
                if (span.startInclusive() >= lastEnd) {
                    kept.add(span);
                    lastEnd = span.endExclusive();
                }
            }
            return kept;
        }

        private static String replace(String text, List<RedactionSpan> spans) {
            var result = new StringBuilder(text);
            // Replacing from the last span backwards keeps earlier offsets valid even though stubs
            // differ in length from the text they replace. For example, with spans [1,3) and
            // [5,8), rewriting [5,8) first leaves [1,3) in place.
            for (int index = spans.size() - 1; index >= 0; index--) {
                var span = spans.get(index);
                result.replace(span.startInclusive(), span.endExclusive(), stub(span.redactionClass()));
            }
            return result.toString();
        }

        private static ScrubbedText detectorError() {
            // changed is true, so a key that hits a detector fault also fails requireSafeKey.
            return new ScrubbedText(DETECTOR_ERROR_STUB, true);
        }

        private static String stub(RedactionClass redactionClass) {
            return "[REDACTED:" + redactionClass.name() + "]";
        }
    }

    private record ScrubbedNode(@Nullable JsonNode node, boolean changed) {}

    private record ScrubbedOpaque(Map<String, JsonNode> values, boolean changed) {}

    private record ScrubbedText(String value, boolean changed) {}

    private static final class UnsafeSnapshotException extends RuntimeException {
        /**
         * A shared instance with suppression and stack traces disabled, which keeps throwing it
         * cheap. It is only used as a signal caught in redact.
         */
        private static final UnsafeSnapshotException INSTANCE = new UnsafeSnapshotException();

        private UnsafeSnapshotException() {
            super(null, null, false, false);
        }
    }
}
