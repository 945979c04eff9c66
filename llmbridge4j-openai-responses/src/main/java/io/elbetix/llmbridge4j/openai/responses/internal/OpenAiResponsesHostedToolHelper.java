/*
 * Converts Responses hosted-tool items (web search, code interpreter and the MCP family) between
 * their wire JSON form and canonical HostedToolCallItem records, in both directions. On ingest,
 * the public parseToCanonical copies the entry, strips the envelope keys and dispatches on the
 * wire type to a per-arm parser. Each parser removes every field it consumes from the working
 * copy, so that whatever is left can be captured as prefixed cargo and merged with parser and
 * relay metadata. Unusable values are reported as LossEvents only when a collector is supplied. On
 * emit, emitNative builds a fresh ObjectNode per arm, restoring cargo and consuming the witness
 * keys the reader stored (raw strings, explicit-null flags) from a metadata working copy.
 */
package io.elbetix.llmbridge4j.openai.responses.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.model.CodeExecutionFile;
import io.elbetix.llmbridge4j.core.or.v1.model.CodeInterpreterCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.McpApprovalRequestItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpApprovalResponseItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpListToolsItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpToolDescriptor;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchAction;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchActionSource;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchCallItem;
import io.elbetix.llmbridge4j.core.util.OpenWorldCargo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Static helpers translating OpenAI Responses hosted-tool output items
 * ({@code web_search_call}, {@code code_interpreter_call} and the MCP family)
 * to and from their canonical {@link HostedToolCallItem} records.
 */
public final class OpenAiResponsesHostedToolHelper {

    /**
     * Shared node factory used to build every emitted object and array, and the text and boolean
     * nodes stored as metadata witnesses.
     */
    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;
    /**
     * Used as the provider on every loss event and, with ":" appended, as the prefix passed to the
     * cargo capture and restore calls.
     */
    private static final String PROVIDER_ID = "openai-responses";
    private static final String PREFIX = "openai-responses:";

    /** Reason code for dropped fields or entries that have no canonical home. */
    public static final String UNANCHORED_REASON = "openai_responses_unknown_field_unanchored";

    /** Reason code for cargo keys that collide with typed fields on emit. */
    public static final String CARGO_COLLISION_REASON = "openai_responses_node_metadata_field_collision";

    /** Reason code for present but unusable scalar values. */
    private static final String OPENAI_HOSTED_TOOL_SCALAR_UNUSABLE_VALUE_REASON_CODE =
            "openai_responses_hosted_tool_scalar_unusable_value";

    /** Metadata key holding a {@code web_search_call.action} that could not be parsed. */
    public static final String META_UNPARSED_ACTION = "openai-responses:action";

    /**
     * Reason code for JSON-string fields ({@code arguments} on
     * mcp_call/mcp_approval_request, {@code output} on mcp_call) that fail
     * to parse as exactly one JSON value.
     */
    public static final String MCP_ARGUMENTS_PARSE_FAILURE_REASON_CODE = "mcp_arguments_parse_failure";

    /** Metadata key holding the raw wire {@code arguments} string when it could not be parsed. */
    public static final String META_RAW_ARGUMENTS = "openai-responses:raw_arguments";

    /** Metadata key holding the raw wire {@code output} string of an mcp_call. */
    public static final String META_RAW_OUTPUT = "openai-responses:raw_output";

    /** Metadata key for an explicit wire-{@code null} {@code mcp_call.output}. */
    public static final String META_OUTPUT_EXPLICIT_NULL = "openai-responses:output_explicit_null";

    /** Reason code for provider-local {@code container_id} drops. */
    public static final String CONTAINER_ID_DROPPED_REASON_CODE = "provider_local_container_id_dropped";

    public static final String CODE_EXECUTION_FILE_OP_DROPPED_REASON_CODE = "code_execution_file_op_dropped";

    /**
     * Metadata key recording that the inbound {@code code_interpreter_call.outputs}
     * was an explicit wire {@code null}; read on emit to restore it.
     */
    public static final String META_OUTPUTS_EXPLICIT_NULL = "openai-responses:outputs_explicit_null";

    /**
     * All members are static, so instances are not allowed.
     */
    private OpenAiResponsesHostedToolHelper() {}

    /**
     * Returns true iff a top-level Responses {@code output[]} entry of this
     * type should be routed into {@link #parseToCanonical}.
     */
    public static boolean isHostedToolItemType(String type) {
        // Exact, case-sensitive matches on six wire types, which are the same six strings handled
        // by the switch in the seven-argument parseToCanonical; adding a type means updating both
        // places. A null type fails every equals call and returns false.
        return "web_search_call".equals(type)
                || "code_interpreter_call".equals(type)
                || "mcp_call".equals(type)
                || "mcp_list_tools".equals(type)
                || "mcp_approval_request".equals(type)
                || "mcp_approval_response".equals(type);
    }

    // -----------------------------------------------------------------
    // Reader (parseToCanonical)
    // -----------------------------------------------------------------

    /**
     * Project one inbound {@code output[]} item into the matching
     * {@link HostedToolCallItem} arm. Returns {@code null} when the entry is
     * not an object or cannot be represented.
     *
     * @param entry         the wire entry; it is copied and not modified
     * @param type          the top-level wire {@code type}
     * @param itemId        the top-level wire {@code id} (nullable)
     * @param mapper        used to parse JSON-string fields
     * @param outputPath    wire pointer to this entry, used to anchor loss events
     * @param lossCollector optional collector for loss events
     */
    public static @Nullable HostedToolCallItem parseToCanonical(
            JsonNode entry,
            String type,
            @Nullable String itemId,
            ObjectMapper mapper,
            String outputPath,
            @Nullable List<LossEvent> lossCollector) {
        // Arrays, scalars and JSON null entries are rejected before any copying, so the caller
        // sees null exactly as it would for an unrepresentable object.
        if (!(entry instanceof ObjectNode objNode)) {
            return null;
        }
        // Work on a copy so the envelope fields can be detached without
        // mutating the caller's tree.
        ObjectNode wc = objNode.deepCopy();
        // type and id reach the parsers as separate arguments; removing them here keeps them out
        // of the remainder that becomes cargo.
        wc.remove("type");
        wc.remove("id");
        // An inbound provider_metadata key is removed, so it is not captured into the remainder as
        // ordinary cargo.
        wc.remove("provider_metadata");
        // The public entry point has no relay metadata, so only parser metadata and the wire
        // remainder are merged.
        return parseToCanonical(wc, type, itemId, mapper, outputPath, lossCollector, null);
    }

    /**
     * Parses an already-detached working copy of the item. Per-arm parsers
     * consume their fields from {@code itemWc}; whatever remains is captured
     * as provider metadata and merged with {@code relayMetadata}.
     */
    public static @Nullable HostedToolCallItem parseToCanonical(
            ObjectNode itemWc,
            String type,
            @Nullable String itemId,
            ObjectMapper mapper,
            String outputPath,
            @Nullable List<LossEvent> lossCollector,
            @Nullable Map<String, JsonNode> relayMetadata) {

        // The per-arm parser must run before captureRemainder, because it removes the fields it
        // consumes from itemWc; otherwise typed fields would also be captured as cargo. An
        // unrecognised type falls to the default arm and yields null.
        HostedToolCallItem parsedItem = switch (type) {
            case "web_search_call" -> parseWebSearchCall(itemWc, itemId, outputPath, lossCollector);
            case "code_interpreter_call" -> parseCodeInterpreterCall(itemWc, itemId, outputPath, lossCollector);
            case "mcp_call" -> parseMcpCall(itemWc, itemId, mapper, outputPath, lossCollector);
            case "mcp_list_tools" -> parseMcpListTools(itemWc, itemId, outputPath, lossCollector);
            case "mcp_approval_request" -> parseMcpApprovalRequest(itemWc, itemId, mapper, outputPath, lossCollector);
            case "mcp_approval_response" -> parseMcpApprovalResponse(itemWc, itemId, outputPath, lossCollector);
            default -> null;
        };
        // Parsers return null when status has an unusable type or a required field is missing; the
        // remainder is then not captured at all.
        if (parsedItem == null) {
            return null;
        }

        // Three-source merge with "later wins" semantics: parser metadata,
        // unconsumed item fields, then caller-supplied relay metadata.
        Map<String, JsonNode> remainder = OpenWorldCargo.captureRemainder(itemWc, PROVIDER_ID + ":");
        // Whatever the parser left in itemWc, including an unknown status it put back, is captured
        // using the provider id plus colon as the prefix.
        Map<String, JsonNode> merged =
                mergeAll(parsedItem.providerMetadata(), remainder, relayMetadata);

        // The merged map replaces the parser's providerMetadata, so the arm record is rebuilt with
        // every other component unchanged.
        return withProviderMetadata(parsedItem, merged);
    }

