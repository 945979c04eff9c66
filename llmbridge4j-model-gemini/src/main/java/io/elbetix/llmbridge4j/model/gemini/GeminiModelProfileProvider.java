/*
 * Maps a model lookup to a built-in Gemini or Gemma capability bucket and returns it as a
 * ModelProfile owned by "google". resolve first derives a raw id, either from a google-owned key
 * hint or from the requested id with one leading "models/" removed. It then tries the EXACT table
 * and, failing that, the PREFIX_RULES patterns in order. A foreign hint or an id that nothing
 * matches yields an empty result. Buckets are built once at class initialisation, and several ids
 * can share one instance.
 */
package io.elbetix.llmbridge4j.model.gemini;

import io.elbetix.llmbridge4j.core.capability.ConstraintRule;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.capability.SamplingSupport;
import io.elbetix.llmbridge4j.core.capability.Source;
import io.elbetix.llmbridge4j.core.capability.model.ClampEffortToSupportedTier;
import io.elbetix.llmbridge4j.core.capability.model.ModelConstraint;
import io.elbetix.llmbridge4j.core.capability.model.ModelKey;
import io.elbetix.llmbridge4j.core.capability.model.ModelLookup;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfile;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfileProvider;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolKind;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/** Gemini capability table. */
public final class GeminiModelProfileProvider implements ModelProfileProvider {

    /** @see ModelKey#owner() */
    public static final String OWNER = "google";

    /**
     * Removed at most once, and only from the requested id, never from a hint id;
     * "models/models/x" becomes "models/x", which then matches no bucket.
     */
    private static final String MODELS_PREFIX = "models/";

    @Override
    public Origin origin() {
        return Origin.FIRST_PARTY;
    }

    /**
     * Effort values a bucket advertises; each bucket gets exactly one of these three lists, or an
     * empty list when it has no effort enum.
     */
    private static final List<String> LEVELS_LOW_UP = List.of("low", "medium", "high");
    private static final List<String> LEVELS_FULL = List.of("minimal", "low", "medium", "high");
    private static final List<String> LEVELS_GEMMA = List.of("minimal", "high");

    /** text-generation capability: hosted web search + code execution. */
    private static final Set<HostedToolKind> TEXT_GEN_HOSTED_TOOLS =
            EnumSet.of(HostedToolKind.WEB_SEARCH, HostedToolKind.CODE_EXECUTION);

    /**
     * Shared immutable constraint lists reused by every Gemini 3-era bucket, so they must stay
     * declared above the bucket constants that read them.
     */
    private static final List<ModelConstraint> EFFORT_CLAMP = List.of(new ClampEffortToSupportedTier());

    /**
     * RequireThoughtSignature writes a placeholder thoughtSignature on the first functionCall Part
     * of each model content in the current turn, when none is present.
     */
    private static final List<ConstraintRule> SIGNATURE_RULE = List.of(new RequireThoughtSignature());

