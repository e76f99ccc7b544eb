// Stand-in for the host platform: a record or entry row, map-backed; base-data fields hold the referred id and resolve through host.Metadata refs.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Metadata;
import host.Store;
import host.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamic"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    private Metadata meta() {
        return Metadata.entity(type.getEntityName());
    }

    /** The raw map, refs as stored (ids or records). */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key) || meta().refOf(type.fieldPath(key)) != null || meta().isEntry(type.fieldPath(key))
                || meta().typeOf(type.fieldPath(key)) != null;
    }

    public Object get(String key) {
        if (values.get(key) == null && "decimal".equals(meta().typeOf(type.fieldPath(key)))) {
            return BigDecimal.ZERO; // a decimal field is never empty: it reads 0
        }
        if ("id".equals(key) && values.get(key) == null) {
            return 0L; // a record's id reads 0 until it is saved
        }
        if (values.get(key) == null && "string".equals(meta().typeOf(type.fieldPath(key)))) {
            return "";
        }
        if (values.containsKey(key)) {
            Object v = values.get(key);
            String ref = meta().refOf(type.fieldPath(key));
            if (ref != null && v != null && !(v instanceof DynamicObject) && !(v instanceof Collection)) {
                ref = meta().refOf(type.fieldPath(key), this);
                DynamicObject rec = Values.isEmptyId(v) || ref == null ? null : Store.get(ref, v);
                if (rec != null) {
                    values.put(key, rec);
                }
                return rec;
            }
            return v == null ? unset(key) : v;
        }
        String path = type.fieldPath(key);
        if (meta().isEntry(path) || "multi".equals(meta().typeOf(path))) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(type.getEntityName(), path), this);
            values.put(key, rows);
            return rows;
        }
        String t = meta().typeOf(path);
        if ("int".equals(t) || "long".equals(t) || "decimal".equals(t) || "boolean".equals(t)) {
            // a number or check box field holds its zero until set
            return Values.coerce(0, t);
        }
        if (key.endsWith("_id") && meta().refOf(type.fieldPath(key.substring(0, key.length() - 3))) != null) {
            return Values.idOf(values.get(key.substring(0, key.length() - 3)));
        }
        Object blank = unset(key);
        if (blank != null) {
            return blank;
        }
        int dot = key.indexOf('.');
        if (dot > 0 && values.containsKey(key.substring(0, dot))) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(key.substring(dot + 1));
            }
        }
        // A key that is neither set nor known to the metadata reads null here; the platform throws
        // for a property the type does not have.
        return null;
    }

    /** What an unset field reads as on the platform: "" for a text field, 0 for a decimal one, false for a check box, else null. */
    private Object unset(String key) {
        String t = meta().typeOf(type.fieldPath(key));
        return "string".equals(t) ? "" : "decimal".equals(t) ? BigDecimal.ZERO : "boolean".equals(t) ? Boolean.FALSE : null;
    }

    public Object get(int index) {
        int i = 0;
        for (String k : values.keySet()) {
            if (i++ == index) {
                return get(k);
            }
        }
        return null;
    }

    public void set(String key, Object value) {
        if (key.endsWith("_id") && !values.containsKey(key) && meta().refOf(type.fieldPath(key.substring(0, key.length() - 3))) != null) {
            key = key.substring(0, key.length() - 3);
            value = Values.isEmptyId(value) ? null : Values.normId(value);
        }
        String t = meta().typeOf(type.fieldPath(key));
        if ("multi".equals(t) && !(value instanceof DynamicObjectCollection)) {
            value = multi(key, value);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(key, t == null ? value : Values.coerce(value, t));
    }

    /** A multi-value base-data field's rows (pkid, fbasedataid) from ids: an array, a collection or a comma list. */
    private DynamicObjectCollection multi(String key, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(type.getEntityName(), type.fieldPath(key)), this);
        Collection<?> ids = value == null ? java.util.Collections.emptyList() : value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : java.util.Arrays.asList(value.toString().split(","));
        for (Object id : ids) {
            if (!Values.isEmptyId(id)) {
                DynamicObject row = rows.addNew();
                row.values().put("pkid", (long) rows.size());
                row.values().put("fbasedataid", id instanceof DynamicObject ? id : Values.normId(id.toString().trim()));
            }
        }
        return rows;
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String key) {
        return Values.toLong(get(key));
    }

    public int getInt(String key) {
        return (int) Values.toLong(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        return Values.toDecimal(get(key));
    }

    public boolean getBoolean(String key) {
        return Values.toBoolean(get(key));
    }

    public Date getDate(String key) {
        return Values.toDate(get(key));
    }

    public ILocaleString getLocaleString(String key) {
        Object v = get(key);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(int index) {
        Object v = get(index);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(type.getEntityName(), type.fieldPath(key)), this);
        values.put(key, rows);
        return rows;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    /**
     * This stub decides by looking the id up in the store, so an in-memory record whose id matches
     * a stored one reads true. The platform instead reads a state flag that is set when the record
     * is loaded.
     */
    public boolean isFromDatabase() {
        Object pk = getPkValue();
        return pk != null && !Values.isEmptyId(pk) && Store.get(type.getEntityName(), pk) != null;
    }

    public String toString() {
        return type.getName() + values;
    }
}
