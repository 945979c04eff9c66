/*
 * Converts between Gemini hosted-tool JSON and the or-v1 call items, in both directions. On
 * ingest, maybeBuildWebSearchCall reads groundingMetadata, and the two code-interpreter builders
 * read an executableCode/codeExecutionResult part pair. They keep only usable text values and
 * record each unusable value as a dropped LossEvent at a slash-separated path built from the
 * caller's base. PartCargo captures extra native fields, which are stored in providerMetadata
 * under "gemini:<owner>/<field>" keys. On emit, synthesizeGroundingMetadata and
 * emitCodeInterpreterParts rebuild the native shape, and emitCodeInterpreterParts hands the stored
 * cargo back to GeminiCargo for restoration. Loss lists are owned and passed in by callers.
 */
package io.elbetix.llmbridge4j.gemini.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.model.CodeInterpreterCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchAction;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchActionSource;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchSource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Pure helpers for Gemini hosted-tool wire shapes (web_search grounding,
 * code_execution executableCode/codeExecutionResult). Stateless.
 */
public final class GeminiHostedToolHelper {

    /**
     * providerMetadata key for searchEntryPoint; with the next two keys, it holds grounding extras
     * kept verbatim on the web-search item.
     */
    public static final String META_SEARCH_ENTRY_POINT = "gemini:search_entry_point";
    public static final String META_GROUNDING_SUPPORTS = "gemini:grounding_supports";
    public static final String META_RETRIEVAL_METADATA = "gemini:retrieval_metadata";
    /**
     * Holds the codeExecutionResult part's own signature, which emitCodeInterpreterParts reads
     * back; the executableCode part's signature travels in the item's thoughtSignature field
     * instead.
     */
    public static final String META_CODE_EXECUTION_RESULT_THOUGHT_SIGNATURE = "gemini:code_execution_result_thought_signature";
    /**
     * Owner names for cargo keys: putCargo builds "gemini:<owner>/<field>" from them, and
     * emitCodeInterpreterParts passes the same owners to restoration, so the two sides must stay
     * identical.
     */
    private static final String CARGO_EXECUTABLE_INNER = "executableCode";
    private static final String CARGO_EXECUTABLE_WRAPPER = "executablePart";
    private static final String CARGO_RESULT_INNER = "codeExecutionResult";
    private static final String CARGO_RESULT_WRAPPER = "resultPart";
    public static final String OR_WEB_SEARCH_BROWSING_ACTION_DROPPED_REASON_CODE =
        "or_web_search_browsing_action_dropped";
    public static final String CODE_EXECUTION_FILE_OP_DROPPED_REASON_CODE = "code_execution_file_op_dropped";
    public static final String GEMINI_NO_MCP_SUPPORT_REASON_CODE = "gemini_no_mcp_support";
    public static final String GEMINI_NO_WEB_SEARCH_ENCRYPTED_CONTENT_REASON_CODE =
        "gemini_no_web_search_encrypted_content";
    public static final String GEMINI_NO_WEB_SEARCH_CALL_ECHO_REASON_CODE = "gemini_no_web_search_call_echo";
    public static final String GEMINI_NO_CODE_EXECUTION_CONTAINER_ID_REASON_CODE =
        "gemini_no_code_execution_container_id";
    public static final String GEMINI_NO_CODE_EXECUTION_CALL_ID_REASON_CODE = "gemini_no_code_execution_call_id";
    public static final String GEMINI_NO_CODE_EXECUTION_STATUS_ECHO_REASON_CODE =
        "gemini_no_code_execution_status_echo";
    /**
     * Shared node factory for every object, array and text node built here.
     */
    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    /**
     * Not instantiable; every member is static.
     */
    private GeminiHostedToolHelper() {}

