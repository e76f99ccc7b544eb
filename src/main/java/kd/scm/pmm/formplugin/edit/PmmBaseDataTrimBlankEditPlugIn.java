/*
 * Before save or submit, trims leading and trailing whitespace from name, number and any extra
 * field keys a subclass returns from extFields. Blank values are left as they are.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * @describe 基础资料除去两端空格
 */
public class PmmBaseDataTrimBlankEditPlugIn extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        //如果点击保存和提交按钮
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            IDataModel model = this.getModel();
            // 去除基础字段两侧空格
            if (StringUtils.isNotBlank(model.getValue("name"))) {
                model.setValue("name", StringUtils.trim(model.getValue("name").toString()));
            }
            if (StringUtils.isNotBlank(model.getValue("number"))) {
                model.setValue("number", StringUtils.trim(model.getValue("number").toString()));
            }
            // 获取扩展字段
            List<String> extFields = extFields();
            // The base class returns null here, so only name and number are trimmed unless a
            // subclass overrides the method.
            if (null != extFields) {
                for (String extField : extFields) {
                    if (StringUtils.isNotBlank(extField) && StringUtils.isNotBlank(model.getValue(extField)))
                        model.setValue(extField, StringUtils.trim(model.getValue(extField).toString()));
                }
            }
        }
    }

    /**
     * 扩展的字段
     */
    public List<String> extFields() {
        // Subclasses return the field keys to trim. Null means there are none.
        return null;
    }
}
