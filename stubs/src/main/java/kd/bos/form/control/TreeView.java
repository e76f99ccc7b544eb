// Stand-in for the host platform: a tree control: the nodes a plug-in adds and the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    protected final List<TreeNode> nodes = new ArrayList<>();
    protected TreeNode focus;
    protected boolean rootVisible = true;

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    public TreeNode getFocusNode() {
        return focus;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void expand(String nodeId) {
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }
}
