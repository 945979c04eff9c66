/*
 * Defines the built-in catalog of compression transform ids and three named profiles, each an
 * ordered subset of that catalog. The lists nest: default's 19 ids open standard, standard's 30
 * ids open all, and all lists every one of the 38 catalog ids. Lookups go through a private
 * immutable map, so callers can test a name, fetch a profile's members in order, or list the
 * names, but cannot change them. Neither the catalog set nor the profile lists is derived from the
 * other, so a new id has to be added to both by hand.
 */
package io.elbetix.llmbridge4j.core.compression;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class CompressionProfiles {

    private CompressionProfiles() {
    }

    /**
     * Every catalog id starts with the tool-output. prefix, so
     * CompressionFacets.synthesizeDescriptor would take tool-output as the target for any of them;
     * this id comes first in all three profiles and all three presets.
     */
    public static final String TOOL_OUTPUT_JSON_MINIFY = "tool-output.json-minify";
    /**
     * Only the all profile includes this id, where it comes last, right after schema extraction.
     */
    public static final String TOOL_OUTPUT_TEXT_TRUNCATE = "tool-output.text-truncate";
    /**
     * A member of all alone, second to last there; no preset lists it.
     */
    public static final String TOOL_OUTPUT_JSON_SCHEMA_EXTRACT = "tool-output.json-schema-extract";
    /**
     * This id and the eight after it, through rspec, belong to every profile and to the
     * coding-agent preset, but not to the infra-agent preset.
     */
    public static final String TOOL_OUTPUT_JEST = "tool-output.jest";
    public static final String TOOL_OUTPUT_VITEST = "tool-output.vitest";
    public static final String TOOL_OUTPUT_PYTEST = "tool-output.pytest";
    public static final String TOOL_OUTPUT_GO_TEST_JSON = "tool-output.go-test-json";
    public static final String TOOL_OUTPUT_GO_TEST_TEXT = "tool-output.go-test-text";
    public static final String TOOL_OUTPUT_CARGO_TEST = "tool-output.cargo-test";
    public static final String TOOL_OUTPUT_SUREFIRE_XML = "tool-output.surefire-xml";
    public static final String TOOL_OUTPUT_DOTNET_TRX = "tool-output.dotnet-trx";
    public static final String TOOL_OUTPUT_RSPEC = "tool-output.rspec";
    /**
     * This id through docker-build belong to every profile and to both agent presets, but not to
     * the conservative one.
     */
    public static final String TOOL_OUTPUT_MVN_REACTOR = "tool-output.mvn-reactor";
    public static final String TOOL_OUTPUT_GRADLE = "tool-output.gradle";
    public static final String TOOL_OUTPUT_CARGO_BUILD = "tool-output.cargo-build";
    public static final String TOOL_OUTPUT_DOCKER_BUILD = "tool-output.docker-build";
    public static final String TOOL_OUTPUT_TEST_COLLAPSE = "tool-output.test-collapse";
    /**
     * Like json-minify, this id is in every profile and every preset, and it comes second in each
     * of them.
     */
    public static final String TOOL_OUTPUT_GIT_DIFF = "tool-output.git-diff";
    /**
     * This id through ls-tree first appear in standard, right after default's 19 ids, and of the
     * presets only coding-agent lists them.
     */
    public static final String TOOL_OUTPUT_ESLINT_FAMILY = "tool-output.eslint-family";
    public static final String TOOL_OUTPUT_TSC = "tool-output.tsc";
    public static final String TOOL_OUTPUT_RUFF = "tool-output.ruff";
    public static final String TOOL_OUTPUT_GOLANGCI = "tool-output.golangci";
    public static final String TOOL_OUTPUT_CARGO_CLIPPY = "tool-output.cargo-clippy";
    public static final String TOOL_OUTPUT_RUBOCOP = "tool-output.rubocop";
    public static final String TOOL_OUTPUT_GREP_HITS = "tool-output.grep-hits";
    public static final String TOOL_OUTPUT_LS_TREE = "tool-output.ls-tree";
    /**
     * In default and every larger profile, and in both agent presets.
     */
    public static final String TOOL_OUTPUT_PROGRESS_COLLAPSE = "tool-output.progress-collapse";
    /**
     * Enters at standard; only the coding-agent preset lists it.
     */
    public static final String TOOL_OUTPUT_STACK_TRACE_COLLAPSE = "tool-output.stack-trace-collapse";
    /**
     * Enters at standard and appears in both agent presets.
     */
    public static final String TOOL_OUTPUT_LOG_DEDUP = "tool-output.log-dedup";
    /**
     * The last id of standard; infra-agent is the only preset with it.
     */
    public static final String TOOL_OUTPUT_DOCKER_LOGS = "tool-output.docker-logs";
    /**
     * In every profile but in no preset, so a preset alone never seeds it.
     */
    public static final String TOOL_OUTPUT_BASE64_ELISION = "tool-output.base64-elision";
    /**
     * This id and csv-sample join only at all, and no preset lists either of them.
     */
    public static final String TOOL_OUTPUT_SQL_RESULT = "tool-output.sql-result";
    public static final String TOOL_OUTPUT_CSV_SAMPLE = "tool-output.csv-sample";
    public static final String TOOL_OUTPUT_HTML_STRIP = "tool-output.html-strip";
    /**
     * This id, kubectl and terraform-plan are in the all profile alone, yet the infra-agent preset
     * lists all three.
     */
    public static final String TOOL_OUTPUT_CURL_HTTP_RESPONSE = "tool-output.curl-http-response";
    public static final String TOOL_OUTPUT_KUBECTL = "tool-output.kubectl";
    public static final String TOOL_OUTPUT_TERRAFORM_PLAN = "tool-output.terraform-plan";
    /**
     * Part of every profile, placed just before base64-elision, yet no preset includes it.
     */
    public static final String TOOL_OUTPUT_INTRA_REQUEST_DEDUP = "tool-output.intra-request-dedup";
    // Built-in profile names.
    public static final String DEFAULT = "default";
    /**
     * Profile names are the keys of the private map; the default name equals the literal that
     * CompressionFacets.defaultProfileMember checks, so the two must change together.
     */
    public static final String STANDARD = "standard";
    /**
     * Names the widest profile: 38 ids, made of standard's 30 followed by eight ids no other
     * profile has.
     */
    public static final String ALL = "all";

    /**
     * Unordered set of all 38 ids; Set.of throws IllegalArgumentException on a duplicate element,
     * so listing an id twice fails class initialisation. Use a profile list, not this set, when
     * order matters.
     */
    public static final Set<String> CATALOG_IDS = Set.of(
            TOOL_OUTPUT_JSON_MINIFY,
            TOOL_OUTPUT_TEXT_TRUNCATE,
            TOOL_OUTPUT_JSON_SCHEMA_EXTRACT,
            TOOL_OUTPUT_JEST,
            TOOL_OUTPUT_VITEST,
            TOOL_OUTPUT_PYTEST,
            TOOL_OUTPUT_GO_TEST_JSON,
            TOOL_OUTPUT_GO_TEST_TEXT,
            TOOL_OUTPUT_CARGO_TEST,
            TOOL_OUTPUT_SUREFIRE_XML,
            TOOL_OUTPUT_DOTNET_TRX,
            TOOL_OUTPUT_RSPEC,
            TOOL_OUTPUT_MVN_REACTOR,
            TOOL_OUTPUT_GRADLE,
            TOOL_OUTPUT_CARGO_BUILD,
            TOOL_OUTPUT_DOCKER_BUILD,
            TOOL_OUTPUT_TEST_COLLAPSE,
            TOOL_OUTPUT_GIT_DIFF,
            TOOL_OUTPUT_ESLINT_FAMILY,
            TOOL_OUTPUT_TSC,
            TOOL_OUTPUT_RUFF,
            TOOL_OUTPUT_GOLANGCI,
            TOOL_OUTPUT_CARGO_CLIPPY,
            TOOL_OUTPUT_RUBOCOP,
            TOOL_OUTPUT_GREP_HITS,
            TOOL_OUTPUT_LS_TREE,
            TOOL_OUTPUT_PROGRESS_COLLAPSE,
            TOOL_OUTPUT_STACK_TRACE_COLLAPSE,
            TOOL_OUTPUT_LOG_DEDUP,
            TOOL_OUTPUT_DOCKER_LOGS,
            TOOL_OUTPUT_BASE64_ELISION,
            TOOL_OUTPUT_SQL_RESULT,
            TOOL_OUTPUT_CSV_SAMPLE,
            TOOL_OUTPUT_CURL_HTTP_RESPONSE,
            TOOL_OUTPUT_KUBECTL,
            TOOL_OUTPUT_HTML_STRIP,
            TOOL_OUTPUT_TERRAFORM_PLAN,
            TOOL_OUTPUT_INTRA_REQUEST_DEDUP);

    /**
     * Built-in profile → ordered member list.
     *
     * <p>The {@code standard} profile extends {@code default} with further
     * parsers. The {@code all} profile holds every catalog id except
     * {@code tool-output.intra-request-dedup}'s ordering peers listed here,
     * ending with schema extraction and text truncation.
     */
    private static final Map<String, List<String>> PROFILES = Map.of(
            DEFAULT,
            List.of(
                    TOOL_OUTPUT_JSON_MINIFY,
                    TOOL_OUTPUT_GIT_DIFF,
                    TOOL_OUTPUT_JEST,
                    TOOL_OUTPUT_VITEST,
                    TOOL_OUTPUT_PYTEST,
                    TOOL_OUTPUT_GO_TEST_JSON,
                    TOOL_OUTPUT_GO_TEST_TEXT,
                    TOOL_OUTPUT_CARGO_TEST,
                    TOOL_OUTPUT_SUREFIRE_XML,
                    TOOL_OUTPUT_DOTNET_TRX,
                    TOOL_OUTPUT_RSPEC,
                    TOOL_OUTPUT_MVN_REACTOR,
                    TOOL_OUTPUT_GRADLE,
                    TOOL_OUTPUT_CARGO_BUILD,
                    TOOL_OUTPUT_DOCKER_BUILD,
                    TOOL_OUTPUT_TEST_COLLAPSE,
                    TOOL_OUTPUT_PROGRESS_COLLAPSE,
                    TOOL_OUTPUT_INTRA_REQUEST_DEDUP,
                    TOOL_OUTPUT_BASE64_ELISION),
            STANDARD,
            // `standard` is `default` plus further parser coverage.
            List.of(
                    TOOL_OUTPUT_JSON_MINIFY,
                    TOOL_OUTPUT_GIT_DIFF,
                    TOOL_OUTPUT_JEST,
                    TOOL_OUTPUT_VITEST,
                    TOOL_OUTPUT_PYTEST,
                    TOOL_OUTPUT_GO_TEST_JSON,
                    TOOL_OUTPUT_GO_TEST_TEXT,
                    TOOL_OUTPUT_CARGO_TEST,
                    TOOL_OUTPUT_SUREFIRE_XML,
                    TOOL_OUTPUT_DOTNET_TRX,
                    TOOL_OUTPUT_RSPEC,
                    TOOL_OUTPUT_MVN_REACTOR,
                    TOOL_OUTPUT_GRADLE,
                    TOOL_OUTPUT_CARGO_BUILD,
                    TOOL_OUTPUT_DOCKER_BUILD,
                    TOOL_OUTPUT_TEST_COLLAPSE,
                    TOOL_OUTPUT_PROGRESS_COLLAPSE,
                    TOOL_OUTPUT_INTRA_REQUEST_DEDUP,
                    TOOL_OUTPUT_BASE64_ELISION,
                    TOOL_OUTPUT_ESLINT_FAMILY,
                    TOOL_OUTPUT_TSC,
                    TOOL_OUTPUT_RUFF,
                    TOOL_OUTPUT_GOLANGCI,
                    TOOL_OUTPUT_CARGO_CLIPPY,
                    TOOL_OUTPUT_RUBOCOP,
                    TOOL_OUTPUT_GREP_HITS,
                    TOOL_OUTPUT_LS_TREE,
                    TOOL_OUTPUT_STACK_TRACE_COLLAPSE,
                    TOOL_OUTPUT_LOG_DEDUP,
                    TOOL_OUTPUT_DOCKER_LOGS),
            ALL,
            // `all` keeps every catalog id, with text truncation last.
            List.of(
                    TOOL_OUTPUT_JSON_MINIFY,
                    TOOL_OUTPUT_GIT_DIFF,
                    TOOL_OUTPUT_JEST,
                    TOOL_OUTPUT_VITEST,
                    TOOL_OUTPUT_PYTEST,
                    TOOL_OUTPUT_GO_TEST_JSON,
                    TOOL_OUTPUT_GO_TEST_TEXT,
                    TOOL_OUTPUT_CARGO_TEST,
                    TOOL_OUTPUT_SUREFIRE_XML,
                    TOOL_OUTPUT_DOTNET_TRX,
                    TOOL_OUTPUT_RSPEC,
                    TOOL_OUTPUT_MVN_REACTOR,
                    TOOL_OUTPUT_GRADLE,
                    TOOL_OUTPUT_CARGO_BUILD,
                    TOOL_OUTPUT_DOCKER_BUILD,
                    TOOL_OUTPUT_TEST_COLLAPSE,
                    TOOL_OUTPUT_PROGRESS_COLLAPSE,
                    TOOL_OUTPUT_INTRA_REQUEST_DEDUP,
                    TOOL_OUTPUT_BASE64_ELISION,
                    TOOL_OUTPUT_ESLINT_FAMILY,
                    TOOL_OUTPUT_TSC,
                    TOOL_OUTPUT_RUFF,
                    TOOL_OUTPUT_GOLANGCI,
                    TOOL_OUTPUT_CARGO_CLIPPY,
                    TOOL_OUTPUT_RUBOCOP,
                    TOOL_OUTPUT_GREP_HITS,
                    TOOL_OUTPUT_LS_TREE,
                    TOOL_OUTPUT_STACK_TRACE_COLLAPSE,
                    TOOL_OUTPUT_LOG_DEDUP,
                    TOOL_OUTPUT_DOCKER_LOGS,
                    TOOL_OUTPUT_SQL_RESULT,
                    TOOL_OUTPUT_CSV_SAMPLE,
                    TOOL_OUTPUT_CURL_HTTP_RESPONSE,
                    TOOL_OUTPUT_KUBECTL,
                    TOOL_OUTPUT_HTML_STRIP,
                    TOOL_OUTPUT_TERRAFORM_PLAN,
                    TOOL_OUTPUT_JSON_SCHEMA_EXTRACT,
                    TOOL_OUTPUT_TEXT_TRUNCATE));

    /**
     * Exact, case-sensitive match against the three keys, so standard returns true and Standard
     * returns false.
     */
    public static boolean isProfile(String name) {
        return PROFILES.containsKey(name);
    }

    /**
     * Returns the profile's ordered, immutable list, or an empty Optional for an unknown name;
     * members of default yields 19 ids, from json-minify to base64-elision.
     */
    public static Optional<List<String>> members(String profileName) {
        return Optional.ofNullable(PROFILES.get(profileName));
    }

    /**
     * Returns the map's unmodifiable set of three names; Map.of gives no stable iteration order,
     * so sort the names before showing or comparing them.
     */
    public static Set<String> profileNames() {
        return PROFILES.keySet();
    }

}
