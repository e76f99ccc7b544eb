// Stand-in for the host platform: direct saves to host.Store, and the save operation.
package kd.bos.servicehelper.operation;

import host.Operations;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = Store.save(objs[i]);
        }
        return objs;
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        DynamicObject[] arr = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            arr[i] = (DynamicObject) objs[i];
        }
        return save(arr);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }

    public static OperationResult saveOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(opKey, entity, java.util.Arrays.asList(objs), option);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute("save", entity, java.util.Arrays.asList(objs), option);
    }
}
