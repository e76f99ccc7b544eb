// Stand-in for the host platform: an entry of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryProp implements IDataEntityProperty {
    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public String getParentName() {
        return null;
    }
}
