package io.elbetix.llmbridge4j.core.compression;

/**
 * The axis a group key refers to. It picks the renderer's label and layout.
 */
public enum GroupDimension {
    /** Group by rule identifier. */
    RULE,
    /** Group by linter. */
    LINTER,
    /** Group by source file. */
    FILE
}
