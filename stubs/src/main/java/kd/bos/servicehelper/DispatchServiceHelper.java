/* Stand-in for the host platform's service dispatch: every app's services are the ones registered in this process. */
package kd.bos.servicehelper;

import kd.bos.service.LocalDispatchService;
import kd.bos.service.ServiceFactory;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    /**
     * All four entry points drop cloud, app and factory ids and call the in-process service, not
     * the app's remote one.
     */
    private static Object call(String serviceName, String methodName, Object[] args) {
        return LocalDispatchService.call(ServiceFactory.getService(serviceName), methodName, args);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        return call(serviceName, methodName, args);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return call(serviceName, methodName, args);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName,
            Object... args) {
        return call(serviceName, methodName, args);
    }

    public static Object invokeService(String factoryName, String appId, String serviceName, String methodName,
            Object... args) {
        return call(serviceName, methodName, args);
    }
}
