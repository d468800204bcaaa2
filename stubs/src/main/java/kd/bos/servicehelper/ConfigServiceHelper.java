/* Stand-in for the host platform's global configuration: the settings (system properties). */
package kd.bos.servicehelper;

public final class ConfigServiceHelper {
    private ConfigServiceHelper() {
    }

    /** The value of a global setting, or null when it is not set. */
    public static Object getGlobalConfiguration(String key) {
        return System.getProperty(key);
    }
}
