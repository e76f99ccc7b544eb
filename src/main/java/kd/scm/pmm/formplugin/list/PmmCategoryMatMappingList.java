/*
 * Tree list for keeping the mapping between goods categories and material categories. A combo
 * holds the selected classification standard; the tree lazily loads that standard's goods classes
 * under a synthetic root, and the focused tree node narrows the list to that class and its
 * descendants. Changing the combo rebuilds the tree and refreshes the list. Before "new" and
 * "batchmaintain" the focused class is checked and the operation is cancelled with a tip if it
 * fails. After a successful batch maintain, a modal form opens for the focused class, and closing
 * it refreshes the bill list.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.parent.TreeListBuildTreePlugin;

/**
 * 商品分类物料分类对应关系维护
 */
public class PmmCategoryMatMappingList extends TreeListBuildTreePlugin {

    /**
     * Combo holding the selected standard id. Its value is cast to String and parsed as a long by
     * the tree and filter code, so it must hold a numeric id.
     */
    private static final String CMBSTANDARDLST = "cmbstandardlst";

    // 商城商品分类标准的id
    private static final String ZJ = "944841720602823680";

    private static final String MDRGOODSCLASS = "mdr_goodsclass";

    /**
     * Id of the synthetic "all" root. It is not numeric, so every use compares it first, before
     * any Long.parseLong. Child loading treats it as parent 0, and filtering treats it as no class
     * restriction.
     */
    private static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * 设置默认分类标准并加载下拉列表
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // ZJ is also the first item that setComboEdit adds, so the default value matches an
        // option.
        getModel().setValue(CMBSTANDARDLST, ZJ);
        setComboEdit();
    }


    /**
     * 隐藏工具栏按钮
     *
     * @param e 事件参数。
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(false, new String[]{"tblnew"});
        this.getView().setVisible(false, new String[]{"baritemap1"});
        this.getView().setVisible(false, new String[]{"tblquery"});

    }

    //下拉列表
    private void setComboEdit() {
        ComboEdit combo = (ComboEdit)this.getView().getControl(CMBSTANDARDLST);
        // The fixed ZJ entry comes first, followed by one item per returned admission row in the
        // query's platform-descending order. Rows sharing a standard each add their own item.
        List<ComboItem> data = new ArrayList(5);
        DynamicObjectCollection comboEdit = this.getStandardDyos();
        // 商城商品分类标准对接id为ZJ

        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("商城商品分类标准(00000801)","PmmCategoryMatMappingList_1","scm-pmm-formplugin")), ZJ));
        if (!CollectionUtils.isEmpty(comboEdit)) {
            Iterator iterator = comboEdit.iterator();

            while(iterator.hasNext()) {
                DynamicObject dyo = (DynamicObject)iterator.next();
                data.add(new ComboItem(this.getStandardName(dyo), dyo.getString("standard.id")));
            }
        }

        combo.setComboItems(data);
    }

    //下拉列表数据
    private DynamicObjectCollection getStandardDyos() {
        // 启用 审核状态
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE).and(
                new QFilter("openstatus", "=", "2").and(
                        new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())));

        // Selects enabled admission records whose openstatus is "2" for the current tenant. Each
        // row's standard fields feed one combo item.
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("pmm_ecadmit", "id,number,name,platform,standard.id,standard.number,standard.name", new QFilter[]{qFilter}, "platform desc");
        return objectCollection;
    }

    private LocaleString getStandardName(DynamicObject dyo) {
        // The label is the standard name followed by its number in parentheses, e.g. name "A" and
        // number "001" give "A(001)".
        return new LocaleString(dyo.getString("standard.name")+"("+dyo.getString("standard.number")+")");
    }

    public void initializeTree(EventObject e) {
        TreeNode node = getCloudData(ZJ);
        // Whatever getCloudData returns, its text is replaced with the localized "all" label.
        node.setText(ResManager.loadKDString("全部","PmmCategoryMatMappingList_0","scm-pmm-formplugin"));
        ITreeModel treeModel = this.getTreeModel();
        TreeView treeView = this.getView().getControl("treeview");

        //根节点为空或为“全部”时重新赋值
        if (null == treeModel.getRoot() ||
                treeModel.getRoot().getText().equals(ResManager.loadKDString("全部","PmmCategoryMatMappingList_0","scm-pmm-formplugin"))) {
            // A root is installed only when none exists or the current root still carries the
            // "all" label. A root with any other label is kept, and the new node is discarded.
            treeModel.setRoot(node);
            treeView.addNode(node);
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        String nodeId = e.getNodeId().toString();
        List<TreeNode> treeNodes = this.getTreeChildren(nodeId);
        // Children are loaded only when a node is expanded, from the currently selected standard.
        e.setChildNodes(treeNodes);

    }

    private List<TreeNode> getTreeChildren(String nodeId) {
        List<TreeNode> treeNodes = new ArrayList();
        Object standardId = getModel().getValue(CMBSTANDARDLST);
        QFilter qFilter = new QFilter("standard", "=", Long.parseLong(String.valueOf(standardId)));
        // The synthetic root has no database row, so it is mapped to parent 0 to fetch top-level
        // classes.
        if (ROOTNODEID.equals(nodeId)) {
            // nodeId为0，标识加载根节点
            nodeId = "0";
        }
        QFilter qFilter2 = new QFilter("parent", "=", Long.parseLong(nodeId));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(MDRGOODSCLASS, "id,number,name,parent,level,longnumber,isleaf",
                new QFilter[]{qFilter,qFilter2});
        for (DynamicObject row : dynamicObjects) {
            String parentid = row.getString("parent");
            int level = row.getInt("level");
            // A row with parent 0 is kept only at level 1. It is re-parented to ROOTNODEID, so a
            // level-1 class with parent 0 hangs under the synthetic root. Parent-0 rows at any
            // other level are dropped.
            if ("0".equals(parentid)) {
                if (level != 1) {
                    // 非一级分类
                    continue;
                } else {
                    // 一级分类
                    parentid = ROOTNODEID;
                }
            }
            // The fourth argument is the negation of isleaf, so it is true for non-leaf classes.
            // The queried row is attached to the node.
            TreeNode node = new TreeNode(parentid, row.getString("id"), row.getString("name"), !row.getBoolean("isleaf"), row);
            treeNodes.add(node);
        }
        return treeNodes;
    }

    /**
     * 切换商品分类标准时重建分类树并刷新列表
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String property = e.getProperty().getName();
        //切换商品分类标准时，刷新列表
        if (StringUtils.equalsIgnoreCase(property, CMBSTANDARDLST)) {
            TreeView treeView = this.getTreeListView().getTreeView();
            TreeNode root = getTreeModel().createRootNode(); // 加载全部商品分类
            // With no root, only a view refresh is done. Otherwise the old nodes are cleared, the
            // root is added, and it is clicked so the focus moves to it. The following refresh
            // then runs setFilter with root focus and filters by standard only.
            if (root == null) {
                treeListView.refreshTreeView();
            } else {
                // 重新渲染根节点并选中
                this.treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeView.treeNodeClick("", root.getId());
            }
            // 刷新列表数据
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        String nodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();

        // Only filters whose property is exactly "goodscategory" are removed. Filters on other
        // paths stay, and the new filter is appended in both branches.
        if (!ROOTNODEID.equals(nodeId)) {
            // 点击“全部”分类节点，不移除商品分类过滤
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                QFilter qFilter = iterator.next();
                String property = qFilter.getProperty();
                if ("goodscategory".equals(property)) {
                    // 移除原商品分类过滤
                    iterator.remove();
                }
            }
        }

        // 新增商品分类过滤
        QFilter filter = getRefreshFilter();
        qFilters.add(filter);
    }

    private QFilter getRefreshFilter() {
        String nodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        QFilter qFilter = null;
        String classStandardId = (String) getModel().getValue(CMBSTANDARDLST);
        qFilter = new QFilter("goodscategory.standard.id", QCP.equals, Long.parseLong(classStandardId));
        // A null focus is treated like the root: the list is limited to the selected standard.
        if (ROOTNODEID.equals(nodeId) || nodeId== null) {
            // 点击“全部”分类节点
            return qFilter;
        }
        long itemClassId = Long.parseLong(nodeId);

        List<Long> childClassIds = new ArrayList<>();
        // 获取其子节点
        DynamicObject goodsClass = QueryServiceHelper.queryOne(MDRGOODSCLASS,
                "longnumber,isleaf", new QFilter[]{new QFilter("id", QCP.equals, itemClassId)});
        // If no class has this id, the id list stays empty, and the "in" condition below is built
        // from that empty list.
        if (goodsClass != null) {
            if (!goodsClass.getBoolean("isleaf")) {
                // 非叶子节点
                String longnumber = goodsClass.getString("longnumber");
                // 目标分类的子类
                QFilter f1 = new QFilter("longnumber", "like", longnumber + ".%");
                // 目标分类的分类标准
                QFilter f2 = new QFilter("standard.id", "=", Long.parseLong(classStandardId));
                QFilter[] qFilters = new QFilter[] {f1, f2};
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), MDRGOODSCLASS, "id", qFilters, "id");
                try {
                    dataSet.forEach(row ->{
                        childClassIds.add(row.getLong("id"));
                    });
                } finally {
                    // Closing in finally releases the data set even if reading a row throws.
                    dataSet.close();
                }
            }
            // Added after its descendants; for a leaf class the list holds only this id.
            childClassIds.add(itemClassId);
        }

        qFilter.and("goodscategory.id", QCP.in, childClassIds);
        return qFilter;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        // "new" is matched ignoring case, while "batchmaintain" must match exactly. The two checks
        // are independent ifs.
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        //点击新增
        if (key.equalsIgnoreCase("new")) {
            this.newValid(args);
        }
        if ("batchmaintain".equals(key)) {
            this.batchMaintainValid(args);
        }
    }

    //新增校验
    private void newValid(BeforeDoOperationEventArgs args)
    {
        TreeView treeView = this.getView().getControl("treeview");
        String nodeId = treeView.getTreeState().getFocusNodeId();
        // With no focused node, no check runs and the new operation proceeds.
        if (null != nodeId) {
            if (nodeId.equals(ROOTNODEID)) {
                //点击全局，无法新增
                this.getView().showTipNotification(ResManager.loadKDString("请选择3级商品分类后再新增。","PmmCategoryMatMappingList_2","scm-pmm-formplugin"));
                args.setCancel(true);
                return;
            }
            QFilter filters = new QFilter("id", "=", Long.parseLong(nodeId));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(MDRGOODSCLASS, "id,level,enable", filters.toArray());
            // Only level-3 classes may get a new mapping.
            if (dynamicObject.getInt("level") != 3) {
                //!=3级，不允许新增
                this.getView().showTipNotification(ResManager.loadKDString("请选择3级商品分类后再新增。","PmmCategoryMatMappingList_2","scm-pmm-formplugin"));
                args.setCancel(true);
                return;
            }

            // One mapping per goods category: an existing mapping row for this class cancels the
            // operation.
            boolean hasCreated = QueryServiceHelper.exists("pmm_categorymatmapping", new QFilter("goodscategory.id", "=",
                    Long.valueOf(Long.parseLong(nodeId))).toArray());

            if (hasCreated) {
                //已维护
                this.getView().showTipNotification(ResManager.loadKDString("商品分类已关联物料分类，不可新增。","PmmCategoryMatMappingList_3","scm-pmm-formplugin"));
                args.setCancel(true);
                return;
            }
            // Checks run in the order level, existing mapping, disabled, so only the first failing
            // check's tip is shown. Here only enable "0" is rejected.
            if ("0".equals(dynamicObject.getString("enable"))) {
                //商品分类禁用
                this.getView().showTipNotification(ResManager.loadKDString("商品分类已禁用，不能维护对应关系。","PmmCategoryMatMappingList_5","scm-pmm-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }
    //批量维护校验
    private void batchMaintainValid(BeforeDoOperationEventArgs args) {
        TreeView treeView = this.getView().getControl("treeview");
        String nodeId = treeView.getTreeState().getFocusNodeId();
        // Unlike newValid, there is no guard for a missing focus: the focused node id is used
        // directly.
        if (nodeId.equals(ROOTNODEID)) {
            //点击全局，无法批量维护
            this.getView().showTipNotification(ResManager.loadKDString("请选择一、二级商品分类后再批量维护。","PmmCategoryMatMappingList_4","scm-pmm-formplugin"));
            args.setCancel(true);
            return;
        }
        QFilter filters = new QFilter("id", "=", Long.parseLong(nodeId));
        DynamicObject goodsClass = QueryServiceHelper.queryOne(MDRGOODSCLASS, "longnumber,number,level,enable", filters.toArray());
        // Level 3 is rejected, so level 1 and 2 classes pass this check.
        if (goodsClass.getInt("level") == 3) {
            //3级，不允许批量维护
            this.getView().showTipNotification(ResManager.loadKDString("请选择一、二级商品分类后再批量维护。","PmmCategoryMatMappingList_4","scm-pmm-formplugin"));
            args.setCancel(true);
            return;
        }
        // Stricter than newValid: any enable value other than "1" cancels.
        if (!"1".equals(goodsClass.getString("enable"))) {
            //禁用
            this.getView().showTipNotification(ResManager.loadKDString("商品分类已禁用，请先启用后再批量维护。","PmmCategoryMatMappingList_7","scm-pmm-formplugin"));
            args.setCancel(true);
            return;
        }
        String classStandardId = (String) getModel().getValue(CMBSTANDARDLST);
        QFilter f1 = new QFilter("longnumber", "like", goodsClass.getString("longnumber") + ".%");
        f1.and(new QFilter("standard.id", "=", Long.parseLong(classStandardId)));
        f1.and("enable","=","1");
        f1.and("level","=", 3);
        // Needs at least one enabled level-3 descendant under the selected standard. For example,
        // level-2 class "01.02" passes if "01.02.05" is enabled at level 3.
        boolean hasChildClass = QueryServiceHelper.exists(MDRGOODSCLASS, f1.toArray());
        if (!hasChildClass) {
            //没有可用的三级商品分类
            this.getView().showTipNotification(ResManager.loadKDString("该分类下无可用的三级分类，无需批量维护。","PmmCategoryMatMappingList_6","scm-pmm-formplugin"));
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The modal opens only after batchmaintain succeeds, meaning batchMaintainValid has
        // already accepted the focused node.
        if ("batchmaintain".equals(operateKey) && operationResult.isSuccess()) {
            TreeView treeView = this.getView().getControl("treeview");
            String nodeId = treeView.getTreeState().getFocusNodeId();
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pmm_batchcategorymapping");
            // The focused class id is passed as a string parameter named classId.
            fsp.setCustomParam("classId", nodeId);
            // This action id must equal the string checked in closedCallBack, or the list is not
            // refreshed.
            fsp.setCloseCallBack(new CloseCallBack(this, "batchMaintainCloseCallBack"));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("batchMaintainCloseCallBack".equals(closedCallBackEvent.getActionId())) {
            // The bill list is refreshed whenever the batch form closes, whatever it returned.
            BillList billList = this.getControl("billlistap");
            //刷新
            billList.refresh();
        }
    }

}