    /**
     * Extracts or-v1.0 hosted-tool call IRs from a Gemini response
     * candidate's {@code groundingMetadata}.
     * Mapping:
     * <ul>
     * <li>Null / missing / non-object groundingMetadata → returns {@code null}.
     * <li>Any combination of {@code webSearchQueries} and {@code groundingChunks}
     * → a single {@link WebSearchCallItem}:
     * <ul>
     * <li>{@code action.queries} = all {@code webSearchQueries[*]} in order
     * (array preserved/concatenated).</li>
     * <li>{@code action.query} back-compat mirror = the FIRST web-search query,
     * or {@code null} when there is none (Gemini emitted only grounding
     * chunks with no queries).</li>
     * <li>{@code action.sources} = every chunk that carries a non-null
     * {@code web.uri}, in chunk order/filter (entries with a null uri — e.g.
     * {@code retrievedContext}-only, or empty {@code web} — are skipped).</li>
     * <li>{@code sources} (top-level) mirror the same uri-bearing chunks.</li>
     * </ul>
     * <li>Both fields absent/empty (only metadata like {@code searchEntryPoint})
     * → returns {@code null}.
     * <li>{@code status} = {@code COMPLETED}.
     * <li>id is left null here — the Gemini grounding block doesn't carry a
     * stable per-search id.
     * <li>Forward-compat metadata: any of {@code searchEntryPoint} /
     * {@code groundingSupports} / {@code retrievalMetadata} present in
     * groundingMetadata get preserved verbatim under {@code providerMetadata}
     * with the keys {@link #META_SEARCH_ENTRY_POINT} /
     * {@link #META_GROUNDING_SUPPORTS} / {@link #META_RETRIEVAL_METADATA}.
     * </ul>
     */
    public static @Nullable WebSearchCallItem maybeBuildWebSearchCall(@Nullable JsonNode groundingMetadata) {
        // Passes a null base, so loss paths start at the root (for example "/webSearchQueries/0"),
        // and a null loss list, so lossConsumer discards every reported loss.
        return maybeBuildWebSearchCall(groundingMetadata, null, null);
    }

    /**
     * groundingBase prefixes every loss path, and losses may be null to ignore drops; the mapping
     * is the one documented on the single-argument overload.
     */
    public static @Nullable WebSearchCallItem maybeBuildWebSearchCall(
        @Nullable JsonNode groundingMetadata,
        @Nullable String groundingBase,
        @Nullable List<LossEvent> losses
    ) {
        // A non-object input is rejected without recording any loss.
        if (groundingMetadata == null || !groundingMetadata.isObject()) {
            return null;
        }
        JsonNode chunks = groundingMetadata.get("groundingChunks");
        JsonNode queries = groundingMetadata.get("webSearchQueries");

        // Collect EVERY Gemini query (queries[0] = primary, rest in order) so no
        // data is lost even when a request yields several queries.
        List<String> allQueries = new java.util.ArrayList<>();
        // With a null or empty base this is "/webSearchQueries"; each array element's path appends
        // its index.
        String queriesBase = childPath(groundingBase, "webSearchQueries");
        // A present value that is neither JSON null nor an array is dropped whole as one loss; an
        // absent or JSON-null field is skipped silently.
        if (queries != null && !queries.isNull() && !queries.isArray()) {
            dropScalar(
                queriesBase,
                "gemini_web_search_queries_not_an_array",
                queries,
                lossConsumer(losses)
            );
        } else if (queries != null && queries.isArray()) {
            // Unlike optionalText, arrayMemberText also reports JSON-null members, so each
            // position is accounted for. Example: ["a", 5, null] keeps ["a"] and records losses at
            // ".../1" and ".../2".
            for (int i = 0; i < queries.size(); i++) {
                JsonNode q = queries.get(i);
                String text = arrayMemberText(
                    q,
                    queriesBase + "/" + i,
                    "gemini_web_search_query_unusable_value",
                    lossConsumer(losses)
                );
                if (text != null) {
                    allQueries.add(text);
                }
            }
        }

        // Collect EVERY non-null-uri chunk: action.sources and the convenience
        // sources mirror use the same filtered order; the optional title rides on
        // the mirror. Chunks with a null web.uri (retrievedContext-only chunks, or
        // an empty web object) are skipped in both.
        List<WebSearchActionSource> actionSources = new java.util.ArrayList<>();
        List<WebSearchSource> resultSources = new java.util.ArrayList<>();
        if (chunks != null && chunks.isArray()) {
            for (int i = 0; i < chunks.size(); i++) {
                JsonNode chunk = chunks.get(i);
                // Non-object chunks and chunks without an object "web" are skipped without a loss,
                // since they carry no web source to drop.
                if (!chunk.isObject()) {
                    continue;
                }
                JsonNode web = chunk.get("web");
                if (web == null || !web.isObject()) {
                    continue;
                }
                // For a base of "/g", chunk 3 gives "/g/groundingChunks/3/web".
                String webBase = childPath(groundingBase, "groundingChunks") + "/" + i + "/web";
                // A missing or JSON-null uri yields null silently; a present non-text uri is
                // reported as a loss and also yields null.
                String uri = requiredText(
                    web,
                    "uri",
                    webBase,
                    "gemini_grounding_uri_unusable_value",
                    lossConsumer(losses)
                );
                // The title is read before the uri check, so a non-text title is reported even
                // when the chunk is then skipped for lacking a uri.
                String title = optionalText(
                    web.get("title"),
                    childPath(webBase, "title"),
                    "gemini_grounding_title_unusable_value",
                    lossConsumer(losses)
                );
                // Both lists are appended together, so index i in actionSources and resultSources
                // refers to the same chunk; only the result entry carries the title.
                if (uri != null) {
                    actionSources.add(new WebSearchActionSource.UrlSource(uri, null));
                    resultSources.add(new WebSearchSource(uri, title, null, null, null));
                }
            }
        }

        // Without any query or uri-bearing source no item is built, and any searchEntryPoint,
        // groundingSupports or retrievalMetadata in the input is not kept anywhere.
        if (allQueries.isEmpty() && actionSources.isEmpty()) {
            return null;
        }

        // The back-compat query is the first kept query. Example: ["a", 5, "b"] gives query "a"
        // and queries ["a", "b"].
        String query = allQueries.isEmpty() ? null : allQueries.get(0);
        // Empty lists become null fields on the action; queries is copied into an immutable list.
        WebSearchAction.Search search = new WebSearchAction.Search(
            query,
            allQueries.isEmpty() ? null : List.copyOf(allQueries),
            actionSources.isEmpty() ? null : actionSources,
            null
        );
        // Insertion order fixes the key order as entry point, supports, retrieval. The nodes are
        // stored as the same instances taken from the input, with no deep copy.
        Map<String, JsonNode> providerMetadata = new LinkedHashMap<>();
        JsonNode entryPoint = groundingMetadata.get("searchEntryPoint");
        if (entryPoint != null && !entryPoint.isNull()) {
            providerMetadata.put(META_SEARCH_ENTRY_POINT, entryPoint);
        }
        JsonNode supports = groundingMetadata.get("groundingSupports");
        if (supports != null && !supports.isNull()) {
            providerMetadata.put(META_GROUNDING_SUPPORTS, supports);
        }
        JsonNode retrieval = groundingMetadata.get("retrievalMetadata");
        if (retrieval != null && !retrieval.isNull()) {
            providerMetadata.put(META_RETRIEVAL_METADATA, retrieval);
        }
        // id stays null and status is always COMPLETED. resultSources is passed even when empty,
        // for example when only queries were present, unlike the action's sources, which become
        // null.
        return new WebSearchCallItem(
            null,
            HostedToolStatus.COMPLETED,
            search,
            resultSources,
            providerMetadata.isEmpty() ? null : providerMetadata
        );
    }

