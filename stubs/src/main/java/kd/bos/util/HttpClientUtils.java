/* Stand-in for the host platform's HTTP client: no outside service is called; each request is kept in SENT. */
package kd.bos.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HttpClientUtils {
    /** The requests that would have been sent: method, url, headers and body. */
    public static final List<Map<String, Object>> SENT = new CopyOnWriteArrayList<>();

    private HttpClientUtils() {
    }

    private static String keep(String method, String url, Map<String, String> header, Object body) {
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("method", method);
        req.put("url", url);
        req.put("header", header);
        req.put("body", body);
        SENT.add(req);
        return "";
    }

    public static String get(String url, Map<String, String> header, Map<String, Object> params) throws IOException {
        return keep("GET", url, header, params);
    }

    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        return keep("POST", url, header, json);
    }

    public static String postjson(String url, Map<String, String> header, String json, int connectTimeout,
            int readTimeout) throws IOException {
        return keep("POST", url, header, json);
    }
}
