// Stand-in for the host platform: a field of an entity or entry, as host.Metadata declares it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String parentName;

    public DynamicProperty(String name, String parentName) {
        this.name = name;
        this.parentName = parentName;
    }

    public String getName() {
        return name;
    }

    /**
     * The key itself here, not the field's caption as on the platform.
     */
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public String getParentName() {
        return parentName;
    }

    public String toString() {
        return name;
    }
}
