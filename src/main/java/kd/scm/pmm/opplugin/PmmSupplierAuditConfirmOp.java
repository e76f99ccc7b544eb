package kd.scm.pmm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operations {@code auditaccept} and {@code auditdeny} of the supplier mall-entry audit
 * ({@code pmm_supplieraudit}), run from the result dialog. The opinion, passed in the option
 * variable {@code CONFIRM_PMMAUDIT_SUGGESTION}, is kept in {@code suggestion}. Accept sets
 * {@code cfmstatus} to "B" and admits the supplier to the mall: its {@code mallstatus} becomes "B"
 * and {@code malldate} now. Deny sets {@code cfmstatus} to the chosen result
 * ({@code CONFIRM_PMMAUDIT_RESULT}, "C" or "D") and leaves the supplier as it is.
 */
public class PmmSupplierAuditConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Any operation key other than auditaccept is handled as a deny.
        boolean accept = "auditaccept".equals(e.getOperationKey());
        for (DynamicObject bill : e.getDataEntities()) {
            // On deny, the status is whatever result the dialog passed.
            bill.set("cfmstatus", accept ? "B" : getOption().getVariableValue("CONFIRM_PMMAUDIT_RESULT"));
            // A missing opinion becomes an empty string, which replaces any earlier suggestion.
            bill.set("suggestion", getOption().getVariableValue("CONFIRM_PMMAUDIT_SUGGESTION", ""));
            DynamicObject supplier = bill.getDynamicObject("supplier");
            if (accept && supplier != null) {
                // The supplier is loaded on its own, so its change is saved to bd_supplier rather
                // than through the bill.
                supplier = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "bd_supplier");
                supplier.set("mallstatus", "B");
                supplier.set("malldate", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[] {supplier});
            }
        }
        // Bills are saved once, after the loop.
        SaveServiceHelper.save(e.getDataEntities());
    }
}
