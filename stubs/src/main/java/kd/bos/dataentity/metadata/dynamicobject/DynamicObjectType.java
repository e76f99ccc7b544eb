// Stand-in for the host platform: the type of a record or entry row; a path (entity or entity.entry) into host.Metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import host.Metadata;

public class DynamicObjectType {
    /** The stored entity this type belongs to. */
    protected final String entity;
    /** Empty for the header, else the entry path below the header ("entryentity", "entryentity.subentryentity"). */
    protected final String entryPath;

    public DynamicObjectType(String entity, String entryPath) {
        this.entity = entity;
        this.entryPath = entryPath == null ? "" : entryPath;
    }

    public DynamicObjectType(String name) {
        this(name, "");
    }

    /** The entity's number for a header, the entry key for a row. */
    public String getName() {
        if (entryPath.isEmpty()) {
            return entity;
        }
        int dot = entryPath.lastIndexOf('.');
        return dot < 0 ? entryPath : entryPath.substring(dot + 1);
    }

    public String getEntityName() {
        return entity;
    }

    public String getEntryPath() {
        return entryPath;
    }

    /** The path of a field of this type from the header ("qty" in entryentity gives "entryentity.qty"). */
    public String fieldPath(String field) {
        return entryPath.isEmpty() ? field : entryPath + "." + field;
    }

    private java.util.List<String> keys;

    /** A type that lists given keys (the select items of a query). */
    public DynamicObjectType(String name, java.util.List<String> keys) {
        this(name, "");
        this.keys = keys;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        if (keys != null) {
            for (String k : keys) {
                props.add(new DynamicProperty(k, getName()));
            }
            return props;
        }
        for (String f : Metadata.entity(entity).fieldsOf(entryPath)) {
            props.add(getProperty(f));
        }
        return props;
    }

    public IDataEntityProperty getProperty(String name) {
        if (Metadata.entity(entity).isEntry(fieldPath(name))) {
            return new kd.bos.entity.property.EntryProp(name);
        }
        String ref = Metadata.entity(entity).refOf(fieldPath(name));
        return ref == null ? new DynamicProperty(name, getName()) : new kd.bos.entity.property.BasedataProp(name, getName(), ref);
    }

    public String getPrimaryKeyName() {
        return "id";
    }

    public String toString() {
        return getName();
    }
}
