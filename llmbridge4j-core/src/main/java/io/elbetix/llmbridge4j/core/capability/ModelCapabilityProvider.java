package io.elbetix.llmbridge4j.core.capability;

import java.util.Optional;

/**
 * Return empty for an unrecognised pair so ChainCapabilityResolver falls through to lower-priority
 * providers.
 */
public interface ModelCapabilityProvider {
    Optional<ModelCapabilities> resolve(String providerId, String modelId);

    // higher wins on shadow; default BUILT_IN
    default int priority() {
        return CapabilityProviderPriority.BUILT_IN;
    }
}
