package io.elbetix.llmbridge4j.bedrock.converse.capability;

import io.elbetix.llmbridge4j.core.capability.model.ModelKey;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Maps Bedrock Converse <strong>transport-form</strong> model identifiers to a
 * canonical {@link ModelKey}, stripping an optional CRIS cross-region prefix. Bedrock IDs are
 * {@code [<crisPrefix>.]<owner>.<model>[-v<N>:<R>[:<ctx>k]]}:
 * <ul>
 *   <li>CRIS prefix = {@code us} / {@code eu} / {@code apac} / {@code global} or
 *       {@code <geo>-<qualifier>} — a transport detail, not part of the capability lookup key;</li>
 *   <li>owner.model = the owner segment and the rest of the id — the lookup key;</li>
 *   <li>version suffix ({@code -v1:0}, {@code -v1:0:200k}) — stripped so it never affects
 *       resolution.</li>
 * </ul>
 */
public final class BedrockModelId {

    private BedrockModelId() {}

    // (?:cris.)?  <owner>.<model>[-vN:R[:<ctx>k]]
    // Optional CRIS cross-region prefix, then owner and model.
    // Groups: 1 owner, 2 model-plus-version-suffix.
    private static final String CRIS = "(?:us|eu|apac|global|[a-z]{2,}-[a-z0-9-]+)";
    /**
     * Example: "us.anthropic.claude-3-haiku-20240307-v1:0" gives owner "anthropic" and rest
     * "claude-3-haiku-20240307-v1:0". Matching is case-sensitive, and the owner cannot contain
     * "-".
     */
    private static final Pattern PATTERN = Pattern.compile("^(?:" + CRIS + "\\.)?([a-z0-9]+)\\.(.+)$");

    /** Version suffix with optional context size, e.g. {@code -v1:0:200k}, {@code -v1:0}. */
    private static final Pattern TRANSPORT_REVISION = Pattern.compile("-v\\d+:\\d+(:\\d+k)?$");

    /**
     * Canonical key for a Bedrock transport id, or {@code null} when it cannot be parsed.
     *
     * @param rawId the Bedrock modelId or inference-profile id; may be {@code null}
     */
    public static @Nullable ModelKey parse(@Nullable String rawId) {
        // Null, blank and unparsable ids all yield null rather than throwing.
        if (rawId == null || rawId.isBlank()) {
            return null;
        }
        Matcher m = PATTERN.matcher(rawId);
        if (!m.matches()) {
            return null;
        }
        // Only a trailing -vN:R[:Nk] is removed. "claude-3-haiku-20240307-v1:0:200k" becomes
        // "claude-3-haiku-20240307", while "claude-v2" stays unchanged because it has no ":R".
        String modelSegment = TRANSPORT_REVISION.matcher(m.group(2)).replaceFirst("");
        return new ModelKey(m.group(1), modelSegment);
    }
}
