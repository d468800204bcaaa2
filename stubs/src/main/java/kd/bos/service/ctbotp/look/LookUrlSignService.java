/* Stand-in for the host platform's signed cross-tenant view links: the signs given out, kept in process. */
package kd.bos.service.ctbotp.look;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LookUrlSignService {
    private static final Set<String> SIGNS = ConcurrentHashMap.newKeySet();

    public static void addSign(String tenantId, String accountId, String sign) {
        SIGNS.add(tenantId + "|" + accountId + "|" + sign);
    }
}
