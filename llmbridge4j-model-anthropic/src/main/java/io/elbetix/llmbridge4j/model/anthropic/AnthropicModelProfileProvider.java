/*
 * Resolves an Anthropic model lookup to a ModelProfile by reducing the lookup to a bare id and
 * then mapping that id to one of the static ModelCapabilities tiers. resolve first calls
 * identityId, which honours an owner-scoped model-key hint or else strips a leading Bedrock prefix
 * from the requested id. It then calls resolveCaps, which turns an alias into its pinned id, tries
 * the EXACT table and finally walks PREFIX_RULES in list order. Every table, constraint list and
 * capability value is a static final built once at class initialisation, so each returned profile
 * shares the same tier instance. A lookup that fails at either step yields an empty Optional.
 */
package io.elbetix.llmbridge4j.model.anthropic;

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
import java.util.stream.Stream;

/**
 * First-party {@link ModelProfile} provider for Anthropic Claude models.
 *
 * <p>A requested id is first de-aliased, then matched against the pinned {@code EXACT} ids; a
 * date-stamped id outside that set falls to a {@code PREFIX_RULES} pattern. An id that matches
 * nothing resolves to an empty result.
 */
public final class AnthropicModelProfileProvider implements ModelProfileProvider {

    /** The {@link ModelKey} owner this provider claims. */
    public static final String OWNER = "anthropic";

    /**
     * The Bedrock model-id prefix ({@code anthropic.}) stripped from the requested id when the lookup
     * carries no model-key hint.
     */
    private static final String BEDROCK_PREFIX = "anthropic.";

    /** {@inheritDoc} */
    @Override
    public Origin origin() {
        return Origin.FIRST_PARTY;
    }

    // Supported output-effort tiers per generation.
    private static final List<String> EFFORT_4_5 = List.of("low", "medium", "high");
    /**
     * Four-tier list used by both 4.6 tiers; it differs from the 4.5 list only by the trailing
     * "max".
     */
    private static final List<String> EFFORT_4_6 = List.of("low", "medium", "high", "max");
    /**
     * Five-tier list shared by all six adaptive-only tiers; it inserts "xhigh" between "high" and
     * "max".
     */
    private static final List<String> EFFORT_4_7_PLUS = List.of("low", "medium", "high", "xhigh", "max");

    // Hosted-tool kinds: the newer families get web search, code execution and MCP; claude-4-0 gets
    // web search and code execution only.
    private static final Set<HostedToolKind> FULL_HOSTED_TOOLS =
        EnumSet.of(HostedToolKind.WEB_SEARCH, HostedToolKind.CODE_EXECUTION, HostedToolKind.MCP);
    /**
     * Used only by CLAUDE_4_0, so the two pinned claude-4 ids and the haiku-4 date rule get web
     * search and code execution but no MCP.
     */
    private static final Set<HostedToolKind> WEB_SEARCH_AND_CODE =
        EnumSet.of(HostedToolKind.WEB_SEARCH, HostedToolKind.CODE_EXECUTION);

    /**
     * Constraint rules shared by every reasoning-capable tier: {@link ExtendedThinkingBudgetVsMaxTokens}.
     * The non-reasoning {@code claude-3-x} tier carries an empty list.
     */
    public static final List<ConstraintRule> REASONING_CONSTRAINTS =
        List.of(new ExtendedThinkingBudgetVsMaxTokens());

    /**
     * Model constraints shared by every reasoning-capable tier: {@link ThinkingExcludesForcedToolChoice},
     * {@link ThinkingExcludesSamplingOverrides}, {@link ClampEffortToSupportedTier} and
     * {@link ReasoningBudgetWithinMaxOutput}.
     */
    public static final List<ModelConstraint> REASONING_MODEL_CONSTRAINTS =
        List.of(
            new ThinkingExcludesForcedToolChoice(),
            new ThinkingExcludesSamplingOverrides(),
            new ClampEffortToSupportedTier(),
            new ReasoningBudgetWithinMaxOutput());

