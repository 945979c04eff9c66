/*
 * Turns a Visual Studio TRX XML test report into a test summary with per-failure details, or
 * yields empty so the output passes through unchanged. `parse` screens the raw text with
 * `looksLikeTrxXml`, parses it with `parseSafely`, and checks for a TRX root or result elements.
 * It then builds a test-id to class-name map, reads the `Counters` element, and walks every
 * `UnitTestResult`, counting passes and skips and turning any other outcome into a `TestFailure`.
 * Counter attributes, when present, take precedence over counts taken from the results.
 */
package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.TestFailure;
import io.elbetix.llmbridge4j.core.compression.TestSummaryResult;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * {@code tool-output.dotnet-trx} — compresses Visual Studio TRX test reports into a
 * {@link TestSummaryResult}.
 *
 * <p>Parsing resolves each {@code UnitTestResult}'s suite from the {@code UnitTest}'s {@code
 * <TestMethod className=…>} (reached via {@code UnitTestResult/@testId}), dropping any
 * {@code , Assembly…} suffix from the class name.
 *
 * <p>XML parsing is hardened against XXE via feature switches ({@code disallow-doctype-decl},
 * external-entity loading disabled). A DOCTYPE is rejected outright; malformed XML fails open
 * (transform skipped).
 */
public final class DotnetTrxTransform extends AbstractTestSummaryTransform {

    /** Rejects any DOCTYPE declaration — the standard XXE guard on DocumentBuilderFactory. */
    private static final String DISALLOW_DOCTYPE =
            "http://apache.org/xml/features/disallow-doctype-decl";

    /**
     * This feature and the next are set to false in `parseSafely`, so neither general nor
     * parameter external entities are fetched.
     */
    private static final String EXTERNAL_GENERAL_ENTITIES =
            "http://xml.org/sax/features/external-general-entities";

    private static final String EXTERNAL_PARAMETER_ENTITIES =
            "http://xml.org/sax/features/external-parameter-entities";

    /** Ignores warnings and recoverable errors; rethrows fatal errors. */
    private static final ErrorHandler SILENT_ERROR_HANDLER = new ErrorHandler() {
        @Override
        public void warning(SAXParseException e) {
            // intentionally silenced
        }

        @Override
        public void error(SAXParseException e) {
            // intentionally silenced
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXParseException {
            // Rethrowing makes `builder.parse` throw, which `parseSafely` catches and turns into
            // `null`.
            throw e; // malformed XML must still fail open via the caller's pass-through
        }
    };

    public DotnetTrxTransform(TokenEstimator estimator) {
        super(estimator);
    }

    @Override
    public String id() {
        return "tool-output.dotnet-trx";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        // Only a substring check here; the full parse can still return empty afterwards.
        return looksLikeTrxXml(ctx.text());
    }

    @Override
    Optional<TestSummaryResult> parse(String text) {
        // `parse` re-checks the text itself rather than relying on `appliesTo` having passed.
        if (!looksLikeTrxXml(text)) {
            return Optional.empty();
        }
        Document doc = parseSafely(text);
        if (doc == null) {
            return Optional.empty(); // malformed XML — fail open
        }
        // Require TRX structure: a <TestRun> root or a ResultSummary/UnitTestResult element.
        boolean isTrxRoot = "TestRun".equals(doc.getDocumentElement().getNodeName());
        boolean hasSummary = doc.getElementsByTagName("ResultSummary").getLength() > 0;
        boolean hasResults = doc.getElementsByTagName("UnitTestResult").getLength() > 0;
        // Empty when none of the three holds, e.g. a root `<TestRunner>` with no summary or result
        // elements passes the substring check but fails here.
        if (!isTrxRoot && !hasSummary && !hasResults) {
            return Optional.empty();
        }

        Map<String, String> testClassById = collectClassNamesByTestId(doc);
        Counters counters = readCounters(doc);

        List<TestFailure> failures = new ArrayList<>();
        NodeList results = doc.getElementsByTagName("UnitTestResult");
        int passedFromResults = 0;
        int skippedFromResults = 0;
        int totalFromResults = 0;
        // Any outcome that is neither passed nor skipped, including `Failed` or a missing
        // attribute, becomes a failure entry.
        for (int i = 0; i < results.getLength(); i++) {
            Element result = (Element) results.item(i);
            totalFromResults++;
            String outcome = result.getAttribute("outcome");
            if (isPassedOutcome(outcome)) {
                passedFromResults++;
            } else if (isSkippedOutcome(outcome)) {
                skippedFromResults++;
            } else {
                failures.add(toFailure(result, testClassById));
            }
        }

        int total;
        int passed;
        int skipped;
        if (counters != null) {
            // `total` and `passed` are -1 when absent or unparsable, so each falls back to the
            // count from the results on its own.
            total = counters.total >= 0 ? counters.total : totalFromResults;
            passed = counters.passed >= 0 ? counters.passed : passedFromResults;
            // When a `Counters` element exists, skipped comes only from it, as `notExecuted` plus
            // `pending`; `max` floors a negative sum at 0.
            skipped = Math.max(0, counters.skipped());
        } else {
            total = totalFromResults;
            passed = passedFromResults;
            skipped = skippedFromResults;
        }
        // Failed is derived, not counted: total 10, passed 6 and skipped 1 give 3, whatever the
        // number of failure entries collected; inconsistent counters are floored at 0.
        int failed = Math.max(0, total - passed - skipped);
        return Optional.of(new TestSummaryResult(total, passed, failed, skipped, failures, null));
    }

    private static boolean looksLikeTrxXml(String text) {
        // An XML declaration is required, so TRX content without `<?xml` never applies.
        if (!text.contains("<?xml")) {
            return false;
        }
        return text.contains("<TestRun")
                || text.contains("<ResultSummary")
                || text.contains("<UnitTestResult");
    }

    /**
     * Parses {@code text} as namespace-unaware XML with external entities/DTDs disabled, so a
     * crafted document can never pull external resources or expand entities.
     *
     * @return the parsed document, or {@code null} if the XML is malformed or rejected
     */
    static Document parseSafely(String text) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // With DOCTYPE disallowed, a document carrying one raises a fatal error and
            // `parseSafely` returns `null`.
            dbf.setFeature(DISALLOW_DOCTYPE, true);
            dbf.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
            dbf.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            dbf.setNamespaceAware(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            // Any entity that still reaches resolution reads as empty text instead of opening the
            // named system id.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            builder.setErrorHandler(SILENT_ERROR_HANDLER);
            // The text is already decoded, so it is read as characters and no declared encoding
            // is applied to it again.
            return builder.parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            // Catches both configuration failures, such as an unsupported feature, and parse
            // errors; either way the caller passes the output through.
            return null;
        }
    }

