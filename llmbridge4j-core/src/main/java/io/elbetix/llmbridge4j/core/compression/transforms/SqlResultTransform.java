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
 * Compresses psql's ASCII-bordered result grid ({@code SELECT …} output) into a
 * tab-separated table with the row-count footer dropped. The {@code +---+}
 * separator lines and the {@code (N rows)} footer exist for human eyes and are
 * pure token tax. Keeping the column separator as a tab preserves the table
 * structure for the model; data rows beyond {@code maxRows} are replaced by a
 * trailer line.
 *
 * <p>This is a {@link CompressionPriority#STRUCTURAL} rewrite.
 */
public final class SqlResultTransform implements CompressionTransform {

    public static final int DEFAULT_MAX_ROWS = 50;

    // Border lines are made of + and - only; data rows start and end with |.
    private static final Pattern BORDER = Pattern.compile("^\\s*\\+[-+]{3,}\\+\\s*$");
    private static final Pattern ROW = Pattern.compile("^\\s*\\|.*\\|\\s*$");
    /**
     * Matches both "(1 row)" and "(42 rows)".
     */
    private static final Pattern ROW_COUNT = Pattern.compile("^\\s*\\(\\d+ rows?\\)\\s*$");

    private final TokenEstimator estimator;
    private final int maxRows;

    public SqlResultTransform(TokenEstimator estimator) {
        this(estimator, DEFAULT_MAX_ROWS);
    }

    public SqlResultTransform(TokenEstimator estimator, int maxRows) {
        this.estimator = Objects.requireNonNull(estimator, "estimator");
        // With maxRows at least 1, every table with data keeps at least one data row, so the
        // header never stands alone above the trailer.
        if (maxRows < 1) {
            throw new IllegalArgumentException("maxRows must be >= 1, got " + maxRows);
        }
        this.maxRows = maxRows;
    }

    @Override
    public String id() {
        return "tool-output.sql-result";
    }

    /** {@code maxRows} changes the output, so it is part of the fingerprint. */
    @Override
    public String configFingerprint() {
        return Integer.toString(maxRows);
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        // A border line and a row line must both appear somewhere in the text, not necessarily
        // next to each other.
        boolean border = false;
        boolean row = false;
        for (String line : TransformLines.split(ctx.text())) {
            if (BORDER.matcher(line).matches()) border = true;
            else if (ROW.matcher(line).matches()) row = true;
            if (border && row) return true;
        }
        return false;
    }

    @Override
    public CompressionOutcome compress(ToolOutputContext ctx) {
        String text = ctx.text();
        String[] lines = TransformLines.split(text);
        List<String> out = new ArrayList<>(lines.length);
        // Rows of the current contiguous table, flushed as header + capped rows + trailer
        // when a non-table line is reached.
        List<String[]> tableRows = new ArrayList<>();
        boolean changed = false;

        for (String line : lines) {
            // Border lines between the header and data rows are dropped without flushing, so the
            // whole grid builds up as one table with the header first.
            if (ROW.matcher(line).matches()) {
                tableRows.add(splitCells(line));
            } else if (BORDER.matcher(line).matches() || ROW_COUNT.matcher(line).matches()) {
                changed = true; // border / footer: table furniture, dropped
            } else {
                // Any other line ends the current table; its rows are emitted before that line to
                // keep the original order.
                changed |= flushTable(tableRows, out);
                tableRows.clear();
                out.add(line);
            }
        }
        // Flush a table that runs to the end of the text.
        changed |= flushTable(tableRows, out);

        // This is false only when there was no border, no footer and no table with a data row.
        if (!changed) {
            return CompressionOutcome.passThrough("no psql table rows");
        }

        String result = String.join("\n", out);
        // The join does not add a final newline, so it is restored to make the output end like the
        // input.
        if (text.endsWith("\n") && !result.endsWith("\n")) {
            result = result + "\n";
        }

        long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
        // A rewrite that is not strictly smaller in UTF-8 bytes is discarded, and the original
        // passes through.
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("TSV not smaller than the ASCII table");
        }

        CompressionStats stats = new CompressionStats(
            bytesIn,
            bytesOut,
            estimator.estimateTokens(text),
            estimator.estimateTokens(result)
        );
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
    }

    /**
     * Emit the accumulated table as TSV: header row first, then up to {@code maxRows}
     * data rows, then the elision trailer for any remaining rows. No-op when empty.
     */
    private boolean flushTable(List<String[]> rows, List<String> out) {
        if (rows.isEmpty()) {
            return false;
        }
        // A single row is still emitted as TSV but reported as no change, so on its own it cannot
        // trigger a rewrite.
        if (rows.size() < 2) {
            for (String[] row : rows) {
                out.add(String.join("\t", row));
            }
            return false; // header only, nothing capped
        }
        // rows[0] is the header; rows[1..] are data rows.
        int dataRows = rows.size() - 1;
        // For example, with maxRows 50 and 120 data rows the output is the header, 50 rows, then
        // "… 70 more rows".
        int kept = Math.min(maxRows, dataRows);
        out.add(String.join("\t", rows.get(0)));
        for (int i = 1; i <= kept; i++) {
            out.add(String.join("\t", rows.get(i)));
        }
        if (dataRows > kept) {
            out.add("… " + (dataRows - kept) + " more rows");
        }
        return true;
    }

    /** Split a {@code | …|} row into trimmed cells, dropping the leading/trailing pipe. */
    private static String[] splitCells(String line) {
        // For example, "| id | name |" becomes ["id", "name"].
        String trimmed = line.strip();
        if (trimmed.startsWith("|")) {
            trimmed = trimmed.substring(1);
        }
        if (trimmed.endsWith("|")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        // split(-1) keeps trailing empty cells, so empty last columns are not lost.
        String[] cells = trimmed.split("\\|", -1);
        for (int i = 0; i < cells.length; i++) {
            cells[i] = cells[i].strip();
        }
        return cells;
    }

    @Override
    public CompressionPriority priority() {
        return CompressionPriority.STRUCTURAL;
    }
}
