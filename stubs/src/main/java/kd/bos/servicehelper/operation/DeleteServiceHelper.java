// Stand-in for the host platform: direct deletes from host.Store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Store.load(entity, filters, null)) {
            n += Store.delete(entity, o.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getEntityName(), pk);
        }
    }
}
