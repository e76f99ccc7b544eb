// Stand-in for the host platform's import: each row of a JSON file goes through the entity's import plug-in and the
// form's import events, then is saved by the form.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.mvc.form.FormView;

public final class Imports {
    private Imports() {
    }

    /** Imports a file: a JSON array of rows, or {"option":{...},"rows":[...]}; base data as {"number":...}. */
    @SuppressWarnings("unchecked")
    public static void run(String formId, Path file) {
        String text;
        try {
            text = new String(java.nio.file.Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file);
        }
        Object doc = JSON.parse(text);
        Map<String, Object> option = new HashMap<>();
        JSONArray rows;
        if (doc instanceof JSONObject) {
            option.putAll(((JSONObject) doc).getJSONObject("option") == null ? new HashMap<>() : ((JSONObject) doc).getJSONObject("option"));
            rows = ((JSONObject) doc).getJSONArray("rows");
        } else {
            rows = (JSONArray) doc;
        }
        Metadata m = Metadata.form(formId);
        IImportPlugin plugin = m.get("import") == null ? null
                : Plugins.create(java.util.Collections.singletonList(m.get("import")), IImportPlugin.class).get(0);
        int n = 0;
        for (Object o : rows) {
            n++;
            Map<String, Object> row = (Map<String, Object>) o;
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            if (plugin != null && !plugin.beforeImportData(row, option, logs)) {
                Out.print("import", "row " + n + " skipped: " + logs);
                continue;
            }
            importRow(formId, row, n);
        }
    }

    private static void importRow(String formId, Map<String, Object> row, int n) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        FormView v = Forms.start(Forms.create(p, null));
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(v, row);
        v.fire(pl -> pl.beforeImportData(before));
        if (before.isCancel() || !before.getCancelMessages().isEmpty()) {
            String why = before.getCancelMessage() != null ? before.getCancelMessage() : String.join("; ", before.getCancelMessages());
            Out.print("import", "row " + n + " refused: " + why);
            Forms.close(v);
            return;
        }
        Metadata em = Metadata.entity(v.getEntityId());
        Map<BasedataItem, List<Object>> found = new LinkedHashMap<>();
        Map<String, BasedataItem> items = new HashMap<>();
        collect(em, "", row, found, items);
        v.fire(pl -> pl.queryImportBasedata(new QueryImportBasedataEventArgs(v, found)));
        AbstractFormDataModel model = (AbstractFormDataModel) v.getModel();
        model.beginInit();
        fill(model, em, row, found, items);
        model.endInit();
        if (before.isFireAfterImportData()) {
            v.fire(pl -> pl.afterImportData(new ImportDataEventArgs(v, row)));
        }
        v.setUiChecks(false);
        OperationResult r = v.invokeOperation("save");
        Out.print("import", "row " + n + (r != null && r.isSuccess() ? " imported" : " not saved"));
        Forms.close(v);
    }

    /** The base-data values of a row (maps with number, billno, name or id) and the ids the store holds for them. */
    @SuppressWarnings("unchecked")
    private static void collect(Metadata em, String entry, Map<String, Object> row, Map<BasedataItem, List<Object>> found,
                                Map<String, BasedataItem> items) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String path = entry.isEmpty() ? e.getKey() : entry + "." + e.getKey();
            String ref = em.refOf(path);
            if (ref != null && e.getValue() instanceof Map) {
                Map<String, Object> key = (Map<String, Object>) e.getValue();
                String searchKey = key.containsKey("number") ? "number" : key.containsKey("billno") ? "billno" : key.containsKey("name") ? "name" : "id";
                String value = String.valueOf(key.get(searchKey));
                BasedataItem item = new BasedataItem(ref, e.getKey(), searchKey, value);
                List<Object> ids = new ArrayList<>();
                for (DynamicObject rec : Store.live(ref)) {
                    if (Values.eq(rec.values().get(searchKey), value) || "id".equals(searchKey) && Values.eq(rec.getPkValue(), value)) {
                        ids.add(rec.getPkValue());
                    }
                }
                found.put(item, ids);
                items.put(path + "@" + System.identityHashCode(row), item);
            } else if (e.getValue() instanceof List && em.isEntry(path)) {
                for (Object r : (List<?>) e.getValue()) {
                    collect(em, path, (Map<String, Object>) r, found, items);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void fill(AbstractFormDataModel model, Metadata em, Map<String, Object> row, Map<BasedataItem, List<Object>> found,
                             Map<String, BasedataItem> items) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String key = e.getKey();
            if (e.getValue() instanceof List && em.isEntry(key)) {
                for (Object r : (List<?>) e.getValue()) {
                    int index = model.createNewEntryRow(key);
                    for (Map.Entry<String, Object> c : ((Map<String, Object>) r).entrySet()) {
                        model.setValue(c.getKey(), value(key + "." + c.getKey(), c.getValue(), (Map<String, Object>) r, found, items), index);
                    }
                }
            } else {
                model.setValue(key, value(key, e.getValue(), row, found, items));
            }
        }
    }

    private static Object value(String path, Object v, Map<String, Object> row, Map<BasedataItem, List<Object>> found,
                                Map<String, BasedataItem> items) {
        BasedataItem item = items.get(path + "@" + System.identityHashCode(row));
        if (item != null) {
            List<Object> ids = found.get(item);
            return ids == null || ids.isEmpty() ? null : ids.get(0);
        }
        return v;
    }
}
