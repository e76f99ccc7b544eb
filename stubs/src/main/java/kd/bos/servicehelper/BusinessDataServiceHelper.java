// Stand-in for the host platform: whole records (copies) from host.Store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    /**
     * The selectProperties argument is ignored here, so every property of each matching record
     * comes back, whereas the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return Store.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Store.load(entity, filters, orderBy);
        return (top >= 0 && rows.size() > top ? rows.subList(0, top) : rows).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get(type.getEntityName(), pk);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get(type.getEntityName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.load(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * No cache is consulted in this stub: each call reads the store directly, unlike the platform,
     * which reads these through its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : Store.load(entity, filters, null)) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get(entity, pk);
            if (o != null) {
                out.put(o.getPkValue(), o);
            }
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getEntityName());
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(Metadata.entity(entity).entity));
    }

    /** Caches are not kept by the stand-in: nothing to remove. */
    public static void removeCache(DynamicObjectType type) {
    }
}
