package io.elbetix.llmbridge4j.core.fidelity;

/**
 * Categories of translation loss.
 * <p>
 * <ul>
 *   <li>{@link #DROPPED} — OR content the target provider can't represent.</li>
 *   <li>{@link #COERCED} — OR content mapped to a different native value
 *       (both {@code source_value} and {@code mapped_value} populated).</li>
 *   <li>{@link #SPLIT} — one OR block split into multiple native slots.</li>
 *   <li>{@link #MERGED} — multiple OR blocks combined into one native slot.</li>
 *   <li>{@link #ORDER_CHANGED} — block reordering.</li>
 *   <li>{@link #TRUNCATED} — content shortened.</li>
 *   <li>{@link #SNAPSHOT_META} — informational snapshot metadata.</li>
 *   <li>{@link #COMPRESSED} — intentional reduction.</li>
 *   <li>{@link #REDACTED} — a value replaced by redaction.</li>
 *   <li>{@link #MODALITY_BLOCKED} — a modality the target provider cannot
 *       represent was deliberately blocked.</li>
 * </ul>
 */
public enum LossCategory {
    /**
     * Any new constant must also be mapped in LossKind.defaultFor; that switch has no default
     * branch and stops compiling otherwise.
     */
    DROPPED,
    COERCED,
    SPLIT,
    MERGED,
    ORDER_CHANGED,
    TRUNCATED,
    SNAPSHOT_META,
    COMPRESSED,
    REDACTED,
    MODALITY_BLOCKED
}
