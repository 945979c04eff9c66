/*
 * Holds the built-in catalog of tool-output compressions in two forms: descriptors(), which
 * returns metadata records only, and transforms(), which builds the working transform objects from
 * a CompressionConfig and a Jackson ObjectMapper. Every descriptor passes through one private
 * helper that fills in the shared family and source before handing off to CompressionFacets.
 * transforms() takes one TokenEstimator from the config and builds the JSON-schema and HTML-strip
 * transforms once, so composite transforms can reuse them. It reads each tunable setting through a
 * small reader keyed first by transform id and then by option name. Each reader accepts only a
 * well-typed, in-range value and otherwise returns the transform's own default constant, never a
 * clamped value. The class is static-only and keeps no mutable state, so each call builds fresh
 * lists.
 */
package io.elbetix.llmbridge4j.core.compression;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.llmbridge4j.core.compression.transforms.Base64ElisionTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.CargoBuildTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.CargoClippySummaryTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.CargoTestSummaryTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.CsvSampleTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.CurlHttpResponseTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.DockerBuildTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.DockerLogsTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.DotnetTrxTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.EslintFamilyTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.GitDiffTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.GoTestJsonSummaryTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.GoTestTextSummaryTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.GolangciSummaryTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.GradleTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.GrepHitsTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.HtmlStripTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.IntraRequestDedupTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.JestSummaryTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.JsonMinifyTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.JsonSchemaExtractTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.KubectlTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.LogDedupTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.LsTreeTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.MvnReactorTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.ProgressCollapseTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.PytestSummaryTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.RspecSummaryTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.RubocopSummaryTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.RuffSummaryTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.SqlResultTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.StackTraceCollapseTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.SurefireXmlTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.TerraformPlanTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.TestCollapseTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.TextTruncateTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.TscSummaryTransform;
import io.elbetix.llmbridge4j.core.compression.transforms.VitestSummaryTransform;
import io.elbetix.llmbridge4j.core.transform.DescriptorSource;
import io.elbetix.llmbridge4j.core.transform.TransformDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The built-in tool-output transform catalog — the descriptors (data only, one place)
 * plus the instances wired from the resolved {@link CompressionConfig}.
 */
public final class BuiltInCompressions {

    /**
     * Static-only holder; never instantiated.
     */
    private BuiltInCompressions() {}

    // Noise-only transforms apply under every profile; low-impact ones from the
    // "standard" profile up; data-reductive ones only under profile=all.
    private static final Set<String> NOISE_ONLY = Set.of("default", "standard", "all");
    /**
     * Profiles are cumulative: "all" is in every set and "standard" in two, so raising the profile
     * never disables a transform that a lower profile enabled.
     */
    private static final Set<String> LOW_IMPACT = Set.of("standard", "all");
    /**
     * Holds only "all", so no lower profile enables sql-result, csv-sample, curl-http-response,
     * kubectl, html-strip, terraform-plan, json-schema-extract or text-truncate.
     * curl-http-response and kubectl hand bodies to json-schema-extract, and curl also hands them
     * to html-strip. All four sit in this same tier, so a profile that enables a composite entry
     * also enables the entries of the transforms it delegates to.
     */
    private static final Set<String> DATA_REDUCTIVE = Set.of("all");

