package io.elbetix.llmbridge4j.core.internal.fidelity;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.ProviderSnapshot;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Assembles diff-layer losses with adapter-accumulated {@link LossEvent}s and applies two
 * post-processors:
 *
 * <ul>
 *   <li>recoverability reconciliation — cross-checks {@code recoverableViaSnapshot=true}
 *       against the supplied {@link ProviderSnapshot} and downgrades claims that do not
 *       hold;</li>
 *   <li>value scrubbing — clears {@link LossEvent#sourceValue} and
 *       {@link LossEvent#mappedValue}.</li>
 * </ul>
 *
 * <p>Stateless.
 */
public final class LossPostProcessor {

    private LossPostProcessor() {}

    /**
     * Combine diff-layer losses with adapter-accumulated losses into a single ordered list:
     * diff-layer events first, followed by adapter-accumulated ones.
     */
    public static List<LossEvent> combine(List<LossEvent> diffLosses, List<LossEvent> adapterLosses) {
        // Pre-sized for both inputs. Unlike the stream-based methods below, which return
        // unmodifiable lists, this list is mutable.
        List<LossEvent> out = new ArrayList<>(diffLosses.size() + adapterLosses.size());
        out.addAll(diffLosses);
        out.addAll(adapterLosses);
        return out;
    }

    /** Strip source/mapped values from every event (values can contain PII). */
    public static List<LossEvent> scrubLossValues(List<LossEvent> losses) {
        // Order is preserved, and the returned list is unmodifiable.
        return losses.stream().map(LossPostProcessor::scrubLossValue).toList();
    }

    /**
     * Strip values from a single event; other fields are preserved. SNAPSHOT_META events are
     * returned unchanged.
     */
    public static LossEvent scrubLossValue(LossEvent loss) {
        if (loss.category() == LossCategory.SNAPSHOT_META) {
            return loss;
        }
        if (loss.sourceValue() == null && loss.mappedValue() == null) {
            return loss; // avoid allocation for already-scrubbed events
        }
        // Only sourceValue and mappedValue are cleared. Every other component is copied by
        // position, so argument order must follow the LossEvent constructor.
        return new LossEvent(
                loss.sourceProvider(),
                loss.targetProvider(),
                loss.orPath(),
                loss.category(),
                loss.reasonCode(),
                null,
                null,
                loss.recoverableViaSnapshot(),
                loss.constraintRef(),
                loss.pathDomain(),
                loss.phase(),
                loss.nativePath(),
                loss.kind());
    }

    /**
     * Cross-check {@code recoverableViaSnapshot=true} events against {@code snapshot}. Events
     * whose claim does not hold (no snapshot, no native side for the leg, nothing at the path,
     * or a value diverging from {@code sourceValue}) are downgraded to
     * {@code recoverableViaSnapshot=false}.
     */
    public static List<LossEvent> reconcileRecoverability(
            List<LossEvent> losses, @Nullable ProviderSnapshot snapshot, boolean isRequest) {
        if (snapshot == null) {
            // No snapshot: no event can be recoverable from it.
            return losses.stream().map(LossPostProcessor::clearRecoverableFlag).toList();
        }
        // The leg selects the native side: request losses are checked against nativeRequest,
        // response losses against nativeResponse.
        JsonNode side = isRequest ? snapshot.nativeRequest() : snapshot.nativeResponse();
        if (side == null) {
            // Snapshot lacks the native side for this leg.
            return losses.stream().map(LossPostProcessor::clearRecoverableFlag).toList();
        }
        return losses.stream().map(l -> reconcileLossAgainstSnapshot(l, side)).toList();
    }

    private static LossEvent reconcileLossAgainstSnapshot(LossEvent loss, JsonNode snapshotNative) {
        if (!loss.recoverableViaSnapshot() || loss.category() == LossCategory.SNAPSHOT_META) {
            return loss;
        }
        // Only native-source paths can be looked up in the snapshot's native side.
        if (loss.pathDomain() != PathDomain.NATIVE_SOURCE) {
            // Events outside NATIVE_SOURCE keep a true claim unchecked.
            return loss;
        }
        JsonNode atPath = lookupSnapshotPath(snapshotNative, loss.orPath());
        // A JSON null at the path counts as nothing to recover, the same as an absent path.
        if (atPath == null || atPath.isMissingNode() || atPath.isNull()) {
            return clearRecoverableFlag(loss);
        }
        // A snapshot value diverging from sourceValue is stale or tampered — downgrade.
        if (loss.sourceValue() != null && !atPath.equals(loss.sourceValue())) {
            return clearRecoverableFlag(loss);
        }
        return loss;
    }

    private static @Nullable JsonNode lookupSnapshotPath(JsonNode root, @Nullable String orPath) {
        // Null, empty and "/" all address the whole native side. "/" is mapped to the root rather
        // than to a member with an empty name.
        if (orPath == null || orPath.isEmpty() || "/".equals(orPath)) {
            return root;
        }
        try {
            // compile throws IllegalArgumentException for a path without a leading "/", such as
            // "messages/0". The claim is then downgraded.
            return root.at(JsonPointer.compile(orPath));
        } catch (IllegalArgumentException e) {
            // Malformed JsonPointer: the path cannot be looked up.
            return null;
        }
    }

    private static LossEvent clearRecoverableFlag(LossEvent loss) {
        // Returns the same instance when the flag is already false, avoiding an allocation.
        if (!loss.recoverableViaSnapshot()) {
            return loss;
        }
        return new LossEvent(
                loss.sourceProvider(),
                loss.targetProvider(),
                loss.orPath(),
                loss.category(),
                loss.reasonCode(),
                loss.sourceValue(),
                loss.mappedValue(),
                false,
                loss.constraintRef(),
                loss.pathDomain(),
                loss.phase(),
                loss.nativePath(),
                loss.kind());
    }
}
