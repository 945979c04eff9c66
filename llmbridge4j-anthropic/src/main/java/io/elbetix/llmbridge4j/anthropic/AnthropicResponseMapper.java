package io.elbetix.llmbridge4j.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.anthropic.internal.AnthropicBlockMetadata;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicCitationHelper;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicHostedToolHelper;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicResponseTransportCargo;
import io.elbetix.llmbridge4j.anthropic.internal.AnthropicScalarReaders;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.InputTokensDetails;
import io.elbetix.llmbridge4j.core.model.OutputTokensDetails;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.model.Citation;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.CreatedAtProvenance;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.IncompleteDetails;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ProviderItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseError;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier;

import java.time.InstantSource;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public final class AnthropicResponseMapper {

	private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

	private final ObjectMapper mapper;
	private final InstantSource clock;

	public AnthropicResponseMapper(ObjectMapper mapper) {
		this(mapper, InstantSource.system());
	}

	public AnthropicResponseMapper(ObjectMapper mapper, InstantSource clock) {
		this.mapper = mapper;
		this.clock = Objects.requireNonNull(clock, "clock");
	}

	public LlmResponse toCanonical(JsonNode nativeResponse) {
		return toCanonical(nativeResponse, null);
	}

	public LlmResponse toCanonical(JsonNode nativeResponse, @Nullable List<LossEvent> lossCollector) {
		ObjectNode wc = (ObjectNode) nativeResponse.deepCopy();
		JsonNode idNode = wc.remove("id");
		Consumer<LossEvent> scalarLosses = AnthropicScalarReaders.collector(lossCollector);
		String id = strictRemovedRequiredText(idNode, "/id", "anthropic_response_id_unusable_value", scalarLosses, null);
		JsonNode modelNode = wc.remove("model");
		String model = strictRemovedRequiredText(
				modelNode,
				"/model",
				"anthropic_response_model_unusable_value",
				scalarLosses,
				null);
		JsonNode typeNode = wc.remove("type");
		String typeStr = strictRemovedRequiredText(
				typeNode,
				"/type",
				"anthropic_response_type_unusable_value",
				scalarLosses,
				null);
		String roleStr = strictRemovedRequiredText(
				wc.remove("role"),
				"/role",
				"anthropic_response_role_unusable_value",
				scalarLosses,
				null);
		JsonNode content = wc.remove("content");
		JsonNode stopReasonNode = wc.remove("stop_reason");
		String stopReasonStr = strictRemovedText(
				stopReasonNode,
				"/stop_reason",
				"anthropic_stop_reason_unusable_value",
				scalarLosses,
				null);
		JsonNode stopSequenceNode = wc.remove("stop_sequence");
		String stopSequenceStr = strictRemovedText(
				stopSequenceNode,
				"/stop_sequence",
				"anthropic_stop_sequence_unusable_value",
				scalarLosses,
				null);
		JsonNode usageNode = wc.remove("usage");
		JsonNode errorNode = wc.remove("error");
		long receivedAt = clock.instant().getEpochSecond();

		Usage parsedUsage = mapUsage(usageNode, scalarLosses);
		ServiceTier serviceTier = parsedUsage != null ? parseServiceTier(usageNode, scalarLosses) : null;

		if ("error".equals(typeStr)) {
			String errorMessage = extractErrorMessage(errorNode, scalarLosses);
			String errorType = AnthropicScalarReaders.text(
					errorNode,
					"type",
					"/error/type",
					"anthropic_error_type_unusable_value",
					scalarLosses);
			Map<String, JsonNode> errorCargo = null;
			if (errorNode != null && errorNode.isObject()) {
				ObjectNode errorObj = (ObjectNode) errorNode;
				errorObj.remove("type");
				errorObj.remove("message");
				errorCargo = AnthropicBlockMetadata.sweepRemainder(errorObj);
			}
			Map<String, JsonNode> errorMetadata = null;
			if (errorType != null && !errorType.isEmpty()) {
				errorMetadata = new LinkedHashMap<>();
				errorMetadata.put(
						"anthropic:error_type",
						JsonNodeFactory.instance.textNode(errorType));
				errorMetadata.put(
						"http_status_code",
						JsonNodeFactory.instance.numberNode(inferAnthropicHttpStatus(errorType)));
			}
			errorMetadata = mergeRootCargo(errorMetadata, wc);
			return LlmResponse.builder()
					.id(id)
					.model(model)
					.status(ResponseStatus.FAILED)
					.output(List.of())
					.error(errorMessage == null ? null : new ResponseError("error", errorMessage, errorCargo))
					.serviceTier(serviceTier)
					.metadata(errorMetadata)
					.build();
		}

		if ("refusal".equals(stopReasonStr)) {
			List<LossEvent> refusalLosses = new java.util.ArrayList<>();
			List<Item> output = roleStr != null ? parseRefusalContent(content, refusalLosses) : List.of();
			Usage usage = parsedUsage;
			Map<String, JsonNode> metadata = usage != null ? collectMetadata(usageNode, refusalLosses) : null;
			usage = sweepUsageRemainder(usage, usageNode, serviceTier);
			if (lossCollector != null) {
				lossCollector.addAll(refusalLosses);
			}
			metadata = addStopSequenceMetadata(metadata, stopSequenceStr);
			metadata = mergeRootCargo(metadata, wc);

			return LlmResponse.builder()
					.id(id)
					.model(model)
					.createdAt(receivedAt)
					.createdAtProvenance(CreatedAtProvenance.RECEPTION)
					.status(ResponseStatus.COMPLETED)
					.output(output)
					.usage(usage)
					.serviceTier(serviceTier)
					.metadata(metadata)
					.build();
		}

		List<Item> output = new java.util.ArrayList<>();
		List<LossEvent> hostedToolLosses = new java.util.ArrayList<>();
		if (roleStr != null && content != null && content.isArray()) {
			List<ContentPart> textParts = new java.util.ArrayList<>();
			Map<String, AnthropicHostedToolHelper.PendingInvocation> pendingInvocations = new LinkedHashMap<>();
			Set<
				AnthropicHostedToolHelper.PendingInvocation
			> preEmittedWebSearch = Collections.newSetFromMap(new IdentityHashMap<>());
			int ordinal = 0;

			for (JsonNode block : content) {
				String type = AnthropicScalarReaders.requiredText(
						block,
						"type",
						"/content/" + ordinal + "/type",
						"anthropic_content_block_type_unusable_value",
						scalarLosses);
				if (type == null) {
					ordinal++;
					continue;
				}

				Iterator<
					Map.Entry<String, AnthropicHostedToolHelper.PendingInvocation>
				> staleMcp = pendingInvocations.entrySet().iterator();
				while (staleMcp.hasNext()) {
					Map.Entry<String, AnthropicHostedToolHelper.PendingInvocation> entry = staleMcp.next();
					AnthropicHostedToolHelper.PendingInvocation pending = entry.getValue();
					if ("mcp_tool_use".equals(pending.type())
							&& !AnthropicHostedToolHelper.isExactMcpPair(pending, block, ordinal)) {
						staleMcp.remove();
						// An mcp_tool_use not directly followed by its result is emitted
						// as a provider-namespaced content part.
						emitPendingAsProviderContentPart(pending, output);
					}
				}

				switch (type) {
					case "text" -> {
						String text = AnthropicScalarReaders.requiredText(
								block,
								"text",
								"/content/" + ordinal + "/text",
								"anthropic_content_text_unusable_value",
								scalarLosses);
						if (text == null) {
							ordinal++;
							continue;
						}
						List<Citation> citations = AnthropicCitationHelper.parseCitations(
								block.get("citations"),
								"/content/" + ordinal + "/citations",
								hostedToolLosses);
						ObjectNode blockObj = (ObjectNode) block;
						blockObj.remove("type");
						blockObj.remove("text");
						blockObj.remove("citations");
						textParts.add(new ContentPart.OutputText(
								text,
								citations,
								null,
								AnthropicBlockMetadata.sweepRemainder(blockObj)));
					}
					case "thinking" -> {
						flushText(textParts, output);
						String signature = AnthropicScalarReaders.text(
								block,
								"signature",
								"/content/" + ordinal + "/signature",
								"anthropic_thinking_signature_unusable_value",
								scalarLosses);
						String thinking = AnthropicScalarReaders.requiredText(
								block,
								"thinking",
								"/content/" + ordinal + "/thinking",
								"anthropic_thinking_unusable_value",
								scalarLosses);
						if (thinking == null) {
							ordinal++;
							continue;
						}
						ObjectNode blockObj = (ObjectNode) block;
						blockObj.remove("type");
						blockObj.remove("thinking");
						blockObj.remove("signature");
						output.add(new ReasoningItem(
								null,
								List.of(new ContentPart.SummaryText(thinking, null)),
								null,
								signature,
								null,
								AnthropicBlockMetadata.sweepRemainder(blockObj)));
					}
					case "redacted_thinking" -> {
						flushText(textParts, output);
						String data = AnthropicScalarReaders.requiredText(
								block,
								"data",
								"/content/" + ordinal + "/data",
								"anthropic_redacted_thinking_data_unusable_value",
								scalarLosses);
						if (data == null) {
							ordinal++;
							continue;
						}
						ObjectNode blockObj = (ObjectNode) block;
						blockObj.remove("type");
						blockObj.remove("data");
						Map<String, JsonNode> blockMeta = AnthropicBlockMetadata.sweepRemainder(blockObj);
						Map<String, JsonNode> meta = new LinkedHashMap<>(blockMeta != null ? blockMeta : Map.of());
						meta.put("anthropic:block_type", JNF.textNode("redacted_thinking"));
						output.add(new ReasoningItem(
								null,
								List.of(),
								null,
								data,
								null,
								meta));
					}
					case "tool_use" -> {
						flushText(textParts, output);
						String wireCallId = AnthropicScalarReaders.requiredText(
								block,
								"id",
								"/content/" + ordinal + "/id",
								"anthropic_tool_use_id_unusable_value",
								scalarLosses);
						String callId = AnthropicHostedToolHelper.stripSyntheticPairingIdRecordingCollision(
								wireCallId,
								"/content/" + ordinal,
								hostedToolLosses);
						String name = AnthropicScalarReaders.requiredText(
								block,
								"name",
								"/content/" + ordinal + "/name",
								"anthropic_tool_use_name_unusable_value",
								scalarLosses);
						if (wireCallId == null || name == null) {
							ordinal++;
							continue;
						}
						JsonNode inputJson = block.get("input");
						String args = inputJson != null ? inputJson.toString() : "{}";
						ObjectNode blockObj = (ObjectNode) block;
						blockObj.remove("type");
						blockObj.remove("id");
						blockObj.remove("name");
						blockObj.remove("input");
						output.add(new FunctionCallItem(
								null, callId, name, args, ItemStatus.COMPLETED,
								AnthropicBlockMetadata.sweepRemainder(blockObj)));
					}
					case "server_tool_use", "mcp_tool_use" -> {
						flushText(textParts, output);
						String toolUseId = AnthropicScalarReaders.requiredText(
								block,
								"id",
								"/content/" + ordinal + "/id",
								"anthropic_hosted_tool_id_unusable_value",
								scalarLosses);
						if (toolUseId == null) {
							emitProviderContentPart(block, type, output);
							break;
						}
						AnthropicHostedToolHelper.PendingInvocation pending = AnthropicHostedToolHelper
								.snapshotInvocation((ObjectNode) block, ordinal, "/content/" + ordinal, hostedToolLosses);
						AnthropicHostedToolHelper.PendingInvocation displaced = pendingInvocations.put(toolUseId, pending);
						if (displaced != null && !preEmittedWebSearch.contains(displaced)) {
							// A displaced pending invocation was never paired; its raw
							// block is emitted as provider content.
							emitPendingAsProviderContentPart(displaced, output);
						}
						if ("web_search".equals(pending.toolName())) {
							// Web search pre-emits as provider-namespaced content.
							emitPendingAsProviderContentPart(pending, output);
							preEmittedWebSearch.add(pending);
						}
					}
					case "web_search_tool_result",
					 "bash_code_execution_tool_result",
					 "text_editor_code_execution_tool_result",
					 "mcp_tool_result" -> {
						flushText(textParts, output);
						String toolUseId = AnthropicScalarReaders.requiredText(
								block,
								"tool_use_id",
								"/content/" + ordinal + "/tool_use_id",
								"anthropic_hosted_tool_use_id_unusable_value",
								scalarLosses);
						AnthropicHostedToolHelper.PendingInvocation pending = toolUseId == null
								? null
								: pendingInvocations.remove(toolUseId);
						if (pending != null) {
							HostedToolCallItem merged = AnthropicHostedToolHelper.mergeToCanonical(
									pending, block, ordinal, id, "/content/" + ordinal, hostedToolLosses);
							if (merged != null) {
								if (preEmittedWebSearch.remove(pending)) {
									output.remove(output.size() - 1);
								}
								output.add(merged);
							} else {
								if (!preEmittedWebSearch.remove(pending)) {
									// A pairing that cannot be merged is emitted as-is:
									// the pending block first, then the result block.
									emitPendingAsProviderContentPart(pending, output);
								}
								emitProviderContentPart(block, type, output);
							}
						} else {
							if (!"mcp_tool_result".equals(type)) {
								hostedToolLosses.add(new LossEvent(
										"anthropic",
										null,
										"/output/" + output.size(),
										LossCategory.DROPPED,
										"anthropic_unpaired_server_tool_use",
										JNF.textNode(type),
										null,
										true,
										null,
										PathDomain.CANONICAL,
										Phase.INGEST,
										null));
							}
							emitProviderContentPart(block, type, output);
						}
					}
					default -> {
						flushText(textParts, output);
						emitProviderContentPart(block, type, output);
					}
				}
				ordinal++;
			}

			for (AnthropicHostedToolHelper.PendingInvocation pending : pendingInvocations.values()) {
				if (preEmittedWebSearch.remove(pending)) {
					continue;
				}
				if (!"mcp_tool_use".equals(pending.type())) {
					hostedToolLosses.add(new LossEvent(
							"anthropic",
							null,
							"/output/" + output.size(),
							LossCategory.DROPPED,
							"anthropic_unpaired_server_tool_use",
							JNF.textNode(pending.type()),
							null,
							true,
							null,
							PathDomain.CANONICAL,
							Phase.INGEST,
							null));
				}
				emitPendingAsProviderContentPart(pending, output);
			}
			flushText(textParts, output);
		}

		ResponseStatus status = mapStopReason(stopReasonStr);
		IncompleteDetails incompleteDetails = mapIncompleteDetails(stopReasonStr);
		Usage usage = parsedUsage;
		Map<String, JsonNode> metadata = usage != null ? collectMetadata(usageNode, hostedToolLosses) : null;
		usage = sweepUsageRemainder(usage, usageNode, serviceTier);
		metadata = addStopSequenceMetadata(metadata, stopSequenceStr);
		metadata = mergeRootCargo(metadata, wc);
		if (lossCollector != null) {
			lossCollector.addAll(hostedToolLosses);
		}

		return LlmResponse.builder()
				.id(id)
				.model(model)
				.createdAt(receivedAt)
				.createdAtProvenance(CreatedAtProvenance.RECEPTION)
				.status(status)
				.incompleteDetails(incompleteDetails)
				.output(output)
				.usage(usage)
				.serviceTier(serviceTier)
				.metadata(metadata)
				.build();
	}

	public JsonNode fromCanonical(LlmResponse response) {
		return fromCanonical(response, new java.util.ArrayList<>());
	}

	public JsonNode fromCanonical(LlmResponse response, List<LossEvent> losses) {
		if (response.error() != null) {
			return emitErrorEnvelope(response, "api_error", losses);
		}

		ObjectNode root = JNF.objectNode();
		root.put("id", response.id());
		root.put("type", "message");
		root.put("role", "assistant");
		root.put("model", response.model());

		ArrayNode content = JNF.arrayNode();
		for (Item item : response.output()) {
			switch (item) {
				case MessageItem m -> {
					for (ContentPart cp : m.content()) {
						if (cp instanceof ContentPart.OutputText ot) {
							ObjectNode block = JNF.objectNode();
							block.put("type", "text");
							block.put("text", ot.text());
							if (ot.annotations() != null && !ot.annotations().isEmpty()) {
								ArrayNode citationsArr = AnthropicCitationHelper.emitCitations(
										ot.annotations(),
										"/content/" + content.size() + "/citations",
										losses);
								if (!citationsArr.isEmpty()) {
									block.set("citations", citationsArr);
								}
							}
							AnthropicBlockMetadata.restoreRemainder(
									ot.providerMetadata(),
									block,
									"/content/" + content.size(),
									losses);
							content.add(block);
							continue;
						}
						if (cp instanceof ContentPart.Refusal rf) {
							ObjectNode block = JNF.objectNode();
							block.put("type", "text");
							block.put("text", rf.refusal());
							AnthropicBlockMetadata.restoreRemainder(
									rf.providerMetadata(),
									block,
									"/content/" + content.size(),
									losses);
							content.add(block);
							continue;
						}
						// A provider content part round-trips its original native block:
						// the `type` rides the subtype, the captured fields ride `data`.
						if (cp instanceof ContentPart.ProviderContentPart pcp
								&& "anthropic".equals(pcp.provider())) {
							ObjectNode block = JNF.objectNode();
							block.put("type", pcp.subtype());
							if (pcp.data() != null) {
								pcp.data().forEach(block::set);
							}
							content.add(block);
						}
					}
				}
				case FunctionCallItem fc -> {
					ObjectNode block = JNF.objectNode();
					block.put("type", "tool_use");
					String id = fc.callId() != null ? fc.callId() : fc.id();
					block.put("id", id != null ? id : AnthropicHostedToolHelper.pairingId(null, "/content", content.size()));
					block.put("name", fc.name());
					block.set("input", parseArgumentsJson(fc.arguments()));
					AnthropicBlockMetadata.restoreRemainder(
							fc.providerMetadata(),
							block,
							"/content/" + content.size(),
							losses);
					content.add(block);
				}
				case ReasoningItem r -> {
					ObjectNode block = JNF.objectNode();
					JsonNode blockType = r.providerMetadata() != null
							? r.providerMetadata().get("anthropic:block_type")
							: null;
					if (blockType != null
							&& blockType.isTextual()
							&& "redacted_thinking".equals(blockType.textValue())) {
						block.put("type", "redacted_thinking");
						if (r.encryptedContent() != null) {
							block.put("data", r.encryptedContent());
						}
					} else {
						String thinking = r.summary().isEmpty()
								? ""
								: ContentPart.textOf(r.summary().get(0));
						block.put("type", "thinking");
						block.put("thinking", thinking);
						if (r.encryptedContent() != null) {
							block.put("signature", r.encryptedContent());
						}
					}
					Map<String, JsonNode> reasoningMetaWc = r.providerMetadata() != null
							? new LinkedHashMap<>(r.providerMetadata())
							: null;
					if (reasoningMetaWc != null) {
						reasoningMetaWc.remove("anthropic:block_type");
					}
					AnthropicBlockMetadata.restoreRemainder(
							reasoningMetaWc,
							block,
							"/content/" + content.size(),
							losses);
					content.add(block);
				}
				case HostedToolCallItem h -> AnthropicHostedToolHelper.emitSplitBlocks(
						h, content, "/content", content.size(), losses);
				case FunctionCallOutputItem ignored -> {
				}
				case ProviderItem ignored -> {
				}
				case ItemReferenceItem ignored -> {
				}
			}
		}
		root.set("content", content);

		String stopReason = unmapStopReason(response.status(), response.output());
		if (stopReason != null) {
			root.put("stop_reason", stopReason);
		}
		if (response.status() == ResponseStatus.INCOMPLETE
				&& response.incompleteDetails() != null
				&& response.incompleteDetails().reason() != null
				&& !"max_output_tokens".equals(response.incompleteDetails().reason())) {
			losses.add(LossEvent.coerced(
					"anthropic", "/incomplete_details/reason",
					"anthropic_incomplete_reason_coerced_to_max_tokens",
					TextNode.valueOf(response.incompleteDetails().reason()),
					TextNode.valueOf("max_output_tokens"), PathDomain.CANONICAL, Phase.EGRESS));
		}
		ObjectNode usage = AnthropicUsageEmitter.emitDocument(response, losses);
		if (!usage.isEmpty()) {
			root.set("usage", usage);
		}

		AnthropicBlockMetadata.restoreRemainder(rootMetadataRemainder(response), root, "", losses);
		AnthropicResponseTransportCargo.restoreDocument(response, root, losses);
		return root;
	}

	private void flushText(List<ContentPart> textParts, List<Item> output) {
		if (!textParts.isEmpty()) {
			output.add(new MessageItem(
					null, MessageItem.Role.ASSISTANT, List.copyOf(textParts), ItemStatus.COMPLETED,
					null, null));
			textParts.clear();
		}
	}

	private void emitProviderContentPart(JsonNode block, String type, List<Item> output) {
		Map<String, JsonNode> data = new LinkedHashMap<>();
		Iterator<
			Map.Entry<String, JsonNode>
		> fields = block.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> entry = fields.next();
			if (!"type".equals(entry.getKey())) {
				data.put(entry.getKey(), entry.getValue());
			}
		}
		ContentPart.ProviderContentPart pcp = new ContentPart.ProviderContentPart(
				"anthropic", type, data, null);
		output.add(new MessageItem(
				null, MessageItem.Role.ASSISTANT, List.of(pcp), ItemStatus.COMPLETED, null, null));
	}

	/**
	 * Emits a pending hosted-tool invocation — the raw `*_tool_use` block — as a
	 * provider-namespaced content part.
	 */
	private void emitPendingAsProviderContentPart(
			AnthropicHostedToolHelper.PendingInvocation pending, List<Item> output) {
		Map<String, JsonNode> data = new LinkedHashMap<>();
		pending.rawBlock().fields().forEachRemaining(entry -> {
			if (!"type".equals(entry.getKey())) {
				data.put(entry.getKey(), entry.getValue());
			}
		});
		ContentPart.ProviderContentPart pcp = new ContentPart.ProviderContentPart(
				"anthropic", pending.type(), data, null);
		output.add(new MessageItem(
				null, MessageItem.Role.ASSISTANT, List.of(pcp), ItemStatus.COMPLETED, null, null));
	}

	private List<Item> parseRefusalContent(JsonNode content, List<LossEvent> losses) {
		List<Item> output = new java.util.ArrayList<>();
		StringBuilder refusalText = new StringBuilder();
		int ordinal = -1;
		if (content != null && content.isArray()) {
			for (JsonNode block : content) {
				ordinal++;
				String type = AnthropicScalarReaders.requiredText(
						block,
						"type",
						"/content/" + ordinal + "/type",
						"anthropic_content_block_type_unusable_value",
						AnthropicScalarReaders.collector(losses));
				if (type == null) {
					continue;
				}
				if ("text".equals(type)) {
					String text = AnthropicScalarReaders.requiredText(
							block,
							"text",
							"/content/" + ordinal + "/text",
							"anthropic_content_text_unusable_value",
							AnthropicScalarReaders.collector(losses));
					if (text != null) {
						refusalText.append(text);
					}
					if (block instanceof ObjectNode blockObj) {
						blockObj.remove("type");
						blockObj.remove("text");
						AnthropicBlockMetadata.dropRemainder(
								blockObj,
								"anthropic_unknown_field_unanchored",
								"/content/" + ordinal,
								losses);
					}
				} else if (!type.isEmpty()) {
					// Non-text blocks are kept as provider content parts.
					Map<String, JsonNode> data = new LinkedHashMap<>();
					block.fields().forEachRemaining(f -> data.put(f.getKey(), f.getValue()));
					output.add(new MessageItem(
							null, MessageItem.Role.ASSISTANT,
							List.of(new ContentPart.ProviderContentPart(
									"anthropic", type, data, null)),
							ItemStatus.COMPLETED, null, null));
				}
			}
		}
		output.add(new MessageItem(
				null, MessageItem.Role.ASSISTANT,
				List.of(new ContentPart.Refusal(refusalText.toString(), null)),
				ItemStatus.COMPLETED, null, null));
		return output;
	}

	static ObjectNode emitErrorEnvelope(LlmResponse response, String defaultType, List<LossEvent> losses) {
		ObjectNode root = JNF.objectNode();
		root.put("type", "error");
		ObjectNode err = JNF.objectNode();
		String errorType = defaultType;
		if (response.metadata() != null) {
			JsonNode typeNode = response.metadata().get("anthropic:error_type");
			if (typeNode != null && typeNode.isTextual()) {
				errorType = typeNode.textValue();
			} else {
				JsonNode httpNode = response.metadata().get("http_status_code");
				if (httpNode != null && httpNode.isIntegralNumber() && httpNode.canConvertToInt()) {
					errorType = httpStatusToAnthropicErrorType(httpNode.intValue());
				}
			}
		}
		err.put("type", errorType);
		err.put("message", response.error().message());
		AnthropicBlockMetadata.restoreRemainder(
				response.error().providerMetadata(), err, "/error", losses);
		root.set("error", err);
		AnthropicBlockMetadata.restoreRemainder(rootMetadataRemainder(response), root, "", losses);
		AnthropicResponseTransportCargo.appendErrorEnvelopeSseCargo(response, losses);
		return root;
	}

	/**
	 * Merges unrecognized root-level fields into the canonical metadata. On key
	 * collisions the already-captured entry is kept.
	 */
	private static Map<String, JsonNode> mergeRootCargo(
			@Nullable Map<String, JsonNode> metadata, ObjectNode wc) {
		Map<String, JsonNode> cargo = AnthropicBlockMetadata.sweepRemainder(wc);
		if (cargo == null || cargo.isEmpty()) {
			return metadata;
		}
		Map<String, JsonNode> result = metadata != null ? new LinkedHashMap<>(metadata) : new LinkedHashMap<>();
		cargo.forEach(result::putIfAbsent);
		return result;
	}

	private static @Nullable Map<String, JsonNode> rootMetadataRemainder(LlmResponse response) {
		if (response.metadata() == null) {
			return null;
		}
		Map<String, JsonNode> wc = new LinkedHashMap<>(response.metadata());
		wc.remove("anthropic:error_type");
		wc.remove("anthropic:cache_creation_input_tokens");
		wc.remove("anthropic:cache_creation_5m_tokens");
		wc.remove("anthropic:cache_creation_1h_tokens");
		wc.keySet().removeIf(k -> k != null
				&& k.startsWith("anthropic:server_tool_use."));
		wc.keySet().removeIf(k -> k != null
				&& k.startsWith("anthropic:sse_remainder:"));
		return wc;
	}

	private Map<String, JsonNode> addStopSequenceMetadata(
			Map<String, JsonNode> metadata, String matchedSeq) {
		if (matchedSeq == null) {
			return metadata;
		}
		Map<String, JsonNode> result = metadata != null ? new LinkedHashMap<>(metadata) : new LinkedHashMap<>();
		result.put("anthropic:stop_sequence", JNF.textNode(matchedSeq));
		return result;
	}

	private ResponseStatus mapStopReason(String stopReason) {
		if (stopReason == null) {
			return ResponseStatus.COMPLETED;
		}
		return switch (stopReason) {
			case "end_turn", "stop_sequence",
				"tool_use" -> ResponseStatus.COMPLETED;
			case "max_tokens", "pause_turn",
				"model_context_window_exceeded" -> ResponseStatus.INCOMPLETE;
			default -> ResponseStatus.COMPLETED;
		};
	}

	private static IncompleteDetails mapIncompleteDetails(String stopReason) {
		if (stopReason == null) {
			return null;
		}
		return switch (stopReason) {
			case "max_tokens" -> new IncompleteDetails(
					"max_output_tokens", null);
			default -> null;
		};
	}

	private String unmapStopReason(ResponseStatus status, List<Item> output) {
		if (containsRefusal(output)) {
			return "refusal";
		}
		if (status == ResponseStatus.INCOMPLETE) {
			return "max_tokens";
		}
		if (status == ResponseStatus.CANCELLED) {
			return "end_turn";
		}
		for (Item item : output) {
			if (item instanceof FunctionCallItem) {
				return "tool_use";
			}
		}
		return "end_turn";
	}

	private boolean containsRefusal(List<Item> output) {
		for (Item item : output) {
			if (item instanceof MessageItem message) {
				for (ContentPart part : message.content()) {
					if (part instanceof ContentPart.Refusal) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static Usage sweepUsageRemainder(Usage usage, JsonNode usageNode, ServiceTier serviceTier) {
		if (usage != null && usageNode instanceof ObjectNode usageObj) {
			usageObj.remove("input_tokens");
			usageObj.remove("output_tokens");
			usageObj.remove("cache_read_input_tokens");
			usageObj.remove("cache_creation_input_tokens");
			usageObj.remove("cache_creation");
			usageObj.remove("server_tool_use");
			if (serviceTier != null || !usageObj.path("service_tier").isTextual()) {
				usageObj.remove("service_tier");
			}
			Map<String, JsonNode> usageCargo = AnthropicBlockMetadata.sweepRemainder(usageObj);
			if (usageCargo == null) {
				return usage;
			}
			return new Usage(
					usage.inputTokens(),
					usage.outputTokens(),
					usage.totalTokens(),
					usage.inputTokensDetails(),
					usage.outputTokensDetails(),
					usage.modalityTokens(),
					usageCargo);
		}
		return usage;
	}

	/**
	 * Extracts usage leniently: a malformed usage object or required counter yields no
	 * usage at all, recorded as loss events, rather than a partial usage with made-up counts.
	 */
	private Usage mapUsage(JsonNode usageNode, Consumer<LossEvent> losses) {
		if (usageNode == null || usageNode.isNull()) {
			return null;
		}
		if (!usageNode.isObject()) {
			losses.accept(LossEvent.dropped(
					"anthropic", "/usage", "anthropic_usage_unusable_value", usageNode, PathDomain.NATIVE_SOURCE, Phase.INGEST));
			return null;
		}
		Integer in = AnthropicScalarReaders.requiredI32(
				usageNode,
				"input_tokens",
				"/usage/input_tokens",
				"anthropic_input_tokens_unusable_value",
				losses);
		Integer out = AnthropicScalarReaders.requiredI32(
				usageNode,
				"output_tokens",
				"/usage/output_tokens",
				"anthropic_output_tokens_unusable_value",
				losses);
		if (in == null || out == null) {
			return null;
		}

		Integer cached = AnthropicScalarReaders.i32(
				usageNode,
				"cache_read_input_tokens",
				"/usage/cache_read_input_tokens",
				"anthropic_cache_read_input_tokens_unusable_value",
				losses);
		OutputTokensDetails outputDetails = mapOutputTokensDetails(usageNode, losses);

		return new Usage(
				in, out, null,
				cached != null ? new InputTokensDetails(cached, 0, null) : null,
				outputDetails, null, null);
	}

	/**
	 * Maps `usage.output_tokens_details` using its `thinking_tokens` field. A details value
	 * that is not an object is dropped with a loss event. Details without `thinking_tokens`
	 * yield null; a present but malformed `thinking_tokens` is removed and the rest of the
	 * details object stays in the usage remainder. Other valid fields ride as cargo.
	 */
	private OutputTokensDetails mapOutputTokensDetails(JsonNode usageNode, Consumer<LossEvent> losses) {
		if (!(usageNode instanceof ObjectNode usageObject)) {
			return null;
		}
		JsonNode detailsNode = usageObject.get("output_tokens_details");
		if (detailsNode == null || detailsNode.isNull()) {
			return null;
		}
		if (!detailsNode.isObject()) {
			usageObject.remove("output_tokens_details");
			losses.accept(LossEvent.dropped(
					"anthropic", "/usage/output_tokens_details", "anthropic_output_tokens_details_unusable_value", detailsNode, PathDomain.NATIVE_SOURCE, Phase.INGEST));
			return null;
		}
		if (!detailsNode.has("thinking_tokens")) {
			return null;
		}
		Integer thinking = AnthropicScalarReaders.i32(
				detailsNode,
				"thinking_tokens",
				"/usage/output_tokens_details/thinking_tokens",
				"anthropic_thinking_tokens_unusable_value",
				losses);
		if (thinking == null) {
			ObjectNode remainder = ((ObjectNode) detailsNode).deepCopy();
			remainder.remove("thinking_tokens");
			if (remainder.isEmpty()) {
				usageObject.remove("output_tokens_details");
			} else {
				usageObject.set("output_tokens_details", remainder);
			}
			return null;
		}
		usageObject.remove("output_tokens_details");
		ObjectNode detailsWorkingCopy = ((ObjectNode) detailsNode).deepCopy();
		detailsWorkingCopy.remove("thinking_tokens");
		Map<String, JsonNode> cargo = AnthropicBlockMetadata.sweepRemainder(detailsWorkingCopy);
		return new OutputTokensDetails(thinking, 0, 0, 0, cargo);
	}

	private static String strictRemovedText(
			JsonNode value,
			String pointer,
			String reason,
			Consumer<LossEvent> losses,
			String fallback) {
		if (value == null || value.isNull()) {
			return fallback;
		}
		if (value.isTextual()) {
			return value.textValue();
		}
		losses.accept(LossEvent.dropped(
				"anthropic",
				pointer,
				reason,
				value,
				PathDomain.NATIVE_SOURCE,
				Phase.INGEST));
		return fallback;
	}

	private static String strictRemovedRequiredText(
			JsonNode value,
			String pointer,
			String reason,
			Consumer<LossEvent> losses,
			String fallback) {
		if (value == null) {
			return fallback;
		}
		if (value.isTextual()) {
			return value.textValue();
		}
		losses.accept(LossEvent.dropped(
				"anthropic",
				pointer,
				reason,
				value,
				PathDomain.NATIVE_SOURCE,
				Phase.INGEST));
		return fallback;
	}

	private Map<String, JsonNode> collectMetadata(JsonNode usageNode, List<LossEvent> losses) {
		if (usageNode == null || usageNode.isNull()) {
			return null;
		}
		Map<String, JsonNode> meta = null;

		if (usageNode.has("cache_creation_input_tokens")) {
			Integer value = AnthropicScalarReaders.i32(
					usageNode,
					"cache_creation_input_tokens",
					"/usage/cache_creation_input_tokens",
					"anthropic_cache_creation_input_tokens_unusable_value",
					AnthropicScalarReaders.collector(losses));
			if (value != null) {
				meta = ensureMetadata(meta);
				meta.put("anthropic:cache_creation_input_tokens", JNF.numberNode(value));
			}
		}

		JsonNode cacheCreation = usageNode.get("cache_creation");
		if (cacheCreation != null && cacheCreation.isObject()) {
			if (cacheCreation.has("ephemeral_5m_input_tokens")) {
				Integer value = AnthropicScalarReaders.i32(
						cacheCreation,
						"ephemeral_5m_input_tokens",
						"/usage/cache_creation/ephemeral_5m_input_tokens",
						"anthropic_cache_creation_5m_input_tokens_unusable_value",
						AnthropicScalarReaders.collector(losses));
				if (value != null) {
					meta = ensureMetadata(meta);
					meta.put("anthropic:cache_creation_5m_tokens", JNF.numberNode(value));
				}
			}
			if (cacheCreation.has("ephemeral_1h_input_tokens")) {
				Integer value = AnthropicScalarReaders.i32(
						cacheCreation,
						"ephemeral_1h_input_tokens",
						"/usage/cache_creation/ephemeral_1h_input_tokens",
						"anthropic_cache_creation_1h_input_tokens_unusable_value",
						AnthropicScalarReaders.collector(losses));
				if (value != null) {
					meta = ensureMetadata(meta);
					meta.put("anthropic:cache_creation_1h_tokens", JNF.numberNode(value));
				}
			}
			if (cacheCreation instanceof ObjectNode ccObj) {
				ccObj.remove("ephemeral_5m_input_tokens");
				ccObj.remove("ephemeral_1h_input_tokens");
				AnthropicBlockMetadata.dropRemainder(
						ccObj,
						"anthropic_unknown_field_unanchored",
						"/usage/cache_creation",
						losses);
			}
		}

		JsonNode serverToolUse = usageNode.get("server_tool_use");
		if (serverToolUse != null && serverToolUse.isObject()) {
			Iterator<
				Map.Entry<String, JsonNode>
			> fields = serverToolUse.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> entry = fields.next();
				JsonNode value = entry.getValue();
				if (value.isIntegralNumber() && value.canConvertToInt()) {
					meta = ensureMetadata(meta);
					meta.put(
							"anthropic:server_tool_use." + entry.getKey(),
							JNF.numberNode(value.intValue()));
				} else {
					losses.add(LossEvent.dropped(
							"anthropic", "/usage/server_tool_use/" + entry.getKey(),
							"anthropic_server_tool_use_count_unusable_value", value, PathDomain.NATIVE_SOURCE, Phase.INGEST));
				}
			}
		}

		return meta;
	}

	private Map<String, JsonNode> ensureMetadata(Map<String, JsonNode> meta) {
		return meta != null ? meta : new LinkedHashMap<>();
	}

	private String extractErrorMessage(JsonNode err, Consumer<LossEvent> losses) {
		if (err == null || err.isNull()) {
			return "Anthropic returned an error response with no error envelope";
		}
		String message = AnthropicScalarReaders.text(
				err,
				"message",
				"/error/message",
				"anthropic_error_message_unusable_value",
				losses);
		if (message != null && !message.isEmpty()) {
			return message;
		}
		String type = err.get("type") != null && err.get("type").isTextual()
				? err.get("type").textValue()
				: null;
		if (type != null && !type.isEmpty()) {
			return "Anthropic " + type + " (no message provided)";
		}
		return "Anthropic error: " + err.toString();
	}

	private static int inferAnthropicHttpStatus(String errorType) {
		return switch (errorType == null ? "" : errorType) {
			case "authentication_error" -> 401;
			case "permission_error" -> 403;
			case "rate_limit_error" -> 429;
			case "overloaded_error" -> 503;
			case "api_error" -> 500;
			default -> 400;
		};
	}

	private static String httpStatusToAnthropicErrorType(int status) {
		return switch (status) {
			case 401 -> "authentication_error";
			case 403 -> "permission_error";
			case 429 -> "rate_limit_error";
			case 503 -> "overloaded_error";
			default -> "api_error";
		};
	}

	private JsonNode parseArgumentsJson(String arguments) {
		if (arguments == null || arguments.isEmpty()) {
			return JNF.objectNode();
		}
		try {
			return mapper.readTree(arguments);
		} catch (Exception e) {
			return JNF.textNode(arguments);
		}
	}

	private static ServiceTier parseServiceTier(JsonNode usageNode, Consumer<LossEvent> losses) {
		if (usageNode == null || usageNode.isNull() || !usageNode.has("service_tier")) {
			return null;
		}
		String tier = AnthropicScalarReaders.text(
				usageNode,
				"service_tier",
				"/usage/service_tier",
				"anthropic_service_tier_unusable_value",
				losses);
		if (tier == null) {
			return null;
		}
		return switch (tier) {
			case "standard" -> ServiceTier.STANDARD;
			case "priority" -> ServiceTier.PRIORITY;
			case "batch" -> ServiceTier.BATCH;
			default -> null;
		};
	}
}