    /**
     * Constraints for the adaptive-only tiers: {@link RejectsManualThinking},
     * {@link ClampEffortToSupportedTier} and {@link RejectsSamplingOverrides}, followed by
     * {@link #REASONING_MODEL_CONSTRAINTS} without its own effort clamp.
     */
    public static final List<ModelConstraint> FAMILY_ADAPTIVE_ONLY_MODEL_CONSTRAINTS =
        Stream.concat(
                Stream.of(new RejectsManualThinking(), new ClampEffortToSupportedTier(),
                    new RejectsSamplingOverrides()),
                REASONING_MODEL_CONSTRAINTS.stream().filter(c -> !(c instanceof ClampEffortToSupportedTier)))
            .toList();

    /**
     * Constraints for the fable-5 family, which cannot turn thinking off: the adaptive-only set plus
     * {@link RejectsDisabledThinking}.
     */
    public static final List<ModelConstraint> FAMILY_FABLE_5_MODEL_CONSTRAINTS =
        Stream.concat(
                Stream.of(new RejectsManualThinking(), new RejectsDisabledThinking(),
                    new ClampEffortToSupportedTier(), new RejectsSamplingOverrides()),
                REASONING_MODEL_CONSTRAINTS.stream().filter(c -> !(c instanceof ClampEffortToSupportedTier)))
            .toList();

    /**
     * Constraints for fable-5.1: the fable-5 set plus {@link RejectsForcedToolChoice}.
     */
    public static final List<ModelConstraint> FAMILY_FABLE_5_1_MODEL_CONSTRAINTS =
        Stream.concat(
                Stream.of(new RejectsManualThinking(), new RejectsDisabledThinking(),
                    new RejectsForcedToolChoice(), new ClampEffortToSupportedTier(),
                    new RejectsSamplingOverrides()),
                REASONING_MODEL_CONSTRAINTS.stream().filter(c -> !(c instanceof ClampEffortToSupportedTier)))
            .toList();

    // Maps an undated or "-latest" alias to the pinned id the profile is keyed by; the result is then
    // matched exactly.
    private static final Map<String, String> ALIASES =
        Map.ofEntries(
            Map.entry("claude-haiku-4-5", "claude-haiku-4-5-20251001"),
            Map.entry("claude-sonnet-4-5", "claude-sonnet-4-5-20250929"),
            Map.entry("claude-opus-4-5", "claude-opus-4-5-20251101"),
            Map.entry("claude-opus-4-1", "claude-opus-4-1-20250805"),
            Map.entry("claude-sonnet-4-0", "claude-sonnet-4-20250514"),
            Map.entry("claude-opus-4-0", "claude-opus-4-20250514"),
            Map.entry("claude-3-7-sonnet-latest", "claude-3-7-sonnet-20250219"),
            Map.entry("claude-3-5-sonnet-latest", "claude-3-5-sonnet-20241022"),
            Map.entry("claude-3-5-haiku-latest", "claude-3-5-haiku-20241022"));

    // ---------------------------------------------------------------------
    // Per-tier capability literals.
    // ---------------------------------------------------------------------

    // Adaptive-only tiers (fable-5.1, opus-5, sonnet-5, fable-5, opus-4-8, opus-4-7).
    private static final ModelCapabilities FABLE_5_1 = new ModelCapabilities(
        ReasoningShape.ADAPTIVE_THINKING, SamplingSupport.NONE,
        true, EFFORT_4_7_PLUS,
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, FAMILY_FABLE_5_1_MODEL_CONSTRAINTS,
        "claude-fable-5-1",
        Source.BUILT_IN,
        null, FULL_HOSTED_TOOLS);

    /**
     * Same literal as FABLE_5_1 except for its family string and its constraint list, which is the
     * adaptive-only set without RejectsDisabledThinking or RejectsForcedToolChoice.
     */
    private static final ModelCapabilities OPUS_5 = new ModelCapabilities(
        ReasoningShape.ADAPTIVE_THINKING, SamplingSupport.NONE,
        true, EFFORT_4_7_PLUS,
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, FAMILY_ADAPTIVE_ONLY_MODEL_CONSTRAINTS,
        "claude-opus-5",
        Source.BUILT_IN, null, FULL_HOSTED_TOOLS);