    /** The declared catalog — descriptors only, no instances. */
    public static List<TransformDescriptor> descriptors() {
        // Each entry states its tier twice, once as the profile set and once as the LossTier, and
        // the two always match here (NOISE_ONLY with LossTier.NOISE_ONLY, and so on). A new entry
        // needs both changed together, or the profiles it runs under will disagree with the loss
        // it declares. List.of makes the catalog immutable and rejects null entries.
        return List.of(
            // ── noise-only ──
            descriptor(
                "tool-output.json-minify",
                /* lossy */ false,
                /* reversibleSupported */ false,
                NOISE_ONLY,
                "Drops insignificant JSON whitespace only — lossless; the model never reasons over formatting.",
                LossTier.NOISE_ONLY,
                Set.of("data"),
                "data"
            ),
            descriptor(
                "tool-output.git-diff",
                true,
                true,
                NOISE_ONLY,
                "Trims redundant context and recomputes hunk headers, keeping every +/- change verbatim — noise-only loss (the built-in never omits whole files).",
                LossTier.NOISE_ONLY,
                Set.of("vcs"),
                "vcs"
            ),
            descriptor(
                "tool-output.jest",
                true,
                true,
                NOISE_ONLY,
                "Parses jest output to canonical counts + failures, dropping passing-test lines and stack tails — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("js"),
                "test-runner"
            ),
            descriptor(
                "tool-output.vitest",
                true,
                true,
                NOISE_ONLY,
                "Parses vitest output to canonical counts + failures, dropping passing-test lines and stack tails — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("js"),
                "test-runner"
            ),
            descriptor(
                "tool-output.pytest",
                true,
                true,
                NOISE_ONLY,
                "Parses pytest output to canonical counts + failures, dropping passing-test lines and stack tails — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("python"),
                "test-runner"
            ),
            descriptor(
                "tool-output.go-test-json",
                true,
                true,
                NOISE_ONLY,
                "Parses go test -json (NDJSON) to canonical counts + failures, dropping passing-test events and output noise — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("go"),
                "test-runner"
            ),
            descriptor(
                "tool-output.go-test-text",
                true,
                true,
                NOISE_ONLY,
                "Parses human go test output to canonical counts + failures, dropping RUN/PASS noise and stack tails — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("go"),
                "test-runner"
            ),
            descriptor(
                "tool-output.cargo-test",
                true,
                true,
                NOISE_ONLY,
                "Parses cargo test / cargo nextest output to canonical counts + failures, dropping passing-test lines and panic tails — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("rust"),
                "test-runner"
            ),
            descriptor(
                "tool-output.surefire-xml",
                true,
                true,
                NOISE_ONLY,
                "Parses Surefire/JUnit XML to canonical counts + failures, dropping the passing-case markup — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("jvm"),
                "test-runner"
            ),
            descriptor(
                "tool-output.dotnet-trx",
                true,
                true,
                NOISE_ONLY,
                "Parses Visual Studio .trx (VSTest/dotnet test) XML to canonical counts + failures, dropping the passing-case markup — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("dotnet"),
                "test-runner"
            ),
            descriptor(
                "tool-output.rspec",
                true,
                true,
                NOISE_ONLY,
                "Parses RSpec --format json to canonical counts + failures, dropping the passing-example JSON — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("ruby"),
                "test-runner"
            ),
            descriptor(
                "tool-output.mvn-reactor",
                true,
                true,
                NOISE_ONLY,
                "Keeps the reactor summary, every [ERROR] + failure context, and the final BUILD result; drops INFO lifecycle/download noise — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("jvm"),
                "build"
            ),
            descriptor(
                "tool-output.gradle",
                true,
                true,
                NOISE_ONLY,
                "Dispatches by task type (build/test/lint/deps) keeping the failure/violation/result signal; drops no-op UP-TO-DATE/SKIPPED task lines + the welcome banner — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("jvm"),
                "build"
            ),
            descriptor(
                "tool-output.cargo-build",
                true,
                true,
                NOISE_ONLY,
                "Keeps every error/warning + its --> location and diagnostic context and the final compile/warning summary; drops Compiling/Finished/Downloading progress noise — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("rust"),
                "build"
            ),
            descriptor(
                "tool-output.docker-build",
                true,
                true,
                NOISE_ONLY,
                "Keeps the failed step's full output, the last-N lines of each prior step, and the final error; drops successful step output beyond last-N — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("docker"),
                "build"
            ),
            descriptor(
                "tool-output.test-collapse",
                true,
                true,
                NOISE_ONLY,
                "Drops passing-test lines and progress noise, keeps failures and the summary — noise-only loss.",
                LossTier.NOISE_ONLY,
                Set.of("system"),
                "test-runner"
            ),
            descriptor(
                "tool-output.progress-collapse",
                true,
                true,
                NOISE_ONLY,
                "Collapses spinner/redraw/progress reprints to the last state per stream — noise-only loss (the model only needs the final state).",
                LossTier.NOISE_ONLY,
                Set.of("system"),
                "generic"
            ),
            descriptor(
                "tool-output.intra-request-dedup",
                true,
                true,
                NOISE_ONLY,
                "Relocates a byte-identical earlier output to a stub referencing the first occurrence — noise-only (the content is still readable at the referenced path).",
                LossTier.NOISE_ONLY,
                Set.of("system"),
                "generic"
            ),
            descriptor(
                "tool-output.base64-elision",
                true,
                true,
                NOISE_ONLY,
                "Replaces raw base64 blobs (data URIs, PEM, embedded binaries) with a kind/size/hash stub — noise-only loss (raw base64 is opaque to the model).",
                LossTier.NOISE_ONLY,
                Set.of("data"),
                "data"
            ),

            // ── low-impact: rarely-load-bearing data dropped ──
            descriptor(
                "tool-output.eslint-family",
                true,
                true,
                LOW_IMPACT,
                "Parses ESLint stylish output to canonical counts + rule-grouped violations, capping per-rule refs with a visible trailer — low-impact loss of extra locations.",
                LossTier.LOW_IMPACT,
                Set.of("js"),
                "linter"
            ),
            descriptor(
                "tool-output.tsc",
                true,
                true,
                LOW_IMPACT,
                "Parses tsc compiler errors to canonical counts + file-grouped violations, capping per-file refs with a visible trailer — low-impact loss of extra locations.",
                LossTier.LOW_IMPACT,
                Set.of("js"),
                "linter"
            ),
            descriptor(
                "tool-output.ruff",
                true,
                true,
                LOW_IMPACT,
                "Parses ruff check output to canonical counts + rule-grouped violations, capping per-rule refs with a visible trailer — low-impact loss of extra locations.",
                LossTier.LOW_IMPACT,
                Set.of("python"),
                "linter"
            ),
            descriptor(
                "tool-output.golangci",
                true,
                true,
                LOW_IMPACT,
                "Parses golangci-lint output to canonical counts + linter-grouped violations, capping per-linter refs with a visible trailer — low-impact loss of extra locations.",
                LossTier.LOW_IMPACT,
                Set.of("go"),
                "linter"
            ),
            descriptor(
                "tool-output.cargo-clippy",
                true,
                true,
                LOW_IMPACT,
                "Parses cargo clippy diagnostics to canonical counts + lint-grouped violations, capping per-lint refs with a visible trailer — low-impact loss of extra locations.",
                LossTier.LOW_IMPACT,
                Set.of("rust"),
                "linter"
            ),
            descriptor(
                "tool-output.rubocop",
                true,
                true,
                LOW_IMPACT,
                "Parses rubocop --format json to canonical counts + cop-grouped violations, capping per-cop refs with a visible trailer — low-impact loss of extra locations.",
                LossTier.LOW_IMPACT,
                Set.of("ruby"),
                "linter"
            ),
            descriptor(
                "tool-output.grep-hits",
                true,
                true,
                LOW_IMPACT,
                "Caps excess match lines per file, keeps counts and first hits — low-impact loss of extra matches.",
                LossTier.LOW_IMPACT,
                Set.of("system"),
                "fs"
            ),
            descriptor(
                "tool-output.ls-tree",
                true,
                true,
                LOW_IMPACT,
                "Drops sizes/timestamps and noise dirs, keeps the path tree — low-impact loss of rarely-used metadata.",
                LossTier.LOW_IMPACT,
                Set.of("system"),
                "fs"
            ),
            descriptor(
                "tool-output.stack-trace-collapse",
                true,
                true,
                LOW_IMPACT,
                "Keeps the exception/caused-by heads and application frames, collapses framework-frame runs — low-impact loss (framework frames are only occasionally load-bearing).",
                LossTier.LOW_IMPACT,
                Set.of("jvm", "python"),
                "generic"
            ),
            descriptor(
                "tool-output.log-dedup",
                true,
                true,
                LOW_IMPACT,
                "Collapses repeated/recurring log lines (RLE + windowed, timestamp-normalized) to a count + first occurrence — low-impact loss of per-copy timing.",
                LossTier.LOW_IMPACT,
                Set.of("system"),
                "generic"
            ),
            descriptor(
                "tool-output.docker-logs",
                true,
                true,
                LOW_IMPACT,
                "Keeps every ERROR/FATAL/PANIC/SEVERE line anywhere + the last-N recent lines, dropping non-error middle chatter with a visible omitted-lines marker — low-impact loss.",
                LossTier.LOW_IMPACT,
                Set.of("infra"),
                "generic"
            ),

            // ── data-reductive: bulk values replaced/summarized ──
            descriptor(
                "tool-output.sql-result",
                true,
                true,
                DATA_REDUCTIVE,
                "Converts a psql ASCII table to TSV and caps rows with a 'N more rows' footer — data-reductive loss (the capped tail may hold a needed row).",
                LossTier.DATA_REDUCTIVE,
                Set.of("data"),
                "data"
            ),
            descriptor(
                "tool-output.csv-sample",
                true,
                true,
                DATA_REDUCTIVE,
                "Keeps the CSV header + first N rows with a 'N more rows' footer — data-reductive loss (the dropped tail may hold a needed row).",
                LossTier.DATA_REDUCTIVE,
                Set.of("data"),
                "data"
            ),
            descriptor(
                "tool-output.curl-http-response",
                true,
                true,
                DATA_REDUCTIVE,
                "Summarizes HTTP response headers and routes the body to html-strip/json-schema-extract by Content-Type — data-reductive loss (verbose headers dropped, body composed).",
                LossTier.DATA_REDUCTIVE,
                Set.of("web"),
                "generic"
            ),
            descriptor(
                "tool-output.kubectl",
                true,
                true,
                DATA_REDUCTIVE,
                "Dual-mode: get-json delegates to json-schema-extract; describe/logs keeps status + Warning events + last-N log lines, dropping label/annotation dumps — data-reductive loss.",
                LossTier.DATA_REDUCTIVE,
                Set.of("infra"),
                "generic"
            ),
            descriptor(
                "tool-output.html-strip",
                true,
                true,
                DATA_REDUCTIVE,
                "Strips HTML markup (script/style/comments/chrome) to text via a state machine, keeping the title, body text, and inline links — data-reductive loss of navigation/chrome.",
                LossTier.DATA_REDUCTIVE,
                Set.of("web"),
                "generic"
            ),
            descriptor(
                "tool-output.terraform-plan",
                true,
                true,
                DATA_REDUCTIVE,
                "Keeps the Plan summary and every changed resource block, dropping unchanged attribute lines — data-reductive loss (a stripped attribute may be one the model wanted).",
                LossTier.DATA_REDUCTIVE,
                Set.of("infra"),
                "iac"
            ),
            descriptor(
                "tool-output.json-schema-extract",
                true,
                true,
                DATA_REDUCTIVE,
                "Keeps real sample rows + shape; drops the bulk of repeated values — high-impact loss, but the model still sees concrete examples.",
                LossTier.DATA_REDUCTIVE,
                Set.of("data"),
                "data"
            ),
            descriptor(
                "tool-output.text-truncate",
                true,
                true,
                DATA_REDUCTIVE,
                "Blind-drops the output tail past a char cap — high-impact loss: errors/conclusions live at the end.",
                LossTier.DATA_REDUCTIVE,
                Set.of("system"),
                "generic"
            )
        );
    }