    /**
     * Builds an or-v1.0 {@link CodeInterpreterCallItem} from a Gemini
     * {@code executableCode} + {@code codeExecutionResult} part pair.
     *
     * <p>
     * Mapping:
     *
     * <ul>
     * <li>{@code runtime} = {@code executableCode.language} lowercased
     * ({@code PYTHON} → {@code python}).
     * <li>{@code code} = {@code executableCode.code}.
     * <li>{@code stdout} = {@code codeExecutionResult.output}.
     * <li>{@code status} = mapped from {@code codeExecutionResult.outcome}:
     * <ul>
     * <li>{@code OUTCOME_OK} → {@code COMPLETED}
     * <li>{@code OUTCOME_FAILED} → {@code FAILED}
     * <li>{@code OUTCOME_DEADLINE_EXCEEDED} → {@code FAILED}
     * </ul>
     * <li>id is left null — the Gemini schema doesn't carry a stable
     * per-call id.
     * </ul>
     *
     * <p>
     * Returns null when any of {@code code}, {@code language}, {@code output}
     * or {@code outcome} is missing or not textual.
     */
    public static @Nullable CodeInterpreterCallItem buildCodeInterpreterCall(
        @Nullable JsonNode executableCode,
        @Nullable JsonNode executionResult,
        String executableBase,
        String resultBase,
        PartSignature executableSignature,
        PartSignature resultSignature,
        PartCargo executableCargo,
        PartCargo resultCargo,
        List<LossEvent> losses
    ) {
        // Fields are checked one at a time with early returns, so once code fails, language,
        // output and outcome are not inspected and no further losses are recorded. An absent
        // executableCode node returns null with no loss.
        String code = requiredRequestText(executableCode, "code", executableBase, "gemini_executable_code_code_unusable_value", losses);
        if (code == null) {
            return null;
        }
        String wireLanguage = requiredRequestText(
            executableCode,
            "language",
            executableBase,
            "gemini_executable_code_language_unusable_value",
            losses
        );
        if (wireLanguage == null) {
            return null;
        }
        // In this variant output is required just like outcome, so a missing output also prevents
        // building the item.
        String output = requiredRequestText(executionResult, "output", resultBase, "gemini_code_execution_output_unusable_value", losses);
        if (output == null) {
            return null;
        }
        String outcome = requiredRequestText(executionResult, "outcome", resultBase, "gemini_code_execution_outcome_unusable_value", losses);
        if (outcome == null) {
            return null;
        }
        // Signatures are read only after all four required fields pass, so a bad signature is
        // reported only when the item is actually built.
        String thoughtSignature = optionalText(
            executableSignature.value(),
            executableSignature.pointer(),
            "gemini_thought_signature_unusable_value",
            lossConsumer(losses)
        );
        String resultThoughtSignature = optionalText(
            resultSignature.value(),
            resultSignature.pointer(),
            "gemini_thought_signature_unusable_value",
            lossConsumer(losses)
        );
        // The result part's signature goes into metadata, while the executable part's signature is
        // placed in the item's own thoughtSignature slot below.
        Map<String, JsonNode> metadata = codeExecutionMetadata(resultThoughtSignature, executableCargo, resultCargo);
        // Arguments follow the Javadoc mapping: mapped status, EXECUTE, lowercased runtime
        // ("PYTHON" becomes "python" under Locale.ROOT), code, output as stdout, thoughtSignature
        // and metadata; every other slot is null or an empty list.
        return new CodeInterpreterCallItem(
            null,
            mapOutcomeToStatus(outcome),
            CodeInterpreterCallItem.CodeOperation.EXECUTE,
            wireLanguage.toLowerCase(Locale.ROOT),
            code,
            null,
            null,
            null,
            output,
            null,
            null,
            List.of(),
            null,
            thoughtSignature,
            metadata
        );
    }

