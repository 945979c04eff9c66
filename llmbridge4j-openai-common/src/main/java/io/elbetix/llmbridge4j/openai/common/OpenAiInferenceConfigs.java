package io.elbetix.llmbridge4j.openai.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.model.InferenceConfig;
import io.elbetix.llmbridge4j.core.util.JsonNumbers;

import java.math.BigDecimal;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Provider-shared OpenAI-compatible inference-config sampling-knob helpers.
 * The {@code temperature}/{@code top_p}/{@code seed}/{@code frequency_penalty}/
 * {@code presence_penalty}/{@code stop} fields share one shape; only the
 * output-token key differs, and callers pass that key.
 *
 * <p>{@link #apply} emits OR's typed {@link InferenceConfig} fields into a provider
 * target object; {@link #parse} strips them back out for OR. Unusable values are
 * dropped and recorded as {@link Phase#INGEST} loss events.
 */
public final class OpenAiInferenceConfigs {

	private OpenAiInferenceConfigs() {
	}

	/**
	 * Writes the present OR-owned knobs onto {@code target} under the caller's
	 * output-token key. Only present fields are written; null cells are absent.
	 * A multi-element stop-sequence list emits as an array, a single element in scalar
	 * form, and an empty list is omitted.
	 */
	public static void apply(InferenceConfig cfg, ObjectNode target, String maxTokensWireKey) {
		if (cfg.temperature() != null) {
			// DecimalNode carries the BigDecimal as is instead of going through double, so a value
			// like 0.7 is not widened to binary-float digits.
			target.set("temperature", DecimalNode.valueOf(cfg.temperature()));
		}
		if (cfg.topP() != null) {
			target.set("top_p", DecimalNode.valueOf(cfg.topP()));
		}
		if (cfg.maxOutputTokens() != null) {
			target.put(maxTokensWireKey, cfg.maxOutputTokens());
		}
		if (cfg.frequencyPenalty() != null) {
			target.set("frequency_penalty", DecimalNode.valueOf(cfg.frequencyPenalty()));
		}
		if (cfg.presencePenalty() != null) {
			target.set("presence_penalty", DecimalNode.valueOf(cfg.presencePenalty()));
		}
		if (cfg.seed() != null) {
			target.put("seed", cfg.seed());
		}
		if (cfg.stopSequences() != null && !cfg.stopSequences().isEmpty()) {
			List<String> seqs = cfg.stopSequences();
			// One sequence is written as "stop": "END"; two or more as an array such as ["a","b"].
			if (seqs.size() == 1) {
				target.put("stop", seqs.get(0));
			} else {
				ArrayNode arr = target.putArray("stop");
				seqs.forEach(arr::add);
			}
		}
	}

	/**
	 * Removes the OR-owned knobs from {@code wc} into a typed {@link InferenceConfig},
	 * or null when none present. The first usable value among {@code maxTokensWireKeys}
	 * wins; all of them are removed. A present but unusable {@code seed} or decimal knob
	 * is recorded as a {@code NATIVE_SOURCE} {@link Phase#INGEST} {@link LossEvent};
	 * {@code stop} is read by {@link OpenAiWireParsers#readStop}.
	 */
	public static @Nullable InferenceConfig parse(ObjectNode wc, String providerId, List<LossEvent> losses, String... maxTokensWireKeys) {
		BigDecimal temperature = consumeDecimal(wc, "temperature", providerId, losses);
		BigDecimal topP = consumeDecimal(wc, "top_p", providerId, losses);
		Integer maxTokens = null;
		// Every key is removed, even after one wins, so no alias is left behind in wc. With
		// ("max_completion_tokens", "max_tokens") both usable, the first key's value is taken.
		for (String key : maxTokensWireKeys) {
			JsonNode val = wc.remove(key);
			if (maxTokens == null && val != null && isRepresentableAsInt(val)) {
				maxTokens = val.asInt();
			}
		}
		BigDecimal freq = consumeDecimal(wc, "frequency_penalty", providerId, losses);
		BigDecimal pres = consumeDecimal(wc, "presence_penalty", providerId, losses);
		// A present, non-null seed that does not fit a long is dropped with a loss event.
		JsonNode seedNode = wc.remove("seed");
		// asLong is reached only after the long-range check, so it cannot silently truncate.
		Long seed = seedNode != null && JsonNumbers.isRepresentableAsLong(seedNode) ? seedNode.asLong() : null;
		if (seedNode != null && !seedNode.isNull() && seed == null) {
			losses.add(LossEvent.dropped(
					providerId,
					"/seed",
					providerId.replace('-', '_') + "_seed_unusable_value",
					seedNode,
					PathDomain.NATIVE_SOURCE,
					Phase.INGEST));
		}
		JsonNode stopNode = wc.remove("stop");
		List<String> stopSequences = OpenAiWireParsers.readStop(stopNode, providerId, losses);
		// Knobs dropped as unusable count as absent here, so input holding only bad values yields
		// null.
		if (temperature == null && topP == null && maxTokens == null && freq == null && pres == null
				&& seed == null && stopSequences == null) {
			return null;
		}
		return new InferenceConfig(temperature, topP, maxTokens, freq, pres, seed, stopSequences, null, null);
	}

	/**
	 * Removes and reads a numeric field as {@link BigDecimal} (absent/null → null). A
	 * present value that is not representable as a decimal is dropped and recorded as a
	 * {@link Phase#INGEST} {@code NATIVE_SOURCE} loss event.
	 */
	private static @Nullable BigDecimal consumeDecimal(ObjectNode wc, String field, String providerId, List<LossEvent> losses) {
		// Removed whether usable or not, so the knob never stays in wc.
		JsonNode value = wc.remove(field);
		if (value == null || value.isNull()) {
			return null;
		}
		if (JsonNumbers.isRepresentableAsDecimal(value)) {
			return value.decimalValue();
		}
		losses.add(LossEvent.dropped(
				providerId,
				"/" + field,
				providerId.replace('-', '_') + "_" + field + "_unusable_value",
				value,
				PathDomain.NATIVE_SOURCE,
				Phase.INGEST));
		return null;
	}

	public static boolean isRepresentableAsInt(JsonNode value) {
		return JsonNumbers.isRepresentableAsInt(value);
	}
}
