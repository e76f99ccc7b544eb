// Stand-in for the host platform: a tree control: the nodes a plug-in adds, the focused node and the node-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    protected final List<TreeNode> nodes = new ArrayList<>();
    protected final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    protected final TreeState state = new TreeState();
    protected boolean rootVisible = true;

    /** The tree's focus as the client keeps it. */
    public static class TreeState {
        private String focusNodeId;
        private TreeNode focusNode;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public TreeNode getFocusNode() {
            return focusNode;
        }

        void focus(TreeNode node, String id) {
            this.focusNode = node;
            this.focusNodeId = id;
        }
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The node with an id among the nodes added and their children. */
    public TreeNode find(String id) {
        for (TreeNode n : nodes) {
            TreeNode f = n.getTreeNode(id);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) {
        state.focus(node, node == null ? null : node.getId());
    }

    public TreeState getTreeState() {
        return state;
    }

    /**
     * An empty body in this stub: no node is expanded, unlike the platform's tree, which expands
     * the node on the client.
     */
    public void expand(String nodeId) {
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    /** Focuses a node and tells the node-click listeners, as a user's click does. */
    public void treeNodeClick(String parentId, String nodeId) {
        state.focus(find(nodeId), nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(e);
        }
    }
}
