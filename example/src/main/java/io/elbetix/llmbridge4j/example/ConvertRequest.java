/*
 * Reads one JSON request body and converts it, once per target provider, through an LlmBridge
 * built from the adapters found on the class path. For each target it prints the native body the
 * bridge emitted, then the number of losses and each loss's category, reason code and canonical
 * path. The first argument names the source provider, the second the request file, and every later
 * argument is a target, so at least three arguments are required.
 */
package io.elbetix.llmbridge4j.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.LlmBridge;
import io.elbetix.llmbridge4j.core.envelope.BodyEnvelope;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Converts one native request body from a source provider to each target provider, and prints
 * every target's native body and the losses the conversion reported.
 *
 * <p>Usage: {@code ConvertRequest <source-provider-id> <request.json> <target-provider-id>...}
 */
public final class ConvertRequest {

    private ConvertRequest() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ConvertRequest <source-provider-id> <request.json> <target-provider-id>...");
            // Exit status 2 marks a usage error; nothing is read or converted.
            System.exit(2);
        }
        String source = args[0];
        // subList(2, args.length) skips the source id and the file path; for example, five
        // arguments give three targets.
        List<String> targets = Arrays.asList(args).subList(2, args.length);

        // Finds every adapter on the class path.
        LlmBridge bridge = LlmBridge.builder().build();
        ObjectMapper mapper = LlmBridge4jMapper.create();
        JsonNode nativeRequest = mapper.readTree(new File(args[1]));

        for (String target : targets) {
            // An envelope is emitted once, so each target gets its own.
            BodyEnvelope<LlmRequest> envelope = bridge.ingestRequest(source, nativeRequest);
            JsonNode body = envelope.emit(target, bridge).body();
            // The losses are read after emit, through a blocking get on this target's own
            // envelope, and are printed below.
            List<LossEvent> losses = envelope.fidelityEnvelope().blockingGet().losses();

            System.out.println("== " + source + " -> " + target);
            System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(body));
            System.out.println("losses: " + losses.size());
            for (LossEvent loss : losses) {
                // A loss without a canonical path prints only its category and reason code.
                System.out.println("  " + loss.category() + " " + loss.reasonCode()
                        + (loss.orPath() == null ? "" : " at " + loss.orPath()));
            }
        }
    }
}
