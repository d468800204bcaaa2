/*
 * Stand-in for the host platform's HTTP client: no outside service is called. Each request is kept in SENT and in the
 * host outbox; a request to a chat service (WeLink, Yunzhijia) is answered as that service answers one it accepts, a
 * Yunzhijia to-do check from the to-dos sent to it.
 */
package kd.bos.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
        } else if (req.containsKey("sourceitemid") && !req.containsKey("actiontype")) {
            data = checkTodo(req);
        }
        JSONObject res = new JSONObject();
        res.put("success", true);
        res.put("errorCode", 0);
        res.put("data", data);
        return res.toJSONString();
    }

    /**
     * Yunzhijia's to-do check: the state of the to-do of an app (sourcetype) and item (sourceitemid) for one open id, worked
     * out from the creates, deals and deletes sent to it before: dealt (dealCount 1), open (undelCount 1), or none (both 0)
     * when it was never made or was deleted.
     */
    private static JSONObject checkTodo(JSONObject check) {
        String app = check.getString("sourcetype"), item = check.getString("sourceitemid"), openId = check.getString("openId");
        Boolean dealt = null;
        for (Map<String, Object> sent : SENT) {
            Object body = sent.get("body");
            JSONObject req = body instanceof String && ((String) body).trim().startsWith("{") ? JSON.parseObject((String) body) : null;
            if (req == null) {
                continue;
            }
            if (item.equals(req.getString("sourceId")) && Objects.equals(app, req.getString("appId")) && req.get("params") instanceof List) {
                for (Object p : req.getJSONArray("params")) {
                    if (p instanceof JSONObject && Objects.equals(openId, ((JSONObject) p).getString("openId"))) {
                        dealt = ((JSONObject) p).getJSONObject("status") != null && ((JSONObject) p).getJSONObject("status").getIntValue("DO") == 1;
                    }
                }
            } else if (item.equals(req.getString("sourceitemid")) && Objects.equals(app, req.getString("sourcetype"))
                    && req.getJSONObject("actiontype") != null && req.getJSONArray("openids") != null && req.getJSONArray("openids").contains(openId)) {
                JSONObject action = req.getJSONObject("actiontype");
                dealt = action.getIntValue("delete") != 0 ? null : action.getIntValue("deal") == 1 ? Boolean.TRUE : dealt;
            }
        }
        JSONObject data = new JSONObject();
        data.put("check", true);
        data.put("dealCount", Boolean.TRUE.equals(dealt) ? 1 : 0);
        data.put("undelCount", Boolean.FALSE.equals(dealt) ? 1 : 0);
        return data;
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
