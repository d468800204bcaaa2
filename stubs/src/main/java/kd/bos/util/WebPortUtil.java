/* Stand-in for the host platform's node-role helper: the in-process host serves web requests. */
package kd.bos.util;

public final class WebPortUtil {
    private WebPortUtil() {
    }

    /** True when this node serves the web port; set by the setting "web.node" (default true). */
    public static boolean isWebNode() {
        return Boolean.parseBoolean(System.getProperty("web.node", "true"));
    }
}
