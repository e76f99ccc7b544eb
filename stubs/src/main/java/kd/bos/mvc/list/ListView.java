// Stand-in for the host platform's list engine: the entity's records that pass the plug-ins' filters, the
// selection, the filter container, the columns and, for a tree list, the tree (metadata tree=field:groupentity).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Forms;
import host.Metadata;
import host.Operations;
import host.Out;
import host.Store;
import host.Values;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<DynamicObject> rows = new ArrayList<>();
    /** A list of entry rows (metadata listentry=<entry>): each row's entry pk, beside rows. */
    private final List<Object> rowEntries = new ArrayList<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<QFilter> nodeFilters = new ArrayList<>();
    private final TreeListView tree;
    private String orderBy;

    public ListView(ListShowParameter param, FormView parent) {
        super(param, parent);
        String t = meta.get("tree");
        tree = t == null ? null : new TreeListView(t);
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
        if ("treeview".equals(key) && tree != null && !meta.controls.containsKey(key)) {
            return new TreeView();
        }
        return super.makeControl(key);
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    private void fireTree(java.util.function.Consumer<AbstractTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    // ---------------------------------------------------------------- opening

    /** The tree is built when the list initializes, before its data is created. */
    public void initializeTree() {
        if (tree != null) {
            fireTree(p -> p.initializeTree(new EventObject(this)));
        }
    }

    /** The list's own opening: columns, filter container, tree, then the rows. */
    public void open() {
        for (String c : list(meta.get("columns"))) {
            columns.add(new ListColumn(c));
        }
        fireList(p -> p.beforeCreateListColumns(new BeforeCreateListColumnsArgs(columns)));
        for (String c : list(meta.get("filtercolumns"))) {
            filterColumns.add(new FilterColumn(c));
        }
        fireList(p -> p.filterContainerInit(new FilterContainerInitArgs(filterColumns, new ArrayList<>())));
        for (FilterColumn c : filterColumns) {
            if (!c.getDefaultValues().isEmpty()) {
                String field = c.getFieldName().replaceAll("\\.(name|number)$", ".id");
                controlFilters.getFilters().put(field, new ControlFilter(c.getDefaultValues()));
            }
        }
        if (tree != null) {
            tree.open();
        }
        refresh();
    }

    private static List<String> list(String v) {
        List<String> out = new ArrayList<>();
        if (v != null) {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /** The choices of a filter column: the base-data records its plug-ins' filterColumnSetFilter lets through. */
    public List<DynamicObject> filterChoices(String field) {
        SetFilterEvent e = new SetFilterEvent(this, field);
        fireList(p -> p.filterColumnSetFilter(e));
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        String ref = Metadata.entity(meta.entity).refOf(field.substring(0, field.lastIndexOf('.') < 0 ? field.length() : field.lastIndexOf('.')));
        return ref == null ? new ArrayList<>() : Store.load(ref, filters.toArray(new QFilter[0]), null);
    }

    /** The user picks values in a filter column (none clears it); the list refreshes. */
    public void setFilterValues(String field, List<Object> values) {
        String key = field.replaceAll("\\.(name|number)$", ".id");
        if (values.isEmpty()) {
            controlFilters.getFilters().remove(key);
        } else {
            controlFilters.getFilters().put(key, new ControlFilter(values));
        }
        refresh();
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    // ---------------------------------------------------------------- selection

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    protected ListSelectedRowCollection selection() {
        return selected;
    }

    /** Selects rows by primary key, as a user ticks them; the row-click listeners hear the first. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            Object entryPk = null;
            if (pk instanceof String && ((String) pk).contains(":")) {
                // pk:entrypk selects one entry row of a record (a list of entry rows)
                entryPk = Values.normId(((String) pk).split(":")[1]);
                pk = ((String) pk).split(":")[0];
            }
            ListSelectedRow row = new ListSelectedRow(Values.normId(pk));
            row.setEntryPrimaryKeyValue(entryPk);
            for (int i = 0; i < rows.size(); i++) {
                if (Values.eq(rows.get(i).getPkValue(), pk)) {
                    row.setRowKey(i);
                    break;
                }
            }
            DynamicObject rec = Store.get(meta.entity, pk);
            if (rec != null) {
                row.setNumber(rec.getString("number"));
                row.setName(rec.getString("name"));
            }
            selected.add(row);
        }
        if (!selected.isEmpty()) {
            ListRowClickEvent e = new ListRowClickEvent(this, selected.get(0));
            BillList grid = getControl("billlistap");
            for (ListRowClickListener l : new ArrayList<>(grid.getListRowClickListeners())) {
                l.listRowClick(e);
            }
        }
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    // ---------------------------------------------------------------- rows

    /** The filters of the list: the plug-ins' setFilter, the show parameter's, the filter columns', the tree's. */
    protected List<QFilter> filters() {
        SetFilterEvent e = new SetFilterEvent(this);
        fireList(p -> p.setFilter(e));
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        filters.addAll(getListShowParameter().getListFilterParameter().getQFilters());
        controlFilters.getFilters().forEach((field, f) -> filters.add(new QFilter(field, "in", f.getValue())));
        filters.addAll(nodeFilters);
        orderBy = e.getOrderBy() != null ? e.getOrderBy() : getListShowParameter().getListFilterParameter().getOrderBy();
        if (orderBy == null && tree != null && tree.model.getQueryParas() != null) {
            orderBy = (String) tree.model.getQueryParas().get("order");
        }
        return filters;
    }

    public void refresh() {
        List<QFilter> filters = filters();
        rows.clear();
        rowEntries.clear();
        String entry = meta.get("listentry");
        // All matching records load in one call with no paging, and each record is repeated once
        // per row of its list entry (an entry with no rows still gives the record one line); the
        // rows then go to host.Out as text lines, where the platform's list sends a page of rows
        // to the client grid instead.
        for (DynamicObject r : Store.load(meta.entity, filters.toArray(new QFilter[0]), orderBy)) {
            List<DynamicObject> entryRows = entry == null ? new ArrayList<>() : r.getDynamicObjectCollection(entry);
            for (int i = 0; i < Math.max(1, entryRows.size()); i++) {
                rows.add(r);
                rowEntries.add(entryRows.isEmpty() ? null : entryRows.get(i).getPkValue());
            }
        }
        Out.print("list", getFormId() + ": " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject r = rows.get(i);
            Object e = rowEntries.get(i);
            Out.print("row", r.getPkValue() + (e == null ? "" : ":" + e) + " | " + r.values().getOrDefault("number", r.values().get("billno"))
                    + " | " + r.values().get("name"));
        }
    }

    /** A click on a hyperlink cell of a row: plug-ins first; unless cancelled, the record's form opens. */
    public void hyperLink(String field, int row) {
        if (row < 0 || row >= rows.size()) {
            throw new IllegalArgumentException("no list row " + row);
        }
        Object e = rowEntries.get(row);
        select(java.util.Collections.singletonList(e == null ? rows.get(row).getPkValue() : rows.get(row).getPkValue() + ":" + e));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(this, field, row));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            openBill(rows.get(row).getPkValue(), BillOperationStatus.EDIT);
        }
    }

    /** f7 on a filter column: filterColumnSetFilter and filterContainerBeforeF7Select limit the records it offers. */
    public void filterF7(String field) {
        String ref = Metadata.entity(meta.entity).refOf(field.replaceAll("\\.(name|number|id)$", ""));
        SetFilterEvent se = new SetFilterEvent(this, field);
        fireList(p -> p.filterColumnSetFilter(se));
        kd.bos.form.field.events.BeforeFilterF7SelectEvent fe = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, field, ref);
        fireList(p -> p.filterContainerBeforeF7Select(fe));
        List<QFilter> filters = new ArrayList<>(se.getQFilters());
        filters.addAll(se.getCustomQFilters());
        filters.addAll(fe.getQfilters());
        Out.print("f7", field + " -> " + ref + " " + host.Json.describe(filters) + " " + host.Json.describe(fe.getCustomParams()));
        for (DynamicObject r : Store.load(ref, filters.toArray(new QFilter[0]), null)) {
            Out.print("row", r.getPkValue() + " | " + r.values().get("number") + " | " + r.values().get("name"));
        }
    }

    // ---------------------------------------------------------------- tree

    public ITreeListView getTreeListView() {
        return tree;
    }

    /** A click on a tree node: node click, its children, the list filtered to it. */
    public void nodeClick(String nodeId) {
        if (tree == null) {
            throw new IllegalStateException(getFormId() + " has no tree");
        }
        tree.click(nodeId);
        refresh();
    }

    /** A click on a tree toolbar button: the tree plug-ins hear it; the standard one acts unless a plug-in stops it. */
    public void treeToolbarClick(String key) {
        Control c = controlOrDefault(key, kd.bos.form.control.Button::new);
        kd.bos.form.control.events.BeforeClickEvent be = new kd.bos.form.control.events.BeforeClickEvent(c);
        for (kd.bos.form.control.events.ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.beforeClick(be);
        }
        if (be.isCancel()) {
            return;
        }
        List<AbstractTreeListPlugin> ps = new ArrayList<>();
        fireTree(ps::add);
        if (ps.isEmpty()) {
            standardTreeToolbarClick(key);
        }
        for (AbstractTreeListPlugin p : ps) {
            p.treeToolbarClick(new EventObject(c));
        }
    }

    /** The standard tree toolbar: btnnew opens the group form under the current node, btndel deletes the node. */
    public void standardTreeToolbarClick(String key) {
        if (tree == null) {
            return;
        }
        String current = String.valueOf(tree.model.getCurrentNodeId());
        boolean atRoot = current.equals(tree.model.getRoot().getId()) || "null".equals(current);
        if ("btnnew".equals(key)) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(tree.model.getGroupEntity());
            if (!atRoot) {
                p.setCustomParam("parent", Values.normId(current));
            }
            p.getOpenStyle().setShowType(ShowType.Modal);
            Forms.open(p, this);
        } else if ("btndel".equals(key) && !atRoot) {
            Store.delete(tree.model.getGroupEntity(), current);
            Out.print("op", "delete " + tree.model.getGroupEntity() + " " + current);
            tree.refreshTreeView();
        }
    }

    /** The tree of a tree list. */
    private final class TreeListView implements ITreeListView {
        private final TreeListModel model;
        private final String listField;

        TreeListView(String spec) {
            String[] kv = spec.split(":");
            listField = kv[0].trim();
            model = new TreeListModel(kv.length > 1 ? kv[1].trim() : null);
            if (kv.length > 2) {
                model.setRoot(new TreeNode("", kv[2].trim(), "全部", true));
            }
        }

        void open() {
            TreeNode root = model.getRoot();
            model.setCurrentNodeId(root.getId());
            getTreeView().focusNode(root);
            refreshTreeNode(root.getId());
            fireTree(p -> p.initTreeToolbar(new EventObject(ListView.this)));
        }

        void click(String nodeId) {
            model.setCurrentNodeId(nodeId);
            TreeNode node = model.getRoot().getTreeNode(nodeId);
            getTreeView().focusNode(node == null ? new TreeNode(null, nodeId, nodeId) : node);
            TreeNodeEvent te = new TreeNodeEvent(getTreeView(), node == null ? null : node.getParentid(), nodeId);
            fireTree(p -> p.treeNodeClick(te));
            refreshTreeNode(nodeId);
            BuildTreeListFilterEvent fe = new BuildTreeListFilterEvent(ListView.this, nodeId);
            fireTree(p -> p.buildTreeListFilter(fe));
            nodeFilters.clear();
            nodeFilters.addAll(fe.getFilters());
            if (!fe.isCancel() && !nodeId.equals(model.getRoot().getId()) && model.getGroupEntity() != null) {
                nodeFilters.add(new QFilter(listField, "in", model.withDescendants(nodeId)));
            }
        }

        public TreeListModel getTreeModel() {
            return model;
        }

        public TreeView getTreeView() {
            return getControl("treeview");
        }

        public void refreshTreeView() {
            Object current = model.getCurrentNodeId();
            refreshTreeNode(current == null ? model.getRoot().getId() : current.toString());
        }

        /** Asks the plug-ins for a node's children; without an answer, the group records under it. */
        public void refreshTreeNode(String nodeId) {
            RefreshNodeEvent e = new RefreshNodeEvent(ListView.this, nodeId);
            fireTree(p -> p.refreshNode(e));
            List<TreeNode> children = e.getChildNodes() != null ? e.getChildNodes() : model.defaultChildren(nodeId);
            TreeNode node = model.getRoot().getTreeNode(nodeId);
            if (node != null) {
                node.setChildren(new ArrayList<>(children));
            }
            for (TreeNode c : children) {
                Out.print("node", c.getId() + " | " + c.getText() + " (under " + nodeId + ")");
            }
        }
    }

    // ---------------------------------------------------------------- operations

    protected OperationResult doOperation(String key, OperateOption option) {
        switch (key) {
            case "refresh":
                // a tree list reloads its tree too; like new/modify/view, no operation service runs (no result)
                if (tree != null) {
                    tree.refreshTreeView();
                }
                refresh();
                return null;
            case "new":
                openBill(null, BillOperationStatus.ADDNEW);
                return null;
            case "modify":
            case "view":
                StringBuilder held = new StringBuilder();
                if (selected.isEmpty()) {
                    Out.print("tip", "no row selected");
                } else if ("modify".equals(key) && !host.Locks.take(meta.entity, selected.get(0).getPrimaryKeyValue(), "modify", held)) {
                    // the network control of modify: the record's edit lock, kept while its form is open
                    Out.print("error", held);
                } else {
                    openBill(selected.get(0).getPrimaryKeyValue(), "view".equals(key) ? BillOperationStatus.VIEW : BillOperationStatus.EDIT);
                }
                return null;
            default:
                break;
        }
        if ("copy".equals(key) || "copy".equals(meta.get("optype." + key))) {
            if (selected.isEmpty()) {
                Out.print("tip", "no row selected");
            } else {
                openBill(selected.get(0).getPrimaryKeyValue(), BillOperationStatus.ADDNEW, true);
            }
            return new OperationResult();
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

    /** Opens a record's form from the list: beforeShowBill first; a cancel keeps it closed. */
    private void openBill(Object pk, BillOperationStatus status) {
        openBill(pk, status, false);
    }

    /** As above; a copy opens new data copied from the record (the operation copy, or one of optype copy). */
    private void openBill(Object pk, BillOperationStatus status, boolean copy) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(Metadata.form(getBillFormId()).exists ? getBillFormId() : meta.entity);
        p.setPkId(copy ? null : pk);
        p.setBillStatus(status);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fireList(pl -> pl.beforeShowBill(e));
        Map<String, Object> presets = new HashMap<>();
        Object node = tree == null ? null : tree.model.getCurrentNodeId();
        if (pk == null && node != null && tree.model.getGroupEntity() != null && !tree.listField.contains(".") && !node.equals(tree.model.getRoot().getId())) {
            // the platform's New under a focused node other than the root sets the tree field to it
            presets.put(tree.listField, Values.normId(node));
        }
        if (!e.isCancel()) {
            Forms.open(p, this, copy ? pk : null, presets);
        } else if (pk != null) {
            host.Locks.releaseOwn(meta.entity, pk, "modify");
        }
    }
}
