package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The current user's bindings as a purchasing business person: which goods classes, suppliers
 * and supplier groups the user buys for.
 * <p>
 * A binding is a record of {@code scm_purbizperson}: {@code user} (bos_user), {@code prodclass}
 * (goods class), {@code supscope} (supplier) and {@code supclass} (supplier group); an unset field
 * binds nothing.
 */
public class PurBizPersonUtil {

    private static final String BIZ_PERSON_ENTITY = "scm_purbizperson";

    /**
     * The current user's bindings, one row a binding with the asked fields as ids; an unset field
     * reads "0".
     */
    public static DynamicObjectCollection getBizPartners(String[] fields) {
        // The fields form the query's select list, so each must be a field of scm_purbizperson.
        // Only bindings of the current user are read.
        DynamicObjectCollection rows = QueryServiceHelper.query(BIZ_PERSON_ENTITY, String.join(",", fields),
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())});
        for (DynamicObject row : rows) {
            for (String field : fields) {
                // An unset reference reads null. Storing 0L lets callers read every asked field as
                // a long id without a null check.
                if (row.get(field) == null) {
                    row.set(field, 0L);
                }
            }
        }
        return rows;
    }
}
