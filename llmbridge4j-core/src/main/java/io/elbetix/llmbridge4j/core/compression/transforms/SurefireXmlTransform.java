/*
 * Turns a JUnit-style XML test report into a TestSummaryResult holding counts, the failed cases
 * and the suite duration. appliesTo and parse run the same cheap substring check. parse then
 * strips leading noise, hands the text to the shared hardened parser and accepts only a testsuite
 * or testsuites root. Counts come from walking the testcase elements, with the root's summary
 * attributes as a fallback when there are none. toFailure picks a suite, a message and the most
 * useful stack frame for each failed case; all helpers are static and share no state.
 */
package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.TestFailure;
import io.elbetix.llmbridge4j.core.compression.TestSummaryResult;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;


import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@code tool-output.surefire-xml} — compresses Maven Surefire / JUnit XML reports
 * ({@code TEST-*.xml}) into a {@link TestSummaryResult}.
 *
 * <p>The root must be a {@code <testsuite>} or a {@code <testsuites>} wrapper. Counts come from the
 * {@code <testcase>} elements: one with a {@code <failure>} or {@code <error>} child is failed, one
 * with a {@code <skipped>} child is skipped, the rest passed. Properties, system-out/err and the
 * passing cases are dropped.
 *
 * <p>The XML is parsed by {@link DotnetTrxTransform}'s hardened parser: a DOCTYPE is rejected
 * outright, external entities are never loaded, and malformed XML fails open (transform skipped).
 */
public final class SurefireXmlTransform extends AbstractTestSummaryTransform {

    /** Name used when a failing {@code <testcase>} has no usable {@code name} attribute. */
    private static final String UNNAMED_TEST = "(unnamed test)";

    public SurefireXmlTransform(TokenEstimator estimator) {
        super(estimator);
    }

    @Override
    public String id() {
        return "tool-output.surefire-xml";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        // The check is a substring match only, so it can accept text that parse later turns down,
        // such as another root or malformed XML; parse then returns empty rather than throwing.
        return looksLikeSurefireXml(ctx.text());
    }

    @Override
    Optional<TestSummaryResult> parse(String text) {
        // The cheap text check runs again so parse also fails open when called directly.
        if (!looksLikeSurefireXml(text)) {
            return Optional.empty();
        }
        // A BOM or blank lines before the declaration would be a fatal error, so they are skipped.
        Document doc = DotnetTrxTransform.parseSafely(stripLeadingNoise(text));
        if (doc == null) {
            return Optional.empty(); // malformed XML — fail open
        }
        // Only the root decides: a document that merely contains a <testsuite> somewhere is not a
        // test report.
        Element root = doc.getDocumentElement();
        String rootName = root.getNodeName();
        if (!"testsuite".equals(rootName) && !"testsuites".equals(rootName)) {
            return Optional.empty();
        }

        List<TestFailure> failures = new ArrayList<>();
        // getElementsByTagName finds testcase elements at any depth, in document order, so under a
        // testsuites wrapper the cases of every nested suite are counted together.
        NodeList testcases = root.getElementsByTagName("testcase");
        int total = testcases.getLength();
        int failed = 0;
        int skipped = 0;
        for (int i = 0; i < testcases.getLength(); i++) {
            Element testcase = (Element) testcases.item(i);
            // A failure or error outranks a skipped marker. Rerun and flaky children are ignored:
            // a test that passed on rerun has no <failure>/<error> of its own and counts as passed.
            Element problem = firstChildElementByTag(testcase, "failure", "error");
            if (problem != null) {
                failed++;
                failures.add(toFailure(testcase, problem));
            } else if (firstChildElementByTag(testcase, "skipped") != null) {
                skipped++;
            }
        }
        // Worked case: root tests=5, failures=1, errors=2, skipped=3 gives failed=min(5,3)=3 and
        // skipped=min(2,3)=2, so passed is 0. The clamps keep failed plus skipped within total,
        // and the failures list stays empty because no case was read.
        if (total == 0) {
            // No cases listed (an empty suite, or a report trimmed to its header): the suite
            // attributes are all there is. With no attributes either, this is "All 0 tests passed".
            SuiteCounters counters = readSuiteCounters(root);
            total = counters.tests;
            failed = Math.min(total, counters.failures + counters.errors);
            skipped = Math.min(total - failed, counters.skipped);
        }
        int passed = Math.max(0, total - failed - skipped);
        // The duration comes from the root's time attribute alone; a testsuites wrapper without
        // one gives null, even when its suites carry times.
        return Optional.of(new TestSummaryResult(total, passed, failed, skipped, failures, duration(root)));
    }

