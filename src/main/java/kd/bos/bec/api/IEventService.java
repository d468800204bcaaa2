package kd.bos.bec.api;

import java.lang.reflect.InvocationTargetException;

/**
 * The microservice each app offers to the event centre: it runs a subscriber plug-in class of
 * that app.
 */
public interface IEventService {

    /**
     * Creates the plug-in class and calls the named method on it with the given arguments.
     */
    Object invokeEventPlugin(String clazz, String methodName, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;
}
