package io.elbetix.llmbridge4j.core.policy.action;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ToolSpec;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * One sanctioned policy action.
 *
 * <p>Design rules encoded by the type:</p>
 * <ul>
 *   <li>Actions name canonical slots, never provider-native wire fields.</li>
 *   <li>Values are typed: tool specs, items, scalars, and JSON-valued control overrides.</li>
 *   <li>Free-form Java callbacks and arbitrary JSON Patch are not representable.</li>
 * </ul>
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
        // Each name here is the JSON "type" value. Renaming one changes the wire form, and
        // previously serialised actions no longer deserialise.
        @JsonSubTypes.Type(value = PolicyAction.AddTools.class, name = "add_tools"),
        @JsonSubTypes.Type(value = PolicyAction.FilterTools.class, name = "filter_tools"),
        @JsonSubTypes.Type(value = PolicyAction.AppendSystemText.class, name = "append_system_text"),
        @JsonSubTypes.Type(value = PolicyAction.AppendUserMessage.class, name = "append_user_message"),
        @JsonSubTypes.Type(value = PolicyAction.ReplaceHistoryRange.class, name = "replace_history_range"),
        @JsonSubTypes.Type(value = PolicyAction.DeleteHistoryRange.class, name = "delete_history_range"),
        @JsonSubTypes.Type(value = PolicyAction.AppendHistoryItems.class, name = "append_history_items"),
        @JsonSubTypes.Type(value = PolicyAction.ReplaceTextLeaf.class, name = "replace_text_leaf"),
        @JsonSubTypes.Type(value = PolicyAction.SetControl.class, name = "set_control")
})
public sealed interface PolicyAction permits
        PolicyAction.AddTools,
        PolicyAction.FilterTools,
        PolicyAction.AppendSystemText,
        PolicyAction.AppendUserMessage,
        PolicyAction.ReplaceHistoryRange,
        PolicyAction.DeleteHistoryRange,
        PolicyAction.AppendHistoryItems,
        PolicyAction.ReplaceTextLeaf,
        PolicyAction.SetControl {

    /** Add tools to the request; {@code tool_choice} is optional in the same action. */
    record AddTools(
            List<ToolSpec> tools,
            @JsonProperty("tool_choice") @Nullable ToolChoice toolChoice) implements PolicyAction {
        public AddTools {
            // Null tools become an empty list. The copy makes the record immutable and rejects
            // null elements.
            tools = tools == null ? List.of() : List.copyOf(tools);
        }

        /**
         * Pins the snake_case name on the accessor as well, so serialisation writes tool_choice.
         */
        @JsonProperty("tool_choice")
        public @Nullable ToolChoice toolChoice() {
            return toolChoice;
        }
    }

    /**
     * Restrict the visible tool surface by tool name; duplicate names are rejected.
     */
    record FilterTools(
            @JsonProperty("allowed_names") List<String> allowedNames) implements PolicyAction {
        public FilterTools {
            // Unlike AddTools, null is rejected rather than defaulted; an empty list is accepted.
            Objects.requireNonNull(allowedNames, "allowedNames");
            allowedNames = List.copyOf(allowedNames);
            // The scan runs on the stored copy, which already excludes null names. Example: ["a",
            // "b", "a"] throws, naming "a".
            final Set<String> unique = new HashSet<>();
            for (final String name : allowedNames) {
                if (!unique.add(name)) {
                    throw new IllegalArgumentException("filter_tools contains duplicate allowed name: " + name);
                }
            }
        }

        @JsonProperty("allowed_names")
        public List<String> allowedNames() {
            return allowedNames;
        }
    }

    /** Append text to the canonical instruction slot. */
    record AppendSystemText(String text) implements PolicyAction {
        public AppendSystemText {
            // Null text is rejected; an empty string is accepted.
            Objects.requireNonNull(text, "text");
        }
    }

    /** Append a new user message at the end of the canonical transcript. */
    record AppendUserMessage(List<ContentPart> content) implements PolicyAction {
        public AppendUserMessage {
            // Null content becomes an empty list, so a message with no parts can be appended.
            content = content == null ? List.of() : List.copyOf(content);
        }
    }

    /**
     * Replace a contiguous transcript range with canonical replacement items.
     *
     * <p>{@code items} may be empty.</p>
     */
    record ReplaceHistoryRange(
            int start,
            int end,
            List<Item> items) implements PolicyAction {
        /**
         * No bounds or ordering check on start and end is made at construction; only items is
         * normalised.
         */
        public ReplaceHistoryRange {
            items = items == null ? List.of() : List.copyOf(items);
        }
    }

    /** Delete a contiguous transcript range. */
    record DeleteHistoryRange(int start, int end) implements PolicyAction {}

    /** Append canonical transcript items. */
    record AppendHistoryItems(List<Item> items) implements PolicyAction {
        public AppendHistoryItems {
            items = items == null ? List.of() : List.copyOf(items);
        }
    }

    /** Replace one typed text leaf. */
    record ReplaceTextLeaf(TextLeafAddress address, String text) implements PolicyAction {
        /**
         * Both the address and the replacement text are required.
         */
        public ReplaceTextLeaf {
            Objects.requireNonNull(address, "address");
            Objects.requireNonNull(text, "text");
        }
    }

    /**
     * Set one whitelisted canonical control slot.
     *
     * <p>{@code value} is the JSON value for that typed control slot.</p>
     */
    record SetControl(Control control, @Nullable JsonNode value) implements PolicyAction {
        /**
         * Only the control is required; a null value is accepted.
         */
        public SetControl {
            Objects.requireNonNull(control, "control");
        }
    }

    // Each constant reads and writes under its JsonProperty name, for example MAX_OUTPUT_TOKENS as
    // max_output_tokens. Slots not listed here cannot be set.
    enum Control {
        @JsonProperty("max_output_tokens")
        MAX_OUTPUT_TOKENS,
        @JsonProperty("stream")
        STREAM,
        @JsonProperty("prompt_cache_key")
        PROMPT_CACHE_KEY,
        @JsonProperty("context_management")
        CONTEXT_MANAGEMENT,
        @JsonProperty("model")
        MODEL
    }
}
