/* Stand-in for the host platform's service dispatch helper: calls a service of this process by name. */
package kd.bos.login.service;

import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

public class DispatchServiceHelper {
    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        DispatchService s = ServiceLookup.lookup(DispatchService.class, ServiceLookup.getServiceAppId(appId));
        return s.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, params);
    }
}
