/*
 * Guards the "abandon" operation on the comment list and, once it succeeds, opens a modal page
 * where the abandon remark is entered for the same selected bills. When that modal closes, the
 * list is refreshed.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OpenFormUtil;

/**
 * 评价管理列表
 */
public class PmmCommentManageList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // If any selected comment already has status "D", the whole abandon operation is
        // cancelled, not just that row.
        if ("abandon".equals(operateKey)) {
            BillList list = (BillList) getView().getControl("billlistap");
            Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
            qFilter.and("billstatus", "=", "D");
            boolean exists = QueryServiceHelper.exists("pmm_commentmanage", qFilter.toArray());
            if (exists) {
                this.getView().showTipNotification(ResManager.loadKDString("存在已作废的评价信息，不能作废。", "PmmCommentManageList_0",
                        "scm-pmm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 作废后弹出作废说明
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The remark page opens only after a successful abandon, so a failed or partial operation
        // does not prompt for a remark.
        if ("abandon".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            IListView listview = (IListView) this.getView();
            ListSelectedRowCollection selectCol = listview.getSelectedRows();
            Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();
            Map<String, Object> paramMap = new HashMap<>(8);
            List<Long> billIds = new ArrayList<>(primaryKeyValues.length);
            for (Object primaryKeyValue : primaryKeyValues) {
                // The primary keys must be Long values, or the cast throws ClassCastException.
                billIds.add((Long) primaryKeyValue);
            }
            // Passed under "billIds" so the remark page knows which bills were abandoned.
            paramMap.put("billIds", billIds);
            OpenFormUtil.openDynamicPage(this.getView(), "pbd_commentabandon", ShowType.Modal, paramMap,
                    new CloseCallBack(this, "callbackid"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id matches the CloseCallBack registered above, so only closing the remark
        // modal triggers a refresh.
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            this.getView().invokeOperation("refresh");
        }
    }

}
