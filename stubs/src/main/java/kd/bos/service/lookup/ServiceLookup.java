/* Stand-in for the host platform's service lookup: every app is served by this one process. */
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;
import kd.bos.service.LocalDispatchService;

public class ServiceLookup {
    private static final DispatchService LOCAL = new LocalDispatchService();

    /** The app that serves appId; in one process each app serves itself. */
    public static String getServiceAppId(String appId) {
        return appId;
    }

    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> type, String appId) {
        if (type == DispatchService.class) {
            return (T) LOCAL;
        }
        return (T) kd.bos.service.ServiceFactory.getService(type);
    }
}
