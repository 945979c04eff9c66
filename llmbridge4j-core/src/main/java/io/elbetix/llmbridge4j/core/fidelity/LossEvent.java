/*
 * Holds one immutable translation-loss record whose JSON form uses snake_case property names.
 * Every construction path ends in the compact constructor, which checks the required fields and
 * fills in a missing kind from the category. The convenience constructor and the four factories
 * only choose argument values: the factories always build DROPPED or COERCED events with the same
 * provider as source and target, no constraint reference, and recoverableViaSnapshot false.
 */
package io.elbetix.llmbridge4j.core.fidelity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Record of a single translation loss.
 * <p>
 * Accumulated in {@link BridgeFidelityEnvelope}. {@link #pathDomain} names which
 * path space {@code orPath} lives in and {@link #phase} which pipeline stage
 * produced the event; {@link #nativePath} is an optional native pointer. When
 * {@link #kind} is {@code null} it defaults from {@link #category} via
 * {@link LossKind#defaultFor}.
 */
public record LossEvent(
        @JsonProperty("source_provider") String sourceProvider,
        @JsonProperty("target_provider") @Nullable String targetProvider,
        @JsonProperty("or_path") @Nullable String orPath,
        LossCategory category,
        @JsonProperty("reason_code") String reasonCode,
        @JsonProperty("source_value") @Nullable JsonNode sourceValue,
        @JsonProperty("mapped_value") @Nullable JsonNode mappedValue,
        @JsonProperty("recoverable_via_snapshot") boolean recoverableViaSnapshot,
        @JsonProperty("constraint_ref") @Nullable String constraintRef,
        @JsonProperty("path_domain") PathDomain pathDomain,
        @JsonProperty("phase") Phase phase,
        @JsonProperty("native_path") @Nullable String nativePath,
        @JsonProperty("kind") LossKind kind) {

    /**
     * Only sourceProvider, category, reasonCode, pathDomain and phase are required; the other
     * reference components may be null. A non-null reasonCode matters to readers such as
     * StreamLossLedger.isProtocolLoss, which calls endsWith on it without a null check.
     */
    public LossEvent {
        java.util.Objects.requireNonNull(sourceProvider, "sourceProvider");
        java.util.Objects.requireNonNull(category, "category");
        java.util.Objects.requireNonNull(reasonCode, "reasonCode");
        java.util.Objects.requireNonNull(pathDomain, "pathDomain");
        java.util.Objects.requireNonNull(phase, "phase");
        // A kind passed explicitly is kept even when it differs from the category default; only
        // null is replaced. For example, a COMPRESSED event built with a null kind ends up
        // INTENTIONAL_REDUCTION, and a DROPPED one ends up TRANSLATION.
        if (kind == null) {
            kind = LossKind.defaultFor(category);
        }
    }

    /**
     * Convenience constructor without a kind — resolves the {@link #kind} from the
     * {@link #category} via {@link LossKind#defaultFor}.
     */
    public LossEvent(
            String sourceProvider,
            @Nullable String targetProvider,
            @Nullable String orPath,
            LossCategory category,
            String reasonCode,
            @Nullable JsonNode sourceValue,
            @Nullable JsonNode mappedValue,
            boolean recoverableViaSnapshot,
            @Nullable String constraintRef,
            PathDomain pathDomain,
            Phase phase,
            @Nullable String nativePath) {
        // Passing a null kind leaves defaulting to the compact constructor, so the
        // category-to-kind rule lives in one place.
        this(sourceProvider, targetProvider, orPath, category, reasonCode,
            sourceValue, mappedValue, recoverableViaSnapshot, constraintRef,
            pathDomain, phase, nativePath, null);
    }

    /** Dropped-field loss without a native pointer. */
    public static LossEvent dropped(
            String provider,
            String orPath,
            String reasonCode,
            @Nullable JsonNode sourceValue,
            PathDomain pathDomain,
            Phase phase) {
        // The provider argument fills both sourceProvider and targetProvider. mappedValue,
        // constraintRef and nativePath are null, and the null kind resolves to TRANSLATION. For
        // example, dropped("p", "/a", "r", v, d, ph) yields source and target "p" and or_path
        // "/a".
        return new LossEvent(
                provider,
                provider,
                orPath,
                LossCategory.DROPPED,
                reasonCode,
                sourceValue,
                null,
                false,
                null,
                pathDomain,
                phase,
                null,
                null);
    }

    /** Dropped-field loss with a native pointer in {@link #nativePath}. */
    public static LossEvent droppedAt(
            String provider,
            String orPath,
            String reasonCode,
            @Nullable JsonNode sourceValue,
            PathDomain pathDomain,
            Phase phase,
            @Nullable String nativePath) {
        // Same as dropped except that nativePath carries the caller's pointer, which may itself be
        // null.
        return new LossEvent(
                provider,
                provider,
                orPath,
                LossCategory.DROPPED,
                reasonCode,
                sourceValue,
                null,
                false,
                null,
                pathDomain,
                phase,
                nativePath,
                null);
    }

    /** Coerced loss without a native pointer. */
    public static LossEvent coerced(
            String provider,
            String orPath,
            String reasonCode,
            @Nullable JsonNode sourceValue,
            @Nullable JsonNode mappedValue,
            PathDomain pathDomain,
            Phase phase) {
        // Unlike the dropped factories, this keeps mappedValue, so both the source and mapped
        // values reach the event. The kind still defaults to TRANSLATION.
        return new LossEvent(
                provider,
                provider,
                orPath,
                LossCategory.COERCED,
                reasonCode,
                sourceValue,
                mappedValue,
                false,
                null,
                pathDomain,
                phase,
                null,
                null);
    }

    /** Coerced loss with a native pointer in {@link #nativePath}. */
    public static LossEvent coercedAt(
            String provider,
            String orPath,
            String reasonCode,
            @Nullable JsonNode sourceValue,
            @Nullable JsonNode mappedValue,
            PathDomain pathDomain,
            Phase phase,
            @Nullable String nativePath) {
        // Same as coerced, with the native pointer stored in nativePath.
        return new LossEvent(
                provider,
                provider,
                orPath,
                LossCategory.COERCED,
                reasonCode,
                sourceValue,
                mappedValue,
                false,
                null,
                pathDomain,
                phase,
                nativePath,
                null);
    }

    /**
     * Each accessor repeats the JSON name of its component, so serialized keys such as
     * source_provider match the names the canonical constructor reads.
     */
    @JsonProperty("source_provider")
    public String sourceProvider() {
        return sourceProvider;
    }

    @JsonProperty("target_provider")
    public @Nullable String targetProvider() {
        return targetProvider;
    }

    @JsonProperty("or_path")
    public @Nullable String orPath() {
        return orPath;
    }

    @JsonProperty("reason_code")
    public String reasonCode() {
        return reasonCode;
    }

    @JsonProperty("source_value")
    public @Nullable JsonNode sourceValue() {
        return sourceValue;
    }

    @JsonProperty("mapped_value")
    public @Nullable JsonNode mappedValue() {
        return mappedValue;
    }

    @JsonProperty("recoverable_via_snapshot")
    public boolean recoverableViaSnapshot() {
        return recoverableViaSnapshot;
    }

    @JsonProperty("constraint_ref")
    public @Nullable String constraintRef() {
        return constraintRef;
    }

    @JsonProperty("path_domain")
    public PathDomain pathDomain() {
        return pathDomain;
    }

    @JsonProperty("phase")
    public Phase phase() {
        return phase;
    }

    @JsonProperty("native_path")
    public @Nullable String nativePath() {
        return nativePath;
    }

    /**
     * Never null after construction, because the compact constructor replaces a null kind before
     * the record is stored.
     */
    @JsonProperty("kind")
    public LossKind kind() {
        return kind;
    }
}
