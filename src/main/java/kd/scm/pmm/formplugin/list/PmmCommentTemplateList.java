/*
 * Customizes the evaluation template list. It defaults and limits the creation-organization
 * filter, passes context to the add-new form, and checks the unaudit and enable operations against
 * the selected rows before they run. For enable, beforeDoOperation may cancel the operation and
 * only show a tip. It may instead cancel it and ask the user to confirm. In that case
 * confirmCallBack, matched by the id "enableConfirm", runs the enable operation itself on whatever
 * rows are selected at that moment and then refreshes the list.
 */
package kd.scm.pmm.formplugin.list;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OrgUtil;

public class PmmCommentTemplateList extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The default value is the current organization id as a string, set only on the first
        // common filter column whose field is "createorg.name".
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            if ("createorg.name".equals(commonFilterColumn.getFieldName())) {
                commonFilterColumn.setDefaultValue(String.valueOf(RequestContext.get().getOrgId()));
                break;
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        if ("createorg.name".equals(args.getFieldName())) {
            // Narrows the organizations offered in this filter to the ids that OrgUtil returns for
            // the "pmm_commentstrategy" key.
            args.addCustomQFilter(new QFilter("id", "in", OrgUtil.getAllPurViewPermissionOrgs("pmm_commentstrategy")));
        }
    }

    /**
     * 新增模板时传入当前节点及创建组织过滤值
     *
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The bill status is compared case-insensitively with "ADDNEW", so only the add-new form
        // receives the extra parameters below.
        String s = e.getParameter().getBillStatus().toString();
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        Object iscopy = customParams.get("iscopy");
        // The list control filter keyed "createorg.id" is null when no such filter exists, and the
        // guard below then skips forwarding it.
        ControlFilter controlFilter = ((IListView) getView()).getControlFilters().getFilters().get("createorg.id");
        if ("ADDNEW".equalsIgnoreCase(s)) {
            String nodeId = getPageCache().get("nodeId");
            // The cached tree node id is passed only when it exists and the request has no
            // "iscopy" parameter, so a copied template keeps its own node.
            if (null != nodeId && iscopy == null) {
                e.getParameter().setCustomParam("node", nodeId);
            }
            if (controlFilter != null) {
                e.getParameter().setCustomParam("createOrgFilterValueList", controlFilter.getValue());
            }
        }
    }

    /**
     * 单击按钮触发事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes every operation source here is an AbstractOperate. The keys below are
        // mutually exclusive, so at most one branch runs.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        //反审核前，页面选中的行中，存在"全局评价模板"和"非全局评价模板"，请分开操作提示
        if ("unaudit".equals(operateKey)) {
            unableBeforeOp(args);
        }
        //启用前校验列表中的"全局评价模板"和"非全局评价模板"是否同时启用
        if ("enable".equals(operateKey)) {
            enableBeforeOp(args);
        }
        //打开评价模块
        if ("commentmodule".equals(operateKey)) {
            getView().showForm(BillFormUtil.assembleShowListFormParam("pmm_commentmodule", null, null));
        }
        //打开评价标签
        if ("commentlabel".equals(operateKey)) {
            getView().showForm(BillFormUtil.assembleShowListFormParam("pmm_commentlabel", null, null));
        }
    }

    /**
     * 评价列表，“全局评价模板”和“非全局评价模板”启用校验
     *
     * @param args
     */
    private void enableBeforeOp(BeforeDoOperationEventArgs args) {
        BillList list = getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();

        // A row counts as global only if alluse is true, enable is "0" and status is "C". Global
        // rows that fail the enable or status test count as neither global nor partial.
        boolean hasAll = false;
        boolean hasPart = false;
        DynamicObjectCollection query = QueryServiceHelper.query("pmm_commenttemplate", "status,enable,alluse",
            new QFilter[]{new QFilter("id", "in", objects)});
        for (DynamicObject row : query) {
            if (row.getBoolean("alluse") && "0".equals(row.getString("enable")) && "C".equals(row.getString("status"))) {
                hasAll = true;
            } else if (!row.getBoolean("alluse")) {
                hasPart = true;
            }
            // Once both kinds have been seen the answer cannot change, so the rest of the rows are
            // skipped.
            if (hasAll && hasPart) {
                break;
            }
        }

        if (hasAll && hasPart) {
            this.getView().showTipNotification(ResManager.loadKDString("请分开启用全局评价模板和非全局评价模板。", "PmmCommentTemplateList_0", "scm-pmm-formplugin", new Object[0]));
            args.setCancel(true);
        } else if (hasAll && objects.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持同时启用一个全局评价模板。", "PmmCommentTemplateList_2", "scm-pmm-formplugin", new Object[0]));
            args.setCancel(true);
        } else if (hasAll && objects.length == 1) {
            this.getView().showConfirm(ResManager.loadKDString("启用后将禁用其他全局评价模板，是否继续？", "PmmCommentTemplateList_3", "scm-pmm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("enableConfirm"));
            // The operation is cancelled even on this path, so nothing is enabled before the user
            // answers. A Yes answer re-runs enable in confirmCallBack.
            args.setCancel(true);
        }

    }

    /**
     * 评价列表，“全局评价模板”和“非全局评价模板”反审核校验
     *
     * @param args
     */
    private void unableBeforeOp(BeforeDoOperationEventArgs args) {
        BillList list = getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        // With fewer than two selected rows the two kinds cannot be mixed, so no query is made.
        if (objects.length < 2){
            return;
        }
        boolean hasAll = false;
        boolean hasPart = false;
        DynamicObjectCollection query = QueryServiceHelper.query("pmm_commenttemplate", "status,alluse",
            new QFilter[]{new QFilter("id", "in", objects)});
        for (DynamicObject row : query) {
            // Unlike the enable check, any row that is not both alluse and status "C" counts as
            // partial, including global rows in another status.
            if (row.getBoolean("alluse") && "C".equals(row.getString("status"))) {
                hasAll = true;
            } else {
                hasPart = true;
            }
            if( hasAll && hasPart){
                break;
            }
        }
        if (hasAll && hasPart) {
            this.getView().showTipNotification(ResManager.loadKDString("请分开反审核全局评价模板和非全局评价模板。", "PmmCommentTemplateList_1", "scm-pmm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     *评价列表，启用全局评价模板后,二次确认操作后触发
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("enableConfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
                BillList list = getView().getControl("billlistap");
                // The selection is read again when the dialog closes rather than carried over from
                // enableBeforeOp.
                Object[] objects = list.getSelectedRows().getPrimaryKeyValues();

                OperateOption option = OperateOption.create();
                // These two option variables are handed unchanged to the enable operation on
                // pmm_commenttemplate.
                option.setVariableValue("isStrict", String.valueOf(false));
                option.setVariableValue("ishasright", String.valueOf(true));
                OperationResult operationResult = OperationServiceHelper.executeOperate("enable", "pmm_commenttemplate", objects, option);
                // The operation result goes through CommonUtil.check before the list is refreshed.
                CommonUtil.check(operationResult);
                list.refresh();
            }
        }
    }

}
