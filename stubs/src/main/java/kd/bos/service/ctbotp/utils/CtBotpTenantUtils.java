/* Stand-in for the host platform's partner tenants: rows of entity ctbotp_tenant (tenantid, accountid, url) if described, else none. */
package kd.bos.service.ctbotp.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CtBotpTenantUtils {
    public static DynamicObject getTenantInfoById(String tenantId, String accountId) {
        try {
            return QueryServiceHelper.queryOne("ctbotp_tenant", "id,tenantid,accountid,url",
                    new QFilter[] {new QFilter("tenantid", "=", tenantId), new QFilter("accountid", "=", accountId)});
        } catch (RuntimeException e) {
            // no partner tenants are described
            return null;
        }
    }
}
