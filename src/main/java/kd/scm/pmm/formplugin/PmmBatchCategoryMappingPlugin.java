/*
 * Backs the batch generation form for category mappings: it pre-fills the goods class passed in by
 * the caller, restricts the material group picker to the material standard, and gates the
 * batchcreate operation. Before batchcreate goes on, it checks the user's permission on
 * pmm_categorymatmapping. It then computes the enabled level-3 classes under the chosen goods
 * class that have no mapping yet; with none left, it notifies the parent view, cancels the
 * operation and closes the form.
 */
package kd.scm.pmm.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.constant.BillAssistConstant;

/**
 * 描述：目录映射批量生成插件
 */
public class PmmBatchCategoryMappingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        // classId comes from the opener as a string; a blank or absent value leaves goodscategory
        // empty, and a non-numeric value would make Long.valueOf throw.
        Object classId = this.getView().getFormShowParameter().getCustomParam("classId");
        if (StringUtils.isNotBlank(classId)) {
            getModel().setValue("goodscategory", Long.valueOf((String) classId));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit materialgroup = this.getControl("materialgroup");
        // The plugin itself is the listener, so beforeF7Select sees every F7 open on this field.
        materialgroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // 物料分类只显示物料标准下的分类
        if (StringUtils.equals(fieldKey, "materialgroup")) {
            // Appends to the list's existing filters instead of replacing them.
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qFilter = new QFilter("standard", "=", BillAssistConstant.MATERIAL_STANDARD_ID);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("batchcreate".equals(operateKey)) {
            // Permission is checked first, so a user without it gets the error before any mapping
            // query runs.
            if (!this.checkPermission()) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“分类对应”的“批量生成”权限，请联系管理员。", "PmmBatchCategoryMappingPlugin_1", "scm-pmm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Set<Long> newClassIds = this.getNewClassIds(this.getModel().getDataEntity());
            if (newClassIds.isEmpty()) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("该商品分类下的三级分类均已维护对应关系，无新的对应关系生成。", "PmmBatchCategoryMappingPlugin_0", "scm-pmm-formplugin", new Object[0]));
                // sendFormAction pushes the tip to the parent view's client, since this form is
                // about to close.
                this.getView().sendFormAction(this.getView().getParentView());
                // Cancel stops the operation; when new classes remain, nothing is cancelled and
                // batchcreate proceeds.
                args.setCancel(true);
                this.getView().close();
            }
        }
    }

    /**
     * 判断"分类对应-批量生成权限"是否打开
     */
    private boolean checkPermission() {
        // Looks up the pmm app's id from metadata and checks the current user for the given
        // permission item on pmm_categorymatmapping.
        String appId = AppMetadataCache.getAppInfo("pmm").getId();
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                appId, "pmm_categorymatmapping", "3E=1U09VENCW");
    }

    /**
     * 获取商品分类下没有目录映射的分类
     */
    private Set<Long> getNewClassIds(DynamicObject dynamicObject) {
        // goodscategory must already be set, because a null category would make getString throw.
        DynamicObject goodsCategory = dynamicObject.getDynamicObject("goodscategory");
        String longnumber = goodsCategory.getString("longnumber");
        Long classStandardId = goodsCategory.getLong("standard_id");

        // The dot before % limits matches to descendants: longnumber 01 matches 01.02.03 but not
        // 01 itself.
        QFilter f1 = new QFilter("longnumber", "like", longnumber + ".%");
        QFilter f2 = new QFilter("standard.id", "=", classStandardId);
        QFilter f3 = new QFilter("level", "=", 3);
        QFilter f4 = new QFilter("enable", "=", "1");
        QFilter[] qFilters = new QFilter[]{f1, f2, f3, f4};

        // Starts as every enabled level-3 descendant in the same standard, then drops each class
        // already used by a mapping. For example, descendants {11, 12, 13} with 12 mapped leave
        // {11, 13}.
        Set<Long> childClassIds = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mdr_goodsclass", "id", qFilters, "id");){
            dataSet.forEach(row -> childClassIds.add(row.getLong("id")));
        }
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_categorymatmapping", "goodscategory",
                new QFilter[]{new QFilter("goodscategory", "in", childClassIds)}, "id");) {
            // Removing an id that is not in the set does nothing, so several mappings for one
            // class are harmless.
            dataSet.forEach(row -> childClassIds.remove(row.getLong("goodscategory")));
        }
        return childClassIds;
    }
}
