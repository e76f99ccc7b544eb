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
        for (String k : v.getMetadata().controls.keySet()) {
            Control t = v.getControl(k);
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
        BasedataEdit edit = v.getControl(field);
        if (edit == null) {
            throw new IllegalArgumentException(field + " is not a base-data field");
        }
        AbstractFormDataModel m = model();
        Metadata em = Metadata.entity(v.getEntityId());
        String path = m.isHeaderField(field) ? field : em.entryOfField(field) + "." + field;
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(em.refOf(path));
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
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        Out.print("f7", field + " -> " + p.getBillFormId() + " " + Json.describe(filters) + " " + Json.describe(p.getCustomParams()));
        if (p.getBillFormId() != null) {
            for (DynamicObject r : Store.load(p.getBillFormId(), filters.toArray(new QFilter[0]), null)) {
                Out.print("row", r.getPkValue() + " | " + r.values().get("number") + " | " + r.values().get("name"));
            }
        }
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
