package io.elbetix.llmbridge4j.anthropic.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.LossKind;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.internal.fidelity.AnthropicMcpPairProof;
import io.elbetix.llmbridge4j.core.internal.fidelity.AnthropicWebSearchPairProof;
import io.elbetix.llmbridge4j.core.internal.fidelity.FoldRegistry;
import io.elbetix.llmbridge4j.core.or.v1.model.CodeExecutionFile;
import io.elbetix.llmbridge4j.core.or.v1.model.CodeInterpreterCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.McpApprovalRequestItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpApprovalResponseItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpListToolsItem;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchAction;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Shared infrastructure for ingesting and emitting Anthropic hosted-tool block pairs.
 *
 * <h2>Pairing</h2>
 * Anthropic emits a {@code server_tool_use} / {@code mcp_tool_use} block (the
 * model's invocation) followed by a {@code *_tool_result} block (the result).
 * The pair is linked by the block {@code id}. {@link PendingInvocation} stores
 * the buffered invocation state (ordinal, type, id, name, input).
 *
 * <h2>Synthetic-ID namespace</h2>
 * {@link #pairingId} resolves the pairing id for an emitted pair: if the item
 * has an {@code id} it is returned verbatim. Only when it is absent is a
 * deterministic synthetic id minted in the reserved {@code toolu_llmb_}
 * namespace. {@link #stripSyntheticPairingId} removes such ids again on ingest.
 *
 * <h2>Restore + per-block cargo</h2>
 * {@link #emitSplitBlocks} emits the {@code server_tool_use}+result (or
 * {@code mcp_tool_use}+{@code mcp_tool_result}) block pair from a canonical
 * hosted item, restoring the invocation block's cargo from the item's provider
 * metadata, the {@code web_search_tool_result} {@code caller} from
 * {@link #CALLER_KEY}, and each {@code web_search_result} /
 * {@code bash_code_execution_output} member's own cargo from
 * {@link WebSearchSource#providerMetadata()} /
 * {@link CodeExecutionFile#providerMetadata()}.
 */
public final class AnthropicHostedToolHelper {

  /**
   * A single shared node factory for every node this helper builds.
   */
  private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

  /** Reason code for the unpaired-{@code server_tool_use} LOSS. */
  public static final String UNPAIRED_REASON_CODE = "anthropic_unpaired_server_tool_use";

  /**
   * Reserved synthetic pairing-id namespace, used only when an item has no id.
   * An item id is always emitted verbatim.
   */
  static final String SYNTHETIC_PAIRING_ID_PREFIX = "toolu_llmb_";

  /** Reason code recorded when a wire id already carries the reserved synthetic prefix. */
  public static final String SYNTHETIC_ID_COLLISION_REASON_CODE = "anthropic_synthetic_pairing_id_collision";

  /** Anything outside the Anthropic id charset, collapsed to {@code _} for the pairing slug. */
  private static final Pattern NON_WIRE_ID_CHARS = Pattern.compile("[^A-Za-z0-9_-]+");

  /** Reason code for the legacy MCP beta {@code tool_configuration} shape. */
  public static final String LEGACY_MCP_REASON_CODE = "anthropic_mcp_legacy_shape";

  /** Reason code for an {@code mcp_list_tools} turn-item dropped on serialize. */
  public static final String NO_MCP_LIST_TOOLS_REASON_CODE = "anthropic_no_mcp_list_tools";

  /** Reason code for an {@code McpApprovalRequestItem} dropped on serialize. */
  public static final String NO_MCP_APPROVAL_REQUEST_REASON_CODE = "anthropic_no_mcp_approval_request";

  /** Reason code for an {@code McpApprovalResponseItem} dropped on serialize. */
  public static final String NO_MCP_APPROVAL_RESPONSE_REASON_CODE = "anthropic_no_mcp_approval_response";

  /** Reason code for web-search action sources that cannot be carried. */
  public static final String NO_WEB_SEARCH_ACTION_SOURCES_REASON_CODE = "anthropic_no_web_search_action_sources";

  /**
   * Reason code for a code-execution container id that cannot be carried.
   */
  public static final String NO_CODE_EXECUTION_CONTAINER_ID_REASON_CODE = "anthropic_no_code_execution_container_id";

  /** Reason code for a code-execution language that cannot be carried. */
  public static final String NO_CODE_EXECUTION_LANGUAGE_REASON_CODE = "anthropic_no_code_execution_language";

  /** Reason code for a code-execution file media type that cannot be carried. */
  public static final String NO_CODE_EXECUTION_FILE_MEDIA_TYPE_REASON_CODE =
    "anthropic_no_code_execution_file_media_type";

  /** Reason code for a code-execution file name that cannot be carried. */
  public static final String NO_CODE_EXECUTION_FILE_NAME_REASON_CODE = "anthropic_no_code_execution_file_name";

  /** Reason code for a code-execution file id that cannot be carried. */
  public static final String NO_CODE_EXECUTION_FILE_ID_REASON_CODE = "anthropic_no_code_execution_file_id";

  /** Reason code for a code-execution file container id that cannot be carried. */
  public static final String NO_CODE_EXECUTION_FILE_CONTAINER_ID_REASON_CODE =
    "anthropic_no_code_execution_file_container_id";

  /**
   * Reason code for code-execution file metadata that cannot be carried.
   */
  public static final String NO_CODE_EXECUTION_FILE_METADATA_REASON_CODE =
    "anthropic_no_code_execution_file_metadata";

  /**
   * The provider id stamped on every LossEvent recorded here.
   */
  private static final String PROVIDER_ID = "anthropic";

  /**
   * Reason code for an unrecognized {@code bash_code_execution_tool_result} output
   * block member, dropped on ingest.
   */
  public static final String UNRECOGNIZED_CODE_EXECUTION_OUTPUT_REASON =
    "anthropic_unrecognized_code_execution_output_block";

  /**
   * Reason code for a {@code bash_code_execution_output} member that lacked a
   * usable {@code file_id}.
   */
  public static final String CODE_EXECUTION_OUTPUT_MISSING_FILE_ID_REASON =
    "anthropic_code_execution_output_missing_file_id";

  /**
   * Reason code for an unmodeled field on a hosted-tool result block or
   * invocation input, dropped on ingest.
   */
  public static final String UNANCHORED_REASON = "anthropic_unknown_field_unanchored";

  /**
   * Reason code for a {@code web_search_tool_result} content member that is not
   * a {@code web_search_result} with a usable {@code url}. The member is skipped
   * on ingest instead of becoming a {@link WebSearchSource}.
   */
  public static final String UNRECOGNIZED_WEB_SEARCH_RESULT_REASON =
    "anthropic_unrecognized_web_search_result";

  /**
   * Provider-metadata key carrying the {@code web_search_tool_result_error}
   * {@code error_code} of a failed web search.
   */
  public static final String WEB_SEARCH_ERROR_CODE_KEY = "anthropic:web_search_error_code";

  /**
   * Provider-metadata key carrying the {@code caller} object that is re-emitted
   * on the {@code web_search_tool_result} block.
   */
  public static final String CALLER_KEY = "anthropic:caller";

  /**
   * Provider-metadata key carrying the {@code id} of the assistant message that
   * held the hosted-tool pair.
   */
  public static final String SOURCE_MESSAGE_ID_KEY = "anthropic:source_message_id";

  /**
   * Provider-metadata key carrying the content ordinal of the invocation block.
   */
  public static final String SOURCE_CONTENT_ORDINAL_KEY = "anthropic:source_content_ordinal";

  /**
   * The item id when present; otherwise a synthetic id in the reserved namespace
   * derived from the block position.
   */
  public static String pairingId(@Nullable String itemId, String contentBase, int indexOffset) {
    // A present item id is returned unchanged, even when it already carries the reserved prefix.
    if (itemId != null) {
      return itemId;
    }
    // Build the slug from the position of the invocation block, then collapse every run of
    // characters outside the wire id charset into one underscore. For example, contentBase
    // "/messages/2/content" with indexOffset 3 gives "/messages/2/content_3", then
    // "_messages_2_content_3", then "messages_2_content_3". The same position always yields the
    // same id.
    String position = NON_WIRE_ID_CHARS.matcher(contentBase + "_" + indexOffset).replaceAll("_");
    // Only a single leading underscore is trimmed. A base that starts with "/" always produces
    // exactly one, because runs are collapsed.
    if (position.startsWith("_")) {
      position = position.substring(1);
    }
    // Result for the example above: "toolu_llmb_messages_2_content_3". Ingest maps any id with
    // this prefix back to null through stripSyntheticPairingId.
    return SYNTHETIC_PAIRING_ID_PREFIX + position;
  }

  /** Returns {@code null} for an id in the reserved synthetic namespace, else the id. */
  public static @Nullable String stripSyntheticPairingId(@Nullable String toolUseId) {
    // The test is purely by prefix. A wire id that merely starts with "toolu_llmb_" is also turned
    // into null.
    return toolUseId != null && toolUseId.startsWith(SYNTHETIC_PAIRING_ID_PREFIX) ? null : toolUseId;
  }

  /**
   * Like {@link #stripSyntheticPairingId}, but records a diagnostic LOSS when a
   * wire id at {@code resultBlockPointer} carries the reserved prefix.
   */
  public static @Nullable String stripSyntheticPairingIdRecordingCollision(
    @Nullable String toolUseId,
    @Nullable String resultBlockPointer,
    java.util.List<LossEvent> losses
  ) {
    // The collision is recorded only when the result block's position is known. Without a pointer
    // the id is still stripped, but nothing is recorded.
    if (toolUseId != null && toolUseId.startsWith(SYNTHETIC_PAIRING_ID_PREFIX) && resultBlockPointer != null) {
      losses.add(
        new LossEvent(
          PROVIDER_ID,
          null,
          resultBlockPointer,
          LossCategory.COERCED,
          SYNTHETIC_ID_COLLISION_REASON_CODE,
          JNF.textNode(toolUseId),
          null,
          false,
          null,
          PathDomain.NATIVE_SOURCE,
          Phase.INGEST,
          null,
          LossKind.DIAGNOSTIC
        )
      );
    }
    // The strip happens whether or not a LOSS was recorded above.
    return stripSyntheticPairingId(toolUseId);
  }

  /**
   * Static helper only, so no instances.
   */
  private AnthropicHostedToolHelper() {}

  /**
   * Copy of an item's provider metadata without the keys this helper and the
   * stream capture own, so they are not restored as invocation block cargo.
   */
  private static @Nullable Map<String, JsonNode> invocationRemainder(@Nullable Map<String, JsonNode> meta) {
    // An empty or null map is returned as-is. Otherwise the work is done on a copy, so the item's
    // own metadata keeps these keys.
    if (meta == null || meta.isEmpty()) {
      return meta;
    }
    Map<String, JsonNode> wc = new LinkedHashMap<>(meta);
    wc.remove(SOURCE_MESSAGE_ID_KEY);
    wc.remove(SOURCE_CONTENT_ORDINAL_KEY);
    wc.remove(WEB_SEARCH_ERROR_CODE_KEY);
    wc.remove("__anthropic_stream_start_remainder");
    wc.remove("__anthropic_stream_stop_remainder");
    wc.remove("__anthropic_stream_hosted_blocks");
    return wc;
  }

  /**
   * Is {@code type} a hosted <em>tool invocation</em> block (subject to
   * pairing — a {@code server_tool_use} or {@code mcp_tool_use})?
   */
  public static boolean isHostedInvocationBlockType(String type) {
    return "server_tool_use".equals(type) || "mcp_tool_use".equals(type);
  }

  /**
   * Is {@code type} a hosted <em>tool result</em> block (the pair half that
   * must follow its invocation)?
   */
  public static boolean isHostedResultBlockType(String type) {
    return (
      "web_search_tool_result".equals(type) ||
      "bash_code_execution_tool_result".equals(type) ||
      "text_editor_code_execution_tool_result".equals(type) ||
      "mcp_tool_result".equals(type)
    );
  }

  /**
   * A buffered hosted tool invocation awaiting its result block.
   */
  public record PendingInvocation(
    String type,
    String toolUseId,
    @Nullable String toolName,
    @Nullable String serverName,
    @Nullable JsonNode input,
    int sourceOrdinal,
    @Nullable Map<String, JsonNode> blockMetadata,
    JsonNode rawBlock
  ) {
    /**
     * Both copies detach the record from the caller's nodes, so later edits to the source block
     * cannot change the buffered state. Map.copyOf throws on null keys or values, and rawBlock
     * must be non-null.
     */
    public PendingInvocation {
      blockMetadata = blockMetadata == null ? null : Map.copyOf(blockMetadata);
      rawBlock = rawBlock.deepCopy();
    }
  }

  /**
   * Non-mutating variant. It takes lenient textual reads, records no LOSS, and accepts
   * caller-supplied metadata instead of sweeping the block.
   */
  public static PendingInvocation snapshotInvocation(
    JsonNode block,
    int ordinal,
    @Nullable Map<String, JsonNode> blockMetadata
  ) {
    String type = textualOrNull(block.get("type"));
    String id = textualOrNull(block.get("id"));
    String name = textualOrNull(block.get("name"));
    String serverName = textualOrNull(block.get("server_name"));
    JsonNode input = block.get("input");
    return new PendingInvocation(
      type == null ? "" : type,
      id,
      name,
      serverName,
      input,
      ordinal,
      blockMetadata,
      block
    );
  }

  /**
   * Remove a parsed hosted invocation's owned fields from its block and buffer the
   * remaining cargo on one path.
   */
  public static PendingInvocation snapshotInvocation(ObjectNode block, int ordinal) {
    // No pointer and no loss list: field paths fall back to "/content/<field>".
    return snapshotInvocation(block, ordinal, null, null);
  }

  /**
   * Mutates block in place. The owned fields are removed, and whatever is left is swept into
   * blockMetadata.
   */
  public static PendingInvocation snapshotInvocation(
    ObjectNode block,
    int ordinal,
    @Nullable String pointer,
    java.util.@Nullable List<LossEvent> losses
  ) {
    // Copy first, before any removal. The pair proofs in mergeToCanonical need the invocation
    // block with all of its fields.
    JsonNode rawBlock = block.deepCopy();
    // type is read leniently, with no LOSS. id, name and server_name go through the strict readers
    // and report unusable values to losses.
    String type = textualOrNull(block.get("type"));
    Consumer<LossEvent> sink = AnthropicScalarReaders.collector(losses);
    String id = AnthropicScalarReaders.text(
      block,
      "id",
      path(pointer, "id"),
      "anthropic_hosted_tool_id_unusable_value",
      sink
    );
    String name = AnthropicScalarReaders.text(
      block,
      "name",
      path(pointer, "name"),
      "anthropic_hosted_tool_name_unusable_value",
      sink
    );
    String serverName = AnthropicScalarReaders.text(
      block,
      "server_name",
      path(pointer, "server_name"),
      "anthropic_hosted_tool_server_name_unusable_value",
      sink
    );
    JsonNode input = block.get("input");
    // Removal must follow the reads above and precede the sweep. Otherwise the owned fields would
    // be captured a second time as cargo.
    block.remove("type");
    block.remove("id");
    block.remove("name");
    block.remove("server_name");
    block.remove("input");
    Map<String, JsonNode> blockMetadata = AnthropicBlockMetadata.sweepRemainder(block);
    return new PendingInvocation(
      type == null ? "" : type,
      id,
      name,
      serverName,
      input,
      ordinal,
      blockMetadata,
      rawBlock
    );
  }

  /**
   * A null base falls back to "/content". For example, path(null, "id") gives "/content/id", and
   * path("/m/0/content/4", "type") gives "/m/0/content/4/type".
   */
  private static String path(@Nullable String base, String field) {
    return (base == null ? "/content" : base) + "/" + field;
  }

  /**
   * Synthesize the canonical turn item from an invocation + result pair.
   *
   * <p>{@code server_tool_use} {@code web_search} becomes a {@link WebSearchCallItem};
   * {@code bash_code_execution} and {@code text_editor_code_execution} become a
   * {@link CodeInterpreterCallItem} (text_editor {@code input.command}:
   * view→VIEW_FILE, create→CREATE_FILE, str_replace→EDIT_FILE); {@code mcp_tool_use}
   * becomes an {@link McpCallItem}. Unmodeled result-block fields are dropped
   * with a LOSS when {@code resultBlockPointer} is known.
   *
   * @param invocation  the buffered invocation
   * @param resultBlock the matching {@code *_tool_result} block JSON
   * @param resultOrdinal the content ordinal of {@code resultBlock}
   * @param sourceMessageId the assistant {@code message.id}, carried in provider metadata
   * @return the canonical pair item, or {@code null} when the pair proof fails
   *         or the result type does not match the invocation
   */
  public static @Nullable HostedToolCallItem mergeToCanonical(
    PendingInvocation invocation,
    JsonNode resultBlock,
    int resultOrdinal,
    @Nullable String sourceMessageId,
    @Nullable String resultBlockPointer,
    java.util.List<LossEvent> losses
  ) {
    // The MCP pair proof runs before the result type is even read. An unproven pair returns null,
    // and no unanchored-field LOSS is recorded for it.
    AnthropicMcpPairProof mcpProof = null;
    if ("mcp_tool_use".equals(invocation.type())) {
      mcpProof = AnthropicMcpPairProof.prove(
        FoldRegistry.ANTHROPIC_MCP_PAIR_CONTAINER_RESTRUCTURED,
        invocation.sourceOrdinal(),
        invocation.rawBlock(),
        resultOrdinal,
        resultBlock
      );
      if (mcpProof == null) {
        return null;
      }
    }
    String resultType = AnthropicScalarReaders.text(
      resultBlock,
      "type",
      path(resultBlockPointer, "type"),
      "anthropic_hosted_tool_result_type_unusable_value",
      AnthropicScalarReaders.collector(losses)
    );
    if (resultType == null) {
      resultType = "";
    }
    // Web-search pairs need their own proof. The bash, text_editor and other server tools go
    // straight to the type check below.
    AnthropicWebSearchPairProof webSearchProof = null;
    if ("server_tool_use".equals(invocation.type()) && "web_search".equals(invocation.toolName())) {
      webSearchProof = AnthropicWebSearchPairProof.prove(
        FoldRegistry.ANTHROPIC_WEB_SEARCH_PAIR_CONTAINER_RESTRUCTURED,
        invocation.sourceOrdinal(),
        invocation.rawBlock(),
        resultOrdinal,
        resultBlock
      );
      if (webSearchProof == null) {
        return null;
      }
    }

    // Unmodeled result fields are reported from a copy, so resultBlock keeps them. Only fields the
    // builders read are excluded from the report. caller is excluded only for a proven web-search
    // pair, and is_error only for mcp_tool_result.
    if (resultBlockPointer != null && resultBlock instanceof ObjectNode resultObj) {
      ObjectNode dropCopy = resultObj.deepCopy();
      dropCopy.remove("type");
      dropCopy.remove("tool_use_id");
      dropCopy.remove("content");
      if (webSearchProof != null) {
        dropCopy.remove("caller");
      }
      if ("mcp_tool_result".equals(resultType)) {
        dropCopy.remove("is_error");
      }
      AnthropicBlockMetadata.dropRemainder(dropCopy, UNANCHORED_REASON, resultBlockPointer, losses);
    }
    if ("server_tool_use".equals(invocation.type()) && "web_search".equals(invocation.toolName())) {
      if (!"web_search_tool_result".equals(resultType)) {
        return null;
      }
      // Records that the two native blocks were folded into a single web_search_call item.
      losses.add(
        LossEvent.coercedAt(
          PROVIDER_ID,
          resultBlockPointer == null ? "/output" : resultBlockPointer,
          FoldRegistry.ANTHROPIC_WEB_SEARCH_PAIR_CONTAINER_RESTRUCTURED.reasonCode(),
          JNF.objectNode().put("type", "web_search_tool_result"),
          JNF.objectNode().put("type", "web_search_call"),
          PathDomain.NATIVE_SOURCE,
          Phase.INGEST,
          resultBlockPointer
        )
      );
      return buildWebSearchCallItem(invocation, resultBlock, sourceMessageId, resultBlockPointer, losses);
    }
    if ("server_tool_use".equals(invocation.type()) && "bash_code_execution".equals(invocation.toolName())) {
      if (!"bash_code_execution_tool_result".equals(resultType)) {
        return null;
      }
      return buildCodeInterpreterBash(invocation, resultBlock, sourceMessageId, resultBlockPointer, losses);
    }
    if ("server_tool_use".equals(invocation.type()) && "text_editor_code_execution".equals(invocation.toolName())) {
      if (!"text_editor_code_execution_tool_result".equals(resultType)) {
        return null;
      }
      return buildCodeInterpreterTextEditor(invocation, resultBlock, sourceMessageId, resultBlockPointer, losses);
    }
    if ("mcp_tool_use".equals(invocation.type())) {
      if (!"mcp_tool_result".equals(resultType)) {
        return null;
      }
      losses.add(
        LossEvent.coercedAt(
          PROVIDER_ID,
          resultBlockPointer == null ? "/output" : resultBlockPointer,
          mcpProof.fold().reasonCode(),
          JNF.objectNode().put("type", "mcp_tool_result"),
          JNF.objectNode().put("type", "mcp_call"),
          PathDomain.NATIVE_SOURCE,
          Phase.INGEST,
          resultBlockPointer
        )
      );
      return buildMcpCallItem(invocation, resultBlock, sourceMessageId, resultBlockPointer, losses);
    }
    return null;
  }

  /**
   * The same MCP proof as mergeToCanonical, with no result-type check and no LOSS recording.
   */
  public static boolean isExactMcpPair(
    PendingInvocation invocation,
    JsonNode resultBlock,
    int resultOrdinal
  ) {
    return AnthropicMcpPairProof.prove(
      FoldRegistry.ANTHROPIC_MCP_PAIR_CONTAINER_RESTRUCTURED,
      invocation.sourceOrdinal(),
      invocation.rawBlock(),
      resultOrdinal,
      resultBlock
    ) != null;
  }

  // --- per-turn-item synthesis ---

  private static WebSearchCallItem buildWebSearchCallItem(
    PendingInvocation invocation,
    JsonNode resultBlock,
    @Nullable String sourceMessageId,
    @Nullable String resultBlockPointer,
    java.util.List<LossEvent> losses
  ) {
    // Only query is modeled, so every other input field is reported as an unanchored drop.
    dropUnmodeledInput(invocation, resultBlockPointer, "query", losses);
    String query = strictInvocationText(invocation, "query", resultBlockPointer, losses);
    io.elbetix.llmbridge4j.core.or.v1.model.WebSearchAction.@Nullable Search search =
      query != null ? new WebSearchAction.Search(query, null, null, null) : null;

    HostedToolStatus status = HostedToolStatus.COMPLETED;
    @Nullable
    String errorCode = null;
    List<WebSearchSource> sources = new ArrayList<>();

    // An absent content, or a content that is neither the error object nor an array, leaves the
    // item COMPLETED with no sources.
    JsonNode content = resultBlock.get("content");
    if (content != null) {
      // Error arm: content is an OBJECT typed web_search_tool_result_error.
      String contentType = content.isObject()
        ? AnthropicScalarReaders.text(
            content,
            "type",
            path(resultBlockPointer, "content/type"),
            "anthropic_hosted_tool_content_type_unusable_value",
            AnthropicScalarReaders.collector(losses)
          )
        : null;
      if (content.isObject() && "web_search_tool_result_error".equals(contentType)) {
        status = HostedToolStatus.FAILED;
        errorCode = strictResultText(content, "error_code", resultBlockPointer, "/content", losses);
      }
      // Success arm: content is an ARRAY of web_search_result.
      else if (content.isArray()) {
        // Start at -1 and increment first, so the pointer index equals the array position even for
        // skipped members.
        int resultOrdinal = -1;
        for (JsonNode result : content) {
          resultOrdinal++;
          String resultPointer = resultBlockPointer == null
            ? null
            : resultBlockPointer + "/content/" + resultOrdinal;
          String memberType = AnthropicScalarReaders.text(
            result,
            "type",
            path(resultPointer, "type"),
            "anthropic_hosted_tool_search_result_type_unusable_value",
            AnthropicScalarReaders.collector(losses)
          );
          // A member counts only when it is typed web_search_result and has a usable url. The
          // suffix is "" because resultPointer already points at the member.
          String url = "web_search_result".equals(memberType)
            ? strictResultText(result, "url", resultPointer, "", losses)
            : null;
          // A member without a usable url is skipped entirely. It is recorded as dropped only when
          // its position is known.
          if (url == null) {
            if (resultPointer != null) {
              losses.add(
                LossEvent.droppedAt(
                  PROVIDER_ID,
                  resultPointer,
                  UNRECOGNIZED_WEB_SEARCH_RESULT_REASON,
                  result,
                  PathDomain.NATIVE_SOURCE,
                  Phase.INGEST,
                  resultPointer
                )
              );
            }
            continue;
          }
          String title = strictResultText(result, "title", resultPointer, "", losses);
          String pageAge = strictResultText(result, "page_age", resultPointer, "", losses);
          String encryptedContent = strictResultText(result, "encrypted_content", resultPointer, "", losses);
          // Removing the modeled fields from the member in place leaves only its unmodeled cargo
          // for sweepRemainder. This mutates resultBlock.
          if (result instanceof ObjectNode resultObj) {
            resultObj.remove("type");
            resultObj.remove("url");
            resultObj.remove("title");
            resultObj.remove("page_age");
            resultObj.remove("encrypted_content");
          }
          sources.add(
            new WebSearchSource(
              url,
              title,
              pageAge,
              encryptedContent,
              result instanceof ObjectNode ro
                ? AnthropicBlockMetadata.sweepRemainder(ro)
                : null
            )
          );
        }
      }
    }

    // id = the invocation tool_use id; an id in the reserved synthetic
    // namespace is stripped and recorded as a collision.
    Map<String, JsonNode> meta = buildSourceMetadata(invocation, resultBlock, sourceMessageId);
    // The error code has no field on the item. emitWebSearchBlocks reads it back from this key.
    if (errorCode != null) {
      meta.put(WEB_SEARCH_ERROR_CODE_KEY, JNF.textNode(errorCode));
    }
    return new WebSearchCallItem(
      stripSyntheticPairingIdRecordingCollision(invocation.toolUseId(), resultBlockPointer, losses),
      status,
      search,
      sources,
      meta
    );
  }

  private static CodeInterpreterCallItem buildCodeInterpreterBash(
    PendingInvocation invocation,
    JsonNode resultBlock,
    @Nullable String sourceMessageId,
    @Nullable String resultBlockPointer,
    java.util.List<LossEvent> losses
  ) {
    String code = strictInvocationText(invocation, "command", resultBlockPointer, losses);

    HostedToolStatus status = HostedToolStatus.COMPLETED;
    String stdout = null;
    String stderr = null;
    Integer returnCode = null;
    List<CodeExecutionFile> files = List.of();

    JsonNode content = resultBlock.get("content");
    if (content != null) {
      String contentType = AnthropicScalarReaders.text(
        content,
        "type",
        path(resultBlockPointer, "content/type"),
        "anthropic_hosted_tool_content_type_unusable_value",
        AnthropicScalarReaders.collector(losses)
      );
      // The bash error code is carried on stderr. emitBashBlocks writes stderr back as error_code
      // for a FAILED item.
      if ("bash_code_execution_tool_result_error".equals(contentType)) {
        status = HostedToolStatus.FAILED;
        if (content.has("error_code")) {
          // The error code is carried on stderr.
          stderr = strictResultText(content, "error_code", resultBlockPointer, "/content", losses);
        }
      } else if ("bash_code_execution_result".equals(contentType)) {
        stdout = strictResultText(content, "stdout", resultBlockPointer, "/content", losses);
        stderr = strictResultText(content, "stderr", resultBlockPointer, "/content", losses);
        returnCode = AnthropicScalarReaders.i32(
          content,
          "return_code",
          path(resultBlockPointer, "content/return_code"),
          "anthropic_hosted_tool_return_code_unusable_value",
          AnthropicScalarReaders.collector(losses)
        );
      }
      // content["content"] = array of bash_code_execution_output members.
      // Unknown member types and members without a usable file_id are
      // dropped, each with its own LOSS.
      JsonNode fileBlocks = content.get("content");
      // Output files are read from content.content whichever content arm matched above.
      if (fileBlocks != null && fileBlocks.isArray()) {
        List<CodeExecutionFile> parsed = new ArrayList<>();
        int fileOrdinal = 0;
        for (JsonNode fb : fileBlocks) {
          // The pointer is built before the increment, so it indexes the member's own array
          // position.
          String filePointer = resultBlockPointer == null
            ? null
            : resultBlockPointer + "/content/content/" + fileOrdinal;
          fileOrdinal++;
          String fileType = AnthropicScalarReaders.text(
            fb,
            "type",
            path(filePointer, "type"),
            "anthropic_hosted_tool_file_type_unusable_value",
            AnthropicScalarReaders.collector(losses)
          );
          if (!"bash_code_execution_output".equals(fileType)) {
            if (filePointer != null) {
              losses.add(
                LossEvent.droppedAt(
                  PROVIDER_ID,
                  filePointer,
                  UNRECOGNIZED_CODE_EXECUTION_OUTPUT_REASON,
                  fb,
                  PathDomain.NATIVE_SOURCE,
                  Phase.INGEST,
                  filePointer
                )
              );
            }
            continue;
          }
          String fileId = AnthropicScalarReaders.text(
            fb,
            "file_id",
            path(filePointer, "file_id"),
            "anthropic_hosted_tool_file_id_unusable_value",
            AnthropicScalarReaders.collector(losses)
          );
          if (fileId == null) {
            if (filePointer != null) {
              losses.add(
                LossEvent.droppedAt(
                  PROVIDER_ID,
                  filePointer,
                  CODE_EXECUTION_OUTPUT_MISSING_FILE_ID_REASON,
                  fb,
                  PathDomain.NATIVE_SOURCE,
                  Phase.INGEST,
                  filePointer
                )
              );
            }
            continue;
          }
          // Only type and file_id are modeled. Any other member field travels as the file's cargo.
          @Nullable
          Map<String, JsonNode> fileCargo = null;
          if (fb instanceof ObjectNode fbObj) {
            fbObj.remove("type");
            fbObj.remove("file_id");
            fileCargo = AnthropicBlockMetadata.sweepRemainder(fbObj);
          }
          // Only the file id is known here. The media type, name and container id stay null.
          parsed.add(new CodeExecutionFile(fileId, null, null, null, fileCargo));
        }
        files = parsed;
      }
    }

    Map<String, JsonNode> meta = buildSourceMetadata(invocation, resultBlock, sourceMessageId);
    return new CodeInterpreterCallItem(
      stripSyntheticPairingIdRecordingCollision(invocation.toolUseId(), resultBlockPointer, losses),
      status,
      CodeInterpreterCallItem.CodeOperation.EXECUTE,
      "bash",
      code,
      null,
      null,
      null,
      stdout,
      stderr,
      returnCode,
      files,
      null,
      null,
      meta
    );
  }

  private static CodeInterpreterCallItem buildCodeInterpreterTextEditor(
    PendingInvocation invocation,
    JsonNode resultBlock,
    @Nullable String sourceMessageId,
    @Nullable String resultBlockPointer,
    java.util.List<LossEvent> losses
  ) {
    dropUnmodeledInput(
      invocation,
      resultBlockPointer,
      "command",
      "path",
      "file_text",
      "old_str",
      "new_str",
      losses
    );
    String command = strictInvocationText(invocation, "command", resultBlockPointer, losses);
    String path = strictInvocationText(invocation, "path", resultBlockPointer, losses);
    // file_text/old_str/new_str are optional text_editor inputs.
    String fileText = strictInvocationText(invocation, "file_text", resultBlockPointer, losses);
    String oldStr = strictInvocationText(invocation, "old_str", resultBlockPointer, losses);
    String newStr = strictInvocationText(invocation, "new_str", resultBlockPointer, losses);

    // A null command becomes "", which falls to the default. Any unrecognized command therefore
    // becomes VIEW_FILE and is re-emitted as "view".
    CodeInterpreterCallItem.CodeOperation operation = switch (command == null ? "" : command) {
      case "view" -> CodeInterpreterCallItem.CodeOperation.VIEW_FILE;
      case "create" -> CodeInterpreterCallItem.CodeOperation.CREATE_FILE;
      case "str_replace" -> CodeInterpreterCallItem.CodeOperation.EDIT_FILE;
      // Unknown or missing command: default to VIEW_FILE.
      default -> CodeInterpreterCallItem.CodeOperation.VIEW_FILE;
    };

    HostedToolStatus status = HostedToolStatus.COMPLETED;
    String stdout = null;
    String stderr = null;

    JsonNode content = resultBlock.get("content");
    if (content != null) {
      String contentType = AnthropicScalarReaders.text(
        content,
        "type",
        path(resultBlockPointer, "content/type"),
        "anthropic_hosted_tool_content_type_unusable_value",
        AnthropicScalarReaders.collector(losses)
      );
      if ("text_editor_code_execution_tool_result_error".equals(contentType)) {
        status = HostedToolStatus.FAILED;
        if (content.has("error_code")) {
          stderr = strictResultText(content, "error_code", resultBlockPointer, "/content", losses);
        }
      } else if ("text_editor_code_execution_result".equals(contentType)) {
        // `content` is the result text of the editor command; staged on stdout.
        if (content.has("content")) {
          stdout = strictResultText(content, "content", resultBlockPointer, "/content", losses);
        }
      }
    }

    Map<String, JsonNode> meta = buildSourceMetadata(invocation, resultBlock, sourceMessageId);
    return new CodeInterpreterCallItem(
      stripSyntheticPairingIdRecordingCollision(invocation.toolUseId(), resultBlockPointer, losses),
      status,
      operation,
      null,
      fileText,
      path,
      oldStr,
      newStr,
      stdout,
      stderr,
      null,
      List.of(),
      null,
      null,
      meta
    );
  }

  private static McpCallItem buildMcpCallItem(
    PendingInvocation invocation,
    JsonNode resultBlock,
    @Nullable String sourceMessageId,
    @Nullable String resultBlockPointer,
    java.util.List<LossEvent> losses
  ) {
    // arguments = input; an absent input becomes JSON null.
    JsonNode arguments = invocation.input() == null ? JNF.nullNode() : invocation.input();

    // mcp_tool_result is_error counts as false unless it reads as true.
    JsonNode output = null;
    @Nullable
    String error = null;
    HostedToolStatus status = HostedToolStatus.COMPLETED;
    @Nullable
    Boolean isErrorValue = AnthropicScalarReaders.bool(
      resultBlock,
      "is_error",
      path(resultBlockPointer, "is_error"),
      "anthropic_hosted_tool_is_error_unusable_value",
      AnthropicScalarReaders.collector(losses)
    );
    // Only a literal true marks failure. An absent or unusable is_error counts as false.
    boolean isError = Boolean.TRUE.equals(isErrorValue);
    if (isError) {
      status = HostedToolStatus.FAILED;
    }
    // content: the block array is stored verbatim as output; on error the
    // text-typed members are also joined into `error`.
    JsonNode content = resultBlock.get("content");
    // Non-array content is not carried in output.
    if (content != null && content.isArray()) {
      output = content;
      if (isError) {
        StringBuilder sb = new StringBuilder();
        int ordinal = 0;
        // Only text-typed members that have a text field contribute. Two such members with texts
        // "a" and "b" give error "a\nb".
        for (JsonNode c : content) {
          String memberBase = (resultBlockPointer == null
              ? "/content"
              : resultBlockPointer + "/content") +
            "/" +
            ordinal;
          ordinal++;
          String memberType = AnthropicScalarReaders.text(
            c,
            "type",
            memberBase + "/type",
            "anthropic_hosted_tool_mcp_content_type_unusable_value",
            AnthropicScalarReaders.collector(losses)
          );
          if ("text".equals(memberType) && c.has("text")) {
            if (sb.length() > 0) {
              sb.append('\n');
            }
            String text = AnthropicScalarReaders.text(
              c,
              "text",
              memberBase + "/text",
              "anthropic_hosted_tool_mcp_text_unusable_value",
              AnthropicScalarReaders.collector(losses)
            );
            if (text != null) {
              sb.append(text);
            }
          }
        }
        // An error result with no usable text member leaves error null.
        error = sb.length() > 0 ? sb.toString() : null;
      }
    }

    Map<String, JsonNode> meta = buildSourceMetadata(invocation, resultBlock, sourceMessageId);
    return new McpCallItem(
      stripSyntheticPairingIdRecordingCollision(invocation.toolUseId(), resultBlockPointer, losses),
      status,
      invocation.serverName() != null ? invocation.serverName() : "",
      invocation.toolName() != null ? invocation.toolName() : "",
      arguments,
      output,
      error,
      null,
      meta
    );
  }

  private static @Nullable String strictInvocationText(
    PendingInvocation invocation,
    String field,
    @Nullable String resultPointer,
    java.util.List<LossEvent> losses
  ) {
    // The invocation pointer is derived from the result pointer by replacing its last segment with
    // the invocation ordinal. For example, "/messages/1/content/4" with ordinal 3 gives
    // "/messages/1/content/3/input/query". With no pointer the base is "/content/3".
    String base = resultPointer == null
      ? "/content/" + invocation.sourceOrdinal()
      : resultPointer.replaceFirst("/[^/]+$", "/" + invocation.sourceOrdinal());
    return AnthropicScalarReaders.text(
      invocation.input(),
      field,
      base + "/input/" + field,
      "anthropic_hosted_tool_" + field + "_unusable_value",
      AnthropicScalarReaders.collector(losses)
    );
  }

  private static @Nullable String strictResultText(
    JsonNode owner,
    String field,
    @Nullable String base,
    String suffix,
    java.util.List<LossEvent> losses
  ) {
    // The path is base + suffix + "/" + field. For example, base "/m/0/content/5", suffix
    // "/content" and field "error_code" give "/m/0/content/5/content/error_code".
    return AnthropicScalarReaders.text(
      owner,
      field,
      (base == null ? "/content" : base) + suffix + "/" + field,
      "anthropic_hosted_tool_" + field + "_unusable_value",
      AnthropicScalarReaders.collector(losses)
    );
  }

  /**
   * Returns null for absent nodes and for non-text nodes, with no LOSS recorded.
   */
  private static @Nullable String textualOrNull(@Nullable JsonNode value) {
    return value != null && value.isTextual() ? value.textValue() : null;
  }

  private static void dropUnmodeledInput(
    PendingInvocation invocation,
    @Nullable String resultBlockPointer,
    String modeledField,
    java.util.List<LossEvent> losses
  ) {
    // Forwards to the varargs form, which has to take losses before the field list because varargs
    // come last.
    dropUnmodeledInput(invocation, resultBlockPointer, losses, modeledField);
  }

  private static void dropUnmodeledInput(
    PendingInvocation invocation,
    @Nullable String resultBlockPointer,
    String f1,
    String f2,
    String f3,
    String f4,
    String f5,
    java.util.List<LossEvent> losses
  ) {
    dropUnmodeledInput(invocation, resultBlockPointer, losses, f1, f2, f3, f4, f5);
  }

  private static void dropUnmodeledInput(
    PendingInvocation invocation,
    @Nullable String resultBlockPointer,
    java.util.List<LossEvent> losses,
    String... modeledFields
  ) {
    // Without a result pointer there is no position to report, so nothing is recorded. The same
    // holds for an absent input or a non-object input.
    if (resultBlockPointer == null || invocation.input() == null) {
      return;
    }
    if (invocation.input() instanceof ObjectNode inputObj) {
      // A pointer with no slash cannot yield an invocation position, so nothing is reported.
      int lastSlash = resultBlockPointer.lastIndexOf('/');
      if (lastSlash < 0) {
        return;
      }
      // Sibling position of the invocation block. For example, "/messages/1/content/4" with
      // ordinal 3 gives "/messages/1/content/3".
      String invocationPointer = resultBlockPointer.substring(0, lastSlash) +
        "/" +
        invocation.sourceOrdinal();
      // The modeled fields are removed from a copy only, so the strict reads of the invocation
      // input still see them.
      ObjectNode dropCopy = inputObj.deepCopy();
      for (String field : modeledFields) {
        dropCopy.remove(field);
      }
      AnthropicBlockMetadata.dropRemainder(
        dropCopy,
        UNANCHORED_REASON,
        invocationPointer + "/input",
        losses
      );
    }
  }

  private static Map<String, JsonNode> buildSourceMetadata(
    PendingInvocation invocation,
    JsonNode resultBlock,
    @Nullable String sourceMessageId
  ) {
    // Item provider metadata: source message id, invocation ordinal and the
    // invocation block's swept cargo.
    Map<String, JsonNode> meta = new LinkedHashMap<>();
    if (sourceMessageId != null) {
      meta.put(SOURCE_MESSAGE_ID_KEY, JNF.textNode(sourceMessageId));
    }
    // The ordinal is always present, while the message id is written only when known.
    meta.put(SOURCE_CONTENT_ORDINAL_KEY, JNF.numberNode(invocation.sourceOrdinal()));
    if (invocation.blockMetadata() != null) {
      // Cargo is added last. A swept entry with the same key as the message id or the ordinal
      // replaces it.
      meta.putAll(invocation.blockMetadata());
    }
    return meta;
  }

  // --- per-turn-item serialization ---

  /** Emit a hosted tool block pair from a canonical item; drop others. */
  public static void emitSplitBlocks(
    HostedToolCallItem item,
    ArrayNode blocks,
    String contentBase,
    int indexOffset,
    java.util.List<LossEvent> losses
  ) {
    // The pattern switch must be exhaustive, so a new HostedToolCallItem subtype will not compile
    // until it is handled here.
    switch (item) {
      case WebSearchCallItem ws -> emitWebSearchBlocks(ws, blocks, contentBase, indexOffset, losses);
      case CodeInterpreterCallItem ci -> emitCodeInterpreterBlocks(
        ci,
        blocks,
        contentBase,
        indexOffset,
        losses
      );
      case McpCallItem mc -> emitMcpBlocks(mc, blocks, contentBase, indexOffset, losses);
      // The MCP list and approval items produce no block, and no LOSS is recorded here.
      case McpListToolsItem ignored -> {
        // No Anthropic block; nothing is emitted.
      }
      case McpApprovalRequestItem ignored -> {
        // No Anthropic block; nothing is emitted.
      }
      case McpApprovalResponseItem ignored -> {
        // No Anthropic block; nothing is emitted.
      }
    }
  }

  private static void emitWebSearchBlocks(
    WebSearchCallItem ws,
    ArrayNode blocks,
    String contentBase,
    int indexOffset,
    java.util.List<LossEvent> losses
  ) {
    // One id is shared by both blocks, so the result's tool_use_id always matches the invocation
    // id. The invocation takes slot indexOffset and the result takes indexOffset + 1.
    String pairId = pairingId(ws.id(), contentBase, indexOffset);
    // server_tool_use block
    ObjectNode use = JNF.objectNode();
    use.put("type", "server_tool_use");
    use.put("id", pairId);
    use.put("name", "web_search");
    ObjectNode input = JNF.objectNode();
    // Any other action, or a Search without a query, emits an empty input object.
    if (ws.action() instanceof WebSearchAction.Search s && s.query() != null) {
      input.put("query", s.query());
    }
    use.set("input", input);
    // invocationRemainder strips the keys this helper owns, so they are not written back as
    // invocation fields.
    AnthropicBlockMetadata.restoreRemainder(
      invocationRemainder(ws.providerMetadata()),
      use,
      contentBase + "/" + indexOffset,
      losses
    );
    blocks.add(use);
    // web_search_tool_result block
    ObjectNode result = JNF.objectNode();
    result.put("type", "web_search_tool_result");
    result.put("tool_use_id", pairId);
    // caller restore (if captured).
    JsonNode caller = ws.providerMetadata() == null
      ? null
      : ws.providerMetadata().get(AnthropicHostedToolHelper.CALLER_KEY);
    if (caller != null) {
      result.set("caller", caller);
    }
    String resultBase = contentBase + "/" + (indexOffset + 1);
    if (ws.status() == HostedToolStatus.FAILED) {
      // error arm: content = {type="web_search_tool_result_error", error_code}.
      // error_code defaults to "unavailable" when none was captured.
      ObjectNode err = JNF.objectNode();
      err.put("type", "web_search_tool_result_error");
      JsonNode carried = ws.providerMetadata() == null
        ? null
        : ws.providerMetadata().get(AnthropicHostedToolHelper.WEB_SEARCH_ERROR_CODE_KEY);
      // A missing or non-text captured error code falls back to "unavailable".
      err.put("error_code", (carried != null && carried.isTextual() ? carried.textValue() : "unavailable"));
      result.set("content", err);
    } else {
      // success arm: content = array of web_search_result blocks.
      ArrayNode contentArr = JNF.arrayNode();
      for (WebSearchSource src : ws.sources()) {
        ObjectNode r = JNF.objectNode();
        r.put("type", "web_search_result");
        r.put("url", src.url());
        if (src.title() != null) {
          r.put("title", src.title());
        }
        if (src.pageAge() != null) {
          r.put("page_age", src.pageAge());
        }
        if (src.encryptedContent() != null) {
          r.put("encrypted_content", src.encryptedContent());
        }
        AnthropicBlockMetadata.restoreRemainder(
          src.providerMetadata(),
          r,
          resultBase + "/content/" + contentArr.size(),
          losses
        );
        contentArr.add(r);
      }
      result.set("content", contentArr);
    }
    blocks.add(result);
  }

  private static void emitCodeInterpreterBlocks(
    CodeInterpreterCallItem ci,
    ArrayNode blocks,
    String contentBase,
    int indexOffset,
    java.util.List<LossEvent> losses
  ) {
    // Every operation other than EXECUTE is emitted as a text_editor call.
    if (ci.operation() == CodeInterpreterCallItem.CodeOperation.EXECUTE) {
      emitBashBlocks(ci, blocks, contentBase, indexOffset, losses);
    } else {
      emitTextEditorBlocks(ci, blocks, contentBase, indexOffset, losses);
    }
  }

  private static void emitBashBlocks(
    CodeInterpreterCallItem ci,
    ArrayNode blocks,
    String contentBase,
    int indexOffset,
    java.util.List<LossEvent> losses
  ) {
    String pairId = pairingId(ci.id(), contentBase, indexOffset);
    // server_tool_use block
    ObjectNode use = JNF.objectNode();
    use.put("type", "server_tool_use");
    use.put("id", pairId);
    use.put("name", "bash_code_execution");
    ObjectNode input = JNF.objectNode();
    if (ci.code() != null) {
      input.put("command", ci.code());
    }
    use.set("input", input);
    AnthropicBlockMetadata.restoreRemainder(
      invocationRemainder(ci.providerMetadata()),
      use,
      contentBase + "/" + indexOffset,
      losses
    );
    blocks.add(use);
    // bash_code_execution_tool_result block
    ObjectNode result = JNF.objectNode();
    result.put("type", "bash_code_execution_tool_result");
    result.put("tool_use_id", pairId);
    ObjectNode content = JNF.objectNode();
    if (ci.status() == HostedToolStatus.FAILED) {
      content.put("type", "bash_code_execution_tool_result_error");
      // error_code comes from stderr, the reverse of the ingest mapping, and defaults to
      // "unavailable".
      content.put("error_code", (ci.stderr() != null ? ci.stderr() : "unavailable"));
    } else {
      content.put("type", "bash_code_execution_result");
      // stdout and stderr are always written on success. A null value becomes "".
      content.put("stdout", (ci.stdout() != null ? ci.stdout() : ""));
      content.put("stderr", (ci.stderr() != null ? ci.stderr() : ""));
      if (ci.returnCode() != null) {
        content.put("return_code", ci.returnCode());
      }
      // content["content"] = array of bash_code_execution_output members,
      // one per file, each with its own restored cargo.
      if (!ci.files().isEmpty()) {
        ArrayNode files = JNF.arrayNode();
        // Pointer to the nested file array of the result block, which sits at indexOffset + 1.
        String filesBase = contentBase + "/" + (indexOffset + 1) + "/content/content";
        for (CodeExecutionFile f : ci.files()) {
          ObjectNode fn = JNF.objectNode();
          fn.put("type", "bash_code_execution_output");
          fn.put("file_id", f.fileId());
          AnthropicBlockMetadata.restoreRemainder(
            f.providerMetadata(),
            fn,
            filesBase + "/" + files.size(),
            losses
          );
          files.add(fn);
        }
        content.set("content", files);
      }
    }
    result.set("content", content);
    blocks.add(result);
  }

  private static void emitTextEditorBlocks(
    CodeInterpreterCallItem ci,
    ArrayNode blocks,
    String contentBase,
    int indexOffset,
    java.util.List<LossEvent> losses
  ) {
    String pairId = pairingId(ci.id(), contentBase, indexOffset);
    // server_tool_use block
    ObjectNode use = JNF.objectNode();
    use.put("type", "server_tool_use");
    use.put("id", pairId);
    use.put("name", "text_editor_code_execution");
    ObjectNode input = JNF.objectNode();
    String command = switch (ci.operation()) {
      case VIEW_FILE -> "view";
      case CREATE_FILE -> "create";
      case EDIT_FILE -> "str_replace";
      // Any other operation, EXECUTE included, is emitted as "view".
      default -> "view";
    };
    input.put("command", command);
    if (ci.path() != null) {
      input.put("path", ci.path());
    }
    // Per-command inputs are emitted only for the matching operation.
    if (ci.operation() == CodeInterpreterCallItem.CodeOperation.CREATE_FILE && ci.code() != null) {
      input.put("file_text", ci.code());
    }
    if (ci.operation() == CodeInterpreterCallItem.CodeOperation.EDIT_FILE) {
      if (ci.oldStr() != null) {
        input.put("old_str", ci.oldStr());
      }
      if (ci.newStr() != null) {
        input.put("new_str", ci.newStr());
      }
    }
    // VIEW_FILE: command and path only.
    use.set("input", input);
    AnthropicBlockMetadata.restoreRemainder(
      invocationRemainder(ci.providerMetadata()),
      use,
      contentBase + "/" + indexOffset,
      losses
    );
    blocks.add(use);
    // text_editor_code_execution_tool_result block
    ObjectNode result = JNF.objectNode();
    result.put("type", "text_editor_code_execution_tool_result");
    result.put("tool_use_id", pairId);
    ObjectNode content = JNF.objectNode();
    if (ci.status() == HostedToolStatus.FAILED) {
      content.put("type", "text_editor_code_execution_tool_result_error");
      content.put("error_code", (ci.stderr() != null ? ci.stderr() : "unavailable"));
    } else {
      content.put("type", "text_editor_code_execution_result");
      // Re-emit the result text only when stdout carries it.
      if (ci.stdout() != null) {
        content.put("content", ci.stdout());
      }
    }
    result.set("content", content);
    blocks.add(result);
  }

  private static void emitMcpBlocks(
    McpCallItem mc,
    ArrayNode blocks,
    String contentBase,
    int indexOffset,
    java.util.List<LossEvent> losses
  ) {
    String pairId = pairingId(mc.id(), contentBase, indexOffset);
    // mcp_tool_use block
    ObjectNode use = JNF.objectNode();
    use.put("type", "mcp_tool_use");
    use.put("id", pairId);
    use.put("name", mc.name());
    use.put("server_name", mc.serverLabel());
    // input = arguments if present, else empty object.
    if (mc.arguments() != null) {
      use.set("input", mc.arguments());
    } else {
      use.set("input", JNF.objectNode());
    }
    AnthropicBlockMetadata.restoreRemainder(
      invocationRemainder(mc.providerMetadata()),
      use,
      contentBase + "/" + indexOffset,
      losses
    );
    blocks.add(use);
    // mcp_tool_result block
    ObjectNode result = JNF.objectNode();
    result.put("type", "mcp_tool_result");
    result.put("tool_use_id", pairId);
    // is_error is always written. It is true only for a FAILED item.
    boolean isError = mc.status() == HostedToolStatus.FAILED;
    result.put("is_error", isError);
    // The order of precedence is: array output, any other non-null output, captured raw output,
    // error text, and finally an empty array. error is written only when there is no output,
    // because ingest rebuilds it from the text members of content.
    if (mc.output() != null && mc.output().isArray()) {
      // Array output: re-emitted as the content block array.
      result.set("content", mc.output());
    } else if (mc.output() != null && !mc.output().isNull()) {
      // Non-array JSON output surfaces as a single text block.
      ArrayNode content = JNF.arrayNode();
      ObjectNode text = JNF.objectNode();
      text.put("type", "text");
      text.put("text", mc.output().isTextual() ? mc.output().textValue() : mc.output().toString());
      content.add(text);
      result.set("content", content);
    } else if (
      mc.providerMetadata() != null &&
      mc.providerMetadata().get("openai-responses:raw_output") != null
    ) {
      // Raw output fallback: a captured raw output with no parsed view.
      JsonNode raw = mc.providerMetadata().get("openai-responses:raw_output");
      ArrayNode content = JNF.arrayNode();
      ObjectNode text = JNF.objectNode();
      text.put("type", "text");
      text.put("text", raw.isTextual() ? raw.textValue() : raw.toString());
      content.add(text);
      result.set("content", content);
    } else if (mc.error() != null) {
      // Error fallback: an error without output surfaces as a text block.
      ArrayNode content = JNF.arrayNode();
      ObjectNode text = JNF.objectNode();
      text.put("type", "text");
      text.put("text", mc.error());
      content.add(text);
      result.set("content", content);
    } else {
      // No output and no error: empty content array.
      result.set("content", JNF.arrayNode());
    }
    blocks.add(result);
  }

  // --- detection ---

  /**
   * Returns {@code true} when the raw request body looks like the legacy beta
   * MCP shape.
   *
   * <p>Detection rule:
   * <ul>
   *   <li>{@code mcp_servers} must be a non-empty array</li>
   *   <li>at least one entry has a "tool_configuration" field, OR no
   *       {@code tools[]} entry has type {@code mcp_toolset} (including an
   *       absent {@code tools[]})</li>
   * </ul>
   *
   * <p>Returns {@code false} when {@code mcp_servers} is absent or empty.
   *
   * @param requestBody the raw request body (may not contain mcp_servers)
   * @return true when the legacy beta shape is detected
   */
  public static boolean isLegacyMcpShape(JsonNode requestBody) {
    // A null body or non-object body is tolerated and reads as not legacy.
    if (requestBody == null || !requestBody.isObject()) {
      return false;
    }
    JsonNode mcpServers = requestBody.get("mcp_servers");
    if (mcpServers == null || !mcpServers.isArray() || mcpServers.isEmpty()) {
      return false;
    }
    // A tool_configuration entry wins even when tools[] also holds an mcp_toolset.
    for (JsonNode server : mcpServers) {
      if (server != null && server.has("tool_configuration")) {
        return true;
      }
    }
    JsonNode tools = requestBody.get("tools");
    if (tools != null && tools.isArray()) {
      // An mcp_toolset entry marks the current shape.
      for (JsonNode tool : tools) {
        // Members that are not objects, or whose type is not text, never match.
        JsonNode type = tool.get("type");
        if (type != null && type.isTextual() && "mcp_toolset".equals(type.textValue())) {
          return false;
        }
      }
    }
    // No mcp_toolset in tools[] (or tools[] absent) with mcp_servers entries
    // present: legacy beta shape.
    return true;
  }
}
