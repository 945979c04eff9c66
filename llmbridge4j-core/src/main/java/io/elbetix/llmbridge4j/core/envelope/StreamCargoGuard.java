/*
 * Strips relay cargo from the JSON payloads of "data" lines in a native stream element emitted in
 * the response direction. guard splits the element into lines and passes through non-data lines,
 * the [DONE] sentinel and payloads that mayContainCargo rules out. It parses the rest with Jackson
 * and replaces a line only when RelayCargo.strip changed its tree. The GuardResult holds one of
 * three outcomes: the unchanged element with no loss, a rebuilt element with a
 * "stream_cargo_stripped" loss, or no element with a "stream_cargo_suspect_dropped" loss.
 * mayContainCargo leans toward true, so only payloads it clears skip parsing.
 */
package io.elbetix.llmbridge4j.core.envelope;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.deployment.EmissionDirection;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.util.RelayCargo;

import org.jspecify.annotations.Nullable;

final class StreamCargoGuard {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private StreamCargoGuard() {}

    /**
     * A null element means the whole element is dropped; a null lossEvent means the element is
     * returned untouched.
     */
    record GuardResult(@Nullable String element, @Nullable LossEvent lossEvent) {}

    static GuardResult guard(String element, String sourceProviderId) {
        // Trailing newlines are counted and re-appended after a rewrite so the event terminator
        // survives. For example, "data: {...}\n\n" gives a count of 2 and one content line.
        int trailingNewlines = 0;
        for (int i = element.length() - 1; i >= 0 && element.charAt(i) == '\n'; i--) {
            trailingNewlines++;
        }
        String content = trailingNewlines > 0 ? element.substring(0, element.length() - trailingNewlines) : element;
        // Limit -1 keeps empty interior lines, so rejoining with '\n' restores the original
        // layout.
        String[] lines = content.split("\n", -1);
        boolean modified = false;
        String[] outputLines = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int colonIdx = line.indexOf(':');
            if (colonIdx < 0) {
                outputLines[i] = line;
                continue;
            }
            String field = line.substring(0, colonIdx);
            // The field is the text before the first colon and must equal "data" exactly. Lines
            // such as "event:" or comment lines starting with ':' pass through.
            if (!field.equals("data")) {
                outputLines[i] = line;
                continue;
            }
            String afterColon = line.substring(colonIdx + 1);
            String payload;
            String prefix;
            // Only one leading space belongs to the separator; the chosen prefix is reused so a
            // rewritten line keeps its original form.
            if (afterColon.startsWith(" ")) {
                payload = afterColon.substring(1);
                prefix = "data: ";
            } else {
                payload = afterColon;
                prefix = "data:";
            }
            // The sentinel is not JSON, so it is excluded before the cargo scan and parse.
            if (payload.equals("[DONE]")) {
                outputLines[i] = line;
                continue;
            }
            if (!mayContainCargo(payload)) {
                outputLines[i] = line;
                continue;
            }
            JsonNode parsed;
            try {
                parsed = MAPPER.readTree(payload);
            } catch (Exception e) {
                // A suspect payload that cannot be parsed is dropped as a whole.
                LossEvent loss = new LossEvent(
                        sourceProviderId,
                        null,
                        null,
                        LossCategory.DROPPED,
                        "stream_cargo_suspect_dropped",
                        null,
                        null,
                        false,
                        null,
                        PathDomain.NATIVE_SOURCE,
                        Phase.EGRESS,
                        null);
                // One unparsable suspect line drops the entire element, including its other lines,
                // and stops processing at once.
                return new GuardResult(null, loss);
            }
            // Arrays and scalars are left as written; only objects are stripped.
            if (parsed == null || !parsed.isObject()) {
                outputLines[i] = line;
                continue;
            }
            JsonNode stripped = RelayCargo.strip(parsed, EmissionDirection.RESPONSE);
            // Jackson node equality is structural, so lines without cargo keep their original
            // text, spacing and key order.
            if (stripped.equals(parsed)) {
                outputLines[i] = line;
            } else {
                try {
                    outputLines[i] = prefix + MAPPER.writeValueAsString(stripped);
                } catch (Exception e) {
                    // Failing to serialize throws rather than falling back to the original line
                    // that held cargo.
                    throw new IllegalStateException("Cargo-free native stream element could not be serialized", e);
                }
                modified = true;
            }
        }
        // No line changed, so the same element instance is returned without a loss event.
        if (!modified) {
            return new GuardResult(element, null);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < outputLines.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(outputLines[i]);
        }
        for (int i = 0; i < trailingNewlines; i++) {
            sb.append('\n');
        }
        // A single loss is reported per element, however many of its lines were stripped.
        LossEvent loss = new LossEvent(
                sourceProviderId,
                null,
                null,
                LossCategory.DROPPED,
                "stream_cargo_stripped",
                null,
                null,
                false,
                null,
                PathDomain.NATIVE_SOURCE,
                Phase.EGRESS,
                null);
        return new GuardResult(sb.toString(), loss);
    }

    /**
     * Cheap pre-check: decodes JSON string tokens and reports {@code true} when an
     * object key may be a cargo key, or when the input is too irregular to tell.
     */
    static boolean mayContainCargo(String value) {
        // Characters outside string tokens are scanned too. A backslash there, or a
        // case-insensitive marker word, means the input is irregular and counts as suspect.
        for (int i = 0; i < value.length(); ) {
            if (value.charAt(i) != '"') {
                if (value.charAt(i) == '\\' || markerStartsAt(value, i)) {
                    return true;
                }
                i++;
                continue;
            }

            int cursor = i + 1;
            int decodedLength = 0;
            // These flags track whether the decoded characters so far still match "metadata" or
            // "provider_metadata" from their start, and whether they begin with "llmbridge:".
            boolean metadata = true;
            boolean providerMetadata = true;
            boolean llmbridgePrefix = true;
            while (cursor < value.length() && value.charAt(cursor) != '"') {
                char current = value.charAt(cursor++);
                // A raw control character inside a string is invalid JSON and is treated as
                // suspect.
                if (current < 0x20) {
                    return true;
                }
                final char decoded;
                if (current != '\\') {
                    decoded = current;
                } else {
                    if (cursor >= value.length()) {
                        return true;
                    }
                    char escape = value.charAt(cursor++);
                    if (escape == 'u') {
                        if (cursor + 4 > value.length()) {
                            return true;
                        }
                        int code = 0;
                        for (int j = 0; j < 4; j++) {
                            int digit = Character.digit(value.charAt(cursor + j), 16);
                            if (digit < 0) {
                                return true;
                            }
                            code = (code << 4) | digit;
                        }
                        cursor += 4;
                        decoded = (char) code;
                    } else {
                        decoded =
                                switch (escape) {
                                    case '"', '\\', '/' -> escape;
                                    case 'b' -> '\b';
                                    case 'f' -> '\f';
                                    case 'n' -> '\n';
                                    case 'r' -> '\r';
                                    case 't' -> '\t';
                                    default -> '\0';
                                };
                        // Unknown escapes map to the '\0' marker and are treated as suspect.
                        if (decoded == '\0') {
                            return true;
                        }
                    }
                }
                // The flag drops once a char mismatches or the key outgrows the word; e.g.
                // "metadata_x" fails at index 8.
                metadata &= decodedLength < "metadata".length() && decoded == "metadata".charAt(decodedLength);
                providerMetadata &=
                        decodedLength < "provider_metadata".length() && decoded == "provider_metadata".charAt(decodedLength);
                // Only the first ten chars are compared, so any key that begins with "llmbridge:",
                // such as "llmbridge:trace", keeps the flag.
                if (decodedLength < "llmbridge:".length()) {
                    llmbridgePrefix &= decoded == "llmbridge:".charAt(decodedLength);
                }
                decodedLength++;
            }
            // An unterminated string is treated as suspect.
            if (cursor >= value.length()) {
                return true;
            }
            int next = cursor + 1;
            while (next < value.length() && Character.isWhitespace(value.charAt(next))) {
                next++;
            }
            // A string counts as a key only when the next non-whitespace char is ':'. A value such
            // as "metadata" in "type":"metadata" does not trigger.
            boolean objectKey = next < value.length() && value.charAt(next) == ':';
            if (objectKey
                    && ((metadata && decodedLength == "metadata".length())
                            || (providerMetadata
                                    && decodedLength == "provider_metadata".length())
                            || (llmbridgePrefix && decodedLength >= "llmbridge:".length()))) {
                return true;
            }
            // Resume scanning just after the closing quote.
            i = cursor + 1;
        }
        return false;
    }

    /**
     * Matched case-insensitively and without the colon, so this check is broader than the key
     * check.
     */
    private static boolean markerStartsAt(String value, int offset) {
        return value.regionMatches(true, offset, "llmbridge", 0, "llmbridge".length())
                || value.regionMatches(
                        true, offset, "provider_metadata", 0, "provider_metadata".length())
                || value.regionMatches(true, offset, "metadata", 0, "metadata".length());
    }
}
