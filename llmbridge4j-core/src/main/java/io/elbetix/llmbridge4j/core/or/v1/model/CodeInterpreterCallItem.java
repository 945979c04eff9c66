/*
 * Captures one hosted code-execution tool call: the operation requested, its inputs (language,
 * code, path, old and new strings) and its results (stdout, stderr, return code, produced files).
 * The compact constructor normalizes the file list and metadata once, so accessors return those
 * settled values. kind() and type() are constants, letting callers route the item as
 * CODE_EXECUTION.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record CodeInterpreterCallItem(
        @Nullable String id,
        HostedToolStatus status,
        CodeOperation operation,
        @Nullable String language,
        @Nullable String code,
        @Nullable String path,
        @JsonProperty("old_str") @Nullable String oldStr,
        @JsonProperty("new_str") @Nullable String newStr,
        @Nullable String stdout,
        @Nullable String stderr,
        @JsonProperty("return_code") @Nullable Integer returnCode,
        List<CodeExecutionFile> files,
        @JsonProperty("container_id") @Nullable String containerId,
        @JsonProperty("thought_signature") @Nullable String thoughtSignature,
        @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements HostedToolCallItem {

    public CodeInterpreterCallItem {
        // A null list becomes List.of(). Any other list goes through List.copyOf, which throws
        // NullPointerException on a null element and returns an unmodifiable list.
        files = files == null ? List.of() : List.copyOf(files);
        providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
    }

    @Override
    public HostedToolKind kind() {
        return HostedToolKind.CODE_EXECUTION;
    }

    /**
     * The annotation makes Jackson write this non-component accessor as a "type" property.
     */
    @JsonProperty("type")
    @Override
    public String type() {
        return "code_interpreter_call";
    }

    /**
     * Each constant is bound to its snake_case JSON string, so "view_file" reads as VIEW_FILE. By
     * default, Jackson rejects a string matching none of them when reading.
     */
    public enum CodeOperation {
        @JsonProperty("execute") EXECUTE,
        @JsonProperty("view_file") VIEW_FILE,
        @JsonProperty("create_file") CREATE_FILE,
        @JsonProperty("edit_file") EDIT_FILE
    }
}
