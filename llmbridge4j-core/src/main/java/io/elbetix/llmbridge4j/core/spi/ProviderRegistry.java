/*
 * Holds provider adapters in a map keyed by each adapter's providerId. The map is filled through
 * register, either by the factory methods or by callers chaining register calls. get answers with
 * an Optional, while require throws when the id is absent. all returns a snapshot in registration
 * order, and copyOf branches a registry without touching the source.
 */
package io.elbetix.llmbridge4j.core.spi;

import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * The provider adapters a bridge knows, keyed by {@link ProviderAdapter#providerId()} and kept in
 * registration order. Registering an id again replaces the earlier adapter in its place.
 */
public final class ProviderRegistry {

    /**
     * LinkedHashMap keeps a key's first insertion position when it is put again, which is what
     * lets a re-registered id keep its place in all().
     */
    private final Map<String, ProviderAdapter> adapters = new LinkedHashMap<>();

    private ProviderRegistry() {}

    public static ProviderRegistry empty() {
        return new ProviderRegistry();
    }

    public static ProviderRegistry of(ProviderAdapter... adapters) {
        ProviderRegistry registry = new ProviderRegistry();
        // Adapters are registered left to right, so with two adapters sharing a providerId the
        // later one wins but sits where the earlier one was; a null element throws
        // NullPointerException from register.
        for (ProviderAdapter adapter : adapters) {
            registry.register(adapter);
        }
        return registry;
    }

    /** A registry holding the adapters listed as {@link ProviderAdapter} services on the class path. */
    public static ProviderRegistry discover() {
        ProviderRegistry registry = new ProviderRegistry();
        // ServiceLoader instantiates each provider lazily as the loop advances, so a provider that
        // fails to load or construct surfaces here as ServiceConfigurationError.
        for (ProviderAdapter adapter : ServiceLoader.load(ProviderAdapter.class)) {
            registry.register(adapter);
        }
        return registry;
    }

    /** An independent copy: registering into it leaves {@code other} unchanged. */
    public static ProviderRegistry copyOf(ProviderRegistry other) {
        ProviderRegistry registry = new ProviderRegistry();
        // Copies the map, not the adapters: both registries hold the same adapter instances.
        registry.adapters.putAll(other.adapters);
        return registry;
    }

    public ProviderRegistry register(ProviderAdapter adapter) {
        Objects.requireNonNull(adapter, "adapter");
        adapters.put(adapter.providerId(), adapter);
        return this;
    }

    public Optional<ProviderAdapter> get(String providerId) {
        return Optional.ofNullable(adapters.get(providerId));
    }

    /** The adapter for {@code providerId}; throws IllegalArgumentException naming the known ids when none is registered. */
    public ProviderAdapter require(String providerId) {
        ProviderAdapter adapter = adapters.get(providerId);
        if (adapter == null) {
            throw new IllegalArgumentException(
                    "No provider adapter registered for '" + providerId + "'; registered: " + adapters.keySet());
        }
        return adapter;
    }

    public List<ProviderAdapter> all() {
        // An unmodifiable snapshot, so later registrations do not show up in it; it never holds
        // null, because register rejects null adapters.
        return List.copyOf(adapters.values());
    }
}