    /**
     * Fixes the argument order for the catalog entries above. lossy and reversibleSupported are
     * adjacent booleans, so swapping them compiles without complaint. Only tool-output.json-minify
     * passes false for both; every other entry passes true for both. profiles and tier are
     * separate parameters, and nothing here checks that they agree.
     */
    private static TransformDescriptor descriptor(
        String id,
        boolean lossy,
        boolean reversibleSupported,
        Set<String> profiles,
        String lossNote,
        LossTier tier,
        Set<String> ecosystems,
        String kind
    ) {
        // Every built-in shares the "tool-output" family and the BUILTIN source, so callers only
        // supply the per-transform facets. The trailing argument is always null for built-ins.
        return CompressionFacets.descriptor(
            id,
            "tool-output",
            lossy,
            reversibleSupported,
            profiles,
            lossNote,
            tier,
            ecosystems,
            kind,
            DescriptorSource.BUILTIN,
            null
        );
    }

    /**
     * The instances wired from the resolved config: same catalog, with the tunable
     * options resolved from the transform-options map.
     */
    public static List<CompressionTransform> transforms(CompressionConfig config, ObjectMapper mapper) {
        // One estimator instance is shared by every transform, so they all measure tokens the same
        // way.
        TokenEstimator estimator = config.tokenEstimator();
        // Built once and handed to the curl and kubectl transforms as well as listed on its own.
        // The sampleRows option therefore also governs bodies those two delegate to it.
        JsonSchemaExtractTransform jsonExtract = new JsonSchemaExtractTransform(mapper, estimator, sampleRows(config));
        // Shared the same way as jsonExtract; the curl transform routes HTML bodies through this
        // same instance.
        HtmlStripTransform htmlStrip = new HtmlStripTransform(estimator);
        // Each call constructs new instances, so two configs never share transform objects; what
        // they share within one call is the estimator, the mapper and the two delegate transforms
        // built above. Option values are resolved here into plain ints, booleans or a copied list,
        // so later edits to the config's options do not reach the built transforms. The list holds
        // 38 entries, as descriptors() does, but in a different order. GitDiffTransform reads no
        // option and gets Integer.MAX_VALUE as its second argument. IntraRequestDedupTransform is
        // the only one built without the estimator.
        return List.of(
            new JsonMinifyTransform(mapper, estimator),
            new TextTruncateTransform(maxOutputChars(config), estimator),
            jsonExtract,
            new JestSummaryTransform(estimator),
            new VitestSummaryTransform(estimator),
            new PytestSummaryTransform(estimator),
            new GoTestJsonSummaryTransform(mapper, estimator),
            new GoTestTextSummaryTransform(estimator),
            new CargoTestSummaryTransform(estimator),
            new SurefireXmlTransform(estimator),
            new DotnetTrxTransform(estimator),
            new RspecSummaryTransform(mapper, estimator),
            new MvnReactorTransform(estimator),
            new GradleTransform(estimator),
            new CargoBuildTransform(estimator),
            new DockerBuildTransform(estimator),
            new TestCollapseTransform(estimator),
            new GitDiffTransform(estimator, Integer.MAX_VALUE),
            new EslintFamilyTransform(estimator),
            new TscSummaryTransform(estimator),
            new RuffSummaryTransform(estimator),
            new GolangciSummaryTransform(estimator),
            new CargoClippySummaryTransform(estimator),
            new RubocopSummaryTransform(mapper, estimator),
            new GrepHitsTransform(estimator),
            new LsTreeTransform(mapper, estimator),
            new ProgressCollapseTransform(estimator),
            new IntraRequestDedupTransform(),
            new StackTraceCollapseTransform(
                estimator,
                appFramesHead(config),
                appFramesTail(config),
                appPackagePrefixes(config)
            ),
            new LogDedupTransform(estimator, logDedupWindow(config)),
            new DockerLogsTransform(estimator, dockerLogsTail(config)),
            new Base64ElisionTransform(estimator, minBase64Chars(config)),
            new SqlResultTransform(estimator, sqlMaxRows(config)),
            new CsvSampleTransform(estimator, csvSampleRows(config)),
            new CurlHttpResponseTransform(htmlStrip, jsonExtract, estimator),
            new KubectlTransform(jsonExtract, estimator),
            htmlStrip,
            new TerraformPlanTransform(estimator, stripNewResourceAttributes(config))
        );
    }

