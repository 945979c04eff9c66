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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Structural compression for stack traces / tracebacks: keeps the exception
 * header(s), Python source snippets and <em>application</em> frames plus a few
 * boundary frames, and collapses contiguous <em>framework</em> frame runs into a
 * single dominant-framework aggregate.
 *
 * <p>Frame classification is framework-agnostic and data-driven: built-in
 * prefixes for JVM internals (java/javax/jdk/sun/com.sun and a set of common
 * frameworks) and Python site-packages / stdlib are treated as framework;
 * everything else — including the exception header, {@code Caused by:} lines
 * and traceback banners — is kept verbatim.
 *
 * <p>Fail-safe: unparseable input, malformed frames or no resulting saving →
 * pass through.
 */
public final class StackTraceCollapseTransform implements CompressionTransform {

    /** Leading app frames kept verbatim at the top of a collapsed run. */
    public static final int DEFAULT_APP_FRAMES_HEAD = 4;
    /** Trailing app frames kept verbatim at the bottom of a collapsed run. */
    public static final int DEFAULT_APP_FRAMES_TAIL = 2;

    // "    at org.sp.web.F.call(Foo.java:1)" / "at io.netty.pipeline.Y.fire(Y.java:9)" …
    private static final Pattern JVM_FRAME =
            Pattern.compile("^\\s*at\\s+(?:[\\w$.]+/)?([\\w$.]+)\\.[\\w$<>]+\\(.*\\)\\s*$");
    // "    ... 42 more" (Java's own idiom for a fully-collapsed repeated tail)
    private static final Pattern JVM_MORE = Pattern.compile("^\\s*\\.\\.\\.\\s+\\d+\\s+more\\s*$");
    // "org.sp.boundary.Boom: msg" / "Caused by: java.sql.Err" / "Suppressed: …"
    private static final Pattern JVM_HEADER =
            Pattern.compile("^(?:Caused by:\\s*|Suppressed:\\s*)?([\\w$.]+(?:Exception|Error|Throwable))\\b.*$");

    // 'File "/path/app.py", line 12, in handler'  (Python traceback frame)
    private static final Pattern PY_FRAME =
            Pattern.compile("^\\s*File\\s+\"([^\"]+)\",\\s+line\\s+\\d+,\\s+in\\s+.*$");
    // 'Traceback (most recent call last):'
    private static final Pattern PY_BANNER =
            Pattern.compile("^Traceback \\(most recent call last\\):\\s*$");

    /** JVM package prefixes treated as framework. org.spring is the literal
     *  {@code org.spring*} prefix. */
    private static final List<String> JVM_FRAMEWORK_PREFIXES = List.of(
            "java.", "javax.", "jakarta.", "jdk.", "sun.", "com.sun.",
            "org.springframework.", "org.spring", "io.netty.", "org.apache.catalina.",
            "org.apache.coyote.", "org.apache.tomcat.", "org.junit.", "org.hibernate.",
            "reactor.", "kotlin.", "scala.");

    /** Python path fragments treated as framework (site-packages / stdlib). */
    private static final List<String> PY_FRAMEWORK_FRAGMENTS = List.of(
            "/site-packages/", "/dist-packages/", "/lib/python", "\\lib\\site-packages\\",
            "django/", "flask/", "werkzeug/", "sqlalchemy/", "/usr/lib/python");

    private final TokenEstimator estimator;
    private final int appFramesHead;
    private final int appFramesTail;
    private final List<String> appPackagePrefixes;

    public StackTraceCollapseTransform(final TokenEstimator estimator) {
        this(estimator, DEFAULT_APP_FRAMES_HEAD, DEFAULT_APP_FRAMES_TAIL, List.of());
    }

    /**
     * @param appFramesHead      leading application frames kept per collapsed run (>= 0)
     * @param appFramesTail      trailing application frames kept per collapsed run (>= 0)
     * @param appPackagePrefixes application package prefixes (e.g. {@code com.example.})
     *                           that must NEVER be treated as framework, even when they
     *                           start with a framework default like {@code org.spring…}
     */
    public StackTraceCollapseTransform(
            final TokenEstimator estimator, final int appFramesHead, final int appFramesTail,
            final List<String> appPackagePrefixes) {
        this.estimator = Objects.requireNonNull(estimator, "estimator");
        if (appFramesHead < 0) {
            throw new IllegalArgumentException("appFramesHead must be >= 0, got " + appFramesHead);
        }
        if (appFramesTail < 0) {
            throw new IllegalArgumentException("appFramesTail must be >= 0, got " + appFramesTail);
        }
        this.appFramesHead = appFramesHead;
        this.appFramesTail = appFramesTail;
        // List.copyOf also rejects null elements. The copy keeps later changes to the caller's
        // list out of classification and the fingerprint.
        this.appPackagePrefixes =
                List.copyOf(Objects.requireNonNull(appPackagePrefixes, "appPackagePrefixes"));
    }

