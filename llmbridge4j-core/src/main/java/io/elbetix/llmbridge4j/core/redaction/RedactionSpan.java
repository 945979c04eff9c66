/*
 * Holds one half-open character range reported by a detector, with its class and detector id, and
 * rejects bad values at construction. The end is not checked against any text length here; the
 * redaction engine compares it with the region length.
 */
package io.elbetix.llmbridge4j.core.redaction;

/**
 * One redaction span: a character range of a region's text detected for replacement.
 */
public record RedactionSpan(int startInclusive, int endExclusive, RedactionClass redactionClass, String transformId) {

    public RedactionSpan {
        if (startInclusive < 0) {
            throw new IllegalArgumentException(
                "RedactionSpan: startInclusive must be >= 0, got " + startInclusive);
        }
        // Requiring end greater than start rejects empty ranges: start 3 and end 3 would cover no
        // characters.
        if (endExclusive <= startInclusive) {
            throw new IllegalArgumentException(
                "RedactionSpan: endExclusive (" + endExclusive + ") must be > startInclusive ("
                    + startInclusive + ")");
        }
        if (redactionClass == null) {
            throw new IllegalArgumentException("RedactionSpan: redactionClass must not be null");
        }
        if (transformId == null || transformId.isBlank()) {
            throw new IllegalArgumentException("RedactionSpan: transformId must not be null or blank");
        }
    }
}
