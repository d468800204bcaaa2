/* Stand-in for the host platform's guest link service: a random token kept in the cache for the link's lifetime. */
package kd.bos.servicehelper.login;

import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.login.service.dto.BuildSecureUrlParam;

public final class LoginServiceHelper {
    private LoginServiceHelper() {
    }

    /** The URL with a guest token; the cache region "guest_url" maps the token to the URL and uses left. */
    public static String buildSecureGuestUrl(BuildSecureUrlParam param) {
        String token = UUID.randomUUID().toString().replace("-", "");
        int expire = param.getExpireTime() == null ? 1800 : param.getExpireTime();
        int uses = param.getAllowUseTimes() == null ? 1 : param.getAllowUseTimes();
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("guest_url", new DistributeCacheHAPolicy())
                .put(token, uses + "|" + param.getUrl(), expire);
        String url = param.getUrl() == null ? "" : param.getUrl();
        return url + (url.contains("?") ? "&" : "?") + "guest_token=" + token;
    }
}
