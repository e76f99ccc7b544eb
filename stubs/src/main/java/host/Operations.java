// Stand-in for the host platform's operation service: runs an entity's op.<key> plug-ins and the standard effect.
package host;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String key, String entity, List<DynamicObject> data, OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] objs = data.toArray(new DynamicObject[0]);
        List<String> pluginNames = Metadata.form(entity).opPlugins(key);
        if (pluginNames.isEmpty()) {
            pluginNames = Metadata.entity(entity).opPlugins(key);
        }
        List<AbstractOperationServicePlugIn> plugins = Plugins.create(pluginNames, AbstractOperationServicePlugIn.class);
        // Only onPreparePropertys and, after the effects, afterExecuteOperationTransaction reach
        // the plug-ins in this stub; the platform's operation service also runs validators and the
        // other stages such as beforeExecuteOperationTransaction, so plug-in code placed in those
        // events never runs here.
        for (AbstractOperationServicePlugIn p : plugins) {
            p.setOption(option == null ? OperateOption.create() : option);
            p.setOperationResult(result);
            p.onPreparePropertys(new PreparePropertysEventArgs());
        }
        try {
            for (DynamicObject obj : objs) {
                effect(key, entity, obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(new AfterOperationArgs(key, objs));
            }
        } catch (RuntimeException ex) {
            // A failure marks the whole batch failed but undoes nothing, so records saved by
            // earlier effects stay in Store; the platform rolls back the operation's transaction
            // instead.
            result.addErrorInfo(new OperateErrorInfo(ex.getMessage(), null));
            result.getSuccessPkIds().clear();
        }
        return result;
    }

    /** The standard effect of an operation on one record; metadata optype.<key>=field:value makes it set a field (a status conversion). */
    private static void effect(String key, String entity, DynamicObject obj) {
        switch (key) {
            case "save":
                // a new record without a number is numbered from its entity's code rule
                if (!Store.exists(entity, obj.getPkValue()) && StringUtils.isBlank(obj.get("number"))) {
                    String number = CodeRuleServiceHelper.getNumber(entity, obj, null);
                    if (number != null) {
                        obj.set("number", number);
                    }
                }
                Store.save(obj);
                break;
            case "delete":
                Store.delete(entity, obj.getPkValue());
                break;
            case "soldpublish":
                // the goods pool's republish of goods on sale: stores the pool records as handed over
                Store.save(obj);
                break;
            // The status is set without looking at the current one, unlike the platform, where the
            // standard submit, audit and unaudit operations reject records in the wrong status.
            case "submit":
                status(obj, "B");
                break;
            case "audit":
                status(obj, "C");
                break;
            case "unaudit":
                status(obj, "A");
                break;
            case "enable":
                obj.set("enable", "1");
                Store.save(obj);
                break;
            case "disable":
                obj.set("enable", "0");
                Store.save(obj);
                break;
            default:
                String set = Metadata.entity(entity).get("optype." + key);
                if (set != null && set.contains(":")) {
                    obj.set(set.substring(0, set.indexOf(':')), set.substring(set.indexOf(':') + 1));
                    Store.save(obj);
                }
                break;
        }
    }

    private static void status(DynamicObject obj, String value) {
        Metadata meta = Metadata.entity(obj.getDataEntityType().getEntityName());
        boolean bill = obj.values().containsKey("billstatus") || meta.typeOf("billstatus") != null || !obj.values().containsKey("status");
        obj.set(bill ? "billstatus" : "status", value);
        Store.save(obj);
    }
}
