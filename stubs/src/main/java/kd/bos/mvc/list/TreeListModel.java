// Stand-in for the host platform: the tree model of a tree list; its group entity (metadata tree=listfield:groupentity) gives the default nodes.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    /** The root node's id when no plug-in builds its own root. */
    public static final String ROOT_ID = "root";
    private TreeNode root;
    private Object currentNodeId;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private Map<String, Object> queryParas = new HashMap<>();
    private final String groupEntity;

    public TreeListModel(String groupEntity) {
        this.groupEntity = groupEntity;
    }

    public String getGroupEntity() {
        return groupEntity;
    }

    public TreeNode getRoot() {
        if (root == null) {
            root = createRootNode();
        }
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    /** A new root node: the one the plug-in built (its id and text), else the default. */
    public TreeNode createRootNode() {
        if (root != null) {
            return new TreeNode("", root.getId(), root.getText(), true);
        }
        return new TreeNode("", ROOT_ID, "全部", true);
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object id) {
        this.currentNodeId = id;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public void setQueryParas(Map<String, Object> queryParas) {
        this.queryParas = queryParas;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    /** The group records under a node (parent = node, or no parent under the root) that pass the tree filters, each with those below it. */
    public List<TreeNode> defaultChildren(String nodeId) {
        List<TreeNode> out = new ArrayList<>();
        if (groupEntity == null) {
            return out;
        }
        boolean atRoot = nodeId.equals(getRoot().getId());
        for (DynamicObject g : Store.load(groupEntity, treeFilter.toArray(new QFilter[0]), "number")) {
            Object parent = g.values().get("parent");
            if (atRoot ? Values.isEmptyId(parent) : Values.eq(parent, nodeId)) {
                TreeNode child = new TreeNode(nodeId, String.valueOf(g.getPkValue()), String.valueOf(g.values().get("name")), true);
                // the records below come with it, as the client's tree holds them once expanded
                List<TreeNode> below = defaultChildren(child.getId());
                if (!below.isEmpty()) {
                    child.setChildren(below);
                }
                out.add(child);
            }
        }
        return out;
    }

    /** A node and the group records below it. */
    public List<Object> withDescendants(String nodeId) {
        List<Object> out = new ArrayList<>();
        out.add(Values.normId(nodeId));
        for (int i = 0; i < out.size(); i++) {
            for (DynamicObject g : Store.live(groupEntity)) {
                if (Values.eq(g.values().get("parent"), out.get(i)) && !out.contains(g.getPkValue())) {
                    out.add(g.getPkValue());
                }
            }
        }
        return out;
    }
}
