package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Builds the show parameters the mall forms open other forms with, and reads a list's selection.
 */
public class BillFormUtil {

    /**
     * The parameter that opens a bill form: new data when the pk is null or 0, else the record
     * with that pk, in the given status. Custom parameters and callback may be null.
     */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status,
                                                              Object pkId, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        // The pk is compared as text, so Long 0 and "0" both open new data.
        if (pkId != null && !"0".equals(pkId.toString())) {
            parameter.setPkId(pkId);
        }
        parameter.setStatus(status);
        // The bill status takes the constant of the same name, e.g. EDIT to EDIT. A status with no
        // such constant throws IllegalArgumentException.
        parameter.setBillStatus(BillOperationStatus.valueOf(status.name()));
        return finish(parameter, showType, customParams, closeCallBack);
    }

    /** The parameter that opens an entity's list in the main window's new tab. */
    public static ListShowParameter assembleShowListFormParam(String formId, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        return assembleShowListFormParam(formId, customParams, closeCallBack, ShowType.MainNewTabPage);
    }

    /** The parameter that opens an entity's list. */
    public static ListShowParameter assembleShowListFormParam(String formId, Map<String, Object> customParams,
                                                              CloseCallBack closeCallBack, ShowType showType) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        // The list form shows the entity set as its bill form.
        parameter.setFormId("bos_list");
        return finish(parameter, showType, customParams, closeCallBack);
    }

    /** The parameter that opens a dynamic form (one with no stored record). */
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> customParams,
                                                                 CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return finish(parameter, showType, customParams, closeCallBack);
    }

    /**
     * The record of the one row selected in a list, loaded whole; null, with a tip, when no row
     * or more than one row is selected.
     */
    public static DynamicObject getSelectData(IFormView view, String entity) {
        // The view must be a list view; any other view throws ClassCastException.
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        // Both no row and several rows give the tip and null.
        if (rows == null || rows.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "BillFormUtil_0", "scm-common"));
            return null;
        }
        // Loads the whole record with all its fields, not only the list's columns.
        return BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), entity);
    }

    /**
     * The last step all builders share; it returns the same parameter with its own type.
     */
    private static <T extends FormShowParameter> T finish(T parameter, ShowType showType, Map<String, Object> customParams,
                                                          CloseCallBack closeCallBack) {
        parameter.getOpenStyle().setShowType(showType);
        // A null map or a null callback leaves the parameter's own value as it is.
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        return parameter;
    }
}
