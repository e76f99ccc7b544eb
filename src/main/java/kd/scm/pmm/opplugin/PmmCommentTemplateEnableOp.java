package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operation {@code enable} of comment templates ({@code pmm_commenttemplate}): only one global
 * template ({@code alluse}) is enabled at a time, so enabling one disables every other enabled
 * global template.
 */
public class PmmCommentTemplateEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<Object> enabledIds = new ArrayList<>();
        for (DynamicObject template : e.getDataEntities()) {
            // Only global templates cause the others to be disabled; enabling a non-global
            // template touches nothing else.
            if (template.getBoolean("alluse")) {
                enabledIds.add(template.getPkValue());
            }
        }
        if (enabledIds.isEmpty()) {
            return;
        }
        DynamicObject[] others = BusinessDataServiceHelper.load("pmm_commenttemplate", "id,enable",
                new QFilter[] {new QFilter("alluse", "=", Boolean.TRUE), new QFilter("enable", "=", "1"),
                        new QFilter("id", "not in", enabledIds)});
        for (DynamicObject other : others) {
            other.set("enable", "0");
        }
        SaveServiceHelper.save(others);
    }
}
