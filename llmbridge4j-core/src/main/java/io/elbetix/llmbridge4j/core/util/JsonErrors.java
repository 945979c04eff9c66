package io.elbetix.llmbridge4j.core.util;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Helpers for formatting provider error objects and Jackson validation failures into diagnostic strings,
 * including JSON-Pointer rendering of Jackson error paths.
 *
 * <p>Pure utility class — no instances.
 */
public final class JsonErrors {

    private JsonErrors() {
        // Non-instantiable utility class.
    }

    /**
     * Extract a node's text value, or {@code ""} when the node is {@code null}, missing, or JSON {@code null}.
     *
     * @param node the node to read; may be {@code null}, missing, or {@code isNull()} — every
     *             such case yields the empty string
     * @return the node's {@code asText("")} value, or {@code ""}
     */
    public static String safeText(JsonNode node) {
        // Missing and JSON-null nodes are caught before asText, so all three absent forms give "".
        return (node == null || node.isMissingNode() || node.isNull()) ? "" : node.asText("");
    }

    /**
     * Format an OpenAI-shape {@code error} object (one that carries {@code message}/{@code type}
     * /{@code code} fields) into a diagnostic string, with this precedence:
     * <ol>
     *   <li>{@code message} present → return it verbatim.</li>
     *   <li>{@code type} and {@code code} both present → {@code
     *       "<provider> <type> (<code>)"}.</li>
     *   <li>{@code type} only → {@code "<provider> <type>"}.</li>
     *   <li>{@code code} only → {@code "<provider> <code>"}.</li>
     *   <li>Neither → {@code "<provider> error: " + err.toString()}.</li>
     * </ol>
     *
     * @param err           the OpenAI-shape {@code error} object; non-null
     * @param providerLabel the provider short name used as the diagnostic prefix when no {@code message}
     *                      field is present
     * @return the formatted diagnostic string
     */
    public static String formatOpenAiError(JsonNode err, String providerLabel) {
        // path() returns a missing node rather than null for an absent field, which safeText maps
        // to "".
        String message = safeText(err.path("message"));
        // An empty message string counts as absent and falls through to type and code.
        if (!message.isEmpty()) return message;
        String type = safeText(err.path("type"));
        String code = safeText(err.path("code"));
        // e.g. label "p", type "rate_limit", code "429" gives "p rate_limit (429)".
        if (!type.isEmpty() && !code.isEmpty()) return providerLabel + " " + type + " (" + code + ")";
        if (!type.isEmpty()) return providerLabel + " " + type;
        if (!code.isEmpty()) return providerLabel + " " + code;
        // Falls back to the whole serialized error object so the detail is kept when no known
        // field is set.
        return providerLabel + " error: " + err.toString();
    }

    /**
     * Prefix {@code description} with {@code "<jsonPointer>: "} when {@code jsonPointer} is
     * non-empty; return {@code description} unchanged otherwise.
     *
     * @param jsonPointer pointer to the offending node, or {@code null} / empty when there is none
     * @param description the human-readable diagnostic
     * @return the formatted diagnostic
     */
    public static String withPath(String jsonPointer, String description) {
        // Null and empty pointers both mean no path; the description is then returned as is.
        return (jsonPointer == null || jsonPointer.isEmpty())
            ? description
            : jsonPointer + ": " + description;
    }

    /**
     * Extract a JSON-Pointer-style path from a {@link JsonMappingException}.
     *
     * <p>Field-name steps render as escaped segments ({@code ~} → {@code ~0}, {@code /} → {@code ~1});
     * array-index steps render as bare numerals, e.g. {@code /events/0/kind}.
     *
     * @param t the throwable to inspect
     * @return the JSON-Pointer rendering of the failure path, or {@code null} when the throwable is not a
     *         {@link JsonMappingException} or carries no path
     */
    public static String extractJacksonPath(Throwable t) {
        if (t instanceof JsonMappingException jme) {
            var out = new StringBuilder();
            // getPath() lists references from the outermost property down to the failing one,
            // giving a root-to-leaf pointer.
            for (var r : jme.getPath()) {
                // A reference with neither a field name nor a non-negative index adds no segment.
                if (r.getFieldName() != null) {
                    out.append('/').append(escapePointerSegment(r.getFieldName()));
                } else if (r.getIndex() >= 0) {
                    out.append('/').append(r.getIndex());
                }
            }
            // A path with no usable segments maps to null, not "", so callers can tell "no path"
            // apart.
            return out.length() == 0 ? null : out.toString();
        }
        return null;
    }

    /**
     * JSON-Pointer segment escaping: {@code ~} → {@code ~0}, {@code /} → {@code ~1}.
     * Order matters — escape tilde first so the slash-replacement doesn't emit tildes that the
     * tilde-pass would re-escape.
     */
    static String escapePointerSegment(String segment) {
        // Returns the same instance when nothing needs escaping.
        if (segment.indexOf('~') < 0 && segment.indexOf('/') < 0) return segment;
        // e.g. "a/b~c" becomes "a~1b~0c"; in the opposite order the "~" from "~1" would be
        // re-escaped into "~01".
        return segment.replace("~", "~0").replace("/", "~1");
    }

    /**
     * Render the {@code path: message} form for a validation failure — composition of
     * {@link #extractJacksonPath} and {@link #withPath}. Returns the bare message when no path is available.
     * Only the first line of the message is kept; the simple class name stands in for a {@code null} message.
     *
     * @param t the throwable to format
     * @return {@code "<path>: <first-line-of-msg>"} when a path is present, otherwise
     *         {@code "<first-line-of-msg>"}
     */
    public static String formatValidationError(Throwable t) {
        String path = extractJacksonPath(t);
        // The class simple name stands in for a null message, so msg is never null below.
        String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        // Jackson messages can span several lines; keep only the first.
        int nl = msg.indexOf('\n');
        if (nl >= 0) msg = msg.substring(0, nl);
        // extractJacksonPath gives null rather than "" for no path, so withPath here always
        // prefixes.
        return path != null ? withPath(path, msg) : msg;
    }
}
