/*
 * Runs the example on a chat-request.json file with four targets and captures standard output. It
 * then checks that each target's section header appears and that the output holds that target's
 * names for a tool call and its result.
 */
package io.elbetix.llmbridge4j.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConvertRequestTest {

    @Test
    void convertsTheChatExampleToEveryOtherProvider() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Standard output is swapped for an in-memory UTF-8 stream with autoflush, so every
        // println lands in the buffer. The finally block restores the real stream even if main
        // throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            ConvertRequest.main(new String[] {
                "openai-chat", "chat-request.json", "anthropic", "gemini", "bedrock-converse", "openai-responses"});
        } finally {
            System.setOut(original);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        // Each target's own shape for the tool call and its result.
        assertTrue(printed.contains("== openai-chat -> anthropic") && printed.contains("\"tool_use\"")
            && printed.contains("\"tool_result\""), printed);
        // Each contains check scans the whole captured text. The printed text is also passed as
        // the failure message, so a failing run shows everything main wrote.
        assertTrue(printed.contains("== openai-chat -> gemini") && printed.contains("\"functionCall\"")
            && printed.contains("\"functionResponse\""), printed);
        assertTrue(printed.contains("== openai-chat -> bedrock-converse") && printed.contains("\"toolUse\"")
            && printed.contains("\"toolResult\""), printed);
        // For the Responses target only the tool-result shape is checked.
        assertTrue(printed.contains("== openai-chat -> openai-responses") && printed.contains("\"function_call_output\""),
            printed);
    }
}
