package io.elbetix.llmbridge4j.core.modality;

import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;

import org.jspecify.annotations.Nullable;

/**
 * Modalities subject to the per-agent input/output modality gate. A closed enum: the gate covers a fixed
 * set of media kinds.
 */
public enum Modality {

    /** Still / graphic images, input and output. */
    IMAGE,

    /** Audio, input and output. */
    AUDIO,

    /** Video, input only. */
    VIDEO,

    /** Files and documents, input only. */
    FILE;

    /**
     * Maps a content part to its gated modality, or {@code null} when the part is not a media kind the gate
     * covers (text / reasoning / refusal / provider parts).
     */
    @Nullable public static Modality modalityOf(ContentPart part) {
        // There is no default branch. A new ContentPart subtype must be mapped here before this
        // compiles. A null part throws NullPointerException.
        return switch (part) {
            case ContentPart.InputImage ignored -> IMAGE;
            // Input and output images map to the same IMAGE gate. The gate's direction decides
            // which side it applies to.
            case ContentPart.OutputImage ignored -> IMAGE;
            case ContentPart.InputAudio ignored -> AUDIO;
            case ContentPart.OutputAudio ignored -> AUDIO;
            case ContentPart.InputVideo ignored -> VIDEO;
            case ContentPart.InputFile ignored -> FILE;

            // Text / reasoning / refusal / provider parts are not gated media.
            case ContentPart.InputText ignored -> null;
            // Text-like parts return null and are never gated.
            case ContentPart.OutputText ignored -> null;
            case ContentPart.Text ignored -> null;
            case ContentPart.SummaryText ignored -> null;
            case ContentPart.ReasoningText ignored -> null;
            case ContentPart.Refusal ignored -> null;
            case ContentPart.ProviderContentPart ignored -> null;
        };
    }
}
