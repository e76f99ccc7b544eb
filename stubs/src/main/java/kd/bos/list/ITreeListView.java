// Stand-in for the host platform: the tree part of a tree list.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    void refreshTreeView();

    void refreshTreeNode(String nodeId);
}
