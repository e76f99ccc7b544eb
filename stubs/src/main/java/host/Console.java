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
        kd.bos.entity.cache.AppCache.reset();
        Out.clear();
        MallGoodsService.register();
        IntegrationService.register();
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
            if (Boolean.getBoolean("host.trace")) {
                e.printStackTrace();
            }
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
                Metadata lm = Metadata.form(a[0]);
                lp.setBillFormId(lm.get("billform") != null ? lm.get("billform") : lm.entity);
                if (a.length > 1 && !a[1].startsWith("{")) {
                    lp.getOpenStyle().setShowType(kd.bos.form.ShowType.valueOf(a[1]));
                }
                if (rest.contains("{")) {
                    lp.setCustomParams(JSON.parseObject(rest.substring(rest.indexOf('{'))));
                }
                Forms.open(lp, null);
                break;
            case "select":
                if (!(top() instanceof ListView)) {
                    selectEntryRows(a);
                    break;
                }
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
            case "moverow":
                // the user drags a grid row to another place
                kd.bos.dataentity.entity.DynamicObjectCollection moved = model().getEntryEntity(a[0]);
                moved.add(Integer.parseInt(a[2]), moved.remove(Integer.parseInt(a[1])));
                model().setDataChanged(true);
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
            case "filter":
                filter(a);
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
            case "fuzzy":
                fuzzy(a[0], Integer.parseInt(a[1]), a.length > 2 ? a[2] : "");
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
            case "taskclick":
                taskClick();
                break;
            case "workflow":
                workflow(a);
                break;
            case "lock":
                // lock <entity> <pk> <op> <user>: another user holds a data lock (a run's setup)
                Locks.hold(a[0], a[1], a[2], a[3]);
                Out.print("locked", rest);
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
                // a list parameter arrives as the platform hands it over: an ArrayList
                p.getCustomParams().replaceAll((k, v) -> v instanceof JSONArray ? new ArrayList<>((JSONArray) v) : v);
                break;
            }
        }
        Forms.open(p, null);
    }

    /** set <field> <value>, or set <entry>.<field>#<row> <value>; "null" clears. */
    private void set(String rest) {
        String[] w = rest.split("\\s+", 2);
        String target = w[0];
        Object value = w.length < 2 || "null".equals(w[1]) ? null : w[1].matches("\".*\"") ? w[1].substring(1, w[1].length() - 1) : w[1];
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

    /** filter <filtergrid> [<field> <op> <value>] on a form's filter grid, else filter <column> [values|null] on a list. */
    private void filter(String[] a) {
        if (!(top() instanceof ListView)) {
            gridFilter(a);
            return;
        }
        ListView v = (ListView) top();
        for (DynamicObject r : v.filterChoices(a[0])) {
            Out.print("choice", r.getPkValue() + " | " + r.values().get("number") + " | " + r.values().get("name"));
        }
        if (a.length > 1) {
            v.setFilterValues(a[0], "null".equals(a[1]) ? new ArrayList<>() : new ArrayList<>(java.util.Arrays.asList((Object[]) java.util.Arrays.copyOfRange(a, 1, a.length))));
        }
    }

    private void click(String key) {
        FormView v = top();
        if (v instanceof ListView && v.getMetadata().get("tree") != null && key.matches("btn(new|edit|del)")) {
            ((ListView) v).treeToolbarClick(key);
            return;
        }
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
                if (!itemOperation(v, key).isEmpty()) {
                    v.invokeOperation(itemOperation(v, key));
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
        if (row >= 0) {
            m.setEntryCurrentRowIndex(em.entryOfField(field), row);
        }
        p.setBillFormId(em.refOf(path) == null && em.refOf(path + ".fbasedataid") != null ? em.refOf(path + ".fbasedataid")
                : em.refOf(path, m.isHeaderField(field) ? m.getDataEntity()
                : m.getEntryRowEntity(em.entryOfField(field), row >= 0 ? row : m.getEntryCurrentRowIndex(em.entryOfField(field)))));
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

    /** fuzzy <field> <row|-1> <text>: type-ahead in a base-data field: the records whose number or name hold the text, a row for each row of their first entry, as the picker lists them; the plug-ins may trim them. */
    private void fuzzy(String field, int row, String text) {
        BasedataEdit edit = top().getControl(field);
        AbstractFormDataModel m = model();
        Metadata em = Metadata.entity(top().getEntityId());
        String entry = m.isHeaderField(field) ? null : em.entryOfField(field);
        if (entry != null && row >= 0) {
            m.setEntryCurrentRowIndex(entry, row);
        }
        String ref = em.refOf(entry == null ? field : entry + "." + field,
                entry == null ? m.getDataEntity() : m.getEntryRowEntity(entry, m.getEntryCurrentRowIndex(entry)));
        Metadata rm = Metadata.entity(ref);
        List<Object> found = new ArrayList<>();
        for (DynamicObject r : Store.query(ref, "id,number,name" + (rm.entries.isEmpty() ? "" : "," + rm.entries.get(0) + ".id"), null, null, -1)) {
            if (String.valueOf(r.get("number")).contains(text) || String.valueOf(r.get("name")).contains(text)) {
                java.util.Map<String, Object> item = new java.util.LinkedHashMap<>();
                item.put("id", r.get("id"));
                item.put("number", r.get("number"));
                item.put("name", r.get("name"));
                found.add(item);
            }
        }
        kd.bos.form.field.events.BasedataFuzzySearchEvent e = new kd.bos.form.field.events.BasedataFuzzySearchEvent(edit, found);
        for (kd.bos.form.field.events.BasedataFuzzySearchListener l : new ArrayList<>(edit.getBasedataFuzzySearchListeners())) {
            l.handleData(e);
        }
        for (Object o : found) {
            Out.print("row", ((java.util.Map<?, ?>) o).values().toString());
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

    /** select <entry> <row> [row...] on a form: the user ticks entry rows (the first has the focus). */
    private void selectEntryRows(String[] a) {
        int[] rows = new int[a.length - 1];
        for (int i = 1; i < a.length; i++) {
            rows[i - 1] = Integer.parseInt(a[i]);
        }
        ((kd.bos.form.control.EntryGrid) top().getControl(a[0])).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
        Out.print("selected", a[0] + " " + java.util.Arrays.toString(rows));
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

    /** taskclick: a click on the newest entry of the client's background task list, handled by its job's click class. */
    private void taskClick() {
        List<String> ids = kd.bos.schedule.form.TaskClientProxy.taskIds();
        if (ids.isEmpty()) {
            throw new IllegalStateException("no background task");
        }
        String taskId = ids.get(ids.size() - 1);
        kd.bos.schedule.form.JobFormInfo info = kd.bos.schedule.form.TaskClientProxy.getJobFormInfo(taskId);
        FormView main = Forms.all().get(0);
        FormView parent = info.getParentPageId() == null ? null : Forms.byPageId(info.getParentPageId());
        kd.bos.schedule.form.AbstractTaskClick click;
        try {
            click = (kd.bos.schedule.form.AbstractTaskClick) Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        click.init(taskId, main, parent == null ? main : parent);
        click.click(new kd.bos.schedule.form.event.ClickEventArgs(main));
    }

    /** filter <grid> [<field> <compare> <value>]: adds a condition row a user enters in a filter grid, then prints its columns and rows. */
    private void gridFilter(String[] a) {
        kd.bos.form.control.FilterGrid grid = top().getControl(a[0]);
        List<java.util.Map<String, Object>> rows = new ArrayList<>(grid.getFilterGridState().getFilterCondition().getFilterRow());
        if (a.length > 3) {
            java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("fieldName", a[1]);
            row.put("compareType", a[2]);
            row.put("value", a[3]);
            rows.add(row);
            grid.getFilterGridState().getFilterCondition().setFilterRow(rows);
        }
        List<Object> cols = new ArrayList<>();
        for (java.util.Map<String, Object> c : grid.getFilterColumns()) {
            cols.add(c.get("fieldName"));
        }
        Out.print("filter", a[0] + " " + grid.getEntityNumber() + " columns " + cols + " rows " + Json.describe(rows));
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

            /** A process variable: the wf_variable record (businesskey, name, value) of the process. */
            public Object getVariable(String name) {
                for (DynamicObject v : Store.live("wf_variable")) {
                    if (Values.eq(v.values().get("businesskey"), businessKey) && name.equals(v.values().get("name"))) {
                        return v.values().get("value");
                    }
                }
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
            Object data = typed(JSON.parse(rest));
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

    /** A value {"@type":"<class>",...} becomes an object of that class, as the other application hands it back. */
    private static Object typed(Object v) {
        if (v instanceof JSONArray) {
            JSONArray arr = (JSONArray) v;
            for (int i = 0; i < arr.size(); i++) {
                arr.set(i, typed(arr.get(i)));
            }
        } else if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Object type = o.remove("@type");
            if (type != null) {
                try {
                    return o.toJavaObject(Class.forName(type.toString()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("no class " + type);
                }
            }
            o.replaceAll((k, x) -> typed(x));
        }
        return v;
    }

    private void show(String[] a) {
        FormView v = top();
        if (a.length == 0) {
            Out.print("show", v.getFormId() + " " + Json.describe(v.getModel().getDataEntity()));
            if (!v.getVisibility().isEmpty() || !v.getEnabling().isEmpty()) {
                Out.print("controls", "visible " + v.getVisibility() + " enabled " + v.getEnabling());
            }
            return;
        }
        String target = a[0];
        if (v.getMetadata().controls.containsKey(target) && v.getControl(target) instanceof kd.bos.form.control.Label) {
            Out.print("value", target + " = " + ((kd.bos.form.control.Label) v.getControl(target)).getText());
            return;
        }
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
