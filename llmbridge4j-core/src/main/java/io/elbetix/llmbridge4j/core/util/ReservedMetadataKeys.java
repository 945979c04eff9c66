package io.elbetix.llmbridge4j.core.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Single source of truth for the {@code bridge:} and {@code llmbridge:} reserved
 * metadata namespaces, plus the {@code llmb4j-} adapter-shape prefix.
 *
 * <p>Two namespaces, two reasons:</p>
 *
 * <ul>
 *   <li>{@code bridge:} — reserved for adapter-internal audit trails
 *       ({@link #COMPRESSIONS}, {@link #REDACTIONS},
 *       {@link #MODALITY_GATES}).</li>
 *   <li>{@code llmbridge:} — reserved for in-pipeline control signals
 *       ({@link #CREATED_AT_PROVENANCE}, {@link #OMIT_JSON_SCHEMA_STRICT},
 *       {@link #EMBEDDED_SYSTEM}).</li>
 * </ul>
 *
 * <p>The {@code llmb4j-} prefix is <em>not</em> a reserved namespace for
 * {@link #isReserved}; {@link #isAdapterShape} tests it separately.</p>
 *
 * <p>This class is a final-class with a private constructor; every member is a
 * constant, a static predicate or a filter.</p>
 */
public final class ReservedMetadataKeys {

    /** Reserved namespace for adapter-internal audit trails. */
    public static final String BRIDGE_PREFIX = "bridge:";

    /** Reserved namespace for in-pipeline control signals. */
    public static final String LLMBRIDGE_PREFIX = "llmbridge:";

    /** Prefix of adapter-shape keys (e.g. {@code llmb4j-gemini-thought-…}). */
    public static final String ADAPTER_SHAPE_PREFIX = "llmb4j-";

    // ── bridge:* ────────────────────────────────────────────────────────────

    /** Audit trail of compression decisions. */
    public static final String COMPRESSIONS = "bridge:compressions";

    /** Audit trail of redaction events. */
    public static final String REDACTIONS = "bridge:redactions";

    /** Audit trail of modality-gate events. */
    public static final String MODALITY_GATES = "bridge:modality_gates";

    // ── llmbridge:* ────────────────────────────────────────────────────────

    /**
     * Provenance of the response {@code createdAt} value. The only key that
     * {@link #propagatesAcrossRelay} lets through.
     */
    public static final String CREATED_AT_PROVENANCE = "llmbridge:created_at_provenance";

    /**
     * Marker that suppresses {@code strict: true} on the OpenAI-shape
     * {@code response_format.json_schema} wrapper.
     */
    public static final String OMIT_JSON_SCHEMA_STRICT = "llmbridge:omit_json_schema_strict";

    /**
     * Marker signalling that the source dialect's system content was embedded
     * inside the messages array. The only key that
     * {@link #propagatesAcrossRequestRelay} lets through.
     */
    public static final String EMBEDDED_SYSTEM = "llmbridge:embedded_system";

    private ReservedMetadataKeys() { /* constants + static predicates only */ }

    /** True when {@code key} carries the {@code llmb4j-} adapter-shape prefix. */
    public static boolean isAdapterShape(String key) {
        // The argument must not be null, since startsWith is called on it. Keys with this prefix
        // are not reserved, so strip and containsAny leave them alone.
        return key.startsWith(ADAPTER_SHAPE_PREFIX);
    }

    /** True when {@code key} sits in either reserved namespace. */
    public static boolean isReserved(String key) {
        // Both checks are needed because "llmbridge:" does not start with "bridge:". A null key
        // throws, so a map holding a null key makes containsAny and strip throw too.
        return key.startsWith(BRIDGE_PREFIX) || key.startsWith(LLMBRIDGE_PREFIX);
    }

    /** True when {@code key} is {@link #CREATED_AT_PROVENANCE}. */
    public static boolean propagatesAcrossRelay(String key) {
        // Calling equals on the constant lets a null key return false instead of throwing.
        return CREATED_AT_PROVENANCE.equals(key);
    }

    /** True when {@code key} is {@link #EMBEDDED_SYSTEM}. */
    public static boolean propagatesAcrossRequestRelay(String key) {
        return EMBEDDED_SYSTEM.equals(key);
    }

    /**
     * True when {@code metadata} carries at least one key in either
     * reserved namespace. Use as a fast bailout predicate before copying
     * the map — no allocation.
     */
    public static boolean containsAny(@Nullable Map<String, JsonNode> metadata) {
        if (metadata == null) {
            return false;
        }
        // Returns at the first reserved key and only reads the map, so the common no-reserved case
        // costs no copy.
        for (String key : metadata.keySet()) {
            if (isReserved(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copy of {@code metadata} with every entry in either reserved namespace
     * ({@code bridge:} and {@code llmbridge:}) stripped. Non-reserved keys pass
     * through unchanged. Null on null input or when the result would be empty.
     */
    @Nullable
    public static Map<String, JsonNode> strip(@Nullable Map<String, JsonNode> metadata) {
        if (metadata == null) {
            return null;
        }
        // LinkedHashMap keeps the source map's iteration order for the surviving entries.
        Map<String, JsonNode> kept = new LinkedHashMap<>();
        for (var entry : metadata.entrySet()) {
            if (!isReserved(entry.getKey())) {
                kept.put(entry.getKey(), entry.getValue());
            }
        }
        // Callers never get an empty map. For example, {"bridge:redactions": x, "a": y} becomes
        // {"a": y}, while {"bridge:compressions": x} or an empty input becomes null.
        return kept.isEmpty() ? null : kept;
    }

    /**
     * Returns a metadata copy with the single key at {@code key} removed,
     * preserving every other entry. Returns {@code metadata} itself when it is
     * null or lacks {@code key}; null when the result would be empty.
     */
    @Nullable
    public static Map<String, JsonNode> stripKey(@Nullable Map<String, JsonNode> metadata, String key) {
        // This hands back the caller's own instance, not a copy. An empty map is returned as is,
        // unlike strip, which turns it into null.
        if (metadata == null || !metadata.containsKey(key)) {
            return metadata;
        }
        Map<String, JsonNode> kept = new LinkedHashMap<>();
        for (var entry : metadata.entrySet()) {
            // This is an exact match, not a prefix test, so only the one key is dropped.
            if (!entry.getKey().equals(key)) {
                kept.put(entry.getKey(), entry.getValue());
            }
        }
        return kept.isEmpty() ? null : kept;
    }
}
