package io.elbetix.llmbridge4j.bedrock.converse.capability;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilityProvider;
import io.elbetix.llmbridge4j.core.capability.model.ModelKey;
import io.elbetix.llmbridge4j.core.capability.model.ModelLookup;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfile;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfileResolver;
import io.elbetix.llmbridge4j.core.deployment.DeploymentSurface;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Bedrock-Converse capability provider over a {@link ModelProfileResolver}.
 *
 * <p>Only profiles whose owner is in {@link #SERVED_OWNERS} ({@code anthropic}) are served.
 * Any other owner returns {@link Optional#empty()}.
 */
public final class BuiltInBedrockConverseCapabilityProvider implements ModelCapabilityProvider {

    public static final String PROVIDER_ID = "bedrock-converse";

    /** Owners whose profiles this provider serves. */
    private static final Set<String> SERVED_OWNERS = Set.of("anthropic");

    private final ModelProfileResolver resolver;

    /** Uses a resolver loaded through the service loader of this class's class loader. */
    public BuiltInBedrockConverseCapabilityProvider() {
        this(ModelProfileResolver.fromServiceLoader(BuiltInBedrockConverseCapabilityProvider.class.getClassLoader(), false));
    }

    public BuiltInBedrockConverseCapabilityProvider(ModelProfileResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    @Override
    public Optional<ModelCapabilities> resolve(String providerId, String modelId) {
        // Lookups for any other provider id always return empty here.
        if (!PROVIDER_ID.equals(providerId)) {
            return Optional.empty();
        }
        if (modelId == null) {
            return Optional.empty();
        }

        // modelId may be a plain or CRIS-prefixed Bedrock id; the parsed key is only a hint
        // and may be null for ids that do not parse.
        ModelKey hint = BedrockModelId.parse(modelId);
        // The raw id is passed alongside the parsed hint, so resolution does not depend on the
        // hint being non-null.
        ModelLookup lookup = new ModelLookup(modelId, hint, PROVIDER_ID, DeploymentSurface.DIRECT);
        // The owner filter runs after resolution. A profile resolved for any owner outside
        // SERVED_OWNERS still yields empty.
        return resolver.resolve(lookup)
                .filter(profile -> SERVED_OWNERS.contains(profile.key().owner()))
                .map(ModelProfile::capabilities);
    }
}
