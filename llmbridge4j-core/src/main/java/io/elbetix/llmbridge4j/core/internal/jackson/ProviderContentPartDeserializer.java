/*
 * Builds a ContentPart.ProviderContentPart from a buffered JSON tree. The type string is split at
 * its first colon into provider and subtype, every field except type and provider_metadata is kept
 * in data in wire order, and provider_metadata is copied into its own map. Unlike the Item path, a
 * type without a colon is accepted rather than rejected.
 */
package io.elbetix.llmbridge4j.core.internal.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Type-aware deserializer for {@link ContentPart.ProviderContentPart}.
 *
 * <p>Extracts {@code provider} and {@code subtype} from the colon separator in the
 * {@code type} wire field (e.g. {@code "anthropic:thinking"} →
 * {@code provider="anthropic", subtype="thinking"}), collects remaining fields into
 * {@code data}, and reads {@code provider_metadata} into
 * {@code Map<String, JsonNode>}.
 */
public final class ProviderContentPartDeserializer
    extends StdDeserializer<ContentPart.ProviderContentPart>
{

    private static final long serialVersionUID = 1L;
    /**
     * id is not reserved here, unlike in the Item counterpart, so an id field stays inside data.
     */
    private static final Set<String> RESERVED_FIELDS = Set.of("type", "provider_metadata");

    public ProviderContentPartDeserializer() {
        super(ContentPart.ProviderContentPart.class);
    }

    @Override
    public ContentPart.ProviderContentPart deserialize(JsonParser parser, DeserializationContext ctxt)
        throws IOException
    {
        JsonNode node = ctxt.readTree(parser);

        // path plus asText("") turns a missing or null type into "", which yields an empty
        // provider and an empty subtype instead of an exception.
        String type = node.path("type").asText("");
        String provider;
        String subtype;
        int colonIdx = type.indexOf(':');
        // For example, "vendor:thinking" gives "vendor" and "thinking", while "a:b:c" gives "a"
        // and "b:c".
        if (colonIdx >= 0) {
            provider = type.substring(0, colonIdx);
            subtype = type.substring(colonIdx + 1);
        } else {
            // Without a colon, the whole type becomes the subtype, so "thinking" gives provider ""
            // and subtype "thinking".
            provider = "";
            subtype = type;
        }

        Map<String, JsonNode> data = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            if (!RESERVED_FIELDS.contains(entry.getKey())) {
                data.put(entry.getKey(), entry.getValue());
            }
        }

        // This stays null unless provider_metadata is a JSON object; any other shape is dropped,
        // and because the field is reserved it does not appear in data either.
        Map<String, JsonNode> providerMetadata = null;
        JsonNode pmNode = node.get("provider_metadata");
        if (pmNode != null && pmNode.isObject()) {
            providerMetadata = new LinkedHashMap<>();
            Iterator<Map.Entry<String, JsonNode>> pmFields = pmNode.fields();
            while (pmFields.hasNext()) {
                Map.Entry<String, JsonNode> entry = pmFields.next();
                providerMetadata.put(entry.getKey(), entry.getValue());
            }
        }

        return new ContentPart.ProviderContentPart(provider, subtype, data, providerMetadata);
    }
}