    /**
     * Identical to OPUS_5 apart from the family string, so both tiers share the adaptive-only
     * constraints, the five effort tiers and no sampling support.
     */
    private static final ModelCapabilities SONNET_5 = new ModelCapabilities(
        ReasoningShape.ADAPTIVE_THINKING, SamplingSupport.NONE,
        true, EFFORT_4_7_PLUS,
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, FAMILY_ADAPTIVE_ONLY_MODEL_CONSTRAINTS,
        "claude-sonnet-5",
        Source.BUILT_IN, null, FULL_HOSTED_TOOLS);

    /**
     * Uses the fable-5 constraint list, which adds RejectsDisabledThinking to the adaptive-only
     * set but, unlike FABLE_5_1, leaves out RejectsForcedToolChoice.
     */
    private static final ModelCapabilities FABLE_5 = new ModelCapabilities(
        ReasoningShape.ADAPTIVE_THINKING, SamplingSupport.NONE,
        true, EFFORT_4_7_PLUS,
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, FAMILY_FABLE_5_MODEL_CONSTRAINTS,
        "claude-fable-5",
        Source.BUILT_IN, null, FULL_HOSTED_TOOLS);

    /**
     * Identical to OPUS_5 apart from the family string; it is reached by the exact id
     * "claude-opus-4-8" or by a dated id such as "claude-opus-4-8-" followed by eight digits.
     */
    private static final ModelCapabilities OPUS_4_8 = new ModelCapabilities(
        ReasoningShape.ADAPTIVE_THINKING, SamplingSupport.NONE,
        true, EFFORT_4_7_PLUS,
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, FAMILY_ADAPTIVE_ONLY_MODEL_CONSTRAINTS,
        "claude-opus-4-8",
        Source.BUILT_IN, null, FULL_HOSTED_TOOLS);

    /**
     * Identical to OPUS_5 apart from the family string, making opus-4-7 the oldest tier that
     * carries SamplingSupport.NONE and the adaptive-only constraint list.
     */
    private static final ModelCapabilities OPUS_4_7 = new ModelCapabilities(
        ReasoningShape.ADAPTIVE_THINKING, SamplingSupport.NONE,
        true, EFFORT_4_7_PLUS,
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, FAMILY_ADAPTIVE_ONLY_MODEL_CONSTRAINTS,
        "claude-opus-4-7",
        Source.BUILT_IN, null, FULL_HOSTED_TOOLS);

    // 4.6 tiers: adaptive thinking with standard sampling and the shared reasoning constraints.
    private static final ModelCapabilities SONNET_4_6 = new ModelCapabilities(
        ReasoningShape.ADAPTIVE_THINKING, SamplingSupport.STANDARD,
        true, EFFORT_4_6,
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, REASONING_MODEL_CONSTRAINTS,
        "claude-sonnet-4-6",
        Source.BUILT_IN, null, FULL_HOSTED_TOOLS);

    /**
     * Same as SONNET_4_6 apart from the family string; standard sampling is kept here, and the
     * shared reasoning list limits sampling overrides only through
     * ThinkingExcludesSamplingOverrides rather than rejecting them outright.
     */
    private static final ModelCapabilities OPUS_4_6 = new ModelCapabilities(
        ReasoningShape.ADAPTIVE_THINKING, SamplingSupport.STANDARD,
        true, EFFORT_4_6,
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, REASONING_MODEL_CONSTRAINTS,
        "claude-opus-4-6",
        Source.BUILT_IN, null, FULL_HOSTED_TOOLS);

