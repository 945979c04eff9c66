package io.elbetix.llmbridge4j.model.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.internal.InternalApi;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningSummary;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Shared parser for Claude's <b>native {@code thinking} request dialect</b> — the thinking object an
 * Anthropic-family ingester encounters in its native request body.
 *
 * <p>For a recognized {@code type} (disabled / adaptive / enabled) the parser:
 * <ul>
 *   <li>projects the known fields into the canonical {@link ReasoningConfig} — {@code display} → summary,
 *       and a non-conforming {@code budget_tokens} (absent, non-integer, or below
 *       {@link #MIN_THINKING_BUDGET}) → dropped with a loss event;</li>
 *   <li>keeps the recognized node verbatim and copies any fields outside the known set into an
 *       extra-fields node.</li>
 * </ul>
 *
 * <p>An unrecognized {@code type} is never turned into a {@link ReasoningConfig}; the raw node is kept in
 * {@link ParsedThinking#rawUnrecognizedType()} instead.
 */
@InternalApi
public final class ClaudeThinkingDialect {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ClaudeThinkingDialect() {}

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    /**
     * Known {@code thinking.type} values that map to a canonical reasoning config. Any other value is
     * preserved raw in {@link ParsedThinking#rawUnrecognizedType()}.
     */
    public static final java.util.Set<String> KNOWN_THINKING_TYPES = java.util.Set.of("disabled", "adaptive", "enabled");

    /** Minimum value of {@code budget_tokens} that is kept as a reasoning budget. */
    public static final int MIN_THINKING_BUDGET = 1024;

    /**
     * Result of parsing an Anthropic {@code thinking} value.
     *
     * @param reasoning            derived canonical reasoning, or {@code null} when the thinking block was
     *     absent, not an object, or carried an unrecognized {@code type}
     * @param recognizedNode       the raw thinking node when its {@code type} was recognized, or {@code null}
     * @param extraFields          fields outside the known set for the recognized type, or {@code null}
     * @param rawUnrecognizedType  the raw node when {@code type} was missing or unrecognized, or {@code null}
     */
    public record ParsedThinking(
        @Nullable ReasoningConfig reasoning,
        @Nullable JsonNode recognizedNode,
        @Nullable JsonNode extraFields,
        @Nullable JsonNode rawUnrecognizedType
    ) {}

    /**
     * Projects the thinking {@code display} flag onto the canonical {@link ReasoningSummary}.
     *
     * <p>{@code "summarized"} and {@code "updates"} both map to AUTO; {@code "omitted"} maps to no summary.
     * An absent or unknown value defers to the per-family default ({@code defaultToSummarized}).
     */
    static ReasoningSummary summaryFor(JsonNode thinking, boolean defaultToSummarized) {
        JsonNode display = thinking.get("display");
        // A non-text display, such as a number, boolean or object, takes the family default rather
        // than being read through asText.
        if (display == null || display.isNull() || !display.isTextual()) return defaultToSummarized ? ReasoningSummary.AUTO
        : null;
        return switch (display.asText()) {
            case "summarized", "updates" -> ReasoningSummary.AUTO; // both spellings map to the same facet
            case "omitted" -> null; // hidden block — nothing to capture
            default -> defaultToSummarized ? ReasoningSummary.AUTO : null;
        };
    }

    /**
     * Parses an Anthropic {@code thinking} node into a canonical reasoning projection.
     *
     * <p>For recognized types ({@code disabled}/{@code adaptive}/{@code enabled}) the method extracts
     * reasoning, keeps the recognized node and any extra fields, and captures {@code display} →
     * {@code ReasoningConfig.summary}; a non-conforming {@code budget_tokens} on {@code enabled} is
     * dropped with a loss event. For a missing or unknown {@code type} the method leaves {@code reasoning}
     * {@code null} and stores the raw node in the {@code rawUnrecognizedType} slot. A value that is not
     * an object is dropped with a loss event.
     *
     * @param thinkingNode          the {@code thinking} value, or {@code null} if absent
     * @param providerId            provider id used in emitted loss events
     * @param nativePathPrefix      absolute path for the thinking root (e.g. {@code "/thinking"})
     * @param reasonPrefix          reason prefix for loss events
     * @param losses                append-only sink for any {@link LossEvent}s produced
     * @param displayDefaultsToSummarized the model-family default for an absent/unknown {@code display}
     */
    public static ParsedThinking parse(
        @Nullable JsonNode thinkingNode,
        String providerId,
        String nativePathPrefix,
        String reasonPrefix,
        List<LossEvent> losses,
        boolean displayDefaultsToSummarized
    ) {
        // An absent thinking field is not a loss, so no event is recorded. Only a present value of
        // the wrong shape is logged.
        if (thinkingNode == null) {
            return new ParsedThinking(null, null, null, null);
        }
        // An explicit JSON null counts as present, so it is recorded as dropped, unlike an absent
        // field.
        if (thinkingNode.isNull() || !thinkingNode.isObject()) {
            losses.add(
                LossEvent.dropped(
                    providerId,
                    nativePathPrefix,
                    reasonPrefix + "not_an_object",
                    thinkingNode,
                    PathDomain.NATIVE_SOURCE,
                    Phase.INGEST
                )
            );
            return new ParsedThinking(null, null, null, null);
        }

        // path() yields a missing node for an absent type, so asText(null) returns null. A
        // non-text type such as 1 reads as "1" and is treated as unrecognized.
        String type = thinkingNode.path("type").asText(null);

        // Missing or unknown `type` values: no canonical reasoning, preserve the raw node.
        if (type == null || !KNOWN_THINKING_TYPES.contains(type)) {
            // No loss event is recorded here. The caller receives the whole raw node, and
            // reasoning stays null.
            return new ParsedThinking(null, null, null, thinkingNode);
        }

        // Copy every field outside the known set for this type into the extra-fields node.
        Set<String> known =
            switch (type) {
                case "adaptive" -> Set.of("type", "display");
                case "enabled" -> Set.of("type", "budget_tokens", "display");
                default -> Set.of("type", "display"); // disabled
            };
        // Stays null when there are no unknown fields, so callers never see an empty extras
        // object.
        ObjectNode extra = null;
        Iterator<String> it = thinkingNode.fieldNames();
        while (it.hasNext()) {
            String fname = it.next();
            if (!known.contains(fname)) {
                if (extra == null) extra = JNF.objectNode();
                // Stores the same child node instance as the source body; the subtree is not
                // deep-copied.
                extra.set(fname, thinkingNode.get(fname));
            }
        }

        ReasoningConfig reasoning =
            switch (type) {
                case "disabled" -> ReasoningConfig.disabled();
                case "adaptive" -> new ReasoningConfig(
                    true,
                    null,
                    null,
                    summaryFor(thinkingNode, displayDefaultsToSummarized),
                    null
                );
                case "enabled" -> {
                    JsonNode budgetTokens = thinkingNode.get("budget_tokens");
                    Integer budgetOut = null;
                    // canConvertToInt rejects integers outside int range before asInt can truncate
                    // them. For example, 1024 is kept, while 1023, 2048.5, "2048" and 3000000000
                    // are dropped.
                    if (
                        budgetTokens != null &&
                        !budgetTokens.isNull() &&
                        budgetTokens.isIntegralNumber() &&
                        budgetTokens.canConvertToInt() &&
                        budgetTokens.asInt() >= MIN_THINKING_BUDGET
                    ) {
                        budgetOut = budgetTokens.asInt();
                    } else {
                        // An absent, non-integer or below-minimum budget is dropped and recorded
                        // on the ledger (NATIVE_SOURCE: the path names the source body).
                        losses.add(
                            LossEvent.dropped(
                                providerId,
                                nativePathPrefix + "/budget_tokens",
                                reasonPrefix + "budget_tokens_not_representable",
                                budgetTokens,
                                PathDomain.NATIVE_SOURCE,
                                Phase.INGEST
                            )
                        );
                    }
                    // Thinking stays enabled even when the budget was dropped; the budget is
                    // simply left unset.
                    yield new ReasoningConfig(
                        true,
                        null,
                        budgetOut,
                        summaryFor(thinkingNode, displayDefaultsToSummarized),
                        null
                    );
                }
                // Unreachable, because type was already checked against KNOWN_THINKING_TYPES.
                default -> null;
            };

        // The recognized node is kept whole, including budget_tokens and any extra fields,
        // alongside the separate extras node.
        return new ParsedThinking(reasoning, thinkingNode, extra, null);
    }
}
