// Stand-in for the host platform: the type of a stored entity (a header record).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String entity) {
        super(entity, "");
    }
}
