// Stand-in for the host platform: base of tree-list plug-ins; kd.bos.mvc.list.ListView calls the tree events.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    protected ITreeListView treeListView;

    public void setView(kd.bos.form.IFormView view) {
        super.setView(view);
        treeListView = view instanceof IListView ? ((IListView) view).getTreeListView() : null;
    }

    public ITreeListView getTreeListView() {
        return ((IListView) getView()).getTreeListView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /** A tree toolbar button: the standard ones add a group under the current node (btnnew) or delete it (btndel). */
    public void treeToolbarClick(EventObject e) {
        ((kd.bos.mvc.list.ListView) getView()).standardTreeToolbarClick(((kd.bos.form.control.Control) e.getSource()).getKey());
    }
}