    /**
     * Merge the three metadata sources with later-wins semantics. Returns
     * {@code null} when all sources are null or empty.
     */
    private static @Nullable Map<String, JsonNode> mergeAll(
            @Nullable Map<String, JsonNode> parsedMeta,
            @Nullable Map<String, JsonNode> wireRemainder,
            @Nullable Map<String, JsonNode> relayMetadata) {
        // The summed size is only an initial capacity hint; duplicate keys make the final map
        // smaller. For example, parsedMeta {a}, remainder {a, b} and relay {b} give size 4 but two
        // entries, with a from the remainder and b from relay.
        int size = (parsedMeta != null ? parsedMeta.size() : 0)
                + (wireRemainder != null ? wireRemainder.size() : 0)
                + (relayMetadata != null ? relayMetadata.size() : 0);
        // All three sources null or empty yields null rather than an empty map.
        if (size == 0) {
            return null;
        }
        // Insertion order follows the sources, so parser keys come first and later putAll calls
        // overwrite values for keys already present without moving them.
        Map<String, JsonNode> merged = new LinkedHashMap<>(size);
        if (parsedMeta != null) {
            merged.putAll(parsedMeta);
        }
        if (wireRemainder != null) {
            merged.putAll(wireRemainder);
        }
        if (relayMetadata != null) {
            merged.putAll(relayMetadata);
        }
        return merged.isEmpty() ? null : merged;
    }

    /** Rebuild the per-arm record with the given providerMetadata. */
    private static HostedToolCallItem withProviderMetadata(
            HostedToolCallItem item,
            @Nullable Map<String, JsonNode> providerMetadata) {
        // The switch has no default, so it compiles only while these six arms cover every
        // permitted HostedToolCallItem subtype; a new arm must be added here and in the emitNative
        // dispatch.
        return switch (item) {
            case WebSearchCallItem ws -> new WebSearchCallItem(
                    ws.id(), ws.status(), ws.action(), ws.sources(), providerMetadata);
            case CodeInterpreterCallItem ci -> new CodeInterpreterCallItem(
                    ci.id(), ci.status(), ci.operation(), ci.language(), ci.code(),
                    ci.path(), ci.oldStr(), ci.newStr(),
                    ci.stdout(), ci.stderr(), ci.returnCode(), ci.files(),
                    ci.containerId(), ci.thoughtSignature(), providerMetadata);
            case McpCallItem mc -> new McpCallItem(
                    mc.id(), mc.status(), mc.serverLabel(), mc.name(), mc.arguments(),
                    mc.output(), mc.error(), mc.approvalRequestId(), providerMetadata);
            case McpListToolsItem ml -> new McpListToolsItem(
                    ml.id(), ml.status(), ml.serverLabel(), ml.tools(), providerMetadata);
            case McpApprovalRequestItem ar -> new McpApprovalRequestItem(
                    ar.id(), ar.status(), ar.serverLabel(), ar.name(), ar.arguments(), providerMetadata);
            case McpApprovalResponseItem arp -> new McpApprovalResponseItem(
                    arp.id(), arp.status(), arp.approvalRequestId(), arp.approve(),
                    arp.reason(), providerMetadata);
        };
    }

