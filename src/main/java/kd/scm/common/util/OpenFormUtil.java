package kd.scm.common.util;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Opens forms from a view.
 */
public class OpenFormUtil {

    /**
     * Opens a base-data form: new data when the pk is null, else that record, in the given status.
     * Custom parameters and callback may be null.
     */
    public static void openBasePage(IFormView view, String formId, Object pkId, BillOperationStatus status, ShowType showType,
                                    Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        // Without a pk, the form opens on new data.
        if (pkId != null) {
            parameter.setPkId(pkId);
        }
        // The status is set as given, whether or not a pk was passed.
        parameter.setBillStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        // Null parameters or a null callback are skipped, leaving the parameter's own defaults.
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(parameter);
    }

    /** Opens a dynamic form with custom parameters and a close callback. */
    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> customParams,
                                       CloseCallBack closeCallBack) {
        // The assembly of the parameter, show type included, is left to BillFormUtil.
        view.showForm(BillFormUtil.assembleShowDynamicFormParam(formId, customParams, closeCallBack, showType));
    }
}
