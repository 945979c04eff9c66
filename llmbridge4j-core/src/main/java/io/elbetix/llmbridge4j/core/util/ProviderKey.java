package io.elbetix.llmbridge4j.core.util;

/**
 * Typed key for provider metadata. The runtime identity is the raw {@link #key()} string; the type
 * parameter only carries compile-time intent.
 *
 * @param <T> the phantom type indicating the value type; erasure does not enforce it
 */
public record ProviderKey<T>(String key) {

    /**
     * Static factory mapping a raw key string to a typed key.
     */
    public static <T> ProviderKey<T> of(String key) {
        // T is inferred at the call site; keys with the same string but different T are equal,
        // since record equality uses only key.
        return new ProviderKey<>(key);
    }

    @Override
    public String toString() {
        // Returns the raw key string instead of the default record form.
        return key;
    }
}
