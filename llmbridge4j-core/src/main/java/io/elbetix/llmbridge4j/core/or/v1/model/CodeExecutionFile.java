/*
 * Holds one code-execution file, identified by file_id, with optional filename, media type and
 * container id. The compact constructor passes non-null provider metadata through
 * MetadataCarrier.orderedCopy and keeps null as null.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record CodeExecutionFile(
        @JsonProperty("file_id") String fileId,
        @Nullable String filename,
        @JsonProperty("media_type") @Nullable String mediaType,
        @JsonProperty("container_id") @Nullable String containerId,
        @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements MetadataCarrier {

    public CodeExecutionFile {
        providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
    }
}
