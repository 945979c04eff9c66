/*
 * Defines the closed set of events a streamed OpenResponses generation emits, and how Jackson maps
 * each one to and from JSON by the string in its "event" property. Lifecycle events wrap a whole
 * LlmResponse, output-item events wrap an Item with its output index, and the other records
 * describe incremental pieces addressed by item id, output index and a content, summary or
 * annotation index. Paired delta and done records carry a fragment and a final string
 * respectively. The two carrier interfaces give a uniform map operation, so code can rewrite the
 * embedded response or item without switching over every concrete record.
 */
package io.elbetix.llmbridge4j.core.or.v1.event;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.or.v1.model.Citation;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.ErrorPayload;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;

import java.util.Map;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * The event union emitted during OpenResponses streaming generation.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "event")
@JsonSubTypes({
    // Each name is the value Jackson writes to and reads from the "event" property and must match
    // the record's @JsonTypeName. An incoming name not listed here cannot be resolved to a record.
    // Adding an event needs an entry here, a place in a permits clause (this interface's or a
    // carrier's) and a matching @JsonTypeName.
    @JsonSubTypes.Type(value = OrEvent.Created.class, name = "response.created"),
    @JsonSubTypes.Type(value = OrEvent.InProgress.class, name = "response.in_progress"),
    @JsonSubTypes.Type(value = OrEvent.Queued.class, name = "response.queued"),
    @JsonSubTypes.Type(value = OrEvent.Incomplete.class, name = "response.incomplete"),
    @JsonSubTypes.Type(value = OrEvent.OutputItemAdded.class, name = "response.output_item.added"),
    @JsonSubTypes.Type(value = OrEvent.ContentPartAdded.class, name = "response.content_part.added"),
    @JsonSubTypes.Type(value = OrEvent.OutputTextDelta.class, name = "response.output_text.delta"),
    @JsonSubTypes.Type(value = OrEvent.OutputTextDone.class, name = "response.output_text.done"),
    @JsonSubTypes.Type(value = OrEvent.OutputTextAnnotationAdded.class, name = "response.output_text.annotation.added"),
    @JsonSubTypes.Type(value = OrEvent.ContentPartDone.class, name = "response.content_part.done"),
    @JsonSubTypes.Type(value = OrEvent.OutputItemDone.class, name = "response.output_item.done"),
    @JsonSubTypes.Type(value = OrEvent.FunctionCallArgumentsDelta.class, name = "response.function_call_arguments.delta"),
    @JsonSubTypes.Type(value = OrEvent.FunctionCallArgumentsDone.class, name = "response.function_call_arguments.done"),
    @JsonSubTypes.Type(value = OrEvent.RefusalDelta.class, name = "response.refusal.delta"),
    @JsonSubTypes.Type(value = OrEvent.RefusalDone.class, name = "response.refusal.done"),
    @JsonSubTypes.Type(value = OrEvent.ReasoningDelta.class, name = "response.reasoning.delta"),
    @JsonSubTypes.Type(value = OrEvent.ReasoningDone.class, name = "response.reasoning.done"),
    @JsonSubTypes.Type(value = OrEvent.ReasoningSummaryDelta.class, name = "response.reasoning_summary.delta"),
    @JsonSubTypes.Type(value = OrEvent.ReasoningSummaryDone.class, name = "response.reasoning_summary.done"),
    @JsonSubTypes.Type(value = OrEvent.ReasoningSummaryPartAdded.class, name = "response.reasoning_summary_part.added"),
    @JsonSubTypes.Type(value = OrEvent.ReasoningSummaryPartDone.class, name = "response.reasoning_summary_part.done"),
    @JsonSubTypes.Type(value = OrEvent.Completed.class, name = "response.completed"),
    @JsonSubTypes.Type(value = OrEvent.Failed.class, name = "response.failed"),
    @JsonSubTypes.Type(value = OrEvent.Error.class, name = "error"),
    @JsonSubTypes.Type(value = OrEvent.ProviderEvent.class, name = "provider_event")
})
public sealed interface OrEvent permits OrEvent.CarriesResponse, OrEvent.CarriesItem, OrEvent.ContentPartAdded,
        OrEvent.OutputTextDelta, OrEvent.OutputTextDone, OrEvent.OutputTextAnnotationAdded, OrEvent.ContentPartDone,
        OrEvent.FunctionCallArgumentsDelta, OrEvent.FunctionCallArgumentsDone, OrEvent.RefusalDelta,
        OrEvent.RefusalDone, OrEvent.ReasoningDelta, OrEvent.ReasoningDone, OrEvent.ReasoningSummaryDelta,
        OrEvent.ReasoningSummaryDone, OrEvent.ReasoningSummaryPartAdded, OrEvent.ReasoningSummaryPartDone,
        OrEvent.Error, OrEvent.ProviderEvent {

    /**
     * An event that carries a whole response.
     */
    sealed interface CarriesResponse extends OrEvent permits Created, InProgress, Queued, Incomplete, Completed,
            Failed {
        /**
         * Returns the response carried by this event.
         */
        LlmResponse response();

        /**
         * Transforms the response carried by this event.
         *
         * @param mapper the response transformation
         * @return this event if the response is unchanged, otherwise a new event with the transformed response
         */
        CarriesResponse map(UnaryOperator<LlmResponse> mapper);
    }

    /**
     * An event that carries an output item.
     */
    sealed interface CarriesItem extends OrEvent permits OutputItemAdded, OutputItemDone {
        /**
         * Position of the carried item, serialized as output_index; both map implementations pass
         * it through unchanged.
         */
        int outputIndex();

        /**
         * Returns the item carried by this event.
         */
        Item item();

        /**
         * Transforms the item carried by this event.
         *
         * @param mapper the item transformation
         * @return this event if the item is unchanged, otherwise a new event with the transformed item
         */
        CarriesItem map(UnaryOperator<Item> mapper);
    }

    // Created, InProgress, Queued, Incomplete, Completed and Failed share one shape: a single
    // response component and the same reference-checking map.
    @JsonTypeName("response.created")
    record Created(LlmResponse response) implements CarriesResponse {
        @Override
        public Created map(UnaryOperator<LlmResponse> mapper) {
            // The mapper runs exactly once per call, so a mapper with side effects sees each event
            // once.
            LlmResponse result = mapper.apply(this.response);
            // The comparison is by reference, not equals. With mapper r -> r this same event comes
            // back and nothing is allocated, while a mapper returning an equal but distinct
            // response yields a new Created. Callers can therefore detect a change with ==.
            return result == response ? this : new Created(result);
        }
    }

    @JsonTypeName("response.in_progress")
    record InProgress(LlmResponse response) implements CarriesResponse {
        @Override
        public InProgress map(UnaryOperator<LlmResponse> mapper) {
            // Returns this when the mapper hands back the same instance, so a no-op mapper keeps
            // the event's identity.
            LlmResponse result = mapper.apply(this.response);
            return result == response ? this : new InProgress(result);
        }
    }

    @JsonTypeName("response.queued")
    record Queued(LlmResponse response) implements CarriesResponse {
        @Override
        public Queued map(UnaryOperator<LlmResponse> mapper) {
            LlmResponse result = mapper.apply(this.response);
            // A replaced response produces a new Queued; the original event is left as it was.
            return result == response ? this : new Queued(result);
        }
    }

    @JsonTypeName("response.incomplete")
    record Incomplete(LlmResponse response) implements CarriesResponse {
        @Override
        public Incomplete map(UnaryOperator<LlmResponse> mapper) {
            LlmResponse result = mapper.apply(this.response);
            // Same identity rule as Created: only a different response instance causes a new
            // Incomplete.
            return result == response ? this : new Incomplete(result);
        }
    }

    // Signals that an item now occupies outputIndex; OutputItemDone reports the same index with
    // the finished item.
    @JsonTypeName("response.output_item.added")
    record OutputItemAdded(@JsonProperty("output_index") int outputIndex, Item item) implements CarriesItem {
        @Override
        public OutputItemAdded map(UnaryOperator<Item> mapper) {
            Item result = mapper.apply(this.item);
            // Only the item is replaced; outputIndex is copied into the new event as is.
            return result == item ? this : new OutputItemAdded(outputIndex, result);
        }
    }

    // Announces a content part at contentIndex within the item at outputIndex. itemId may be null,
    // so the two int indexes are the coordinates a consumer can rely on.
    @JsonTypeName("response.content_part.added")
    record ContentPartAdded(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        @JsonProperty("content_index") int contentIndex,
        ContentPart part
    ) implements OrEvent {
    }

    // delta is one fragment of output text. The matching OutputTextDone uses the same three
    // coordinates and carries its string in a text component instead.
    @JsonTypeName("response.output_text.delta")
    record OutputTextDelta(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        @JsonProperty("content_index") int contentIndex,
        String delta,
        @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements OrEvent {
        /**
         * The compact constructor swaps a non-null metadata map for an unmodifiable Map.copyOf
         * snapshot, so later changes to the caller's map never reach the event. Map.copyOf throws
         * NullPointerException for a null key or value, and a null map stays null.
         */
        public OutputTextDelta {
            if (providerMetadata != null) {
                providerMetadata = Map.copyOf(providerMetadata);
            }
        }
    }

    @JsonTypeName("response.output_text.done")
    record OutputTextDone(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        @JsonProperty("content_index") int contentIndex,
        String text
    ) implements OrEvent {
    }

    // The JSON property annotation binds to the citation component, which may be null.
    // annotationIndex is a fourth coordinate below the content index.
    @JsonTypeName("response.output_text.annotation.added")
    record OutputTextAnnotationAdded(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        @JsonProperty("content_index") int contentIndex,
        @JsonProperty("annotation_index") int annotationIndex,
        @JsonProperty("annotation") @Nullable Citation citation
    ) implements OrEvent {
    }

    // Closes the content part opened by ContentPartAdded with the same item id, output index and
    // content index.
    @JsonTypeName("response.content_part.done")
    record ContentPartDone(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        @JsonProperty("content_index") int contentIndex,
        ContentPart part
    ) implements OrEvent {
    }

    @JsonTypeName("response.output_item.done")
    record OutputItemDone(@JsonProperty("output_index") int outputIndex, Item item) implements CarriesItem {
        @Override
        public OutputItemDone map(UnaryOperator<Item> mapper) {
            Item result = mapper.apply(this.item);
            // As in OutputItemAdded, a returned item that is the same instance keeps this event.
            return result == item ? this : new OutputItemDone(outputIndex, result);
        }
    }

    // Function-call argument events have no content index and address the item by itemId and
    // outputIndex only. delta is a fragment of the string that FunctionCallArgumentsDone reports
    // in its arguments component.
    @JsonTypeName("response.function_call_arguments.delta")
    record FunctionCallArgumentsDelta(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        String delta,
        @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements OrEvent {
        /**
         * Same null-preserving, unmodifiable copy of the metadata as in OutputTextDelta.
         */
        public FunctionCallArgumentsDelta {
            if (providerMetadata != null) {
                providerMetadata = Map.copyOf(providerMetadata);
            }
        }
    }

    @JsonTypeName("response.function_call_arguments.done")
    record FunctionCallArgumentsDone(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        String arguments
    ) implements OrEvent {
    }

    // Refusal text streams in the same coordinates as output text; RefusalDone carries its final
    // string in a refusal component.
    @JsonTypeName("response.refusal.delta")
    record RefusalDelta(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        @JsonProperty("content_index") int contentIndex,
        String delta,
        @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements OrEvent {
        /**
         * Copies the metadata map the same way as the other delta records.
         */
        public RefusalDelta {
            if (providerMetadata != null) {
                providerMetadata = Map.copyOf(providerMetadata);
            }
        }
    }

    @JsonTypeName("response.refusal.done")
    record RefusalDone(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        @JsonProperty("content_index") int contentIndex,
        String refusal
    ) implements OrEvent {
    }

    // Reasoning fragments use the item, output and content coordinates; ReasoningDone holds the
    // final string in text.
    @JsonTypeName("response.reasoning.delta")
    record ReasoningDelta(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        @JsonProperty("content_index") int contentIndex,
        String delta,
        @JsonProperty("provider_metadata") @Nullable Map<String, JsonNode> providerMetadata
    ) implements OrEvent {
        /**
         * A null map stays null; a non-null one becomes an unmodifiable copy.
         */
        public ReasoningDelta {
            if (providerMetadata != null) {
                providerMetadata = Map.copyOf(providerMetadata);
            }
        }
    }

    @JsonTypeName("response.reasoning.done")
    record ReasoningDone(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        @JsonProperty("content_index") int contentIndex,
        String text
    ) implements OrEvent {
    }

    // Reasoning-summary events use summary_index in place of content_index and, unlike the other
    // delta records, take no provider metadata.
    @JsonTypeName("response.reasoning_summary.delta")
    record ReasoningSummaryDelta(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        @JsonProperty("summary_index") int summaryIndex,
        String delta
    ) implements OrEvent {
    }

    @JsonTypeName("response.reasoning_summary.done")
    record ReasoningSummaryDone(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        @JsonProperty("summary_index") int summaryIndex,
        String text
    ) implements OrEvent {
    }

    // Carries a ContentPart keyed by summaryIndex, mirroring ContentPartAdded for ordinary content
    // parts.
    @JsonTypeName("response.reasoning_summary_part.added")
    record ReasoningSummaryPartAdded(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        @JsonProperty("summary_index") int summaryIndex,
        ContentPart part
    ) implements OrEvent {
    }

    // Closes the summary part opened with the same summaryIndex, mirroring ContentPartDone.
    @JsonTypeName("response.reasoning_summary_part.done")
    record ReasoningSummaryPartDone(
        @JsonProperty("item_id") @Nullable String itemId,
        @JsonProperty("output_index") int outputIndex,
        @JsonProperty("summary_index") int summaryIndex,
        ContentPart part
    ) implements OrEvent {
    }

    @JsonTypeName("response.completed")
    record Completed(LlmResponse response) implements CarriesResponse {
        @Override
        public Completed map(UnaryOperator<LlmResponse> mapper) {
            LlmResponse result = mapper.apply(this.response);
            // A new Completed is built only when the mapper returns a different response instance.
            return result == response ? this : new Completed(result);
        }
    }

    @JsonTypeName("response.failed")
    record Failed(LlmResponse response) implements CarriesResponse {
        @Override
        public Failed map(UnaryOperator<LlmResponse> mapper) {
            LlmResponse result = mapper.apply(this.response);
            // Same identity rule: an unchanged response returns this Failed event.
            return result == response ? this : new Failed(result);
        }
    }

    // Within OrEvent the simple name Error refers to this record, not java.lang.Error, so code in
    // this scope that means the JDK class must qualify it.
    @JsonTypeName("error")
    record Error(ErrorPayload error) implements OrEvent {
    }

    // Passes through an event that has no dedicated record: provider and eventType name its source
    // and kind, and data keeps the raw JSON tree as received.
    @JsonTypeName("provider_event")
    record ProviderEvent(
        String provider,
        @JsonProperty("event_type") String eventType,
        JsonNode data
    ) implements OrEvent {
    }
}
