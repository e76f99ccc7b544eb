// Stand-in for the outside search server that holds the mall's goods index: documents in memory, keyed by index and id.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SearchIndex {
    private static final Map<String, LinkedHashMap<String, Map<String, Object>>> INDEXES = new HashMap<>();

    private SearchIndex() {
    }

    public static synchronized void reset() {
        INDEXES.clear();
    }

    /** Adds or replaces a document. */
    public static synchronized void put(String index, String id, Map<String, Object> doc) {
        INDEXES.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(id, new LinkedHashMap<>(doc));
        Out.print("index", "put " + index + " " + id);
    }

    /** Removes a document; nothing happens when there is none. */
    public static synchronized void delete(String index, String id) {
        Map<String, Map<String, Object>> docs = INDEXES.get(index);
        if (docs != null && docs.remove(id) != null) {
            Out.print("index", "delete " + index + " " + id);
        }
    }

    /** A copy of a document, or null. */
    public static synchronized Map<String, Object> get(String index, String id) {
        Map<String, Map<String, Object>> docs = INDEXES.get(index);
        Map<String, Object> doc = docs == null ? null : docs.get(id);
        return doc == null ? null : new LinkedHashMap<>(doc);
    }

    /** Copies of all documents of an index, in the order they were first put. */
    public static synchronized List<Map<String, Object>> documents(String index) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Map<String, Object>> docs = INDEXES.get(index);
        if (docs != null) {
            for (Map<String, Object> doc : docs.values()) {
                out.add(new LinkedHashMap<>(doc));
            }
        }
        return out;
    }
}
