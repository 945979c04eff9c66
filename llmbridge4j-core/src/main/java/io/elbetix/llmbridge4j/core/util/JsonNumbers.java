package io.elbetix.llmbridge4j.core.util;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Predicates telling whether a JSON number node fits a narrower Java numeric carrier.
 *
 * <p>Pure utility class — no instances. Predicates are deterministic over
 * their inputs and side-effect-free.
 */
public final class JsonNumbers {

    private JsonNumbers() {
        // Non-instantiable utility class.
    }

    /**
     * Whether {@code value} is an integral number that fits a Java {@code int} without wrap.
     * A {@code null} argument or a non-integral node yields {@code false}.
     */
    public static boolean isRepresentableAsInt(JsonNode value) {
        // isIntegralNumber excludes floating nodes such as 3.5, which canConvertToInt alone would
        // accept on range.
        return value != null && value.isIntegralNumber() && value.canConvertToInt();
    }

    /**
     * Whether {@code value} is an integral number that fits a Java {@code long} without wrap.
     * A {@code null} argument or a non-integral node yields {@code false}.
     */
    public static boolean isRepresentableAsLong(JsonNode value) {
        // Integral nodes beyond the long range, such as large BigInteger values, fail
        // canConvertToLong.
        return value != null && value.isIntegralNumber() && value.canConvertToLong();
    }

    /**
     * Whether {@code value} is a number node that can be emitted as a JSON number: every number node qualifies
     * except doubles and floats that are not finite.
     */
    public static boolean isRepresentableAsDecimal(JsonNode value) {
        if (value == null || !value.isNumber()) return false;
        // Integral and BigDecimal nodes always qualify; only NaN and infinite doubles or floats
        // are rejected.
        return !(value.isDouble() || value.isFloat()) || Double.isFinite(value.doubleValue());
    }
}
