package io.elbetix.llmbridge4j.model.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.capability.ConstraintContext;
import io.elbetix.llmbridge4j.core.capability.ConstraintRule;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;

import java.util.List;

/**
 * Anthropic Extended Thinking constraint.
 *
 * <p>When {@code thinking.type} is {@code enabled} or {@code adaptive} and
 * {@code max_tokens <= thinking.budget_tokens}, this rule coerces
 * {@code max_tokens = budget + 1} with a structured {@link LossCategory#COERCED}
 * audit event so operators see exactly which value changed.
 *
 * <p>Targets the vendor body's {@code thinking} block and top-level
 * {@code max_tokens} field directly.
 */
public final class ExtendedThinkingBudgetVsMaxTokens implements ConstraintRule {

    /**
     * Mutates the body in place. Any missing or mis-typed piece returns an empty list and leaves
     * the body untouched.
     */
    @Override
    public List<LossEvent> enforce(ConstraintContext ctx) {
        ObjectNode body = ctx.body();
        if (body == null) return List.of();
        JsonNode thinking = body.get("thinking");
        if (thinking == null || !thinking.isObject()) return List.of();
        JsonNode typeNode = thinking.get("type");
        if (typeNode == null || !typeNode.isTextual()) return List.of();
        var type = typeNode.asText();
        if (!"enabled".equals(type) && !"adaptive".equals(type)) return List.of();
        JsonNode budgetNode = thinking.get("budget_tokens");
        // isNumber also accepts decimals, which asLong truncates; for example, a budget of 2048.7
        // is compared as 2048.
        if (budgetNode == null || !budgetNode.isNumber()) return List.of();
        long budget = budgetNode.asLong();
        JsonNode maxTokensNode = body.get("max_tokens");
        if (maxTokensNode == null || !maxTokensNode.isNumber()) return List.of();
        long maxTokens = maxTokensNode.asLong();
        // Equality counts as a violation. For example, max_tokens 2048 with budget 2048 becomes
        // 2049.
        if (maxTokens > budget) return List.of();

        long newMax = budget + 1;
        // Writes a long node in place of the original max_tokens value. The pre-image in the event
        // is the truncated long.
        body.put("max_tokens", newMax);
        return List.of(
            new LossEvent(
                ctx.providerId(),
                ctx.providerId(),
                "/max_tokens",
                LossCategory.COERCED,
                "anthropic_max_tokens_clamped_to_thinking_budget",
                LongNode.valueOf(maxTokens),
                LongNode.valueOf(newMax),
                false,
                "ExtendedThinkingBudgetVsMaxTokens",
                PathDomain.NATIVE_TARGET,
                Phase.EGRESS,
                null
            )
        );
    }
}