    @Override
    public String id() {
        return "tool-output.stack-trace-collapse";
    }

    @Override
    public String configFingerprint() {
        // The defaults give "4:2:". Any change to head, tail or prefixes gives a different
        // fingerprint.
        return appFramesHead + ":" + appFramesTail + ":" + String.join(",", appPackagePrefixes);
    }

    @Override
    public boolean appliesTo(final ToolOutputContext ctx) {
        // A collapsible run only exists when a header precedes framework frames.
        final var lines = TransformLines.split(ctx.text());
        // The header flag stays set once seen, so a framework frame anywhere after the first
        // header qualifies. A true result does not promise a collapse, because compress still
        // passes through runs too short to shrink.
        boolean header = false;
        for (final var line : lines) {
            if (JVM_HEADER.matcher(line).matches() || PY_BANNER.matcher(line).matches()) {
                header = true;
            }
            if (header && (isJvmFrameworkFrame(line) || isPyFrameworkFrame(line))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CompressionOutcome compress(final ToolOutputContext ctx) {
        final var text = ctx.text();
        final var lines = TransformLines.split(text);
        final var out = new ArrayList<String>(lines.length);
        final var frameworkRun = new ArrayList<String>();
        boolean collapsedAny = false;

        for (int i = 0; i < lines.length; i++) {
            final var line = lines[i];

            // JVM frames are tested first. A framework frame only extends the pending run; nothing
            // is emitted until a non-framework line or the end of input flushes it.
            if (isJvmFrameworkFrame(line)) {
                frameworkRun.add(line);
                continue;
            }
            if (isPyFrameworkFrame(line)) {
                frameworkRun.add(line);
                // A Python frame's source snippet belongs to the same locator.
                if (i + 1 < lines.length && isPySourceSnippet(lines[i + 1])) {
                    frameworkRun.add(lines[++i]);
                }
                continue;
            }

            // Any app frame, header, "... N more" or anything unrecognized ends
            // the run — unknown structure is kept verbatim.
            collapsedAny |= flushRun(frameworkRun, out);
            out.add(line);
        }
        // A run that reaches the end of input has no line after it to end it, so it is flushed
        // here.
        collapsedAny |= flushRun(frameworkRun, out);

        if (!collapsedAny) {
            return CompressionOutcome.passThrough("no framework-frame run to collapse");
        }

        var result = String.join("\n", out);
        // Restores the input's trailing newline when joining the kept lines dropped it.
        if (text.endsWith("\n") && !result.endsWith("\n")) {
            result = result + "\n";
        }
        final long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        final long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
        // The aggregate line can be longer than the frames it replaces, so a larger result is
        // passed through rather than returned.
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("collapse did not reduce size");
        }
        final var stats = new CompressionStats(
                bytesIn, bytesOut, estimator.estimateTokens(text), estimator.estimateTokens(result));
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
    }

    /** Emits a pending framework-frame run: kept verbatim when short, collapsed
     *  (app head/tail + single aggregate) otherwise. Clears the run. */
    private boolean flushRun(final List<String> run, final List<String> out) {
        if (run.isEmpty()) {
            return false;
        }

        // Indices of the run's frame-locator lines; a Python snippet line is
        // grouped with its locator, so a frame owns exactly one locator line.
        final var frameStarts = new ArrayList<Integer>();
        for (int i = 0; i < run.size(); i++) {
            if (isFrameLocator(run.get(i))) {
                frameStarts.add(i);
            }
        }
        final int frameCount = frameStarts.size();

        // Collapse only when the run holds more than one frame beyond the kept
        // head + tail; frames are counted, not lines, since snippet lines sit
        // between locators.
        if (frameCount <= appFramesHead + appFramesTail + 1) {
            out.addAll(run);
            run.clear();
            return false;
        }

        // The kept head and tail are the first and last frames of this framework run itself. A run
        // always starts with a locator, because snippets are only added right after one. So with
        // appFramesHead 0 this is index 0 and nothing comes before the aggregate.
        final int headEnd = frameStarts.get(appFramesHead); // first line of the first collapsed frame
		for (int i = 0; i < headEnd; i++) {
            out.add(run.get(i));
        }
        final int collapsed = frameCount - appFramesHead - appFramesTail;
        // With no tail kept, the aggregate covers the run to its end. Otherwise the tail starts at
        // the locator of the first tail frame and takes that frame's snippet with it.
        final int tailStart = appFramesTail == 0 ? run.size() : frameStarts.get(frameCount - appFramesTail);
        // The aggregate line matches none of JVM_FRAME, PY_FRAME or JVM_MORE, so a later pass over
        // this output keeps it verbatim as an unrecognized line.
        out.add("\t... " + collapsed + " frames ("
                + dominantFrameworks(run.subList(headEnd, tailStart)) + ")");
        for (int i = tailStart; i < run.size(); i++) {
            out.add(run.get(i));
        }
        // Clearing lets the caller reuse the same list for the next run.
        run.clear();
        return true;
    }

    /** True for any line that locates a frame (a JVM {@code at …} line or a
     *  Python {@code File "…", line N, in …} line). */
    private static boolean isFrameLocator(final String line) {
        return JVM_FRAME.matcher(line).matches() || PY_FRAME.matcher(line).matches();
    }

    /** A Python traceback source snippet: the indented code line following a
     *  'File …' locator. */
    private static boolean isPySourceSnippet(final String line) {
        // Leading whitespace is required and locators are excluded. So an indented JVM "at" line
        // or the next "File" line is never swallowed as a snippet.
        return !line.isBlank()
                && Character.isWhitespace(line.charAt(0))
                && !PY_FRAME.matcher(line).matches()
                && !isFrameLocator(line);
    }

    /**
     * Dominant framework labels of the collapsed middle, for the aggregate line,
     * e.g. {@code spring, netty} or {@code stdlib}. Derived from the collapsed
     * frames themselves — no global traceback state.
     */
    private static String dominantFrameworks(final List<String> run) {
        // Insertion order keeps labels in first-seen order, and the loop stops at two. For example
        // spring, netty and then jdk frames give "spring, netty".
        final var labels = new LinkedHashSet<String>();
        for (final var line : run) {
            final var label = frameworkLabel(line);
            if (label != null) {
                labels.add(label);
            }
            if (labels.size() >= 2) {
                break;
            }
        }
        return labels.isEmpty() ? "framework" : String.join(", ", labels);
    }

    private static String frameworkLabel(final String line) {
        final var jvm = JVM_FRAME.matcher(line);
        if (jvm.matches()) {
            final var pkg = jvm.group(1);
            // Checks run in order and the first matching prefix wins. com.sun., kotlin. and scala.
            // frames fall through to "framework", because "com.sun" does not start with "sun.".
            if (pkg.startsWith("org.springframework") || pkg.startsWith("org.spring")) return "spring";
            if (pkg.startsWith("io.netty")) return "netty";
            if (pkg.startsWith("org.apache.catalina")
                    || pkg.startsWith("org.apache.tomcat")
                    || pkg.startsWith("org.apache.coyote")) return "tomcat";
            if (pkg.startsWith("org.junit")) return "junit";
            if (pkg.startsWith("org.hibernate")) return "hibernate";
            if (pkg.startsWith("reactor.")) return "reactor";
            if (pkg.startsWith("java.") || pkg.startsWith("javax.") || pkg.startsWith("jakarta.")
                    || pkg.startsWith("jdk.") || pkg.startsWith("sun.")) return "jdk";
            return "framework";
        }
        final var py = PY_FRAME.matcher(line);
        if (py.matches()) {
            final var path = py.group(1);
            if (path.contains("django")) return "django";
            if (path.contains("flask") || path.contains("werkzeug")) return "flask";
            if (path.contains("sqlalchemy")) return "sqlalchemy";
            // Any Python framework path without a django, flask/werkzeug or sqlalchemy fragment is
            // labelled stdlib, including other site-packages libraries.
            return "stdlib";
        }
        return null;
    }

    private boolean isJvmFrameworkFrame(final String line) {
        final var m = JVM_FRAME.matcher(line);
        if (!m.matches()) {
            return false;
        }
        // group(1) is the class name without the method and without any module prefix. "at
        // java.base/java.lang.Thread.run(Thread.java:833)" yields "java.lang.Thread".
        final var pkg = m.group(1);
        // Application code is never framework, even when its package starts with
        // a framework prefix (e.g. an app package under the 'org.spring' default).
        for (final var app : appPackagePrefixes) {
            if (pkg.startsWith(app)) {
                return false;
            }
        }
        for (final var fw : JVM_FRAMEWORK_PREFIXES) {
            if (pkg.startsWith(fw)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPyFrameworkFrame(final String line) {
        final var m = PY_FRAME.matcher(line);
        if (!m.matches()) {
            return false;
        }
        final var path = m.group(1);
        // The same prefix list is used here as plain substrings of the file path. An entry only
        // exempts a Python frame when its text occurs literally in the path.
        for (final var app : appPackagePrefixes) {
            if (path.contains(app)) {
                return false;
            }
        }
        for (final var fw : PY_FRAMEWORK_FRAGMENTS) {
            if (path.contains(fw)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CompressionPriority priority() {
        return CompressionPriority.STRUCTURAL;
    }
}
