/*
 * Turns an RSpec JSON report into a test summary. A cheap substring check gates the work, Jackson
 * parses the text, and then the summary block and the examples array yield the counts, a duration
 * and one failure entry for each failed example. Malformed JSON, a non-object root, or a missing
 * summary, example_count or examples array makes parse return empty rather than throw.
 */
package io.elbetix.llmbridge4j.core.compression.transforms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.compression.TestFailure;
import io.elbetix.llmbridge4j.core.compression.TestSummaryResult;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Test-summary transform for RSpec's JSON report. It reads the aggregate {@code summary} block
 * ({@code example_count} / {@code failure_count} / {@code pending_count} / {@code duration}) and
 * the details of the examples whose {@code status} is {@code "failed"}.
 *
 * <p>A non-zero {@code errors_outside_of_examples_count} is added to the total and failed counts
 * and surfaced as its own failure entry.
 */
public final class RspecSummaryTransform extends AbstractTestSummaryTransform {

    private final ObjectMapper mapper;

    public RspecSummaryTransform(ObjectMapper mapper, TokenEstimator estimator) {
        super(estimator);
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    @Override
    public String id() {
        return "tool-output.rspec";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        return looksLikeRspecJson(ctx.text());
    }

    @Override
    Optional<TestSummaryResult> parse(String text) {
        // Repeating the substring test lets parse reject non-RSpec text on its own, without paying
        // for a full JSON parse.
        if (!looksLikeRspecJson(text)) {
            return Optional.empty();
        }
        JsonNode root = tryParse(text);
        if (root == null || !root.isObject()) {
            return Optional.empty();
        }
        JsonNode summary = root.get("summary");
        JsonNode examples = root.get("examples");
        // example_count must exist as a key, but its value is read with asInt(0), so a non-numeric
        // value counts as zero.
        if (summary == null
            || !summary.isObject()
            || !summary.has("example_count")
            || examples == null
            || !examples.isArray()) {
            return Optional.empty();
        }

        // Errors outside of any example count both towards the total and as failures.
        int errorsOutsideExamples = summary.path("errors_outside_of_examples_count").asInt(0);

        int total = summary.path("example_count").asInt(0) + errorsOutsideExamples;
        int failed = summary.path("failure_count").asInt(0) + errorsOutsideExamples;
        int skipped = summary.path("pending_count").asInt(0);
        // passed is derived, not read: example_count 10, failure_count 2, pending_count 1 and one
        // outside error give total 11, failed 3, skipped 1 and passed 7. The floor of zero keeps
        // counts that do not add up from going negative.
        int passed = Math.max(0, total - failed - skipped);
        String duration = summary.has("duration") ? formatSeconds(summary.path("duration").asDouble()) : null;

        List<TestFailure> failures = new ArrayList<>();
        for (JsonNode example : examples) {
            // Only a textual status equal to failed is kept, so passed and pending examples, and
            // those whose status is not a string, add no entry.
            if (!"failed".equals(textOrNull(example.get("status")))) {
                continue;
            }
            // The name falls back from full_description to description to a fixed placeholder, so
            // each failed example gets a non-null name.
            String name = textOrNull(example.get("full_description"));
            if (name == null) {
                name = textOrNull(example.get("description"));
            }
            if (name == null) {
                name = "(unnamed example)";
            }
            String message = null;
            String firstStackLine = null;
            JsonNode exception = example.get("exception");
            // Without an exception object, the entry keeps a null message and stack line.
            if (exception != null && exception.isObject()) {
                message = blankToNull(textOrNull(exception.get("message")));
                firstStackLine = firstBacktraceLine(exception.get("backtrace"));
            }
            failures.add(new TestFailure(null, name, message, firstStackLine));
        }

        // Outside-of-examples errors get their own failure entry so their description is kept.
        if (errorsOutsideExamples > 0) {
            // The report-level summary_line is preferred. Only when it is absent or blank is a
            // count-based sentence built, e.g. "2 errors occurred outside of examples".
            String message = blankToNull(textOrNull(root.get("summary_line")));
            if (message == null) {
                message =
                    errorsOutsideExamples +
                    (errorsOutsideExamples == 1 ? " error occurred" : " errors occurred") +
                    " outside of examples";
            }
            String firstStackLine = firstMessageLine(root.get("messages"));
            failures.add(new TestFailure(null, "(error outside examples)", message, firstStackLine));
        }

        return Optional.of(new TestSummaryResult(total, passed, failed, skipped, failures, duration));
    }

    private static String formatSeconds(double seconds) {
        // Round to millisecond precision, then drop a whole ".0".
        double rounded = Math.round(seconds * 1000.0) / 1000.0;
        if (rounded == Math.rint(rounded) && !Double.isInfinite(rounded)) {
            return ((long) rounded) + "s";
        }
        return rounded + "s";
    }

    private static boolean looksLikeRspecJson(String text) {
        // Only the quoted key names are searched for, so this can pass text that is not a report;
        // parse then checks the real structure.
        return text.contains("\"examples\"") && text.contains("\"example_count\"");
    }

    private JsonNode tryParse(String json) {
        try {
            // Invalid JSON raises JsonProcessingException, which becomes null so that parse
            // returns empty.
            return mapper.readTree(json);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    private static String firstBacktraceLine(JsonNode backtrace) {
        if (backtrace == null || !backtrace.isArray()) {
            return null;
        }
        for (JsonNode frame : backtrace) {
            String line = blankToNull(textOrNull(frame));
            if (line != null) {
                return line;
            }
        }
        return null;
    }

    private static String firstMessageLine(JsonNode messages) {
        if (messages == null || !messages.isArray()) {
            return null;
        }
        for (JsonNode entry : messages) {
            String line = blankToNull(textOrNull(entry));
            if (line != null) {
                return line;
            }
        }
        return null;
    }

    /**
     * Numbers, objects and null nodes all give null, so a value that is not a string is treated as
     * absent.
     */
    private static String textOrNull(JsonNode node) {
        return node != null && node.isTextual() ? node.asText() : null;
    }

    private static String blankToNull(String value) {
        if (value == null) {
            return null;
        }
        // Whitespace-only values become null, so the callers' fallbacks apply to them as well.
        String stripped = value.strip();
        return stripped.isEmpty() ? null : stripped;
    }
}
