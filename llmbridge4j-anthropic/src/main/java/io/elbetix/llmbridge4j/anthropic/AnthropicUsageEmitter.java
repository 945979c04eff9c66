package io.elbetix.llmbridge4j.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.anthropic.internal.AnthropicBlockMetadata;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.ServiceTier;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Renders the canonical {@link Usage} onto Anthropic's {@code usage} object: the non-streaming
 * {@code message} document ({@link #emitDocument}), the SSE {@code message_start} frame
 * ({@link #emitMessageStart}), and the SSE {@code message_delta} frame ({@link #emitMessageDelta}).
 *
 * <ul>
 *   <li>{@code anthropic:cache_creation_5m_tokens} / {@code anthropic:cache_creation_1h_tokens}
 *       → nested {@code usage.cache_creation{ephemeral_5m_input_tokens,ephemeral_1h_input_tokens}};</li>
 *   <li>{@code anthropic:server_tool_use.<sub>} → scoped {@code usage.server_tool_use} object;</li>
 *   <li>{@link ServiceTier} → the wire {@code usage.service_tier};</li>
 *   <li>reasoning tokens → {@code usage.output_tokens_details.thinking_tokens}, with output-side
 *       provider cargo restored from the output token details;</li>
 *   <li>{@code Usage.providerMetadata} → restored onto the {@code usage} object.</li>
 * </ul>
 */
final class AnthropicUsageEmitter {

    /**
     * One shared node factory for every object and number node this class builds.
     */
    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    private enum Mode {
        DOCUMENT,
        MESSAGE_START,
        MESSAGE_DELTA
    }

    private AnthropicUsageEmitter() {}

    /** Emit the full non-streaming {@code message.usage} document. */
    static ObjectNode emitDocument(LlmResponse response, List<LossEvent> losses) {
        return emit(response, Mode.DOCUMENT, losses);
    }

    /** Emit the SSE {@code message_start.message.usage} — {@code output_tokens} is always 0. */
    static ObjectNode emitMessageStart(LlmResponse response, List<LossEvent> losses) {
        return emit(response, Mode.MESSAGE_START, losses);
    }

    /** Emit the SSE {@code message_delta.usage}. */
    static ObjectNode emitMessageDelta(LlmResponse response, List<LossEvent> losses) {
        return emit(response, Mode.MESSAGE_DELTA, losses);
    }

    /**
     * All three wire shapes come from this one method and differ only by mode. Losses are appended
     * to the caller's list, never replaced.
     */
    private static ObjectNode emit(LlmResponse response, Mode mode, List<LossEvent> losses) {
        ObjectNode usage = JNF.objectNode();
        Usage canonicalUsage = response.usage();
        boolean messageStart = mode == Mode.MESSAGE_START;
        // message_start always carries input_tokens, using 0 when usage is absent. The other modes
        // write it only when usage exists.
        if (canonicalUsage != null || messageStart) {
            usage.put("input_tokens", canonicalUsage == null ? 0 : canonicalUsage.inputTokens());
        }
        // the streaming frames always emit output_tokens (0 when usage is absent); document mode
        // omits it when usage is missing.
        if (canonicalUsage != null || mode != Mode.DOCUMENT) {
            // message_start reports 0 output tokens even when usage is known, because output is
            // counted later in the stream.
            usage.put("output_tokens", messageStart || canonicalUsage == null ? 0 : canonicalUsage.outputTokens());
        }
        // Written only when the canonical value is present, so a missing count is never sent as 0.
        if (canonicalUsage != null && canonicalUsage.cachedInputTokens() != null) {
            usage.put("cache_read_input_tokens", canonicalUsage.cachedInputTokens());
        }

        // Runs even when usage is null, so an unmapped tier still records a loss.
        emitServiceTier(response.serviceTier(), usage, losses);

        // message_start never carries output_tokens_details.
        if (!messageStart) {
            emitOutputTokenDetails(response, usage, losses);
        }

        // With no response metadata there are no cache or server-tool fields to build, but usage
        // cargo is still restored.
        if (response.metadata() == null) {
            restoreUsageCargo(response, usage, losses);
            return usage;
        }

        JsonNode cacheCreationInput = response.metadata().get("anthropic:cache_creation_input_tokens");
        JsonNode cacheCreation5m = response.metadata().get("anthropic:cache_creation_5m_tokens");
        JsonNode cacheCreation1h = response.metadata().get("anthropic:cache_creation_1h_tokens");
        // An explicit total wins. Otherwise the total is derived from the 5m/1h split, for example
        // 100 + 20 gives 120.
        JsonNode rolledUp = cacheCreationInput != null
                ? cacheCreationInput
                : synthesizeCacheCreationInputTokens(cacheCreation5m, cacheCreation1h);
        if (rolledUp != null) {
            usage.set("cache_creation_input_tokens", rolledUp);
        }
        // The nested cache_creation object is written only when at least one split value exists,
        // and only with the keys that are present.
        if (cacheCreation5m != null || cacheCreation1h != null) {
            ObjectNode cacheCreation = JNF.objectNode();
            if (cacheCreation5m != null) {
                cacheCreation.set("ephemeral_5m_input_tokens", cacheCreation5m);
            }
            if (cacheCreation1h != null) {
                cacheCreation.set("ephemeral_1h_input_tokens", cacheCreation1h);
            }
            usage.set("cache_creation", cacheCreation);
        }

        ObjectNode serverToolUse = JNF.objectNode();
        // Strips the prefix to get the field name, e.g.
        // "anthropic:server_tool_use.web_search_requests" becomes "web_search_requests". Null keys
        // are skipped.
        response.metadata().forEach((key, value) -> {
            if (key == null || !key.startsWith("anthropic:server_tool_use.")) {
                return;
            }
            serverToolUse.set(key.substring("anthropic:server_tool_use.".length()), value);
        });
        // An empty server_tool_use object is never emitted.
        if (!serverToolUse.isEmpty()) {
            usage.set("server_tool_use", serverToolUse);
        }

        // Cargo is restored last, so any cargo key that collides with a field written above is
        // reported as a collision.
        restoreUsageCargo(response, usage, losses);
        return usage;
    }

    private static void emitOutputTokenDetails(LlmResponse response, ObjectNode usage, List<LossEvent> losses) {
        // Details are emitted only when the canonical usage carries an output token details
        // object.
        if (response.usage() == null || response.usage().outputTokensDetails() == null) {
            return;
        }
        ObjectNode details = JNF.objectNode();
        details.put("thinking_tokens", response.usage().reasoningTokens());
        AnthropicBlockMetadata.restoreRemainder(
                response.usage().outputTokensDetails().providerMetadata(),
                details,
                "/usage/output_tokens_details",
                losses);
        usage.set("output_tokens_details", details);
    }

    /** Restore {@link Usage#providerMetadata()} onto the {@code usage} object. */
    private static void restoreUsageCargo(LlmResponse response, ObjectNode usage, List<LossEvent> losses) {
        // With no canonical usage there is no cargo to restore.
        if (response.usage() == null) return;
        AnthropicBlockMetadata.restoreRemainder(response.usage().providerMetadata(), usage, "/usage", losses);
    }

    private static JsonNode synthesizeCacheCreationInputTokens(JsonNode cacheCreation5m, JsonNode cacheCreation1h) {
        if (cacheCreation5m != null && cacheCreation1h != null) {
            // asLong gives 0 for non-numeric nodes, so a non-numeric value adds nothing to the
            // sum.
            return JNF.numberNode(cacheCreation5m.asLong() + cacheCreation1h.asLong());
        }
        if (cacheCreation5m != null) {
            return cacheCreation5m;
        }
        return cacheCreation1h;
    }

    /**
     * Loss for a {@link ServiceTier} that has no Anthropic wire value ({@code usage.service_tier} is
     * left absent rather than fabricated); {@code null} when there is nothing to report.
     */
    static @Nullable LossEvent serviceTierLoss(@Nullable ServiceTier tier) {
        // Null when there is no tier or the tier has a wire value. A loss is reported only for
        // tiers that map to nothing.
        if (tier == null || serviceTierToWire(tier) != null) {
            return null;
        }
        // The dropped value is the lowercased enum name, e.g. FLEX becomes "flex", built with
        // Locale.ROOT so the result does not depend on the default locale.
        return LossEvent.dropped(
                "anthropic",
                "/service_tier",
                "anthropic_unsupported_response_service_tier",
                JNF.textNode(tier.name().toLowerCase(Locale.ROOT)),
                PathDomain.CANONICAL,
                Phase.EGRESS);
    }

    /** Write the wire {@code service_tier}, or record a loss for tiers with no wire value. */
    private static void emitServiceTier(@Nullable ServiceTier tier, ObjectNode usage, List<LossEvent> losses) {
        if (tier == null) {
            return;
        }
        String wire = serviceTierToWire(tier);
        if (wire != null) {
            usage.put("service_tier", wire);
        } else {
            // The wire value is null here, so serviceTierLoss always returns a loss; the null
            // check only guards that contract.
            LossEvent loss = serviceTierLoss(tier);
            if (loss != null) {
                losses.add(loss);
            }
        }
    }

    /**
     * Maps the canonical {@link ServiceTier} to its Anthropic wire value — {@code STANDARD} →
     * {@code standard}, {@code PRIORITY} → {@code priority}, {@code BATCH} → {@code batch} — and
     * {@code null} for every other tier.
     */
    private static @Nullable String serviceTierToWire(ServiceTier tier) {
        // There is no default branch, so adding a ServiceTier constant breaks compilation until it
        // is mapped here.
        return switch (tier) {
            case STANDARD -> "standard";
            case PRIORITY -> "priority";
            case BATCH -> "batch";
            case AUTO, DEFAULT, FLEX, SCALE, STANDARD_ONLY -> null;
        };
    }
}