    private static boolean looksLikeSurefireXml(String text) {
        // Also matches "<testsuites"; the parsed root is checked afterwards.
        return text.contains("<testsuite");
    }

    /**
     * Only the start is touched: a BOM, a space and a newline before "<?xml" are removed, and
     * everything after the first other character stays as it is.
     */
    private static String stripLeadingNoise(String text) {
        int start = 0;
        while (start < text.length()
                && (text.charAt(start) == '\uFEFF' || Character.isWhitespace(text.charAt(start)))) {
            start++;
        }
        return text.substring(start);
    }

    /**
     * Builds one TestFailure from a failing case and its first failure or error child. The suite,
     * message and name each fall back in turn, so a missing attribute never leaves the failure
     * without a message or name.
     */
    private static TestFailure toFailure(Element testcase, Element problem) {
        // Surefire puts the test class in classname; other JUnit writers may leave it out, and the
        // enclosing suite's name is the closest substitute.
        String suite = blankToNull(testcase.getAttribute("classname"));
        // The fallback applies only when the testcase sits directly inside a testsuite element;
        // under any other parent, suite stays null.
        if (suite == null && testcase.getParentNode() instanceof Element parent
                && "testsuite".equals(parent.getNodeName())) {
            suite = blankToNull(parent.getAttribute("name"));
        }
        String name = blankToNull(testcase.getAttribute("name"));
        String message = blankToNull(problem.getAttribute("message"));
        String type = blankToNull(problem.getAttribute("type"));
        String body = problem.getTextContent();
        if (message == null) {
            // Without a message the exception type, or else the first line of the trace (its
            // header), says what went wrong; the element name is the last resort, so every
            // failure gets a message.
            message = type != null ? type : firstNonFrameLine(body);
            if (message == null) {
                message = problem.getNodeName();
            }
        } else if (type != null && "error".equals(problem.getNodeName()) && !message.startsWith(type)) {
            // An <error> is an unexpected exception, whose type matters as much as its message,
            // e.g. "java.lang.IllegalStateException: boom". A <failure> is an assertion, whose
            // message already reads on its own.
            message = type + ": " + message;
        }
        // The frame search uses the raw classname attribute, not the suite fallback above, so
        // without a classname the trace's first frame is returned.
        String frame = firstFrameLine(body, blankToNull(testcase.getAttribute("classname")));
        return new TestFailure(suite, name == null ? UNNAMED_TEST : name, message, frame);
    }

