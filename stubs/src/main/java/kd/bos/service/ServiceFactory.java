/* Stand-in for the host platform's microservice factory: finds a service by the name the project or the host registers. */
package kd.bos.service;

public class ServiceFactory {
    /** Project services are registered as service.<Name>, the host's own stand-ins as host.service.<Name>. */
    public static Object getService(String name) {
        Object s = HostRegistry.singleton("service." + name);
        if (s == null) {
            s = HostRegistry.singleton("host.service." + name);
        }
        if (s == null) {
            throw new IllegalStateException("service not registered: " + name);
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) getService(type.getSimpleName());
    }
}
