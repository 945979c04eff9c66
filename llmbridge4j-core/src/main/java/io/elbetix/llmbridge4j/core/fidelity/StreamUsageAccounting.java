/*
 * Decides how a request's stream_options carry over to a target provider. record appends a dropped
 * LossEvent to the caller's list only when the request explicitly sets include_usage to false and
 * the target always reports usage. The remaining methods read the same options. wantsUsage is true
 * only for an explicit true, carriesOptionsBeyondUsage reports whether other options are set, and
 * residualOptions copies those other options into a fresh JSON object. Every method treats a null
 * request or absent options as nothing requested.
 */
package io.elbetix.llmbridge4j.core.fidelity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.model.StreamOptions;

import java.util.List;
import java.util.Objects;

/** Stream usage options: records a loss when the target cannot suppress usage reporting. */
public final class StreamUsageAccounting {
    private StreamUsageAccounting() {}

    /**
     * Only ALWAYS_ON combined with an explicit false intent produces a loss in record. NATIVE_FLAG
     * never does.
     */
    public enum WireSupport {
        NATIVE_FLAG,
        ALWAYS_ON
    }

    public static void record(
            String providerId, LlmRequest request, WireSupport support, List<LossEvent> losses) {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(support, "support");
        Objects.requireNonNull(losses, "losses");

        var intent = intent(request);
        // The request may be null. Null intent, NATIVE_FLAG support or a true intent all return
        // without touching losses, so only an explicit false reaches the append below.
        if (intent == null || support == WireSupport.NATIVE_FLAG || Boolean.TRUE.equals(intent)) {
            return;
        }
        // The reason code replaces hyphens in the provider id with underscores. For example,
        // "acme-ai" gives "acme_ai_stream_usage_not_suppressible". The dropped value is recorded
        // as JSON false.
        losses.add(LossEvent.dropped(
                providerId,
                "/stream_options/include_usage",
                providerId.replace('-', '_') + "_stream_usage_not_suppressible",
                BooleanNode.FALSE,
                PathDomain.CANONICAL,
                Phase.EGRESS));
    }

    public static boolean wantsUsage(LlmRequest request) {
        // Returns false for both unset and explicitly false include_usage.
        return Boolean.TRUE.equals(intent(request));
    }

    public static boolean carriesOptionsBeyondUsage(LlmRequest request) {
        if (request == null || request.streamOptions() == null) {
            return false;
        }
        StreamOptions options = request.streamOptions();
        return options.includeObfuscation() != null
                || options.providerMetadata() != null && !options.providerMetadata().isEmpty();
    }

    /** Stream options other than include_usage, as a JSON object. */
    public static JsonNode residualOptions(LlmRequest request) {
        // A new object is returned on every call, and it is empty when there are no options.
        ObjectNode residual = JsonNodeFactory.instance.objectNode();
        if (request == null || request.streamOptions() == null) {
            return residual;
        }
        StreamOptions options = request.streamOptions();
        if (options.includeObfuscation() != null) {
            residual.put("include_obfuscation", options.includeObfuscation());
        }
        if (options.providerMetadata() != null) {
            options.providerMetadata().forEach(residual::set);
        }
        return residual;
    }

    /**
     * Returns the boxed include_usage value as-is, so callers must tell null (unset) apart from
     * false.
     */
    private static Boolean intent(LlmRequest request) {
        if (request == null || request.streamOptions() == null) {
            return null;
        }
        return request.streamOptions().includeUsage();
    }
}
