/*
 * Trims surrounding whitespace from the name and number fields before a save or submit.
 */
package kd.scm.pmm.formplugin.list;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 评估模型基础设置树形列表插件
 */

public class PmmCommentModuleTreeList extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate)e.getSource()).getOperateKey();
        if("save".equals(operateKey)||"submit".equals(operateKey)) {
            IDataModel model = this.getModel();
            // Only non-blank values are trimmed, so null or blank fields are left untouched.
            if(StringUtils.isNotBlank(model.getValue("name"))){
            	model.setValue("name", StringUtils.trim(model.getValue("name").toString()));
            }
            if(StringUtils.isNotBlank(model.getValue("number"))) {
            	 model.setValue("number", StringUtils.trim(model.getValue("number").toString()));
            }
        }
    }

}
