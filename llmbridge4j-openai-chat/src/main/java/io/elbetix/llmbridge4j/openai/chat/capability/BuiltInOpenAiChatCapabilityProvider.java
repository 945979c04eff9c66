package io.elbetix.llmbridge4j.openai.chat.capability;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilityProvider;
import io.elbetix.llmbridge4j.core.capability.model.ModelLookup;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfile;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfileResolver;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * {@link ModelCapabilityProvider} serving model ids for the {@code openai-chat} provider.
 *
 * <p>This provider serves <em>only</em> the {@code openai-chat} provider id and defers null
 * models and other provider ids. Within that, a model is served only if the resolver finds a
 * profile whose owner is {@code openai}; a known id with another owner, or an unknown id, is a
 * miss, so another provider may answer instead.
 */
public final class BuiltInOpenAiChatCapabilityProvider implements ModelCapabilityProvider {

    /** The provider id this adapter serves. */
    public static final String PROVIDER_ID = "openai-chat";

    /**
     * Only profiles owned by openai are served; a profile resolved under this provider id but
     * owned by someone else is dropped, so another provider in the chain can answer for it.
     */
    private static final Set<String> SERVED_OWNERS = Set.of("openai");

    private final ModelProfileResolver resolver;

    /** Loads the model profile catalog via SPI. */
    public BuiltInOpenAiChatCapabilityProvider() {
        // Service lookup uses this class's own class loader, so it finds catalog entries visible
        // to the loader that loaded this module.
        this(ModelProfileResolver.fromServiceLoader(
                BuiltInOpenAiChatCapabilityProvider.class.getClassLoader(), false));
    }

    /** Uses a caller-supplied resolver. */
    public BuiltInOpenAiChatCapabilityProvider(ModelProfileResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    @Override
    public Optional<ModelCapabilities> resolve(String providerId, String modelId) {
        if (!PROVIDER_ID.equals(providerId)) {
            return Optional.empty(); // not our provider — let the chain ask others
        }
        // A null model id is a miss rather than an error, so resolve never throws for it.
        if (modelId == null) {
            return Optional.empty();
        }
        // An empty result at any step (unknown id or foreign owner) is a miss.
        return resolver
                .resolve(ModelLookup.direct(modelId, PROVIDER_ID))
                .filter(profile -> SERVED_OWNERS.contains(profile.key().owner()))
                .map(ModelProfile::capabilities);
    }
}
