package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Field lists and plain copies of records, read from the entities' metadata.
 */
public class DynamicObjectUtil {

    /**
     * The header fields of an entity as a comma-joined select list ("id,number,..."); with
     * {@code withEntries}, the fields of each entry follow as "entry.field".
     */
    public static String getSelectfields(String entity, boolean withEntries) {
        // A new, blank record is made only to read the entity's metadata.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        List<String> fields = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            // Entries are collected apart, because their fields must carry the entry key in front.
            if (property instanceof EntryProp) {
                entries.add(property.getName());
            } else {
                fields.add(property.getName());
            }
        }
        String selectFields = String.join(",", fields);
        if (withEntries) {
            for (String entry : entries) {
                // Sub-entries are not listed by this method.
                selectFields = appendEntryFields(selectFields, obj, entry, false);
            }
        }
        return selectFields;
    }

    /**
     * A select list with the fields of one entry of the entity appended as "entry.field"; with
     * {@code withSubEntries}, the fields of that entry's sub-entries follow as
     * "entry.subentry.field".
     */
    public static String getEntrySelectfields(String selectFields, String entity, String entryKey, boolean withSubEntries) {
        return appendEntryFields(selectFields, BusinessDataServiceHelper.newDynamicObject(entity), entryKey, withSubEntries);
    }

    private static String appendEntryFields(String selectFields, DynamicObject parent, String entryKey, boolean withSubEntries) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entryKey);
        // A new row is added only to reach the entry's row type. The parent is always a blank
        // record made in this class.
        DynamicObject row = rows.addNew();
        // A null list starts empty. A comma goes only between fields, so an empty start gives no
        // leading comma.
        StringBuilder out = new StringBuilder(selectFields == null ? "" : selectFields);
        List<String> subEntries = new ArrayList<>();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                subEntries.add(property.getName());
                continue;
            }
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(entryKey).append('.').append(property.getName());
        }
        String result = out.toString();
        if (withSubEntries) {
            for (String subEntry : subEntries) {
                // Sub-entry fields come back as "subentry.field" and get the entry key in front,
                // giving "entry.subentry.field". The recursion also reaches deeper levels.
                String subFields = appendEntryFields("", row, subEntry, true);
                for (String field : subFields.split(",")) {
                    // Skips the single empty piece that splitting an empty list gives.
                    if (!field.isEmpty()) {
                        result = result + "," + entryKey + "." + field;
                    }
                }
            }
        }
        return result;
    }

    /** The names of the properties of an entry's row type. */
    public static List<String> getEntryentityProperties(DynamicObjectType rowType) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : rowType.getProperties()) {
            names.add(property.getName());
        }
        return names;
    }

    /** The names of all properties of a record's (or row's) type. */
    public static List<String> getDynamicAllProperties(DynamicObject obj) {
        return getEntryentityProperties(obj.getDataEntityType());
    }

    /**
     * A record, entry row or query row as property name to value, the way a query returns it:
     * a referred record becomes its id; entries (row collections) are left out.
     */
    public static Map<String, Object> object2MapByQuery(DynamicObject obj) {
        // The LinkedHashMap keeps the metadata's property order.
        Map<String, Object> map = new LinkedHashMap<>();
        DynamicObjectType type = obj.getDataEntityType();
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = obj.get(property.getName());
            // Entry collections are skipped, so the map holds only the record's or row's own
            // values.
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            // A referred record is reduced to its pk. A null reference stays null.
            map.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }
}
