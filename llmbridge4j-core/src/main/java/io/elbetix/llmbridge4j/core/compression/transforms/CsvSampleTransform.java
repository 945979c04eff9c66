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
 * CSV sampling. CSV-shaped tool output — a comma header row followed by
 * a block of data rows — is a structured table, but rather than pure passthrough
 * this keeps the header, the first {@link #sampleRows} data rows, and emits a
 * {@code … N more rows} sentinel before any trailing lines. The sample is lossy.
 *
 * <h2>CSV detector</h2>
 *
 * A header row is a line that contains a comma and whose column count
 * (comma count + 1) is {@code >= 3}; it must not be prose. The data
 * block is the contiguous run of lines directly below it whose own column count
 * equals the header's, skipping blank lines, and stopping at the first line with a
 * different column count or a prose-terminal (sentence-ending) line. A candidate
 * needs at least {@value #MIN_COLUMNS} columns and at least {@value #MIN_DATA_ROWS}
 * data rows.
 *
 * <h2>Pinned decisions</h2>
 * <ul>
 *   <li>Header row is preserved verbatim; the first {@link #sampleRows} data rows are
 *       kept; one sentinel {@code … N more rows} line follows; trailing non-table
 *       lines are preserved.</li>
 *   <li>Compress only if the sampled output is strictly smaller than the input;
 *       otherwise {@code PassThrough}.</li>
 *   <li>{@code configFingerprint()} returns the sample size.</li>
 * </ul>
 */
public final class CsvSampleTransform implements CompressionTransform {

	/** Default number of data rows kept. */
	public static final int DEFAULT_SAMPLE_ROWS = 25;

	/** Minimum columns (comma count + 1) for a header row to be CSV-shaped. */
	private static final int MIN_COLUMNS = 3;

	/** Minimum data rows required before sampling is worthwhile. */
	private static final int MIN_DATA_ROWS = 3;

	/** A CSV-shaped line: contains at least one comma, no newline (guaranteed by split). */
	private static final Pattern CSV_LINE = Pattern.compile("^[^\\n]*,[^\\n]*$");

	/** A prose-terminal line (sentence punctuation followed by trailing whitespace / EOL). */
	private static final Pattern PROSE_TERMINAL = Pattern.compile("[.!?:;]\\s*$");

	private final TokenEstimator estimator;
	private final int sampleRows;

	public CsvSampleTransform(TokenEstimator estimator) {
		this(estimator, DEFAULT_SAMPLE_ROWS);
	}

	public CsvSampleTransform(TokenEstimator estimator, int sampleRows) {
		this.estimator = Objects.requireNonNull(estimator, "estimator");
		// At least one data row is always kept.
		if (sampleRows < 1) {
			throw new IllegalArgumentException("sampleRows must be >= 1, got " + sampleRows);
		}
		this.sampleRows = sampleRows;
	}

	@Override
	public String id() {
		return "tool-output.csv-sample";
	}

	/** Config fingerprint is the sample size. */
	@Override
	public String configFingerprint() {
		return Integer.toString(sampleRows);
	}

	@Override
	public boolean appliesTo(ToolOutputContext ctx) {
		String[] lines = TransformLines.split(ctx.text());
		return analyze(lines) != null;
	}

	@Override
	public CompressionOutcome compress(ToolOutputContext ctx) {
		String text = ctx.text();
		String[] lines = TransformLines.split(text);
		Csv csv = analyze(lines);
		if (csv == null) {
			return CompressionOutcome.passThrough("not CSV-shaped");
		}
		int dataRows = csv.dataRowCount;
		// Returning here avoids emitting a `… 0 more rows` sentinel when every row would be kept
		// anyway.
		if (dataRows <= sampleRows) {
			return CompressionOutcome.passThrough("already within sample size");
		}

		// Sampling region: from the table start through the last table row.
		int lastBlockRow = csv.headerIndex;
		// Re-derive the last contiguous block row for the tail passthrough.
		for (int i = csv.headerIndex + 1; i < lines.length; i++) {
			if (lines[i].isBlank()) {
				continue;
			}
			if (!isCsvRow(lines[i], csv.columns)) {
				break;
			}
			lastBlockRow = i;
		}

		List<String> out = new ArrayList<>(lines.length);
		for (int i = 0; i < csv.headerIndex; i++) {
			out.add(lines[i]);
		}
		out.add(lines[csv.headerIndex]); // header verbatim
		int emitted = 0;
		// Blank lines inside the sampled part of the block are not emitted. Only rows with the
		// header's column count are copied.
		for (int i = csv.headerIndex + 1; i <= lastBlockRow && emitted < sampleRows; i++) {
			if (isCsvRow(lines[i], csv.columns)) {
				out.add(lines[i]);
				emitted++;
			}
		}
		// Because dataRows exceeds sampleRows here, emitted equals sampleRows and N is at least 1.
		// For example, 40 rows with a sample of 25 give `… 15 more rows`.
		out.add("… " + (dataRows - emitted) + " more rows");
		for (int i = lastBlockRow + 1; i < lines.length; i++) {
			out.add(lines[i]);
		}

		String result = String.join("\n", out);
		// Restores a trailing newline that the split-and-join dropped, so the output keeps the
		// input's line ending.
		if (text.endsWith("\n") && !result.endsWith("\n")) {
			result = result + "\n";
		}

		long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
		long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
		if (bytesOut >= bytesIn) {
			return CompressionOutcome.passThrough("sample not smaller than input");
		}

		CompressionStats stats = new CompressionStats(
				bytesIn, bytesOut, estimator.estimateTokens(text), estimator.estimateTokens(result));
		return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
	}

	/**
	 * CSV-shape analysis result.
	 *
	 * @param headerIndex  index of the header line within the lines array
	 * @param columns      the header's column count (comma count + 1)
	 * @param dataRowCount number of contiguous data rows below the header
	 */
	private record Csv(int headerIndex, int columns, int dataRowCount) { }

	/**
	 * Finds the first CSV header that is followed by enough data rows, counting the
	 * contiguous data-row block. Returns {@code null} if the output is not
	 * CSV-shaped (no qualifying header with enough rows).
	 */
	private static Csv analyze(String[] lines) {
		// The first header with enough rows wins. A rejected header's rows are scanned again as
		// header candidates on later iterations.
		for (int h = 0; h < lines.length; h++) {
			if (!isCsvShaped(lines[h])) {
				continue;
			}
			int columns = countColumns(lines[h]);
			// Three columns means at least two commas in the header.
			if (columns < MIN_COLUMNS) {
				continue;
			}
			int dataRows = 0;
			for (int i = h + 1; i < lines.length; i++) {
				String line = lines[i];
				// Blank lines neither count as rows nor end the block.
				if (line.isBlank()) {
					continue;
				}
				if (!isCsvRow(line, columns)) {
					break;
				}
				dataRows++;
			}
			if (dataRows >= MIN_DATA_ROWS) {
				return new Csv(h, columns, dataRows);
			}
		}
		return null;
	}

	private static boolean isCsvShaped(String line) {
		if (line.isBlank()) {
			return false;
		}
		if (!CSV_LINE.matcher(line).matches()) {
			return false;
		}
		return !PROSE_TERMINAL.matcher(line).find();
	}

	private static boolean isCsvRow(String line, int columns) {
		if (line.isBlank()) {
			return false;
		}
		// A row ending in sentence punctuation ends the block even when its column count matches.
		if (PROSE_TERMINAL.matcher(line).find()) {
			return false;
		}
		// Commas inside quoted fields are counted as separators too, so `a,"b,c"` has 3 columns.
		return countColumns(line) == columns;
	}

	private static int countColumns(String line) {
		int commas = 0;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == ',') {
				commas++;
			}
		}
		return commas + 1;
	}

	@Override
	public CompressionPriority priority() {
		// A near-universal stdout fallback, so it must not pre-empt more specific
		// transforms.
		return CompressionPriority.CATCH_ALL;
	}
}
