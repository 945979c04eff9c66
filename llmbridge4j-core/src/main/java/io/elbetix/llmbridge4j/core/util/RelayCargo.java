package io.elbetix.llmbridge4j.core.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.deployment.EmissionDirection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Decides which metadata entries in an emitted body are relay cargo, and strips or
 * detects them.
 *
 * <p>In the root {@code metadata} bag (and, on the response direction, in
 * {@code response.metadata}) the request direction treats every namespaced key as
 * cargo, the response direction only reserved relay keys. {@code provider_metadata}
 * fields on the listed inline owner paths are cargo, and on the response direction so
 * is the {@value #CARRIER_KEY} field on the error owners.
 */
public final class RelayCargo {

    /** The marker key that identifies carriage envelopes. */
    public static final String CARRIER_KEY = "llmbridge:carriage";

    /** Marker key for system-fold provenance. */
    public static final String SYSTEM_FOLD_MARKER_KEY = "llmbridge:system-fold";

    /** The canonical root custom-metadata field name. */
    public static final String ROOT_METADATA_FIELD = "metadata";

    /** The canonical inline provider-metadata field name. */
    public static final String INLINE_METADATA_FIELD = "provider_metadata";

    /**
     * Path segment standing for any array element. copyWithoutCargo appends it for array children,
     * so owner paths never hold indices.
     */
    private static final String ARRAY_ELEMENT = "*";
    private static final JsonNodeFactory NF = JsonNodeFactory.instance;
    private static final List<String> ROOT_METADATA_PATH = path(ROOT_METADATA_FIELD);
    /**
     * Owner paths are matched with List.equals, so these lists must equal the exact segments built
     * during traversal.
     */
    private static final List<String> RESPONSE_METADATA_PATH = path("response", ROOT_METADATA_FIELD);

    /** Request-body nodes whose direct inline cargo is a provider bag. */
    private static final List<List<String>> REQUEST_INLINE_OWNERS = List.of(
            // Tool-level provider bags.
            path("tools", ARRAY_ELEMENT),
            // Item-level provider bags and part-level bags on message content, reasoning
            // summaries and tool outputs.
            path("input", ARRAY_ELEMENT),
            path("input", ARRAY_ELEMENT, "content", ARRAY_ELEMENT),
            path("input", ARRAY_ELEMENT, "summary", ARRAY_ELEMENT),
            path("input", ARRAY_ELEMENT, "output", ARRAY_ELEMENT));

    /**
     * Response-body graph edges that own inline cargo. The same relative suffix
     * may be both root-rooted and wire-event-rooted (`output[*]` vs
     * `item.output[*]`), so the table is exact paths, not patterns.
     */
    private static final List<List<String>> RESPONSE_INLINE_OWNERS = List.of(
            path("output", ARRAY_ELEMENT),
            path("output", ARRAY_ELEMENT, "content", ARRAY_ELEMENT),
            path("output", ARRAY_ELEMENT, "summary", ARRAY_ELEMENT),
            path("output", ARRAY_ELEMENT, "output", ARRAY_ELEMENT),
            path("item"),
            path("item", "content", ARRAY_ELEMENT),
            path("item", "summary", ARRAY_ELEMENT),
            path("item", "output", ARRAY_ELEMENT),
            path("part"),
            path("response", "output", ARRAY_ELEMENT),
            path("response", "output", ARRAY_ELEMENT, "content", ARRAY_ELEMENT),
            path("response", "output", ARRAY_ELEMENT, "summary", ARRAY_ELEMENT),
            path("response", "output", ARRAY_ELEMENT, "output", ARRAY_ELEMENT),
            path("usage"),
            path("usage", "input_tokens_details"),
            path("usage", "output_tokens_details"),
            path("response", "usage"),
            path("response", "usage", "input_tokens_details"),
            path("response", "usage", "output_tokens_details"));

    /**
     * On the response direction, the carriage key is cargo only on these two error objects.
     */
    private static final List<List<String>> RESPONSE_CARRIER_OWNERS = List.of(
            path("error"),
            path("response", "error"));

    private RelayCargo() {}

    /**
     * Returns a copy of {@code body} without its cargo fields. On the response
     * direction, a root or {@code response}-level {@code metadata} object that held
     * only cargo is omitted rather than emitted empty.
     */
    public static @Nullable JsonNode strip(@Nullable JsonNode body, EmissionDirection direction) {
        // The direction is required even when the body is null.
        Objects.requireNonNull(direction, "direction");
        // The empty path denotes the body root.
        return body == null ? null : copyWithoutCargo(body, direction, List.of());
    }

    /**
     * True when {@code body} carries any cargo field for the given direction, using
     * the same field predicate as {@link #strip(JsonNode, EmissionDirection)}.
     */
    public static boolean carriesCargo(@Nullable JsonNode body, EmissionDirection direction) {
        if (body == null) return false;
        // These checks mirror isCargoField. Changing one without the other makes carriesCargo and
        // strip disagree.
        JsonNode rootMetadata = body.get(ROOT_METADATA_FIELD);
        if (hasCargoField(rootMetadata, ROOT_METADATA_PATH, direction)) return true;
        if (direction == EmissionDirection.RESPONSE) {
            JsonNode response = body.get("response");
            JsonNode responseMetadata = response == null ? null : response.get(ROOT_METADATA_FIELD);
            if (hasCargoField(responseMetadata, RESPONSE_METADATA_PATH, direction)) return true;
        }
        for (List<String> ownerPath : inlineOwners(direction)) {
            if (hasCargoAtPath(body, ownerPath, 0)) return true;
        }
        if (direction == EmissionDirection.RESPONSE) {
            for (List<String> ownerPath : RESPONSE_CARRIER_OWNERS) {
                if (hasFieldAtPath(body, ownerPath, CARRIER_KEY, 0)) return true;
            }
        }
        return false;
    }

    private static boolean hasCargoField(@Nullable JsonNode owner, List<String> ownerPath, EmissionDirection direction) {
        if (owner == null || !owner.isObject()) return false;
        Iterator<String> fields = owner.fieldNames();
        while (fields.hasNext()) {
            if (isCargoField(ownerPath, fields.next(), direction)) return true;
        }
        return false;
    }

    private static boolean hasCargoAtPath(JsonNode node, List<String> ownerPath, int depth) {
        return hasFieldAtPath(node, ownerPath, INLINE_METADATA_FIELD, depth);
    }

    private static boolean hasFieldAtPath(JsonNode node, List<String> ownerPath, String field, int depth) {
        // At the end of the path, the node must be an object holding the field; an array or scalar
        // there never matches.
        if (depth == ownerPath.size()) {
            return node.isObject() && node.has(field);
        }
        String segment = ownerPath.get(depth);
        // Any single element may match. An empty array, or a non-array at this segment, gives
        // false.
        if (ARRAY_ELEMENT.equals(segment)) {
            if (!node.isArray()) return false;
            for (JsonNode element : node) {
                if (hasFieldAtPath(element, ownerPath, field, depth + 1)) return true;
            }
            return false;
        }
        JsonNode child = node.get(segment);
        // A missing segment means there is no cargo along this owner path.
        return child != null && hasFieldAtPath(child, ownerPath, field, depth + 1);
    }

    /** True for metadata keys namespaced by a target/provider. */
    public static boolean isNamespacedKey(@Nullable String key) {
        // The colon must follow at least one character: "a:b" is namespaced, while ":b" and "ab"
        // are not.
        return key != null && key.indexOf(':') > 0;
    }

    /**
     * True for reserved adapter-owned carrier keys: the {@code llmbridge:} prefix or
     * an adapter-shaped key.
     */
    public static boolean isReservedRelayKey(@Nullable String key) {
        // Every "llmbridge:" key is also namespaced, so request-side root metadata strips it as
        // well.
        return key != null && (key.startsWith("llmbridge:") || ReservedMetadataKeys.isAdapterShape(key));
    }

    private static JsonNode copyWithoutCargo(JsonNode node, EmissionDirection direction, List<String> path) {
        if (node.isObject()) {
            ObjectNode copy = NF.objectNode();
            node.fields().forEachRemaining(entry -> {
                // Cargo fields are dropped before recursion, so their subtrees are never visited.
                if (!isCargoField(path, entry.getKey(), direction)) {
                    JsonNode copied = copyWithoutCargo(entry.getValue(), direction, append(path, entry.getKey()));
                    // The original value is checked too, so a bag that was empty before stripping
                    // is kept.
                    if (!shouldOmitEmptyResponseMetadata(path, entry.getKey(), entry.getValue(), copied, direction)) {
                        copy.set(entry.getKey(), copied);
                    }
                }
            });
            return copy;
        }
        if (node.isArray()) {
            ArrayNode copy = NF.arrayNode();
            List<String> childPath = append(path, ARRAY_ELEMENT);
            // All elements share the same "*" child path, so array positions never affect cargo
            // decisions.
            node.elements().forEachRemaining(child -> copy.add(copyWithoutCargo(child, direction, childPath)));
            return copy;
        }
        // Scalars are returned as they are, not copied.
        return node;
    }

    private static boolean isCargoField(List<String> ownerPath, String field, EmissionDirection direction) {
        // Checked first, so inside a root bag every field follows the key rules, even one named
        // provider_metadata or the carriage key.
        if (isRootMetadataBag(ownerPath, direction)) {
            // Request root metadata strips every namespaced key; response root metadata
            // strips only reserved relay keys.
            return direction == EmissionDirection.REQUEST ? isNamespacedKey(field) : isReservedRelayKey(field);
        }
        // On the request direction, the carriage key is cargo only inside the root bag, as a
        // namespaced key.
        if (direction == EmissionDirection.RESPONSE
                && CARRIER_KEY.equals(field)) {
            return RESPONSE_CARRIER_OWNERS.contains(ownerPath);
        }
        // provider_metadata counts only under an exactly listed owner. ["input","*"] qualifies,
        // but a bag nested deeper inside a content part does not.
        return INLINE_METADATA_FIELD.equals(field) && inlineOwners(direction).contains(ownerPath);
    }

    private static boolean isRootMetadataBag(List<String> ownerPath, EmissionDirection direction) {
        return ownerPath.equals(List.of(ROOT_METADATA_FIELD))
                || (direction == EmissionDirection.RESPONSE
                && ownerPath.equals(path("response", ROOT_METADATA_FIELD)));
    }

    private static boolean shouldOmitEmptyResponseMetadata(
            List<String> ownerPath,
            String field,
            JsonNode original,
            JsonNode copied,
            EmissionDirection direction) {
        // Example: a response body {"metadata":{"llmbridge:x":1}} strips to a body without
        // "metadata", while {"metadata":{}} keeps its empty object.
        if (direction != EmissionDirection.RESPONSE
                || !ROOT_METADATA_FIELD.equals(field)
                || !original.isObject()
                || original.isEmpty()
                || !copied.isObject()
                || !copied.isEmpty()) {
            return false;
        }
        // Only a bag emptied by stripping is omitted; a genuinely empty bag stays visible.
        return ownerPath.isEmpty() || ownerPath.equals(List.of("response"));
    }

    private static List<List<String>> inlineOwners(EmissionDirection direction) {
        return direction == EmissionDirection.REQUEST ? REQUEST_INLINE_OWNERS : RESPONSE_INLINE_OWNERS;
    }

    private static List<String> append(List<String> path, String segment) {
        List<String> result = new ArrayList<>(path.size() + 1);
        result.addAll(path);
        result.add(segment);
        // Immutable copy. List equality compares elements, so these paths match the List.of owner
        // tables.
        return List.copyOf(result);
    }

    private static List<String> path(String... segments) {
        return List.of(segments);
    }
}
