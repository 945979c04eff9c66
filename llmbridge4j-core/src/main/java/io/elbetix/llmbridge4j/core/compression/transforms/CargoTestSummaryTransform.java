package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.TestFailure;
import io.elbetix.llmbridge4j.core.compression.TestSummaryResult;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Summarises {@code cargo test} output into the canonical
 * {@link TestSummaryResult}. Plain {@code cargo test} emits a per-binary
 * {@code running N tests?} header, a one-line {@code test result:} per binary
 * (the counts are summed across binaries; the last one seen supplies the
 * {@code finished in <secs>s} duration), and a block of {@code test name ... FAILED} lines. Where a failure's
 * {@code ---- <name> stdout ----} block contains a cargo panic line
 * ({@code thread '<thread>' panicked at <path>:<line>:<col>:}), the panic message
 * is carried as the failure's detail. {@code cargo-nextest} output is handled by a
 * separate parser, dispatched from {@link #parse(String)}.
 */
public final class CargoTestSummaryTransform extends AbstractTestSummaryTransform {

	// `test result: ok. <p> passed; <f> failed; <s> ignored; ...`
	private static final Pattern CARGO_RESULT =
			Pattern.compile("^test result:.*?(\\d+) passed; (\\d+) failed; (\\d+) ignored");
	// `running <n> tests` / `running 1 test`
	private static final Pattern CARGO_RUNNING = Pattern.compile("^running (\\d+) tests?\\b");
	// `finished in <secs>s`
	private static final Pattern CARGO_DURATION = Pattern.compile("finished in ([\\d.]+)s");
	// `test <name> ... ok|FAILED|ignored`
	private static final Pattern CARGO_TEST_LINE = Pattern.compile("^test (\\S+) \\.\\.\\. (ok|FAILED|ignored)\\b");
	// `---- <name> stdout ----`
	private static final Pattern CARGO_STDOUT_HEADER = Pattern.compile("^---- (\\S+) stdout ----");
	// `thread '<thread>' panicked at ...` — the panic detail line.
	private static final Pattern PANIC = Pattern.compile("^thread '.*?' panicked at .*$");

	// nextest: `   Summary [   0.262s] 4 tests run: 4 passed, 0 skipped`
	private static final Pattern NEXTEST_SUMMARY = Pattern.compile("^\\s*Summary \\[\\s*([\\d.]+)s\\s*\\] \\d+ tests run: (\\d+) passed");
	// nextest summary counts: `2 failed` / `1 skipped`
	private static final Pattern NEXTEST_FAILED = Pattern.compile("(\\d+) failed");
	private static final Pattern NEXTEST_SKIPPED = Pattern.compile("(\\d+) skipped");
	// nextest per-test lines: `        PASS [   0.006s] crate::bin name` or
	// `        FAIL [   0.006s] …` / `        SKIP [ …] …`.
	private static final Pattern NEXTEST_TEST_LINE = Pattern.compile("^\\s*(PASS|FAIL|SKIP) \\[\\s*[\\d.]+s\\s*\\] (\\S+) (\\S+)\\s*$");

	public CargoTestSummaryTransform(TokenEstimator estimator) {
		super(estimator);
	}

	@Override
	public String id() {
		return "tool-output.cargo-test";
	}

	@Override
	Optional<TestSummaryResult> parse(String text) {
		String[] lines = TransformLines.split(text);
		// Dispatch on parser: nextest output is recognised by its
		// `Summary […] N tests run:` header.
		boolean isNextest = false;
		for (String line : lines) {
			// A single nextest `Summary` line anywhere switches the whole input to the nextest
			// parser, so cargo result lines in the same text are ignored.
			if (NEXTEST_SUMMARY.matcher(line).find()) {
				isNextest = true;
				break;
			}
		}
		return isNextest ? parseNextest(lines) : parseCargoTest(lines);
	}

	// ---- cargo test parser --------------------------------------------------

	private static Optional<TestSummaryResult> parseCargoTest(String[] lines) {
		int passed = -1;
		int failed = -1;
		int skipped = -1;
		String duration = null;
		boolean sawRunning = false;
		// Failing test names + their panic detail, in stdout-block order.
		List<String> failedNames = new ArrayList<>();
		Map<String, String> panicByTest = new LinkedHashMap<>();

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (CARGO_RUNNING.matcher(line).find()) {
				sawRunning = true;
			}
			Matcher result = CARGO_RESULT.matcher(line);
			// Each `test result:` line adds to the counts, so with several test binaries the
			// numbers are summed. Two binaries with 3 and 5 passed report 8.
			if (result.find()) {
				if (passed < 0) {
					passed = 0;
					failed = 0;
					skipped = 0;
				}
				passed += Integer.parseInt(result.group(1));
				failed += Integer.parseInt(result.group(2));
				skipped += Integer.parseInt(result.group(3));
				Matcher dur = CARGO_DURATION.matcher(line);
				if (dur.find()) {
					duration = dur.group(1) + "s";
				}
				continue;
			}
			Matcher testLine = CARGO_TEST_LINE.matcher(line);
			// The pattern must match the whole line, so a status followed by any further text is
			// not recorded as a failure.
			if (testLine.matches() && "FAILED".equals(testLine.group(2))) {
				failedNames.add(testLine.group(1));
				continue;
			}
			Matcher stdout = CARGO_STDOUT_HEADER.matcher(line);
			if (stdout.matches()) {
				// The panic search is bounded by the next stdout header or `test result:` line, so
				// a panic is never attributed to a later test's block.
				String panic = panicDetailAfter(lines, i);
				if (panic != null) {
					panicByTest.put(stdout.group(1), panic);
				}
			}
		}

		// Neither a `test result:` line nor a `running` header: not cargo output.
		if (passed < 0 && !sawRunning) {
			return Optional.empty();
		}
		// If passed/failed/skipped were never set there's no summary.
		if (passed < 0) {
			// A `running` header without any `test result:` line still yields no summary, because
			// there are no counts to report.
			return Optional.empty();
		}
		List<TestFailure> failures = new ArrayList<>();
		for (String name : failedNames) {
			// A failed test without a stdout block, or whose block has no panic line, gets a null
			// detail. A name listed twice yields two failures.
			failures.add(new TestFailure(null, name, panicByTest.get(name), null));
		}
		// For example, 4 passed, 1 failed and 2 ignored give a total of 7.
		int total = passed + failed + skipped;
		return Optional.of(new TestSummaryResult(total, passed, failed, skipped, failures, duration));
	}

	// ---- nextest parser -----------------------------------------------------

	private static Optional<TestSummaryResult> parseNextest(String[] lines) {
		// Counts start at 0 rather than -1 because this parser runs only when a summary line
		// exists, so it always returns a result.
		int passed = 0;
		int failed = 0;
		int skipped = 0;
		String duration = null;
		List<TestFailure> failures = new ArrayList<>();
		for (String line : lines) {
			Matcher summary = NEXTEST_SUMMARY.matcher(line);
			if (summary.find()) {
				duration = summary.group(1) + "s";
				passed = Integer.parseInt(summary.group(2));
				// Failed and skipped counts are optional on the summary line and default to 0, as
				// in `4 tests run: 2 passed, 1 failed, 1 skipped`.
				Matcher fm = NEXTEST_FAILED.matcher(line);
				failed = fm.find() ? Integer.parseInt(fm.group(1)) : 0;
				Matcher sm = NEXTEST_SKIPPED.matcher(line);
				skipped = sm.find() ? Integer.parseInt(sm.group(1)) : 0;
				continue;
			}
			Matcher testLine = NEXTEST_TEST_LINE.matcher(line);
			if (testLine.matches() && "FAIL".equals(testLine.group(1))) {
				// The token before the test name goes in the first field, as in `crate::bin name`.
				failures.add(new TestFailure(testLine.group(2), testLine.group(3), null, null));
			}
		}
		int total = passed + failed + skipped;
		return Optional.of(new TestSummaryResult(total, passed, failed, skipped, failures, duration));
	}

	// ---- shared helpers -----------------------------------------------------

	/**
	 * From a {@code ---- <name> stdout ----} header at {@code headerIndex}, scan
	 * forward until the next {@code ----} header or a {@code test result:} line.
	 * If a {@code thread '...' panicked at} line appears in that range, return the
	 * panic line plus the next non-blank line that follows it.
	 */
	private static String panicDetailAfter(String[] lines, int headerIndex) {
		for (int j = headerIndex + 1; j < lines.length; j++) {
			String stripped = lines[j].strip();
			if (CARGO_STDOUT_HEADER.matcher(lines[j]).matches()
					|| stripped.startsWith("test result:")) {
				return null;
			}
			if (PANIC.matcher(stripped).matches()) {
				// The trailing line is the detail (e.g. "expected 2, got 3").
				for (int k = j + 1; k < lines.length; k++) {
					String detail = lines[k].strip();
					if (!detail.isEmpty()) {
						// The panic line and its first non-blank follower are joined with one
						// space. This follower search is not bounded by the next header.
						return stripped + " " + detail;
					}
				}
				// A panic on the last non-blank line is returned on its own.
				return stripped;
			}
		}
		return null;
	}

}
