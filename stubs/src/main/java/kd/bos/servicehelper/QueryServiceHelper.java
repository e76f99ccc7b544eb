// Stand-in for the host platform: flat queries over host.Store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import host.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Store.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Store.query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, "id", filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.exists(entity, pk);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(Store.query(entity, selectFields, filters, orderBy, -1), Store.selectItems(entity, selectFields));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return new DataSet(Store.query(entity, selectFields, filters, orderBy, top), Store.selectItems(entity, selectFields));
    }
}
