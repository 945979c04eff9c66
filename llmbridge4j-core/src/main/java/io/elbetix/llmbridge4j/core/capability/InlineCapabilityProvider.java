package io.elbetix.llmbridge4j.core.capability;

import io.elbetix.llmbridge4j.core.internal.InternalApi;

import java.util.Map;
import java.util.Optional;

/**
 * Priority-200 provider backed by an immutable map of inline registrations.
 *
 * <p>The registration map is copied on construction. Absent entries return
 * {@link Optional#empty()} so the chain can fall through to lower-priority providers.
 *
 * <p>{@link #resolve(String, String)} forces
 * {@link io.elbetix.llmbridge4j.core.capability.Source#INLINE} into the returned
 * {@link ModelCapabilities} — inline registrations are always {@code INLINE}.
 */
@InternalApi
public final class InlineCapabilityProvider implements ModelCapabilityProvider {

    /** Composite key for the registration map. */
    public record RegistrationKey(String providerId, String modelId) {}

    private final Map<RegistrationKey, ModelCapabilities> registrations;

    public InlineCapabilityProvider(Map<RegistrationKey, ModelCapabilities> registrations) {
        // Map.copyOf throws NullPointerException on a null key or value. Later changes to the
        // caller's map do not affect lookups.
        this.registrations = Map.copyOf(registrations);
    }

    @Override
    public Optional<ModelCapabilities> resolve(String providerId, String modelId) {
        // The match is exact record equality on both ids, so any difference in case or spelling
        // misses and falls through the chain.
        var caps = registrations.get(new RegistrationKey(providerId, modelId));
        if (caps == null) {
            return Optional.empty();
        }
        return Optional.of(withInlineSource(caps));
    }

    @Override
    public int priority() {
        return CapabilityProviderPriority.INLINE;
    }

    /** True when there are no registrations. */
    public boolean isEmpty() {
        return registrations.isEmpty();
    }

    private static ModelCapabilities withInlineSource(ModelCapabilities caps) {
        // An already INLINE record is returned as is, avoiding a rebuild that would rerun the
        // compact-constructor checks.
        if (caps.source() == Source.INLINE) {
            return caps;
        }
        // Arguments must follow the record's component order. Adding a component means updating
        // this call.
        return new ModelCapabilities(caps.reasoningShape(), caps.sampling(), caps.supportsEffortField(),
            caps.validEffortValues(), caps.supportsSystemPrompt(), caps.preferDeveloperRole(),
            caps.requiredBetaHeaders(), caps.constraints(), caps.modelConstraints(), caps.familyTag(),
            Source.INLINE, caps.defaultEffort(), caps.supportedHostedTools());
    }
}
