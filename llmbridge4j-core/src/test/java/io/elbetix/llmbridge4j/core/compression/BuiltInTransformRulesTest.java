/*
 * Checks the built-in compression transforms, each looked up by id among the instances that
 * BuiltInCompressions wires for a CompressionConfig. Two maps are built once for the class: TUNED,
 * with a few size options lowered so that short samples cross them, and DEFAULTS, with the stock
 * config. The parameterized test sends each sample from samples() to the transform its id names,
 * then checks that the transform applies, compresses, reports byte counts, and keeps or drops the
 * listed text. The prose test runs DEFAULTS on ordinary prose and ties the catalog, the wired
 * instances and the sample ids together, while the remaining tests pin exact outputs of single
 * rules.
 */
package io.elbetix.llmbridge4j.core.compression;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.jackson.LlmBridge4jMapper;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.transform.TransformDescriptor;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each built-in compression transform, obtained from the catalog by id, on a small output of its
 * own kind, and all of them on plain prose.
 */
class BuiltInTransformRulesTest {

    /**
     * One mapper instance parses the option literals in json() and is handed to
     * BuiltInCompressions in byId(), so option nodes and the transforms that read them share a
     * single configuration.
     */
    private static final ObjectMapper MAPPER = LlmBridge4jMapper.create();

    /** The shipped transforms, with the few size options lowered so small samples exceed them. */
    private static final Map<String, CompressionTransform> TUNED = byId(CompressionConfig.builder()
        .transformOptions(Map.of(
            "tool-output.text-truncate", json("{\"maxOutputChars\":200}"),
            "tool-output.docker-logs", json("{\"tail\":3}"),
            "tool-output.sql-result", json("{\"maxRows\":2}"),
            "tool-output.csv-sample", json("{\"sampleRows\":2}")))
        .build());

    /**
     * Stock configuration with no transform options. The prose test uses it so the real
     * thresholds, not the lowered ones, decide whether prose is touched, and the catalog checks
     * compare their ids against its keys.
     */
    private static final Map<String, CompressionTransform> DEFAULTS = byId(CompressionConfig.builder().build());

