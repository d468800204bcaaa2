/*
 * Stand-in for the host platform's HTTP client: no outside service is called. Each request is kept in SENT and in the
 * host outbox; a request to a chat service (WeLink, Yunzhijia) is answered as that service answers one it accepts.
 */
package kd.bos.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.message.Outbox;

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
        Outbox.keep("http", method, req);
        return answer(url, header, body);
    }

    /**
     * The chat service is known by the marks of its open API: WeLink by its token header, Yunzhijia by the token in
     * the address, the scope of a token request or the signature of a public-account message. Any other address
     * (another tenant) has no service here: the answer is blank.
     */
    private static String answer(String url, Map<String, String> header, Object body) {
        if (header != null && header.containsKey("x-wlk-Authorization")) {
            return "{\"code\":\"0\",\"message\":\"ok\"}";
        }
        Object json = body instanceof String && ((String) body).trim().startsWith("{") ? JSON.parse((String) body) : null;
        JSONObject req = json instanceof JSONObject ? (JSONObject) json : new JSONObject();
        JSONObject from = req.get("from") instanceof JSONObject ? req.getJSONObject("from") : new JSONObject();
        if (!url.contains("accessToken=") && !req.containsKey("scope") && !from.containsKey("pubtoken")) {
            return "";
        }
        JSONObject data = new JSONObject();
        if (req.containsKey("scope")) {
            data.put("accessToken", "yzj-" + UUID.randomUUID());
            data.put("expireIn", 7200);
        }
        JSONObject res = new JSONObject();
        res.put("success", true);
        res.put("errorCode", 0);
        res.put("data", data);
        return res.toJSONString();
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
