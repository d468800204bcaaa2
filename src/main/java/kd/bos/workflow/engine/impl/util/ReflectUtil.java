/*
 * Loads classes by name, creates instances through the no-argument constructor and calls methods
 * by name, turning reflective failures into WFEngineException. loadClass first tries the loader
 * from getClassLoader, which is the thread context loader when one is set. On
 * ClassNotFoundException it tries this class's own loader. invoke finds its method by walking up
 * from the target's class through its superclasses, comparing parameter counts and runtime
 * argument types.
 */
package kd.bos.workflow.engine.impl.util;

import java.lang.reflect.Method;

import kd.bos.workflow.exception.WFEngineException;

/**
 * 反射工具：按类名加载（先线程上下文类加载器，再本类的加载器）、实例化、按名称调用方法。
 */
public class ReflectUtil {

	private ReflectUtil() {
	}

	public static ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : ReflectUtil.class.getClassLoader();
	}

	public static Class<?> loadClass(String className) {
		try {
			// The class is initialized as it is loaded, so its static initializers run here.
			return Class.forName(className, true, getClassLoader());
		} catch (ClassNotFoundException e) {
			try {
				return Class.forName(className, true, ReflectUtil.class.getClassLoader());
			} catch (ClassNotFoundException inner) {
				throw new WFEngineException("class not found: " + className, inner);
			}
		}
	}

	/**
	 * 事件、插件服务的类（类名可带空白）
	 */
	public static Class<?> loadClassForEvent(String className) {
		if (className == null || className.trim().isEmpty()) {
			throw new WFEngineException("class name is empty", null);
		}
		return loadClass(className.trim());
	}

	/**
	 * 用无参构造实例化
	 */
	public static Object instantiate(String className) {
		Class<?> clazz = loadClass(className);
		try {
			// Needs a no-argument constructor; a missing one or a constructor that throws ends as
			// WFEngineException carrying the reflective exception's message.
			return clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new WFEngineException("can not instantiate " + className + ": " + e.getMessage(), e);
		}
	}

	/**
	 * 调用对象上名称与参数个数、类型相符的公共方法
	 */
	public static Object invoke(Object target, String methodName, Object[] args) {
		Object[] params = args == null ? new Object[0] : args;
		// The first match found, starting at the target's own class and moving up, is used, so a
		// method in a subclass hides a superclass method of the same shape.
		Method method = findMethod(target.getClass(), methodName, params);
		if (method == null) {
			throw new WFEngineException(String.format("method %s with %d parameters not found in %s", methodName,
					params.length, target.getClass().getName()), null);
		}
		try {
			// Lets a matching method that findMethod found among non-public declared methods be
			// called as well.
			method.setAccessible(true);
			return method.invoke(target, params);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// Unwraps what the called method threw: runtime exceptions pass through unchanged,
			// checked ones are wrapped with their message.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new WFEngineException("invoke " + methodName + " failed: " + cause.getMessage(), cause);
		} catch (IllegalAccessException e) {
			throw new WFEngineException("invoke " + methodName + " failed: " + e.getMessage(), e);
		}
	}

	private static Method findMethod(Class<?> clazz, String methodName, Object[] params) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(methodName) && matches(method.getParameterTypes(), params)) {
					return method;
				}
			}
		}
		return null;
	}

	private static boolean matches(Class<?>[] types, Object[] params) {
		if (types.length != params.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// A null argument fits any parameter; primitive parameters are compared through their
			// wrapper, e.g. an Integer argument fits an int parameter.
			if (params[i] != null && !wrap(types[i]).isInstance(params[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == double.class) {
			return Double.class;
		}
		if (type == float.class) {
			return Float.class;
		}
		if (type == short.class) {
			return Short.class;
		}
		if (type == byte.class) {
			return Byte.class;
		}
		// The only primitive parameter type left here is char, so it maps to Character.
		return Character.class;
	}
}
