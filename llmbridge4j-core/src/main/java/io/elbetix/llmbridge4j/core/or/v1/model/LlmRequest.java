/*
 * Immutable request model for an LLM call, serialized by Jackson with snake_case property names,
 * plus a mutable Builder that assembles it. Callers build up state in the Builder through setters
 * and role, tool and content shorthands, and build() freezes that state into a record. toBuilder()
 * and update() work the other way: they unpack a request into a fresh Builder so that a changed
 * copy can be made without touching the original. Sampling settings are kept as flat Builder
 * fields and are folded into one InferenceConfig only at build time; that config is null when none
 * of them were set. The nested ContentBuilder collects multi-part message content for the user and
 * developer block shorthands.
 */
package io.elbetix.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.model.InferenceConfig;
import io.elbetix.llmbridge4j.core.model.ReasoningConfig;
import io.elbetix.llmbridge4j.core.model.ResponseFormat;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ToolSpec;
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
 * Every component except input may be null, meaning not set; input is never null once a record
 * exists.
 */
public record LlmRequest(
        @Nullable String model,
        List<Item> input,
        @Nullable String instructions,
        @Nullable InferenceConfig config,
        @Nullable List<ToolSpec> tools,
        @JsonProperty("tool_choice")
        @Nullable ToolChoice toolChoice,
        @Nullable TextConfig text,
        @Nullable ReasoningConfig reasoning,
        @Nullable Map<String, JsonNode> metadata,
        @JsonProperty("previous_response_id")
        @Nullable String previousResponseId,
        @JsonProperty("conversation_id")
        @Nullable String conversationId,
        @JsonProperty("parallel_tool_calls")
        @Nullable Boolean parallelToolCalls,
        @Nullable Truncation truncation,
        @JsonProperty("service_tier")
        @Nullable ServiceTier serviceTier,
        @Nullable List<String> include,
        @Nullable Boolean stream,
        @JsonProperty("stream_options")
        @Nullable StreamOptions streamOptions,
        @Nullable Boolean background,
        @JsonProperty("max_tool_calls")
        @Nullable Integer maxToolCalls,
        @Nullable Boolean store,
        @JsonProperty("top_logprobs")
        @Nullable Integer topLogprobs,
        @JsonProperty("safety_identifier")
        @Nullable String safetyIdentifier,
        @JsonProperty("prompt_cache_key")
        @Nullable String promptCacheKey,
        @Nullable PromptTemplate prompt,
        @JsonProperty("context_management")
        @Nullable List<ContextManagement> contextManagement) {

    /**
     * A null input becomes an empty list. Input, tools, include and contextManagement are replaced
     * by unmodifiable copies, so later edits to the caller's lists are not seen. List.copyOf
     * throws NullPointerException on any null element, so a list such as [item, null] fails here.
     */
    public LlmRequest {
        input = input == null ? List.of() : List.copyOf(input);
        tools = tools == null ? null : List.copyOf(tools);
        metadata = metadata == null ? null : MetadataCarrier.orderedCopy(metadata);
        include = include == null ? null : List.copyOf(include);
        contextManagement = contextManagement == null ? null : List.copyOf(contextManagement);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each list and map passed in is copied again by its setter, so editing the returned Builder
     * never changes this record.
     */
    public Builder toBuilder() {
        Builder b = new Builder()
                .model(model)
                .input(input)
                .instructions(instructions)
                .tools(tools)
                .toolChoice(toolChoice)
                .text(text)
                .reasoning(reasoning)
                .metadata(metadata)
                .previousResponseId(previousResponseId)
                .conversationId(conversationId)
                .parallelToolCalls(parallelToolCalls)
                .truncation(truncation)
                .serviceTier(serviceTier)
                .include(include)
                .stream(stream)
                .streamOptions(streamOptions)
                .background(background)
                .maxToolCalls(maxToolCalls)
                .store(store)
                .topLogprobs(topLogprobs)
                .safetyIdentifier(safetyIdentifier)
                .promptCacheKey(promptCacheKey)
                .prompt(prompt)
                .contextManagement(contextManagement);
        // config is spread into the Builder's flat fields, and build() recreates it from them. As
        // a result, a config whose fields read here are all null comes back from a round trip as a
        // null config.
        if (config != null) {
            b.config(config);
        }
        return b;
    }

    /**
     * Runs mutator on a fresh Builder from toBuilder() and builds whatever Builder it returns;
     * this request is left as is. A mutator that returns null causes a NullPointerException at
     * build().
     */
    public LlmRequest update(UnaryOperator<Builder> mutator) {
        return mutator.apply(toBuilder()).build();
    }

    @JsonProperty("tool_choice")
    public @Nullable ToolChoice toolChoice() {
        return toolChoice;
    }

    @JsonProperty("previous_response_id")
    public @Nullable String previousResponseId() {
        return previousResponseId;
    }

    @JsonProperty("conversation_id")
    public @Nullable String conversationId() {
        return conversationId;
    }

    @JsonProperty("parallel_tool_calls")
    public @Nullable Boolean parallelToolCalls() {
        return parallelToolCalls;
    }

    @JsonProperty("service_tier")
    public @Nullable ServiceTier serviceTier() {
        return serviceTier;
    }

    @JsonProperty("stream_options")
    public @Nullable StreamOptions streamOptions() {
        return streamOptions;
    }

    @JsonProperty("max_tool_calls")
    public @Nullable Integer maxToolCalls() {
        return maxToolCalls;
    }

    @JsonProperty("top_logprobs")
    public @Nullable Integer topLogprobs() {
        return topLogprobs;
    }

    @JsonProperty("safety_identifier")
    public @Nullable String safetyIdentifier() {
        return safetyIdentifier;
    }

    @JsonProperty("prompt_cache_key")
    public @Nullable String promptCacheKey() {
        return promptCacheKey;
    }

    @JsonProperty("context_management")
    public @Nullable List<ContextManagement> contextManagement() {
        return contextManagement;
    }

    /**
     * Holds its own mutable copies of lists and maps. build() may be called repeatedly; each call
     * yields a request from the current state, and later setter calls affect only the Builder.
     */
    public static final class Builder {
        private @Nullable String model;
        /**
         * Final and edited in place rather than reassigned: input(), mapInput(), mapEachInput()
         * and every shorthand change this one list, and build() copies it.
         */
        private final List<Item> input = new ArrayList<>();
        private @Nullable String instructions;
        /**
         * The nine flat fields from temperature through configProviderMetadata stand in for
         * InferenceConfig until build() folds them back into one object.
         */
        private @Nullable BigDecimal temperature;
        private @Nullable BigDecimal topP;
        private @Nullable Integer maxOutputTokens;
        private @Nullable BigDecimal frequencyPenalty;
        private @Nullable BigDecimal presencePenalty;
        private @Nullable Long seed;
        private @Nullable List<String> stopSequences;
        private @Nullable Integer topK;
        /**
         * Only config() sets this, since it has no setter of its own; it keeps its value until the
         * next config() call.
         */
        private @Nullable Map<String, JsonNode> configProviderMetadata;
        private @Nullable List<ToolSpec> tools;
        private @Nullable ToolChoice toolChoice;
        private @Nullable TextConfig text;
        private @Nullable ReasoningConfig reasoning;
        private @Nullable Map<String, JsonNode> metadata;
        private @Nullable String previousResponseId;
        private @Nullable String conversationId;
        private @Nullable Boolean parallelToolCalls;
        private @Nullable Truncation truncation;
        private @Nullable ServiceTier serviceTier;
        private @Nullable List<String> include;
        private @Nullable Boolean stream;
        private @Nullable StreamOptions streamOptions;
        private @Nullable Boolean background;
        private @Nullable Integer maxToolCalls;
        private @Nullable Boolean store;
        private @Nullable Integer topLogprobs;
        private @Nullable String safetyIdentifier;
        private @Nullable String promptCacheKey;
        private @Nullable PromptTemplate prompt;
        private @Nullable List<ContextManagement> contextManagement;

        // ---- scalars ----
        public @Nullable Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder instructions(@Nullable String instructions) {
            this.instructions = instructions;
            return this;
        }

        /**
         * Overwrites all nine flat fields at once, so call order matters. config(c) after
         * temperature(0.2) replaces 0.2 with c's temperature, even if that is null, while
         * temperature(0.2) after config(c) overrides just that one field. config(null) clears
         * every flat field, including configProviderMetadata.
         */
        public Builder config(@Nullable InferenceConfig config) {
            this.temperature = config == null ? null : config.temperature();
            this.topP = config == null ? null : config.topP();
            this.maxOutputTokens = config == null ? null : config.maxOutputTokens();
            this.frequencyPenalty = config == null ? null : config.frequencyPenalty();
            this.presencePenalty = config == null ? null : config.presencePenalty();
            this.seed = config == null ? null : config.seed();
            this.stopSequences = config == null ? null : config.stopSequences();
            this.topK = config == null ? null : config.topK();
            this.configProviderMetadata = config == null ? null : config.providerMetadata();
            return this;
        }

        // ---- input items ----

        /** Replace the entire input list with {@code items}. */
        public Builder input(List<Item> items) {
            // A null list throws, but a null element is accepted here and only fails later, in
            // build()'s List.copyOf. The elements are copied, so the caller's list is not kept.
            Objects.requireNonNull(items, "items");
            input.clear();
            input.addAll(items);
            return this;
        }

        /** Append a single pre-built input item. */
        public Builder addInput(Item item) {
            Objects.requireNonNull(item, "item");
            input.add(item);
            return this;
        }

        /**
         * Rewrite the accumulated input list with {@code mapper}. The mapper receives an unmodifiable copy of the
         * current input and must return the new list.
         */
        public Builder mapInput(UnaryOperator<List<Item>> mapper) {
            Objects.requireNonNull(mapper, "mapper");
            // The mapper gets an unmodifiable snapshot, not the live list, and its result is
            // copied back element by element.
            List<Item> result = mapper.apply(List.copyOf(input));
            Objects.requireNonNull(result, "mapper returned null");
            // The list is cleared only after the mapper has returned a non-null result, so a
            // mapper that throws leaves input unchanged.
            input.clear();
            input.addAll(result);
            return this;
        }

        /** Rewrite each accumulated input item with {@code mapper}, applied in-list (index-stable). */
        public Builder mapEachInput(UnaryOperator<Item> mapper) {
            Objects.requireNonNull(mapper, "mapper");
            // Replaces items by index, so size and order are kept. If the mapper throws or returns
            // null at index i, items before i have already been replaced and the rest have not.
            for (int i = 0; i < input.size(); i++) {
                Item mapped = mapper.apply(input.get(i));
                Objects.requireNonNull(mapped, "mapper returned null");
                input.set(i, mapped);
            }
            return this;
        }

        // ---- system through the instructions field ----

        /** Sets the top-level instructions field. */
        public Builder system(String text) {
            // Overwrites any earlier instructions. Unlike systemMessage, this adds no input item.
            this.instructions = text;
            return this;
        }

        /**
         * Append {@code text} to the existing instructions. If instructions are already set, joins with a
         * {@code "\n"} and appends (no trailing newline). Otherwise sets them — same as {@link #system(String)}.
         */
        public Builder appendInstructions(String text) {
            Objects.requireNonNull(text, "text");
            // Example: with instructions "Be brief", appendInstructions("Use JSON") gives "Be
            // brief\nUse JSON". Only null counts as unset, so an existing empty string gives
            // "\nUse JSON".
            this.instructions = (this.instructions == null) ? text : this.instructions + "\n" + text;
            return this;
        }

        /**
         * Appends a SYSTEM-role message after any input already added and leaves instructions
         * untouched, so both can be sent in one request.
         */
        public Builder systemMessage(String text) {
            input.add(new MessageItem(null, MessageItem.Role.SYSTEM,
                    List.of(new ContentPart.InputText(text, null)), null, null, null));
            return this;
        }

        // ---- role/text input shorthands ----

        public Builder developer(String text) {
            // Wraps text in a single InputText part; each call appends a separate message item.
            input.add(new MessageItem(null, MessageItem.Role.DEVELOPER,
                    List.of(new ContentPart.InputText(text, null)), null, null, null));
            return this;
        }

        /**
         * Runs block against a fresh ContentBuilder and uses the parts it collected, in call
         * order. A block that adds nothing yields a message with empty content.
         */
        public Builder developer(Consumer<ContentBuilder> block) {
            ContentBuilder cb = new ContentBuilder();
            block.accept(cb);
            input.add(new MessageItem(null, MessageItem.Role.DEVELOPER, cb.build(), null, null, null));
            return this;
        }

        public Builder user(String text) {
            input.add(new MessageItem(null, MessageItem.Role.USER,
                    List.of(new ContentPart.InputText(text, null)), null, null, null));
            return this;
        }

        /**
         * Same flow as developer(Consumer), with the USER role.
         */
        public Builder user(Consumer<ContentBuilder> block) {
            ContentBuilder cb = new ContentBuilder();
            block.accept(cb);
            input.add(new MessageItem(null, MessageItem.Role.USER, cb.build(), null, null, null));
            return this;
        }

        /**
         * Unlike the user and developer shorthands, the single part is an OutputText, with its
         * other three arguments null.
         */
        public Builder assistant(String text) {
            input.add(new MessageItem(null, MessageItem.Role.ASSISTANT,
                    List.of(new ContentPart.OutputText(text, null, null, null)), null, null, null));
            return this;
        }

        // ---- tool call/result shorthands ----

        public Builder toolCall(String callId, String name, String argumentsJson) {
            // argumentsJson is stored as a string and is not parsed here. toolResult takes the
            // same callId argument.
            input.add(new FunctionCallItem(null, callId, name, argumentsJson, null, null));
            return this;
        }

        public Builder toolCall(String callId, String name, String argumentsJson,
                @Nullable Map<String, JsonNode> providerMetadata) {
            input.add(new FunctionCallItem(null, callId, name, argumentsJson, null,
                    MetadataCarrier.orderedCopy(providerMetadata)));
            return this;
        }

        public Builder toolResult(String callId, String output) {
            // The plain output string is wrapped by FunctionCallOutputValue.of before it is
            // stored.
            input.add(new FunctionCallOutputItem(null, callId, FunctionCallOutputValue.of(output), null, null));
            return this;
        }

        public Builder toolResult(String callId, String output, @Nullable Map<String, JsonNode> providerMetadata) {
            input.add(new FunctionCallOutputItem(null, callId, FunctionCallOutputValue.of(output), null,
                    MetadataCarrier.orderedCopy(providerMetadata)));
            return this;
        }

        // ---- tools ----

        public Builder tool(String name, @Nullable String description, @Nullable JsonNode parameters) {
            // Delegates with strict and provider metadata both null.
            return tool(new ToolSpec(name, description, parameters, null, null));
        }

        public Builder tool(String name, @Nullable String description, @Nullable JsonNode parameters,
                @Nullable Map<String, JsonNode> providerMetadata) {
            return tool(new ToolSpec(name, description, parameters, null,
                    MetadataCarrier.orderedCopy(providerMetadata)));
        }

        /** Like {@link #tool(String, String, JsonNode)} but marks the schema strict ({@code strict: true}). */
        public Builder toolStrict(String name, @Nullable String description, @Nullable JsonNode parameters) {
            // Same as tool() but passes true for strict.
            return tool(new ToolSpec(name, description, parameters, true, null));
        }

        public Builder tool(ToolSpec tool) {
            // The list is created lazily, so tools stays null in the built request until a first
            // tool is added.
            if (tools == null) tools = new ArrayList<>();
            tools.add(tool);
            return this;
        }

        public Builder tools(@Nullable List<ToolSpec> tools) {
            // Copies into a mutable ArrayList so that later tool() calls can append. null clears
            // the list, and a following tool() starts a new one.
            this.tools = tools == null ? null : new ArrayList<>(tools);
            return this;
        }

        // ---- tool choice ----

        public Builder toolChoice(ToolChoice choice) {
            // Each toolChoice setter replaces the previous choice. The shorthands below pass null
            // as the choice's extra argument.
            this.toolChoice = choice;
            return this;
        }

        public Builder toolChoiceAuto() {
            this.toolChoice = new ToolChoice.Auto(null);
            return this;
        }

        public Builder toolChoiceRequired() {
            this.toolChoice = new ToolChoice.Required(null);
            return this;
        }

        public Builder toolChoiceNone() {
            this.toolChoice = new ToolChoice.None(null);
            return this;
        }

        public Builder toolChoiceNamed(String name) {
            this.toolChoice = new ToolChoice.Named(name, null);
            return this;
        }

        // ---- flat InferenceConfig shortcuts ----

        public Builder temperature(@Nullable BigDecimal value) {
            this.temperature = value;
            return this;
        }

        public Builder temperature(double value) {
            // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.7 becomes
            // exactly 0.7 rather than its binary expansion. NaN or infinity throws
            // NumberFormatException. The same applies to the other double overloads.
            this.temperature = BigDecimal.valueOf(value);
            return this;
        }

        public Builder topP(@Nullable BigDecimal value) {
            this.topP = value;
            return this;
        }

        public Builder topP(double value) {
            this.topP = BigDecimal.valueOf(value);
            return this;
        }

        public Builder maxOutputTokens(int value) {
            this.maxOutputTokens = value;
            return this;
        }

        /**
         * The primitive overload cannot clear the value; this Integer overload accepts null for
         * that. The same pairing is used for parallelToolCalls, stream, background, maxToolCalls,
         * store and topLogprobs.
         */
        public Builder maxOutputTokens(@Nullable Integer value) {
            this.maxOutputTokens = value;
            return this;
        }

        public Builder frequencyPenalty(@Nullable BigDecimal value) {
            this.frequencyPenalty = value;
            return this;
        }

        public Builder frequencyPenalty(double value) {
            this.frequencyPenalty = BigDecimal.valueOf(value);
            return this;
        }

        public Builder presencePenalty(@Nullable BigDecimal value) {
            this.presencePenalty = value;
            return this;
        }

        public Builder presencePenalty(double value) {
            this.presencePenalty = BigDecimal.valueOf(value);
            return this;
        }

        /**
         * Only a primitive setter exists, so seed can be cleared only by config(null) or by a
         * config whose seed is null. The same holds for topK.
         */
        public Builder seed(long value) {
            this.seed = value;
            return this;
        }

        public Builder stopSequences(List<String> sequences) {
            // List.copyOf rejects null elements. An empty list is still non-null, so it alone
            // makes build() create an InferenceConfig.
            Objects.requireNonNull(sequences, "sequences");
            this.stopSequences = List.copyOf(sequences);
            return this;
        }

        public Builder stopSequences(String... sequences) {
            // List.of rejects null elements, so stopSequences("a", null) throws.
            Objects.requireNonNull(sequences, "sequences");
            this.stopSequences = List.of(sequences);
            return this;
        }

        public Builder topK(int value) {
            this.topK = value;
            return this;
        }

        // ---- response format / reasoning ----

        /** Sets the response format, preserving any existing verbosity level. */
        public Builder responseFormat(ResponseFormat format) {
            // Rebuilds TextConfig and keeps verbosity and provider metadata from the current one,
            // so responseFormat and verbosity can be called in either order and both survive.
            this.text = new TextConfig(
                    format,
                    this.text == null ? null : this.text.verbosity(),
                    this.text == null ? null : this.text.providerMetadata());
            return this;
        }

        public Builder text(TextConfig text) {
            // Replaces the whole TextConfig, discarding any format or verbosity set earlier.
            this.text = text;
            return this;
        }

        public Builder verbosity(Verbosity verbosity) {
            this.text = new TextConfig(
                    this.text == null ? null : this.text.format(),
                    verbosity,
                    this.text == null ? null : this.text.providerMetadata());
            return this;
        }

        public Builder reasoning(@Nullable ReasoningConfig config) {
            this.reasoning = config;
            return this;
        }

        public Builder reasoningEffort(String effort) {
            // Replaces any earlier reasoning config; reasoningEffort followed by reasoningBudget
            // keeps only the budget.
            this.reasoning = ReasoningConfig.ofEffort(effort);
            return this;
        }

        public Builder reasoningBudget(int budget) {
            this.reasoning = ReasoningConfig.ofBudget(budget);
            return this;
        }

        // ---- metadata ----

        /**
         * Sets a metadata entry. The value must be a JsonNode; use JsonNodeFactory.instance.textNode(str) for the
         * common string case.
         */
        public Builder metadata(String key, JsonNode value) {
            // The map is created lazily as a LinkedHashMap to keep insertion order. Putting an
            // existing key replaces its value but keeps its original position.
            if (metadata == null) metadata = new LinkedHashMap<>();
            metadata.put(key, value);
            return this;
        }

        /** Typed overload keyed by a {@link ProviderKey}; stores the value under the key's name. */
        public <T extends JsonNode> Builder metadata(ProviderKey<T> key, T value) {
            // The type parameter ties the value's JsonNode subtype to the key. The value is stored
            // under key.key(), so it shares entries with plain-string keys of the same name.
            Objects.requireNonNull(key, "key");
            return metadata(key.key(), value);
        }

        public Builder metadata(@Nullable Map<String, JsonNode> metadata) {
            // Replaces rather than merges: entries added earlier with metadata(key, value) are
            // dropped, and null clears the map.
            this.metadata = metadata == null ? null : new LinkedHashMap<>(metadata);
            return this;
        }

        // ---- conversation/request-level ----

        public Builder previousResponseId(@Nullable String id) {
            this.previousResponseId = id;
            return this;
        }

        public Builder conversationId(@Nullable String id) {
            this.conversationId = id;
            return this;
        }

        public Builder parallelToolCalls(boolean value) {
            this.parallelToolCalls = value;
            return this;
        }

        public Builder parallelToolCalls(@Nullable Boolean value) {
            this.parallelToolCalls = value;
            return this;
        }

        public Builder truncation(@Nullable Truncation value) {
            this.truncation = value;
            return this;
        }

        public Builder serviceTier(@Nullable ServiceTier value) {
            this.serviceTier = value;
            return this;
        }

        public Builder include(@Nullable List<String> paths) {
            // null clears the list; a non-null list is copied, and any null element in it throws.
            this.include = paths == null ? null : List.copyOf(paths);
            return this;
        }

        public Builder include(String... paths) {
            Objects.requireNonNull(paths, "paths");
            this.include = List.of(paths);
            return this;
        }

        // ---- stream ----

        public Builder stream(boolean value) {
            this.stream = value;
            return this;
        }

        public Builder stream(@Nullable Boolean value) {
            this.stream = value;
            return this;
        }

        public Builder streamOptions(@Nullable StreamOptions options) {
            this.streamOptions = options;
            return this;
        }

        // ---- flags ----

        public Builder background(boolean value) {
            this.background = value;
            return this;
        }

        public Builder background(@Nullable Boolean value) {
            this.background = value;
            return this;
        }

        public Builder maxToolCalls(int value) {
            this.maxToolCalls = value;
            return this;
        }

        public Builder maxToolCalls(@Nullable Integer value) {
            this.maxToolCalls = value;
            return this;
        }

        public Builder store(boolean value) {
            this.store = value;
            return this;
        }

        public Builder store(@Nullable Boolean value) {
            this.store = value;
            return this;
        }

        public Builder topLogprobs(int value) {
            this.topLogprobs = value;
            return this;
        }

        public Builder topLogprobs(@Nullable Integer value) {
            this.topLogprobs = value;
            return this;
        }

        public Builder safetyIdentifier(@Nullable String id) {
            this.safetyIdentifier = id;
            return this;
        }

        public Builder promptCacheKey(@Nullable String key) {
            this.promptCacheKey = key;
            return this;
        }

        public Builder prompt(@Nullable PromptTemplate prompt) {
            this.prompt = prompt;
            return this;
        }

        public Builder contextManagement(@Nullable List<ContextManagement> contextManagement) {
            // Copied into an unmodifiable list; null elements throw, and null clears the value.
            this.contextManagement = contextManagement == null ? null : List.copyOf(contextManagement);
            return this;
        }

        public LlmRequest build() {
            // Any one non-null flat field is enough. Example: with only temperature(0.2) set,
            // config is an InferenceConfig with 0.2 and eight nulls; with none set, config is null
            // rather than an all-null object.
            boolean anyConfig = temperature != null || topP != null || maxOutputTokens != null
                    || frequencyPenalty != null || presencePenalty != null || seed != null
                    || stopSequences != null || topK != null || configProviderMetadata != null;
            InferenceConfig effectiveConfig = anyConfig
                    ? new InferenceConfig(temperature, topP, maxOutputTokens, frequencyPenalty,
                            presencePenalty, seed, stopSequences, topK, configProviderMetadata)
                    : null;
            // Input and tools are copied so the request shares no mutable list with this Builder,
            // which stays usable. The record constructor then normalizes them again. include and
            // contextManagement are already unmodifiable copies and are passed as they are.
            return new LlmRequest(model, List.copyOf(input), instructions, effectiveConfig,
                    tools != null ? List.copyOf(tools) : null, toolChoice, text, reasoning,
                    metadata != null ? MetadataCarrier.orderedCopy(metadata) : null,
                    previousResponseId, conversationId, parallelToolCalls, truncation,
                    serviceTier, include, stream, streamOptions, background, maxToolCalls,
                    store, topLogprobs, safetyIdentifier, promptCacheKey, prompt, contextManagement);
        }

        /**
         * Collects content parts in call order for the user and developer block overloads. Its
         * build() is package-private, so code outside the package can only fill it inside those
         * blocks.
         */
        public static final class ContentBuilder {
            private final List<ContentPart> parts = new ArrayList<>();

            public ContentBuilder text(String text) {
                parts.add(new ContentPart.InputText(text, null));
                return this;
            }

            public ContentBuilder text(String text, @Nullable Map<String, JsonNode> providerMetadata) {
                parts.add(new ContentPart.InputText(text, MetadataCarrier.orderedCopy(providerMetadata)));
                return this;
            }

            public ContentBuilder image(String url) {
                // InputImage takes url, detail, mediaType and provider metadata in that order;
                // each overload fills only the arguments it names and passes null for the rest.
                parts.add(new ContentPart.InputImage(url, null, null, null));
                return this;
            }

            public ContentBuilder image(String url, @Nullable Map<String, JsonNode> providerMetadata) {
                parts.add(new ContentPart.InputImage(url, null, null, MetadataCarrier.orderedCopy(providerMetadata)));
                return this;
            }

            public ContentBuilder image(String url, String mediaType) {
                parts.add(new ContentPart.InputImage(url, null, mediaType, null));
                return this;
            }

            public ContentBuilder imageWithDetail(String url, String detail) {
                parts.add(new ContentPart.InputImage(url, detail, null, null));
                return this;
            }

            public ContentBuilder imageWithDetail(String url, String detail,
                    @Nullable Map<String, JsonNode> providerMetadata) {
                parts.add(new ContentPart.InputImage(url, detail, null, MetadataCarrier.orderedCopy(providerMetadata)));
                return this;
            }

            public ContentBuilder audio(String data, String format) {
                parts.add(new ContentPart.InputAudio(data, format, null));
                return this;
            }

            public ContentBuilder document(String url, String mediaType) {
                // A file referenced by URL and media type. documentByFileId instead sets only the
                // fourth argument, the file id, and leaves url and mediaType null.
                parts.add(new ContentPart.InputFile(url, mediaType, null, null, null));
                return this;
            }

            public ContentBuilder documentByFileId(String fileId) {
                parts.add(new ContentPart.InputFile(null, null, null, fileId, null));
                return this;
            }

            public ContentBuilder video(String url, String mediaType) {
                // A whole video with no offsets or frame rate. videoClip fills start offset, end
                // offset and fps, leaving only provider metadata null.
                parts.add(new ContentPart.InputVideo(url, mediaType, null, null, null, null));
                return this;
            }

            public ContentBuilder videoClip(String url, String mediaType, String startOffset,
                    String endOffset, @Nullable BigDecimal fps) {
                parts.add(new ContentPart.InputVideo(url, mediaType, startOffset, endOffset, fps, null));
                return this;
            }

            public ContentBuilder videoClip(String url, String mediaType, String startOffset,
                    String endOffset, double fps) {
                // fps goes through BigDecimal.valueOf, so 29.97 is kept as 29.97.
                return videoClip(url, mediaType, startOffset, endOffset, BigDecimal.valueOf(fps));
            }

            public ContentBuilder audio(String data, String format, @Nullable Map<String, JsonNode> providerMetadata) {
                parts.add(new ContentPart.InputAudio(data, format, MetadataCarrier.orderedCopy(providerMetadata)));
                return this;
            }

            List<ContentPart> build() {
                // Returns an unmodifiable snapshot, so later adds to this ContentBuilder do not
                // change content that has already been built.
                return List.copyOf(parts);
            }
        }
    }
}
