/*
 * Immutable description of what a model supports: reasoning and sampling style, effort values,
 * system-prompt handling, beta headers, constraint rules, hosted tools and where the record came
 * from. The compact constructor turns null lists and sets into empty ones, stores unmodifiable
 * copies and rejects a default effort outside the valid values. The builder checks its required
 * fields first and then calls that constructor, so both sets of checks apply; reasoning and
 * nonReasoning return builders preset for two common model families.
 */
package io.elbetix.llmbridge4j.core.capability;

import io.elbetix.llmbridge4j.core.capability.model.ModelConstraint;
import io.elbetix.llmbridge4j.core.or.v1.model.HostedToolKind;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public record ModelCapabilities(
    ReasoningShape reasoningShape,
    SamplingSupport sampling,
    boolean supportsEffortField,
    List<String> validEffortValues,
    boolean supportsSystemPrompt,
    boolean preferDeveloperRole,
    List<String> requiredBetaHeaders,
    List<ConstraintRule> constraints,
    List<ModelConstraint> modelConstraints,
    String familyTag,
    Source source,
    // @Nullable on `defaultEffort`: null means "no model default". Use
    // `isAlwaysReasoning()` rather than null-checking to make intent explicit.
    @Nullable String defaultEffort,
    // Hosted-tool kinds this model accepts in a request tool list. An EMPTY set is the
    // default. Normalised to an IMMUTABLE set in the compact ctor.
    Set<HostedToolKind> supportedHostedTools
) {

    /**
     * Every list and set component is replaced before assignment, so the accessors return
     * unmodifiable values whether the record came from the builder or from a direct constructor
     * call.
     */
    public ModelCapabilities {
        // Null becomes an empty list, and List.copyOf stores an unmodifiable copy; it also throws
        // NullPointerException if any element is null, so a list holding a null header, rule or
        // constraint fails here.
        requiredBetaHeaders = requiredBetaHeaders == null ? List.of() : List.copyOf(requiredBetaHeaders);
        constraints = constraints == null ? List.of() : List.copyOf(constraints);
        modelConstraints = modelConstraints == null ? List.of() : List.copyOf(modelConstraints);
        // Defensive copy so later mutation of the caller's list cannot change the
        // record's valid-effort set.
        validEffortValues = validEffortValues == null ? List.of() : List.copyOf(validEffortValues);

        // Refuse a `defaultEffort` not in `validEffortValues`. Skip the check when
        // `validEffortValues` is empty OR `defaultEffort` is null.
        if (defaultEffort != null && !validEffortValues.isEmpty() && !validEffortValues.contains(defaultEffort)) {
            // Example: with validEffortValues [low, high], a defaultEffort of medium throws, high
            // passes, and with an empty valid list any default is accepted.
            throw new IllegalArgumentException(
                "ModelCapabilities: defaultEffort '" +
                defaultEffort +
                "' is not in validEffortValues " +
                validEffortValues
            );
        }
        // Normalise hosted-tools to an immutable copy; null coalesces to an empty set.
        supportedHostedTools =
            supportedHostedTools == null || supportedHostedTools.isEmpty()
                ? Set.of()
                : Set.copyOf(EnumSet.copyOf(supportedHostedTools));
    }

    // True when the model declares a default effort other than "none".
    public boolean isAlwaysReasoning() {
        // The comparison ignores case: null, none and NONE give false, while low or HIGH give
        // true.
        return defaultEffort != null && !"none".equalsIgnoreCase(defaultEffort);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder reasoning(String familyTag) {
        // Preset for effort-enum reasoning; it turns supportsEffortField on but sets no valid
        // effort values, so build() throws unless the caller also supplies validEffortValues.
        return builder()
            .familyTag(familyTag)
            .reasoningShape(ReasoningShape.EFFORT_ENUM)
            .sampling(SamplingSupport.CONDITIONAL_ON_EFFORT)
            .supportsEffortField(true)
            .supportsSystemPrompt(true)
            .preferDeveloperRole(true)
            .source(Source.INLINE);
    }

    public static Builder nonReasoning(String familyTag) {
        // Preset with the effort field off, so build() needs no valid effort values; source starts
        // as INLINE, as in the reasoning preset, and either preset's values can be overridden
        // before build().
        return builder()
            .familyTag(familyTag)
            .reasoningShape(ReasoningShape.NONE)
            .sampling(SamplingSupport.STANDARD)
            .supportsEffortField(false)
            .supportsSystemPrompt(true)
            .preferDeveloperRole(false)
            .source(Source.INLINE);
    }

    public static final class Builder {

        /**
         * Required fields start null and are checked in build(); the list fields start empty, so
         * optional values left unset pass through as empty.
         */
        private ReasoningShape reasoningShape;
        private SamplingSupport sampling;
        private boolean supportsEffortField;
        private List<String> validEffortValues = List.of();
        private boolean supportsSystemPrompt;
        private boolean preferDeveloperRole;
        private List<String> requiredBetaHeaders = List.of();
        private List<ConstraintRule> constraints = List.of();
        private List<ModelConstraint> modelConstraints = List.of();
        private String familyTag;
        private Source source;
        private @Nullable String defaultEffort;
        private Set<HostedToolKind> supportedHostedTools = Set.of();

        private Builder() {}

        public Builder reasoningShape(ReasoningShape value) {
            this.reasoningShape = value;
            return this;
        }

        public Builder sampling(SamplingSupport value) {
            this.sampling = value;
            return this;
        }

        public Builder supportsEffortField(boolean value) {
            this.supportsEffortField = value;
            return this;
        }

        public Builder validEffortValues(List<String> value) {
            // Copies the caller's list so later changes to it do not reach this builder; null
            // resets the field to empty.
            this.validEffortValues = value == null ? List.of() : new ArrayList<>(value);
            return this;
        }

        public Builder supportsSystemPrompt(boolean value) {
            this.supportsSystemPrompt = value;
            return this;
        }

        public Builder preferDeveloperRole(boolean value) {
            this.preferDeveloperRole = value;
            return this;
        }

        public Builder requiredBetaHeaders(List<String> value) {
            this.requiredBetaHeaders = value == null ? List.of() : new ArrayList<>(value);
            return this;
        }

        public Builder constraints(List<ConstraintRule> value) {
            this.constraints = value == null ? List.of() : new ArrayList<>(value);
            return this;
        }

        public Builder modelConstraints(List<ModelConstraint> value) {
            this.modelConstraints = value == null ? List.of() : new ArrayList<>(value);
            return this;
        }

        public Builder familyTag(String value) {
            this.familyTag = value;
            return this;
        }

        public Builder source(Source value) {
            this.source = value;
            return this;
        }

        /**
         * Sets the model's default reasoning effort. Null means "no model default".
         */
        public Builder defaultEffort(@Nullable String value) {
            // A value such as none is accepted and makes isAlwaysReasoning() return false on the
            // built record.
            this.defaultEffort = value;
            return this;
        }

        /**
         * The empty check must come before EnumSet.copyOf, which throws IllegalArgumentException
         * for an empty collection that is not an EnumSet; a null element would throw
         * NullPointerException.
         */
        public Builder supportedHostedTools(@Nullable Set<HostedToolKind> value) {
            // Normalise to an immutable copy; an empty set is the default.
            this.supportedHostedTools = (value == null || value.isEmpty()) ? Set.of() : Set.copyOf(EnumSet.copyOf(value));
            return this;
        }

        public ModelCapabilities build() {
            // The checks run in field order and stop at the first missing value; a blank familyTag
            // counts as missing.
            if (reasoningShape == null) {
                throw new IllegalStateException("reasoningShape is required");
            }
            if (sampling == null) {
                throw new IllegalStateException("sampling is required");
            }
            if (familyTag == null || familyTag.isBlank()) {
                throw new IllegalStateException("familyTag is required");
            }
            if (source == null) {
                throw new IllegalStateException("source is required");
            }
            // The builder requires valid effort values when the effort field is
            // supported; the record's compact ctor does not check this.
            if (supportsEffortField && validEffortValues.isEmpty()) {
                throw new IllegalStateException(
                    "validEffortValues must be non-empty when supportsEffortField=true"
                );
            }
            // The compact constructor can still fail after these checks, throwing
            // IllegalArgumentException when defaultEffort is not in validEffortValues.
            return new ModelCapabilities(
                reasoningShape,
                sampling,
                supportsEffortField,
                validEffortValues,
                supportsSystemPrompt,
                preferDeveloperRole,
                requiredBetaHeaders,
                constraints,
                modelConstraints,
                familyTag,
                source,
                defaultEffort,
                supportedHostedTools
            );
        }
    }
}