    private static Counters readCounters(Document doc) {
        NodeList counters = doc.getElementsByTagName("Counters");
        if (counters.getLength() == 0) {
            return null;
        }
        Element c = (Element) counters.item(0);
        int total = intAttr(c, "total", -1);
        int passed = intAttr(c, "passed", -1);
        // `notExecuted` and `pending` default to 0 rather than -1, so a missing one adds nothing
        // to the skipped sum.
        int notExecuted = intAttr(c, "notExecuted", 0);
        int pending = intAttr(c, "pending", 0);
        return new Counters(total, passed, notExecuted, pending);
    }

    /** Maps each {@code UnitTest/@id} to the dotted class name from its {@code TestMethod}. */
    private static Map<String, String> collectClassNamesByTestId(Document doc) {
        Map<String, String> byId = new HashMap<>();
        NodeList unitTests = doc.getElementsByTagName("UnitTest");
        for (int i = 0; i < unitTests.getLength(); i++) {
            Element unitTest = (Element) unitTests.item(i);
            String id = unitTest.getAttribute("id");
            // A `UnitTest` without an id cannot be matched from `UnitTestResult/@testId`, so it is
            // skipped.
            if (id.isEmpty()) {
                continue;
            }
            Element method = firstChildElementByTag(unitTest, "TestMethod");
            if (method == null) {
                continue;
            }
            String className = method.getAttribute("className");
            if (!className.isEmpty()) {
                int comma = className.indexOf(',');
                // Drops an assembly suffix, so `Ns.FooTests, Ns.Tests, Version=1` becomes
                // `Ns.FooTests`; a comma at index 0 keeps the whole trimmed string.
                byId.put(id, comma > 0 ? className.substring(0, comma).trim() : className.trim());
            }
        }
        return byId;
    }

    private static TestFailure toFailure(Element result, Map<String, String> testClassById) {
        String name = result.getAttribute("testName");
        // A missing or unmapped `testId` gives a null suite.
        String suite = testClassById.get(result.getAttribute("testId"));
        String message = null;
        String firstStackLine = null;
        // `ErrorInfo` is searched at any depth below the result, but `Message` and `StackTrace`
        // must be its direct children.
        Element errorInfo = firstDescendant(result, "ErrorInfo");
        if (errorInfo != null) {
            Element messageEl = firstChildElementByTag(errorInfo, "Message");
            if (messageEl != null) {
                message = blankToNull(messageEl.getTextContent());
            }
            Element stackEl = firstChildElementByTag(errorInfo, "StackTrace");
            if (stackEl != null) {
                firstStackLine = firstNonBlankLine(stackEl.getTextContent());
            }
        }
        // Without a usable message the outcome is reported instead, e.g. `outcome: Failed`, or
        // `outcome: (unknown)` when the attribute is blank.
        if (message == null) {
            String outcome = blankToNull(result.getAttribute("outcome"));
            message = "outcome: " + (outcome == null ? "(unknown)" : outcome);
        }
        return new TestFailure(blankToNull(suite), name, message, firstStackLine);
    }

    private static boolean isPassedOutcome(String outcome) {
        return "Passed".equalsIgnoreCase(outcome);
    }

    private static boolean isSkippedOutcome(String outcome) {
        return "NotExecuted".equalsIgnoreCase(outcome) || "Pending".equalsIgnoreCase(outcome);
    }

    private static Element firstDescendant(Element parent, String tag) {
        NodeList matches = parent.getElementsByTagName(tag);
        return matches.getLength() == 0 ? null : (Element) matches.item(0);
    }

    private static Element firstChildElementByTag(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    private static int intAttr(Element element, String name, int absent) {
        String raw = element.getAttribute(name);
        if (raw.isEmpty()) {
            return absent;
        }
        try {
            // Surrounding whitespace is tolerated; a non-numeric value falls back to the absent
            // default, as an empty attribute does.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return absent;
        }
    }

    private static String blankToNull(String value) {
        if (value == null) {
            return null;
        }
        String stripped = value.strip();
        return stripped.isEmpty() ? null : stripped;
    }

    private static String firstNonBlankLine(String text) {
        if (text == null) {
            return null;
        }
        // Splits on any line break, so a CRLF stack trace still yields a stripped first frame.
        for (String line : text.split("\\R")) {
            String stripped = line.strip();
            if (!stripped.isEmpty()) {
                return stripped;
            }
        }
        return null;
    }

    /**
     * {@code <Counters>} run-summary attributes; {@code total}/{@code passed} are {@code -1} when
     * absent or unparsable, {@code notExecuted}/{@code pending} are {@code 0}.
     */
    private record Counters(int total, int passed, int notExecuted, int pending) {

        int skipped() {
            return notExecuted + pending;
        }
    }
}