    // ---------------------------------------------------------------------
    // 4.5 / 4.1 / 4.0 / 3.7 — token-budget thinking. Only opus-4-5 also carries effort tiers.
    // ---------------------------------------------------------------------
    private static final ModelCapabilities HAIKU_4_5 = new ModelCapabilities(
        ReasoningShape.TOKEN_BUDGET, SamplingSupport.STANDARD,
        false, List.of(),
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, REASONING_MODEL_CONSTRAINTS, "claude-haiku-4-5",
        Source.BUILT_IN, null, FULL_HOSTED_TOOLS);

    /**
     * Token-budget tier with an empty effort list; it is reached through the alias
     * "claude-sonnet-4-5", its pinned dated id, or any other "claude-sonnet-4-5-" id ending in
     * eight digits.
     */
    private static final ModelCapabilities SONNET_4_5 = new ModelCapabilities(
        ReasoningShape.TOKEN_BUDGET, SamplingSupport.STANDARD,
        false, List.of(),
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, REASONING_MODEL_CONSTRAINTS, "claude-sonnet-4-5",
        Source.BUILT_IN, null, FULL_HOSTED_TOOLS);

    /**
     * The effort list holds three tiers, so unlike the 4.6 and newer lists it has no "max" entry.
     */
    private static final ModelCapabilities OPUS_4_5 = new ModelCapabilities(
        ReasoningShape.TOKEN_BUDGET, SamplingSupport.STANDARD,
        true, EFFORT_4_5,
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, REASONING_MODEL_CONSTRAINTS, "claude-opus-4-5",
        Source.BUILT_IN, null, FULL_HOSTED_TOOLS);

    /**
     * Reached by the alias "claude-opus-4-1", which resolves to its pinned id in EXACT, or by
     * another dated id through its prefix rule.
     */
    private static final ModelCapabilities OPUS_4_1 = new ModelCapabilities(
        ReasoningShape.TOKEN_BUDGET, SamplingSupport.STANDARD,
        false, List.of(),
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, REASONING_MODEL_CONSTRAINTS, "claude-opus-4-1",
        Source.BUILT_IN, null, FULL_HOSTED_TOOLS);

    /**
     * No alias or EXACT entry points here, so this tier is reached only through the
     * "^claude-sonnet-4-1-" date rule in PREFIX_RULES.
     */
    private static final ModelCapabilities SONNET_4_1 = new ModelCapabilities(
        ReasoningShape.TOKEN_BUDGET, SamplingSupport.STANDARD,
        false, List.of(),
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, REASONING_MODEL_CONSTRAINTS, "claude-sonnet-4-1",
        Source.BUILT_IN, null, FULL_HOSTED_TOOLS);

    /**
     * Like SONNET_4_1, this tier has no alias or exact id and is reached only through its date
     * rule in PREFIX_RULES.
     */
    private static final ModelCapabilities HAIKU_4_1 = new ModelCapabilities(
        ReasoningShape.TOKEN_BUDGET, SamplingSupport.STANDARD,
        false, List.of(),
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, REASONING_MODEL_CONSTRAINTS, "claude-haiku-4-1",
        Source.BUILT_IN, null, FULL_HOSTED_TOOLS);

    /**
     * One instance backs the pinned sonnet-4 and opus-4 ids and the "claude-haiku-4-" date rule,
     * so those models get identical capabilities, including the "claude-4-0" family string.
     */
    private static final ModelCapabilities CLAUDE_4_0 = new ModelCapabilities(
        ReasoningShape.TOKEN_BUDGET, SamplingSupport.STANDARD,
        false, List.of(),
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, REASONING_MODEL_CONSTRAINTS, "claude-4-0",
        Source.BUILT_IN, null, WEB_SEARCH_AND_CODE);

    /**
     * Keeps token-budget reasoning and both reasoning constraint lists, but its hosted-tool set is
     * empty.
     */
    private static final ModelCapabilities CLAUDE_3_7 = new ModelCapabilities(
        ReasoningShape.TOKEN_BUDGET, SamplingSupport.STANDARD,
        false, List.of(),
        true,
        false,
        List.of(), REASONING_CONSTRAINTS, REASONING_MODEL_CONSTRAINTS, "claude-3-7",
        Source.BUILT_IN, null, Set.of());

