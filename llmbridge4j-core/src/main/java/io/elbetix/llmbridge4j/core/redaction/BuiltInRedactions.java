package io.elbetix.llmbridge4j.core.redaction;

import io.elbetix.llmbridge4j.core.redaction.detectors.ConnectionStringDetector;
import io.elbetix.llmbridge4j.core.redaction.detectors.CreditCardDetector;
import io.elbetix.llmbridge4j.core.redaction.detectors.EmailDetector;
import io.elbetix.llmbridge4j.core.redaction.detectors.JwtDetector;
import io.elbetix.llmbridge4j.core.redaction.detectors.PemPrivateKeyDetector;
import io.elbetix.llmbridge4j.core.redaction.detectors.PhoneDetector;
import io.elbetix.llmbridge4j.core.redaction.detectors.ProviderApiKeyDetector;
import io.elbetix.llmbridge4j.core.redaction.detectors.SsnDetector;

import java.util.List;

/**
 * Built-in out-of-box detector set. Each detector labels its matches with a
 * {@link RedactionClass}, so callers can select secrets, PII, or individual
 * detectors by id.
 *
 * <p>Order: secrets first, then PII.
 */
public final class BuiltInRedactions {

    /**
     * The order here is the engine's detector order, and resolve and byCategory keep it. Spans
     * with the same start and end survive from the earliest detector, because the overlap sort is
     * stable. List.of also rejects null entries.
     */
    private static final List<RedactionTransform> DETECTORS = List.of(
        new JwtDetector(),
        new ProviderApiKeyDetector(),
        new ConnectionStringDetector(),
        new PemPrivateKeyDetector(),
        new CreditCardDetector(),
        new EmailDetector(),
        new SsnDetector(),
        new PhoneDetector());

    /**
     * Static holder only; never instantiated.
     */
    private BuiltInRedactions() {}

    /** Returns the built-in detector stack, secrets before PII, immutable. */
    public static List<RedactionTransform> detectors() {
        // Every caller gets the same immutable list and the same detector instances.
        return DETECTORS;
    }
}
