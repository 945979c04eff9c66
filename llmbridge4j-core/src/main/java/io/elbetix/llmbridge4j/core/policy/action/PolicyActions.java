/*
 * Applies one policy action to a request by dispatching on the action variant to a handler that
 * copies the affected list or field, edits the copy, and builds the result through request.update.
 * Every handler validates first, so a PolicyActionException is thrown before any new request is
 * built. The shared helpers do the bounds checks, the item type checks and the text-part swaps
 * used by the range and leaf handlers. The only shared state is a static mapper, and it is used
 * only to turn context_management JSON nodes into model objects.
 */
package io.elbetix.llmbridge4j.core.policy.action;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ToolSpec;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.ContextManagement;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Stateless application of {@link PolicyAction}s onto an {@link LlmRequest}.
 *
 * <p>{@link #apply} returns a NEW request — the input is never mutated. Validity violations raise
 * the typed, context-rich {@link PolicyActionException}.
 *
 * <p>A null {@code part_index} on a single-part message resolves to part 0; every other ambiguous
 * address is an error. Addressing targets fields inside an unchanged item envelope.
 */
public final class PolicyActions {

    /**
     * Mapper used only to materialise the {@code context_management} values. All other SetControl
     * validation/extraction is shape-only against {@code JsonNode}.
     */
    private static final ObjectMapper MAPPER = LlmBridge4jMapper.create();

    /**
     * A private constructor keeps the class from being instantiated, since every member is static.
     */
    private PolicyActions() {}

    /**
     * Apply one policy action to {@code request}, returning a new request; validity violations
     * raise {@link PolicyActionException}.
     *
     * @param request the canonical request the action transforms (never mutated)
     * @param action the action to apply
     * @return a new request with the action applied
     * @throws PolicyActionException the action violates a validity rule
     * @throws NullPointerException a parameter is {@code null}
     */
    public static LlmRequest apply(LlmRequest request, PolicyAction action) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(action, "action");
        // This pattern switch has no default, so it compiles only while these cases cover every
        // PolicyAction subtype the compiler knows of; a new action variant fails to compile here
        // until it gets a handler.
        return switch (action) {
            case PolicyAction.AddTools a -> applyAddTools(request, a);
            case PolicyAction.FilterTools a -> applyFilterTools(request, a);
            case PolicyAction.AppendSystemText a -> applyAppendSystemText(request, a);
            case PolicyAction.AppendUserMessage a -> applyAppendUserMessage(request, a);
            case PolicyAction.ReplaceHistoryRange a -> applyReplaceHistoryRange(request, a);
            case PolicyAction.DeleteHistoryRange a -> applyDeleteHistoryRange(request, a);
            case PolicyAction.AppendHistoryItems a -> applyAppendHistoryItems(request, a);
            case PolicyAction.ReplaceTextLeaf a -> applyReplaceTextLeaf(request, a);
            case PolicyAction.SetControl a -> applySetControl(request, a);
        };
    }

    // --- add_tools: append after existing tools; set tool_choice only when supplied. ---

    private static LlmRequest applyAddTools(LlmRequest request, PolicyAction.AddTools action) {
        // A null tool list is treated as empty, and the request's own list is copied before
        // appending. For example, existing [a, b] plus [c] gives [a, b, c]; names are not
        // de-duplicated.
        List<ToolSpec> merged = new ArrayList<>(request.tools() == null ? List.of() : request.tools());
        merged.addAll(action.tools());

        return request.update(b -> {
            // List.copyOf makes the stored list unmodifiable and throws NullPointerException if
            // any element is null.
            b.tools(List.copyOf(merged));
            // A null choice leaves the existing tool_choice as it was, so add_tools can set a
            // choice but never clear one.
            if (action.toolChoice() != null) {
                b.toolChoice(action.toolChoice());
            }
            return b;
        });
    }

    // --- filter_tools: ONE rule set filters declarations AND restricts the tool_choice arms that
    //     reference them — a removed declaration must not stay selectable. ---

    private static LlmRequest applyFilterTools(LlmRequest request, PolicyAction.FilterTools action) {
        // Copying into a HashSet gives constant-time lookups and collapses duplicate allowed
        // names.
        Set<String> allowedNames = new HashSet<>(action.allowedNames());
        List<ToolSpec> existing = request.tools();
        // The filter keeps the original declaration order. For example, tools [a, b, c] with
        // allowed {c, a} give [a, c].
        List<ToolSpec> survivors = existing == null
                ? List.of()
                : existing.stream().filter(t -> allowedNames.contains(t.name())).toList();
        // The set is built from the surviving declarations, not from the allowed names, so an
        // allowed name with no declaration cannot keep a named choice alive.
        Set<String> survivorNames = new HashSet<>();
        for (ToolSpec survivor : survivors) {
            survivorNames.add(survivor.name());
        }
        // Reconciliation runs before update, so a rejected choice means no new request is produced
        // at all.
        ToolChoice reconciledChoice = reconcileToolChoice(request.toolChoice(), survivorNames);

        // A null tool list stays null rather than becoming an empty list. The reconciled choice is
        // written even when it is unchanged.
        return request.update(b -> b.tools(existing == null ? null : survivors).toolChoice(reconciledChoice));
    }

    /**
     * Reconcile the choice marker with the surviving names: a named choice whose declaration was
     * removed is rejected (never silently retargeted), an allowed-tools choice is narrowed to the
     * survivors and rejected if none remain.
     */
    private static @Nullable ToolChoice reconcileToolChoice(@Nullable ToolChoice choice, Set<String> survivorNames) {
        // The switch handles null explicitly and has no default, so it must cover every ToolChoice
        // subtype.
        return switch (choice) {
            case null -> null;
            case ToolChoice.Auto auto -> auto;
            case ToolChoice.None none -> none;
            // When the request has no tools, survivors are empty, so any Required choice fails
            // here whatever the allowed names are.
            case ToolChoice.Required required -> {
                if (survivorNames.isEmpty()) {
                    throw new PolicyActionException(
                            "filter_tools cannot preserve required tool choice with no tool declarations");
                }
                yield required;
            }
            // A named choice is kept only if its tool survived, and it is never retargeted. For
            // example, with choice named b and allowed {a}, the call throws.
            case ToolChoice.Named named -> {
                requireSurvivingReference("named", named.name(), survivorNames);
                yield named;
            }
            // Hosted choices are returned unchanged and are not checked against survivorNames.
            case ToolChoice.Hosted hosted -> hosted;
            case ToolChoice.AllowedTools allowed -> {
                // The listed tools are narrowed in their original order. For example, allowed [a,
                // b] with survivors {b} gives [b].
                List<ToolChoice.Named> restricted = allowed.tools().stream()
                        .filter(t -> survivorNames.contains(t.name()))
                        .toList();
                if (restricted.isEmpty()) {
                    throw new PolicyActionException(
                            "filter_tools would leave the allowed_tools choice with no tools");
                }
                // The narrowed choice is a new object that carries over the original mode and
                // provider metadata.
                yield new ToolChoice.AllowedTools(restricted, allowed.mode(), allowed.providerMetadata());
            }
        };
    }

    /**
     * kind appears only in the error message; the check is a plain membership test.
     */
    private static void requireSurvivingReference(String kind, String name, Set<String> survivorNames) {
        if (!survivorNames.contains(name)) {
            throw new PolicyActionException(
                    "filter_tools removed the declaration referenced by " + kind + " tool choice: " + name);
        }
    }

    // --- append_system_text: "\n\n" onto existing instructions, otherwise the text alone
    //     (no leading/trailing separators). ---

    private static LlmRequest applyAppendSystemText(LlmRequest request, PolicyAction.AppendSystemText action) {
        // Null and empty instructions both take the text alone. For example, "Be brief" plus "Use
        // JSON" gives "Be brief\n\nUse JSON", while empty instructions plus "Use JSON" give "Use
        // JSON".
        String instructions =
                request.instructions() != null && !request.instructions().isEmpty()
                        ? request.instructions() + "\n\n" + action.text()
                        : action.text();
        return request.update(b -> b.instructions(instructions));
    }

    // --- append_user_message: a user MessageItem at the tail. ---

    private static LlmRequest applyAppendUserMessage(LlmRequest request, PolicyAction.AppendUserMessage action) {
        // Only the role and content are set; id, status, phase and provider metadata are left
        // null.
        MessageItem message = new MessageItem(null, MessageItem.Role.USER, action.content(), null, null, null);
        // The history is copied straight from request.input(), so this path needs a non-null input
        // list.
        List<Item> input = new ArrayList<>(request.input());
        input.add(message);
        return request.update(b -> b.input(List.copyOf(input)));
    }

    // --- range actions: replace / delete / append with a bounds check for the named replace/delete
    //     range; append is positional at the tail. ---

    private static LlmRequest applyReplaceHistoryRange(LlmRequest request, PolicyAction.ReplaceHistoryRange action) {
        // Bounds are checked before the copy is touched, so an out-of-range request fails without
        // a partial edit.
        requireRange(request, action.start(), action.end(), "replace_history_range");
        List<Item> input = new ArrayList<>(request.input());
        // The range is half-open. For example, with size 5, start 1 and end 3 remove indexes 1 and
        // 2. When start equals end nothing is removed, and the action becomes a pure insertion.
        input.subList(action.start(), action.end()).clear();
        // Clearing first and then inserting at start puts the replacement items exactly where the
        // removed span began.
        input.addAll(action.start(), action.items());
        return request.update(b -> b.input(List.copyOf(input)));
    }

    private static LlmRequest applyDeleteHistoryRange(LlmRequest request, PolicyAction.DeleteHistoryRange action) {
        // The same half-open rule as replace applies here, and start equal to end deletes nothing.
        requireRange(request, action.start(), action.end(), "delete_history_range");
        List<Item> input = new ArrayList<>(request.input());
        input.subList(action.start(), action.end()).clear();
        return request.update(b -> b.input(List.copyOf(input)));
    }

    /**
     * Appending to the tail needs no bounds check, and an empty item list leaves the history
     * contents unchanged.
     */
    private static LlmRequest applyAppendHistoryItems(LlmRequest request, PolicyAction.AppendHistoryItems action) {
        List<Item> input = new ArrayList<>(request.input());
        input.addAll(action.items());
        return request.update(b -> b.input(List.copyOf(input)));
    }

    // --- replace_text_leaf: leaf addressing inside the request. The canonical model has NO nested
    //     per-part content arrays, so a content_index other than 0 is structurally impossible and
    //     is an ERROR (never ignored). ---

    private static LlmRequest applyReplaceTextLeaf(LlmRequest request, PolicyAction.ReplaceTextLeaf action) {
        // The switch has no default, so it must cover every TextLeafAddress variant.
        return switch (action.address()) {
            case TextLeafAddress.Instructions addr -> {
                // Only null and 0 pass, since instructions form one leaf. For example, part_index
                // 1 throws.
                if (addr.partIndex() != null && addr.partIndex() != 0) {
                    throw new PolicyActionException("instructions address part_index " + addr.partIndex()
                            + " is out of range: canonical instructions are a single leaf");
                }
                // Only null is rejected here, so empty instructions can still be replaced.
                if (request.instructions() == null) {
                    throw new PolicyActionException(
                            "replace_text_leaf addresses instructions, but the request has none");
                }
                yield request.update(b -> b.instructions(action.text()));
            }
            case TextLeafAddress.MessageContent addr -> {
                // itemAt checks both the history bounds and that the item is a MessageItem before
                // any content is read.
                MessageItem message = itemAt(request, addr.historyIndex(), MessageItem.class, "message_content");
                // An explicit index is bounds-checked. A null index is accepted only when the
                // message has exactly one part.
                int partIndex = resolveSinglePartIndex(addr.partIndex(), message.content().size(), "message_content");
                List<ContentPart> content = new ArrayList<>(message.content());
                // withText keeps the part's kind and rejects parts that carry no text.
                content.set(partIndex, withText(content.get(partIndex), action.text(), addr.historyIndex(), partIndex));
                // The message is rebuilt with its original id, role, status, phase and metadata,
                // so only the addressed part changes.
                yield replaceItem(request, addr.historyIndex(), new MessageItem(
                        message.id(), message.role(), content,
                        message.status(), message.phase(), message.providerMetadata()));
            }
            case TextLeafAddress.FunctionCallOutput addr -> {
                // This check runs before the item lookup, so a bad content_index is reported even
                // when history_index is also invalid.
                if (addr.contentIndex() != null && addr.contentIndex() != 0) {
                    throw new PolicyActionException("function_call_output content_index " + addr.contentIndex()
                            + " is out of range: the canonical model has no nested per-part content arrays");
                }
                FunctionCallOutputItem out =
                        itemAt(request, addr.historyIndex(), FunctionCallOutputItem.class, "function_call_output");
                // The switch has no default, so it must cover every output value subtype; it picks
                // how part_index is read.
                FunctionCallOutputValue value = switch (out.outputValue()) {
                    case FunctionCallOutputValue.Text ignored -> {
                        // A string-valued output rejects any part_index, including 0.
                        if (addr.partIndex() != null) {
                            throw new PolicyActionException("function_call_output at history index "
                                    + addr.historyIndex() + " is string-valued; part_index must be null");
                        }
                        yield new FunctionCallOutputValue.Text(action.text());
                    }
                    case FunctionCallOutputValue.Parts parts -> {
                        // A parts-valued output has no single-part default, unlike
                        // message_content, so part_index must be given even when there is only one
                        // part.
                        if (addr.partIndex() == null) {
                            throw new PolicyActionException("function_call_output at history index "
                                    + addr.historyIndex() + " is parts-valued; part_index is required");
                        }
                        // The upper bound is exclusive. For example, with 2 parts, index 2 throws.
                        requireIndex(addr.partIndex(), parts.parts().size(), "function_call_output part_index");
                        List<ContentPart> newParts = new ArrayList<>(parts.parts());
                        newParts.set(addr.partIndex(), withText(
                                newParts.get(addr.partIndex()), action.text(), addr.historyIndex(), addr.partIndex()));
                        yield new FunctionCallOutputValue.Parts(newParts);
                    }
                };
                // The output item is rebuilt with its original id, call id, status and metadata
                // around the new value.
                yield replaceItem(request, addr.historyIndex(), new FunctionCallOutputItem(
                        out.id(), out.callId(), value, out.status(), out.providerMetadata()));
            }
            case TextLeafAddress.ReasoningSummary addr -> {
                ReasoningItem reasoning =
                        itemAt(request, addr.historyIndex(), ReasoningItem.class, "reasoning_summary");
                // part_index is a required primitive here, so it is only bounds-checked, with no
                // null resolution.
                requireIndex(addr.partIndex(), reasoning.summary().size(), "reasoning_summary part_index");
                List<ContentPart> summary = new ArrayList<>(reasoning.summary());
                summary.set(addr.partIndex(),
                        withText(summary.get(addr.partIndex()), action.text(), addr.historyIndex(), addr.partIndex()));
                // Only the summary list is swapped; content, encrypted content and the envelope
                // are carried over.
                yield replaceItem(request, addr.historyIndex(), new ReasoningItem(
                        reasoning.id(), summary, reasoning.content(), reasoning.encryptedContent(),
                        reasoning.status(), reasoning.providerMetadata()));
            }
            case TextLeafAddress.ReasoningContent addr -> {
                ReasoningItem reasoning =
                        itemAt(request, addr.historyIndex(), ReasoningItem.class, "reasoning_content");
                List<ContentPart> existing = reasoning.content();
                // Missing content fails with its own message. An empty list instead fails in
                // requireIndex with size 0.
                if (existing == null) {
                    throw new PolicyActionException("reasoning item at history index " + addr.historyIndex()
                            + " has no content parts to address");
                }
                requireIndex(addr.partIndex(), existing.size(), "reasoning_content part_index");
                List<ContentPart> content = new ArrayList<>(existing);
                content.set(addr.partIndex(),
                        withText(content.get(addr.partIndex()), action.text(), addr.historyIndex(), addr.partIndex()));
                yield replaceItem(request, addr.historyIndex(), new ReasoningItem(
                        reasoning.id(), reasoning.summary(), content, reasoning.encryptedContent(),
                        reasoning.status(), reasoning.providerMetadata()));
            }
        };
    }

    // --- set_control: sets the named control after checking the value's shape; stream,
    //     prompt_cache_key and context_management are cleared by a null value, while
    //     max_output_tokens and model require a value. ---

    private static LlmRequest applySetControl(LlmRequest request, PolicyAction.SetControl action) {
        // The value can be a Java null or a JSON null node, and each case below decides which of
        // them it accepts.
        JsonNode value = action.value();
        // A switch over the control with no default must name every control value.
        return switch (action.control()) {
            case MAX_OUTPUT_TOKENS -> {
                // A Java null fails before the JsonNumbers check runs, so this control cannot be
                // cleared through a missing value.
                if (value == null || !JsonNumbers.isRepresentableAsInt(value)) {
                    throw new PolicyActionException(
                            "set_control max_output_tokens requires an integer value, got: " + value);
                }
                // intValue is read only after the representability check has passed.
                int tokens = value.intValue();
                yield request.update(b -> b.maxOutputTokens(tokens));
            }
            case STREAM -> {
                // Java null and JSON null both clear stream.
                if (value == null || value.isNull()) {
                    // A yield here ends the case, so the boolean check below is skipped for a
                    // clear.
                    yield request.update(b -> b.stream(null)); // clear
                }
                // Strings and numbers are rejected; "true" as a string is not a boolean node.
                if (!value.isBoolean()) {
                    throw new PolicyActionException(
                            "set_control stream requires a boolean (or null) value, got: " + value);
                }
                Boolean stream = Boolean.valueOf(value.booleanValue());
                yield request.update(b -> b.stream(stream));
            }
            case PROMPT_CACHE_KEY -> {
                if (value == null || value.isNull()) {
                    yield request.update(b -> b.promptCacheKey(null)); // clear
                }
                // Only JSON strings are accepted; a number such as 42 is rejected, not turned into
                // text.
                if (!value.isTextual()) {
                    throw new PolicyActionException(
                            "set_control prompt_cache_key requires a string (or null) value, got: " + value);
                }
                String key = value.textValue();
                yield request.update(b -> b.promptCacheKey(key));
            }
            case CONTEXT_MANAGEMENT -> {
                // readContextManagement does both the null handling and the shape validation, and
                // it throws before update runs.
                List<ContextManagement> cm = readContextManagement(value);
                yield request.update(b -> b.contextManagement(cm));
            }
            case MODEL -> {
                // Whitespace-only strings such as "   " are rejected. A non-blank value is stored
                // exactly as given, with no trimming.
                if (value == null
                        || value.isNull()
                        || !value.isTextual()
                        || value.textValue().isBlank()) {
                    throw new PolicyActionException(
                            "set_control model requires a non-blank string value, got: " + value);
                }
                String model = value.textValue();
                yield request.update(b -> b.model(model));
            }
        };
    }

    /**
     * {@code context_management}: null clears; an array of rules sets a list, and a single rule
     * object is wrapped to a one-element list. Any other value is an error.
     */
    private static @Nullable List<ContextManagement> readContextManagement(@Nullable JsonNode value) {
        // Java null and JSON null both return null, which the caller stores to clear the control.
        if (value == null || value.isNull()) {
            return null; // clear
        }
        try {
            // Each array element is converted on its own, and one malformed element fails the
            // whole value.
            if (value.isArray()) {
                List<ContextManagement> out = new ArrayList<>();
                for (JsonNode e : value) {
                    out.add(MAPPER.treeToValue(e, ContextManagement.class));
                }
                // An empty array gives an empty list, which is not the same as the null that
                // clears the control.
                return List.copyOf(out);
            }
            if (value.isObject()) {
                // A single rule object is wrapped, so {…} and [{…}] produce equal lists.
                return List.of(MAPPER.treeToValue(value, ContextManagement.class));
            }
        } catch (JsonProcessingException e) {
            // The Jackson exception is kept as the cause, so the detail about the mismatched field
            // is not lost.
            throw new PolicyActionException(
                    "set_control context_management value is not a valid context_management shape", e);
        }
        // This is reached only for scalars such as numbers, strings and booleans, because arrays
        // and objects returned above.
        throw new PolicyActionException(
                "set_control context_management requires an array or object value, got: " + value);
    }

    // --- shared bounds / shape helpers (every bound names its container) ---

    private static void requireRange(LlmRequest request, int start, int end, String family) {
        int size = request.input().size();
        // The range is half-open against the current history size. For example, with size 4, [0,
        // 4) and [2, 2) pass, while [3, 5) and [3, 2) throw.
        if (start < 0 || end < start || end > size) {
            throw new PolicyActionException(
                    family + " range [" + start + ", " + end + ") is out of bounds for history of size " + size);
        }
    }

    private static void requireIndex(int index, int size, String label) {
        // The upper bound is exclusive, and a size of 0 rejects every index.
        if (index < 0 || index >= size) {
            throw new PolicyActionException(label + " " + index + " is out of bounds for size " + size);
        }
    }

    private static <T extends Item> T itemAt(
            LlmRequest request, int historyIndex, Class<T> expected, String family) {
        List<Item> input = request.input();
        // Checking the bounds before get means a list index exception never escapes; callers only
        // see PolicyActionException.
        if (historyIndex < 0 || historyIndex >= input.size()) {
            throw new PolicyActionException(family + " history_index " + historyIndex
                    + " is out of bounds for history of size " + input.size());
        }
        Item item = input.get(historyIndex);
        // The item's declared type goes into the message. For example, a message_content address
        // that lands on a reasoning item fails here.
        if (!expected.isInstance(item)) {
            throw new PolicyActionException(family + " addresses a '" + item.type()
                    + "' item at history index " + historyIndex + ", not the required shape");
        }
        return expected.cast(item);
    }

    /**
     * The null-part_index rule: resolves to 0 when the collection has exactly one element; every
     * other ambiguous case is an error — no last-element default.
     */
    private static int resolveSinglePartIndex(@Nullable Integer partIndex, int size, String family) {
        // An explicit index is always bounds-checked and is never clamped.
        if (partIndex != null) {
            requireIndex(partIndex, size, family + " part_index");
            return partIndex;
        }
        // For example, size 1 resolves to 0, while sizes 0 and 2 both throw rather than picking a
        // part.
        if (size != 1) {
            throw new PolicyActionException(family + " with a null part_index requires exactly one content part"
                    + ", found " + size + " — an ambiguous address is an error");
        }
        return 0;
    }

    /** Replace one input item in place; the item envelope (id, status, providerMetadata) is preserved by callers. */
    private static LlmRequest replaceItem(LlmRequest request, int historyIndex, Item replacement) {
        // The index was already validated by itemAt, so set replaces an element without changing
        // the history size.
        List<Item> input = new ArrayList<>(request.input());
        input.set(historyIndex, replacement);
        return request.update(b -> b.input(List.copyOf(input)));
    }

    /** A text-bearing content part with its text replaced; non-text parts are rejected. */
    private static ContentPart withText(ContentPart part, String text, int historyIndex, int partIndex) {
        // Each text-bearing kind is rebuilt as the same kind with its provider metadata, so only
        // the text changes.
        return switch (part) {
            case ContentPart.InputText p -> new ContentPart.InputText(text, p.providerMetadata());
            // Only the text and provider metadata carry over; the other output-text fields are cleared.
            case ContentPart.OutputText p -> new ContentPart.OutputText(text, null, null, p.providerMetadata());
            case ContentPart.Text p -> new ContentPart.Text(text, p.providerMetadata());
            case ContentPart.SummaryText p -> new ContentPart.SummaryText(text, p.providerMetadata());
            case ContentPart.ReasoningText p -> new ContentPart.ReasoningText(text, p.providerMetadata());
            case ContentPart.Refusal p -> new ContentPart.Refusal(text, p.providerMetadata());
            // Any other part kind, such as a non-text part, reaches this branch and is rejected
            // with its history index and part index.
            default -> throw new PolicyActionException("replace_text_leaf addresses a non-text content part '"
                    + part.type() + "' at history index " + historyIndex + ", part " + partIndex);
        };
    }
}
