package io.elbetix.llmbridge4j.anthropic.capability;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilityProvider;
import io.elbetix.llmbridge4j.core.capability.model.ModelLookup;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfile;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfileResolver;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Built-in direct-Anthropic {@link ModelCapabilityProvider}. Delegates to the injected
 * {@link ModelProfileResolver} and only serves profiles whose {@code key().owner()} is one of the
 * served owners; a same-id profile of any other owner resolves to empty.
 */
public final class BuiltInAnthropicCapabilityProvider implements ModelCapabilityProvider {

    /**
     * Also the only served owner, so lookups and the owner filter both use this id.
     */
    public static final String PROVIDER_ID = "anthropic";

    private static final Set<String> SERVED_OWNERS = Set.of(PROVIDER_ID);

    private final ModelProfileResolver resolver;

    public BuiltInAnthropicCapabilityProvider() {
        // The no-arg constructor loads profiles through ServiceLoader using this class's own class
        // loader.
        this(ModelProfileResolver.fromServiceLoader(
                BuiltInAnthropicCapabilityProvider.class.getClassLoader(), false));
    }

    /**
     * Create the provider backed by the given {@link ModelProfileResolver}.
     *
     * @param resolver the resolver whose {@code resolve(...)} this delegates to; never {@code null}.
     */
    public BuiltInAnthropicCapabilityProvider(ModelProfileResolver resolver) {
        // Fails fast at construction instead of on the first resolve.
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    /**
     * Resolves {@code (providerId, modelId)} to a {@link ModelCapabilities} snapshot from a
     * served-owner profile.
     *
     * @param providerId the bridge provider id.
     * @param modelId the raw model id owned by {@code providerId}.
     * @return the resolved snapshot, or empty if unsupported / no such model on a served owner.
     */
    @Override
    public Optional<ModelCapabilities> resolve(String providerId, String modelId) {
        // Requests for any other provider id resolve to empty and never reach the resolver.
        if (!PROVIDER_ID.equals(providerId)) {
            return Optional.empty();
        }
        // A null model id resolves to empty rather than being passed into a lookup.
        if (modelId == null) {
            return Optional.empty();
        }
        // The resolver may return a profile with the same id but a different owner. That profile
        // is dropped, so only anthropic-owned capabilities are served.
        return resolver.resolve(ModelLookup.direct(modelId, PROVIDER_ID))
                .filter(profile -> SERVED_OWNERS.contains(profile.key().owner()))
                .map(ModelProfile::capabilities);
    }
}
