package kd.bos.workflow.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.exception.WFException;

/**
 * 流程服务工厂：本工程的服务按名称取实现，其余服务交平台服务工厂查找
 */
public class ServiceFactory {

    private static final Map<String, String> SERVICES = new HashMap<>();
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        String wf = WorkflowServiceImpl.class.getName();
        SERVICES.put("WorkflowService", wf);
        SERVICES.put("IWorkflowService", wf);
        SERVICES.put("IWorkflowCoreService", wf);
        SERVICES.put("WorkflowUserService", WorkflowUserServiceImpl.class.getName());
        SERVICES.put("WfAdminGroupService", WfAdminGroupServiceImpl.class.getName());
        SERVICES.put("WfAdminGroupUserService", WfAdminGroupUserServiceImpl.class.getName());
        SERVICES.put("RunTimeLog", "kd.bos.workflow.engine.impl.log.RunTimeLog");
    }

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        String impl = SERVICES.get(serviceName);
        if (impl == null) {
            return kd.bos.service.ServiceFactory.getService(serviceName);
        }
        return INSTANCES.computeIfAbsent(impl, ServiceFactory::newInstance);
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
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new WFException(String.format("create service %s failed: %s", className, e.getMessage()), e);
        }
    }
}
