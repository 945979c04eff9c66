/*
 * Deserializes a polymorphic Item by first reading the whole JSON object into a tree and then
 * choosing the concrete class from its type string. Eleven exact type names are rebound from that
 * same tree to their typed model classes. Any other type goes to deserializeProviderItem, which
 * requires a colon, splits the type into provider and subtype, and packs the id, the non-reserved
 * fields and a copy of provider_metadata into a generic ProviderItem. Because the tree is buffered
 * first, the type field may appear anywhere in the object, not only first.
 */
package io.elbetix.llmbridge4j.core.internal.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import io.elbetix.llmbridge4j.core.or.v1.model.CodeInterpreterCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpApprovalRequestItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpApprovalResponseItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.McpListToolsItem;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ProviderItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;
import io.elbetix.llmbridge4j.core.or.v1.model.WebSearchCallItem;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Deserializer for {@link Item}'s {@code type} discriminator.
 *
 * <p>Dispatches by eagerly parsing the tree, switching on the {@code type} field, and
 * deserializing the node into the matching typed model; any other type containing a
 * {@code provider:subtype} separator maps to {@link ProviderItem}.
 */
public final class ItemTypeResolver extends StdDeserializer<Item> {

    private static final long serialVersionUID = 1L;

    /**
     * These fields are left out of ProviderItem data because each has its own constructor
     * argument.
     */
    private static final Set<String> PROVIDER_ITEM_RESERVED_FIELDS = Set.of(
        "type", "id", "provider_metadata"
    );

    public ItemTypeResolver() {
        super(Item.class);
    }

    @Override
    public Item deserialize(JsonParser parser, DeserializationContext ctxt)
        throws IOException
    {
        // Buffering the whole object lets the same node be read twice: once for type and once for
        // the typed model.
        JsonNode node = ctxt.readTree(parser);
        JsonNode typeNode = node.get("type");
        // A missing type or a JSON null type fails with IllegalArgumentException rather than a
        // Jackson exception. Other non-text values pass this check; for example an object yields
        // "" from asText and later fails as an unknown type.
        if (typeNode == null || typeNode.isNull()) {
            throw new IllegalArgumentException("Item JSON is missing required 'type' field");
        }
        // asText stringifies scalars, so a numeric type 5 becomes "5" and falls through to the
        // provider path, which then rejects it for lacking a colon.
        String type = typeNode.asText();
        return switch (type) {
            // readTreeAsValue rebinds the already buffered node, so the typed model also receives
            // the type field.
            case "message" -> ctxt.readTreeAsValue(node, MessageItem.class);
            case "function_call" -> ctxt.readTreeAsValue(node, FunctionCallItem.class);
            case "function_call_output" -> ctxt.readTreeAsValue(node, FunctionCallOutputItem.class);
            case "reasoning" -> ctxt.readTreeAsValue(node, ReasoningItem.class);
            case "item_reference" -> ctxt.readTreeAsValue(node, ItemReferenceItem.class);
            case "web_search_call" -> ctxt.readTreeAsValue(node, WebSearchCallItem.class);
            case "code_interpreter_call" -> ctxt.readTreeAsValue(node, CodeInterpreterCallItem.class);
            case "mcp_call" -> ctxt.readTreeAsValue(node, McpCallItem.class);
            case "mcp_list_tools" -> ctxt.readTreeAsValue(node, McpListToolsItem.class);
            case "mcp_approval_request" -> ctxt.readTreeAsValue(node, McpApprovalRequestItem.class);
            case "mcp_approval_response" -> ctxt.readTreeAsValue(node, McpApprovalResponseItem.class);
            default -> deserializeProviderItem(node, type);
        };
    }

    private ProviderItem deserializeProviderItem(JsonNode node, String type) {
        // Only the first colon splits: "x:a:b" gives provider "x" and subtype "a:b", and ":a"
        // gives an empty provider.
        int colonIdx = type.indexOf(':');
        if (colonIdx < 0) {
            throw new IllegalArgumentException("Unknown Item type: " + type);
        }
        String provider = type.substring(0, colonIdx);
        String subtype = type.substring(colonIdx + 1);

        JsonNode idNode = node.get("id");
        // An absent or JSON null id becomes null; a non-text id is stringified, so 42 becomes
        // "42".
        String id = idNode != null && !idNode.isNull() ? idNode.asText() : null;

        // LinkedHashMap keeps the fields in wire order; the values are the same node instances as
        // in the tree, not copies.
        Map<String, JsonNode> data = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            if (!PROVIDER_ITEM_RESERVED_FIELDS.contains(entry.getKey())) {
                data.put(entry.getKey(), entry.getValue());
            }
        }
        Map<String, JsonNode> providerMetadata = readProviderMetadata(node);
        return new ProviderItem(id, provider, subtype, data, providerMetadata);
    }

    /**
     * Returns null, not an empty map, when provider_metadata is missing or is not an object, so an
     * array or string value is dropped. Otherwise it returns a field-ordered map that shares its
     * node values with the tree.
     */
    private static Map<String, JsonNode> readProviderMetadata(JsonNode node) {
        JsonNode pmNode = node.get("provider_metadata");
        if (pmNode == null || !pmNode.isObject()) {
            return null;
        }
        Map<String, JsonNode> providerMetadata = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> pmFields = pmNode.fields();
        while (pmFields.hasNext()) {
            Map.Entry<String, JsonNode> entry = pmFields.next();
            providerMetadata.put(entry.getKey(), entry.getValue());
        }
        return providerMetadata;
    }
}
