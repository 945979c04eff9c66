/*
 * JSON values for the requested level of reasoning summary detail: "auto", "concise" or
 * "detailed".
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ReasoningSummary {
    @JsonProperty("auto")
    AUTO,
    @JsonProperty("concise")
    CONCISE,
    @JsonProperty("detailed")
    DETAILED
}
