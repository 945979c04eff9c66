package io.elbetix.llmbridge4j.core.deployment;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Objects;

/**
 * Cross-surface body-shaping helpers shared by the per-wire emitters.
 *
 * <h2>Design</h2>
 * <p>The helpers are <b>pure node operations</b> &mdash; they take an
 * already-built {@link ObjectNode} (the emitter's output body) and shape
 * it in place:
 *
 * <ul>
 *   <li>{@link #omitModel(ObjectNode)} &mdash; drop the {@code "model"}
 *       field.</li>
 *   <li>{@link #omitStream(ObjectNode)} &mdash; drop the {@code "stream"}
 *       field.</li>
 *   <li>{@link #injectBodyVersion(ObjectNode, String, String)} &mdash;
 *       write a {@code key: value} body field.</li>
 *   <li>{@link #injectBodyStringArray(ObjectNode, String, java.util.Collection)} &mdash;
 *       write a string-array body field.</li>
 * </ul>
 *
 * <p>The version/array helpers overwrite the body field unconditionally;
 * callers that want an existing value to win must check before calling.
 *
 * <p>The {@link ObjectNode} parameter is <b>not</b> copied; it is mutated
 * in place.
 */
public final class DeploymentShaping {

    /**
     * Static helpers only; never instantiated.
     */
    private DeploymentShaping() {}

    /** Removes {@code "model"} from the body. No-op if absent. */
    public static void omitModel(ObjectNode body) {
        Objects.requireNonNull(body, "body");
        body.remove("model");
    }

    /** Removes {@code "stream"} from the body. No-op if absent. */
    public static void omitStream(ObjectNode body) {
        Objects.requireNonNull(body, "body");
        body.remove("stream");
    }

    /**
     * Injects {@code key: value} as a body string field. Overwrites any
     * existing value.
     */
    public static void injectBodyVersion(ObjectNode body, String key, String value) {
        Objects.requireNonNull(body, "body");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        body.put(key, value);
    }

    /**
     * Injects {@code key: [values...]} as a body string-array field. Null
     * elements are skipped. No-op when {@code values} is null/empty or has
     * only null elements. Overwrites any existing value.
     */
    public static void injectBodyStringArray(ObjectNode body, String key, Collection<String> values) {
        Objects.requireNonNull(body, "body");
        Objects.requireNonNull(key, "key");
        // A null or empty collection is tolerated, unlike body and key. Any existing field is left
        // untouched.
        if (values == null || values.isEmpty()) return;
        ArrayNode arr = body.arrayNode(values.size());
        for (String v : values) {
            if (v != null) arr.add(v);
        }
        // All-null input also leaves any existing field as it was, instead of writing an empty
        // array.
        if (arr.isEmpty()) return;
        // Replaces any existing value under key, whatever its type.
        body.set(key, arr);
    }
}