    /**
     * Parses a web_search_call: status, then an optional action object whose type selects Search,
     * OpenPage or FindInPage; unrecognised action shapes are kept whole as metadata.
     */
    private static WebSearchCallItem parseWebSearchCall(
            ObjectNode itemWc,
            @Nullable String itemId,
            String outputPath,
            @Nullable List<LossEvent> lossCollector) {

        // Status is removed first so that, when it is recognised, it does not reappear in the
        // cargo remainder.
        JsonNode statusNode = itemWc.remove("status");
        String statusWire = readOptionalString(statusNode, outputPath + "/status", lossCollector);
        // A status that is present and neither a string nor null (for example 5) rejects the whole
        // item; readOptionalString has already recorded the loss.
        if (statusNode != null && !statusNode.isNull() && statusWire == null) {
            // Field present but unusable (non-string, non-null).
            return null;
        }
        // A string the mapping does not recognise yields null here, which is how an unknown status
        // is told apart from an absent one below.
        @Nullable HostedToolStatus status = HostedToolStatus.fromOrStatusOrNull(statusWire);
        // Absent and JSON-null status both leave statusWire null, so both default to COMPLETED.
        if (status == null && statusWire == null) {
            // Absent or null status defaults to COMPLETED.
            status = HostedToolStatus.COMPLETED;
        }
        // Only an unrecognised status string reaches this point; the record keeps a null status
        // and the raw node goes back into itemWc to survive as cargo.
        if (status == null) {
            // Unknown status value: put it back so it is kept as cargo.
            itemWc.set("status", statusNode);
        }

        // action: object | null | absent. An unknown action type is kept
        // verbatim under META_UNPARSED_ACTION.
        WebSearchAction action = null;
        // When set, this map becomes the record's providerMetadata and is merged with the wire
        // remainder by parseToCanonical.
        @Nullable Map<String, JsonNode> unparsedAction = null;
        JsonNode actionNode = itemWc.remove("action");
        // Only an object action is parsed field by field; a present non-object value is handled by
        // the final else branch.
        if (actionNode != null && actionNode.isObject()) {
            // The removals below mutate this action node inside itemWc, which on the public path
            // is already a deep copy.
            ObjectNode actionOthers = (ObjectNode) actionNode;
            // type is removed so it does not end up in the action's cargo; the default arm puts it
            // back before storing the whole action.
            JsonNode actionTypeNode = actionOthers.remove("type");
            // As a required-string read, a JSON null type is reported as a loss rather than
            // treated as absent.
            String actionType = readRequiredString(
                    actionTypeNode,
                    outputPath + "/action/type",
                    lossCollector);
            // A present but non-string action type (for example 3) yields an item with no action
            // and no metadata, and the rest of the action object is not kept.
            if (actionTypeNode != null && actionType == null) {
                return new WebSearchCallItem(itemId, status, null, List.of(), null);
            }
            // A missing type becomes the empty string and falls to the default arm, so an action
            // object without a type is stored whole under META_UNPARSED_ACTION.
            switch (actionType == null ? "" : actionType) {
                case "search" -> {
                    // query is optional; a non-string query is reported and becomes null.
                    JsonNode queryNode = actionOthers.remove("query");
                    String query = readOptionalString(queryNode, outputPath + "/action/query", lossCollector);
                    @Nullable List<String> queries = null;
                    // Each element is checked separately: ["a", 3, "b"] gives ["a", "b"] plus one
                    // loss event at /action/queries/1. An empty array gives an empty list, while
                    // absent or null leaves queries null.
                    JsonNode queriesArr = actionOthers.remove("queries");
                    if (queriesArr != null && queriesArr.isArray()) {
                        queries = new ArrayList<>();
                        for (int qIdx = 0; qIdx < queriesArr.size(); qIdx++) {
                            String q = readRequiredString(
                                    queriesArr.get(qIdx),
                                    outputPath + "/action/queries/" + qIdx,
                                    lossCollector);
                            if (q != null) {
                                queries.add(q);
                            }
                        }
                    } else if (queriesArr != null && !queriesArr.isNull()) {
                        // A non-array, non-null queries value such as a string is reported, and
                        // queries stays null.
                        dropScalar(queriesArr, outputPath + "/action/queries", lossCollector);
                    }
                    // sources: array of `{type:"url", url:"..."}` entries.
                    List<WebSearchActionSource> sources = null;
                    JsonNode sourcesArr = actionOthers.remove("sources");
                    if (sourcesArr != null && sourcesArr.isArray()) {
                        sources = new ArrayList<>();
                        for (int sIdx = 0; sIdx < sourcesArr.size(); sIdx++) {
                            JsonNode src = sourcesArr.get(sIdx);
                            // Only object entries can be sources; anything else is dropped whole
                            // by the else branch.
                            if (src.isObject()) {
                                ObjectNode srcOthers = (ObjectNode) src;
                                // Removing type and url before capture keeps them out of the
                                // source's cargo.
                                JsonNode srcTypeNode = srcOthers.remove("type");
                                String srcType = readRequiredString(
                                        srcTypeNode,
                                        outputPath + "/action/sources/" + sIdx + "/type",
                                        lossCollector);
                                // url is removed regardless of the source type, so it is detached
                                // even when it is not read.
                                JsonNode srcUrlNode = srcOthers.remove("url");
                                // Only read the url when the source type is `url`.
                                String srcUrl = "url".equals(srcType)
                                        ? readRequiredString(
                                                srcUrlNode,
                                                outputPath + "/action/sources/" + sIdx + "/url",
                                                lossCollector)
                                        : null;
                                // Only a url-typed source with a string url is kept, carrying the
                                // entry's remaining keys as cargo.
                                if (srcUrl != null) {
                                    sources.add(new WebSearchActionSource.UrlSource(
                                            srcUrl, OpenWorldCargo.captureRemainder(srcOthers, PROVIDER_ID + ":")));
                                } else if (srcType != null && !"url".equals(srcType)) {
                                    // Unsupported source type: drop the whole entry.
                                    dropWholeNode(sourcesArr.get(sIdx), outputPath + "/action/sources/" + sIdx, lossCollector);
                                }
                            } else {
                                // Non-object source entries, such as bare strings, are reported as
                                // unanchored drops.
                                dropWholeNode(src, outputPath + "/action/sources/" + sIdx, lossCollector);
                            }
                        }
                    }
                    // Keys left in the action after query, queries and sources were removed become
                    // the Search action's cargo.
                    action = new WebSearchAction.Search(
                            query, queries, sources,
                            OpenWorldCargo.captureRemainder(actionOthers, PROVIDER_ID + ":"));
                }
                // For open_page, url is optional; a non-string url is reported and becomes null
                // while the action is still built.
                case "open_page" -> {
                    JsonNode urlNode = actionOthers.remove("url");
                    String url = readOptionalString(urlNode, outputPath + "/action/url", lossCollector);
                    action = new WebSearchAction.OpenPage(
                            url, OpenWorldCargo.captureRemainder(actionOthers, PROVIDER_ID + ":"));
                }
                // Both pattern and url are required for find_in_page.
                case "find_in_page" -> {
                    JsonNode patternNode = actionOthers.remove("pattern");
                    JsonNode urlNode = actionOthers.remove("url");
                    String pattern = readRequiredString(
                            patternNode, outputPath + "/action/pattern", lossCollector);
                    String url = readRequiredString(
                            urlNode, outputPath + "/action/url", lossCollector);
                    // If either is missing or non-string, action stays null and the remaining
                    // action keys are not kept as cargo.
                    if (pattern != null && url != null) {
                        action = new WebSearchAction.FindInPage(
                                pattern, url, OpenWorldCargo.captureRemainder(actionOthers, PROVIDER_ID + ":"));
                    }
                }
                default -> {
                    // Unknown action type: restore `type` and keep the whole
                    // action object under the sentinel key.
                    if (actionTypeNode != null) {
                        // Putting type back means the stored copy holds every key the wire action
                        // had.
                        actionOthers.set("type", actionTypeNode);
                    }
                    unparsedAction = new LinkedHashMap<>();
                    // The deep copy detaches the stored value from the working tree, which
                    // parseToCanonical still reads afterwards.
                    unparsedAction.put(META_UNPARSED_ACTION, actionNode.deepCopy());
                }
            }
        } else if (actionNode != null && !actionNode.isNull()) {
            // action present but not an object: keep it under the sentinel key.
            unparsedAction = new LinkedHashMap<>();
            // For example "action": "search" as a bare string is stored as-is under
            // META_UNPARSED_ACTION.
            unparsedAction.put(META_UNPARSED_ACTION, actionNode.deepCopy());
        }

        // This arm's sources field is always an empty list; sources found in a search action are
        // carried inside WebSearchAction.Search instead.
        return new WebSearchCallItem(itemId, status, action, List.of(), unparsedAction);
    }

    /**
     * Drops a whole node with {@link #UNANCHORED_REASON}, anchored at
     * {@code nativePointer}.
     *
     * @param node          the value being dropped
     * @param nativePointer wire pointer for the dropped node
     * @param lossCollector optional collector
     */
    private static void dropWholeNode(
            JsonNode node,
            String nativePointer,
            @Nullable List<LossEvent> lossCollector) {
        // Without a collector nothing is recorded, but callers still skip the node.
        if (lossCollector == null) {
            return;
        }
        // The native pointer is passed both as the path and as the anchor of the dropped event.
        lossCollector.add(LossEvent.droppedAt(
                PROVIDER_ID,
                nativePointer,
                UNANCHORED_REASON,
                node,
                PathDomain.NATIVE_SOURCE,
                Phase.INGEST,
                nativePointer));
    }

