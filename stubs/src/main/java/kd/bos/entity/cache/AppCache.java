// Stand-in for the host platform: application caches, in memory.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    /** Empties every application cache (a fresh start); plug-ins may keep a cache object, so each stays. */
    public static synchronized void reset() {
        CACHES.values().forEach(AppCache::clear);
    }

    public static synchronized IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new AppCache());
    }

    /**
     * Keeps the object itself; the platform stores a serialized copy.
     */
    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized <T> T get(String key, Class<T> type) {
        Object v = values.get(key);
        if (v == null || type.isInstance(v)) {
            return type.cast(v);
        }
        return type == String.class ? type.cast(v.toString()) : kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(v.toString(), type);
    }

    public synchronized void clear() {
        values.clear();
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }
}