    /**
     * Reads the character cap for text-truncate. It is the only reader here that tests isNumber
     * rather than isIntegralNumber, and it makes no canConvertToInt check, unlike the other
     * integer readers.
     */
    private static int maxOutputChars(CompressionConfig config) {
        // The options are keyed by the same id strings the descriptors use, so settings stored
        // under any other key are not seen here.
        JsonNode opts = config.transformOptions().get("tool-output.text-truncate");
        // When there is no options entry for this transform at all, control goes straight to the
        // default.
        if (opts != null) {
            // JsonNode.get(String) gives null both for a missing key and when opts is not a JSON
            // object, such as an array, so either case reaches the default below.
            JsonNode cap = opts.get("maxOutputChars");
            // Unlike the other options, this accepts any JSON number, not only integers, and
            // truncates it. For example, 1500.7 becomes 1500. A value that truncates to 0 or
            // below, such as 0.5 or -3, falls back to 8000 instead of being clamped.
            if (cap != null && cap.isNumber() && cap.asInt() > 0) {
                // Truncation is repeated here, so the returned value is the one already tested. A
                // configured 20000 returns 20000 unchanged.
                return cap.asInt();
            }
        }
        // Default cap when the option is absent, non-numeric or not positive.
        return TextTruncateTransform.DEFAULT_MAX_OUTPUT_CHARS;
    }

