package io.elbetix.llmbridge4j.core.fidelity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Source-provenance metadata: the provider, endpoint and API version a
 * payload came from, and when it was captured.
 */
public record Origin(
        @JsonProperty("provider_id") String providerId,
        String endpoint,
        @JsonProperty("provider_api_version") String providerApiVersion,
        @JsonProperty("captured_at") Instant capturedAt) {}
