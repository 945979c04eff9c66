package io.elbetix.llmbridge4j.core.internal.fidelity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.llmbridge4j.core.fidelity.CanonicalArtifact;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates that emitted upstream JSON preserves byte-for-byte equality on fields covered by
 * registered {@link SignedRegionRegistry} entries: where the framework emits provider-native
 * fields they MUST be byte-identical to the source-body equivalent.
 */
final class EmissionValidator {

    private static final String REASON_MALFORMED = "malformed_emission_body";
    private static final String REASON_BYTE_MISMATCH = "signed_region_byte_mismatch";
    private static final String REASON_COUNT_MISMATCH = "signed_region_count_mismatch";

    private final SignedRegionRegistry registry;

    EmissionValidator() {
        this(SignedRegionRegistry.instance());
    }

    EmissionValidator(SignedRegionRegistry registry) {
        this.registry = registry;
    }

    /**
     * Validate {@code emittedBody} against {@code artifact} for the given {@code targetAdapter}.
     * Returns a list of {@link LossEvent}s: empty when the body is conformant, otherwise one
     * entry per violation. Runtime failures are reported as a single malformed-body event.
     */
    public List<LossEvent> validate(JsonNode emittedBody, CanonicalArtifact<?> artifact, ProviderAdapter targetAdapter) {
        try {
            return doValidate(emittedBody, artifact, targetAdapter);
        } catch (RuntimeException ex) {
            // Any RuntimeException during validation collapses to one malformed event, and
            // violations collected before it are discarded. Pointer compile errors from at() land
            // here.
            return List.of(malformedEvent(targetAdapter.providerId()));
        }
    }

    private List<LossEvent> doValidate(JsonNode emittedBody, CanonicalArtifact<?> artifact, ProviderAdapter targetAdapter) {
        List<LossEvent> violations = new ArrayList<>();

        // Null and non-object bodies (arrays, scalars) are both malformed. This check runs before
        // the frozen-ingress and origin checks, so it applies even when there is nothing to
        // compare.
        if (emittedBody == null) {
            violations.add(malformedEvent(targetAdapter.providerId()));
            return violations;
        }
        if (!(emittedBody instanceof ObjectNode)) {
            violations.add(malformedEvent(targetAdapter.providerId()));
            return violations;
        }

        JsonNode frozenIngress = artifact.frozenIngress();
        if (frozenIngress == null) {
            // No frozen-ingress payload to compare against: nothing to validate.
            return violations;
        }

        String targetProvider = targetAdapter.providerId();
        String originProvider = artifact.fidelity().origin().providerId();
        if (!targetProvider.equals(originProvider)) {
            // Cross-provider emission — signed regions don't apply.
            return violations;
        }

        // Every spec registered for the provider is checked, and violations from all specs
        // accumulate in one list.
        List<SignedRegionRegistry.SignedRegionSpec> specs = registry.regionsForProvider(targetProvider);
        for (SignedRegionRegistry.SignedRegionSpec spec : specs) {
            validateSignedRegion(emittedBody, frozenIngress, spec, targetProvider, violations);
        }

        return violations;
    }

    private void validateSignedRegion(
            JsonNode emittedBody,
            JsonNode frozenIngress,
            SignedRegionRegistry.SignedRegionSpec spec,
            String provider,
            List<LossEvent> violations) {
        List<String> emittedRegions = matchRegions(emittedBody, spec);
        List<String> sourceRegions = matchRegions(frozenIngress, spec);

        // A count mismatch ends this spec with one event and no per-field events, because pairing
        // by index would misalign. Example: source has 3 regions and emission has 2, giving one
        // event at the first source path.
        if (emittedRegions.size() != sourceRegions.size()) {
            // Pick a stable representative orPath for the count-mismatch event.
            String path = !sourceRegions.isEmpty()
                    ? sourceRegions.get(0)
                    : !emittedRegions.isEmpty() ? emittedRegions.get(0) : spec.id();
            violations.add(LossEvent.dropped(
                    provider, path, REASON_COUNT_MISMATCH, null, PathDomain.NATIVE_TARGET, Phase.EGRESS));
            return;
        }

        // Walk paired regions in lockstep by index. For each signed field, compare
        // JsonNode#toString across emission and source. Missing on both sides counts as
        // identical; missing on only one side is a mismatch.
        for (int i = 0; i < sourceRegions.size(); i++) {
            for (String field : spec.signedFieldPointers()) {
                // Pointers are built by string concatenation, so each signed-field pointer must
                // begin with "/". Example: "/messages/0" + "/signature".
                JsonNode sourceValue = frozenIngress.at(sourceRegions.get(i) + field);
                JsonNode emittedValue = emittedBody.at(emittedRegions.get(i) + field);
                boolean identical = sourceValue.isMissingNode()
                        ? emittedValue.isMissingNode()
                        : !emittedValue.isMissingNode()
                                && sourceValue.toString().equals(emittedValue.toString());
                if (!identical) {
                    violations.add(LossEvent.dropped(
                            provider,
                            emittedRegions.get(i) + field,
                            REASON_BYTE_MISMATCH,
                            null,
                            PathDomain.NATIVE_TARGET,
                            Phase.EGRESS));
                }
            }
        }
    }

    /**
     * Enumerate the JSON pointers of the containers in {@code root} that match the
     * {@code containerPointerPatterns} of {@code spec} and satisfy its match condition.
     * Output ordering is deterministic (depth-first, array index order).
     */
    static List<String> matchRegions(JsonNode root, SignedRegionRegistry.SignedRegionSpec spec) {
        List<String> out = new ArrayList<>();
        for (String pattern : spec.containerPointerPatterns()) {
            // Strip the leading "/" of the pointer pattern and split it into segments.
            String[] segments = pattern.substring(1).split("/", -1);
            // Matches from all patterns are appended in pattern order. A container matched by two
            // patterns appears twice and counts twice.
            expandPattern(root, "", segments, 0, out, spec.match());
        }
        return out;
    }

    private static void expandPattern(
            JsonNode node,
            String pointer,
            String[] segments,
            int index,
            List<String> out,
            SignedRegionRegistry.MatchCondition match) {
        if (node.isMissingNode()) {
            return;
        }
        // Only object containers are collected. An array or scalar at the terminal position is
        // skipped even if the path exists.
        if (index == segments.length) {
            // Terminal segment reached: keep object containers that satisfy the match condition.
            if (node.isObject() && match.matches(node)) {
                out.add(pointer);
            }
            return;
        }
        String segment = segments[index];
        if ("*".equals(segment)) {
            if (node instanceof ArrayNode arr) {
                for (int i = 0; i < arr.size(); i++) {
                    // Array children get numeric pointer segments, for example "/messages/2".
                    expandPattern(arr.get(i), pointer + "/" + i, segments, index + 1, out, match);
                }
            }
            // Non-array under a "*" wildcard → no match for this branch.
        } else {
            // path() returns a MissingNode for an absent key or a non-object node, and the next
            // call's first check ends that branch.
            expandPattern(node.path(segment), pointer + "/" + segment, segments, index + 1, out, match);
        }
    }

    private static LossEvent malformedEvent(String provider) {
        // orPath is null because a malformed body has no single location to point at.
        return LossEvent.dropped(provider, null, REASON_MALFORMED, null, PathDomain.NATIVE_TARGET, Phase.EGRESS);
    }
}
