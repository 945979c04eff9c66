package io.elbetix.llmbridge4j.core.compression.transforms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.compression.TestFailure;
import io.elbetix.llmbridge4j.core.compression.TestSummaryResult;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Test-log summarizer for {@code go test -json}: parses the JSON event log (one object per line)
 * and renders the passed/failed/skipped counts and each failure's first output line.
 *
 * <p>Recognition: ≥1 line parses as a JSON object carrying a textual {@code Action} field AND has
 * at least one of {@code Test} / {@code Package} present.
 *
 * <p>Mirror of {@link GoTestTextSummaryTransform} for the same {@code TestSummaryResult} row.
 */
public final class GoTestJsonSummaryTransform extends AbstractTestSummaryTransform {

    private final ObjectMapper mapper;

    public GoTestJsonSummaryTransform(ObjectMapper mapper, TokenEstimator estimator) {
        super(estimator);
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    @Override
    public String id() {
        return "tool-output.go-test-json";
    }

    @Override
    Optional<TestSummaryResult> parse(String text) {
        String[] lines = TransformLines.split(text);
        Map<String, TestState> tests = new LinkedHashMap<>();
        String packageDuration = null;
        boolean recognized = false;
        for (String line : lines) {
            String stripped = line.strip();
            if (stripped.isEmpty() || stripped.charAt(0) != '{') {
                continue;
            }
            JsonNode event = tryParse(stripped);
            if (event == null || !event.isObject()) {
                continue;
            }
            JsonNode actionNode = event.get("Action");
            if (actionNode == null || !actionNode.isTextual()) {
                continue;
            }
            String action = actionNode.asText();
            JsonNode testNode = event.get("Test");
            JsonNode packageNode = event.get("Package");
            boolean looksLikeEvent = testNode != null || packageNode != null;
            if (!looksLikeEvent) {
                continue;
            }
            recognized = true;
            if (testNode != null && testNode.isTextual()) {
                String pkg = (packageNode != null && packageNode.isTextual()) ? packageNode.asText() : "";
                String testName = testNode.asText();
                String key = pkg + "\u0000" + testName;
                TestState state = tests.computeIfAbsent(key, k -> new TestState(pkg, testName));
                switch (action) {
                    case "run" -> state.started = true;
                    case "pass", "fail", "skip" -> state.verdict = action;
                    case "output" -> state.captureFirstOutput(event.get("Output"));
                    default -> {
                    }
                }
            } else if (("pass".equals(action) || "fail".equals(action)) && packageDuration == null) {
                JsonNode elapsed = event.get("Elapsed");
                if (elapsed != null && elapsed.isNumber()) {
                    packageDuration = formatDuration(elapsed.asDouble());
                }
            }
        }
        if (!recognized || tests.isEmpty()) {
            return Optional.empty();
        }
        // A started test without a verdict means the log is incomplete.
        for (TestState state : tests.values()) {
            if (state.started && state.verdict == null) {
                return Optional.empty();
            }
        }
        int passed = 0;
        int failed = 0;
        int skipped = 0;
        List<TestFailure> failures = new ArrayList<>();
        for (TestState state : tests.values()) {
            switch (state.verdict == null ? "" : state.verdict) {
                case "pass" -> passed++;
                case "skip" -> skipped++;
                case "fail" -> {
                    failed++;
                    String suite = state.pkg.isEmpty() ? null : state.pkg;
                    failures.add(new TestFailure(suite, state.test, state.firstOutput(), null));
                }
                default -> {
                }
            }
        }
        int total = passed + failed + skipped;
        if (total == 0) {
            return Optional.empty();
        }
        return Optional.of(new TestSummaryResult(total, passed, failed, skipped, failures, packageDuration));
    }

    private JsonNode tryParse(String json) {
        try {
            return mapper.readTree(json);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    private static String formatDuration(double seconds) {
        if (seconds == Math.rint(seconds)) {
            return ((long) seconds) + "s";
        }
        return seconds + "s";
    }

    private static final class TestState {
        private final String pkg;
        private final String test;
        private boolean started;
        private String verdict;
        private String firstOutput;

        private TestState(String pkg, String test) {
            this.pkg = pkg;
            this.test = test;
        }

        /** Captures the first non-blank, non-scaffolding output line per test. */
        private void captureFirstOutput(JsonNode outputNode) {
            if (firstOutput != null || outputNode == null || !outputNode.isTextual()) {
                return;
            }
            for (String raw : outputNode.asText().split("\n", -1)) {
                String candidate = raw.strip();
                if (candidate.isEmpty()) {
                    continue;
                }
                if (candidate.startsWith("=== RUN")
                        || candidate.startsWith("--- ")
                        || candidate.startsWith("=== ")) {
                    continue;
                }
                firstOutput = candidate;
                return;
            }
        }

        private String firstOutput() {
            return firstOutput;
        }
    }
}
