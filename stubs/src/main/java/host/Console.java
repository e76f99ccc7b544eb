// Stand-in for the host platform's client: the start. Reads commands (a file, else standard input) and prints what the forms show.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class Console {
    /** Where stubs/data/base.json is looked for. */
    public static final Path BASE = Paths.get("stubs", "data", "base.json");

    public Console() {
        Store.reset();
        Forms.reset();
        Schedule.reset();
        Locks.reset();
        SearchIndex.reset();
        Out.clear();
        try {
            Store.loadFile(BASE);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + BASE.toAbsolutePath(), e);
        }
    }

    public static void main(String[] args) throws IOException {
        Console c = new Console();
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                c.exec(line);
            }
        }
    }

    /** Runs one command; a plug-in's exception is printed as the platform would show it. */
    public void exec(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String cmd = w[0];
        String rest = w.length > 1 ? w[1].trim() : "";
        try {
            run(cmd, rest);
        } catch (RuntimeException e) {
            Throwable t = e;
            while (t.getCause() != null && t.getMessage() == null) {
                t = t.getCause();
            }
            Out.print("exception", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /** Runs several commands, one a line. */
    public void run(String script) {
        for (String line : script.split("\n")) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                exec(line);
            }
        }
    }

    public FormView top() {
        FormView v = Forms.top();
        if (v == null) {
            throw new IllegalStateException("no form is open");
        }
        return v;
    }

    private AbstractFormDataModel model() {
        return (AbstractFormDataModel) top().getModel();
    }

    protected void run(String cmd, String rest) {
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (cmd) {
            case "load":
                try {
                    Store.loadFile(Paths.get(rest));
                } catch (IOException e) {
                    throw new IllegalArgumentException("cannot read " + rest);
                }
                Out.print("loaded", rest);
                break;
            case "open":
                open(a);
                break;
            case "list":
                ListShowParameter lp = new ListShowParameter();
                lp.setFormId(a[0]);
                lp.setBillFormId(Metadata.form(a[0]).entity);
                Forms.open(lp, null);
                break;
            case "select":
                List<Object> pks = new ArrayList<>();
                for (String s : a) {
                    pks.add(Values.normId(s));
                }
                ((ListView) top()).select(pks);
                Out.print("selected", pks);
                break;
            case "set":
                set(rest);
                break;
            case "addrow":
                Out.print("row", a[0] + "#" + model().createNewEntryRow(a[0]));
                break;
            case "delrow":
                model().deleteEntryRow(a[0], Integer.parseInt(a[1]));
                break;
            case "click":
                click(a[0]);
                break;
            case "op":
                top().invokeOperation(a[0]);
                break;
            case "f7":
                f7(a[0], a.length > 1 ? Integer.parseInt(a[1]) : -1);
                break;
            case "answer":
                Forms.answer("no".equals(a[0]) ? MessageBoxResult.No : "cancel".equals(a[0]) ? MessageBoxResult.Cancel : MessageBoxResult.Yes);
                break;
            case "close":
                close(rest);
                break;
            case "show":
                show(a);
                break;
            case "query":
                query(a);
                break;
            case "pick":
                pick(a);
                break;
            case "node":
                node(a[0]);
                break;
            case "tab":
                ((kd.bos.form.container.Tab) top().getControl(a[0])).selectTab(a[1]);
                break;
            case "link":
                link(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 0);
                break;
            case "cell":
                cell(a[0], false);
                break;
            case "rowclick":
                cell(a[0], true);
                break;
            case "search":
                search(a[0], rest.substring(a[0].length()).trim());
                break;
            case "upload":
                upload(a[0], a[1]);
                break;
            case "task":
                task();
                break;
            case "workflow":
                workflow(a);
                break;
            case "import":
                Imports.run(a[0], Paths.get(a[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /** open <form> [pk|-] [{custom params as JSON}] */
    private void open(String[] a) {
        Metadata m = Metadata.form(a[0]);
        FormShowParameter p = "dynamic".equals(m.kind) || "home".equals(m.kind) ? new FormShowParameter() : new BillShowParameter();
        p.setFormId(a[0]);
        if (a.length > 1 && !"-".equals(a[1]) && !a[1].startsWith("{")) {
            ((BillShowParameter) p).setPkId(Values.normId(a[1]));
            ((BillShowParameter) p).setBillStatus(BillOperationStatus.EDIT);
        }
        for (String s : a) {
            if (s.startsWith("{")) {
                p.setCustomParams(JSON.parseObject(String.join(" ", java.util.Arrays.copyOfRange(a, java.util.Arrays.asList(a).indexOf(s), a.length))));
                break;
            }
        }
        Forms.open(p, null);
    }

    /** set <field> <value>, or set <entry>.<field>#<row> <value>; "null" clears. */
    private void set(String rest) {
        String[] w = rest.split("\\s+", 2);
        String target = w[0];
        Object value = w.length < 2 || "null".equals(w[1]) ? null : w[1];
        if (target.contains("#")) {
            String field = target.substring(0, target.indexOf('#'));
            int row = Integer.parseInt(target.substring(target.indexOf('#') + 1));
            if (field.contains(".")) {
                String entry = field.substring(0, field.lastIndexOf('.'));
                field = field.substring(field.lastIndexOf('.') + 1);
                model().setEntryCurrentRowIndex(entry, row);
            }
            model().setValue(field, value, row);
        } else {
            model().setValue(target, value);
        }
    }

    private void click(String key) {
        FormView v = top();
        Control c = v.getControl(key);
        if (c != null && !c.getClickListeners().isEmpty()) {
            BeforeClickEvent be = new BeforeClickEvent(c);
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.beforeClick(be);
            }
            if (!be.isCancel()) {
                for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                    l.click(new EventObject(c));
                }
            }
            return;
        }
        String opKey = itemOperation(v, key);
        List<ItemClickListener> listeners = new ArrayList<>(v.getPlugins());
        for (Control t : v.getControls()) {
            if (t instanceof Toolbar) {
                for (ItemClickListener l : ((Toolbar) t).getItemClickListeners()) {
                    if (!listeners.contains(l)) {
                        listeners.add(l);
                    }
                }
            }
        }
        BeforeItemClickEvent be = new BeforeItemClickEvent(v, key, opKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(be);
        }
        if (be.isCancel()) {
            return;
        }
        ItemClickEvent ie = new ItemClickEvent(v, key, opKey);
        for (ItemClickListener l : listeners) {
            l.itemClick(ie);
        }
        if (!opKey.isEmpty()) {
            v.invokeOperation(opKey);
        }
    }

    /** The operation a toolbar item runs, from the form's items=item:operation. */
    private static String itemOperation(FormView v, String item) {
        String items = v.getMetadata().get("items");
        if (items != null) {
            for (String pair : items.split(",")) {
                String[] kv = pair.trim().split(":");
                if (kv[0].equals(item)) {
                    return kv.length > 1 ? kv[1] : "";
                }
            }
        }
        return "";
    }

    private void f7(String field, int row) {
        FormView v = top();
        if (v instanceof ListView) {
            ((ListView) v).filterF7(field);
            return;
        }
        BasedataEdit edit = v.getControl(field);
        if (edit == null) {
            throw new IllegalArgumentException(field + " is not a base-data field");
        }
        AbstractFormDataModel m = model();
        Metadata em = Metadata.entity(v.getEntityId());
        String path = m.isHeaderField(field) ? field : em.entryOfField(field) + "." + field;
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(em.refOf(path) != null ? em.refOf(path) : em.refOf(path + ".fbasedataid"));
        if (row >= 0) {
            m.setEntryCurrentRowIndex(em.entryOfField(field), row);
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, m.getProperty(field), row, p);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Out.print("f7", field + " cancelled");
            return;
        }
        lastF7 = edit;
        lastF7Row = row;
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        if (edit.getQFilter() != null) {
            filters.add(edit.getQFilter());
        }
        filters.addAll(e.getCustomQFilters());
        Out.print("f7", field + " -> " + p.getBillFormId() + " " + Json.describe(filters) + " " + Json.describe(p.getCustomParams()));
        if (p.getBillFormId() != null) {
            for (DynamicObject r : Store.load(p.getBillFormId(), filters.toArray(new QFilter[0]), null)) {
                Out.print("row", r.getPkValue() + " | " + r.values().get("number") + " | " + r.values().get("name"));
            }
        }
    }

    private BasedataEdit lastF7;
    private int lastF7Row;

    /** pick <id> [id...]: the user picks records in the F7 picker just shown; the field takes the first. */
    private void pick(String[] ids) {
        if (lastF7 == null) {
            throw new IllegalStateException("no F7 picker is open");
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (String id : ids) {
            rows.add(new ListSelectedRow(Values.normId(id)));
        }
        if (lastF7Row >= 0) {
            model().setValue(lastF7.getKey(), rows.get(0).getPrimaryKeyValue(), lastF7Row);
        } else {
            model().setValue(lastF7.getKey(), rows.get(0).getPrimaryKeyValue());
        }
        kd.bos.form.field.events.AfterF7SelectEvent e = new kd.bos.form.field.events.AfterF7SelectEvent(lastF7, rows, lastF7Row);
        for (kd.bos.form.field.events.AfterF7SelectListener l : new ArrayList<>(lastF7.getAfterF7SelectListeners())) {
            l.afterF7Select(e);
        }
        lastF7 = null;
    }

    /** node <id>: a click on a tree node of a tree list, or of the form's tree view. */
    private void node(String id) {
        FormView v = top();
        if (v instanceof ListView && v.getMetadata().get("tree") != null) {
            ((ListView) v).nodeClick(id);
            return;
        }
        for (String k : v.getMetadata().controls.keySet()) {
            if (v.getControl(k) instanceof kd.bos.form.control.TreeView) {
                kd.bos.form.control.TreeView tv = v.getControl(k);
                kd.bos.entity.tree.TreeNode n = tv.find(id);
                tv.treeNodeClick(n == null ? null : n.getParentid(), id);
                return;
            }
        }
        throw new IllegalStateException(v.getFormId() + " has no tree");
    }

    /** link <field> [row]: a click on a hyperlink cell of a list row or of an entry row. */
    private void link(String field, int row) {
        FormView v = top();
        if (v instanceof ListView) {
            ((ListView) v).hyperLink(field, row);
            return;
        }
        String entry = Metadata.entity(v.getEntityId()).entryOfField(field);
        kd.bos.form.control.EntryGrid grid = v.getControl(entry);
        model().setEntryCurrentRowIndex(entry, row);
        kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.HyperLinkClickEvent(grid, field, row);
        for (kd.bos.form.events.HyperLinkClickListener l : new ArrayList<>(grid.getHyperLinkListeners())) {
            l.hyperLinkClick(e);
        }
    }

    /** cell|rowclick <entry>.<field>#<row> (rowclick: <entry>#<row>): a click on a grid cell or row. */
    private void cell(String target, boolean rowClick) {
        int row = Integer.parseInt(target.substring(target.indexOf('#') + 1));
        String path = target.substring(0, target.indexOf('#'));
        String entry = rowClick ? path : path.substring(0, path.lastIndexOf('.'));
        String field = rowClick ? null : path.substring(path.lastIndexOf('.') + 1);
        kd.bos.form.control.EntryGrid grid = top().getControl(entry);
        model().setEntryCurrentRowIndex(entry, row);
        grid.selectRows(row);
        if (rowClick) {
            kd.bos.form.control.events.RowClickEvent e = new kd.bos.form.control.events.RowClickEvent(grid, row);
            for (kd.bos.form.control.events.RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
                l.entryRowClick(e);
            }
        } else {
            kd.bos.form.control.events.CellClickEvent e = new kd.bos.form.control.events.CellClickEvent(grid, field, row);
            for (kd.bos.form.control.events.CellClickListener l : new ArrayList<>(grid.getCellClickListeners())) {
                l.cellClick(e);
            }
        }
    }

    /** search <control> <text>: the text entered in a search box. */
    private void search(String key, String text) {
        kd.bos.form.control.Search box = top().getControl(key);
        String fields = top().getMetadata().get("search." + key);
        List<String> names = fields == null ? new ArrayList<>() : java.util.Arrays.asList(fields.split(","));
        kd.bos.form.control.events.SearchEnterEvent e = new kd.bos.form.control.events.SearchEnterEvent(box, text, names);
        for (kd.bos.form.control.events.SearchEnterListener l : new ArrayList<>(box.getEnterListeners())) {
            l.search(e);
        }
    }

    /** upload <control> <file>: the file goes to the file service; the control's upload listeners get its url. */
    private void upload(String key, String file) {
        Control c = top().getControl(key);
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(file));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file);
        }
        String url = new kd.bos.cache.TempFileCache().saveAsUrl(Paths.get(file).getFileName().toString(), data, 3600);
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(c, new Object[]{url});
        for (kd.bos.form.control.events.UploadListener l : new ArrayList<>(((kd.bos.form.control.UploadControl) c).getUploadListeners())) {
            l.upload(e);
        }
        Out.print("uploaded", url);
    }

    /** task: runs the waiting background jobs, then each open form's running progress bars poll once. */
    private void task() {
        Schedule.runWaiting();
        for (FormView v : Forms.all()) {
            for (String k : v.getMetadata().controls.keySet()) {
                if (v.getControl(k) instanceof kd.bos.form.control.ProgressBar) {
                    kd.bos.form.control.ProgressBar bar = v.getControl(k);
                    if (bar.isStarted()) {
                        Out.print("progress", v.getFormId() + " " + bar.poll());
                    }
                }
            }
        }
    }

    /** workflow <plugin class> <entity> <pk> [opinion]: the workflow engine notifies a plug-in; the opinion is kept as an approval record. */
    private void workflow(String[] a) {
        String businessKey = a[2];
        if (a.length > 3) {
            DynamicObject rec = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("wf_approvalrecord");
            rec.set("businesskey", businessKey);
            rec.set("node", "1");
            rec.set("message", String.join(" ", java.util.Arrays.copyOfRange(a, 3, a.length)));
            Store.save(rec);
        }
        kd.bos.workflow.api.AgentExecution execution = new kd.bos.workflow.api.AgentExecution() {
            public String getBusinessKey() {
                return businessKey;
            }

            public String getEntityNumber() {
                return a[1];
            }

            public Object getVariable(String name) {
                return null;
            }
        };
        Plugins.create(java.util.Collections.singletonList(a[0]), kd.bos.workflow.engine.extitf.IWorkflowPlugin.class).get(0).notify(execution);
        Out.print("workflow", a[0].substring(a[0].lastIndexOf('.') + 1) + " notified for " + a[1] + " " + businessKey);
    }

    /** close [json]: a form of another application returns what its user entered. */
    private void close(String rest) {
        FormView v = top();
        if (!rest.isEmpty()) {
            Object data = JSON.parse(rest);
            if (v.getFormShowParameter() instanceof ListShowParameter && data instanceof JSONArray) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                for (Object pk : (JSONArray) data) {
                    rows.add(new ListSelectedRow(Values.normId(pk)));
                }
                data = rows;
            } else if (data instanceof JSONObject) {
                data = new java.util.HashMap<>((JSONObject) data);
            }
            v.returnDataToParent(data);
        }
        v.close();
    }

    private void show(String[] a) {
        FormView v = top();
        if (a.length == 0) {
            Out.print("show", v.getFormId() + " " + Json.describe(v.getModel().getDataEntity()));
            return;
        }
        String target = a[0];
        Object value;
        if (target.contains("#")) {
            String field = target.substring(0, target.indexOf('#'));
            int row = Integer.parseInt(target.substring(target.indexOf('#') + 1));
            field = field.substring(field.lastIndexOf('.') + 1);
            value = v.getModel().getValue(field, row);
        } else {
            value = v.getModel().getValue(target);
        }
        Out.print("value", target + " = " + Json.describe(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
    }

    /** query <entity> [<field> <op> <value>] prints the whole records. */
    private void query(String[] a) {
        QFilter[] filters = null;
        if (a.length >= 3) {
            String op = a.length > 3 && ("not".equals(a[2]) || "is".equals(a[2])) ? a[2] + " " + a[3] : a[2];
            String val = a[a.length - 1];
            Object value = "in".equals(op) || "not in".equals(op) ? java.util.Arrays.asList(val.split(",")) : val;
            filters = new QFilter[]{new QFilter(a[1], op, value)};
        }
        List<DynamicObject> recs = Store.load(a[0], filters, null);
        Out.print("query", a[0] + ": " + recs.size() + " records");
        for (DynamicObject r : recs) {
            Out.print("record", Json.describe(r));
        }
    }
}
