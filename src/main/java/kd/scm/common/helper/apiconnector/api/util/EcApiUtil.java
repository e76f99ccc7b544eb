package kd.scm.common.helper.apiconnector.api.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * Lookups between goods sources (platform codes) and goods-class standards.
 * <p>
 * The self-built mall ({@link EcPlatformEnum#ECPLATFORM_SELF}) uses the mall's own goods-class
 * standard {@link #SELF_STANDARD_ID}. An e-commerce platform uses the standard of its admission
 * record: {@code pmm_ecadmit} with {@code platform} (the code) and {@code standard} (the goods-class
 * standard).
 */
public class EcApiUtil {

    /** Id of the mall's own goods-class standard (number 00000801). */
    public static final String SELF_STANDARD_ID = "944841720602823680";

    /** The display name of a goods source code. */
    public static String getMalName(String source) {
        EcPlatformEnum platform = EcPlatformEnum.fromVal(source);
        // An unknown code is shown as the code itself, e.g. "12" stays "12".
        return platform == null ? source : platform.getName();
    }

    /** The id (as text) of the goods-class standard of a source code; "0" when it has none. */
    public static String getStandard(String source) {
        // The self-built mall needs no lookup, because its standard id is fixed.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            return SELF_STANDARD_ID;
        }
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "standard",
                new QFilter[]{new QFilter("platform", "=", source)});
        // A missing record and an unset standard both give "0".
        return admit == null || admit.get("standard") == null ? "0" : admit.getString("standard");
    }

    /** The source code whose goods-class standard has this id; null when none has it. */
    public static String getSource(String standardId) {
        // Matched before the blank check. SELF_STANDARD_ID.equals(null) is false, so null falls
        // through.
        if (SELF_STANDARD_ID.equals(standardId)) {
            return EcPlatformEnum.ECPLATFORM_SELF.getVal();
        }
        if (standardId == null || standardId.trim().isEmpty()) {
            return null;
        }
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "platform",
                new QFilter[]{new QFilter("standard", "=", Long.valueOf(standardId.trim()))});
        return admit == null ? null : admit.getString("platform");
    }
}
