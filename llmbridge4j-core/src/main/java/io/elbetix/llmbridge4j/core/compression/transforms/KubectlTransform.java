/*
 * Compresses kubectl tool output by first classifying it in mode(). JSON-shaped text goes to the
 * injected JSON schema extractor when its arguments mention kubectl, get and a json output flag.
 * Text with both Name: and Namespace: lines is filtered as a describe listing, and arguments
 * mentioning kubectl and logs cut it to the last logTail lines. compress() classifies the context
 * again instead of reusing appliesTo's result, so both see the same order of checks. The describe
 * and logs paths share lineFilter, which rejoins the kept lines and passes through unless the
 * UTF-8 byte count shrinks.
 */
package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionPriority;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Compresses {@code kubectl} output with three sub-strategies, selected by inspecting the
 * output and the command arguments:
 *
 * <ul>
 *   <li><b>{@code get -o json}</b> — delegated to {@link JsonSchemaExtractTransform}.</li>
 *   <li><b>{@code describe}</b> — keep the resource header and the tabular {@code Events} block but
 *       drop the verbose {@code Labels:} and {@code Annotations:} dumps.</li>
 *   <li><b>{@code logs}</b> — keep the last {@code logTail} lines (default {@value #DEFAULT_LOG_TAIL})
 *       and note how many were elided.</li>
 * </ul>
 */
public final class KubectlTransform implements CompressionTransform {

    /** Default number of trailing log lines retained. */
    public static final int DEFAULT_LOG_TAIL = 50;

    /**
     * Anchored at column 0, so an indented Labels: or Annotations: inside another block does not
     * start a dump.
     */
    private static final Pattern DUMP_HEADER = Pattern.compile("^(Labels|Annotations):");
    private static final Pattern EVENTS_HEADER = Pattern.compile("^Events:");
    /**
     * Case-insensitive whole words; an event row containing Normal is still kept if it also has
     * one of these words.
     */
    private static final Pattern WARNING_EVENT = Pattern.compile("(?i)\\b(Warning|Error|Failed|BackOff|Unhealthy)\\b");
    /**
     * Any leading whitespace character marks a continuation row of the current block.
     */
    private static final Pattern INDENTED = Pattern.compile("^\\s");

    private final JsonSchemaExtractTransform jsonExtract;
    private final TokenEstimator estimator;
    private final int logTail;

    public KubectlTransform(final JsonSchemaExtractTransform jsonExtract, final TokenEstimator estimator) {
        this(jsonExtract, estimator, DEFAULT_LOG_TAIL);
    }

    public KubectlTransform(final JsonSchemaExtractTransform jsonExtract, final TokenEstimator estimator, final int logTail) {
        this.jsonExtract = Objects.requireNonNull(jsonExtract, "jsonExtract");
        this.estimator = Objects.requireNonNull(estimator, "estimator");
        // A negative tail is clamped to 0, so logs mode then keeps only the omission note.
        this.logTail = Math.max(0, logTail);
    }

    @Override
    public String id() {
        return "tool-output.kubectl";
    }

    @Override
    public String configFingerprint() {
        final var base = "delegates:" + jsonExtract.id() + ":" + jsonExtract.configFingerprint();
        // The default tail adds nothing to the base fingerprint; any other tail is appended so
        // differently configured instances fingerprint differently.
        return logTail == DEFAULT_LOG_TAIL ? base : base + ";logTail=" + logTail;
    }

    @Override
    public boolean appliesTo(final ToolOutputContext ctx) {
        return mode(ctx) != Mode.NONE;
    }

    @Override
    public CompressionOutcome compress(final ToolOutputContext ctx) {
        return switch (mode(ctx)) {
            case GET_JSON -> jsonExtract.compress(ctx);
            case DESCRIBE -> lineFilter(ctx, Mode.DESCRIBE);
            case LOGS -> lineFilter(ctx, Mode.LOGS);
            // Reached only when compress is called on a context that appliesTo would reject.
            case NONE -> CompressionOutcome.passThrough("not recognized kubectl output");
        };
    }

    private CompressionOutcome lineFilter(final ToolOutputContext ctx, final Mode mode) {
        final var text = ctx.text();
        final var lines = TransformLines.split(text);
        final var kept =
            mode == Mode.LOGS
                ? filterLogs(lines)
                : filterDescribe(lines);
        var result = String.join("\n", kept);
        // Keeps the original's trailing newline when the joined lines lack one.
        if (text.endsWith("\n") && !result.endsWith("\n")) {
            result += "\n";
        }

        final long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        final long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
        // Equal size counts as no saving, e.g. 30 log lines with a tail of 50 come back unchanged
        // and pass through here.
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("no saving");
        }
        final var stats = new CompressionStats(bytesIn, bytesOut, estimator.estimateTokens(text),
            estimator.estimateTokens(result));
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
    }

    /**
     * Filters a {@code describe} listing to the identifying header, the tabular {@code Events} block,
     * and Warning/Error events, dropping verbose {@code Labels}/{@code Annotations} dumps and Normal
     * events.
     */
    private static List<String> filterDescribe(final String[] lines) {
        final List<String> out = new ArrayList<>();
        var inDump = false;
        var inEvents = false;
        for (final var line : lines) {
            // The header itself is dropped, and it also closes any open Events block.
            if (DUMP_HEADER.matcher(line).find()) {
                inDump = true;
                inEvents = false;
                continue;
            }
            if (inDump) {
                // Indented or empty lines after a dump header belong to the dump and are dropped.
                // The first other line ends the dump and falls through to the checks below.
                if (INDENTED.matcher(line).find() || line.isEmpty()) {
                    continue;
                }
                inDump = false;
            }
            if (EVENTS_HEADER.matcher(line).find()) {
                inEvents = true;
                out.add(line);
                continue;
            }
            if (inEvents && INDENTED.matcher(line).find()) {
                // An indented row such as "Normal Pulled ..." is dropped, while "Warning BackOff
                // ..." or a row with both Normal and Failed is kept.
                if (!line.contains("Normal") || WARNING_EVENT.matcher(line).find()) {
                    out.add(line);
                }
                continue;
            }
            // A non-empty, non-indented line ends the Events block; reset before adding.
            inEvents = inEvents && line.isEmpty();
            out.add(line);
        }
        return out;
    }

    private List<String> filterLogs(final String[] lines) {
        final var n = lines.length;
        // Short logs are returned whole, and lineFilter then passes them through because the byte
        // count does not shrink.
        if (n <= logTail) {
            return new ArrayList<>(List.of(lines));
        }
        final List<String> out = new ArrayList<>();
        // With 120 lines and a tail of 50, the note reports 70 omitted and the loop copies indexes
        // 70 to 119.
        out.add("… (" + (n - logTail) + " earlier log lines omitted)");
        for (var i = n - logTail; i < n; i++) {
            out.add(lines[i]);
        }
        return out;
    }

    private enum Mode {
        GET_JSON,
        DESCRIBE,
        LOGS,
        NONE,
    }

    private Mode mode(final ToolOutputContext ctx) {
        final var text = ctx.text();
        final var trimmed = text.stripLeading();
        // Guard null arguments to an empty string so the rest of this method never NPEs.
        final var args = ctx.arguments() == null ? "" : ctx.arguments();
        // Only leading whitespace is ignored for the shape test; the JSON itself is left to the
        // extractor.
        final var jsonShaped = trimmed.startsWith("{") || trimmed.startsWith("[");
        if (jsonShaped && looksLikeKubectlGetJson(args)) {
            return Mode.GET_JSON;
        }
        // Describe detection reads only the text, so it is checked before logs and wins over
        // kubectl logs arguments whose output has both header lines.
        if (isDescribe(text)) {
            return Mode.DESCRIBE;
        }
        if (looksLikeKubectlLogs(args, text)) {
            return Mode.LOGS;
        }
        return Mode.NONE;
    }

    private static boolean looksLikeKubectlGetJson(final String args) {
        final var hay = args.toLowerCase(Locale.ROOT);
        // Plain lowercase substring tests anywhere in the arguments. The quoted "json" form
        // matches arguments encoded as a JSON array with json as its own element.
        return hay.contains("kubectl")
            && hay.contains("get")
            && (hay.contains("-o json") || hay.contains("-ojson") || hay.contains("-o=json") || hay.contains("\"json\""));
    }

    private static boolean isDescribe(final String text) {
        // MULTILINE lets ^ match at every line start, and each header needs whitespace after its
        // colon.
        return (
            Pattern.compile("^Name:\\s", Pattern.MULTILINE).matcher(text).find() &&
            Pattern.compile("^Namespace:\\s", Pattern.MULTILINE).matcher(text).find()
        );
    }

    private static boolean looksLikeKubectlLogs(final String args, final String text) {
        final var hay = args.toLowerCase(Locale.ROOT);
        // Logs mode is chosen from the arguments alone, as lowercase substrings.
        return hay.contains("kubectl") && hay.contains("logs");
    }

    @Override
    public CompressionPriority priority() {
        // Structural: rewrites the command output.
        return CompressionPriority.STRUCTURAL;
    }
}
