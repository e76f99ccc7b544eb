package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;

/**
 * Common helpers of the supplier-collaboration forms.
 */
public class SrmCommonUtil {

    private static final String ORG_ENTITY = "bos_org";

    /**
     * Sets the form's org field (the header base-data field that refers to an org) to the current user's org.
     */
    public static void setOrgDefaultValue(IDataModel model) {
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (property instanceof BasedataProp && ORG_ENTITY.equals(((BasedataProp) property).getBaseEntityId())) {
                model.setValue(property.getName(), RequestContext.get().getOrgId());
                return;
            }
        }
    }
}
