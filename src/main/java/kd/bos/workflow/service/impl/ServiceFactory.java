/*
 * Resolves a service by name. Names missing from the static table go straight to the platform
 * factory. A listed name returns the cached local instance if one exists, and otherwise asks the
 * platform; only when the platform throws IllegalStateException is the listed class created by
 * reflection and cached under its class name.
 */
package kd.bos.workflow.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.exception.WFException;

/**
 * 流程服务工厂：按服务名取服务。本工程的服务在平台登记（service.服务名）时取平台的实例，
 * 未登记时按下表创建本工程的实现；其余服务由平台服务工厂查找。
 */
public class ServiceFactory {

    /**
     * Filled only in the static block. The three workflow names map to one class and therefore
     * share one cached instance.
     */
    private static final Map<String, String> SERVICES = new HashMap<>();
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        String wf = "kd.bos.workflow.service.impl.WorkflowServiceImpl";
        SERVICES.put("WorkflowService", wf);
        SERVICES.put("IWorkflowService", wf);
        SERVICES.put("IWorkflowCoreService", wf);
        SERVICES.put("WorkflowUserService", "kd.bos.workflow.service.impl.WorkflowUserServiceImpl");
        SERVICES.put("WfAdminGroupService", "kd.bos.workflow.service.impl.WfAdminGroupServiceImpl");
        SERVICES.put("WfAdminGroupUserService", "kd.bos.workflow.service.impl.WfAdminGroupUserServiceImpl");
        SERVICES.put("RunTimeLog", "kd.bos.workflow.engine.impl.log.RunTimeLog");
    }

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        String impl = SERVICES.get(serviceName);
        if (impl == null) {
            return kd.bos.service.ServiceFactory.getService(serviceName);
        }
        // Once a local instance is cached, the platform is never asked again for any name mapped
        // to that class.
        Object local = INSTANCES.get(impl);
        if (local != null) {
            return local;
        }
        try {
            return kd.bos.service.ServiceFactory.getService(serviceName);
        } catch (IllegalStateException notRegistered) {
            // ConcurrentHashMap.computeIfAbsent creates at most one instance per class, even when
            // several threads reach this line together.
            return INSTANCES.computeIfAbsent(impl, ServiceFactory::newInstance);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        String name = clazz.getSimpleName();
        if ("IMessageCenterService".equals(name)) {
            name = "MessageCenterService";
        }
        return (T) getService(name);
    }

    private static Object newInstance(String className) {
        try {
            // Needs a no-argument constructor; any reflection failure is wrapped in WFException
            // with the cause kept.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new WFException(String.format("create service %s failed: %s", className, e.getMessage()), e);
        }
    }
}
