/*
 * Narrows the cross-tenant provider for vouchers: the downward lookup yields nothing, and the
 * upward lookup asks CrossTenantVoucherDataProvider for the voucher's source node.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.workflow.bizflow.graph.provider.voucher.CrossTenantVoucherDataProvider;

/**
 * 查询结果Node key是凭证id
 */
public class CrossTenantVoucherRelationGraphProvider extends CrossTenantBusinessKeyRelationGraphProvider {
    /**
     * A separate data provider is created for each graph provider instance.
     */
    private CrossTenantVoucherDataProvider dataProvider = new CrossTenantVoucherDataProvider();

    public CrossTenantVoucherRelationGraphProvider(String billEntityNumber, String billPrimaryKey) {
        super(billEntityNumber, billPrimaryKey);
    }

    @Override
    protected Map<Long, CtBFRowLinkDownNode> getBillLinkDownNodes(String entityNumber, String businessKey) {
        // Returns null, the same value the parent returns when its service finds nothing, so a
        // voucher is never expanded downward.
        return null;
    }

    @Override
    protected Map<Long, CtBFRowLinkUpNode> getBillLinkUpNodes(String entityNumber, String businessKey) {
        Map<Long, CtBFRowLinkUpNode> result = new HashMap<>();
        // businessKey must parse as a long. The map holds at most one entry, keyed by that id, and
        // it is empty rather than null when no upstream node exists. Unlike the parent, it does
        // not fill entity keys.
        Long l = Long.valueOf(businessKey);
        CtBFRowLinkUpNode upNode = dataProvider.getVoucherUpNodes(l);
        if (upNode != null) {
            result.put(l, upNode);
        }
        return result;
    }
}