    /**
     * {@code code_interpreter_call} ingest.
     *
     * <ul>
     *   <li>Non-object elements in {@code outputs[]} or {@code files[]} are
     *       dropped entirely.</li>
     *   <li>{@code logs} entries are joined into the canonical stdout;
     *       {@code files} entries become {@link CodeExecutionFile}s.</li>
     *   <li>Entries with an unknown {@code type} are dropped entirely.</li>
     * </ul>
     */
    private static CodeInterpreterCallItem parseCodeInterpreterCall(
            ObjectNode itemWc,
            @Nullable String itemId,
            String outputPath,
            @Nullable List<LossEvent> lossCollector) {

        // Status follows the same rules as web_search_call: an unusable type rejects the item,
        // absent or null means COMPLETED, and an unknown string is kept as cargo.
        JsonNode statusNode = itemWc.remove("status");
        String statusWire = readOptionalString(statusNode, outputPath + "/status", lossCollector);
        if (statusNode != null && !statusNode.isNull() && statusWire == null) {
            return null;
        }
        @Nullable HostedToolStatus status = HostedToolStatus.fromOrStatusOrNull(statusWire);
        if (status == null && statusWire == null) {
            status = HostedToolStatus.COMPLETED;
        }
        if (status == null) {
            itemWc.set("status", statusNode);
        }

        // code and container_id are optional strings; a non-string value is reported and becomes
        // null.
        JsonNode codeNode = itemWc.remove("code");
        String code = readOptionalString(codeNode, outputPath + "/code", lossCollector);

        JsonNode containerIdNode = itemWc.remove("container_id");
        String containerId = readOptionalString(containerIdNode, outputPath + "/container_id", lossCollector);

        // All logs entries are folded into this one buffer, because the canonical record has a
        // single stdout slot.
        StringBuilder stdoutBuf = new StringBuilder();
        List<CodeExecutionFile> files = new ArrayList<>();
        // Distinguish an explicit wire-null `outputs` from an absent one.
        @Nullable Map<String, JsonNode> codeInterpreterPm = null;
        // outputs has three cases: explicit null sets a flag, an array is parsed, and absent
        // leaves everything empty.
        JsonNode outputs = itemWc.remove("outputs");
        if (outputs != null && outputs.isNull()) {
            // The flag is stored as boolean true and later read and removed by
            // consumeExplicitNullOutputs, so emit can write "outputs": null again.
            codeInterpreterPm = new LinkedHashMap<>();
            codeInterpreterPm.put(
                    META_OUTPUTS_EXPLICIT_NULL,
                    JNF.booleanNode(true));
        } else if (outputs != null && outputs.isArray()) {
            for (int i = 0; i < outputs.size(); i++) {
                JsonNode out = outputs.get(i);
                String entryPath = outputPath + "/outputs/" + i;
                // Non-object outputs entries are dropped whole with an unanchored loss event.
                if (!out.isObject()) {
                    dropWholeNode(out, entryPath, lossCollector);
                    continue;
                }
                ObjectNode outObj = (ObjectNode) out;
                // The entry's type is removed so that the dropRemainder calls below see only its
                // unconsumed keys.
                JsonNode outType = outObj.remove("type");
                String outTypeStr = readRequiredString(outType, entryPath + "/type", lossCollector);
                // A missing or non-string type skips the entry; only the non-string case produced
                // a loss event.
                if (outTypeStr == null) {
                    continue;
                }
                switch (outTypeStr) {
                    case "logs" -> {
                        // logs is removed before dropRemainder, so only extra keys of the entry
                        // are reported as unanchored drops.
                        JsonNode logs = outObj.remove("logs");
                        if (lossCollector != null) {
                            OpenWorldCargo.dropRemainder(
                                    outObj, PROVIDER_ID, UNANCHORED_REASON, entryPath, lossCollector);
                        }
                        // A logs value that is not a string is reported and contributes nothing to
                        // stdout.
                        String logsStr = readRequiredString(logs, entryPath + "/logs", lossCollector);
                        if (logsStr != null) {
                            // Newline-join all logs entries into the single stdout slot.
                            if (stdoutBuf.length() > 0) {
                                stdoutBuf.append('\n');
                            }
                            stdoutBuf.append(logsStr);
                        }
                    }
                    case "files" -> {
                        // Several files entries all add to the one files list, so their grouping
                        // is not kept.
                        JsonNode fs = outObj.remove("files");
                        if (lossCollector != null) {
                            OpenWorldCargo.dropRemainder(
                                    outObj, PROVIDER_ID, UNANCHORED_REASON, entryPath, lossCollector);
                        }
                        // A files value that is absent or not an array contributes no files.
                        if (fs != null && fs.isArray()) {
                            for (int k = 0; k < fs.size(); k++) {
                                JsonNode f = fs.get(k);
                                if (!f.isObject()) {
                                    dropWholeNode(f, entryPath + "/files/" + k, lossCollector);
                                    continue;
                                }
                                ObjectNode fObj = (ObjectNode) f;
                                // file_id is required; an entry without a string file_id is
                                // skipped.
                                JsonNode fileId = fObj.remove("file_id");
                                String fileIdStr = readRequiredString(fileId,
                                        entryPath + "/files/" + k + "/file_id",
                                        lossCollector);
                                if (fileIdStr == null) {
                                    continue;
                                }
                                // All three optional keys are removed before reading, so none of
                                // them can reach the file's cargo.
                                JsonNode filenameNode = fObj.remove("filename");
                                JsonNode mediaTypeNode = fObj.remove("media_type");
                                JsonNode fileContainerIdNode = fObj.remove("container_id");
                                String filename = readOptionalString(filenameNode,
                                        entryPath + "/files/" + k + "/filename",
                                        lossCollector);
                                String mediaType = readOptionalString(mediaTypeNode,
                                        entryPath + "/files/" + k + "/media_type",
                                        lossCollector);
                                String fileContainerId = readOptionalString(fileContainerIdNode,
                                        entryPath + "/files/" + k + "/container_id",
                                        lossCollector);
                                // Keys the file object still holds after the typed removals become
                                // the file's cargo.
                                files.add(new CodeExecutionFile(
                                        fileIdStr, filename, mediaType, fileContainerId,
                                        OpenWorldCargo.captureRemainder(fObj, PROVIDER_ID + ":")));
                            }
                        }
                    }
                    // Entries with an unrecognised type are dropped whole; by this point their
                    // type key has already been removed from the node.
                    default -> dropWholeNode(out, entryPath, lossCollector);
                }
            }
        }
        // An empty buffer becomes null, so stdout is null when there were no logs entries or all
        // of them were empty strings.
        String stdout = stdoutBuf.length() > 0 ? stdoutBuf.toString() : null;
        // Every Responses code_interpreter_call maps to an EXECUTE operation; editing fields,
        // stderr, returnCode and thoughtSignature have no wire source here and stay null.
        return new CodeInterpreterCallItem(
                itemId,
                status,
                CodeInterpreterCallItem.CodeOperation.EXECUTE,
                // language: no wire field in OpenAI Responses.
                "python",
                code,
                null, // path
                null, // oldStr
                null, // newStr
                stdout,
                null, // stderr
                null, // returnCode
                files,
                containerId,
                null, // thoughtSignature
                codeInterpreterPm);
    }

