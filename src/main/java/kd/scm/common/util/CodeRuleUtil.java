package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Numbers from the host's code rules.
 */
public class CodeRuleUtil {

    /** The next number of the entity's code rule in the current org; null when it has no rule. */
    public static String getCodeRule(String entity) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        String orgId = String.valueOf(RequestContext.get().getOrgId());
        // Checked first, so an entity with no code rule in the current org gives null instead of
        // calling getNumber.
        if (CodeRuleServiceHelper.getCodeRule(entity, obj, orgId) == null) {
            return null;
        }
        return CodeRuleServiceHelper.getNumber(entity, obj, orgId);
    }
}
