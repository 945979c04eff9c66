package io.elbetix.llmbridge4j.anthropic.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.model.Citation;
import io.elbetix.llmbridge4j.core.util.OpenWorldCargo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Shared parse/emit routine for Anthropic text-block {@code citations}.
 *
 * <p>Variant dispatch (native {@code type}; OR {@code Citation} sealed-interface
 * variant):
 * <ul>
 *   <li>{@code char_location} → {@link Citation.CharLocation}</li>
 *   <li>{@code page_location} → {@link Citation.PageLocation}</li>
 *   <li>{@code content_block_location} → {@link Citation.ContentBlockLocation}</li>
 *   <li>{@code search_result_location} → {@link Citation.SearchResultLocation}</li>
 *   <li>{@code web_search_result_location} → {@link Citation.WebSearchResultLocation}</li>
 * </ul>
 *
 * <p>{@link Citation.UrlCitation}, {@link Citation.FileCitation},
 * {@link Citation.FilePath} and {@link Citation.ContainerFileCitation} have no
 * Anthropic citation form and are never emitted.
 *
 * <p>Required-field policy:
 * <ul>
 *   <li>{@code type} and {@code cited_text} (every variant): if unusable, the
 *       citation is dropped wholesale.</li>
 *   <li>{@code char_location}: {@code document_index + start_char_index +
 *       end_char_index} are required; any absence drops the whole citation.</li>
 *   <li>{@code page_location} / {@code content_block_location}: same treatment
 *       for their respective required index fields.</li>
 *   <li>{@code search_result_location}: {@code search_result_index +
 *       start_block_index + end_block_index} required; absence drops.</li>
 *   <li>{@code web_search_result_location}: {@code url} required; absence drops.</li>
 * </ul>
 */
public final class AnthropicCitationHelper {

    private static final JsonNodeFactory JNF = JsonNodeFactory.instance;
    private static final String PROVIDER_ID = "anthropic";

    private AnthropicCitationHelper() {
    }

    /** Loss reason emitted when a citation block carries an unknown variant. */
    public static final String UNRECOGNIZED_CITATION_TYPE_REASON =
            "anthropic_unrecognized_citation_type";


    /**
     * Sweep every key on a citation object that isn't claimed by the active
     * variant's payload constructor (which has already {@code remove}'d the
     * claimed keys) into {@code providerMetadata} under {@code "anthropic:<key>"}.
     * Returns {@code null} when nothing remains.
     */
    private static @Nullable Map<String, JsonNode> sweepCitationRemainder(final ObjectNode oc) {
        return OpenWorldCargo.captureRemainder(oc, PROVIDER_ID + ":");
    }

    // --- Parse: native Anthropic citation object → POJO ---------------------

    /**
     * Parse a single native Anthropic citation object into the matching
     * {@link Citation} sealed-interface variant. Returns {@code null} on
     * required-field absence; for fidelity-loss reporting use the three-arg
     * overload.
     */
    public static @Nullable Citation parseCitation(final JsonNode c) {
        return parseCitation(c, null, null);
    }

