/* Stand-in for the host platform's portal forms: form numbers from settings. */
package kd.bos.servicehelper.portal;

public final class PortalMainFormServiceHelper {
    private PortalMainFormServiceHelper() {
    }

    public static String getOldPortalForm() {
        return System.getProperty("portal.oldform", "pc_main_console");
    }

    public static String getNewPortalForm() {
        return System.getProperty("portal.newform", "home_page");
    }
}
