package io.elbetix.llmbridge4j.core.policy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ToolSpec;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolKind;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Capability gate for hosted tools (web search, code interpreter / execution, MCP).
 *
 * <p>The check is a pure function over the canonical {@link LlmRequest} and the
 * resolution target's {@link ModelCapabilities}. When the request invokes
 * one or more hosted-tool kinds that the resolved model does not support, this gate
 * synthesises a {@code DROPPED LossEvent} per rejected kind.
 *
 * <p>Detection of a hosted-tool invocation reads the canonical {@link ToolSpec#hostedKind}
 * field, a hosted {@link ToolChoice}, {@link HostedToolCallItem} input items, and
 * {@link LlmRequest#metadata} entries whose key ends with {@code :_hosted_tools}.
 *
 * <ul>
 *   <li>{@link HostedToolKind#WEB_SEARCH} is rejected for resolutions that don't advertise
 *       it in {@link ModelCapabilities#supportedHostedTools()}.</li>
 *   <li>{@link HostedToolKind#CODE_EXECUTION} covers both {@code code_interpreter} and
 *       {@code code_execution} names.</li>
 *   <li>{@link HostedToolKind#MCP} follows the same rule.</li>
 * </ul>
 */
public final class HostedToolCapabilityGate {

    /**
     * Constraint reference stamped on every {@link LossEvent} the gate emits.
     */
    public static final String CONSTRAINT_REF = "HostedToolCapabilityGate";

    /** {@code reason_code} per synthesised {@link LossEvent}. */
    public static final String REASON_CODE = "hosted_tool_unsupported_by_model";

    /**
     * Only these four names map to a kind, and lookup is case-sensitive. Both code names collapse
     * onto CODE_EXECUTION, so naming both yields one loss event.
     */
    private static final Map<String, HostedToolKind> NAME_TO_KIND = Map.ofEntries(
            Map.entry("web_search",            HostedToolKind.WEB_SEARCH),
            Map.entry("code_interpreter",      HostedToolKind.CODE_EXECUTION),
            Map.entry("code_execution",        HostedToolKind.CODE_EXECUTION),
            Map.entry("mcp",                   HostedToolKind.MCP));

    /**
     * Matched by suffix, so any provider prefix before the colon qualifies.
     */
    private static final String HOSTED_TOOLS_METADATA_SUFFIX = ":_hosted_tools";

    private HostedToolCapabilityGate() {
        // static utility — no instances
    }

    /**
     * Pure evaluation. Returns the {@link LossEvent} list the gate synthesises for
     * the given (request, caps) pair.
     *
     * @param providerId stamped as both source and target provider on each event.
     * @param request    canonical request.
     * @param caps       resolution-target capabilities (may be {@code null}; the gate is a
     *                   no-op when {@code caps} is null).
     * @return list of {@link LossEvent}s, one per unsupported hosted-tool kind. Empty
     *         when the request invokes no hosted tool, when every invoked kind is
     *         supported, or when {@code caps} is null.
     */
    public static List<LossEvent> evaluate(String providerId, LlmRequest request,
            ModelCapabilities caps) {
        // Checked before the request is read, so null caps yields no events without scanning
        // anything.
        if (caps == null) {
            return List.of();
        }
        Set<HostedToolKind> invoked = invokedKinds(request);
        if (invoked.isEmpty()) {
            return List.of();
        }
        Set<HostedToolKind> supported = caps.supportedHostedTools();
        // EnumSet iterates in HostedToolKind declaration order, so events come out in that order
        // regardless of which surface found a kind first.
        EnumSet<HostedToolKind> unsupported = EnumSet.noneOf(HostedToolKind.class);
        for (HostedToolKind k : invoked) {
            if (!supported.contains(k)) {
                unsupported.add(k);
            }
        }
        if (unsupported.isEmpty()) {
            return List.of();
        }
        List<LossEvent> losses = new ArrayList<>(unsupported.size());
        for (HostedToolKind k : unsupported) {
            // Example: CODE_EXECUTION gives path "/tools(hosted)/code_execution" and value
            // "CODE_EXECUTION". Locale.ROOT keeps the lowercase independent of the default locale.
            losses.add(new LossEvent(
                    providerId,
                    providerId,
                    "/tools(hosted)/" + k.name().toLowerCase(java.util.Locale.ROOT),
                    LossCategory.DROPPED,
                    REASON_CODE,
                    TextNode.valueOf(k.name()),
                    null,
                    false,
                    CONSTRAINT_REF,
                    PathDomain.CANONICAL,
                    Phase.EGRESS,
                    null));
        }
        return losses;
    }

    /**
     * Collect the set of hosted-tool kinds invoked on this request, scanning
     * {@link LlmRequest#tools()} entries via {@code ToolSpec.hostedKind},
     * {@link LlmRequest#toolChoice()} when it uses the hosted arm, hosted-tool-call input
     * items, and the {@code <ProviderKey>:_hosted_tools} metadata channel.
     */
    public static Set<HostedToolKind> invokedKinds(LlmRequest request) {
        // LinkedHashSet keeps first-seen order and collapses a kind invoked on several surfaces
        // into one entry.
        Set<HostedToolKind> invoked = new LinkedHashSet<>();

        // Surface 1 — ToolSpec entries in the top-level tools list.
        if (request.tools() != null) {
            for (ToolSpec tool : request.tools()) {
                if (tool == null) continue;
                if (tool.hostedKind() != null) {
                    invoked.add(tool.hostedKind());
                }
            }
        }

        // Surface 2 — toolChoice variant=hosted.
        if (request.toolChoice() instanceof ToolChoice.Hosted hosted) {
            // An unrecognised choice name is skipped here; invokesUnmodeledHostedTool reports it
            // instead.
            HostedToolKind k = NAME_TO_KIND.get(hosted.name());
            if (k != null) {
                invoked.add(k);
            }
        }

        // Surface 3 — hosted tool call input items.
        if (request.input() != null) {
            for (io.elbetix.llmbridge4j.core.or.v1.model.Item item : request.input()) {
                if (item instanceof io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem hosted) {
                    // Input items carry a typed kind, so no name mapping is needed.
                    invoked.add(hosted.kind());
                }
            }
        }

        // Surface 4 — metadata reserved key.
        for (String type : hostedToolsMetadataTypes(request)) {
            // Types with no mapping, including the empty string for a missing type, add nothing
            // here.
            HostedToolKind k = NAME_TO_KIND.get(type);
            if (k != null) {
                invoked.add(k);
            }
        }

        return invoked;
    }

    /**
     * {@code true} when this request invokes any hosted tool on any of the scanned
     * surfaces, independent of the resolved model's capabilities.
     */
    public static boolean invokesHostedTool(LlmRequest request) {
        if (request.tools() != null) {
            for (ToolSpec tool : request.tools()) {
                if (tool == null) continue;
                if (tool.hostedKind() != null) {
                    return true;
                }
            }
        }
        // Any hosted choice counts here, even one whose name maps to no kind. So this can return
        // true while invokedKinds is empty.
        if (request.toolChoice() instanceof ToolChoice.Hosted) {
            return true;
        }
        if (request.input() != null) {
            for (io.elbetix.llmbridge4j.core.or.v1.model.Item item : request.input()) {
                if (item instanceof io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem) {
                    return true;
                }
            }
        }
        // Any entry in a <ProviderKey>:_hosted_tools metadata array counts as an invocation.
        return !hostedToolsMetadataTypes(request).isEmpty();
    }

    /**
     * Companion predicate: does the request invoke any hosted tool whose {@code type}
     * is NOT in the {@link #NAME_TO_KIND} map? True for a
     * {@link ToolChoice.Hosted} arm whose {@code name} is unknown, or any entry
     * of the {@code <ProviderKey>:_hosted_tools} metadata array whose {@code type} is not
     * recognised.
     *
     * <p>False when every such invocation carries a recognised kind.
     */
    public static boolean invokesUnmodeledHostedTool(LlmRequest request) {
        // Only the choice and metadata surfaces carry raw names. Tools and input items already
        // hold a typed kind and cannot be unmodelled.
        if (request.toolChoice() instanceof ToolChoice.Hosted hosted
                && !NAME_TO_KIND.containsKey(hosted.name())) {
            return true;
        }
        for (String type : hostedToolsMetadataTypes(request)) {
            if (!NAME_TO_KIND.containsKey(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scan the {@code <ProviderKey>:_hosted_tools} metadata channel for the type strings of
     * each object entry. Keys are matched by suffix ({@code :_hosted_tools}) so the
     * scan stays provider-agnostic. Returns the {@code type} strings in raw form (caller maps
     * via {@link #NAME_TO_KIND}).
     */
    private static List<String> hostedToolsMetadataTypes(LlmRequest request) {
        // Null metadata counts as no entries.
        if (request.metadata() == null) {
            return List.of();
        }
        List<String> types = new ArrayList<>();
        for (var e : request.metadata().entrySet()) {
            // Null keys are skipped rather than failing the scan.
            if (e.getKey() == null || !e.getKey().endsWith(HOSTED_TOOLS_METADATA_SUFFIX)) {
                continue;
            }
            JsonNode entries = e.getValue();
            // A non-array value under a matching key is ignored, not rejected.
            if (entries == null || !entries.isArray()) {
                continue;
            }
            for (JsonNode entry : entries) {
                if (entry == null || !entry.isObject()) {
                    continue;
                }
                // A missing or null type becomes an empty string. It is still counted, so
                // invokesHostedTool sees the entry and invokesUnmodeledHostedTool reports it.
                types.add(entry.path("type").asText(""));
            }
        }
        return types;
    }
}
