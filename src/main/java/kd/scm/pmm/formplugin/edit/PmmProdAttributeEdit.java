/*
 * Edit-page plugin for a product attribute. Choosing a classification in prodattributename copies
 * its name into the attribute's name. Save and submit are cancelled with a tip when another
 * pmm_prodattribute already has the same group and the same classification. New records get the
 * current org as createorg, and a copy of an origin "1" record is changed to origin "2" under the
 * current org.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.plugin.AbstractMalFormPlugin;

/**
 * desc: 商品属性-编辑界面插件.
 */
public class PmmProdAttributeEdit extends AbstractMalFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "prodattributename": // 商品属性分类
                // The changed value is read back from the data entity because the event only gives
                // the property's name.
                DynamicObject prodattribut =
                        this.getModel().getDataEntity().getDynamicObject("prodattributename");
                //更新属性名称
                if (Objects.nonNull(prodattribut)) {
                    // A cleared classification (null) leaves the existing name unchanged.
                    this.getModel().setValue("name", prodattribut.get("name"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 在保存之前进行校验
        if (StringUtils.equals(operateKey, "save") || StringUtils.equals(operateKey, "submit")) {
            // Only save and submit are validated; every other operation key passes through.
            boolean validateFlag = this.validateData();
            if (!validateFlag) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("同一个商品分类下属性名称不能重复。", "PmmProdAttributeEdit_0", "scm-pmm-formplugin"));
                // Cancelling here stops the operation before it runs, so nothing is written.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("createorg", RequestContext.get().getOrgId());
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = getModel();
        // Only copies of origin "1" records are changed: the copy is re-owned by the current org
        // and marked origin "2".
        if ("1".equals(model.getValue("origin"))) {
            model.setValue("createorg", RequestContext.get().getOrgId());
            model.setValue("origin", "2");
        }
    }

    /**
     * 验证保存的数据是否合法.
     * kd.scm.pmm.formplugin.edit.PmmProdAttributeEdit.validateData
     * @return true或false
     */
    private boolean validateData() {
        // Both group and prodattributename must be filled for the duplicate check; if either is
        // empty the check is skipped.
        DynamicObject group = this.getModel().getDataEntity().getDynamicObject("group");
        DynamicObject prodAttributClass = this.getModel().getDataEntity().getDynamicObject("prodattributename");
        if (group == null || prodAttributClass == null) {
            return true;
        }
        // Both keys are cast to Long, so the referenced entities must use long primary keys.
        Long classId = (Long) group.getPkValue();
        Long prodAttributClassId =
                (Long) prodAttributClass.getPkValue();
        Long Id = (Long) this.getModel().getDataEntity().getPkValue();
        QFilter filter = new QFilter("group", "=", classId);
        QFilter filter1 = new QFilter("prodattributename", "=", prodAttributClassId);
        // Excluding the record's own id keeps a re-save of an unchanged stored record from
        // matching itself.
        QFilter filter2 = new QFilter("id", "!=", Id);
        DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper
                .query("pmm_prodattribute", "id", new QFilter[]{filter, filter1, filter2});
        // Any other attribute with the same pair fails the check, e.g. an existing row with group
        // 10 and classification 20 blocks a second one.
        if (!CollectionUtils.isEmpty(prodAttributeDyoCol)) {
            return false;
        }

        return true;
    }
}
