/*
 * Models an item's content as a closed set of records, one per wire type, each carrying optional
 * provider_metadata. Writing goes through each record's accessors, and the non-component type()
 * supplies the discriminator. Reading goes the other way: the resolver picks a record from the
 * type string, and a custom deserializer handles provider-specific parts. textOf gives callers one
 * way to pull text from any part without matching every record.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import io.elbetix.llmbridge4j.core.internal.jackson.ContentPartTypeIdResolver;
import io.elbetix.llmbridge4j.core.internal.jackson.ProviderContentPartDeserializer;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * One part of an item's content. The {@code type} discriminator goes through
 * {@link ContentPartTypeIdResolver}: the twelve fixed types map to their records, and any other type
 * with a {@code provider:subtype} separator becomes a {@link ProviderContentPart}. Each record
 * writes its own {@code type}, and the type stays visible so that ProviderContentPart can split it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true)
@JsonTypeIdResolver(ContentPartTypeIdResolver.class)
public sealed interface ContentPart extends MetadataCarrier
        permits ContentPart.InputText, ContentPart.OutputText, ContentPart.Text, ContentPart.SummaryText,
                ContentPart.ReasoningText, ContentPart.Refusal, ContentPart.InputImage, ContentPart.InputAudio,
                ContentPart.InputFile, ContentPart.InputVideo, ContentPart.OutputAudio, ContentPart.OutputImage,
                ContentPart.ProviderContentPart {

    /** Wire {@code type} discriminator. */
    String type();

    /**
     * The text of a text-bearing part (the refusal text for a Refusal), or null for a media or
     * provider part.
     */
    static @Nullable String textOf(ContentPart part) {
        // The switch covers only the six text-bearing records; default sends media records and
        // ProviderContentPart to null. A text-bearing record added to permits must also be added
        // here, or its text reads as null. For example, a Refusal with refusal "no" yields "no".
        return switch (part) {
            case InputText p -> p.text();
            case OutputText p -> p.text();
            case Text p -> p.text();
            case SummaryText p -> p.text();
            case ReasoningText p -> p.text();
            case Refusal p -> p.refusal();
            default -> null;
        };
    }

    /** Text the caller sends. */
    record InputText(
            String text,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements ContentPart {

        /**
         * Every record passes providerMetadata through MetadataCarrier.orderedCopy in its compact
         * constructor; the stored value is whatever that call returns, and the accessor hands back
         * exactly that.
         */
        public InputText {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        @JsonProperty("type")
        public String type() {
            return "input_text";
        }

        /**
         * The explicit accessor carries the snake_case name, so the key written matches the one
         * the constructor parameter reads.
         */
        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    /** Text the model wrote. Null annotations or logprobs stay null, so "absent" stays distinct from "empty". */
    record OutputText(
            String text,
            @Nullable List<Citation> annotations,
            @Nullable List<LogProb> logprobs,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements ContentPart {

        /**
         * List.copyOf makes a present list unmodifiable and throws on a null element; the null
         * check keeps it from being called on an absent list, which it would reject.
         */
        public OutputText {
            annotations = annotations == null ? null : List.copyOf(annotations);
            logprobs = logprobs == null ? null : List.copyOf(logprobs);
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        @JsonProperty("type")
        public String type() {
            return "output_text";
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    /** Text with no input or output side, such as a tool result's text. */
    record Text(
            String text,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements ContentPart {

        public Text {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        @JsonProperty("type")
        public String type() {
            return "text";
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    /** One part of a reasoning summary. */
    record SummaryText(
            String text,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements ContentPart {

        public SummaryText {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        @JsonProperty("type")
        public String type() {
            return "summary_text";
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    /** Raw reasoning text. */
    record ReasoningText(
            String text,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements ContentPart {

        public ReasoningText {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        @JsonProperty("type")
        public String type() {
            return "reasoning_text";
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    /** The model's refusal; its text sits under {@code refusal}. */
    record Refusal(
            String refusal,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements ContentPart {

        /**
         * Unlike the other text parts, the text component is named refusal, so the JSON key is
         * refusal and textOf reads p.refusal().
         */
        public Refusal {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        @JsonProperty("type")
        public String type() {
            return "refusal";
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    /** An image by URL or data URL. */
    record InputImage(
            @Nullable String url,
            @Nullable String detail,
            @JsonProperty("media_type") @Nullable String mediaType,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements ContentPart {

        /**
         * Only providerMetadata is normalised here; url, detail and mediaType are stored as given,
         * and none of them has to be set.
         */
        public InputImage {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        @JsonProperty("type")
        public String type() {
            return "input_image";
        }

        /**
         * media_type gets its own annotated accessor like provider_metadata, so the written key is
         * snake_case, while url and detail keep their plain names.
         */
        @JsonProperty("media_type")
        public @Nullable String mediaType() {
            return mediaType;
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    /** Base64 audio and its format, e.g. {@code wav}. */
    record InputAudio(
            String data,
            @Nullable String format,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements ContentPart {

        public InputAudio {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        @JsonProperty("type")
        public String type() {
            return "input_audio";
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    /** A document by URL, data URL or provider file id. */
    record InputFile(
            @Nullable String url,
            @JsonProperty("media_type") @Nullable String mediaType,
            @Nullable String filename,
            @JsonProperty("file_id") @Nullable String fileId,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements ContentPart {

        /**
         * As in the other media records, only providerMetadata is normalised; url, filename and
         * fileId are stored exactly as given.
         */
        public InputFile {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        @JsonProperty("type")
        public String type() {
            return "input_file";
        }

        @JsonProperty("media_type")
        public @Nullable String mediaType() {
            return mediaType;
        }

        @JsonProperty("file_id")
        public @Nullable String fileId() {
            return fileId;
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    /** A video, optionally clipped by offsets and sampled at fps. */
    record InputVideo(
            @Nullable String url,
            @JsonProperty("media_type") @Nullable String mediaType,
            @JsonProperty("start_offset") @Nullable String startOffset,
            @JsonProperty("end_offset") @Nullable String endOffset,
            @Nullable BigDecimal fps,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements ContentPart {

        /**
         * fps is held as a BigDecimal, so this record never rounds it through a double; the
         * offsets stay strings and are not parsed here.
         */
        public InputVideo {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        @JsonProperty("type")
        public String type() {
            return "input_video";
        }

        @JsonProperty("media_type")
        public @Nullable String mediaType() {
            return mediaType;
        }

        @JsonProperty("start_offset")
        public @Nullable String startOffset() {
            return startOffset;
        }

        @JsonProperty("end_offset")
        public @Nullable String endOffset() {
            return endOffset;
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    /** Audio the model produced, with its transcript when known. */
    record OutputAudio(
            @Nullable String id,
            @JsonProperty("expires_at") @Nullable Long expiresAt,
            @Nullable String data,
            @Nullable String transcript,
            @Nullable String format,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements ContentPart {

        public OutputAudio {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        @JsonProperty("type")
        public String type() {
            return "output_audio";
        }

        /**
         * expiresAt is a boxed Long, so a missing expires_at stays null instead of becoming 0.
         */
        @JsonProperty("expires_at")
        public @Nullable Long expiresAt() {
            return expiresAt;
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    /** An image the model produced, by URL or base64 data. */
    record OutputImage(
            @Nullable String url,
            @Nullable String data,
            @JsonProperty("media_type") @Nullable String mediaType,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements ContentPart {

        /**
         * Like InputImage, the image can arrive by url or by base64 data; the record stores both
         * as given without choosing between them.
         */
        public OutputImage {
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        @JsonProperty("type")
        public String type() {
            return "output_image";
        }

        @JsonProperty("media_type")
        public @Nullable String mediaType() {
            return mediaType;
        }

        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }

    /**
     * Part for a type defined by one provider, e.g. {@code "anthropic:thinking"}. Its data entries
     * are written as top-level fields beside {@code type}; reading goes through
     * {@link ProviderContentPartDeserializer}.
     */
    @JsonDeserialize(using = ProviderContentPartDeserializer.class)
    record ProviderContentPart(
            @JsonIgnore String provider,
            @JsonIgnore String subtype,
            @JsonIgnore Map<String, JsonNode> data,
            @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements ContentPart {

        /**
         * provider and subtype must be non-null because type() joins them. A null data map becomes
         * Map.of() instead of being handed to orderedCopy, so anyProperties has a map to write.
         */
        public ProviderContentPart {
            Objects.requireNonNull(provider, "provider");
            Objects.requireNonNull(subtype, "subtype");
            data = data == null ? Map.of() : MetadataCarrier.orderedCopy(data);
            providerMetadata = MetadataCarrier.orderedCopy(providerMetadata);
        }

        @Override
        @JsonProperty("type")
        public String type() {
            // The written discriminator is rebuilt from its two parts: provider "anthropic" and
            // subtype "thinking" give "anthropic:thinking".
            return provider + ":" + subtype;
        }

        @JsonAnyGetter
        public Map<String, JsonNode> anyProperties() {
            return data;
        }

        @JsonIgnore
        public String provider() {
            return provider;
        }

        @JsonIgnore
        public String subtype() {
            return subtype;
        }

        @JsonIgnore
        public Map<String, JsonNode> data() {
            return data;
        }

        /**
         * provider_metadata is written as a named field, as in the other records, so it sits
         * beside the spread-out data entries.
         */
        @Override
        @JsonProperty("provider_metadata")
        public @Nullable Map<String, JsonNode> providerMetadata() {
            return providerMetadata;
        }
    }
}