    /**
     * Same as {@link #parseCitation(JsonNode)} but with loss reporting.
     *
     * @param nativePointer RFC 6901 pointer to this citation object in the NATIVE
     *                      Anthropic body (e.g. {@code /content/0/citations/0}). Used
     *                      only to attribute losses; when null, field losses are
     *                      attributed under {@code /citation}.
     */
    public static @Nullable Citation parseCitation(
            final JsonNode c,
            final @Nullable String nativePointer,
            final @Nullable List<LossEvent> losses) {
        // A non-object element is dropped with no loss event, because there is no field to anchor
        // one to.
        if (!(c instanceof ObjectNode oc)) {
            return null;
        }
        // On the one-arg overload both losses and nativePointer are null, so readers still run but
        // losses are only attributed under /citation.
        final java.util.function.Consumer<LossEvent> sink =
                io.elbetix.llmbridge4j.anthropic.internal.AnthropicScalarReaders.collector(losses);
        // Returning here happens before any remove, so a dropped citation leaves the caller's node
        // untouched.
        final String type = AnthropicScalarReaders.requiredText(c, "type", path(nativePointer, "type"),
                "anthropic_citation_type_unusable_value", sink);
        if (type == null) {
            return null;
        }

        // Every variant carries cited_text as a required field. Absence drops
        // the citation wholesale.
        final String citedText = AnthropicScalarReaders.requiredText(c, "cited_text",
                path(nativePointer, "cited_text"), "anthropic_citation_cited_text_unusable_value", sink);
        // An unknown type lacking cited_text is dropped here under the cited_text reason, never
        // reaching the unrecognized-type branch.
        if (citedText == null) {
            return null;
        }

        // Each branch claims its variant's fields by removing them from the
        // citation object; remaining unknown keys are swept into providerMetadata.
        return switch (type) {
            // All reads come before any remove, so a citation failing its required check leaves
            // the caller's node untouched. On success, the claimed keys are removed from the
            // caller's node itself.
            case "char_location" -> {
                final Integer di = integer(c, "document_index", nativePointer, sink);
                final String dt = text(c, "document_title", nativePointer, sink);
                final Integer sci = integer(c, "start_char_index", nativePointer, sink);
                final Integer eci = integer(c, "end_char_index", nativePointer, sink);
                if (di == null || sci == null || eci == null) {
                    yield null;
                }
                // document_title is removed even when absent or unusable, so it is never swept
                // into metadata as anthropic:document_title.
                oc.remove("type");
                oc.remove("cited_text");
                oc.remove("document_index");
                oc.remove("document_title");
                oc.remove("start_char_index");
                oc.remove("end_char_index");
                // The sweep must run after the removes, or claimed keys would also land in
                // providerMetadata and be written twice on emit.
                yield new Citation.CharLocation(di, dt, sci, eci, citedText, sweepCitationRemainder(oc));
            }
            case "page_location" -> {
                final Integer di = integer(c, "document_index", nativePointer, sink);
                final String dt = text(c, "document_title", nativePointer, sink);
                final Integer spn = integer(c, "start_page_number", nativePointer, sink);
                final Integer epn = integer(c, "end_page_number", nativePointer, sink);
                if (di == null || spn == null || epn == null) {
                    yield null;
                }
                oc.remove("type");
                oc.remove("cited_text");
                oc.remove("document_index");
                oc.remove("document_title");
                oc.remove("start_page_number");
                oc.remove("end_page_number");
                yield new Citation.PageLocation(di, dt, spn, epn, citedText, sweepCitationRemainder(oc));
            }
            case "content_block_location" -> {
                final Integer di = integer(c, "document_index", nativePointer, sink);
                final String dt = text(c, "document_title", nativePointer, sink);
                final Integer sbi = integer(c, "start_block_index", nativePointer, sink);
                final Integer ebi = integer(c, "end_block_index", nativePointer, sink);
                if (di == null || sbi == null || ebi == null) {
                    yield null;
                }
                oc.remove("type");
                oc.remove("cited_text");
                oc.remove("document_index");
                oc.remove("document_title");
                oc.remove("start_block_index");
                oc.remove("end_block_index");
                yield new Citation.ContentBlockLocation(di, dt, sbi, ebi, citedText, sweepCitationRemainder(oc));
            }
            case "search_result_location" -> {
                // Only the three indices are required here; source and title may be null.
                final String source = text(c, "source", nativePointer, sink);
                final String title = text(c, "title", nativePointer, sink);
                final Integer sri = integer(c, "search_result_index", nativePointer, sink);
                final Integer sbi = integer(c, "start_block_index", nativePointer, sink);
                final Integer ebi = integer(c, "end_block_index", nativePointer, sink);
                if (sri == null || sbi == null || ebi == null) {
                    yield null;
                }
                oc.remove("type");
                oc.remove("cited_text");
                oc.remove("source");
                oc.remove("title");
                oc.remove("search_result_index");
                oc.remove("start_block_index");
                oc.remove("end_block_index");
                yield new Citation.SearchResultLocation(source, title, sri, sbi, ebi, citedText, sweepCitationRemainder(oc));
            }
            case "web_search_result_location" -> {
                final String url = text(c, "url", nativePointer, sink);
                final String title = text(c, "title", nativePointer, sink);
                // encrypted_index is optional and kept as an uninterpreted string.
                final String encIdx = text(c, "encrypted_index", nativePointer, sink);
                if (url == null) {
                    yield null;
                }
                oc.remove("type");
                oc.remove("cited_text");
                oc.remove("url");
                oc.remove("title");
                oc.remove("encrypted_index");
                yield new Citation.WebSearchResultLocation(url, title, encIdx, citedText, sweepCitationRemainder(oc));
            }
            // The loss is recorded only when both a list and a pointer were supplied, so the
            // one-arg overload drops unknown types silently.
            default -> {
                // Unknown variant: drop with a loss anchored at the citation's
                // native pointer.
                if (losses != null && nativePointer != null) {
                    losses.add(LossEvent.droppedAt(
                            PROVIDER_ID, nativePointer, UNRECOGNIZED_CITATION_TYPE_REASON,
                            c, PathDomain.NATIVE_SOURCE, Phase.INGEST, nativePointer));
                }
                yield null;
            }
        };
    }

