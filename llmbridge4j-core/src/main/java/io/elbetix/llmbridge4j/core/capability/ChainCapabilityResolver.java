package io.elbetix.llmbridge4j.core.capability;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composes the registered {@link ModelCapabilityProvider}s — sorted highest priority
 * first — into a single lookup.
 *
 * <p>The top provider to return a {@link Optional#isPresent()} result wins. Every provider
 * that <em>also</em> returned present and loses is recorded as a capability shadow (once
 * per {@code (providerId, modelId)} pair) at {@code INFO}, or at {@code WARN} when the
 * winner has empty {@code constraints} / {@code modelConstraints} while a shadowed
 * provider declares some. Returns {@code Optional.empty()} when no provider recognises
 * the {@code (providerId, modelId)} pair.
 */
public final class ChainCapabilityResolver {

    private static final Logger log = LoggerFactory.getLogger(ChainCapabilityResolver.class);

    private final List<ModelCapabilityProvider> providers;
    /**
     * Records the pairs already shadow-logged. Entries are never removed, so the map grows by one
     * per distinct (providerId, modelId) that ever had a shadow.
     */
    private final ConcurrentHashMap<Key, Boolean> shadowLogged = new ConcurrentHashMap<>();

    public ChainCapabilityResolver(Collection<ModelCapabilityProvider> providers) {
        // A stream sort is stable, so providers with equal priority keep their encounter order,
        // and the earlier one wins.
        this.providers = providers.stream()
            .sorted(Comparator.comparingInt(ModelCapabilityProvider::priority).reversed())
            .toList();
    }

    public Optional<ModelCapabilities> resolve(String providerId, String modelId) {
        ModelCapabilities winner = null;
        ModelCapabilityProvider winnerProvider = null;
        List<Shadow> shadows = null;
        // This is read before scanning. Two concurrent first calls may both scan fully, but
        // putIfAbsent in logShadows lets only one of them log.
        boolean alreadyLogged = shadowLogged.containsKey(new Key(providerId, modelId));
        for (ModelCapabilityProvider p : providers) {
            Optional<ModelCapabilities> maybe = p.resolve(providerId, modelId);
            if (maybe.isEmpty()) continue;
            if (winner == null) {
                winner = maybe.get();
                winnerProvider = p;
                // Short-circuit: this pair has already been shadow-logged, so there is
                // no need to scan the remaining providers.
                if (alreadyLogged) {
                    return Optional.of(winner);
                }
            } else {
                if (shadows == null) {
                    shadows = new ArrayList<>();
                }
                shadows.add(new Shadow(p, maybe.get()));
            }
        }
        // Shadows exist only after a winner was set, so winner and winnerProvider are non-null
        // here.
        if (shadows != null) {
            logShadows(providerId, modelId, winner, winnerProvider, shadows);
        }
        // Empty when no provider returned a present result.
        return Optional.ofNullable(winner);
    }

    private void logShadows(String providerId, String modelId,
                            ModelCapabilities winnerCaps, ModelCapabilityProvider winnerProvider,
                            List<Shadow> shadows) {
        Key key = new Key(providerId, modelId);
        // The pair is marked even when INFO is disabled and nothing gets logged. Later calls then
        // short-circuit after the first hit.
        if (shadowLogged.putIfAbsent(key, Boolean.TRUE) != null) {
            return;
        }

        // A shadow "drops constraints" when the winner declares no constraints of a
        // kind (wire or model) that the shadowed provider does declare. A winner with
        // non-empty constraints of that kind does not trigger this branch.
        Shadow constraintShadow = null;
        // Only the first shadow that drops constraints is reported, in priority order. A winner
        // with its own constraints never triggers WARN.
        for (Shadow s : shadows) {
            boolean dropsWire = winnerCaps.constraints().isEmpty()
                && !s.caps().constraints().isEmpty();
            boolean dropsModel = winnerCaps.modelConstraints().isEmpty()
                && !s.caps().modelConstraints().isEmpty();
            if (dropsWire || dropsModel) {
                constraintShadow = s;
                break;
            }
        }

        if (constraintShadow != null) {
            // WARN-once: a rule-free provider is above a provider that declared at
            // least one rule.
            log.warn(
                "capability shadow drops constraints: provider={} model={} winner={} "
                    + "(constraints={}, modelConstraints={}) shadowed={} (constraints={}, modelConstraints={}) "
                    + "— to preserve constraints, declare them via a ModelCapabilityProvider "
                    + "implementation whose record carries constraints, not via a source that "
                    + "emits empty constraints",
                providerId, modelId, winnerProvider.getClass().getSimpleName(),
                winnerCaps.constraints().size(), winnerCaps.modelConstraints().size(),
                constraintShadow.provider().getClass().getSimpleName(),
                constraintShadow.caps().constraints().size(),
                constraintShadow.caps().modelConstraints().size());
        } else if (log.isInfoEnabled()) {
            // Shadows were collected in priority order, so this names the highest-ranked loser
            // only.
            Shadow first = shadows.get(0);
            log.info(
                "capability conflict: provider={} model={} winner={} shadowed={}",
                providerId, modelId,
                winnerProvider.getClass().getSimpleName(),
                first.provider().getClass().getSimpleName());
        }
    }

    private record Key(String providerId, String modelId) {}
    private record Shadow(ModelCapabilityProvider provider, ModelCapabilities caps) {}
}
