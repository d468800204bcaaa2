/* Stand-in for the host platform's tenant settings: "<tenant>.<key>", else "<key>" (system properties). */
package kd.bos.login.utils;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        String v = tenantId == null ? null : System.getProperty(tenantId + "." + key);
        return v != null ? v : System.getProperty(key);
    }
}
