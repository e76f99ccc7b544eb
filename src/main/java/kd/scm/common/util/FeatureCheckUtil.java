package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Licence checks of the mall's paid features, asked of the host's licence service.
 */
public class FeatureCheckUtil {

    /** The licence group of the e-commerce platform connection. */
    private static final String MAL_EC_GROUP = "PRO_PMLJD";

    /**
     * The licence of the e-commerce platform connection: {@code hasLicense} (Boolean) and
     * {@code licenseMsg} (the service's message), as the licence service answers.
     */
    public static Map<String, Object> checkMalJdFeature() {
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(MAL_EC_GROUP);
        Map<String, Object> out = new HashMap<>(2);
        // Compared with TRUE, so a null answer reads as no licence.
        out.put("hasLicense", Boolean.TRUE.equals(result.getHasLicense()));
        // The message is passed on as the service gives it, even when the licence is held.
        out.put("licenseMsg", result.getMsg());
        return out;
    }
}