    // ---------------------------------------------------------------------
    // 3.5 and older — no reasoning, no constraints, no hosted tools.
    // ---------------------------------------------------------------------
    private static final ModelCapabilities CLAUDE_3_X = new ModelCapabilities(
        ReasoningShape.NONE, SamplingSupport.STANDARD, false, List.of(),
        true,
        false,
        List.of(), List.of(), List.of(), "claude-3-x",
        Source.BUILT_IN, null, Set.of());

    // ---------------------------------------------------------------------
    // EXACT — pinned ids and the capabilities they map to. Order: newest first.
    // ---------------------------------------------------------------------
    private static final Map<String, ModelCapabilities> EXACT =
        Map.ofEntries(
            Map.entry("claude-fable-5-1", FABLE_5_1),
            Map.entry("claude-opus-5", OPUS_5),
            Map.entry("claude-sonnet-5", SONNET_5),
            Map.entry("claude-fable-5", FABLE_5),
            Map.entry("claude-opus-4-8", OPUS_4_8),
            Map.entry("claude-opus-4-7", OPUS_4_7),
            Map.entry("claude-sonnet-4-6", SONNET_4_6),
            Map.entry("claude-opus-4-6", OPUS_4_6),
            Map.entry("claude-haiku-4-5-20251001", HAIKU_4_5),
            Map.entry("claude-sonnet-4-5-20250929", SONNET_4_5),
            Map.entry("claude-opus-4-5-20251101", OPUS_4_5),
            Map.entry("claude-opus-4-1-20250805", OPUS_4_1),
            Map.entry("claude-sonnet-4-20250514", CLAUDE_4_0),
            Map.entry("claude-opus-4-20250514", CLAUDE_4_0),
            Map.entry("claude-3-7-sonnet-20250219", CLAUDE_3_7),
            Map.entry("claude-3-5-sonnet-20241022", CLAUDE_3_X),
            Map.entry("claude-3-5-haiku-20241022", CLAUDE_3_X),
            Map.entry("claude-3-opus-20240229", CLAUDE_3_X),
            Map.entry("claude-3-sonnet-20240229", CLAUDE_3_X),
            Map.entry("claude-3-haiku-20240307", CLAUDE_3_X));