    /**
     * Builds every transform the config yields and keys it by its own id, so tests address a
     * transform by the same string the catalog descriptors use.
     */
    private static Map<String, CompressionTransform> byId(CompressionConfig config) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two transforms
        // sharing an id fail while the class initializes rather than one silently replacing the
        // other.
        return BuiltInCompressions.transforms(config, MAPPER).stream()
            .collect(Collectors.toMap(CompressionTransform::id, Function.identity()));
    }

    /**
     * Parses the option literals for the static TUNED map. readTree declares a checked exception,
     * which a static field initializer cannot let through, so it is rethrown unchecked.
     */
    private static JsonNode json(String text) {
        try {
            return MAPPER.readTree(text);
        } catch (Exception e) {
            // A malformed option literal therefore surfaces as an initialization error when the
            // class loads, before any test method runs.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Wraps a text as the output of a bash call, with the command inside the arguments JSON so
     * that transforms reading the command, such as the listing one with its -a flag, can see it.
     */
    private static ToolOutputContext ctx(String command, String text) {
        // The command is pasted into the JSON without escaping, so it must hold no double quote or
        // backslash or the arguments stop being valid JSON. Every command in this class keeps to
        // that; single quotes, as in the sql-result sample, are harmless.
        String args = "{\"command\":\"" + command + "\"}";
        // Path, call id and tool name are fixed for every test; only the command and the output
        // text vary between cases.
        return new ToolOutputContext("/input/2/output", "call_1", "bash", args, FunctionCallOutputValue.of(text));
    }

    /**
     * Runs the TUNED transform for the given id and returns its text, failing unless the outcome
     * is Compressed. An id absent from TUNED yields null here and so a NullPointerException rather
     * than an assertion message.
     */
    private static String compressed(String id, String command, String text) {
        var outcome = TUNED.get(id).compress(ctx(command, text));
        // outcome::toString is the failure message, so when a transform declines, its PassThrough
        // outcome is printed as it stands.
        return assertInstanceOf(CompressionOutcome.Compressed.class, outcome, outcome::toString).value().asText();
    }

    /** One output of a transform's kind: what must survive and one noise line that must not. */
    record Sample(String id, String command, String text, List<String> keeps, String drops) {
        /**
         * The parameterized display name is {0}, which is this record, so returning only the id
         * names each case after its transform instead of printing the whole multi-line sample
         * text.
         */
        @Override
        public String toString() {
            return id;
        }
    }

    /**
     * Runs once per element of samples(), found by method name; a sample whose id is not in TUNED
     * fails at the first use of the transform.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("samples")
    void eachTransformCompressesItsOwnKind(Sample s) {
        // TUNED, not DEFAULTS, so the small samples are over the lowered limits of the truncation,
        // docker-logs, SQL and CSV transforms; with stock limits those would pass through.
        CompressionTransform transform = TUNED.get(s.id());
        ToolOutputContext ctx = ctx(s.command(), s.text());
        // appliesTo is asserted on its own first, so a transform that is not even selected for
        // output of its own kind fails with a different message from one that is selected but then
        // declines.
        assertTrue(transform.appliesTo(ctx), "appliesTo");
        var outcome = transform.compress(ctx);
        // Any outcome other than Compressed fails here, and the outcome itself is the message, so
        // a pass-through reason is visible.
        var c = assertInstanceOf(CompressionOutcome.Compressed.class, outcome, outcome::toString);
        // The compressed value is read as a text node; every check below works on this string.
        String out = c.value().asText();
        // bytesIn is the UTF-8 byte length of the input, not its char count. The two differ for
        // samples holding non-ASCII symbols such as bullets, arrows and box lines, so a transform
        // that counted chars would fail here.
        assertEquals(s.text().getBytes(UTF_8).length, c.stats().bytesIn());
        // bytesOut must match the returned text exactly, so the stats have to be taken from the
        // final string after any summary or marker lines are added.
        assertEquals(out.getBytes(UTF_8).length, c.stats().bytesOut());
        // Strictly smaller: a rewrite that comes out as large as its input counts as a failure.
        // The output text is the message, to show what was produced.
        assertTrue(c.stats().bytesOut() < c.stats().bytesIn(), out);
        // Each listed fragment must appear verbatim. Several fragments span a line break, which
        // pins the order of adjacent lines and not just their presence.
        for (String kept : s.keeps()) {
            // The message is built by a supplier, so the output is concatenated only when the
            // check fails.
            assertTrue(out.contains(kept), () -> "missing <" + kept + "> in:\n" + out);
        }
        // Only one noise fragment per sample is checked. For json-minify it is a newline, which
        // means the minified document must come out on a single line.
        assertFalse(out.contains(s.drops()), () -> "still has <" + s.drops() + "> in:\n" + out);
    }

    @Test
    void proseIsLeftAloneByEveryTransform() {
        // Ordinary paragraphs with blank lines between them; nothing in them has the shape of a
        // log, table, diff, test report or markup.
        String prose = """
            Release notes for version 2.3

            This release focuses on stability. The checkout page now loads faster,
            and the cart keeps its contents when you sign in on another device.
            We also fixed a rare case where discounts were applied twice, and the
            settings screen remembers your preferred currency.

            Thanks to everyone who reported issues and tested the preview builds.
            """;
        // The command reads a .md file, so neither the command nor the text points at any
        // structured format.
        ToolOutputContext ctx = ctx("cat RELEASE_NOTES.md", prose);
        // DEFAULTS, so the verdict rests on stock thresholds. Under TUNED the text-truncate limit
        // of 200 chars would cut this prose, which is well over 200 chars long.
        for (CompressionTransform t : DEFAULTS.values()) {
            // A transform may apply and still pass through. && short-circuits, so compress runs
            // only when appliesTo is true, and the transform id names the offender in a failure.
            assertFalse(t.appliesTo(ctx) && t.compress(ctx) instanceof CompressionOutcome.Compressed, t.id());
        }
        // The catalog lists exactly the wired instances, and every one but the engine-run dedup
        // placeholder has a sample above.
        var catalog = BuiltInCompressions.descriptors().stream().map(TransformDescriptor::id).collect(Collectors.toSet());
        // Set equality fails on an extra member on either side, so each descriptor needs a wired
        // instance and each wired instance needs a descriptor.
        assertEquals(catalog, DEFAULTS.keySet());
        // samples() is called afresh because a Stream can be consumed only once. The sample ids
        // plus the one transform that has no single-output sample must equal the catalog, so a
        // transform added without a sample fails this test.
        var sampled = Stream.concat(samples().map(Sample::id), Stream.of("tool-output.intra-request-dedup"));
        // Collecting to a set hides repeated ids, so two samples for one transform would pass.
        // test-collapse and pytest share the PYTEST text but carry distinct ids.
        assertEquals(catalog, sampled.collect(Collectors.toSet()));
    }

    // ---- rules worth pinning ---------------------------------------------------------------------

    @Test
    void jsonMinifyKeepsEveryValueAndLeavesJsonLinesAlone() {
        // The id is larger than Long.MAX_VALUE and the price has a trailing zero. The expected
        // string keeps both exactly as written, which rules out passing numbers through long or
        // double.
        String out = compressed("tool-output.json-minify", "cat order.json", """
            {
              "id": 12345678901234567890,
              "price": 1.50,
              "tags": [ "a", "b" ],
              "note": null
            }
            """);
        // Whitespace between tokens is removed, including inside the array and after commas; key
        // order and the null member stay.
        assertEquals("{\"id\":12345678901234567890,\"price\":1.50,\"tags\":[\"a\",\"b\"],\"note\":null}", out);
        // Two objects on two lines are JSON Lines rather than one document, and the minifier must
        // return PassThrough instead of minifying the first object or failing.
        var jsonl = TUNED.get("tool-output.json-minify").compress(ctx("cat events.jsonl", "{ \"a\": 1 }\n{ \"a\": 2 }\n"));
        assertInstanceOf(CompressionOutcome.PassThrough.class, jsonl);
    }

    @Test
    void truncationKeepsTheHeadAndNamesTheOriginalLength() {
        // Twenty lines of 22 chars for steps 0 to 9 and 23 chars for steps 10 to 19, 450 chars in
        // all, against the 200-char limit set in TUNED.
        String text = IntStream.range(0, 20).mapToObj(i -> "build step " + i + " finished\n").collect(Collectors.joining());
        String out = compressed("tool-output.text-truncate", "make", text);
        // Nine lines take 198 chars, so the cut at 200 falls two chars into the tenth line and
        // does not snap to a line end. The marker follows a newline and gives the full original
        // length, 450, not the number of chars dropped.
        assertEquals(text.substring(0, 200) + "\n[truncated: " + text.length() + " original chars]", out);
    }

    @Test
    void logDedupFoldsRecurringLinesAndCountsThem() {
        // The polling message appears at 10:00:01, :03 and :05 with other lines between, and its
        // leading timestamp differs each time.
        String log = """
            10:00:01 worker polling queue orders
            10:00:02 worker fetched batch 17
            10:00:03 worker polling queue orders
            10:00:04 worker fetched batch 18
            10:00:05 worker polling queue orders
            """;
        // TUNED sets no log-dedup option, so the stock rule is what folds these lines.
        var outcome = TUNED.get("tool-output.log-dedup").compress(ctx("tail app.log", log));
        var c = assertInstanceOf(CompressionOutcome.Compressed.class, outcome);
        // The first occurrence keeps its position and timestamp and gains (x3); the later two are
        // removed, so repeats need not be adjacent to fold. The two unique lines keep their order.
        assertEquals("""
            10:00:01 worker polling queue orders (x3)
            10:00:02 worker fetched batch 17
            10:00:04 worker fetched batch 18
            """, c.value().asText());
        // duplicates counts removed lines, 3 - 1 = 2, and the value is a Long, so Map.equals fails
        // on an Integer count.
        assertEquals(Map.of("duplicates", 2L), c.auditCounts());
    }

    @Test
    void testSummaryCountsFailuresItDidNotList() {
        // Only one failure block, Cart › adds items, is spelled out, while the Tests line reports
        // 3 failed out of 7.
        String jest = """
             FAIL  src/cart.test.js
              ● Cart › adds items

                expect(received).toBe(expected)

            Tests:       3 failed, 4 passed, 7 total
            Time:        0.9 s
            """;
        // The first character of each line is a space before FAIL; the text block keeps that
        // relative indentation.
        var outcome = TUNED.get("tool-output.jest").compress(ctx("npx jest", jest));
        var c = assertInstanceOf(CompressionOutcome.Compressed.class, outcome);
        // The header takes its counts from the Tests line and the time from Time, with the space
        // before s dropped. The › separator becomes a slash and the 3 - 1 = 2 unlisted failures
        // become one trailing line.
        assertEquals("3 of 7 tests failed (0.9s)\nFAIL Cart/adds items\n… and 2 more failures (omitted)", c.value().asText());
        // collapsed equals the 2 omitted failures. The audit map holds exactly these three Long
        // entries, so an extra key also fails.
        assertEquals(Map.of("tests_total", 7L, "tests_failed", 3L, "collapsed", 2L), c.auditCounts());
    }

    @Test
    void testOutputCountsEveryBinaryAndKeepsAPackageThatFailedToBuild() {
        // Three test binaries: one with 2 tests that pass, one with 3 tests and a failure, and a
        // doc-test run with no tests at all.
        String cargo = """
            running 2 tests
            test cart::adds ... ok
            test cart::empty ... ok

            test result: ok. 2 passed; 0 failed; 0 ignored; 0 measured; 0 filtered out; finished in 0.01s

                 Running tests/api.rs (target/debug/deps/api-4d5e6f)

            running 3 tests
            test api::get ... ok
            test api::post ... FAILED
            test api::put ... ok

            test result: FAILED. 2 passed; 1 failed; 0 ignored; 0 measured; 0 filtered out; finished in 0.02s

               Doc-tests shop

            running 0 tests

            test result: ok. 0 passed; 0 failed; 0 ignored; 0 measured; 0 filtered out; finished in 0.00s
            """;
        String counted = compressed("tool-output.cargo-test", "cargo test", cargo);
        // The total sums every binary, 2 + 3 + 0 = 5, with 1 failure, so reading only the first or
        // last result line gives the wrong count.
        assertTrue(counted.startsWith("1 of 5 tests failed"), counted);
        // A package that failed to compile has no test lines, only a compiler message and a FAIL
        // line marked build failed, between passing packages.
        String go = """
            ok  \tshop/cart\t0.012s
            # shop/pay
            pay/pay.go:12:2: undefined: fmt.Printl
            FAIL\tshop/pay [build failed]
            ok  \tshop/store\t0.020s
            ok  \tshop/user\t0.031s
            """;
        // Goes through test-collapse, the general collapser, not a transform tied to one tool's
        // format.
        String out = compressed("tool-output.test-collapse", "go test ./...", go);
        // The build-failure line must survive verbatim, tab included, though it carries no test
        // name or timing.
        assertTrue(out.contains("FAIL\tshop/pay [build failed]"), out);
    }

    @Test
    void goTestGivesEachFailureItsOwnMessage() {
        // TestTotal logs three messages and TestEmpty one, each set below its FAIL header.
        String go = """
            --- FAIL: TestTotal (0.00s)
                cart_test.go:21: total = 3, want 4
                cart_test.go:22: tax = 0, want 1
                cart_test.go:23: items = 1, want 2
            --- FAIL: TestEmpty (0.00s)
                cart_test.go:30: cart not empty
            FAIL
            FAIL\tshop/cart\t0.012s
            """;
        // The package FAIL line at the end carries the timing.
        String out = compressed("tool-output.go-test-text", "go test ./cart", go);
        // TestEmpty's entry must carry its own cart_test.go:30 message, not one carried over from
        // TestTotal's block.
        assertTrue(out.contains("FAIL TestEmpty: cart_test.go:30: cart not empty"), out);
    }

    @Test
    void lintSummaryCapsLocationsPerRule() {
        // Ten F401 hits, one per file from src/m1.py to src/m10.py, all at 1:8, then the tool's
        // own total line.
        String ruff = IntStream.rangeClosed(1, 10)
            .mapToObj(i -> "src/m" + i + ".py:1:8: F401 [*] `os` imported but unused\n")
            .collect(Collectors.joining()) + "Found 10 errors.\n";
        String out = compressed("tool-output.ruff", "ruff check .", ruff);
        // Under one rule, eight locations are listed in input order and the other two become [+2
        // more]. TUNED sets no ruff option, so this is the stock cap.
        assertEquals("10 errors in 10 files (ruff)\nby rule: F401 (10): src/m1.py:1:8, src/m2.py:1:8, src/m3.py:1:8, "
            + "src/m4.py:1:8, src/m5.py:1:8, src/m6.py:1:8, src/m7.py:1:8, src/m8.py:1:8 [+2 more]", out);
    }

    @Test
    void gitDiffRecomputesTheNarrowedHunk() {
        // GIT_DIFF's hunk holds three context lines on each side of a one-line change.
        String out = compressed("tool-output.git-diff", "git diff", GIT_DIFF);
        assertEquals("""
            diff --git a/src/cart.py b/src/cart.py
            --- a/src/cart.py
            +++ b/src/cart.py
            @@ -12,3 +12,3 @@
                 def total(self):
            -        return sum(i.price for i in self.items)
            +        return sum(i.price * i.qty for i in self.items)
                 def clear(self):
            """, out);
    }

    @Test
    void listingKeepsNoiseDirectoriesOnlyWhenAllIsAsked() {
        // With ls -l, the node_modules entry is dropped from the listing.
        assertFalse(compressed("tool-output.ls-tree", "ls -l", LS).contains("node_modules/"));
        // The same listing under ls -la keeps it, so the -a flag is read from the command that ctx
        // puts in the arguments JSON.
        assertTrue(compressed("tool-output.ls-tree", "ls -la", LS).contains("node_modules/"));
    }

    @Test
    void surefireReportsAreReadAsTextWhateverEncodingTheyDeclare() {
        // %s takes the declared encoding; the failure message holds non-ASCII letters.
        String report = """
            <?xml version="1.0" encoding="%s"?>
            <testsuite name="T" time="0.1" tests="2" errors="0" skipped="0" failures="1">
              <properties><property name="os.name" value="Linux"/></properties>
              <testcase name="ok" classname="T" time="0"/>
              <testcase name="size" classname="T" time="0"><failure message="Größe falsch"/></testcase>
            </testsuite>
            """;
        // The report is already a Java String. Were it turned back into bytes and parsed by its
        // declaration, ISO-8859-1 would misread the non-ASCII letters and UTF-16 would not parse;
        // the test requires neither to happen.
        for (String encoding : List.of("ISO-8859-1", "UTF-16")) {
            // The properties element and the passing case are noise around the one failure.
            String out = compressed("tool-output.surefire-xml", "cat TEST-T.xml", report.formatted(encoding));
            // The message must come out letter for letter. The supplier puts the encoding first,
            // so the failing declaration is named.
            assertTrue(out.contains("FAIL T/size: Größe falsch"), () -> encoding + ":\n" + out);
        }
    }

    // ---- samples ---------------------------------------------------------------------------------

    private static final String PYTEST = """
        ============================= test session starts ==============================
        collected 6 items

        tests/test_cart.py::test_add PASSED                                      [ 16%]
        tests/test_cart.py::test_remove PASSED                                   [ 33%]
        tests/test_cart.py::test_total_price FAILED                              [ 50%]
        tests/test_cart.py::test_discount PASSED                                 [ 66%]
        tests/test_cart.py::test_empty PASSED                                    [ 83%]
        tests/test_cart.py::test_tax PASSED                                      [100%]

        =================================== FAILURES ===================================
        _______________________________ test_total_price _______________________________

            def test_total_price():
        >       assert total([1, 2]) == 4
        E       assert 3 == 4

        tests/test_cart.py:12: AssertionError
        =========================== short test summary info ============================
        FAILED tests/test_cart.py::test_total_price - assert 3 == 4
        ========================= 1 failed, 5 passed in 0.12s ==========================
        """;

    private static final String GIT_DIFF = """
        diff --git a/src/cart.py b/src/cart.py
        index 3b18e51..a1c2d3f 100644
        --- a/src/cart.py
        +++ b/src/cart.py
        @@ -10,7 +10,7 @@ class Cart:
                 self.items.append(item)
                 return self
             def total(self):
        -        return sum(i.price for i in self.items)
        +        return sum(i.price * i.qty for i in self.items)
             def clear(self):
                 self.items = []
                 return self
        """;

    /**
     * Shared by the ls-tree sample and the listing test. It holds an ls -l total line, three
     * directories including node_modules, three files and one symlink.
     */
    private static final String LS = """
        total 48
        drwxr-xr-x  5 dev staff   160 May  1 10:00 src
        drwxr-xr-x  8 dev staff   256 May  1 10:00 node_modules
        drwxr-xr-x  3 dev staff    96 May  1 10:00 build
        -rw-r--r--  1 dev staff  1234 May  1 09:58 package.json
        -rw-r--r--  1 dev staff 88012 May  1 09:58 package-lock.json
        -rw-r--r--  1 dev staff   512 Apr 30 17:21 README.md
        lrwxr-xr-x  1 dev staff    11 Apr 30 17:21 latest -> build/app
        """;

    /**
     * Sample factory: prefixes the id with tool-output. and takes the noise fragment before the
     * kept ones, the reverse of the record's order, so the kept fragments can be varargs.
     */
    private static Sample s(String id, String command, String text, String drops, String... keeps) {
        // List.of rejects null elements, so no kept fragment may be null; with no kept fragments
        // the list is empty and the sample only checks size and the dropped text.
        return new Sample("tool-output." + id, command, text, List.of(keeps), drops);
    }

    static Stream<Sample> samples() {
        // Worked limits from TUNED: text-truncate holds 430 chars (ten lines of 10 and thirty of
        // 11) against 200 and loses its last step; json-schema-extract keeps 2 of 300 users, hence
        // ×298 more; sql-result keeps 2 of 4 rows as tab-separated text with 2 more; csv-sample
        // keeps the header and 2 of 5 rows with 3 more; docker-logs puts a marker for four lines
        // before the error line. Each drop is a line the transform's format treats as noise.
        return Stream.of(
            s("json-minify", "cat order.json", """
                {
                  "id": 1042,
                  "status": "shipped",
                  "items": [ { "sku": "A-1", "qty": 2 } ]
                }
                """, "\n", "{\"id\":1042,\"status\":\"shipped\",\"items\":[{\"sku\":\"A-1\",\"qty\":2}]}"),
            s("text-truncate", "make", IntStream.range(0, 40).mapToObj(i -> "step " + i + " ok\n").collect(Collectors.joining()),
                "step 39 ok", "step 0 ok", "[truncated: "),
            s("json-schema-extract", "curl -s api/users", "{\"status\":\"ok\",\"users\":[" + IntStream.range(0, 300)
                .mapToObj(i -> "{\"id\":" + i + ",\"email\":\"user" + i + "@example.com\",\"score\":12.5,\"active\":true}")
                .collect(Collectors.joining(",")) + "]}",
                "user299@", "\"status\":\"ok\"", "\"__count\":300", "\"__omitted\":\"… ×298 more\""),
            s("jest", "npx jest", """
                 PASS  src/math.test.js
                 FAIL  src/cart.test.js
                  ● Cart › adds items

                    expect(received).toBe(expected) // Object.is equality

                    Expected: 3
                    Received: 2

                      at Object.<anonymous> (src/cart.test.js:12:25)

                  ● Cart › removes items

                    TypeError: Cannot read properties of undefined (reading 'id')

                Test Suites: 1 failed, 1 passed, 2 total
                Tests:       2 failed, 5 passed, 7 total
                Snapshots:   0 total
                Time:        1.234 s
                Ran all test suites.
                """, "Received: 2", "2 of 7 tests failed (1.234s)", "FAIL Cart/adds items", "FAIL Cart/removes items"),
            s("vitest", "npx vitest run", """
                 ✓ src/math.test.ts (3 tests) 4ms
                 ❯ src/cart.test.ts (2 tests | 1 failed) 7ms
                   × Cart > removes items 5ms

                ⎯⎯⎯⎯⎯⎯⎯ Failed Tests 1 ⎯⎯⎯⎯⎯⎯⎯

                 FAIL  src/cart.test.ts > Cart > removes items
                AssertionError: expected 2 to be 1 // Object.is equality
                 ❯ src/cart.test.ts:14:22

                 Test Files  1 failed | 1 passed (2)
                      Tests  1 failed | 4 passed (5)
                   Start at  10:12:01
                   Duration  412ms (transform 40ms, setup 0ms, collect 60ms, tests 11ms)
                """, "Start at", "1 of 5 tests failed (412ms)", "FAIL src/cart.test.ts > Cart/removes items"),
            s("pytest", "pytest -v", PYTEST, "test_add PASSED",
                "1 of 6 tests failed (0.12s)", "FAIL tests/test_cart.py/test_total_price: assert 3 == 4"),
            s("go-test-json", "go test -json ./...", """
                {"Action":"run","Package":"shop/cart","Test":"TestAdd"}
                {"Action":"output","Package":"shop/cart","Test":"TestAdd","Output":"=== RUN   TestAdd\\n"}
                {"Action":"pass","Package":"shop/cart","Test":"TestAdd","Elapsed":0}
                {"Action":"run","Package":"shop/cart","Test":"TestTotal"}
                {"Action":"output","Package":"shop/cart","Test":"TestTotal","Output":"=== RUN   TestTotal\\n"}
                {"Action":"output","Package":"shop/cart","Test":"TestTotal","Output":"    cart_test.go:21: total = 3, want 4\\n"}
                {"Action":"output","Package":"shop/cart","Test":"TestTotal","Output":"--- FAIL: TestTotal (0.00s)\\n"}
                {"Action":"fail","Package":"shop/cart","Test":"TestTotal","Elapsed":0}
                {"Action":"output","Package":"shop/cart","Output":"FAIL\\n"}
                {"Action":"fail","Package":"shop/cart","Elapsed":0.012}
                """, "Action", "1 of 2 tests failed (0.012s)", "FAIL shop/cart/TestTotal: cart_test.go:21: total = 3, want 4"),
            s("go-test-text", "go test -v ./cart", """
                === RUN   TestAdd
                --- PASS: TestAdd (0.00s)
                === RUN   TestTotal
                    cart_test.go:21: total = 3, want 4
                --- FAIL: TestTotal (0.00s)
                === RUN   TestEmpty
                --- SKIP: TestEmpty (0.00s)
                    cart_test.go:30: not implemented
                FAIL
                exit status 1
                FAIL\tshop/cart\t0.012s
                """, "=== RUN", "1 of 3 tests failed, 1 skipped (0.012s)", "FAIL TestTotal: cart_test.go:21: total = 3, want 4"),
            s("cargo-test", "cargo test", """
                   Compiling shop v0.1.0 (/home/dev/shop)
                    Finished test [unoptimized + debuginfo] target(s) in 1.21s
                     Running unittests src/lib.rs (target/debug/deps/shop-1a2b3c)

                running 3 tests
                test cart::tests::adds ... ok
                test cart::tests::empty ... ignored
                test cart::tests::total ... FAILED

                failures:

                ---- cart::tests::total stdout ----
                thread 'cart::tests::total' panicked at src/cart.rs:40:9:
                assertion `left == right` failed
                  left: 3
                 right: 4
                note: run with `RUST_BACKTRACE=1` environment variable to display a backtrace

                failures:
                    cart::tests::total

                test result: FAILED. 1 passed; 1 failed; 1 ignored; 0 measured; 0 filtered out; finished in 0.00s
                """, "Compiling", "1 of 3 tests failed, 1 skipped (0.00s)",
                "FAIL cart::tests::total: thread 'cart::tests::total' panicked at src/cart.rs:40:9: assertion `left == right` failed"),
            s("surefire-xml", "cat target/surefire-reports/TEST-com.shop.CartTest.xml", """
                <?xml version="1.0" encoding="UTF-8"?>
                <testsuite name="com.shop.CartTest" time="0.052" tests="3" errors="0" skipped="1" failures="1">
                  <properties>
                    <property name="java.version" value="21.0.2"/>
                    <property name="os.name" value="Linux"/>
                  </properties>
                  <testcase name="addsItem" classname="com.shop.CartTest" time="0.004"/>
                  <testcase name="computesTotal" classname="com.shop.CartTest" time="0.011">
                    <failure message="expected: &lt;4&gt; but was: &lt;3&gt;" type="org.opentest4j.AssertionFailedError"><![CDATA[org.opentest4j.AssertionFailedError: expected: <4> but was: <3>
                    at org.junit.jupiter.api.AssertionUtils.fail(AssertionUtils.java:151)
                    at com.shop.CartTest.computesTotal(CartTest.java:27)
                ]]></failure>
                  </testcase>
                  <testcase name="emptyCart" classname="com.shop.CartTest" time="0">
                    <skipped/>
                  </testcase>
                  <system-out><![CDATA[cart initialised]]></system-out>
                </testsuite>
                """, "java.version", "1 of 3 tests failed, 1 skipped (0.052s)",
                "FAIL com.shop.CartTest/computesTotal: expected: <4> but was: <3>", "at com.shop.CartTest.computesTotal(CartTest.java:27)"),
            s("dotnet-trx", "cat TestResults/run.trx", """
                <?xml version="1.0" encoding="utf-8"?>
                <TestRun id="5b0c" name="dev@box 2024-05-01 10:00:00" xmlns="http://microsoft.com/schemas/VisualStudio/TeamTest/2010">
                  <Times creation="2024-05-01T10:00:00" start="2024-05-01T10:00:00" finish="2024-05-01T10:00:02" />
                  <Results>
                    <UnitTestResult executionId="e1" testId="t1" testName="AddsItem" duration="00:00:00.004" outcome="Passed" />
                    <UnitTestResult executionId="e2" testId="t2" testName="ComputesTotal" duration="00:00:00.011" outcome="Failed">
                      <Output>
                        <ErrorInfo>
                          <Message>Assert.Equal() Failure: Expected 4, Actual 3</Message>
                          <StackTrace>   at Shop.Tests.CartTests.ComputesTotal() in /src/CartTests.cs:line 27</StackTrace>
                        </ErrorInfo>
                      </Output>
                    </UnitTestResult>
                  </Results>
                  <TestDefinitions>
                    <UnitTest name="AddsItem" id="t1"><TestMethod className="Shop.Tests.CartTests, Shop.Tests, Version=1.0.0.0" name="AddsItem" /></UnitTest>
                    <UnitTest name="ComputesTotal" id="t2"><TestMethod className="Shop.Tests.CartTests, Shop.Tests, Version=1.0.0.0" name="ComputesTotal" /></UnitTest>
                  </TestDefinitions>
                  <ResultSummary outcome="Failed">
                    <Counters total="2" executed="2" passed="1" failed="1" error="0" notExecuted="0" />
                  </ResultSummary>
                </TestRun>
                """, "Version=1.0.0.0", "1 of 2 tests failed",
                "FAIL Shop.Tests.CartTests/ComputesTotal: Assert.Equal() Failure: Expected 4, Actual 3", "CartTests.cs:line 27"),
            s("rspec", "rspec --format json", """
                {"version":"3.13.0","examples":[
                 {"id":"./spec/cart_spec.rb[1:1]","description":"adds items","full_description":"Cart adds items","status":"passed","file_path":"./spec/cart_spec.rb","line_number":4,"run_time":0.001},
                 {"id":"./spec/cart_spec.rb[1:2]","description":"computes total","full_description":"Cart computes total","status":"failed","file_path":"./spec/cart_spec.rb","line_number":9,"run_time":0.002,
                  "exception":{"class":"RSpec::Expectations::ExpectationNotMetError","message":"\\nexpected: 4\\n     got: 3\\n","backtrace":["./spec/cart_spec.rb:11:in `block (2 levels) in <top (required)>'"]}}],
                 "summary":{"duration":0.0123,"example_count":2,"failure_count":1,"pending_count":0,"errors_outside_of_examples_count":0},
                 "summary_line":"2 examples, 1 failure"}
                """, "Cart adds items", "1 of 2 tests failed (0.012s)", "FAIL Cart computes total: expected: 4\n     got: 3",
                "./spec/cart_spec.rb:11:in"),
            s("mvn-reactor", "mvn -B install", """
                [INFO] Scanning for projects...
                [INFO] ------------------------------------------------------------------------
                [INFO] Reactor Build Order:
                [INFO]
                [INFO] shop-parent                                                        [pom]
                [INFO] shop-core                                                          [jar]
                [INFO]
                [INFO] ---------------------< com.shop:shop-core >----------------------
                [INFO] Building shop-core 1.0.0                                      [2/2]
                [INFO] --- maven-resources-plugin:3.3.1:resources (default-resources) @ shop-core ---
                [INFO] Copying 2 resources
                [INFO] --- maven-compiler-plugin:3.11.0:compile (default-compile) @ shop-core ---
                [INFO] Compiling 14 source files to /home/dev/shop/core/target/classes
                [ERROR] /home/dev/shop/core/src/main/java/com/shop/Cart.java:[27,9] cannot find symbol
                [ERROR]   symbol:   method totl()
                [INFO] ------------------------------------------------------------------------
                [INFO] Reactor Summary for shop-parent 1.0.0:
                [INFO]
                [INFO] shop-parent ........................................ SUCCESS [  0.210 s]
                [INFO] shop-core .......................................... FAILURE [  1.532 s]
                [INFO] ------------------------------------------------------------------------
                [INFO] BUILD FAILURE
                [INFO] ------------------------------------------------------------------------
                [INFO] Total time:  2.001 s
                [INFO] Finished at: 2024-05-01T10:00:00Z
                [INFO] ------------------------------------------------------------------------
                """, "Copying 2 resources", "Cart.java:[27,9] cannot find symbol", "symbol:   method totl()",
                "shop-core .......................................... FAILURE", "[INFO] BUILD FAILURE", "Total time:  2.001 s"),
            s("gradle", "./gradlew test", """
                Starting a Gradle Daemon (subsequent builds will be faster)
                > Task :app:compileJava UP-TO-DATE
                > Task :app:processResources NO-SOURCE
                > Task :app:classes UP-TO-DATE
                > Task :app:compileTestJava
                > Task :app:processTestResources NO-SOURCE
                > Task :app:testClasses
                > Task :app:test FAILED

                CartTest > computesTotal() FAILED
                    org.opentest4j.AssertionFailedError at CartTest.java:27

                3 tests completed, 1 failed

                FAILURE: Build failed with an exception.

                * What went wrong:
                Execution failed for task ':app:test'.
                > There were failing tests. See the report at: file:///home/dev/shop/app/build/reports/tests/test/index.html

                BUILD FAILED in 4s
                4 actionable tasks: 2 executed, 2 up-to-date
                """, "UP-TO-DATE", "[gradle:test]", "> Task :app:test FAILED", "CartTest > computesTotal() FAILED",
                "3 tests completed, 1 failed", "* What went wrong:", "BUILD FAILED in 4s"),
            s("cargo-build", "cargo build", """
                    Updating crates.io index
                 Downloading crates ...
                  Downloaded serde v1.0.197
                   Compiling serde v1.0.197
                   Compiling shop v0.1.0 (/home/dev/shop)
                error[E0425]: cannot find value `totl` in this scope
                  --> src/cart.rs:27:9
                   |
                27 |         totl
                   |         ^^^^ help: a local variable with a similar name exists: `total`

                For more information about this error, try `rustc --explain E0425`.
                error: could not compile `shop` (lib) due to 1 previous error
                """, "Compiling serde", "error[E0425]: cannot find value `totl` in this scope", "--> src/cart.rs:27:9",
                "could not compile `shop`"),
            s("docker-build", "docker build -t shop .", """
                #1 [internal] load build definition from Dockerfile
                #1 transferring dockerfile: 312B done
                #1 DONE 0.0s
                #2 [1/3] FROM docker.io/library/node:20-alpine@sha256:abc123
                #2 resolve docker.io/library/node:20-alpine@sha256:abc123 done
                #2 sha256:aaa 3.35MB / 3.35MB 0.4s done
                #2 sha256:bbb 42.1MB / 42.1MB 2.1s done
                #2 sha256:ccc 1.2MB / 1.2MB 0.3s done
                #2 extracting sha256:aaa 0.2s done
                #2 extracting sha256:bbb 1.4s done
                #2 extracting sha256:ccc 0.1s done
                #2 DONE 3.9s
                #3 [2/3] COPY package.json package-lock.json ./
                #3 DONE 0.0s
                #4 [3/3] RUN npm ci
                #4 0.812 npm ERR! code ENOTFOUND
                #4 0.813 npm ERR! network request to https://registry.npmjs.org/express failed
                #4 ERROR: process "/bin/sh -c npm ci" did not complete successfully: exit code: 1
                ERROR: failed to solve: process "/bin/sh -c npm ci" did not complete successfully: exit code: 1
                """, "#2 resolve docker.io", "#2 [1/3] FROM", "#2 DONE 3.9s", "#4 [3/3] RUN npm ci",
                "npm ERR! code ENOTFOUND", "ERROR: failed to solve"),
            s("test-collapse", "pytest -v", PYTEST, "test_add PASSED", "E       assert 3 == 4",
                "FAILED tests/test_cart.py::test_total_price - assert 3 == 4", "1 failed, 5 passed in 0.12s"),
            s("git-diff", "git diff", GIT_DIFF, "index 3b18e51", "@@ -12,3 +12,3 @@",
                "-        return sum(i.price for i in self.items)", "+        return sum(i.price * i.qty for i in self.items)"),
            s("eslint-family", "npx eslint src", """

                /home/dev/shop/src/cart.js
                   3:10  error    'lodash' is defined but never used  no-unused-vars
                  12:5   warning  Unexpected console statement        no-console
                  27:9   error    'totl' is not defined               no-undef

                /home/dev/shop/src/price.js
                   8:1   error    'tax' is defined but never used     no-unused-vars

                \u2716 4 problems (3 errors, 1 warning)
                """, "Unexpected console statement", "3 errors, 1 warning in 2 files (eslint)",
                "by rule: no-unused-vars (2): /home/dev/shop/src/cart.js:3:10, /home/dev/shop/src/price.js:8:1",
                "by rule: no-undef (1): /home/dev/shop/src/cart.js:27:9"),
            s("tsc", "npx tsc --noEmit", """
                src/cart.ts:27:9 - error TS2304: Cannot find name 'totl'.

                27         totl
                           ~~~~

                src/price.ts:8:1 - error TS1005: ';' expected.

                8 const tax = 0.2
                  ~~~~~

                Found 2 errors in 2 files.

                Errors  Files
                     1  src/cart.ts:27
                     1  src/price.ts:8
                """, "~~~~", "2 errors in 2 files (tsc)", "by file: src/cart.ts (1):\n    TS2304:27:9 Cannot find name 'totl'.",
                "TS1005:8:1 ';' expected."),
            s("ruff", "ruff check .", """
                src/cart.py:1:8: F401 [*] `os` imported but unused
                src/cart.py:12:5: E711 Comparison to `None` should be `cond is None`
                src/price.py:3:1: F401 [*] `sys` imported but unused
                src/price.py:40:89: E501 Line too long (104 > 88)
                Found 4 errors.
                [*] 2 fixable with the `--fix` option.
                """, "imported but unused", "4 errors in 2 files (ruff)", "by rule: F401 (2): src/cart.py:1:8, src/price.py:3:1",
                "by rule: E501 (1): src/price.py:40:89"),
            s("golangci", "golangci-lint run", """
                cart/cart.go:27:2: Error return value of `f.Close` is not checked (errcheck)
                        f.Close()
                        ^
                cart/cart.go:40:6: func `unusedHelper` is unused (unused)
                func unusedHelper() {}
                     ^
                price/price.go:12:9: S1008: should use 'return x > 0' instead of 'if x > 0 { return true }; return false' (gosimple)
                        if x > 0 {
                        ^
                3 issues:
                * errcheck: 1
                * gosimple: 1
                * unused: 1
                """, "f.Close()", "3 problems in 2 files (golangci-lint)", "by linter: errcheck (1): cart/cart.go:27:2",
                "by linter: unused (1): cart/cart.go:40:6", "by linter: gosimple (1): price/price.go:12:9"),
            s("cargo-clippy", "cargo clippy", """
                    Checking shop v0.1.0 (/home/dev/shop)
                warning: unneeded `return` statement
                  --> src/cart.rs:12:5
                   |
                12 |     return total;
                   |     ^^^^^^^^^^^^
                   |
                   = help: for further information visit https://rust-lang.github.io/rust-clippy/master/index.html#needless_return
                   = note: `#[warn(clippy::needless_return)]` on by default

                warning: this expression creates a reference which is immediately dereferenced by the compiler
                  --> src/price.rs:8:20
                   |
                8  |     let t = tax(&rate);
                   |                 ^^^^^ help: change this to: `rate`
                   |
                   = help: for further information visit https://rust-lang.github.io/rust-clippy/master/index.html#needless_borrow
                   = note: `#[warn(clippy::needless_borrow)]` on by default

                warning: `shop` (lib) generated 2 warnings (run `cargo clippy --fix --lib -p shop` to apply 2 suggestions)
                    Finished `dev` profile [unoptimized + debuginfo] target(s) in 0.52s
                """, "for further information", "2 warnings in 2 files (clippy)",
                "by rule: clippy::needless_return (1): src/cart.rs:12:5",
                "by rule: clippy::needless_borrow (1): src/price.rs:8:20"),
            s("rubocop", "rubocop --format json", """
                {"metadata":{"rubocop_version":"1.62.1","ruby_engine":"ruby","ruby_version":"3.3.0"},
                 "files":[
                  {"path":"app/models/cart.rb","offenses":[
                   {"severity":"convention","message":"Style/StringLiterals: Prefer single-quoted strings.","cop_name":"Style/StringLiterals","corrected":false,"correctable":true,"location":{"start_line":3,"start_column":10,"last_line":3,"last_column":17,"length":8,"line":3,"column":10}},
                   {"severity":"warning","message":"Lint/UselessAssignment: Useless assignment to variable - `tmp`.","cop_name":"Lint/UselessAssignment","corrected":false,"correctable":true,"location":{"start_line":9,"start_column":5,"last_line":9,"last_column":7,"length":3,"line":9,"column":5}}]},
                  {"path":"app/models/price.rb","offenses":[]}],
                 "summary":{"offense_count":2,"target_file_count":2,"inspected_file_count":2}}
                """, "rubocop_version", "2 warnings in 1 file (rubocop)", "by rule: Style/StringLiterals (1): app/models/cart.rb:3:10",
                "by rule: Lint/UselessAssignment (1): app/models/cart.rb:9:5"),
            s("grep-hits", "rg -n --column total src", """
                src/cart.py:14:16:        return sum(i.price for i in self.items)  # total
                src/cart.py:20:9:    def total(self):
                src/cart.py:31:17:        return self.total() * (1 + TAX)
                src/price.py:3:1:total_rate = 0.2
                src/price.py:8:12:    return total_rate * amount
                """, "src/cart.py:20", "src/cart.py (3)\n  14:16:", "  20:9:    def total(self):", "src/price.py (2)\n  3:1:total_rate = 0.2"),
            s("ls-tree", "ls -l", LS, "node_modules", "src/\n", "package-lock.json\n", "README.md\n", "latest -> build/app\n"),
            s("progress-collapse", "docker pull postgres", """
                latest: Pulling from library/postgres
                a2abf6c4d29d: Pulling fs layer
                a2abf6c4d29d: Downloading  8.1MB/31.4MB
                a2abf6c4d29d: Downloading  19.7MB/31.4MB
                a2abf6c4d29d: Downloading  31.4MB/31.4MB
                a2abf6c4d29d: Download complete
                a2abf6c4d29d: Extracting  31.4MB/31.4MB
                a2abf6c4d29d: Pull complete
                Status: Downloaded newer image for postgres:latest
                """, "8.1MB/31.4MB", "a2abf6c4d29d: Downloading  31.4MB/31.4MB\na2abf6c4d29d: Download complete", "Pull complete"),
            s("stack-trace-collapse", "kubectl logs shop-api", """
                2024-05-01 10:00:00 ERROR [http-nio-8080-exec-1] Servlet.service() threw exception
                java.lang.IllegalStateException: cart is empty
                    at com.shop.cart.CartService.checkout(CartService.java:42)
                    at com.shop.web.CartController.checkout(CartController.java:27)
                    at java.base/jdk.internal.reflect.DirectMethodHandleAccessor.invoke(DirectMethodHandleAccessor.java:103)
                    at java.base/java.lang.reflect.Method.invoke(Method.java:580)
                    at org.springframework.web.method.support.InvocableHandlerMethod.doInvoke(InvocableHandlerMethod.java:255)
                    at org.springframework.web.method.support.InvocableHandlerMethod.invokeForRequest(InvocableHandlerMethod.java:188)
                    at org.springframework.web.servlet.mvc.method.annotation.ServletInvocableHandlerMethod.invokeAndHandle(ServletInvocableHandlerMethod.java:118)
                    at org.springframework.web.servlet.DispatcherServlet.doDispatch(DispatcherServlet.java:1089)
                    at org.springframework.web.servlet.FrameworkServlet.service(FrameworkServlet.java:885)
                    at org.apache.catalina.core.ApplicationFilterChain.internalDoFilter(ApplicationFilterChain.java:195)
                    at org.apache.catalina.core.StandardWrapperValve.invoke(StandardWrapperValve.java:167)
                    at org.apache.tomcat.util.net.SocketProcessorBase.run(SocketProcessorBase.java:52)
                    at java.base/java.lang.Thread.run(Thread.java:1583)
                """, "DispatcherServlet.doDispatch", "java.lang.IllegalStateException: cart is empty",
                "at com.shop.web.CartController.checkout(CartController.java:27)", "\t... 5 frames (spring, tomcat)",
                "at java.base/java.lang.Thread.run(Thread.java:1583)"),
            s("log-dedup", "tail app.log", """
                2024-05-01T10:00:00Z INFO  worker-1 polling queue orders
                2024-05-01T10:00:01Z INFO  worker-1 polling queue orders
                2024-05-01T10:00:02Z INFO  worker-1 polling queue orders
                2024-05-01T10:00:03Z INFO  worker-1 polling queue orders
                2024-05-01T10:00:04Z WARN  worker-1 retrying connection to db-primary (attempt 1)
                2024-05-01T10:00:05Z INFO  worker-1 polling queue orders
                2024-05-01T10:00:06Z INFO  worker-1 polling queue orders
                2024-05-01T10:00:07Z ERROR worker-1 connection to db-primary refused
                """, "10:00:03Z", "[repeated 4 times] 2024-05-01T10:00:00Z INFO  worker-1 polling queue orders",
                "WARN  worker-1 retrying connection", "[repeated 2 times]", "ERROR worker-1 connection to db-primary refused"),
            s("docker-logs", "docker logs --tail 200 shop-api", """
                2024-05-01 10:00:00 INFO  Starting shop-api v1.4.2
                2024-05-01 10:00:01 INFO  Connecting to postgres at db:5432
                2024-05-01 10:00:01 INFO  Connected
                2024-05-01 10:00:02 INFO  Loaded 1842 products into cache
                2024-05-01 10:00:03 ERROR Failed to reach payments at https://pay.internal: timeout after 5000ms
                2024-05-01 10:00:04 INFO  Listening on :8080
                2024-05-01 10:00:10 INFO  GET /health 200 1ms
                2024-05-01 10:00:20 INFO  GET /health 200 1ms
                2024-05-01 10:00:30 INFO  GET /cart/42 200 12ms
                2024-05-01 10:00:31 INFO  POST /checkout 502 5003ms
                2024-05-01 10:00:40 INFO  GET /health 200 1ms
                """, "Loaded 1842 products", "… (4 lines omitted)\n2024-05-01 10:00:03 ERROR Failed to reach payments",
                "POST /checkout 502 5003ms"),
            s("base64-elision", "cat deploy/tls.yaml", """
                tls:
                  icon: data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJ
                  cert: |
                    -----BEGIN CERTIFICATE-----
                    pU3KGCUwux1tEyze1iN7LtkeP3IfyxlxF0SU1kk8nVw0YL4xIB5p/tqg7ui5mX9c
                    fCmZ/a/lkyU81lSvTfrXFCegrrP+6SMvivIhH57kkcWxC+y1Vjv8Hm+TQn7LyP4p
                    VeXNjkbcjtS3wnZNKlpNdncG+F2GkAJK1r2jQBvpyMvMyTX2zR9hImrhUziuGjQA
                    TTO6DSRqwEyBsbryPjv57vX3nytJNK+H9VILablLDZguhbtVtnKocmN6zXRm/LYO
                    Do/xhGOw5LK6KXA0dPBkrGj3APWwKz3GZvRb3qosyu3NK1FXQQ5N7krys09DCgc0
                    -----END CERTIFICATE-----
                """, "BEGIN CERTIFICATE", "cert: |\n    [base64 pem-certificate ~240 bytes sha256:",
                "icon: data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJ\n"),
            s("sql-result", "psql -c 'select * from orders'", """
                +----+----------+--------+
                | id | customer | total  |
                +----+----------+--------+
                |  1 | alice    |  42.50 |
                |  2 | bob      |  17.00 |
                |  3 | carol    |   8.25 |
                |  4 | dave     | 120.00 |
                +----+----------+--------+
                (4 rows)
                """, "carol", "id\tcustomer\ttotal\n1\talice\t42.50\n2\tbob\t17.00\n… 2 more rows"),
            s("csv-sample", "cat orders.csv", """
                id,customer,email,total
                1,alice,alice@example.com,42.50
                2,bob,bob@example.com,17.00
                3,carol,carol@example.com,8.25
                4,dave,dave@example.com,120.00
                5,erin,erin@example.com,3.10
                """, "erin", "id,customer,email,total\n1,alice,alice@example.com,42.50\n2,bob,bob@example.com,17.00\n… 3 more rows"),
            s("curl-http-response", "curl -si https://shop.example.com/health", """
                HTTP/2 200
                date: Wed, 01 May 2024 10:00:00 GMT
                content-type: application/json
                content-length: 26
                server: nginx/1.25.3
                cache-control: no-cache, no-store, must-revalidate
                strict-transport-security: max-age=31536000; includeSubDomains
                x-request-id: 7f3c2a9e-1b4d-4e8f-9a0b-3c5d7e9f1a2b
                set-cookie: session=abc123; Path=/; HttpOnly; Secure

                {"status":"ok","db":"up"}
                """, "x-request-id", "HTTP/2 200\ncontent-type: application/json\ncontent-length: 26\n\n{\"status\":\"ok\",\"db\":\"up\"}"),
            s("kubectl", "kubectl describe pod shop-api-7d9f8b6c5-x2k4p", """
                Name:             shop-api-7d9f8b6c5-x2k4p
                Namespace:        default
                Node:             node-1/10.0.0.12
                Labels:           app=shop-api
                                  pod-template-hash=7d9f8b6c5
                Annotations:      kubectl.kubernetes.io/restartedAt: 2024-05-01T09:59:00Z
                                  prometheus.io/scrape: true
                Status:           Running
                Containers:
                  api:
                    Image:          registry.local/shop-api:1.4.2
                    State:          Waiting
                      Reason:       CrashLoopBackOff
                    Restart Count:  5
                Events:
                  Type     Reason     Age                From               Message
                  ----     ------     ----               ----               -------
                  Normal   Scheduled  10m                default-scheduler  Successfully assigned default/shop-api-7d9f8b6c5-x2k4p to node-1
                  Normal   Pulled     9m (x5 over 10m)   kubelet            Container image "registry.local/shop-api:1.4.2" already present
                  Warning  BackOff    2m (x25 over 9m)   kubelet            Back-off restarting failed container api
                """, "pod-template-hash", "Name:             shop-api-7d9f8b6c5-x2k4p", "Reason:       CrashLoopBackOff",
                "Events:\n  Type     Reason", "Warning  BackOff    2m (x25 over 9m)"),
            s("html-strip", "curl -s https://shop.example.com/orders/1042", """
                <!DOCTYPE html>
                <html lang="en">
                <head>
                  <meta charset="utf-8">
                  <title>Shop &amp; Co: Orders</title>
                  <style>body { font-family: sans-serif; } .nav { display: flex; }</style>
                  <script>window.dataLayer = window.dataLayer || []; function gtag(){dataLayer.push(arguments);}</script>
                </head>
                <body>
                  <nav class="nav"><a href="/">Home</a> <a href="/orders">Orders</a></nav>
                  <main>
                    <h1>Order #1042</h1>
                    <p>Status: <strong>shipped</strong> on 1&nbsp;May&nbsp;2024.</p>
                    <p>Track it at <a href="https://track.example.com/1042">the carrier site</a>.</p>
                  </main>
                  <!-- analytics footer -->
                </body>
                </html>
                """, "dataLayer", "# Shop & Co: Orders\n", "Order #1042", "Status: shipped on 1 May 2024.",
                "the carrier site (https://track.example.com/1042)"),
            s("terraform-plan", "terraform plan", """
                Terraform will perform the following actions:

                  # aws_instance.web will be updated in-place
                  ~ resource "aws_instance" "web" {
                        ami                          = "ami-0c55b159cbfafe1f0"
                        id                           = "i-0abc123def456"
                      ~ instance_type                = "t3.micro" -> "t3.small"
                        monitoring                   = false
                        subnet_id                    = "subnet-0a1b2c3d"
                      ~ tags                         = {
                            "Name" = "web"
                          ~ "Size" = "micro" -> "small"
                        }
                        # (28 unchanged attributes hidden)
                    }

                Plan: 0 to add, 1 to change, 0 to destroy.
                """, "subnet-0a1b2c3d", "# aws_instance.web will be updated in-place",
                "~ instance_type                = \"t3.micro\" -> \"t3.small\"", "~ \"Size\" = \"micro\" -> \"small\"",
                "Plan: 0 to add, 1 to change, 0 to destroy."));
    }
}
