/* Stand-in for the host platform's node instance: one node serving every app (settings instance.id, instance.appIds). */
package kd.bos.instance;

import java.util.UUID;

public class Instance {
    private static final String ID = System.getProperty("instance.id", "local-" + UUID.randomUUID().toString().substring(0, 8));

    public static String getInstanceId() {
        return ID;
    }

    /** The apps this node serves; null when it serves all of them. */
    public static String[] getAppIds() {
        String ids = System.getProperty("instance.appIds");
        return ids == null || ids.isEmpty() ? null : ids.split(",");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("instance.appSplit");
    }

    /** Web and microservices run in this one process. */
    public static boolean isWebMserviceInOne() {
        return true;
    }
}
