/* Stand-in for the host platform's dispatch service: calls a method of a service found by name. */
package kd.bos.service;

public interface DispatchService {
    Object invoke(String factoryName, String serviceName, String methodName, Object... params);
}
