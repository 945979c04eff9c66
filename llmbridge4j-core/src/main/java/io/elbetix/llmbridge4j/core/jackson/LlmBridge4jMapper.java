/*
 * Holds the single recipe for the mapper used on the canonical model; it cannot be instantiated,
 * and callers get a fresh mapper from create().
 */
package io.elbetix.llmbridge4j.core.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * Factory of the ObjectMapper that the bridge and its adapters share to read and write the
 * canonical model ({@code LlmRequest}, {@code LlmResponse}, {@code OrEvent}).
 */
public final class LlmBridge4jMapper {

    private LlmBridge4jMapper() {
    }

    /**
     * A new mapper with {@link LlmBridge4jModule} registered. Null fields are left out, and a field
     * the model does not know is ignored: each record writes its {@code type} through a getter
     * with no matching component, so that field must be skipped when the JSON is read back.
     */
    public static ObjectMapper create() {
        // Each call builds a new mapper, so callers that want one shared instance must keep it
        // themselves. With NON_NULL, a null component produces no JSON key at all.
        return JsonMapper.builder()
                .addModule(new LlmBridge4jModule())
                .serializationInclusion(JsonInclude.Include.NON_NULL)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .build();
    }
}
