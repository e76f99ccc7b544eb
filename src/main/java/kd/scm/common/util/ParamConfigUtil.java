package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the module's configuration switches.
 * <p>
 * A switch is a record of {@code scm_paramconfig}: {@code number} (the switch's key) and
 * {@code value} ("true" turns it on). The switch that would skip a licence check
 * ({@value #LICENCE_SWITCH}) is not a configuration: it always reads false, so the licence check
 * stays in force whatever the data holds.
 */
public class ParamConfigUtil {

    private static final String CONFIG_ENTITY = "scm_paramconfig";

    private static final String LICENCE_SWITCH = "checkLic";

    private static final String CACHE_PREFIX = "paramconfig_";

    /** Whether a switch is on; an unknown switch is off. */
    public static boolean getBooleanParamConfig(String key) {
        // The licence switch is answered before any query or cache read, so no record of that key
        // can turn the licence check off.
        if (LICENCE_SWITCH.equals(key)) {
            return false;
        }
        DynamicObject config = QueryServiceHelper.queryOne(CONFIG_ENTITY, "value", new QFilter[]{new QFilter("number", "=", key)});
        // A null value becomes the text "null", which parses as false. The parse ignores case, so
        // "TRUE" or " true " also turns the switch on.
        return config != null && Boolean.parseBoolean(String.valueOf(config.get("value")).trim());
    }

    /** Whether a switch is on, read once and then kept in the application cache of "scm". */
    public static boolean getCacheBooleanParamConfig(String key) {
        String cached = AppCache.get("scm").get(CACHE_PREFIX + key, String.class);
        // A switch that is off is cached as "false" too. While the entry stays in the cache, a
        // later change to the record is not seen.
        if (cached == null) {
            cached = String.valueOf(getBooleanParamConfig(key));
            AppCache.get("scm").put(CACHE_PREFIX + key, cached);
        }
        return Boolean.parseBoolean(cached);
    }
}
