package kd.scm.common.parent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base of the mall's tree lists whose tree is the goods-class tree of one classification standard.
 * <p>
 * The classes are the enabled {@code mdr_goodsclass} records of the standard ({@code standard},
 * {@code enable} "1"), linked by {@code parent} (0 for a top class) and ordered by {@code number}.
 * The tree's root is a node with the fixed id {@link #ROOT_NODE_ID}; the top classes (level 1)
 * hang under it. A class whose parent is not among the enabled classes of the standard is left
 * out, with its subtree.
 */
public abstract class TreeListBuildTreePlugin extends StandardTreeListPlugin {

    /** Id of the root node of the goods-class tree. */
    public static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private static final String GOODS_CLASS = "mdr_goodsclass";

    /** The root node of the standard's goods-class tree, with every class below it as children. */
    public TreeNode getCloudData(String standardId) {
        // The root's parent id "" is no key in the map, so the root itself is never linked as a
        // child.
        TreeNode root = new TreeNode("", ROOT_NODE_ID,
                ResManager.loadKDString("商品分类", "TreeListBuildTreePlugin_0", "scm-common"), true);
        // Insertion order follows the query's number order, so siblings are added in number order.
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        // The root goes in first so that top classes, whose parent is ROOT_NODE_ID, find it.
        nodes.put(ROOT_NODE_ID, root);
        for (TreeNode node : getAllNodes(standardId)) {
            nodes.put(node.getId(), node);
        }
        // A class is linked to its parent when the parent is loaded; a class whose parent is not
        // loaded stays unlinked, and so does its subtree.
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            }
        }
        return root;
    }

    /**
     * Every class of the standard as a separate node (no children linked), each with its parent's
     * id; the top classes have {@link #ROOT_NODE_ID} as parent.
     */
    public List<TreeNode> getAllNodes(String standardId) {
        // standardId must be integer text; null or other text throws NumberFormatException.
        QFilter filter = new QFilter("standard", "=", Long.valueOf(standardId)).and(new QFilter("enable", "=", "1"));
        // Sorting by number gives the order of siblings in the tree.
        DynamicObjectCollection rows = QueryServiceHelper.query(GOODS_CLASS, "id,name,parent", new QFilter[]{filter}, "number");
        List<TreeNode> nodes = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String parentId = row.getString("parent");
            // A parent of 0 or an unset parent marks a top class, which hangs under the root.
            if (parentId == null || "0".equals(parentId)) {
                parentId = ROOT_NODE_ID;
            }
            nodes.add(new TreeNode(parentId, row.getString("id"), row.getString("name")));
        }
        return nodes;
    }
}