    /**
     * Parses an mcp_call. The arguments and output JSON-string fields are parsed into JSON values,
     * and raw-text witnesses are kept wherever emit needs them to restore the exact wire string.
     */
    private static McpCallItem parseMcpCall(
            ObjectNode itemWc,
            @Nullable String itemId,
            ObjectMapper mapper,
            String outputPath,
            @Nullable List<LossEvent> lossCollector) {

        JsonNode statusNode = itemWc.remove("status");
        String statusWire = readOptionalString(statusNode, outputPath + "/status", lossCollector);
        if (statusNode != null && !statusNode.isNull() && statusWire == null) {
            return null;
        }
        @Nullable HostedToolStatus status = HostedToolStatus.fromOrStatusOrNull(statusWire);
        // Unlike the other arms, an absent status is not defaulted here; it is decided later from
        // error. Only an unknown status string is put back as cargo.
        if (status == null && statusWire != null) {
            // Unknown status value: put it back so it is kept as cargo.
            itemWc.set("status", statusNode);
        }

        // server_label and name are required strings.
        JsonNode serverLabelNode = itemWc.remove("server_label");
        String serverLabel = readRequiredString(
                serverLabelNode, outputPath + "/server_label", lossCollector);
        JsonNode nameNode = itemWc.remove("name");
        String name = readRequiredString(nameNode, outputPath + "/name", lossCollector);
        // Both reads run before the check, so a non-string value in either field is reported even
        // when the other one is also missing.
        if (serverLabel == null || name == null) {
            return null;
        }

        // Created lazily by the raw-argument and raw-output branches, and becomes the record's
        // providerMetadata.
        Map<String, JsonNode> providerMetadata = null;

        // arguments arrives as a JSON string. Parse failure substitutes the
        // raw text and records it under META_RAW_ARGUMENTS.
        JsonNode argumentsNode = itemWc.remove("arguments");
        JsonNode arguments = null;
        // For example "{\"a\":1}" parses to an object. Trailing tokens such as "{\"a\":1} x"
        // throw, and the catch below keeps the text.
        if (argumentsNode != null && argumentsNode.isTextual()) {
            String rawArgs = argumentsNode.textValue();
            try {
                arguments = parseStrictJsonValue(mapper, rawArgs);
                // A null result means the string held no JSON value; turning it into an exception
                // sends it through the same fallback as a parse error.
                if (arguments == null) {
                    throw new IllegalArgumentException("not exactly one JSON value");
                }
            } catch (JsonProcessingException | IllegalArgumentException ex) {
                // On failure, the canonical arguments become the raw text itself, and the same
                // text is stored as a witness so emit can write it back verbatim.
                arguments = JNF.textNode(rawArgs);
                providerMetadata = providerMetadata == null ? new LinkedHashMap<>() : providerMetadata;
                providerMetadata.put(META_RAW_ARGUMENTS, JNF.textNode(rawArgs));
                // The event carries the raw string so the collector can see exactly what could not
                // be parsed.
                if (lossCollector != null) {
                    lossCollector.add(new LossEvent(
                            PROVIDER_ID,
                            null,
                            outputPath + "/arguments",
                            LossCategory.DROPPED,
                            MCP_ARGUMENTS_PARSE_FAILURE_REASON_CODE,
                            JNF.textNode(rawArgs),
                            null,
                            true,
                            null,
                            PathDomain.NATIVE_SOURCE,
                            Phase.INGEST,
                            null));
                }
            }
        } else if (argumentsNode != null) {
            // A non-string arguments value, including JSON null, is reported first; the check
            // below then rejects the item.
            dropScalar(argumentsNode, outputPath + "/arguments", lossCollector);
        }
        // arguments must be a JSON string.
        if (argumentsNode == null || argumentsNode.isNull() || !argumentsNode.isTextual()) {
            return null;
        }

        // output arrives as a JSON string or explicit null.
        JsonNode outputNode = itemWc.remove("output");
        JsonNode output = null;
        if (outputNode != null && outputNode.isTextual()) {
            String rawOut = outputNode.textValue();
            try {
                // Parsed with the same strict single-value rule as arguments.
                output = parseStrictJsonValue(mapper, rawOut);
                if (output == null) {
                    throw new IllegalArgumentException("not exactly one JSON value");
                }
                // A wire string "null" parses to a JSON null node. The witness lets emit write the
                // string "null" instead of a JSON null.
                if (output.isNull()) {
                    // The string "null" parsed to JSON null; keep the raw
                    // text so emit can restore the string form.
                    providerMetadata = providerMetadata == null ? new LinkedHashMap<>() : providerMetadata;
                    providerMetadata.put(META_RAW_OUTPUT, JNF.textNode(rawOut));
                }
            } catch (JsonProcessingException | IllegalArgumentException ex) {
                // An unparseable output string is kept as text with a witness and reported under
                // the same reason code as arguments.
                output = JNF.textNode(rawOut);
                providerMetadata = providerMetadata == null ? new LinkedHashMap<>() : providerMetadata;
                providerMetadata.put(META_RAW_OUTPUT, JNF.textNode(rawOut));
                if (lossCollector != null) {
                    lossCollector.add(new LossEvent(
                            PROVIDER_ID,
                            null,
                            outputPath + "/output",
                            LossCategory.DROPPED,
                            MCP_ARGUMENTS_PARSE_FAILURE_REASON_CODE,
                            JNF.textNode(rawOut),
                            null,
                            true,
                            null,
                            PathDomain.NATIVE_SOURCE,
                            Phase.INGEST,
                            null));
                }
            }
        } else if (outputNode != null && outputNode.isNull()) {
            // An explicit wire null is stored as a NullNode with no witness, so emit writes it
            // back as JSON null. An absent output leaves the Java field null, and emit then omits
            // the key.
            output = JNF.nullNode();
        } else if (outputNode != null) {
            dropScalar(outputNode, outputPath + "/output", lossCollector);
        }
        // An output that is present but neither a string nor null (for example an object) rejects
        // the item after the loss has been recorded.
        if (outputNode != null && !outputNode.isTextual() && !outputNode.isNull()) {
            return null;
        }

        // error and approval_request_id are optional; non-string values are reported and become
        // null.
        JsonNode errorNode = itemWc.remove("error");
        String error = readOptionalString(errorNode, outputPath + "/error", lossCollector);

        JsonNode approvalReqNode = itemWc.remove("approval_request_id");
        String approvalRequestId = readOptionalString(
                approvalReqNode, outputPath + "/approval_request_id", lossCollector);

        // When the wire omits status, infer FAILED on error, else COMPLETED.
        if (status == null && statusWire == null) {
            status = (error != null) ? HostedToolStatus.FAILED : HostedToolStatus.COMPLETED;
        }

        return new McpCallItem(
                itemId, status, serverLabel, name, arguments, output, error,
                approvalRequestId, providerMetadata);
    }

    /**
     * {@code mcp_list_tools}: {@code id, server_label, tools[], status?}.
     */
    private static McpListToolsItem parseMcpListTools(
            ObjectNode itemWc,
            @Nullable String itemId,
            String outputPath,
            @Nullable List<LossEvent> lossCollector) {

        // Status follows the shared pattern: unusable type rejects, absent or null means
        // COMPLETED, unknown string is kept as cargo.
        JsonNode statusNode = itemWc.remove("status");
        String statusWire = readOptionalString(statusNode, outputPath + "/status", lossCollector);
        if (statusNode != null && !statusNode.isNull() && statusWire == null) {
            return null;
        }
        @Nullable HostedToolStatus status = HostedToolStatus.fromOrStatusOrNull(statusWire);
        if (status == null && statusWire == null) {
            status = HostedToolStatus.COMPLETED;
        }
        if (status == null) {
            itemWc.set("status", statusNode);
        }

        JsonNode serverLabelNode = itemWc.remove("server_label");
        String serverLabel = readRequiredString(
                serverLabelNode, outputPath + "/server_label", lossCollector);
        // server_label is the only required field of the item itself.
        if (serverLabel == null) {
            return null;
        }

        // Each tool entry: name required; description/input_schema/annotations optional.
        List<McpToolDescriptor> tools = new ArrayList<>();
        // A tools value that is absent or not an array leaves an empty list, without a loss event.
        JsonNode toolsArr = itemWc.remove("tools");
        if (toolsArr != null && toolsArr.isArray()) {
            for (int k = 0; k < toolsArr.size(); k++) {
                JsonNode tool = toolsArr.get(k);
                String toolPath = outputPath + "/tools/" + k;
                // Non-object tool entries are skipped without a loss event.
                if (!tool.isObject()) {
                    continue;
                }
                ObjectNode toolObj = (ObjectNode) tool;
                JsonNode nameNode = toolObj.remove("name");
                // A tool without a string name is skipped entirely, and its other keys are not
                // kept.
                String name = readRequiredString(nameNode, toolPath + "/name", lossCollector);
                if (name == null) {
                    continue;
                }
                JsonNode descNode = toolObj.remove("description");
                String description = readOptionalString(descNode, toolPath + "/description", lossCollector);
                // input_schema and annotations are taken as raw nodes of any JSON type, without
                // type checks.
                JsonNode inputSchema = toolObj.remove("input_schema");
                JsonNode annotations = toolObj.remove("annotations");
                // Keys left in the tool object after the typed removals become that tool's cargo.
                Map<String, JsonNode> toolCargo = OpenWorldCargo.captureRemainder(toolObj, PROVIDER_ID + ":");
                tools.add(new McpToolDescriptor(name, description, inputSchema, annotations, toolCargo));
            }
        }

        // The item-level metadata is null here; the wire remainder is added by parseToCanonical.
        return new McpListToolsItem(itemId, status, serverLabel, tools, null);
    }

