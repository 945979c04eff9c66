/*
 * Contract for compression transforms. family is fixed to COMPRESSION, appliesTo tells whether a
 * tool output suits the transform, and compress turns that output into a CompressionOutcome.
 * priority defaults to GENERIC.
 */
package io.elbetix.llmbridge4j.core.compression;

import io.elbetix.llmbridge4j.core.transform.BridgeTransform;
import io.elbetix.llmbridge4j.core.transform.TransformFamily;

public interface CompressionTransform extends BridgeTransform {

    @Override
    default TransformFamily family() {
        return TransformFamily.COMPRESSION;
    }

    boolean appliesTo(ToolOutputContext context);

    CompressionOutcome compress(ToolOutputContext context);

    default CompressionPriority priority() {
        return CompressionPriority.GENERIC;
    }
}
