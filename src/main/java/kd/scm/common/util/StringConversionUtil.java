package kd.scm.common.util;

import java.util.ArrayList;

/**
 * Conversions of the comma-joined id lists that forms pass in page caches and custom parameters.
 */
public class StringConversionUtil {

    /**
     * Splits "11,12,13" into its trimmed, non-empty parts. Null gives null (the caller had no list);
     * an empty text gives an empty list.
     */
    public static ArrayList<String> conversion(String text) {
        if (text == null) {
            return null;
        }
        ArrayList<String> parts = new ArrayList<>();
        // Empty parts are dropped, so "" or ",," gives an empty list and " 11 , ,12" gives [11,
        // 12].
        for (String part : text.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }
}
