/*
 * Tree list plugin for maintaining goods-class-to-usage mappings. After each node refresh the tree
 * filter gets a fixed standard condition. The built-in new, edit and delete buttons are hidden on
 * initialize, and the tblnew item is allowed only on a third-level goods class node.
 */
package kd.scm.pmm.formplugin.list;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmmGoodsExpenseTreeList extends TemplateTreePlugin {
    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        setTreeFilter();
    }

    private void setTreeFilter() {
        // Adds the fixed standard condition to the tree model's filter after each node refresh.
        this.getTreeModel().getTreeFilter().add(new QFilter("standard", "=", 944841720602823680L));
    }

    @Override
    public void initialize() {
        super.initialize();
        getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "tblnew":
                String currentNodeId = (String) getTreeModel().getCurrentNodeId();
                // The root node always shows the tip without a query. Any other node id is parsed
                // as a long and must be an mdr_goodsclass row with level 3; e.g. a level 2 class
                // or an id with no row both cancel the click with the tip.
                boolean shouTipFlag = getTreeModel().getRoot().getId().equals(currentNodeId);
                if (!shouTipFlag) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("mdr_goodsclass", "id,parent,level", new QFilter("id", "=", Long.parseLong(currentNodeId)).toArray());
                    shouTipFlag = dynamicObject == null || dynamicObject.getInt("level") != 3;
                }

                if (shouTipFlag) {
                    evt.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("仅支持在商品三级分类下维护用途的映射关系。",
                            "PmmGoodsExpenseTreeList_0", "scm-pmm-formplugin"));
                    return;
                }

                break;
            default:
                break;
        }
    }
}