    // ---------------------------------------------------------------------
    // PREFIX_RULES — fallback for date-stamped ids outside the exact set. The first match against
    // the de-aliased id wins; a non-Anthropic id matches no rule.
    // ---------------------------------------------------------------------
    private static final List<PrefixRule> PREFIX_RULES =
        List.of(
            new PrefixRule(java.util.regex.Pattern.compile("^claude-fable-5-1-\\d{8}$"), FABLE_5_1),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-fable-5-\\d{8}$"), FABLE_5),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-opus-5-\\d{8}$"), OPUS_5),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-sonnet-5-\\d{8}$"), SONNET_5),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-opus-4-8-\\d{8}$"), OPUS_4_8),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-opus-4-7-\\d{8}$"), OPUS_4_7),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-sonnet-4-6-\\d{8}$"), SONNET_4_6),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-opus-4-6-\\d{8}$"), OPUS_4_6),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-haiku-4-5-\\d{8}$"), HAIKU_4_5),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-sonnet-4-5-\\d{8}$"), SONNET_4_5),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-opus-4-5-\\d{8}$"), OPUS_4_5),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-opus-4-1-\\d{8}$"), OPUS_4_1),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-sonnet-4-1-\\d{8}$"), SONNET_4_1),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-haiku-4-1-\\d{8}$"), HAIKU_4_1),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-haiku-4-\\d{8}$"), CLAUDE_4_0),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-3-7-sonnet-\\d{8}$"), CLAUDE_3_7),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-3-5-sonnet-\\d{8}$"), CLAUDE_3_X),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-3-5-haiku-\\d{8}$"), CLAUDE_3_X),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-3-(?:opus|sonnet|haiku)-\\d{8}$"), CLAUDE_3_X),
            new PrefixRule(java.util.regex.Pattern.compile("^claude-(?:2|1)\\.[0-9](?:.*)?$"), CLAUDE_3_X));

    /** Matching the de-aliased id against {@code pattern}, yielding {@code caps}. */
    private record PrefixRule(java.util.regex.Pattern pattern, ModelCapabilities caps) {}

    /**
     * Returns a profile only when both steps succeed: identityId must yield an id and resolveCaps
     * must map it to a tier. Otherwise the Optional is empty, so other providers can claim the
     * lookup.
     */
    @Override
    public Optional<ModelProfile> resolve(ModelLookup lookup) {
        // identityId returns null only when a model-key hint is present and names a different
        // owner.
        String id = identityId(lookup);
        if (id == null) {
            return Optional.empty(); // hint names another owner
        }
        // A null here means the id matched no alias, no EXACT entry and no PREFIX_RULES pattern.
        ModelCapabilities caps = resolveCaps(id);
        if (caps == null) {
            return Optional.empty(); // not a known Anthropic model id
        }
        // The key carries the id as identityId produced it, not the de-aliased form. For example,
        // "claude-3-5-haiku-latest" resolves through its pinned id to CLAUDE_3_X, yet the key id
        // remains "claude-3-5-haiku-latest".
        return Optional.of(new ModelProfile(new ModelKey(OWNER, id), caps));
    }

    /**
     * Picks the id to resolve. A hint always takes precedence over the requested id, and its id is
     * returned without Bedrock stripping.
     */
    private static String identityId(ModelLookup lookup) {
        ModelKey hint = lookup.modelKeyHint();
        if (hint != null) {
            // A hint from another owner yields null rather than falling back to the requested id,
            // so a foreign hint can never resolve here.
            return OWNER.equals(hint.owner()) ? hint.id() : null;
        }
        // Reached only when the lookup has no hint; the requested id is then treated as possibly
        // Bedrock-qualified.
        String requested = lookup.requestedModelId();
        // Only one leading occurrence is removed. For example,
        // "anthropic.claude-3-7-sonnet-20250219" becomes "claude-3-7-sonnet-20250219", which
        // matches CLAUDE_3_7 in EXACT, while an id without the prefix passes through unchanged.
        return requested.startsWith(BEDROCK_PREFIX)
            ? requested.substring(BEDROCK_PREFIX.length())
            : requested;
    }

    /**
     * Three steps in fixed order: de-alias, exact lookup, then pattern fallback. The pinned ids
     * must be checked before the patterns because several of them, such as the claude-3 ids, would
     * otherwise fall to a date rule.
     */
    private static ModelCapabilities resolveCaps(String id) {
        // Only whole-string alias keys are replaced. "claude-opus-4-0" becomes
        // "claude-opus-4-20250514", while an id that is not a key, such as "claude-opus-4-6",
        // passes through as is.
        String resolved = ALIASES.getOrDefault(id, id); // dereference an alias
        // The exact map is keyed by the pinned dated ids and by the undated names of the newer
        // tiers, so "claude-opus-4-6" matches here directly without an alias.
        ModelCapabilities exact = EXACT.get(resolved);
        if (exact != null) {
            return exact;
        }
        // Rules are tried in list order and the first match wins. For example,
        // "claude-opus-4-6-20260101" is in neither map and reaches the "^claude-opus-4-6-" rule,
        // which returns OPUS_4_6.
        for (PrefixRule rule : PREFIX_RULES) {
            // matches() requires the whole id to fit the pattern, so each date rule accepts
            // exactly eight trailing digits. The last rule accepts any id starting "claude-2." or
            // "claude-1." plus a digit, such as "claude-2.1", and maps it to CLAUDE_3_X.
            if (rule.pattern().matcher(resolved).matches()) {
                return rule.caps();
            }
        }
        // Null is the not-found signal that resolve turns into an empty Optional.
        return null;
    }
}
