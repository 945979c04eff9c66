/*
 * Origins of a capability record; inline provider lookups always report INLINE.
 */
package io.elbetix.llmbridge4j.core.capability;

public enum Source {
    BUILT_IN,
    YAML,
    SERVICE_LOADER,
    INLINE,
}
