package io.elbetix.llmbridge4j.openai.chat.internal;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.model.Usage;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the provider-neutral {@link Usage} carrier as the OpenAI Chat Completions usage object.
 *
 * <p>The chat <em>input</em> detail is {@code cached_tokens}/{@code audio_tokens}; the
 * <em>output</em> detail is {@code reasoning_tokens}/{@code accepted_prediction_tokens}/
 * {@code rejected_prediction_tokens}/{@code audio_tokens}. Both nest under
 * {@code prompt_tokens_details}/{@code completion_tokens_details}. Each detail object is emitted
 * when either the neutral carrier has a count for it <em>or</em> its bucket carries its own
 * OpenAI chat cargo, which is then restored into the detail node.
 */
public final class ChatUsage {

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;
    private static final String USAGE_BASE = "/usage";

    private ChatUsage() {}

    /** {@link #toCompletionUsage(Usage, List)} with any reported losses discarded. */
    public static ObjectNode toCompletionUsage(Usage usage) {
        // Losses go into a list that is then dropped, so callers of this overload never see them.
        return toCompletionUsage(usage, new ArrayList<>());
    }

    /**
     * Renders the carrier as the OpenAI usage object, restoring carried provider metadata into the
     * usage root and each emitted detail node and reporting what cannot be restored into
     * {@code losses}.
     */
    public static ObjectNode toCompletionUsage(Usage usage, List<LossEvent> losses) {
        ObjectNode out = JNF.objectNode();
        out.put("prompt_tokens", usage.inputTokens());
        out.put("completion_tokens", usage.outputTokens());
        // When the carrier has no total, it is the sum of the two counts; for example, 100 input
        // and 20 output give 120.
        int total = usage.totalTokens() != null
                ? usage.totalTokens()
                : usage.inputTokens() + usage.outputTokens();
        out.put("total_tokens", total);
        Integer cached = usage.cachedInputTokens();
        Integer audioIn = usage.inputAudioTokens();
        // prompt/input detail bucket: cached/audio neutral counts OR the bucket's own cargo.
        boolean promptDetail = cached != null
                || audioIn != null
                || (usage.inputTokensDetails() != null
                        && OpenAiChatCargo.hasOwnCargo(usage.inputTokensDetails().providerMetadata()));
        // Input detail counts are written whenever present, zero included; for example, cached 0
        // still emits "cached_tokens":0, unlike the output counts below.
        if (promptDetail) {
            ObjectNode details = out.putObject("prompt_tokens_details");
            if (cached != null) {
                details.put("cached_tokens", cached);
            }
            if (audioIn != null) {
                details.put("audio_tokens", audioIn);
            }
            if (usage.inputTokensDetails() != null) {
                // Cargo is restored after the neutral counts are written; the pointer names where
                // any loss sits, for example /usage/prompt_tokens_details.
                OpenAiChatCargo.restore(
                        usage.inputTokensDetails().providerMetadata(),
                        details,
                        USAGE_BASE + "/prompt_tokens_details",
                        losses);
            }
        }
        Integer reasoning = usage.reasoningTokens();
        Integer accepted = usage.acceptedPredictionTokens();
        Integer rejected = usage.rejectedPredictionTokens();
        Integer audioOut = usage.outputAudioTokens();
        // Output detail counts are emitted only when positive.
        boolean hasReasoning = reasoning != null && reasoning > 0;
        boolean hasAccepted = accepted != null && accepted > 0;
        boolean hasRejected = rejected != null && rejected > 0;
        boolean hasAudioOut = audioOut != null && audioOut > 0;
        // All-zero or absent output counts with no bucket cargo omit completion_tokens_details
        // entirely; reasoning 0 alone emits nothing.
        boolean completionDetail = hasReasoning
                || hasAccepted
                || hasRejected
                || hasAudioOut
                || (usage.outputTokensDetails() != null
                        && OpenAiChatCargo.hasOwnCargo(usage.outputTokensDetails().providerMetadata()));
        if (completionDetail) {
            ObjectNode details = out.putObject("completion_tokens_details");
            if (hasReasoning) {
                details.put("reasoning_tokens", reasoning);
            }
            if (hasAccepted) {
                details.put("accepted_prediction_tokens", accepted);
            }
            if (hasRejected) {
                details.put("rejected_prediction_tokens", rejected);
            }
            if (hasAudioOut) {
                details.put("audio_tokens", audioOut);
            }
            if (usage.outputTokensDetails() != null) {
                OpenAiChatCargo.restore(
                        usage.outputTokensDetails().providerMetadata(),
                        details,
                        USAGE_BASE + "/completion_tokens_details",
                        losses);
            }
        }
        // usage-root carry
        OpenAiChatCargo.restore(usage.providerMetadata(), out, USAGE_BASE, losses);
        return out;
    }
}
