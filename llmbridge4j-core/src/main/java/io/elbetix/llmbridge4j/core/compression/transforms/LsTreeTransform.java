package io.elbetix.llmbridge4j.core.compression.transforms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionPriority;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compacts a long-format directory listing ({@code ls -l} / {@code ll}) by dropping the volatile
 * metadata columns (permissions, link counts, owner, group, size, date) and the generated {@code total N} header,
 * keeping only the file names. Noise directories ({@code .git}, {@code node_modules}, {@code target},
 * {@code build}, {@code __pycache__}) are omitted unless the command carried {@code -a} / {@code --all}.
 *
 * <p>Gated on {@code ctx.toolName() != null} — requires command context to strip flags and discover noise dirs.
 * Returns {@link CompressionOutcome#passThrough} when context is only a tool call ID (no name).
 */
public final class LsTreeTransform implements CompressionTransform {

    /**
     * Matched against the final path segment of each name, and only when neither -a nor --all is
     * present.
     */
    private static final Set<String> NOISE_DIRS = Set.of(".git", "node_modules", "target", "build", "__pycache__");

    /** A long-format entry: a file-type char, nine permission chars, an optional ACL/attribute marker, whitespace. */
    private static final Pattern LONG_LINE = Pattern.compile("^([bcdlps-])[rwxsStT-]{9}[.+@]?\\s+(.*)$");

    private final ObjectMapper mapper;
    private final TokenEstimator estimator;

    public LsTreeTransform(final ObjectMapper mapper, final TokenEstimator estimator) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.estimator = Objects.requireNonNull(estimator, "estimator");
    }

    @Override
    public String id() {
        return "tool-output.ls-tree";
    }

    @Override
    public boolean appliesTo(final ToolOutputContext ctx) {
        // requires command context: without a tool name, -a presence and noise-dir detection can't be reasoned about.
        if (ctx.callId() == null || ctx.toolName() == null) {
            return false;
        }
        for (final var line : TransformLines.split(ctx.text())) {
            // A single long-format line anywhere in the output is enough to engage.
            if (LONG_LINE.matcher(line).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CompressionOutcome compress(final ToolOutputContext ctx) {
        if (ctx.toolName() == null) {
            return CompressionOutcome.passThrough("requires command context");
        }
        final var text = ctx.text();
        final var all = hasFlag(ctx.arguments(), 'a', "all");
        final var sb = new StringBuilder();
        var recognized = 0;
        for (final var line : TransformLines.split(text)) {
            if (line.startsWith("total ")) {
                continue; // generated header
            }
            final Matcher m = LONG_LINE.matcher(line);
            if (!m.matches()) {
                // Unrecognised non-empty lines, such as errors, are kept verbatim. Blank lines are
                // dropped.
                if (!line.isEmpty()) {
                    sb.append(line).append('\n'); // unknown line (error/warning): keep
                }
                continue;
            }
            final var isDir = line.charAt(0) == 'd';
            final var tokens = m.group(2).trim().split("\\s+");
            // After the mode field, ls -l has links, owner, group, size and three date fields, so
            // the name starts at token 8. Shorter lines are kept as-is.
            if (tokens.length < 8) {
                sb.append(line).append('\n');
                continue;
            }
            // Example: "-rw-r--r-- 1 user staff 120 Jan 3 10:00 a b.txt" yields "a b.txt". Runs of
            // spaces inside a name collapse to one, and a symlink keeps its "-> target" text.
            final var name = String.join(" ", Arrays.asList(tokens).subList(7, tokens.length));
            final var base = name.contains("/") ? name.substring(name.lastIndexOf('/') + 1) : name;
            if (!all && NOISE_DIRS.contains(base)) {
                continue;
            }
            // Only emitted entries count. If every entry is a noise dir or too short, nothing is
            // recognised and the output passes through.
            recognized++;
            sb.append(name);
            if (isDir) {
                // Only directories get a trailing slash. Symlinks and other types are not marked.
                sb.append('/');
            }
            sb.append('\n');
        }
        if (recognized == 0) {
            return CompressionOutcome.passThrough("no long-format listing recognized");
        }
        final var result = sb.toString();

        final long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        final long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("no saving");
        }
        final var stats = new CompressionStats(bytesIn, bytesOut, estimator.estimateTokens(text), estimator.estimateTokens(result));
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
    }

    /**
     * Extracts the command-line string from {@code arguments} for flag inspection.
     * Returns {@code null} when context is absent; returns the input unchanged when it does not
     * start with {@code "{"} or {@code "["}. A JSON object is reshaped into {@code "cmd arg arg …"}
     * from the {@code command} (or else {@code cmd}) value followed by the {@code arguments}
     * (or else {@code args}) value, each a scalar or an array; a top-level array is joined.
     *
     * On JSON parse error, or for any other JSON value, the input is returned as-is.
     */
    private String commandString(final String arguments) {
        if (arguments == null) {
            return null;
        }
        final var trimmed = arguments.strip();
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            // Returns the original, unstripped string, not the trimmed copy.
            return arguments; // bare command string as-is
        }
        try {
            final var node = mapper.readTree(trimmed);
            if (node.isObject()) {
                final var command = new StringBuilder();
                appendScalarOrArray(command, firstPresent(node, "command", "cmd"));
                appendScalarOrArray(command, firstPresent(node, "arguments", "args"));
                // The command comes before its arguments. {"command":"ls","args":["-la","/tmp"]}
                // gives "ls -la /tmp".
                return command.toString().strip();
            }
            if (node.isArray()) {
                final var command = new StringBuilder();
                appendScalarOrArray(command, node);
                return command.toString().strip();
            }
        } catch (final JsonProcessingException ignored) {
            // not valid JSON: pass through as-is
        }
        return arguments;
    }

    private static JsonNode firstPresent(final JsonNode object, final String... keys) {
        for (final var key : keys) {
            final var v = object.get(key);
            // A JSON null counts as absent, so the fallback key is still consulted.
            if (v != null && !v.isNull()) {
                return v;
            }
        }
        return null;
    }

    /** Appends a scalar or every scalar element of an array, space-separated (non-scalar elements skipped). */
    private static void appendScalarOrArray(final StringBuilder out, final JsonNode value) {
        if (value == null) {
            return;
        }
        if (value.isArray()) {
            for (final var element : value) {
                if (element.isValueNode()) {
                    appendToken(out, element.asText());
                }
            }
        } else if (value.isValueNode()) {
            appendToken(out, value.asText());
        }
    }

    private static void appendToken(final StringBuilder out, final String token) {
        if (out.length() > 0) {
            out.append(' ');
        }
        out.append(token);
    }

    /** Returns {@code true} if {@code arguments} contains {@code --longFlag} or a short-flag bundle containing {@code shortFlag}. */
    private boolean hasFlag(final String arguments, final char shortFlag, final String longFlag) {
        final var command = commandString(arguments);
        if (command == null) {
            return false;
        }
        final var longForm = "--" + longFlag;
        for (final var token : command.split("\\s+")) {
            if (token.equals(longForm)) {
                return true;
            }
            // A single-dash bundle such as "-la" matches. Index 0 is the dash itself, so the flag
            // must appear after it. Double-dash tokens count only as the exact long form.
            if (token.startsWith("-") && !token.startsWith("--") && token.indexOf(shortFlag) > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CompressionPriority priority() {
        // Structural: rewrites the listing.
        return CompressionPriority.STRUCTURAL;
    }
}
