/*
 * Guards the goods-use category tree against invalid adds and deletes. Adding a goods use is
 * allowed only on the root or on a level-3 category. Adding a subcategory is refused on a category
 * of level 3 or deeper. Deleting a category is refused while any goods use or child category still
 * points to it. Each check reads one row from pmm_use_type or pmm_goods_use, then either cancels
 * the event or returns before the inherited handler runs.
 */
package kd.scm.pmm.formplugin.list;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmmGoodsUseTreeList  extends TemplateTreePlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // The only item handled is tblnew; every other item key falls through to the empty default
        // branch and keeps its standard behaviour.
        String key = evt.getItemKey();
        switch (key) {
            case "tblnew":
                // 只允许在全部或三级分类下新增。
                String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
                // The root node is skipped, so Long.parseLong is applied only to the id of a real
                // category node.
                if (!this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                    QFilter qFilter = new QFilter("id", "=", Long.parseLong(currentNodeId));
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_use_type", "id,level", qFilter.toArray());
                    // A node with no pmm_use_type row lets the add through. For example, level 2
                    // is cancelled here, while level 3 passes.
                    if (dynamicObject != null && dynamicObject.getInt("level") != 3) {
                        // Cancelling the event stops the toolbar item's own operation from running
                        // after this handler.
                        evt.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("请选择全部分类或三级分类维护商品用途。",
                                "PmmGoodsUseTreeList_0", "scm-pmm-formplugin"));
                        return;
                    }
                }
                break;
            default:
        }
    }
    @Override
    public void treeToolbarClick(EventObject e) {
        ITreeModel treeModel = this.getTreeModel();
        Control ctl = (Control)e.getSource();
        String key = ctl.getKey();
        if ("btnnew".equals(key) || "btndel".equals(key)) {
            String rootId = this.getTreeModel().getRoot().getId();
            String currentNodeId = (String) treeModel.getCurrentNodeId();
            // When the root is selected, currNodeId stays 0, so the delete checks below filter on
            // 0.
            Long currNodeId = 0L;
            if(!rootId.equals(currentNodeId)){
                currNodeId = Long.parseLong(currentNodeId);
            }
            // 分类最多三级，三级分类下不允许再新增下级分类。
            if ("btnnew".equals(key) && !rootId.equals(currentNodeId)) {
                QFilter qFilter = new QFilter("id", "=", currNodeId);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_use_type", "id,level", qFilter.toArray());
                if (dynamicObject != null) {
                    int level = dynamicObject.getInt("level");
                    // Example: a level-2 node may still receive a level-3 child, but selecting a
                    // level-3 node stops here.
                    if (level >= 3) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("仅支持维护三级用途分类。", "PmmGoodsUseTreeList_1", "scm-pmm-formplugin"));
                        // Returning here skips super.treeToolbarClick, and that is what suppresses
                        // the default new or delete action.
                        return;
                    }
                }
            }
            // 该分类下已维护商品用途，不支持删除分类。 分类下存在下级分类，不允许删除分类。
            if ("btndel".equals(key) ) {
                QFilter qFilter = new QFilter("group", "=", currNodeId);
                // A single matching goods use is enough to block deletion, so queryOne is used
                // instead of a full query.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_goods_use", "id", qFilter.toArray());
                if(dynamicObject != null){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该分类下已维护商品用途，不支持删除分类。", "PmmGoodsUseTreeList_2", "scm-pmm-formplugin"));
                    return;
                }
                // A category is treated as a parent when another pmm_use_type row names it in its
                // parent field.
                QFilter qFilter1 = new QFilter("parent", "=", currNodeId);
                DynamicObject dynamicObject1 = QueryServiceHelper.queryOne("pmm_use_type", "id,level", qFilter1.toArray());
                if(dynamicObject1 != null){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("已存在下级分类，不允许删除上级分类。", "PmmGoodsUseTreeList_3", "scm-pmm-formplugin"));
                    return;
                }
            }

        }
        // This is reached only for other buttons, or when none of the checks above returned early.
        super.treeToolbarClick(e);
    }
}
