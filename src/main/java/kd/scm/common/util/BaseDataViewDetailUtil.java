package kd.scm.common.util;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Show parameters for viewing the detail of a base-data record picked in a field.
 */
public class BaseDataViewDetailUtil {

    /**
     * The parameter that shows a base-data record read-only in a modal window: the record with
     * the pk, in the given form, or in the entity's own form when no form is given.
     */
    public static FormShowParameter buildShowParam(Object pkId, String formId, String entityNumber) {
        BaseShowParameter parameter = new BaseShowParameter();
        // A null or empty form id falls back to the entity's own form.
        parameter.setFormId(formId == null || formId.isEmpty() ? entityNumber : formId);
        parameter.setPkId(pkId);
        // Both the bill status and the form status are set to view, for read-only display.
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
