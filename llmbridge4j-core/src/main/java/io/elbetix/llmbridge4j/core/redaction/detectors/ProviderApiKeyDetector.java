package io.elbetix.llmbridge4j.core.redaction.detectors;

import io.elbetix.llmbridge4j.core.redaction.RedactionClass;
import io.elbetix.llmbridge4j.core.redaction.RedactionContext;
import io.elbetix.llmbridge4j.core.redaction.RedactionPlan;
import io.elbetix.llmbridge4j.core.redaction.RedactionSpan;
import io.elbetix.llmbridge4j.core.redaction.RedactionTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects raw API keys by the prefixes LLM and cloud providers issue them with:
 * <ul>
 *   <li>{@code sk-...} — OpenAI (incl. {@code sk-proj-}, {@code sk-svcacct-}, {@code sk-admin-}),
 *       Anthropic ({@code sk-ant-}), OpenRouter ({@code sk-or-}), DeepSeek and other
 *       OpenAI-compatible providers;</li>
 *   <li>{@code AIza...} — Google API keys (Gemini);</li>
 *   <li>{@code AKIA} / {@code ASIA} — AWS access key ids (Bedrock);</li>
 *   <li>{@code gsk_} (Groq), {@code xai-} (xAI), {@code pplx-} (Perplexity), {@code hf_}
 *       (Hugging Face), {@code r8_} (Replicate).</li>
 * </ul>
 * The part after a prefix must be long enough and hold both letters and digits, so prose such as
 * {@code sk-learn-style-names-only} is not taken for a key.
 */
public final class ProviderApiKeyDetector implements RedactionTransform {

    private static final String ID = "provider-api-key";

    /** Group 1 is the random part after the provider prefix; it is checked for letters and digits. */
    private static final Pattern KEY = Pattern.compile(
        "(?<![A-Za-z0-9_-])(?:"
            + "sk-([A-Za-z0-9_-]{20,})"
            + "|AIza([0-9A-Za-z_-]{35})"
            + "|(?:AKIA|ASIA)([0-9A-Z]{16})"
            + "|gsk_([A-Za-z0-9]{40,})"
            + "|xai-([A-Za-z0-9]{40,})"
            + "|pplx-([A-Za-z0-9]{40,})"
            + "|hf_([A-Za-z0-9]{30,})"
            + "|r8_([A-Za-z0-9]{30,})"
            + ")(?![A-Za-z0-9_-])");

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RedactionClass redactionClass() {
        return RedactionClass.PROVIDER_API_KEY;
    }

    @Override
    public RedactionPlan detect(RedactionContext ctx) {
        String text = ctx.text();
        List<RedactionSpan> spans = new ArrayList<>();
        Matcher m = KEY.matcher(text);
        while (m.find()) {
            if (looksRandom(randomPart(m))) {
                spans.add(new RedactionSpan(m.start(), m.end(), RedactionClass.PROVIDER_API_KEY, ID));
            }
        }
        return spans.isEmpty() ? RedactionPlan.empty() : new RedactionPlan(spans);
    }

    /** The one alternative's group that matched. */
    private static String randomPart(Matcher m) {
        for (int g = 1; g <= m.groupCount(); g++) {
            String part = m.group(g);
            if (part != null) {
                return part;
            }
        }
        return "";
    }

    /** Issued keys are random: at least one letter and one digit. */
    private static boolean looksRandom(String part) {
        boolean letter = false;
        boolean digit = false;
        for (int i = 0; i < part.length() && !(letter && digit); i++) {
            char c = part.charAt(i);
            letter |= (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
            digit |= c >= '0' && c <= '9';
        }
        return letter && digit;
    }
}
