package io.elbetix.llmbridge4j.core.compression.transforms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionPriority;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Fallback schema extraction for a large JSON tool result: it keeps the response's <em>shape</em> (keys)
 * and the identifying fields ({@link #PROTECTED_FIELDS}, kept verbatim), replacing every other scalar with
 * a compact type token such as {@code "<string>"}.
 *
 * <p>Arrays are summarized as
 * {@code {__type:"array",__count:N,__sample:[first k items],__omitted:"… ×(N−k) more"}} — the sample is
 * emitted only when non-empty and {@code __omitted} only when items were dropped. Sampled items are
 * copied verbatim.
 */
public final class JsonSchemaExtractTransform implements CompressionTransform {

    /** Size gate: only compress inputs larger than this many UTF-8 bytes (16 KiB). */
    public static final int GATE_BYTES = 16 * 1024;

    /** Field names whose values are kept verbatim. */
    public static final Set<String> PROTECTED_FIELDS = Set.of(
        // addressing / navigation
        "id",
        "path",
        "url",
        "name",
        // state / the error contract
        "status",
        "message",
        "error",
        "exception"
    );

    /** Default number of leading array items kept as samples. */
    public static final int DEFAULT_SAMPLE_ROWS = 2;

    private final ObjectMapper mapper;
    private final TokenEstimator estimator;
    private final int sampleRows;

    public JsonSchemaExtractTransform(ObjectMapper mapper, TokenEstimator estimator, int sampleRows) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.estimator = Objects.requireNonNull(estimator, "estimator");
        // A negative count is clamped to 0. Arrays then keep only __count and __omitted, with no
        // __sample.
        this.sampleRows = Math.max(0, sampleRows);
    }

    @Override
    public String id() {
        return "tool-output.json-schema-extract";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        String text = ctx.text();
        // The gate is strict: exactly 16384 bytes is not compressed. compress repeats the same
        // check.
        if (text.getBytes(StandardCharsets.UTF_8).length <= GATE_BYTES) {
            return false;
        }
        return startsWithJsonContainer(text);
    }

    @Override
    public CompressionPriority priority() {
        // Schema-agnostic fallback.
        return CompressionPriority.CATCH_ALL;
    }

    @Override
    public CompressionOutcome compress(ToolOutputContext ctx) {
        String text = ctx.text();
        long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        // Size gate first: only large responses are worth compressing.
        if (bytesIn <= GATE_BYTES) {
            return CompressionOutcome.passThrough("below size gate");
        }

        JsonNode tree;
        try {
            tree = mapper.readerFor(JsonNode.class)
                .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                .readValue(text);
        } catch (JsonProcessingException e) {
            return CompressionOutcome.passThrough("not valid JSON");
        }
        // The null check guards against readTree returning null. Scalar roots such as a bare
        // string are left alone.
        if (tree == null || !tree.isContainerNode()) {
            return CompressionOutcome.passThrough("not a structured object or array");
        }

        JsonNode skeleton = skeletonize(tree);
        String out;
        try {
            out = mapper.writeValueAsString(skeleton);
        } catch (JsonProcessingException e) {
            return CompressionOutcome.passThrough("skeleton serialization failed");
        }
        long bytesOut = out.getBytes(StandardCharsets.UTF_8).length;
        // Skeletons can grow. For example, a short value like 1 becomes "<number>", so the size is
        // re-checked.
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("skeleton not smaller than input");
        }

        CompressionStats stats = new CompressionStats(
            bytesIn,
            bytesOut,
            estimator.estimateTokens(text),
            estimator.estimateTokens(out)
        );
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(out), stats, true);
    }

    private JsonNode skeletonize(JsonNode node) {
        if (node.isObject()) {
            ObjectNode result = mapper.createObjectNode();
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String key = field.getKey();
                JsonNode value = field.getValue();
                // Identifying fields are kept verbatim; everything else is skeletonized.
                if (PROTECTED_FIELDS.contains(key)) {
                    result.set(key, value.deepCopy());
                } else {
                    result.set(key, skeletonize(value));
                }
            }
            return result;
        }
        if (node.isArray()) {
            // Summarize as a count plus the first sampleRows items copied verbatim, with an omission
            // marker when items were dropped.
            int count = node.size();
            // Arrays become objects in the output. For example, 10 items with sampleRows 2 give
            // __count 10, two sample items and "… ×8 more".
            ObjectNode result = mapper.createObjectNode();
            result.put("__type", "array");
            result.put("__count", count);
            int kept = Math.min(sampleRows, count);
            if (kept > 0) {
                ArrayNode sample = result.putArray("__sample");
                for (int i = 0; i < kept; i++) {
                    // Sample items are not skeletonized, so large nested content in the leading
                    // items is kept in full.
                    sample.add(node.get(i).deepCopy());
                }
            }
            if (count > kept) {
                result.put("__omitted", "… ×" + (count - kept) + " more");
            }
            return result;
        }
        // Scalar leaf: replaced by its type token.
        return mapper.getNodeFactory().textNode(typeToken(node));
    }

    /** Compact type token for a dropped scalar — discloses only the JSON type, never the value. */
    private static String typeToken(JsonNode node) {
        if (node.isTextual()) {
            return "<string>";
        }
        if (node.isNumber()) {
            return "<number>";
        }
        if (node.isBoolean()) {
            return "<boolean>";
        }
        if (node.isNull()) {
            return "<null>";
        }
        // Covers any node that is not text, number, boolean or null, such as binary nodes.
        return "<unknown>";
    }

    private static boolean startsWithJsonContainer(String text) {
        // Unlike the JSON minify gate this has no null check. Callers pass text that has already
        // been UTF-8 encoded.
        int i = 0;
        int n = text.length();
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
