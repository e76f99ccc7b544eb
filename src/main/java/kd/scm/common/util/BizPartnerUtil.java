package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Business partners of suppliers.
 */
public class BizPartnerUtil {

    /** The id of the business partner of a supplier ({@code bd_supplier.bizpartner}); 0 when none. */
    public static Long getBizPartnerBySupplier(Object supplierId) {
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "bizpartner",
                new QFilter[]{new QFilter("id", "=", supplierId)});
        // An unknown supplier also gives 0, so 0 cannot tell a missing supplier from one with no
        // business partner.
        return supplier == null ? 0L : supplier.getLong("bizpartner");
    }
}
