package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds one record by up to four field = value pairs.
 */
public class QueryRecordUtil {

    /** Mode that loads the whole record (referred records resolve) rather than a flat query row. */
    public static final String LOAD_ONE = "loadOne";

    /**
     * The first record of an entity whose fields equal the given values, or null. A pair whose
     * key is null is skipped; {@code extraFilter}, when given, must hold as well. With mode
     * {@link #LOAD_ONE} the record is loaded whole; otherwise the result is a query row of the
     * selected fields.
     */
    public static DynamicObject queryRecordSet(String entity, String selectFields,
                                               String key1, Object value1, String key2, Object value2,
                                               String key3, Object value3, String key4, Object value4,
                                               String orderBy, String mode, QFilter extraFilter) {
        // Room for the four pairs plus the extra filter.
        List<QFilter> filters = new ArrayList<>(5);
        addEquals(filters, key1, value1);
        addEquals(filters, key2, value2);
        addEquals(filters, key3, value3);
        addEquals(filters, key4, value4);
        if (extraFilter != null) {
            filters.add(extraFilter);
        }
        // With no key and no extra filter, the array is empty and no condition narrows the read.
        QFilter[] array = filters.toArray(new QFilter[0]);
        if (LOAD_ONE.equals(mode)) {
            // The load has no row limit here: every match is read before the first is taken.
            DynamicObject[] objs = BusinessDataServiceHelper.load(entity, selectFields, array, orderBy);
            return objs.length == 0 ? null : objs[0];
        }
        // The limit of 1 reads only the first row in orderBy order.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, selectFields, array, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static void addEquals(List<QFilter> filters, String key, Object value) {
        // Only a null key skips its pair. A null value with a key still adds the pair.
        if (key != null) {
            filters.add(new QFilter(key, "=", value));
        }
    }
}
