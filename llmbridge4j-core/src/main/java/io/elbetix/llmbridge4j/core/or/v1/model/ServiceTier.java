/*
 * Names of processing tiers, each constant read and written as its lowercase JSON string; for
 * example, STANDARD_ONLY is "standard_only".
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ServiceTier {
    @JsonProperty("auto")
    AUTO,
    @JsonProperty("default")
    DEFAULT,
    @JsonProperty("flex")
    FLEX,
    @JsonProperty("priority")
    PRIORITY,
    @JsonProperty("scale")
    SCALE,
    @JsonProperty("standard_only")
    STANDARD_ONLY,
    @JsonProperty("standard")
    STANDARD,
    @JsonProperty("batch")
    BATCH
}
