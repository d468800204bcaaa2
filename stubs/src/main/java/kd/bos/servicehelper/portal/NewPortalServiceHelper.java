/* Stand-in for the host platform's portal settings: setting "portal.new" says whether the new portal is used. */
package kd.bos.servicehelper.portal;

public final class NewPortalServiceHelper {
    private NewPortalServiceHelper() {
    }

    public static boolean isPersonalSettingNewPortal() {
        return Boolean.parseBoolean(System.getProperty("portal.new", "false"));
    }
}
