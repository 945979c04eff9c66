/*
 * Represents function output as one of two sealed variants: Text for a plain string and Parts for
 * a list of content parts. @JsonValue makes each variant serialise as its bare payload with no
 * wrapper object. The nested Deserializer picks the variant from the first JSON token. asText
 * flattens either form to one string, so callers need not care which shape arrived.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.List;

/**
 * The output of a function call: either a plain string or a list of content parts. On the wire
 * the first is a JSON string and the second a JSON array.
 */
@JsonDeserialize(using = FunctionCallOutputValue.Deserializer.class)
public sealed interface FunctionCallOutputValue permits FunctionCallOutputValue.Text, FunctionCallOutputValue.Parts {

    /**
     * The output as one string: the text itself, or the text of the text-bearing parts joined in
     * order, with media parts skipped.
     */
    String asText();

    static FunctionCallOutputValue of(String text) {
        return new Text(text);
    }

    static FunctionCallOutputValue of(List<ContentPart> parts) {
        return new Parts(parts);
    }

    record Text(@JsonValue String value) implements FunctionCallOutputValue {
        @Override
        public String asText() {
            return value;
        }
    }

    record Parts(@JsonValue List<ContentPart> parts) implements FunctionCallOutputValue {
        public Parts {
            // List.copyOf makes an unmodifiable copy and throws on a null list or a null element,
            // so later edits to the caller's list do not show here.
            parts = List.copyOf(parts);
        }

        @Override
        public String asText() {
            StringBuilder sb = new StringBuilder();
            for (ContentPart part : parts) {
                // textOf yields null for parts without text, such as media; they add nothing, so a
                // list holding only media parts gives an empty string.
                String text = ContentPart.textOf(part);
                if (text != null) {
                    sb.append(text);
                }
            }
            // Parts are joined with no separator: text parts "a" and "b" give "ab".
            return sb.toString();
        }
    }

    /**
     * A JSON string becomes Text and a JSON array becomes Parts. Any other token is refused.
     */
    final class Deserializer extends JsonDeserializer<FunctionCallOutputValue> {
        @Override
        public FunctionCallOutputValue deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The parser sits on the value's first token, so a string is taken whole with getText.
            if (p.currentToken() == JsonToken.VALUE_STRING) {
                return new Text(p.getText());
            }
            if (p.currentToken() == JsonToken.START_ARRAY) {
                // An array goes back to Jackson to read as a List of ContentPart, so each element
                // passes through ContentPart's own deserialisation.
                List<ContentPart> parts = ctxt.readValue(p,
                        ctxt.getTypeFactory().constructCollectionType(List.class, ContentPart.class));
                return new Parts(parts);
            }
            // Numbers, objects and booleans fall through here; handleUnexpectedToken reports the
            // mismatch for this target type.
            return (FunctionCallOutputValue) ctxt.handleUnexpectedToken(FunctionCallOutputValue.class, p);
        }
    }
}