    /**
     * Pairs a part's raw thoughtSignature node with the path used if that node must be reported;
     * of() accepts a null part and then holds a null value.
     */
    public record PartSignature(@Nullable JsonNode value, String pointer) {
        public static PartSignature of(@Nullable JsonNode part, String partBase) {
            return new PartSignature(
                part == null ? null : part.get("thoughtSignature"),
                childPath(partBase, "thoughtSignature")
            );
        }
    }

    /**
     * Cargo is the leftover native fields of one part: wrapperMetadata comes from the part object
     * and innerMetadata from the nested executableCode or codeExecutionResult object.
     */
    public record PartCargo(@Nullable Map<String, JsonNode> wrapperMetadata, @Nullable Map<String, JsonNode> innerMetadata) {
        public static PartCargo capture(
            @Nullable JsonNode part,
            String nativeOwner,
            Set<String> modeledInnerFields
        ) {
            // A non-object part has nothing to capture, so both maps are null.
            if (!(part instanceof ObjectNode wrapper)) {
                return new PartCargo(null, null);
            }
            // Work is done on deep copies, so the removals below never change the caller's part.
            ObjectNode wrapperCopy = wrapper.deepCopy();
            // The nested owner, thought and thoughtSignature are removed because they are modeled
            // elsewhere; only the remainder goes to GeminiCargo.sweepRemainder.
            JsonNode inner = wrapperCopy.remove(nativeOwner);
            wrapperCopy.remove("thought");
            wrapperCopy.remove("thoughtSignature");
            Map<String, JsonNode> wrapperMetadata = GeminiCargo.sweepRemainder(wrapperCopy);
            Map<String, JsonNode> innerMetadata = null;
            // When the nested owner is missing or not an object, innerMetadata stays null;
            // otherwise the fields named in modeledInnerFields are stripped before sweeping.
            if (inner instanceof ObjectNode innerObject) {
                ObjectNode innerCopy = innerObject.deepCopy();
                modeledInnerFields.forEach(innerCopy::remove);
                innerMetadata = GeminiCargo.sweepRemainder(innerCopy);
            }
            return new PartCargo(wrapperMetadata, innerMetadata);
        }
    }

