package io.elbetix.llmbridge4j.openai.responses;

import io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys;

/**
 * {@code OpenAI Responses} classification of ingress metadata entries.
 */
final class OpenAiResponsesIngressMetadata {

    private OpenAiResponsesIngressMetadata() {}

    /** Whether the key is a reserved or adapter-shape key. */
    static boolean isInternal(String key) {
        // Either check is enough to make a key internal. Keys passing neither are not internal.
        return ReservedMetadataKeys.isReserved(key) || ReservedMetadataKeys.isAdapterShape(key);
    }
}
