package io.elbetix.llmbridge4j.core.compression.transforms;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Re-serializes JSON-shaped tool output compactly, removing insignificant whitespace.
 *
 * <p>The input is <em>parsed</em> by Jackson (rejecting invalid JSON and duplicate object keys) and the
 * resulting tree is <em>re-emitted</em> by the mapper. On any parse failure the transform passes through.
 *
 * <h2>JSONL</h2>
 *
 * Parsing reads only the first value of a multi-document stream (JSON Lines), so the rest would be
 * silently dropped. This transform therefore passes any multi-document input through unchanged (see the
 * trailing-token guard in {@link #compress}).
 */
public final class JsonMinifyTransform implements CompressionTransform {

    private final ObjectMapper mapper;
    private final TokenEstimator estimator;

    public JsonMinifyTransform(ObjectMapper mapper, TokenEstimator estimator) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.estimator = Objects.requireNonNull(estimator, "estimator");
    }

    @Override
    public String id() {
        return "tool-output.json-minify";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        return startsWithJsonContainer(ctx.text());
    }

    @Override
    public CompressionOutcome compress(ToolOutputContext ctx) {
        String text = ctx.text();
        if (!startsWithJsonContainer(text)) {
            return CompressionOutcome.passThrough("not a JSON object or array");
        }

        //   - STRICT_DUPLICATE_DETECTION rejects duplicate object keys, so no key is silently lost.
        //   - USE_BIG_DECIMAL_FOR_FLOATS / USE_BIG_INTEGER_FOR_INTS keep numbers at full precision
        //     instead of rounding them through a double or long.
        //   - STRIP_TRAILING_BIGDECIMAL_ZEROES is disabled so 1.00 is not normalised to 1.
        ObjectReader reader = mapper
            .reader()
            .with(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
            .with(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .with(DeserializationFeature.USE_BIG_INTEGER_FOR_INTS)
            .without(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES);
        String minified;
        // The parser stays open after readTree so the trailing-token probe can still read the stream.
        try (JsonParser parser = reader.createParser(text)) {
            // The input is already known to begin with '{' or '[', so readTree sees a container or
            // fails.
            JsonNode tree = reader.readTree(parser);
            // readTree returns only the FIRST value, so a following token means more documents follow
            // (JSONL). Pass through verbatim rather than drop records.
            if (parser.nextToken() != null) {
                return CompressionOutcome.passThrough("multi-document JSON (JSONL) is not a single minifiable document");
            }
            // Serialization uses the mapper's own settings, not the reader features configured
            // above.
            minified = mapper.writeValueAsString(tree);
        } catch (IOException e) {
            // Invalid JSON or duplicate keys — leave unchanged.
            return CompressionOutcome.passThrough("not safely minifiable (invalid JSON or duplicate keys)");
        }

        long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        long bytesOut = minified.getBytes(StandardCharsets.UTF_8).length;
        // Equal size also counts as already compact, so input without removable whitespace passes
        // through.
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("already compact");
        }

        CompressionStats stats = new CompressionStats(
            bytesIn,
            bytesOut,
            estimator.estimateTokens(text),
            estimator.estimateTokens(minified)
        );
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(minified), stats, false);
    }

    /** Fast shape gate: the first non-whitespace char opens an object or array. */
    private static boolean startsWithJsonContainer(String text) {
        // Null-safe here, so appliesTo and compress both return false or pass through on null
        // text.
        if (text == null) {
            return false;
        }
        int i = 0;
        int n = text.length();
        // A leading BOM is not whitespace under Character.isWhitespace, so it fails the gate.
        while (i < n && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        if (i == n) {
            return false;
        }
        char c = text.charAt(i);
        return c == '{' || c == '[';
    }
}
