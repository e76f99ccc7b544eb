package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Loads and queries with conditions given as a map: field to {operator to value}, e.g.
 * {@code {"id": {"=": 12}, "category": {"in": [1, 2]}}}. The conditions all hold together; a null
 * map means no condition.
 */
public class ORMUtil {

    /** The whole records that meet the conditions. */
    public static DynamicObject[] load(String entity, String selectFields, Map<String, Map<String, Object>> conditions) {
        return BusinessDataServiceHelper.load(entity, selectFields, toFilters(conditions));
    }

    /** Flat rows of the selected fields of the records that meet the conditions. */
    public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String selectFields,
                                                                       Map<String, Map<String, Object>> conditions) {
        return QueryServiceHelper.query(entity, selectFields, toFilters(conditions));
    }

    /**
     * One filter per field and operator pair, so a field with two operators gives two filters that
     * must both hold. A null map gives an empty array.
     */
    private static QFilter[] toFilters(Map<String, Map<String, Object>> conditions) {
        List<QFilter> filters = new ArrayList<>();
        if (conditions != null) {
            for (Map.Entry<String, Map<String, Object>> field : conditions.entrySet()) {
                // A null inner map throws NullPointerException here; an empty one adds no filter
                // for its field.
                for (Map.Entry<String, Object> condition : field.getValue().entrySet()) {
                    filters.add(new QFilter(field.getKey(), condition.getKey(), condition.getValue()));
                }
            }
        }
        return filters.toArray(new QFilter[0]);
    }
}
