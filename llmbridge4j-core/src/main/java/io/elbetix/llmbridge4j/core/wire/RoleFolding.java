package io.elbetix.llmbridge4j.core.wire;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.BiConsumer;

/**
 * Shared helper that folds outbound content blocks into the previous wire
 * message when its role already matches, so successive blocks of the same
 * role end up in a single outbound message rather than two adjacent
 * same-role entries.
 */
public final class RoleFolding {

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;

    private RoleFolding() {}

    /**
     * Appends {@code contentBlocks} to the trailing message of {@code wireMessages}
     * when its role matches {@code role}; otherwise materialises a fresh
     * {@code {"role": role, "content": contentBlocks}} message and appends it.
     *
     * @param wireMessages  the outbound message array under construction
     * @param role          role of the blocks
     * @param contentBlocks the per-message content blocks to fold in
     */
    public static void appendOrFold(ArrayNode wireMessages, String role, ArrayNode contentBlocks) {
        appendOrFold(wireMessages, role, contentBlocks, null);
    }

    /**
     * Variant with an optional {@link BiConsumer} reordering hook.
     *
     * @param wireMessages  the outbound message array under construction
     * @param role          role of the blocks
     * @param contentBlocks the per-message content blocks to fold in
     * @param blockOrderer  optional reordering hook. Applied to the trailing
     *                      message's content after folding, or to
     *                      {@code contentBlocks} before a new message is
     *                      built. Pass {@code null} for no reordering.
     */
    public static void appendOrFold(
            ArrayNode wireMessages,
            String role,
            ArrayNode contentBlocks,
            BiConsumer<ArrayNode, String> blockOrderer) {
        if (!wireMessages.isEmpty()) {
            var lastNode = wireMessages.get(wireMessages.size() - 1);
            // A trailing node that is not an object, or whose role differs, starts a new message.
            // A null role throws here once the array is non-empty.
            if (lastNode instanceof ObjectNode last && role.equals(last.path("role").asText())) {
                var existing = last.path("content");
                // Non-array content, such as a plain string, is not merged. In that case a second
                // same-role message is appended after it.
                if (existing instanceof ArrayNode existingArray) {
                    // The blocks are copied into the existing array, and contentBlocks itself is
                    // not attached. The orderer then sees the whole merged array, not just the new
                    // blocks.
                    contentBlocks.forEach(existingArray::add);
                    if (blockOrderer != null) {
                        blockOrderer.accept(existingArray, role);
                    }
                    return;
                }
            }
        }
        if (blockOrderer != null) {
            // The orderer mutates contentBlocks in place before it becomes the new message's
            // content.
            blockOrderer.accept(contentBlocks, role);
        }
        var newMsg = JNF.objectNode();
        newMsg.put("role", role);
        // set stores the caller's array by reference, so later changes to contentBlocks show up in
        // this message.
        newMsg.set("content", contentBlocks);
        wireMessages.add(newMsg);
    }
}
