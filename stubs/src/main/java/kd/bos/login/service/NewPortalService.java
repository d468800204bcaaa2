/* Stand-in for the host platform's portal choice of a user. */
package kd.bos.login.service;

import kd.bos.servicehelper.portal.NewPortalServiceHelper;

public class NewPortalService {
    public static boolean isPersonalSettingNewPortal(Long userId, String accountId) {
        return NewPortalServiceHelper.isPersonalSettingNewPortal();
    }
}
