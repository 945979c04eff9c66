package io.elbetix.llmbridge4j.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.elbetix.llmbridge4j.core.or.v1.model.MetadataCarrier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Tool-choice directive on a {@link ChatRequest}.
 *
 * <p>{@code tool_choice} is a union of a string literal
 * ({@code "auto"} | {@code "none"} | {@code "required"}) and an object tagged by its
 * {@code type} discriminator:
 *
 * <ul>
 *   <li>{@code {"type":"function","name":...}} — {@link Named}.</li>
 *   <li>{@code {"type":"allowed_tools","tools":[...],"mode":...}} — {@link AllowedTools}.</li>
 *   <li>{@code {"type":"hosted_tool","name":...}} — {@link Hosted}.</li>
 * </ul>
 *
 * <p>The string literals map to their object-shape counterparts: {@code "auto"} → {@link Auto},
 * {@code "none"} → {@link None}, {@code "required"} → {@link Required}. Both encodings reach the
 * same Java instance after deserialization, while every record carries an independent
 * {@code providerMetadata} bag so per-variant extension data is preserved across the round trip.
 */
@JsonSerialize(using = ToolChoice.Serializer.class)
@JsonDeserialize(using = ToolChoice.Deserializer.class)
public sealed interface ToolChoice extends MetadataCarrier
		permits ToolChoice.Auto, ToolChoice.None, ToolChoice.Required, ToolChoice.Named,
				ToolChoice.AllowedTools, ToolChoice.Hosted {

	/** String literal {@code auto} — the model decides. */
	record Auto(@JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
			implements ToolChoice {
		/**
		 * A null map stays null rather than becoming empty, because the serializer writes the bare
		 * string "auto" only when the metadata is null. An empty map produces the object form.
		 */
		public Auto {
			providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
		}
	}

	/** String literal {@code none} — disable tool calling. */
	record None(@JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
			implements ToolChoice {
		/**
		 * Null stays null so that serialization can emit the bare string "none".
		 */
		public None {
			providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
		}
	}

	/** String literal {@code required} — the model must call a tool. */
	record Required(@JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
			implements ToolChoice {
		/**
		 * Null stays null so that serialization can emit the bare string "required".
		 */
		public Required {
			providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
		}
	}

	/** Force a specific function by name: {@code {"type":"function","name":"<name>"}}. */
	record Named(String name,
			@JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
			implements ToolChoice {
		public Named {
			providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
		}
	}

	/**
	 * Constrain the model to a subset of tools.
	 * {@code {"type":"allowed_tools","tools":[...],"mode":...}}.
	 *
	 * @param tools list of named-function tool entries; only {@code type="function"} entries
	 *             are preserved in this model — entries with any other type are dropped on
	 *             deserialization
	 * @param mode optional enforcement mode
	 */
	record AllowedTools(
			List<Named> tools,
			@Nullable Mode mode,
			@JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
			implements ToolChoice {

		public AllowedTools {
			// Missing tools become an empty list. List.copyOf also rejects null entries and makes
			// the list unmodifiable, so later changes to the caller's list do not show through.
			tools = tools == null ? List.of() : List.copyOf(tools);
			providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
		}

		public enum Mode {
			@JsonProperty("auto") AUTO,
			@JsonProperty("required") REQUIRED,
			@JsonProperty("none") NONE
		}
	}

	/**
	 * The hosted-tool names accepted as bare strings. The deserializer maps such a string to
	 * {@link Hosted} and rejects any other unknown string value.
	 */
	Set<String> KNOWN_HOSTED_TOOL_NAMES = Set.of(
			"web_search",
			"file_search",
			"code_interpreter",
			"computer_use_preview",
			"image_generation",
			"mcp");

	/**
	 * Force the model to invoke a hosted (built-in) tool. JSON form mirrors {@link Named}:
	 * {@code {"type":"hosted_tool","name":"web_search"}}. The object form accepts any
	 * {@code name}; the bare-string form only accepts {@link #KNOWN_HOSTED_TOOL_NAMES}.
	 * Serialization always emits the object form.
	 */
	record Hosted(String name,
			@JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata)
			implements ToolChoice {
		public Hosted {
			providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
		}
	}

	/**
	 * True when this tool-choice forces the model to actually call a tool — that is, the caller
	 * has opted into "tool calls or nothing" semantics. {@link Required}, {@link Named},
	 * {@link Hosted}, and {@link AllowedTools} with {@code mode == REQUIRED} all satisfy this.
	 * {@link Auto} (model decides free text vs tool call), {@link None} (tool calling
	 * disabled), and {@link AllowedTools} with {@code mode ∈ {AUTO, NONE, null}} do not.
	 */
	default boolean forcesTool() {
		// An AllowedTools with a null mode does not force a tool. Only an explicit REQUIRED does.
		return switch (this) {
			case Required ignored -> true;
			case Named ignored -> true;
			case Hosted ignored -> true;
			case AllowedTools at -> at.mode() == AllowedTools.Mode.REQUIRED;
			default -> false;
		};
	}

	final class Serializer extends JsonSerializer<ToolChoice> {

		@Override
		public void serialize(ToolChoice value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			// Switch-exhaustive on the sealed hierarchy: the compiler enforces that every permitted
			// variant is handled, so adding a new variant to the sealed interface fails compilation
			// here until the new branch is added.
			switch (value) {
				// Auto, None and Required round-trip as bare strings when they have no metadata.
				// An input of {"type":"auto"} with no provider_metadata comes back out as "auto".
				case Auto auto -> writeValueVariant(gen, serializers, "auto", auto.providerMetadata());
				case ToolChoice.None none -> writeValueVariant(gen, serializers, "none", none.providerMetadata());
				case Required required -> writeValueVariant(gen, serializers, "required", required.providerMetadata());
				case Named named -> {
					gen.writeStartObject();
					gen.writeStringField("type", "function");
					gen.writeStringField("name", named.name());
					writeProviderMetadata(gen, serializers, named.providerMetadata());
					gen.writeEndObject();
				}
				case AllowedTools at -> {
					gen.writeStartObject();
					gen.writeStringField("type", "allowed_tools");
					gen.writeArrayFieldStart("tools");
					// Only each entry's name is written, under type "function". A Named's own
					// provider_metadata inside the list is never serialized.
					for (var t : at.tools()) {
						gen.writeStartObject();
						gen.writeStringField("type", "function");
						gen.writeStringField("name", t.name());
						gen.writeEndObject();
					}
					gen.writeEndArray();
					// A null mode omits the field. The deserializer maps a missing or unrecognized
					// mode back to null, so "mode":"xyz" silently disappears after a round trip.
					if (at.mode() != null) {
						gen.writeStringField("mode", switch (at.mode()) {
							case AUTO -> "auto";
							case REQUIRED -> "required";
							case NONE -> "none";
						});
					}
					writeProviderMetadata(gen, serializers, at.providerMetadata());
					gen.writeEndObject();
				}
				case Hosted hosted -> {
					gen.writeStartObject();
					gen.writeStringField("type", "hosted_tool");
					gen.writeStringField("name", hosted.name());
					writeProviderMetadata(gen, serializers, hosted.providerMetadata());
					gen.writeEndObject();
				}
			}
		}

		/**
		 * Emit a ToolChoice variant as a bare string when it has nothing worth carrying, and as
		 * a {@code {"type": "...", "provider_metadata": {...}}} object otherwise.
		 */
		private static void writeValueVariant(
				JsonGenerator gen,
				SerializerProvider serializers,
				String type,
				@Nullable Map<String, JsonNode> providerMetadata) throws IOException {
			// Only null selects the string form. An empty map is not null, so it yields
			// {"type":"auto","provider_metadata":{}}.
			if (providerMetadata == null) {
				gen.writeString(type);
				return;
			}
			gen.writeStartObject();
			gen.writeStringField("type", type);
			writeProviderMetadata(gen, serializers, providerMetadata);
			gen.writeEndObject();
		}

		private static void writeProviderMetadata(
				JsonGenerator gen,
				SerializerProvider serializers,
				@Nullable Map<String, JsonNode> providerMetadata) throws IOException {
			if (providerMetadata == null) {
				return;
			}
			gen.writeFieldName("provider_metadata");
			serializers.defaultSerializeValue(providerMetadata, gen);
		}
	}

	final class Deserializer extends JsonDeserializer<ToolChoice> {

		@Override
		public ToolChoice deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			JsonToken token = p.currentToken();
			if (token == JsonToken.VALUE_STRING) {
				String v = p.getValueAsString();
				return switch (v) {
					case "auto" -> new Auto(null);
					case "none" -> new ToolChoice.None(null);
					case "required" -> new Required(null);
					// A bare hosted name such as "web_search" becomes Hosted("web_search", null).
					// It is re-serialized as {"type":"hosted_tool","name":"web_search"}, not as
					// the original string. Other strings go to handleWeirdStringValue, which
					// throws unless a registered problem handler supplies a value.
					default -> KNOWN_HOSTED_TOOL_NAMES.contains(v)
							? new Hosted(v, null)
							: (ToolChoice) ctxt.handleWeirdStringValue(
									handledType(),
									v,
									"ToolChoice string must be one of auto|none|required or a known hosted-tool name");
				};
			}
			if (token == JsonToken.START_OBJECT) {
				// readTree consumes the whole object, leaving the parser on its closing token as
				// Jackson expects. A missing or non-text type becomes "" and falls to the
				// rejection branch.
				JsonNode node = ctxt.readTree(p);
				String type = node.path("type").asText("");
				return switch (type) {
					case "auto" -> new Auto(readProviderMetadata(node));
					case "none" -> new ToolChoice.None(readProviderMetadata(node));
					case "required" -> new Required(readProviderMetadata(node));
					// A missing name becomes "" rather than null. No check is made that it is
					// non-empty.
					case "function" -> new Named(node.path("name").asText(""), readProviderMetadata(node));
					case "allowed_tools" -> parseAllowedTools(node);
					case "hosted_tool" -> new Hosted(node.path("name").asText(""), readProviderMetadata(node));
					// The reported token is START_OBJECT, even though the problem is the type
					// value. The message carries the actual type.
					default -> (ToolChoice) ctxt.handleUnexpectedToken(
							handledType(),
							token,
							p,
							"ToolChoice object must have type=auto|none|required|function|allowed_tools|hosted_tool; got type=%s",
							type);
				};
			}
			// Any other token (null, number, boolean, array) is rejected rather than mapped to a default.
			return (ToolChoice) ctxt.handleUnexpectedToken(
					handledType(),
					token,
					p,
					"ToolChoice must be a JSON string or object per the OpenResponses spec; got %s",
					token);
		}

		private AllowedTools parseAllowedTools(JsonNode node) {
			List<Named> tools = new ArrayList<>();
			JsonNode toolsNode = node.get("tools");
			if (toolsNode != null && toolsNode.isArray()) {
				for (JsonNode t : toolsNode) {
					// Entries whose type is not "function" are skipped without error. Each entry's
					// own provider_metadata is ignored, because Named is built with null.
					if ("function".equals(t.path("type").asText(""))) {
						tools.add(new Named(t.path("name").asText(""), null));
					}
				}
			}
			// An absent or unrecognized mode yields null instead of failing, which forcesTool
			// treats as not forcing.
			AllowedTools.Mode parsedMode = switch (node.path("mode").asText("")) {
				case "auto" -> AllowedTools.Mode.AUTO;
				case "required" -> AllowedTools.Mode.REQUIRED;
				case "none" -> AllowedTools.Mode.NONE;
				default -> null;
			};
			return new AllowedTools(tools, parsedMode, readProviderMetadata(node));
		}

		private static @Nullable Map<String, JsonNode> readProviderMetadata(JsonNode node) {
			JsonNode pmNode = node.get("provider_metadata");
			// A provider_metadata that is JSON null, a string or an array is treated as absent.
			// Object fields are copied in document order.
			if (pmNode == null || !pmNode.isObject()) {
				return null;
			}
			Map<String, JsonNode> providerMetadata = new LinkedHashMap<>();
			pmNode.fields().forEachRemaining(e -> providerMetadata.put(e.getKey(), e.getValue()));
			return providerMetadata;
		}
	}
}
