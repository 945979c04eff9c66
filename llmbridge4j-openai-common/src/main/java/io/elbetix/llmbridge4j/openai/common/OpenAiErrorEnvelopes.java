package io.elbetix.llmbridge4j.openai.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseError;
import io.elbetix.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.elbetix.llmbridge4j.core.util.JsonErrors;
import io.elbetix.llmbridge4j.core.util.JsonPointers;
import io.elbetix.llmbridge4j.core.util.OpenWorldCargo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Parsing and emitting of the OpenAI-family error envelope
 * {@code { "error": { "message", "type", "code", "param" } }}, including the
 * {@code /error}-subtree and envelope-root wildcard cargo.
 */
public final class OpenAiErrorEnvelopes {

	/** Reason recorded when restoring {@code /error} cargo collides with an emitted field. */
	public static final String ERROR_COLLISION_REASON = "openai_error_envelope_field_collision";

	/** Reason recorded when a root cargo key collides with the envelope's metadata or root fields. */
	public static final String ROOT_COLLISION_REASON = "openai_error_envelope_root_field_collision";

	private OpenAiErrorEnvelopes() {
	}

	/**
	 * The HTTP status code the error {@code type}/{@code code} pair implies:
	 * <ul>
	 *   <li>{@code code == "invalid_api_key"} or {@code type == "authentication_error"} → 401</li>
	 *   <li>{@code type == "permission_error"} → 403</li>
	 *   <li>{@code code == "rate_limit_exceeded"} or {@code type == "rate_limit_error"} → 429</li>
	 *   <li>{@code type == "server_error"} → 500</li>
	 *   <li>otherwise → 400</li>
	 * </ul>
	 */
	public static int inferOpenAiHttpStatus(JsonNode error) {
		// Code checks run before type checks, so code "rate_limit_exceeded" with type
		// "server_error" yields 429, not 500.
		String code = textual(error.get("code"));
		if ("invalid_api_key".equals(code)) {
			return 401;
		}
		if ("rate_limit_exceeded".equals(code)) {
			return 429;
		}
		String type = textual(error.get("type"));
		if ("server_error".equals(type)) {
			return 500;
		}
		if ("rate_limit_error".equals(type)) {
			return 429;
		}
		if ("authentication_error".equals(type)) {
			return 401;
		}
		if ("permission_error".equals(type)) {
			return 403;
		}
		return 400;
	}

	private static String textual(JsonNode node) {
		// Numbers, booleans and JSON null read as null, so they never match a string check.
		return node != null && node.isTextual() ? node.textValue() : null;
	}

	/**
	 * The {@code error.type} an HTTP {@code status} implies; 503 also maps to
	 * {@code server_error}, and any other unmapped status to {@code invalid_request_error}.
	 */
	public static String httpStatusToOpenAiErrorType(int status) {
		// This is not an exact inverse of inferOpenAiHttpStatus: 503 maps to server_error, which
		// infers back as 500, and 400 or any unmapped status gives invalid_request_error.
		return switch (status) {
			case 401 -> "authentication_error";
			case 403 -> "permission_error";
			case 429 -> "rate_limit_error";
			case 500, 503 -> "server_error";
			default -> "invalid_request_error";
		};
	}

