/*
 * Flattens a request or response into text regions and writes edited text back into them, keyed by
 * paths such as /input/2/content/0/text. All four public entry points drive the same private
 * visitors. walk and walkResponse pass a visitor that collects each region and returns null, while
 * rebuild and rebuildResponse pass one that looks up a replacement by path. Each level hands back
 * its original object when nothing beneath it changed, so change is detected by reference identity
 * and copies are made only along changed branches. The call_id to tool-name map is built over a
 * whole item list before any item is visited.
 */
package io.elbetix.llmbridge4j.core.redaction;

import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;
import io.elbetix.llmbridge4j.core.or.v1.model.MessageItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ProviderItem;
import io.elbetix.llmbridge4j.core.or.v1.model.ReasoningItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * The text-region view {@link RedactionEngine} redacts. {@link #walk} / {@link #walkResponse}
 * list every text region of a request or response in document order, each keyed by its canonical
 * OR path; {@link #rebuild} / {@link #rebuildResponse} put redacted text back by that same path.
 *
 * <p>Regions, with {@code <items>} being {@code /input} on a request and {@code /output} on a
 * response:
 * <ul>
 *   <li>{@code /instructions} — {@link RedactionSurface#INSTRUCTIONS};</li>
 *   <li>{@code <items>/i/content/j/text} (or {@code .../refusal}) — each text-bearing message
 *       part, {@link RedactionSurface#MESSAGE}, with the message role;</li>
 *   <li>{@code <items>/i/arguments} — function call arguments,
 *       {@link RedactionSurface#TOOL_CALL_ARGUMENTS}, with tool name and call id;</li>
 *   <li>{@code <items>/i/output} for a string output, {@code <items>/i/output/j/text} for each
 *       text part of a parts output — {@link RedactionSurface#TOOL_OUTPUT}, with call id and the
 *       tool name of the matching function call;</li>
 *   <li>{@code <items>/i/summary/j/text} and {@code <items>/i/content/j/text} of a reasoning
 *       item — {@link RedactionSurface#REASONING}.</li>
 * </ul>
 * Text-bearing parts are those {@link ContentPart#textOf} reads. Media parts, provider parts,
 * encrypted reasoning, item references, hosted tool calls and provider items carry no region.
 * Empty text is not surfaced: there is nothing in it to detect.
 */
public final class TextRegionWalker {

    /**
     * Static utility; never instantiated.
     */
    private TextRegionWalker() {}

    /**
     * One text region: the text itself, its canonical OR path, and the disambiguators a detector
     * may gate on. {@code role} is the wire role of a message ({@code "user"}, {@code "assistant"},
     * ...) and null elsewhere; {@code toolName} and {@code callId} are set on tool regions only.
     */
    public record TextRegion(
        RedactionSurface surface,
        String orPath,
        String text,
        @Nullable String role,
        @Nullable String toolName,
        @Nullable String callId) {}

    /** Every text region of a request: instructions first, then the input items in order. */
    public static List<TextRegion> walk(LlmRequest request) {
        // A null request fails here with a named message rather than somewhere deep in the
        // traversal.
        Objects.requireNonNull(request, "request");
        List<TextRegion> regions = new ArrayList<>();
        // The collecting visitor never returns text, so visitText always returns the original and
        // the traversal changes nothing; the visitor results are therefore ignored.
        RegionVisitor collect = region -> {
            regions.add(region);
            return null;
        };
        // Instructions are visited first, so regions come out in document order: /instructions
        // before /input/0.
        visitInstructions(request.instructions(), collect);
        visitItems(request.input(), "/input", collect);
        // Handed out as an unmodifiable copy, so callers cannot alter the collected list.
        return List.copyOf(regions);
    }

    /** Every text region of a response: echoed instructions first, then the output items in order. */
    public static List<TextRegion> walkResponse(LlmResponse response) {
        Objects.requireNonNull(response, "response");
        List<TextRegion> regions = new ArrayList<>();
        // Same collecting visitor as walk; only the source fields and the /output base path
        // differ.
        RegionVisitor collect = region -> {
            regions.add(region);
            return null;
        };
        // Echoed response instructions get the same /instructions path and INSTRUCTIONS surface as
        // a request's.
        visitInstructions(response.instructions(), collect);
        visitItems(response.output(), "/output", collect);
        return List.copyOf(regions);
    }

    /**
     * Returns the request with each region whose OR path is a key of {@code replacements} set to
     * the mapped text. Paths that name no region are ignored. Returns the same instance when no
     * region text changes; otherwise only the touched items and parts are rebuilt.
     */
    public static LlmRequest rebuild(LlmRequest request, Map<String, String> replacements) {
        Objects.requireNonNull(request, "request");
        // Entries whose paths name no region are never looked up. A path mapped to its current
        // text counts as no change, because visitText compares with equals.
        Objects.requireNonNull(replacements, "replacements");
        // Map.get returns null for a path with no entry, which visitText reads as keep the
        // original.
        RegionVisitor replace = region -> replacements.get(region.orPath());
        String instructions = visitInstructions(request.instructions(), replace);
        List<Item> input = visitItems(request.input(), "/input", replace);
        // Identity checks: the visitors hand back the very same objects when nothing changed.
        if (instructions == request.instructions() && input == request.input()) {
            // Returning the same instance lets a caller tell by identity that no region was
            // altered.
            return request;
        }
        // Both visited values are passed to update even if only one changed; the unchanged one is
        // still the original reference.
        return request.update(b -> b.instructions(instructions).input(input));
    }

    /** Response mirror of {@link #rebuild}, over {@code /instructions} and {@code /output}. */
    public static LlmResponse rebuildResponse(LlmResponse response, Map<String, String> replacements) {
        Objects.requireNonNull(response, "response");
        Objects.requireNonNull(replacements, "replacements");
        RegionVisitor replace = region -> replacements.get(region.orPath());
        String instructions = visitInstructions(response.instructions(), replace);
        List<Item> output = visitItems(response.output(), "/output", replace);
        // Same identity test as rebuild: if no region changed, the original response is returned.
        if (instructions == response.instructions() && output == response.output()) {
            return response;
        }
        return response.update(b -> b.instructions(instructions).output(output));
    }

    /**
     * Walk and rebuild share one traversal, so the paths rebuild matches are exactly the paths
     * walk reported. A visitor returns the text to put in the region, or null to keep it.
     */
    @FunctionalInterface
    private interface RegionVisitor {
        /**
         * Returning text equal to the original has the same effect as returning null, since
         * visitText maps it back to the original instance.
         */
        @Nullable String visit(TextRegion region);
    }

    /** Visits {@code /instructions}; returns the same string when it is absent, empty or unchanged. */
    private static @Nullable String visitInstructions(@Nullable String instructions, RegionVisitor visitor) {
        // Instructions carry no role, tool name or call id, so all three disambiguators are null.
        return visitText(instructions, RedactionSurface.INSTRUCTIONS, "/instructions", null, null, null, visitor);
    }

    /** Visits the items under {@code basePath}; returns the same list when no item changed. */
    private static List<Item> visitItems(List<Item> items, String basePath, RegionVisitor visitor) {
        // The first function_call with a given call_id names the tool of its outputs, as in
        // CompressionEngine. A missing or unmatched call_id leaves the tool name null.
        Map<String, String> toolNames = new HashMap<>();
        for (Item item : items) {
            // Calls lacking a call_id or a name are skipped entirely, so they never claim a
            // call_id in the map.
            if (item instanceof FunctionCallItem call && call.callId() != null && call.name() != null) {
                // putIfAbsent keeps the first name: two calls with call_id c1 named a and then b
                // give every output of c1 the tool name a.
                toolNames.putIfAbsent(call.callId(), call.name());
            }
        }
        List<Item> rebuilt = null;
        // Paths use the zero-based position in this list, not the item id, so the fourth item of
        // /input is /input/3.
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            Item visited = visitItem(item, basePath + "/" + i, toolNames, visitor);
            if (visited != item) {
                // Copied on the first change only, so an untouched list keeps its identity.
                if (rebuilt == null) {
                    // The copy starts from the full original list, so earlier unchanged items are
                    // already in place and only changed slots are overwritten.
                    rebuilt = new ArrayList<>(items);
                }
                rebuilt.set(i, visited);
            }
        }
        // Unlike visitParts, a changed item list is returned as the mutable ArrayList itself,
        // without a List.copyOf wrap.
        return rebuilt == null ? items : rebuilt;
    }

    private static Item visitItem(Item item, String itemPath, Map<String, String> toolNames, RegionVisitor visitor) {
        // The pattern switch has no default, so it must cover every permitted Item type; a new
        // item kind will not compile until it gets a case here.
        return switch (item) {
            case MessageItem m -> {
                // The role is the enum constant name in lower case under Locale.ROOT, so a
                // constant named USER yields "user" whatever the default locale is.
                String role = m.role().name().toLowerCase(Locale.ROOT);
                List<ContentPart> content = visitParts(
                    m.content(), itemPath + "/content", RedactionSurface.MESSAGE, role, null, null, visitor);
                // Rebuilt through the canonical constructor with every other field carried over,
                // so id, status, phase and metadata survive redaction.
                yield content == m.content()
                    ? m
                    : new MessageItem(m.id(), m.role(), content, m.status(), m.phase(), m.providerMetadata());
            }
            case FunctionCallItem f -> {
                // The whole argument string is one region, so the detector sees the raw JSON text,
                // braces and quotes included.
                String arguments = visitText(f.arguments(), RedactionSurface.TOOL_CALL_ARGUMENTS,
                    itemPath + "/arguments", null, f.name(), f.callId(), visitor);
                yield arguments == f.arguments()
                    ? f
                    : new FunctionCallItem(f.id(), f.callId(), f.name(), arguments, f.status(), f.providerMetadata());
            }
            case FunctionCallOutputItem o -> {
                // Because the map covers the whole list before any item is visited, an output
                // listed ahead of its call still gets the call's tool name.
                String toolName = o.callId() == null ? null : toolNames.get(o.callId());
                FunctionCallOutputValue output = visitOutput(o.outputValue(), itemPath + "/output",
                    toolName, o.callId(), visitor);
                yield output == o.outputValue()
                    ? o
                    : new FunctionCallOutputItem(o.id(), o.callId(), output, o.status(), o.providerMetadata());
            }
            case ReasoningItem r -> {
                // Summary and content both use the REASONING surface. A reasoning item has no
                // role, tool name or call id.
                List<ContentPart> summary = visitParts(
                    r.summary(), itemPath + "/summary", RedactionSurface.REASONING, null, null, null, visitor);
                // A null content list stays null, so "absent" stays distinct from "empty".
                List<ContentPart> content = r.content() == null
                    ? null
                    : visitParts(r.content(), itemPath + "/content", RedactionSurface.REASONING,
                        null, null, null, visitor);
                // Encrypted content is carried over as it is and is never offered as a region.
                yield summary == r.summary() && content == r.content()
                    ? r
                    : new ReasoningItem(r.id(), summary, content, r.encryptedContent(), r.status(),
                        r.providerMetadata());
            }
            // No canonical text regions: references carry ids only, and hosted tool calls and
            // provider items keep their provider-shaped payloads untouched.
            case ItemReferenceItem ignored -> item;
            case HostedToolCallItem ignored -> item;
            case ProviderItem ignored -> item;
        };
    }

    private static FunctionCallOutputValue visitOutput(
        FunctionCallOutputValue value,
        String outputPath,
        @Nullable String toolName,
        @Nullable String callId,
        RegionVisitor visitor) {
        // A string output's path is the output field itself, for example /input/4/output. Parts
        // add /j/text, or /j/refusal, in visitParts.
        return switch (value) {
            case FunctionCallOutputValue.Text t -> {
                // asText() of a Text value is its string itself, so identity survives.
                String original = t.asText();
                String text = visitText(original, RedactionSurface.TOOL_OUTPUT, outputPath, null, toolName, callId,
                    visitor);
                // A changed string output is rewrapped through the factory as Text, so it never
                // turns into Parts.
                yield text == original ? t : FunctionCallOutputValue.of(text);
            }
            case FunctionCallOutputValue.Parts p -> {
                // Part paths sit directly under /output with no /content segment, for example
                // /input/4/output/1/text.
                List<ContentPart> parts = visitParts(
                    p.parts(), outputPath, RedactionSurface.TOOL_OUTPUT, null, toolName, callId, visitor);
                yield parts == p.parts() ? p : FunctionCallOutputValue.of(parts);
            }
        };
    }

    /** Visits each text-bearing part of a list; returns the same list when no part changed. */
    private static List<ContentPart> visitParts(
        List<ContentPart> parts,
        String listPath,
        RedactionSurface surface,
        @Nullable String role,
        @Nullable String toolName,
        @Nullable String callId,
        RegionVisitor visitor) {
        // Stays null until the first changed part, the same copy-on-first-change scheme as
        // visitItems.
        List<ContentPart> rebuilt = null;
        for (int j = 0; j < parts.size(); j++) {
            ContentPart part = parts.get(j);
            // Null for media and provider parts, which carry no region.
            String text = ContentPart.textOf(part);
            if (text == null) {
                continue;
            }
            // The path names the JSON field holding the text: "refusal" for a refusal, else "text".
            String field = part instanceof ContentPart.Refusal ? "refusal" : "text";
            // j counts all parts, media included, so the path holds the part's real position: in
            // [image, text] the text is at /1/text.
            String visited = visitText(text, surface, listPath + "/" + j + "/" + field, role, toolName, callId,
                visitor);
            if (visited != text) {
                if (rebuilt == null) {
                    rebuilt = new ArrayList<>(parts);
                }
                rebuilt.set(j, withText(part, visited));
            }
        }
        // The copy is made unmodifiable with List.copyOf, so a rebuilt item never holds a list
        // that can be changed.
        return rebuilt == null ? parts : List.copyOf(rebuilt);
    }

    /**
     * Offers one region to the visitor. Returns the visitor's text when it differs from the
     * original, otherwise the original instance, so callers can test for change by identity.
     */
    private static @Nullable String visitText(
        @Nullable String text,
        RedactionSurface surface,
        String orPath,
        @Nullable String role,
        @Nullable String toolName,
        @Nullable String callId,
        RegionVisitor visitor) {
        // Null and empty text return at once without calling the visitor. Such regions are never
        // reported, and rebuild cannot fill them even if a replacement exists for their path.
        if (text == null || text.isEmpty()) {
            return text;
        }
        String replacement = visitor.visit(new TextRegion(surface, orPath, text, role, toolName, callId));
        // An equal but separate string is mapped back to the original instance. A replacement
        // identical to the text therefore leaves the whole tree unchanged by identity.
        return replacement == null || replacement.equals(text) ? text : replacement;
    }

    /** Copy of a text-bearing part with its text replaced; every other field is kept. */
    private static ContentPart withText(ContentPart part, String text) {
        // Each case builds a fresh part of the same record type with the new text, keeping its
        // provider metadata.
        return switch (part) {
            case ContentPart.InputText p -> new ContentPart.InputText(text, p.providerMetadata());
            // Logprob tokens spell out the original text, so they would leak what was redacted;
            // they are dropped with it. Annotations are kept; their offsets refer to the original text.
            case ContentPart.OutputText p -> new ContentPart.OutputText(
                text, p.annotations(), null, p.providerMetadata());
            case ContentPart.Text p -> new ContentPart.Text(text, p.providerMetadata());
            case ContentPart.SummaryText p -> new ContentPart.SummaryText(text, p.providerMetadata());
            case ContentPart.ReasoningText p -> new ContentPart.ReasoningText(text, p.providerMetadata());
            // A refusal stays a refusal, so a later walk still reports it under the refusal field
            // name.
            case ContentPart.Refusal p -> new ContentPart.Refusal(text, p.providerMetadata());
            // Only parts that textOf reads are ever visited, so no other part reaches here.
            default -> throw new IllegalStateException("not a text-bearing content part: " + part.type());
        };
    }
}