    /**
     * Static fields initialise in textual order, so these constants must stay below the LEVELS
     * lists, EFFORT_CLAMP, SIGNATURE_RULE and TEXT_GEN_HOSTED_TOOLS; moving them up would pass
     * nulls into textGen.
     */
    private static final ModelCapabilities GEMINI_4_ARGON = textGen(ReasoningShape.EFFORT_ENUM, LEVELS_LOW_UP, "gemini-4-argon", SIGNATURE_RULE, EFFORT_CLAMP, TEXT_GEN_HOSTED_TOOLS);
    private static final ModelCapabilities GEMINI_3_8_FLASH = textGen(ReasoningShape.EFFORT_ENUM, LEVELS_LOW_UP, "gemini-3.8-flash", SIGNATURE_RULE, EFFORT_CLAMP, TEXT_GEN_HOSTED_TOOLS);
    private static final ModelCapabilities GEMINI_3_7_FLASH = textGen(ReasoningShape.EFFORT_ENUM, LEVELS_LOW_UP, "gemini-3.7-flash", SIGNATURE_RULE, EFFORT_CLAMP, TEXT_GEN_HOSTED_TOOLS);
    private static final ModelCapabilities GEMINI_3_6_FLASH = textGen(ReasoningShape.EFFORT_ENUM, LEVELS_FULL, "gemini-3.6-flash", SIGNATURE_RULE, EFFORT_CLAMP, TEXT_GEN_HOSTED_TOOLS);
    private static final ModelCapabilities GEMINI_3_5_FLASH = textGen(ReasoningShape.EFFORT_ENUM, LEVELS_FULL, "gemini-3.5-flash", SIGNATURE_RULE, EFFORT_CLAMP, TEXT_GEN_HOSTED_TOOLS);
    private static final ModelCapabilities GEMINI_3_5_FLASH_LITE = textGen(ReasoningShape.EFFORT_ENUM, LEVELS_FULL, "gemini-3.5-flash-lite", SIGNATURE_RULE, EFFORT_CLAMP, TEXT_GEN_HOSTED_TOOLS);
    private static final ModelCapabilities GEMINI_3_1_PRO = textGen(ReasoningShape.EFFORT_ENUM, LEVELS_LOW_UP, "gemini-3.1-pro", SIGNATURE_RULE, EFFORT_CLAMP, TEXT_GEN_HOSTED_TOOLS);
    private static final ModelCapabilities GEMINI_3_PRO = textGen(ReasoningShape.EFFORT_ENUM, LEVELS_LOW_UP, "gemini-3-pro", SIGNATURE_RULE, EFFORT_CLAMP, TEXT_GEN_HOSTED_TOOLS);
    private static final ModelCapabilities GEMINI_3_1_FLASH = textGen(ReasoningShape.EFFORT_ENUM, LEVELS_FULL, "gemini-3.1-flash", SIGNATURE_RULE, EFFORT_CLAMP, TEXT_GEN_HOSTED_TOOLS);
    private static final ModelCapabilities GEMINI_3_FLASH = textGen(ReasoningShape.EFFORT_ENUM, LEVELS_FULL, "gemini-3-flash", SIGNATURE_RULE, EFFORT_CLAMP, TEXT_GEN_HOSTED_TOOLS);
    private static final ModelCapabilities GEMINI_3_1_FLASH_LITE = textGen(ReasoningShape.EFFORT_ENUM, LEVELS_FULL, "gemini-3.1-flash-lite", SIGNATURE_RULE, EFFORT_CLAMP, TEXT_GEN_HOSTED_TOOLS);
    /**
     * The 2.5 and 2.0 buckets go through the short overload, so they get no rules and no
     * constraints, but they still keep web search and code execution.
     */
    private static final ModelCapabilities GEMINI_2_5_PRO = textGen(ReasoningShape.TOKEN_BUDGET, List.of(), "gemini-2.5-pro");
    private static final ModelCapabilities GEMINI_2_5_FLASH = textGen(ReasoningShape.TOKEN_BUDGET, List.of(), "gemini-2.5-flash");
    private static final ModelCapabilities GEMINI_2_5_FLASH_LITE = textGen(ReasoningShape.TOKEN_BUDGET, List.of(), "gemini-2.5-flash-lite");
    private static final ModelCapabilities GEMINI_2_0 = textGen(ReasoningShape.NONE, List.of(), "gemini-2.0");
    private static final ModelCapabilities GEMINI_3_GENERIC = textGen(ReasoningShape.EFFORT_ENUM, LEVELS_LOW_UP, "gemini-3", SIGNATURE_RULE, EFFORT_CLAMP, TEXT_GEN_HOSTED_TOOLS);

    /** Gemma 4: no thought-signature rule and no hosted tools. */
    private static final ModelCapabilities GEMMA_4 = textGen(ReasoningShape.EFFORT_ENUM, LEVELS_GEMMA, "gemma-4", List.of(), EFFORT_CLAMP, Set.of());

    /**
     * Defaults the rules and model constraints to empty lists and the hosted tools to
     * TEXT_GEN_HOSTED_TOOLS.
     */
    private static ModelCapabilities textGen(
            ReasoningShape shape,
            List<String> effortValues,
            String familyTag
    ) {
        return textGen(shape, effortValues, familyTag, List.of(), List.of(), TEXT_GEN_HOSTED_TOOLS);
    }