    /**
     * Reads the sample-row count for json-schema-extract. It writes out inline the same checks as
     * nonNegativeIntOption, so a configured 5 returns 5 and 0 returns 0.
     */
    private static int sampleRows(CompressionConfig config) {
        // Only options under the json-schema-extract id count. A sampleRows placed under
        // curl-http-response or kubectl is not read for this value.
        JsonNode opts = config.transformOptions().get("tool-output.json-schema-extract");
        if (opts != null) {
            // A null here covers both an absent key and an opts node that is not an object.
            JsonNode n = opts.get("sampleRows");
            // Zero is a valid value here. isIntegralNumber rejects 2.0 and "2", and
            // canConvertToInt rejects values outside int range, so asInt never wraps. Anything
            // rejected yields the default of 2, not a clamped value.
            if (n != null && n.isIntegralNumber() && n.canConvertToInt() && n.asInt() >= 0) {
                // For example, sampleRows 3 reaches the transform as 3.
                return n.asInt();
            }
        }
        // Reached when the key is absent or its value is rejected; the transform's own default
        // constant is used as is.
        return JsonSchemaExtractTransform.DEFAULT_SAMPLE_ROWS;
    }

    /**
     * Head and tail are read separately from the same options object. An invalid appFramesHead
     * therefore falls back on its own while a valid appFramesTail in the same object still
     * applies; for example, head -2 with tail 4 gives the default head and a tail of 4.
     */
    private static int appFramesHead(CompressionConfig config) {
        // 0 passes the non-negative check, so a configured head of 0 reaches the transform as 0.
        return nonNegativeIntOption(config, "tool-output.stack-trace-collapse", "appFramesHead", StackTraceCollapseTransform.DEFAULT_APP_FRAMES_HEAD);
    }

