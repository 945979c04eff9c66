/*
 * Roots the sealed hierarchy of input and output items, so a switch over an Item must cover all
 * seven permitted kinds. Every item exposes a wire type, a nullable id and provider metadata.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import org.jspecify.annotations.Nullable;

/**
 * One entry of a request's input or a response's output. The {@code type} discriminator is read by
 * {@code internal.jackson.ItemTypeResolver}, which {@code LlmBridge4jModule} registers; a type with a
 * {@code provider:subtype} separator that no record claims becomes a {@link ProviderItem}.
 */
public sealed interface Item extends MetadataCarrier
        permits MessageItem, FunctionCallItem, FunctionCallOutputItem, ReasoningItem, ItemReferenceItem,
                HostedToolCallItem, ProviderItem {

    /** Wire {@code type} discriminator. */
    String type();

    @Nullable String id();
}