    private static ModelCapabilities textGen(
            ReasoningShape shape,
            List<String> effortValues,
            String familyTag,
            List<ConstraintRule> constraints,
            List<ModelConstraint> modelConstraints,
            Set<HostedToolKind> hostedTools
    ) {
        // Every bucket shares the same fixed sampling, flag, empty-list, source and null
        // arguments; only the shape, effort list, rules, constraints, family tag and hosted tools
        // vary.
        return new ModelCapabilities(shape, SamplingSupport.STANDARD, false, effortValues,
                true, false, List.of(), constraints, modelConstraints, familyTag,
                Source.BUILT_IN, null, hostedTools);
    }

    /**
     * Exact ids are checked before any pattern, and the lookup is case-sensitive. Map.ofEntries
     * fails class initialisation on a duplicate key. The three "-latest" aliases resolve to the
     * generic gemini-3 bucket.
     */
    private static final Map<String, ModelCapabilities> EXACT = Map.ofEntries(
            Map.entry("gemini-4-argon", GEMINI_4_ARGON),
            Map.entry("gemini-3.8-flash", GEMINI_3_8_FLASH),
            Map.entry("gemini-3.7-flash", GEMINI_3_7_FLASH),
            Map.entry("gemini-3.6-flash", GEMINI_3_6_FLASH),
            Map.entry("gemini-3.5-flash", GEMINI_3_5_FLASH),
            Map.entry("gemini-3.5-flash-lite", GEMINI_3_5_FLASH_LITE),
            Map.entry("gemini-3.1-pro", GEMINI_3_1_PRO),
            Map.entry("gemini-3.1-flash", GEMINI_3_1_FLASH),
            Map.entry("gemini-3.1-flash-lite", GEMINI_3_1_FLASH_LITE),
            Map.entry("gemini-3-pro", GEMINI_3_PRO),
            Map.entry("gemini-3-flash", GEMINI_3_FLASH),
            Map.entry("gemini-3", GEMINI_3_GENERIC),
            Map.entry("gemini-2.5-pro", GEMINI_2_5_PRO),
            Map.entry("gemini-2.5-flash", GEMINI_2_5_FLASH),
            Map.entry("gemini-2.5-flash-lite", GEMINI_2_5_FLASH_LITE),
            Map.entry("gemini-pro-latest", GEMINI_3_GENERIC),
            Map.entry("gemini-flash-latest", GEMINI_3_GENERIC),
            Map.entry("gemini-flash-lite-latest", GEMINI_3_GENERIC),
            Map.entry("gemma-4-26b-a4b-it", GEMMA_4),
            Map.entry("gemma-4-31b-it", GEMMA_4)
    );

    /**
     * A full-match pattern paired with the bucket that it selects.
     */
    private record PrefixRule(Pattern pattern, ModelCapabilities caps) {}

