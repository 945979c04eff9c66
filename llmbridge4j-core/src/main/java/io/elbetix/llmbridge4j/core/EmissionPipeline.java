package io.elbetix.llmbridge4j.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.capability.ConstraintContext;
import io.elbetix.llmbridge4j.core.capability.ConstraintRule;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.advisory.CapabilityAdvisor;
import io.elbetix.llmbridge4j.core.capability.advisory.CapabilityFinding;
import io.elbetix.llmbridge4j.core.capability.advisory.CapabilityVerdict;
import io.elbetix.llmbridge4j.core.capability.model.ConstraintOutcome;
import io.elbetix.llmbridge4j.core.capability.model.ModelConstraint;
import io.elbetix.llmbridge4j.core.deployment.EgressTarget;
import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.deployment.ModelRoute;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;
import io.elbetix.llmbridge4j.core.policy.CapabilityPolicy;
import io.elbetix.llmbridge4j.core.policy.CapabilityRejectionException;
import io.elbetix.llmbridge4j.core.policy.CapabilityViolationException;
import io.elbetix.llmbridge4j.core.policy.LossPolicy;
import io.elbetix.llmbridge4j.core.policy.UnknownModelException;
import io.elbetix.llmbridge4j.core.policy.UnknownModelPolicy;
import io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Enforcement pass of the emission pipeline. On
 * {@link Mode#ENFORCE ENFORCE} mode this step:
 *
 * <ol>
 *   <li>resolves the per-target {@link ModelCapabilities} when no context is given,</li>
 *   <li>delegates to {@link ProviderAdapter#prepareNative} to build the shaped payload + drop losses,</li>
 *   <li>enforces the unknown-model + LOSS_STRICT + REQUIRE_SUPPORTED policies,</li>
 *   <li>applies the model's constraint rules to the emission that passed them.</li>
 * </ol>
 *
 * <p>The same sequence powers {@link Mode#PREFLIGHT PREFLIGHT} (advisory).
 *
 * <p>Package-private — reachable only from within this package.
 */
final class EmissionPipeline {

    /**
     * Policies are compared with == below; a null policy never matches, so its checks are skipped.
     */
    private final LossPolicy lossPolicy;
    private final UnknownModelPolicy unknownModelPolicy;
    private final CapabilityPolicy capabilityPolicy;

    enum Mode {
        /** Throw when the configured policies are violated. */
        ENFORCE,
        /** Never throw — the caller collects losses via {@code PreflightReport}. */
        PREFLIGHT
    }

    EmissionPipeline(LossPolicy lossPolicy, UnknownModelPolicy unknownModelPolicy,
                     CapabilityPolicy capabilityPolicy) {
        this.lossPolicy = lossPolicy;
        this.unknownModelPolicy = unknownModelPolicy;
        this.capabilityPolicy = capabilityPolicy;
    }

    ShapedRequest shape(ProviderAdapter adapter, LlmRequest request, Mode mode, EmissionContext ctx) {
        // Strip every reserved metadata key once at this single chokepoint.
        request = stripReservedKeys(request);

        // Read after stripping, so the model check, prepareNative and every assessor see the
        // stripped request.
        String modelId = request.model();
        // Checked in both modes: PREFLIGHT also throws on a missing or blank model.
        if (modelId == null || modelId.isBlank()) {
            throw new IllegalArgumentException(
                    "LlmRequest.model() must be set (non-null, non-blank) before emission or preflight");
        }

        // ctx carries the resolved targetModel & capabilities.
        boolean enforce = mode == Mode.ENFORCE;
        // Resolution may yield null capabilities, and the request then goes on as an unknown
        // model.
        if (ctx == null) {
            // Fallback for callers without a context: build a direct ctx from the
            // adapter's providerId and the request's modelId.
            ModelCapabilities caps = adapter.resolveCapabilities(modelId).orElse(null);
            ctx = new EmissionContext(
                    EgressTarget.direct(adapter.providerId(), modelId),
                    caps,
                    ModelRoute.identity(modelId));
        }
        Optional<ModelCapabilities> resolvedCaps = Optional.ofNullable(ctx.capabilities());

        // Only CONSERVATIVE in ENFORCE fails an unknown model, and it does so before prepareNative
        // runs; under other policies the assessor later returns EMPTY.
        if (enforce
                && unknownModelPolicy == UnknownModelPolicy.CONSERVATIVE
                && resolvedCaps.isEmpty()) {
            throw new UnknownModelException(adapter.providerId(), modelId);
        }

        ShapedRequest shaped = adapter.prepareNative(request, ctx);

        // The constraint assessment is only needed when STRICT or REQUIRE_SUPPORTED enforces it.
        boolean assessConstraints = enforce
                && (lossPolicy == LossPolicy.STRICT || capabilityPolicy == CapabilityPolicy.REQUIRE_SUPPORTED);
        // Null in PREFLIGHT and when neither STRICT nor REQUIRE_SUPPORTED is set; the STRICT
        // branch relies on STRICT having forced it non-null.
        ConstraintAssessor.Assessment constraintAssessment = assessConstraints
                ? ConstraintAssessor.assess(request, ctx, shaped) : null;

        // STRICT throws when a rule fired: shaped losses with a constraintRef, or any
        // loss from the constraint assessment.
        if (enforce && lossPolicy == LossPolicy.STRICT) {
            // Shaped losses without a constraintRef are plain drops and never fail STRICT.
            List<LossEvent> ruleFireLosses =
                    Stream.concat(
                            shaped.losses().stream().filter(l -> l.constraintRef() != null),
                            constraintAssessment.losses().stream())
                        .toList();
            if (!ruleFireLosses.isEmpty()) {
                throw new CapabilityViolationException(ruleFireLosses);
            }
        }

        // With STRICT also set, non-empty constraint losses were already thrown above, so this
        // only fires under REQUIRE_SUPPORTED alone.
        if (enforce && capabilityPolicy == CapabilityPolicy.REQUIRE_SUPPORTED && constraintAssessment != null
                && !constraintAssessment.losses().isEmpty()) {
            throw new CapabilityViolationException(constraintAssessment.losses());
        }

        // REQUIRE_SUPPORTED: UNKNOWN and UNSUPPORTED findings reject; all other findings pass.
        if (enforce && capabilityPolicy == CapabilityPolicy.REQUIRE_SUPPORTED) {
            // Reached only once the constraint losses were empty, so a rejection here comes from
            // the advisor's verdicts alone.
            List<CapabilityFinding> findings =
                    CapabilityAdvisor.assess(request, ctx, shaped);
            boolean shouldReject = findings.stream().anyMatch(f ->
                    f.verdict() == CapabilityVerdict.UNKNOWN
                    || f.verdict() == CapabilityVerdict.UNSUPPORTED);
            if (shouldReject) {
                throw new CapabilityRejectionException(findings);
            }
        }

        // The policies above judged the request as the caller sent it; an emission that passed
        // them is now shaped for its model.
        return enforce ? applyConstraints(adapter, request, ctx, shaped) : shaped;
    }

    /**
     * Shapes an emission for its model: the model rules rewrite the canonical request (which is
     * prepared again when one of them changed it), then the wire rules rewrite the native body.
     * Their losses join the shaped ones, stamped like the assessor's.
     */
    private static ShapedRequest applyConstraints(
            ProviderAdapter adapter, LlmRequest request, EmissionContext ctx, ShapedRequest shaped) {
        ModelCapabilities caps = ctx.capabilities();
        if (caps == null) {
            return shaped;
        }
        String target = ctx.target().wireFormatId();
        List<LossEvent> ruleLosses = new ArrayList<>();
        LlmRequest constrained = request;
        for (ModelConstraint rule : caps.modelConstraints()) {
            ConstraintOutcome outcome = rule.enforce(caps, constrained);
            constrained = outcome.request();
            outcome.losses().forEach(l -> ruleLosses.add(ConstraintAssessor.stamp(l, target, rule.getClass().getSimpleName())));
        }
        if (constrained != request) {
            shaped = adapter.prepareNative(constrained, ctx);
        }
        if (shaped.body() instanceof ObjectNode body) {
            for (ConstraintRule rule : caps.constraints()) {
                ConstraintContext ruleCtx = new ConstraintContext(constrained, body, target, ctx.target().resolvedModelId(), caps);
                rule.enforce(ruleCtx).forEach(l -> ruleLosses.add(ConstraintAssessor.stamp(l, target, rule.getClass().getSimpleName())));
            }
        }
        if (ruleLosses.isEmpty()) {
            return shaped;
        }
        return new ShapedRequest(shaped.modelId(), shaped.body(), shaped.headers(),
                Stream.concat(shaped.losses().stream(), ruleLosses.stream()).toList(), shaped.carriageProofs());
    }

    /**
     * Single strip site for every emission entry point.
     * If the request is clean, returns the original instance; otherwise rebuilds via
     * {@code update(...)} with a stripped metadata map.
     */
    static LlmRequest stripReservedKeys(LlmRequest request) {
        Map<String, JsonNode> metadata = request.metadata();
        // A request without reserved keys returns the same instance, so nothing is rebuilt on that
        // path.
        if (!ReservedMetadataKeys.containsAny(metadata)) {
            return request;
        }
        Map<String, JsonNode> stripped =
                ReservedMetadataKeys.strip(metadata);
        return request.update(b -> b.metadata(stripped));
    }

}
