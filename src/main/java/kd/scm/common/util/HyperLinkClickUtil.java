package kd.scm.common.util;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Opens what a hyperlink in a mall list points at: the goods or the supplier of the clicked row.
 * <p>
 * A supplier's profile is the {@code srm_supplierinfo} record whose {@code supplier} is the
 * supplier.
 */
public class HyperLinkClickUtil {

    /**
     * Opens, read-only in a new tab, the goods of the clicked row of a list: the value of
     * {@code goodsField} on the list entity's record (or entry row) that the clicked row is, found
     * by {@code idField} ("id", or "entry.id" for a list of entry rows).
     */
    public static void MallGoodsView(IFormView view, String entity, String goodsField, String idField, String goodsFormId) {
        Object goodsId = clickedValue(view, entity, goodsField, idField);
        if (goodsId == null) {
            view.showTipNotification(ResManager.loadKDString("没有找到对应的商品。", "HyperLinkClickUtil_0", "scm-common"));
            return;
        }
        view.showForm(BillFormUtil.assembleShowBillFormParam(goodsFormId, ShowType.MainNewTabPage, OperationStatus.VIEW,
                goodsId, null, null));
    }

    /**
     * Opens, read-only in a new tab, the profile of the supplier of the clicked row of a list.
     */
    public static void MallSupplierView(IFormView view, String entity, String supplierField, String idField, String profileFormId) {
        Object supplierId = clickedValue(view, entity, supplierField, idField);
        // With no supplier, the query is skipped and the same tip as a missing profile is shown.
        // The profile form id is also the entity queried, so its records need a supplier field.
        DynamicObject profile = supplierId == null ? null
                : QueryServiceHelper.queryOne(profileFormId, "id", new QFilter[]{new QFilter("supplier", "=", supplierId)});
        if (profile == null) {
            view.showTipNotification(ResManager.loadKDString("没有找到供应商的档案。", "HyperLinkClickUtil_1", "scm-common"));
            return;
        }
        view.showForm(BillFormUtil.assembleShowBillFormParam(profileFormId, ShowType.MainNewTabPage, OperationStatus.VIEW,
                profile.get("id"), null, null));
    }

    /** The id held by a field of the list record (or entry row) of the clicked row; null if none. */
    private static Object clickedValue(IFormView view, String entity, String field, String idField) {
        // Reads the list control keyed "billlistap", which the view must hold.
        BillList list = view.getControl("billlistap");
        ListSelectedRow row = list.getCurrentSelectedRowInfo();
        // No current row gives null, which both callers show as a not-found tip.
        if (row == null) {
            return null;
        }
        // A dotted idField marks a list of entry rows, matched by the entry pk. Otherwise the bill
        // pk is used.
        Object key = idField.contains(".") ? row.getEntryPrimaryKeyValue() : row.getPrimaryKeyValue();
        // The field is aliased as "value", so reading it does not depend on a dotted field name
        // such as "entry.goods".
        DynamicObject found = QueryServiceHelper.queryOne(entity, field + " value", new QFilter[]{new QFilter(idField, "=", key)});
        return found == null ? null : found.get("value");
    }
}
