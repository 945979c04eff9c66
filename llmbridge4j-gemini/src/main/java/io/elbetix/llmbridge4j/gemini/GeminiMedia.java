/*
 * Static checks that decide whether output image and audio parts have a usable body and MIME type,
 * plus conversions between canonical audio format strings and audio MIME types. A MIME type counts
 * as usable only when a non-blank subtype follows its prefix. Audio also accepts the
 * "video/audio/" prefix.
 */
package io.elbetix.llmbridge4j.gemini;

import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;

import org.jspecify.annotations.Nullable;

final class GeminiMedia {

    static final String AUDIO_FORMAT_NORMALIZED_REASON = "gemini_audio_format_normalized";

    private GeminiMedia() {}

    static boolean isUsableImageMime(@Nullable String mimeType) {
        return (
            mimeType != null && mimeType.startsWith("image/") && !mimeType.substring("image/".length()).isBlank()
        );
    }

    static boolean isUsableAudioMime(@Nullable String mimeType) {
        return (
            (
                    mimeType != null &&
                    mimeType.startsWith("audio/") &&
                    !mimeType.substring("audio/".length()).isBlank()
                ) ||
            (
                mimeType != null &&
                mimeType.startsWith("video/audio/") &&
                !mimeType.substring("video/audio/".length()).isBlank()
            )
        );
    }

    /**
     * A usable image needs both non-blank data and a usable image MIME type.
     */
    static boolean hasImageBody(ContentPart.OutputImage image) {
        return hasData(image.data()) && isUsableImageMime(image.mediaType());
    }

    /**
     * The audio format is checked through audioMime, so a bare subtype such as "wav" also counts.
     */
    static boolean hasAudioBody(ContentPart.OutputAudio audio) {
        return hasData(audio.data()) && audioMime(audio.format()) != null;
    }

    /**
     * Examples: "wav" gives "audio/wav", "audio/mpeg" is returned unchanged, "audio/" gives null,
     * and "x/wav" gives null.
     */
    static @Nullable String audioMime(@Nullable String format) {
        if (format == null || format.isBlank()) {
            return null;
        }
        if (format.startsWith("audio/") || format.startsWith("video/audio/")) {
            return isUsableAudioMime(format) ? format : null;
        }
        // A bare subtype such as "wav" is qualified; any other slash-containing value is rejected.
        return format.contains("/") ? null : "audio/" + format;
    }

    /**
     * Unlike isUsableAudioMime, this rejects the "video/audio/" form and accepts only "audio/"
     * values with a subtype.
     */
    static boolean isQualifiedAudioFormat(@Nullable String format) {
        return format != null && format.startsWith("audio/") && isUsableAudioMime(format);
    }

    /**
     * Strips only the "audio/" prefix, so "audio/wav" gives "wav" and any other value is returned
     * as is; the argument must not be null.
     */
    static String audioFormatFromMime(String mimeType) {
        return mimeType.startsWith("audio/") ? mimeType.substring("audio/".length()) : mimeType;
    }

    private static boolean hasData(@Nullable String data) {
        return data != null && !data.isBlank();
    }
}
