/*
 * Turns a message content JSON value into one string. A text node is returned as is, and an array
 * has its text blocks concatenated; anything else yields null.
 */
package io.elbetix.llmbridge4j.core.util;

import com.fasterxml.jackson.databind.JsonNode;

import org.jspecify.annotations.Nullable;

/**
 * Reads the text out of a native message {@code content} value.
 */
public final class JsonContent {

    private JsonContent() {
        // Non-instantiable utility class.
    }

    /**
     * The plain text of a content value: a string as it is, or the {@code text} members of an
     * array's {@code "text"} blocks concatenated in order (other blocks are skipped). Null for a
     * missing, JSON null or any other value.
     */
    public static @Nullable String extractPlainText(@Nullable JsonNode content) {
        if (content == null || content.isNull() || content.isMissingNode()) {
            return null;
        }
        if (content.isTextual()) {
            return content.textValue();
        }
        if (!content.isArray()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (JsonNode block : content) {
            // path returns a missing node for an absent member, and its asText is empty, so a
            // block without type is skipped rather than throwing.
            if ("text".equals(block.path("type").asText()) && block.path("text").isTextual()) {
                sb.append(block.path("text").textValue());
            }
        }
        // An array with no text blocks gives empty text, not null.
        return sb.toString();
    }
}
