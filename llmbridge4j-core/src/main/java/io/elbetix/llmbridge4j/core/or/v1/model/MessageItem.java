/*
 * Models a conversation message with a required role, its content parts, an optional status and
 * phase, and provider metadata; it is written with type "message".
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public record MessageItem(
    @Nullable String id,
    Role role,
    List<ContentPart> content,
    @Nullable ItemStatus status,
    @Nullable Phase phase,
    @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
) implements Item, MetadataCarrier {

    public MessageItem {
        // Role is the only required field; a missing role fails construction with a
        // NullPointerException whose message is "role".
        Objects.requireNonNull(role, "role");
        // Absent content becomes an empty immutable list, while a null element inside the list
        // makes List.copyOf throw.
        content = content == null ? List.of() : List.copyOf(content);
        providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    @JsonProperty("type")
    public String type() {
        return "message";
    }

    @Override
    @JsonProperty("provider_metadata")
    public @Nullable Map<String, JsonNode> providerMetadata() {
        return providerMetadata;
    }

    /**
     * The JSON names are the lowercase role strings; for example, "developer" is read as DEVELOPER
     * and written back the same way.
     */
    public enum Role {
        @JsonProperty("user")
        USER,
        @JsonProperty("assistant")
        ASSISTANT,
        @JsonProperty("system")
        SYSTEM,
        @JsonProperty("developer")
        DEVELOPER
    }

    public enum Phase {
        @JsonProperty("commentary")
        COMMENTARY,
        @JsonProperty("final_answer")
        FINAL_ANSWER
    }
}
