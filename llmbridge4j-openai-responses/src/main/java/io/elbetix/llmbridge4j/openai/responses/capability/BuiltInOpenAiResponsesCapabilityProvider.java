package io.elbetix.llmbridge4j.openai.responses.capability;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilityProvider;
import io.elbetix.llmbridge4j.core.capability.model.ModelLookup;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfile;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfileResolver;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The built-in capability provider for the {@code openai-responses} provider: delegates to the
 * {@link ModelProfileResolver} and serves only profiles of the {@code openai} owner. Unlisted models
 * resolve empty. The no-arg form assembles the resolver from the ServiceLoader.
 */
public final class BuiltInOpenAiResponsesCapabilityProvider implements ModelCapabilityProvider {

    public static final String PROVIDER_ID = "openai-responses";

    private static final Set<String> SERVED_OWNERS = Set.of("openai");

    private final ModelProfileResolver resolver;

    public BuiltInOpenAiResponsesCapabilityProvider() {
        // Profiles load through ServiceLoader with this class's loader. The false flag is passed
        // on unchanged.
        this(ModelProfileResolver.fromServiceLoader(BuiltInOpenAiResponsesCapabilityProvider.class.getClassLoader(), false));
    }

    public BuiltInOpenAiResponsesCapabilityProvider(ModelProfileResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    @Override
    public Optional<ModelCapabilities> resolve(String providerId, String modelId) {
        // Other provider ids, or a null model id, return empty without consulting the resolver.
        if (!PROVIDER_ID.equals(providerId) || modelId == null) {
            return Optional.empty();
        }
        return resolver
            .resolve(ModelLookup.direct(modelId, PROVIDER_ID))
            .filter(profile -> SERVED_OWNERS.contains(profile.key().owner()))
            .map(ModelProfile::capabilities);
    }
}
