/* Stand-in for the host platform's partner tenant address: its url, or this host's own address. */
package kd.bos.service.ctbotp.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.url.UrlService;

public class CtBotpApiUtils {
    public static String getUrl(DynamicObject tenant) {
        String url = tenant == null ? null : tenant.getString("url");
        return url == null || url.isEmpty() ? UrlService.getDomainContextUrl() : url;
    }
}
