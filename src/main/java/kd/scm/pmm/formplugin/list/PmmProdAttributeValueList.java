/*
 * Runs the tree list of product attribute values. Toolbar setup sorts the list by createtime
 * descending, and registerListener wires item clicks on tblnew and clicks on btnnew. After the
 * batchnew operation, jumpProdAttributeContent opens pmm_prodattributecontent modally for the
 * current tree node. When that form closes with action id prodAttributeValueClose, closedCallBack
 * runs refresh to reload the list. beforeClick cancels btnnew when the focused node is anything
 * other than FINALROOTID.
 */
package kd.scm.pmm.formplugin.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.scm.common.util.BillFormUtil;

/**
 * 商品属性值列表插件
 *
 */
public class PmmProdAttributeValueList extends AbstractTreeListPlugin {

    /** 树的根节点id */
    private static final String FINALROOTID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * No super call is made; the query parameters are replaced by a map holding only the order
     * entry, so the newest created rows come first.
     */
    public void initTreeToolbar(EventObject e) {
        TreeListModel treeListModel = (TreeListModel)this.getTreeListView().getTreeModel();
        Map<String, Object> queryParas = new HashMap<String, Object>();
        queryParas.put("order", "createtime desc");
        treeListModel.setQueryParas(queryParas);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tblnew");
        this.addClickListeners("btnnew");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // This id matches the one passed to CloseCallBack in jumpProdAttributeContent, so only
        // closing that form triggers a refresh.
        if (closedCallBackEvent.getActionId().equals("prodAttributeValueClose")) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only batchnew is handled; every other operation key falls through to default and does
        // nothing.
        switch (operateKey) {
            case "batchnew":
                this.jumpProdAttributeContent();
                break;
            default:
                break;
        }
    }

    /**
     * 以模态方式打开当前选中属性的属性值维护页面.
     */
    private void jumpProdAttributeContent() {
        Map<String, Object> paramMap = new HashMap<>();
        IListView listView = (IListView)this.getView();
        ITreeListView treeListView = listView.getTreeListView();
        Object parentId = treeListView.getTreeModel().getRoot().getId();
        Object groupId = treeListView.getTreeModel().getCurrentNodeId();
        // Nothing is opened when no node is current or the root node is current; only a tip is
        // shown.
        if(groupId==null||groupId.equals(parentId)){
            //提示选择属性定义
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个属性定义属性值。", "PmmProdAttributeValueList_2", "scm-pmm-formplugin", new Object[0]));
            return;
        }
        // The chosen tree node id is handed to the opened form under the key prodAttributeClass.
        paramMap.put("prodAttributeClass", groupId);
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pmm_prodattributecontent", paramMap,
            new CloseCallBack(this.getPluginName(), "prodAttributeValueClose"), ShowType.Modal));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        if (StringUtils.equals(source.getKey(), "btnnew")) {
            // 获取基础树形图对象.
            TreeView treeView = (TreeView)this.getView().getControl("treeview");
            String nodeId = treeView.getTreeState().getFocusNodeId();
            // A null focus lets the click go ahead. Only a focused node other than FINALROOTID is
            // blocked: a focus on FINALROOTID returns without cancelling, while any other node id
            // cancels with a tip.
            if (null != nodeId) {
                if (  !nodeId.equals(FINALROOTID)) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持维护一级属性。",
                        "PmmProdAttributeValueList_3", "scm-pmm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                } else {
                    return;
                }
            }
        }
    }
}
