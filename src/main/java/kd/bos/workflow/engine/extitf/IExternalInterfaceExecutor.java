package kd.bos.workflow.engine.extitf;

import java.lang.reflect.InvocationTargetException;

/**
 * 外部接口执行器: runs an external interface value (a plug-in class, a script, an operation) for a
 * caller type with the caller's arguments.
 */
public interface IExternalInterfaceExecutor {

    Object execute(ExtItfCallerType type, Object value, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    /**
     * An executor that has no microservice way runs the call here, as a plain call.
     */
    default Object executeByMicroService(ExtItfCallerType type, Object value, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return execute(type, value, args);
    }
}
