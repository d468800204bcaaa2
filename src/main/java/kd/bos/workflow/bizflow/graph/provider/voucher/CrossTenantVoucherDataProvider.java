/*
 * Loads the upward link tree of one voucher through the cross-tenant link service, scoped to the
 * tenant and account of the current request.
 */
package kd.bos.workflow.bizflow.graph.provider.voucher;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;

/**
 * 跨租户凭证关系：凭证的来源单据（可跨租户），按当前租户与账套查询
 */
public class CrossTenantVoucherDataProvider {

    /**
     * The voucher with the bills it was made from, in any tenant; null when it has none.
     */
    public CtBFRowLinkUpNode getVoucherUpNodes(Long voucherId) {
        RequestContext context = RequestContext.get();
        // Without a request context both ids are null and are passed to the service that way.
        String tenantId = context == null ? null : context.getTenantId();
        String accountId = context == null ? null : context.getAccountId();
        Map<Long, CtBFRowLinkUpNode> nodes = CtBillLkServiceHelper.loadBillLinkUpNodes(tenantId, accountId,
                VoucherDataProvider.VOUCHER, new Long[] {voucherId}, false);
        CtBFRowLinkUpNode node = nodes == null ? null : nodes.get(voucherId);
        // A node with no source nodes is treated like a missing node and also returns null.
        return node == null || node.getSNodes().isEmpty() ? null : node;
    }
}
