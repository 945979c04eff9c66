/*
 * Immutable holder for one provider's raw request and response JSON plus a string-keyed bag of
 * extra JSON values, all kept outside the canonical model. Changes go through a Builder. toBuilder
 * seeds a Builder with deep copies of both native nodes and its own copy of the opaque map, and
 * update hands that Builder to a caller function and builds the result. Edits made to a derived
 * snapshot's native nodes therefore do not reach the snapshot it came from, although opaque values
 * are shared between the two.
 */
package io.elbetix.llmbridge4j.core.fidelity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * Side-band provider-specific data that doesn't belong in the portable
 * canonical model: the native request and response of a provider, plus
 * an opaque extension bag of JSON values.
 */
public record ProviderSnapshot(
        @JsonProperty("provider_id") String providerId,
        @JsonProperty("provider_api_version") String providerApiVersion,
        @JsonProperty("native_request") @Nullable JsonNode nativeRequest,
        @JsonProperty("native_response") @Nullable JsonNode nativeResponse,
        Map<String, JsonNode> opaque) {

    public ProviderSnapshot {
        // A null opaque becomes an empty map. Map.copyOf also rejects null keys or values with a
        // NullPointerException and returns an unmodifiable map whose iteration order is
        // unspecified.
        opaque = opaque == null ? Map.of() : Map.copyOf(opaque);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        // Only the two native nodes are deep-copied. The opaque map is re-wrapped by
        // Builder.opaque, but its JsonNode values are the same instances this snapshot holds.
        return new Builder()
                .providerId(providerId)
                .providerApiVersion(providerApiVersion)
                .nativeRequest(nativeRequest != null ? nativeRequest.deepCopy() : null)
                .nativeResponse(nativeResponse != null ? nativeResponse.deepCopy() : null)
                .opaque(opaque);
    }

    public ProviderSnapshot update(UnaryOperator<Builder> mutator) {
        // The mutator must return a Builder, normally the one it was given. Its build() result
        // becomes the new snapshot, and this instance is left untouched.
        return mutator.apply(toBuilder()).build();
    }

    /**
     * Mutable and not thread-safe. Any field that is never set builds as null, except opaque,
     * which builds as an empty map.
     */
    public static final class Builder {
        private @Nullable String providerId;
        private @Nullable String providerApiVersion;
        private @Nullable JsonNode nativeRequest;
        private @Nullable JsonNode nativeResponse;
        private @Nullable Map<String, JsonNode> opaque;

        public Builder providerId(String providerId) {
            this.providerId = providerId;
            return this;
        }

        public Builder providerApiVersion(String providerApiVersion) {
            this.providerApiVersion = providerApiVersion;
            return this;
        }

        public Builder nativeRequest(@Nullable JsonNode nativeRequest) {
            this.nativeRequest = nativeRequest;
            return this;
        }

        public Builder nativeResponse(@Nullable JsonNode nativeResponse) {
            this.nativeResponse = nativeResponse;
            return this;
        }

        public Builder opaque(@Nullable Map<String, JsonNode> opaque) {
            // The builder takes its own LinkedHashMap copy, so later changes to the caller's map
            // do not affect what build() produces.
            this.opaque = opaque == null ? null : new LinkedHashMap<>(opaque);
            return this;
        }

        public ProviderSnapshot build() {
            // Passing Map.of() here means a cleared opaque map still yields an empty map rather
            // than null. The record constructor then copies it once more.
            return new ProviderSnapshot(
                    providerId,
                    providerApiVersion,
                    nativeRequest,
                    nativeResponse,
                    opaque != null ? Map.copyOf(opaque) : Map.of());
        }
    }
}