    /**
     * Sums the {@code tests}/{@code failures}/{@code errors}/{@code skipped} attributes. The root's
     * own values are used when it carries {@code tests}; otherwise those of its direct
     * {@code <testsuite>} children are added up. Missing or unparsable values count as 0.
     */
    private static SuiteCounters readSuiteCounters(Element root) {
        // A root with a non-empty tests attribute wins. Otherwise only direct testsuite children
        // are summed: two suites with tests=3 and tests=4 give 7, deeper suites are not visited,
        // and a root with neither gives all zeros.
        if (!root.getAttribute("tests").isEmpty()) {
            return SuiteCounters.of(root);
        }
        SuiteCounters sum = new SuiteCounters(0, 0, 0, 0);
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && "testsuite".equals(child.getNodeName())) {
                sum = sum.plus(SuiteCounters.of((Element) child));
            }
        }
        return sum;
    }

    /** The root's {@code time} attribute in seconds, e.g. {@code "0.05s"}, or null when absent. */
    private static @Nullable String duration(Element root) {
        String raw = root.getAttribute("time").strip();
        if (raw.isEmpty()) {
            return null;
        }
        try {
            // Older Surefire versions format the time with a grouping separator ("1,234.5").
            double seconds = Double.parseDouble(raw.replace(",", ""));
            if (!Double.isFinite(seconds) || seconds < 0) {
                return null;
            }
            // Round to millisecond precision, then drop a whole ".0".
            double rounded = Math.round(seconds * 1000.0) / 1000.0;
            if (rounded == Math.rint(rounded)) {
                return ((long) rounded) + "s";
            }
            return rounded + "s";
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns the first element child in document order whose name is any of names, so child order
     * wins over argument order: an error before a failure is the one returned. Text and comment
     * nodes are skipped, and grandchildren are never examined.
     */
    private static @Nullable Element firstChildElementByTag(Element parent, String... names) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            for (String name : names) {
                if (name.equals(child.getNodeName())) {
                    return (Element) child;
                }
            }
        }
        return null;
    }

    private static int intAttr(Element element, String name) {
        String raw = element.getAttribute(name).strip();
        // DOM returns an empty string for a missing attribute, so missing and unparsable values
        // both count as 0.
        if (raw.isEmpty()) {
            return 0;
        }
        try {
            // Negative values are clamped to 0, and decimals such as "3.0" fail parsing, so they
            // count as 0 too.
            return Math.max(0, Integer.parseInt(raw));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Turns a missing attribute (DOM's empty string) or a whitespace-only one into null; any other
     * value comes back stripped of surrounding whitespace.
     */
    private static @Nullable String blankToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String stripped = value.strip();
        return stripped.isEmpty() ? null : stripped;
    }

    /**
     * The stack frame ({@code at …}) that points into the test class, stripped; else the first
     * frame, or null when the trace has none. Untrimmed traces start inside the assertion library
     * (JUnit, AssertJ…), whose frame says nothing about where the test failed.
     */
    private static @Nullable String firstFrameLine(@Nullable String trace, @Nullable String testClass) {
        if (trace == null) {
            return null;
        }
        String first = null;
        for (String line : TransformLines.split(trace)) {
            String stripped = line.strip();
            if (!stripped.startsWith("at ")) {
                continue;
            }
            if (first == null) {
                first = stripped;
            }
            // The test class itself or one of its nested classes: "at com.x.FooTest.m(…)" or
            // "at com.x.FooTest$Inner.m(…)", but not "at com.x.FooTestHelper.m(…)".
            if (testClass != null && stripped.startsWith(testClass, 3)
                    && stripped.length() > 3 + testClass.length()) {
                char next = stripped.charAt(3 + testClass.length());
                if (next == '.' || next == '$') {
                    return stripped;
                }
            }
        }
        // When no frame names the test class, or classname was absent, the first frame is the
        // fallback; a trace with no "at " lines gives null.
        return first;
    }

    /** The first non-blank line that is not a stack frame — the exception header of a trace. */
    private static @Nullable String firstNonFrameLine(@Nullable String trace) {
        if (trace == null) {
            return null;
        }
        for (String line : TransformLines.split(trace)) {
            String stripped = line.strip();
            if (!stripped.isEmpty() && !stripped.startsWith("at ")) {
                return stripped;
            }
        }
        return null;
    }

    /** Suite-level counts; Surefire's {@code tests} includes the skipped, failed and errored. */
    private record SuiteCounters(int tests, int failures, int errors, int skipped) {

        static SuiteCounters of(Element suite) {
            return new SuiteCounters(
                    intAttr(suite, "tests"),
                    intAttr(suite, "failures"),
                    intAttr(suite, "errors"),
                    intAttr(suite, "skipped"));
        }

        /**
         * Adds field by field; readSuiteCounters folds the direct testsuite children into a
         * running sum with it, starting from all zeros.
         */
        SuiteCounters plus(SuiteCounters other) {
            return new SuiteCounters(
                    tests + other.tests,
                    failures + other.failures,
                    errors + other.errors,
                    skipped + other.skipped);
        }
    }
}
