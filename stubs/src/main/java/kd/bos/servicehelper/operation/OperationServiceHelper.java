// Stand-in for the host platform: runs an entity's operation (its op plug-ins and the standard effect).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Operations;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(opKey, entity, new ArrayList<>(Arrays.asList(objs)), option);
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get(entity, pk);
            if (o != null) {
                objs.add(o);
            }
        }
        OperationResult result = Operations.execute(opKey, entity, objs, option);
        host.Out.print("op", opKey + " " + entity + " " + result.getSuccessPkIds());
        return result;
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs) {
        return executeOperate(opKey, entity, objs, OperateOption.create());
    }
}
