package io.elbetix.llmbridge4j.core.capability.advisory;

import io.elbetix.llmbridge4j.core.fidelity.PathDomain;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * One deployment constraint violation from a declarative constraint pass
 * ({@link io.elbetix.llmbridge4j.core.constraint.spi.DeploymentConstraint}).
 *
 * <p>Constraint violations make a request non-deployable on the target
 * ({@code hasConstraintViolations} on the preflight report), independently of capability verdicts.
 *
 * @param constraintRef the declarative constraint ref ({@code DeploymentConstraint.constraintRef()}); required
 * @param reasonCode    stable machine reason identifier; required
 * @param path          canonical OR pointer path for diagnostics; may be {@code null}
 * @param pathDomain    whether {@link #path} addresses request input or emitted wire body; required
 */
public record ConstraintFinding(
    String constraintRef,
    String reasonCode,
    @Nullable String path,
    PathDomain pathDomain
) {
    /**
     * Only path may be null. pathDomain is still required when path is null.
     */
    public ConstraintFinding {
        Objects.requireNonNull(constraintRef, "constraintRef");
        Objects.requireNonNull(reasonCode, "reasonCode");
        Objects.requireNonNull(pathDomain, "pathDomain");
    }
}
