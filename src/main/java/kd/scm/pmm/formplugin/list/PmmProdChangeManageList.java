/*
 * Limits the product change list to rows with origin "2", or origin "1" with audited status, and
 * runs a confirm flow around those rows. On submit it loads the selected bills and lists the ones
 * whose attribute changes affect SPU data in an information box. After a successful confirm
 * operation it opens the pbd_goodschgcfm dialog with the selected ids. When that dialog closes,
 * its returned opKey, result and opinion decide whether cfmagree or cfmdisagree runs, and then the
 * list is refreshed.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

/**
 * 修改单列表
 * 
 */
public class PmmProdChangeManageList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // 查询默认进来后，状态为已审核，此处控制“已审核”查询条件
        List<QFilter> qFilters = e.getQFilters();
        // This is built as one OR filter so that it joins the platform's other filters by AND. A
        // row with origin "2" passes at any status; a row with origin "1" passes only when
        // billstatus equals the audited value.
        QFilter qFilter = new QFilter("origin", "=", "2");
        qFilter.or(new QFilter("origin", "=", "1").and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal())));
        qFilters.add(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The selected keys are read for every operation, but only submit uses them.
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        switch (operateKey) {
            case "submit":
                submitOp(primaryKeyValues);
                break;
            default:
                break;
        }
    }

    /**
     * This only warns and does not cancel the submit operation, so the submit goes ahead whatever
     * the box shows.
     */
    private void submitOp(Object[] primaryKeyValues) {
        Map<Object, DynamicObject> prodChangeDyns = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "pmm_prodchange_manage");
        StringBuilder sb = new StringBuilder();
        // Each affected bill adds its billno and a newline, so the message ends with one bill
        // number per line. If no bill is affected, the builder stays empty and no box is shown.
        for (Map.Entry<Object, DynamicObject> entry : prodChangeDyns.entrySet()) {
            DynamicObject dyn = entry.getValue();
            if (MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(dyn)) {
                sb.append(dyn.getString("billno")).append("\n");
            }
        }
        if (sb.length() > 0) {
            this.getView().showConfirm(ResManager.loadKDString("变更内容涉及SPU信息，变更后将清空关联SPU，请知悉。", "PmmProdChangeManageList_0", "scm-pmm-formplugin", new Object[0])
                    + sb.toString(), MessageBoxOptions.OK, null);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("confirm".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            IListView listview = (IListView) this.getView();
            ListSelectedRowCollection selectCol = listview.getSelectedRows();
            Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();
            // 新建页面赋值
            Map<String, Object> paramMap = new HashMap<>(8);
            // Each selected key is cast to Long, and the list goes to the dialog as prodChgIds
            // together with origin "pmm".
            List<Long> prodChgIds = new ArrayList<>(primaryKeyValues.length);
            for (Object primaryKeyValue : primaryKeyValues) {
                prodChgIds.add((Long) primaryKeyValue);
            }
            paramMap.put("prodChgIds", prodChgIds);
            paramMap.put("origin", "pmm");
            // closedCallBack matches the "callbackid" action id set here to handle this dialog's
            // return data.
            kd.scm.common.util.OpenFormUtil.openDynamicPage(this.getView(), "pbd_goodschgcfm", ShowType.Modal, paramMap, new CloseCallBack(this, "callbackid"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            @SuppressWarnings("unchecked")
            Map<String, String> paramMap = (Map<String, String>) closedCallBackEvent.getReturnData();
            // A null return, or any opKey other than confirm, skips both operations, but the
            // refresh below still runs.
            if (paramMap != null && "confirm".equals(paramMap.get("opKey"))) {
                OperateOption operateOption = OperateOption.create();
                // The chosen operation receives the dialog's opinion text through the option
                // variable "opinion".
                operateOption.setVariableValue("opinion", paramMap.get("opinion"));
                // Result "B" runs cfmagree; any other value, including null, runs cfmdisagree.
                if ("B".equals(paramMap.get("result"))) {
                    this.getView().invokeOperation("cfmagree", operateOption);
                } else {
                    // 不同意
                    this.getView().invokeOperation("cfmdisagree", operateOption);
                }
            }
            this.getView().invokeOperation("refresh");
        }
    }
}
