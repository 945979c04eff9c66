/*
 * Holds three fixed, ordered lists of compression transform ids, and every id in them is also one
 * of the catalog ids in CompressionProfiles. When a list is passed to the config builder's preset
 * method, build places its ids after any explicit transforms in a LinkedHashSet, so an id that
 * appears in both keeps its explicit position.
 */
package io.elbetix.llmbridge4j.core.compression;

import java.util.List;

/**
 * Holds constants only; the private constructor blocks instances.
 */
public final class CompressionPresets {

    private CompressionPresets() {
    }

    /**
     * Each of these three ids also appears in both agent presets.
     */
    public static final List<String> CONSERVATIVE = List.of(
            "tool-output.json-minify",
            "tool-output.git-diff",
            "tool-output.test-collapse"
    );

    /**
     * Matches the standard profile minus intra-request-dedup, base64-elision and docker-logs,
     * which leaves 27 of its 30 ids in the same relative order.
     */
    public static final List<String> CODING_AGENT = List.of(
            "tool-output.json-minify",
            "tool-output.git-diff",
            "tool-output.jest",
            "tool-output.vitest",
            "tool-output.pytest",
            "tool-output.go-test-json",
            "tool-output.go-test-text",
            "tool-output.cargo-test",
            "tool-output.surefire-xml",
            "tool-output.dotnet-trx",
            "tool-output.rspec",
            "tool-output.mvn-reactor",
            "tool-output.gradle",
            "tool-output.cargo-build",
            "tool-output.docker-build",
            "tool-output.test-collapse",
            "tool-output.progress-collapse",
            "tool-output.eslint-family",
            "tool-output.tsc",
            "tool-output.ruff",
            "tool-output.golangci",
            "tool-output.cargo-clippy",
            "tool-output.rubocop",
            "tool-output.grep-hits",
            "tool-output.ls-tree",
            "tool-output.stack-trace-collapse",
            "tool-output.log-dedup"
    );

    /**
     * Adds docker-logs plus curl-http-response, kubectl and terraform-plan, and no profile except
     * all contains those last three.
     */
    public static final List<String> INFRA_AGENT = List.of(
            "tool-output.json-minify",
            "tool-output.git-diff",
            "tool-output.mvn-reactor",
            "tool-output.gradle",
            "tool-output.cargo-build",
            "tool-output.docker-build",
            "tool-output.test-collapse",
            "tool-output.progress-collapse",
            "tool-output.log-dedup",
            "tool-output.docker-logs",
            "tool-output.curl-http-response",
            "tool-output.kubectl",
            "tool-output.terraform-plan"
    );

}