    // --- Scalar readers ------------------------------------------------------

    private static @Nullable String text(final JsonNode owner, final String field,
                                         final @Nullable String base, final Consumer<LossEvent> sink) {
        // The reason is built from the field name, for example
        // anthropic_citation_url_unusable_value.
        return AnthropicScalarReaders.text(owner, field, path(base, field),
                "anthropic_citation_" + field + "_unusable_value", sink);
    }

    private static @Nullable Integer integer(final JsonNode owner, final String field,
                                             final @Nullable String base, final Consumer<LossEvent> sink) {
        // Every integer read here is one a variant requires; a null result drops the whole
        // citation in the caller.
        return AnthropicScalarReaders.requiredI32(owner, field, path(base, field),
                "anthropic_citation_" + field + "_unusable_value", sink);
    }

    private static String path(final @Nullable String base, final String field) {
        // With base /content/0/citations/2 and field type this gives /content/0/citations/2/type.
        // With a null base it gives /citation/type.
        return (base == null ? "/citation" : base) + "/" + field;
    }

    /**
     * Walks a content block's native {@code citations} JSON array into OR
     * {@link Citation} list. Returns {@code null} when the input is absent or
     * empty, or when no citation survives parsing (caller attaches nothing).
     *
     * @param nativePointerBase RFC 6901 pointer to the {@code citations}
     *                          array in the native Anthropic body (e.g.
     *                          {@code /content/0/citations}). Per-citation
     *                          pointers are derived as
     *                          {@code nativePointerBase + "/" + index}.
     */
    public static @Nullable List<Citation> parseCitations(
            final JsonNode citationsNode,
            final String nativePointerBase,
            final List<LossEvent> losses) {
        // Null, non-array and empty input all yield null with no loss recorded.
        if (citationsNode == null || !citationsNode.isArray() || citationsNode.isEmpty()) {
            return null;
        }
        final List<Citation> result = new ArrayList<>();
        int ordinal = 0;
        for (final JsonNode c : citationsNode) {
            // The ordinal counts input positions, including dropped ones. If element 0 is dropped,
            // element 1 is still reported at .../citations/1.
            final String pointer = nativePointerBase + "/" + ordinal;
            ordinal++;
            final Citation parsed = parseCitation(c, pointer, losses);
            if (parsed != null) {
                result.add(parsed);
            }
        }
        // Null rather than an empty list, so the caller attaches no citations field.
        return result.isEmpty() ? null : result;
    }

    // --- Emit: POJO → native Anthropic citation objects ---------------------

