/* Stand-in for the host platform's extension points: implementations registered as plugin.<Interface>.<name>=<class>. */
package kd.bos.extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.service.HostRegistry;

public class ExtensionFactory<T> {
    private static final Map<Class<?>, ExtensionFactory<?>> FACTORIES = new ConcurrentHashMap<>();
    private final Class<T> type;
    private final Map<String, T> extensions = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) FACTORIES.computeIfAbsent(type, ExtensionFactory::new);
    }

    /** The extension of that name; throws when none is registered. */
    public T getExtension(String name) {
        T e = extensions.get(name);
        if (e != null) {
            return e;
        }
        String key = "plugin." + type.getSimpleName() + "." + name;
        Object o = HostRegistry.newInstance(HostRegistry.get(key));
        if (o == null) {
            throw new IllegalStateException("no extension " + key);
        }
        T t = type.cast(o);
        T prev = extensions.putIfAbsent(name, t);
        return prev == null ? t : prev;
    }
}
