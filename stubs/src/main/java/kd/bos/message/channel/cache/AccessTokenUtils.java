/* Stand-in for the host platform's chat-app access tokens: no outside service is asked; a token is made per app and kept for its lifetime. */
package kd.bos.message.channel.cache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccessTokenUtils {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public static String getAccessToken(String channel, String appId, String appSecret, String corpId) {
        return TOKENS.computeIfAbsent(channel + "|" + appId + "|" + corpId, k -> "local-" + UUID.randomUUID());
    }
}
