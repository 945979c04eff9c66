/*
 * Defines the redaction detector contract within the general transform framework. The family is
 * fixed, redactionClass labels the spans, appliesTo filters regions, and detect returns the spans
 * for one region. Detectors stay pure functions of the region context, and the engine does all
 * rewriting.
 */
package io.elbetix.llmbridge4j.core.redaction;

import io.elbetix.llmbridge4j.core.transform.BridgeTransform;
import io.elbetix.llmbridge4j.core.transform.TransformFamily;

/**
 * A redaction detector. It reads one text region at a time and returns the spans to replace as a
 * {@link RedactionPlan}; it never rewrites the text itself. {@link RedactionEngine} applies the
 * spans, replaces each with a {@code [REDACTED:<class>]} stub and records the loss.
 *
 * <p>Every span a detector returns must carry the detector's own {@link #id()} and
 * {@link #redactionClass()}. The engine captures both once at construction and treats a span
 * labelled otherwise, a null plan or a throw as a detector failure.
 */
public interface RedactionTransform extends BridgeTransform {

    @Override
    default TransformFamily family() {
        // Always REDACTION; RedactionFacets reports the same family on the descriptor side.
        return TransformFamily.REDACTION;
    }

    /** The class this detector labels its spans with; decides its {@code secrets} / {@code pii} category. */
    RedactionClass redactionClass();

    /**
     * Whether {@link #detect} runs for this region. Default: every region, snapshots included.
     * Override to gate on {@link RedactionContext#surface()}, role, tool name or call id.
     */
    default boolean appliesTo(RedactionContext ctx) {
        // Returning false means detect is not called for that region. Because the default keeps
        // SNAPSHOT regions in scope, a detector meant only for canonical text must override this
        // method.
        return true;
    }

    /**
     * Spans of {@link RedactionContext#text()} to redact, as {@code [start, end)} offsets in
     * UTF-16 chars. Returns {@link RedactionPlan#empty()} when nothing matches, never null.
     */
    RedactionPlan detect(RedactionContext ctx);
}
