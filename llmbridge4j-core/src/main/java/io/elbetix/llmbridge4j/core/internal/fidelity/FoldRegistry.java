/*
 * Holds a fixed, immutable table of fold specifications, one FoldSpec constant per registered
 * transformation that links a provider's native container paths to canonical node ids, and gathers
 * them in ALL in declaration order. Each FoldSpec combines the small enums and records declared
 * here (Laws, Complement, CargoAnchor, the Selection and StreamSafety modes), and its compact
 * constructor copies the two list components so a spec cannot change once built. ALL is declared
 * after every constant, and static fields initialize in text order, so ALL only ever sees fully
 * built specs. The only method with logic, isSelectionTextBlank, tests a string code point by code
 * point against the WHITE_SPACE_RANGES table.
 */
package io.elbetix.llmbridge4j.core.internal.fidelity;

import java.util.List;

/**
 * Immutable model of every registered dialect fold.
 */
public final class FoldRegistry {

    /**
     * The private constructor keeps the class from being instantiated; everything it offers is
     * static, and nothing changes after class initialization.
     */
    private FoldRegistry() {}

    /** Content hash of the registry model. */
    public static final String CONTENT_HASH =
            "c5fe6c19d0b6506ee4e917b99fe4213733112f028cf612ff81de5e53cf55acad";

    /** Unicode property and version the blankness check is based on. */
    public static final String BLANKNESS_PROPERTY = "Unicode White_Space";
    /**
     * Goes with BLANKNESS_PROPERTY to name the property and version behind WHITE_SPACE_RANGES;
     * isSelectionTextBlank does not read either string, so editing them does not change its
     * results.
     */
    public static final String BLANKNESS_UNICODE_VERSION = "17.0.0";

    /**
     * Says which way a fold applies: PARSE (native to canonical), EMIT (canonical to native), or
     * BOTH; the registry uses all three values.
     */
    public enum Direction { PARSE, EMIT, BOTH }
    /**
     * Only two specs use RELOCATION, GEMINI_FUNCTION_RESPONSE_FLATTENED and the openai-responses
     * system-items fold; every other spec is CONTAINER_RESTRUCTURE.
     */
    public enum Shape { CONTAINER_RESTRUCTURE, RELOCATION }
    /**
     * RECONSTRUCTION appears on exactly one spec, the anthropic content-string fold; all the
     * others claim AUDIT.
     */
    public enum ComplementClaim { RECONSTRUCTION, AUDIT }
    /**
     * MARKER complements carry a namespaced string such as "anthropic:content_string", while every
     * LOSS complement here repeats the fold id as its value.
     */
    public enum ComplementKind { MARKER, LOSS }
    /**
     * The kind decides what CargoAnchor.value holds: null for FIRST_PRODUCED, DROPPED and
     * NOT_APPLICABLE, a CanonicalNodeId value string for SURVIVING_NODE, and "Named" for
     * NAMED_VARIANT.
     */
    public enum CargoAnchorKind { FIRST_PRODUCED, DROPPED, NOT_APPLICABLE, SURVIVING_NODE, NAMED_VARIANT }
    /**
     * Only the anthropic web-search and MCP pair folds are STREAM_SAFE; every other spec requires
     * buffering.
     */
    public enum StreamSafety { STREAM_SAFE, BUFFERING_REQUIRED }
    /**
     * LEADING_PREFIX_LOSSLESS_TEXT_ONLY is used only by the openai-responses system-items fold,
     * for both parse and emit; all other specs leave both selections NOT_APPLICABLE.
     */
    public enum Selection { NOT_APPLICABLE, LEADING_PREFIX_LOSSLESS_TEXT_ONLY }

