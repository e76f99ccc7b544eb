package kd.scm.common.helper.apiconnector.api.util;

import java.math.BigDecimal;

/**
 * Lenient conversions of loosely typed values (page cache, custom parameters, model values).
 */
public class Parser {

    /** The text of a value; null stays null. */
    public static String toString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** A value as a Long; null or blank text gives null. */
    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            // Other number types truncate, e.g. 2.9 gives 2.
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Parsing through BigDecimal accepts "12.0" and "1e3". A fraction truncates ("12.7" gives
        // 12), and text that is not a number throws NumberFormatException.
        return new BigDecimal(text).longValue();
    }

    /** A value as a boolean: true for Boolean.TRUE, "true" (any case) and "1"; else false. */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        // Surrounding spaces are ignored. "yes", "2" and "0" give false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
