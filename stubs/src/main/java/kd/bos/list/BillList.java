// Stand-in for the host platform: the grid of a list; its selection is the list view's selection.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private IListView list() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        list().getSelectedRows().clear();
    }
}
