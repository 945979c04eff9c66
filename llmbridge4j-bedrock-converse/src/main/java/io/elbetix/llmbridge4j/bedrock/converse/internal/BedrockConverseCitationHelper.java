package io.elbetix.llmbridge4j.bedrock.converse.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.model.Citation;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps Bedrock Converse citations to and from canonical {@link Citation}s. Only
 * {@code documentChar} and {@code documentPage} locations have a canonical variant; every
 * other citation is reported as unmapped or unmappable.
 */
public final class BedrockConverseCitationHelper {

    private static final com.fasterxml.jackson.databind.node.JsonNodeFactory JNF = JsonNodeFactory.instance;

    private BedrockConverseCitationHelper() {}

    /**
     * Parses a single Bedrock citation object, or {@code null} when its location is absent,
     * incomplete or of an unsupported kind.
     */
    static Citation parseCitation(JsonNode c) {
        // This convenience overload discards every loss it records.
        return parseCitation(c, "/output/citations", new ArrayList<>());
    }

    /**
     * Parses a Bedrock {@code citations} array into {@link Citation}s, or {@code null} when none
     * parse. Unusable values are recorded as dropped losses.
     */
    public static List<Citation> parseCitations(JsonNode citationsNode) {
        return parseCitations(citationsNode, "/output/citations", new ArrayList<>());
    }

    public static List<Citation> parseCitations(JsonNode citationsNode, String base, List<LossEvent> losses) {
        // A null node returns null with no loss, and an empty array also returns null with no
        // loss. Only a non-array value records one.
        if (citationsNode == null) {
            return null;
        }
        if (!citationsNode.isArray()) {
            drop(citationsNode, base, "citations", losses);
            return null;
        }
        if (citationsNode.isEmpty()) {
            return null;
        }
        List<Citation> result = new ArrayList<>();
        for (int i = 0; i < citationsNode.size(); i++) {
            JsonNode member = citationsNode.get(i);
            // A bad member is recorded and skipped, and parsing continues with the next index.
            if (!member.isObject()) {
                drop(member, base + "/" + i, "citation_member", losses);
                continue;
            }
            Citation parsed = parseCitation(member, base + "/" + i, losses);
            if (parsed != null) {
                result.add(parsed);
            }
        }
        // Returns null, never an empty list, when nothing parsed.
        return result.isEmpty() ? null : result;
    }

    private static Citation parseCitation(JsonNode c, String base, List<LossEvent> losses) {
        // Title and sourceContent are read before the location check. Their losses are recorded
        // even when the citation is later discarded.
        String title = text(c.get("title"), base + "/title", "citation_title", losses);
        String citedText = firstSourceText(c.get("sourceContent"), base + "/sourceContent", losses);
        JsonNode location = c.get("location");
        // A missing location discards the citation without a loss. unmappedLocationCount counts
        // such members instead.
        if (location == null) {
            return null;
        }
        // documentChar is checked first. When both kinds are present, documentPage is ignored.
        if (location.has("documentChar")) {
            JsonNode dc = location.get("documentChar");
            Integer documentIndex = integer(
                    dc.get("documentIndex"), base + "/location/documentChar/documentIndex", "citation_document_index", losses);
            Integer start = integer(dc.get("start"), base + "/location/documentChar/start", "citation_start", losses);
            Integer end = integer(dc.get("end"), base + "/location/documentChar/end", "citation_end", losses);
            // citedText is required. A citation with no usable sourceContent text is discarded
            // even when its location is complete.
            if (documentIndex == null || start == null || end == null || citedText == null) {
                return null; // incomplete or unusable location
            }
            return Citation.charLocation(documentIndex, title, start, end, citedText);
        }
        if (location.has("documentPage")) {
            JsonNode dp = location.get("documentPage");
            Integer documentIndex = integer(
                    dp.get("documentIndex"), base + "/location/documentPage/documentIndex", "citation_document_index", losses);
            Integer start = integer(dp.get("start"), base + "/location/documentPage/start", "citation_start", losses);
            Integer end = integer(dp.get("end"), base + "/location/documentPage/end", "citation_end", losses);
            if (documentIndex == null || start == null || end == null || citedText == null) {
                return null;
            }
            return Citation.pageLocation(documentIndex, title, start, end, citedText);
        }
        // Other location kinds have no canonical Citation variant.
        return null;
    }

