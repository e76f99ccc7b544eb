// Stand-in for the host platform: the data model behind a form: its record, entries, current rows and change events.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import host.Metadata;
import host.ModelListener;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public abstract class AbstractFormDataModel implements IDataModel {
    protected final Metadata meta;
    protected DynamicObject data;
    private ModelListener listener;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(String entity) {
        this.meta = Metadata.entity(entity);
    }

    public void setListener(ModelListener listener) {
        this.listener = listener;
    }

    public String getEntityName() {
        return meta.entity;
    }

    public void createNewData() {
        data = new DynamicObject(getDataEntityType());
        data.setPkValue(0L);
        blankTexts(data, "");
        setDefaults(meta.get("defaults"));
        String newRows = meta.get("newrows");
        if (newRows != null) {
            for (String pair : newRows.split(",")) {
                String[] kv = pair.split(":");
                for (int i = 0; i < Integer.parseInt(kv[1].trim()); i++) {
                    DynamicObject row = data.getDynamicObjectCollection(kv[0].trim()).addNew();
                    rowDefaults(kv[0].trim(), row);
                    blankTexts(row, kv[0].trim());
                }
            }
        }
        dataChanged = false;
    }

    /** Sets the header fields of metadata defaults (field:value,...) on the new data; entry defaults are left to new rows. */
    public void setDefaults(String defaults) {
        if (defaults != null) {
            for (String pair : defaults.split(",")) {
                String[] kv = pair.split(":", 2);
                if (!kv[0].contains(".")) {
                    data.set(kv[0].trim(), kv.length > 1 ? kv[1].trim() : null);
                }
            }
        }
    }

    /** The platform's copy: the record's data as new data, ids cleared, a bill back to status A. */
    public void copyData(DynamicObject source) {
        data = Store.copy(source, null);
        clearIds(data);
        data.setPkValue(0L);
        if (data.values().containsKey("billstatus") || meta.typeOf("billstatus") != null) {
            data.set("billstatus", "A");
        }
        dataChanged = true;
    }

    private static void clearIds(DynamicObject obj) {
        obj.values().remove("id");
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(AbstractFormDataModel::clearIds);
            }
        }
    }

    /** The defaults of an entry's fields (defaults=entry.field:value) on a new row, where it has no value. */
    private void rowDefaults(String path, DynamicObject row) {
        String defaults = meta.get("defaults");
        if (defaults != null) {
            for (String pair : defaults.split(",")) {
                String[] kv = pair.split(":", 2);
                String field = kv[0].trim();
                if (field.startsWith(path + ".") && field.indexOf('.', path.length() + 1) < 0 && row.values().get(field.substring(path.length() + 1)) == null) {
                    row.set(field.substring(path.length() + 1), kv.length > 1 ? kv[1].trim() : null);
                }
            }
        }
    }

    public void load(Object pk) {
        data = Store.get(meta.entity, pk);
        if (data == null) {
            throw new IllegalArgumentException("no " + meta.entity + " record " + pk);
        }
        dataChanged = false;
    }

    public boolean isDataLoaded() {
        return data != null;
    }

    public Object getPKValue() {
        return data.getPkValue();
    }

    public MainEntityType getDataEntityType() {
        return new MainEntityType(meta.entity);
    }

    /**
     * Always a plain DynamicProperty named by the key; the platform returns the field's own
     * property type, such as a base-data property.
     */
    public IDataEntityProperty getProperty(String key) {
        return new DynamicProperty(key, isHeaderField(key) ? meta.entity : entryKey(meta.entryOfField(key)));
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored and the same record is returned; on the platform true also loads
     * entries not yet loaded.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    // ------------------------------------------------------------ entries

    /** The declared entry path of an entry key ("subentryentity" gives "entryentity.subentryentity"). */
    public String entryPath(String key) {
        if (meta.isEntry(key)) {
            return key;
        }
        for (String e : meta.entries) {
            if (e.endsWith("." + key)) {
                return e;
            }
        }
        return key;
    }

    private static String entryKey(String path) {
        return path == null ? null : path.substring(path.lastIndexOf('.') + 1);
    }

    /** The rows of an entry path; a sub-entry's rows are those of its parent's current row. */
    private DynamicObjectCollection rows(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return data.getDynamicObjectCollection(path);
        }
        String parent = path.substring(0, dot);
        DynamicObjectCollection parentRows = rows(parent);
        int cur = currentRow(parent);
        if (cur < 0 || cur >= parentRows.size()) {
            return new DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(meta.entity, path), null);
        }
        return parentRows.get(cur).getDynamicObjectCollection(path.substring(dot + 1));
    }

    private int currentRow(String path) {
        Integer cur = currentRows.get(path);
        if (cur != null) {
            return cur;
        }
        return rows(path).isEmpty() ? -1 : 0;
    }

    /** A header field is one declared on the header, or declared nowhere in the entries. */
    public boolean isHeaderField(String key) {
        if (meta.refOf(key) != null || meta.typeOf(key) != null || meta.isEntry(key)) {
            return true;
        }
        if (inEntry(key)) {
            return false;
        }
        return meta.entries.isEmpty() || data.values().containsKey(key) || !rowsHold(key);
    }

    private boolean rowsHold(String key) {
        for (String e : meta.entries) {
            for (DynamicObject row : rows(e)) {
                if (row.values().containsKey(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public DynamicObjectCollection getEntryEntity(String key) {
        return rows(entryPath(key));
    }

    public DynamicObjectCollection getEntityEntity(String key) {
        return getEntryEntity(key);
    }

    public DynamicObject getEntryEntity(String key, int row) {
        return getEntryRowEntity(key, row);
    }

    public DynamicObject getEntryRowEntity(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public DynamicObject getEntryRowEntity(String key, int row, int parentRow) {
        String path = entryPath(key);
        int dot = path.lastIndexOf('.');
        if (dot > 0) {
            currentRows.put(path.substring(0, dot), parentRow);
        }
        return getEntryRowEntity(key, row);
    }

    public int getEntryRowCount(String key) {
        return getEntryEntity(key).size();
    }

    public int getEntryCurrentRowIndex(String key) {
        return currentRow(entryPath(key));
    }

    public void setEntryCurrentRowIndex(String key, int row) {
        currentRows.put(entryPath(key), row);
    }

    public int createNewEntryRow(String key) {
        return createNewEntryRow(key, null);
    }

    public int createNewEntryRow(String key, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(key);
        DynamicObject row = rows.addNew();
        if (rowData != null) {
            row.values().putAll(rowData.values());
        }
        int index = rows.size() - 1;
        afterAdd(key, new int[]{index});
        return index;
    }

    public int insertEntryRow(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        DynamicObject obj = new DynamicObject(rows.getDynamicObjectType());
        int index = Math.max(0, Math.min(row, rows.size()));
        if (meta.typeOf(entryPath(key) + ".pid") != null && row >= 0 && row < rows.size()) {
            // a tree entry: the new row becomes the last child of the row given
            java.util.Set<Object> subtree = new java.util.HashSet<>();
            DynamicObject parentRow = rows.get(row);
            if (Values.isEmptyId(parentRow.getPkValue())) {
                parentRow.setPkValue(Store.newId());
            }
            subtree.add(parentRow.getPkValue());
            obj.setPkValue(Store.newId());
            obj.set("pid", parentRow.getPkValue());
            index = row + 1;
            while (index < rows.size() && subtree.contains(Values.normId(rows.get(index).get("pid")))) {
                subtree.add(rows.get(index++).getPkValue());
            }
        }
        rows.add(index, obj);
        afterAdd(key, new int[]{index});
        return index;
    }

    public int[] batchCreateNewEntryRow(String key, int count) {
        DynamicObjectCollection rows = getEntryEntity(key);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        afterAdd(key, indexes);
        return indexes;
    }

    /** Adds a row for each row of the setter, with its values. */
    public int[] batchCreateNewEntryRow(String key, TableValueSetter vs) {
        DynamicObjectCollection rows = getEntryEntity(key);
        int[] indexes = new int[vs.getCount()];
        for (int i = 0; i < vs.getCount(); i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> v : vs.getRow(i).entrySet()) {
                row.set(v.getKey(), normalize(rows.getDynamicObjectType().fieldPath(v.getKey()), v.getValue()));
            }
            indexes[i] = rows.size() - 1;
        }
        afterAdd(key, indexes);
        return indexes;
    }

    /** A new record or row holds an empty text in each field declared as string, as the platform's text fields do. */
    private void blankTexts(DynamicObject obj, String path) {
        for (String f : meta.fieldsOf(path)) {
            if ("string".equals(meta.typeOf(path.isEmpty() ? f : path + "." + f)) && !obj.values().containsKey(f)) {
                obj.values().put(f, "");
            }
        }
    }

    private void afterAdd(String key, int[] indexes) {
        if (indexes.length == 0) {
            return;
        }
        String path = entryPath(key);
        DynamicObjectCollection rows = rows(path);
        renumber(rows);
        for (int i : indexes) {
            rowDefaults(path, rows.get(i));
            blankTexts(rows.get(i), path);
        }
        currentRows.put(path, indexes[indexes.length - 1]);
        dataChanged = true;
        if (listener != null && initDepth == 0) {
            RowDataEntity[] added = new RowDataEntity[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
            }
            listener.afterAddRow(new AfterAddRowEventArgs(new EntryProp(entryKey(path)), added));
        }
    }

    public void deleteEntryData(String key) {
        getEntryEntity(key).clear();
        currentRows.remove(entryPath(key));
        dataChanged = true;
        if (listener != null && initDepth == 0) {
            listener.afterDeleteEntry(new AfterDeleteEntryEventArgs(new EntryProp(entryKey(entryPath(key)))));
        }
    }

    public void deleteEntryRow(String key, int row) {
        deleteEntryRows(key, new int[]{row});
    }

    public void deleteEntryRows(String key, int[] rowIndexes) {
        EntryProp prop = new EntryProp(entryKey(entryPath(key)));
        if (rowIndexes.length == 0) {
            return;
        }
        if (listener != null && initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rowIndexes);
            listener.beforeDeleteRow(before);
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection rows = getEntryEntity(key);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        currentRows.put(entryPath(key), rows.isEmpty() ? -1 : Math.min(sorted[0], rows.size() - 1));
        renumber(rows);
        dataChanged = true;
        if (listener != null && initDepth == 0) {
            listener.afterDeleteRow(new AfterDeleteRowEventArgs(prop, rowIndexes));
        }
    }

    /** Rows carry their 1-based position as seq, as the platform keeps it. */
    private static void renumber(List<DynamicObject> rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).values().put("seq", i + 1);
        }
    }

    // ------------------------------------------------------------ values

    /** The record that holds a field at a row: the header, or an entry row (-1: the entry's current row). */
    private DynamicObject holder(String key, int row) {
        if (row < 0 ? isHeaderField(key) : !inEntry(key) && (meta.refOf(key) != null || meta.typeOf(key) != null)) {
            return data;
        }
        String path = meta.entryOfField(key);
        if (path == null) {
            return data;
        }
        DynamicObjectCollection rows = rows(path);
        int r = row < 0 ? currentRow(path) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    private boolean inEntry(String key) {
        for (String e : meta.entries) {
            String p = e + "." + key;
            if (meta.refOf(p) != null || meta.typeOf(p) != null || meta.isEntry(p)) {
                return true;
            }
        }
        return false;
    }

    public Object getValue(String key) {
        DynamicObject h = holder(key, -1);
        return h == null ? null : h.get(key);
    }

    public Object getValue(String key, int row) {
        DynamicObject h = holder(key, row);
        return h == null ? null : h.get(key);
    }

    public Object getValue(String key, int row, int parentRow) {
        selectParent(key, parentRow);
        return getValue(key, row);
    }

    private void selectParent(String key, int parentRow) {
        String path = meta.entryOfField(key);
        if (path != null && path.contains(".")) {
            currentRows.put(path.substring(0, path.lastIndexOf('.')), parentRow);
        }
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row, int parentRow) {
        selectParent(key, parentRow);
        setValue(key, value, row);
    }

    public void setValue(String key, Object value, int row) {
        key = idKey(key);
        DynamicObject h = holder(key, row);
        if (h == null) {
            return;
        }
        String path = h.getDataEntityType().fieldPath(key);
        Object old = h.get(key);
        h.set(key, normalize(path, value));
        Object now = h.get(key);
        if (Objects.equals(Values.idOf(old), Values.idOf(now)) || (isEmpty(old) && isEmpty(now))) {
            return;
        }
        dataChanged = true;
        if (listener != null && initDepth == 0) {
            int index = h == data ? -1 : indexOf(h);
            ChangeData change = new ChangeData(index == -1 ? 0 : index, 0, h, old, now);
            listener.propertyChanged(new PropertyChangedArgs(new DynamicProperty(key, h.getDataEntityType().getName()),
                    new ChangeData[]{change}));
        }
    }

    /** "x_id" of a base-data field x names x: the platform sets it by id. */
    private String idKey(String key) {
        String base = key.endsWith("_id") ? key.substring(0, key.length() - 3) : null;
        if (base != null && (meta.refOf(base) != null || meta.entries.stream().anyMatch(e -> meta.refOf(e + "." + base) != null))) {
            return base;
        }
        return key;
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v);
    }

    private int indexOf(DynamicObject row) {
        List<DynamicObject> rows = rows(row.getDataEntityType().getEntryPath());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    /** A base-data value is kept as the record or its id; other values as given. */
    private Object normalize(String path, Object value) {
        if (value == null && ("int".equals(meta.typeOf(path)) || "long".equals(meta.typeOf(path)))) {
            return 0; // an integer field never holds null: clearing it gives 0
        }
        if (meta.refOf(path) != null && !(value instanceof DynamicObject)) {
            return Values.isEmptyId(value) ? null : Values.normId(value);
        }
        return value;
    }

    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    public void setItemValueByNumber(String key, String number, int row) {
        String path = isHeaderField(key) ? key : meta.entryOfField(key) + "." + key;
        String ref = meta.refOf(path);
        Object id = null;
        if (ref != null) {
            for (DynamicObject rec : Store.live(ref)) {
                if (Values.eq(rec.values().get("number"), number)) {
                    id = rec.getPkValue();
                    break;
                }
            }
        }
        setValue(key, id, row);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    /**
     * Does nothing here; the platform writes the model to its page cache.
     */
    public void updateCache() {
    }
}
