/*
 * Drives the inventory list: it hides manual new, edit and delete, and builds its category tree
 * from one fixed goods-category standard. On every refresh the tree filter is kept pinned to that
 * same standard. Clicking a goods number opens the goods view instead of the inventory row. The
 * inventory-log operation gathers the goods of the selected rows and passes them to the log list
 * as the "goodsIds" custom parameter. A successful stock adjustment opens a new in-stock bill for
 * the selected goods, but only when they all share one supplier.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.parent.TreeListBuildTreePlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.HyperLinkClickUtil;
import kd.scm.common.util.MalOrderParamUtil;

public class PmmInventoryList extends TreeListBuildTreePlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.getView().setVisible(Boolean.FALSE,new String[]{"btnnew","btnedit","btndel"});
        // The inventory-log button stays visible only when
        // MalOrderParamUtil.getDefaultMalVersion() returns true.
        if(!MalOrderParamUtil.getDefaultMalVersion()){
            this.getView().setVisible(Boolean.FALSE,new String[]{"tblviewinventorylog"});
        }
    }

    public void initializeTree(EventObject e) {
        // The tree comes from the cloud data of a fixed standard id. refreshNode here and the F7
        // filter of the inventory-log list use the same id.
        TreeNode Node = getCloudData("944841720602823680");
        ITreeModel treeModel = this.getTreeModel();
        TreeView treeView = this.getView().getControl("treeview");

        // The root is replaced only when it is missing or is still the localized "All" default
        // node, so a root already built from the standard is kept.
        if(null == treeModel.getRoot() || treeModel.getRoot().getText().equals(ResManager.loadKDString("全部","PmmInventoryList_0","scm-pmm-formplugin"))){
            treeModel.setRoot(Node);
            treeView.addNodes(getAllNodes("944841720602823680"));
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanel_treebtn"});
    }
    // 刷新节点，设置全局标准为默认商品分类标准节点
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        List<QFilter> filter = this.getTreeModel().getTreeFilter();
        // Clearing first drops any filter the parent added, so the tree shows only nodes whose
        // standard equals the fixed id.
        filter.clear();
        QFilter sourceFilter = new QFilter("standard", "=", Long.valueOf("944841720602823680"));
        filter.add(sourceFilter);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (StringUtils.equals("goods_number",args.getHyperLinkClickEvent().getFieldName())){
            // Cancelling stops the default hyperlink handling; the goods view is then opened from
            // the inventory row's goods field against pmm_prodmanage.
            args.setCancel(true);
            HyperLinkClickUtil.MallGoodsView(this.getView(), "pmm_inventory", "goods", "id", "pmm_prodmanage");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // 查看库存调整日志
        if ("viewinventorylog".equals(key)){
            // 获取商品
            ListSelectedRowCollection selectCol = ((IListView) this.getView()).getSelectedRows();
            // The string form of each selected row is parsed as a Long inventory id.
            List<Long> idList = new ArrayList<>(selectCol.size());
            for (ListSelectedRow listSelectedRow : selectCol) {
                idList.add(Long.parseLong(listSelectedRow.toString()));
            }
            List<String> goodsIds = new ArrayList<>(selectCol.size());
            // One query covers all ids; ids with no inventory row add nothing, so goodsIds can be
            // shorter than the selection.
            DynamicObjectCollection prods = QueryServiceHelper.query("pmm_inventory", "goods",
                    new QFilter[]{new QFilter("id","in",idList)});
            for (DynamicObject dyn : prods) {
                goodsIds.add(dyn.getString("goods"));
            }
            Map<String,Object> customParams = new HashMap<>();
            // PmmInventoryLogList.filterContainerInit reads this key and presets its goods filter
            // from it.
            customParams.put("goodsIds",goodsIds);
            this.getView().showForm(BillFormUtil.assembleShowListFormParam("pmm_inventory_log", customParams, null));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // Everything below runs only after a successful adjustinv operation; a failed or null
        // result does nothing.
        if (null != result && result.isSuccess()) {
            if (args.getOperateKey().equals("adjustinv")) {
                IListView listview = (IListView) this.getView();
                // 获取商品
                ListSelectedRowCollection selectCol = listview.getSelectedRows();
                if (selectCol.size() == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "请至少选择一件商品", "PmmInventoryList_1", "scm-ent-formplugin"));
                    return;
                }
                // adjustinv always returns exactly one entry, so the loop below simply unpacks it
                // into the goods list and the supplier set.
                Map<List<String>, Set<Long>> adjustinv = adjustinv();
                Map<String, Object> param = new HashMap<>(selectCol.size());
                List<String> allProd = new ArrayList<>(selectCol.size());
                Set<Long> supplierSet = new HashSet<>(selectCol.size());
                for (Map.Entry<List<String>, Set<Long>> map : adjustinv.entrySet()) {
                    allProd = map.getKey();
                    supplierSet = map.getValue();
                }
                // Example: rows from suppliers 7 and 7 give a set of size 1 and go on; suppliers 7
                // and 9 give size 2 and stop here.
                if (supplierSet.size()>1){
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "请选择同一个供应商的商品进行库存调整", "PmmInventoryList_2", "scm-pmm-formplugin"));
                    return;
                }
                // The goods values are joined with commas, so goods 101 and 102 become "101,102".
                // The in-stock bill then opens as a new record, with id 0, in a main tab.
                param.put("allProd",String.join(",",allProd));
                this.getView().showForm(BillFormUtil.assembleShowBillFormParam("pmm_instock", ShowType.MainNewTabPage,OperationStatus.ADDNEW ,0L,param,null));
            }
        }
    }

    /**
     * Queries goods and supplier for every selected inventory row and returns a one-entry map. Its
     * key is the goods list, with duplicates kept, and its value is the set of distinct supplier
     * ids.
     */
    private Map<List<String>, Set<Long>> adjustinv() {
        IListView listview = (IListView) this.getView();
        // 获取商品
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        List<String> allProd = new ArrayList<>(selectCol.size());
        List<Long> idList = new ArrayList<>(selectCol.size());
        Set<Long> supplierSet = new HashSet<>(selectCol.size());
        Map<List<String>, Set<Long>> param = new HashMap<>(selectCol.size());
        for (ListSelectedRow listSelectedRow : selectCol) {
            idList.add(Long.parseLong(listSelectedRow.toString()));
        }
        DynamicObjectCollection prods = QueryServiceHelper.query("pmm_inventory","goods,supplier",
                new QFilter[]{new QFilter("id","in",idList)});
        for (DynamicObject dyn : prods) {
            allProd.add(dyn.getString("goods"));
            // The set collapses repeated suppliers, which is what lets the caller spot a mixed
            // selection by the set's size.
            supplierSet.add(dyn.getLong("supplier"));
        }
        param.put(allProd,supplierSet);
        return param;
    }
}
