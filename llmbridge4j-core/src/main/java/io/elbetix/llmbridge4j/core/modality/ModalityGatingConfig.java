package io.elbetix.llmbridge4j.core.modality;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The per-agent modality-gating configuration: one optional {@link ModalityGate} per {@link Modality}. A
 * modality with no gate is admitted as-is.
 * <h3>Single-key JSON-array shape</h3>
 * The metadata value under {@code bridge:modality_gates} is a JSON array of objects, each carrying a
 * {@code modality}, {@code action}, and {@code direction} field:
 * <pre>{@code
 * [
 *   {"modality":"IMAGE","action":"REJECT","direction":"INPUT"},
 *   {"modality":"AUDIO","action":"STRIP","direction":"INPUT"}
 * ]
 * }</pre>
 * The parser is <b>STRICT</b>: an unknown enum value, a non-string enum value, a non-object element, a
 * duplicate modality, or an unknown field fails at parse time with a blame-prefixed
 * {@link IllegalArgumentException} rather than silently dropping the gate.
 */
public record ModalityGatingConfig(Map<Modality, ModalityGate> gates) {

    /** A config that admits every modality as-is (no gates). */
    public static final ModalityGatingConfig ALLOW_ALL = new ModalityGatingConfig(Map.of());

    /** Compact canonical constructor — defensively copies the gate map into an immutable view. */
    public ModalityGatingConfig {
        // A null map becomes empty. Map.copyOf throws NullPointerException on a null key or value,
        // and the copy is immutable.
        gates = gates == null ? Map.of() : Map.copyOf(gates);
        // Every gate must be stored under the modality it actually governs.
        gates.forEach((key, gate) -> {
            // Rejects, for example, a gate for AUDIO stored under the IMAGE key.
            if (key != gate.modality()) {
                throw new IllegalArgumentException("gate key " + key + " does not match gate modality " + gate.modality());
            }
        });
    }

    /** The gate configured for {@code modality}, or {@code null} when no gate is configured for it. */
    @Nullable public ModalityGate gateFor(Modality modality) {
        return gates.get(modality);
    }

    /** {@code true} when no modality is gated. */
    public boolean isAllowAll() {
        return gates.isEmpty();
    }

    /**
     * Most-restrictive merge of two configs: for a modality gated in both, the stricter action and the union
     * direction win; a modality gated in exactly one config keeps its gate, and a modality gated in neither
     * stays admitted.
     */
    public ModalityGatingConfig mergeMostRestrictive(ModalityGatingConfig override) {
        // Starts from this config's gates. The constructor copies the result again.
        EnumMap<Modality, ModalityGate> merged = new EnumMap<>(Modality.class);
        merged.putAll(gates);
        // A null override throws NullPointerException. Example: base IMAGE STRIP INPUT and
        // override IMAGE REJECT OUTPUT merge to REJECT over GateDirection.union(INPUT, OUTPUT).
        override.gates().forEach((modality, overrideGate) -> {
            ModalityGate base = merged.get(modality);
            if (base == null) {
                // A gate present only in the override is kept unchanged.
                merged.put(modality, overrideGate);
            } else {
                merged.put(modality, new ModalityGate(
                        modality,
                        GateAction.stricter(base.action(), overrideGate.action()),
                        GateDirection.union(base.direction(), overrideGate.direction())));
            }
        });
        return new ModalityGatingConfig(merged);
    }

    /**
     * Parses the {@code bridge:modality_gates} metadata value — a JSON array of
     * {@code {modality, action, direction}} objects — into a config. Strict: a missing or non-array node, a
     * non-object element, an unknown or non-string enum value, an unknown field, or a duplicate modality throws
     * an {@link IllegalArgumentException}. An empty array parses to {@link #ALLOW_ALL}.
     */
    public static ModalityGatingConfig fromMetadataNode(@Nullable JsonNode node) {
        if (node == null || !node.isArray()) {
            throw new IllegalArgumentException(
                    "bridge:modality_gates must be a JSON array of {modality, action, direction} objects; got "
                            + (node == null ? "null" : node.getNodeType()));
        }
        // An empty array returns the shared ALLOW_ALL instance.
        if (node.isEmpty()) {
            return ALLOW_ALL;
        }
        EnumMap<Modality, ModalityGate> gates = new EnumMap<>(Modality.class);
        for (int i = 0; i < node.size(); i++) {
            JsonNode element = node.get(i);
            if (!element.isObject()) {
                throw new IllegalArgumentException("bridge:modality_gates element " + i + " must be an object; got "
                        + element.getNodeType());
            }
            Iterator<String> fields = element.fieldNames();
            while (fields.hasNext()) {
                String field = fields.next();
                // Field names are checked before values. An element with a misspelled field
                // reports the unknown field before any missing field.
                if (!field.equals("modality") && !field.equals("action") && !field.equals("direction")) {
                    throw new IllegalArgumentException("bridge:modality_gates element " + i
                            + " has unknown field '" + field + "'; allowed: modality, action, direction");
                }
            }
            // All three fields are required, and there are no defaults. A missing field is
            // reported as "missing" by parseEnum.
            Modality modality = parseEnum(Modality.class, element.get("modality"), "modality", i);
            GateAction action = parseEnum(GateAction.class, element.get("action"), "action", i);
            GateDirection direction = parseEnum(GateDirection.class, element.get("direction"), "direction", i);
            // Values are compared after parsing, so "image" and "IMAGE" count as the same
            // duplicate modality.
            if (gates.containsKey(modality)) {
                throw new IllegalArgumentException("bridge:modality_gates element " + i
                        + " duplicates modality '" + modality + "'");
            }
            gates.put(modality, new ModalityGate(modality, action, direction));
        }
        return new ModalityGatingConfig(gates);
    }

    /**
     * Parses one string-typed enum field (case-insensitively), blame-prefixing any failure with the offending
     * element index and field name.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> type, @Nullable JsonNode value, String field, int index) {
        if (value == null || !value.isTextual()) {
            throw new IllegalArgumentException("bridge:modality_gates element " + index + " field '" + field
                    + "' must be a string; got " + (value == null ? "missing" : value.getNodeType()));
        }
        String raw = value.asText();
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale; "image" becomes
            // IMAGE. Whitespace is not trimmed, so " IMAGE" fails.
            return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("bridge:modality_gates element " + index + " field '" + field
                    + "' has unknown value '" + raw + "'; allowed: " + Arrays.toString(type.getEnumConstants()));
        }
    }

    /** Creates a new builder for constructing a {@link ModalityGatingConfig}. */
    public static Builder builder() {
        return new Builder();
    }

    /** Builder accumulating per-modality gates into an immutable {@link ModalityGatingConfig}. */
    public static final class Builder {

        private final EnumMap<Modality, ModalityGate> gates = new EnumMap<>(Modality.class);

        /** Gates {@code modality} with {@code action} over {@code direction}, replacing any prior gate. */
        public Builder gate(Modality modality, GateAction action, GateDirection direction) {
            return gate(new ModalityGate(modality, action, direction));
        }

        /** Gates the modality named by {@code gate} with {@code gate}'s action and direction. */
        public Builder gate(ModalityGate gate) {
            // A later gate for the same modality silently replaces the earlier one, unlike the
            // parser, which rejects duplicates.
            gates.put(gate.modality(), gate);
            return this;
        }

        /** Builds the immutable config from the accumulated gates. */
        public ModalityGatingConfig build() {
            // The constructor copies the map, so using this builder again does not change configs
            // already built.
            return new ModalityGatingConfig(gates);
        }
    }
}