	/**
	 * Builds a FAILED {@link LlmResponse} from an error envelope: {@code error.type},
	 * {@code code} and {@code param} ride into metadata under {@code <provider>:error_*},
	 * the inferred HTTP status under {@code http_status_code}, the remainder of the error
	 * object becomes the error's cargo and the remainder of the envelope root joins the
	 * metadata. Root keys colliding with existing metadata are dropped with a loss event.
	 */
	public static LlmResponse parseErrorResponse(
			JsonNode nativeResponse, String providerPrefix, String displayName, String id, String model,
			@org.jspecify.annotations.Nullable Long createdAt, List<LossEvent> losses) {
		// Requires an object under "error". A missing one fails the reads below with
		// NullPointerException, and a non-object one fails the ObjectNode cast at the deep copy.
		JsonNode errorNode = nativeResponse.get("error");
		// Validate the modeled fields; non-textual values are recorded as losses.
		readRequiredText(errorNode, "message", providerPrefix, losses);
		JsonNode type = readRequiredText(errorNode, "type", providerPrefix, losses);
		JsonNode code = readNullableText(errorNode, "code", providerPrefix, losses);
		JsonNode param = readNullableText(errorNode, "param", providerPrefix, losses);
		String formatted = JsonErrors.formatOpenAiError(sanitizeForFormatting(errorNode), displayName);
		Map<String, JsonNode> errorMetadata = new LinkedHashMap<>();
		if (type != null) {
			errorMetadata.put(providerPrefix + ":error_type", type);
		}
		// An explicit JSON null code is a NullNode, not Java null, so it is kept in metadata and
		// can be emitted again as "code": null.
		if (errorNode.has("code") && code != null) {
			errorMetadata.put(providerPrefix + ":error_code", code);
		}
		if (errorNode.has("param") && param != null) {
			errorMetadata.put(providerPrefix + ":error_param", param);
		}
		// Inferred from the raw error node; non-textual code or type are ignored by textual(), so
		// the result matches the sanitized view.
		errorMetadata.put("http_status_code", JsonNodeFactory.instance.numberNode(inferOpenAiHttpStatus(errorNode)));
		// The unmodeled remainder of the error object becomes the error's cargo.
		ObjectNode errorWc = errorNode.deepCopy();
		errorWc.remove("message");
		errorWc.remove("type");
		errorWc.remove("code");
		errorWc.remove("param");
		Map<String, JsonNode> errorCargo = OpenWorldCargo.captureRemainder(errorWc, providerPrefix + ":");

		// id, model and the timestamp are carried by this method's parameters, so they are removed
		// from the root remainder.
		ObjectNode rootWc = nativeResponse.deepCopy();
		rootWc.remove("error");
		rootWc.remove("id");
		rootWc.remove("model");
		rootWc.remove("object");
		// The Responses wire names its timestamp "created_at"; the others use "created".
		if ("openai-responses".equals(providerPrefix)) {
			rootWc.remove("created_at");
		} else {
			rootWc.remove("created");
		}
		Map<String, JsonNode> rootCargo = OpenWorldCargo.captureRemainder(rootWc, providerPrefix + ":");
		// Root cargo joins the metadata; a key already present there is dropped with a loss event.
		if (rootCargo != null) {
			for (var entry : rootCargo.entrySet()) {
				JsonNode prior = errorMetadata.putIfAbsent(entry.getKey(), entry.getValue());
				if (prior != null) {
					// The substring strips the "<prefix>:" part of the cargo key to rebuild the
					// native root pointer. For example, a root field "error_type" would collide
					// with the stashed error type, and the stashed value wins.
					String pointer = "/" + JsonPointers.escapeSegment(
							entry.getKey().substring(providerPrefix.length() + 1));
					losses.add(LossEvent.droppedAt(providerPrefix, pointer, ROOT_COLLISION_REASON,
							entry.getValue(), PathDomain.NATIVE_SOURCE, Phase.INGEST, pointer));
				}
			}
		}

		return LlmResponse.builder()
				.id(id)
				.model(model)
				.createdAt(createdAt)
				.status(ResponseStatus.FAILED)
				.output(List.of())
				.error(formatted == null ? null : new ResponseError("error", formatted, errorCargo))
				.metadata(errorMetadata.isEmpty() ? null : errorMetadata)
				.build();
	}

	private static JsonNode readRequiredText(JsonNode owner, String field, String providerPrefix, List<LossEvent> losses) {
		JsonNode value = owner.get(field);
		if (value == null) {
			return null;
		}
		if (value.isTextual()) {
			return value;
		}
		// Absent returns null with no loss, but an explicit JSON null is non-textual here and is
		// recorded as a loss, unlike the nullable twin.
		recordUnusable(providerPrefix, field, value, losses);
		return null;
	}

	// Nullable twin: null and absent are returned as-is; only a non-textual value drops.
	private static JsonNode readNullableText(JsonNode owner, String field, String providerPrefix, List<LossEvent> losses) {
		JsonNode value = owner.get(field);
		if (value == null || value.isNull()) {
			return value;
		}
		if (value.isTextual()) {
			return value;
		}
		recordUnusable(providerPrefix, field, value, losses);
		return null;
	}

