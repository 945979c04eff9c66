package io.elbetix.llmbridge4j.core.redaction.detectors;

import io.elbetix.llmbridge4j.core.redaction.RedactionClass;
import io.elbetix.llmbridge4j.core.redaction.RedactionContext;
import io.elbetix.llmbridge4j.core.redaction.RedactionPlan;
import io.elbetix.llmbridge4j.core.redaction.RedactionSpan;
import io.elbetix.llmbridge4j.core.redaction.RedactionTransform;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects JSON Web Tokens: compact JWS ({@code header.payload.signature}, the signature may be
 * empty for {@code alg: none}) and compact JWE (five segments), bare or after {@code Bearer }.
 * The header must base64url-decode to a JSON object naming an {@code "alg"}, which keeps
 * dotted identifiers that merely start with {@code eyJ} out.
 */
public final class JwtDetector implements RedactionTransform {

    private static final String ID = "jwt";

    /**
     * The header starts with {@code eyJ} (base64url of <code>{"</code>). Three segments, or five
     * for JWE; the lookarounds keep the match off longer base64url runs.
     */
    private static final Pattern JWT = Pattern.compile(
        "(?<![A-Za-z0-9_-])(eyJ[A-Za-z0-9_-]{8,})\\.(?:[A-Za-z0-9_-]*\\.[A-Za-z0-9_-]*"
            + "\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+|[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*)(?![A-Za-z0-9_-])");

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RedactionClass redactionClass() {
        return RedactionClass.JWT;
    }

    @Override
    public RedactionPlan detect(RedactionContext ctx) {
        String text = ctx.text();
        // Cheap guard: every JWT header starts with "eyJ".
        if (!text.contains("eyJ")) {
            return RedactionPlan.empty();
        }
        List<RedactionSpan> spans = new ArrayList<>();
        Matcher m = JWT.matcher(text);
        while (m.find()) {
            if (isJoseHeader(m.group(1))) {
                spans.add(new RedactionSpan(m.start(), m.end(), RedactionClass.JWT, ID));
            }
        }
        return spans.isEmpty() ? RedactionPlan.empty() : new RedactionPlan(spans);
    }

    /** True when the segment base64url-decodes to a JSON object carrying an {@code "alg"} member. */
    private static boolean isJoseHeader(String segment) {
        try {
            String json = new String(Base64.getUrlDecoder().decode(segment), StandardCharsets.UTF_8).strip();
            return json.startsWith("{") && json.contains("\"alg\"");
        } catch (IllegalArgumentException notBase64Url) {
            // A segment length of 1 mod 4 is not valid base64url.
            return false;
        }
    }
}
