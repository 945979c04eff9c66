package io.elbetix.llmbridge4j.core.fidelity;

/**
 * Accounting kind of a {@link LossEvent}.
 *
 * <ul>
 *   <li>{@link #TRANSLATION} — an unintended translation loss.</li>
 *   <li>{@link #INTENTIONAL_REDUCTION} — a deliberate, recorded reduction.</li>
 *   <li>{@link #DIAGNOSTIC} — diagnostic information only.</li>
 * </ul>
 *
 * <p>{@link #defaultFor} maps {@link LossCategory#COMPRESSED},
 * {@link LossCategory#REDACTED} and {@link LossCategory#MODALITY_BLOCKED} to
 * {@link #INTENTIONAL_REDUCTION}, {@link LossCategory#SNAPSHOT_META} to
 * {@link #DIAGNOSTIC}, and every other category to {@link #TRANSLATION}.</p>
 */
public enum LossKind {

    /** Unintended translation loss. */
    TRANSLATION,

    /** Recorded, deliberate reduction. */
    INTENTIONAL_REDUCTION,

    /** Diagnostic information only. */
    DIAGNOSTIC;

    /** The kind defaulted from a {@link LossCategory}. */
    public static LossKind defaultFor(LossCategory category) {
        // Every category is mapped explicitly with no default branch. A null category throws
        // NullPointerException.
        return switch (category) {
            case COMPRESSED, REDACTED, MODALITY_BLOCKED -> LossKind.INTENTIONAL_REDUCTION;
            case SNAPSHOT_META -> LossKind.DIAGNOSTIC;
            case DROPPED, COERCED, SPLIT, MERGED, ORDER_CHANGED, TRUNCATED ->
                LossKind.TRANSLATION;
        };
    }
}
