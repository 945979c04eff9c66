/*
 * Works out which compression transform ids to run from up to four selectors: explicit ids, a
 * named profile, group expressions and a loss-tier ceiling. Ids collect in a LinkedHashSet, so
 * duplicates drop and first-seen order holds: explicit ids first, then profile members, then group
 * matches in descriptor order. The ceiling narrows that selection when any other selector was
 * given, and otherwise selects every descriptor within it. Excluded ids are removed last, so
 * exclusion beats every selector. The result is an unmodifiable list.
 */
package io.elbetix.llmbridge4j.core.compression;

import io.elbetix.llmbridge4j.core.transform.TransformDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public final class CompressionSelectionResolver {

    private static final String ECOSYSTEM_PREFIX = "ecosystem:";
    private static final String KIND_PREFIX = "kind:";

    private CompressionSelectionResolver() {}

    /**
     * Uses BuiltInCompressions.descriptors() as the descriptor surface for group and ceiling
     * matching.
     */
    public static List<String> resolve(
            @Nullable String profile,
            @Nullable List<String> explicitIds,
            List<String> groups,
            @Nullable LossTier lossTierAtMost,
            Set<String> excludeIds) {
        return resolve(profile, explicitIds, groups, lossTierAtMost, excludeIds, BuiltInCompressions.descriptors());
    }

    public static List<String> resolve(
            @Nullable String profile,
            @Nullable List<String> explicitIds,
            List<String> groups,
            @Nullable LossTier lossTierAtMost,
            Set<String> excludeIds,
            List<TransformDescriptor> descriptorSurface) {
        // Explicit ids are added without checking them against the descriptor surface.
        var accumulated = new LinkedHashSet<String>();

        if (explicitIds != null) accumulated.addAll(explicitIds);

        if (profile != null) {
            // A profile name with no members entry throws IllegalArgumentException, and the
            // message lists the known profile names.
            var members = CompressionProfiles.members(profile)
                    .orElseThrow(
                            () -> new IllegalArgumentException("unknown compression profile '" + profile
                                    + "'; known profiles: " + CompressionProfiles.profileNames()));
            accumulated.addAll(members);
        }

        // Group expressions are parsed per descriptor, so with an empty descriptor surface a
        // malformed group expression is never reached and does not throw.
        for (TransformDescriptor descriptor : descriptorSurface) {
            if (matchesAnyGroup(descriptor, groups)) accumulated.add(descriptor.id());
        }

        if (lossTierAtMost != null) {
            // An empty explicit list counts as no selector, but a non-null profile counts even if
            // its member list is empty.
            boolean hasPositiveSelector =
                    (explicitIds != null && !explicitIds.isEmpty()) || profile != null || !groups.isEmpty();
            if (hasPositiveSelector) {
                // The ceiling narrows an existing selection
                var aboveCeiling = descriptorSurface.stream()
                        .filter(d -> !CompressionFacets.of(d).lossTierAtMost(lossTierAtMost))
                        .map(TransformDescriptor::id)
                        .collect(Collectors.toUnmodifiableSet());
                // Only ids present in the descriptor surface can be removed here, so an explicit
                // id the surface does not describe stays selected.
                accumulated.removeAll(aboveCeiling);
            } else {
                // The ceiling alone selects every transform within it
                for (TransformDescriptor descriptor : descriptorSurface) {
                    if (CompressionFacets.of(descriptor).lossTierAtMost(lossTierAtMost)) {
                        accumulated.add(descriptor.id());
                    }
                }
            }
        }

        // Exclusion runs on the ordered list, so the surviving ids keep their accumulated order.
        var result = new ArrayList<>(accumulated);
        result.removeAll(excludeIds);
        return List.copyOf(result);
    }

    private static boolean matchesAnyGroup(TransformDescriptor descriptor, List<String> groups) {
        for (String group : groups) {
            if (matchesGroup(descriptor, group)) return true;
        }
        return false;
    }

    private static boolean matchesGroup(TransformDescriptor descriptor, String group) {
        // Group expressions are trimmed and lowercased, so " Kind:Lint " becomes "kind:lint" with
        // value "lint"; a null group becomes empty and falls through to the unknown-expression
        // error.
        String expression = group == null ? "" : group.trim().toLowerCase(Locale.ROOT);
        if (expression.startsWith(ECOSYSTEM_PREFIX)) {
            return CompressionFacets.of(descriptor).inEcosystem(requireValue(expression, ECOSYSTEM_PREFIX, group));
        }
        if (expression.startsWith(KIND_PREFIX)) {
            return CompressionFacets.of(descriptor).isKind(requireValue(expression, KIND_PREFIX, group));
        }
        throw new IllegalArgumentException("unknown compression group expression '"
                + group
                + "'; expected 'ecosystem:<x>' or 'kind:<y>'");
    }

    /**
     * The text after the prefix is trimmed again, so "kind:  " throws; the message quotes the
     * caller's original expression rather than the normalized one.
     */
    private static String requireValue(String expression, String prefix, String original) {
        String value = expression.substring(prefix.length()).trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException(
                    "compression group expression '" + original + "' has an empty value after '" + prefix + "'");
        }
        return value;
    }
}
