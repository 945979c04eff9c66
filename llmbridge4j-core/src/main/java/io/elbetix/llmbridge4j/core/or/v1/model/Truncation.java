/*
 * JSON values "auto" and "disabled" for the truncation setting.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Truncation {
    @JsonProperty("auto")
    AUTO,
    @JsonProperty("disabled")
    DISABLED
}