    /** Canonical node identifiers referenced by folds. */
    public enum CanonicalNodeId {
        /**
         * Each constant carries its display string in value(), and those strings are what
         * SURVIVING_NODE cargo anchors hold, for example "MessageItem" for MESSAGE_ITEM.
         */
        MESSAGE_ITEM("MessageItem"),
        INPUT_TEXT("InputText"),
        FUNCTION_CALL_ITEM("FunctionCallItem"),
        FUNCTION_CALL_OUTPUT_ITEM("FunctionCallOutputItem"),
        TOOL_CHOICE("ToolChoice"),
        REFUSAL("Refusal"),
        LLM_REQUEST("LlmRequest"),
        /**
         * WEB_SEARCH_CALL_ITEM and MCP_CALL_ITEM are each the only canonical node of their pair
         * fold, and they are also named as that fold's surviving-node cargo anchor.
         */
        WEB_SEARCH_CALL_ITEM("WebSearchCallItem"),
        MCP_CALL_ITEM("McpCallItem"),
        LLM_RESPONSE("LlmResponse"),
        CODE_INTERPRETER_CALL_ITEM("CodeInterpreterCallItem"),
        /**
         * CUSTOM_TOOL_DEFINITION is referenced only by the bedrock-converse fold for a tools entry
         * without a tool spec.
         */
        CUSTOM_TOOL_DEFINITION("CustomToolDefinition");

        /**
         * Holds the string that value() returns; it is set once per constant and is distinct for
         * each constant, so it can stand in for the enum name in string-keyed data.
         */
        private final String value;
        CanonicalNodeId(String value) { this.value = value; }
        /**
         * Cargo anchors store this string rather than the enum itself, so a misspelled anchor
         * value compiles without error and no longer matches any constant.
         */
        public String value() { return value; }
    }

    /**
     * Holds four independent flags per fold; in this registry only
     * ANTHROPIC_CONTENT_STRING_CONTAINER_RESTRUCTURED sets one of them (sourceRoundTrip), and
     * every other spec has all four false.
     */
    public record Laws(boolean sourceRoundTrip, boolean canonicalRoundTrip,
                       boolean cargoConservation, boolean mutationStability) {}

    /**
     * Has no validation, so kind and value are stored exactly as given; in the registered specs
     * value is never null.
     */
    public record Complement(ComplementKind kind, String value) {}

    /**
     * value is left null on purpose for anchor kinds that name no node or variant, so a reader
     * must check kind before using value.
     */
    public record CargoAnchor(CargoAnchorKind kind, String value) {}

    /**
     * Both bounds are inclusive, so a single code point is written with start equal to end, as in
     * 0x20 to 0x20; nothing checks that start does not exceed end.
     */
    public record CodePointRange(int start, int end) {}

    /**
     * Has fourteen components with no checks of their own; only the two list components are
     * processed, in the compact constructor, and enum or record components may be null as far as
     * the record is concerned.
     */
    public record FoldSpec(
            String id,
            String provider,
            Direction direction,
            Shape shape,
            String reasonCode,
            Laws laws,
            Complement complement,
            ComplementClaim complementClaim,
            CargoAnchor cargoAnchor,
            Selection parseSelection,
            Selection emitSelection,
            StreamSafety streamSafety,
            List<String> nativeContainers,
            List<CanonicalNodeId> canonicalNodes) {
        /**
         * The compact constructor runs before the fields are assigned, so reassigning the
         * parameters here is what replaces the stored lists.
         */
        public FoldSpec {
            // List.copyOf gives an unmodifiable list, so later changes to the caller's list never
            // show through the spec; it throws NullPointerException for a null list or a null
            // element, which makes both lists required and null-free.
            nativeContainers = List.copyOf(nativeContainers);
            // Same copy and null rules as nativeContainers; the order of canonical nodes is kept
            // as given, for example MESSAGE_ITEM, FUNCTION_CALL_ITEM, FUNCTION_CALL_OUTPUT_ITEM in
            // the anthropic message fold.
            canonicalNodes = List.copyOf(canonicalNodes);
        }
    }