	/**
	 * A copy of the error object with the unusable modeled fields removed, so the
	 * formatted message is built only from valid values.
	 */
	private static ObjectNode sanitizeForFormatting(JsonNode errorNode) {
		// Mirrors the read* rules, so the formatter sees exactly the values accepted above.
		ObjectNode sanitized = errorNode.deepCopy();
		removeIfNotTextual(sanitized, "message");
		removeIfNotTextual(sanitized, "type");
		removeIfNotTextualOrNull(sanitized, "code");
		removeIfNotTextualOrNull(sanitized, "param");
		return sanitized;
	}

	private static void removeIfNotTextual(ObjectNode owner, String field) {
		JsonNode value = owner.get(field);
		if (value != null && !value.isTextual()) {
			owner.remove(field);
		}
	}

	private static void removeIfNotTextualOrNull(ObjectNode owner, String field) {
		JsonNode value = owner.get(field);
		if (value != null && !value.isTextual() && !value.isNull()) {
			owner.remove(field);
		}
	}

	/**
	 * Records a native-source ingest drop for an unusable {@code /error/<field>} value;
	 * the reason is derived from the provider prefix with dashes replaced by underscores.
	 */
	private static void recordUnusable(String providerPrefix, String field, JsonNode value, List<LossEvent> losses) {
		losses.add(LossEvent.dropped(
				providerPrefix,
				"/error/" + field,
				providerPrefix.replace('-', '_') + "_error_" + field + "_unusable_value",
				value,
				io.elbetix.llmbridge4j.core.fidelity.PathDomain.NATIVE_SOURCE,
				io.elbetix.llmbridge4j.core.fidelity.Phase.INGEST));
	}

	/**
	 * Emits the {@code {"error": {...}}} envelope: the {@code type} comes from the
	 * {@code error_type} metadata, else from {@code http_status_code}, else
	 * {@code invalid_request_error}; {@code param}/{@code code} are set when present in
	 * metadata. The error cargo and the remaining metadata are restored into the
	 * {@code error} object and the envelope root respectively.
	 */
	public static ObjectNode emitErrorEnvelope(LlmResponse response, String providerPrefix, List<LossEvent> losses) {
		JsonNodeFactory jnf = JsonNodeFactory.instance;
		ObjectNode root = jnf.objectNode();
		ObjectNode err = jnf.objectNode();
		// Requires response.error() to be non-null.
		err.put("message", response.error().message());
		String errorType = "invalid_request_error";
		JsonNode param = null;
		JsonNode code = null;
		Map<String, JsonNode> envelopeMetadata = response.metadata();
		if (envelopeMetadata != null) {
			JsonNode stashedType = envelopeMetadata.get(providerPrefix + ":error_type");
			// A stashed type wins over the status; a non-textual stashed type falls through to the
			// status fallback.
			if (stashedType != null && stashedType.isTextual()) {
				errorType = stashedType.asText();
			} else {
				// Fall back to the stashed HTTP status when no error type was recorded.
				JsonNode stashedStatus = envelopeMetadata.get("http_status_code");
				if (stashedStatus != null && stashedStatus.canConvertToInt()) {
					errorType = httpStatusToOpenAiErrorType(stashedStatus.asInt());
				}
			}
			param = envelopeMetadata.get(providerPrefix + ":error_param");
			code = envelopeMetadata.get(providerPrefix + ":error_code");
		}
		err.put("type", errorType);
		// Values are set as stored, so a stored JSON null is emitted as an explicit null.
		if (param != null) {
			err.set("param", param);
		}
		if (code != null) {
			err.set("code", code);
		}
		// Restore the unmodeled remainder of the `error` object.
		OpenWorldCargo.restoreRemainder(response.error().providerMetadata(), providerPrefix + ":", err, providerPrefix, ERROR_COLLISION_REASON, "/error", losses);
		root.set("error", err);
		// The root residual is the metadata minus the error_* keys.
		Map<String, JsonNode> metaWc = envelopeMetadata != null ? new LinkedHashMap<>(envelopeMetadata) : null;
		if (metaWc != null) {
			metaWc.remove(providerPrefix + ":error_type");
			metaWc.remove(providerPrefix + ":error_code");
			metaWc.remove(providerPrefix + ":error_param");
		}
		OpenWorldCargo.restoreRemainder(metaWc, providerPrefix + ":", root, providerPrefix, ROOT_COLLISION_REASON, "", losses);
		return root;
	}
}
