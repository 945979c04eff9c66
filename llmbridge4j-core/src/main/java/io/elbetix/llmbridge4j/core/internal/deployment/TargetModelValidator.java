package io.elbetix.llmbridge4j.core.internal.deployment;

import io.elbetix.llmbridge4j.core.deployment.EgressTarget;
import io.elbetix.llmbridge4j.core.deployment.EmissionDirection;

import org.jspecify.annotations.Nullable;

/** Shared EgressTarget.model cross-check. */
public final class TargetModelValidator {

    private TargetModelValidator() {}

    /** EgressTarget.model MUST equal the request model exactly. */
    public static void requireMatches(EgressTarget target, @Nullable String requestModel) {
        // Null and blank request models both become null. So "" and "   " take the fail-closed
        // branch below.
        String normalizedRequest = normalize(requestModel);
        if (normalizedRequest == null) {
            // Without a request model there is nothing to cross-check against: fail closed.
            throw new IllegalArgumentException("Cannot validate EgressTarget.model '"
                    + target.model()
                    + "' because the request carries no model; supply URL-routed model "
                    + "identity through IngressContext");
        }
        // Exact, case-sensitive comparison with no trimming. normalize only maps blank to null, so
        // "m1 " and "m1" do not match.
        if (!target.model().equals(normalizedRequest)) {
            throw new IllegalArgumentException("EgressTarget.model '"
                    + target.model()
                    + "' does not match the request model '"
                    + normalizedRequest
                    + "'; the emitted body carries the request model, so set "
                    + "EgressTarget.model to it (use modelKeyHint for an opaque deployment handle).");
        }
    }

    /**
     * Reconcile the payload model and the context model into the effective model: the payload
     * model wins when present, otherwise the context model is used; when both are present they
     * must agree.
     */
    public static @Nullable String resolveIngressModel(
            @Nullable String payloadModel,
            @Nullable String contextModel,
            EmissionDirection direction) {
        var payload = normalize(payloadModel);
        var context = normalize(contextModel);
        // A null or blank side counts as absent and never conflicts. Only two non-blank, differing
        // values throw.
        if (payload != null && context != null && !payload.equals(context)) {
            String kind = direction
                            == EmissionDirection.REQUEST
                    ? "request"
                    : "response";
            throw new IllegalArgumentException("IngressContext.model '"
                    + context
                    + "' does not match the "
                    + kind
                    + " model '"
                    + payload
                    + "'");
        }
        // Returns null only when both inputs are null or blank.
        return payload != null ? payload : context;
    }

    private static @Nullable String normalize(@Nullable String model) {
        return model == null || model.isBlank() ? null : model;
    }
}
