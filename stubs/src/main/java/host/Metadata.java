// Stand-in for the host platform's metadata: reads src/main/resources/metadata/<number>.properties (see README).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class Metadata {
    private static final Map<String, Metadata> CACHE = new HashMap<>();

    public final String number;
    /** bill | base | dynamic | home; empty when the form has no metadata file. */
    public final String kind;
    /** The stored entity. */
    public final String entity;
    public final boolean exists;
    public final List<String> plugins;
    public final List<String> listPlugins;
    /** Control key to stand-in class (simple name in kd.bos.* or a full name). */
    public final Map<String, String> controls;
    /** Field path to the entity it refers to. */
    public final Map<String, String> refs;
    /** Field path to its type (boolean, int, long, decimal, date, string). */
    public final Map<String, String> types;
    public final List<String> entries;
    private final Properties props;

    private Metadata(String number, Properties p, boolean exists) {
        this.number = number;
        this.props = p;
        this.exists = exists;
        this.kind = p.getProperty("kind", exists ? "bill" : "");
        this.entity = p.getProperty("entity", number).trim();
        this.plugins = list(p.getProperty("plugins"));
        this.listPlugins = list(p.getProperty("listplugins"));
        this.controls = pairs(p.getProperty("controls"));
        this.refs = pairs(p.getProperty("refs"));
        this.types = pairs(p.getProperty("fields"));
        this.entries = list(p.getProperty("entries"));
    }

    /** The metadata of a form (or entity) by its number; an empty one when there is no file. */
    public static synchronized Metadata form(String number) {
        return CACHE.computeIfAbsent(number, Metadata::read);
    }

    /** The metadata of the stored entity behind a form or entity number. */
    public static Metadata entity(String number) {
        Metadata m = form(number);
        return m.entity.equals(number) ? m : form(m.entity);
    }

    private static Metadata read(String number) {
        Properties p = new Properties();
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + number + ".properties")) {
            if (in == null) {
                return new Metadata(number, p, false);
            }
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Metadata(number, p, true);
    }

    public String get(String key) {
        String v = props.getProperty(key);
        return v == null ? null : v.trim();
    }

    /** Operation service plug-ins of an operation key. */
    public List<String> opPlugins(String opKey) {
        return list(props.getProperty("op." + opKey));
    }

    public String refOf(String path) {
        return refs.get(path);
    }

    /** The entity a base-data field refers to on a record: an item-class field (ref "@typefield") takes it from the record's type field. */
    public String refOf(String path, kd.bos.dataentity.entity.DynamicObject holder) {
        String ref = refs.get(path);
        if (ref != null && ref.startsWith("@")) {
            Object type = holder == null ? null : holder.values().get(ref.substring(1));
            return type == null || type.toString().isEmpty() ? null : type.toString();
        }
        return ref;
    }

    public boolean isEntry(String path) {
        return entries.contains(path);
    }

    public String typeOf(String path) {
        return types.get(path);
    }

    /** The fields declared directly under an entry path ("" for the header). */
    public List<String> fieldsOf(String entryPath) {
        Set<String> out = new LinkedHashSet<>();
        if (entryPath.isEmpty()) {
            out.add("id");
        }
        List<String> all = new ArrayList<>(refs.keySet());
        all.addAll(types.keySet());
        all.addAll(entries);
        for (String path : all) {
            int dot = path.lastIndexOf('.');
            String parent = dot < 0 ? "" : path.substring(0, dot);
            if (parent.equals(entryPath)) {
                out.add(path.substring(dot + 1));
            }
        }
        return new ArrayList<>(out);
    }

    /** The entry path that holds a field: the one that declares it, else the first entry. */
    public String entryOfField(String field) {
        for (String e : entries) {
            String p = e + "." + field;
            if (refs.containsKey(p) || types.containsKey(p) || entries.contains(p)) {
                return e;
            }
        }
        return entries.isEmpty() ? null : entries.get(0);
    }

    public boolean isList() {
        return !listPlugins.isEmpty() || "list".equals(kind);
    }

    private static List<String> list(String v) {
        if (v == null || v.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (String s : v.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private static Map<String, String> pairs(String v) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String s : list(v)) {
            int c = s.indexOf(':');
            out.put(c < 0 ? s : s.substring(0, c).trim(), c < 0 ? "" : s.substring(c + 1).trim());
        }
        return out;
    }
}
