/* Stand-in for the host platform's RPC: calls the named method of a service of this process by reflection. */
package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LocalDispatchService implements DispatchService {
    @Override
    public Object invoke(String factoryName, String serviceName, String methodName, Object... params) {
        // factoryName is ignored and serviceName is looked up in this process, where the
        // platform's dispatch sends the call to the service of the named factory.
        return call(ServiceFactory.getService(serviceName), methodName, params);
    }

    /** Calls the public method of that name whose parameters take the arguments. */
    public static Object call(Object target, String methodName, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && fits(m, args)) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + args.length + " arguments on " + target.getClass().getName());
    }

    private static boolean fits(Method m, Object[] args) {
        Class<?>[] ps = m.getParameterTypes();
        if (ps.length != args.length) {
            return false;
        }
        for (int i = 0; i < ps.length; i++) {
            if (args[i] == null) {
                if (ps[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(ps[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }
}
