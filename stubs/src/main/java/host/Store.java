// Stand-in for the host platform's database and ORM: records in memory, loaded from JSON, queried with QFilter.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {
    /** Marks an entry bound to no row (a left join that found none). */
    public static final DynamicObject NO_ROW = new DynamicObject(new DynamicObjectType("none"));
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
    }

    /** A copy of every table, for a transaction to put back. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        TABLES.forEach((k, v) -> {
            LinkedHashMap<Object, DynamicObject> t = new LinkedHashMap<>();
            v.forEach((id, rec) -> t.put(id, copy(rec, null)));
            copy.put(k, t);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(Metadata.entity(entity).entity, k -> new LinkedHashMap<>());
    }

    // ---------------------------------------------------------------- JSON

    public static void loadFile(Path file) throws IOException {
        loadJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Puts the records of a JSON document {"entity":[{...}]} into the store. */
    public static synchronized void loadJson(String json) {
        JSONObject doc = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : doc.keySet()) {
            if (entity.startsWith("@index:")) {
                // documents of the search server's index, as the goods sync would have written them
                for (Object o : doc.getJSONArray(entity)) {
                    SearchIndex.put(entity.substring(7), String.valueOf(((JSONObject) o).get("id")), (JSONObject) o);
                }
                continue;
            }
            for (Object o : doc.getJSONArray(entity)) {
                save(fromJson(entity, (JSONObject) o));
            }
        }
    }

    public static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
        fill(obj, json);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) r);
                }
            } else if (v instanceof JSONArray) {
                obj.set(e.getKey(), new ArrayList<>((JSONArray) v));
            } else {
                obj.set(e.getKey(), v);
            }
        }
    }

    // ---------------------------------------------------------------- records

    /** A copy of a stored record, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject rec = table(entity).get(Values.normId(id));
        return rec == null ? null : copy(rec, null);
    }

    /** The stored records themselves, for reading only. */
    public static synchronized List<DynamicObject> live(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized boolean exists(String entity, Object id) {
        return table(entity).containsKey(Values.normId(id));
    }

    /** Stores a record (ids made where missing) and returns its id; the caller's object takes the ids. */
    public static synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        DynamicObject stored = copy(obj, null);
        table(obj.getDataEntityType().getEntityName()).put(Values.normId(obj.getPkValue()), stored);
        return obj.getPkValue();
    }

    private static void assignIds(DynamicObject obj) {
        if (Values.isEmptyId(obj.getPkValue())) {
            obj.setPkValue(newId());
        } else {
            obj.setPkValue(Values.normId(obj.getPkValue()));
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection && Metadata.entity(obj.getDataEntityType().getEntityName())
                    .isEntry(((DynamicObjectCollection) v).getDynamicObjectType().getEntryPath())) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    if (!row.values().containsKey("seq")) {
                        row.values().put("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(Values.normId(id)) != null;
    }

    /** A deep copy: base-data values become the ids they refer to. */
    public static DynamicObject copy(DynamicObject src, DynamicObject parent) {
        DynamicObject out = new DynamicObject(src.getDataEntityType());
        out.setParent(parent);
        Metadata meta = Metadata.entity(src.getDataEntityType().getEntityName());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), out);
                for (DynamicObject row : rows) {
                    copy.add(copy(row, out));
                }
                out.values().put(e.getKey(), copy);
            } else if (v instanceof DynamicObject && meta.refOf(src.getDataEntityType().fieldPath(e.getKey())) != null) {
                // Reference fields are stored and copied out as bare ids, so get and load return
                // records whose base-data fields hold ids; the platform's loaded objects hold the
                // referenced DynamicObject in such a field instead.
                out.values().put(e.getKey(), Values.normId(v));
            } else if (v instanceof DynamicObject) {
                out.values().put(e.getKey(), copy((DynamicObject) v, null));
            } else if (v instanceof List) {
                out.values().put(e.getKey(), new ArrayList<>((List<?>) v));
            } else {
                out.values().put(e.getKey(), v);
            }
        }
        return out;
    }

    /** Records of an entity that pass the filters, copied, in order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object[] hit : select(entity, Collections.emptyList(), filters, orderBy, -1)) {
            out.add(copy((DynamicObject) hit[0], null));
        }
        return out;
    }

    // ---------------------------------------------------------------- paths and queries

    /** The values a field path has on a record; entries not bound give one value a row. */
    public static List<Object> values(DynamicObject rec, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        if (path.matches("-?\\d+")) {
            out.add(Long.parseLong(path));
            return out;
        }
        walk(rec, path.split("\\."), 0, bound, out);
        return out;
    }

    private static void walk(DynamicObject obj, String[] segs, int i, Map<String, DynamicObject> bound, List<Object> out) {
        if (obj == null || obj == NO_ROW) {
            out.add(null);
            return;
        }
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        DynamicObjectType type = obj.getDataEntityType();
        Metadata meta = Metadata.entity(type.getEntityName());
        String path = type.fieldPath(seg);
        Object raw = obj.values().get(seg);
        if (meta.isEntry(path) || raw instanceof DynamicObjectCollection) {
            Collection<DynamicObject> rows = bound != null && bound.containsKey(path) ? Collections.singletonList(bound.get(path)) : obj.getDynamicObjectCollection(seg);
            if (last) {
                out.add(rows);
                return;
            }
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                walk(row, segs, i + 1, bound, out);
            }
            return;
        }
        String ref = meta.refOf(path);
        if (last) {
            out.add(ref != null || raw instanceof DynamicObject ? Values.normId(raw) : raw);
            return;
        }
        if (ref != null && raw != null && Values.isEmptyId(raw) && i + 1 == segs.length - 1 && "id".equals(segs[i + 1])) {
            out.add(0L); // an empty reference reads id 0, as its column holds
            return;
        }
        DynamicObject next = null;
        if (raw instanceof DynamicObject) {
            next = (DynamicObject) raw;
        } else if (ref != null && raw != null && !Values.isEmptyId(raw) && meta.refOf(path, obj) != null) {
            next = table(meta.refOf(path, obj)).get(Values.normId(raw));
            if (next == null && i + 1 == segs.length - 1 && "id".equals(segs[i + 1])) {
                out.add(Values.normId(raw));
                return;
            }
        }
        walk(next, segs, i + 1, null, out);
    }

    /** The entry path a select item passes through on the header ("entryentity.material.name" gives "entryentity"). */
    private static String entryOf(Metadata meta, String path) {
        String[] segs = path.split("\\.");
        String prefix = "";
        String found = null;
        for (String seg : segs) {
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            if (meta.isEntry(prefix)) {
                found = prefix;
            } else if (found != null || !prefix.equals(seg)) {
                break;
            }
        }
        return found;
    }

    /** [record, binding] pairs of an entity that pass the filters: one a row of each entry the select items name. */
    public static synchronized List<Object[]> select(String entity, List<String> paths, QFilter[] filters, String orderBy, int top) {
        Metadata meta = Metadata.entity(entity);
        List<String> chains = new ArrayList<>();
        for (String p : paths) {
            String e = entryOf(meta, p);
            if (e != null && !chains.contains(e)) {
                chains.removeIf(c -> e.startsWith(c + "."));
                if (chains.stream().noneMatch(c -> c.startsWith(e + "."))) {
                    chains.add(e);
                }
            }
        }
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject rec : table(entity).values()) {
            for (Map<String, DynamicObject> binding : bindings(rec, chains)) {
                if (passes(rec, binding, filters)) {
                    hits.add(new Object[]{rec, binding});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            hits.sort(order(orderBy));
        }
        return top >= 0 && hits.size() > top ? new ArrayList<>(hits.subList(0, top)) : hits;
    }

    private static Comparator<Object[]> order(String orderBy) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> one = (a, b) -> Values.compare(first(a, parts[0]), first(b, parts[0]));
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        return cmp;
    }

    @SuppressWarnings("unchecked")
    public static Object first(Object[] hit, String path) {
        List<Object> vs = values((DynamicObject) hit[0], path, (Map<String, DynamicObject>) hit[1]);
        return vs.isEmpty() ? null : vs.get(0);
    }

    private static boolean passes(DynamicObject rec, Map<String, DynamicObject> binding, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(rec, binding)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject rec, List<String> chains) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        Map<String, DynamicObject> root = new HashMap<>();
        root.put("", rec);
        out.add(root);
        for (String chain : chains) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : out) {
                expand(rec, chain.split("\\."), 0, "", b, next);
            }
            out = next;
        }
        return out;
    }

    private static void expand(DynamicObject obj, String[] segs, int i, String prefix, Map<String, DynamicObject> b,
                               List<Map<String, DynamicObject>> out) {
        if (i == segs.length) {
            out.add(b);
            return;
        }
        String path = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
        List<DynamicObject> rows = obj == NO_ROW ? Collections.emptyList() : obj.getDynamicObjectCollection(segs[i]);
        if (rows.isEmpty()) {
            Map<String, DynamicObject> nb = new HashMap<>(b);
            nb.put(path, NO_ROW);
            expand(NO_ROW, segs, i + 1, path, nb, out);
        }
        for (DynamicObject row : rows) {
            Map<String, DynamicObject> nb = new HashMap<>(b);
            nb.put(path, row);
            expand(row, segs, i + 1, path, nb, out);
        }
    }

    /** Flat rows keyed by each select item or its alias. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> items = selectItems(entity, selectFields);
        List<String> paths = new ArrayList<>();
        for (String[] item : items) {
            paths.add(item[0]);
        }
        List<String> keys = new ArrayList<>();
        for (String[] item : items) {
            keys.add(item[1]);
        }
        DynamicObjectType rowType = new DynamicObjectType("query:" + Metadata.entity(entity).entity, keys);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] hit : select(entity, paths, filters, orderBy, top)) {
            DynamicObject row = new DynamicObject(rowType);
            String joined = null;
            for (String[] item : items) {
                Object v = first(hit, item[0]);
                String type = Metadata.entity(entity).typeOf(item[0]);
                if (v == null && type != null && !"string".equals(type) && !"date".equals(type)) {
                    v = Values.coerce(0, type);
                } else if (v == null && item[0].endsWith(".id")) {
                    v = 0L;
                }
                row.values().put(item[1], v instanceof kd.bos.dataentity.entity.ILocaleString
                        ? ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue() : v);
                joined = v instanceof Collection && joined == null ? item[1] : joined;
            }
            if (joined == null) {
                out.add(row);
                continue;
            }
            // an entry selected by itself (also through a base-data field) joins: one row a row of it, its id
            Collection<?> entryRows = (Collection<?>) row.values().get(joined);
            for (Object e : entryRows.isEmpty() ? Collections.singletonList(null) : entryRows) {
                DynamicObject r = new DynamicObject(rowType);
                r.values().putAll(row.values());
                r.values().put(joined, e == null ? null : ((DynamicObject) e).getPkValue());
                out.add(r);
            }
        }
        return out;
    }

    /** Select items as [path, key]: "org.name orgname" gives [org.name, orgname]; "*" the header fields. */
    public static List<String[]> selectItems(String entity, String selectFields) {
        List<String[]> out = new ArrayList<>();
        if (selectFields == null) {
            return out;
        }
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+(?i:as\\s+)?");
            out.add(new String[]{parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
        }
        return out;
    }

    public static synchronized Map<String, Integer> counts() {
        Map<String, Integer> out = new LinkedHashMap<>();
        TABLES.forEach((k, v) -> out.put(k, v.size()));
        return out;
    }
}
