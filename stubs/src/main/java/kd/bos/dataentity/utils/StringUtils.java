// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Objects;

public class StringUtils {
    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String lowerCase(String s) {
        return s == null ? null : s.toLowerCase();
    }

    public static String join(Collection<?> items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(o);
        }
        return sb.toString();
    }

    public static String join(Object[] items, String sep) {
        return join(java.util.Arrays.asList(items), sep);
    }
}
