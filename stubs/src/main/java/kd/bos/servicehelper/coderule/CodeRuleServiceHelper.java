// Stand-in for the host platform: code rules from bos_coderule records (entity, prefix, length, serial): a number is the prefix and the next serial.
package kd.bos.servicehelper.coderule;

import host.Metadata;
import host.Store;
import host.Values;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static DynamicObject rule(String entity) {
        for (DynamicObject r : Store.live("bos_coderule")) {
            // a rule serves every form of its stored entity
            if (Metadata.entity(String.valueOf(r.values().get("entity"))).entity.equals(Metadata.entity(entity).entity)) {
                return Store.copy(r, null);
            }
        }
        return null;
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
        DynamicObject r = rule(entity);
        return r == null ? null : new CodeRuleInfo(r.getPkValue(), entity);
    }

    /** The next number of the entity's rule, or null without a rule. */
    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        DynamicObject r = rule(entity);
        if (r == null) {
            return null;
        }
        long serial = Values.toLong(r.values().get("serial")) + 1;
        r.set("serial", serial);
        Store.save(r);
        int length = (int) Math.max(1, Values.toLong(r.values().get("length")));
        String prefix = r.values().get("prefix") == null ? "" : r.values().get("prefix").toString();
        return prefix + String.format("%0" + length + "d", serial);
    }
}
