/*
 * An immutable per-provider verdict, built through valid or invalid, with a normalised error list.
 */
package io.elbetix.llmbridge4j.core.model;

import java.util.List;

/**
 * Outcome of validating a native body against one provider. A valid result has no errors; an
 * invalid one lists at least one.
 */
public record ValidationResult(String providerId, boolean isValid, List<String> errors) {

    public ValidationResult {
        // A null list becomes empty and any other list is copied as unmodifiable; List.copyOf
        // throws on a null element.
        errors = errors == null ? List.of() : List.copyOf(errors);
    }

    public static ValidationResult valid(String providerId) {
        return new ValidationResult(providerId, true, List.of());
    }

    public static ValidationResult invalid(String providerId, List<String> errors) {
        return new ValidationResult(providerId, false, errors);
    }
}
