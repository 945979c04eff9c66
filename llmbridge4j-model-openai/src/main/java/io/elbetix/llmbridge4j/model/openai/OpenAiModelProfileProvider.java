package io.elbetix.llmbridge4j.model.openai;

import io.elbetix.llmbridge4j.core.capability.ConstraintRule;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.capability.SamplingSupport;
import io.elbetix.llmbridge4j.core.capability.model.ModelKey;
import io.elbetix.llmbridge4j.core.capability.model.ModelLookup;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfile;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfileProvider;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolKind;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * First-party {@link ModelProfileProvider} for the OpenAI models. It resolves bare first-party OpenAI
 * model ids from a model-owned table ({@link OpenAiKnownModels}) and, when the table has no entry,
 * returns {@code Optional.empty()}.
 *
 * <p>The domain is the models owned by {@code openai}, on the {@code openai-chat} or
 * {@code openai-responses} wire format. Anything else (another wire format, or a non-OpenAI owner)
 * is declined.
 *
 * <p><strong>Overlay (applied after the table lookup).</strong>
 * <ul>
 *   <li><b>Chat surface</b> ({@code openai-chat}): valid effort values with "max" stripped; no hosted
 *       tools; non-standard sampling gets the ordered rules
 *       [MustOmitSamplingParamsChat, ChatFunctionToolsRequireEffortNone], the second only for the
 *       {@code gpt-5.6} family.
 *   <li><b>Responses surface</b> ({@code openai-responses}): non-standard sampling gets
 *       MustOmitSamplingParamsResponses; hosted tools {web_search, code_execution, mcp} are advertised,
 *       except for text-only chat models (STANDARD sampling, no reasoning shape, "-chat" family), which
 *       get none.
 * </ul>
 */
public final class OpenAiModelProfileProvider implements ModelProfileProvider {

    public static final String OWNER = "openai";
    public static final String CHAT_WIRE_FORMAT = "openai-chat";
    public static final String RESPONSES_WIRE_FORMAT = "openai-responses";

    @Override
    public Origin origin() {
        return Origin.FIRST_PARTY;
    }

    /** Hosted tools advertised on the responses surface. */
    private static final Set<HostedToolKind> RESPONSES_HOSTED_TOOLS =
            EnumSet.of(HostedToolKind.WEB_SEARCH, HostedToolKind.CODE_EXECUTION, HostedToolKind.MCP);

    /** The chat surface advertises no hosted tools. */
    private static final Set<HostedToolKind> NO_HOSTED_TOOLS = Set.of();

    @Override
    public Optional<ModelProfile> resolve(ModelLookup lookup) {
        // Only the openai-chat and openai-responses wire formats are served; others are declined.
        if (!servesWireFormat(lookup.wireFormatId())) {
            return Optional.empty();
        }
        final String id = identityId(lookup);
        if (id == null) {
            return Optional.empty(); // wrong owner or no model id
        }

        // Known id → table entry layered with the surface overlay; table miss → empty.
        final Optional<ModelCapabilities> base = OpenAiKnownModels.baseLookup(id);
        if (base.isEmpty()) {
            return Optional.empty();
        }
        // The overlay is chosen by wire format, while the key is always owned by OWNER, so one id
        // gives the same key on both surfaces.
        final ModelCapabilities caps = overlay(lookup.wireFormatId(), id, base.get());
        return Optional.of(new ModelProfile(new ModelKey(OWNER, id), caps));
    }

    private static boolean servesWireFormat(String wireFormatId) {
        return CHAT_WIRE_FORMAT.equals(wireFormatId) || RESPONSES_WIRE_FORMAT.equals(wireFormatId);
    }

    /**
     * The owned identity id to resolve: from an OpenAI-owned hint, else the requested model id.
     * Null when the hint has a different owner, or when there is no hint and no requested model id.
     */
    private static String identityId(ModelLookup lookup) {
        final ModelKey hint = lookup.modelKeyHint();
        if (hint != null) {
            // A hint always takes precedence: a hint with another owner declines the lookup even
            // when a requested model id is present, rather than falling back to that id.
            return OWNER.equals(hint.owner()) ? hint.id() : null;
        }
        // With no hint, this may be null, which resolve treats as a decline.
        return lookup.requestedModelId();
    }

    /**
     * Per-surface overlay: the chat surface strips "max" from the valid-effort vocabulary, drops hosted
     * tools and adds the chat sampling rules; the responses surface adds the responses sampling rule and
     * the hosted-tool set.
     */
    private static ModelCapabilities overlay(String wireFormatId, String modelId, ModelCapabilities base) {
        // resolve lets only the two served formats through, so any value that is not the chat
        // format here is the responses format.
        if (CHAT_WIRE_FORMAT.equals(wireFormatId)) {
            final ModelCapabilities withTools = OpenAiKnownModels.withHostedTools(chatEffortVocabulary(base), NO_HOSTED_TOOLS);
            if (withTools.sampling() != SamplingSupport.STANDARD) {
                // Ordered rules: the sampling-omission rule always, the effort rule only for gpt-5.6.
                final List<ConstraintRule> chatRules = new ArrayList<>();
                chatRules.add(new MustOmitSamplingParamsChat());
                // The literal comes first, so a null familyTag just skips the effort rule.
                if ("gpt-5.6".equals(withTools.familyTag())) {
                    chatRules.add(new ChatFunctionToolsRequireEffortNone());
                }
                return OpenAiKnownModels.withConstraints(withTools, chatRules);
            }
            return withTools;
        }
        final java.util.List<io.elbetix.llmbridge4j.core.capability.ConstraintRule> rules = new java.util.ArrayList<>();
        if (base.sampling() != io.elbetix.llmbridge4j.core.capability.SamplingSupport.STANDARD) {
            rules.add(new MustOmitSamplingParamsResponses());
        }
        // With standard sampling the rule list stays empty and the base is passed on without
        // adding constraints.
        final ModelCapabilities withRule = rules.isEmpty() ? base : OpenAiKnownModels.withConstraints(base, rules);
        // This test needs STANDARD sampling, and that is exactly when withRule is still the base.
        // The null check keeps endsWith from failing on models that have no family tag.
        final boolean isChatOnly =
                withRule.sampling() == io.elbetix.llmbridge4j.core.capability.SamplingSupport.STANDARD
                        && withRule.reasoningShape() == ReasoningShape.NONE
                        && withRule.familyTag() != null
                        && withRule.familyTag().endsWith("-chat");
        final java.util.Set<io.elbetix.llmbridge4j.core.or.v1.model.HostedToolKind> hostedTools =
                isChatOnly ? java.util.Set.of() : RESPONSES_HOSTED_TOOLS;
        return OpenAiKnownModels.withHostedTools(withRule, hostedTools);
    }

    /** Strip "max" from the model's effort vocabulary for the chat surface. */
    private static ModelCapabilities chatEffortVocabulary(ModelCapabilities base) {
        final List<String> values = base.validEffortValues();
        // A null vocabulary, or one without "max", returns the same capabilities object unchanged.
        if (values == null || !values.contains("max")) {
            return base;
        }
        // This keeps the order and drops every "max" entry. For example, [low, medium, high, max]
        // becomes [low, medium, high]. The result comes from Stream.toList, so it cannot be
        // modified.
        return OpenAiKnownModels.withEffortValues(base, values.stream().filter(v -> !"max".equals(v)).toList());
    }
}