    /** Code point ranges of the Unicode White_Space property (inclusive bounds). */
    public static final List<CodePointRange> WHITE_SPACE_RANGES = List.of(
            new CodePointRange(0x9, 0xD),
            new CodePointRange(0x20, 0x20),
            new CodePointRange(0x85, 0x85),
            new CodePointRange(0xA0, 0xA0),
            new CodePointRange(0x1680, 0x1680),
            new CodePointRange(0x2000, 0x200A),
            new CodePointRange(0x2028, 0x2028),
            new CodePointRange(0x2029, 0x2029),
            new CodePointRange(0x202F, 0x202F),
            new CodePointRange(0x205F, 0x205F),
            new CodePointRange(0x3000, 0x3000));

    /** Returns true if the value is empty or consists only of white-space code points. */
    public static boolean isSelectionTextBlank(String value) {
        // An empty string counts as blank; a null argument is not accepted, because calling
        // isEmpty on null throws NullPointerException.
        if (value.isEmpty()) {
            return true;
        }
        // The index moves by the width of each code point rather than by one, so a surrogate pair
        // is read once as a single code point instead of as two halves.
        for (int i = 0; i < value.length(); ) {
            // An unpaired surrogate comes back as its own char value, lies in none of the ranges,
            // and so makes the method return false.
            int codePoint = value.codePointAt(i);
            boolean whiteSpace = false;
            // Does a linear scan over the eleven ranges and stops at the first one that contains
            // the code point, so the order of the ranges changes only speed, not the result.
            for (CodePointRange range : WHITE_SPACE_RANGES) {
                // Both comparisons include their bound, to match the inclusive CodePointRange:
                // U+2005 falls in 0x2000 to 0x200A and counts as white space, while U+200B lies
                // just past the end and does not.
                if (codePoint >= range.start() && codePoint <= range.end()) {
                    whiteSpace = true;
                    break;
                }
            }
            if (!whiteSpace) {
                return false;
            }
            // charCount returns 2 only for code points above U+FFFF, and none of those lie in the
            // current ranges, so the step here is 1; the call keeps the index on code-point
            // boundaries whatever the table holds.
            i += Character.charCount(codePoint);
        }
        return true;
    }

    // -- registered folds ----

    public static final FoldSpec ANTHROPIC_SYSTEM_CONTAINER_RESTRUCTURED = new FoldSpec(
            "anthropic_system_container_restructured",
            "anthropic",
            Direction.BOTH,
            Shape.CONTAINER_RESTRUCTURE,
            "anthropic_system_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "anthropic_system_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.FIRST_PRODUCED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("content[]"),
            List.of(CanonicalNodeId.MESSAGE_ITEM));

    /**
     * This is the only spec whose laws set sourceRoundTrip and whose complement claim is
     * RECONSTRUCTION, and it pairs a MARKER complement with a surviving MessageItem cargo anchor.
     * It applies on EMIT only and maps the native "content" field to INPUT_TEXT.
     */
    public static final FoldSpec ANTHROPIC_CONTENT_STRING_CONTAINER_RESTRUCTURED = new FoldSpec(
            "anthropic_content_string_container_restructured",
            "anthropic",
            Direction.EMIT,
            Shape.CONTAINER_RESTRUCTURE,
            "anthropic_content_string_container_restructured",
            new Laws(true, false, false, false),
            new Complement(ComplementKind.MARKER,
                    "anthropic:content_string"),
            ComplementClaim.RECONSTRUCTION,
            new CargoAnchor(CargoAnchorKind.SURVIVING_NODE, "MessageItem"),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("content"),
            List.of(CanonicalNodeId.INPUT_TEXT));

    /**
     * This is the registry's only fold that lists three canonical nodes, and it maps the native
     * "messages[]" array on PARSE only. Its FIRST_PRODUCED anchor has a null value, as for every
     * anchor kind that names no node.
     */
    public static final FoldSpec ANTHROPIC_MESSAGE_CONTAINER_RESTRUCTURED = new FoldSpec(
            "anthropic_message_container_restructured",
            "anthropic",
            Direction.PARSE,
            Shape.CONTAINER_RESTRUCTURE,
            "anthropic_message_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "anthropic_message_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.FIRST_PRODUCED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("messages[]"),
            List.of(CanonicalNodeId.MESSAGE_ITEM,
                    CanonicalNodeId.FUNCTION_CALL_ITEM,
                    CanonicalNodeId.FUNCTION_CALL_OUTPUT_ITEM));

