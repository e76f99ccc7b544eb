// Stand-in for the host platform: a query condition, evaluated in memory by host.Store; each and/or applies to all before it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The nested filters joined to this one, as [and|or, QFilter]. */
    public List<Object[]> getNests() {
        return nests;
    }

    /** Whether a record passes, with entries bound to given rows (entry path to row). */
    public boolean test(DynamicObject rec, Map<String, DynamicObject> bound) {
        boolean ok = testSelf(rec, bound);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(rec, bound);
            ok = "and".equals(n[0]) ? ok && other : ok || other;
        }
        return ok;
    }

    private boolean testSelf(DynamicObject rec, Map<String, DynamicObject> bound) {
        boolean upper = property.matches("(?i)upper\\(.+\\)");
        List<Object> actual = Store.values(rec, upper ? property.substring(6, property.length() - 1) : property, bound);
        if (upper) {
            actual.replaceAll(a -> a == null ? null : a.toString().toUpperCase());
        }
        if (actual.isEmpty()) {
            actual = Collections.singletonList(null);
        }
        for (Object a : actual) {
            if (match(a)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object a) {
        switch (cp) {
            case "=":
                return Values.eq(a, value);
            case "!=":
            case "<>":
                return !Values.eq(a, value);
            case ">":
                return a != null && Values.compare(a, value) > 0;
            case ">=":
                return a != null && Values.compare(a, value) >= 0;
            case "<":
                return a != null && Values.compare(a, value) < 0;
            case "<=":
                return a != null && Values.compare(a, value) <= 0;
            case "in":
                return in(a);
            case "not in":
                return !in(a);
            case "like":
                return like(a);
            case "not like":
                return !like(a);
            case "ftlike":
                return a != null && value != null && a.toString().toLowerCase().contains(value.toString().replace("%", "").toLowerCase());
            case "match":
                return a != null && value != null && java.util.Arrays.asList(a.toString().split("[^\\p{L}\\p{N}]+")).contains(value.toString());
            case "is null":
                return a == null || a.toString().trim().isEmpty();
            case "is not null":
                return !(a == null || a.toString().trim().isEmpty());
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private boolean in(Object a) {
        Collection<?> set;
        if (value instanceof Collection) {
            set = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            set = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long v : (long[]) value) {
                l.add(v);
            }
            set = l;
        } else {
            set = Collections.singletonList(value);
        }
        for (Object v : set) {
            if (Values.eq(a, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object a) {
        if (a == null || value == null) {
            return false;
        }
        String regex = Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(a.toString()).matches();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.contains("null")) {
            sb.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        String text = sb.toString();
        for (Object[] n : nests) {
            text = text + " " + n[0] + " " + n[1];
        }
        return nests.isEmpty() ? text : "(" + text + ")";
    }

}
