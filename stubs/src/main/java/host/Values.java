// Stand-in engine for the host platform: how stored values convert and compare, as the platform's database would.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {
    private Values() {
    }

    /** The id of a base-data value: the record's pk, or the value itself. */
    public static Object idOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    public static boolean isEmptyId(Object v) {
        v = idOf(v);
        return v == null || (v instanceof Number && ((Number) v).longValue() == 0L) || v.toString().trim().isEmpty()
                || "0".equals(v.toString().trim());
    }

    /** A stored id as Long where it is a number. */
    public static Object normId(Object v) {
        v = idOf(v);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d{1,18}")) {
            return Long.parseLong(((String) v).trim());
        }
        return v;
    }

    public static long toLong(Object v) {
        v = idOf(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String f : formats) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException ignored) {
                // next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Converts a value to a declared field type (boolean, int, long, decimal, date, string, locale: a multilingual text). */
    public static Object coerce(Object v, String type) {
        if (v == null || v instanceof DynamicObject || v instanceof Collection) {
            return v;
        }
        switch (type) {
            case "boolean":
                return toBoolean(v);
            case "int":
                return (int) toLong(v);
            case "long":
                return toLong(v);
            case "decimal":
                return toDecimal(v);
            case "date":
                return toDate(v);
            case "string":
                return v instanceof ILocaleString ? v : v.toString();
            case "locale":
                return v instanceof ILocaleString ? v : new kd.bos.dataentity.entity.LocaleString(v.toString());
            default:
                return v;
        }
    }

    private static Object plain(Object v) {
        v = idOf(v);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    /** Equality as the database compares: numbers and their strings, booleans and 1/0, an empty value and 0 or blank. */
    public static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || isEmptyId(other) || Boolean.FALSE.equals(other);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            return da != null && db != null && da.getTime() == db.getTime();
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        return a.toString().trim().equals(b.toString().trim());
    }

    /** Order of two values: numbers, dates, else strings; an empty value is the smallest. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            BigDecimal n = number(a == null ? b : a);
            if (n != null) {
                return a == null ? BigDecimal.ZERO.compareTo(n) : n.compareTo(BigDecimal.ZERO);
            }
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }
}
