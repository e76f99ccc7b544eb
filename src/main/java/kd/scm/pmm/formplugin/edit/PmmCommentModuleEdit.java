/*
 * Makes the label field required only when the comment module's group has number "D".
 * afterBindData sets the rule, and a change of group calls updateView so the view is redrawn with
 * the new group.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.MulBasedataEdit;

/**
 * 评语配置编辑
 */
public class PmmCommentModuleEdit extends PmmBaseDataTrimBlankEditPlugIn {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final MulBasedataEdit label = (MulBasedataEdit)this.getControl("label");
        //如果是第4组的评语模块改变的话,标签需要必录
        if (this.getModel().getValue("group") != null && "D".equals(((DynamicObject)this.getModel().getValue("group")).getString("number"))) {
            // A null group, or any number other than "D", leaves label optional.
            label.setMustInput(true);
        } else {
            label.setMustInput(false);
        }
    }

    /**
     * 当评语分组为D时,标签必填
     *
     * @param e
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        if ("group".equals(name)) {
            // Only group changes are handled; other properties are ignored.
            this.getView().updateView();
        }
    }
}
