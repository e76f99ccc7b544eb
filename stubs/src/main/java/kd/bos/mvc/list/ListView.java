// Stand-in for the host platform's list engine: the entity's records that pass the plug-ins' filters, and the selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.Forms;
import host.Metadata;
import host.Operations;
import host.Out;
import host.Store;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<DynamicObject> rows = new ArrayList<>();

    public ListView(ListShowParameter param, FormView parent) {
        super(param, parent);
    }

    protected AbstractFormDataModel newModel() {
        return new FormDataModel(meta.entity);
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) param;
    }

    public String getBillFormId() {
        String id = getListShowParameter().getBillFormId();
        return id == null ? meta.entity : id;
    }

    protected Control makeControl(String key) {
        if ("billlistap".equals(key) && !meta.controls.containsKey(key)) {
            return new BillList();
        }
        return super.makeControl(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    protected ListSelectedRowCollection selection() {
        return selected;
    }

    /** Selects rows by primary key, as a user ticks them. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(host.Values.normId(pk));
            DynamicObject rec = Store.get(meta.entity, pk);
            if (rec != null) {
                row.setNumber(rec.getString("number"));
                row.setName(rec.getString("name"));
            }
            selected.add(row);
        }
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The filters of the list: the plug-ins' setFilter, the show parameter's, the tree's. */
    protected List<QFilter> filters() {
        SetFilterEvent e = new SetFilterEvent(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        filters.addAll(getListShowParameter().getListFilterParameter().getQFilters());
        filters.addAll(treeFilters());
        orderBy = e.getOrderBy() != null ? e.getOrderBy() : getListShowParameter().getListFilterParameter().getOrderBy();
        return filters;
    }

    private String orderBy;

    protected List<QFilter> treeFilters() {
        return new ArrayList<>();
    }

    public void refresh() {
        List<QFilter> filters = filters();
        rows.clear();
        rows.addAll(Store.load(meta.entity, filters.toArray(new QFilter[0]), orderBy));
        Out.print("list", getFormId() + ": " + rows.size() + " rows");
        for (DynamicObject r : rows) {
            Out.print("row", r.getPkValue() + " | " + r.values().get("number") + " | " + r.values().get("name"));
        }
    }

    public ITreeListView getTreeListView() {
        return null;
    }

    protected OperationResult doOperation(String key, OperateOption option) {
        switch (key) {
            case "refresh":
                refresh();
                return new OperationResult();
            case "new":
                openBill(null, BillOperationStatus.ADDNEW);
                return new OperationResult();
            case "modify":
            case "view":
                if (selected.isEmpty()) {
                    Out.print("tip", "no row selected");
                } else {
                    openBill(selected.get(0).getPrimaryKeyValue(), "view".equals(key) ? BillOperationStatus.VIEW : BillOperationStatus.EDIT);
                }
                return new OperationResult();
            default:
                break;
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : selected.getPrimaryKeyValues()) {
            DynamicObject o = Store.get(meta.entity, pk);
            if (o != null) {
                objs.add(o);
            }
        }
        OperationResult result = Operations.execute(key, meta.entity, objs, option);
        Out.print("op", key + " " + meta.entity + " " + result.getSuccessPkIds());
        if ("delete".equals(key)) {
            selected.clear();
        }
        return result;
    }

    private void openBill(Object pk, BillOperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(Metadata.form(getBillFormId()).exists ? getBillFormId() : meta.entity);
        p.setPkId(pk);
        p.setBillStatus(status);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Forms.open(p, this);
    }
}
