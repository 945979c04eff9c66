package io.elbetix.llmbridge4j.model.openai;

import io.elbetix.llmbridge4j.core.capability.ConstraintRule;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.capability.SamplingSupport;
import io.elbetix.llmbridge4j.core.capability.Source;
import io.elbetix.llmbridge4j.core.capability.model.ClampEffortToSupportedTier;
import io.elbetix.llmbridge4j.core.capability.model.ModelConstraint;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolKind;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Built-in capability table for OpenAI models.
 *
 * <p><b>Hybrid table shape.</b> {@link #EXACT} covers explicit model
 * names. {@link #PREFIX_RULES} is an ordered regex fall-through that
 * catches date pins and qualified variants. Identifiers matched by
 * neither yield {@link Optional#empty()} so the caller can apply
 * its own defaults.
 */
public final class OpenAiKnownModels {

    private OpenAiKnownModels() {}

    // ── Reusable effort enums ───────────────────────────────────────────────
    //
    // GPT-5.6: none → max.
    private static final List<String> EFFORT_5_6 = List.of("none", "low", "medium", "high", "xhigh", "max");

    // GPT-5.2 / 5.4 / 5.5 reasoning: none → xhigh.
    private static final List<String> EFFORT_5_2_PLUS = List.of("none", "low", "medium", "high", "xhigh");

    // GPT-5.1 reasoning: NO xhigh — none → high.
    private static final List<String> EFFORT_5_1 = List.of("none", "low", "medium", "high");

    // GPT-5 / 5-mini / 5-nano: minimal → high; no none, no xhigh.
    private static final List<String> EFFORT_5_LEGACY = List.of("minimal", "low", "medium", "high");

    // Pro: medium / high / xhigh only. Pro variants do NOT accept "none".
    private static final List<String> EFFORT_PRO = List.of("medium", "high", "xhigh");

    // O-series reasoning (o1, o3, o4-mini): low / medium / high / xhigh.
    private static final List<String> EFFORT_O_SERIES = List.of("low", "medium", "high", "xhigh");

    /**
     * Model constraints shared by the effort-enum models:
     * {@link CoerceReasoningBudgetToEffort} first, then
     * {@link ClampEffortToSupportedTier}.
     */
    private static final List<ModelConstraint> EFFORT_CONSTRAINTS = List.of(
        new CoerceReasoningBudgetToEffort(),
        new ClampEffortToSupportedTier()
    );

    /**
     * Aliases are resolved before both tables, so an alias target must itself be an EXACT key or
     * match a prefix rule, or the lookup comes back empty.
     */
    private static final Map<String, String> ALIASES = Map.of();

    /**
     * Every built-in entry shares this empty set. Hosted tools are only added through
     * withHostedTools.
     */
    private static final Set<HostedToolKind> NO_HOSTED_TOOLS = Set.of();

    /**
     * Arguments are positional, in the order that withConstraints reads them back: shape,
     * sampling, effort-field flag, effort values, system-prompt flag, developer-role flag, beta
     * headers, constraint rules, model constraints, family tag, source, default effort, hosted
     * tools. This family differs from 5.5 only by the extra "max" tier and its tag.
     */
    private static final ModelCapabilities GPT_5_6_FAMILY = new ModelCapabilities(
        ReasoningShape.EFFORT_ENUM,
        SamplingSupport.CONDITIONAL_ON_EFFORT,
        true,
        EFFORT_5_6,
        true,
        true,
        List.of(),
        List.of(),
        EFFORT_CONSTRAINTS,
        "gpt-5.6",
        Source.BUILT_IN,
        "medium",
        NO_HOSTED_TOOLS
    );

    /** GPT-5.5: sampling conditional on effort; default effort medium. */
    private static final ModelCapabilities GPT_5_5_FAMILY = new ModelCapabilities(
        ReasoningShape.EFFORT_ENUM,
        SamplingSupport.CONDITIONAL_ON_EFFORT,
        true,
        EFFORT_5_2_PLUS,
        true,
        true,
        List.of(),
        List.of(),
        EFFORT_CONSTRAINTS,
        "gpt-5.5",
        Source.BUILT_IN,
        "medium",
        NO_HOSTED_TOOLS
    );

    /**
     * Same effort list as GPT_5_PRO, so "none" is rejected here too, but the default is "high"
     * rather than "medium".
     */
    private static final ModelCapabilities GPT_5_5_PRO = new ModelCapabilities(
        ReasoningShape.EFFORT_ENUM,
        SamplingSupport.NONE,
        true,
        EFFORT_PRO,
        true,
        true,
        List.of(),
        List.of(),
        EFFORT_CONSTRAINTS,
        "gpt-5.5-pro",
        Source.BUILT_IN,
        "high",
        NO_HOSTED_TOOLS
    );

    /**
     * Shared shape for the GPT-5.4 family (full, mini, nano): none → xhigh
     * effort, no default effort.
     */
    private static final ModelCapabilities GPT_5_4_REASONING = new ModelCapabilities(
        ReasoningShape.EFFORT_ENUM,
        SamplingSupport.CONDITIONAL_ON_EFFORT,
        true,
        EFFORT_5_2_PLUS,
        true,
        true,
        List.of(),
        List.of(),
        EFFORT_CONSTRAINTS,
        "gpt-5.4-reasoning",
        Source.BUILT_IN,
        null,
        NO_HOSTED_TOOLS
    );

    /**
     * Pro variants ({@code gpt-5.4-pro}, {@code gpt-5.2-pro}, ...): no
     * sampling, medium / high / xhigh effort, default medium.
     */
    private static final ModelCapabilities GPT_5_PRO = new ModelCapabilities(
        ReasoningShape.EFFORT_ENUM,
        SamplingSupport.NONE,
        true,
        EFFORT_PRO,
        true,
        true,
        List.of(),
        List.of(),
        EFFORT_CONSTRAINTS,
        "gpt-5-pro",
        Source.BUILT_IN,
        "medium",
        NO_HOSTED_TOOLS
    );

    /**
     * Codex variants — none → xhigh effort, sampling conditional on effort.
     */
    private static final ModelCapabilities GPT_5_CODEX = new ModelCapabilities(
        ReasoningShape.EFFORT_ENUM,
        SamplingSupport.CONDITIONAL_ON_EFFORT,
        true,
        EFFORT_5_2_PLUS,
        true,
        true,
        List.of(),
        List.of(),
        EFFORT_CONSTRAINTS,
        "gpt-5-codex",
        Source.BUILT_IN,
        null,
        NO_HOSTED_TOOLS
    );

    /**
     * Also the target of the residual gpt-5.x rule, so an unlisted minor version such as "gpt-5.7"
     * gets none → xhigh with no default effort.
     */
    private static final ModelCapabilities GPT_5_2_REASONING = new ModelCapabilities(
        ReasoningShape.EFFORT_ENUM,
        SamplingSupport.CONDITIONAL_ON_EFFORT,
        true,
        EFFORT_5_2_PLUS,
        true,
        true,
        List.of(),
        List.of(),
        EFFORT_CONSTRAINTS,
        "gpt-5.2-reasoning",
        Source.BUILT_IN,
        null,
        NO_HOSTED_TOOLS
    );

    /**
     * GPT-5.1 reasoning (full, mini, nano): none / low / medium / high — NO xhigh.
     */
    private static final ModelCapabilities GPT_5_1_REASONING = new ModelCapabilities(
        ReasoningShape.EFFORT_ENUM,
        SamplingSupport.CONDITIONAL_ON_EFFORT,
        true,
        EFFORT_5_1,
        true,
        true,
        List.of(),
        List.of(),
        EFFORT_CONSTRAINTS,
        "gpt-5.1-reasoning",
        Source.BUILT_IN,
        null,
        NO_HOSTED_TOOLS
    );

    /**
     * Bare {@code gpt-5} and its mini / nano / date-pinned forms: minimal → high
     * effort range, NO sampling support, default effort {@code medium}.
     * Distinct from {@link #GPT_5_1_REASONING}: bare 5 does not accept
     * {@code none} and does not support xhigh.
     */
    private static final ModelCapabilities GPT_5_LEGACY_BASE = new ModelCapabilities(
        ReasoningShape.EFFORT_ENUM,
        SamplingSupport.NONE,
        true,
        EFFORT_5_LEGACY,
        true,
        true,
        List.of(),
        List.of(),
        EFFORT_CONSTRAINTS,
        "gpt-5-legacy",
        Source.BUILT_IN,
        "medium",
        NO_HOSTED_TOOLS
    );

    /**
     * Legacy {@code gpt-5-pro} — Pro shape (NO sampling) but with high-only
     * effort. Distinct from {@link #GPT_5_PRO} (medium / high / xhigh tier).
     */
    private static final ModelCapabilities GPT_5_PRO_LEGACY = new ModelCapabilities(
        ReasoningShape.EFFORT_ENUM,
        SamplingSupport.NONE,
        true,
        List.of("high"),
        true,
        true,
        List.of(),
        List.of(),
        EFFORT_CONSTRAINTS,
        "gpt-5-pro-legacy",
        Source.BUILT_IN,
        "high",
        NO_HOSTED_TOOLS
    );

    /**
     * Uses ReasoningShape.O_SERIES, not EFFORT_ENUM. The lowest tier is "low"; neither "none" nor
     * "minimal" is valid.
     */
    private static final ModelCapabilities O_SERIES = new ModelCapabilities(
        ReasoningShape.O_SERIES,
        SamplingSupport.NONE,
        true,
        EFFORT_O_SERIES,
        true,
        true,
        List.of(),
        List.of(),
        EFFORT_CONSTRAINTS,
        "o-series",
        Source.BUILT_IN,
        "medium",
        NO_HOSTED_TOOLS
    );

    /**
     * Non-reasoning shape: GPT-5 chat snapshots, GPT-4.x. Standard sampling,
     * no reasoning effort field, no model constraints.
     */
    private static final ModelCapabilities GPT_5_CHAT_FAMILY = new ModelCapabilities(
        ReasoningShape.NONE,
        SamplingSupport.STANDARD,
        false,
        List.of(),
        true,
        false,
        List.of(),
        List.of(),
        List.of(),
        "gpt-5-chat",
        Source.BUILT_IN,
        null,
        NO_HOSTED_TOOLS
    );

    /**
     * Same field values as GPT_5_CHAT_FAMILY apart from familyTag. Kept separate so the tag still
     * tells the families apart. gpt-3.5-turbo and chat-latest also map here.
     */
    private static final ModelCapabilities GPT_4_FAMILY = new ModelCapabilities(
        ReasoningShape.NONE,
        SamplingSupport.STANDARD,
        false,
        List.of(),
        true,
        false,
        List.of(),
        List.of(),
        List.of(),
        "gpt-4",
        Source.BUILT_IN,
        null,
        NO_HOSTED_TOOLS
    );

    /**
     * Checked before PREFIX_RULES, so an exact key always wins over any rule. Map.ofEntries throws
     * IllegalArgumentException at class initialisation if a key is listed twice.
     */
    private static final Map<String, ModelCapabilities> EXACT = Map.ofEntries(
        // 5.6 family
        Map.entry("gpt-5.6", GPT_5_6_FAMILY),
        Map.entry("gpt-5.6-luna", GPT_5_6_FAMILY),
        Map.entry("gpt-5.6-sol", GPT_5_6_FAMILY),
        Map.entry("gpt-5.6-terra", GPT_5_6_FAMILY),
        Map.entry("gpt-5.6-mini", GPT_5_6_FAMILY),
        Map.entry("gpt-5.6-nano", GPT_5_6_FAMILY),
        // 5.5 family
        Map.entry("gpt-5.5", GPT_5_5_FAMILY),
        Map.entry("gpt-5.5-pro", GPT_5_5_PRO),
        Map.entry("gpt-5.5-codex", GPT_5_CODEX),
        // 5.4 family — full + mini + nano all share the 5.4 effort set.
        Map.entry("gpt-5.4", GPT_5_4_REASONING),
        Map.entry("gpt-5.4-mini", GPT_5_4_REASONING),
        Map.entry("gpt-5.4-nano", GPT_5_4_REASONING),
        Map.entry("gpt-5.4-pro", GPT_5_PRO),
        Map.entry("gpt-5.4-codex", GPT_5_CODEX),
        Map.entry("gpt-5.3-codex", GPT_5_CODEX),
        Map.entry("gpt-5.2", GPT_5_2_REASONING),
        Map.entry("gpt-5.2-mini", GPT_5_2_REASONING),
        Map.entry("gpt-5.2-nano", GPT_5_2_REASONING),
        Map.entry("gpt-5.2-pro", GPT_5_PRO),
        Map.entry("gpt-5.2-codex", GPT_5_CODEX),
        Map.entry("gpt-5.1", GPT_5_1_REASONING),
        Map.entry("gpt-5.1-mini", GPT_5_1_REASONING),
        Map.entry("gpt-5.1-nano", GPT_5_1_REASONING),
        Map.entry("gpt-5.1-pro", GPT_5_PRO),
        Map.entry("gpt-5.1-codex", GPT_5_CODEX),
        // 5.0 launch family. Date-pinned and mini / nano identifiers are
        // caught by PREFIX_RULES.
        Map.entry("gpt-5", GPT_5_LEGACY_BASE),
        Map.entry("gpt-5-pro", GPT_5_PRO_LEGACY),
        Map.entry("gpt-5-codex", GPT_5_CODEX),
        Map.entry("o1", O_SERIES),
        Map.entry("o1-mini", O_SERIES),
        Map.entry("o3", O_SERIES),
        Map.entry("o3-mini", O_SERIES),
        Map.entry("o4-mini", O_SERIES),
        Map.entry("gpt-5-chat", GPT_5_CHAT_FAMILY),
        Map.entry("gpt-5-chat-latest", GPT_5_CHAT_FAMILY),
        Map.entry("gpt-4.1", GPT_4_FAMILY),
        Map.entry("gpt-4.1-mini", GPT_4_FAMILY),
        Map.entry("gpt-4.1-nano", GPT_4_FAMILY),
        // gpt-4o and other non-reasoning models.
        Map.entry("chatgpt-4o-latest", GPT_4_FAMILY),
        Map.entry("gpt-4o", GPT_4_FAMILY),
        Map.entry("gpt-4o-mini", GPT_4_FAMILY),
        Map.entry("gpt-4-turbo", GPT_4_FAMILY),
        Map.entry("gpt-4", GPT_4_FAMILY),
        Map.entry("gpt-3.5-turbo", GPT_4_FAMILY),
        Map.entry("chat-latest", GPT_4_FAMILY)
    );

    // Several -pro / -codex patterns accept an optional `-[suffix]+` qualifier
    // so qualified aliases like `gpt-5.5-codex-mini` or `gpt-5-codex-xl`
    // classify correctly. The first matching rule wins, so order matters.
    private static final List<PrefixRule> PREFIX_RULES = List.of(
        // GPT-5 chat snapshots (non-reasoning), with optional version and date pin.
        new PrefixRule(Pattern.compile("^gpt-5(?:\\.\\d+)?-chat(?:-latest|-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_CHAT_FAMILY),

        // GPT-5.6 family.
        new PrefixRule(Pattern.compile("^gpt-5\\.6(?:-(?:luna|sol|terra|mini|nano))?(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_6_FAMILY),
        new PrefixRule(Pattern.compile("^gpt-5\\.6-pro(?:-[A-Za-z0-9.\\-]+)?(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_PRO),
        new PrefixRule(Pattern.compile("^gpt-5\\.6-codex(?:-[A-Za-z0-9.\\-]+)?(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_CODEX),

        // GPT-5.5-series specialized variants precede the bare-family rule.
        new PrefixRule(Pattern.compile("^gpt-5\\.5-pro(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_5_PRO),
        new PrefixRule(Pattern.compile("^gpt-5\\.5-codex(?:-[A-Za-z0-9.\\-]+)?(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_CODEX),
        // Bare gpt-5.5, optionally date-pinned.
        new PrefixRule(Pattern.compile("^gpt-5\\.5(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_5_FAMILY),

        // GPT-5.4-series — pro/codex specialized variants precede the bare rule.
        new PrefixRule(Pattern.compile("^gpt-5\\.4-pro(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_PRO),
        new PrefixRule(Pattern.compile("^gpt-5\\.4-codex(?:-[A-Za-z0-9.\\-]+)?$"), GPT_5_CODEX),
        new PrefixRule(Pattern.compile("^gpt-5\\.4(?:-mini|-nano)?(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_4_REASONING),

        // GPT-5.3 family — Codex only.
        new PrefixRule(Pattern.compile("^gpt-5\\.3-codex(?:-[A-Za-z0-9.\\-]+)?$"), GPT_5_CODEX),

        // GPT-5.2-series specialized variants precede the bare-family rule.
        new PrefixRule(Pattern.compile("^gpt-5\\.2-pro(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_PRO),
        new PrefixRule(Pattern.compile("^gpt-5\\.2-codex(?:-[A-Za-z0-9.\\-]+)?$"), GPT_5_CODEX),
        new PrefixRule(Pattern.compile("^gpt-5\\.2(?:-mini|-nano)?(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_2_REASONING),

        // GPT-5.1-series specialized variants — same precedence.
        new PrefixRule(Pattern.compile("^gpt-5\\.1-pro(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_PRO),
        new PrefixRule(Pattern.compile("^gpt-5\\.1-codex(?:-[A-Za-z0-9.\\-]+)?$"), GPT_5_CODEX),
        new PrefixRule(Pattern.compile("^gpt-5\\.1(?:-mini|-nano)?(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_1_REASONING),

        // GPT-5.0 legacy family.
        //
        // `gpt-5-mini` / `gpt-5-nano` share the bare-5 effort range (minimal → high).
        new PrefixRule(Pattern.compile("^gpt-5-(?:mini|nano)(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_LEGACY_BASE),
        // `gpt-5-pro` and qualified forms share the legacy PRO shape (no sampling).
        new PrefixRule(Pattern.compile("^gpt-5-pro(?:-[A-Za-z0-9.\\-]+)?$"), GPT_5_PRO_LEGACY),
        // `gpt-5-codex` and qualified forms share CODEX shape (CONDITIONAL).
        new PrefixRule(Pattern.compile("^gpt-5-codex(?:-[A-Za-z0-9.\\-]+)?$"), GPT_5_CODEX),
        // Date-pinned bare `gpt-5` snapshots only; other `gpt-5-<word>`
        // identifiers are not matched.
        new PrefixRule(Pattern.compile("^gpt-5(?:-\\d{4}-\\d{2}-\\d{2})$"), GPT_5_LEGACY_BASE),

        // O-series and GPT-4.x families.
        new PrefixRule(Pattern.compile("^o[134](?:-[A-Za-z0-9.\\-]+)?$"), O_SERIES),
        new PrefixRule(Pattern.compile("^gpt-4\\.1(?:-mini|-nano)?(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_4_FAMILY),
        new PrefixRule(Pattern.compile("^gpt-4o(?:-mini)?(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_4_FAMILY),
        new PrefixRule(Pattern.compile("^gpt-4-turbo(?:-\\d{4}-\\d{2}-\\d{2}|-preview)?$"), GPT_4_FAMILY),

        // Residual fallback for otherwise unknown -pro / -codex variants within GPT-5.x.
        new PrefixRule(Pattern.compile("^gpt-5\\.\\d+-(?:pro|codex)(?:-[A-Za-z0-9.\\-]+)?$"), GPT_5_PRO),

        // Residual fall-through for unknown GPT-5.x identifiers, optionally
        // with a mini / nano size and a date pin. The `\\.` keeps
        // `gpt-5-<word>` identifiers unrecognized.
        new PrefixRule(Pattern.compile("^gpt-5\\.\\d+(?:-mini|-nano)?(?:-\\d{4}-\\d{2}-\\d{2})?$"), GPT_5_2_REASONING)
    );

    /**
     * Pairs an anchored pattern with a shared caps constant. Every match returns that same
     * instance.
     */
    private record PrefixRule(Pattern pattern, ModelCapabilities caps) {}

    /**
     * Conservative default for unknown model IDs: no reasoning shape,
     * standard sampling, no effort field, no effort values, no constraints
     * and no hosted tools.
     */
    public static ModelCapabilities defaultCapsForUnknownModel() {
        // Builds a new instance on every call, unlike the shared constants. Values equal
        // GPT_4_FAMILY except familyTag "unknown". Source is still BUILT_IN.
        return new ModelCapabilities(
            ReasoningShape.NONE,
            SamplingSupport.STANDARD,
            false,
            List.of(),
            true,
            false,
            List.of(),
            List.of(),
            List.of(),
            "unknown",
            Source.BUILT_IN,
            null,
            NO_HOSTED_TOOLS
        );
    }

    /**
     * Base hybrid lookup: alias resolution, exact-string lookup, then
     * ordered prefix rules. Returns empty for a null or unrecognized model.
     */
    public static Optional<ModelCapabilities> baseLookup(String modelId) {
        // Needed before getOrDefault: Map.of maps throw NullPointerException when queried with a
        // null key.
        if (modelId == null) return Optional.empty();

        // 1. Alias resolution (currently empty).
        String resolved = ALIASES.getOrDefault(modelId, modelId);

        // 2. Exact-string lookup.
        ModelCapabilities exact = EXACT.get(resolved);
        // For example, "gpt-5.5-pro" stops here with GPT_5_5_PRO and never reaches the rules.
        if (exact != null) return Optional.of(exact);

        // 3. Ordered prefix-rules fall-through for date-pinned and qualified variants.
        for (PrefixRule rule : PREFIX_RULES) {
            // The first match wins. Per-version codex rules must stay above the residual pro/codex
            // rule, which maps both suffixes to GPT_5_PRO. Examples: "gpt-5.5-codex-mini" →
            // GPT_5_CODEX, "gpt-5.7-pro" → GPT_5_PRO, "gpt-5-foo" → empty.
            if (rule.pattern().matcher(resolved).matches()) {
                // Returns the shared static constant. Use the with* helpers to get a variant
                // rather than expecting a per-call object.
                return Optional.of(rule.caps());
            }
        }

        // 4. Unknown model — the caller decides what defaults to apply.
        return Optional.empty();
    }

    /**
     * Returns a copy of the given caps with different constraints.
     */
    public static ModelCapabilities withConstraints(ModelCapabilities caps, List<ConstraintRule> constraints) {
        // Only the ConstraintRule list is replaced. modelConstraints is carried over unchanged,
        // and the input caps are left as they were.
        return new ModelCapabilities(
            caps.reasoningShape(),
            caps.sampling(),
            caps.supportsEffortField(),
            caps.validEffortValues(),
            caps.supportsSystemPrompt(),
            caps.preferDeveloperRole(),
            caps.requiredBetaHeaders(),
            constraints,
            caps.modelConstraints(),
            caps.familyTag(),
            caps.source(),
            caps.defaultEffort(),
            caps.supportedHostedTools()
        );
    }

    /** Returns a copy of the given caps with different supported hosted tools. */
    public static ModelCapabilities withHostedTools(ModelCapabilities caps, Set<HostedToolKind> supportedHostedTools) {
        // Replaces only the hosted-tool set. All other fields come from caps.
        return new ModelCapabilities(
            caps.reasoningShape(),
            caps.sampling(),
            caps.supportsEffortField(),
            caps.validEffortValues(),
            caps.supportsSystemPrompt(),
            caps.preferDeveloperRole(),
            caps.requiredBetaHeaders(),
            caps.constraints(),
            caps.modelConstraints(),
            caps.familyTag(),
            caps.source(),
            caps.defaultEffort(),
            supportedHostedTools
        );
    }

    /**
     * Returns a copy of the given caps with different valid effort values.
     */
    public static ModelCapabilities withEffortValues(ModelCapabilities caps, List<String> validEffortValues) {
        // defaultEffort is carried over without checking it against the new list. For example,
        // narrowing GPT_5_5_PRO to List.of("medium") still leaves the default at "high".
        return new ModelCapabilities(
            caps.reasoningShape(),
            caps.sampling(),
            caps.supportsEffortField(),
            validEffortValues,
            caps.supportsSystemPrompt(),
            caps.preferDeveloperRole(),
            caps.requiredBetaHeaders(),
            caps.constraints(),
            caps.modelConstraints(),
            caps.familyTag(),
            caps.source(),
            caps.defaultEffort(),
            caps.supportedHostedTools()
        );
    }
}
