/* Stand-in for the host platform's cache key helper. */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public final class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    /** The current account id, which keeps cache keys of accounts apart. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
