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
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Structural compression for {@code terraform plan} / {@code tofu plan} output:
 * inside every resource block that holds at least one change, strips the
 * unchanged-attribute context shown around the changes, keeping actual changes
 * ({@code ~ + -}), the structural lines that frame them (block openers, closers,
 * comments, blanks) and {@code (known after apply)} markers. Resource blocks
 * without any change are dropped; lines outside resource blocks are kept as
 * they are. Optionally, new resources keep only their structural lines. Block
 * structure is parsed by brace depth and {@code # … will be …} headers, so
 * nested and multi-block diffs are handled uniformly.
 *
 * <p>Fail-safe: no recognizable plan marker or no saving → pass through.
 */
public final class TerraformPlanTransform implements CompressionTransform {

    /**
     * Any one of these markers is enough. PLAN_SUMMARY uses MULTILINE, so ^ anchors at every line
     * start of the whole text.
     */
    private static final Pattern TF_HEADER =
            Pattern.compile("Terraform will perform the following actions");
    private static final Pattern TOFU_HEADER =
            Pattern.compile("OpenTofu will perform");
    private static final Pattern PLAN_SUMMARY =
            Pattern.compile("^Plan: \\d+ to add, \\d+ to change, \\d+ to destroy", Pattern.MULTILINE);

    /**
     * Matched against the whole line, so trailing text such as "in-place" after the action word is
     * covered by the final .*.
     */
    private static final Pattern RESOURCE_HEADER =
            Pattern.compile("^\\s*# .+ will be (created|updated|destroyed|replaced|read).*");
    // Changed attribute lines: "  + attribute", "  ~ attribute", "  - attribute"
    private static final Pattern CHANGED_ATTR = Pattern.compile("^\\s*[~+-] ");
    private static final Pattern CREATE_HEADER = Pattern.compile("will be created");
    // A block opener: the line ends with '{' (trailing whitespace allowed),
    // e.g. '  resource "aws_s3_bucket" "b" {' or '  ~ tags = {'.
    private static final Pattern BLOCK_OPEN = Pattern.compile("\\{\\s*$");

    private final TokenEstimator estimator;
    private final boolean stripNewResourceAttributes;

    public TerraformPlanTransform(final TokenEstimator estimator) {
        this(estimator, false);
    }

    /**
     * @param stripNewResourceAttributes also drop the detail lines of {@code will
     *     be created} blocks no matter what they look like, keeping only their
     *     block-structure lines (default {@code false} — changed/unknown
     *     attribute lines inside new blocks are kept verbatim instead)
     */
    public TerraformPlanTransform(
            final TokenEstimator estimator, final boolean stripNewResourceAttributes) {
        this.estimator = Objects.requireNonNull(estimator, "estimator");
        this.stripNewResourceAttributes = stripNewResourceAttributes;
    }

    @Override
    public String id() {
        return "tool-output.terraform-plan";
    }

    @Override
    public String configFingerprint() {
        // The default configuration yields an empty fingerprint.
        return stripNewResourceAttributes ? "strip-new-resource-attributes=true" : "";
    }

    @Override
    public boolean appliesTo(final ToolOutputContext ctx) {
        return isPlan(ctx.text());
    }

    @Override
    public CompressionOutcome compress(final ToolOutputContext ctx) {
        final var text = ctx.text();
        if (!isPlan(text)) {
            return CompressionOutcome.passThrough("not a terraform/tofu plan");
        }

        final var lines = TransformLines.split(text);
        final var kept = parse(lines);

        var result = String.join("\n", kept);
        if (text.endsWith("\n") && !result.endsWith("\n")) {
            result = result + "\n";
        }

        final long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        final long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("no saving");
        }

        final var stats = new CompressionStats(
                bytesIn, bytesOut,
                estimator.estimateTokens(text), estimator.estimateTokens(result));
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
    }

    private static boolean isPlan(final String text) {
        return TF_HEADER.matcher(text).find()
                || TOFU_HEADER.matcher(text).find()
                || PLAN_SUMMARY.matcher(text).find();
    }

    /** Walks the plan block-structurally; lines outside resource blocks are kept as they are. */
    private List<String> parse(final String[] lines) {
        final var out = new ArrayList<String>();
        int i = 0;
        final int n = lines.length;
        while (i < n) {
            final var line = lines[i];
            if (RESOURCE_HEADER.matcher(line).matches()) {
                // blockEnd always returns at least start + 1, so i strictly advances and the loop
                // terminates.
                final int blockEnd = blockEnd(lines, i);
                emitBlock(out, lines, i, blockEnd);
                i = blockEnd;
                continue;
            }
            out.add(line);
            i++;
        }
        return out;
    }

    /**
     * Exclusive end of the block opened at {@code start}: scans to the brace
     * depth returning to 0, but stops at the next resource header when no block
     * has been opened yet.
     */
    private static int blockEnd(final String[] lines, final int start) {
        final int n = lines.length;
        int i = start + 1;
        int depth = 0;
        boolean opened = false;
        while (i < n) {
            final var line = lines[i];
            // This only applies before any brace is seen. A header with no body then ends at the
            // next header instead of swallowing it.
            if (depth == 0 && !opened && RESOURCE_HEADER.matcher(line).matches()) {
                return i; // no block opened before the next header
            }
            // Braces are counted anywhere on the line, including inside quoted values. So a value
            // holding an unmatched brace moves the detected end.
            final int open = count(line, '{');
            final int close = count(line, '}');
            depth += open;
            if (open > 0) {
                opened = true;
            }
            depth -= close;
            i++;
            if (opened && depth <= 0) {
                return i;
            }
        }
        return n;
    }

    /**
     * Emits one resource block, but only when it contains at least one actual
     * change: then the header plus its detail lines, minus unchanged-attribute
     * context (see class doc).
     */
    private void emitBlock(
            final List<String> out, final String[] lines, final int start, final int end) {
        final var header = lines[start];
        final boolean isCreate = CREATE_HEADER.matcher(header).find();

        boolean hasChange = false;
        for (int i = start + 1; i < end; i++) {
            // The block's own opener counts too. In a create block it reads "+ resource …" and so
            // marks the block as changed.
            if (CHANGED_ATTR.matcher(lines[i]).find()) {
                hasChange = true;
                break;
            }
        }
        // An unchanged block is dropped together with its header.
        if (!hasChange) {
            return;
        }

        out.add(header);
        final boolean dropDetail = isCreate && stripNewResourceAttributes;
        for (int i = start + 1; i < end; i++) {
            final var line = lines[i];
            // With dropDetail set, only structural lines pass, since every structural line also
            // passes keepDetailLine. Openers such as "+ tags = {" and their closers survive.
            if ((!dropDetail || isStructuralLine(line)) && keepDetailLine(line)) {
                out.add(line);
            }
        }
    }

    /**
     * Keep rule for a detail line of a changed (or mixed) block:
     * changed-attribute lines, structural lines (openers, closers, comments),
     * {@code (known after apply)} markers, and anything unrecognized (verbatim
     * fallback keeps the transform quiet on shapes it hasn't seen). Only plain
     * {@code aligned name = value} lines inside a touched block are dropped as
     * unchanged-attribute context.
     */
    private static boolean keepDetailLine(final String line) {
        if (CHANGED_ATTR.matcher(line).find()) {
            return true;
        }
        if (isStructuralLine(line)) {
            return true;
        }
        if (line.contains("(known after apply)")) {
            return true;
        }
        // Anything not shaped like an indented plain name = value line is kept verbatim.
        return !isUnchangedAttribute(line);
    }

    /** Block framing: comments, lines ending in an opening brace, closers ({@code }}/{@code },}) and blanks. */
    private static boolean isStructuralLine(final String line) {
        final var trimmed = line.strip();
        return trimmed.isEmpty()
                || BLOCK_OPEN.matcher(line).find()
                || trimmed.equals("}")
                || trimmed.equals("},")
                || trimmed.startsWith("# ");
    }

    /** Plain (unprefixed) context attribute line: {@code    name = "value"}. */
    private static boolean isUnchangedAttribute(final String line) {
        if (CHANGED_ATTR.matcher(line).find()) {
            return false;
        }
        final var trimmed = line.strip();
        // Indentation is required, so an unindented name = value line is kept. Example: `      ami
        // = "ami-1"` is dropped, while `    + ami = "ami-1"` already returned false above.
        return trimmed.matches("[A-Za-z0-9_.\"-]+\\s*=.*") && line.startsWith(" ");
    }

    private static int count(final String s, final char c) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public CompressionPriority priority() {
        return CompressionPriority.STRUCTURAL;
    }
}
