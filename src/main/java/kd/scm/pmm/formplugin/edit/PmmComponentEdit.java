/*
 * When a new component is created, fills the organization default and, if the opening form passed
 * a group_id custom parameter, presets the group field with that value.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.FormShowParameter;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 组件编辑
 */
public class PmmComponentEdit extends AbstractBasePlugIn {

    public void afterCreateNewData(EventObject e) {
        //设置组织默认值
        SrmCommonUtil.setOrgDefaultValue(this.getModel());
        FormShowParameter fsp = this.getView().getFormShowParameter();
        if(fsp.getCustomParam("group_id")!=null){
            this.getModel().setValue("group", fsp.getCustomParam("group_id"));
        }



    }
}