    /**
     * Uses the same reader as the head count, with its own key and default constant.
     */
    private static int appFramesTail(CompressionConfig config) {
        // A tail of 0 is accepted just as a head of 0 is.
        return nonNegativeIntOption(config, "tool-output.stack-trace-collapse", "appFramesTail", StackTraceCollapseTransform.DEFAULT_APP_FRAMES_TAIL);
    }

    /**
     * Absent options, an absent key and a non-array value all give an empty list.
     */
    private static List<String> appPackagePrefixes(CompressionConfig config) {
        // Looked up once; the key read below works on this node.
        JsonNode opts = config.transformOptions().get("tool-output.stack-trace-collapse");
        if (opts == null) {
            // Without an options entry for stack-trace-collapse, the transform gets an immutable
            // empty list, never null.
            return List.of();
        }
        // A single string such as "app." is not an array. It falls through to the empty list
        // rather than being wrapped as one prefix.
        JsonNode arr = opts.get("appPackagePrefixes");
        if (arr != null && arr.isArray()) {
            // Sized to the raw element count, which is an upper bound because elements may be
            // skipped.
            List<String> prefixes = new ArrayList<>(arr.size());
            // Iterating an ArrayNode yields its elements in index order. Example: ["app.", 3, "
            // ", "lib."] gives ["app.", "lib."].
            for (JsonNode el : arr) {
                // Non-text and blank elements are skipped one by one, so a mixed array keeps its
                // usable prefixes instead of being rejected whole. Duplicates are kept, and order
                // follows the array.
                if (el.isTextual() && !el.asText().isBlank()) {
                    // The text is added as written. isBlank only decides whether to keep it, so
                    // the surrounding spaces in " app. " are kept, not trimmed.
                    prefixes.add(el.asText());
                }
            }
            // Returns an unmodifiable copy, so the transform cannot see later changes to the
            // working list.
            return List.copyOf(prefixes);
        }
        // An object, number or string under appPackagePrefixes ends here.
        return List.of();
    }

    /**
     * Reads the log-dedup window with an inline check whose lower bound is 1, the same rule that
     * positiveIntOption applies.
     */
    private static int logDedupWindow(CompressionConfig config) {
        JsonNode opts = config.transformOptions().get("tool-output.log-dedup");
        if (opts != null) {
            // The value must be integral, in int range and at least 1. A window of 200 gives 200,
            // while 0, -5, 1.5 or "200" all give the default.
            JsonNode n = opts.get("window");
            // The window must be at least 1. A configured 0 or a negative value falls back to 500,
            // not to 1.
            if (n != null && n.isIntegralNumber() && n.canConvertToInt() && n.asInt() >= 1) {
                return n.asInt();
            }
        }
        // The transform's own default, returned unchanged for any rejected input.
        return LogDedupTransform.DEFAULT_WINDOW;
    }

    /**
     * The tail count goes through nonNegativeIntOption, so 0 is accepted and the transform
     * receives 0.
     */
    private static int dockerLogsTail(CompressionConfig config) {
        return nonNegativeIntOption(config, "tool-output.docker-logs", "tail", DockerLogsTransform.DEFAULT_TAIL);
    }

