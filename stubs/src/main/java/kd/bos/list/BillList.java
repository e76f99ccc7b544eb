// Stand-in for the host platform: the grid of a list; its selection is the list view's selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;
import host.Store;

public class BillList extends Control {
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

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

    public void addListRowClickListener(ListRowClickListener l) {
        rowClickListeners.add(l);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return rowClickListeners;
    }

    /** The list's rows of the selected records: each record's header values, with goods_id style aliases kept as stored. */
    public QueryResult queryDataBySelectedRows(ListSelectedRowCollection rows) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (ListSelectedRow r : rows) {
            kd.bos.dataentity.entity.DynamicObject rec = Store.get(view.getEntityId(), r.getPrimaryKeyValue());
            if (rec != null) {
                entryValues(rec, r.getEntryPrimaryKeyValue());
                out.add(rec);
            }
        }
        return new QueryResult(out);
    }

    /** A list row of an entry row (metadata listentry) also holds that row's values; a base-data field also as field_id. */
    private void entryValues(kd.bos.dataentity.entity.DynamicObject rec, Object entryPk) {
        String entry = ((kd.bos.mvc.form.FormView) view).getMetadata().get("listentry");
        if (entry == null || entryPk == null) {
            return;
        }
        host.Metadata meta = host.Metadata.entity(view.getEntityId());
        for (kd.bos.dataentity.entity.DynamicObject row : rec.getDynamicObjectCollection(entry)) {
            if (host.Values.eq(row.getPkValue(), entryPk)) {
                row.values().forEach((k, v) -> rec.values().put(meta.refOf(entry + "." + k) != null ? k + "_id" : "id".equals(k) ? entry + "_id" : k, v));
            }
        }
    }
}