    /**
     * {@code mcp_approval_request}: {@code id, server_label, name,
     * arguments, status?}.
     */
    private static McpApprovalRequestItem parseMcpApprovalRequest(
            ObjectNode itemWc,
            @Nullable String itemId,
            ObjectMapper mapper,
            String outputPath,
            @Nullable List<LossEvent> lossCollector) {

        // Status follows the shared pattern: unusable type rejects, absent or null means
        // COMPLETED, unknown string is kept as cargo.
        JsonNode statusNode = itemWc.remove("status");
        String statusWire = readOptionalString(statusNode, outputPath + "/status", lossCollector);
        if (statusNode != null && !statusNode.isNull() && statusWire == null) {
            return null;
        }
        @Nullable HostedToolStatus status = HostedToolStatus.fromOrStatusOrNull(statusWire);
        if (status == null && statusWire == null) {
            status = HostedToolStatus.COMPLETED;
        }
        if (status == null) {
            itemWc.set("status", statusNode);
        }

        JsonNode serverLabelNode = itemWc.remove("server_label");
        String serverLabel = readRequiredString(
                serverLabelNode, outputPath + "/server_label", lossCollector);
        JsonNode nameNode = itemWc.remove("name");
        String name = readRequiredString(nameNode, outputPath + "/name", lossCollector);
        // Both required reads run first, so each non-string value is reported before the item is
        // rejected.
        if (serverLabel == null || name == null) {
            return null;
        }

        // arguments arrives as a JSON string; parse failure substitutes the
        // raw text and records it under META_RAW_ARGUMENTS.
        Map<String, JsonNode> providerMetadata = null;
        JsonNode argumentsNode = itemWc.remove("arguments");
        JsonNode arguments = null;
        if (argumentsNode != null && argumentsNode.isTextual()) {
            String rawArgs = argumentsNode.textValue();
            try {
                arguments = parseStrictJsonValue(mapper, rawArgs);
                if (arguments == null) {
                    throw new IllegalArgumentException("not exactly one JSON value");
                }
            } catch (JsonProcessingException | IllegalArgumentException ex) {
                arguments = JNF.textNode(rawArgs);
                // Only the raw-arguments witness can produce metadata in this arm, so the map is
                // created directly on failure.
                providerMetadata = new LinkedHashMap<>();
                providerMetadata.put(META_RAW_ARGUMENTS, JNF.textNode(rawArgs));
                if (lossCollector != null) {
                    lossCollector.add(new LossEvent(
                            PROVIDER_ID,
                            null,
                            outputPath + "/arguments",
                            LossCategory.DROPPED,
                            MCP_ARGUMENTS_PARSE_FAILURE_REASON_CODE,
                            JNF.textNode(rawArgs),
                            null,
                            true,
                            null,
                            PathDomain.NATIVE_SOURCE,
                            Phase.INGEST,
                            null));
                }
            }
        } else if (argumentsNode != null) {
            // A non-string arguments value, including JSON null, is reported here and then causes
            // the null return below.
            dropScalar(argumentsNode, outputPath + "/arguments", lossCollector);
        }

        // arguments must be a JSON string.
        if (argumentsNode != null && !argumentsNode.isNull() && argumentsNode.isTextual()) {
            return new McpApprovalRequestItem(itemId, status, serverLabel, name, arguments, providerMetadata);
        }
        return null;
    }

    /**
     * {@code mcp_approval_response}: {@code id, approval_request_id,
     * approve, reason?, status?}.
     */
    private static McpApprovalResponseItem parseMcpApprovalResponse(
            ObjectNode itemWc,
            @Nullable String itemId,
            String outputPath,
            @Nullable List<LossEvent> lossCollector) {

        // Status follows the shared pattern: unusable type rejects, absent or null means
        // COMPLETED, unknown string is kept as cargo.
        JsonNode statusNode = itemWc.remove("status");
        String statusWire = readOptionalString(statusNode, outputPath + "/status", lossCollector);
        if (statusNode != null && !statusNode.isNull() && statusWire == null) {
            return null;
        }
        @Nullable HostedToolStatus status = HostedToolStatus.fromOrStatusOrNull(statusWire);
        if (status == null && statusWire == null) {
            status = HostedToolStatus.COMPLETED;
        }
        if (status == null) {
            itemWc.set("status", statusNode);
        }

        // approval_request_id and approve are required; reason is optional.
        JsonNode approvalReqNode = itemWc.remove("approval_request_id");
        String approvalRequestId = readRequiredString(
                approvalReqNode, outputPath + "/approval_request_id", lossCollector);

        JsonNode approveNode = itemWc.remove("approve");
        // Only a JSON boolean is accepted; a string "true" or the number 1 is reported and treated
        // as missing.
        Boolean approve = readRequiredBoolean(approveNode, outputPath + "/approve", lossCollector);

        JsonNode reasonNode = itemWc.remove("reason");
        // reason is optional; a non-string value is reported and becomes null.
        String reason = readOptionalString(reasonNode, outputPath + "/reason", lossCollector);

        // The check runs after all three reads, so every unusable field has produced its loss
        // event even when the item is rejected.
        if (approvalRequestId == null || approve == null) {
            return null;
        }
        return new McpApprovalResponseItem(itemId, status, approvalRequestId, approve, reason, null);
    }

    // -----------------------------------------------------------------
    // Shared readers
    // -----------------------------------------------------------------

    /**
     * Reader for optional string fields. Absent or JSON null yields
     * {@code null} silently; a non-string value is dropped via
     * {@link #dropScalar} and yields {@code null}.
     */
    private static @Nullable String readOptionalString(
            @Nullable JsonNode node,
            String path,
            @Nullable List<LossEvent> lossCollector) {
        // JSON null counts as absent for optional fields: {"error": null} yields null with no loss
        // event, whereas the required reader would report it.
        if (node == null || node.isNull()) {
            return null;
        }
        // Only JSON strings are accepted; numbers and booleans are not converted to text.
        if (node.isTextual()) {
            return node.textValue();
        }
        dropScalar(node, path, lossCollector);
        return null;
    }

    /**
     * Reader for required string fields. Absent yields {@code null}
     * silently; any present non-string value (including JSON null) is
     * dropped via {@link #dropScalar} and yields {@code null}.
     */
    private static @Nullable String readRequiredString(
            @Nullable JsonNode node,
            String path,
            @Nullable List<LossEvent> lossCollector) {
        // Only a missing key is silent; an explicit null reaches dropScalar below.
        if (node == null) {
            return null;
        }
        if (node.isTextual()) {
            return node.textValue();
        }
        dropScalar(node, path, lossCollector);
        return null;
    }

    /**
     * Reader for required boolean fields. Absent yields {@code null}
     * silently; any present non-boolean value is dropped via
     * {@link #dropScalar} and yields {@code null}.
     */
    private static @Nullable Boolean readRequiredBoolean(
            @Nullable JsonNode node,
            String path,
            @Nullable List<LossEvent> lossCollector) {
        if (node == null) {
            return null;
        }
        // Numbers such as 0 or 1 are not coerced to booleans.
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        dropScalar(node, path, lossCollector);
        return null;
    }

    /** Drop an unusable scalar value with a loss event anchored at {@code path}. */
    private static void dropScalar(
            JsonNode node,
            String path,
            @Nullable List<LossEvent> lossCollector) {
        // Without a collector the value is still treated as unusable by the caller; only the event
        // is skipped.
        if (lossCollector == null) {
            return;
        }
        // Every scalar loss uses one private reason code at the ingest phase, anchored at the
        // given native path.
        lossCollector.add(LossEvent.dropped(
                PROVIDER_ID,
                path,
                OPENAI_HOSTED_TOOL_SCALAR_UNUSABLE_VALUE_REASON_CODE,
                node,
                PathDomain.NATIVE_SOURCE,
                Phase.INGEST));
    }

    // -----------------------------------------------------------------
    // Emitter
    // -----------------------------------------------------------------

    /**
     * Project one {@link HostedToolCallItem} arm into its native Responses
     * wire {@link ObjectNode}.
     */
    public static ObjectNode emitNative(HostedToolCallItem item, ObjectMapper mapper) {
        // Uses an empty pointer base and a fresh loss list that this overload does not return, so
        // any cargo-collision events are discarded.
        return emitNative(item, mapper, "", new ArrayList<>());
    }

    /**
     * Emits using a working copy of {@code item.providerMetadata()}, so the
     * canonical metadata is not mutated by the consume steps.
     */
    public static ObjectNode emitNative(
            HostedToolCallItem item,
            ObjectMapper mapper,
            String nativePointerBase,
            List<LossEvent> losses) {
        // Copying the item's map means the consume helpers remove witness keys only from the copy;
        // empty metadata becomes null.
        Map<String, JsonNode> emitMetaSrc = item.providerMetadata() != null && !item.providerMetadata().isEmpty()
                ? new LinkedHashMap<>(item.providerMetadata())
                : null;
        return emitNative(item, mapper, nativePointerBase, losses, emitMetaSrc);
    }

