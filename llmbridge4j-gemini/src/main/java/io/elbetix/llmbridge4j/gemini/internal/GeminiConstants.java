package io.elbetix.llmbridge4j.gemini.internal;

/**
 * Internal constants for the Gemini provider bounded context.
 *
 * <p>Container field names mirror Google's Generative Language REST API shape. Cargo keys
 * take the {@code gemini:} vocabulary prefix.
 */
public final class GeminiConstants {

  private GeminiConstants() {}

  public static final String ROLE_USER = "user";
  public static final String ROLE_MODEL = "model";

  public static final String PART_TEXT = "text";
  public static final String PART_INLINE_DATA = "inlineData";
  public static final String PART_FUNCTION_CALL = "functionCall";
  public static final String PART_FUNCTION_RESPONSE = "functionResponse";
  public static final String PART_FILE_DATA = "fileData";
  public static final String PART_EXECUTABLE_CODE = "executableCode";
  public static final String PART_CODE_EXECUTION_RESULT = "codeExecutionResult";

  public static final String FIELD_CONTENTS = "contents";
  public static final String FIELD_SYSTEM_INSTRUCTION = "systemInstruction";
  public static final String FIELD_TOOLS = "tools";
  public static final String FIELD_TOOL_CONFIG = "toolConfig";
  public static final String FIELD_GENERATION_CONFIG = "generationConfig";
  public static final String FIELD_SAFETY_SETTINGS = "safetySettings";

  /**
   * Holds the same value as GeminiCargo.PREFIX, so the gemini:-prefixed keys below follow the same
   * cargo key scheme.
   */
  public static final String META_PREFIX = "gemini:";
  public static final String META_SAFETY_RATINGS = "gemini:safety_ratings";
  public static final String META_GROUNDING_METADATA = "gemini:grounding_metadata";
  public static final String META_CITATION_METADATA = "gemini:citation_metadata";
  public static final String META_AVG_LOGPROBS = "gemini:avg_logprobs";
  public static final String META_MODEL_VERSION = "gemini:model_version";
  public static final String META_LOGPROBS_RESULT = "gemini:logprobs_result";
  /**
   * Despite its PART_ name, this is a gemini:-prefixed metadata key, not a native part field name
   * like the PART_ constants above.
   */
  public static final String PART_OR_ANNOTATIONS = "gemini:or_annotations";

  /** Gemini-specific observation key for validated-and-coerced values. */
  public static final String META_VALIDATED_COERCED = "gemini:_validated_coerced";

  /** Gemini-specific observation key listing the validated allowed function names. */
  public static final String META_VALIDATED_ALLOWED_FNS =
      "gemini:_validated_allowed_fn_names";
  public static final String META_URL_CONTEXT_METADATA =
      "gemini:url_context_metadata";
  public static final String META_BLOCK_REASON = "gemini:block_reason";
  public static final String META_FINISH_MESSAGE = "gemini:finish_message";

  /**
   * Llmbridge-namespaced key recording where the source wire put the thought signature.
   */
  public static final String META_THOUGHT_SIGNATURE_LOCATION =
      "llmbridge:gemini_thought_signature_location";

  /**
   * Treats a null or empty {@code blockReason} and both spellings of the unspecified value,
   * {@code BLOCK_REASON_UNSPECIFIED} and {@code BLOCKED_REASON_UNSPECIFIED}, as unspecified.
   */
  public static boolean isUnspecifiedBlockReason(String blockReason) {
    // The check is null-safe and case-sensitive, so "block_reason_unspecified" counts as a
    // specified reason.
    return blockReason == null
        || blockReason.isEmpty()
        || "BLOCK_REASON_UNSPECIFIED".equals(blockReason)
        || "BLOCKED_REASON_UNSPECIFIED".equals(blockReason);
  }
}
