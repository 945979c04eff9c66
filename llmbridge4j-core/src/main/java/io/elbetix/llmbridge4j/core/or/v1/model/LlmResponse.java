package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ToolSpec;
import io.elbetix.llmbridge4j.core.model.Usage;
import io.elbetix.llmbridge4j.core.util.ProviderKey;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * Open Responses result of a {@code /responses} create.
 *
 * <p>When {@code createdAt} is present, its provenance is mirrored into {@code metadata} under the
 * {@code "llmbridge:created_at_provenance"} key; when it is absent, that key is removed.
 */
public record LlmResponse(
		@Nullable String id,
		@Nullable String model,
		@JsonProperty("created_at") @Nullable Long createdAt,
		@JsonProperty("completed_at") @Nullable Long completedAt,
		ResponseStatus status,
		@JsonProperty("incomplete_details") @Nullable IncompleteDetails incompleteDetails,
		@JsonProperty("previous_response_id") @Nullable String previousResponseId,
		@Nullable String instructions,
		List<Item> output,
		@Nullable ResponseError error,
		@Nullable Usage usage,
		@Nullable List<ToolSpec> tools,
		@JsonProperty("tool_choice") @Nullable ToolChoice toolChoice,
		@Nullable Truncation truncation,
		@JsonProperty("parallel_tool_calls") @Nullable Boolean parallelToolCalls,
		@Nullable BigDecimal temperature,
		@JsonProperty("top_p") @Nullable BigDecimal topP,
		@JsonProperty("presence_penalty") @Nullable BigDecimal presencePenalty,
		@JsonProperty("frequency_penalty") @Nullable BigDecimal frequencyPenalty,
		@JsonProperty("top_logprobs") @Nullable Integer topLogprobs,
		@Nullable ReasoningConfig reasoning,
		@JsonProperty("max_output_tokens") @Nullable Integer maxOutputTokens,
		@JsonProperty("max_tool_calls") @Nullable Integer maxToolCalls,
		@Nullable Boolean store,
		@Nullable Boolean background,
		@JsonProperty("service_tier") @Nullable ServiceTier serviceTier,
		@JsonProperty("safety_identifier") @Nullable String safetyIdentifier,
		@JsonProperty("prompt_cache_key") @Nullable String promptCacheKey,
		@Nullable TextConfig text,
		@Nullable Map<String, JsonNode> metadata,
		@JsonIgnore @Nullable CreatedAtProvenance createdAtProvenance) {

	/**
	 * Null-normalizing compact ctor. Resolves the {@code createdAt} provenance (explicit value, then
	 * the metadata marker, then {@link CreatedAtProvenance#WIRE}) and keeps the metadata marker in sync.
	 */
	public LlmResponse {
		// A null output becomes an empty list, so output() is never null. List.copyOf makes it
		// immutable and throws on null elements.
		output = output == null ? List.of() : List.copyOf(output);
		// Tools stay null when absent, so "no tools field" remains distinct from an empty declared
		// list.
		tools = tools == null ? null : List.copyOf(tools);
		// The marker is written to or removed from this private copy, never from the caller's map.
		// LinkedHashMap keeps the caller's key order.
		Map<String, JsonNode> normalizedMetadata = metadata == null ? null : new LinkedHashMap<>(metadata);
		// Read the marker before either branch edits the map, because the null-createdAt branch
		// removes it.
		CreatedAtProvenance metadataProvenance = readProvenance(normalizedMetadata);
		// Without createdAt there is nothing to attribute, so any explicit provenance or stale
		// marker is dropped.
		if (createdAt == null) {
			if (normalizedMetadata != null) {
				normalizedMetadata.remove("llmbridge:created_at_provenance");
			}
			createdAtProvenance = null;
		} else {
			// Precedence is explicit argument, then metadata marker, then WIRE. For example,
			// createdAt=5 with no argument and an unrecognised marker resolves to WIRE.
			createdAtProvenance = createdAtProvenance != null
					? createdAtProvenance
					: metadataProvenance != null ? metadataProvenance : CreatedAtProvenance.WIRE;
			// A non-null createdAt always yields non-null metadata, even when the caller passed
			// none, because the marker needs a home.
			if (normalizedMetadata == null) {
				normalizedMetadata = new LinkedHashMap<>();
			}
			// The marker is overwritten so it always equals createdAtProvenance. It stores the
			// enum constant name, which readProvenance parses back, so renaming a constant breaks
			// markers already stored.
			normalizedMetadata.put("llmbridge:created_at_provenance", TextNode.valueOf(createdAtProvenance.name()));
		}
		// Metadata goes through the same orderedCopy as every provider-metadata sidecar in this
		// model.
		metadata = MetadataCarrier.orderedCopy(normalizedMetadata);
	}

	/** Reads the provenance marker from {@code metadata}; {@code null} when absent or unrecognized. */
	private static @Nullable CreatedAtProvenance readProvenance(@Nullable Map<String, JsonNode> metadata) {
		if (metadata == null) {
			return null;
		}
		JsonNode marker = metadata.get("llmbridge:created_at_provenance");
		// A marker that is not a JSON string is treated as absent.
		if (marker != null && marker.isTextual()) {
			try {
				// valueOf needs the exact, case-sensitive constant name.
				return CreatedAtProvenance.valueOf(marker.textValue());
			} catch (IllegalArgumentException ignored) {
				// An unknown name falls back to the next provenance source instead of failing
				// construction.
				return null;
			}
		}
		return null;
	}

	public static Builder builder() {
		return new Builder();
	}

	// createdAt must be set before createdAtProvenance, because the createdAt setter resets
	// provenance to WIRE and would lose a relabel. The marker also travels in metadata, but the
	// explicit provenance wins in the constructor.
	public Builder toBuilder() {
		return new Builder()
				.id(id)
				.model(model)
				.createdAt(createdAt)
				.completedAt(completedAt)
				.status(status)
				.incompleteDetails(incompleteDetails)
				.previousResponseId(previousResponseId)
				.instructions(instructions)
				.output(output)
				.error(error)
				.usage(usage)
				.tools(tools)
				.toolChoice(toolChoice)
				.truncation(truncation)
				.parallelToolCalls(parallelToolCalls)
				.temperature(temperature)
				.topP(topP)
				.presencePenalty(presencePenalty)
				.frequencyPenalty(frequencyPenalty)
				.topLogprobs(topLogprobs)
				.reasoning(reasoning)
				.maxOutputTokens(maxOutputTokens)
				.maxToolCalls(maxToolCalls)
				.store(store)
				.background(background)
				.serviceTier(serviceTier)
				.safetyIdentifier(safetyIdentifier)
				.promptCacheKey(promptCacheKey)
				.text(text)
				.metadata(metadata)
				.createdAtProvenance(createdAtProvenance);
	}

	/** Returns a new copy with the builder mutated by {@code mutator}. */
	public LlmResponse update(UnaryOperator<Builder> mutator) {
		// The status is carried over by toBuilder, so build only throws if the mutator sets it to
		// null.
		return mutator.apply(toBuilder()).build();
	}

	/** Creation timestamp, or {@code null} when unknown. */
	@JsonProperty("created_at")
	public @Nullable Long createdAt() {
		return createdAt;
	}

	/** Completion timestamp, or {@code null} when unknown. */
	@JsonProperty("completed_at")
	public @Nullable Long completedAt() {
		return completedAt;
	}

	@JsonProperty("incomplete_details")
	public @Nullable IncompleteDetails incompleteDetails() {
		return incompleteDetails;
	}

	@JsonProperty("previous_response_id")
	public @Nullable String previousResponseId() {
		return previousResponseId;
	}

	@JsonProperty("tool_choice")
	public @Nullable ToolChoice toolChoice() {
		return toolChoice;
	}

	@JsonProperty("parallel_tool_calls")
	public @Nullable Boolean parallelToolCalls() {
		return parallelToolCalls;
	}

	@JsonProperty("top_p")
	public @Nullable BigDecimal topP() {
		return topP;
	}

	@JsonProperty("presence_penalty")
	public @Nullable BigDecimal presencePenalty() {
		return presencePenalty;
	}

	@JsonProperty("frequency_penalty")
	public @Nullable BigDecimal frequencyPenalty() {
		return frequencyPenalty;
	}

	@JsonProperty("top_logprobs")
	public @Nullable Integer topLogprobs() {
		return topLogprobs;
	}

	@JsonProperty("max_output_tokens")
	public @Nullable Integer maxOutputTokens() {
		return maxOutputTokens;
	}

	@JsonProperty("max_tool_calls")
	public @Nullable Integer maxToolCalls() {
		return maxToolCalls;
	}

	@JsonProperty("service_tier")
	public @Nullable ServiceTier serviceTier() {
		return serviceTier;
	}

	@JsonProperty("safety_identifier")
	public @Nullable String safetyIdentifier() {
		return safetyIdentifier;
	}

	@JsonProperty("prompt_cache_key")
	public @Nullable String promptCacheKey() {
		return promptCacheKey;
	}

	/** Provenance of {@link #createdAt()}, or {@code null} when {@link #createdAt()} is unknown. */
	@JsonIgnore
	public @Nullable CreatedAtProvenance createdAtProvenance() {
		return createdAtProvenance;
	}

	/** Mutable builder for {@link LlmResponse}. */
	public static final class Builder {

		private @Nullable String id;
		private @Nullable String model;
		private @Nullable Long createdAt;
		private @Nullable Long completedAt;
		private @Nullable CreatedAtProvenance createdAtProvenance;
		private @Nullable ResponseStatus status;
		private @Nullable IncompleteDetails incompleteDetails;
		private @Nullable String previousResponseId;
		private @Nullable String instructions;
		/**
		 * Final and never null: every output setter mutates this list in place rather than
		 * replacing it.
		 */
		private final List<Item> output = new ArrayList<>();
		private @Nullable Usage usage;
		private @Nullable ResponseError error;
		private @Nullable List<ToolSpec> tools;
		private @Nullable ToolChoice toolChoice;
		private @Nullable Truncation truncation;
		private @Nullable Boolean parallelToolCalls;
		private @Nullable BigDecimal temperature;
		private @Nullable BigDecimal topP;
		private @Nullable BigDecimal presencePenalty;
		private @Nullable BigDecimal frequencyPenalty;
		private @Nullable Integer topLogprobs;
		private @Nullable ReasoningConfig reasoning;
		private @Nullable Integer maxOutputTokens;
		private @Nullable Integer maxToolCalls;
		private @Nullable Boolean store;
		private @Nullable Boolean background;
		private @Nullable ServiceTier serviceTier;
		private @Nullable String safetyIdentifier;
		private @Nullable String promptCacheKey;
		private @Nullable TextConfig text;
		private @Nullable Map<String, JsonNode> metadata;

		public Builder id(String id) {
			this.id = id;
			return this;
		}

		public Builder model(String model) {
			this.model = model;
			return this;
		}

		/**
		 * Sets {@code created_at}; a non-null value is marked {@link CreatedAtProvenance#WIRE}, a null
		 * value clears the provenance. Use {@link #createdAtProvenance(CreatedAtProvenance)} afterwards
		 * to relabel it.
		 */
		public Builder createdAt(@Nullable Long createdAt) {
			this.createdAt = createdAt;
			// Calling createdAt after createdAtProvenance discards the earlier relabel. Always
			// relabel last.
			this.createdAtProvenance = createdAt == null ? null : CreatedAtProvenance.WIRE;
			return this;
		}

		/** Overrides the provenance set by {@link #createdAt(Long)}. */
		public Builder createdAtProvenance(@Nullable CreatedAtProvenance provenance) {
			// This has no effect unless createdAt is non-null at build, because the constructor
			// then nulls provenance.
			this.createdAtProvenance = provenance;
			return this;
		}

		public Builder completedAt(@Nullable Long completedAt) {
			this.completedAt = completedAt;
			return this;
		}

		public Builder incompleteDetails(@Nullable IncompleteDetails details) {
			this.incompleteDetails = details;
			return this;
		}

		public Builder previousResponseId(@Nullable String id) {
			this.previousResponseId = id;
			return this;
		}

		public Builder instructions(@Nullable String text) {
			this.instructions = text;
			return this;
		}

		/**
		 * Adds an assistant message with a single output text and appends it to {@code output}.
		 */
		public Builder assistant(String text) {
			// The message is added with no id and COMPLETED status. Each call appends a separate
			// message item.
			output.add(new MessageItem(
					null,
					MessageItem.Role.ASSISTANT,
					List.of(new ContentPart.OutputText(text, null, null, null)),
					ItemStatus.COMPLETED,
					null,
					null));
			return this;
		}

		/**
		 * Adds an assistant message with multiple parts composed via {@code block} and appends it to
		 * {@code output}.
		 */
		public Builder assistant(Consumer<ResponseContentBuilder> block) {
			var cb = new ResponseContentBuilder();
			block.accept(cb);
			// Parts are appended in the order the block adds them. An empty block still produces a
			// message, with no content.
			output.add(new MessageItem(
					null, MessageItem.Role.ASSISTANT, cb.build(), ItemStatus.COMPLETED, null, null));
			return this;
		}

		/**
		 * Adds an assistant function call.
		 */
		public Builder toolCall(String callId, String name, String arguments) {
			output.add(new FunctionCallItem(null, callId, name, arguments, ItemStatus.COMPLETED, null));
			return this;
		}

		/**
		 * Adds an assistant function call with an opaque provider-metadata sidecar, copied via
		 * {@link MetadataCarrier#orderedCopy}.
		 */
		public Builder toolCall(
				String callId, String name, String arguments, @Nullable Map<String, JsonNode> providerMetadata) {
			output.add(new FunctionCallItem(
					null,
					callId,
					name,
					arguments,
					ItemStatus.COMPLETED,
					MetadataCarrier.orderedCopy(providerMetadata)));
			return this;
		}

		/**
		 * Adds a reasoning summary item.
		 */
		public Builder reasoning(String text) {
			output.add(new ReasoningItem(null, List.of(new ContentPart.SummaryText(text, null)), null, null, null, null));
			return this;
		}

		/**
		 * Adds a reasoning summary item with an opaque provider-metadata sidecar, copied via
		 * {@link MetadataCarrier#orderedCopy}.
		 */
		public Builder reasoning(String text, @Nullable Map<String, JsonNode> providerMetadata) {
			output.add(new ReasoningItem(
					null,
					List.of(new ContentPart.SummaryText(text, null)),
					null,
					null,
					null,
					MetadataCarrier.orderedCopy(providerMetadata)));
			return this;
		}

		/**
		 * Sets usage from two numbers ({@code inputTokens}, {@code outputTokens}).
		 */
		public Builder usage(int inputTokens, int outputTokens) {
			// The total is left null here rather than computed from the two counts.
			this.usage = new Usage(inputTokens, outputTokens, null);
			return this;
		}

		/**
		 * Sets usage from three numbers (inputTokens, outputTokens, totalTokens).
		 */
		public Builder usage(int inputTokens, int outputTokens, int totalTokens) {
			this.usage = new Usage(inputTokens, outputTokens, totalTokens);
			return this;
		}

		/**
		 * Sets usage from an existing {@link Usage}.
		 */
		public Builder usage(Usage usage) {
			this.usage = usage;
			return this;
		}

		/**
		 * Sets the wire status. The builder enforces a non-null status at build time.
		 */
		public Builder status(ResponseStatus status) {
			this.status = status;
			return this;
		}

		public Builder completed() {
			this.status = ResponseStatus.COMPLETED;
			return this;
		}

		public Builder incomplete() {
			this.status = ResponseStatus.INCOMPLETE;
			return this;
		}

		public Builder failed() {
			this.status = ResponseStatus.FAILED;
			return this;
		}

		public Builder failed(String message) {
			this.status = ResponseStatus.FAILED;
			// This overwrites any error set earlier, and the same holds for failed(ResponseError).
			this.error = new ResponseError("error", message, null);
			return this;
		}

		public Builder failed(ResponseError err) {
			this.status = ResponseStatus.FAILED;
			this.error = err;
			return this;
		}

		/** Sets the typed error (or {@code null} for a non-failed run). */
		public Builder error(@Nullable ResponseError error) {
			this.error = error;
			return this;
		}

		/**
		 * Replaces the ordered output {@link Item} list wholesale. An empty list clears
		 * {@code output}.
		 */
		public Builder output(List<Item> items) {
			// A null list is rejected, unlike tools(null) and metadata(null), which clear the
			// field.
			Objects.requireNonNull(items, "items");
			this.output.clear();
			this.output.addAll(items);
			return this;
		}

		/**
		 * Appends one {@link Item} to {@code output}.
		 */
		public Builder addOutput(Item item) {
			Objects.requireNonNull(item, "item");
			this.output.add(item);
			return this;
		}

		/**
		 * Maps the accumulated output list and replaces it with the result. {@code mapper} receives a
		 * snapshot copy and must return a non-null list.
		 */
		public Builder mapOutput(UnaryOperator<List<Item>> mapper) {
			Objects.requireNonNull(mapper, "mapper");
			// The mapper gets an immutable snapshot, so it cannot mutate the builder's list while
			// it runs.
			List<Item> result = mapper.apply(List.copyOf(this.output));
			// The list is replaced only after the mapper succeeds. On an exception, output is left
			// unchanged.
			Objects.requireNonNull(result, "mapper returned null");
			this.output.clear();
			this.output.addAll(result);
			return this;
		}

		/**
		 * Replaces each accumulated output {@link Item} with {@code mapper} applied to it, in place.
		 * For a length-changing transform use {@link #mapOutput(UnaryOperator)}.
		 */
		public Builder mapEachOutput(UnaryOperator<Item> mapper) {
			Objects.requireNonNull(mapper, "mapper");
			// The length is fixed, so indices stay valid. If the mapper fails at index i, items
			// before i have already been replaced.
			for (int i = 0; i < this.output.size(); i++) {
				Item mapped = mapper.apply(this.output.get(i));
				Objects.requireNonNull(mapped, "mapper returned null");
				this.output.set(i, mapped);
			}
			return this;
		}

		/** Replaces the declared-{@code tools} list wholesale. */
		public Builder tools(@Nullable List<ToolSpec> tools) {
			// Null means no tools field. A non-null list is copied so later tool(...) calls never
			// write into the caller's list.
			this.tools = tools == null ? null : new ArrayList<>(tools);
			return this;
		}

		/** Adds a non-strict {@link ToolSpec} (name + optional description/parameters). */
		public Builder tool(String name, @Nullable String description, @Nullable JsonNode parameters) {
			return tool(new ToolSpec(name, description, parameters, null, null));
		}

		/** Adds a strict {@link ToolSpec}. */
		public Builder toolStrict(String name, @Nullable String description, @Nullable JsonNode parameters) {
			return tool(new ToolSpec(name, description, parameters, Boolean.TRUE, null));
		}

		/** Adds a declared {@link ToolSpec}. */
		public Builder tool(ToolSpec tool) {
			// The list is created on the first add, so tools stays null until a tool is declared.
			if (this.tools == null) this.tools = new ArrayList<>();
			this.tools.add(tool);
			return this;
		}

		/** Sets the model's tool-choice directive. */
		public Builder toolChoice(@Nullable ToolChoice toolChoice) {
			this.toolChoice = toolChoice;
			return this;
		}

		/** Sets tool-choice {@link ToolChoice.Auto} (the model picks). */
		public Builder toolChoiceAuto() {
			this.toolChoice = new ToolChoice.Auto(null);
			return this;
		}

		/** Sets tool-choice {@link ToolChoice.Required} (the model MUST pick). */
		public Builder toolChoiceRequired() {
			this.toolChoice = new ToolChoice.Required(null);
			return this;
		}

		/** Sets tool-choice {@link ToolChoice.None} (tools disabled). */
		public Builder toolChoiceNone() {
			this.toolChoice = new ToolChoice.None(null);
			return this;
		}

		/** Sets tool-choice {@link ToolChoice.Named} (force a specific tool by name). */
		public Builder toolChoiceNamed(String name) {
			this.toolChoice = new ToolChoice.Named(name, null);
			return this;
		}

		/** Sets the truncation strategy. */
		public Builder truncation(@Nullable Truncation truncation) {
			this.truncation = truncation;
			return this;
		}

		/** Sets whether parallel tool calls are allowed. */
		public Builder parallelToolCalls(@Nullable Boolean parallelToolCalls) {
			this.parallelToolCalls = parallelToolCalls;
			return this;
		}

		/** Sets the sampling temperature. */
		public Builder temperature(@Nullable BigDecimal temperature) {
			this.temperature = temperature;
			return this;
		}

		/** double-overload of {@link #temperature(BigDecimal)}. */
		public Builder temperature(double temperature) {
			// BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.1, not the binary
			// expansion 0.1000000000000000055511151231257827… that new BigDecimal(0.1) would give.
			this.temperature = BigDecimal.valueOf(temperature);
			return this;
		}

		/** Sets nucleus-sampling {@code top_p}. */
		public Builder topP(@Nullable BigDecimal topP) {
			this.topP = topP;
			return this;
		}

		/** double-overload of {@link #topP(BigDecimal)}. */
		public Builder topP(double topP) {
			this.topP = BigDecimal.valueOf(topP);
			return this;
		}

		/** Sets the {@code presence_penalty} scalar. */
		public Builder presencePenalty(@Nullable BigDecimal presencePenalty) {
			this.presencePenalty = presencePenalty;
			return this;
		}

		/** double-overload of {@link #presencePenalty(BigDecimal)}. */
		public Builder presencePenalty(double presencePenalty) {
			this.presencePenalty = BigDecimal.valueOf(presencePenalty);
			return this;
		}

		/** Sets the {@code frequency_penalty} scalar. */
		public Builder frequencyPenalty(@Nullable BigDecimal frequencyPenalty) {
			this.frequencyPenalty = frequencyPenalty;
			return this;
		}

		/** double-overload of {@link #frequencyPenalty(BigDecimal)}. */
		public Builder frequencyPenalty(double frequencyPenalty) {
			this.frequencyPenalty = BigDecimal.valueOf(frequencyPenalty);
			return this;
		}

		/** Sets {@code top_logprobs}. */
		public Builder topLogprobs(@Nullable Integer topLogprobs) {
			this.topLogprobs = topLogprobs;
			return this;
		}

		/** Sets the reasoning configuration. */
		public Builder reasoning(@Nullable ReasoningConfig reasoning) {
			this.reasoning = reasoning;
			return this;
		}

		/** Sets {@code max_output_tokens}. */
		public Builder maxOutputTokens(@Nullable Integer maxOutputTokens) {
			this.maxOutputTokens = maxOutputTokens;
			return this;
		}

		/** Sets {@code max_tool_calls}. */
		public Builder maxToolCalls(@Nullable Integer maxToolCalls) {
			this.maxToolCalls = maxToolCalls;
			return this;
		}

		/** Sets the {@code store} flag. */
		public Builder store(@Nullable Boolean store) {
			this.store = store;
			return this;
		}

		/** Sets the {@code background} flag. */
		public Builder background(@Nullable Boolean background) {
			this.background = background;
			return this;
		}

		/** Sets {@code service_tier}. */
		public Builder serviceTier(@Nullable ServiceTier serviceTier) {
			this.serviceTier = serviceTier;
			return this;
		}

		/** Sets the opaque {@code safety_identifier} echo. */
		public Builder safetyIdentifier(@Nullable String safetyIdentifier) {
			this.safetyIdentifier = safetyIdentifier;
			return this;
		}

		/** Sets the opaque {@code prompt_cache_key} echo. */
		public Builder promptCacheKey(@Nullable String promptCacheKey) {
			this.promptCacheKey = promptCacheKey;
			return this;
		}

		/** Sets the {@code text} configuration. */
		public Builder text(@Nullable TextConfig text) {
			this.text = text;
			return this;
		}

		/**
		 * Adds (or overwrites) a single opaque metadata entry by raw string key. Prefer the
		 * {@link #metadata(ProviderKey, JsonNode)} overload at typed call sites.
		 */
		public Builder metadata(String key, JsonNode value) {
			// The map is created lazily. LinkedHashMap keeps insertion order, and re-putting a key
			// keeps its original position.
			if (this.metadata == null) this.metadata = new LinkedHashMap<>();
			this.metadata.put(key, value);
			return this;
		}

		/** Adds (or overwrites) a single opaque metadata entry, typed by {@link ProviderKey#key()}. */
		public <T extends JsonNode> Builder metadata(ProviderKey<T> key, T value) {
			// The key must be non-null. The value is passed through unchecked.
			Objects.requireNonNull(key, "key");
			return metadata(key.key(), value);
		}

		/**
		 * Replaces the opaque metadata map wholesale. {@code null} clears it; a non-null map is
		 * defensively re-copied into a {@link LinkedHashMap}.
		 */
		public Builder metadata(@Nullable Map<String, JsonNode> metadata) {
			// This replaces entries added earlier via metadata(key, value).
			this.metadata = metadata == null ? null : new LinkedHashMap<>(metadata);
			return this;
		}

		public LlmResponse build() {
			// There is deliberately no default status. Building without status(...), completed(),
			// incomplete() or failed(...) throws.
			if (status == null) {
				throw new IllegalStateException(
						"status is required — call status(...) or completed(); a fabricated default would mask adapter bugs (issue 091)");
			}
			// Output and tools are copied, so later builder calls never change a built response
			// and the builder can be reused.
			return new LlmResponse(
					id,
					model,
					createdAt,
					completedAt,
					status,
					incompleteDetails,
					previousResponseId,
					instructions,
					List.copyOf(output),
					error,
					usage,
					tools != null ? List.copyOf(tools) : null,
					toolChoice,
					truncation,
					parallelToolCalls,
					temperature,
					topP,
					presencePenalty,
					frequencyPenalty,
					topLogprobs,
					reasoning,
					maxOutputTokens,
					maxToolCalls,
					store,
					background,
					serviceTier,
					safetyIdentifier,
					promptCacheKey,
					text,
					metadata != null ? MetadataCarrier.orderedCopy(metadata) : null,
					createdAtProvenance);
		}

		/** Nested content builder for {@link #assistant(Consumer)}. */
		public static final class ResponseContentBuilder {
			/**
			 * Parts accumulate in call order. Multiple text and refusal parts may be interleaved.
			 */
			private final List<ContentPart> parts = new ArrayList<>();

			public ResponseContentBuilder text(String text) {
				parts.add(new ContentPart.OutputText(text, null, null, null));
				return this;
			}

			public ResponseContentBuilder text(String text,
					@org.jspecify.annotations.Nullable Map<String, JsonNode> providerMetadata) {
				parts.add(new ContentPart.OutputText(text, null, null,
						MetadataCarrier.orderedCopy(providerMetadata)));
				return this;
			}

			public ResponseContentBuilder refusal(String reason) {
				parts.add(new ContentPart.Refusal(reason, null));
				return this;
			}

			public ResponseContentBuilder refusal(String reason,
					@org.jspecify.annotations.Nullable Map<String, JsonNode> providerMetadata) {
				parts.add(new ContentPart.Refusal(reason,
						MetadataCarrier.orderedCopy(providerMetadata)));
				return this;
			}

			List<ContentPart> build() {
				// An immutable copy means the builder cannot alter a message after it is added.
				return List.copyOf(parts);
			}
		}
	}
}
