/* Stand-in for the host platform's configuration observer: settings are system properties. */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners are only stored here; nothing calls onChange, so a registered listener never runs.
 */
public final class ConfigurationUtil {
    private static final Map<String, List<ConfigurationChangeListener>> OBSERVERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public interface ConfigurationChangeListener {
        void onChange(String key, String newValue);
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

}
