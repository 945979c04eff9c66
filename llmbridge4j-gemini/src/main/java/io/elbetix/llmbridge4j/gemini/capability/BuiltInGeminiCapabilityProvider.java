package io.elbetix.llmbridge4j.gemini.capability;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilityProvider;
import io.elbetix.llmbridge4j.core.capability.model.ModelLookup;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfile;
import io.elbetix.llmbridge4j.core.capability.model.ModelProfileResolver;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Gemini-flavoured capability lookup.
 *
 * <p>Resolves capabilities for model ids under the {@code gemini} provider whose profile is
 * owned by Google.
 *
 * <p>Lookup is direct-only: a model id that matches no registry entry
 * returns empty.
 */
public final class BuiltInGeminiCapabilityProvider implements ModelCapabilityProvider {

  public static final String PROVIDER_ID = "gemini";

  private static final Set<String> SERVED_OWNERS = Set.of("google");

  private final ModelProfileResolver resolver;

  public BuiltInGeminiCapabilityProvider() {
    // The no-argument form discovers profiles through ServiceLoader using this class's own class
    // loader rather than the thread context loader.
    this(ModelProfileResolver.fromServiceLoader(
        BuiltInGeminiCapabilityProvider.class.getClassLoader(), false));
  }

  public BuiltInGeminiCapabilityProvider(ModelProfileResolver resolver) {
    this.resolver = Objects.requireNonNull(resolver, "resolver");
  }

  @Override
  public Optional<ModelCapabilities> resolve(String providerId, String modelId) {
    // Any other provider id, including null, returns empty before the resolver is consulted. The
    // match is case-sensitive.
    if (!PROVIDER_ID.equals(providerId)) {
      return Optional.empty();
    }
    if (modelId == null) {
      return Optional.empty();
    }
    // A profile that resolves but is owned by anyone other than "google" is filtered out, so the
    // result is empty rather than another owner's capabilities.
    return resolver.resolve(ModelLookup.direct(modelId, PROVIDER_ID))
        .filter(profile -> SERVED_OWNERS.contains(profile.key().owner()))
        .map(ModelProfile::capabilities);
  }
}
