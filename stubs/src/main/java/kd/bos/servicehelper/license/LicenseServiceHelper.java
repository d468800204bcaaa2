/* Stand-in for the host platform's licence service: no licence server is reached, so every check is refused. */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
    private static final String UNLICENSED = "no licence server: unlicensed";

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE, UNLICENSED);
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(Boolean.FALSE, UNLICENSED);
    }

    /** The number of licences bought for a group: none. */
    public static int getTotalNumber(Object groupId) {
        return 0;
    }
}
