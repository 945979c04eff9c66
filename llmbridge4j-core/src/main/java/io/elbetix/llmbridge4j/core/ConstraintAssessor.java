package io.elbetix.llmbridge4j.core;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.capability.ConstraintContext;
import io.elbetix.llmbridge4j.core.capability.ConstraintRule;
import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.advisory.ConstraintFinding;
import io.elbetix.llmbridge4j.core.capability.model.ModelConstraint;
import io.elbetix.llmbridge4j.core.deployment.EmissionContext;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.spi.ShapedRequest;
import io.elbetix.llmbridge4j.core.policy.HostedToolCapabilityGate;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Advisory aggregator for the post-{@code prepareNative} constraint phase. Runs two enforcers;
 * wire constraints run on a scratch copy of the native body, which is never touched:
 *
 * <ol>
 *   <li><b>Model rules</b> ({@link ModelCapabilities#modelConstraints()}).</li>
 *   <li><b>Wire constraints</b> ({@link ModelCapabilities#constraints()}) — each finding
 *       carries the rule's simple-class name as {@code constraintRef} when the rule set none.</li>
 * </ol>
 *
 * <p>Each {@link ConstraintRule} receives its own private {@code deepCopy()} so per-rule
 * mutations are isolated. Hosted-tool gate losses are appended last.
 */
final class ConstraintAssessor {

    private ConstraintAssessor() {}

    /**
     * Run the constraint enforcers against the post-{@code prepareNative} {@link ShapedRequest}.
     *
     * @param request canonical request the deployment was prepared for
     * @param ctx     emission/deployment context; {@code ctx.capabilities()} is the merged view
     * @param shaped  shaped payload returned by {@code prepareNative}
     * @return assessment carrying advisory losses + view-built findings; never null
     */
    static Assessment assess(LlmRequest request, EmissionContext ctx, ShapedRequest shaped) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(shaped, "shaped");

        ModelCapabilities caps = ctx.capabilities();
        // Without capabilities no rule or gate can run, so the shared empty assessment is returned
        // and nothing is reported, even for an unknown model.
        if (caps == null) return Assessment.EMPTY;

        // The wire format id is both the target handed to every rule and the identity stamped on
        // each loss.
        String target = ctx.target().wireFormatId();
        List<LossEvent> losses = new ArrayList<>();

        // (1) Model rules.
        for (ModelConstraint rule : caps.modelConstraints()) {
            for (LossEvent loss : rule.enforce(caps, request).losses()) {
                // Model rules see only the canonical request, never the shaped body, so they run
                // whatever the body type.
                losses.add(stamp(loss, target, rule.getClass().getSimpleName()));
            }
        }

        // (2) Wire constraints — run on a working copy so the shaped body stays untouched.
        if (shaped.body() instanceof ObjectNode node) {
            // Only an ObjectNode body gets wire constraints; any other body type skips them,
            // leaving model rules and the gate.
            for (ConstraintRule rule : caps.constraints()) {
                // A fresh copy per rule means one rule's edits never reach the next rule or the
                // shaped body returned to the caller.
                ObjectNode working = node.deepCopy();
                ConstraintContext ctxRule = new ConstraintContext(
                        request, working, target, ctx.target().resolvedModelId(), caps);
                for (LossEvent loss : rule.enforce(ctxRule)) {
                    losses.add(stamp(loss, target, rule.getClass().getSimpleName()));
                }
            }
        }

        // (3) Hosted-tool capability gate.
        losses.addAll(HostedToolCapabilityGate.evaluate(target, request, caps));

        return Assessment.from(losses);
    }

    /** Tag a finding with the wireFormatId as providerId + a default constraintRef. */
    static LossEvent stamp(LossEvent loss, String target, String defaultRef) {
        // The first two fields are both set to the wire format id; a rule's own constraintRef wins
        // over the class-name default.
        return new LossEvent(
                target, target,
                loss.orPath(), loss.category(), loss.reasonCode(),
                loss.sourceValue(), loss.mappedValue(),
                loss.recoverableViaSnapshot(),
                loss.constraintRef() == null ? defaultRef : loss.constraintRef(),
                loss.pathDomain(), loss.phase(), loss.nativePath());
    }

    /**
     * Per-call assessment carrying raw advisory losses + view-built findings.
     * The findings are derived once (matching the stamped {@link #losses()}).
     */
    record Assessment(List<LossEvent> losses, List<ConstraintFinding> findings) {

        private static final Assessment EMPTY =
                new Assessment(List.of(), List.of());

        Assessment {
            // Immutable copies; a null list or a null element throws NullPointerException.
            losses = List.copyOf(losses);
            findings = List.copyOf(findings);
        }

        /**
         * Derives the findings from the stamped loss list; the {@link LossEvent}
         * (already carrying {@code pathDomain} + {@code nativePath}) is the single source.
         */
        static Assessment from(List<LossEvent> losses) {
            // Empty input reuses the shared EMPTY instance.
            if (losses.isEmpty()) return EMPTY;
            // Findings keep the loss order, one per loss, so index i in both lists describes the
            // same event: model rules, then wire rules, then gate losses.
            List<ConstraintFinding> findings = losses.stream()
                    .map(l -> new ConstraintFinding(
                            l.constraintRef(),
                            l.reasonCode(),
                            diagnosticPath(l),
                            l.pathDomain()))
                    .toList();
            return new Assessment(losses, findings);
        }

        /**
         * Diagnostic path picker: {@code NATIVE_TARGET} losses with a nativePath report it;
         * all other losses use orPath.
         */
        private static String diagnosticPath(LossEvent l) {
            // A NATIVE_TARGET loss without a nativePath falls back to orPath.
            if (l.pathDomain() == PathDomain.NATIVE_TARGET
                    && l.nativePath() != null) {
                return l.nativePath();
            }
            return l.orPath();
        }
    }
}
