/*
 * Named priority tiers for capability providers, where a higher number wins when several providers
 * resolve the same model, plus a wrapper that moves a provider left at the default tier up to the
 * service-loader tier without changing its lookups.
 */
package io.elbetix.llmbridge4j.core.capability;

import java.util.Optional;

public final class CapabilityProviderPriority {
    public static final int BUILT_IN = 0;
    public static final int YAML = 50;
    public static final int SERVICE_LOADER = 100;
    public static final int INLINE = 200;

    private CapabilityProviderPriority() {}

    public static ModelCapabilityProvider elevateIfDefault(ModelCapabilityProvider provider) {
        // Only a provider reporting priority 0 is wrapped, and the wrapper reports 100; a provider
        // already at 50, 100 or 200 is returned unchanged.
        return (provider.priority() == BUILT_IN) ? new ServiceLoaderElevatedProvider(provider) : provider;
    }

    /** Marker wrapper indicating a SERVICE_LOADER-origin priority. */
    public static final class ServiceLoaderElevatedProvider implements ModelCapabilityProvider {
        private final ModelCapabilityProvider delegate;

        ServiceLoaderElevatedProvider(ModelCapabilityProvider delegate) {
            this.delegate = delegate;
        }

        @Override
        public Optional<ModelCapabilities> resolve(String providerId, String modelId) {
            return delegate.resolve(providerId, modelId);
        }

        @Override
        public int priority() {
            return SERVICE_LOADER;
        }
    }
}
