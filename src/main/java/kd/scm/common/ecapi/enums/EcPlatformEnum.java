package kd.scm.common.ecapi.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The goods sources of the mall: the self-built mall and the e-commerce platforms, by the code
 * stored in {@code platform} / {@code source} fields, in display order.
 * <p>
 * The code alone does not tell which platform codes 3 to 9 are: their name is the name of the
 * platform's admission record ({@code pmm_ecadmit.name} where {@code platform} is the code), and
 * "电商平台" with the code when there is none.
 */
public enum EcPlatformEnum {
    ECPLATFORM_SELF("1", "自建商城"),
    ECPLATFORM_JD("2", "京东"),
    /**
     * Codes without a fixed name; getName looks their name up on every call.
     */
    ECPLATFORM_3("3", null),
    ECPLATFORM_4("4", null),
    ECPLATFORM_5("5", null),
    ECPLATFORM_6("6", null),
    ECPLATFORM_JDPRO("7", "京东PRO"),
    ECPLATFORM_8("8", null),
    ECPLATFORM_9("9", null);

    private final String val;
    private final String name;

    EcPlatformEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    /** The display name of the source. */
    public String getName() {
        if (name != null) {
            // The resource key is "EcPlatformEnum_" plus the code, e.g. "EcPlatformEnum_2".
            return ResManager.loadKDString(name, "EcPlatformEnum_" + val, "scm-common");
        }
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "name",
                new QFilter[]{new QFilter("platform", "=", val)});
        // Only an empty name falls back to the default; a name of spaces is returned as it is.
        if (admit != null && admit.getString("name") != null && !admit.getString("name").isEmpty()) {
            return admit.getString("name");
        }
        // The default name followed by the code, e.g. "电商平台5" for code "5" with no admission
        // record.
        return ResManager.loadKDString("电商平台", "EcPlatformEnum_0", "scm-common") + val;
    }

    /** The source of a code, or null for an unknown code. */
    public static EcPlatformEnum fromVal(String val) {
        // A null code matches nothing and gives null.
        for (EcPlatformEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }
}
