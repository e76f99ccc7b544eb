/*
 * Runs a tree-list form for product attributes. setFilter limits list rows by origin and enable.
 * initializeTree makes a node from getCloudData the tree root when there is no root or the root
 * text is the localized "全部" label. refreshNode swaps the tree filter for fixed standard and
 * enable conditions. beforeDoOperation cancels "new" unless the focused tree node is a level-3 row
 * of mdr_goodsclass, and the new, edit and delete tree buttons are hidden both when the toolbar is
 * built and after the tree is initialized.
 */
package kd.scm.pmm.formplugin.list;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.parent.TreeListBuildTreePlugin;

public class PmmProdAttributeList extends TreeListBuildTreePlugin implements RowClickEventListener {

    /** 树的根节点id */
    private static final String FINALROOTID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Both alternatives are joined into one OR filter, so a single list entry holds them: an
        // origin 2 row passes whatever its enable value, while an origin 1 row with enable 0 is
        // dropped.
        QFilter originFilter = new QFilter("origin", "=", "2");
        // 来源为2的全部数据，或来源为1且已启用的数据.
        qFilters.add(originFilter.or(new QFilter("origin", "=", "1").and(new QFilter("enable", "=", "1"))));
    }

    /**
     * 隐藏树形菜单的按钮
     */
    private void hideTreeButton() {
        IFormView treeview = this.getView();
        treeview.setVisible(Boolean.FALSE, new String[] {"btnnew"});
        treeview.setVisible(Boolean.FALSE, new String[] {"btnedit"});
        treeview.setVisible(Boolean.FALSE, new String[] {"btndel"});
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 隐藏新增的菜单.
        hideTreeButton();
    }

    public void initializeTree(EventObject e) {
        // The node is fetched on every call but is only used when the root condition below holds.
        TreeNode node = this.getCloudData("944841720602823680");
        ITreeModel treeModel = this.getTreeModel();
        // 获取基础树形图对象.
        TreeView treeView = (TreeView)this.getView().getControl("treeview");
        // Any root whose text differs from the localized "全部" label is kept as is, and no node is
        // added to the view.
        if (null == treeModel.getRoot()
            || (treeModel.getRoot().getText().equals(
                ResManager.loadKDString("全部", "PmmProdAttributeList_0", "scm-pmm-formplugin", new Object[0])))) {
            treeModel.setRoot(node);
            treeView.addNode(node);
        }
        hideTreeButton();
    }
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        List<QFilter> filter = this.getTreeModel().getTreeFilter();
        // Clearing drops every filter left by super.refreshNode or earlier refreshes, so only the
        // two conditions added below apply.
        filter.clear();
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter sourceFilter = new QFilter("standard", "=", Long.parseLong("944841720602823680"));
        filter.add(sourceFilter);
        filter.add(enableFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate)args.getSource();
        String key = formOperate.getOperateKey();
        if (key.equalsIgnoreCase("new")) {
            // 获取基础树形图对象.
            TreeView treeView = (TreeView)this.getView().getControl("treeview");
            String nodeId = treeView.getTreeState().getFocusNodeId();
            // A null focus, meaning no node is selected, is rejected the same way as the root.
            if (null == nodeId || nodeId.equals(FINALROOTID)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对三级分类维护商品属性。",
                    "PmmProdAttributeList_1", "scm-pmm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Both the level and the id must match, so a selected first- or second-level class
            // gives an empty result; Long.parseLong throws NumberFormatException if the node id is
            // not numeric.
            QFilter filters = new QFilter("level", "=", Integer.parseInt("3"))
                .and(new QFilter("id", "=", Long.valueOf(Long.parseLong(nodeId))));
            DynamicObjectCollection goodsDyoCol = QueryServiceHelper.query("mdr_goodsclass", "id", new QFilter[] {filters});
            // An empty result shows the same tip as the root case and cancels the operation.
            if (CollectionUtils.isEmpty(goodsDyoCol)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对三级分类维护商品属性。",
                    "PmmProdAttributeList_1", "scm-pmm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Left empty, so search-enter events have no effect in this plugin.
     */
    public void search(SearchEnterEvent evt) {

    }

}
