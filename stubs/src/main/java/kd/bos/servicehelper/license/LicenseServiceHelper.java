// Stand-in for the host platform: the licence service. This machine holds no licence: every check answers "no licence", whatever the data.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, "No licence for " + group + ".");
    }
}