    /**
     * Emits using the given metadata working copy; witness keys consumed
     * during emit are removed from {@code metadataWc}.
     */
    public static ObjectNode emitNative(
            HostedToolCallItem item,
            ObjectMapper mapper,
            String nativePointerBase,
            List<LossEvent> losses,
            @Nullable Map<String, JsonNode> metadataWc) {
        // Only the code interpreter, mcp_call and approval-request emitters read metadataWc,
        // because only their readers store witness keys.
        return switch (item) {
            case WebSearchCallItem ws -> emitWebSearchCall(ws, nativePointerBase, losses);
            case CodeInterpreterCallItem ci -> emitCodeInterpreterCall(ci, nativePointerBase, losses, metadataWc);
            case McpCallItem mc -> emitMcpCall(mc, mapper, metadataWc);
            case McpListToolsItem ml -> emitMcpListTools(ml, nativePointerBase, losses);
            case McpApprovalRequestItem ar -> emitMcpApprovalRequest(ar, mapper, metadataWc);
            case McpApprovalResponseItem arp -> emitMcpApprovalResponse(arp);
        };
    }

    private static void restoreSubObjectCargo(
            @Nullable Map<String, JsonNode> metadata,
            ObjectNode target,
            String nativePointerBase,
            List<LossEvent> losses) {
        // Writes cargo keys with the provider prefix back onto target. Keys that clash with fields
        // already written are reported under CARGO_COLLISION_REASON at nativePointerBase.
        OpenWorldCargo.restoreRemainder(metadata, PROVIDER_ID + ":", target, PROVIDER_ID,
                CARGO_COLLISION_REASON, nativePointerBase, losses);
    }

    private static ObjectNode emitWebSearchCall(WebSearchCallItem ws, String nativePointerBase, List<LossEvent> losses) {
        ObjectNode n = JNF.objectNode();
        n.put("type", "web_search_call");
        if (ws.id() != null) {
            n.put("id", ws.id());
        }
        // An unknown wire status was parsed to null, so the status key is omitted here; the raw
        // value travels as cargo instead.
        if (ws.status() != null) {
            n.put("status", ws.status().wire());
        }
        if (ws.action() != null) {
            ObjectNode actionNode = JNF.objectNode();
            switch (ws.action()) {
                case WebSearchAction.Search s -> {
                    actionNode.put("type", "search");
                    // Emit the singular `query`, falling back to `queries[0]`.
                    String singularQuery = s.query();
                    if (singularQuery == null && s.queries() != null && !s.queries().isEmpty()) {
                        singularQuery = s.queries().get(0);
                    }
                    if (singularQuery != null) {
                        actionNode.put("query", singularQuery);
                    }
                    // An empty queries list is omitted rather than emitted as [].
                    if (s.queries() != null && !s.queries().isEmpty()) {
                        ArrayNode qArr = actionNode.putArray("queries");
                        for (String q : s.queries()) {
                            qArr.add(q);
                        }
                    }
                    if (s.sources() != null && !s.sources().isEmpty()) {
                        ArrayNode srcArr = actionNode.putArray("sources");
                        for (WebSearchActionSource src : s.sources()) {
                            // Only URL sources are written; any other source kind has no wire form
                            // in this emitter.
                            if (src instanceof WebSearchActionSource.UrlSource us) {
                                ObjectNode srcNode = JNF.objectNode();
                                srcNode.put("type", "url");
                                srcNode.put("url", us.url());
                                // The pointer index is the source's position in the emitted array,
                                // read before the add.
                                restoreSubObjectCargo(us.providerMetadata(), srcNode,
                                        nativePointerBase + "/action/sources/" + srcArr.size(), losses);
                                srcArr.add(srcNode);
                            }
                        }
                    }
                }
                case WebSearchAction.OpenPage op -> {
                    actionNode.put("type", "open_page");
                    boolean hasCanonicalUrl = op.url() != null;
                    if (hasCanonicalUrl) {
                        actionNode.put("url", op.url());
                    }
                }
                case WebSearchAction.FindInPage fip -> {
                    actionNode.put("type", "find_in_page");
                    // pattern and url are written directly; both were required when the reader
                    // built FindInPage.
                    actionNode.put("pattern", fip.pattern());
                    actionNode.put("url", fip.url());
                }
            }
            // Runs after the typed action keys are written, so the target already holds them when
            // cargo is restored.
            restoreSubObjectCargo(ws.action().providerMetadata(), actionNode,
                    nativePointerBase + "/action", losses);
            n.set("action", actionNode);
        }
        return n;
    }

    /**
     * {@code code_interpreter_call} emit. Canonical stdout becomes a single
     * {@code {type: logs}} entry and canonical files a single
     * {@code {type: files}} entry; {@code outputs} is emitted as
     * {@code null} only when the reader recorded an explicit null.
     */
    private static ObjectNode emitCodeInterpreterCall(
            CodeInterpreterCallItem ci,
            String nativePointerBase,
            List<LossEvent> losses,
            @Nullable Map<String, JsonNode> metadataWc) {
        ObjectNode n = JNF.objectNode();
        n.put("type", "code_interpreter_call");
        if (ci.id() != null) {
            n.put("id", ci.id());
        }
        if (ci.status() != null) {
            n.put("status", ci.status().wire());
        }
        if (ci.code() != null) {
            n.put("code", ci.code());
        }
        if (ci.containerId() != null) {
            n.put("container_id", ci.containerId());
        }

        // Created lazily, so an item with no stdout and no files emits no outputs array.
        ArrayNode emittedOutputs = null;
        // An empty stdout is treated like null, so it produces no logs entry. Several inbound logs
        // entries come back as one entry joined by newlines.
        if (ci.stdout() != null && !ci.stdout().isEmpty()) {
            if (emittedOutputs == null) {
                emittedOutputs = JNF.arrayNode();
            }
            ObjectNode logEntry = JNF.objectNode();
            logEntry.put("type", "logs");
            logEntry.put("logs", ci.stdout());
            emittedOutputs.add(logEntry);
        }
        if (!ci.files().isEmpty()) {
            if (emittedOutputs == null) {
                emittedOutputs = JNF.arrayNode();
            }
            ObjectNode filesEntry = JNF.objectNode();
            filesEntry.put("type", "files");
            ArrayNode filesArr = filesEntry.putArray("files");
            // Index the files entry is about to occupy in outputs[].
            int outputsIdx = emittedOutputs.size();
            for (CodeExecutionFile f : ci.files()) {
                ObjectNode fn = JNF.objectNode();
                fn.put("file_id", f.fileId());
                if (f.filename() != null) {
                    fn.put("filename", f.filename());
                }
                if (f.mediaType() != null) {
                    fn.put("media_type", f.mediaType());
                }
                if (f.containerId() != null) {
                    fn.put("container_id", f.containerId());
                }
                // Each file's cargo is restored after its typed keys, at the file's index in the
                // emitted files array.
                restoreSubObjectCargo(
                        f.providerMetadata(),
                        fn,
                        nativePointerBase + "/outputs/" + outputsIdx + "/files/" + filesArr.size(),
                        losses);
                filesArr.add(fn);
            }
            emittedOutputs.add(filesEntry);
        }

        // The flag is consumed before the branch, so it is removed from metadataWc even when a
        // real outputs array is emitted.
        boolean explicitNull = consumeExplicitNullOutputs(metadataWc);
        if (emittedOutputs != null) {
            n.set("outputs", emittedOutputs);
        } else if (explicitNull) {
            // Written only when there is nothing else to emit and the reader saw an explicit null;
            // otherwise outputs stays absent.
            n.set("outputs", JNF.nullNode());
        }

        return n;
    }

    /** Removes and returns the explicit-null {@code outputs} flag from the working copy. */
    private static boolean consumeExplicitNullOutputs(@Nullable Map<String, JsonNode> wc) {
        if (wc == null) {
            return false;
        }
        JsonNode v = wc.remove(META_OUTPUTS_EXPLICIT_NULL);
        // Only a literal boolean true counts; any other stored value is removed and reads as
        // false.
        return v != null && v.isBoolean() && v.booleanValue();
    }

