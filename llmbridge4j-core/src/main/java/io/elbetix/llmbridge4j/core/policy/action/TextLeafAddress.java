package io.elbetix.llmbridge4j.core.policy.action;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.jspecify.annotations.Nullable;

/**
 * Editable text-leaf address inside a canonical request. Every variant's coordinates, except
 * {@link Instructions}, are interpreted against the canonical {@code input} history, with
 * zero-based history indexes.
 *
 * <p>Addressing targets text fields inside an unchanged item envelope. {@code content_index} of
 * {@link FunctionCallOutput} is optional; since the canonical shape has no nested per-part content
 * arrays, only {@code null} or 0 is accepted at apply.
 *
 * <p>Wire: internally tagged on {@code type}; {@code message_content} and {@code
 * function_call_output} carry {@code history_index} + a nullable {@code part_index}
 * ({@code function_call_output} also a nullable {@code content_index}); {@code reasoning_summary}
 * and {@code reasoning_content} carry {@code history_index} + {@code part_index} as required
 * integers; {@code instructions} has no history index.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    // These names are the wire values of the type property. Renaming one changes the accepted
    // JSON, and each name must stay paired with its record. Only Instructions lacks history_index;
    // it is resolved against the request's instructions string, not the input history. Nullable
    // Integer fields keep an absent part_index or content_index distinct from 0. PolicyActions
    // resolves a null part_index to part 0 only for single-part message content, and for
    // instructions accepts null or 0. For function_call_output, null is required on text output
    // and rejected on parts output. ReasoningSummary and ReasoningContent use primitive int
    // fields, so they cannot carry null, and apply bounds-checks them directly.
    @JsonSubTypes.Type(value = TextLeafAddress.Instructions.class, name = "instructions"),
    @JsonSubTypes.Type(value = TextLeafAddress.MessageContent.class, name = "message_content"),
    @JsonSubTypes.Type(value = TextLeafAddress.FunctionCallOutput.class, name = "function_call_output"),
    @JsonSubTypes.Type(value = TextLeafAddress.ReasoningSummary.class, name = "reasoning_summary"),
    @JsonSubTypes.Type(value = TextLeafAddress.ReasoningContent.class, name = "reasoning_content"),
})
public sealed interface TextLeafAddress
        permits TextLeafAddress.Instructions,
                TextLeafAddress.MessageContent,
                TextLeafAddress.FunctionCallOutput,
                TextLeafAddress.ReasoningSummary,
                TextLeafAddress.ReasoningContent {

    /**
     * The canonical {@code instructions} leaf. A single leaf — any {@code partIndex} other than 0
     * (or {@code null}) is an ERROR at apply.
     *
     * @param partIndex the part to edit; {@code null} means 0
     */
    record Instructions(@JsonProperty("part_index") @Nullable Integer partIndex) implements TextLeafAddress {}

    /**
     * A text part inside a {@code MessageItem}'s {@code content} array.
     *
     * @param historyIndex the zero-based position in the canonical input history
     * @param partIndex the text part to edit; {@code null} resolves to part 0 when the content
     *     array has exactly one element (any other ambiguous case is an error)
     */
    record MessageContent(
            @JsonProperty("history_index") int historyIndex, @JsonProperty("part_index") @Nullable Integer partIndex)
            implements TextLeafAddress {}

    /**
     * A text leaf inside a {@code FunctionCallOutputItem}'s {@code output_value}. The canonical
     * model has no nested per-part content arrays, so a {@code contentIndex} other than 0 is an
     * ERROR at apply, never a silent descent.
     *
     * @param historyIndex the zero-based position in the canonical input history
     * @param partIndex the output part to edit; required when {@code output_value} is a parts
     *     list, must be {@code null} when it is a text value
     * @param contentIndex the nested content index; {@code null} or 0 names the part's single
     *     leaf, any other value is an ERROR at apply
     */
    record FunctionCallOutput(
            @JsonProperty("history_index") int historyIndex,
            @JsonProperty("part_index") @Nullable Integer partIndex,
            @JsonProperty("content_index") @Nullable Integer contentIndex)
            implements TextLeafAddress {}

    /**
     * A reasoning {@code summary} text part.
     *
     * @param historyIndex the zero-based position in the canonical input history
     * @param partIndex the summary part to edit (required integer)
     */
    record ReasoningSummary(
            @JsonProperty("history_index") int historyIndex, @JsonProperty("part_index") int partIndex)
            implements TextLeafAddress {}

    /**
     * A reasoning {@code content} text part. Addressing a reasoning item without content parts is
     * an error at apply.
     *
     * @param historyIndex the zero-based position in the canonical input history
     * @param partIndex the content part to edit (required integer)
     */
    record ReasoningContent(
            @JsonProperty("history_index") int historyIndex, @JsonProperty("part_index") int partIndex)
            implements TextLeafAddress {}
}
