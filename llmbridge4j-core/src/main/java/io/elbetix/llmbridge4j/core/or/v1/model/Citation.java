/*
 * Models the source citations a provider can attach to output as one sealed interface with a
 * nested record per JSON "type" value. Jackson reads the "type" property to choose the record when
 * deserializing, and writes the registered name back when serializing. Each record's type()
 * returns the same string as its registration, so code holding a Citation can branch on type() or
 * on the record class. Each compact constructor passes non-null providerMetadata through
 * MetadataCarrier.orderedCopy and keeps null as null. The three static factories are shortcuts for
 * the document-location records and leave the metadata unset.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A source citation from the provider.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type",
        visible = true)
@JsonSubTypes({
    // Each name here must equal the string the matching record's type() returns. If it differs, a
    // value that is serialized and read back can resolve to another record or fail to resolve at
    // all.
    @JsonSubTypes.Type(value = Citation.UrlCitation.class, name = "url_citation"),
    @JsonSubTypes.Type(value = Citation.FileCitation.class, name = "file_citation"),
    @JsonSubTypes.Type(value = Citation.FilePath.class, name = "file_path"),
    @JsonSubTypes.Type(value = Citation.ContainerFileCitation.class, name = "container_file_citation"),
    @JsonSubTypes.Type(value = Citation.CharLocation.class, name = "char_location"),
    @JsonSubTypes.Type(value = Citation.PageLocation.class, name = "page_location"),
    @JsonSubTypes.Type(value = Citation.ContentBlockLocation.class, name = "content_block_location"),
    @JsonSubTypes.Type(value = Citation.SearchResultLocation.class, name = "search_result_location"),
    @JsonSubTypes.Type(value = Citation.WebSearchResultLocation.class, name = "web_search_result_location")
})
public sealed interface Citation extends MetadataCarrier {

    // Returns the discriminator constant of the concrete record. It is not a record component, so
    // the value never comes from the JSON input.
    String type();

    // Passes null metadata, so the compact constructor skips orderedCopy and providerMetadata()
    // stays null rather than empty.
    static CharLocation charLocation(int documentIndex, @Nullable String documentTitle,
                                     int startCharIndex, int endCharIndex, String citedText) {
        return new CharLocation(documentIndex, documentTitle, startCharIndex, endCharIndex, citedText, null);
    }

    // Like charLocation, but the range is counted in pages: startPageNumber and endPageNumber are
    // stored as given, with no check that start is at most end.
    static PageLocation pageLocation(int documentIndex, @Nullable String documentTitle,
                                     int startPageNumber, int endPageNumber, String citedText) {
        return new PageLocation(documentIndex, documentTitle, startPageNumber, endPageNumber, citedText, null);
    }

    // Builds a ContentBlockLocation whose range counts content blocks instead of characters or
    // pages, again with null metadata.
    static ContentBlockLocation contentBlockLocation(int documentIndex, @Nullable String documentTitle,
                                                     int startBlockIndex, int endBlockIndex, String citedText) {
        return new ContentBlockLocation(documentIndex, documentTitle, startBlockIndex, endBlockIndex, citedText, null);
    }

    // A citation pointing at a URL, with a start_index and end_index pair and an optional title.
    // Neither index is validated.
    record UrlCitation(
            @JsonProperty("start_index") int startIndex,
            @JsonProperty("end_index") int endIndex,
            String url,
            @Nullable String title,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements Citation {

        public UrlCitation {
            // The null check comes first because orderedCopy is only ever handed a non-null map.
            // Missing metadata therefore stays null rather than turning into an empty map.
            providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        public String type() {
            return "url_citation";
        }
    }

    // Refers to a file by file_id with an optional filename and a single index instead of a range.
    record FileCitation(
            @JsonProperty("file_id") String fileId,
            @Nullable String filename,
            int index,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements Citation {

        public FileCitation {
            providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        public String type() {
            return "file_citation";
        }
    }

    // Carries only a file_id and an index, with no filename, unlike FileCitation.
    record FilePath(
            @JsonProperty("file_id") String fileId,
            int index,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements Citation {

        public FilePath {
            providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        public String type() {
            return "file_path";
        }
    }

    // Combines the start/end index pair used by UrlCitation with a container_id and file_id, so a
    // file is located both by container and by id.
    record ContainerFileCitation(
            @JsonProperty("start_index") int startIndex,
            @JsonProperty("end_index") int endIndex,
            @JsonProperty("container_id") String containerId,
            @JsonProperty("file_id") String fileId,
            @Nullable String filename,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements Citation {

        public ContainerFileCitation {
            providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        public String type() {
            return "container_file_citation";
        }
    }

    // The first of three document-location records sharing document_index, document_title and
    // cited_text. They differ only in the unit of the start/end pair: characters here, pages in
    // PageLocation, blocks in ContentBlockLocation.
    record CharLocation(
            @JsonProperty("document_index") int documentIndex,
            @JsonProperty("document_title") @Nullable String documentTitle,
            @JsonProperty("start_char_index") int startCharIndex,
            @JsonProperty("end_char_index") int endCharIndex,
            @JsonProperty("cited_text") String citedText,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements Citation {

        public CharLocation {
            providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        public String type() {
            return "char_location";
        }
    }

    // For example, pageLocation(0, null, 3, 5, "text") yields a PageLocation with startPageNumber
    // 3, endPageNumber 5 and null metadata.
    record PageLocation(
            @JsonProperty("document_index") int documentIndex,
            @JsonProperty("document_title") @Nullable String documentTitle,
            @JsonProperty("start_page_number") int startPageNumber,
            @JsonProperty("end_page_number") int endPageNumber,
            @JsonProperty("cited_text") String citedText,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements Citation {

        public PageLocation {
            providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        public String type() {
            return "page_location";
        }
    }

    // Uses the same start_block_index and end_block_index JSON names as SearchResultLocation, so
    // the two differ in JSON only by their other fields and the type property.
    record ContentBlockLocation(
            @JsonProperty("document_index") int documentIndex,
            @JsonProperty("document_title") @Nullable String documentTitle,
            @JsonProperty("start_block_index") int startBlockIndex,
            @JsonProperty("end_block_index") int endBlockIndex,
            @JsonProperty("cited_text") String citedText,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements Citation {

        public ContentBlockLocation {
            providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        public String type() {
            return "content_block_location";
        }
    }

    // Locates cited text by search_result_index plus a block range inside that result. Source and
    // title are both optional.
    record SearchResultLocation(
            @Nullable String source,
            @Nullable String title,
            @JsonProperty("search_result_index") int searchResultIndex,
            @JsonProperty("start_block_index") int startBlockIndex,
            @JsonProperty("end_block_index") int endBlockIndex,
            @JsonProperty("cited_text") String citedText,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements Citation {

        public SearchResultLocation {
            providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        public String type() {
            return "search_result_location";
        }
    }

    // A web search citation keyed by url. encryptedIndex is kept as an opaque nullable string and
    // is never read or interpreted in this code.
    record WebSearchResultLocation(
            String url,
            @Nullable String title,
            @JsonProperty("encrypted_index") @Nullable String encryptedIndex,
            @JsonProperty("cited_text") String citedText,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata) implements Citation {

        public WebSearchResultLocation {
            providerMetadata = providerMetadata == null ? null : MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        public String type() {
            return "web_search_result_location";
        }
    }
}
