package kd.scm.malcore.util.prodinfochange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The server side of the goods information change.
 * <p>
 * Operation {@code create} of the goods information change form ({@code pmm_prodinfochange}): the
 * goods as edited on the form are compared with the stored goods, and the differences become a
 * draft change bill {@code pmm_prodchange_manage} (billstatus "A", origin "2": raised in the mall
 * management) of the current user. The stored goods stay as they are until the bill takes effect.
 * <p>
 * The bill holds: {@code prod}, {@code org} (the goods' create org), {@code creator},
 * {@code createtime}, {@code billno} (the entity's code rule); a row of {@code entryentity}
 * ({@code entryname}, {@code fieldname}, {@code oldvalue}, {@code newvalue},
 * {@code srcbillentryid}) a changed field or attribute row; the pictures' old and new values
 * ({@code oldthumbnail}/{@code thumbnail}, ...); and the attribute rows added, deleted and changed
 * as text ({@code attributeadd}, {@code attributedelete}, {@code attributeupdate}).
 * <p>
 * Operations {@code cfmagree} and {@code cfmdisagree} of a change bill: its confirmation status
 * {@code cfmstatus} becomes "B" (agreed) or "C" (disagreed), with the opinion passed in the
 * operation's option variable {@code opinion} kept in {@code cfmopinion}.
 */
public class ProdInfoChangeOp extends AbstractOperationServicePlugIn {

    private static final String[] FIELDS = {"name", "model", "taxrateid", "content_tag", "specification_tag",
            "attributeremark", "packinglist", "guarantee"};
    private static final String[] PICTURES = {"thumbnail", "picture1", "picture2", "picture3", "picture4"};
    private static final String ATTRIBUTES = "prodattributeentry";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Every key other than create is treated as a confirmation. cfmagree sets "B", and any
        // other key sets "C".
        if (!"create".equals(e.getOperationKey())) {
            for (DynamicObject bill : e.getDataEntities()) {
                bill.set("cfmstatus", "cfmagree".equals(e.getOperationKey()) ? "B" : "C");
                // A missing opinion is stored as "".
                bill.set("cfmopinion", getOption().getVariableValue("opinion", ""));
            }
            // The operation's transaction has already run, so fields set here need their own save.
            SaveServiceHelper.save(e.getDataEntities());
            return;
        }
        for (DynamicObject edited : e.getDataEntities()) {
            // The stored goods are the comparison base. The edited entity carries the form's
            // unsaved values under the same id.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(edited.getPkValue(), "pmm_prodmanage");
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pmm_prodchange_manage");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            for (String field : FIELDS) {
                // Both sides go through text(), so a base-data field compares by name. Two
                // references with the same name count as unchanged.
                String oldValue = text(stored.get(field));
                String newValue = text(edited.get(field));
                if (!oldValue.equals(newValue)) {
                    // Field rows get an empty entryname and a source row of 0. The SPU check in
                    // MalProdInfoChangeUtil skips rows of that form.
                    addRow(rows, "", field, oldValue, newValue, 0L);
                }
            }
            for (String picture : PICTURES) {
                // Pictures compare as text, but the raw values are copied, old and new, only for
                // the pictures that differ.
                if (!text(stored.get(picture)).equals(text(edited.get(picture)))) {
                    bill.set("old" + picture, stored.get(picture));
                    bill.set(picture, edited.get(picture));
                }
            }
            compareAttributes(stored, edited, bill, rows);
            bill.set("prod", edited.getPkValue());
            // The bill's org is the stored goods' create org, not the user's org.
            bill.set("org", stored.get("createorg"));
            bill.set("creator", RequestContext.get().getCurrUserId());
            bill.set("createtime", TimeServiceHelper.now());
            bill.set("billstatus", "A");
            bill.set("origin", "2");
            // The number is taken last, with the bill filled in, so a code rule that reads bill
            // fields sees their values.
            bill.set("billno", CodeRuleServiceHelper.getNumber("pmm_prodchange_manage", bill, null));
            // Each goods item gets its own bill and its own save.
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    /** Attribute rows matched by row id: changed, added (no stored row) and deleted ones. */
    private static void compareAttributes(DynamicObject stored, DynamicObject edited, DynamicObject bill, DynamicObjectCollection rows) {
        Map<Object, DynamicObject> before = new HashMap<>();
        for (DynamicObject row : stored.getDynamicObjectCollection(ATTRIBUTES)) {
            before.put(row.getPkValue(), row);
        }
        List<String> added = new ArrayList<>();
        List<String> updated = new ArrayList<>();
        for (DynamicObject row : edited.getDynamicObjectCollection(ATTRIBUTES)) {
            // A row without a key is new. Removing matched rows from before leaves only the
            // deleted rows there.
            DynamicObject old = row.getPkValue() == null ? null : before.remove(row.getPkValue());
            String now = attribute(row);
            if (old == null) {
                added.add(now);
                addRow(rows, ATTRIBUTES, "prodattributevalue", "", now, 0L);
            } else if (!attribute(old).equals(now)) {
                updated.add(now);
                // Changed and deleted rows keep the stored row id in srcbillentryid, and added
                // rows keep 0. The SPU check relies on that difference.
                addRow(rows, ATTRIBUTES, "prodattributevalue", attribute(old), now, old.getLong("id"));
            }
        }
        List<String> deleted = new ArrayList<>();
        for (DynamicObject old : before.values()) {
            deleted.add(attribute(old));
            addRow(rows, ATTRIBUTES, "prodattributevalue", attribute(old), "", old.getLong("id"));
        }
        // Example: two added rows give "color:red;size:L". No rows give "".
        bill.set("attributeadd", String.join(";", added));
        bill.set("attributeupdate", String.join(";", updated));
        bill.set("attributedelete", String.join(";", deleted));
    }

    private static void addRow(DynamicObjectCollection rows, String entryName, String field, String oldValue, String newValue, long srcRowId) {
        DynamicObject row = rows.addNew();
        row.set("entryname", entryName);
        row.set("fieldname", field);
        row.set("oldvalue", oldValue);
        row.set("newvalue", newValue);
        row.set("srcbillentryid", srcRowId);
    }

    /** "attribute:value" of an attribute row, by name. */
    private static String attribute(DynamicObject row) {
        // Example: attribute "color" with value "red" gives "color:red". A missing value gives
        // "color:".
        return text(row.get("prodattribute")) + ":" + text(row.get("prodattributevalue"));
    }

    /** A value as the bill shows it: a base-data value by its name, nothing as "". */
    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            // Base data reads as its name. A name that is itself base data is read the same way in
            // turn.
            return text(((DynamicObject) value).get("name"));
        }
        // Null reads as "", so a missing value and an empty one compare equal.
        return Objects.toString(value, "");
    }
}
