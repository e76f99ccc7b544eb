package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the system control parameters of an application.
 * <p>
 * A parameter is a record of {@code scm_sysparam}: {@code appid} (the application id),
 * {@code paramkey} (the parameter's key) and {@code paramvalue} (its value as text).
 */
public class ParamUtil {

    private static final String PARAM_ENTITY = "scm_sysparam";

    /** The value of an application's parameter, or null when it is not set. */
    public static String getSysCtrlParam(String appId, String key) {
        // The application and the key must both match, so one key can hold a different value in
        // each application.
        QFilter filter = new QFilter("appid", "=", appId).and(new QFilter("paramkey", "=", key));
        DynamicObject param = QueryServiceHelper.queryOne(PARAM_ENTITY, "paramvalue", new QFilter[]{filter});
        // Null here means only that no record matched.
        return param == null ? null : param.getString("paramvalue");
    }
}
