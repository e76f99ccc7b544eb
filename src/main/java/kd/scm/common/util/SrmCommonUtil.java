package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;

/**
 * Common helpers of the supplier-collaboration forms.
 */
public class SrmCommonUtil {

    private static final String ORG_ENTITY = "bos_org";

    /**
     * Sets the form's org field (the header base-data field that refers to an org) to the current user's org.
     */
    public static void setOrgDefaultValue(IDataModel model) {
        // These are the properties of the header entity type. Only the first base-data property
        // referring to bos_org is set, and later org fields keep their values.
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (property instanceof BasedataProp && ORG_ENTITY.equals(((BasedataProp) property).getBaseEntityId())) {
                // The value is the org id of the request context.
                model.setValue(property.getName(), RequestContext.get().getOrgId());
                return;
            }
        }
    }

    /**
     * The primary key of the one row selected in a list grid; 0, with a tip, when no row or more
     * than one row is selected.
     */
    public static long getBillSelectedId(IFormView view, BillList billList) {
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Both rejections return 0, so a caller must stop on 0 rather than use it as an id.
        if (rows == null || rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "SrmCommonUtil_0", "scm-common"));
            return 0L;
        }
        if (rows.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("只能选择一条数据。", "SrmCommonUtil_1", "scm-common"));
            return 0L;
        }
        // The key is parsed through its text, so a Long or a numeric String key both work. A
        // non-numeric key throws NumberFormatException.
        return Long.parseLong(rows.get(0).getPrimaryKeyValue().toString());
    }
}
