/* Stand-in for the host platform's URL service: the address the start serves on (setting "domain.contextUrl"). */
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://127.0.0.1:" + System.getProperty("server.port", "8080") + "/ierp");
    }

    /** The full address of an image kept by the file service. */
    public static String getImageFullUrl(String path) {
        String base = System.getProperty("fileserver", getDomainContextUrl() + "/fileserver");
        if (path == null || path.isEmpty()) {
            return base;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }
}