    /**
     * Reads the minimum blob length for base64 elision with an inline check whose floor is 16
     * rather than 0 or 1. Example: 16 returns 16, 15 returns the default, and 4096 returns 4096.
     */
    private static int minBase64Chars(CompressionConfig config) {
        JsonNode opts = config.transformOptions().get("tool-output.base64-elision");
        if (opts != null) {
            // The value must also be an integral JSON number within int range, so 64.0 or "64"
            // yields the default.
            JsonNode n = opts.get("minBase64Chars");
            // Values below 16 are not raised to 16. They are ignored and the default of 256
            // applies, so a configured 8 behaves like no setting at all.
            if (n != null && n.isIntegralNumber() && n.canConvertToInt() && n.asInt() >= 16) {
                return n.asInt();
            }
        }
        // Reached for an absent, mistyped, out-of-range or below-16 value.
        return Base64ElisionTransform.DEFAULT_MIN_BASE64_CHARS;
    }

    /**
     * Row cap for sql-result. A JSON integer of at least 1 is used as is; anything else gives
     * SqlResultTransform's default.
     */
    private static int sqlMaxRows(CompressionConfig config) {
        return positiveIntOption(config, "tool-output.sql-result", "maxRows", SqlResultTransform.DEFAULT_MAX_ROWS);
    }

    /**
     * CSV sample size, checked by positiveIntOption. A 0 or a negative value falls back to the
     * default instead of meaning no rows.
     */
    private static int csvSampleRows(CompressionConfig config) {
        return positiveIntOption(config, "tool-output.csv-sample", "sampleRows", CsvSampleTransform.DEFAULT_SAMPLE_ROWS);
    }

    /**
     * Only a JSON boolean counts. The string "true" or the number 1 is ignored and yields false,
     * as does an absent option.
     */
    private static boolean stripNewResourceAttributes(CompressionConfig config) {
        JsonNode opts = config.transformOptions().get("tool-output.terraform-plan");
        if (opts != null) {
            JsonNode n = opts.get("stripNewResourceAttributes");
            // isBoolean guards asBoolean. Jackson's asBoolean on a text node parses "true", and on
            // a number node treats non-zero as true, so without this check those forms would also
            // count.
            if (n != null && n.isBoolean()) {
                return n.asBoolean();
            }
        }
        // The transform receives false unless a JSON true is configured.
        return false;
    }

    /**
     * Shared validation for options where 0 is meaningful. The value must be a JSON integer within
     * int range and at least 0; otherwise the given default is returned. Invalid input is never
     * clamped: -1 returns dflt, not 0. A fractional form such as 4.0 also returns dflt, because
     * isIntegralNumber is false for it.
     */
    private static int nonNegativeIntOption(CompressionConfig config, String transformId, String key, int dflt) {
        // Options are found by transform id first and then by key, so the same key name under two
        // ids stays separate, such as sampleRows used by both json-schema-extract and csv-sample.
        JsonNode opts = config.transformOptions().get(transformId);
        if (opts != null) {
            // null for a missing key or an options value that is not an object.
            JsonNode n = opts.get(key);
            // The checks run left to right and stop at the first failure, so asInt is reached only
            // for an integral value in int range. canConvertToInt is what keeps a value like
            // 3000000000 from wrapping to a negative int.
            if (n != null && n.isIntegralNumber() && n.canConvertToInt() && n.asInt() >= 0) {
                return n.asInt();
            }
        }
        // Returned as given; the caller's default is not checked against the non-negative rule.
        return dflt;
    }

    /**
     * Same rules as nonNegativeIntOption, but the lower bound is 1, so 0 also falls back to dflt.
     * With dflt 50, a configured maxRows of 0 yields 50 rather than disabling the row cap.
     */
    private static int positiveIntOption(CompressionConfig config, String transformId, String key, int dflt) {
        JsonNode opts = config.transformOptions().get(transformId);
        if (opts != null) {
            JsonNode n = opts.get(key);
            // Example: maxRows 1 returns 1, while maxRows 2147483648 fails canConvertToInt and
            // returns dflt.
            if (n != null && n.isIntegralNumber() && n.canConvertToInt() && n.asInt() >= 1) {
                return n.asInt();
            }
        }
        // As in the non-negative reader, dflt is returned without being checked against the bound.
        return dflt;
    }
}
