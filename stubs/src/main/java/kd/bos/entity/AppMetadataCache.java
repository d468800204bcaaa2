/* Stand-in for the host platform's application metadata cache: apps read from bos_devportal_bizapp in H2. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The app with that id (or, failing that, that number); null when there is none. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        DynamicObject app = BizAppServiceHelp.getBizAppByID(appIdOrNumber);
        if (app == null) {
            app = BizAppServiceHelp.getBizAppByID(BizAppServiceHelp.getAppIdByAppNumber(appIdOrNumber));
        }
        if (app == null) {
            return null;
        }
        DynamicObject cloud = app.getDynamicObject("bizcloud");
        return new AppInfo(app.getString("number"),
                cloud == null ? null : String.valueOf(cloud.getPkValue()));
    }
}
