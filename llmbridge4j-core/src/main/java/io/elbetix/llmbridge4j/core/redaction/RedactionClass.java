package io.elbetix.llmbridge4j.core.redaction;

/**
 * Classification of a redacted span. Each class belongs to a coarse
 * {@link Category} used by the {@code secrets} / {@code pii} selection keywords.
 */
public enum RedactionClass {
    /** Raw provider-issued API keys. */
    PROVIDER_API_KEY(Category.SECRET),
    /** JSON Web Tokens / bearer tokens that look like JWTs. */
    JWT(Category.SECRET),
    /** Database connection strings with embedded credentials. */
    CONNECTION_STRING(Category.SECRET),
    /** PEM-encoded private keys. */
    PEM_PRIVATE_KEY(Category.SECRET),
    /** Credit-card-number-shaped digit sequences. */
    CREDIT_CARD(Category.PII),
    /** Email addresses. */
    EMAIL(Category.PII),
    /** US Social Security Numbers. */
    SSN(Category.PII),
    /** Phone numbers. */
    PHONE(Category.PII),
    /** Emitted by {@link RedactionEngine} when a detector fails under {@code REPLACE_ON_ERROR}. */
    DETECTOR_ERROR(Category.SECRET);

    /** Coarse taxonomy used to select detectors by category. */
    public enum Category { SECRET, PII }

    /**
     * Fixed per constant. It decides which detectors the "secrets" and "pii" keywords in
     * RedactionEngine select, so moving a constant to another category changes those selections.
     */
    private final Category category;

    RedactionClass(Category category) {
        this.category = category;
    }

    /**
     * Read by RedactionEngine.byCategory when resolving a category keyword.
     */
    public Category category() {
        return category;
    }
}