    /**
     * A lenient variant of buildCodeInterpreterCall: output is optional, and both parts are
     * sanitized and both signatures read before any early return. As a result, every unusable
     * value is reported even when the result is null.
     */
    public static @Nullable CodeInterpreterCallItem buildResponseCodeInterpreterCall(
        @Nullable JsonNode executableCode,
        @Nullable JsonNode executionResult,
        String executableBase,
        String resultBase,
        PartSignature executableSignature,
        PartSignature resultSignature,
        PartCargo executableCargo,
        PartCargo resultCargo,
        List<LossEvent> losses
    ) {
        // The sanitizers return deep copies in which invalid fields have been removed, or null
        // when a required field is unusable.
        ObjectNode executable = sanitizeResponseExecutableCode(executableCode, executableBase, lossConsumer(losses));
        ObjectNode result = sanitizeResponseCodeExecutionResult(executionResult, resultBase, lossConsumer(losses));
        String thoughtSignature = optionalText(
            executableSignature.value(),
            executableSignature.pointer(),
            "gemini_thought_signature_unusable_value",
            lossConsumer(losses)
        );
        String resultThoughtSignature = optionalText(
            resultSignature.value(),
            resultSignature.pointer(),
            "gemini_thought_signature_unusable_value",
            lossConsumer(losses)
        );
        // The item is built only when both parts passed; the losses recorded above remain in the
        // list either way.
        if (executable == null || result == null) {
            return null;
        }
        // These calls rely on the sanitizers returning a copy only when code, language and outcome
        // are textual.
        String code = executable.get("code").textValue();
        String language = executable.get("language").textValue();
        String outcome = result.get("outcome").textValue();
        Map<String, JsonNode> metadata = codeExecutionMetadata(resultThoughtSignature, executableCargo, resultCargo);
        return new CodeInterpreterCallItem(
            null,
            mapOutcomeToStatus(outcome),
            CodeInterpreterCallItem.CodeOperation.EXECUTE,
            language.toLowerCase(Locale.ROOT),
            code,
            null,
            null,
            null,
            textValue(result.get("output")),
            null,
            null,
            List.of(),
            null,
            thoughtSignature,
            metadata
        );
    }

    /**
     * Uses &= rather than &&, so language is still checked and reported when code has already
     * failed.
     */
    public static @Nullable ObjectNode sanitizeResponseExecutableCode(
        @Nullable JsonNode executableCode,
        String base,
        Consumer<LossEvent> losses
    ) {
        if (!(executableCode instanceof ObjectNode object)) {
            return null;
        }
        ObjectNode copy = object.deepCopy();
        boolean valid = sanitizeRequiredText(copy, "code", base, "gemini_executable_code_code_unusable_value", losses);
        valid &= sanitizeRequiredText(copy, "language", base, "gemini_executable_code_language_unusable_value", losses);
        return valid ? copy : null;
    }

    /**
     * Only outcome decides validity; a non-text output is reported and removed while the copy is
     * still returned.
     */
    public static @Nullable ObjectNode sanitizeResponseCodeExecutionResult(
        @Nullable JsonNode executionResult,
        String base,
        Consumer<LossEvent> losses
    ) {
        if (!(executionResult instanceof ObjectNode object)) {
            return null;
        }
        ObjectNode copy = object.deepCopy();
        boolean valid = sanitizeRequiredText(copy, "outcome", base, "gemini_code_execution_outcome_unusable_value", losses);
        sanitizeOptionalText(copy, "output", base, "gemini_code_execution_output_unusable_value", losses);
        return valid ? copy : null;
    }

    /**
     * Absent or JSON null means the field is removed and the check fails without a loss; a
     * non-text value is reported, removed and fails. Only a text value is left in place.
     */
    private static boolean sanitizeRequiredText(
        ObjectNode owner,
        String field,
        String base,
        String reason,
        Consumer<LossEvent> losses
    ) {
        JsonNode value = owner.get(field);
        if (value == null || value.isNull()) {
            owner.remove(field);
            return false;
        }
        if (value.isTextual()) {
            return true;
        }
        dropScalar(childPath(base, field), reason, value, losses);
        owner.remove(field);
        return false;
    }

    /**
     * Same removal rules as sanitizeRequiredText, but the outcome never affects validity.
     */
    private static void sanitizeOptionalText(
        ObjectNode owner,
        String field,
        String base,
        String reason,
        Consumer<LossEvent> losses
    ) {
        JsonNode value = owner.get(field);
        if (value == null || value.isNull()) {
            owner.remove(field);
            return;
        }
        if (!value.isTextual()) {
            dropScalar(childPath(base, field), reason, value, losses);
            owner.remove(field);
        }
    }

