/* Stand-in for the host platform's temporary file cache: files kept in memory, reached by a URL on the local host. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    /** Saved files by id: name, bytes and expiry time. */
    public static final Map<String, Object[]> FILES = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes for timeoutSeconds and gives the URL that serves them. */
    public String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        FILES.put(id, new Object[] {fileName, in.readAllBytes(), System.currentTimeMillis() + timeoutSeconds * 1000L});
        String base = System.getProperty("host.url", "http://127.0.0.1:" + System.getProperty("server.port", "8080"));
        return base + "/tempfile/" + id + "/" + fileName;
    }
}
