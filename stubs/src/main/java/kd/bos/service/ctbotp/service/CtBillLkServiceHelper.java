/* Stand-in for the host platform's cross-tenant bill links: the stand-in serves one tenant and keeps no links to other tenants. */
package kd.bos.service.ctbotp.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ctbotp.link.CtEntryLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtEntryLkUpQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

/**
 * Every lookup returns a new empty map or list, so no cross-tenant link is ever found, unlike the
 * platform's helper.
 */
public class CtBillLkServiceHelper {
    public static Map<Long, CtBFRowLinkDownNode> loadBillLinkDownNodes(String tenantId, String accountId, String entityNumber, Long[] billIds, boolean onlyDirect) {
        return new HashMap<>();
    }

    public static Map<Long, CtBFRowLinkUpNode> loadBillLinkUpNodes(String tenantId, String accountId, String entityNumber, Long[] billIds, boolean onlyDirect) {
        return new HashMap<>();
    }

    public static List<CtBFRowLinkDownNode> loadEntryLinkDownNodes(CtEntryLkDownQueryArgs args) {
        return new ArrayList<>();
    }

    public static List<CtBFRowLinkUpNode> loadEntryLinkUpNodes(CtEntryLkUpQueryArgs args) {
        return new ArrayList<>();
    }
}