    /**
     * A null owner, an absent field or JSON null all give null silently; only a present non-text
     * value records a loss at base/field.
     */
    private static @Nullable String requiredText(
        JsonNode owner,
        String field,
        String base,
        String reason,
        Consumer<LossEvent> losses
    ) {
        JsonNode value = owner == null ? null : owner.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.isTextual()) {
            return value.textValue();
        }
        dropScalar(childPath(base, field), reason, value, losses);
        return null;
    }

    /**
     * The pointer is already the full path of the value; absent or JSON null gives null without a
     * loss.
     */
    private static @Nullable String optionalText(
        @Nullable JsonNode value,
        String pointer,
        String reason,
        Consumer<LossEvent> losses
    ) {
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.isTextual()) {
            return value.textValue();
        }
        dropScalar(pointer, reason, value, losses);
        return null;
    }

    /**
     * Array members are always accounted for: an absent member is reported as NullNode so the loss
     * event still carries a value.
     */
    private static @Nullable String arrayMemberText(
        @Nullable JsonNode value,
        String pointer,
        String reason,
        Consumer<LossEvent> losses
    ) {
        if (value == null || value.isNull()) {
            dropScalar(pointer, reason, value == null ? NullNode.getInstance() : value, losses);
            return null;
        }
        if (value.isTextual()) {
            return value.textValue();
        }
        dropScalar(pointer, reason, value, losses);
        return null;
    }

    /**
     * Returns null for any missing or non-text node, without reporting anything.
     */
    private static @Nullable String textValue(@Nullable JsonNode value) {
        return value != null && value.isTextual() ? value.textValue() : null;
    }

    /**
     * A null or empty base yields "/field". Example: childPath("/a", "b") gives "/a/b". Field
     * names are appended as they are.
     */
    private static String childPath(@Nullable String base, String field) {
        return (base == null || base.isEmpty() ? "" : base) + "/" + field;
    }

    /**
     * A null list turns the consumer into a no-op, so callers can opt out of loss collection.
     */
    private static Consumer<LossEvent> lossConsumer(@Nullable List<LossEvent> losses) {
        return loss -> {
            if (losses != null) {
                losses.add(loss);
            }
        };
    }

    /**
     * Every loss built in this class is tagged with provider "gemini", the native-source path
     * domain and the ingest phase.
     */
    private static void dropScalar(String pointer, String reason, JsonNode value, Consumer<LossEvent> losses) {
        losses.accept(
            LossEvent.dropped(
                "gemini",
                pointer,
                reason,
                value,
                PathDomain.NATIVE_SOURCE,
                Phase.INGEST
            )
        );
    }

    // Returns the field's text when present and textual; a present non-textual
    // value (including JSON null) is reported as a loss.
    private static @Nullable String requiredRequestText(
        @Nullable JsonNode parent,
        String field,
        String base,
        String reason,
        List<LossEvent> losses
    ) {
        // has() is true for a JSON-null field, so null reaches the isTextual check and is
        // reported, whereas an absent field returns silently.
        if (parent == null || !parent.has(field)) {
            return null;
        }
        JsonNode value = parent.get(field);
        if (value.isTextual()) {
            return value.textValue();
        }
        losses.add(
            LossEvent.dropped(
                "gemini",
                base + "/" + field,
                reason,
                value,
                PathDomain.NATIVE_SOURCE,
                Phase.INGEST
            )
        );
        return null;
    }

    /**
     * Unlike requiredRequestText, hasNonNull makes JSON null silent, and the reason code is fixed
     * to the thought-signature reason.
     */
    private static @Nullable String nullableRequestText(
        @Nullable JsonNode parent,
        String field,
        String base,
        List<LossEvent> losses
    ) {
        if (parent == null || !parent.hasNonNull(field)) {
            return null;
        }
        JsonNode value = parent.get(field);
        if (value.isTextual()) {
            return value.textValue();
        }
        losses.add(
            LossEvent.dropped(
                "gemini",
                base + "/" + field,
                "gemini_thought_signature_unusable_value",
                value,
                PathDomain.NATIVE_SOURCE,
                Phase.INGEST
            )
        );
        return null;
    }

    /**
     * Key order is: result signature, executable inner cargo, executable wrapper cargo, result
     * inner cargo, result wrapper cargo. When nothing is present the method returns null rather
     * than an empty map.
     */
    private static @Nullable Map<String, JsonNode> codeExecutionMetadata(
        @Nullable String resultThoughtSignature,
        PartCargo executableCargo,
        PartCargo resultCargo
    ) {
        Map<String, JsonNode> metadata = new LinkedHashMap<>();
        if (resultThoughtSignature != null) {
            metadata.put(META_CODE_EXECUTION_RESULT_THOUGHT_SIGNATURE, JNF.textNode(resultThoughtSignature));
        }
        putCargo(metadata, CARGO_EXECUTABLE_INNER, executableCargo.innerMetadata());
        putCargo(metadata, CARGO_EXECUTABLE_WRAPPER, executableCargo.wrapperMetadata());
        putCargo(metadata, CARGO_RESULT_INNER, resultCargo.innerMetadata());
        putCargo(metadata, CARGO_RESULT_WRAPPER, resultCargo.wrapperMetadata());
        return metadata.isEmpty() ? null : metadata;
    }

    /**
     * Strips one leading "gemini:" so the prefix is not doubled. Example: owner "executableCode"
     * with key "gemini:foo" or "foo" gives "gemini:executableCode/foo"; if both forms exist, the
     * later one overwrites the first.
     */
    private static void putCargo(
        Map<String, JsonNode> metadata,
        String owner,
        @Nullable Map<String, JsonNode> values
    ) {
        if (values == null || values.isEmpty()) {
            return;
        }
        values.forEach((key, value) -> {
            String nativeField = key.startsWith("gemini:")
                ? key.substring("gemini:".length())
                : key;
            // Values are deep-copied so the stored metadata does not share nodes with the captured
            // cargo.
            metadata.put("gemini:" + owner + "/" + nativeField, value.deepCopy());
        });
    }

    /**
     * Passes the item's whole providerMetadata with the owner prefix and the modeled field names
     * to GeminiCargo.restorePrefixedCargo, which writes into target and reports against
     * nativePath.
     */
    private static void restoreCodeExecutionCargo(
        CodeInterpreterCallItem ci,
        String owner,
        ObjectNode target,
        Set<String> modeledFields,
        String nativePath,
        List<LossEvent> losses
    ) {
        GeminiCargo.restorePrefixedCargo(ci.providerMetadata(), owner, modeledFields, target, nativePath, losses);
    }

    /**
     * Synthesizes the Gemini {@code groundingMetadata} JSON shape from an
     * or-v1.0 {@link WebSearchCallItem}.
     *
     * <p>
     * Mapping:
     *
     * <ul>
     * <li>{@code action.queries} → {@code groundingMetadata.webSearchQueries}
     * (every query, in order); when absent or empty, {@code action.query}
     * becomes a single-element array.
     * <li>{@code sources[*].url} → {@code groundingChunks[*].web.uri}. The
     * or-v1.0 {@code title} rides over under {@code .web.title}. Sources
     * without a url are skipped.
     * </ul>
     *
     * <p>
     * Returns null when the call's action is not a search.
     */
    public static @Nullable ObjectNode synthesizeGroundingMetadata(WebSearchCallItem item) {
        // Non-search actions have no grounding form.
        if (!(item.action() instanceof WebSearchAction.Search search)) {
            return null;
        }
        ObjectNode grounding = JNF.objectNode();
        // Emit EVERY query so multi-query requests round-trip without data loss.
        if (search.queries() != null && !search.queries().isEmpty()) {
            ArrayNode wsq = grounding.putArray("webSearchQueries");
            for (String q : search.queries()) {
                wsq.add(q);
            }
        } else if (search.query() != null) {
            grounding.putArray("webSearchQueries").add(search.query());
        }
        // Chunks come from the item's top-level sources, not from the action's sources. If every
        // source lacks a url, an empty groundingChunks array is still emitted.
        if (item.sources() != null && !item.sources().isEmpty()) {
            ArrayNode chunks = grounding.putArray("groundingChunks");
            for (WebSearchSource src : item.sources()) {
                if (src.url() == null) {
                    continue;
                }
                ObjectNode chunk = chunks.addObject();
                ObjectNode web = chunk.putObject("web");
                web.put("uri", src.url());
                if (src.title() != null) {
                    web.put("title", src.title());
                }
            }
        }
        return grounding;
    }

    /**
     * Absent and unrecognized outcomes both count as COMPLETED. Both failure outcomes become
     * FAILED, which mapStatusToOutcome turns back into OUTCOME_FAILED, so a deadline outcome comes
     * back as a plain failure.
     */
    public static HostedToolStatus mapOutcomeToStatus(@Nullable String outcome) {
        if (outcome == null) return HostedToolStatus.COMPLETED;
        return switch (outcome) {
            case "OUTCOME_OK" -> HostedToolStatus.COMPLETED;
            case "OUTCOME_FAILED", "OUTCOME_DEADLINE_EXCEEDED" -> HostedToolStatus.FAILED;
            default -> HostedToolStatus.COMPLETED;
        };
    }

    /**
     * Inverse of {@link #mapOutcomeToStatus}: maps the IR lifecycle status onto
     * the Gemini outcome enum. {@code FAILED} → {@code OUTCOME_FAILED}; every
     * other status (including INCOMPLETE, which Gemini can't represent) →
     * {@code OUTCOME_OK}.
     */
    public static String mapStatusToOutcome(HostedToolStatus status) {
        return status == HostedToolStatus.FAILED ? "OUTCOME_FAILED" : "OUTCOME_OK";
    }

    /**
     * Emits the two-part Gemini shape (executableCode + codeExecutionResult) for a
     * {@link CodeInterpreterCallItem} into the supplied {@code parts} array node.
     * When the call item came from a Gemini ingress turn, ride-back fields stored
     * in providerMetadata (per-part thoughtSignatures, anomalous-field cargo) are
     * restored verbatim. For non-Gemini origins (or hand-built items) the metadata
     * is absent and the function emits the pristine modeled shape.
     */
    public static void emitCodeInterpreterParts(
        CodeInterpreterCallItem ci,
        ArrayNode parts,
        String partsBase,
        List<LossEvent> losses
    ) {
        // Part 1: executableCode
        ObjectNode codePart = JNF.objectNode();
        // Language is written as PYTHON for every item, whatever runtime the item holds.
        ObjectNode codeInner = JNF.objectNode();
        codeInner.put("language", "PYTHON");
        if (ci.code() != null) {
            codeInner.put("code", ci.code());
        }
        codePart.set("executableCode", codeInner);
        if (ci.thoughtSignature() != null) {
            codePart.put("thoughtSignature", ci.thoughtSignature());
        }
        // parts.size() is read before the add, so the path names the index this part will take.
        // Example: with two existing parts it is ".../2/executableCode". Inner cargo is restored
        // before wrapper cargo.
        restoreCodeExecutionCargo(
            ci,
            CARGO_EXECUTABLE_INNER,
            codeInner,
            Set.of("language", "code"),
            partsBase + "/" + parts.size() + "/executableCode",
            losses
        );
        // The modeled set keeps wrapper cargo from overwriting the executableCode object or the
        // part's thought fields.
        restoreCodeExecutionCargo(
            ci,
            CARGO_EXECUTABLE_WRAPPER,
            codePart,
            Set.of(CARGO_EXECUTABLE_INNER, "thought", "thoughtSignature"),
            partsBase + "/" + parts.size(),
            losses
        );
        parts.add(codePart);

        // Part 2: codeExecutionResult
        // A thoughtSignature captured from the codeExecutionResult part is kept
        // under its own metadata key and reattached here; ci.thoughtSignature
        // belongs to the executableCode part above.
        ObjectNode resultPart = JNF.objectNode();
        ObjectNode resultInner = JNF.objectNode();
        // Outcome is always present; it comes from the status through mapStatusToOutcome.
        resultInner.put("outcome", mapStatusToOutcome(ci.status()));
        if (ci.stdout() != null) {
            resultInner.put("output", ci.stdout());
        }
        resultPart.set("codeExecutionResult", resultInner);
        // The stored node is set directly on the part, without a copy, and is skipped when it is
        // absent or JSON null.
        JsonNode resultSignature = ci.providerMetadata() == null
            ? null
            : ci.providerMetadata().get(META_CODE_EXECUTION_RESULT_THOUGHT_SIGNATURE);
        if (resultSignature != null && !resultSignature.isNull()) {
            resultPart.set("thoughtSignature", resultSignature);
        }
        // parts.size() has grown by one since the code part was added, so these paths name the
        // next index, directly after the executableCode part.
        restoreCodeExecutionCargo(
            ci,
            CARGO_RESULT_INNER,
            resultInner,
            Set.of("outcome", "output"),
            partsBase + "/" + parts.size() + "/codeExecutionResult",
            losses
        );
        restoreCodeExecutionCargo(
            ci,
            CARGO_RESULT_WRAPPER,
            resultPart,
            Set.of(CARGO_RESULT_INNER, "thought", "thoughtSignature"),
            partsBase + "/" + parts.size(),
            losses
        );
        // The result part is added last, so the pair always sits in adjacent slots in the order
        // code part, then result part.
        parts.add(resultPart);
    }
}
