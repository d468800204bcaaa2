/* Stand-in for the host platform's app design service: an app's design (its database route) from bos_devportal_bizapp in H2. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.metadata.devportal.AppElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AppMetaServiceHelper {
    private AppMetaServiceHelper() {
    }

    /** The design of the app; its route is the app's "dbroute", else the platform's base route. Null for no app. */
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withExtension) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,dbroute",
                new QFilter[] {new QFilter("id", "=", appId)});
        if (app == null) {
            return null;
        }
        String route = app.getString("dbroute");
        return new AppMetadata(appId, new AppElement(route == null || route.isEmpty() ? DBRoute.base.getRouteKey() : route));
    }
}
