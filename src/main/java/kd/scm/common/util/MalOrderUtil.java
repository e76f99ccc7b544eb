package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The mall's settings.
 * <p>
 * Mall parameters are parameters of the mall application {@value #MAL_APP_ID} (see
 * {@link ParamUtil}): {@code defaultmalversion} ("false" when the mall runs its old edition;
 * unset or any other value means the default edition) and {@code defaultcurrency} (the id of the
 * mall's default currency). The defaults of an e-commerce platform come from its admission record
 * {@code pmm_ecadmit} ({@code platform}): {@code standard} (goods-class standard),
 * {@code malsupplier} (the supplier that stands for the platform), {@code mesureunits} (unit) and
 * {@code currency}.
 */
public class MalOrderUtil {

    /** Id of the mall application, whose parameters these are. */
    public static final String MAL_APP_ID = "UUPIH+47DAK";

    private static final String ADMIT_ENTITY = "pmm_ecadmit";

    /** Whether the mall runs its default edition. */
    public static boolean getDefaultMalVersion() {
        String value = ParamUtil.getSysCtrlParam(MAL_APP_ID, "defaultmalversion");
        // Only "false" selects the old edition, in any case and padding. Null, "", "0" or "no" all
        // keep the default edition.
        return value == null || !"false".equalsIgnoreCase(value.trim());
    }

    /** The id of the mall's default currency as text; empty when none is set. */
    public static String getDefaultCurrency() {
        String value = ParamUtil.getSysCtrlParam(MAL_APP_ID, "defaultcurrency");
        // Trimmed, so a padded id still matches. Callers should test for empty, not null.
        return value == null ? "" : value.trim();
    }

    /** The id of a platform's goods-class standard; 0 when it has none. */
    public static Long getDefualtStandard(String source) {
        // Each getter reads one field of the platform's admission record, with one query per call.
        return admitValue(source, "standard");
    }

    /** The id of the supplier that stands for a platform; 0 when it has none. */
    public static Long getEcSupplierId(String source) {
        return admitValue(source, "malsupplier");
    }

    /** The id of a platform's default unit; 0 when it has none. */
    public static Long getEcUnitId(String source) {
        return admitValue(source, "mesureunits");
    }

    /** The id of a platform's currency; 0 when it has none. */
    public static Long getEcCurrencyId(String source) {
        return admitValue(source, "currency");
    }

    private static Long admitValue(String source, String field) {
        // A platform with no admission record gives 0, the same answer as an empty field.
        DynamicObject admit = QueryServiceHelper.queryOne(ADMIT_ENTITY, field, new QFilter[]{new QFilter("platform", "=", source)});
        return admit == null ? 0L : admit.getLong(field);
    }
}