    private static ObjectNode emitMcpCall(
            McpCallItem mc,
            ObjectMapper mapper,
            @Nullable Map<String, JsonNode> metadataWc) {
        ObjectNode n = JNF.objectNode();
        n.put("type", "mcp_call");
        if (mc.id() != null) {
            n.put("id", mc.id());
        }
        if (mc.status() != null) {
            n.put("status", mc.status().wire());
        }
        n.put("server_label", mc.serverLabel());
        n.put("name", mc.name());
        // arguments / output are canonical JsonNode fields; emit
        // re-projects them to wire strings.
        String rawArgs = consumeRawWitnessIfCurrent(
                metadataWc, META_RAW_ARGUMENTS, mc.arguments(), mapper);
        if (rawArgs != null) {
            // Restore the verbatim wire string when it still matches the canonical value.
            n.put("arguments", rawArgs);
        } else {
            // Without a current witness, the canonical value is serialized as JSON text; a text
            // node is therefore emitted as a quoted JSON string.
            n.put("arguments", serializeAsJsonString(mc.arguments(), mapper));
        }
        // For wire output "null", the witness "null" parses to a NullNode equal to the canonical
        // value, so the string "null" is emitted rather than JSON null.
        String rawOut = consumeRawWitnessIfCurrent(metadataWc, META_RAW_OUTPUT, mc.output(), mapper);
        // This key is removed and its value ignored; whether output is written as JSON null
        // depends only on mc.output() being a NullNode.
        consumeMetadataBoolean(metadataWc, META_OUTPUT_EXPLICIT_NULL);
        if (rawOut != null) {
            n.put("output", rawOut);
        } else if (mc.output() != null) {
            if (mc.output().isNull()) {
                n.set("output", JNF.nullNode());
            } else {
                n.put("output", serializeAsJsonString(mc.output(), mapper));
            }
        }
        if (mc.error() != null) {
            n.put("error", mc.error());
        }
        if (mc.approvalRequestId() != null) {
            n.put("approval_request_id", mc.approvalRequestId());
        }
        return n;
    }

    private static ObjectNode emitMcpListTools(
            McpListToolsItem ml,
            String nativePointerBase,
            List<LossEvent> losses) {
        ObjectNode n = JNF.objectNode();
        n.put("type", "mcp_list_tools");
        if (ml.id() != null) {
            n.put("id", ml.id());
        }
        if (ml.status() != null) {
            n.put("status", ml.status().wire());
        }
        n.put("server_label", ml.serverLabel());

        // tools is always written, as [] when the list is empty.
        ArrayNode toolsArr = n.putArray("tools");
        for (McpToolDescriptor t : ml.tools()) {
            ObjectNode tn = JNF.objectNode();
            tn.put("name", t.name());
            if (t.description() != null) {
                tn.put("description", t.description());
            }
            if (t.inputSchema() != null) {
                // set attaches the canonical node without copying, so the emitted tree and the
                // record share it.
                tn.set("input_schema", t.inputSchema());
            }
            if (t.annotations() != null) {
                tn.set("annotations", t.annotations());
            }
            // Each tool's cargo is restored after its typed keys, anchored at the tool's index in
            // the emitted array.
            restoreSubObjectCargo(t.providerMetadata(), tn,
                    nativePointerBase + "/tools/" + toolsArr.size(), losses);
            toolsArr.add(tn);
        }
        return n;
    }

    private static ObjectNode emitMcpApprovalRequest(
            McpApprovalRequestItem ar,
            ObjectMapper mapper,
            @Nullable Map<String, JsonNode> metadataWc) {
        ObjectNode n = JNF.objectNode();
        n.put("type", "mcp_approval_request");
        if (ar.id() != null) {
            n.put("id", ar.id());
        }
        if (ar.status() != null) {
            n.put("status", ar.status().wire());
        }
        n.put("server_label", ar.serverLabel());
        n.put("name", ar.name());
        // Restore the raw witness only if it still matches the canonical
        // arguments; otherwise emit the canonical JSON text.
        String rawArgs = consumeRawWitnessIfCurrent(
                metadataWc, META_RAW_ARGUMENTS, ar.arguments(), mapper);
        if (rawArgs != null) {
            n.put("arguments", rawArgs);
        } else {
            n.put("arguments", serializeAsJsonString(ar.arguments(), mapper));
        }
        return n;
    }

    /**
     * {@code mcp_approval_response} egress, dual of
     * {@link #parseMcpApprovalResponse}. {@code id}, {@code status} and
     * {@code reason} are omitted when null.
     */
    private static ObjectNode emitMcpApprovalResponse(McpApprovalResponseItem arp) {
        ObjectNode n = JNF.objectNode();
        n.put("type", "mcp_approval_response");
        if (arp.id() != null) {
            n.put("id", arp.id());
        }
        if (arp.status() != null) {
            n.put("status", arp.status().wire());
        }
        // approval_request_id and approve are written unconditionally; the reader required both.
        n.put("approval_request_id", arp.approvalRequestId());
        n.put("approve", arp.approve());
        if (arp.reason() != null) {
            n.put("reason", arp.reason());
        }
        return n;
    }

    // -----------------------------------------------------------------
    // Emit-side metadata consume helpers
    // -----------------------------------------------------------------

    private static @Nullable String consumeMetadataString(
            @Nullable Map<String, JsonNode> wc,
            String key) {
        if (wc == null) {
            return null;
        }
        // The key is removed whether or not its value is text, so a non-text witness is consumed
        // and ignored.
        JsonNode v = wc.remove(key);
        return (v != null && v.isTextual()) ? v.textValue() : null;
    }

    private static @Nullable String consumeRawWitnessIfCurrent(
            @Nullable Map<String, JsonNode> wc,
            String key,
            @Nullable JsonNode canonicalValue,
            ObjectMapper mapper) {
        // The witness is consumed even when it turns out to be stale, so it is removed from the
        // working copy in every case.
        String raw = consumeMetadataString(wc, key);
        // A null canonical value never restores a witness.
        if (raw == null || canonicalValue == null) {
            return null;
        }
        try {
            JsonNode parsed = parseStrictJsonValue(mapper, raw);
            if (parsed == null) {
                // A witness that holds no JSON value counts as current only while the canonical
                // value is a text node with the same text.
                return canonicalValue.isTextual() && raw.equals(canonicalValue.textValue()) ? raw : null;
            }
            // Deep JsonNode equality: witness "[1,2]" is current against the array [1,2] but not
            // against [1,3].
            return canonicalValue.equals(parsed) ? raw : null;
        } catch (JsonProcessingException ex) {
            // A non-JSON witness is current only while the canonical value
            // still holds the same text.
            return canonicalValue.isTextual() && raw.equals(canonicalValue.textValue()) ? raw : null;
        }
    }

    private static @Nullable JsonNode parseStrictJsonValue(
            ObjectMapper mapper,
            String raw) throws JsonProcessingException {
        // Accept exactly one JSON value; trailing tokens are rejected.
        JsonNode parsed = mapper.reader()
                .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                .readTree(raw);
        // Input with no JSON value yields a missing node, which is mapped to null for callers to
        // handle.
        return (parsed == null || parsed.isMissingNode()) ? null : parsed;
    }

    private static boolean consumeMetadataBoolean(
            @Nullable Map<String, JsonNode> wc,
            String key) {
        if (wc == null) {
            return false;
        }
        // Removes the key in every case; only a literal boolean true returns true.
        JsonNode v = wc.remove(key);
        return v != null && v.isBoolean() && v.booleanValue();
    }

    // -----------------------------------------------------------------
    // Serialization helpers
    // -----------------------------------------------------------------

    /**
     * Render a {@link JsonNode} as a compact JSON string for the
     * {@code arguments} / {@code output} wire string fields, falling back to
     * {@link JsonNode#toString()} if serialization fails.
     */
    private static String serializeAsJsonString(JsonNode node, ObjectMapper mapper) {
        try {
            // Produces the compact JSON form, for example {"a":1}, for the wire string field.
            return mapper.writeValueAsString(node);
        } catch (JsonProcessingException ex) {
            // The toString fallback also yields JSON text, so the field is always filled.
            return node.toString();
        }
    }

}
