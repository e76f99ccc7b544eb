// Stand-in for the host platform: the page cache, in memory.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(Map<String, String> map) {
        values.putAll(map);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, String> getAll() {
        return new HashMap<>(values);
    }
}
