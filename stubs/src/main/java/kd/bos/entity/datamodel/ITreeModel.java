// Stand-in for the host platform: the model of a tree list: its root, current node and the filters of the tree's nodes.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    TreeNode createRootNode();

    Object getCurrentNodeId();

    void setCurrentNodeId(Object id);

    List<QFilter> getTreeFilter();
}