    /** First usable {@code sourceContent[].text}, the cited passage. */
    private static String firstSourceText(JsonNode sourceContent, String base, List<LossEvent> losses) {
        if (sourceContent == null) {
            return null;
        }
        if (!sourceContent.isArray()) {
            drop(sourceContent, base, "citation_source_content", losses);
            return null;
        }
        // The first textual entry wins and later entries are not inspected. Only malformed entries
        // seen before it record losses.
        for (int i = 0; i < sourceContent.size(); i++) {
            JsonNode sc = sourceContent.get(i);
            if (!sc.isObject()) {
                drop(sc, base + "/" + i, "citation_source_content_member", losses);
                continue;
            }
            JsonNode t = sc.get("text");
            if (t != null) {
                String value = text(t, base + "/" + i + "/text", "citation_source_text", losses);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Number of citation objects whose {@code location} is absent or is neither
     * {@code documentChar} nor {@code documentPage}; those map to no canonical variant.
     */
    public static long unmappedLocationCount(JsonNode citationsNode) {
        // Non-object members are not counted here; parseCitations records them as dropped.
        if (citationsNode == null || !citationsNode.isArray()) {
            return 0;
        }
        long n = 0;
        for (JsonNode c : citationsNode) {
            if (!c.isObject()) {
                continue;
            }
            JsonNode location = c.get("location");
            // Only the location kind is checked. An incomplete documentChar or documentPage counts
            // as mapped even though parseCitation returns null for it.
            if (location != null && (location.has("documentChar") || location.has("documentPage"))) {
                continue;
            }
            n++;
        }
        return n;
    }

    /**
     * Concatenates the usable {@code text} leaves of a Bedrock {@code citationsContent.content[]}
     * array in order. Returns {@code null} when the array is absent or malformed, or when it holds
     * no usable text.
     */
    public static String joinGeneratedText(JsonNode contentNode) {
        return joinGeneratedText(contentNode, "/output/citations/content", new ArrayList<>());
    }

    public static String joinGeneratedText(JsonNode contentNode, String base, List<LossEvent> losses) {
        if (contentNode == null) {
            return null;
        }
        if (!contentNode.isArray()) {
            drop(contentNode, base, "citation_content", losses);
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Tracks whether any textual leaf was seen. For example, [{"text":""}] gives "" while [{}]
        // gives null.
        boolean validText = false;
        for (int i = 0; i < contentNode.size(); i++) {
            JsonNode g = contentNode.get(i);
            if (!g.isObject()) {
                drop(g, base + "/" + i, "citation_content_member", losses);
                continue;
            }
            JsonNode textNode = g.get("text");
            if (textNode != null) {
                String t = text(textNode, base + "/" + i + "/text", "citation_content_text", losses);
                if (t == null) {
                    continue;
                }
                validText = true;
                sb.append(t);
            }
        }
        // Distinguish "no usable text" (null) from real empty text ("").
        return validText ? sb.toString() : null;
    }

    private static String text(JsonNode node, String path, String stem, List<LossEvent> losses) {
        if (node == null) {
            return null;
        }
        if (node.isTextual()) {
            return node.textValue();
        }
        drop(node, path, stem, losses);
        return null;
    }

    private static Integer integer(JsonNode node, String path, String stem, List<LossEvent> losses) {
        if (node == null) {
            return null;
        }
        // Values that fail this check are dropped with a loss rather than truncated by intValue.
        if (JsonNumbers.isRepresentableAsInt(node)) {
            return node.intValue();
        }
        drop(node, path, stem, losses);
        return null;
    }

    private static void drop(JsonNode node, String path, String stem, List<LossEvent> losses) {
        // Parse losses are NATIVE_SOURCE at INGEST. The stem "citation_start" yields reason
        // "bedrock_converse_citation_start_unusable_value".
        losses.add(LossEvent.dropped(
                "bedrock-converse", path, "bedrock_converse_" + stem + "_unusable_value", node, PathDomain.NATIVE_SOURCE, Phase.INGEST));
    }

    /**
     * Build a {@code citationsContent} content block for {@code text} carrying every
     * {@link Citation.CharLocation}/{@link Citation.PageLocation} annotation, or {@code null}
     * when none map.
     */
    public static ObjectNode emitCitationsContent(String text, List<Citation> annotations) {
        ArrayNode citations = JNF.arrayNode();
        for (Citation a : annotations) {
            ObjectNode emitted = emitCitation(a);
            if (emitted != null) {
                citations.add(emitted);
            }
        }
        // Returns null rather than a block with an empty `citations` array.
        if (citations.isEmpty()) {
            return null;
        }
        // The content array carries the full text as a single entry.
        ObjectNode citationsContent = JNF.objectNode();
        citationsContent.set("citations", citations);
        ArrayNode content = JNF.arrayNode();
        // A null text becomes "", so `content` always holds exactly one text entry.
        content.add(JNF.objectNode().put("text", text == null ? "" : text));
        citationsContent.set("content", content);
        return (ObjectNode) JNF.objectNode().set("citationsContent", citationsContent);
    }

    /** Number of annotations that do NOT map to a Converse location family. */
    public static long unmappableCount(List<Citation> annotations) {
        if (annotations == null) {
            return 0;
        }
        // Counting through emitCitation keeps this figure in step with what emitCitationsContent
        // actually writes.
        return annotations.stream().filter(a -> emitCitation(a) == null).count();
    }

    /**
     * One {@code citationsContent.citations[]} entry, or {@code null} when the variant has no
     * Converse representation. CHAR → {@code documentChar}, PAGE → {@code documentPage}.
     */
    static ObjectNode emitCitation(Citation c) {
        // The default branch covers every Citation variant other than char and page locations.
        return switch (c) {
            case Citation.CharLocation cl -> {
                ObjectNode documentChar = JNF.objectNode();
                // This is the inverse of parseCitation. The round trip holds only when citedText
                // is non-null, because parsing requires sourceContent text.
                documentChar.put("documentIndex", cl.documentIndex());
                documentChar.put("start", cl.startCharIndex());
                documentChar.put("end", cl.endCharIndex());
                yield citation(cl.documentTitle(), cl.citedText(), JNF.objectNode().set("documentChar", documentChar));
            }
            case Citation.PageLocation pl -> {
                ObjectNode documentPage = JNF.objectNode();
                documentPage.put("documentIndex", pl.documentIndex());
                documentPage.put("start", pl.startPageNumber());
                documentPage.put("end", pl.endPageNumber());
                yield citation(pl.documentTitle(), pl.citedText(), JNF.objectNode().set("documentPage", documentPage));
            }
            default -> null; // no Converse equivalent
        };
    }

    private static ObjectNode citation(String title, String citedText, ObjectNode location) {
        ObjectNode citation = JNF.objectNode();
        // A null title or null cited text is omitted rather than written as JSON null.
        if (title != null) {
            citation.put("title", title);
        }
        if (citedText != null) {
            ArrayNode sourceContent = JNF.arrayNode();
            sourceContent.add(JNF.objectNode().put("text", citedText));
            citation.set("sourceContent", sourceContent);
        }
        citation.set("location", location);
        return citation;
    }
}