    /**
     * First match wins, so more specific patterns must come first. For example,
     * "gemini-3.5-flash-lite-preview" also matches the 3.5-flash pattern, because "lite-preview"
     * fits its suffix class. The catch-all gemini-3 pattern at the end would swallow every 3.x id
     * if it were moved up. Most patterns require a suffix, so a bare "gemini-2.5" matches nothing.
     */
    private static final List<PrefixRule> PREFIX_RULES = List.of(
            new PrefixRule(Pattern.compile("^gemini-3\\.8-flash-[A-Za-z0-9.\\-]+$"), GEMINI_3_8_FLASH),
            new PrefixRule(Pattern.compile("^gemini-3\\.7-flash-[A-Za-z0-9.\\-]+$"), GEMINI_3_7_FLASH),
            new PrefixRule(Pattern.compile("^gemini-3\\.6-flash-[A-Za-z0-9.\\-]+$"), GEMINI_3_6_FLASH),
            new PrefixRule(Pattern.compile("^gemini-3\\.5-flash-lite-[A-Za-z0-9.\\-]+$"), GEMINI_3_5_FLASH_LITE),
            new PrefixRule(Pattern.compile("^gemini-3\\.5-flash-[A-Za-z0-9.\\-]+$"), GEMINI_3_5_FLASH),
            new PrefixRule(Pattern.compile("^gemini-3\\.1-pro-[A-Za-z0-9.\\-]+$"), GEMINI_3_1_PRO),
            new PrefixRule(Pattern.compile("^gemini-3\\.1-flash-lite-[A-Za-z0-9.\\-]+$"), GEMINI_3_1_FLASH_LITE),
            new PrefixRule(Pattern.compile("^gemini-3\\.1-flash-[A-Za-z0-9.\\-]+$"), GEMINI_3_1_FLASH),
            new PrefixRule(Pattern.compile("^gemini-3-pro-[A-Za-z0-9.\\-]+$"), GEMINI_3_PRO),
            new PrefixRule(Pattern.compile("^gemini-3-flash-[A-Za-z0-9.\\-]+$"), GEMINI_3_FLASH),
            new PrefixRule(Pattern.compile("^gemini-2\\.5-pro-[A-Za-z0-9.\\-]+$"), GEMINI_2_5_PRO),
            new PrefixRule(Pattern.compile("^gemini-2\\.5-flash-lite-[A-Za-z0-9.\\-]+$"), GEMINI_2_5_FLASH_LITE),
            new PrefixRule(Pattern.compile("^gemini-2\\.5-flash-[A-Za-z0-9.\\-]+$"), GEMINI_2_5_FLASH),
            new PrefixRule(Pattern.compile("^gemini-2\\.0(?:-[A-Za-z0-9.\\-]+)?$"), GEMINI_2_0),
            new PrefixRule(Pattern.compile("^gemini-2-[A-Za-z0-9.\\-]+$"), GEMINI_2_0),
            new PrefixRule(Pattern.compile("^gemma-4-\\d+b(?:-a\\d+b)?-it$"), GEMMA_4),
            new PrefixRule(Pattern.compile("^gemini-3(?:[-.][A-Za-z0-9.\\-]+)?$"), GEMINI_3_GENERIC)
    );

    @Override
    public Optional<ModelProfile> resolve(ModelLookup lookup) {
        // Null only when the lookup carries a hint owned by someone other than "google".
        String id = identityId(lookup);
        if (id == null) {
            return Optional.empty();
        }
        ModelCapabilities caps = resolveCaps(id);
        if (caps == null) {
            return Optional.empty();
        }
        // The key holds the raw id rather than the family tag. For example,
        // "models/gemini-3-pro-preview" gives the key ("google", "gemini-3-pro-preview") with the
        // GEMINI_3_PRO bucket.
        return Optional.of(new ModelProfile(new ModelKey(OWNER, id), caps));
    }

    /**
     * Raw identity id: strips only the Gemini {@code "models/"} prefix ({@link #MODELS_PREFIX}); no other suffix
     * or pin is removed. A {@link ModelKey} hint with a foreign owner yields no identity id.
     */
    private static String identityId(ModelLookup lookup) {
        // A hint takes priority, and requestedModelId is then ignored entirely.
        ModelKey hint = lookup.modelKeyHint();
        if (hint != null) {
            // The hint id is returned unchanged; no "models/" prefix is stripped from it.
            return OWNER.equals(hint.owner()) ? hint.id() : null;
        }
        // Without a hint, the requested id must be non-null, since startsWith is called on it
        // directly.
        String requested = lookup.requestedModelId();
        return requested.startsWith(MODELS_PREFIX) ? requested.substring(MODELS_PREFIX.length()) : requested;
    }

    /**
     * Resolve the bucket caps for a raw identity id: EXACT map first, then PREFIX_RULES in list order.
     * {@code null} when no bucket matches, which {@link #resolve} turns into an empty result.
     */
    private static ModelCapabilities resolveCaps(String id) {
        // Ids such as "gemini-3-pro" are found here, because their patterns demand a trailing
        // "-suffix" and would miss the bare name.
        ModelCapabilities exact = EXACT.get(id);
        if (exact != null) {
            return exact;
        }
        // Linear scan in list order; the cost grows with the number of rules.
        for (PrefixRule rule : PREFIX_RULES) {
            // matches() needs the whole id to fit. For example, "gemma-4-26b-a4b-it" fits the
            // Gemma pattern, but "gemma-4-26b" does not, because the "-it" ending is missing.
            if (rule.pattern().matcher(id).matches()) {
                return rule.caps();
            }
        }
        return null;
    }
}
