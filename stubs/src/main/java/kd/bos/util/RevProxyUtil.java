/* Stand-in for the host platform's reverse-proxy URL helper. */
package kd.bos.util;

public final class RevProxyUtil {
    private RevProxyUtil() {
    }

    /** The URL with one trailing slash. */
    public static String addSlash(String url) {
        if (url == null || url.endsWith("/")) {
            return url;
        }
        return url + "/";
    }
}
