/*
 * Contract for types that carry an optional provider metadata map.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public interface MetadataCarrier {

    @Nullable Map<String, JsonNode> providerMetadata();

    /**
     * Null stays null; otherwise the map is copied into a read-only LinkedHashMap, which keeps the
     * input's key order and is unaffected by later changes to the source map.
     */
    static @Nullable Map<String, JsonNode> orderedCopy(@Nullable Map<String, JsonNode> metadata) {
        return metadata == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
    }
}
