/*
 * A tree list for component configuration that shows only records with isnew false, in both the
 * list and the tree. The new and modify toolbar items and the "number" hyperlink are intercepted
 * and open the component form modally. newComponent requires a non-root current tree node.
 * editComponent looks up the record's group. openComponentPage requires that group to have isleaf
 * "1" and picks the form from the group's compobject number, falling back to "srm_component".
 * Closing that form ("callbackid") refreshes the list, as do successful enable, disable and delete
 * operations.
 */
package kd.scm.pmm.formplugin.list;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 组件配置 树形列表插件
 */
public class PmmComponentList extends StandardTreeListPlugin {


    private String getInfo() {
        // Used both when no usable tree node is selected and when the group lookup finds no leaf.
        return ResManager.loadKDString("请在左树选择合适的组件类型(叶节点)，再 新增 或 修改 组件", "PmmComponentList_0", "scm-srm-formplugin", new Object[0]);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "tblnew": {
                // Cancelling stops the default toolbar action, so only the modal form opened below
                // appears.
                evt.setCancel(true);
                newComponent();
                break;
            }
            case "tblmodify": {
                evt.setCancel(true);
                long billId = SrmCommonUtil.getBillSelectedId(this.getView(), this.getView().getControl("billlistap"));
                // A returned id of 0 is treated as no usable selection.
                if (billId == 0) {
                    return;
                }
                editComponent(billId);
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("disable".equals(afterDoOperationEventArgs.getOperateKey())
                || "delete".equals(afterDoOperationEventArgs.getOperateKey())
                || "enable".equals(afterDoOperationEventArgs.getOperateKey())) {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 超链接单击
     *
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (StringUtils.equals("number", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            BillList list = this.getView().getControl("billlistap");
            // The cast assumes the primary key of the clicked row is a Long.
            long billId = (Long) list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            editComponent(billId);
        }
    }

    private void newComponent() {
        IListView listView = (IListView) this.getView();
        ITreeListView treeListView = listView.getTreeListView();
        Object parentId = treeListView.getTreeModel().getRoot().getId();
        Object groupId = treeListView.getTreeModel().getCurrentNodeId();
        // The root node and an empty selection are refused, because components are created under a
        // chosen group.
        if (groupId == null || groupId.equals(parentId)) {
            this.getView().showTipNotification(getInfo());
            return;
        }
        openComponentPage(Long.parseLong(groupId.toString()), null, BillOperationStatus.ADDNEW);
    }

    private void editComponent(Object billId) {
        // Loads one pmm_component_0 record by id with its "group" field. A null result means the
        // id matched nothing.
        DynamicObject obj = QueryRecordUtil.queryRecordSet("pmm_component_0", "group", "id", billId, null, null, null, null, null, null, null, "loadOne", null);
        if (obj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有符合条件的记录，不能处理", "PmmComponentList_1", "scm-srm-formplugin", new Object[0]));
            return;
        }
        long groupId = (Long) obj.getDynamicObject("group").getPkValue();
        openComponentPage(groupId, billId, BillOperationStatus.EDIT);
    }

    private void openComponentPage(long groupId, Object billId, BillOperationStatus openStatus) {
        // The group must have isleaf "1". Otherwise the result is null, so editing a component
        // whose group is not a leaf is refused with the same tip.
        DynamicObject obj = QueryRecordUtil.queryRecordSet("pmm_compgroup_0", "compobject", "id", groupId, "isleaf", "1", null, null, null, null, null, "loadOne", null);
        if (obj == null) {
            this.getView().showTipNotification(getInfo());
            return;
        }
        String entityName = null;
        DynamicObject object = obj.getDynamicObject("compobject");
        // A group without a compobject opens the "srm_component" form. Otherwise the form key is
        // the compobject's number.
        if (object == null) {
            entityName = "srm_component";
        } else {
            entityName = object.getString("number");
        }
        Map<String, Object> paramMap = new HashMap<>();
        // The group id travels to the opened form as "group_id".
        paramMap.put("group_id", groupId);
        OpenFormUtil.openBasePage(this.getView(), entityName, billId, openStatus, ShowType.Modal, paramMap, new CloseCallBack(this, "callbackid"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            getView().invokeOperation("refresh");
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        QFilter qfilter = new QFilter("isnew", "=", Boolean.FALSE);
        qFilters.add(qfilter);
    }

    /**
     * 树过滤
     *
     * @param e
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        List<QFilter> filter = getTreeModel().getTreeFilter();
        // Existing tree filters are discarded so that isnew false is the only tree filter after
        // each refresh.
        filter.clear();
        QFilter enableFilter = new QFilter("isnew", "=", Boolean.FALSE);
        filter.add(enableFilter);
    }
}