    /**
     * Shares the "messages[]" container with the anthropic parse fold above, but runs on EMIT,
     * touches only MESSAGE_ITEM, and anchors cargo on the surviving MessageItem.
     */
    public static final FoldSpec ANTHROPIC_MESSAGE_FOLD_CONTAINER_RESTRUCTURED = new FoldSpec(
            "anthropic_message_fold_container_restructured",
            "anthropic",
            Direction.EMIT,
            Shape.CONTAINER_RESTRUCTURE,
            "anthropic_message_fold_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "anthropic_message_fold_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.SURVIVING_NODE, "MessageItem"),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("messages[]"),
            List.of(CanonicalNodeId.MESSAGE_ITEM));

    /**
     * One of three tool-choice folds, alongside gemini and bedrock-converse, and all three use a
     * NAMED_VARIANT anchor with the value "Named". "Named" is not a CanonicalNodeId value string.
     */
    public static final FoldSpec ANTHROPIC_TOOL_CHOICE_CONTAINER_RESTRUCTURED = new FoldSpec(
            "anthropic_tool_choice_container_restructured",
            "anthropic",
            Direction.BOTH,
            Shape.CONTAINER_RESTRUCTURE,
            "anthropic_tool_choice_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "anthropic_tool_choice_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.NAMED_VARIANT, "Named"),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("tool_choice"),
            List.of(CanonicalNodeId.TOOL_CHOICE));

    /**
     * Maps the native "content[]" array to REFUSAL on PARSE only; this is the only spec that
     * references the REFUSAL node.
     */
    public static final FoldSpec ANTHROPIC_REFUSAL_CONTAINER_RESTRUCTURED = new FoldSpec(
            "anthropic_refusal_container_restructured",
            "anthropic",
            Direction.PARSE,
            Shape.CONTAINER_RESTRUCTURE,
            "anthropic_refusal_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "anthropic_refusal_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.FIRST_PRODUCED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("content[]"),
            List.of(CanonicalNodeId.REFUSAL));

    /**
     * Drops cargo (DROPPED anchor, null value) while mapping "messages[]" to LLM_REQUEST in both
     * directions; the instruction-carrier fold that follows uses the same container and node.
     */
    public static final FoldSpec OPENAI_CHAT_SYSTEM_MESSAGE_CONTAINER_RESTRUCTURED = new FoldSpec(
            "openai_chat_system_message_container_restructured",
            "openai-chat",
            Direction.BOTH,
            Shape.CONTAINER_RESTRUCTURE,
            "openai_chat_system_message_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "openai_chat_system_message_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.DROPPED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("messages[]"),
            List.of(CanonicalNodeId.LLM_REQUEST));

    /**
     * This is the only spec whose cargo anchor kind is NOT_APPLICABLE. In every other field it
     * matches the openai-chat system-message fold, except that it applies on PARSE only.
     */
    public static final FoldSpec OPENAI_CHAT_INSTRUCTION_CARRIERS_COLLAPSED = new FoldSpec(
            "openai_chat_instruction_carriers_collapsed",
            "openai-chat",
            Direction.PARSE,
            Shape.CONTAINER_RESTRUCTURE,
            "openai_chat_instruction_carriers_collapsed",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "openai_chat_instruction_carriers_collapsed"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.NOT_APPLICABLE, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("messages[]"),
            List.of(CanonicalNodeId.LLM_REQUEST));

    /**
     * Lists two canonical nodes, MESSAGE_ITEM and FUNCTION_CALL_ITEM, in that order, and anchors
     * cargo on the first produced node in both directions.
     */
    public static final FoldSpec OPENAI_CHAT_ASSISTANT_MESSAGE_CONTAINER_RESTRUCTURED = new FoldSpec(
            "openai_chat_assistant_message_container_restructured",
            "openai-chat",
            Direction.BOTH,
            Shape.CONTAINER_RESTRUCTURE,
            "openai_chat_assistant_message_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "openai_chat_assistant_message_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.FIRST_PRODUCED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("messages[]"),
            List.of(CanonicalNodeId.MESSAGE_ITEM,
                    CanonicalNodeId.FUNCTION_CALL_ITEM));

    /**
     * Applies on PARSE only and drops cargo for "messages[]" entries mapped to MESSAGE_ITEM.
     */
    public static final FoldSpec OPENAI_CHAT_UNKNOWN_ROLE_MESSAGE_CONTAINER_RESTRUCTURED = new FoldSpec(
            "openai_chat_unknown_role_message_container_restructured",
            "openai-chat",
            Direction.PARSE,
            Shape.CONTAINER_RESTRUCTURE,
            "openai_chat_unknown_role_message_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "openai_chat_unknown_role_message_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.DROPPED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("messages[]"),
            List.of(CanonicalNodeId.MESSAGE_ITEM));

    /**
     * Maps the native "content[]" array to FUNCTION_CALL_OUTPUT_ITEM in both directions and drops
     * cargo; the bedrock-converse tool-result fold has the same container, node and anchor.
     */
    public static final FoldSpec OPENAI_CHAT_TOOL_CONTENT_CONTAINER_RESTRUCTURED = new FoldSpec(
            "openai_chat_tool_content_container_restructured",
            "openai-chat",
            Direction.BOTH,
            Shape.CONTAINER_RESTRUCTURE,
            "openai_chat_tool_content_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "openai_chat_tool_content_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.DROPPED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("content[]"),
            List.of(CanonicalNodeId.FUNCTION_CALL_OUTPUT_ITEM));

    /**
     * One of the only two STREAM_SAFE specs, and it lists two dotted native containers that fold
     * into one WEB_SEARCH_CALL_ITEM. It sits in ALL after the openai-chat folds, so the order of
     * ALL is not grouped by provider.
     */
    public static final FoldSpec ANTHROPIC_WEB_SEARCH_PAIR_CONTAINER_RESTRUCTURED = new FoldSpec(
            "anthropic_web_search_pair_container_restructured",
            "anthropic",
            Direction.PARSE,
            Shape.CONTAINER_RESTRUCTURE,
            "anthropic_web_search_pair_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "anthropic_web_search_pair_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.SURVIVING_NODE, "WebSearchCallItem"),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.STREAM_SAFE,
            List.of("content[].server_tool_use", "content[].web_search_tool_result"),
            List.of(CanonicalNodeId.WEB_SEARCH_CALL_ITEM));

    /**
     * Mirrors the web-search pair fold one to one: it is STREAM_SAFE, has two dotted "content[]"
     * containers, and uses a SURVIVING_NODE anchor whose value "McpCallItem" equals
     * MCP_CALL_ITEM.value().
     */
    public static final FoldSpec ANTHROPIC_MCP_PAIR_CONTAINER_RESTRUCTURED = new FoldSpec(
            "anthropic_mcp_pair_container_restructured",
            "anthropic",
            Direction.PARSE,
            Shape.CONTAINER_RESTRUCTURE,
            "anthropic_mcp_pair_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "anthropic_mcp_pair_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.SURVIVING_NODE, "McpCallItem"),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.STREAM_SAFE,
            List.of("content[].mcp_tool_use", "content[].mcp_tool_result"),
            List.of(CanonicalNodeId.MCP_CALL_ITEM));

    /**
     * Applies on PARSE only, maps "candidates[]" to LLM_RESPONSE, and drops cargo.
     */
    public static final FoldSpec GEMINI_CANDIDATE_CONTAINER_RESTRUCTURED = new FoldSpec(
            "gemini_candidate_container_restructured",
            "gemini",
            Direction.PARSE,
            Shape.CONTAINER_RESTRUCTURE,
            "gemini_candidate_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "gemini_candidate_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.DROPPED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("candidates[]"),
            List.of(CanonicalNodeId.LLM_RESPONSE));

    /**
     * Shares its node, direction and anchor with the candidate fold above, but its native
     * container is the single field "promptFeedback" rather than an array.
     */
    public static final FoldSpec GEMINI_PROMPT_FEEDBACK_CONTAINER_RESTRUCTURED = new FoldSpec(
            "gemini_prompt_feedback_container_restructured",
            "gemini",
            Direction.PARSE,
            Shape.CONTAINER_RESTRUCTURE,
            "gemini_prompt_feedback_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "gemini_prompt_feedback_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.DROPPED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("promptFeedback"),
            List.of(CanonicalNodeId.LLM_RESPONSE));

    /**
     * Maps "contents[]" to MESSAGE_ITEM then FUNCTION_CALL_OUTPUT_ITEM in both directions, with
     * cargo on the first produced node.
     */
    public static final FoldSpec GEMINI_CONTENT_FANOUT_CONTAINER_RESTRUCTURED = new FoldSpec(
            "gemini_content_fanout_container_restructured",
            "gemini",
            Direction.BOTH,
            Shape.CONTAINER_RESTRUCTURE,
            "gemini_content_fanout_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "gemini_content_fanout_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.FIRST_PRODUCED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("contents[]"),
            List.of(CanonicalNodeId.MESSAGE_ITEM,
                    CanonicalNodeId.FUNCTION_CALL_OUTPUT_ITEM));

    /**
     * Maps the native "system_instruction" field to LLM_REQUEST in both directions and drops
     * cargo.
     */
    public static final FoldSpec GEMINI_SYSTEM_INSTRUCTION_CONTAINER_RESTRUCTURED = new FoldSpec(
            "gemini_system_instruction_container_restructured",
            "gemini",
            Direction.BOTH,
            Shape.CONTAINER_RESTRUCTURE,
            "gemini_system_instruction_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "gemini_system_instruction_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.DROPPED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("system_instruction"),
            List.of(CanonicalNodeId.LLM_REQUEST));

    /**
     * Lists two native containers, "executableCode" and "codeExecutionResult", against the single
     * CODE_INTERPRETER_CALL_ITEM node; this is the only spec that uses that node.
     */
    public static final FoldSpec GEMINI_EXEC_PAIR_MERGE_CONTAINER_RESTRUCTURED = new FoldSpec(
            "gemini_exec_pair_merge_container_restructured",
            "gemini",
            Direction.BOTH,
            Shape.CONTAINER_RESTRUCTURE,
            "gemini_exec_pair_merge_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "gemini_exec_pair_merge_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.DROPPED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("executableCode", "codeExecutionResult"),
            List.of(CanonicalNodeId.CODE_INTERPRETER_CALL_ITEM));

    /**
     * Its two native containers, "toolConfig" and "functionCallingConfig", are kept in that order,
     * and it shares the "Named" variant anchor with the other tool-choice folds.
     */
    public static final FoldSpec GEMINI_TOOL_CHOICE_CONTAINER_RESTRUCTURED = new FoldSpec(
            "gemini_tool_choice_container_restructured",
            "gemini",
            Direction.BOTH,
            Shape.CONTAINER_RESTRUCTURE,
            "gemini_tool_choice_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "gemini_tool_choice_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.NAMED_VARIANT, "Named"),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("toolConfig", "functionCallingConfig"),
            List.of(CanonicalNodeId.TOOL_CHOICE));

    /**
     * One of two RELOCATION specs. It applies on EMIT only, maps "functionResponse" to
     * FUNCTION_CALL_OUTPUT_ITEM, and drops cargo.
     */
    public static final FoldSpec GEMINI_FUNCTION_RESPONSE_FLATTENED = new FoldSpec(
            "gemini_function_response_flattened",
            "gemini",
            Direction.EMIT,
            Shape.RELOCATION,
            "gemini_function_response_flattened",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "gemini_function_response_flattened"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.DROPPED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("functionResponse"),
            List.of(CanonicalNodeId.FUNCTION_CALL_OUTPUT_ITEM));

    /**
     * Maps "system[]" to LLM_REQUEST in both directions, with cargo dropped, in the same pattern
     * as the other system-instruction folds.
     */
    public static final FoldSpec BEDROCK_CONVERSE_SYSTEM_TEXT_CONTAINER_RESTRUCTURED = new FoldSpec(
            "bedrock_converse_system_text_container_restructured",
            "bedrock-converse",
            Direction.BOTH,
            Shape.CONTAINER_RESTRUCTURE,
            "bedrock_converse_system_text_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "bedrock_converse_system_text_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.DROPPED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("system[]"),
            List.of(CanonicalNodeId.LLM_REQUEST));

    /**
     * Maps "messages[]" to MESSAGE_ITEM in both directions, with cargo on the first produced node.
     */
    public static final FoldSpec BEDROCK_CONVERSE_MESSAGE_FOLD_CONTAINER_RESTRUCTURED = new FoldSpec(
            "bedrock_converse_message_fold_container_restructured",
            "bedrock-converse",
            Direction.BOTH,
            Shape.CONTAINER_RESTRUCTURE,
            "bedrock_converse_message_fold_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "bedrock_converse_message_fold_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.FIRST_PRODUCED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("messages[]"),
            List.of(CanonicalNodeId.MESSAGE_ITEM));

    /**
     * The bedrock-converse tool-choice fold; its native key is "toolChoice", and it uses the same
     * NAMED_VARIANT "Named" anchor as the other two tool-choice folds.
     */
    public static final FoldSpec BEDROCK_CONVERSE_TOOL_CHOICE_CONTAINER_RESTRUCTURED = new FoldSpec(
            "bedrock_converse_tool_choice_container_restructured",
            "bedrock-converse",
            Direction.BOTH,
            Shape.CONTAINER_RESTRUCTURE,
            "bedrock_converse_tool_choice_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "bedrock_converse_tool_choice_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.NAMED_VARIANT, "Named"),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("toolChoice"),
            List.of(CanonicalNodeId.TOOL_CHOICE));

    /**
     * Matches the openai-chat tool-content fold in container ("content[]"), node and DROPPED
     * anchor, but belongs to the bedrock-converse provider.
     */
    public static final FoldSpec BEDROCK_CONVERSE_TOOL_RESULT_CONTAINER_RESTRUCTURED = new FoldSpec(
            "bedrock_converse_tool_result_container_restructured",
            "bedrock-converse",
            Direction.BOTH,
            Shape.CONTAINER_RESTRUCTURE,
            "bedrock_converse_tool_result_container_restructured",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "bedrock_converse_tool_result_container_restructured"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.DROPPED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("content[]"),
            List.of(CanonicalNodeId.FUNCTION_CALL_OUTPUT_ITEM));

    /**
     * Applies on PARSE only and maps "toolConfig.tools[]" entries to CUSTOM_TOOL_DEFINITION with
     * cargo dropped.
     */
    public static final FoldSpec BEDROCK_CONVERSE_TOOLS_ENTRY_WITHOUT_TOOL_SPEC = new FoldSpec(
            "bedrock_converse_tools_entry_without_tool_spec",
            "bedrock-converse",
            Direction.PARSE,
            Shape.CONTAINER_RESTRUCTURE,
            "bedrock_converse_tools_entry_without_tool_spec",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.LOSS,
                    "bedrock_converse_tools_entry_without_tool_spec"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.DROPPED, null),
            Selection.NOT_APPLICABLE,
            Selection.NOT_APPLICABLE,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("toolConfig.tools[]"),
            List.of(CanonicalNodeId.CUSTOM_TOOL_DEFINITION));

    /**
     * Is the only spec with a leading-prefix selection mode, and its MARKER complement uses a
     * namespaced value instead of the fold id while still claiming AUDIT. As the last constant, it
     * must stay declared before ALL; otherwise ALL would read a null field during static
     * initialization and List.of would throw NullPointerException.
     */
    public static final FoldSpec OPENAI_RESPONSES_SYSTEM_ITEMS_NORMALIZED_TO_INSTRUCTIONS = new FoldSpec(
            "openai_responses_system_items_normalized_to_instructions",
            "openai-responses",
            Direction.BOTH,
            Shape.RELOCATION,
            "openai_responses_system_items_normalized_to_instructions",
            new Laws(false, false, false, false),
            new Complement(ComplementKind.MARKER,
                    "openai-responses:systemItemsNormalized"),
            ComplementClaim.AUDIT,
            new CargoAnchor(CargoAnchorKind.DROPPED, null),
            Selection.LEADING_PREFIX_LOSSLESS_TEXT_ONLY,
            Selection.LEADING_PREFIX_LOSSLESS_TEXT_ONLY,
            StreamSafety.BUFFERING_REQUIRED,
            List.of("input[]"),
            List.of(CanonicalNodeId.LLM_REQUEST));

    /** Every registered fold, in declaration order. */
    public static final List<FoldSpec> ALL = List.of(
            ANTHROPIC_SYSTEM_CONTAINER_RESTRUCTURED,
            ANTHROPIC_CONTENT_STRING_CONTAINER_RESTRUCTURED,
            ANTHROPIC_MESSAGE_CONTAINER_RESTRUCTURED,
            ANTHROPIC_MESSAGE_FOLD_CONTAINER_RESTRUCTURED,
            ANTHROPIC_TOOL_CHOICE_CONTAINER_RESTRUCTURED,
            ANTHROPIC_REFUSAL_CONTAINER_RESTRUCTURED,
            OPENAI_CHAT_SYSTEM_MESSAGE_CONTAINER_RESTRUCTURED,
            OPENAI_CHAT_INSTRUCTION_CARRIERS_COLLAPSED,
            OPENAI_CHAT_ASSISTANT_MESSAGE_CONTAINER_RESTRUCTURED,
            OPENAI_CHAT_UNKNOWN_ROLE_MESSAGE_CONTAINER_RESTRUCTURED,
            OPENAI_CHAT_TOOL_CONTENT_CONTAINER_RESTRUCTURED,
            ANTHROPIC_WEB_SEARCH_PAIR_CONTAINER_RESTRUCTURED,
            ANTHROPIC_MCP_PAIR_CONTAINER_RESTRUCTURED,
            GEMINI_CANDIDATE_CONTAINER_RESTRUCTURED,
            GEMINI_PROMPT_FEEDBACK_CONTAINER_RESTRUCTURED,
            GEMINI_CONTENT_FANOUT_CONTAINER_RESTRUCTURED,
            GEMINI_SYSTEM_INSTRUCTION_CONTAINER_RESTRUCTURED,
            GEMINI_EXEC_PAIR_MERGE_CONTAINER_RESTRUCTURED,
            GEMINI_TOOL_CHOICE_CONTAINER_RESTRUCTURED,
            GEMINI_FUNCTION_RESPONSE_FLATTENED,
            BEDROCK_CONVERSE_SYSTEM_TEXT_CONTAINER_RESTRUCTURED,
            BEDROCK_CONVERSE_MESSAGE_FOLD_CONTAINER_RESTRUCTURED,
            BEDROCK_CONVERSE_TOOL_CHOICE_CONTAINER_RESTRUCTURED,
            BEDROCK_CONVERSE_TOOL_RESULT_CONTAINER_RESTRUCTURED,
            BEDROCK_CONVERSE_TOOLS_ENTRY_WITHOUT_TOOL_SPEC,
            OPENAI_RESPONSES_SYSTEM_ITEMS_NORMALIZED_TO_INSTRUCTIONS);
}