    /**
     * Emits an OR {@link Citation} list back to native Anthropic citation
     * objects. Caller attaches the resulting array to the emitted
     * content-block node.
     *
     * @param nativePointerBase RFC 6901 pointer to the citations array in
     *                          the emitted body. Per-citation pointers
     *                          append the post-drop element index.
     */
    public static ArrayNode emitCitations(
            final List<Citation> citations,
            final String nativePointerBase,
            final List<LossEvent> losses) {
        final ArrayNode arr = JNF.arrayNode();
        for (final Citation c : citations) {
            // The pointer uses arr.size(), the post-drop index. If the first citation has no
            // Anthropic form, the second is reported at .../0.
            final ObjectNode emitted = emitCitation(c, nativePointerBase + "/" + arr.size(), losses);
            if (emitted != null) {
                arr.add(emitted);
            }
        }
        return arr;
    }

    static @Nullable ObjectNode emitCitation(
            final Citation c,
            final String nativePointerBase,
            final List<LossEvent> losses) {
        // Variants with no Anthropic form return null here and are skipped without a loss event.
        final ObjectNode emitted = buildCitation(c);
        if (emitted != null) {
            // Swept provider metadata is layered on only after the typed fields are written, and
            // only for a built node.
            io.elbetix.llmbridge4j.anthropic.internal.AnthropicBlockMetadata
                    .restoreRemainder(c.providerMetadata(), emitted, nativePointerBase, losses);
        }
        return emitted;
    }


    private static @Nullable ObjectNode buildCitation(final Citation c) {
        // No default branch; because Citation is sealed, adding a variant fails compilation until
        // it is handled here.
        return switch (c) {
            case Citation.CharLocation cl -> {
                final ObjectNode n = JNF.objectNode();
                n.put("type", "char_location");
                n.put("cited_text", cl.citedText());
                n.put("document_index", cl.documentIndex());
                // An absent title is omitted rather than written as JSON null, matching parse,
                // where it is optional.
                if (cl.documentTitle() != null) {
                    n.put("document_title", cl.documentTitle());
                }
                n.put("start_char_index", cl.startCharIndex());
                n.put("end_char_index", cl.endCharIndex());
                yield n;
            }
            case Citation.PageLocation pl -> {
                final ObjectNode n = JNF.objectNode();
                n.put("type", "page_location");
                n.put("cited_text", pl.citedText());
                n.put("document_index", pl.documentIndex());
                if (pl.documentTitle() != null) {
                    n.put("document_title", pl.documentTitle());
                }
                n.put("start_page_number", pl.startPageNumber());
                n.put("end_page_number", pl.endPageNumber());
                yield n;
            }
            case Citation.ContentBlockLocation cbl -> {
                final ObjectNode n = JNF.objectNode();
                n.put("type", "content_block_location");
                n.put("cited_text", cbl.citedText());
                n.put("document_index", cbl.documentIndex());
                if (cbl.documentTitle() != null) {
                    n.put("document_title", cbl.documentTitle());
                }
                n.put("start_block_index", cbl.startBlockIndex());
                n.put("end_block_index", cbl.endBlockIndex());
                yield n;
            }
            case Citation.SearchResultLocation srl -> {
                final ObjectNode n = JNF.objectNode();
                n.put("type", "search_result_location");
                n.put("cited_text", srl.citedText());
                if (srl.source() != null) {
                    n.put("source", srl.source());
                }
                if (srl.title() != null) {
                    n.put("title", srl.title());
                }
                n.put("search_result_index", srl.searchResultIndex());
                n.put("start_block_index", srl.startBlockIndex());
                n.put("end_block_index", srl.endBlockIndex());
                yield n;
            }
            case Citation.WebSearchResultLocation wsrl -> {
                final ObjectNode n = JNF.objectNode();
                n.put("type", "web_search_result_location");
                n.put("cited_text", wsrl.citedText());
                n.put("url", wsrl.url());
                if (wsrl.title() != null) {
                    n.put("title", wsrl.title());
                }
                if (wsrl.encryptedIndex() != null) {
                    n.put("encrypted_index", wsrl.encryptedIndex());
                }
                yield n;
            }
            // These four yield null, so emitCitations leaves them out of the array.
            case Citation.UrlCitation ignored -> null;
            case Citation.FileCitation ignored -> null;
            case Citation.FilePath ignored -> null;
            case Citation.ContainerFileCitation ignored -> null;
        };
    }
}
