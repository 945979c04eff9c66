package io.elbetix.llmbridge4j.core.redaction;

import java.util.List;

/**
 * A list of {@link RedactionSpan spans}: a redaction transform returns a plan
 * instead of mutating the canonical value.
 *
 * <p>A redaction transform returns a {@code RedactionPlan} (possibly
 * {@link #empty()}); the engine treats {@code null} or a throw as a detector
 * failure. Use {@link #isEmpty()} rather than reference equality to test for
 * "no spans".
 */
public record RedactionPlan(List<RedactionSpan> spans) {

    public RedactionPlan {
        // A null list becomes empty. The copy is immutable and detached from the caller's list.
        // List.copyOf rejects null spans, which the engine treats as a detector failure.
        spans = spans == null ? List.of() : List.copyOf(spans);
    }

    private static final RedactionPlan EMPTY = new RedactionPlan(List.of());

    /** An empty plan — detection found nothing to redact. */
    public static RedactionPlan empty() {
        // Always the same shared instance, but an equal empty plan can also be built. Test with
        // isEmpty, not ==.
        return EMPTY;
    }

    public static RedactionPlan of(RedactionSpan span) {
        // List.of rejects a null span.
        return new RedactionPlan(List.of(span));
    }

    public boolean isEmpty() {
        return spans.isEmpty();
    }
}
