/*
 * Static HTTP helpers over the JDK HttpClient: get appends URL-encoded query parameters, postjson
 * sends a UTF-8 JSON body, and both pass through caller headers and return the response body as a
 * string. One shared client and a 30-second limit serve every call. I/O failures and interrupts
 * are rethrown as WFEngineException with the request URI in the message.
 */
package kd.bos.workflow.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import kd.bos.workflow.exception.WFEngineException;

/**
 * HTTP调用工具：GET参数拼到地址上，POST以JSON提交，返回响应正文
 */
public class HttpClientUtil {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * A single shared client applies the 30-second connect timeout to every call.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private HttpClientUtil() {
    }

    public static String get(String url, Map<String, String> header, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            char sep = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, Object> e : params.entrySet()) {
                // Values go through String.valueOf, so a null value is sent as the text "null".
                sb.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
                sep = '&';
            }
        }
        return send(builder(sb.toString(), header).GET().build());
    }

    public static String postjson(String url, Map<String, String> header, String json) {
        HttpRequest.Builder b = builder(url, header).header("Content-Type", "application/json;charset=UTF-8");
        // A null body is sent as an empty string rather than failing.
        return send(b.POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json, StandardCharsets.UTF_8))
            .build());
    }

    private static HttpRequest.Builder builder(String url, Map<String, String> header) {
        // Per-request timeout, separate from the client's connect timeout.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT);
        if (header != null) {
            header.forEach((k, v) -> {
                // Null keys or values are dropped, and Content-Length is skipped in any letter
                // case because the JDK builder rejects it as a restricted header and computes it
                // itself.
                if (k != null && v != null && !"content-length".equalsIgnoreCase(k)) {
                    b.header(k, v);
                }
            });
        }
        return b;
    }

    private static String send(HttpRequest request) {
        try {
            HttpResponse<String> resp = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // The body is returned whatever the HTTP status, so a 4xx or 5xx reply comes back as
            // plain text.
            return resp.body();
        } catch (IOException e) {
            throw new WFEngineException(String.format("http request %s failed: %s", request.uri(), e.getMessage()), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the catch so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw new WFEngineException(String.format("http request %s interrupted", request.uri()), e);
        }
    }
}
